/*
 * Wraps reflected Method handles from a separately loaded core module behind plain calls.
 * checkIssuePage, pushServerConfigData and the dialog methods invoke static methods with a null
 * receiver. The create methods invoke instance methods on adViewFactory, so the factory and each
 * handle must be assigned before use. Every wrapper catches any Throwable, including the one
 * raised by a null handle, prints it, and returns null or false instead of throwing.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONObject;

class AdMixerProxy {

    public Object adViewFactory;

    public Method checkIssuePageMethod;
    public Method getVersionMethod;
    public Method isSupportInterstitialAdMethod;
    public Method startUserDialogMethod;
    public Method stopUserDialogMethod;
    public Method stopHouseAdViewMethod;
    public Method displayAdMethod;
    public ClassLoader classLoader;
    public Method setAdObjectMethod;
    public Method createAdpackViewMethod;
    public Method createAdpackInterstitialMethod;
    public Method createAdpackHalfAdMethod;
    public Method pushServerConfigDataMethod;
    public Method createAdViewMethod;
    public Method createInterstitialAdViewMethod;

    public void checkIssuePage(Activity activity, String pageName) {
        try {
            checkIssuePageMethod.invoke(null, activity, pageName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Object createAdpackHalfAd() {
        Object result = null;
        try {
            result = createAdpackHalfAdMethod.invoke(adViewFactory);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public Object createAdpackInterstitial() {
        Object result = null;
        try {
            result = createAdpackInterstitialMethod.invoke(adViewFactory);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public View createAdpackView(Context context) {
        View result = null;
        try {
            // The cast to View happens inside the try, so a result of another type also yields
            // null.
            result = (View) createAdpackViewMethod.invoke(adViewFactory, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public void pushServerConfigData(JSONObject welcomeJSON) {
        try {
            pushServerConfigDataMethod.invoke(null, welcomeJSON);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other wrappers, this one checks for a missing handle first and logs it. A true
     * result means only that the invoke completed.
     */
    public boolean startUserDialog(Activity activity, String axKey, Object listener) {
        boolean result = false;
        if (startUserDialogMethod == null) {
            Logger.writeLog(Logger.LogLevel.Debug, "Core module has not dialog functions.");
            return result;
        }

        try {
            startUserDialogMethod.invoke(null, activity, axKey, listener);
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public void stopUserDialog() {
        try {
            stopUserDialogMethod.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
