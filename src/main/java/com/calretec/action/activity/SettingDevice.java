/*
 * Setup-step screen with three tappable views: the next button opens ConfirmWifi, the help image
 * opens the user-guide web page, and the back image closes this screen. onCreate looks up the
 * views and then attaches one shared click listener. The instance stays in the application's
 * activities list until onDestroy removes it.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;

public class SettingDevice extends BaseActivity {
    private Button nextButton;
    private ImageView backButton, helpView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_device;
    }

    @Override
    protected void initViews() {
        nextButton = (Button) findViewById(R.id.btn_settingdevice_next);
        helpView = (ImageView) findViewById(R.id.settingDevice_help);
        backButton = (ImageView) findViewById(R.id.btn_settingdevice_back);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature can only be requested before any content view exists, so this runs
        // ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.add(this);
        // initViews fills the three view fields that bindClickListeners reads, so swapping these
        // two calls would hit null fields.
        initViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        nextButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        helpView.setOnClickListener(clickListener);
    }

    /**
     * One listener serves all three views by switching on the clicked view's id; any other id
     * falls to the default branch and does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_settingdevice_next:
                    startActivity(new Intent(SettingDevice.this, ConfirmWifi.class));
                    break;
                case R.id.settingDevice_help:
                    startActivity(new Intent(SettingDevice.this, com.calretec.action.ui.activity.UserGuideActivity.class));
                    break;
                case R.id.btn_settingdevice_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
