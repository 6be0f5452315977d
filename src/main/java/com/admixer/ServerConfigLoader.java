/*
 * A single shared loader. startDownload runs a hash-checked JSONCommand against the server config
 * URL and saves the reply to the local file. onCommandCompleted records the time of the attempt
 * and falls back to that file only when nothing is loaded and the caller allowed it. It reapplies
 * the config only when the hash changed. Views register as listeners, and each view reload calls
 * setAdViewReloading, which starts the later downloads.
 */
package com.admixer;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the dispatch config for the app key, hands it to AdMixerManager and tells the views.
 * A config that changed is applied again when a reloading view finds it older than the refresh
 * interval; the last good config is kept in a file for when the server can't be reached.
 */
class ServerConfigLoader implements Command.OnCommandCompletedListener {

	interface ServerConfigListener {
		void onServerConfigReady();
		void onServerConfigFailed();
	}

	static ServerConfigLoader instance = null;

	static ServerConfigLoader getInstance() {
		if (instance == null) {
			instance = new ServerConfigLoader();
		}
		return instance;
	}

	Context context;
	JSONObject configData;
	String configSerial = "-1";
	String configHash;
	String axKey;
	String popupConfigSerial = "-1";
	/** Seconds; above 0 it replaces the default refresh interval. */
	int testRefreshConfigInterval = 0;
	/** Seconds before the close button of a house ad popup shows. */
	int RTBCloseButtonDelay = 0;

	ArrayList<ServerConfigListener> listeners = new ArrayList<ServerConfigListener>();
	JSONCommand command;
	boolean useCachedConfig;
	int threadPriority = Thread.NORM_PRIORITY;
	long lastDownloadTime = 0;

	void init(Context context) {
		this.context = context.getApplicationContext();
	}

	boolean needDownloadServerConfig() {
		return configData == null;
	}

	void startDownload(String axKey, boolean useCachedConfig, int threadPriority) {
		// A null key keeps the key from an earlier call, so a refresh can reuse it.
		if (axKey != null) {
			this.axKey = axKey;
		}
		this.useCachedConfig = useCachedConfig;
		this.threadPriority = threadPriority;
		// Only one download runs at a time. A call during one only updates the settings above.
		if (command != null) {
			return;
		}

		Logger.writeLog(Logger.LogLevel.Debug, "Download server config : " + this.axKey);
		command = new JSONCommand(context, Common.SERVER_CONFIG_URL + "?app_key=" + JSONCommand.encodeUrl(this.axKey));
		command.setFilename(Common.getLocalServerConfigPath(context));
		command.setCheckHash(true);
		command.setThreadPriority(threadPriority);
		command.setOnCommandResult(this);
		command.execute();
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		JSONCommand result = (JSONCommand) cmd;
		command = null;
		// Recorded on failure too. Once a config is loaded, a failing server is therefore retried
		// no sooner than once per interval.
		lastDownloadTime = SystemClock.elapsedRealtime();

		if (result.getErrorCode() != 0 && configData == null && useCachedConfig) {
			result = readCachedConfig(context, Common.getLocalServerConfigPath(context));
		}
		if (result.getErrorCode() != 0 || result.getBody() == null) {
			Logger.writeLog(Logger.LogLevel.Warn, "Server config failed : " + result.getErrorMsg());
			// A failure after a config is loaded is silent. Listeners keep the old config and hear
			// nothing.
			if (configData == null) {
				for (ServerConfigListener listener : new ArrayList<ServerConfigListener>(listeners)) {
					listener.onServerConfigFailed();
				}
			}
			return;
		}

		// A missing stored hash always counts as new. With an unchanged hash the config is not
		// reapplied to AdMixerManager, but listeners still hear onServerConfigReady.
		if (configData == null || configHash == null || !configHash.equals(result.getHashStr())) {
			configData = result.getBody();
			configHash = result.getHashStr();
			// An absent config_serial keeps the previous serial.
			configSerial = configData.optString("config_serial", configSerial);
			AdMixerManager.getInstance().applyServerConfig(context, configData);
		}
		for (ServerConfigListener listener : new ArrayList<ServerConfigListener>(listeners)) {
			listener.onServerConfigReady();
		}
	}

	/** The config a JSONCommand wrote to path, parsed as the server sent it. */
	static JSONCommand readCachedConfig(Context context, String path) {
		// Given a null URL because this command only parses and is never executed.
		JSONCommand cached = new JSONCommand(context, null);
		cached.setCheckHash(true);
		File file = new File(path);
		if (file.exists()) {
			cached.parseJSONString(FileUtil.getFileString(file));
		} else {
			// A missing file reads as ERR_JSON_NO_CONNECTION, which onCommandCompleted treats as a
			// failure.
			cached.errorCode = JSONCommand.ERR_JSON_NO_CONNECTION;
		}
		return cached;
	}

	void addServerConfigListener(ServerConfigListener listener) {
		// Duplicates are ignored, so a listener added twice is told once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	void removeServerConfigListener(ServerConfigListener listener) {
		listeners.remove(listener);
	}

	/** A reloading view is the moment to fetch a config that is missing or due for refresh. */
	void setAdViewReloading(boolean reloading) {
		// testRefreshConfigInterval is in seconds, e.g. 30 gives 30000 ms. It is compared with
		// elapsedRealtime, so changes to the wall clock don't affect the refresh.
		long interval = testRefreshConfigInterval > 0 ? testRefreshConfigInterval * 1000L : Common.DEFAULT_RELOAD_CONFIG_TIME;
		// axKey must have been set by an earlier startDownload. Until then no download starts from
		// here.
		if (reloading && command == null && axKey != null
				&& (configData == null || SystemClock.elapsedRealtime() - lastDownloadTime >= interval)) {
			startDownload(axKey, false, threadPriority);
		}
	}

	JSONObject getConfigData() {
		return configData;
	}

	/** Drops the config and its cached copy, so the next load downloads it. */
	void clearConfig() {
		configData = null;
		configHash = null;
		// Before init there is no context, so only the in-memory config is dropped.
		if (context != null) {
			new File(Common.getLocalServerConfigPath(context)).delete();
		}
	}
}
