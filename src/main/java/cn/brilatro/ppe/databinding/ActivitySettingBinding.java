/*
 * Gives typed access to the settings screen's layout: a linear root, the server address field and
 * the save button. SettingActivity obtains it through inflate, and BaseActivity reflects on
 * getRoot to show it.
 */
package cn.brilatro.ppe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brilatro.ppe.R;

public final class ActivitySettingBinding {
    private final LinearLayout rootView;
    public final EditText etServerUrl;
    public final Button btnSave;

    private ActivitySettingBinding(View root) {
        // The cast fails if the layout's top view is not a LinearLayout.
        rootView = (LinearLayout) root;
        etServerUrl = root.findViewById(R.id.et_server_url);
        btnSave = root.findViewById(R.id.btn_save);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivitySettingBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root stays detached until setContentView.
        return new ActivitySettingBinding(inflater.inflate(R.layout.activity_setting, null, false));
    }
}
