/*
 * Runs a terminal screen that hosts a web page and links it to local hardware: a USB receipt
 * printer, a serial card reader, the system clock and app updates. Startup is a chain of
 * callbacks. Storage permission leads to terminal login, then a server refresh whose time is
 * written to the system clock, then init(). init() loads the page keyed by the Ethernet MAC,
 * starts a ten-minute update check loop and sets up the printer. The page calls accept() through
 * the JavaScript interface and gets each result back as a URL loaded into the web view. Printer
 * open and close run on one single-thread executor, and the VID:PID of the last opened device is
 * stored in preferences so it is picked first next time.
 */
package cn.brilatro.ppe.view;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.brilatro.ppe.BaseActivity;
import cn.brilatro.ppe.R;
import cn.brilatro.ppe.databinding.ActivityMainBinding;
import cn.brilatro.ppe.entity.BaseEntity;
import cn.brilatro.ppe.entity.EWSRefresh.EWSRefreshResponse;
import cn.brilatro.ppe.entity.LoginTerminal.LoginTerminalRequest;
import cn.brilatro.ppe.entity.UpdateEntity;
import cn.brilatro.ppe.mvp.presenter.MainPresenter;
import cn.brilatro.ppe.mvp.view.MainView;
import cn.brilatro.ppe.utils.Constant;
import cn.brilatro.ppe.utils.DiskUtils;
import cn.brilatro.ppe.utils.LogCat;
import cn.brilatro.ppe.utils.MacUtils;
import cn.brilatro.ppe.utils.serial.CardSerialWorker;
import cn.brilatro.ppe.utils.serial.SerialManager;
import cn.brilatro.ppe.view.JSInterface.JSCallback;
import cn.brilatro.ppe.view.JSInterface.JSMain;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.csnprintersdk.csnio.CSNCanvas;
import com.csnprintersdk.csnio.CSNPOS;
import com.csnprintersdk.csnio.CSNUSBPrinting;
import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.ys.rkapi.MyManager;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity
        extends BaseActivity<MainPresenter, ActivityMainBinding>
        implements MainView, View.OnClickListener, View.OnLongClickListener, JSCallback, CSNIOCallBack {
    /**
     * Message id that MainHandler answers with a new update check; removeMessages uses it so at
     * most one check is pending.
     */
    private final int UpdateWhat = 111;
    /**
     * Delay between update checks in milliseconds: 600000 ms is 10 minutes.
     */
    private final int UpdateMill = 600000;

    /**
     * Counts taps on the hidden password target; five taps open the password screen and reset it
     * to zero.
     */
    private int count = 0;
    private MainHandler mainHandler;
    private LoadingPopupView updatePop;
    /**
     * Custom broadcast action that the USB permission PendingIntent fires; mUsbReceiver listens
     * for it to learn whether the user granted access.
     */
    private static final String ACTION_USB_PERMISSION = "com.lvrenyang.sample6.USB_PERMISSION";

    private CSNUSBPrinting usb = new CSNUSBPrinting();
    private CSNPOS pos = new CSNPOS();
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;

    /**
     * Set on the calling thread before the connect task is queued and cleared in that task's
     * finally block, so repeated attach events or calls do not queue a second connect while one is
     * pending.
     */
    private volatile boolean isAutoConnecting = false;
    /**
     * VID:PID of the device the last connect attempt chose; OnOpen stores it as the preferred
     * device once the open succeeds.
     */
    private String lastWantVidPid = null;
    private static final String SP_NAME = "auto_usb";
    private static final String KEY_LAST_USB = "last_vid_pid";
    /**
     * Single worker thread that serialises every usb.Open and usb.Close call, so an attach, a
     * detach and a destroy cannot open and close at the same time.
     */
    private ExecutorService es = Executors.newSingleThreadExecutor();

    // 58mm 常见打印区有效宽度约 384 dots；80mm 常见约 576 dots
    private int printerDotsWidth = PAPER_WIDTH_DOTS_80;
    private static final int PAPER_WIDTH_DOTS_58 = 384;
    private static final int PAPER_WIDTH_DOTS_80 = 576;

    /**
     * One receipt line parsed by Gson from the page's JSON list; qty is kept as text and printed
     * exactly as sent.
     */
    private static class Item {
        @SerializedName("code")
        String code;
        @SerializedName("name")
        String name;
        @SerializedName("qty")
        String qty;

        Item(String c, String n, String q) {
            this.code = c;
            this.name = n;
            this.qty = q;
        }
    }

    /**
     * Handles the three USB broadcasts registered in initPrinter: a permission result, a detach
     * and an attach.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // On permission grant the device comes from the intent extra; the open goes to
                    // the executor because usb.Open is queued there with every other open and
                    // close.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        es.execute(new Runnable() {
                            @Override
                            public void run() {
                                usb.Open(mUsbManager, device, MainActivity.this);
                            }
                        });
                    } else {
                        Toast.makeText(context, "未授予USB权限", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detach closes the printer connection, even if the detached device was some
                // other USB device.
                es.execute(new Runnable() {
                    @Override
                    public void run() {
                        usb.Close();
                    }
                });
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // A newly attached device triggers a noisy connect, so the user sees a toast if no
                // usable device is found.
                autoConnectIfPossible(true);
            }
        }
    };

    @Override
    protected void initViewAndData() {
        // Sets up the system bars through MyManager before the UI is wired.
        MyManager.getInstance(this).hideNavBar(true);
        MyManager.getInstance(this).hideStatusBar(false);
        MyManager.getInstance(this).setSlideShowNotificationBar(true);
        MyManager.getInstance(this).setSlideShowNavBar(true);

        // The tap target's background alpha is 0, so it is invisible but still takes clicks and
        // long clicks.
        binding.tvToPassword.getBackground().setAlpha(0);
        binding.tvToPassword.setOnClickListener(this);
        binding.tvToPassword.setOnLongClickListener(this);
        // The whole startup chain waits for storage permission: if any part is refused the app
        // exits, and login only starts once all of it is granted.
        PermissionUtils.permission("STORAGE")
                .callback((isAllGranted, permissionsGranted, permissionsDeniedForever, permissionsDenied) -> {
                    if (!isAllGranted) {
                        AppUtils.exitApp();
                    } else {
                        loginTerminal();
                    }
                }).request();
    }

    /**
     * Sends both the Ethernet and the Wi-Fi MAC so the server can identify the terminal; the reply
     * arrives in LoginTerminalCallback or LoginTerminalFail.
     */
    private void loginTerminal() {
        LoginTerminalRequest request = new LoginTerminalRequest();
        request.setMac_lan(MacUtils.getETH0MacAddress());
        request.setMac_wifi(MacUtils.getWifiNetworkMac(this));
        mvpPresenter.LoginTerminal(request);
    }

    /**
     * Runs after a successful server refresh. The handler must exist before CheckUpdate, because
     * CheckUpdateFinishCallback uses it to schedule the next check.
     */
    private void init() {
        if (mainHandler == null) mainHandler = new MainHandler(Looper.getMainLooper());
        mvpPresenter.CheckUpdate();
        String mac = MacUtils.getETH0MacAddress();
        Constant.webParams.setNetworkType(NetworkUtils.getNetworkType());
        LogCat.e("MAC: " + mac);
        String url = "http://kiosk.example:8012/home?MAC=" + mac;
        LogCat.e("网页打开地址->" + url);
        // The cache is cleared before loading, so the page is fetched again and not served from
        // stale cache.
        binding.wvBrowser.clearCache(true);
        binding.wvBrowser.loadUrl(url);
        // Registers the bridge under the name "JSInterface"; calls from the page come back through
        // accept().
        binding.wvBrowser.addJavascriptInterface(JSMain.getInstance(this), "JSInterface");

        initPrinter();
    }

    /**
     * Registers the SDK callback and the receiver before the first connect attempt, so OnOpen and
     * permission results are not missed. onDestroy treats a non-null mUsbManager as proof the
     * receiver was registered.
     */
    void initPrinter() {
        usb.SetCallBack(this);
        pos.Set(usb);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(mUsbReceiver, filter);

        // 第一次进来尝试自动连接一次
        autoConnectIfPossible(false);
    }

    /**
     * Only starts a connect when none is pending, the printer is closed and USB setup has run. The
     * actual work happens on the executor. noisy controls only the "no device found" toast.
     */
    private void autoConnectIfPossible(final boolean noisy) {
        if (isAutoConnecting) return;
        if (usb.IsOpened()) return;

        if (mUsbManager == null) return;

        isAutoConnecting = true;
        es.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UsbDevice device = pickBestUsbPrinter();
                    if (device == null) {
                        if (noisy) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "未发现可用的USB打印设备", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }

                    // 记录最后想要连接的VID/PID
                    lastWantVidPid = vidPidOf(device);

                    // Without permission it only asks; the open then happens in mUsbReceiver when
                    // the grant broadcast arrives.
                    if (!mUsbManager.hasPermission(device)) {
                        mUsbManager.requestPermission(device, mPermissionIntent);
                    } else {
                        usb.Open(mUsbManager, device, MainActivity.this);
                    }
                } finally {
                    // Cleared in finally so that an exception or early return does not block later
                    // connect attempts.
                    isAutoConnecting = false;
                }
            }
        });
    }

    /**
     * Picks a device in this order of priority. First is the last successfully opened VID:PID,
     * matched case-insensitively. Next is the first device with a printer-class interface, then
     * the first with a vendor-specific interface, and last the first device seen at all. "First"
     * follows HashMap iteration order, which is not defined, so ties between similar devices are
     * arbitrary. Returns null when no USB device is attached.
     */
    private UsbDevice pickBestUsbPrinter() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) return null;

        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        String last = sp.getString(KEY_LAST_USB, null);

        UsbDevice firstAny = null;
        UsbDevice firstPrinterClass = null;
        UsbDevice firstVendor = null;

        for (UsbDevice d : deviceList.values()) {
            String vidpid = vidPidOf(d);

            // 最优先：上次成功设备
            if (last != null && last.equalsIgnoreCase(vidpid)) {
                return d;
            }

            if (firstAny == null) firstAny = d;

            // 打印机类设备 class=7
            if (isPrinterClass(d) && firstPrinterClass == null) {
                firstPrinterClass = d;
            }

            // 厂商自定义接口 class=255
            if (isVendorSpecific(d) && firstVendor == null) {
                firstVendor = d;
            }
        }

        if (firstPrinterClass != null) return firstPrinterClass;
        if (firstVendor != null) return firstVendor;

        // 最后兜底：就拿第一个USB设备去尝试
        return firstAny;
    }

    /**
     * A device counts as a printer if any one of its interfaces has the printer class, not only
     * the first interface.
     */
    private static boolean isPrinterClass(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    /**
     * Same scan as isPrinterClass, but for the vendor-specific interface class.
     */
    private static boolean isVendorSpecific(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) return true;
        }
        return false;
    }

    /**
     * Formats both IDs as four lowercase hex digits; for example vendor 4660 and product 1 give
     * "1234:0001". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static String vidPidOf(UsbDevice d) {
        return String.format(Locale.US, "%04x:%04x", d.getVendorId(), d.getProductId());
    }

    /**
     * Prints one receipt from two arguments and reports the outcome to the page as
     * onMaterialReceiptPrint. A closed printer or a wrong argument count is reported before any
     * drawing starts. Any exception during parsing or printing is reported with its message,
     * including a head with fewer than five comma fields or bad JSON.
     */
    private void materialReceiptPrint(String... args) {
        if (!usb.IsOpened()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "未连接打印机", Toast.LENGTH_SHORT).show();

                    String resultString = JSMain.WebViewEntity.getBuilderString(false, "未连接打印机");
                    binding.wvBrowser.loadUrl(StringUtils
                            .getString(R.string.string_wv_call, "onMaterialReceiptPrint", resultString));
                }
            });
            return;
        }
        if (args.length != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "参数传入异常", Toast.LENGTH_SHORT).show();

                    String resultString = JSMain.WebViewEntity.getBuilderString(false, "参数传入异常");
                    binding.wvBrowser.loadUrl(StringUtils
                            .getString(R.string.string_wv_call, "onMaterialReceiptPrint", resultString));
                }
            });
            return;
        }

        try {
            // ====== 解析参数 ======
            // args[0] head: receiverName,workNo,printTime,totalCount,barcode
            String[] head = args[0].split(",");
            String receiverName = head[0];
            String workNo = head[1];
            String printTime = head[2];

            // args[1] json list
            List<Item> items = parseItems(args[1]);

            String totalCount = head[3];
            String barcode = head[4];

            // Resets the printer state and alignment before the canvas job, so settings left by an
            // earlier job do not carry over.
            pos.POS_Reset();
            pos.POS_S_Align(0);

            final int marginLeft = 16;              // 左边距 dots
            final int marginRight = 16;             // 右边距 dots

            final int paperWidthDots = printerDotsWidth;
            // With the 576-dot default: rightX = 576 - 16 = 560, and right-aligned text ends at
            // 554.
            final int rightX = paperWidthDots - marginRight; // 分隔线右端
            final int textRightX = rightX - 6;               // 右对齐文字的右边缘

            // ====== 画布高度：固定部分 + 每个物料 100 dots ======
            int height = items.size() * 100 + 194 + 42 + 12 + 80 + 20 + 26 + 20 + 50 + 96;

            // ====== Canvas 本体 ======
            CSNCanvas canvas = new CSNCanvas();
            canvas.Set(usb);
            canvas.CanvasBegin(paperWidthDots, height);

            // 标题
            canvas.DrawText("物料领取单", -2.0f, 10, 0, Typeface.DEFAULT, 40, 0);

            canvas.DrawText("领取人：" + receiverName, marginLeft, 74, 0, Typeface.DEFAULT, 26, 0);
            drawRight(canvas, "工号：" + workNo, textRightX, 74, Typeface.MONOSPACE, 26, 0);

            canvas.DrawText("打印时间：" + printTime, marginLeft, 116, 0, Typeface.DEFAULT, 26, 0);

            // 表头
            float headerY = 200;
            canvas.DrawText("物料", marginLeft, headerY, 0, Typeface.DEFAULT, 26, 0);
            // Places the quantity heading at 560 - 62 = 498 on 80 mm paper, near where the
            // right-aligned quantities end.
            canvas.DrawText("数量", rightX - 32 - 10 - 20, headerY, 0, Typeface.DEFAULT, 26, 0);
            float headerLineY = 230;
            canvas.DrawLine(marginLeft, headerLineY, rightX, headerLineY);

            // ====== 物料列表：第一行 code + qty，第二行 name ======
            final int lineHeight = 42;
            final int itemGap = 16;
            // Items start 10 dots below the header rule at 230.
            int y = 240;

            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);

                // 第一行：code（左）
                canvas.DrawText(it.code, marginLeft, y, 0, Typeface.DEFAULT, 26, 0);

                // 第一行：qty（右对齐）
                drawRight(canvas, it.qty, textRightX, y, Typeface.MONOSPACE, 26, 0);
                y += lineHeight;

                // 第二行：name（左，加大）
                canvas.DrawText(it.name, marginLeft, y, 0, Typeface.DEFAULT, 28, 0);
                y += lineHeight;

                canvas.DrawLine(marginLeft, y, rightX, y);

                // 商品间距
                y += itemGap;
            }

            // ====== 总计 + 件数靠右 ======
            canvas.DrawText("总计", marginLeft, y, 0, Typeface.DEFAULT, 26, 0);
            drawRight(canvas, totalCount, textRightX, y, Typeface.MONOSPACE, 26, 0);
            // Leaves room below the total before the 80-dot-high barcode.
            y += 62;

            // ====== 条码 ======
            int barcodeFont = 3;
            int barcodeHeight = 80;      // 条码高度（dots）
            int barcodeType = 73; // CODE128

            canvas.DrawBarcode(barcode, -2, y, 0, barcodeFont, barcodeHeight, barcodeType);

            // The caption is drawn 90 dots below the barcode top, which is 10 dots under its
            // 80-dot height.
            canvas.DrawText(barcode, -2.0f, y + 90, 0, Typeface.MONOSPACE, 26, 0);

            // The canvas is only sent to the printer after CanvasEnd, followed by two line feeds
            // and a full cut.
            canvas.CanvasEnd();
            canvas.CanvasPrint(1, 0);

            // 走纸切纸
            pos.POS_FeedLine();
            pos.POS_FeedLine();
            pos.POS_FullCutPaper();

            runOnUiThread(() -> {
                String resultString = JSMain.WebViewEntity.getBuilderString(true, "打印成功");
                binding.wvBrowser.loadUrl(
                        StringUtils.getString(R.string.string_wv_call, "onMaterialReceiptPrint", resultString)
                );
            });

        } catch (Exception e) {
            runOnUiThread(() -> {
                String resultString = JSMain.WebViewEntity.getBuilderString(false, "打印失败:" + e.getMessage());
                binding.wvBrowser.loadUrl(
                        StringUtils.getString(R.string.string_wv_call, "onMaterialReceiptPrint", resultString)
                );
            });
        }
    }
    // 小工具：测量文字宽度（用同一个 Typeface/size 才准）
    private static int measureTextWidth(String s, Typeface tf, int size) {
        Paint p = new Paint();
        p.setTextSize(size);
        p.setTypeface(tf);
        // Rounds the width up, so right-aligned text never runs past the edge: a 103.2-dot width
        // becomes 104.
        return (int) Math.ceil(p.measureText(s));
    }

    // 小工具：按“右边缘”进行右对齐绘制
    private static void drawRight(CSNCanvas cvs, String s, int rightX, int y, Typeface tf, int size, int ang) {
        // Only gives a correct right edge if the Typeface and size match the ones passed to
        // DrawText. For example, a 104-dot string ending at 554 starts at 450.
        int w = measureTextWidth(s, tf, size);
        cvs.DrawText(s, rightX - w, y, 0, tf, size, ang);
    }


    /**
     * 设置系统时间
     * 
     * @param isoTime 服务器时间
     */
    public void setSystemTimeFromISO8601(String isoTime) {
        // Takes the part of the string before the first dot, so fractional seconds and anything
        // after them are dropped, and turns T into a space. The result is read as GMT+8 wall time.
        // The output pattern has no zone set, so it is written in the device's default zone. The
        // command is piped into a su shell followed by exit. This call blocks until that shell
        // ends, and any non-zero exit is reported as failure.
        try {
            // 1. 解析服务器时间
            // 去掉毫秒部分，精确到秒
            String timeStr = isoTime.split("\\.")[0].replace("T", " ");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            inputFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date date = inputFormat.parse(timeStr);

            // 2. 转换为系统 date 命令格式要求的格式 (月日时分年.秒)
            // 格式：MMddHHmmyyyy.ss
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy.ss");
            String shellTime = dateFormat.format(date);

            // 3. 使用 Runtime 执行 Shell 命令 (需要 Root 权限)
            String command = "date " + shellTime;

            // 执行系统命令
            Process process = Runtime.getRuntime().exec("su");
            OutputStream out = process.getOutputStream();
            out.write((command + "\n").getBytes());
            out.write("exit\n".getBytes());
            out.flush();
            out.close();
            if (process.waitFor() != 0) throw new IllegalStateException("su exit " + process.exitValue());
            ToastUtils.showLong("Synchronized server time：" + TimeUtils.getNowString() + "\n Click confirm to close");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong("Synchronization of server time failed：" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_to_password:
                // The running count is shown on each tap, so the user can see how many taps remain
                // before the password screen opens.
                count++;
                ToastUtils.showShort(count + "");
                if (count == 5) {
                    startActivity(new Intent(MainActivity.this, PasswordActivity.class));
                    count = 0;
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tv_to_password:
                // A long press opens the password screen at once. It returns false, so the press
                // is not marked as consumed.
                startActivity(new Intent(MainActivity.this, PasswordActivity.class));
                count = 0;
                break;
        }
        return false;
    }

    @Override
    public void LoginTerminalCallback(BaseEntity<Object> e) {
        // A successful login moves on to the server refresh, whose callback sets the clock and
        // calls init().
        mvpPresenter.EWSRefresh();
    }

    @Override
    public void LoginTerminalFinishCallback() {

    }

    @Override
    public void LoginTerminalFail(String msg) {
        // The retry callback calls login again; the other button opens the settings screen. The
        // last argument keeps both buttons shown.
        new XPopup.Builder(this)
                .asConfirm("Device authentication failed", msg, "setting", "retry", this::loginTerminal, () -> {
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                }, false)
                .show();
    }

    @Override
    public void EWSRefreshCallback(BaseEntity<EWSRefreshResponse> e) {
        // The clock is set before init(), so the page and later timestamps see the server time.
        setSystemTimeFromISO8601(e.getResult().getCurrentTime());
        init();
    }

    @Override
    public void EWSRefreshFail(String msg) {
        new XPopup.Builder(this)
                .asConfirm("Synchronization of server time failed", msg, "setting", "retry", () -> {
                    mvpPresenter.EWSRefresh();
                }, () -> {
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                }, false)
                .show();
    }

    @Override
    public void EWSRefreshFinishCallback() {
        // Runs the disk cleanup helper once the refresh request completes.
        DiskUtils.init(this);
        DiskUtils.checkAndRemove(20, null);
    }

    @Override
    public void CheckUpdateCallback(BaseEntity<UpdateEntity> e) {
        LogCat.e(e);
        if (e.getResult() != null) {
            UpdateEntity uptData = e.getResult();
            // A download only starts when the server says this is not the latest version and asks
            // for the dialog. The OSS file name is preferred over the plain one, and the saved
            // name includes the version.
            if (!uptData.getIsLastVersion() && uptData.getIsIsShowUpdateDioLog()) {
                // 下载更新文件弹窗
                updatePop = new XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .asLoading()
                        .setTitle("");
                updatePop.show();

                if (ObjectUtils.isNotEmpty(uptData.getFileNameOSS())) {
                    mvpPresenter.DownloadApk(uptData.getFileNameOSS(), "BrilatroPPE_" + uptData.getVersion() + ".apk");
                } else if (ObjectUtils.isNotEmpty(uptData.getFileName())){
                    mvpPresenter.DownloadApk(uptData.getFileName(), "BrilatroPPE_" + uptData.getVersion() + ".apk");
                } else {
                    updatePop.dismiss();
                    updatePop = null;
                    ToastUtils.showShort("下载地址为空");
                }
            }
        }
    }

    @Override
    public void CheckUpdateFinishCallback() {
        // Runs after each update check. Removing the pending message first keeps only one check
        // scheduled, so the checks repeat every ten minutes. Before init() creates the handler
        // nothing is scheduled.
        if (mainHandler != null) {
            mainHandler.removeMessages(UpdateWhat);
            mainHandler.sendEmptyMessageDelayed(UpdateWhat, UpdateMill);
        }
    }

    @Override
    public void DownloadProgress(int progress) {
        // Posted to the UI thread with a 30 ms delay; the null check covers a popup already
        // dismissed by an install or a failure.
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (updatePop != null) {
                updatePop.setTitle("Downloading " + progress + "%");
            }
        }, 30);
    }

    @Override
    public void DownloadProgressFail(String msg) {
        new XPopup.Builder(this)
                .asConfirm(msg, "Download failed, do you want to retry", "cancel", "retry", () -> {
                    updatePop.dismiss();
                    updatePop = null;
                    mvpPresenter.CheckUpdate();
                }, () -> {
                    if (updatePop != null) {
                        updatePop.dismiss();
                        updatePop = null;
                    }
                }, false)
                .show();
    }

    @Override
    public void InstallApk(File file) {
        if (updatePop != null) {
            updatePop.dismiss();
            updatePop = null;
        }

        // The downloaded package is installed only if it has this app's package name and exactly
        // the same signature array. Otherwise the file is deleted.
        if (!isSignedLikeThisApp(file)) {
            file.delete();
            ToastUtils.showShort("安装包校验失败");
            return;
        }

        MyManager.getInstance(this).silentInstallApk(file.getAbsolutePath(), true);
    }

    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element in order. An empty or
            // missing signature list on either side rejects the package.
            return archive.signatures != null && archive.signatures.length > 0
                    && own.signatures != null && Arrays.equals(archive.signatures, own.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing the activity, so the page and
        // printer stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mUsbManager is set only in initPrinter, right before the receiver is registered, so it
        // shows whether there is anything to unregister.
        if (mUsbManager != null) unregisterReceiver(mUsbReceiver);
        if (mainHandler != null) mainHandler.removeMessages(UpdateWhat);
        // The close is queued behind any pending open, and shutdown still lets queued tasks
        // finish.
        es.execute(usb::Close);
        es.shutdown();
    }

    @Override
    protected MainPresenter createPresenter() {
        return new MainPresenter(this);
    }

    @Override
    protected ActivityMainBinding getContentViewBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    @Override
    public void accept(String funName, String... params) {
        switch (funName) {
            case "materialReceiptPrint":
                materialReceiptPrint(params);
                break;
            case "openCard":
                // The card callback stays set after each read, so every card read is sent to the
                // page as onOpenCard until closeCard clears it.
                SerialManager.get().openCardSerial().setCardCallback(new CardSerialWorker.ReceiveCallback() {
                    @Override
                    public void onReadCard(String data) {
                        runOnUiThread(() -> {
                            String resultString = JSMain.WebViewEntity.getBuilderString(true, data);
                            binding.wvBrowser.loadUrl(
                                    StringUtils.getString(R.string.string_wv_call, "onOpenCard", resultString));
                        });
                    }
                });
                break;
            case "closeCard":
                SerialManager.get().closeCardSerial().setCardCallback(null);
                runOnUiThread(() -> {
                    String resultString = JSMain.WebViewEntity.getBuilderString(true, "ok");
                    binding.wvBrowser.loadUrl(
                            StringUtils.getString(R.string.string_wv_call, "onCloseCard", resultString));
                });
                break;
            case "toPassword":
                try {
                    startActivity(new Intent(MainActivity.this, PasswordActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The page gets "ok" in the finally block, even if starting the password
                    // screen throws.
                    runOnUiThread(() -> {
                        String resultString = JSMain.WebViewEntity.getBuilderString(true, "ok");
                        binding.wvBrowser.loadUrl(
                                StringUtils.getString(R.string.string_wv_call, "onToPassword", resultString));
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bound to the main looper, so each scheduled update check runs on the UI thread.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UpdateWhat) {
                mvpPresenter.CheckUpdate();
            }
        }
    }

    @Override
    public void OnOpen() {
        // Stores the VID:PID chosen by the last connect attempt as the preferred device;
        // pickBestUsbPrinter returns it first next time.
        getSharedPreferences(SP_NAME, MODE_PRIVATE).edit().putString(KEY_LAST_USB, lastWantVidPid).apply();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Connected", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void OnOpenFailed() {
        // The SDK callback may arrive off the UI thread, so the toast is posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void OnClose() {

    }

    private static List<Item> parseItems(String json) throws Exception {
        // A null or empty string gives an empty list, so the receipt prints with no item rows and
        // only the fixed parts.
        if (json == null || json.length() == 0) return Collections.emptyList();
        return GsonUtils.fromJson(json, new TypeToken<List<Item>>() {
        }.getType());
    }
}
