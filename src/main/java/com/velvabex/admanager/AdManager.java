/*
 * Holds one process-wide registry of ad adapters by platform and fans calls out to them. init
 * empties it, so adapters are added after init. Preloading reaches every adapter, but the splash
 * goes only to the first one.
 */
package com.velvabex.admanager;

import android.app.Activity;
import android.app.Application;

import com.velvabex.admanager.model.AdPlatform;
import com.velvabex.admanager.model.AdType;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdManager {
    private static final AdManager instance = new AdManager();

    /**
     * Insertion order picks the splash adapter. Putting a platform again swaps its adapter but
     * keeps its place.
     */
    private final Map<AdPlatform, BaseAdSdk> adSdks = new LinkedHashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        adSdks.clear();
    }

    public void addAdSdk(AdPlatform adPlatform, BaseAdSdk adSdk) {
        adSdks.put(adPlatform, adSdk);
    }

    public void initNextAd(AdType adType, Activity activity) {
        for (BaseAdSdk adSdk : adSdks.values()) {
            adSdk.initNextAd(adType, activity);
        }
    }

    /** The first registered adapter shows the splash; with none, it ends at once. */
    public void showSplashAd(Activity activity, Runnable onEnd) {
        for (BaseAdSdk adSdk : adSdks.values()) {
            adSdk.showSplashAd(activity, onEnd);
            return;
        }
        onEnd.run();
    }
}
