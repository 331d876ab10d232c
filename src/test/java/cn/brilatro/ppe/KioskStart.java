package cn.brilatro.ppe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import cn.brilatro.ppe.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the backend stand-in on loopback, which registers this machine's eth0 MAC, is
 * stored as the server setting; MainActivity is launched with the storage permission granted, and what
 * the kiosk showed once the login chain has ended is printed.
 */
public class KioskStart extends KioskTestBase {

    @Test
    public void run() {
        MainActivity activity = start();
        waitFor(() -> lastUrl(activity) != null || ShadowDialog.getLatestDialog() != null);
        System.out.println("WebView loaded: " + lastUrl(activity));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle()
                    + (dialog instanceof AlertDialog ? ": " + shadowOf((AlertDialog) dialog).getMessage() : ""));
        }
        for (String toast : toastTexts()) {
            System.out.println("toast: " + toast);
        }
    }
}
