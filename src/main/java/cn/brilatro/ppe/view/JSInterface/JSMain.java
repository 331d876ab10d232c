/*
 * Bridges a WebView's JavaScript to the hosting Context, which must implement JSCallback, and
 * callAndroid forwards page calls to it. getInstance caches one instance and rebuilds it when a
 * different Context is passed. clearLogFile empties the log directory, and WebViewEntity turns a
 * status/result pair into JSON.
 */
package cn.brilatro.ppe.view.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.brilatro.ppe.utils.LogCat;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;

public class JSMain {
    private Context mContext;
    private static JSMain instance;
    JSCallback callback;

    public static JSMain getInstance(Context context) {
        // Contexts are compared by reference, so passing any other Context replaces the cached
        // instance.
        if (instance == null || instance.mContext != context) {
            instance = new JSMain(context);
        }
        return instance;
    }

    public JSMain(Context context) {
        mContext = context;
        // Throws ClassCastException if the Context does not implement JSCallback.
        callback = (JSCallback) context;
    }

    @JavascriptInterface
    public void clearLogFile() {
        // JavaScript interface methods run on a background thread rather than the UI thread, so
        // the deletion and toasts are posted to the UI thread.
        ThreadUtils.runOnUiThread(() -> {
            try {
                boolean deleted = FileUtils.deleteAllInDir(LogCat.getLogDir());
                if (deleted) {
                    ToastUtils.showLong("清除成功");
                } else {
                    ToastUtils.showLong("清除失败");
                }
            } catch (Exception e) {
                ToastUtils.showLong("清除失败" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void callAndroid(String method, String arg1, String arg2) {
        // receipt printing needs both arguments, everything else only the first
        if ("materialReceiptPrint".equals(method)) {
            callback.accept("materialReceiptPrint", arg1, arg2);
        } else {
            callback.accept(method, arg1);
        }
    }

    public final static class WebViewEntity {
        private boolean status;
        private String result;

        WebViewEntity(boolean b, String r) {
            status = b;
            result = r;
        }

        /**
         * Gson uses the field names as keys, so (true, "ok") gives {"status":true,"result":"ok"}.
         */
        public static String getBuilderString(boolean b, String r) {
            return GsonUtils.toJson(new WebViewEntity(b, r));
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

}
