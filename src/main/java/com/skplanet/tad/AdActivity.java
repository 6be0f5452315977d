/*
 * AdActivity carries out one landing action that it reads from its intent extras: it opens a URI,
 * which may be forced into a chosen browser, opens the calendar editor with a new event, or plays
 * a video full screen in landscape. The static openUri checks that the URI resolves, then starts
 * this activity with LANDING_OPEN extras. The static Message fields set through setOn* are each
 * sent at most once and then cleared. The present and leave messages fire when an external
 * activity starts, and the present message also fires when video starts. The dismiss message fires
 * when focus returns or when a finishing video activity pauses.
 */
package com.skplanet.tad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.controller.util.MraidPlayer;
import com.skplanet.tad.mraid.controller.util.MraidPlayerListener;

import java.util.List;

public class AdActivity extends Activity implements MraidPlayerListener {

	/**
	 * Keys of the intent extras that launchLanding reads. LANDING_TYPE selects one of the int
	 * codes below, and the other keys belong to that code's case.
	 */
	public static final String LANDING_TYPE 			= "landing.type";
	public static final String LANDING_URL 			= "landing.url";
	public static final String LANDING_BROWSER 		= "landing.browser";
	public static final String LANDING_CALENDAR_STA 	= "landing.calendar.sta";
	public static final String LANDING_CALENDAR_END 	= "landing.calendar.end";
	public static final String LANDING_CALENDAR_SUM 	= "landing.calendar.sum";
	public static final String LANDING_CALENDAR_DES 	= "landing.calendar.des";
	public static final String LANDING_CALENDAR_LOC 	= "landing.calendar.loc";

	/**
	 * Values for LANDING_TYPE. Any other value matches no case in launchLanding, so nothing is
	 * launched.
	 */
	public static final int LANDING_OPEN = 200;	
	public static final int CREATE_CALENDAR = 205;
	public static final int PLAY_VIDEO = 208;

	/**
	 * Set after launchLanding in onCreate. onWindowFocusChanged ignores focus that is gained
	 * within 250 ms of this time.
	 */
	private long startTime = 0;

	/**
	 * These are static, so all instances share them. Each message is sent once and then nulled, so
	 * a caller must set it again before the next landing.
	 */
	private static Message presentScreenMessage;
	private static Message dismissScreenMessage;
	private static Message leaveApplicationMessage;

	private MraidPlayer player;

	/**
	 * Returns the matching activity whose package has the earliest firstInstallTime. The first
	 * match is the starting candidate, a tie keeps the earlier match, and a package whose info
	 * cannot be read is skipped. Returns null when nothing matches.
	 */
	@SuppressLint("WrongConstant")
	private ComponentName findOldestBrowser(Intent intent) {
		// find all applications able to handle our @intent
		PackageManager pm = getPackageManager();

		List<ResolveInfo> resolveItems = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

		ComponentName result = null;
		if (resolveItems.size() == 0)
			return null;

		// find oldest applicable application
		ResolveInfo oldestRi = resolveItems.get(0);
		for (int i = 1; i < resolveItems.size(); i++) {
			ResolveInfo ri = resolveItems.get(i);

			long riFirst, oldestFirst;
			try {
				riFirst = pm.getPackageInfo(ri.activityInfo.packageName, 0).firstInstallTime;
				oldestFirst = pm.getPackageInfo(oldestRi.activityInfo.packageName, 0).firstInstallTime;

				if (riFirst < oldestFirst)
					oldestRi = ri;
			} catch (Throwable t) {
			}
		}
		result = new ComponentName(oldestRi.activityInfo.packageName, oldestRi.activityInfo.name);

		return result;
	}

