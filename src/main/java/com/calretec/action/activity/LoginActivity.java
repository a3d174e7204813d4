/*
 * Signs a user in with a phone number and password, or through QQ, WeChat or Sina, then announces
 * the result on EventBus. Every tap goes through clickListener. A password login is checked by
 * CheckInputUtils, sent by httpService.login, and answered in loginResultHandler. A third-party
 * login hands handler to SSO; handler's cases 32 to 34 read the stored profile, record thirdId and
 * thirdType in SPUtil and call thirdLogin, answered in thirdLoginHandler. Both success paths start
 * a mall login, save the user through loginResult and end in handleLoginSuccess, which posts a
 * sticky LoginEvent.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.calretec.action.DB.Cache;
import com.calretec.action.R;
import com.calretec.action.adapter.UserPwdAdaper;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.Account;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.QQUser;
import com.calretec.action.entity.SinaUser;
import com.calretec.action.entity.User;
import com.calretec.action.entity.WXUser;
import com.calretec.action.json.LoginResponse;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.json.ThridLoginResult;
import com.calretec.action.json.TopicResponseResult;
import com.calretec.action.sso.SSO;
import com.calretec.action.util.ActivityStack;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.CheckInputUtils;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.PermissionUtils;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.VersionUtil;
import com.calretec.action.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the adapter callback so a tap in the saved-account list reloads that list from the
 * "account" preferences.
 */
public class LoginActivity extends Activity implements UserPwdAdaper.UserPwdAdapterClick {
    private EditText accountEdit;
    private EditText passwordEdit;
    private ImageButton dropdownButton;
    private ImageButton seePwdButton;
    private RelativeLayout layoutAccount;
    private CheckBox agreeCheck;
    private TextView treatyText;
    private Button loginButton;
    private TextView forgetPasswordText;
    private TextView registerText;
    private ListView accountList;
    private TextView qqLoginText;
    private TextView wxLoginText;
    private TextView sinaLoginText;
    private ImageButton backButton;
    private LinearLayout lineLayout;

    /**
     * Opens the login screen from any context without closing the caller.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * The context must be a SettingActivity, because it is cast and finished before the login
     * screen starts; any other context makes the cast throw.
     */
    public static void startFromSetting(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        ((SettingActivity) context).finish();
        context.startActivity(intent);
    }

    /**
     * Built in initViews and used only for the password login; third-party requests go through
     * HttpService.getInstance instead.
     */
    private HttpService httpService;
    /**
     * Saved accounts for the list adapter, filled by loadSavedAccounts and capped there at four
     * entries.
     */
    private List<Account> accountHistory = JListKit.newArrayList();
    private UserPwdAdaper userPwdAdapter;
    /**
     * Tracks which of the two input types the password field currently has, so the eye button can
     * toggle it.
     */
    private boolean pwdVisible = false;
    /**
     * Platform-prefixed id such as "qq_" plus the user id, set when a third-party login is sent
     * and later used as the mall login name in thirdLoginHandler.
     */
    private String thirdLoginId;
    private LoginResult loginResult;
    /**
     * Created lazily by showProgress and reused, so there is at most one dialog per activity.
     */
    protected ProgressDialog progressDialog;

