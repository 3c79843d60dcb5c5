/*
 * Key-value config whose reads and writes all go through the default MMKV instance. init copies
 * AppId and ServerUrl from the manifest meta-data, and loadServerConfig needs that ServerUrl to
 * build its request address. Values from the server become readable once its callback reports
 * success.
 */
package com.velvabex.kutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mmkv.MMKV;
import com.velvabex.netutils.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** The config is kept in MMKV, so it lasts across runs. */
public class KConfig {

    public interface Callback {
        void onSuccess();

        void onFail(String msg);
    }

    public static void init(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            setString("AppId", metaData.getString("AppId"));
            setString("ServerUrl", metaData.getString("ServerUrl"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getAppId() {
        return getString("AppId", "");
    }

    public static MMKV getMMKV() {
        return MMKV.defaultMMKV();
    }

    public static void setString(String key, String value) {
        getMMKV().putString(key, value);
    }

    public static String getString(String key, String defaultValue) {
        return getMMKV().getString(key, defaultValue);
    }

    /** Stores each key of the JSON object that "<ServerUrl>config" answers. */
    public static void loadServerConfig(Context context, Callback callback) {
        // The callback always runs later on the main looper via NetUtils, never on the caller's
        // stack.
        NetUtils.get(getString("ServerUrl", "") + "config", (ok, data) -> {
            if (!ok) {
                callback.onFail("无法连接游戏服务器：" + data);
                return;
            }
            try {
                // A body that is not a JSON object, such as "<html>", fails here before any key is
                // stored.
                JSONObject config = new JSONObject(data);
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each server key overwrites a stored value of the same name, so the server
                    // can replace values that init set.
                    setString(key, config.getString(key));
                }
                callback.onSuccess();
            } catch (JSONException e) {
                callback.onFail("游戏服务器配置有误：" + e.getMessage());
            }
        });
    }
}