	/**
	 * Walks the list in order. "PREFERRED" takes the default browser if one is set and otherwise
	 * moves on. "OLDEST" takes the oldest browser and stops, even when that is null. Any other
	 * entry is a package name, matched against the apps that handle web URLs. For example,
	 * {"PREFERRED","com.x"} with no default browser picks com.x's activity if it is installed. A
	 * null list, or no match, returns null.
	 */
	@SuppressLint("WrongConstant")
	private ComponentName findPreferredBrowser(String[] preferredBrowserPackages) {
		ComponentName result = null;

		if (preferredBrowserPackages != null) {
			// find all applications able to handle an URL intent
			PackageManager pm = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// A concrete http URL is needed so that the query and the default lookup return the
			// apps that handle web links.
			intent.setData(Uri.parse("http://www.google.com"));

			List<ResolveInfo> resolveItems = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
			// Both candidates are computed before the loop, whether or not the list names them.
			ComponentName defaultBrowser = getDefaultBrowserComponent(intent);
			ComponentName oldestBrowser = findOldestBrowser(intent);

			for (int i = 0; i < preferredBrowserPackages.length; i++) {
				if (preferredBrowserPackages[i].equals("PREFERRED")) {
					if (defaultBrowser != null) {
						result = defaultBrowser;
						break;
					}
					// otherwise continue on the list
				} else if (preferredBrowserPackages[i].equals("OLDEST")) {
					// find oldest browser (if defined)
					result = oldestBrowser;
					break;
				} else {
					for (int j = 0; j < resolveItems.size(); j++) {
						ResolveInfo ri = resolveItems.get(j);
						if (ri.activityInfo.packageName.equals(preferredBrowserPackages[i])) {
							result = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
							break;
						}
					}
					if (result != null) {
						break;
					}
				}
			}

		}

		return result;
	}

	/**
	 * With null extras the activity finishes at once. Otherwise the int under LANDING_TYPE chooses
	 * the case.
	 */
	private void launchLanding(Bundle extras) {
		if (extras != null) {
			int landingType = extras.getInt(LANDING_TYPE);
			switch (landingType) {
			case LANDING_OPEN:
				try {
					String landingURL = extras.getString(LANDING_URL);

					Intent intent = parseLandingUri(landingURL);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					
					String[] preferredBrowser = extras.getStringArray(LANDING_BROWSER);
					// Only http and https links get a forced browser component. Other schemes keep
					// normal resolution.
					if (intent.getScheme().equals("http") || intent.getScheme().equals("https")) {
						try {
							// A failure in browser selection is ignored, and a null result clears
							// the component, so the link still opens through normal resolution.
							intent.setComponent(findPreferredBrowser(preferredBrowser));
						} catch (Throwable t) {
						}
					}
					
					// This goes through the startActivity override below, which sends the present
					// and leave messages, or finishes when no activity can handle the intent.
					this.startActivity(intent);
					
				} catch (Throwable t) {
					AdLog.error("AdActivity.launchLanding(), LANDING_OPEN", t);
				}
				break;
			case CREATE_CALENDAR:
				// The times arrive as decimal strings and are parsed into the millisecond values
				// that the CalendarContract begin and end extras take.
				long begin = Long.parseLong(extras.getString(LANDING_CALENDAR_STA));
				long end = Long.parseLong(extras.getString(LANDING_CALENDAR_END));
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
				intent.putExtra(Events.TITLE, extras.getString(LANDING_CALENDAR_SUM));
				intent.putExtra(Events.DESCRIPTION, extras.getString(LANDING_CALENDAR_DES));
				intent.putExtra(Events.EVENT_LOCATION, extras.getString(LANDING_CALENDAR_LOC));
				this.startActivity(intent);
				break;

			case PLAY_VIDEO:

				// Window features must be requested before setContentView is called further down.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				MraidController.PlayerProperties pp = extras.getParcelable("player_properties");
				String url = extras.getString("player_url");

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				// This activity is the player's listener, so onComplete and onError finish it.
				player = new MraidPlayer(this);
				player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
				player.setPlayData(pp, url);
				player.setListener(this);
				
				FrameLayout frameLayout = new FrameLayout(this);
				frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				frameLayout.setBackgroundColor(Color.TRANSPARENT);
				frameLayout.addView(player);
				setContentView(frameLayout);
				
				player.playVideo();
				
				// No external activity is started for video, so the present message is sent here
				// once playback starts.
				if(presentScreenMessage != null){
					presentScreenMessage.sendToTarget();
					presentScreenMessage = null;
				}
				break;
			}
		} else {
			AdLog.warn("AdActivity.launchLanding(), parameter data is null");

			finish();
		}
	}

