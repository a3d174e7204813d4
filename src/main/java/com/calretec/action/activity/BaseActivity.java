/*
 * Abstract base screen whose subclasses supply a layout id, view setup and a first-resume step.
 * onCreate registers the activity in ActivityStack, inflates the layout, runs initViews and sets a
 * flag so that onResume calls onFirstResume once. Each instance subscribes to sticky EventBus push
 * events on the main thread. A message of type 10001 shows a confirm dialog, and confirming it
 * calls the server logout; the result code then decides the toast and whether login data is
 * cleared and LoginActivity opened. The class also keeps a lazily built progress dialog and reacts
 * to granted permission requests.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.Events;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.ActivityStack;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.PermissionUtils;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.ui.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Built in onCreate from this activity and 0, so it is null before onCreate; the logout
     * callback uses it to clear stored login data.
     */
    private LoginResult loginResult;

    /**
     * Armed at the end of onCreate and cleared by the first onResume, so a later resume of the
     * same instance, for example returning from another screen, does not run onFirstResume again.
     */
    protected boolean pendingInit = false;
    /**
     * Filled only when permission request code 2 is granted; it stays null otherwise.
     */
    protected String deviceId;
    /**
     * Shared callback that subclasses can pass to HttpUtil requests; it forwards each result to
     * onResponse, so a subclass overrides one method instead of building its own handler.
     */
    public HttpUtil.ResponseResultHandler<ResponseResult> responseHandler = new HttpUtil.ResponseResultHandler<ResponseResult>() {
        public void onResult(boolean success, ResponseResult result) {
            onResponse(success, result);
        }
    };

    protected ProgressDialog progressDialog;




    /**
     * Each call resets the configuration to defaults and applies it before returning, so system
     * settings such as font scale are replaced by their default values for every resource this
     * activity reads.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    protected void onPostCreate() {
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void onFirstResume();

    /**
     * Default is a no-op; it receives each result delivered through responseHandler.
     */
    public void onResponse(boolean success, ResponseResult result) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so the stack holds this activity for its whole
        // lifetime.
        ActivityStack.getInstance().addActivity(this);
        setContentView(getLayoutId());
        initViews();
        // Set after initViews, so onFirstResume always sees views that are already initialised.
        pendingInit = true;
        loginResult = new LoginResult(this, 0);
        LogUtil.debug("REPEAT_TAG", "----current activity  = " + getClass().getSimpleName());
        // Registration enables the @Subscribe methods; because they are sticky, a push posted
        // before this activity existed is delivered as soon as it registers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so it does not stay attached to a window
        // that is being destroyed.
        dismissProgress();
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, so a request counts as granted when its first
        // permission was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGrant.onGranted(requestCode);
        }
    }

    /**
     * Request codes 0 to 8 each have a case; any other code is ignored.
     */
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onGranted(int requestCode) {
            switch (requestCode) {

                case 0:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_RECORD_AUDIO", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_GET_ACCOUNTS", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // If the returned id is null or empty, the TextUtils check leaves the
                    // application access token unchanged.
                    deviceId = tm.getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        EJYApplication.getInstance().accessToken = deviceId;
                    }
                    break;
                case 3:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_CALL_PHONE", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_CAMERA", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_ACCESS_FINE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_READ_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(BaseActivity.this, "Result Permission Grant CODE_WRITE_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingInit) {
            pendingInit = false;
            onFirstResume();
        }
    }

    /**
     * A type 20010 entity is dropped here, and every other type goes to handleJPushEntity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void jpushMessage(Events.JPushMessage.JPushMessageEntity jpushMessage) {
        LogUtil.debug("mqtt", jpushMessage.toString());
        switch (jpushMessage.ejcloudMessageType) {
            case 20010:
                break;
            default:
                handleJPushEntity(jpushMessage);
                break;

        }
    }

    /**
     * Unwraps the outer event and feeds its data to the entity overload, so both event shapes pass
     * through the same type filter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void jpushMessage(Events.JPushMessage jpushMessage) {
        LogUtil.debug("JPush", "极光推送的消息: " + jpushMessage.data.ejcloudMessageMessage);
        jpushMessage(jpushMessage.data);
    }

    /**
     * Sends the stored "token" preference to the server logout. The callback first hides the
     * progress dialog and removes all sticky events, so a message is not replayed to the next
     * registered activity. It then reacts to the result code.
     */
    private void logout(final Events.JPushMessage.JPushMessageEntity jpushMessage) {
        LogUtil.debug("mqtt", jpushMessage.toString());
        HttpService.getInstance(BaseActivity.this).logout(AppPreferences.getInstance().getString("token"), new HttpUtil.ResponseResultHandler<ResponseResult>() {
            @Override
            public void onResult(boolean success, ResponseResult result) {
                dismissProgress();
                EventBus.getDefault().removeAllStickyEvents();
                if (result == null) {
                    ToastUtil.showToast("注销失败,请稍后再试");
                } else {
                    // The code arrives as a string and is parsed to an int; a non-numeric code
                    // makes parseInt throw NumberFormatException.
                    switch (Integer.parseInt(result.getResultCode())) {
                        case 0:
                            ToastUtil.showToast("未知错误");
                            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            break;
                        case 1:
                            // Runs only while the app still counts as logged in and holds a user.
                            // It marks the app as logged out, clears login data, posts
                            // ExitLogoutSynEvent with state 1, finishes this screen and opens
                            // login; in any other state this case does nothing.
                            if (EJYApplication.getInstance().isLoggedIn()) {
                                EJYApplication.getInstance().loggedIn = false;
                                if (EJYApplication.getInstance().getLoginUser() != null) {
                                    loginResult.clearLoginInfo();
                                    Events.ExitLogoutSynEvent exitLogoutSynEvent = new Events.ExitLogoutSynEvent();
                                    exitLogoutSynEvent.setState(1);
                                    EventBus.getDefault().post(exitLogoutSynEvent);
                                    finish();
                                    ToastUtil.showToast("用户未登录或在别处已登录");
                                    startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                                }
                            }
                            break;
                        case 20001:
                            ToastUtil.showToast("用户已经存在");
                            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            break;
                        case 20002:
                            ToastUtil.showToast("用户不存在");
                            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            break;
                        case 20003:
                            ToastUtil.showToast("请求地址不存在!");
                            break;
                        case 20004:
                            ToastUtil.showToast("账户被禁用!");
                            break;
                        case 20005:
                            ToastUtil.showToast("账户异常");
                            break;
                        case 20006:
                            ToastUtil.showToast("会话过期");
                            loginResult.clearLoginInfo();
                            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            break;
                        // Same as the session-expired case, but without a toast.
                        case 20010:
                            loginResult.clearLoginInfo();
                            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            break;
                        default:
                            ToastUtil.showToast("系统错误");
                            break;

                    }
                }
            }
        });
    }

    /**
     * For type 10001, logout runs only after the user confirms the dialog. Sticky events are
     * removed at once in both branches, so another activity that registers later does not receive
     * the same message.
     */
    private void handleJPushEntity(final Events.JPushMessage.JPushMessageEntity mqttPacket) {
        LogUtil.debug("mqtt", mqttPacket.toString());
        switch (mqttPacket.ejcloudMessageType) {
            case 10001:
                DialogUtil.showOnlyConfirmDialog(this, "提示", mqttPacket.ejcloudMessageMessage, new DialogUtil.DialogConfirmInterface() {
                    @Override
                    public void onConfirmed() {
                        logout(mqttPacket);
                    }
                });
                EventBus.getDefault().removeAllStickyEvents();
                break;
            default:
                dismissProgress();
                EventBus.getDefault().removeAllStickyEvents();
                break;
        }


    }


    /**
     * Shows the dialog with an empty message.
     */
    public void showDefaultProgress() {
        showProgress("");
    }

    /**
     * The dialog is created on the first call. If it is already visible only its message changes,
     * so repeated calls never stack dialogs.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {
            createProgressDialog();
        }
        if (progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        } else {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void createProgressDialog() {
        progressDialog = new ProgressDialog(BaseActivity.this);
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        // The window is flagged to dim the background but with an amount of 0, so the screen
        // behind stays undimmed; touches outside the dialog do not cancel it.
        lp.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(lp);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progressDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Collects the base activity class names of at most 10 running tasks, plus a trailing empty
     * entry, into a local list.
     */
    public void logRunningTasks(String name) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(10);

        List<String> activityList = new ArrayList();

        if (list != null) {
            for (ActivityManager.RunningTaskInfo aList : list) {
                activityList.add(aList.baseActivity.getClassName());
            }
            activityList.add("");
        }

    }

}
