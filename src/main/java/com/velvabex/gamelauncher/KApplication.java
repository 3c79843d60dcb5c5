/*
 * Boots the game launcher: at application start it sets up storage, configuration, networking, the
 * channel and a device id, then drives the game activity through a fixed sequence. When the game
 * activity is created, a full-screen overlay is laid over it and the server configuration is
 * loaded behind a blocking loading dialog, which is retried until it succeeds. Ad SDKs are then
 * registered, the user agreement is checked or shown, analytics starts and every permission in the
 * manifest is requested. The permission result ends the splash phase, either at once or after a
 * splash ad, and then sets shared static flags, runs one pending listener and hides the overlay.
 */
package com.velvabex.gamelauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.velvabex.admanager.AdManager;
import com.velvabex.admanager.BaseAdSdk;
import com.velvabex.admanager.model.AdPlatform;
import com.velvabex.admanager.model.AdType;
import com.velvabex.admanager.model.AppAdInfo;
import com.velvabex.adtracking.AdTracking;
import com.velvabex.gameenginehelper.GameEngineHelper;
import com.velvabex.gamelauncher.launch.CustomClickableSpan;
import com.velvabex.kutils.KConfig;
import com.velvabex.logutils.KLog;
import com.velvabex.netutils.NetUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class KApplication {

    /**
     * Null until setOppoGameCenter is called, so until then back presses and jumpLeisureSubject do
     * nothing.
     */
    private static OppoGameCenter oppoGameCenter;

    public interface OppoGameCenter {
        void exitGame(Activity activity);

        void jumpLeisureSubject();
    }

    /**
     * Set by showUserAgreement. It is true on a launch where the agreement dialog had to be shown,
     * and it stays true for that launch after the user agrees, so that launch skips the splash ad.
     */
    private static boolean isFirstGame = false;
    private static boolean enableLog = false;

    /**
     * The overlay inflated in the game activity's onCreate. It stays null until then, which is why
     * the splash-end code checks it before hiding it.
     */
    private static View launchView;

    /**
     * Becomes true once the splash phase ends, on either branch of onRequestPermissionsResult. It
     * is never reset to false here.
     */
    private static boolean splashIsShown = false;

    /**
     * Run once when the splash ends, then cleared. A listener set after that point runs at once.
     */
    private static Runnable splashAfterListener;

    /**
     * Must run before the game activity is created, because it installs the activity listener that
     * starts the config, agreement, permission and splash chain. MMKV is initialised before any
     * KConfig call.
     */
    public static void onCreate(Application application, boolean logEnable) {
        enableLog = logEnable;
        final String mmkvRootDir = MMKV.initialize(application);

        KLog.enableLog(logEnable);

        KLog.d("KApplication", "MMKV rootDir is " + mmkvRootDir);

        // 初始化参数
        KConfig.init(application);

        KLog.d("KApplication", "Appid is " + KConfig.getAppId());

        // 初始化网络
        NetUtils.init(application, KConfig.getAppId());

        // 设置channel
        KConfig.setString("Channel", AdTracking.readChannel(application));

        // 获取OAID
        getOAID(application, oaid -> {
            KLog.d("KApplication", "OAID(OpenId) is " + oaid);
            // Storing the id under OpenId lets the getOAID fallbacks on a later launch reuse this
            // same id instead of making a fresh UUID.
            KConfig.setString("OpenId", oaid);
        });

        // 获取包信息
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // If the label is not a resource (labelRes is 0), getString throws
            // Resources.NotFoundException. That is caught here, so startup continues without
            // AppName.
            KConfig.setString("AppName", application.getResources().getString(packageInfo.applicationInfo.labelRes));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置Game的生命周期回调
        GameEngineHelper.setGameActivityListener(new GameEngineHelper.ActivityListener() {
            @Override
            public void onResume(Activity activity) {
            }

            @Override
            public void onPause(Activity activity) {
            }


            @Override
            public void onCreate(Activity activity) {
                // 配置闪屏界面覆盖于游戏界面之上
                FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Inflating with a null parent means the view's layout params come only from
                // wrapParams, which makes it fill the activity.
                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                launchView = layoutInflater.inflate(R.layout.launcher_view, null);
                activity.addContentView(launchView, wrapParams);
                launchView.bringToFront();
                // A maximal elevation keeps the overlay drawn above views that the game engine
                // adds later.
                launchView.setTranslationZ(Float.MAX_VALUE);

                // 加载服务器配置
                loadServerConfig(activity);
            }

            @Override
            public void onBackPressed(Activity activity) {
                if (oppoGameCenter != null) {
                    oppoGameCenter.exitGame(activity);
                }
            }

            // The request code and the grant results are not checked. Whatever the user answers,
            // this callback ends the splash phase, so the game depends on the permission dialog
            // returning.
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                KLog.d("KApplication", "授权结果：" + requestCode);
                // The ordering on both branches is the same: notify JS, mark the splash shown, run
                // and clear the pending listener, then hide the overlay. A listener added through
                // setSplashListener after the flag is set runs at once instead of waiting.
                if (isFirstGame) {
                    // 首次进入不展示开屏广告，直接结束splash并通知js
                    splashIsShown = true;
                    GameEngineHelper.runJSCode("velvabex_android_proxy.setSplashAdEnd()");

                    if (splashAfterListener != null) {
                        splashAfterListener.run();
                        splashAfterListener = null;
                    }

                    if (launchView != null) {
                        launchView.setVisibility(View.GONE);
                    }
                } else {
                    // 展示splash
                    AdManager.getInstance().initNextAd(AdType.SplashAd, GameEngineHelper.getGameActivity());
                    AdManager.getInstance().showSplashAd(GameEngineHelper.getGameActivity(), () -> {
                        GameEngineHelper.runJSCode("velvabex_android_proxy.setSplashAdEnd()");
                        splashIsShown = true;

                        if (splashAfterListener != null) {
                            splashAfterListener.run();
                            splashAfterListener = null;
                        }

                        if (launchView != null) {
                            launchView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // 启动自动上报并注册生命周期回调
        ActivityLifecycle activityLifecycle = new ActivityLifecycle();
        activityLifecycle.startAutoReport();
        application.registerActivityLifecycleCallbacks(activityLifecycle);
    }

    /**
     * Only one pending listener is held. A second call before the splash ends replaces the first,
     * and the replaced listener never runs.
     */
    public static void setSplashListener(Runnable listener) {
        if (splashIsShown) {
            listener.run();
        } else {
            splashAfterListener = listener;
        }
    }

    public static boolean isSplashShown() {
        return splashIsShown;
    }


    public interface OAIDListener {
        void onResult(String oaid);
    }

    /**
     * Fallback: if MdidSdkHelper has not answered within 3000 ms, the timer reports the stored
     * OpenId, or a new random UUID when none was stored. The SDK callback cancels the timer
     * after reporting.
     */
    public static void getOAID(Application application, OAIDListener callback) {

        // 3秒内未获取到OAID时，回调已保存的OpenId，没有则回调一个随机UUID
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String openId = KConfig.getString("OpenId", "");
                callback.onResult(openId.equals("") ? UUID.randomUUID().toString() : openId);
            }
        }, 3 * 1000);

        long startTime = System.currentTimeMillis();
        MdidSdkHelper.InitSdk(application, true, (idSupplierResult, idSupplier) -> {

            String oaid;
            // If the supplier is null or unsupported, the stored OpenId is reused. When none is
            // stored, a new random UUID is used, the same rule the timer applies.
            if (idSupplier != null && idSupplier.isSupported()) {
                oaid = idSupplier.getOAID();
            } else {
                KLog.d("KApplication", "OAID is not supported");
                oaid = KConfig.getString("OpenId", "");
                if (oaid.equals("")) {
                    oaid = UUID.randomUUID().toString();
                }
            }

            callback.onResult(oaid);
            timer.cancel();
            long useTime = System.currentTimeMillis() - startTime;
            KLog.d("KApplication", "get oaid spent " + useTime + " ms");
        });
    }

    public static void setOppoGameCenter(OppoGameCenter oppoGameCenter) {
        KApplication.oppoGameCenter = oppoGameCenter;
    }

    /**
     * Forwards to the registered OppoGameCenter. It is a no-op when none was set.
     */
    public static void jumpLeisureSubject() {
        if (oppoGameCenter != null) {
            oppoGameCenter.jumpLeisureSubject();
        }
    }

    /**
     * Each call shows a new non-dismissable loading popup. On failure, the retry button calls this
     * method again, so the user can only go on once the config loads.
     */
    private static void loadServerConfig(Activity activity) {
        // 加载中
        final BasePopupView loading = new XPopup.Builder(activity).hasNavigationBar(false).dismissOnTouchOutside(false).dismissOnBackPressed(false).asLoading("连接游戏服务器").show();
        // 加载配置
        KConfig.loadServerConfig(activity, new KConfig.Callback() {
            @Override
            public void onSuccess() {
                // 关闭加载提示
                loading.delayDismissWith(1000, () -> {
                    afterServerConfigLoaded(activity.getApplication());
                    showUserAgreement(GameEngineHelper.getGameActivity());
                });
            }

            @Override
            public void onFail(String msg) {
                loading.dismiss();
                // 加载失败弹出提示框，重新连接
                new XPopup.Builder(activity).hasNavigationBar(false).dismissOnBackPressed(false).dismissOnTouchOutside(false).asConfirm("提示", msg, null, "重新连接", () -> {
                    loadServerConfig(activity);
                }, null, true).show();
            }
        });
    }

    /**
     * AdManager is initialised even when no ad app id is configured. Only the SDK registration and
     * preloading are skipped in that case.
     */
    private static void afterServerConfigLoaded(Application application) {
        AdManager.getInstance().init(application);
        AppAdInfo appInfo = new AppAdInfo();
        appInfo.appId = KConfig.getString("AdAppId", "");
        appInfo.appKey = KConfig.getString("AdAppKey", "");

        if (appInfo.appId.equals("")) {
            KLog.e("KApplication", "未配置广告");
            return;
        }

        try {
            String adSdkClassName = "";
            AdPlatform adPlatform = AdPlatform.Invalid;

            // The match is exact and case-sensitive, so only "GroMore" and "oppo" select an SDK.
            // Any other value leaves the class name empty and registers nothing, without an error.
            switch (KConfig.getString("AdPlatform", "")) {
                case "GroMore":
                    adSdkClassName = "com.velvabex.gromore.GroMoreAdSdk";
                    adPlatform = AdPlatform.GroMore;
                    break;
                case "oppo":
                    adSdkClassName = "com.velvabex.oppoad.OppoAdSdk";
                    adPlatform = AdPlatform.Oppo;
                    break;
            }

            KLog.d("KApplication", "当前广告类：" + adSdkClassName);
            if (!adSdkClassName.equals("")) {
                // The SDK class is loaded by name, so its module only has to be present when that
                // platform is configured. It must have a public constructor taking (Application,
                // AppAdInfo, boolean), or NoSuchMethodException lands in the catch below.
                Class<?> adAdapterClass = Class.forName(adSdkClassName);
                Constructor<?> constructor = adAdapterClass.getConstructor(Application.class, AppAdInfo.class, boolean.class);
                BaseAdSdk adSdk = (BaseAdSdk) constructor.newInstance(application, appInfo, enableLog);
                AdManager.getInstance().addAdSdk(adPlatform, adSdk);
                // Preloads the next ad of each of these five types so they are ready before the
                // game asks for them. Splash ads are prepared later, in
                // onRequestPermissionsResult.
                AdManager.getInstance().initNextAd(AdType.RewardVideoAd, GameEngineHelper.getGameActivity());
                AdManager.getInstance().initNextAd(AdType.FullScreenVideoAd, GameEngineHelper.getGameActivity());
                AdManager.getInstance().initNextAd(AdType.BannerAd, GameEngineHelper.getGameActivity());
                AdManager.getInstance().initNextAd(AdType.InterstitialAd, GameEngineHelper.getGameActivity());
                AdManager.getInstance().initNextAd(AdType.NativeAd, GameEngineHelper.getGameActivity());
            }
        } catch (ClassNotFoundException | InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            KLog.e("KApplication", "未配置广告SDK依赖，或依赖和广告配置不匹配");
        }
    }

    /**
     * Reached only after the agreement is stored or accepted, so analytics starts only after
     * consent. It ends by requesting permissions, whose result drives the splash logic.
     */
    private static void switchToGame() {
        // 友盟初始化
        UMConfigure.init(GameEngineHelper.getGameActivity(), KConfig.getString("UMengAppKey", ""), KConfig.getString("Channel", ""), UMConfigure.DEVICE_TYPE_PHONE, null);

        // 页面采集使用自动模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // 申请权限
        requestPermissionIfNecessary(GameEngineHelper.getGameActivity());
    }

    /**
     * The stored UserAgreement flag decides the path. If it is true, the game goes on at once. If
     * it is false, a dialog is shown that can only be left by agreeing or by quitting.
     */
    private static void showUserAgreement(Activity activity) {
        MMKV mmkv = KConfig.getMMKV();
        if (mmkv.getBoolean("UserAgreement", false)) {
            // 用户已同意
            isFirstGame = false;
            switchToGame();
        } else {
            isFirstGame = true;
            // 用户未同意,弹出协议框
            String title = "用户协议与隐私政策";
            String text = activity.getResources().getString(R.string.user_agreement);
            SpannableString spannableString = new SpannableString(text);
            String linkText = "《用户协议》";
            // The link text is found by searching the agreement string, so each span covers
            // exactly the bracketed title wherever it appears in R.string.user_agreement.
            int index = text.indexOf(linkText);
            CustomClickableSpan urlSpan = new CustomClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    String url = "https://game-host.example:6081/yhxy.html";
                    bundle.putString("URL", url);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtras(bundle);
                    // The target page reaches WebViewActivity through the "URL" extra.
                    activity.startActivity(intent, bundle);
                }
            };
            spannableString.setSpan(urlSpan, index, index + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), index, index + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            linkText = "《隐私政策》";
            index = text.indexOf(linkText);
            CustomClickableSpan privacySpan = new CustomClickableSpan(){
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    String url = "https://game-host.example:6081/yszc.html";
                    bundle.putString("URL", url);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent, bundle);
                }
            };
            spannableString.setSpan(privacySpan, index, index + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), index, index + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The whole text is aligned to the start of the line, so the paragraphs of the
            // agreement are not centred.
            spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            new XPopup.Builder(activity)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .hasNavigationBar(false)
                    .asConfirm(title, spannableString, "退出游戏", "同意并继续", () -> {
                        KLog.d("LaunchActivity", "同意用户协议");
                        // The flag is saved before switchToGame, so later launches skip this
                        // dialog and take the isFirstGame=false path.
                        KConfig.getMMKV().putBoolean("UserAgreement", true);
                        switchToGame();
                    }, () -> {
                        KLog.d("LaunchActivity", "拒绝用户协议");
                        activity.finishAffinity();
                        // finishAffinity closes the task's activities and System.exit ends the
                        // process, so refusing means the game does not run.
                        System.exit(0);
                    }, false).show();
        }
    }

    /**
     * Requests every permission declared in the manifest, with no check of what has already been
     * granted. The answer arrives at the listener's onRequestPermissionsResult.
     */
    private static void requestPermissionIfNecessary(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            String[] permissions = info.requestedPermissions;

            KLog.d("GameLauncher", "**** 申请如下权限 ****");
            for (String permission : permissions) {
                KLog.d("GameLauncher", permission);
            }
            KLog.d("GameLauncher", "********************");

            // Request code 100 is logged there, but the code does not branch on it.
            ActivityCompat.requestPermissions(activity, permissions, 100);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
