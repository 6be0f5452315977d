/*
 * Bridges a native engine library with Android. It loads the library, fills a working folder with
 * script resources copied or unzipped from the app's assets, and forwards sizing, frame, touch and
 * text messages into native code through the handle that init returns. Native code calls back into
 * the public methods to draw text into an offscreen bitmap, read image pixels, play sounds, fetch
 * or post HTTP data and read or store settings. setViewSize records the thread allowed to call
 * native code; messages raised on other threads are queued and replayed at the start of the next
 * draw. Music goes through MediaPlayers kept in a map by id, and short effects through a lazily
 * created SoundPool.
 */
package com.rentanix.adlib.adrra.trid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TriDBrowser {
	/**
	 * notifyToAndroid handles this message type itself, opening the message value as a URI in a
	 * browsable activity instead of passing it to the listener.
	 */
	private static final String SHOWWEB_MSGTYPE = "_SHOW_WEB_";

	/**
	 * Sent to native code by goToApp with the start page, quoted and followed by the argument when
	 * one is given.
	 */
	private static final String GOTOURL_MSGTYPE = "_GO_TO_URL";

	private static final String SETWAITSCRIPT_MSGTYPE = "_SET_WAIT_SCRIPT";
	
	public static final String ACCELERATION_MSGTYPE = "_SENSOR_ACCELERATION";

	public static final String ORIENTATION_MSGTYPE = "_SENSOR_ORIENTATION";

	public static final String SHOWKEYBOARD_MSGTYPE = "_SHOW_KEYBOARD";

	public static final String HIDEKEYBOARD_MSGTYPE = "_HIDE_KEYBOARD";
	
	public static final String IME_MSGTYPE = "_SET_IME_COMPOSITION";
	
	/**
	 * When native code sends this type, the value "true" turns hit testing on and any other value
	 * turns it off; the message then still goes to the listener.
	 */
	private static final String CHECKHITTEST_MSGTYPE = "_CHECK_HIT_TEST";
	
	/**
	 * Sent by pause with "true" when going to the background and "false" when coming back.
	 */
	private static final String GOTOBACKGROUND_MSGTYPE = "_GO_TO_BACKGROUND";
	
	private static final String SETLOADINGGUIFILE_MSGTYPE = "_SET_LOADING_GUI_FILE";
	
	private static final String LOADING_GUI_FILE = "tridadloadingui.lua";	
	
	/**
	 * Size in bytes of the copy buffer and the stream buffers used when copying assets and
	 * extracting zip entries.
	 */
	private static final int BUFFER = 100 * 1024;

	/**
	 * Read by the SoundPool load callback when a load finishes; playEffectSound overwrites it on
	 * each call, so a load that finishes later plays with the most recent loop value.
	 */
	private int effectLoop;

	/**
	 * Resource folder handed to init, ending in "/resource/", under external storage or the app's
	 * files folder depending on the constructor flag.
	 */
	private String externalPath;

	private int lastEffectSoundID;

	/**
	 * Selectors for getSystemInfo and setSystemInfo: 0 builds the device info string, 1 reads or
	 * writes a key in the app's private shared preferences.
	 */
	private static final int INFO_SYSTEM = 0;
	private static final int INFO_ACCOUNT = 1;

	private SoundPool sound = null;

	/**
	 * Fixed soundMap key for background music; other sounds get ids counting up from 101, so they
	 * never take this key.
	 */
	private static final int BACKGROUND_MUSIC_ID = 1;

	private boolean showLog = false;

	/**
	 * While false, checkHitTest reports every point as a hit.
	 */
	private boolean checkHitTest = false;

	/**
	 * Set in finalize; the HTTP loops check it between reads and give up, returning their failure
	 * value.
	 */
	private boolean nowFinishing = false;

	private OnNotifyListener notifyListener = null;

	/**
	 * Base working folder; common scripts are copied into it and a package is unzipped into a
	 * subfolder named after the package.
	 */
	private String path;

	/**
	 * Empty means no page is opened after init; null only when the constructor returned early
	 * after a failed library load.
	 */
	private String startPage;

	private String argument;

	/**
	 * Live MediaPlayers by sound id; id 1 is the background track.
	 */
	private HashMap<Integer, MediaPlayer> soundMap;

	/**
	 * Last id handed out by playSound for a non-background sound; it starts at 100, so the first
	 * one issued is 101.
	 */
	private int lastSoundID;

	/**
	 * Ids paused by pauseAllSounds, used as a set (key equals value) so resumeAllSounds restarts
	 * only those.
	 */
	private HashMap<Integer, Integer> pausedSoundMap;

	private Context context;

	/**
	 * Handle returned by init and passed to every native call; 0 means the engine has not been
	 * created yet, and deviceLost, initFordeviceLost and pause do nothing while it is 0.
	 */
	private long interfacePointer;

	/**
	 * Offscreen bitmap that drawText and fillRect paint into through textCanvas and that getPixels
	 * copies back out; createTextBitmap must run before any of those.
	 */
	private Bitmap textBitmap;

	private Bitmap tempBitmap;

	private Canvas textCanvas;

	private Paint textPaint;

	/**
	 * Messages posted from threads other than createdThreadID; guarded by locking the vector
	 * itself and drained by processNotifyMessages.
	 */
	private Vector<NotifyMessage> delayedNotifyVector;

	/**
	 * Set by initFordeviceLost; the next setViewSize on an existing engine clears it and tells
	 * native code the device loss is over.
	 */
	private boolean initForDeviceLost;

	/**
	 * Id of the thread that called setViewSize; stays -1 before that, so every notifyMessage made
	 * earlier is queued.
	 */
	private long createdThreadID = -1;

	/**
	 * Hit-test rectangles keyed by a caller-chosen code; checkHitTest reads them while holding the
	 * map's lock.
	 */
	private HashMap<Integer, Rect> guiRectsForHitTest;

	/**
	 * Typeface cache keyed by the path or family name passed to setFont, so each one is created
	 * only once.
	 */
	private HashMap<String, Typeface> fontMap;

	/**
	 * Loads the native library when asked, then sets up state and folders. If loading fails the
	 * constructor returns at once, leaving context, path, startPage and every map null, so such an
	 * instance must not be used further; setViewSize does nothing on it because startPage is null.
	 */
	TriDBrowser(Context context, String packageName, String startPage,
			String argument, OnNotifyListener notifyListener, String path,
			boolean UseExternalStorage, boolean loadEngine) {

		if (showLog)
			Log.d("log", "TriDBrowser - creating.");

		// Each catch ends construction; UnsatisfiedLinkError from a missing library falls into the
		// Error branch.
		if (loadEngine) {
			try {
				if (showLog)
					Log.d("log", "TriDBrowser - loading engine directly.");
				
				System.loadLibrary("tridad");
			} catch (Exception e) {
				e.printStackTrace();
				if (showLog)
					Log.e("error", "TriDBrowser - can not load engine [1].");
				return;
			} catch (StackOverflowError e) {
				if (showLog)
					Log.e("error", "TriDBrowser - can not load engine [2]." + e);
				return;
			} catch (Error e) {
				if (showLog)
					Log.e("error", "TriDBrowser - can not load engine [3]." + e);
				return;
			} catch (Throwable e) {
				if (showLog)
					Log.e("error", "TriDBrowser - can not load engine [4].");
				return;
			}
		}

		// A null or empty package name means nothing is extracted and the start page is kept
		// exactly as passed.
		boolean hasPackage = packageName != null && !packageName.equals("");
		boolean nullStartpage = startPage == null || startPage.equals("");

		this.argument = argument;
		if (this.argument == null) {
			this.argument = "";
		}

		this.notifyListener  = notifyListener;
		interfacePointer = 0;
		textBitmap = null;
		tempBitmap = null;
		textCanvas = null;
		textPaint = new Paint();
		soundMap = new HashMap<Integer, MediaPlayer>();
		pausedSoundMap = new HashMap<Integer, Integer>();
		delayedNotifyVector = new Vector<NotifyMessage>();
		guiRectsForHitTest = new HashMap<Integer, Rect>();
		fontMap = new HashMap<String, Typeface>();

		lastSoundID = 100;
		sound = null;

		// Must run before the start page is built, since that path is built from this.path, which
		// initPath sets.
		initPath(context, path, UseExternalStorage);

		this.startPage = "";

		// Example: path "/data/x", package "game.zip" and page "main.lua" give
		// "/data/x/game.zip/main.lua", the folder unzipFile fills when the package name is its
		// prefix.
		if (!nullStartpage) {
			if (hasPackage) {
				this.startPage = this.path + "/" + packageName + "/" + startPage;
			} else {
				this.startPage = startPage;
			}
		}

		// context is assigned only here, so copyCommonResource and extractPackage below rely on
		// this line running first.
		this.context = context;
		this.initForDeviceLost = false;

		// The shared scripts are copied on every construction that loads the engine, overwriting
		// earlier copies.
		if (loadEngine) {
			copyCommonResource("tridcommon.lua", "_TriDCommon.lua");
			copyCommonResource("triddynamicdata.lua", "_TriDDynamicData.lua");
			copyCommonResource("tridstartup.lua", "_TriDStartup.lua");
			copyCommonResource("json.lua", "json.lua");
		}

		// extractPackage skips the unzip when a marker file for the current app version already
		// exists.
		if (hasPackage) {
			extractPackage(context, packageName);
		}

	}
	
	/**
	 * Copies one asset into the working folder under a new name. Failures are logged and
	 * swallowed, so a missing asset leaves no file and gives the caller no error; both streams are
	 * closed in finally even when the copy stops part way.
	 */
	private void copyCommonResource(String inName, String outName) {
		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		FileOutputStream fo = null;
		try {
			in = assetManager.open(inName);
			BufferedInputStream bin = new BufferedInputStream(in, BUFFER);

			String _path = path + "/";

			byte buffer[] = new byte[BUFFER];
			int len;
			fo = new FileOutputStream(_path + outName);
			BufferedOutputStream bo = new BufferedOutputStream(fo, BUFFER);

			while (true) {
				if ((len = bin.read(buffer, 0, buffer.length)) == -1)
					break;
				bo.write(buffer, 0, len);
			}
			bo.flush();
			bo.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("error", "can not copy common files.");

		} finally {
			try { if (in != null) in.close(); } catch (IOException ignore) { }
			try { if (fo != null) fo.close(); } catch (IOException ignore) { }
		}
		
	
	}
	
	/**
	 * Extracts the asset zip named after the package once per app version. A marker file
	 * "package.version.info" in the working folder records success; it is written only after
	 * unzipCommonResources returns true, so a failed unzip is tried again on the next
	 * construction, and a new version name forces a fresh extract.
	 */
	private void extractPackage(Context context, String packageName) {
		String version = getCurrentVersion(context);
		String _path = path + "/";
		File file = new File(_path + packageName + "." + version + ".info");

		if (file.exists() == false) {
			// try to copy.
			if (showLog)
				Log.d("extract", "extractPackage : " + packageName
						+ " version : " + version);

			if (unzipCommonResources(packageName)) {

				// The marker's content is never read; only whether the file exists is checked.
				byte[] buffer = new byte[8];
				FileOutputStream fout;
				try {
					fout = new FileOutputStream(_path + packageName + "."
							+ version + ".info");
					BufferedOutputStream bout = new BufferedOutputStream(fout,
							8);

					bout.write(buffer, 0, buffer.length);
					bout.flush();
					bout.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (showLog)
						Log.d("error", "can not copy common files.");
				}

			}

		} else {
			if (showLog)
				Log.d("extract", "already exists.");
		}

	}
	
	/**
	 * download a file.
	 * 
	 * @param path
	 * @param localFilename
	 * @return success : 0. fail : -1
	 */
	public static int downloadFile(final String path, final String localFilename) {
		// Fetches the URL with GET. The body is written to localFilename plus ".tmp" and renamed
		// when complete, so the final name does not hold a partial download; a status other than
		// 200 or any exception returns -1.
		int retValue = -1;
		BufferedOutputStream bos = null;
		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			URL url = new URL(path);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");

			int tempResponse = connection.getResponseCode();

			if (tempResponse != 200) { 
				Log.d("TriDBrowser", "downloadFile - " + path + "[" + tempResponse + "]");
				return retValue;
			}
			
			int buffersize = 32768; // 32KB
			
			is = new BufferedInputStream(connection.getInputStream());
			
			byte[] buf = new byte[buffersize];
			int read = 0;
			
			String tempLocalFilename = localFilename + ".tmp";

			bos = new BufferedOutputStream(new FileOutputStream(tempLocalFilename), buffersize);

			while ((read = is.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, read);
				Thread.sleep(0); // for thread
			}

			bos.close();

			// Nulling bos keeps the finally block from closing it a second time.
			bos = null;

			File tempFile = new File(tempLocalFilename);
			File finalFile = new File(localFilename);

			// The rename happens only after the stream is closed, so all buffered bytes are
			// written first.
			tempFile.renameTo(finalFile);

			retValue = 0; // success.
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					retValue = -1;
				}
			}
			try { if (is != null) is.close(); } catch (IOException ignore) { }
			if (connection != null)
				connection.disconnect();
		}
		return retValue;
	}
	

	/**
	 * Size of getHttpFile's read buffer and output buffer.
	 */
	private static final int HTTP_BUFFER = 32 * 1024;

	/**
	 * Returns the app's versionName, or the text "null" when it is missing, empty or the package
	 * can't be found, so the result can go straight into a file name.
	 */
	private String getCurrentVersion(Context context) {
		String version = "null";
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			version = info.versionName;

			if (version == null || version.equals("")) {
				version = "null";

			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * pixels must hold at least width * height entries, filled row by row with a stride of the
	 * image width. The return value is 1 when the bitmap has alpha, else 0; a file that can't be
	 * decoded leaves pixels as they are and gives 0.
	 */
	public static int getImagePixels(String filename, int[] pixels) {
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		if (bitmap == null) {
			return 0;
		}

		// Pixel (x, y) lands at index y * width + x; for a 4x3 image the last pixel is index 11.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());

		if (bitmap.hasAlpha() == true) {
			return 1;
		}

		return 0;
	}

	/**
	 * Only the image header is decoded, so no pixels are loaded; size must hold two entries and
	 * receives width then height, which BitmapFactory sets to -1 when the file can't be decoded.
	 */
	public static void getImageSize(String filename, int[] size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		size[0] = options.outWidth;
		size[1] = options.outHeight;
	}

	public static native int getVersion();

	/**
	 * Creates the native engine and returns the handle stored in interfacePointer.
	 */
	private native long init(String path, String externalPath, int screenWidth,
			int screenHeight, String reserved1, String reserved2);

	/**
	 * Called by setViewSize on an existing engine: after initFordeviceLost flagged a loss, it
	 * clears the flag and tells native code the loss is over, before the new size is applied.
	 */
	private void initFordeviceLostBody() {
		if (initForDeviceLost == true) {
			if (showLog)
				Log.d("initFordeviceLostBody", "initFordeviceLostBody");

			initForDeviceLost = false;
			notifyMessage("_DEVICE_LOST", "false");
		}
	}

	/**
	 * Stores path as passed and builds externalPath, creating the resource folder. Example: with
	 * external storage and package "com.a.b" the folder is "<storage>/com.a.b/resource/"; an
	 * existing folder is left as it is.
	 */
	private void initPath(Context context, String path, boolean UseExternalStorage) {
		this.path = path;
		String packageName = context.getPackageName();

		if (UseExternalStorage == true) {
			File dir = Environment.getExternalStorageDirectory();
			externalPath = dir.getAbsolutePath() + "/" + packageName
					+ "/resource/";
		} else {
			externalPath = context.getFilesDir().getAbsolutePath()
					+ "/resource/";
		}

		File extdir = new File(externalPath);
		extdir.mkdirs();
	}

	/**
	 * Forwards one message to native code; notifyMessage calls it only on the creating thread.
	 */
	private native int notify(long basePointer, String inMessageType,
			String inMessageValue);

	/**
	 * Pauses each MediaPlayer that is playing and records its id, so resume restarts only sounds
	 * that were playing, not ones the caller had already stopped. Every throwable is caught and
	 * logged, so a failing player doesn't escape into the pause call.
	 */
	private void pauseAllSounds() {
		try {
			if (showLog)
				Log.d("inform", "pauseAllSounds - 1");
			// pause all playing sounds.
			Set<Integer> keys = soundMap.keySet();
			for (Integer key : keys) {
				MediaPlayer player = soundMap.get(key);
				if (player != null) {
					if (player.isPlaying()) {
						if (showLog)
							Log.d("inform", "pause " + key);
						pausedSoundMap.put(key, key);
						player.pause();
					}
				}
			}

			if (showLog)
				Log.d("inform", "pauseAllSounds - 2");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "pauseAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "pauseAllSounds - [2]." + e);
		} catch (Error e) {
			Log.e("error", "pauseAllSounds - [3]." + e);
		} catch (Throwable e) {
			Log.e("error", "pauseAllSounds - [4].");
		}
	}

	/**
	 * Sends messages queued from other threads to native code in arrival order. The queue is
	 * copied and cleared under the lock and dispatched outside it, so a thread posting meanwhile
	 * isn't blocked and its message waits for the next call. On the creating thread, as draw
	 * expects, notifyMessage sends each replayed message straight to native code instead of
	 * queueing it again.
	 */
	private void processNotifyMessages() {
		// Early exit when the queue is empty, avoiding the copy.
		synchronized (delayedNotifyVector) {
			if (delayedNotifyVector.size() == 0)
				return;
		}

		Vector<NotifyMessage> localMessageVector = new Vector<NotifyMessage>();

		synchronized (delayedNotifyVector) {
			for (NotifyMessage mesage : delayedNotifyVector) {
				localMessageVector.add(new NotifyMessage(mesage.messageType,
						mesage.messageValue));
			}
			delayedNotifyVector.clear();
		}

		for (NotifyMessage message : localMessageVector) {
			notifyMessage(message.messageType, message.messageValue);
		}

		localMessageVector.clear();
	}

	/**
	 * Restarts only the ids recorded by pauseAllSounds and then forgets them; ids released in
	 * between are skipped because soundMap no longer holds them.
	 */
	private void resumeAllSounds() {
		try {
			if (showLog)
				Log.d("inform", "resumeAllSounds - 1");
			// resume the sounds paused before.
			Set<Integer> keys = pausedSoundMap.keySet();
			for (Integer key : keys) {
				MediaPlayer player = soundMap.get(key);
				if (player != null) {
					if (player.isPlaying() == false) {
						if (showLog)
							Log.d("inform", "resume " + key);
						player.start();
					}
				}
			}

			pausedSoundMap.clear();

			if (showLog)
				Log.d("inform", "resumeAllSounds - 2");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "resumeAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "resumeAllSounds - [2]." + e);
		} catch (Error e) {
			Log.e("error", "resumeAllSounds - [3]." + e);
		} catch (Throwable e) {
			Log.e("error", "resumeAllSounds - [4].");
		}
	}

	/**
	 * Runs one engine step; draw calls it after replaying queued messages.
	 */
	private native void run(long basePointer);

	private native void setSize(long basePointer, int width, int height);

	private native void touchMessage(long basePointer, int type, long x, long y);

	private native void uninit(long basePointer);

	/**
	 * Unzips the asset named after the package into path/packageName; an asset that can't be
	 * opened returns false, so no version marker is written.
	 */
	private boolean unzipCommonResources(String packageName) {
		boolean result = false;
		AssetManager assetManager = context.getAssets();
		try {
			result = unzipFile(assetManager.open(packageName), path, packageName);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("error", "unzipCommonResources - can not unzip common files.");
			return false;
		}
		return result;
	}

	/**
	 * unzip a file.
	 * 
	 * @param in
	 * @param unzipPath
	 * @param prefix
	 * @return success : true, fail : false
	 */

	public static boolean unzipFile(InputStream in, String unzipPath,
			String prefix) {

		// Becomes true only after every entry is written and the stream closed; any exception
		// leaves it false, and entries already extracted stay on disk.
		boolean result = false;
		ZipInputStream zin = null;
		FileOutputStream fo = null;
		try {
			zin = new ZipInputStream(new BufferedInputStream(in,
					BUFFER));

			if (unzipPath != null) {
				if (unzipPath.equals("") == false)
					new File(unzipPath).mkdir();
			}
			String _path = unzipPath + "/";
			// With a prefix, entries land in unzipPath/prefix/; "files" and "pkg.zip" give
			// "files/pkg.zip/".
			if (prefix != null) {
				_path += prefix + "/";
				File dir = new File(_path);
				dir.mkdirs();
			}
			ZipEntry zipentry;
			
			// Base folder for the containment checks below.
			File baseDir = new File(_path);

			String name;
			while ((zipentry = zin.getNextEntry()) != null) {
				Log.d("GAPPING", "Extracting : " + zipentry);
				name = zipentry.getName();

				// Each entry must resolve to the base folder or somewhere inside it; a name such
				// as "../x" resolves outside and aborts the whole extraction with false.
				if (!isInsideDir(baseDir, new File(_path + name))) {
					throw new IOException("zip entry is outside of the target dir: " + name);
				}

				if (zipentry.isDirectory()) {
					// is directory
					File dir = new File(_path + name);
					dir.mkdirs();
					continue;
				} else {
					// Creates each parent folder of a file entry one level at a time. For
					// "a/b/c.txt" the slash is found at index 1 then 3, making "a/" then "a/b/",
					// each checked against the base first.
					int index = name.indexOf("/");

					while (index != -1) {
						String folder = name.substring(0, index + 1);
						File dir = new File(_path + folder);
						if (!isInsideDir(baseDir, dir)) {
							throw new IOException("zip entry is outside of the target dir: " + name);
						}
						if (dir.exists() == false) {
							System.out.println("mkdir: " + _path + folder);
							dir.mkdirs();
						}
						index++;
						index = name.indexOf("/", index);
					}
				}

				// zin.read returns -1 at the end of the current entry, not of the whole archive,
				// so this loop copies exactly one entry.
				byte buffer[] = new byte[BUFFER];
				// fo holds the latest entry's stream so the finally block can close it if a write
				// fails mid-entry.
				fo = new FileOutputStream(_path + name);
				BufferedOutputStream bo = new BufferedOutputStream(fo, BUFFER);
				int len;

				while (true) {
					if ((len = zin.read(buffer, 0, buffer.length)) == -1)
						break;
					bo.write(buffer, 0, len);

				}
				bo.flush();
				bo.close();
			}

			zin.close();

			result = true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "unzipFile - can not unzip files.");

		} finally {
			try { if (fo != null) fo.close(); } catch (IOException ignore) { }
			try { if (zin != null) zin.close(); } catch (IOException ignore) { }
		}
		return result;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Requiring the separator
	 * after the base keeps a sibling with a shared prefix, such as "/base2" against "/base", from
	 * counting as inside.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Saves part or all of the activity window as PNG or JPG, chosen by the extension regardless
	 * of case; context must be an Activity. Coordinates are relative to the content area, so the
	 * bar height is added to y; a width or height of 0 or less captures the whole window below the
	 * bar.
	 */
	public boolean captureScreen(int x, int y, int width, int height,
			String filename, int quality) {
		int retValue = -1;
		boolean result = false;

		// Example: "shot.JPG" gives ext "jpg"; a name without a dot fails here.
		retValue = filename.lastIndexOf(".");
		if (retValue == -1) {
			if (showLog)
				Log.e("error", "captureScreen - invalid file name.");
			return false;
		}
		String ext = filename
				.substring(retValue + 1, filename.length())
				.toLowerCase();

		boolean isPng = ext.equals("png");
		boolean isJpg = ext.equals("jpg");

		if (!(isPng || isJpg)) {
			if (showLog)
				Log.e("error", "captureScreen - only support for png or jpg.");
			return false;
		}

		Activity activity = (Activity) context;
		View view = activity.getWindow().getDecorView();

		Rect statusBarSize = new Rect();
		Window window = activity.getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(statusBarSize);
		int statusBarHeight = statusBarSize.top;

		Rect fullBarSize = new Rect();
		window.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(
				fullBarSize);
		// Top offset of the content view; when it is 0 the status bar height from the visible
		// frame is used instead.
		int fullBarHeight = window.findViewById(android.R.id.content).getTop();
		if (fullBarHeight == 0) {
			if (statusBarHeight > 0)
				fullBarHeight = statusBarHeight;
		}
		if (showLog)
			Log.d("captureScreen", "statusBarHeight = " + statusBarHeight
				+ " full BarHeight = " + fullBarHeight + " rect = " + fullBarSize);

		// The drawing cache must be on for getDrawingCache to return the window's bitmap.
		view.setDrawingCacheEnabled(true);

		Bitmap bitmap = view.getDrawingCache();
		// Example: x=10, y=20, width=100, height=50 with a 48-pixel bar crops from (10, 68); on a
		// 1080-pixel-wide cache, x=1000 trims width to 80.
		if (width > 0 && height > 0) {
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			y += fullBarHeight;
			if (x + width > bitmap.getWidth()) {
				width = bitmap.getWidth() - x;
			}
			if (y + height > bitmap.getHeight()) {
				height = bitmap.getHeight() - y;
			}
			// A size of 0 or less after trimming means the region starts past the bitmap's edge.
			if (width <= 0 || height <= 0) {
				if (showLog)
					Log.e("error", "captureScreen - out of range.");
				return false;
			}
			bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
		} else {
			if (fullBarHeight > 0) {
				bitmap = Bitmap.createBitmap(bitmap, 0, fullBarHeight,
						bitmap.getWidth(), bitmap.getHeight() - fullBarHeight);
			}
		}

		File file;
		try {
			file = new File(filename);
			file.createNewFile();

			OutputStream fos = new FileOutputStream(file);
			if (isPng) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} else if (isJpg) {
				// A quality of 0 or less becomes 90; PNG always uses 100.
				if (quality <= 0) {
					quality = 90;
				}
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			}
			fos.close();
			result = true;

		} catch (IOException e) {

			e.printStackTrace();
		}

		view.setDrawingCacheEnabled(false);

		return result;
	}

	/**
	 * Reports whether (x, y) lies inside any registered rectangle. With hit testing off every
	 * point counts as a hit; with it on and no rectangles none does. Rect.contains treats the
	 * right and bottom edges as outside.
	 */
	public boolean checkHitTest(int x, int y) {
		boolean retValue = false;

		if (checkHitTest == false) {
			return true;
		}
		
		synchronized (guiRectsForHitTest) {
			if (guiRectsForHitTest.size() == 0) {
				return false;
			}
	
			Set<Integer> keys = guiRectsForHitTest.keySet();
	
			for (Integer key : keys) {
				Rect rect = guiRectsForHitTest.get(key);
				if (rect.contains(x, y) == true) {
					retValue = true;
					break;
				}
			}
		}
		
		return retValue;
	}

	/**
	 * Builds a pool of up to 10 streams tagged for game sound effects, using the builder available
	 * from API 21.
	 */
	@TargetApi(21)
	// Api 21 solution
	protected void createNewSoundPool()
	{
        AudioAttributes attributes = new AudioAttributes.Builder()
               .setUsage(AudioAttributes.USAGE_GAME)
               .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
               .build();
        sound = new SoundPool.Builder()
               .setMaxStreams(10)
               .setAudioAttributes(attributes)
               .build();
	}
	// Pre Api 21
	protected void createOldSoundPool()
	{
		// Same 10-stream limit, on the music stream, for platforms before API 21.
		sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * Builds tempBitmap from a colour array; platte must hold width * height ARGB colours in row
	 * order.
	 */
	public void createTemporaryBitmap(int width, int height, int[] platte) {
		tempBitmap = Bitmap.createBitmap(platte, width, height,
				Bitmap.Config.ARGB_8888);
	}

	/**
	 * Replaces the text bitmap and its canvas and clears it to transparent; drawText and fillRect
	 * draw through the canvas set here.
	 */
	public void createTextBitmap(int bitmapWidth, int bitmapHeight) {
		textBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		textCanvas = new Canvas(textBitmap);
		textBitmap.eraseColor(Color.TRANSPARENT);
	}

	/**
	 * Tells native code the device was lost, but only once init has produced a handle.
	 */
	public void deviceLost() {
		if (interfacePointer != 0) {
			if (showLog)
				Log.d("log", "deviceLost");

			notifyMessage("_DEVICE_LOST", "true");
		}
	}

	/**
	 * Meant for the thread that called setViewSize; on another thread it only logs and still runs.
	 * Queued messages are delivered before the step so the step sees them.
	 */
	public void draw() {
		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error", "TriDBrowser.draw - can not run in other thread.");
		}

		processNotifyMessages();
		run(interfacePointer);

	}

	/**
	 * y is taken as the top of the text: getTextBounds gives a negative top measured from the
	 * baseline, so its absolute value moves the baseline down. Example: with top -30, y=10 draws
	 * the baseline at 40.
	 */
	public void drawText(String text, int x, int y, int color) {

		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);

		textPaint.setColor(color);
		y += Math.abs(rect.top);
		textCanvas.drawText(text, x, y, textPaint);
	}

	public void enableLog(boolean enable) {

		this.showLog = enable;

	}

	/**
	 * SRC mode writes the colour, alpha included, instead of blending, so a transparent colour
	 * clears the rectangle.
	 */
	public void fillRect(int left, int top, int right, int bottom, int color) {
		Paint paint = new Paint();
		paint.setColor(color);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		textCanvas.drawRect(left, top, right, bottom, paint);
	}

	/**
	 * Sets nowFinishing so the HTTP loops stop, then releases the native engine.
	 */
	@Override
	protected void finalize() throws Throwable {

		nowFinishing = true;
		uninit(interfacePointer);

		super.finalize();

	}

	/**
	 * Works like downloadFile, but the temporary name carries the current time in milliseconds and
	 * the read loop stops once nowFinishing is set, deleting the partial file and returning -1.
	 */
	public int getHttpFile(String targetUrl, String localFilename) {

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection connection = null;
		int retValue = -1;

		try {
			URL url = null;
			if (!targetUrl.equals(targetUrl)) {
				if (showLog)
					Log.d("log", "getHttpFile - " + targetUrl);
			}

			url = new URL(targetUrl);

			connection = (HttpURLConnection) url.openConnection();

			int tempResponse = connection.getResponseCode();

			if (tempResponse != 200) {
				Log.d("TriDBrowser", "getHttpFile - " + targetUrl + "[" + tempResponse + "]");
				return retValue;
			}

			bis = new BufferedInputStream(connection.getInputStream());
			int read = 0;

			// Example: "a.png" with a tick of 1000 gives the temporary file "a.png.tmp1000".
			long tick = System.currentTimeMillis();
			String tempLocalFilename = localFilename + ".tmp" + tick;

			bos = new BufferedOutputStream(new FileOutputStream(
							tempLocalFilename), HTTP_BUFFER);

			byte[] buf = new byte[HTTP_BUFFER];
			int receivedSize = 0;
			while ((!nowFinishing)
					&& ((read = bis.read(buf, 0, buf.length)) > 0)) {
				bos.write(buf, 0, read);
				receivedSize += read;
			}

			bos.close();
			bos = null;

			bis.close();
			connection.disconnect();
			if (nowFinishing) {
				Log.d("TriDBrowser", "getHttpFile - now finishing : " + targetUrl +
						" : " + receivedSize + " : " + (new File(tempLocalFilename)).delete());
				return retValue;
			}

			File tempFile = new File(tempLocalFilename);
			File finalFile = new File(localFilename);
			tempFile.renameTo(finalFile);

			retValue = 0;

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					retValue = -1;
				}
			}
			try { if (bis != null) bis.close(); } catch (IOException ignore) { }
			if (connection != null)
				connection.disconnect();
		}

		return retValue;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Copies the top-left width by height block of the text bitmap; the stride is the bitmap's
	 * full width, so pixel (x, y) goes to y * bitmapWidth + x.
	 */
	public void getPixels(int width, int height, int[] platte) {
		textBitmap.getPixels(platte, 0, textBitmap.getWidth(), 0, 0, width,
				height);
	}

	/**
	 * size[0] is the advance width of the text in the current paint; size[1] is the font size set
	 * by setFont, not a measured height.
	 */
	public void getStringSize(String text, int[] size) {

		size[0] = (int) textPaint.measureText(text);
		size[1] = (int) textPaint.getTextSize();
	}

	/**
	 * system information.
	 * 
	 * Fields, tab separated
	 * 
	 * android sdk  : 1st
	 * device model : 2nd
	 * lang         : 3rd
	 * package id   : 4th
	 * deviceId     : 5th
	 * app version  : 6th
	 *
	 * @return result
	 */
	public  String getSystemInfo(int index, String key) {
		String result = "";

		// Each empty field becomes a single space so the tab-separated result keeps six fields,
		// shaped like "30\tModel\ten\tcom.a\tid\t1.0".
		if (index == INFO_SYSTEM) {
			String buildModel = Build.MODEL;
			if (buildModel == null || buildModel.equals("")) {
				buildModel = " ";
			}

			String defaultLocaleLanguage = Locale.getDefault().getLanguage();

			if (defaultLocaleLanguage == null
					|| defaultLocaleLanguage.equals("")) {
				defaultLocaleLanguage = " ";
			}
			String packageName = context.getPackageName();

			if (packageName == null || packageName.equals("")) {
				packageName = " ";
			}

			String androidId = null;
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (androidId == null || androidId.equals("")) {
				androidId = " ";
			}
			String version = getCurrentVersion(context);
			if (version == null || version.equals("")) {
				version = " ";
			}
			result = Build.VERSION.SDK_INT + "\t" + buildModel
					+ "\t" + defaultLocaleLanguage + "\t"
					+ packageName + "\t" + androidId + "\t" + version;

			return result;
		} else if (index == INFO_ACCOUNT) {
			result = context.getSharedPreferences(context.getPackageName(),
					Activity.MODE_PRIVATE).getString(key, "");

			return result;
		}

		// Any other index returns an empty string.
		return result;
	}

	/**
	 * With a non-empty argument the page is quoted and followed by a space and the argument: page
	 * main.lua and arg -x give "main.lua" in quotes then -x; otherwise the page alone is sent.
	 */
	public void goToApp(String startPage, String arg) {

		String temp = "";
		if (arg != null) {
			if (arg.equals("") == false) {
				temp = "\"" + startPage + "\" " + arg;
			} else {
				temp = startPage;
			}
		} else {
			temp = startPage;
		}
		notifyMessage(GOTOURL_MSGTYPE, temp);

	}

	/**
	 * Only flags the loss; the message that it is over goes out on the next setViewSize.
	 */
	public void initFordeviceLost() {
		if (interfacePointer != 0)
			initForDeviceLost = true;
	}

	/**
	 * On the creating thread the message goes straight to native code and its result is returned;
	 * on any other thread a copy is queued for the next draw and 0 is returned.
	 */
	public int notifyMessage(String messageType, String messageValue) {
		int retValue = 0;

		if (createdThreadID != Thread.currentThread().getId()) {
			NotifyMessage temp = new NotifyMessage(messageType, messageValue);
			synchronized (delayedNotifyVector) {
				delayedNotifyVector.add(temp);
			}
		} else {
			retValue = notify(interfacePointer, messageType, messageValue);
		}

		return retValue;
	}

	/**
	 * Handles messages from the engine to the app. The web message opens a browser and returns 0;
	 * every other message goes to the listener and its result is returned, or 0 when there is no
	 * listener.
	 */
	public int notifyToAndroid(String messageType, String messageValue) {

		int retValue = 0;

		if (messageType.equals(SHOWWEB_MSGTYPE)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(messageValue));
			context.startActivity(intent);

			if (showLog)
				Log.d("notifyToAndroid", "SHOWWEB_MSGTYPE:" + messageValue);
		} else {

			// Hit testing is switched here before the listener sees the message.
			if (messageType.equals(CHECKHITTEST_MSGTYPE)) {
				Log.d("notifyToAndroid", "CHECKHITTEST_MSGTYPE:" + messageValue);
				if (messageValue.equals("true")) {
					checkHitTest = true;
				} else {
					checkHitTest = false;
				}
			}

			if (notifyListener != null) {
				retValue = notifyListener.onNotify(messageType, messageValue);
			} else {
				if (showLog)
					Log.d("notifyToAndroid", "no listener");
				return 0;
			}
		}

		return retValue;
	}

	/**
	 * Does nothing before init. Pausing stops the sounds before the engine hears it is in the
	 * background; resuming restarts them first.
	 */
	public void pause(boolean pause) {

		if (interfacePointer != 0) {
			if (pause == true) {
				pauseAllSounds();
				notifyMessage(GOTOBACKGROUND_MSGTYPE, "true");
			} else {
				resumeAllSounds();
				notifyMessage(GOTOBACKGROUND_MSGTYPE, "false");
			}
		}
	}

	/**
	 * The pool is created on first use with up to 10 streams. load is asynchronous, so playback
	 * starts in the load-complete callback, which plays the sample that finished loading unless
	 * preload was asked for. The pool keeps one callback, so it uses the volume, loop and preload
	 * of the most recent call.
	 */
	public int playEffectSound(String soundPath, final float volume, int loop,
			final boolean preload) {
		
		int retValue = -1;
		
		
		// The pool is released by releaseEffectSound or releaseAllSounds, after which the next
		// call builds a new one.
		if (sound == null) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				createNewSoundPool();
			}
			else
			{
				createOldSoundPool();
			}
		}
		
		this.effectLoop = loop;
		
		try {
			// The returned sample id can be passed to playEffectSoundByID; -1 means load threw.
			lastEffectSoundID = sound.load(soundPath, 1);
			sound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

				@Override
				public final void onLoadComplete(final SoundPool soundPool, final int sampleID, final int status) {
					if (!preload)
						soundPool.play(sampleID, volume, volume, 1, effectLoop, 1);
				}

			});

			retValue = lastEffectSoundID;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	/**
	 * id is a sample id from playEffectSound; the stream id from play is not kept.
	 */
	public void playEffectSoundByID(int id, float volume, int loop) {
		if (sound != null)
			sound.play(id, volume, volume, 1, loop, 1);
	}

	/**
	 * Background music reuses id 1 and releases the previous track; other sounds get the next id.
	 * The id is returned even when preparing or starting fails, and the player stays in the map
	 * until resetSound or releaseAllSounds.
	 */
	public int playSound(String soundPath, float volume, boolean loop,
			boolean background) {

		int retValue = -1;

		MediaPlayer mediaPlayer = null;
		if (background == true) {
			retValue = BACKGROUND_MUSIC_ID;
			mediaPlayer = soundMap.get(BACKGROUND_MUSIC_ID);
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}

			mediaPlayer = new MediaPlayer();
			soundMap.put(BACKGROUND_MUSIC_ID, mediaPlayer);
		} else {

			// Example: the first call returns 101, the next 102.
			retValue = lastSoundID + 1;
			lastSoundID = retValue;
			mediaPlayer = soundMap.get(lastSoundID);
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}

			mediaPlayer = new MediaPlayer();
			soundMap.put(lastSoundID, mediaPlayer);
		}

		FileInputStream fis = null;

		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			fis = new FileInputStream(soundPath);

			// The descriptor may be closed once setDataSource returns, which the finally block
			// does.
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retValue;
	}

	/**
	 * Only a player that exists and is not playing is started; the third argument goes to seekTo,
	 * so it acts as a start position in milliseconds.
	 */
	public void playSoundByID(int id, float volume, int loop) {

		MediaPlayer mediaPlayer = soundMap.get(id);
		if (mediaPlayer == null || mediaPlayer.isPlaying() == true) {
			Log.d("Warning", "playSoundByID - can not find mediaPlayer, nor mediaPlayer is not playing.");

		} else {
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.seekTo(loop);
			mediaPlayer.start();
		}

	}

	public void releaseAllSounds() {
		try {
			if (showLog)
				Log.d("inform", "releaseAllSounds - 1");
			// release all sounds
			Vector<Integer> keyVector = new Vector<Integer>();

			// Keys are copied first because resetSound removes entries from soundMap while the
			// loop would still be walking its key set.
			Set<Integer> keys = soundMap.keySet();
			for (Integer key : keys) {
				keyVector.add(key);
			}
			for (Integer keyVectorElem : keyVector) {
				resetSound(keyVectorElem);
			}

			keyVector.clear();
			pausedSoundMap.clear();

			if (sound != null) {
				sound.release();
				sound = null;
			}

			if (showLog)
				Log.d("inform", "releaseAllSounds - 2");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "releaseAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "releaseAllSounds - [2]." + e);
		} catch (Error e) {
			Log.e("error", "releaseAllSounds - [3]." + e);
		} catch (Throwable e) {
			Log.e("error", "releaseAllSounds - [4].");
		}
	}

	public void releaseEffectSound() {

		// release the effect sound pool.
		if (sound != null) {
			sound.release();
			sound = null;
		}
	}

	/**
	 * Removing an id that has no rectangle does nothing.
	 */
	public void resetGUIRectForHitTest(int id) {

			Rect rect = null;
			rect = guiRectsForHitTest.get(id);

			if (rect != null) {
				guiRectsForHitTest.remove(id);
			}
	}

	/**
	 * An unknown id does nothing; a released id may stay in pausedSoundMap, but resumeAllSounds
	 * skips ids that soundMap no longer holds.
	 */
	public void resetSound(int id) {

		MediaPlayer mediaPlayer = soundMap.get(id);

		if (mediaPlayer != null) {
			mediaPlayer.release();

			soundMap.remove(id);
		}
	}

	/**
	 * Posts data and returns the response body, or null on a missing file, a status other than 200
	 * on the form path, any exception or finishing. With a filePath it sends a multipart request
	 * holding a text part named filepartname and a file part named "file1"; otherwise a
	 * form-encoded body.
	 */
	public String sendHttpData(String targetUrl, String postData,
			int timeout, String filePath, String filename, String filepartname) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpURLConnection connection = null;
		FileInputStream fis = null;

		try {
			// These timeouts apply to the HttpClient request; the multipart path opens its own
			// HttpURLConnection.
			if (timeout <= 0) {
				timeout = 10 * 1000;
			}

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);

			InputStream in = null;
			if (showLog)
				Log.d("sendHttpData", "sendHttpData1 - " + targetUrl);

			// 1. send post data.
			if (!filePath.equals("")) {
				File file = new File(filePath);
				if (!file.exists()) { // IS FILE EXIST?
					if (showLog)
						Log.e("error", "sendHttpData - no file data.."
							+ filePath);

					return null;
				}

				URL url = new URL(targetUrl);

				connection = (HttpURLConnection) url.openConnection();

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");
				final String BOUNDARY = "_pup_Xu02=$";
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + BOUNDARY);

				DataOutputStream dos = new DataOutputStream(
						connection.getOutputStream());

				String lineEnd = "\r\n";
				String twoHyphens = "--";

				// Each part starts with "--" plus the boundary and CRLF, then headers, a blank
				// line and the content; the body ends with "--", the boundary and "--".
				dos.writeBytes(twoHyphens + BOUNDARY + lineEnd);

				// text postData
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ filepartname + "\"" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(postData + lineEnd);

				// file data
				dos.writeBytes(twoHyphens
						+ BOUNDARY
						+ lineEnd
						+ "Content-Disposition: form-data; name=\"file1\"; filename=\""
						+ filename + "\"" + lineEnd
						+ "Content-Type: application/octet-stream" + lineEnd
						+ lineEnd);

				fis = new FileInputStream(file);
				// available() sizes each read, capped at 32768 bytes; for an empty file the first
				// read asks for 0 bytes and no file content is written.
				int bufferAvailable = fis.available();
				int bufferSize = Math.min(bufferAvailable, 32768);
				byte[] buffer = new byte[bufferSize];

				int read = fis.read(buffer, 0, bufferSize);
				// Checked between chunks; once finishing, the request is abandoned and null
				// returned.
				while (read > 0 && (!(nowFinishing))) {
					dos.write(buffer, 0, read);
					bufferAvailable = fis.available();
					bufferSize = Math.min(bufferAvailable, 32768);
					read = fis.read(buffer, 0, bufferSize);
				}

				fis.close();
				if (nowFinishing) {
					if (showLog)
						Log.d("TriDBrowser", "sendHttpData - now finishing1 : " + targetUrl);
					return null;
				}

				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + BOUNDARY + twoHyphens + lineEnd);

				dos.flush();

				in = connection.getInputStream();

			} else {
				HttpPost httpPostObject = new HttpPost(targetUrl);
				httpPostObject.setHeader("Content-type",
						"application/x-www-form-urlencoded");

				String data = "";
				// Example: part name "data" and postData "a=1" send "data=a=1"; with an empty part
				// name postData is sent as it is.
				if (!filepartname.equals("")) {
					data = filepartname + "=" + postData;
				} else {
					data = postData;
				}

				httpPostObject.setEntity(new StringEntity(data));
				HttpResponse response = httpClient.execute(httpPostObject);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					if (showLog)
						Log.d("log", "sendHttpData - " + targetUrl +
								"[" + statusCode + "]");
					return null;
				}

				in = response.getEntity().getContent();
			}

			// 2. receive.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder builder = new StringBuilder();
			String line = null;

			// readLine drops line breaks and lines are appended without separators, so a body of
			// "a", newline, "b" comes back as "ab".
			while (true) {
				if (nowFinishing) {
					break;
				}
				line = reader.readLine();

				if (line == null) {
					break;
				}
				builder.append(line);
			}

			reader.close();

			if (nowFinishing) {
				if (showLog)
					Log.d("TriDBrowser", "sendHttpData - now finishing2 : " + targetUrl);
				return null;
			} else {
				if (showLog)
					Log.d("sendHttpData", "response : " + builder.toString());

				return builder.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException ignore) { }
			if (connection != null)
				connection.disconnect();
			// The client was created for this call alone and is shut down on every exit, early
			// returns included.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Meant for the creating thread; elsewhere it logs and still sends.
	 */
	public void sendTouchMessage(int type, long wparam, long lparam) {
		
		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error", "TriDBrowser.sendTouchMessage - can not run in other thread.");
		}
		
		touchMessage(interfacePointer, type, wparam, lparam);
	}

	/**
	 * Resolves "sans", "serif" and "monospace" regardless of case to built-in families, paths
	 * starting "/data/data/" from a file and anything else from the app's assets, falling back to
	 * sans serif. The cache key is the name only, so a later call with another style for a cached
	 * name keeps the first style.
	 */
	public void setFont(String fontPath, int size, int style) {

		Typeface font = fontMap.get(fontPath);
		
		if (font == null) {
			if (fontPath.equalsIgnoreCase("sans")) {
				font = Typeface.create(Typeface.SANS_SERIF, style);
			} else if (fontPath.equalsIgnoreCase("serif")) {
				font = Typeface.create(Typeface.SERIF, style);
			} else if (fontPath.equalsIgnoreCase("monospace")) {
				font = Typeface.create(Typeface.MONOSPACE, style);
			} else {
				try {
					if (fontPath.startsWith("/data/data/")) {	
						font = Typeface.createFromFile(fontPath);
					} else {
						font = Typeface.createFromAsset(context.getAssets(), fontPath);
					}
					if (font == null) {
						font = Typeface.create(Typeface.SANS_SERIF, style);
					}
				} catch (Exception e) {
					font = Typeface.create(Typeface.SANS_SERIF, style);
				}
			}
	
			fontMap.put(fontPath, font);
		}
		
		textPaint.setTypeface(font);
		textPaint.setTextSize(size);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Right and bottom are x+width and y+height: a rectangle at (10, 20) of size 30x40 hits x
	 * 10..39 and y 20..59. Reusing a code replaces its rectangle.
	 */
	public void setGUIRectForHitTest(int code, int x, int y, int width,	int height) {

			guiRectsForHitTest.put(code, new Rect(x, y, x + width, y + height));
	}

	/**
	 * system information.
	 * 
	 * @param index
	 * @param key
	 * @param value
	 */
	public void setSystemInfo(int index, String key, String value) {
		// Only the account index is handled; an empty value removes the key rather than storing
		// it, and commit writes before returning.
		if (index == INFO_ACCOUNT) {
			SharedPreferences setting = context
					.getSharedPreferences(context.getPackageName(),
							Activity.MODE_PRIVATE);

			SharedPreferences.Editor editor = setting.edit();
			if (value.equals("")) {
				editor.remove(key);
			} else {
				editor.putString(key, value);
			}
			editor.commit();

		}
	}

	/**
	 * The first call creates the engine and opens the start page; later calls end any flagged
	 * device loss and resize.
	 */
	public void setViewSize(int screenWidth, int screenHeight) {

		if (startPage != null) {
			// Recorded before init and goToApp so the start-page message goes straight to native
			// code instead of the queue.
			createdThreadID = Thread.currentThread().getId();

			if (interfacePointer == 0) {
				interfacePointer = init(path, externalPath, screenWidth,
						screenHeight, "", "");

				if (startPage.equals("") == false) {
					goToApp(startPage, argument);
				}

			} else {
				initFordeviceLostBody();
				setSize(interfacePointer, screenWidth, screenHeight);

			}

		}

	}

	/**
	 * Id -1 sets the device music stream: volume is a fraction of its maximum, so 0.5 with a
	 * maximum of 15 gives 7. Any other id sets that player's left and right volume.
	 */
	public void setVolume(int soundID, float volume) {

		if (soundID == -1) {
			AudioManager mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager != null) {
				int maxValue = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) (maxValue * volume), 0);
			}
		} else {
			MediaPlayer mediaPlayer = soundMap.get(soundID);
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume, volume);
			}
		}
	}

	/**
	 * Stops a SoundPool stream when a pool exists; returns 0 in every case.
	 */
	public int stopEffectSound(int id) {
		if (sound != null)
			sound.stop(id);
		int retValue = 0;
		return retValue;
	}

	/**
	 * Pauses rather than releases and returns the position in milliseconds, which playSoundByID
	 * can later seek to; an unknown id returns 0.
	 */
	public int stopSound(final int id) {

		int retValue = 0;
		MediaPlayer mediaPlayer = soundMap.get(id);
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			retValue = mediaPlayer.getCurrentPosition();
		}
		return retValue;
	}
			
	/**
	 * Holds one message while it waits in the cross-thread queue.
	 */
	final class NotifyMessage {
		public String messageType;
		public String messageValue;

		public NotifyMessage(String type, String value) {
			messageType = type;
			messageValue = value;
		}
	}

}
