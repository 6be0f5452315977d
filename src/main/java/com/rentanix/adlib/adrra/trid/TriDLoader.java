/*
 * Checks that a versioned native engine and its Lua scripts are in the app's files directory,
 * loads the library and confirms that the version it reports matches the requested one. All the
 * work runs inside the constructor through init. init picks the file list, calls checkEngine,
 * stores the outcome in state and ready, and posts an empty message to the success or error
 * handler. checkEngine reports problems to the EngineManager singleton, and getState and ready
 * expose the result afterwards.
 */
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import adlib.engine.support.ConfigStore;
import adlib.engine.support.EngineManager;

import java.io.File;

public class TriDLoader {
	/**
	 * Outcome codes held in state. Each of the four LOAD_DLL codes names the catch clause in
	 * checkEngine that handled a load failure: Exception, StackOverflowError, any other Error, or
	 * any other Throwable.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_LOAD_DLL_ERROR_1 = 3;
	public static final int STATE_LOAD_DLL_ERROR_2 = 4;
	public static final int STATE_LOAD_DLL_ERROR_3 = 5;
	public static final int STATE_LOAD_DLL_ERROR_4 = 6;
	private static final String VERSION = 1127 + "";
	/**
	 * Directory name prefix under the files directory; getEnginePath appends the engine version to
	 * it.
	 */
	public final String ENGINE_PREFIX = "tridadrra"; 
	private Context context;
	/**
	 * Only the four-argument constructor sets this, so success is signalled only when that
	 * constructor is used; both constructors use the error handler.
	 */
	private Handler checkedHandler;
	private Handler errorCheckedHandler;
	private int state;
	private boolean ready = false;
	private boolean supported64 = false;
	private String engineVersion;
	/**
	 * Files that must all exist before loading; init always replaces this list, and entry 0 is the
	 * library that checkEngine loads first.
	 */
	private String[] ENGINE_FILES = new String[] { "libtridadrra" + VERSION + ".so", 
			"_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua"};
	
	public TriDLoader(Context c, Handler handler, String version, Handler handlerError) {
		checkedHandler = handler;
		init(c, handler, version, handlerError);
	}
	
	public TriDLoader(Context c, String version, Handler handlerError) {
		init(c, null, version, handlerError);
	}
	
