// Stand-in for XPopup's loading popup (com.lxj.xpopup, not served here; see README): a ProgressDialog.
package com.lxj.xpopup.impl;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingPopupView {
    private final ProgressDialog mDialog;

    public LoadingPopupView(Context context, boolean dismissOnTouchOutside) {
        mDialog = new ProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
    }

    public LoadingPopupView setTitle(CharSequence title) {
        mDialog.setMessage(title);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
