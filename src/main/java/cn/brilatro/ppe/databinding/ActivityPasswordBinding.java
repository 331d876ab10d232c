/*
 * Gives typed access to the password screen's layout: a linear root, the password field and the
 * confirm button. PasswordActivity obtains it through inflate, and BaseActivity sets getRoot as
 * the content view through reflection.
 */
package cn.brilatro.ppe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brilatro.ppe.R;

public final class ActivityPasswordBinding {
    private final LinearLayout rootView;
    public final EditText etPassword;
    public final Button btnConfirm;

    private ActivityPasswordBinding(View root) {
        // The cast fails if the layout's top view is not a LinearLayout.
        rootView = (LinearLayout) root;
        etPassword = root.findViewById(R.id.et_password);
        btnConfirm = root.findViewById(R.id.btn_confirm);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPasswordBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root stays detached until setContentView.
        return new ActivityPasswordBinding(inflater.inflate(R.layout.activity_password, null, false));
    }
}