    /**
     * Runs on the main thread and turns message codes into actions: 32, 33 and 34 finish a QQ,
     * WeChat or Sina login from the stored profile, and 37 and 38 open registration or password
     * recovery after the permission request succeeds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 32:
                    try {
                        // The QQ profile must already be stored in AppPreferences; if it is
                        // missing, the null dereference is caught below and no request is sent.
                        QQUser qqUser = AppPreferences.getInstance().getObject(QQUser.class);
                        HttpService.getInstance(LoginActivity.this).thirdLogin(qqUser.gender, qqUser.userId, "1",
                                qqUser.userId, qqUser.expiresIn, qqUser.userName, qqUser.token, "3", qqUser.userIcon, "3", thirdLoginHandler);
                        // The QQ user id serves as both the platform id and the union id in the
                        // request, and platform type "3" is also written to thirdType.
                        thirdLoginId = "qq_" + qqUser.userId;
                        SPUtil.put("thirdType", "3");
                        SPUtil.put("thirdId", qqUser.userId + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // WeChat sends openId as the user id but unionId as the union id, and thirdLoginId
                // uses unionId, so the mall login matches on the union id.
                case 33:
                    try {
                        WXUser wxUser = AppPreferences.getInstance().getObject(WXUser.class);
                        HttpService.getInstance(LoginActivity.this).thirdLogin(wxUser.gender, wxUser.openId, "1",
                                wxUser.unionId, wxUser.expiresIn, wxUser.userName, wxUser.token, "3",
                                wxUser.userIcon, "2", thirdLoginHandler);
                        thirdLoginId = "wx_" + wxUser.unionId;
                        SPUtil.put("thirdId", wxUser.unionId + "");
                        SPUtil.put("thirdType", "2");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Unlike the QQ and WeChat branches, this one has no try block, so a missing Sina
                // profile throws on the main thread.
                case 34:
                    SinaUser sinaUser = AppPreferences.getInstance().getObject(SinaUser.class);
                    HttpService.getInstance(LoginActivity.this).thirdLogin(sinaUser.getUserGender(), sinaUser.getUserId(), "1",
                            sinaUser.getUserId(), sinaUser.getExpiresIn(), sinaUser.getUserName(),
                            sinaUser.getToken(), "3", sinaUser.getUserIcon(), "4", thirdLoginHandler);
                    thirdLoginId = "sina_" + sinaUser.getUserId();
                    SPUtil.put("thirdId", sinaUser.getUserId() + "");
                    SPUtil.put("thirdType", "4");
                    break;
                case 37:
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                case 38:
                    Intent intent2 = new Intent(LoginActivity.this, FindPwdActivity.class);
                    startActivityForResult(intent2, 1);
                    // Setting thirdType to "1" when opening password recovery marks the next
                    // session as an own-account login rather than a third-party one.
                    SPUtil.put("thirdType", "1");
                    break;
            }
        }
    };

    /**
     * One listener serves every clickable view and dispatches on the view id; views not listed
     * fall to the default case and do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_btn_seepwd:
                    if (pwdVisible == false) {
                        pwdVisible = true;
                        seePwdButton.setImageResource(R.mipmap.login_visible);
                        // Android input type 144 is plain text with the visible-password
                        // variation, so the characters show; 129 below is text with the password
                        // variation, which masks them.
                        passwordEdit.setInputType(144);
                    } else {
                        pwdVisible = false;
                        seePwdButton.setImageResource(R.mipmap.no_show_pwd);
                        passwordEdit.setInputType(129);
                    }
                    break;
                case R.id.wx_login:
                    // Disabled at once so a second tap cannot start a second WeChat authorization;
                    // it is turned back on if WeChat is missing or in onResume.
                    wxLoginText.setClickable(false);
                    if (LoginResult.isWeixinInstalled(LoginActivity.this)) {
                        SSO.create(LoginActivity.this, handler, wxLoginText).loginWeixin();
                        // The activity closes right after WeChat authorization starts, so the
                        // result is handled only through the handler given to SSO.
                        finish();
                        LogUtil.debug("微信授权");
                    } else {
                        ToastUtil.showToast("您还没有安装微信，请先安装微信客户端");
                        wxLoginText.setClickable(true);
                    }
                    break;
                case R.id.sina_login:
                    // Sina authorization starts without an installed-app check, unlike QQ and
                    // WeChat.
                    SSO.create(LoginActivity.this, handler, sinaLoginText).loginSina();
                    LogUtil.debug("新浪授权");
                    break;
                case R.id.qq_login:
                    if (LoginResult.isQQInstalled(LoginActivity.this)) {
                        SSO.create(LoginActivity.this, handler, qqLoginText).loginQQ();
                        LogUtil.debug("QQ授权");
                    } else {
                        ToastUtil.showToast("您还没有安装QQ，请先安装QQ客户端");
                    }
                    break;
                case R.id.forget_password:
                    // Request code 9 is both the permission request and the only case onGranted
                    // acts on; the screen opens through a handler message instead of being started
                    // here.
                    PermissionUtils.requestPermission(LoginActivity.this, 9, new PermissionUtils.PermissionGrant() {
                        @Override
                        public void onGranted(int requestCode) {
                            switch (requestCode) {
                                case 9:
                                    handler.sendEmptyMessage(38);
                                    break;
                            }
                        }
                    });
                    break;
                case R.id.register_account:
                    PermissionUtils.requestPermission(LoginActivity.this, 9, new PermissionUtils.PermissionGrant() {
                        @Override
                        public void onGranted(int requestCode) {
                            switch (requestCode) {
                                case 9:
                                    handler.sendEmptyMessage(37);
                                    break;
                            }
                        }
                    });
                    break;

                case R.id.btn_back:
                    finish();
                    break;
                // The checkbox only logs its state here; its value is read when the login button
                // is pressed.
                case R.id.isAgree:
                    LogUtil.debug(agreeCheck.isChecked() + "");
                    break;
                case R.id.login_btn_ok:
                    login(v);
                    break;
                case R.id.login_treaty:
                    WebServiceTreatyActivity.start(LoginActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks the network, then reads the trimmed account and password and switches on the code
     * from CheckInputUtils.checkLogin: 0 sends the request, while 1, 2, 6 and 10 each show a
     * message. Any other code does nothing, and no progress dialog is shown.
     */
    private void login(View view) {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast("没有网络");
            return;
        }
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        switch (CheckInputUtils.checkLogin(account, password, agreeCheck)) {
            case 2://密码为空
                ToastUtil.showToast("密码不能为空");
                break;
            case 1://手机号码为空
                ToastUtil.showToast("手机号码不能为空");
                break;
            case 10://没同意协议
                ToastUtil.showToast("请同意宜居云服务协议");
                break;
            case 0:
                showProgress(this.getResources().getString(R.string.login_loading));
                // Falls back to AppUtil.getDefaultTopic when no topic is stored, so the login
                // request always carries a topic.
                String topic = AppPreferences.getInstance().getString("topic");
                if (TextUtils.isEmpty(topic))
                    topic = AppUtil.getDefaultTopic();
                String deviceToken = Cache.getDeviceToken(getApplicationContext());
                String deviceType = "1";
                String plugInAppVer = VersionUtil.getVersionName();
                // Device type "1" and the app version name go with the device token; the reply
                // arrives in loginResultHandler, which closes the progress dialog shown above.
                httpService.login(account, password, deviceToken, topic, deviceType, plugInAppVer, loginResultHandler);
                break;
            case 6://手机号码格式错误
                ToastUtil.showToast("手机号码格式错误");
                break;
        }
    }

    /**
     * Binds every view, sets the layout margins and the numeric input, and creates httpService and
     * loginResult. It must run before restoreSavedAccount or any click, since those use the fields
     * it sets.
     */
    private void initViews() {
        layoutAccount = (RelativeLayout) ViewUtil.findView(this, R.id.layout_account);
        httpService = new HttpService(this);
        // Sets a 140 dp top margin on the account block and a 60 dp bottom margin on the line
        // block, converted to pixels for the screen density.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutAccount.getLayoutParams();
        params.topMargin = DisplayTool.dp2px(this, 140);
        layoutAccount.setLayoutParams(params);
        lineLayout = (LinearLayout) ViewUtil.findView(this, R.id.line);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) lineLayout.getLayoutParams();
        params2.bottomMargin = DisplayTool.dp2px(this, 60);
        lineLayout.setLayoutParams(params2);
        accountEdit = (EditText) ViewUtil.findView(this, R.id.login_et_account);
        passwordEdit = (EditText) ViewUtil.findView(this, R.id.login_et_password);
        dropdownButton = (ImageButton) ViewUtil.findView(this, R.id.login_btn_dropdown);
        // The dropdown stays hidden, so the saved-account list cannot be opened from it.
        dropdownButton.setVisibility(View.GONE);
        seePwdButton = (ImageButton) ViewUtil.findView(this, R.id.login_btn_seepwd);
        agreeCheck = (CheckBox) ViewUtil.findView(this, R.id.isAgree);
        treatyText = (TextView) ViewUtil.findView(this, R.id.login_treaty);
        loginButton = (Button) ViewUtil.findView(this, R.id.login_btn_ok);
        forgetPasswordText = (TextView) ViewUtil.findView(this, R.id.forget_password);
        registerText = (TextView) ViewUtil.findView(this, R.id.register_account);
        accountList = (ListView) ViewUtil.findView(this, R.id.account_list);
        qqLoginText = (TextView) ViewUtil.findView(this, R.id.qq_login);
        wxLoginText = (TextView) ViewUtil.findView(this, R.id.wx_login);
        sinaLoginText = (TextView) ViewUtil.findView(this, R.id.sina_login);
        backButton = (ImageButton) ViewUtil.findView(this, R.id.btn_back);
        bindListeners();
        // LoginResult is tied to this activity and used by both success paths to save the
        // signed-in user.
        loginResult = new LoginResult(this, 0);
        // Input type 2 is the Android number class, so the account field shows a numeric keyboard;
        // setRawInputType gives the password field the same keyboard without changing how it is
        // shown.
        accountEdit.setInputType(2);
        passwordEdit.setRawInputType(2);
    }

    /**
     * Sends the clicks of all thirteen clickable views to clickListener and adds a text watcher to
     * the account field.
     */
    private void bindListeners() {
        accountEdit.setOnClickListener(clickListener);
        passwordEdit.setOnClickListener(clickListener);
        dropdownButton.setOnClickListener(clickListener);
        agreeCheck.setOnClickListener(clickListener);
        treatyText.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        forgetPasswordText.setOnClickListener(clickListener);
        qqLoginText.setOnClickListener(clickListener);
        wxLoginText.setOnClickListener(clickListener);
        sinaLoginText.setOnClickListener(clickListener);
        registerText.setOnClickListener(clickListener);
        seePwdButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing any character hides the saved-account list; clearing the field does not
                // show it again.
                if (s.toString().length() > 0) {
                    accountList.setVisibility(View.GONE);
                }
                LogUtil.debug("afterTextChanged");
            }
        });
    }

    /**
     * Copies every entry of the "account" preferences into accountHistory, with the key as the
     * name and the value as the password. The list is not cleared first; once it holds four
     * entries, the oldest is removed before each add, so it never holds more than four.
     */
    private void loadSavedAccounts() {
        SharedPreferences sharedPreferences = getSharedPreferences("account", Context.MODE_PRIVATE);
        // The cast assumes every value in that preference file is a String.
        HashMap<String, String> map = (HashMap<String, String>) sharedPreferences.getAll();
        Account account;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            account = new Account();
            account.name = entry.getKey();
            account.password = entry.getValue();
            if (accountHistory.size() > 3) {
                accountHistory.remove(0);
            }
            accountHistory.add(account);
        }
        // Tells the list adapter that accountHistory changed so the rows are redrawn.
        userPwdAdapter.notifyDataSetChanged();
    }

    @Override
    public void userPwdAdapterClick(View v) {
        loadSavedAccounts();
    }

    /**
     * Registers the activity with the application's list and starts ShareSDK before initViews,
     * then fills the fields from saved credentials.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
        setContentView(R.layout.activity_login);
        ShareSDK.initSDK(LoginActivity.this, "YOUR_SHARESDK_APPKEY");
        ShareSDK.isDebug();
        initViews();
        restoreSavedAccount();
    }

    /**
     * Fills both fields only when both an account and a password were saved; if either is empty,
     * both fields stay blank.
     */
    private void restoreSavedAccount() {  //恢复保存的账号信息
        String accountStr = AppPreferences.getInstance().getString("accountStr");
        String passwordStr = AppPreferences.getInstance().getString("passwordStr");
        if (!TextUtils.isEmpty(accountStr) && !TextUtils.isEmpty(passwordStr)) {
            accountEdit.setText(accountStr);
            passwordEdit.setText(passwordStr);
        }
    }

    /**
     * Closes the dialog and stops ShareSDK, then drops pending handler messages so none runs after
     * the activity is gone, and removes the activity from both activity lists.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) dismissProgress();
        ShareSDK.stopSDK(this);
        handler.removeCallbacksAndMessages(null);
        ((EJYApplication) getApplication()).activities.remove(this);
        ActivityStack.getInstance().remove(this);
        LogUtil.debug("销毁");
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.debug("暂停");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the WeChat button clickable again when the user returns, undoing the lock set when
        // its authorization started.
        if (wxLoginText.isEnabled()) {
            wxLoginText.setClickable(true);
        }
        LogUtil.debug("重启");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.debug("停止");
    }

    /**
     * Handles the password-login reply. A null reply means failure; otherwise the numeric status
     * picks the branch. Status 1 signs in, three error codes show their own messages, and any
     * other status is dropped without a message.
     */
    HttpUtil.ResponseResultHandler<LoginResponse> loginResultHandler = new HttpUtil.ResponseResultHandler<LoginResponse>() {
        @Override
        public void onResult(boolean success, LoginResponse response) {
            // The dialog is closed first, so it does not stay on screen whatever the reply is.
            dismissProgress();
            if (response == null) {
                ToastUtil.showToast("登录失败,请稍后再试");
            } else {
                // The status string must be numeric, since Integer.parseInt throws on anything
                // else.
                int loginStatues = Integer.parseInt(response.getStatus());
                switch (loginStatues) {
                    case 1:
                        EJYApplication.getInstance().isThirdLogin = false;
                        User userInfo = response.getUser();
                        // The fields are read again untrimmed, so the saved and mall-login
                        // credentials may differ from the trimmed ones that were sent.
                        final String account = accountEdit.getText().toString();
                        final String password = passwordEdit.getText().toString();
                        LogUtil.info("HttpUtil", "------商城宜居云账号登录开始");
                        // The mall login runs alongside and its reply is only logged, so a mall
                        // failure does not stop the app login.
                        new HttpService(LoginActivity.this).mallLogin(account, password, new HttpUtil.ResponseResultHandler<ResponseResult>() {
                            @Override
                            public void onResult(boolean success, ResponseResult data) {
                                LogUtil.info("HttpUtil", "------商城宜居云账号登录结束");
                            }
                        });
                        // The user is saved before handleLoginSuccess, which reads the member id
                        // and user id back from the application.
                        loginResult.saveLoginInfo(userInfo, account, password);
                        handleLoginSuccess();
                        finish();
                        // The home screen opens only when the login was reached from the cloud
                        // flow; otherwise the closed screen returns to the caller.
                        if (EJYApplication.Intent_data.fromCloud) {
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 20009://用户名或密码错误
                        ToastUtil.showToast("用户名或密码错误");
                        break;
                    case 20001://用户存在
                        ToastUtil.showToast("用户已经存在");
                        break;
                    case 20002://用户不存在
                        ToastUtil.showToast("用户不存在");
                        break;
                }
            }
        }
    };

    /**
     * Safe to call when no dialog was ever created or it is already hidden.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts a sticky event, so a subscriber that registers later still gets the latest login
     * status.
     */
    public void postLoginEvent(int status) {
        Events.LoginEvent loginEvent = new Events.LoginEvent();
        loginEvent.setStatus(status);
        EventBus.getDefault().postSticky(loginEvent);
        LogUtil.debug("登录成功,finish LoginActivity");
    }

    /**
     * Creates the dialog on first use, then only updates its message if it is already showing.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) createProgressDialog();
        if (progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        } else {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * Requests the topic channel for the user and posts LoginEvent status 0 whether or not data
     * comes back; the reply only affects the log.
     */
    public void fetchTopicChannel(String userID, String token, String topic) {
        HttpService.getInstance(getApplicationContext()).getTopicChannel(userID, token, topic, new HttpUtil.ResponseResultHandler<TopicResponseResult>() {
            @Override
            public void onResult(boolean success, TopicResponseResult data) {
                if (data == null) {
                    postLoginEvent(0);
                } else {
                    LogUtil.debug("--------------->获取chennelId成功");
                    postLoginEvent(0);
                }
            }
        });
    }

    /**
     * Centers the dialog and sets dim amount 0, so the dim flag adds no shade; outside touches do
     * not cancel it, though the back key is not blocked here.
     */
    protected void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams wl = progressDialog.getWindow().getAttributes();
        wl.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(wl);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Ends a login by posting status 0, either directly or after the topic-channel request.
     */
    public void handleLoginSuccess() {
        String memId = EJYApplication.getInstance().getMemberId();
        // With no member id, the channel request is skipped and the event is posted at once.
        if (!TextUtils.isEmpty(memId)) {
            AppUtil.getDefaultTopic();
            String userID = EJYApplication.getInstance().getLoginUserId();
            // The member id is sent as the token argument of the topic-channel request.
            String topicChannel = EJYApplication.getInstance().getMemberId();
            String topic = AppPreferences.getInstance().getString("topic");
            fetchTopicChannel(userID, topicChannel, topic);
        } else {
            LogUtil.debug("不存在时，处理");
            postLoginEvent(0);
        }
    }

    /**
     * Handles the third-party login reply. Status 1 marks the session as third-party, starts the
     * mall login with thirdLoginId and an empty password, saves the user with empty credentials
     * and finishes the login; a null reply or any other status shows the failure message.
     */
    public HttpUtil.ResponseResultHandler<ThridLoginResult> thirdLoginHandler = new HttpUtil.ResponseResultHandler<ThridLoginResult>() {
        @Override
        public void onResult(boolean success, ThridLoginResult data) {
            LogUtil.info("LoginActivity", "第三方登录返回的结果：" + data);
            if (data == null) {
                ToastUtil.showToast("授权失败,请稍后再试");
            } else {
                // As in the password path, the status must parse as an integer.
                int thirdLoginStatus = Integer.parseInt(data.getStatus());
                if (thirdLoginStatus == 1) {
                    EJYApplication.getInstance().isThirdLogin = true;
                    LogUtil.info("HttpUtil", "------商城第三方登录开始");
                    new HttpService(LoginActivity.this).mallLogin(thirdLoginId, "", new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean success, ResponseResult data) {
                            LogUtil.info("HttpUtil", "------商城第三方登录结束");
                        }
                    });
                    User userInfo = data.getUser();
                    loginResult.saveLoginInfo(userInfo, "", "");
                    // A user without a bound phone is sent to the binding screen, and
                    // handleLoginSuccess still runs right after.
                    if (!userInfo.phoneBound) {//未绑定手机时去绑定
                        BindingPhoneActivity.start(LoginActivity.this, "0");
                    }
                    handleLoginSuccess();
                } else {
                    ToastUtil.showToast("授权失败,请稍后再试");
                }
            }
        }
    };
}
