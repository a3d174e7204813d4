/*
 * Shows four message-reminder switches and stores each one's state in SPUtil under its own key.
 * createSwitchItem labels a row and makes this activity the listener for that row's switch.
 * onCheckedChanged finds the key for a toggled switch through the id of the switch's parent row.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.SwitchButton;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ViewUtil;

public class SettingNewMessageRemindingActivity extends BaseActivity implements SwitchButton.OnCheckedChangeListener {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTitle(R.string.setting_message_reminding);

        SwitchButton showDetail = createSwitchItem(R.id.rlShowDetail, R.string.message_detail);
        SwitchButton unDisturb = createSwitchItem(R.id.rlUnDisturb, R.string.un_disturb);
        SwitchButton sound = createSwitchItem(R.id.rlSound, R.string.sound);
        SwitchButton vibration = createSwitchItem(R.id.rlVibration, R.string.vibration);
        // Defaults when nothing is stored: show detail, sound and vibration on, do-not-disturb
        // off.
        showDetail.setChecked((boolean) SPUtil.get("message_show_detail", true));
        unDisturb.setChecked((boolean) SPUtil.get("message_un_disturb", false));
        sound.setChecked((boolean) SPUtil.get("message_sound", true));
        vibration.setChecked((boolean) SPUtil.get("message_vibration", true));
    }

    private SwitchButton createSwitchItem(int rootViewId, int titleResId) {
        RelativeLayout rootView = (RelativeLayout) ViewUtil.findView(this, rootViewId);
        ((TextView) ViewUtil.findView(rootView, R.id.tvLeft)).setText(titleResId);
        SwitchButton switchButton = (SwitchButton) ViewUtil.findView(rootView, R.id.switchButton);
        switchButton.setOnCheckedChangeListener(this);
        return switchButton;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_new_message_reminding;
    }

    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean isSelected) {
        // Each switch must be a direct child of its row layout; a switch with any other parent
        // matches no case and is not saved.
        View rootView = (View) switchButton.getParent();
        switch (rootView.getId()) {
            case R.id.rlShowDetail:
                SPUtil.put("message_show_detail", isSelected);
                break;
            case R.id.rlUnDisturb:
                SPUtil.put("message_un_disturb", isSelected);
                break;
            case R.id.rlSound:
                SPUtil.put("message_sound", isSelected);
                break;
            case R.id.rlVibration:
                SPUtil.put("message_vibration", isSelected);
                break;
        }
    }
}
