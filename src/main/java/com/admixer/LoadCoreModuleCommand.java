/*
 * Makes sure a dynamically loaded core module is available. It reuses a proxy already loaded in
 * this process; otherwise it loads the module file from app storage, downloading it first when the
 * stored version is older than the server's. The static isLoading flag lets only one instance work
 * at a time while others retry through a DelayedCommand, and every sub-command reports back to
 * onCommandCompleted, which dispatches on its tag. Success leaves the shared static proxy set;
 * errorCode -1, -2 and -3 mark a factory that could not be created, an exception in execute, and a
 * version below the minimum.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.admixer.Logger.LogLevel;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

import org.json.JSONObject;

class LoadCoreModuleCommand extends BaseCommand implements Command.OnCommandCompletedListener {
	final int CID_DELAYED_FINISH = 1;
	final int CID_DELAYED_EXECUTE = 2;
	final int CID_LOAD_MODULE = 3;
	final int CID_DOWNLOAD_MODULE = 4;

	static AdMixerProxy admixerProxy = null;
	static boolean isLoading = false;

	HttpCommand downloadCommand;
	DelayedCommand delayedCommand;
	LoadCoreCommand loadCommand;

	String serverVersion;
	String limitVersion;
	String moduleUrl;

	Context context;

	public LoadCoreModuleCommand(Context context) {
		this.context = context;
	}

	@Override
	public void Fire() {
		// Every completion path ends here, so clearing the flag lets a waiting instance proceed on
		// its next retry.
		isLoading = false;
		super.Fire();
	}

	void applySDKSettings(AdMixerProxy admixerProxy) {
		// Each call passes a string key and a value to the module's setAdObject; the first failure
		// skips the remaining calls, and nothing happens if the module lacks that method.
		if (admixerProxy.setAdObjectMethod != null) {
			try {
				admixerProxy.setAdObjectMethod.invoke(admixerProxy.adViewFactory, "3", Common.getAndroidAdId(context));
				admixerProxy.setAdObjectMethod.invoke(admixerProxy.adViewFactory, "5", Common.getAdIdLimited());
				admixerProxy.setAdObjectMethod.invoke(admixerProxy.adViewFactory, "6", Common.SDK_VERSION);
				admixerProxy.setAdObjectMethod.invoke(admixerProxy.adViewFactory, "7", true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancel() {
		if (delayedCommand != null) {
			delayedCommand.cancel();
			delayedCommand = null;
		}
		if (downloadCommand != null) {
			downloadCommand.cancel();
			downloadCommand = null;
		}
		if (loadCommand != null) {
			loadCommand.cancel();
			loadCommand = null;
		}

		// No completion is fired here, so a cancelled load reports no result.
		isLoading = false;
	}

	void delayedExecute() {
		delayedCommand = new DelayedCommand(10);
		delayedCommand.setTag(CID_DELAYED_EXECUTE);
		delayedCommand.setOnCommandResult(this);
		delayedCommand.execute();
	}
	
	void delayedFinish() {
		delayedCommand = new DelayedCommand(10);
		delayedCommand.setTag(CID_DELAYED_FINISH);
		delayedCommand.setOnCommandResult(this);
		delayedCommand.execute();
	}

	void downloadAdmixer() {
		String basePath = context.getFilesDir().getAbsolutePath() + "/admixer";
		String modulePath = basePath + "/admixer.apk";
		Logger.writeLog(LogLevel.Verbose, "Start Download HouseAd Module");
		downloadCommand = new HttpCommand();
		downloadCommand.setUrl(moduleUrl);
		downloadCommand.setOnCommandResult(this);
		downloadCommand.setFilename(modulePath);
		downloadCommand.setTag(CID_DOWNLOAD_MODULE);
		downloadCommand.execute();
	}

	@Override
	public void execute() {
		// Another instance holds the load, so this one retries after the delay instead of loading
		// twice.
		if (isLoading) {
			delayedExecute();
			return;
		}
		isLoading = true;
		try {
			// Module info from setModuleInfo wins; otherwise the three values are read from the
			// server config, and a missing key throws into the catch below.
			if (serverVersion == null) {
				serverVersion = ServerConfigLoader.getInstance().configData.getString("module_version");
				limitVersion = ServerConfigLoader.getInstance().configData.getString("min_version");
				moduleUrl = ServerConfigLoader.getInstance().configData.getString("module_url");
			}

			String localVersionStr = getLocalPrefVersion();
			Logger.writeLog(LogLevel.Verbose, "admixerProxy : " + admixerProxy);
			if (admixerProxy == null) {
				float localVersion = Float.parseFloat(localVersionStr);
				float serverVersion = Float.parseFloat(this.serverVersion);

				Logger.writeLog(LogLevel.Verbose, "Local : " + localVersion + ", Server : " + serverVersion);

				String basePath = context.getFilesDir().getAbsolutePath() + "/admixer";
				String modulePath = basePath + "/admixer.apk";

				boolean isExistAdMixer = new File(modulePath).exists();

				Logger.writeLog(LogLevel.Verbose, "Is exist module : " + String.valueOf(isExistAdMixer));

				// The file on disk is reused when its recorded version is at least the server's;
				// for example local 1.2 and server 1.3 compare as floats and trigger a download,
				// as does a missing file.
				if (!(localVersion < serverVersion) && isExistAdMixer) {
					loadAdMixer();
				} else {
					downloadAdmixer();
				}

			} else {
				applySDKSettings(admixerProxy);
				// Finishing through a delayed command makes completion asynchronous even when
				// nothing has to be loaded.
				delayedFinish();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			errorCode = -2;
			delayedFinish();
		}
	}

	String getLocalPrefVersion() {
		SharedPreferences housePref = PrefUtil.getPref(context, "HouseAd");
		// Defaults to 0 when none was saved, which is older than any positive server version.
		return housePref.getString("local_version", "0");
	}

	String getLocalVersion(AdMixerProxy admixerProxy) {
		String localVersionStr;
		try {
			localVersionStr = (String) admixerProxy.getVersionMethod.invoke(admixerProxy.adViewFactory);
		} catch (Throwable e) {
			e.printStackTrace();
			localVersionStr = "0";
		}
		return localVersionStr;
	}

	public AdMixerProxy getResult() {
		return admixerProxy;
	}

	void handleDownloadModule() {
		// A failed download ends the command with the download's own error code.
		errorCode = downloadCommand.getErrorCode();
		downloadCommand = null;

		if (errorCode != 0) {
			Fire();
			return;
		}

		loadAdMixer();
	}
	
	void handleLoadModule() {
		errorCode = loadCommand.getErrorCode();
		if (errorCode == 0) {
			String localVersionStr = getLocalVersion(loadCommand.proxy);
			// The version is saved before the minimum check, so a module that is too old still
			// records its version for the next comparison.
			saveLocalPrefVersion(localVersionStr);

			// For example version 1.0 against a minimum of 1.5 yields -3, and the proxy is not
			// kept.
			if (localVersionStr != null && Float.parseFloat(localVersionStr) < Float.parseFloat(limitVersion)) { //최소버전 미달
				Logger.writeLog(LogLevel.Warn, "Core module version is too low : "+localVersionStr);
				errorCode = -3;
			}
			if (errorCode == 0) {
				admixerProxy = loadCommand.proxy;
				Logger.writeLog(LogLevel.Debug, "");
			}
		}
		loadCommand = null;
		Fire();
	}

	void loadAdMixer() {
		loadCommand = new LoadCoreCommand();
		loadCommand.setOnCommandResult(this);
		loadCommand.setTag(CID_LOAD_MODULE);
		loadCommand.execute();
	}

	@Override
	public void onCommandCompleted(Command command) {
		int tag = command.getTag();
		delayedCommand = null;
		switch (tag) {
		case CID_DOWNLOAD_MODULE:
			handleDownloadModule();
			break;
		case CID_LOAD_MODULE:
			handleLoadModule();
			break;
		case CID_DELAYED_FINISH:
			Fire();
			break;
		case CID_DELAYED_EXECUTE:
			execute();
			break;
		default:
			break;
		}
	}

	void saveLocalPrefVersion(String version) {
		SharedPreferences housePref = PrefUtil.getPref(context, "HouseAd");
		SharedPreferences.Editor editor = housePref.edit();
		editor.putString("local_version", version);
		editor.commit();
	}

	public void setModuleInfo(String serverVersion, String limitVersion, String moduleUrl) {
		this.serverVersion = serverVersion;
		this.limitVersion = limitVersion;
		this.moduleUrl = moduleUrl;
	}

	class LoadCoreCommand extends ThreadCommand {
		public AdMixerProxy proxy;

		@Override
		public void handleCommand() {
			// A new proxy is built on every run, and only adViewFactory decides success, since
			// errorCode becomes -1 only when the factory could not be created.
			proxy = new AdMixerProxy();
			String basePath = context.getFilesDir().getAbsolutePath() + "/admixer";
			String modulePath = basePath + "/admixer.apk";

			new File(modulePath).setReadOnly();
			// The module file is marked read-only before being handed to DexClassLoader, with the
			// module folder as the optimized-output directory and this class's loader as parent.
			proxy.classLoader = new DexClassLoader(modulePath, basePath, null, getClass().getClassLoader());

			try {
				Class<?> coreFactoryClass = proxy.classLoader.loadClass("com.admixer.core.AdViewFactory");
				Constructor<?> factoryConstructor = coreFactoryClass.getConstructor();
				proxy.adViewFactory = factoryConstructor.newInstance();

				// These four methods are required: if one is missing the outer catch is reached,
				// yet the factory is already set, so the load still counts as successful with the
				// later methods left null.
				proxy.getVersionMethod = coreFactoryClass.getMethod("getVersion");
				proxy.isSupportInterstitialAdMethod = coreFactoryClass.getMethod("isSupportInterstitialAd");
				proxy.createAdViewMethod = coreFactoryClass.getMethod("createAdView", Context.class);
				proxy.createInterstitialAdViewMethod = coreFactoryClass.getMethod("createInterstitialAdView", Context.class);

				try {
					// Optional group: a missing setAdObject skips the Adpack lookups too, while
					// createAdpackHalfAd alone may be missing without affecting the others.
					proxy.setAdObjectMethod = coreFactoryClass.getMethod("setAdObject", String.class, Object.class);
					proxy.createAdpackViewMethod = coreFactoryClass.getMethod("createAdpackView", Context.class);
					proxy.createAdpackInterstitialMethod = coreFactoryClass.getMethod("createAdpackInterstitial");
					try{
						proxy.createAdpackHalfAdMethod = coreFactoryClass.getMethod("createAdpackHalfAd");
					} catch (Throwable e) {
						proxy.createAdpackHalfAdMethod = null; 
					}
				} catch (Throwable e) {
					// ignore
				}

				try {
					Class<?> baseAdViewClass = proxy.classLoader.loadClass("com.admixer.core.BaseAdView");
					proxy.displayAdMethod = baseAdViewClass.getMethod("displayAd");
					proxy.stopHouseAdViewMethod = baseAdViewClass.getMethod("stop");
				} catch (Throwable e) {
					// ignore
				}

				// loadClass throws rather than returning null for a missing class, so a module
				// without UserDialog lands in the outer catch and also skips applySDKSettings.
				Class<?> userDialogClass = proxy.classLoader.loadClass("com.admixer.core.UserDialog");
				if (userDialogClass != null) {
					proxy.startUserDialogMethod = userDialogClass.getMethod("startUserDialog", Activity.class, String.class, Object.class);
					proxy.stopUserDialogMethod = userDialogClass.getMethod("stopUserDialog");
					proxy.checkIssuePageMethod = userDialogClass.getMethod("checkIssuePage", Activity.class, String.class);
					proxy.pushServerConfigDataMethod = userDialogClass.getMethod("pushServerConfigData",JSONObject.class);
				}

				applySDKSettings(proxy);
			} catch (Throwable e) {
				Logger.writeLog(LogLevel.Debug, "Has no dynamic module");
			}

			if (proxy.adViewFactory == null) {
				errorCode = -1;
			}
		}
	}
}
