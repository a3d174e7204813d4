/*
 * About screen: it sets the title and a fixed version label, then sends taps on the hotline row
 * and four share buttons through one listener. The hotline is dialled only from the callback that
 * reports the permission granted. Each share button passes a platform number to the shared
 * ShareUtil instance, together with a fixed title, download link and description.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;

public class AboutActivity extends BaseActivity {

    /**
     * One listener serves all five views registered in initContent; the tapped view's id picks the
     * action.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                // 拨打热线
                case R.id.vgCallHotLine:
                    // Request code 0 names the permission asked for; the call is placed only
                    // inside onPermissionGranted.
                    PermissionUtil.requestPermissionWithListener(currentActivity, 0,
                            new PermissionUtil.OnPermissionListener.Null() {
                                @Override
                                public void onPermissionGranted() {
                                    AppUtil.callPhone(currentActivity, ValueUtil.getString(R.string.hot_line));
                                }
                            });
                    break;
                // Platform numbers used here: WeChat 1, Moments 2, Weibo 3, QQ 4, interpreted by
                // ShareUtil.
                case R.id.weiXinShare:
                    shareToPlatform(1);
                    break;
                case R.id.weiXinMomentsShare:
                    shareToPlatform(2);
                    break;
                case R.id.qqShare:
                    shareToPlatform(4);
                    break;
                case R.id.sinaWeiBoShare:
                    shareToPlatform(3);
                    break;

                default:
                    break;
            }
        }
    };

    private void shareToPlatform(int platform) {
        // Title, link and description are fixed, and the last argument is passed as an empty
        // string.
        ShareUtil.getInstance().share("安家", "http://app.example/download/app/download.html", "畅享生活, 智慧安家!", platform, "");
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("关于我们");
        // The version label is a hard-coded string, not read from the installed package.
        ViewUtil.setText(currentActivity, R.id.tvAppCurrentVersion, "V3.2.2");

        // These ids must match the cases in clickListener; a view left out of this list never
        // reaches it.
        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.vgCallHotLine, R.id.weiXinShare, R.id.weiXinMomentsShare, R.id.qqShare, R.id.sinaWeiBoShare);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }
}
