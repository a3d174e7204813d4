/*
 * Fetches an invite code for App.Intent_data.selectedHousehold on each resume and draws it as a QR
 * code. The user can share that image to a chosen platform or open SearchAccountActivity to invite
 * by account. loadInviteCode sets inviteCode and qrBitmap, which shareQrCode later reads. On
 * failure the code is cleared and a placeholder image shown, so sharing does nothing.
 */
package com.calretec.action.ui.activity.family;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.File;

public class JoinHouseholdActivity extends BaseActivity {

    /**
     * Null before the first reply and empty after a failed one; in both cases shareQrCode does
     * nothing.
     */
    private String inviteCode;
    private ImageView qrImageView;
    private Bitmap qrBitmap;

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.weiXinShare:
                    // 1：微信
                    shareQrCode(1);
                    break;
                case R.id.qqShare:
                    // 4：QQ
                    shareQrCode(4);
                    break;
                case R.id.tvInviteByAccount:
                    openActivity(SearchAccountActivity.class);
                    break;
            }
        }
    };


    /**
     * Writes qrBitmap to a fixed PNG in FileUtil.PATH.baseDir, deleting any earlier file first. It
     * then passes inviteCode as each of the three text arguments, along with the file's absolute
     * path. platform is the number chosen by the click handler.
     */
    private void shareQrCode(int platform) {
        if (!StringUtil.isEmpty((CharSequence) inviteCode)) {
            File temp = new File(FileUtil.PATH.baseDir, "household_qr_code.png");
            if (temp.exists()) {
                temp.delete();
            }
            BitmapUtil.saveBitmap(qrBitmap, temp);
            ShareUtil.getInstance().share(inviteCode, inviteCode, inviteCode, platform, temp.getAbsolutePath());
        }
    }


    private void loadInviteCode() {
        showDefaultLoading();
        HttpService.getHouseholdQrCode(App.Intent_data.selectedHousehold.egFamilyId, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String s) {
                hideLoading();
                try {
                    if (!HttpService.isFailed(s)) {
                        // The code is read from the reply's "data" field, and the QR image is made
                        // from it.
                        inviteCode = JsonUtil.getString(s, "data");
                        qrBitmap = BitmapUtil.createQRCode(inviteCode);
                        qrImageView.setImageBitmap(qrBitmap);
                    } else {
                        onFailure2(s);
                    }
                } catch (Exception e) {
                    qrImageView.setImageResource(R.mipmap.ic_no_device);
                    LogUtil.error("HTTP_TAG", e.getMessage());
                }
            }

            @Override
            public void onFailure2(String s) {
                hideLoading();
                // Clearing the code makes both share buttons do nothing until a later load
                // succeeds.
                inviteCode = "";
                qrImageView.setImageResource(R.mipmap.ic_no_device);
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("如何加入家庭");

        // The title shows the household's egFamilyId.
        ViewUtil.setText(currentActivity, R.id.tvTitle, App.Intent_data.selectedHousehold.egFamilyId);
        qrImageView = ViewUtil.findView(currentActivity, R.id.ivQRCode);

        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.weiXinShare, R.id.qqShare, R.id.tvInviteByAccount);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_join_household;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the code and bitmap are fetched again each time the screen
        // returns.
        loadInviteCode();
    }
}
