/*
 * Stand-in for the GroMore ad adapter (an ad service): no ad ever fills, so the splash ends at once.
 */
package com.velvabex.gromore;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.velvabex.admanager.BaseAdSdk;
import com.velvabex.admanager.model.AdType;
import com.velvabex.admanager.model.AppAdInfo;

public class GroMoreAdSdk extends BaseAdSdk {
    public GroMoreAdSdk(Application application, AppAdInfo appAdInfo, boolean enableLog) {
    }

    @Override
    public void initNextAd(AdType adType, Activity activity) {
        Log.d("GroMoreAdSdk", adType + ": no fill");
    }

    @Override
    public void showSplashAd(Activity activity, Runnable onEnd) {
        onEnd.run();
    }
}
