/*
 * Stand-in for the AppsFlyer attribution SDK. There is no attribution server here, so every
 * registered listener is told that the conversion data could not be had.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    public static final String LOG_TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        Log.d(LOG_TAG, "tracking started");
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        listener.onInstallConversionFailure("no attribution server");
    }
}
