/*
 * Builds one process-wide holder of ad SDK settings and device facts the first time getInstance is
 * called. The constructor reads endpoint URLs and a debug level from another installed package's
 * string resources, checks manifest permissions, the required activity and receiver, records
 * package, operator and locale, reconciles the device identifier across preferences, external
 * storage and a freshly made value, and loads two JavaScript assets. verifyLoadAd later turns the
 * recorded flags and runtime class checks into exceptions before an ad loads. getConnectionType
 * reads the network-state flag and the live network each time it is called.
 */
package com.skplanet.tad.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.skplanet.tad.content.SaidBundle;
import com.skplanet.tad.protocol.AdResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SdkContext {

	/**
	 * Both start true; checkPermissions only clears them, so a flag is false only when the check
	 * at construction failed.
	 */
	public static class PermissionFlags {
		public boolean internetGranted = true;
		public boolean networkStateGranted = true;
	}

	/**
	 * Becomes true only when the exact activity name is found among the package's declared
	 * activities.
	 */
	public static class ActivityFlags {
		public boolean activityRegistered = false;
	}

	/**
	 * Becomes true only when the exact receiver name is found among the package's declared
	 * receivers.
	 */
	public static class ReceiverFlags {
		public boolean receiverRegistered = false;
	}

	/**
	 * Created lazily under the class lock in getInstance and never replaced afterwards.
	 */
	private static SdkContext instance = null;

	/**
	 * The Context from the first getInstance call; every later query in this object uses it.
	 */
	private final Context context;
	private final PermissionFlags permissionFlags = new PermissionFlags();
	private final ActivityFlags activityFlags = new ActivityFlags();
	private final ReceiverFlags receiverFlags = new ReceiverFlags();

	/**
	 * The three URLs stay null unless the settings package supplies a non-empty string for each.
	 */
	public String requestUrl;
	public String eventUrl;
	public String policyUrl;
	
	public String networkOperator = null;
	public String packageName = null;
	public String versionName = null;
	/**
	 * Set by syncSaid to the identifier of the bundle chosen as oldest.
	 */
	public String said = null;
	public String locale = null;

	private String tadMraidJs = null;
	private String tadJs = null;
	
	/**
	 * Null until setAdvertisingId is called; nothing in this class fills it.
	 */
	private String advertisingId = null;

	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static synchronized SdkContext getInstance(Context context) {
		if (instance == null) {
			instance = new SdkContext(context);
		}
		return instance;
	}
	
	private SdkContext(Context context) {
		this.context = context;

		loadResourceUrls();
		checkPermissions();
		checkActivities();
		checkReceivers();
		readPhoneInfo();
		syncSaid();
		loadScripts();
	}
	
	/**
	 * Reads the whole asset in 1024-byte chunks and decodes it with the platform default charset;
	 * returns null if the asset cannot be opened or a read fails.
	 */
	private String readAssetText(String filename) {
		InputStream is;

		try {
			is = this.context.getAssets().open(filename);
		} catch (IOException e) {
			return null;
		}

		byte[] buffer = new byte[1024];
		// The bytes are decoded once at the end, so no character is split between two reads.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			int read;
			while ((read = bis.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			bis.close();
		} catch (IOException e) {
			return null;
		}

		return bytes.toString();
	}

	private boolean isInvalidClientId(String clientId) {
		if (clientId != null) {
			// A valid id starts with "AX" and is at most 9 characters: "AX1234567" passes,
			// "AX12345678" (10 characters) fails, and "ax123" fails because the prefix test is
			// case-sensitive.
			return (!clientId.startsWith("AX") || clientId.length() <= 0 || clientId.length() > 9);
		} else {
			return true;
		}
	}
	
	/** 퍼미션 설정 여부를 확인한다. */
	private void checkPermissions() {
		// Missing permissions are only logged and recorded here; nothing throws at construction.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			AdLog.info(Manifest.permission.INTERNET + " permission must be added in AndroidManifest.xml");
			this.permissionFlags.internetGranted = false;
		}

		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			AdLog.info(Manifest.permission.ACCESS_NETWORK_STATE + " permission is NOT defined in AndroidManifest.xml");
			this.permissionFlags.networkStateGranted = false;
		}
	}

	/** AdActivity의 선언 여부를 확인한다. */
	private void checkActivities() {
		try {
			// If the package lookup fails, the stack trace is printed and the flag stays false, so
			// verifyLoadAd later reports the activity as missing.
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			final ActivityInfo[] activities = packageInfo.activities;
			for (final ActivityInfo info : activities) {
				if (info.name.equals("com.skplanet.tad.AdActivity")) {
					this.activityFlags.activityRegistered = true;
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** SyrupAdReceiver 브로드캐스트 리시버의 선언 여부를 확인한다. */
	private void checkReceivers() {
		try {
			final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), PackageManager.GET_RECEIVERS);
			final ActivityInfo[] activities = packageInfo.receivers;
			// The receivers array is null when the manifest declares no receivers, which leaves
			// the flag false.
			if (activities != null) {
				for (final ActivityInfo info : activities) {
					if (info.name.equals("com.skplanet.tad.SyrupAdReceiver")) {
						this.receiverFlags.receiverRegistered = true;
					}
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 폰 정보를 얻는다. */
	private void readPhoneInfo() {
		// networkOperator stays null when no telephony service is returned, and versionName
		// becomes "" when the package lookup fails.
		TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			this.networkOperator = manager.getNetworkOperator();
		}

		this.packageName = this.context.getPackageName();
		try {
			this.versionName = this.context.getPackageManager().getPackageInfo(this.packageName, 0).versionName;
		} catch (NameNotFoundException e) {
			this.versionName = "";
		}
		AdLog.info("SdkContext.readPhoneInfomation, package name : " + this.packageName + ", version : " + this.versionName);
		this.locale = this.context.getResources().getConfiguration().locale.toString();
	}

	/** 저장된 SAID 중 가장 오래된 값으로 동기화 한다. */
	private void syncSaid() {
		// The three candidates are the preference copy, the external-storage copy read by
		// SaidStorage, and a newly made bundle.
		SaidBundle prefSaid = SdkUtils.getSaidBundleFromPreference(this.context);
		SaidBundle storageSaid = SdkUtils.getSaidBundleFromStorage(this.context);
		SaidBundle newSaid = SdkUtils.getSaidBundleNew();
		
		AdLog.debug("[SYNC] SAID ls : ", prefSaid);
		AdLog.debug("[SYNC] SAID es : ", storageSaid);
		AdLog.debug("[SYNC] SAID nw : ", newSaid);
		
		ArrayList<SaidBundle> list = new ArrayList<SaidBundle>();		
		list.add(prefSaid);
		list.add(storageSaid);
		list.add(newSaid);
		SaidBundle oldest = SdkUtils.getOldestSaidBundle(list);
		
		AdLog.debug("[SYNC] SAID oldest : ", oldest);

		
		this.said = oldest.said;

		// Write-back compares timestamps only: a store already holding the chosen timestamp is not
		// rewritten, and only a change in the preference copy is broadcast.
		if(prefSaid.timestamp != oldest.timestamp) {
			SdkUtils.writeSaidAndTimestampToPreference(context, oldest);

			// 변경된 SAID를 브로드캐스트로 알림
			SdkUtils.sendBroadcastSaid(this.context, oldest);
		}
		
		// For example, if the chosen bundle came from storage, the preference copy is rewritten
		// and broadcast, but storage is not written again.
		if(storageSaid.timestamp != oldest.timestamp) {
			SaidStorage.writeSaid(context, oldest);			
		}		
	}

	/** 자바스크립트 파일 읽기 */
	private void loadScripts() {
		// Either field stays null when its asset is missing, and the getters then return null.
		this.tadMraidJs = readAssetText("tad_mraid.js");
		this.tadJs = readAssetText("tad.js");
	}

	/**
	 * 외부 리소스를 읽는다.
	 * 
	 * - adRequest_url 광고 요청 url - adEvent_url 이벤트 url -
	 * adPolicy_url 정책 체크 url
	 */
	private void loadResourceUrls() {
		PackageManager manager = this.context.getPackageManager();
		try {
			// If the settings package is not installed, this throws, and all URLs stay null while
			// the debug level is left unchanged.
			Resources res = manager.getResourcesForApplication("com.skplanet.syrupad.settings");
			int id;
			CharSequence str;

			id = res.getIdentifier("com.skplanet.syrupad.settings:string/adRequest_url", null, null);
			// getIdentifier returns 0 when no resource of that name exists.
			if (id != 0) {
				if ((str = manager.getText("com.skplanet.syrupad.settings", id, null)) != null && str.length() > 0) {
					this.requestUrl = str.toString();
				}
			}

			id = res.getIdentifier("com.skplanet.syrupad.settings:string/adEvent_url", null, null);
			if (id != 0) {
				if ((str = manager.getText("com.skplanet.syrupad.settings", id, null)) != null && str.length() > 0) {
					this.eventUrl = str.toString();
				}
			}

			id = res.getIdentifier("com.skplanet.syrupad.settings:string/adPolicy_url", null, null);
			if (id != 0) {
				if ((str = manager.getText("com.skplanet.syrupad.settings", id, null)) != null && str.length() > 0) {
					this.policyUrl = str.toString();
				}
			}

			id = res.getIdentifier("com.skplanet.syrupad.settings:string/isDebug", null, null);
			if (id != 0) {
				if ((str = manager.getText("com.skplanet.syrupad.settings", id, null)) != null && str.length() > 0) {
					// A non-numeric isDebug string throws here; the catch swallows it after the
					// URLs have already been set.
					AdLog.setDebugLevel(Integer.parseInt(str.toString()));
				}
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	private boolean isActivityMissing() {
		return (this.activityFlags == null || !this.activityFlags.activityRegistered);
	}

	private boolean isReceiverMissing() {
		return !this.receiverFlags.receiverRegistered;
	}

	private boolean isAdvertisingIdMissing() {
		boolean missing = true;
		try {
			// Only checks that the Google Play services advertising-ID class can be loaded; no ID
			// is fetched.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			missing = false;
		} catch (Exception e) {
			// ignore
		}
		return missing;
	}

	private boolean isProguardInvalid() {
		boolean invalid = true;
		try {
			// The check fails when AdResponse has no field named ret_code at run time, so a
			// renamed or stripped field counts as a bad shrinker setup.
			Field[] fields = AdResponse.class.getDeclaredFields();
			for (Field f : fields) {
				if (f.getName().equals("ret_code")) {
					invalid = false;
					break;
				}
			}
		} catch (Exception e) {
		}
		return invalid;
	}

	public String getTadMraidJs() {
		return this.tadMraidJs;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	/**
	 * 광고 로딩 전에 유효성을 평가하여 예외를 던진다.
	 */
	public void verifyLoadAd(final String className, boolean isDestroyed, boolean isInvalidSlotNo,
			String clientId) throws Exception {
		// Checks run in a fixed order and the first failure throws, so the message names only the
		// first problem; a normal return means all eight checks passed.
		AdLog.debug("check ad instance ...");
		if (isDestroyed) {
			AdLog.info(className + ".loadAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		AdLog.debug("check slot number ...");
		if (isInvalidSlotNo) {
			AdLog.info(className + ".loadAd(), The slot no is invalid.");
			throw new Exception("The slot no is invalid.");
		}

		AdLog.debug("check client id ...");
		if (isInvalidClientId(clientId)) {
			AdLog.info(className + "loadAd(), The client id is invalid.");
			throw new Exception("The client id is invalid.");
		}

		AdLog.debug("check os version ...");
		// API level 9 and above pass.
		if (Build.VERSION.SDK_INT < 9) {
			AdLog.info(className + "loadAd(), OS Version is lower than Gingerbread.");
			throw new Exception("OS Version is lower than Gingerbread.");
		}

		AdLog.debug("check essential receiver ...");
		if (this.isReceiverMissing()) {
			AdLog.info(className + "loadAd(), The required receiver is not defined in AndroidManifest.xml.");
			throw new Exception("The required receiver is not defined in AndroidManifest.xml.");
		}

		AdLog.debug("check essential activities ...");
		if (this.isActivityMissing()) {
			AdLog.info(className + "loadAd(), The required activity is not defined in AndroidManifest.xml.");
			throw new Exception("The required activity is not defined in AndroidManifest.xml.");
		}

		AdLog.debug("check proguard ...");
		if (this.isProguardInvalid()) {
			AdLog.info(className + "loadAd(), The proguard setting is invalid.");
			throw new Exception("The proguard setting is invalid.");
		}
		
		AdLog.debug("check google play service library ...");
		if (this.isAdvertisingIdMissing()) {
			AdLog.info(className + "loadAd(), The google play service library is not found.");
			throw new Exception("The google play service library is not found.");
		}
	}

	public String getTadJs() {
		return this.tadJs;
	}

	/**
	 * Returns 2 for any of the listed mobile types and 1 for Wi-Fi; it returns 0 when the
	 * network-state permission is missing, no network is active, or the type is any other (for
	 * example Ethernet).
	 */
	public int getConnectionType() {
		int type = 0;
		// getInstance(context) returns this same singleton, so the check reads this object's own
		// flag.
		if (SdkContext.getInstance(context).permissionFlags.networkStateGranted) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null) {
					switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						type = 2;
						break;
					case ConnectivityManager.TYPE_WIFI:
						type = 1;
						break;
					}
				}
			}
		}
		return type;
	}
	
	public String getAdvertisingId() {
		return this.advertisingId;
	}
}
