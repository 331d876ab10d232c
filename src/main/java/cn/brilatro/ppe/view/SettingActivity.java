/*
 * A screen with no presenter. It shows the stored server address, or the default, and saves an
 * edited one through Constant.setServerUrl. It then relaunches the app so the kiosk starts again
 * against the new backend.
 */
package cn.brilatro.ppe.view;

import cn.brilatro.ppe.BaseActivity;
import cn.brilatro.ppe.R;
import cn.brilatro.ppe.databinding.ActivitySettingBinding;
import cn.brilatro.ppe.utils.Constant;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;

/**
 * The server address that MainPresenter talks to: shown, changed and kept.
 */
public class SettingActivity extends BaseActivity<Object, ActivitySettingBinding> {

    @Override
    protected Object createPresenter() {
        return null;
    }

    @Override
    protected ActivitySettingBinding getContentViewBinding() {
        return ActivitySettingBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initViewAndData() {
        // Shows the default address when none has been saved.
        binding.etServerUrl.setText(Constant.getServerUrl());
        binding.btnSave.setOnClickListener(v -> {
            // Trimming means input made only of spaces counts as empty and is rejected.
            String url = binding.etServerUrl.getText().toString().trim();
            if (url.isEmpty()) {
                ToastUtils.showShort(R.string.setting_server_empty);
                return;
            }
            // Nothing beyond non-emptiness is checked, so the text is stored as entered.
            Constant.setServerUrl(url);
            // The relaunch restarts MainActivity, which then logs in against the saved address.
            AppUtils.relaunchApp();
        });
    }
}
