/*
 * Checks the update flow against the backend stub, which offers the newest
 * BrilatroPPE_<version>.apk in apkDir above the app's version and serves it for download.
 * Launching the activity runs the check. A newer file is downloaded under a progress dialog and
 * checked before installing, and a refused one leads to a new check ten minutes later.
 * MainPresenter is also driven directly, with a proxy view that records each callback as its
 * method name and first argument.
 */
package cn.brilatro.ppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import cn.brilatro.ppe.entity.BaseEntity;
import cn.brilatro.ppe.entity.UpdateEntity;
import cn.brilatro.ppe.mvp.presenter.MainPresenter;
import cn.brilatro.ppe.mvp.view.MainView;
import cn.brilatro.ppe.view.MainActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PathUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateTest extends KioskTestBase {

    @Test
    public void newerApkIsDownloadedThenRefusedUnsignedAndCheckedAgainIn10Minutes() throws Exception {
        // Zero-filled bytes are no signed APK, so the download succeeds but the package check
        // fails.
        Files.write(new File(apkDir, "BrilatroPPE_1.0.1.apk").toPath(), new byte[100_000]);
        launch();
        waitFor(() -> toasted("安装包校验失败"));
        ProgressDialog popup = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(popup).hasBeenDismissed());
        // The refused download must be deleted from the download folder.
        assertFalse(new File(PathUtils.getInternalAppFilesPath(), "download/BrilatroPPE_1.0.1.apk").exists());

        // Reset so that the next dialog seen comes from the retry: none after 9 minutes of looper
        // time, and a new progress dialog once 10 minutes have passed.
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void sameVersionShowsNoPopupAndUpdateWithoutAddressClosesIt() throws Exception {
        // Same version as the one the test treats as installed, so no dialog may appear; the test
        // waits until mainHandler holds a message with what 111 before asserting that.
        Files.write(new File(apkDir, "BrilatroPPE_1.0.0.apk").toPath(), new byte[10]);
        MainActivity activity = launch();
        Handler updates = (Handler) field(activity, "mainHandler");
        waitFor(() -> updates.hasMessages(111));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A newer version with the popup flag but no fileName: the progress dialog opens, then
        // closes with the empty-address toast.
        activity.CheckUpdateCallback(GsonUtils.fromJson("{\"result\":{\"version\":\"2\",\"isIsShowUpdateDioLog\":true}}",
                new TypeToken<BaseEntity<UpdateEntity>>() {}.getType()));
        waitFor(() -> toasted("下载地址为空"));
        assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).hasBeenDismissed());
    }

    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty answers
     * list; the proxy returns null for every MainView method.
     */
    private final MainPresenter presenter = new MainPresenter((MainView) Proxy.newProxyInstance(
            MainView.class.getClassLoader(), new Class<?>[]{MainView.class}, (proxy, method, args) -> {
                answers.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            }));

    @Test
    public void downloadReportsProgressUpTo100ThenInstalls() throws Exception {
        Files.write(new File(apkDir, "BrilatroPPE_2.0.apk").toPath(), new byte[100_000]);
        presenter.DownloadApk(backend.getAddress() + "/apk/BrilatroPPE_2.0.apk", "new.apk");
        File saved = new File(PathUtils.getInternalAppFilesPath(), "download/new.apk");
        waitFor(() -> answers.contains("InstallApk " + saved));
        // InstallApk must be the latest answer at this point, and the report just before it must
        // be progress 100.
        assertEquals("DownloadProgress 100", answers.get(answers.size() - 2));
        assertEquals(100_000, saved.length());
    }

    @Test
    public void failuresReachFailCallbacks() {
        presenter.DownloadApk(backend.getAddress() + "/apk/BrilatroPPE_9.apk", "missing.apk");
        // The stub answers 404 for a missing file, and that status reaches the view as an
        // IOException.
        waitFor(() -> answers.contains("DownloadProgressFail java.io.IOException: HTTP 404"));

        // With the server stopped, connecting fails; the fail callback must already be recorded
        // when the finish callback is seen.
        backend.stop();
        presenter.EWSRefresh();
        waitFor(() -> answers.contains("EWSRefreshFinishCallback"));
        assertTrue(answers.toString(), answers.stream().anyMatch(a -> a.startsWith("EWSRefreshFail java.net.ConnectException")));
    }
}
