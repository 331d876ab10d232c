/*
 * Gives typed access to the main screen's inflated layout: a frame root, a text view that tests
 * click to open the password screen, and the web view the page loads into. BaseActivity reaches
 * getRoot by reflection to set the content view.
 */
package cn.brilatro.ppe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.brilatro.ppe.R;

public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final TextView tvToPassword;
    public final WebView wvBrowser;

    private ActivityMainBinding(View root) {
        // The cast fails if the layout's top view is not a FrameLayout.
        rootView = (FrameLayout) root;
        tvToPassword = root.findViewById(R.id.tv_to_password);
        wvBrowser = root.findViewById(R.id.wv_browser);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and attachToRoot false; the root is attached when setContentView
        // receives it.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
