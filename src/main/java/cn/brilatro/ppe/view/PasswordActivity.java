/*
 * A screen with no presenter. It checks the typed password against Constant.ADMIN_PASSWORD and, on
 * a match, opens SettingActivity and closes itself.
 */
package cn.brilatro.ppe.view;

import android.content.Intent;

import cn.brilatro.ppe.BaseActivity;
import cn.brilatro.ppe.R;
import cn.brilatro.ppe.databinding.ActivityPasswordBinding;
import cn.brilatro.ppe.utils.Constant;

import com.blankj.utilcode.util.ToastUtils;

/**
 * The hidden admin entry: the admin password opens SettingActivity.
 */
public class PasswordActivity extends BaseActivity<Object, ActivityPasswordBinding> {

    @Override
    protected Object createPresenter() {
        // There is no presenter, so mvpPresenter stays null.
        return null;
    }

    @Override
    protected ActivityPasswordBinding getContentViewBinding() {
        return ActivityPasswordBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initViewAndData() {
        binding.btnConfirm.setOnClickListener(v -> {
            String password = binding.etPassword.getText().toString();
            // Empty input is checked first, so it gets its own toast instead of the wrong-password
            // one.
            if (password.isEmpty()) {
                ToastUtils.showShort(R.string.password_empty);
            } else if (!Constant.ADMIN_PASSWORD.equals(password)) {
                ToastUtils.showShort(R.string.password_wrong);
            } else {
                startActivity(new Intent(this, SettingActivity.class));
                // Finishing means going back from settings does not return to the password prompt.
                finish();
            }
        });
    }
}
