/*
 * Runs the custom popup as one shared instance. startCustomPopup registers with PopupConfigLoader
 * for a key, and when config arrives LoadCoreModuleCommand loads a core module to obtain an
 * AdMixerProxy. The popup starts only when both the config data and the proxy are present, and
 * whichever arrives last triggers the start in checkStart. Later config updates go straight to the
 * running proxy. While the activity window is hidden or the keyguard is up, the instance stops
 * listening for config and polls every 500 ms through DelayedCommand until the window is usable
 * again; proxy dialog events are relayed to a static CustomPopupListener.
 */
package com.admixer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.Window;

import org.json.JSONObject;

public class CustomPopup implements Command.OnCommandCompletedListener, PopupConfigLoader.PopupConfigListener {
	
	/**
	 * Created lazily by getInstance. All the public static entry points act on this one object.
	 */
	static CustomPopup instance = null;
	
	boolean 	initialized	;
	Activity 	mainActivity;
	String 		axKey;
	
	AdMixerProxy 	proxy;
	JSONObject		configData;
	
	/**
	 * The listener is static, so one set before start survives stop and applies to any later
	 * session.
	 */
	static CustomPopupListener dialogListener;
	
	// -------------------------------------------
	boolean              		isStarted;
	LoadCoreModuleCommand  		loadCommand;
	
	DelayedCommand	delayCommand;
	
	// ----------------------------------
	final int            		MAX_CONFIG_COUNT		= 2;
	/**
	 * These are the command tags that onCommandCompleted switches on, to tell the module load
	 * apart from the activity poll.
	 */
	final int            		CID_LOAD_DIALOG      	= 1;
	final int            		CID_CHECK_ACTIVE     	= 2;
	
	/**
	 * These event ids are passed to handleDialogEvent, which maps each one to a single listener
	 * callback.
	 */
	static final int 	EVT_ID_STARTED	= 1;
	static final int 	EVT_ID_WILL_SHOW=2;
	static final int 	EVT_ID_SHOW		= 3;
	static final int 	EVT_ID_WILL_CLOSE=4;
	static final int 	EVT_ID_CLOSE	= 5;
	static final int 	EVT_ID_NO_DIALOG= 6;
	
	private CustomPopup() {
		
	}
	
	// api interface
	public static void checkPopupPage(Activity mainActivity, String pageName) {
		getInstance().checkPoint(mainActivity, pageName);
	}
	
	// api interface
	public static void startCustomPopup(Activity mainActivity, String axKey) {
		getInstance().initCustomPopup(mainActivity, axKey);
	}
	
	// api interface
	public static void setCustomPopupListener(CustomPopupListener listener) {
		dialogListener = listener;
	}
	
	// api interface
	public static void stopCustomPopup() {
		getInstance().stop();
	}
	
	static CustomPopup getInstance() {
		if(instance == null) 
			instance = new CustomPopup();
		return instance;
	}
	
	void initCustomPopup(Activity mainActivity, String axKey)  {
		// Tearing down any earlier session first means a second start call replaces the key and
		// activity instead of running two sessions.
		this.stop();
		
		// ----------------------------		
		this.mainActivity = mainActivity;
		this.axKey = axKey;
		this.initialized = true;
		
		// ----------------------------
		PopupConfigLoader.getInstance().init(mainActivity.getApplicationContext() );
		PopupConfigLoader.getInstance().startDownload(axKey, true, 5);
		PopupConfigLoader.getInstance().addPopupConfigListener(axKey, this);
	}
	
	void checkPoint(Activity activity, String pageName) {
		// Page checks are ignored until the proxy has started the dialog, so calls made before the
		// config and the module are ready are dropped.
		if(this.isStarted) 
			proxy.checkIssuePage(activity, pageName);
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		switch(command.getTag() ) {
		
		case CID_LOAD_DIALOG:
			// A failed load leaves proxy null and the start keeps waiting. Clearing loadCommand
			// afterwards lets the next config delivery try the load again.
			if(command.getErrorCode() == 0) {
				proxy = loadCommand.getResult();
				checkStart();
			}
			
			loadCommand = null;
			break;
			
		case CID_CHECK_ACTIVE:
			handleCheckActive();
			break;
		
		}

	}
	
	boolean isKeyguardOn() {
		if(mainActivity == null) return false;
		
		// With no activity this reports false. Otherwise it is true while the lock screen
		// restricts input.
		KeyguardManager keyguardManager = (KeyguardManager)mainActivity.getSystemService(Context.KEYGUARD_SERVICE  );
		return keyguardManager.inKeyguardRestrictedInputMode();

	}
	void handleCheckActive() {
		boolean			isActive;
		
		Window window = mainActivity.getWindow();
		
		isActive = false;
		// The activity counts as active only if its window exists, reports isActive, and has a
		// decor view that is shown.
		if( (window != null) && (window.isActive()) && (window.getDecorView() != null) && (window.getDecorView().isShown())) {
			isActive = true;
		}
		
		// ---------------------
		if(isActive && !isKeyguardOn()) {
			// When the window is visible and unlocked, listening for config resumes. Otherwise the
			// poll is rescheduled for another 500 ms later.
			PopupConfigLoader.getInstance().addPopupConfigListener(axKey, this);		// wait update data
		}
		else {
			// try again
			startCheckActive();
		}
	}
	
