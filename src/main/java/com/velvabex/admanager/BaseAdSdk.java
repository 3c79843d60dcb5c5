package com.velvabex.admanager;

import android.app.Activity;

import com.velvabex.admanager.model.AdType;

public abstract class BaseAdSdk {
    public abstract void initNextAd(AdType adType, Activity activity);

    /** onEnd runs once the splash ends, shown or not. */
    public abstract void showSplashAd(Activity activity, Runnable onEnd);
}
