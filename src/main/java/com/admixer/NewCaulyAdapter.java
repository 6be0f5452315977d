/*
 * Adapts the Cauly SDK to the BaseAdAdapter contract for three ad kinds: a banner placed in a
 * container, an interstitial, and a close ad with two buttons. Each load method builds a
 * CaulyAdInfo from appCode and the optional age and gps config keys, creates the matching SDK
 * object and registers this adapter as its listener. SDK callbacks report failures at once, but
 * delay success through a DelayedCommand whose completion calls fireOnAdReceived. The flags
 * isBanner, isCloseAd, hasAd and hasCloseAd carry state between loads, callbacks and the show
 * methods, and closeAdapter cancels the pending command and detaches and drops the banner,
 * interstitial and close ad objects.
 */
package com.admixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NewCaulyAdapter extends BaseAdAdapter implements  Command.OnCommandCompletedListener, CaulyAdViewListener, CaulyCloseAdListener, CaulyInterstitialAdListener {
	CaulyAdView adView;
	CaulyInterstitialAd interstitial;
	CaulyCloseAd closeAd;
	CaulyAdInfo caulyAdInfo;
	DelayedCommand command;
	boolean isCloseAd, isBanner;
	String adShape;
	
	String age="all";		//설정된 나이대가 없으면 all
	String gps="off";		//사용자 위치 정보 획득 여부 설정
	
	boolean hasAd=false;		//광고를 로드 성공했는지 여부를 체크
	boolean hasCloseAd=false;	//종료형 광고를 보여주고 있는지 여부를 저장

	//bannerHeight 값이 fixed인 경우인지 아닌지를 구분하고, 그렇다면 fixed의 값인 Fixed/Fixed50인지를 별도로 기억해둠
	String bannerOption = "proportional";	//fixed, proportional중 하나 (기본 proportional)
	/**
	 * Only these two values are accepted from the "fixed" config key; any other value leaves
	 * slotSize at its default.
	 */
	String[] slotSizeList = {"Fixed", "Fixed_50"};
	String slotSize = "Fixed";			//Fixed, Fixed_50중 하나(기본 Fixed)
	
	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}
	
	@Override
	public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
		super.initAdapter(context, adConfig, adInfo);
		
		if (adConfig.has("bannerHeight")) {
			try {
				//fixed, proportional중 하나 설정 (기본 proportional)
				bannerOption = adConfig.getString("bannerHeight");
				// bannerOption is already assigned when "fixed" is read, so a config without
				// "fixed" lands in the catch with the new bannerOption kept and slotSize
				// unchanged.
				String fixed = adConfig.getString("fixed");
				
				// Example: bannerHeight "fixed" with fixed "Fixed_50" sets slotSize to "Fixed_50";
				// bannerHeight "proportional" leaves slotSize at "Fixed", and loadAd then ignores
				// it.
				if (bannerOption.equals("fixed") && adConfig.has("fixed") && Arrays.asList(slotSizeList).contains(fixed)) {
					//fixed가 고정인 값 중 하나 설정 (기본 Fixed)
					slotSize=fixed;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load-only mode is allowed only for non-banner requests; for interstitials it makes
	 * onReceiveInterstitialAd hold the ad until show() is called.
	 */
	@Override
	public boolean canLoadOnly(boolean isBanner) {
		//default값을 뒤집어서 반환한다.
		return !isBanner;
	}
	
	@Override
	public boolean canCloseAd(boolean isCloseAd) {
		return isCloseAd;
	}

	public boolean isSupportClickEvent() {
		return false;
	}

	@Override
	public boolean loadAd(Activity activity, RelativeLayout container) {
		boolean ret = false;
		
		// With no appCode nothing is created and the method returns false.
		if(appCode != null) {
			Logger.setLogLevel(Logger.LogLevel.Verbose);
			
			//slot size 설정에 따른 확장/고정형 결정 
			String slotSizeType = "Fixed";
			// Any bannerOption other than "fixed" gives "Proportional", so slotSize matters only
			// in fixed mode.
			if (bannerOption.equals("fixed")) {
				slotSizeType = slotSize;
			} else {
				slotSizeType = "Proportional";
			}
			
			// Absent keys keep the current age and gps values ("all" and "off" at first). If a
			// read throws, values read before it remain in effect.
			try {
				if (this.adConfig.has("age")) {
					age = this.adConfig.getString("age");
				}
				if (this.adConfig.has("gps")) {
					gps = this.adConfig.getString("gps");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			caulyAdInfo = new CaulyAdInfoBuilder(appCode)
		    			.effect("None")
		    			.age(age)				//나이대 설정
		    			.gps(gps)				//사용자 위치 정보 획득 여부 설정
		    			.threadPriority(adInfo.getThreadPriority())	//백그라운드 스레드 우선순위
		    			.dynamicReloadInterval(false)			//동적 리로드 시간 조정 사용 안 함
		    			.reloadInterval(120)		//리로드 간격
		    			.enableDefaultBannerAd(false)			//기본 배너 광고 출력 안 함
		    			.bannerHeight(slotSizeType)				//배너 확장/고정 여부
		    			.build();

			adView = new CaulyAdView(activity);
			adView.setAdInfo(caulyAdInfo);
			adView.setAdViewListener(this);
			
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The banner is added hidden; getView hands it to the caller.
			adView.setVisibility(View.GONE);
			adView.setLayoutParams(layoutParam);
			container.addView(adView);
			
			// These flags make getView return this banner and mark the adapter as being in banner
			// mode.
			isCloseAd = false;
			isBanner = true;
			adShape = Common.AD_SHAPE_ID_BANNER; // bannerview
			
			ret = true;
			
			Logger.writeLog(Logger.LogLevel.Debug, "cauly load banner");
		}
		
		return ret;
	}

	@Override
	public boolean show(Activity activity) {
		// Close-ad path: returns false only when no close ad was loaded or it was dropped after a
		// no-fill; otherwise it returns true, whether the SDK ad or the fallback dialog is shown.
		boolean ret = false;
		
		//close ad
		if (closeAd == null) {
			return false;
		}
			
		if (closeAd.isModuleLoaded() && activity != null) {	//모듈 잘 설치 됬으면..
			reload();
			closeAd.show(activity);
			Logger.writeLog(Logger.LogLevel.Debug, "cauly CloseAd Show");
		} else {	//모듈 설치가 안됨(혹은 activity가 null)
			//기본 제공 함수를 실행.
			showDefaultClosePopup(activity);
			Logger.writeLog(Logger.LogLevel.Debug, "cauly DefaultCloseAd Show");
		}
		ret = true;
		
		return ret;
	}

	@Override
	public String getAdapterName() {
		return "cauly";
	}

	@Override
	public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {
		// Callbacks that arrive after closeAdapter (adView null) are ignored. In test mode a
		// non-chargeable ad still counts as a fill.
		if (this.adView != null) {
			if (isChargeableAd || this.adInfo.isTestMode()) {
				// Success is reported later through onCommandCompleted. The command is kept in a
				// field so closeAdapter can cancel it before fireOnAdReceived runs.
				command  = new DelayedCommand(10);
				command.setOnCommandResult(this);
				command.execute();
			} else {
				Logger.writeLog(Logger.LogLevel.Debug, "cauly banner NoFill");
				fireOnAdReceiveAdFailed(-2147483644, "No Fill");
			}
		}
	}

	@Override
	public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
		fireOnAdReceiveAdFailed(errorCode, errorMsg);
	}

	@Override
	public void onCloseLandingScreen(CaulyAdView adView) {}
	@Override
	public void onShowLandingScreen(CaulyAdView adView) {}

	@Override
	public void onReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, boolean isChargeableAd) {
		// A null interstitial means the adapter was closed or the request already ended, so the
		// late ad is cancelled rather than shown.
		if(interstitial != null) {
			if (isChargeableAd == false) {
				Logger.writeLog(Logger.LogLevel.Debug, "cauly interstitial No Fill");
				interstitial = null;
				fireOnAdReceiveAdFailed(-2147483644, "No Fill");	
			} else {
				//loadOnly속성이 false인 경우만 바로 광고를 보여준다.
				if (!this.loadOnly) {
					Logger.writeLog(Logger.LogLevel.Debug, "cauly interstitial showAd");
					interstitial.show();
					fireOnInterstitialAdShown();
				} else {
					hasAd = true;
				}
				
				// Both branches then report success through the delayed command. Without loadOnly,
				// the shown event therefore fires before the received event.
				command  = new DelayedCommand(10);
				command.setOnCommandResult(this);
				command.execute();
			}
		} else {
			interstitialAd.cancel();
		}
	}

	@Override
	public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd interstitialAd,	int errorCode, String errorMsg) {
		// Clearing the reference makes show() return false for a failed request.
		interstitial = null;
		fireOnAdReceiveAdFailed(errorCode, errorMsg);
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onFailedToReceiveInterstitialAd : " + errorMsg);
	}

	@Override
	public void onLeaveInterstitialAd(CaulyInterstitialAd interstitialAd) {
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onLeaveInterstitialAd");
	}

	@Override
	public void onClosedInterstitialAd(CaulyInterstitialAd interstitialAd) {
		fireOnInterstitialAdClosed();
		
		if (interstitial != null) {
			interstitial = null;
		}
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onClosedInterstitialAd");
	}

	@Override
	public void onCommandCompleted(Command sender) {
		fireOnAdReceived();
	}
	
	@Override
	public void closeAdapter() {
		super.closeAdapter();
		
		Logger.writeLog(Logger.LogLevel.Debug, "close Cauly Adapter");

		// The pending command is cancelled first, so no fireOnAdReceived arrives after the adapter
		// is closed.
		if(this.command != null) {
			this.command.cancel();
			this.command = null;
		}
		
		if(adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "Release Cauly AdView");
			// The listener is removed before pausing, so later SDK callbacks do not reach this
			// adapter.
			adView.setAdViewListener(null);
			adView.pause();
			adView = null;
			Logger.writeLog(Logger.LogLevel.Debug, "cauly close banner");
		}
		
		if(interstitial != null) {
			interstitial.setInterstialAdListener(null);
			interstitial.cancel();
			interstitial = null;
			Logger.writeLog(Logger.LogLevel.Debug, "cauly close interstitial");
		}

		if (closeAd != null) {
			closeAd.setCloseAdListener(null);
			closeAd.cancel();
			closeAd=null;
			Logger.writeLog(Logger.LogLevel.Debug, "cauly close closeAd");
		}
	}

	@Override
	public View getView() {
		// Returns null unless the last load was a banner.
		View view = null;
		if (isBanner) {
			view = adView;
		}
		return view;
	}

	
	@Override
	public boolean loadInterstitialAd(Activity activity, RelativeLayout container) {
		boolean ret = false;
		
		if(appCode != null) {
			try {
				if (this.adConfig.has("age")) {
					age = this.adConfig.getString("age");
				}
				if (this.adConfig.has("gps")) {
					gps = this.adConfig.getString("gps");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Unlike the banner, this info sets no reload, height or default-banner options.
			caulyAdInfo = new CaulyAdInfoBuilder(appCode)
					.effect("None")
					.age(age)			//나이대 설정
					.gps(gps)			//사용자 위치 정보 획득 여부 설정
					.threadPriority(adInfo.getThreadPriority())		//백그라운드 스레드 우선순위
					.build();
			
			interstitial = new CaulyInterstitialAd();
			interstitial.setAdInfo(caulyAdInfo);
			interstitial.setInterstialAdListener(this);

			// The request completes asynchronously in onReceiveInterstitialAd or
			// onFailedToReceiveInterstitialAd.
			interstitial.requestInterstitialAd(activity);
			
			isBanner = false;
			
			//intersital
			adShape = Common.AD_SHAPE_ID_INTERSTITIAL; 
			isCloseAd = false;
			ret = true;
			
			Logger.writeLog(Logger.LogLevel.Debug, "cauly load interstitial");
		}
		
		return ret;
	}
	
	@Override
	public boolean loadCloseAd(Activity activity, RelativeLayout container) {
		boolean ret = false;
		
		if (appCode != null) {
			try {
				if (this.adConfig.has("age")) {
					age = this.adConfig.getString("age");
				}
				if (this.adConfig.has("gps")) {
					gps = this.adConfig.getString("gps");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			caulyAdInfo = new CaulyAdInfoBuilder(appCode)
				.effect("None")
				.age(age)			//나이대 설정
				.gps(gps)			//사용자 위치 정보 획득 여부 설정
				.threadPriority(adInfo.getThreadPriority())		//백그라운드 스레드 우선순위
				.build();
			
			closeAd = new CaulyCloseAd();
			// The same adInfo texts are reused by showDefaultClosePopup, so both close paths show
			// identical wording.
			closeAd.setButtonText(adInfo.getLeftButtonText(), adInfo.getRightButtonText());
			closeAd.setDescriptionText(adInfo.getDescriptionText());
			
			if (adInfo.getDisableBackKey()) {
				closeAd.disableBackKey();
			}
			
			closeAd.setAdInfo(caulyAdInfo);
			closeAd.setCloseAdListener(this);
			closeAd.request(activity);
			
			isCloseAd = true;
			isBanner = false;
			
			ret = true;
			
			Logger.writeLog(Logger.LogLevel.Debug, "cauly load closeAd");
		}
		
		return ret;
	}

	@Override
	public boolean show() {
		// This shows only an interstitial that arrived in load-only mode. hasAd is cleared before
		// showing, so a second call returns false until another ad is received.
		boolean ret = false;
		
		if(interstitial != null && hasAd == true) {
			Logger.writeLog(Logger.LogLevel.Debug, "cauly interstitial show");
			
			hasAd = false;
			
			interstitial.show();
			
			Logger.writeLog(Logger.LogLevel.Debug, "cauly fireOnInterstitialAdShown");
			fireOnInterstitialAdShown();
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMessage) {
		hasCloseAd = false;
		fireOnAdReceiveAdFailed(errorCode, errorMessage);
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onFailedToReceiveCloseAd : " + errorMessage);
	}

	@Override
	public void onReceiveCloseAd(CaulyCloseAd closeAd, boolean isChargeableAd) {
		// A close ad arriving after closeAdapter is cancelled and not reported.
		if(this.closeAd == null) {
			closeAd.cancel();
			return ;
		}
		
		// On no fill closeAd is dropped, so a later show(activity) returns false.
		if (isChargeableAd == false) {
			Logger.writeLog(Logger.LogLevel.Debug, "cauly closeAd No Fill");
			this.closeAd = null;
			fireOnAdReceiveAdFailed(-2147483644, "No Fill");
		} else {
			// Once the ad is received, hasCloseAd is true until a button is pressed.
			hasCloseAd=true;
			
			command  = new DelayedCommand(10);
			command.setOnCommandResult(this);
			command.execute();
		}
	}

	@Override
	public void onLeaveCloseAd(CaulyCloseAd closeAd) {
		fireOnLeaveCloseAd();
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onLeaveCloseAd : " + closeAd);
	}
	
	@Override
	public void onLeftClicked(CaulyCloseAd closeAd) {
		// A shown event with false is fired only when no successful receive or show set hasCloseAd
		// before this click; in either case the flag is then reset.
		fireOnLeftClicked();
		if(hasCloseAd==false) fireOnCloseAdShown(hasCloseAd);
		hasCloseAd=false;	//더이상 쓸모가 없다고 보고 false
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onLeftClicked");
	}

	@Override
	public void onRightClicked(CaulyCloseAd closeAd) {
		fireOnRightClicked();
		if(hasCloseAd==false) fireOnCloseAdShown(hasCloseAd);
		hasCloseAd=false;	//더이상 쓸모가 없다고 보고 false
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onRightClicked");
	}

	@Override
	public void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd) {
		// The SDK reports the close ad as displayed, so listeners get a shown event with true.
		hasCloseAd=true;		//광고뷰 노출 성공 했으므로 true
		fireOnCloseAdShown(hasCloseAd);
		Logger.writeLog(Logger.LogLevel.Debug, "cauly onShowedCloseAd");
	}

	@Override
	public void resume(Activity activity) {
		// Only the close ad receives resume; the banner and the interstitial are not touched here.
		if (closeAd!=null) closeAd.resume(activity);
		Logger.writeLog(Logger.LogLevel.Debug, "cauly resume");
	}
	
	/**
	 * 기본 제공 닫기 버튼용 팝업을 보여준다
	 * @param activity
	 */
	private void showDefaultClosePopup(Activity activity) {
		// The positive button carries the left text and calls onLeftClicked; the negative button
		// carries the right text and calls onRightClicked.
		new AlertDialog.Builder(activity).setTitle("").setMessage(adInfo.getDescriptionText()).setPositiveButton(adInfo.getLeftButtonText(), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLeftClicked(null);
			}
		}).setNegativeButton(adInfo.getRightButtonText(), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onRightClicked(null);
			}
		}).show();
	}
	
	
	
}
