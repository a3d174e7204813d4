/*
 * Shows the settings screen, with rows for message reminders, cache clearing and login or logout.
 * onResume recomputes the cache size on a pool thread, which posts message 17 to uiHandler to
 * update the label, and it sets the last row's text from the current login state. Logging out
 * sends the stored "token" through HttpService.logout. logoutHandler maps the server's result code
 * to a toast and, for several codes, clears login info and opens the login screen. Codes 1 and
 * 20010 go through forceLogout instead, which posts an ExitLogoutSynEvent on EventBus before
 * leaving.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.Events;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.CacheManagerUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ThreadPoolUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView cacheSizeText;

    /**
     * Static entry point that starts this screen from the given context.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle(R.string.setting_title);
        ViewUtil.findView(this, R.id.rlMessageReminding).setOnClickListener(this);
        ViewUtil.findView(this, R.id.llClearCache).setOnClickListener(this);
        ViewUtil.findView(this, R.id.tvLogout).setOnClickListener(this);
        cacheSizeText = (TextView) ViewUtil.findView(this, R.id.tvCache);
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlMessageReminding:
                MessageRemindSettingActivity.start(SettingActivity.this);
                break;
            case R.id.llClearCache:
                // The dialog is skipped only when the label reads exactly "0.0Byte". Any other
                // text opens the confirm dialog, including the "calculating" placeholder while the
                // size is still being computed.
                if (!"0.0Byte".equals(cacheSizeText.getText())) {
                    DialogUtil.showClearCacheDialog(this, new DialogUtil.DialogConfirmInterface() {
                        @Override
                        public void onConfirmed() {
                            if (CacheManagerUtil.clearCache()) {
                                ToastUtil.showToast("缓存清理成功");
                                // Recomputes the label after a successful clear, so it shows the
                                // new size without waiting for the next onResume.
                                loadCacheSize();
                            } else {
                                ToastUtil.showToast("缓存清理失败");
                            }
                        }
                    });
                }
                break;
            case R.id.tvLogout:
                // The same row does two jobs. When logged in it asks for confirmation and then
                // calls the server. When logged out it opens the login screen, which matches the
                // text onResume sets.
                if (LoginResult.getInstance(this).isLoggedIn()) {
                    DialogUtil.showLogoutDialog(this, new DialogUtil.DialogConfirmInterface() {
                        @Override
                        public void onConfirmed() {
                            logout();
                        }
                    });
                } else {
                    LoginActivity.start(this);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (((EJYApplication) getApplication()).activities).add(this);
        // This second LoginResult is built with argument 0 and is separate from the
        // LoginResult.getInstance object used for the login checks. Different logout branches
        // clear one of them or both.
        loginResult2 = new LoginResult(SettingActivity.this,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        (((EJYApplication) getApplication()).activities).remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This placeholder stays until the pool thread posts the computed size.
        cacheSizeText.setText("正在计算...");
        loadCacheSize();
        if (LoginResult.getInstance(this).isLoggedIn()) {
            ((TextView) ViewUtil.findView(this, R.id.tvLogout)).setText("退出登录");
        } else {
            ((TextView) ViewUtil.findView(this, R.id.tvLogout)).setText("登录");
        }
    }

    private void loadCacheSize() {
        // getCacheSize runs off the main thread. Its string result travels back as msg.obj in a
        // message whose what is 17.
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                String cacheSize = CacheManagerUtil.getCacheSize();
                LogUtil.debug("cacheSize" + cacheSize);
                Message.obtain(uiHandler, 17, cacheSize).sendToTarget();
            }
        });
    }
    private Handler uiHandler = new BaseHandler(this) {
        @Override
        public void processMessage(Message msg, int action) {
            switch (action) {
                // Matches the code 17 that loadCacheSize sends, and runs on the handler's thread,
                // where the TextView may be touched.
                case 17:
                    cacheSizeText.setText(msg.obj.toString());
                    break;
            }
        }
    };

    private LoginResult loginResult2;
    private void logout() {
        // The progress dialog opened here is dismissed first thing in logoutHandler, whatever the
        // outcome.
        showProgress("正在退出。。。。");
        // The session token is read from AppPreferences under "token", and the server's answer
        // arrives in logoutHandler.
        new HttpService(this).logout(AppPreferences.getInstance().getString("token"), logoutHandler);
    }
    private HttpUtil.ResponseResultHandler<ResponseResult> logoutHandler = new HttpUtil.ResponseResultHandler<ResponseResult>() {
        @Override
        public void onResult(boolean success, ResponseResult result) {
                dismissProgress();
                // A null result only shows a toast. Login info is left untouched, so the screen
                // still treats the user as logged in.
                if (result == null) {
                    ToastUtil.showToast("" + "注销失败,请稍后再试");
                    return;
                } else {

                    // The result code arrives as a string. A non-numeric value makes parseInt
                    // throw NumberFormatException.
                    switch (Integer.parseInt(result.getResultCode())) {
                        case 0: {
                            ToastUtil.showToast("" + "未知错误");
                            loginResult2.clearLoginInfo();
                            // Codes 0, 20001, 20002 and 20006 follow the same steps. They clear
                            // loginResult2, set distributionDone to true and open the login
                            // screen, and this screen stays in the back stack.
                            EJYApplication.Intent_data.distributionDone=true;
                            LoginActivity.start(SettingActivity.this);
                            break;
                        }
                        case 1:
                            forceLogout();
                            break;
                        case 20001:
                            ToastUtil.showToast("" + "用户已经存在");
                            loginResult2.clearLoginInfo();
                            EJYApplication.Intent_data.distributionDone=true;
                            LoginActivity.start(SettingActivity.this);
                            break;
                        case 20002:
                            ToastUtil.showToast("" + "用户不存在");
                            loginResult2.clearLoginInfo();
                            EJYApplication.Intent_data.distributionDone=true;
                            LoginActivity.start(SettingActivity.this);
                            break;
                        case 20003:
                            ToastUtil.showToast("" + "请求地址不存在!");
                            break;
                        // 20004 clears both the singleton login info and loginResult2 but stays on
                        // this screen. 20005 clears only the singleton.
                        case 20004:
                            ToastUtil.showToast("" + "账户被禁用!");
                            LoginResult.getInstance(SettingActivity.this).clearLoginInfo();
                            loginResult2.clearLoginInfo();
                            break;
                        case 20005:
                            ToastUtil.showToast("" + "账户异常");
                            LoginResult.getInstance(SettingActivity.this).clearLoginInfo();
                            break;
                        case 20006:
                            ToastUtil.showToast("" + "会话过期");
                            loginResult2.clearLoginInfo();
                            EJYApplication.Intent_data.distributionDone=true;
                            LoginActivity.start(SettingActivity.this);
                            break;
                        case 20010:
                            forceLogout();
                            break;
                        default:
                            ToastUtil.showToast("" + "系统错误");
                            LogUtil.error("系统错误");
                            break;
                    }
                }
        }
    };
    /**
     * Acts only while loggedIn is true and clears that flag first, so a repeated call does
     * nothing. When no login user is set, only the flag changes.
     */
    private void forceLogout() {
        if (EJYApplication.getInstance().loggedIn) {
            EJYApplication.getInstance().loggedIn = false;
            if (EJYApplication.getInstance().getLoginUser() != null) {
                loginResult2.clearLoginInfo();
                Events.ExitLogoutSynEvent event3 = new Events.ExitLogoutSynEvent();
                event3.setState(1);
                // State 1 is posted so subscribers elsewhere can react to the logout.
                EventBus.getDefault().post(event3);
                // This screen finishes before the login screen is started from here, so returning
                // from login does not come back to settings.
                finish();
                EJYApplication.Intent_data.distributionDone=true;
                LoginActivity.startFromSetting(this);
                // The stored device serial number is reset to an empty string after the login
                // screen is launched.
                EJYApplication.Intent_data.deviceSn= "";
            }
        }
    }
}
