package cn.brilatro.ppe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;
import cn.brilatro.ppe.utils.Constant;
import cn.brilatro.ppe.utils.MacUtils;
import cn.brilatro.ppe.view.JSInterface.JSMain;
import cn.brilatro.ppe.view.MainActivity;

import com.blankj.utilcode.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The backend stand-in on loopback, stored as the server setting, and MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTestBase {
    protected static final String MAC = MacUtils.getETH0MacAddress();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected File apkDir;
    protected BackendServer backend;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        apkDir = tmp.newFolder("apk");
        backend = new BackendServer(List.of(MAC), apkDir);
        Constant.setServerUrl(backend.start());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts MainActivity with the storage permission granted, as a user tapping Allow would. */
    protected MainActivity start() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts MainActivity and waits for the login chain to load the page. */
    protected MainActivity launch() {
        MainActivity activity = start();
        waitFor(() -> lastUrl(activity) != null);
        return activity;
    }

    protected static String lastUrl(MainActivity activity) {
        return shadowOf(activity.binding.wvBrowser).getLastLoadedUrl();
    }

    /** The class of the activity started last from context, or null. */
    protected static String started(Context context) {
        Intent intent = shadowOf((ContextWrapper) context).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The bridge the page calls, as MainActivity added it to the WebView. */
    protected static JSMain page(MainActivity activity) {
        return (JSMain) shadowOf(activity.binding.wvBrowser).getJavascriptInterface("JSInterface");
    }

    protected static String pageCall(String function, boolean status, String result) {
        return "javascript:" + function + "({\"status\":" + status + ",\"result\":\"" + result + "\"})";
    }

    /** The texts of the toasts shown with a view of their own (ToastUtils'). */
    protected static List<String> toastTexts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView view = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    protected static boolean toasted(String text) {
        return toastTexts().contains(text) || ShadowToast.showedToast(text);
    }

    protected static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, the backend and the worker threads answering meanwhile. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
