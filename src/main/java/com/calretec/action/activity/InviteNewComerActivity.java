/*
 * Shows a QR code that lets a new member join the user's family, and offers a row that opens the
 * account search screen. Each time the screen resumes it shows a progress indicator and asks
 * HttpService to create a family code for SharedVariable.userName. The callback then hides the
 * progress, renders the returned code as a QR bitmap, or shows a load-failure image. The activity
 * adds itself to the application's activity list in onCreate() and removes itself in onDestroy().
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.NewComerEntity;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class InviteNewComerActivity extends BaseActivity implements View.OnClickListener {

    private ImageView qrCodeImage;

    public static void start(Context context) {
        Intent intent = new Intent(context, InviteNewComerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_newcomer;
    }

    @Override
    protected void initViews() {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(R.string.family_add);

        qrCodeImage = ViewUtil.findView(this, R.id.ivQRCode);

        ViewUtil.findView(this, R.id.rlInvite).setOnClickListener(this);
    }

    /**
     * Left empty because the QR code is fetched in onResume() instead.
     */
    @Override
    protected void onFirstResume() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlInvite:
                AccountSearchActivity.start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication)getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication)getApplication()).activities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because the request is made in onResume(), every return to this screen, including coming
        // back from account search, fetches a fresh code.
        super.showDefaultProgress();
        HttpService httpService = HttpService.getInstance(this);
        httpService.createFamilyCode(SharedVariable.userName, new HttpUtil.ResponseResultHandler<NewComerEntity>() {
            @Override
            public void onResult(boolean success, NewComerEntity obj) {
                InviteNewComerActivity.super.dismissProgress();

                // Only a non-null response with resultCode 1 counts as success; the success flag
                // passed to onResult() is not consulted.
                if (obj != null && obj.resultCode == 1) {
                    String qrCode = obj.data;
                    LogUtil.debug("HttpUtil", "家庭二维码: " + qrCode);
                    try {
                        Bitmap bitmap = BitmapUtil.createQRCode(qrCode);
                        qrCodeImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        LogUtil.debug("HttpUtil", "家庭二维码错误: " + e.getMessage());
                        qrCodeImage.setImageResource(R.mipmap.load_fail);
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.debug("HttpUtil", "获取数据失败:" + (obj == null ? "obj==null" : obj.data));
                    // 获取失败
                    qrCodeImage.setImageResource(R.mipmap.load_fail);
                }
            }
        });

    }

}
