/*
 * Drives the two admin screens through Robolectric against the loopback backend from
 * KioskTestBase. It checks that only the admin password opens settings. It also checks that a
 * saved address is the one the relaunched kiosk logs in against, with empty input rejected first.
 */
package cn.brilatro.ppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;
import cn.brilatro.ppe.utils.Constant;
import cn.brilatro.ppe.view.MainActivity;
import cn.brilatro.ppe.view.PasswordActivity;
import cn.brilatro.ppe.view.SettingActivity;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class AdminTest extends KioskTestBase {

    @Test
    public void onlyAdminPasswordOpensSettings() {
        PasswordActivity activity = Robolectric.setupActivity(PasswordActivity.class);
        // Each pair holds an input and the exact toast text expected for it: empty, then wrong.
        for (String[] attempt : new String[][]{{"", "密码不能为空"}, {"123", "密码错误"}}) {
            activity.binding.etPassword.setText(attempt[0]);
            activity.binding.btnConfirm.performClick();
            // The toast is polled for, and the test fails after 10 seconds.
            waitFor(() -> toasted(attempt[1]));
            // A rejected attempt must not start any activity.
            assertNull(started(activity));
        }
        activity.binding.etPassword.setText(Constant.ADMIN_PASSWORD);
        activity.binding.btnConfirm.performClick();
        assertEquals(SettingActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedAddressIsWhatThePresenterCallsNext() throws Exception {
        // Clearing the setting file makes the field show the default address.
        SPUtils.getInstance(Constant.SP_SETTING).clear(true);
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("http://kiosk.example:8012", activity.binding.etServerUrl.getText().toString());

        // Whitespace trims to empty, so the stored address must stay the default.
        activity.binding.etServerUrl.setText(" ");
        activity.binding.btnSave.performClick();
        waitFor(() -> toasted("服务器地址不能为空"));
        assertEquals("http://kiosk.example:8012", Constant.getServerUrl());

        // This server registers no MACs, so a login sent to it must fail.
        BackendServer other = new BackendServer(List.of(), apkDir);
        activity.binding.etServerUrl.setText(other.start());
        activity.binding.btnSave.performClick();
        // The relaunch is started from the application context, not from the activity.
        assertEquals(MainActivity.class.getName(), started(app));
        // the relaunched kiosk logs in against the saved address, which does not know this terminal
        start();
        // The dialog's message shows the login went to the new server, because the default backend
        // registers this MAC.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("terminal " + MAC + " is not registered",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Only this extra server is stopped here; the base class stops its own backend after each
        // test.
        other.stop();
    }
}
