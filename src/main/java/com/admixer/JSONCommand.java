/*
 * HTTP command whose response is a JSON envelope: it reads error_code and error_msg, keeps the
 * optional body object, and can record a SHA-1 hex digest of the raw text. With no network,
 * execute skips the request and posts a message to itself. handleMessage turns that message into
 * ERR_JSON_NO_CONNECTION before firing completion.
 */
package com.admixer;

import android.content.Context;
import android.os.Message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

class JSONCommand extends HttpCommand {
	public static final int ERR_JSON_NO_CONNECTION = 3000;
	public static final int ERR_JSON_SERVER_ERROR = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;

	JSONObject responseBody;
	String errorMsg;
	boolean isParsed;
	Context context;
	int jsonMsgId = 0;
	String hashStr;
	String memberUid;
	boolean checkHash;
	HashMap<String, String> postBody = new HashMap<String, String>();

	/**
	 * Get URL decoded String
	 * 
	 * @param r
	 *            URL to be decoded
	 * @return Decoded URL
	 */
	public static String decodeUrl(String r) {
		// Null or empty input, or an unsupported charset, yields an empty string; for example
		// a%20b decodes to a b.
		String result = "";
		if (r != null && r.length() > 0) {
			try {
				result = URLDecoder.decode(r, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {
			}
		}
		return result;
	}

	/**
	 * Get URL encoding String
	 * 
	 * @param r
	 *            URL to be encoded
	 * @return Encoded URL
	 */
	public static String encodeUrl(String r) {
		// Null or empty input, or an unsupported charset, yields an empty string; for example a b
		// encodes to a+b.
		String result = "";
		if (r != null && r.length() > 0) {
			try {
				result = URLEncoder.encode(r, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {
			}
		}
		return result;
	}

	public JSONCommand(Context context, String url) {
		super();
		this.context = context;
		setUrl(url);
	}

	@Override
	public void cancel() {
		if (jsonMsgId != 0) {
			handler.removeMessages(jsonMsgId);
		}
		super.cancel();
	}

	@Override
	protected void checkTempFile(File tempFile) {
		responseText = FileUtil.getFileString(tempFile);
		parseJSONString(responseText);
	}

	@Override
	public void execute() {
		if (!NetUtil.isInternetConnected(context)) {
			// A fresh message id is stored so that handleMessage and cancel can recognize or
			// remove just this command's pending message.
			jsonMsgId = getMessageId();
			handler.sendMessageDelayed(handler.obtainMessage(jsonMsgId, this), 10);
			return;
		}
		super.execute();
	}

	public JSONObject getBody() {
		return responseBody;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getHashStr() {
		return hashStr;
	}

	@Override
	public void handleMessage(Message msg) {
		if (jsonMsgId != 0 && msg.what == jsonMsgId) {
			errorCode = ERR_JSON_NO_CONNECTION;
			errorMsg = "No Connection";
			Fire();
		} else {
			super.handleMessage(msg);
		}
	}

	void parseJSONString(String jsonStr) {
		try {
			JSONObject rootObject = new JSONObject(jsonStr);
			// error_code arrives as a string and must parse as an int; a missing key, a
			// non-numeric code or bad JSON lands in the catch below as ERR_JSON_INVALID_FORMAT.
			errorCode = Integer.parseInt(rootObject.getString("error_code"));
			errorMsg = rootObject.getString("error_msg");
			if (rootObject.has("body")) {
				responseBody = rootObject.getJSONObject("body");
			}

			if (checkHash) {
				MessageDigest md;
				StringBuilder digestText;
				try {
					md = MessageDigest.getInstance("SHA-1");
					digestText = new StringBuilder();
					// The digest covers the raw response text in the platform default charset and
					// is computed only after the envelope parsed. Each byte becomes two lowercase
					// hex digits, so a byte of -1 gives ff and the whole result is 40 characters.
					byte[] digest = md.digest(jsonStr.getBytes());

					for (int i = 0; i < digest.length; ++i) {
						digestText.append(String.format("%02x", digest[i]));
					}

					hashStr = digestText.toString();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			errorCode = ERR_JSON_INVALID_FORMAT;
			errorMsg = "Invalid JSON Format";
		}
		// Set even after a parse failure, so processReceivedData never parses the same response a
		// second time.
		isParsed = true;
	}

	@Override
	protected void processReceivedData() {
		if (!isParsed) {
			// A nonzero code here came from the HTTP layer, so its value is kept and only the
			// message is replaced.
			if (errorCode != 0) {
				errorMsg = "HTTP Error";
			} else {
				parseJSONString(getResponseText());
			}
		}
	}

	public void setCheckHash(boolean checkHash) {
		this.checkHash = checkHash;
	}
}
