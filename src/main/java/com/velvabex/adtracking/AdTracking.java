/*
 * Reads the "Channel" entry of the app's manifest meta-data. If the package lookup fails, it
 * prints the trace and gives an empty string.
 */
package com.velvabex.adtracking;

import android.content.Context;
import android.content.pm.PackageManager;

public class AdTracking {
    public static String readChannel(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("Channel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
