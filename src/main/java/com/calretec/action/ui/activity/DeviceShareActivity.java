/*
 * Shows a QR code for one device and lets the user share it. The device id comes from the
 * launching intent in initContent, and each onResume, as well as each pull on the scroll view,
 * calls loadQrCode. loadQrCode requests the share code and renders the returned string as a bitmap
 * into the image view, or shows a placeholder when that fails. The share button opens a bottom
 * dialog only when both the code text and the device id are present. Each dialog button writes the
 * current bitmap to a file and hands it to ShareUtil with its own share type.
 */
package com.calretec.action.ui.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.File;

/**
 * 分享设备
 */

public class DeviceShareActivity extends BaseActivity {
    /**
     * Shows either the rendered QR bitmap or the ic_no_device placeholder whenever there is no
     * usable code.
     */
    private ImageView qrImageView;
    /**
     * Text encoded in the QR code. It is reset to "" on every failure, so the share button refuses
     * to share a stale code.
     */
    private String qrContent;
    private String deviceId;

    /**
     * Bitmap rendered from qrContent. shareQrCode saves this bitmap to a file, so it must be set
     * before any share.
     */
    private Bitmap qrBitmap;
    private PullToRefreshScrollView refreshLayout;


    /**
     * Writes the current QR bitmap to a fixed file name and shares it. qrContent is passed as all
     * three text arguments, and the file path is passed as the image. Nothing happens when no code
     * has been loaded yet.
     */
    private void shareQrCode(int shareType) {
        if (!StringUtil.isEmpty(qrContent)) {
            File sharedFile = new File(FileUtil.PATH.baseDir, "device_qr_code.png");
            // The file name is reused on every share, so the old file is deleted first so that
            // only the latest bitmap is written.
            if(sharedFile.exists()){
                sharedFile.delete();
            }
            BitmapUtil.saveBitmap(qrBitmap,sharedFile);
            ShareUtil.getInstance().share(qrContent, qrContent, qrContent, shareType, sharedFile.getAbsolutePath());
        }
    }

    /**
     * Builds a bottom-anchored share dialog whose four buttons each call shareQrCode with a
     * different type number, then close the dialog.
     */
    private void showShareDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        // The window is configured after show(), so that the custom layout set below replaces the
        // dialog's default content.
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_share_device);
        window.setBackgroundDrawableResource(R.color.transparent);
        if (android.os.Build.VERSION.SDK_INT >= 3) {
            window.setWindowAnimations(R.style.umeng_socialize_share_dialog);
        }
        // Each button passes its own share type, from 1 to 4, straight to ShareUtil and then
        // dismisses the dialog.
        ViewUtil.findView(window, R.id.weiXinShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQrCode(1);
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.weiXinMomentsShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQrCode(2);
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.sinaWeiBoShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQrCode(3);
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.qqShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQrCode(4);
                dialog.dismiss();
            }
        });
    }

    /**
     * Requests the share code for deviceId and updates the image. Success requires a non-empty
     * response whose resultCode is the string "1", and the code text is then read from "data".
     * Every other outcome leaves qrContent empty and shows the placeholder.
     */
    private void loadQrCode() {
        LogUtil.debug("HTTP_TAG", StringUtil.concat("share did",deviceId));
        if (!StringUtil.isEmpty(deviceId)) {
            // Shows the refresh indicator while the request runs. Both callbacks call
            // onRefreshComplete to hide it again.
            refreshLayout.setRefreshing();
            HttpService.getDeviceShareCode(deviceId, new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String jsonResult) {
                    refreshLayout.onRefreshComplete();
                    // Any exception from JSON parsing or QR generation is handled like a failed
                    // response: the code is cleared and the placeholder is shown.
                    try {
                        if (StringUtil.isEmpty(jsonResult)) {
                            onFailure2(jsonResult);
                        } else if ("1".equals(JsonUtil.getString(jsonResult, "resultCode"))) {
                            qrContent = JsonUtil.getString(jsonResult, "data");
                            qrBitmap = BitmapUtil.createQRCode(qrContent);
                            qrImageView.setImageBitmap( qrBitmap);
                        } else {
                            onFailure2(jsonResult);
                        }
                    } catch (Exception e) {
                        qrContent = "";
                        qrImageView.setImageResource(R.mipmap.ic_no_device);
                        LogUtil.info("HTTP_TAG", e.getMessage());
                    }
                }

                @Override
                public void onFailure2(String error) {
                    refreshLayout.onRefreshComplete();
                    qrContent = "";
                    qrImageView.setImageResource(R.mipmap.ic_no_device);
                }
            });
        } else {
            // With no device id there is nothing to request, so only the placeholder is shown.
            qrImageView.setImageResource(R.mipmap.ic_no_device);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_share;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Defaults to "", so a missing extra takes the no-device path in loadQrCode rather
            // than leaving a null id.
            deviceId = bundle.getString("SHARE_DEVICE_QR_CODE_DID", "");

        }
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("分享设备");
        refreshLayout  = (PullToRefreshScrollView) ViewUtil.findView(currentActivity, R.id.pull_refresh_scrollview);
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadQrCode();
            }
        });
        qrImageView = (ImageView) ViewUtil.findView(currentActivity, R.id.ivQRCode);
        ViewUtil.setOnClickListeners(currentActivity, new OnNoDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Sharing needs a loaded code text and a device id; otherwise a toast reports that
                // the QR code cannot be shared.
                if (StringUtil.isNotEmpty(new CharSequence[]{qrContent, deviceId})) {
                    showShareDialog();
                } else {
                    ToastUtil.showToast("二维码错误,无法分享");
                }
            }
        }, new int[]{R.id.btnShare});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the code on every resume, so the image reflects the current server state after
        // returning to this screen.
        loadQrCode();
    }

}
