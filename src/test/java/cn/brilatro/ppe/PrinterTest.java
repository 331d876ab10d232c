/*
 * Drives MainActivity's USB receipt printing under Robolectric: fake devices go into the shadow
 * UsbManager, and the CSNUSBPrinting stub keeps each printer command as a text line that the tests
 * search. A receipt is requested the way the web page requests it, through callAndroid with a
 * comma-separated header and a JSON item list. The outcome is checked as the page callback the
 * activity loaded last. The printer the activity chose is read back from the auto_usb preferences
 * as a lowercase hex vendor:product pair.
 */
package cn.brilatro.ppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import cn.brilatro.ppe.view.MainActivity;

import com.csnprintersdk.csnio.CSNUSBPrinting;

import org.junit.Test;

import java.util.List;

public class PrinterTest extends KioskTestBase {
    /**
     * Fields in the order the receipt uses them: recipient, job number, print time, total count
     * and the code printed as a barcode; the assertions below map each field to its line.
     */
    private static final String HEAD = "张三,A001,2026-12-16 10:00,3,PPE0001";
    private static final String ITEMS = "[{\"code\":\"M1\",\"name\":\"手套\",\"qty\":\"2\"},"
            + "{\"code\":\"M2\",\"name\":\"口罩\",\"qty\":\"1\"}]";

    /**
     * USB interface class 7 is the printer class, while the tests use 3 (HID) and 255
     * (vendor-specific) for non-printers. The product id is 1, so vendor 0x0a5f shows up as
     * 0a5f:0001.
     */
    private static UsbDevice device(int vendorId, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "i", interfaceClass, 0, 0)});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, 1, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
    }

    /**
     * Only adds the device to the shadow UsbManager and sends no broadcast, so a device plugged
     * after launch reaches the activity only when a test broadcasts ACTION_USB_DEVICE_ATTACHED
     * itself.
     */
    private void plug(UsbDevice device, boolean permitted) {
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
    }

    private String lastPrinter() {
        return app.getSharedPreferences("auto_usb", 0).getString("last_vid_pid", null);
    }

    /**
     * Reads the activity's private usb field; the stub records lines only while a device is open.
     */
    private static List<String> paper(MainActivity activity) throws Exception {
        return ((CSNUSBPrinting) field(activity, "usb")).getPrinted();
    }

    @Test
    public void receiptIsPrintedAndReported() throws Exception {
        plug(device(0x0a5f, 7), true);
        MainActivity activity = launch();
        waitFor(() -> toasted("Connected"));
        assertEquals("0a5f:0001", lastPrinter());

        page(activity).callAndroid("materialReceiptPrint", HEAD, ITEMS);
        // Joined with newlines so that the needle 26 3 plus a newline pins the total at a line
        // end, and feed, feed, cut must come as consecutive lines.
        String printed = String.join("\n", paper(activity));
        // An x of -2 means centred in the stub's notation; the barcode is expected at y 502 with
        // height 80, and its text again at 592.
        for (String line : new String[]{"text -2,10 40 物料领取单", "text 16,74 26 领取人：张三", "26 工号：A001",
                "text 16,116 26 打印时间：2026-12-16 10:00", "text 16,240 26 M1", "text 16,282 28 手套",
                "text 16,340 26 M2", "text 16,382 28 口罩", "text 16,440 26 总计", "26 3\n",
                "barcode -2,502 80 PPE0001 CODE128", "text -2,592 26 PPE0001", "feed\nfeed\ncut"}) {
            assertTrue(line + " in\n" + printed, printed.contains(line));
        }
        assertEquals(pageCall("onMaterialReceiptPrint", true, "打印成功"), lastUrl(activity));
    }

    @Test
    public void receiptFailsWithoutPrinterOrArguments() throws Exception {
        MainActivity activity = launch();
        page(activity).callAndroid("materialReceiptPrint", HEAD, ITEMS);
        assertEquals(pageCall("onMaterialReceiptPrint", false, "未连接打印机"), lastUrl(activity));

        plug(device(0x0a5f, 7), true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        waitFor(() -> toasted("Connected"));
        // Only one argument this time: even with a printer now open, the activity must answer with
        // the argument error and draw nothing.
        activity.accept("materialReceiptPrint", HEAD);
        assertEquals(pageCall("onMaterialReceiptPrint", false, "参数传入异常"), lastUrl(activity));
        assertTrue(paper(activity).isEmpty());
    }

    @Test
    public void bestDeviceIsPickedAndDetachOrDestroyCloses() throws Exception {
        // Neither device has printer class 7, yet 2222 with class 255 is expected to win over 1111
        // with class 3.
        plug(device(0x1111, 3), true);
        plug(device(0x2222, 255), true);
        MainActivity activity = launch();
        waitFor(() -> "2222:0001".equals(lastPrinter()));

        CSNUSBPrinting usb = (CSNUSBPrinting) field(activity, "usb");
        SharedPreferences prefs = app.getSharedPreferences("auto_usb", 0);
        // First round, nothing is remembered, so the newly plugged printer-class 3333 must win.
        // Second round, the remembered 1111:0001 must win over it even though 1111 is not a
        // printer-class device.
        for (String last : new String[]{null, "1111:0001"}) {
            // commit writes synchronously, so the value is in place before the attach broadcast
            // below makes the activity choose again.
            prefs.edit().putString("last_vid_pid", last).commit();
            plug(device(0x3333, 7), true);
            // This detach broadcast carries no device and none is removed from the shadow manager,
            // yet the printer must close; the attach that follows reopens it on the chosen device.
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            waitFor(() -> !usb.IsOpened());
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            waitFor(usb::IsOpened);
            assertEquals(last == null ? "3333:0001" : last, lastPrinter());
        }
        controller.destroy();
        waitFor(() -> !usb.IsOpened());
        // Destroy must also unregister the attach receiver, not only close the printer.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @Test
    public void deviceWithoutPermissionIsAskedThenOpened() throws Exception {
        MainActivity activity = launch();
        UsbDevice printer = device(0x0a5f, 7);
        plug(printer, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Without permission, the activity records which device it asked for and leaves the
        // printer closed until the grant arrives.
        waitFor(() -> "0a5f:0001".equals(field(activity, "lastWantVidPid")));
        assertFalse(((CSNUSBPrinting) field(activity, "usb")).IsOpened());
        // The action string must match the one the activity's permission receiver listens for; the
        // device and the granted flag let the activity open that device.
        app.sendBroadcast(new Intent("com.lvrenyang.sample6.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> toasted("Connected"));
    }
}
