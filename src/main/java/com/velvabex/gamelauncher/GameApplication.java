/*
 * Application entry point that hands startup to KApplication.onCreate with true.
 */
package com.velvabex.gamelauncher;

import android.app.Application;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        KApplication.onCreate(this, true);
    }
}
