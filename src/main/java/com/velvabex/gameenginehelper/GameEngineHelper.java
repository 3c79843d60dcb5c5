/*
 * Static relay between the engine's activity and the one listener set by setGameActivityListener.
 * onCreate stores the activity, which getGameActivity and runJSCode use, so both need onCreate to
 * have run first. Every forward calls the listener directly, so the listener must be set before
 * the activity is created.
 */
package com.velvabex.gameenginehelper;

import android.app.Activity;

import gameengine.GameActivity;

/** The game engine's activity reports here, and each report goes to the listener. */
public class GameEngineHelper {

    public interface ActivityListener {
        void onResume(Activity activity);

        void onPause(Activity activity);

        void onCreate(Activity activity);

        void onBackPressed(Activity activity);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    private static ActivityListener activityListener;
    private static GameActivity gameActivity;

    public static void setGameActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void runJSCode(String jsCode) {
        // Hands the script to the activity's evalString, so it runs in the engine's view.
        gameActivity.evalString(jsCode);
    }

    public static void onCreate(GameActivity activity) {
        gameActivity = activity;
        activityListener.onCreate(activity);
    }

    public static void onResume(Activity activity) {
        activityListener.onResume(activity);
    }

    public static void onPause(Activity activity) {
        activityListener.onPause(activity);
    }

    public static void onBackPressed(Activity activity) {
        activityListener.onBackPressed(activity);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        activityListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