	/**
	 * Returns true only when a library loads and TriDBrowser.getVersion matches engineVersion,
	 * ignoring case. With engine64 false, a load failure or mismatch returns false. With engine64
	 * true, a failure or mismatch on the first library falls through to loading ENGINE_FILES[1],
	 * which init sets to the _64 library.
	 */
	private boolean checkEngine(boolean engine64) {
		String rootPath = getEnginePath() + "/";
		for(String fileName: ENGINE_FILES) {
			File file = new File(rootPath + fileName);
			// One missing file stops the check before any library is loaded and is reported as
			// STATE_ERROR, not as a load error.
			if(!file.exists()) {
				state = STATE_ERROR;
				Log.e("GAPPING", "TriDLoader - invalid engine files");
				EngineManager.getInstance().handleInvalidEngine(context);
				return false;
			}
		}
		String libraryName = getEnginePath() + "/" + ENGINE_FILES[0];
		try {
			// UnsatisfiedLinkError from a missing or incompatible library is an Error, so it lands
			// in the third catch and sets STATE_LOAD_DLL_ERROR_3.
			System.load(libraryName);
				String eVersion = TriDBrowser.getVersion() + "";
				if(eVersion.equalsIgnoreCase(engineVersion)) {
					return true;
				} else {
					Log.e("GAPPING", "TriDLoader - version mismatch." + eVersion + " != " + engineVersion);
					// A mismatch calls no EngineManager handler; with engine64 false control
					// reaches the final return false, otherwise the 64-bit attempt below.
					state = STATE_ERROR;
				}
		} 
		catch(Exception e) {
			e.printStackTrace();
			Log.e("GAPPING", "TriDLoader - can not load engine [1].");
			state = STATE_LOAD_DLL_ERROR_1;
			if(!engine64) {
				EngineManager.getInstance().handleEngineLoadError(context);
				return false;
			}
		}
		catch(StackOverflowError e) {
			Log.e("GAPPING", "TriDLoader - can not load engine [2]." + e);
			state = STATE_LOAD_DLL_ERROR_2;
			if(!engine64) {
				EngineManager.getInstance().handleEngineLoadError(context);
				return false;
			}
		}
		catch(Error e) {
			Log.e("GAPPING", "TriDLoader - can not load engine [3]." + e);
			state = STATE_LOAD_DLL_ERROR_3;
			if(!engine64) {
				EngineManager.getInstance().handleEngineLoadError(context);
				return false;
			}
		}
		catch(Throwable e) {
			Log.e("GAPPING", "TriDLoader - can not load engine [4].");
			state = STATE_LOAD_DLL_ERROR_4;
			if(!engine64) {
				EngineManager.getInstance().handleEngineLoadError(context);
				return false;
			}
		}

		// Both builds are shipped: fall back to the 64-bit library
		if(engine64) {
			boolean check64 = true;
			try {
				System.load(getEnginePath() + "/" + ENGINE_FILES[1]);
				String eVersion = TriDBrowser.getVersion() + "";
				if(eVersion.equalsIgnoreCase(engineVersion)) {
					return true;
				} else {
					check64 = false;
					Log.e("GAPPING", "TriDLoader - version mismatch." + eVersion + " != " + engineVersion);
					state = STATE_ERROR;	
				}
			}				
			catch(Exception e) {
				check64 = false;
				e.printStackTrace();
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [1].");
				state = STATE_LOAD_DLL_ERROR_1;
				EngineManager.getInstance().handleEngineLoadError(context);
			}
			catch(StackOverflowError e) {
				check64 = false;
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [2]." + e);
				state = STATE_LOAD_DLL_ERROR_2;
				EngineManager.getInstance().handleEngineLoadError(context);
			}
			catch(Error e) {
				check64 = false;
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [3]." + e);
				state = STATE_LOAD_DLL_ERROR_3;
				EngineManager.getInstance().handleEngineLoadError(context);
			}
			catch(Throwable e) {
				check64 = false;
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [4].");
				state = STATE_LOAD_DLL_ERROR_4;
				EngineManager.getInstance().handleEngineLoadError(context);
			}
			// False after any failure or mismatch in the 64-bit attempt; state then holds that
			// attempt's code, replacing the code from the first attempt.
			return check64;
		}
		return false;
	}
	
	private String cpuinfo() {
	    String info = System.getProperty("os.arch");
	    return info.substring(0,3).toUpperCase();
	}
	
	private void init(Context c, Handler handler, String version, Handler handlerError) {
		// Read before the file list is built, because it decides whether the single library entry
		// uses the _64 name.
		supported64 = EngineManager.getInstance().isSupported64Bit();
		state = STATE_NONE;
		context = c;
		errorCheckedHandler = handlerError;
		engineVersion = version;

		// When flagged, both the 32-bit and the 64-bit library are expected on disk
		boolean unSupported = ConfigStore.getInstance().getBoolean(context, "unSupportedEngine");
		if(unSupported) {
			// For version "7" this expects libtridadrra7.so and libtridadrra7_64.so at indexes 0
			// and 1, one for each load attempt in checkEngine.
			ENGINE_FILES = new String[] { "libtridadrra" + engineVersion + ".so", 
					"libtridadrra" + engineVersion + "_64.so",
					"_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua"};
		} else {
			// Only one library is listed and checkEngine gets false, so there is no second
			// attempt; for version "7" on a 64-bit-capable device this is libtridadrra7_64.so.
			ENGINE_FILES = new String[] { supported64 ? "libtridadrra" + engineVersion + "_64.so" : "libtridadrra" + engineVersion + ".so", 
					"_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua"};
		}

		ready = checkEngine(unSupported);
		
		if(ready) {
			state = STATE_READY;
			if(checkedHandler != null) {
				// The messages carry no data; receivers read the detail from getState.
				checkedHandler.sendMessage(checkedHandler.obtainMessage());
			}
		} else {
			if(errorCheckedHandler != null) {
				errorCheckedHandler.sendMessage(errorCheckedHandler.obtainMessage());
			}
		}
	}

	public String getEnginePath() {
		// For version "7" this gives <filesDir>/tridadrra7; it needs context and engineVersion, so
		// it is valid only after init has set both.
		return context.getFilesDir().getAbsolutePath() + "/" + ENGINE_PREFIX + engineVersion;
	}

	public int getState() {
		return state;
	}

	public boolean ready() {
		return ready;
	}
}
