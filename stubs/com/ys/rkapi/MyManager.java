// Stand-in for the board maker's system API (com.ys.rkapi, only on its boards; see README): it does
// nothing to the system and records each call, as "name args", so a run can read what it was asked.
package com.ys.rkapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyManager {
    private static final MyManager INSTANCE = new MyManager();

    private final List<String> mCalls = new CopyOnWriteArrayList<>();

    public static MyManager getInstance(Context context) {
        return INSTANCE;
    }

    /** What it was asked, oldest first. */
    public List<String> getCalls() {
        return mCalls;
    }

    public void hideNavBar(boolean hide) {
        mCalls.add("hideNavBar " + hide);
    }

    public void hideStatusBar(boolean hide) {
        mCalls.add("hideStatusBar " + hide);
    }

    public void setSlideShowNotificationBar(boolean show) {
        mCalls.add("setSlideShowNotificationBar " + show);
    }

    public void setSlideShowNavBar(boolean show) {
        mCalls.add("setSlideShowNavBar " + show);
    }

    public void silentInstallApk(String path, boolean restart) {
        mCalls.add("silentInstallApk " + path + " " + restart);
    }
}
