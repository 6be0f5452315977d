/*
 * Lazily created singleton of process-wide settings. initialize() stores the context that every
 * path, folder and dialog method depends on; until then those return null or false.
 * getPlatformClass and getPlatformName resolve a platform key through the registry, with the
 * banner keys "7" and "711" fixed to the built-in banner. readFile and writeFile are small UTF-8
 * file helpers.
 */
package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Process-wide settings: the platform registry (platform key to the class that serves it), the
 * dialog campaign and the storage folders.
 */
public class AdlibConfig {

	public enum ContentType {
		ALL,
		IMAGE
	}

	private static AdlibConfig instance = null;

	public Context context = null;
	public int appLevel = 0;
	public String dialogUrl = null;
	public boolean useAltNativeType = false;

	/**
	 * Hashtable synchronizes put and get, so keys may be bound from any thread. It rejects null
	 * keys and values.
	 */
	private final Hashtable<String, String> platforms = new Hashtable<String, String>();

	public static AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	/** The banner keys "7" and "711" are served by the built-in banner; every other key must be bound. */
	public void bindPlatform(String key, String className) {
		// A later bind for the same key replaces the earlier class. A null key or class name
		// throws, since Hashtable does not accept nulls.
		platforms.put(key, className);
	}

	/** The class bound to the key, "" when none. */
	public String getPlatformClass(String key) {
		// Checked before the registry, so binding "7" or "711" never changes what these keys
		// resolve to.
		if (key.equals("7") || key.equals("711")) {
			return AdlibAdBanner.class.getName();
		}
		String className = platforms.get(key);
		return className == null ? "" : className;
	}

	public String getClassName(String key) {
		return getPlatformClass(key);
	}

	/** The name handlers are told: "ADLIB" for the built-in banner, else the bound class's simple name, else the key. */
	public String getPlatformName(String key) {
		if (key.equals("7") || key.equals("711")) {
			return "ADLIB";
		}
		String className = getPlatformClass(key);
		// Takes the simple name after the last dot; for example, "a.b.FooAd" gives "FooAd". A name
		// without a dot comes back whole, because lastIndexOf gives -1 and substring(0) is the
		// full string.
		return className.equals("") ? key : className.substring(className.lastIndexOf('.') + 1);
	}

	/** A dialog needs a context to be shown in. */
	public boolean isDialogAllowed(String id) {
		return context != null;
	}

	/** Keeps the campaign the config names, so the next config with the same campaign shows its dialog. */
	public void saveDialogCampaign(String key, String id) {
		AdlibPlatform.getInstance().putString(context, "campaign", key, id);
	}

	/** The folder holding uuid.dat, null without a context. */
	public String getStoragePath() {
		return getFolder("adlib");
	}

	/** The file the downloaded 3D engine zip is saved to. */
	public String getEnginePath() {
		// Unlike the folders, nothing is created here; the path lies directly in the app's files
		// folder.
		return context == null ? null : context.getFilesDir().getAbsolutePath() + "/trid1127.zip";
	}

	/** The folder of the gapping contents, null without a context. */
	public String getGappingPath() {
		return getFolder("gapping");
	}

	/** A folder of the app's files, made when missing; null without a context or when it can't be made. */
	private String getFolder(String name) {
		if (context == null) {
			return null;
		}
		File dir = new File(context.getFilesDir(), name);
		// mkdirs returning false while the folder is still absent means it could not be made.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath();
	}

	public static String readFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			// The size is read once from File.length(). A file that grows afterwards is cut at
			// that size, and one that shrinks stops early when read returns a negative count.
			byte[] data = new byte[(int) new File(path).length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			// Only the n bytes actually read are decoded, so a short read leaves no trailing zero
			// bytes in the text.
			return new String(data, 0, n, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static void writeFile(String path, String text) {
		// Open and write errors are swallowed, so a caller cannot tell that a write failed.
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	/** Called once per process after the config request is started. */
	public void initialize(Context context, boolean autoLoad) {
		this.context = context;
		// Called for its side effect: the adlib folder is made now rather than on first use.
		getStoragePath();
	}
}
