/*
 * Lets the user toggle four notification preferences, each shown as a row holding a label and a
 * SwitchButton. initViews builds each row through initSwitchItem and restores its state from
 * SPUtil, using a default per key. onCheckedChanged writes every change back, choosing the key
 * from the id of the switch's parent row. The key strings used in both methods must match, or a
 * setting will not persist.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.ui.widget.SwitchButton;
import com.calretec.action.widget.TopBar;

public class MessageRemindSettingActivity extends BaseActivity implements SwitchButton.OnCheckedChangeListener {
    private SwitchButton messageDetailSwitch; //通知显示详情
    private SwitchButton unDisturbSwitch; //页面免打扰
    private SwitchButton soundSwitch;   //声音
    private SwitchButton vibrationSwitch; //震动

    /**
     * Looks up the row by id, sets its label and attaches this activity as the switch listener.
     * onCheckedChanged relies on the switch's direct parent being this row, because it maps the
     * parent id back to a key.
     */
    private SwitchButton initSwitchItem(int viewId, int hintId) {
        RelativeLayout rlItem = ViewUtil.findView(this, viewId);
        TextView tvLeft = ViewUtil.findView(rlItem, R.id.tvLeft);
        tvLeft.setText(hintId);
        SwitchButton switchButton = ViewUtil.findView(rlItem, R.id.switchButton);
        switchButton.setOnCheckedChangeListener(this);
        return switchButton;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MessageRemindSettingActivity.class));
    }

    @Override
    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
        // Identifies the setting by its parent row id; for example, a switch inside rlSound is
        // stored under message_sound.
        int viewId = ((View) button.getParent()).getId();
        switch (viewId) {
            case R.id.rlShowDetail:
                SPUtil.putValue("message_show_detail", isChecked);
                break;
            case R.id.rlUnDisturb:
                SPUtil.putValue("message_un_disturb", isChecked);
                break;
            case R.id.rlSound:
                SPUtil.putValue("message_sound", isChecked);
                break;
            case R.id.rlVibration:
                SPUtil.putValue("message_vibration", isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_remind_setting;
    }

    @Override
    protected void initViews() {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(R.string.setting_message_reminding);
        messageDetailSwitch = initSwitchItem(R.id.rlShowDetail, R.string.message_detail);
        unDisturbSwitch = initSwitchItem(R.id.rlUnDisturb, R.string.un_disturb);
        soundSwitch = initSwitchItem(R.id.rlSound, R.string.sound);
        vibrationSwitch = initSwitchItem(R.id.rlVibration, R.string.vibration);
        // The defaults apply when nothing has been stored yet: detail, sound and vibration start
        // on, and do-not-disturb starts off. The cast requires the value stored under each key to
        // be a boolean.
        messageDetailSwitch.setChecked((boolean) SPUtil.getValue("message_show_detail", true));
        unDisturbSwitch.setChecked((boolean) SPUtil.getValue("message_un_disturb", false));
        soundSwitch.setChecked((boolean) SPUtil.getValue("message_sound", true));
        vibrationSwitch.setChecked((boolean) SPUtil.getValue("message_vibration", true));
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // Paired with the removal in onDestroy, which keeps the application's activities list
        // current.
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }
}
