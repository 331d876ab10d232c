// Stand-in for the XPopup dialogs (com.lxj.xpopup, not served here; see README), on Android's own dialogs.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {

    public static class Builder {
        private final Context mContext;
        private boolean mDismissOnTouchOutside = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            mDismissOnTouchOutside = dismiss;
            return this;
        }

        /** The confirm button runs confirmListener, the cancel button (unless hidden) cancelListener. */
        public AlertDialog asConfirm(CharSequence title, CharSequence content, CharSequence cancelText,
                                     CharSequence confirmText, Runnable confirmListener,
                                     Runnable cancelListener, boolean isHideCancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(confirmText, (dialog, which) -> confirmListener.run());
            if (!isHideCancel) {
                builder.setNegativeButton(cancelText, (dialog, which) -> cancelListener.run());
            }
            // Unlike XPopup, whose asConfirm returns its own ConfirmPopupView and takes listener
            // interfaces, this returns an Android AlertDialog and takes Runnables as listeners.
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(mDismissOnTouchOutside);
            return dialog;
        }

        public LoadingPopupView asLoading() {
            return new LoadingPopupView(mContext, mDismissOnTouchOutside);
        }
    }
}
