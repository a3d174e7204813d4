/*
 * Signs the user in either with a typed phone number and password or through one of three
 * third-party sign-in flows, then stores the session and leaves. Manual login builds its request
 * in login(). Third-party results arrive as messages on loginHandler, which turns the returned
 * JSON into a request map. Both paths send their map over HTTP and meet in handleLoginResponse,
 * which calls onLoginSuccess or reports failure. account holds the identifier used for the shop
 * login and is set before each request is sent. Saved username and password pairs feed the
 * username dropdown.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.LoginResponseEntity;
import com.calretec.action.entity.thirdlogin.QQLoginResponseEntity;
import com.calretec.action.entity.thirdlogin.SinaWeiBoLoginResponseEntity;
import com.calretec.action.entity.thirdlogin.ThirdLoginRequestEntity;
import com.calretec.action.entity.thirdlogin.WeiXinLoginResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.InputView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.SystemUtil;
import com.calretec.action.util.ThirdLoginHelper;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpRequestBaseMap;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LoginActivity extends BaseActivity {

    /**
     * Convenience launcher that builds an explicit intent for this activity from the given
     * context.
     */
    public static void start(android.content.Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    InputView userNameInput, passwordInput;
    /**
     * Set to the typed username in login() or to a provider-prefixed third-party id in
     * loginHandler, and read later by onLoginSuccess for the shop login.
     */
    String account = "";
    /**
     * Receives the outcome of the third-party sign-in helper: msg.what selects the provider and
     * msg.obj carries its JSON response.
     */
    private Handler loginHandler = new BaseHandler(LoginActivity.this) {
        @Override
        public void processMessage(Message msg, int msgFlag) {
            // Values -1 and 999 are skipped entirely. Only codes 1, 4 and 7 have a parsing case,
            // and each builds a ThirdLoginRequestEntity and a provider-prefixed account.
            if (msg.what != -1 && msg.what != 999) {
                LogUtil.debug("HTTP_TAG", "handler收到的json-----------------\n" + msg.obj);
                ThirdLoginRequestEntity entity = null;
                switch (msg.what) {
                    case 1:
                        entity = JsonUtil.fromJson((String) msg.obj,
                                SinaWeiBoLoginResponseEntity.class).parse2RequestEntity();
                        // Example: a thirdId of 12345 gives the account "sina_12345".
                        account = "sina_" + entity.thirdId;
                        break;
                    case 4:
                        entity = JsonUtil.fromJson((String) msg.obj, WeiXinLoginResponseEntity.class).toRequestEntity();
                        account = "wx_" + entity.thirdId;
                        break;
                    case 7:
                        entity = JsonUtil.fromJson((String) msg.obj, QQLoginResponseEntity.class).toRequestEntity();
                        account = "qq_" + entity.thirdId;
                        LogUtil.debug("HTTP_TAG", "-----------------unionId = " + entity.unionId);
                        break;
                }

                // Persists the provider identifiers. Each value is concatenated with an empty
                // string, so a null field is stored as the text "null".
                SPUtil.put("thirdType", (Object) (entity.thirdType + ""));
                SPUtil.put("openId", (Object) (entity.openId + ""));
                SPUtil.put("thirdId", (Object) (entity.thirdId + ""));
                // When the provider gave no unionId, thirdId is stored under the unionId key
                // instead, so that key is always written.
                if (StringUtil.isEmpty((CharSequence) entity.unionId)) {
                    SPUtil.put("unionId", (Object) (entity.thirdId + ""));
                } else {
                    SPUtil.put("unionId", (Object) (entity.unionId + ""));
                }
                LogUtil.debug("HTTP_TAG", "-----------------ThirdLoginRequestEntity\n" + entity.toString());

                final LinkedHashMap<String, String> params = entity.toParamMap();
                LogUtil.debug("HTTP_TAG", "-----------------ThirdLoginRequestMap\n" + params.toString());

                // Adds the app version and device details to the provider's parameters, the same
                // fields the manual login request carries.
                params.put("version", "3.2.2");
                params.put("phoneSystemVersion", SystemUtil.getSystemVersion());
                params.put("phoneModel", SystemUtil.getDeviceModel());

                showLoading("登录中...");
                // Passes true so success and failure are logged and handled as a third-party
                // login; params is final so the callback can hand it on to be saved for
                // auto-login.
                HttpService.sendParams(params, new HttpUtil.ResponseCallBack.Null() {
                    @Override
                    public void onSuccess(String responseJson) {
                        handleLoginResponse(true, responseJson, params);
                    }

                    @Override
                    public void onFailure2(String data) {
                        onLoginFailure(true, data);
                    }
                });
            }
        }
    };
    /**
     * Register and forgot-password open the same activity, told apart by the extra value 1001 or
     * 1002. The three third-party buttons give loginHandler to the helper, which reports back
     * through it.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.tvRegister:
                    intent.setClass(currentActivity, RegisterActivity.class);
                    intent.putExtra("INTENT_FLAG_INTO_REGISTER", 1001);
                    startActivity(intent);
                    break;
                case R.id.ejyLogin:
                    login();
                    break;
                case R.id.tvAgreement:
                    openActivity(AgreementActivity.class);
                    break;
                case R.id.tvForgotPassword:
                    intent.setClass(currentActivity, RegisterActivity.class);
                    intent.putExtra("INTENT_FLAG_INTO_REGISTER", 1002);
                    startActivity(intent);
                    break;
                case R.id.weiXinLogin:
                    ThirdLoginHelper.getInstance().loginWithWechat(loginHandler);
                    break;
                case R.id.qqLogin:
                    ThirdLoginHelper.getInstance().loginWithQq(loginHandler);
                    break;
                case R.id.sinaWeiBoLogin:
                    ThirdLoginHelper.getInstance().loginWithWeibo(loginHandler);
                    break;
            }
        }
    };

    /**
     * Called from onNewIntent. When the incoming intent carries a non-empty registered username,
     * both inputs are filled from the username and password extras, so the user can sign in at
     * once. A null intent or an empty username leaves the fields unchanged.
     */
    private void handleRegisterResult(Intent data) {
        if (null != data) {
            if (StringUtil.isNotEmpty(data.getStringExtra("REGISTER_TO_LOGIN_USERNAME"))) {
                LogUtil.debug("HTTP_TAG", "register ----------" + StringUtil.formatPair("username", data.getStringExtra("REGISTER_TO_LOGIN_USERNAME")));

                userNameInput.setEditText(data.getStringExtra("REGISTER_TO_LOGIN_USERNAME"));
                passwordInput.setEditText(data.getStringExtra("REGISTER_TO_LOGIN_PASSWORD"));
            }
        }
    }

    /**
     * Completes a login whose response reported success. It stores the user data, id and token in
     * App.Intent_data and persists the credentials and request map. It then starts the shop login,
     * connects MQTT, binds the channel id and finishes this activity.
     */
    private void onLoginSuccess(LinkedHashMap<String, String> requestMap, LoginResponseEntity entity, boolean isThirdLogin) {
        LogUtil.debug("HTTP_TAG", "手动登录--------登录成功----" + (isThirdLogin ? "第三方登录" : "星海登录"));

        App.Intent_data.userData = entity.data;
        App.Intent_data.userId = App.Intent_data.userData.uid;
        App.Intent_data.token = entity.data.token;

        // An unbound phone opens the binding screen, but the rest of this method still runs and
        // this activity still finishes.
        if (!entity.data.isBinding) {//未绑定手机
            BindingPhoneActivity.launch(LoginActivity.this, "0");
        }

        // Only manual logins add the typed username and password to the saved-account map;
        // setupSavedAccounts then rebuilds the dropdown from that map.
        if (!isThirdLogin) {
            SPUtil.putToMap("HAS_LOGON_IN_MAP", userNameInput.getTextString(), passwordInput.getTextString());
        }
        setupSavedAccounts();

        // Saves the request map that succeeded, with a flag telling which path produced it, in
        // place of any earlier map under the auto-login key.
        SPUtil.put("AUTO_LOGIN_IS_THIRD_LOGIN", isThirdLogin);
        SPUtil.remove("AUTO_LOGIN_HTTP_REQUEST_MAP");
        SPUtil.putMap("AUTO_LOGIN_HTTP_REQUEST_MAP", requestMap);

        // For a third-party login the shop username is the prefixed account, such as qq_ followed
        // by the id, with an empty password. For a manual login it is the typed username and
        // password.
        SPUtil.putToMap("SHOP_AUTO_LOGIN_HTTP_REQUEST_MAP", "username", isThirdLogin ? account : userNameInput.getTextString());
        SPUtil.putToMap("SHOP_AUTO_LOGIN_HTTP_REQUEST_MAP", "password", isThirdLogin ? "" : passwordInput.getTextString());
        HttpService.shopLogin(account, isThirdLogin ? "" : passwordInput.getTextString());

        App.Intent_data.shopLoginUserName = StringUtil.buildShopUserName(entity.data.phone, account);
        MqttClientHelper.getInstance().connect(App.Intent_data.userId, App.Intent_data.topic);
        App.getInstance().bindChannel(App.Intent_data.channelId);

        // When backToMain is set, MainActivity is opened and the flag cleared, so a later exit
        // from this screen does not open it again.
        if (App.Intent_data.backToMain) {
            openActivity(MainActivity.class);
            App.Intent_data.backToMain = false;
        }
        finish();
    }


    /**
     * Handles network failures and responses that parsed but failed isSuccess: it hides the
     * loading dialog, logs the data and shows a generic network error toast.
     */
    private void onLoginFailure(boolean isThirdLogin, String data) {
        hideLoading();
        LogUtil.error("HTTP_TAG", "手动登录----" + (isThirdLogin ? "第三方" : "星海") + "登录失败 \n" + data);
        ToastUtil.showToast("网络错误");
    }

    /**
     * Decides the outcome from resultCode first. "1" with a parsed, successful entity goes to
     * onLoginSuccess, and "1" otherwise goes to onLoginFailure. Any other code shows a toast with
     * the response's data field appended.
     */
    private void handleLoginResponse(boolean isThirdLogin, String responseJson, LinkedHashMap<String, String> requestMap) {
        // Runs before any branch, so every response path clears the loading dialog.
        hideLoading();
        String resultCode = JsonUtil.getString(responseJson, "resultCode");
        if ("1".equals(resultCode)) {
            LoginResponseEntity entity = JsonUtil.fromJson(responseJson, LoginResponseEntity.class);
            if (null != entity && entity.isSuccess()) {
                onLoginSuccess(requestMap, entity, isThirdLogin);
            } else {
                onLoginFailure(isThirdLogin, responseJson);
            }
        } else {
            String error = JsonUtil.getString(responseJson, "data");
            ToastUtil.showToast("登录失败 " + StringUtil.nullToEmpty(error));
        }
    }


    /**
     * Loads the saved username-to-password pairs and, when any exist, offers the usernames as a
     * dropdown on the username input. Selecting a name fills both fields. Deleting one removes it
     * from the map, writes the whole map back and clears both fields. With no saved pairs, this
     * method sets up no dropdown.
     */
    private void setupSavedAccounts() {
        final HashMap<String, String> savedAccounts = SPUtil.getMap("HAS_LOGON_IN_MAP", String.class);
        if (!CollectionUtil.isEmpty(savedAccounts)) {
            userNameInput.setSelectListener(
                    new ArrayList<>(savedAccounts.keySet()),
                    new InputView.OnSelectListener() {
                        @Override
                        public void onItemSelected(String username) {
                            userNameInput.setEditText(username);
                            passwordInput.setEditText(savedAccounts.get(username));
                        }

                        @Override
                        public void onItemDeleted(String username) {
                            savedAccounts.remove(username);
                            SPUtil.putMap("HAS_LOGON_IN_MAP", savedAccounts);
                            userNameInput.setEditText("");
                            passwordInput.setEditText("");
                        }
                    });
        }
    }

    /**
     * Requires both fields to be non-empty, then posts the manual login map with key 1 and type 4,
     * together with the MQTT topic, channel id and device details. account is set to the username
     * before the request so that onLoginSuccess can use it.
     */
    private void login() {
        String username = userNameInput.getTextString();
        String password = passwordInput.getTextString();

        if (!StringUtil.isNotEmpty(username, password)) {
            ToastUtil.showToast("用户名和密码不能为空!");
            return;
        }
        final LinkedHashMap<String, String> params = HttpRequestBaseMap.toMap(
                "key", "1",
                "type", "4",
                "account", username,
                "password", password, "mqttTopic", App.Intent_data.topic, "imei", "1", "channelId", App.Intent_data.channelId,
                "version", "3.2.2", "phoneSystemVersion", SystemUtil.getSystemVersion(), "phoneModel", SystemUtil.getDeviceModel()
        );
        account = username;
        showLoading("登录中...");
        HttpService.requestWithParams(params, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseJson) {
                handleLoginResponse(false, responseJson, params);
            }

            @Override
            public void onFailure2(String data) {
                onLoginFailure(false, data);
            }
        });
    }

    /**
     * Sets up the top bar back action, the clickable ids, both inputs and the agreement text.
     * setupSavedAccounts runs right after the username input is found, because it attaches to that
     * view.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("用户登录");
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                // Back on the top bar follows the same backToMain rule as a successful login
                // before finishing.
                if (App.Intent_data.backToMain) {
                    openActivity(MainActivity.class);
                    App.Intent_data.backToMain = false;
                }
                finish();
            }

            @Override
            public void onRightClick() {
            }
        });
        ViewUtil.setOnClickListeners(this, clickListener,
                R.id.tvAgreement,
                R.id.tvRegister,
                R.id.tvForgotPassword,
                R.id.qqLogin,
                R.id.weiXinLogin,
                R.id.sinaWeiBoLogin,
                R.id.ejyLogin
        );

        userNameInput = (InputView) ViewUtil.findView(this, R.id.inputViewUserName);
        userNameInput.setLeftImage(R.mipmap.login_usename);
        userNameInput.setEditInputNumber();
        userNameInput.setCheckboxVisibility(View.GONE);
        userNameInput.setSelectVisibility(View.VISIBLE);
        setupSavedAccounts();

        passwordInput = (InputView) ViewUtil.findView(this, R.id.inputViewPassword);
        passwordInput.setLeftImage(R.mipmap.icon_password);
        passwordInput.setEditInputDefaultNumber();
        passwordInput.setCheckboxVisibility(View.VISIBLE);

        // Next moves focus from the username field to the password field, and Done on the password
        // field leads to login().
        userNameInput.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        userNameInput.editText.setHint("请输入手机号");

        passwordInput.editText.setHint("请输入密码");
        passwordInput.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // login() runs for any editor action on the password field; returning false leaves the
            // event unconsumed, so the default handling still runs.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login();
                return false;
            }
        });

        // Prefills the username when a last account is stored.
        String user = (String) SPUtil.get("LAST_LOGON_IN_ACCOUNT", "");
        if (StringUtil.isNotEmpty(user)) {
            userNameInput.setEditText(user);
        }

        TextView tvAgreement = (TextView) ViewUtil.findView(this, R.id.tvAgreement);
        // Html.fromHtml renders the agreement name underlined and in a blue font after the plain
        // sentence.
        tvAgreement.setText(Html.fromHtml("登录即代表已阅读并同意<u><font color='#00A5FF'>星海服务协议</font></u>"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Passes new intents that reach this existing instance, such as the one coming back from
     * registration, to handleRegisterResult.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRegisterResult(intent);
    }
}
