/*
 * Lists the callbacks MainPresenter delivers, each posted to the main looper. Every API call gets
 * a success method, then a finish method. The login and the clock refresh also get a fail method
 * taking a message, and the update check has none. The download uses its own progress, failure and
 * install methods.
 */
package cn.brilatro.ppe.mvp.view;

import cn.brilatro.ppe.entity.BaseEntity;
import cn.brilatro.ppe.entity.EWSRefresh.EWSRefreshResponse;
import cn.brilatro.ppe.entity.UpdateEntity;

import java.io.File;

/**
 * MainPresenter's answers, each on the main thread.
 */
public interface MainView {
    /**
     * Called only when the reply's success flag is true.
     */
    void LoginTerminalCallback(BaseEntity<Object> e);

    /**
     * Runs after either the success or the fail callback.
     */
    void LoginTerminalFinishCallback();

    /**
     * Receives the server's message, or the exception text when the call itself failed.
     */
    void LoginTerminalFail(String msg);

    void EWSRefreshCallback(BaseEntity<EWSRefreshResponse> e);

    void EWSRefreshFail(String msg);

    void EWSRefreshFinishCallback();

    void CheckUpdateCallback(BaseEntity<UpdateEntity> e);

    void CheckUpdateFinishCallback();

    /**
     * Whole percent from 0 to 100, sent only when it changes. It stays 0 if the size is unknown.
     */
    void DownloadProgress(int progress);

    void DownloadProgressFail(String msg);

    /**
     * The finished package in the download folder under internal files.
     */
    void InstallApk(File file);
}
