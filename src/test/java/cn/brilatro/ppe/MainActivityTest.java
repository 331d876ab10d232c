/*
 * Runs MainActivity end to end under Robolectric against the loopback backend. The tests cover the
 * system-bar calls and storage request at start, the clock set from the server and the page load,
 * and the failure dialog for an unregistered terminal. They also cover the hidden routes to the
 * password screen, clearing the log folder, the back key not closing the kiosk, and DiskUtils'
 * free-space threshold.
 */
package cn.brilatro.ppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import backend.BackendServer;
import cn.brilatro.ppe.utils.Constant;
import cn.brilatro.ppe.utils.DiskUtils;
import cn.brilatro.ppe.utils.LogCat;
import cn.brilatro.ppe.view.MainActivity;
import cn.brilatro.ppe.view.PasswordActivity;
import cn.brilatro.ppe.view.SettingActivity;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.ys.rkapi.MyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

public class MainActivityTest extends KioskTestBase {

    @Test
    public void startHidesBarsAndAsksForStorage() {
        // The recorded calls are cleared first so only this launch's calls are compared.
        MyManager.getInstance(app).getCalls().clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of("hideNavBar true", "hideStatusBar false", "setSlideShowNotificationBar true",
                "setSlideShowNavBar true"), MyManager.getInstance(app).getCalls());
        // A storage permission request shows up as this activity started from the application.
        assertEquals("com.blankj.utilcode.util.UtilsTransActivity", started(app));
    }

    @Test
    public void registeredTerminalSetsClockFromServerAndLoadsPage() throws Exception {
        MainActivity activity = launch();
        // The page is expected on the default host with the eth0 MAC as its query, even though the
        // server setting points at the loopback backend.
        assertEquals("http://kiosk.example:8012/home?MAC=" + MAC, lastUrl(activity));
        assertTrue(page(activity) != null);
        // The file named by SU_LOG is expected to end with a date command holding the new clock
        // value.
        List<String> su = Files.readAllLines(Path.of(System.getenv("SU_LOG")));
        String date = su.get(su.size() - 1);
        assertTrue(date, date.matches("date \\d{12}\\.\\d{2}"));
        long set = new SimpleDateFormat("MMddHHmmyyyy.ss").parse(date.substring(5)).getTime();
        // Example: "date 010203042025.05" parses as month 01, day 02, 03:04, year 2025, second 05.
        // That value must fall within 60 seconds of now.
        assertTrue(date, Math.abs(set - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void unregisteredTerminalShowsFailureWhoseSettingOpensSettings() throws Exception {
        BackendServer other = new BackendServer(List.of(), apkDir);
        Constant.setServerUrl(other.start());
        MainActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device authentication failed", shadowOf(dialog).getTitle());
        assertEquals("terminal " + MAC + " is not registered", shadowOf(dialog).getMessage());
        // The negative button must open SettingActivity, and no page is loaded.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(SettingActivity.class.getName(), started(activity));
        assertNull(lastUrl(activity));
        other.stop();
    }

    @Test
    public void hiddenCornerAndPageOpenPassword() {
        MainActivity activity = launch();
        View corner = activity.binding.tvToPassword;
        // Clicks one to four each toast their count and start nothing; the fifth opens the
        // password screen.
        for (int i = 1; i <= 4; i++) {
            corner.performClick();
            idle();
            assertTrue(toasted(String.valueOf(i)));
            assertNull(started(activity));
        }
        corner.performClick();
        assertEquals(PasswordActivity.class.getName(), started(activity));
        corner.performLongClick();
        assertEquals(PasswordActivity.class.getName(), started(activity));
        // The page bridge opens the same screen and reports back to the page through a javascript:
        // URL.
        page(activity).callAndroid("toPassword", null, null);
        assertEquals(PasswordActivity.class.getName(), started(activity));
        assertEquals(pageCall("onToPassword", true, "ok"), lastUrl(activity));
    }

    @Test
    public void clearLogFileEmptiesLogFolderOnly() throws Exception {
        MainActivity activity = launch();
        // The activity's private handler is read by reflection, and the test waits until message
        // 111 is queued on it.
        Handler updates = (Handler) field(activity, "mainHandler");
        waitFor(() -> updates.hasMessages(111));
        // This file sits outside the log folder and must survive the clear.
        File kept = new File(PathUtils.getInternalAppDataPath(), "kept");
        kept.createNewFile();
        LogCat.e("to be cleared");
        // The log file is polled for rather than read at once.
        waitFor(() -> FileUtils.listFilesInDir(LogCat.getLogDir()).stream()
                .anyMatch(f -> FileIOUtils.readFile2String(f).contains("to be cleared")));
        page(activity).clearLogFile();
        waitFor(() -> toasted("清除成功"));
        // The folder itself stays and only its contents go.
        assertEquals(List.of(), List.of(LogCat.getLogDir().list()));
        assertTrue(kept.exists());
    }

    @Test
    public void backKeepsKioskRunning() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // Back must leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void diskCleanupDeletesOnlyWhenFreeShareIsLow() throws Exception {
        File dir = tmp.newFolder("logs");
        Files.writeString(dir.toPath().resolve("a.log"), "a");
        Files.writeString(dir.toPath().resolve("b.log"), "b");
        // With percent 0 the check usable*100 >= 0 always holds, so the loop returns before
        // deleting anything.
        DiskUtils.checkAndRemove(0, dir);
        assertEquals(2, dir.list().length);
        // With 101, usable*100 >= 101*total can never hold while usable is at most total, so every
        // file is deleted, oldest first. For example, 40 usable of 100 gives 4000 against 10100.
        DiskUtils.checkAndRemove(101, dir);
        assertEquals(0, dir.list().length);
    }
}
