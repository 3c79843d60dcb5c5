/*
 * Measures how long activities stay resumed and reports it to the server each minute.
 * onActivityResumed stamps resumedAt, and onActivityPaused banks the resumed span in playTime and
 * marks the background with -1. The minute task, once started, adds the bank to the open span,
 * clears the bank and restarts the span from now, so no millisecond is counted twice.
 */
package com.velvabex.gamelauncher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velvabex.kutils.KConfig;
import com.velvabex.logutils.KLog;
import com.velvabex.netutils.NetUtils;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds played but not yet reported, banked at each pause.
     */
    private long playTime = 0;
    /** -1 while the game is in the background. */
    private long resumedAt = -1;

    /** Once a minute in the foreground, reports the seconds played since the last report. */
    public void startAutoReport() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumedAt >= 0) {
                    long now = SystemClock.elapsedRealtime();
                    // Rounds to whole seconds. For example, 30,000 ms banked plus a 29,600 ms open
                    // span is 59,600 ms, which is reported as 60.
                    long seconds = Math.round((playTime + now - resumedAt) / 1000.0);
                    playTime = 0;
                    resumedAt = now;
                    NetUtils.get(KConfig.getString("ServerUrl", "") + "report?openId=" + KConfig.getString("OpenId", "") + "&playTime=" + seconds,
                            (ok, data) -> KLog.d("ActivityLifecycle", "上报游戏时长：" + ok + " " + data));
                }
                // Reschedules even in the background, so time banked while paused is sent only at
                // the first tick that finds the game resumed.
                handler.postDelayed(this, 60 * 1000);
            }
        }, 60 * 1000);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        playTime += SystemClock.elapsedRealtime() - resumedAt;
        resumedAt = -1;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
