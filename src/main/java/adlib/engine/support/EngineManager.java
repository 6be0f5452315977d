/*
 * Unpacks a downloaded engine zip from the app's files folder into ENGINE_DIR through
 * TriDBrowser.unzipFile. On any failure to open or unzip it, both that folder and the zip whose
 * path AdlibConfig gives are removed, so no partial engine stays behind. Callers reach the methods
 * through one lazily created instance, while is64Bit is static and isSupported64Bit only forwards
 * to it.
 */
package adlib.engine.support;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.TriDBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Installs the downloaded 3D engine where TriDLoader looks for it (<filesDir>/tridadrra1127) and
 * removes it again when TriDLoader finds it broken, so that the next download starts afresh.
 */
public class EngineManager {
	public static final String ENGINE_DIR = "tridadrra1127";

	private static EngineManager instance = null;

	public static EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		return instance;
	}

	/** True in a 64-bit process, which can only load the 64-bit engine library. */
	public static boolean is64Bit() {
		// os.arch values such as "aarch64" or "x86_64" contain "64". A missing property reads as
		// empty and gives false.
		return System.getProperty("os.arch", "").contains("64");
	}

	public boolean isSupported64Bit() {
		return is64Bit();
	}

	/** Unpacks the engine zip at relativePath (under the files folder) into the engine folder. */
	public void loadEngine(Context context, String relativePath) {
		String filesDir = context.getFilesDir().getAbsolutePath();
		boolean unzipped = false;
		try {
			// relativePath is appended to the folder path as it stands, so it must begin with a
			// separator, e.g. "/engine.zip".
			InputStream in = new FileInputStream(filesDir + relativePath);
			try {
				unzipped = TriDBrowser.unzipFile(in, filesDir, ENGINE_DIR);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("GAPPING", "EngineManager - can not open engine " + relativePath);
		}
		// unzipped stays false when the file can't be opened, when unzipFile throws or when it
		// returns false, and all three cases end in the same cleanup.
		if (!unzipped) {
			handleInvalidEngine(context);
		}
	}

	/** Files are missing: the engine folder and the downloaded zip are dropped. */
	public void handleInvalidEngine(Context context) {
		delete(new File(context.getFilesDir(), ENGINE_DIR));
		String zip = AdlibConfig.getInstance().getEnginePath();
		if (zip != null) {
			new File(zip).delete();
		}
	}

	/** The library would not load: treated as an invalid engine. */
	public void handleEngineLoadError(Context context) {
		handleInvalidEngine(context);
	}

	/**
	 * Children are deleted before their folder because File.delete fails on a non-empty directory.
	 * listFiles gives null for a plain file or a missing path, so such a path is simply deleted.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
