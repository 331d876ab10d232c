package cn.brilatro.ppe.utils;

import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;

import java.io.File;

/**
 * Logs to logcat and to a log file in the app's data folder.
 */
public class LogCat {

    public static File getLogDir() {
        return new File(PathUtils.getInternalAppDataPath(), "log");
    }

    public static void e(Object msg) {
        LogUtils.getConfig().setLog2FileSwitch(true).setDir(getLogDir());
        LogUtils.e(msg);
    }

    public static void eException(Throwable throwable) {
        e(Log.getStackTraceString(throwable));
    }
}
