/*
 * Stand-in for the device id (OAID) SDK, which is not served: this machine has no OAID
 * provider, so it answers that OAID is not supported.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {
    public interface IdSupplier {
        boolean isSupported();

        String getOAID();
    }

    public interface IIdentifierListener {
        void onSupport(boolean isSupported, IdSupplier idSupplier);
    }

    public static void InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.onSupport(false, null);
    }
}
