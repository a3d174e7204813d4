/*
 * Builds a settings screen of clickable rows and routes every row click through one listener. The
 * rows cover password and payment-password resets (both need a bound phone), message reminders,
 * cache clearing, an update check and logout. The update check fetches the server version and
 * compares it segment by segment with the installed versionName. On confirmation it reuses,
 * installs or restarts a download whose request id and URL were saved in SPUtil. A row reacts to
 * clicks only after setupItem has attached the listener. Forced-logout MQTT broadcasts are handled
 * only while the screen is resumed.
 */
package com.calretec.action.ui.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.entity.UpgradeAppVersionResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.FileDownloadManager;
import com.calretec.action.util.CacheManagerUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class SettingActivity extends BaseActivity {
    /**
     * Dispatches by the id of the clicked row; rows get this listener from setupItem, and the
     * logout text gets it from initContent.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.rlResetPassword:

                    // Accounts without a bound phone see the bind-phone dialog instead, because
                    // the reset flow is given the stored phone number.
                    if(!App.Intent_data.userData.isBinding){

                        showBindPhoneDialog();

                    }else{

                        Intent intent = new Intent();
                        intent.setClass(currentActivity, RegisterActivity.class);
                        // RegisterActivity is opened with flag 1003 here and 1004 for the payment
                        // password, along with the user's phone.
                        intent.putExtra("INTENT_FLAG_INTO_REGISTER", 1003);
                        intent.putExtra("LOGIN_PHONE", App.Intent_data.userData.phone);
                        startActivity(intent);
                    }
                    break;

                case R.id.rlResetPayPassword:

                    if(!App.Intent_data.userData.isBinding){

                        showBindPhoneDialog();

                    }else {

                        Intent intent = new Intent();
                        intent.setClass(currentActivity, RegisterActivity.class);
                        intent.putExtra("INTENT_FLAG_INTO_REGISTER", 1004);
                        intent.putExtra("LOGIN_PHONE", App.Intent_data.userData.phone);
                        startActivity(intent);
                    }
                    break;

                case R.id.rlNewMessageReminding:
                    openActivity(SettingNewMessageRemindingActivity.class);
                    break;
                case R.id.rlClearCache:
                    clearCache();
                    break;
                case R.id.rlUpdateAppVersion:

                    checkUpdate();

                    break;
                case R.id.tvLogOff:
                    DialogUtil.showConfirmDialog(currentActivity, "确定要退出登录吗?", new DialogUtil.ConfirmCancelInterface.Null() {
                        @Override
                        public void onConfirm() {
                            // Calls BaseActivity's logout directly, then closes this screen;
                            // cancelling the dialog does nothing.
                            SettingActivity.super.logout();
                            finish();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Shows or hides the row, sets its left label from a string resource and its right text, and
     * attaches clickListener. Calling it again on the same row, as clearCache does, refreshes
     * these values.
     */
    private void setupItem(Activity activity, int rootViewId, int leftResId, String rightText, boolean isShow) {
        RelativeLayout rootView = (RelativeLayout) ViewUtil.findView(activity, rootViewId);
        if (isShow) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
        ((TextView) ViewUtil.findView(rootView, R.id.tvLeft)).setText(leftResId);
        ((TextView) ViewUtil.findView(rootView, R.id.tvRight)).setText(rightText);
        rootView.setOnClickListener(clickListener);
    }

    /**
     * Asks the system to open the APK using the package-archive MIME type; NEW_TASK lets it start
     * from any Context.
     */
    private void installApk(Context context, Uri uri) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    /**
     * Enqueues the download and saves its request id and URL, which downloadOrInstallApk later
     * reads to decide whether that download can be reused.
     */
    private void downloadApk(Context context, String url, String desc, String fileName) {
        long fileDownloadRequestId = FileDownloadManager.getInstance(context)
                .download(url, desc, "下载完成后点击打开", fileName);
        SPUtil.put("download_file_request_id", Long.valueOf(fileDownloadRequestId));
        SPUtil.put("download_file_url", url);
        LogUtil.info("HTTP_TAG", "apk start download " + fileDownloadRequestId);
    }

    /**
     * Returns the installed versionName, or an empty string if the lookup fails; compareVersion
     * reads an empty string as one zero segment.
     */
    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dot-separated versions numerically, segment by segment, padding the shorter one
     * with zeros, and returns -1, 0 or 1. For example, 3.2.10 against 3.2.9 gives 10 > 9, so 1,
     * and 1.2 against 1.2.0 gives 0. A null version has no segments, so it equals 0.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.split("\\.");
        String[] b = v2 == null ? new String[0] : v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionSegment(a[i]) : 0L;
            long y = i < b.length ? versionSegment(b[i]) : 0L;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionSegment(String segment) {
        // Removes every non-digit before parsing, so 2-beta reads as 2 and a segment with no
        // digits reads as 0.
        String digits = segment.replaceAll("\\D", "");
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }

    /**
     * Reuses the last download only if a request id was saved and the offered URL matches the
     * saved one. In that case a failed download is restarted, and a successful one is installed
     * from its URI, or fetched again if no URI is returned. Any other status only shows a
     * still-downloading toast. A new URL, a null URL or no saved id always starts a fresh
     * download.
     */
    private void downloadOrInstallApk(String downloadUrl) {
        String fileName = AppUtil.getApkName();
        String desc = "正在下载 " + fileName;
        // -1 is the default that means no download was saved.
        long fileDownloadRequestId = (long) SPUtil.get("download_file_request_id", Long.valueOf(-1L));
        String lastDownloadUrl = (String) SPUtil.get("download_file_url", "");
        if (fileDownloadRequestId != -1L && downloadUrl != null && downloadUrl.equals(lastDownloadUrl)) {
            FileDownloadManager fileDownloadManager = FileDownloadManager.getInstance(this);
            int status = fileDownloadManager.getStatus(fileDownloadRequestId);
            if (status == DownloadManager.STATUS_FAILED) {
                downloadApk(this, downloadUrl, desc, fileName);
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Uri apkPath = fileDownloadManager.getUri(fileDownloadRequestId);
                if (apkPath != null) {
                    installApk(this, apkPath);
                } else {
                    downloadApk(this, downloadUrl, desc, fileName);
                }
            } else {
                ToastUtil.showToast("apk 正在下载,请稍后!");
                LogUtil.info("HTTP_TAG", "apk 正在下载,请稍后!");
            }
        } else {
            downloadApk(this, downloadUrl, desc, fileName);
        }
    }

    private void clearCache() {
        String cacheSize = CacheManagerUtil.getCacheSize();
        // The size text is compared with "0B" ignoring case. Only a non-empty cache shows the
        // dialog, and confirming clears the cache and redraws the row with the new size.
        if (!"0B".equalsIgnoreCase(cacheSize)) {
            DialogUtil.showConfirmDialog(currentActivity, "确定要清理缓存吗？", new DialogUtil.ConfirmCancelInterface.Null() {
                @Override
                public void onConfirm() {
                    CacheManagerUtil.clearCache();
                    setupItem(currentActivity, R.id.rlClearCache, R.string.setting_clear_cache, CacheManagerUtil.getCacheSize(), true);
                }
            });
        }
    }

    /**
     * Read from the IS_PAY_PASSWORD intent extra, default false; it decides whether the
     * payment-password row and the divider are shown.
     */
    private Boolean isPayPassword;

    /**
     * Shows a loading indicator and requests the server version; both the success and failure
     * paths hide the indicator again.
     */
    private void checkUpdate() {

        showDefaultLoading();

        HttpService.checkAppVersion(new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String responseStr) {
                hideLoading();

                final UpgradeAppVersionResponseEntity upgradeAppVersionResponseEntity = JsonUtil.fromJson(responseStr, UpgradeAppVersionResponseEntity.class);
                // resultCode is compared as text, so this works whatever its type. A missing body,
                // a code other than 1 or missing data are all handled like a failed request.
                if (upgradeAppVersionResponseEntity == null || !"1".equals("" + upgradeAppVersionResponseEntity.resultCode) || upgradeAppVersionResponseEntity.data == null) {
                    onFailure2(responseStr);
                } else {
                    // 当前版本号
                    String versionName = appVersionName();
                    int compareValue = compareVersion(versionName, upgradeAppVersionResponseEntity.data.serverVersion);
                    // An equal or newer local version gets the up-to-date toast. Only an older one
                    // shows the update dialog, whose confirm button passes the server URL to
                    // downloadOrInstallApk.
                    if (compareValue >= 0) {
                        ToastUtil.showToast("您当前已是最新版本!");
                    } else {

                        DialogUtil.showConfirmDialog(currentActivity, "提  示", "有可用的新版本V"
                                        + upgradeAppVersionResponseEntity.data.serverVersion + StringUtil.lineSeparator()
                                        + upgradeAppVersionResponseEntity.data.upgradeInfo,

                                "忽略此版本", "立即更新", new DialogUtil.ConfirmCancelInterface.Null() {
                                    @Override
                                    public void onConfirm() {
                                        downloadOrInstallApk(upgradeAppVersionResponseEntity.data.updateUrl);
                                    }
                                });

                    }
                }
            }

            @Override
            public void onFailure2(String errorInfo) {
                hideLoading();
                ToastUtil.showToast("获取服务器版本失败,请稍后再试");
            }

        });
    }

    private void showBindPhoneDialog(){

        // toString keeps only the text of the parsed HTML, so the underline and colour markup are
        // not part of the label passed to the dialog.
        String tips = Html.fromHtml("<u><font color='#3CADFF'>去绑定手机</font></u>").toString();


        // Only confirming opens BindingPhoneActivity; the cancel handler is empty.
        DialogUtil.showConfirmDialog(currentActivity, "提示", "目前为三方账号登录，需要绑定手机号码后才能重置密码。", "取消", tips, new DialogUtil.ConfirmCancelInterface.Null() {

            @Override
            public void onConfirm() {


                openActivity(BindingPhoneActivity.class);
            }

            @Override
            public void onCancel() {

            }
        });


    }


    private View divider;

    @Override
    protected void initContent(Bundle savedInstanceState) {

       ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar)).setTitle(R.string.setting);

        divider = ViewUtil.findView(currentActivity, R.id.layout_line);
        isPayPassword = getIntent().getBooleanExtra("IS_PAY_PASSWORD", false);


        setupItem(currentActivity, R.id.rlResetPassword, R.string.setting_reset_password, "", true);
        setupItem(currentActivity, R.id.rlResetPayPassword, R.string.setting_reset_pay_password, "", isPayPassword);

        setupItem(currentActivity, R.id.rlNewMessageReminding, R.string.setting_new_message_reminding, "", true);
        // The cache row's right text shows the current cache size, which clearCache later
        // refreshes.
        setupItem(currentActivity, R.id.rlClearCache, R.string.setting_clear_cache, CacheManagerUtil.getCacheSize(), true);

        setupItem(currentActivity, R.id.rlUpdateAppVersion, R.string.setting_update_app_version, "3.2.2", true);

        if (isPayPassword) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.tvLogOff);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }


    /**
     * The receiver's lifetime follows onResume and onPause, so forced-logout dialogs appear only
     * on the visible screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BroadcastUtil.unregisterReceiver(mqttReceiver4);
    }


    @Override
    protected void onResume() {
        super.onResume();
        BroadcastUtil.registerReceiver(mqttReceiver4);
    }

    /**
     * For a type 10001 message read from MqttClientHelper's last response, it shows one confirm
     * dialog guarded by the shared forcedLogoutDialogShown flag. Confirming logs out, clears the
     * flag and sets loginLost.
     */
    private BroadcastReceiver mqttReceiver4 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("MQTT_MESSAGE_ARRIVED".equals(action)) {
                    final MqttResponseEntity mqttResponseEntity = MqttClientHelper.getInstance().lastResponse;
                    LogUtil.debug("HTTP_TAG", "---------------" + mqttResponseEntity.ejcloudMessageMessageType);
                    if (mqttResponseEntity.ejcloudMessageType == 10001) {
                        if (!App.Intent_data.forcedLogoutDialogShown) {
                            DialogUtil.showConfirmDialog(currentActivity, "", mqttResponseEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {
                                @Override
                                public void onConfirm() {
                                    logout();
                                    App.Intent_data.forcedLogoutDialogShown = false;
                                    App.Intent_data.loginLost = true;
                                }
                            });
                            App.Intent_data.forcedLogoutDialogShown = true;
                        }
                    }
                }
            }
        }
    };
}
