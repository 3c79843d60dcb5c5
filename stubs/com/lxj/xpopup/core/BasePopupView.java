/*
 * Stand-in for XPopup's popup view (not served): wraps an AlertDialog whose message links click.
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class BasePopupView {
    private final Dialog dialog;

    public BasePopupView(Dialog dialog) {
        this.dialog = dialog;
    }

    public BasePopupView show() {
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Here the runnable runs right after dismiss(); XPopup runs it once the popup has finished
     * dismissing.
     */
    public void delayDismissWith(long delay, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            dismiss();
            runnable.run();
        }, delay);
    }
}
