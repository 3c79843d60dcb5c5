/*
 * A runner rather than a check: it launches the game activity with log output streamed to stdout,
 * pumps the main looper for about three seconds and prints the dialog then on screen. Logs
 * recorded before the launch are printed first by hand, since the stream only prints logs made
 * after it is set.
 */
package com.velvabex.gamelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import gameengine.GameActivity;

/** The start: launches the game under Robolectric and prints the dialog left on screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {
    @Test
    public void launch() throws InterruptedException {
        ShadowLog.getLogs().forEach(log -> System.out.println(log.tag + ": " + log.msg));
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(GameActivity.class).setup();
        // 30 rounds of 100 ms real sleep plus 100 ms of looper time let worker-thread network
        // results post back and run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("On screen: " + dialog.getTitle() + ": " + dialog.getMessage());
    }
}
