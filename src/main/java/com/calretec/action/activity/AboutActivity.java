/*
 * Shows an about screen with the current and latest app version, contact rows and a QR code, and
 * drives an in-app APK update. Every resume fetches the latest version from the server into
 * latestVersion and the new-version row. Tapping that row or the QR code compares version codes
 * and opens a forced or optional update dialog, whose confirm calls startApkUpdate. startApkUpdate
 * reuses a download id kept in SPUtil to install an already-downloaded newer APK, to restart a
 * failed or outdated download, or to report one still running. The share icon copies the bundled
 * QR bitmap into DCIM and shares it together with the update URL.
 */
package com.calretec.action.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.UpdateAppVersionEntityWrapper;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.FileDownloadManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtils;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.io.File;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Right-hand text of the new-version row, captured in bindItemRow and written by the onResume
     * server callback.
     */
    private TextView newVersionView;

    private TextView currentVersionView;

    /**
     * Version name of the installed app, set in initViews and parsed by checkVersionUpdate.
     */
    private String currentVersion;

    /**
     * Stays null until an onResume check succeeds, and keeps the last good value when a later
     * check fails.
     */
    private UpdateAppVersionEntityWrapper.UpdateAppVersionEntity latestVersion;

    private ImageView qrCodeView;

    /**
     * Evaluated once when the class loads; it ends with a separator so a file name can be appended
     * directly.
     */
    public static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;

    /**
     * Parses the APK archive at the given path; it returns null when PackageManager cannot read
     * the file, which isNewerVersion then treats as not newer.
     */
    private PackageInfo getApkPackageInfo(Context context, String apkFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo;
    }

    /**
     * Every bound row sends clicks to this activity, but onClick acts only on the new-version and
     * hotline rows, so taps on the other rows do nothing.
     */
    private void bindItemRow(int id, int leftHint, int value) {
        RelativeLayout row = (RelativeLayout) ViewUtil.findView(this, id);
        TextView leftView = (TextView) ViewUtil.findView(row, R.id.tvLeft);
        leftView.setText(leftHint);
        TextView rightView = (TextView) ViewUtil.findView(row, R.id.tvRight);
        rightView.setText(value);
        row.setOnClickListener(this);

        // Only the new-version row keeps a reference to its value text and shows the right arrow.
        if (R.id.rlNewVersion == row.getId()) {
            newVersionView = (TextView) ViewUtil.findView(row, R.id.tvRight);
            ViewUtil.findView(row, R.id.ivRight).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 启动 AboutActivity
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the system installer with the APK MIME type; NEW_TASK lets the call work from any
     * Context.
     */
    private void openApkInstaller(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores the new request id under the same key that startApkUpdate reads, replacing any
     * earlier id, so the next update attempt checks this download.
     */
    private void downloadApk(Context context, final String apkUrl, String downloadTitle, String appName) {
        long request_id = FileDownloadManager.getInstance(context).enqueueDownload(apkUrl, downloadTitle, "下载完成后点击打开", appName);
        SPUtil.putValue("download_file_request_id", request_id);
        LogUtil.debug("HttpUtil", "apk start download " + request_id);
    }

    /**
     * 更新app
     */
    private void startApkUpdate(final String apkUrl) {
        String appTitle = AppUtil.getAppName();
        String appDesc = "正在下载 " + appTitle;

        // -1 is the default meaning no download has been recorded yet.
        long download_file_request_id = (Long) SPUtil.getValue("download_file_request_id", -1L);
        if (-1 == download_file_request_id) {
            downloadApk(this, apkUrl, appDesc, appTitle);//apk未下载过,下载apk
        } else {//apk 已经下载过
            final FileDownloadManager fileDownloadManager = FileDownloadManager.getInstance(this);
            // Any status other than successful or failed falls to the final branch and is reported
            // as still downloading.
            int downloadStatus = fileDownloadManager.getDownloadStatus(download_file_request_id);
            if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {//apk已下载成功
                Uri uri = fileDownloadManager.getDownloadedFileUri(download_file_request_id);
                if (null == uri) {//找不到下载的文件,重新下载apk
                    downloadApk(this, apkUrl, appDesc, appTitle);
                } else {//下载记录存在
                    // The URI path is used as a file path. If it cannot be parsed, the APK counts
                    // as not newer, and it is removed and downloaded again.
                    PackageInfo apk = getApkPackageInfo(this, uri.getPath());
                    if (isNewerVersion(apk, this)) {//下载的apk比当前app版本新
                        openApkInstaller(this, uri);//打开已经下载好的apk
                    } else {//下载的apk不比当前app版本新
                        // Removing the old record before re-enqueueing keeps an APK no newer than
                        // the installed app from being offered again.
                        fileDownloadManager.getDownloadManager().remove(download_file_request_id);//清除下载的apk
                        downloadApk(this, apkUrl, appDesc, appTitle);
                    }
                }
            } else if (DownloadManager.STATUS_FAILED == downloadStatus) {//下载失败,重新下载
                downloadApk(this, apkUrl, appDesc, appTitle);
            } else {//正在下載中
                ToastUtil.showToast("apk 正在下载,请稍后!");
                LogUtil.debug("HttpUtil", "apk is already downloading");
            }
        }

    }

    /**
     * 判断下载的apk是否跟已经安装的app具有相同包名且版本号更高
     *
     * @param downloadedApk apk解析包信息
     * @param context       上下文
     * @return 如果包名相同且版本号更高则返回true
     */
    private boolean isNewerVersion(PackageInfo downloadedApk, Context context) {
        // A null result from getApkPackageInfo counts as not newer.
        if (null == downloadedApk)
            return false;
        String packageName = context.getPackageName();
        // An APK with a different package name is never treated as an update.
        if (downloadedApk.packageName.equals(packageName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                // This compares manifest versionCode values, not the version names parsed in
                // checkVersionUpdate.
                return (downloadedApk.versionCode > packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // If the running package cannot be found, execution falls through to false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 如果当前app的版本号<=maxForceVersionCode 弹出强制更新对话框
     * 如果当前app的版本号>maxForceVersionCode 弹出可选更新对话框
     */
    private void checkVersionUpdate() {
        if (null == latestVersion) {//未获取到最新版本信息
            ToastUtil.showToast("服务器错误,请稍后再试");
            return;
        }

        // Version names are turned into integers by AppUtil, and all comparisons below use those
        // integers.
        int currentCode = AppUtil.parseVersionCode(currentVersion);
        int latestCode = AppUtil.parseVersionCode(latestVersion.serverVersion);
        if (currentCode == latestCode) {
            ToastUtil.showToast("当前已经是最新版本啦!");
            return;
        }

        int maxForceVersionCode = AppUtil.parseVersionCode(latestVersion.lastForceVersion);
        final String upgradeInfo = latestVersion.upgradeInfo;
        final String apkUrl = latestVersion.updateUrl;
        // With current 5 and latest 7, a maxForce of 5 gives the forced dialog and a maxForce of 4
        // the optional one. If current is above latest, no dialog or toast is shown.
        if (currentCode < latestCode) {
            if (currentCode <= maxForceVersionCode) { //强制更新
                DialogUtil.showUpdateDialog(this, upgradeInfo, new DialogUtil.DialogConfirmInterface() {
                    @Override
                    public void onConfirmed() {
                        startApkUpdate(apkUrl);
                    }
                });
            } else {//不强制更新
                DialogUtil.showUpdateOptionalDialog(this, upgradeInfo, new DialogUtil.DialogConfirmInterface() {
                    @Override
                    public void onConfirmed() {
                        startApkUpdate(apkUrl);
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViews() {
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("关于我们");
        topBar.setTopBarRightIcon(R.mipmap.share);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() {
                // An existing file is deleted so that saveBitmap writes a fresh copy of the
                // bundled image.
                File file = new File(dcimDir, "app_download_qr_code.png");
                if (file.exists())
                    file.delete();
                // The cast assumes the qrcode resource decodes to a BitmapDrawable.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.qrcode);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                BitmapUtil.saveBitmap(bitmap, file);
                // Sharing needs the update URL from the server check, so it is skipped until
                // latestVersion is set. The image is saved either way.
                if (null != latestVersion)
                    new ShareUtil(AboutActivity.this).share(latestVersion.updateUrl, file.getAbsolutePath());
                else
                    ToastUtil.showToast("服务器错误,请稍后再试");
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        //设置各行
        bindItemRow(R.id.rlNewVersion, R.string.new_version_hint, R.string.new_version);
        bindItemRow(R.id.rlHotLine, R.string.hot_line_hint, R.string.hot_line);
        bindItemRow(R.id.rlCustomerServiceQQ, R.string.customer_service_qq_hint, R.string.customer_service_qq);
        bindItemRow(R.id.rlWeChatOfficialAccounts, R.string.we_chat_official_accounts_hint, R.string.we_chat_official_accounts);

        currentVersionView = (TextView) ViewUtil.findView(this, R.id.tvCurrentVersion);
        // This must be set before any click reaches checkVersionUpdate, which parses it.
        currentVersion = AppUtil.getVersionName(this);
        currentVersionView.setText(ValueUtil.getFormattedString(R.string.current_version, currentVersion));

        qrCodeView = (ImageView) ViewUtil.findView(this, R.id.ivQRCode);
        qrCodeView.setOnClickListener(this);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The new-version row and the QR code image both trigger the same update check.
            case R.id.rlNewVersion:
                checkVersionUpdate();
                break;
            case R.id.rlHotLine:
                // 3: 拨打电话权限的请求码
                PermissionUtils.requestPermission(this, 3, new PermissionUtils.PermissionGrant() {
                    @Override
                    public void onGranted(int requestCode) {
                        switch (requestCode) {
                            case 3:
                                String phoneNumber = ValueUtil.getString(R.string.hot_line);
                                AppUtil.callPhone(AboutActivity.this, phoneNumber);
                                break;
                        }
                    }
                });
                break;
            case R.id.ivQRCode:
                checkVersionUpdate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is added to the application's activities list here and removed in
        // onDestroy.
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
        // Runs on every resume, so returning from the installer or a dialog refreshes the version
        // info. The progress shown here is dismissed in the callback whatever the outcome.
        showDefaultProgress();
        HttpService httpService = new HttpService(this);
        httpService.checkUpdate(new HttpUtil.ResponseResultHandler<UpdateAppVersionEntityWrapper>() {
            @Override
            public void onResult(boolean result, UpdateAppVersionEntityWrapper obj) {
                dismissProgress();
                // Only resultCode 1 with non-null data counts as success. Any other reply only
                // changes the row text and leaves latestVersion as it was.
                if (null != obj && obj.resultCode == 1 && null != obj.data) {
                    newVersionView.setText(ValueUtil.getFormattedString(R.string.new_version, obj.data.serverVersion));
                    latestVersion = obj.data;
                } else {
                    newVersionView.setText("获取最新app版本失败");
                    LogUtil.debug("HttpUtil", "获取最新app版本错误:" + (obj == null ? "obj == null " : obj.resultCode));
                }
            }
        });
    }
}
