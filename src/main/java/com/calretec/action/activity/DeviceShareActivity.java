/*
 * Lists the users a device is shared with and, for users whose role value is 1, shows the device's
 * QR code and lets them share it. The device id and role come from SharedVariable. Each onResume
 * clears loadFlags, shows a progress dialog and requests the list and, for role 1, the QR code.
 * Each reply posts message 0 or 1 to loadHandler, which records it and posts 99 to decide whether
 * to close the progress. For other roles, message 1 is posted at once with no request.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.DeviceShareEntityWrapper;
import com.calretec.action.entity.DeviceShareQrCodeEntity;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceShareActivity extends BaseActivity {
    /**
     * Public DCIM directory path with a trailing separator, read once when the class is loaded;
     * shareQrCode saves the QR image there.
     */
    public static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
    private Context context;

    private TopBar topBar;
    private Bitmap qrBitmap;
    private TextView countText;
    private ImageView qrImage;
    private ListView shareList;

    //列表与二维码的加载状态,用于关闭加载对话框
    private boolean[] loadFlags = new boolean[2];
    private Handler loadHandler = new BaseHandler(this) {
        @Override
        public void processMessage(Message msg, int callbackID) {
            switch (msg.what) {
                case 0:
                case 1: {
                    // msg.what doubles as the flag index: 0 marks the share list as answered and 1
                    // the QR code; message 99 then rechecks the flags.
                    loadFlags[msg.what] = true;
                    loadHandler.sendEmptyMessage(99);
                    break;
                }
                case 99: {
                    // Ends true only if every flag is true; it stops at the first false. The flags
                    // are cleared at the start of each resume.
                    boolean flag = false;
                    for (boolean item : loadFlags) {
                        if (item) {
                            flag = true;
                        } else {
                            break;
                        }
                    }
                    if (flag) {
                        dismissProgress();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Set only after a QR bitmap is built, or directly for non-root roles; shareQrCode also needs
     * a non-empty qrContent.
     */
    private boolean qrReady = false;
    private String qrContent;
    private List<DeviceShareEntityWrapper.DeviceShareEntity> shares = new ArrayList<>();
    private CommonAdapter adapter = new CommonAdapter<DeviceShareEntityWrapper.DeviceShareEntity>(this, shares, R.layout.item_deivce_share_list_view) {
        @Override
        public void convert(CommonViewHolder holder, DeviceShareEntityWrapper.DeviceShareEntity entity) {
            // Each row shows the user's name, or the phone number when the name is empty, beside
            // the user icon.
            holder.setText2(R.id.tvTitle, !TextUtils.isEmpty(entity.name) ? entity.name : entity.phone).setImageUrl2(R.id.ivLeft, entity.userIcon);
        }
    };

    /**
     * Opens the screen with no extras; the device id and role are read from SharedVariable.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, DeviceShareActivity.class));
    }

    //分享二维码
    private void shareQrCode() {
        if (qrReady && !TextUtils.isEmpty(qrContent)) {
            //把图片保存本地
            File qr = new File(dcimPath, "device_qr_code.png");
            // The old file is deleted first so the fixed file name holds the latest code when it
            // is shared.
            if (qr.exists()) {
                qr.delete();
            }
            BitmapUtil.saveBitmap(qrBitmap, qr);//保存
            ShareUtil shareUtil = new ShareUtil(this);
            LogUtil.debug(HttpUtil.class.getSimpleName(), qr.getAbsolutePath());
            // The QR text and the saved image path are passed together to ShareUtil.
            shareUtil.share(qrContent, qr.getAbsolutePath());
        } else {
            ToastUtil.showToast("生成的二维码错误,无法分享");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_share;
    }

    @Override
    protected void initViews() {
        // context is assigned here; onResume passes it to each HttpService it creates.
        context = this;
        topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("设备分享");
        topBar.setTopBarRightText("分享二维码");
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() { // 分享二维码
                shareQrCode();
            }

            @Override
            public void onLeftClick() {
                DeviceShareActivity.this.finish();
            }
        });
        shareList = (ListView) ViewUtil.findView(this, R.id.lvShare);
        shareList.setAdapter(adapter);
        countText = (TextView) ViewUtil.findView(this, R.id.tvCount);
        qrImage = (ImageView) ViewUtil.findView(this, R.id.ivQRCode);

        //判断角色
        if (SharedVariable.distributionSeconds == 1) { //root权限
            // Only role 1 sees the QR code and share button; any other value hides both.
            qrImage.setVisibility(View.VISIBLE);
            topBar.setTopBarRightText("分享二维码");
        } else {
            qrImage.setVisibility(View.GONE);
            topBar.setTopBarRightGone();
        }
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh array makes each resume wait for both replies again.
        loadFlags = new boolean[2];

        //1.加载授权人员列表
        this.showDefaultProgress();
        new HttpService(context).getDeviceShareList(SharedVariable.deviceId, new HttpUtil.ResponseResultHandler<DeviceShareEntityWrapper>() {
            @Override
            public void onResult(boolean success, DeviceShareEntityWrapper obj) {
                // Posted before the result check, so a failed or null reply still counts as
                // answered.
                loadHandler.sendEmptyMessage(0);
                if (null != obj && 1 == obj.resultCode) {
                    if (ListUtil.isNotEmpty(obj.data)) {
                        // The count shown is one less than the returned entries: 4 entries show 3.
                        countText.setText(String.format(ValueUtil.getString(R.string.device_share_count), obj.data.size() - 1));
                        adapter.setItems(obj.data);
                    } else {
                        // An empty list shows 0 and clears the adapter's earlier items.
                        countText.setText(String.format(ValueUtil.getString(R.string.device_share_count), 0));
                        adapter.setItems(new ArrayList<DeviceShareEntityWrapper.DeviceShareEntity>());
                    }
                } else {
                    ToastUtil.showToast("获取设备授权人员失败!");
                }
            }
        });
        //非root用户,不生成二维码
        if (SharedVariable.distributionSeconds == 1) { //root
            //2.加载二维码
            new HttpService(context).getDeviceQrCode(SharedVariable.deviceId, new HttpUtil.ResponseResultHandler<DeviceShareQrCodeEntity>() {
                @Override
                public void onResult(boolean success, DeviceShareQrCodeEntity obj) {
                    // Posted before the result check, like message 0, so the progress can close on
                    // failure too.
                    loadHandler.sendEmptyMessage(1);
                    if (null != obj && 1 == obj.resultCode) {
                        qrContent = obj.data; //数据
                        LogUtil.debug(HttpUtil.class.getSimpleName(), "设备的二维码: " + qrContent);
                        try {
                            // Building the bitmap can throw; then the load-failure image is shown
                            // and qrReady stays false.
                            qrBitmap = BitmapUtil.createQRCode(qrContent);
                            qrImage.setImageBitmap(qrBitmap);
                            qrReady = true;
                        } catch (Exception e) {
                            LogUtil.debug(HttpUtil.class.getSimpleName(), "家庭二维码错误: " + e.getMessage());
                            qrImage.setImageResource(R.mipmap.load_fail);
                            e.printStackTrace();
                            qrReady = false;
                        }
                    } else { //获取数据失败
                        // On a failed or null reply the QR view and share button are hidden, as
                        // for a non-root role.
                        qrReady = false;
                        LogUtil.debug(HttpUtil.class.getSimpleName(), "获取数据失败:" + (null == obj ? "obj==null" : obj.data));
                        qrImage.setImageResource(R.mipmap.load_fail);
                        ToastUtil.showToast("您暂无分享该设备的权限");
                        qrImage.setVisibility(View.GONE);
                        topBar.setTopBarRightGone();
                    }
                }
            });
        } else {
            // No QR code is requested for this role, so message 1 is posted at once.
            qrReady = true;
            loadHandler.sendEmptyMessage(1);
        }
    }
}
