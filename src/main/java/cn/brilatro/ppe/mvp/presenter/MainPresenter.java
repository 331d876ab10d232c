/*
 * Sends the terminal login, the clock refresh and the update check to the backend, and downloads
 * an update package. Each job runs on one shared worker thread, so jobs run one at a time in the
 * order they were submitted. Each result is posted back to MainView on the main looper. The three
 * API calls go through call, which parses the reply and then picks the success or failure
 * callback, always followed by a finish callback. request and answered handle HTTP and turn any
 * status other than 200 into an IOException.
 */
package cn.brilatro.ppe.mvp.presenter;

import android.os.Handler;
import android.os.Looper;

import cn.brilatro.ppe.entity.BaseEntity;
import cn.brilatro.ppe.entity.EWSRefresh.EWSRefreshResponse;
import cn.brilatro.ppe.entity.LoginTerminal.LoginTerminalRequest;
import cn.brilatro.ppe.entity.UpdateEntity;
import cn.brilatro.ppe.mvp.view.MainView;
import cn.brilatro.ppe.utils.Constant;
import cn.brilatro.ppe.utils.LogCat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Talks to the backend over HTTP on a worker thread and answers MainView on the main thread.
 */
public class MainPresenter {
    /**
     * Receives every callback; it is only invoked from posts to mainHandler, never directly from
     * the worker.
     */
    private final MainView view;
    /**
     * A single thread, so a download queued behind an API call waits for that call to end, and the
     * reverse.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so each view callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainPresenter(MainView view) {
        this.view = view;
    }

    /**
     * The request object is sent as the JSON body, so this goes out as a POST. The result type is
     * plain Object because only success and message matter here.
     */
    public void LoginTerminal(LoginTerminalRequest request) {
        call("/api/LoginTerminal", GsonUtils.toJson(request), Object.class,
                view::LoginTerminalCallback, view::LoginTerminalFail, view::LoginTerminalFinishCallback);
    }

    /**
     * A null body makes request send a GET with no output.
     */
    public void EWSRefresh() {
        call("/api/EWSRefresh", null, EWSRefreshResponse.class,
                view::EWSRefreshCallback, view::EWSRefreshFail, view::EWSRefreshFinishCallback);
    }

    /**
     * Failures reach only the log, through LogCat.e, and the view is never told. The finish
     * callback still runs after a failure. The app's version name is appended to the query exactly
     * as AppUtils returns it.
     */
    public void CheckUpdate() {
        call("/api/CheckUpdate?version=" + AppUtils.getAppVersionName(), null, UpdateEntity.class,
                view::CheckUpdateCallback, LogCat::e, view::CheckUpdateFinishCallback);
    }

    /**
     * Streams url into fileName in the download folder under the app's internal files path. The
     * view gets percent updates, then InstallApk or DownloadProgressFail.
     */
    public void DownloadApk(String url, String fileName) {
        executor.execute(() -> {
            File dir = new File(PathUtils.getInternalAppFilesPath(), "download");
            File file = new File(dir, fileName);
            try {
                // A status other than 200 throws here, before any file is created.
                HttpURLConnection conn = answered((HttpURLConnection) new URL(url).openConnection());
                // This is -1 when the server gives no length; the percent then stays 0 throughout.
                long total = conn.getContentLengthLong();
                // The folder is created before FileOutputStream opens, which would otherwise fail
                // on a first download.
                dir.mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: for a 20000-byte file read in 8192-byte chunks, done goes 8192,
                        // 16384, 20000, which gives 40, 81 and 100 percent. The multiply comes
                        // first, so integer division does not round early.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // A post happens only when the whole percent changes, so at most 101 posts
                        // are made however many chunks arrive.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            mainHandler.post(() -> view.DownloadProgress(percent));
                        }
                    }
                }
                // This runs after try-with-resources has closed both streams, so the file is
                // complete when the view receives it.
                mainHandler.post(() -> view.InstallApk(file));
            } catch (IOException e) {
                LogCat.eException(e);
                // The partial file is removed so the view is never handed a truncated package.
                file.delete();
                mainHandler.post(() -> view.DownloadProgressFail(e.toString()));
            }
        });
    }

    /**
     * Runs one API call on the worker. The reply is parsed as a BaseEntity whose result is
     * resultClass. Exactly one of success or fail receives it, and finish always runs afterwards
     * on the main thread.
     */
    private <T> void call(String path, String body, Class<T> resultClass, Consumer<BaseEntity<T>> success,
                          Consumer<String> fail, Runnable finish) {
        executor.execute(() -> {
            BaseEntity<T> entity;
            String error;
            try {
                // GsonUtils.getType builds the parameterised BaseEntity<resultClass> type, so
                // getResult is already typed.
                entity = GsonUtils.fromJson(request(path, body), GsonUtils.getType(BaseEntity.class, resultClass));
                // success false is reported as the server message. A missing message becomes the
                // text "null", and the fail path is still taken.
                error = entity.isSuccess() ? null : String.valueOf(entity.getMessage());
            } catch (Exception e) {
                LogCat.eException(e);
                entity = null;
                error = e.toString();
            }
            // These are copied into effectively final locals so the posted lambda can capture
            // them.
            BaseEntity<T> result = entity;
            String message = error;
            mainHandler.post(() -> {
                // A null message means success; result then holds the parsed entity.
                if (message == null) success.accept(result);
                else fail.accept(message);
                finish.run();
            });
        });
    }

    private static String request(String path, String body) throws IOException {
        // The server address is read on every call, so a newly saved setting takes effect on the
        // next request.
        HttpURLConnection conn = (HttpURLConnection) new URL(Constant.getServerUrl() + path).openConnection();
        // Both connecting and reading give up after 10 seconds each, and an IOException then
        // reaches call's catch.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (body != null) {
            // Enabling output switches HttpURLConnection from GET to POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status through answered also finishes sending the request; the body was
        // already written and closed above.
        try (InputStream in = answered(conn).getInputStream()) {
            return ConvertUtils.inputStream2String(in, "UTF-8");
        }
    }

    /** conn, once it has answered 200; an IOException naming the status otherwise. */
    private static HttpURLConnection answered(HttpURLConnection conn) throws IOException {
        // Example: a 404 reply becomes IOException("HTTP 404").
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        return conn;
    }
}