	/**
	 * Returns the default handler for the intent, or null when resolution lands on the system
	 * ResolverActivity, which means no default is set.
	 */
	private ComponentName getDefaultBrowserComponent(Intent intent) {
		ComponentName name = null;
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
			AdLog.warn("AdActivity.getDefaultBrowserComponentName(), found ResolverActivity");
		} else {
			name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
		}
		return name;
	}

	/**
	 * Accepts intent: URIs as well as plain ones. Clearing the component and selector keeps the
	 * URI from naming an explicit target, and BROWSABLE limits matches to activities that accept
	 * browsable links.
	 */
	private static Intent parseLandingUri(String uri) throws java.net.URISyntaxException {
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		return intent;
	}

	/**
	 * If no activity resolves the parsed intent, nothing starts. The original string is passed on,
	 * and launchLanding parses it again.
	 */
	public static void openUri(Context context, String strURL, String[] preferredBrowser){
		try {					
			PackageManager manager = context.getPackageManager();
			Intent intent = parseLandingUri(strURL);
			ResolveInfo res = manager.resolveActivity(intent, 0);
			if(res != null){
				Bundle b = new Bundle();
				b.putInt(AdActivity.LANDING_TYPE, AdActivity.LANDING_OPEN);
				b.putString(AdActivity.LANDING_URL, strURL);
				b.putStringArray(AdActivity.LANDING_BROWSER, preferredBrowser);			
				intent = new Intent(context, AdActivity.class);
				intent.putExtras(b);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			AdLog.error("AdActivity.openUri()", e);
		}
	}

	/**
	 * These setters are used before a landing starts. Each message is consumed by the first
	 * matching event.
	 */
	public static void setOnDismissScreen(Message message) {
		dismissScreenMessage = message;
	}

	public static void setOnLeaveApplication(Message message) {
		leaveApplicationMessage = message;
	}

	public static void setOnPresentScreen(Message message) {
		presentScreenMessage = message;
	}

	@Override
	public void onComplete() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchLanding(this.getIntent().getExtras());
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onError() {
		finish();
	}

	@Override
	protected void onPause() {

		// stop player
		if(isFinishing()) {
			// Only a video landing has a player. It is released, and the dismiss message sent,
			// only when the activity is finishing, not on every pause.
			if(player != null) {
				player.releasePlayer();
				
				if(dismissScreenMessage != null){
					dismissScreenMessage.sendToTarget();
					dismissScreenMessage = null;
				}				
			}
		}
		
		super.onPause();
	}

	@Override
	public void onPrepared() {
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){		
		int type = getIntent().getExtras().getInt(LANDING_TYPE);
		// For a non-video landing, focus gained more than 250 ms after creation finishes the
		// activity and sends the dismiss message, for example when the user comes back from the
		// opened app. Video finishes through player callbacks instead.
		if(hasFocus && type != PLAY_VIDEO){			
			if(System.currentTimeMillis() - startTime > 250){
				if(dismissScreenMessage != null){
					dismissScreenMessage.sendToTarget();
					dismissScreenMessage = null;
				}
				finish();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Overridden so that every launch from this activity, whether landing or calendar, sends the
	 * present and then the leave message after a successful start. If no activity is found, this
	 * activity finishes instead.
	 */
	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
			if(presentScreenMessage != null){
				presentScreenMessage.sendToTarget();
				presentScreenMessage = null;
			}
			
			if(leaveApplicationMessage != null){
				leaveApplicationMessage.sendToTarget();
				leaveApplicationMessage = null;
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	
}