	void checkStart() {
		// Both config and proxy are required. Whichever comes second, the config callback or the
		// module-load completion, is the call that actually starts the popup.
		if(configData == null)  return;
		if(proxy == null)		return;
		
		// ---------------------------
		if(!isStarted) {
			// isStarted takes the proxy's answer, so a refused start leaves the instance idle
			// until the next config delivery or load completion calls this again. Config is pushed
			// only after a successful start.
			isStarted = proxy.startUserDialog(mainActivity, axKey, this);
			if(isStarted) {
				proxy.pushServerConfigData(configData);
			}
		}
	}
	
	public void handleDialogEvent(Integer id, Object param) {
		// Events are dropped when no listener is set.
		if(dialogListener == null) return;
		
		switch(id) {
		case EVT_ID_STARTED		: dialogListener.onStartedCustomPopup  (); break;
		// WILL_SHOW casts the parameter, so a null page name passes through. The other page events
		// call toString on it, so they need a non-null param.
		case EVT_ID_WILL_SHOW   : dialogListener.onWillShowCustomPopup ((String) param ); break;
		case EVT_ID_SHOW		: dialogListener.onShowCustomPopup     (param.toString() ); break;
		case EVT_ID_WILL_CLOSE  : dialogListener.onWillCloseCustomPopup(param.toString() ); break;
		case EVT_ID_CLOSE		: dialogListener.onCloseCustomPopup    (param.toString() ); break;
		case EVT_ID_NO_DIALOG	: dialogListener.onHasNoCustomPopup    (); break;
		}
	}

	@Override
	public void onPopupConfigReady(boolean returnData) {
		String moduleVersion 	= null;
		String minVersion		= null;
		String moduleUrl		= null;
		
		// Config is taken on the first delivery, or on any later delivery where returnData is
		// true. Other deliveries leave configData unchanged.
		if(configData == null || returnData) {
			configData = PopupConfigLoader.getInstance().getConfigData();
			
			if(!isStarted) {
				// load the core module if it is not loaded or loading yet
				if(proxy == null && loadCommand == null) {
				
					try {
						// getString throws on a missing key and the catch swallows the exception.
						// The first missing field therefore leaves itself and every later field
						// null when they reach setModuleInfo.
						moduleVersion = configData.getString("module_version");
						minVersion	  = configData.getString("min_version"   );
						moduleUrl	  = configData.getString("module_url"	);
					}
					catch(Exception e) {
						
					}
					// ----------------------------------
					loadCommand = new LoadCoreModuleCommand(mainActivity.getApplicationContext());
					loadCommand.setTag(CID_LOAD_DIALOG);
					loadCommand.setModuleInfo(moduleVersion, minVersion, moduleUrl);		
			
					loadCommand.setOnCommandResult(this);
					loadCommand.execute();
				}
				
				// This runs even while the load is in flight. It returns early until proxy is set,
				// and it is called again when the load completes.
				checkStart();
			}
			else {
				// Once the popup is running, new config goes straight to the proxy.
				proxy.pushServerConfigData(configData);
			}
		}
			
	}
	
	void startCheckActive() {
		// Any pending poll is cancelled first, so at most one DelayedCommand is outstanding.
		stopCheckActive();
		
		try {
			
			delayCommand = new DelayedCommand(500);
		    delayCommand.setOnCommandResult(this);
		    delayCommand.setTag(CID_CHECK_ACTIVE);
		    
		    delayCommand.execute();
			
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	void stopCheckActive() {
		if(delayCommand != null)  {
			delayCommand.cancel();
			delayCommand = null;
		}
	}

	@Override
	public void onPopupConfigFailed() {
		
		
	}

	void stop() {
		// Nothing happens unless a session was started. The proxy dialog is stopped before proxy
		// is cleared.
		if(initialized) {
			if(isStarted) 
				proxy.stopUserDialog();
			
			initialized    = false;
			configData     = null;
			isStarted      = false;
			proxy          = null;
			mainActivity   = null;
			axKey    	 = null;
			
			PopupConfigLoader.getInstance().removePopupConfigListener(this);
			
			if(loadCommand != null) {
				loadCommand.cancel();
				loadCommand = null;
			}
			
			// Cancelling the poll removes its pending message, so handleCheckActive does not run
			// after mainActivity has been cleared.
			if(delayCommand != null) {
				delayCommand.cancel();
				delayCommand = null;
			}
			
		}
	}

	@Override
	public void onServerConfigLoaded() {
		Window window = mainActivity.getWindow();
		
		boolean isActive = false;
		
		if((window != null) && (window.isActive()) && (window.getDecorView() != null) && (window.getDecorView().isShown()) ) {
			isActive = true;
		}
		
		// --------------------------------------------------
		if(!isActive || isKeyguardOn()) {
			PopupConfigLoader.getInstance().removePopupConfigListener(this);	
			// ---------------------
			startCheckActive();
		}
	}
	
}
