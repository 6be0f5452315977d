/*
 * A single shared loader. startDownload runs a JSONCommand against the popup config URL and saves
 * the reply to the local popup config file. onCommandCompleted handles the result and also
 * schedules a DelayedCommand. When that timer completes, the next download starts, but only while
 * listeners remain. A failed first download can fall back to the cached file when useCachedConfig
 * is set. Each listener is stored with the app key it wants, and a null key hears every result.
 */
package com.admixer;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the custom popup config for the app key every minute while a popup listens, and tells
 * each listener first that it arrived, then (if it still listens) that it is ready.
 */
class PopupConfigLoader implements Command.OnCommandCompletedListener {

	interface PopupConfigListener {
		void onPopupConfigReady(boolean returnData);
		void onPopupConfigFailed();
		void onServerConfigLoaded();
	}

	static PopupConfigLoader instance = null;

	static PopupConfigLoader getInstance() {
		if (instance == null) {
			instance = new PopupConfigLoader();
		}
		return instance;
	}

	Context context;
	JSONObject configData;
	String axKey;
	int threadPriority = Thread.NORM_PRIORITY;
	boolean useCachedConfig;
	Map<PopupConfigListener, String> listeners = new LinkedHashMap<PopupConfigListener, String>();
	JSONCommand command;
	DelayedCommand refreshCommand;

	void init(Context context) {
		this.context = context.getApplicationContext();
	}

	void startDownload(String axKey, boolean useCachedConfig, int threadPriority) {
		this.axKey = axKey;
		this.useCachedConfig = useCachedConfig;
		this.threadPriority = threadPriority;
		// A download already in flight is kept. The settings stored above apply to later rounds
		// only.
		if (command != null) {
			return;
		}
		// A pending refresh is cancelled so two timers can't chain downloads.
		if (refreshCommand != null) {
			refreshCommand.cancel();
			refreshCommand = null;
		}

		command = new JSONCommand(context, Common.POPUP_CONFIG_URL + "?app_key=" + JSONCommand.encodeUrl(axKey));
		command.setFilename(Common.getLocalPopupConfigPath(context));
		command.setThreadPriority(threadPriority);
		command.setOnCommandResult(this);
		command.execute();
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		if (cmd == refreshCommand) {
			refreshCommand = null;
			if (!listeners.isEmpty()) {
				// Refresh rounds pass false for useCachedConfig, so a failed refresh never falls
				// back to the cached file.
				startDownload(axKey, false, threadPriority);
			}
			return;
		}

		JSONCommand result = (JSONCommand) cmd;
		command = null;
		// The next refresh is scheduled on every result, failed or not, so polling goes on for as
		// long as listeners stay.
		refreshCommand = new DelayedCommand(Common.DEFAULT_POPUP_CONFIG_TIME);
		refreshCommand.setOnCommandResult(this);
		refreshCommand.execute();

		if (result.getErrorCode() != 0 && configData == null && useCachedConfig) {
			result = ServerConfigLoader.readCachedConfig(context, Common.getLocalPopupConfigPath(context));
		}
		boolean ok = result.getErrorCode() == 0 && result.getBody() != null;
		if (ok) {
			configData = result.getBody();
			// Stored on ServerConfigLoader. The value is "-1" when the config has no
			// config_serial.
			ServerConfigLoader.getInstance().popupConfigSerial = configData.optString("config_serial", "-1");
		}
		// Iterates over a copy because listeners may remove themselves inside their callbacks.
		for (Map.Entry<PopupConfigListener, String> entry : new LinkedHashMap<PopupConfigListener, String>(listeners).entrySet()) {
			// A listener registered for another app key is skipped. One registered with a null key
			// takes any result.
			if (entry.getValue() != null && !entry.getValue().equals(axKey)) {
				continue;
			}
			PopupConfigListener listener = entry.getKey();
			// On failure, any config from an earlier round stays in configData.
			if (!ok) {
				listener.onPopupConfigFailed();
				continue;
			}
			listener.onServerConfigLoaded();
			if (listeners.containsKey(listener)) {
				listener.onPopupConfigReady(true);
			}
		}
	}

	/** A listener that joins while a config is at hand gets it at once. */
	void addPopupConfigListener(String axKey, PopupConfigListener listener) {
		listeners.put(listener, axKey);
		if (configData != null) {
			// Passes false here and true after a download, so a listener can tell a config it
			// joined from a freshly downloaded one.
			listener.onPopupConfigReady(false);
		}
	}

	void removePopupConfigListener(PopupConfigListener listener) {
		listeners.remove(listener);
	}

	JSONObject getConfigData() {
		return configData;
	}
}
