/*
 * Keeps the app-wide settings. The server address lives in the "setting" shared-preferences file,
 * and the default applies until something is saved. getServerUrl is read on each backend request,
 * and setServerUrl is what SettingActivity saves. It also holds the admin password and one shared
 * WebParams instance.
 */
package cn.brilatro.ppe.utils;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;

public class Constant {
    /** The backend, and the host the page is loaded from, unless SettingActivity stored another. */
    public static final String DEFAULT_SERVER_URL = "http://kiosk.example:8012";
    /**
     * The shared-preferences file name, also cleared by AdminTest.
     */
    public static final String SP_SETTING = "setting";
    public static final String KEY_SERVER_URL = "server_url";
    /** Opens SettingActivity from PasswordActivity. */
    public static final String ADMIN_PASSWORD = "888888";

    /**
     * A single mutable instance shared by every caller.
     */
    public static final WebParams webParams = new WebParams();

    /**
     * Returns the default only while the key has never been stored.
     */
    public static String getServerUrl() {
        return SPUtils.getInstance(SP_SETTING).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static void setServerUrl(String url) {
        // true asks SPUtils to commit synchronously, so the value is on disk before
        // SettingActivity relaunches the app.
        SPUtils.getInstance(SP_SETTING).put(KEY_SERVER_URL, url, true);
    }

    public static class WebParams {
        private NetworkUtils.NetworkType networkType;

        public void setNetworkType(NetworkUtils.NetworkType networkType) {
            this.networkType = networkType;
        }
    }
}
