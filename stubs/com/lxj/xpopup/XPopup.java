/*
 * Stand-in for XPopup's builder (not served): the calls the launcher makes, as AlertDialogs.
 */
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {
    public static class Builder {
        private final AlertDialog.Builder builder;
        private boolean dismissOnTouchOutside = true;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The argument is ignored in this stub, unlike XPopup, where the builder keeps it for
         * laying out the popup.
         */
        public Builder hasNavigationBar(boolean hasNavigationBar) {
            return this;
        }

        public Builder dismissOnBackPressed(boolean dismissOnBackPressed) {
            builder.setCancelable(dismissOnBackPressed);
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        public BasePopupView asLoading(CharSequence title) {
            builder.setMessage(title).setView(new ProgressBar(builder.getContext()));
            return popup();
        }

        public BasePopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelText, CharSequence confirmText,
                                       Runnable confirmListener, Runnable cancelListener, boolean isHideCancel) {
            builder.setTitle(title).setMessage(content).setPositiveButton(confirmText, (dialog, which) -> confirmListener.run());
            if (!isHideCancel) {
                builder.setNegativeButton(cancelText, (dialog, which) -> cancelListener.run());
            }
            return popup();
        }

        private BasePopupView popup() {
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            return new BasePopupView(dialog);
        }
    }
}
