/*
 * Kinds of ad handed to each adapter's initNextAd through AdManager.
 */
package com.velvabex.admanager.model;

public enum AdType {
    SplashAd, RewardVideoAd, FullScreenVideoAd, BannerAd, InterstitialAd, NativeAd
}
