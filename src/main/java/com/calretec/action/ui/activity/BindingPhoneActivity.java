/*
 * Runs a screen where the user enters a mobile number and an SMS code, then either binds that
 * number to a third-party login or changes the account's phone, chosen by a stored flag.
 * initContent looks up the views, initHeader reworks them when the type is "1", and bindListeners
 * wires the field watchers and the two buttons. Sending a code validates the number, asks the
 * server for a code and starts a 60-second countdown that keeps the send button disabled.
 * Submitting validates the code and sends one of two requests, whose success writes the returned
 * mobile, account and userId into App.Intent_data, opens BindPhoneWinActivity, refreshes the user
 * from the server and closes this screen.
 */
package com.calretec.action.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.LoginResponseEntity;
import com.calretec.action.entity.ThirdbindinguserEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.InputView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingPhoneActivity extends BaseActivity {
    /**
     * Taken from the "type" extra; "1" turns the screen into the change-phone layout and makes a
     * successful request open the result screen with flag "1" whatever newUser says.
     */
    private String bindType;

    private InputView phoneInput;
    private EditText codeInput;

    private TextView sendCodeText;
    private TextView phoneHint;
    private TextView phoneInvalidHint;
    private TextView codeErrorHint;
    private TextView bindButton;
    private TextView bottomLink;
    /**
     * Holds only the outcome of the latest updateValidation call; both click handlers recompute it
     * immediately before reading it.
     */
    private boolean inputValid;
    /**
     * Becomes true after the first successful code request, so any later re-enable of the send
     * button shows the resend label instead of the first-send one.
     */
    private boolean hasSentCode = false;


    /**
     * The type string is passed through unchanged as the "type" extra that initContent reads back.
     */
    public static void launch(Context context, String type) {
        Intent intent = new Intent(context, BindingPhoneActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }


    /**
     * 判断是否是合法的手机号
     *
     * @param phone 手机号
     */
    public static boolean isValidPhone(String phone) {
        // matches() needs the whole string to fit: 1, one allowed second-digit pair, then exactly
        // 8 digits, so 11 characters. For example, 13812345678 gives 1, 38, 12345678 and passes,
        // while 12012345678 fails because 20 is not an allowed pair.
        String number_rule = "^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$";
        Pattern p = Pattern.compile(number_rule);
        Matcher m = p.matcher(phone);
        return m.matches();
    }


    /**
     * Type "1" checks only the phone and toggles its two hints; any other type checks only the
     * second argument, which callers fill with the code field, against isValidPassword.
     */
    private void updateValidation(String phone, String password, String type) {
        if ("1".equals(type)) {
            if (!isValidPhone(phone)) {
                phoneHint.setVisibility(View.GONE);
                phoneInvalidHint.setVisibility(View.VISIBLE);
                inputValid = false;
            } else {
                phoneHint.setVisibility(View.VISIBLE);
                phoneInvalidHint.setVisibility(View.GONE);
                inputValid = true;
            }
        } else {
            if (!isValidPassword(password)) {
                codeErrorHint.setVisibility(View.VISIBLE);
                inputValid = false;
            } else {
                codeErrorHint.setVisibility(View.INVISIBLE);
                inputValid = true;
            }
        }
    }

    /**
     * Enabled is set as well as focusable, so clicks are blocked while the countdown runs.
     * Disabling changes only the colour and leaves the label for the countdown ticks to overwrite.
     */
    private void setSendCodeEnabled(boolean enabled) {
        sendCodeText.setFocusable(enabled);
        sendCodeText.setEnabled(enabled);
        if (enabled) {
            sendCodeText.setText(hasSentCode ? "重新发送" : "发送验证码");
            sendCodeText.setTextColor(0xff3CADFF);
        } else {
            sendCodeText.setTextColor(0xffcccccc);
        }
    }

    // 6~12位的字母数字组合
    public static boolean isValidPassword(String password) {
        // Again a whole-string match: 6 to 12 letters or digits. "123456" passes, while "12345"
        // (too short) and "12345a!" (symbol) fail.
        String number_rule = "([a-zA-Z0-9]{6,12})";
        Pattern p = Pattern.compile(number_rule);
        Matcher m = p.matcher(password);
        return m.matches();
    }

    private void initHeader() {
        // Html.fromHtml gives the link its underline and colour; the type "1" branch below
        // replaces this with plain text.
        bottomLink.setText(Html.fromHtml("<u><font color='#3CADFF'>暂不绑定</font></u>"));

        // Setting a listener makes the view clickable, which is why the type "1" branch has to
        // call setClickable(false) after this line for that to hold.
        bottomLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Re-fetches the same view IDs that initContent already found and configured, then renames
        // the title set earlier, since this runs after initContent's setTitle.
        if ("1".equals(bindType)) {

            phoneInput = ViewUtil.findView(this, R.id.inputViewUserName);
            phoneInput.setCheckboxVisibility(View.GONE);
            phoneInput.setEditInputDefaultNumber();
            phoneInput.setLeftImage(R.mipmap.ic_number_phone);
            phoneInput.setEditInputNumber();
            codeInput = ViewUtil.findView(this, R.id.etVerificationCode);
            bottomLink.setClickable(false);
            TopBar mTopBar = ViewUtil.findView(this, R.id.topBar);
            mTopBar.setTitle("更换手机号");

            ((LinearLayout) ViewUtil.findView(this, R.id.center_layout)).setVisibility(View.GONE);

            bottomLink.setText("更换手机号后，可以使用新手机号登录乐享家");


        }
    }


    /**
     * Each field gets its own watcher instance, but both react to the state of both fields, not
     * just their own.
     */
    private void bindListeners() {
        phoneInput.editText.addTextChangedListener(new MyTextWatcher());
        codeInput.addTextChangedListener(new MyTextWatcher());
        sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button checks only the phone format, so a number that fails the rule
                // never reaches the server.
                updateValidation(phoneInput.getTextString(), codeInput.getText().toString(), "1");
                if (inputValid) {
                    requestVerifyCode();
                }
            }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With type "0" only the code is checked here; the phone format is checked by the
                // send button and the watcher.
                updateValidation(phoneInput.getTextString(), codeInput.getText().toString(), "0");
                if (inputValid) {
                    // The stored flag defaults to false, so without it the change-phone request is
                    // used.
                    if ((Boolean) (SPUtil.get("AUTO_LOGIN_IS_THIRD_LOGIN", false))) {

                        bindThirdPartyPhone();
                    } else {
                        changePhone();
                    }
                }
            }
        });
    }

    /**
     * 60 seconds counted in 1-second ticks; started only after a successful code request and
     * cancelled in onDestroy.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60*1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4,500 ms left shows 4 and the final moments show 0.
            sendCodeText.setText("重新发送(" + millisUntilFinished / 1000 + ")");

        }

        @Override
        public void onFinish() {
            // By now hasSentCode is true, so re-enabling shows the resend label.
            setSendCodeEnabled(true);
        }
    };

    private void requestVerifyCode() {
        HttpService.getVerificationCode(phoneInput.getTextString(), new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String s) {

                LogUtil.debug("HTTP_TAG", "++++++++++++++" + s);
                // Failure detected by HttpService is shown as a toast through onFailure2; a body
                // that fails to parse into BaseResponseEntity is dropped without any message.
                if (HttpService.isFailed(s)) {
                    onFailure2(HttpService.getErrorMessage(s));
                } else {
                    BaseResponseEntity baseResponseEntity = JsonUtil.fromJson(s, BaseResponseEntity.class);
                    if (baseResponseEntity != null) {
                        // Concatenating with "" lets the comparison work whatever type resultCode
                        // has, a number or a string.
                        if ("1".equals(baseResponseEntity.resultCode + "")) {
                            ToastUtil.showToast(JsonUtil.getString(s, "data") + "");
                            // hasSentCode is set first so the label chosen later by onFinish is
                            // the resend text; disabling before start keeps the button closed for
                            // the whole count.
                            hasSentCode = true;
                            setSendCodeEnabled(false);
                            countDownTimer.start();
                        } else {
                            onFailure2(baseResponseEntity.remarks + "");
                        }
                    }
                }

            }

            @Override
            public void onFailure2(String s) {
                ToastUtil.showToast(s);
                LogUtil.debug("HTTP_TAG", "获取服务器失败\n" + s);
            }
        });
    }


    private void bindThirdPartyPhone() {
        // The third-party identity comes from SPUtil with "" defaults, so a missing key is sent as
        // an empty string rather than failing on toString.
        HttpService.bindThirdPartyPhone(phoneInput.getTextString(), SPUtil.get("thirdType", "").toString(),
                SPUtil.get("openId", "").toString(), SPUtil.get("unionId", "").toString(),
                codeInput.getText().toString(), SPUtil.get("thirdId", "").toString(), new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String s) {

                        LogUtil.debug("HTTP_TAG", "绑定手机返回++++++++++" + s);

                        String resultCode = JsonUtil.getString(s, "resultCode");
                        // A response with no resultCode ends here with no message and no hint
                        // change.
                        if (TextUtils.isEmpty(resultCode)) {
                            return;
                        }
                        if ("1".equals(resultCode + "")) {
                            ThirdbindinguserEntity thirdLoginEntity = JsonUtil.fromJson(s, ThirdbindinguserEntity.class);

                            // Only a resultCode of "1" with a data object gets past here. The
                            // app then takes the new mobile, account and userId.
                            if (thirdLoginEntity == null || thirdLoginEntity.data == null) {
                                return;
                            }
                            App.Intent_data.userData.phone = thirdLoginEntity.data.mobile;
                            App.Intent_data.loginAccount = thirdLoginEntity.data.account;
                            App.Intent_data.userData.uid = thirdLoginEntity.data.userId + "";
                            App.Intent_data.userData.isBinding = true;
                            // An existing user, or any request made from the change-phone layout,
                            // gets flag "1"; only a new user outside that layout gets "0" and has
                            // the account passed to StringUtil.store.
                            if (!thirdLoginEntity.newUser || "1".equals(bindType)) {
                                BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "1");
                                String loginAccount = App.Intent_data.loginAccount;

                            } else {
                                BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "0");
                                StringUtil.store( thirdLoginEntity.data.account);
                            }
                            // The refresh callback writes only to App.Intent_data, not to views,
                            // so it can still complete after finish() closes the screen.
                            refreshUserInfo();
                            finish();
                        } else {
                            // Any other resultCode shows the response's data text in the code hint
                            // and leaves the screen open for another try.
                            String data = JsonUtil.getString(s, "data");
                            codeErrorHint.setVisibility(View.VISIBLE);
                            codeErrorHint.setText(data);
                        }
                    }

                    @Override
                    public void onFailure2(String s) {

                        ToastUtil.showToast(s);
                        LogUtil.debug("HTTP_TAG", "获取服务器失败\n" + s);


                    }

                });
    }

    private void refreshUserInfo() {
        // The user the app holds takes the server's record, the session's token kept.
        HttpService.getUserInfo(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String s) {
                LoginResponseEntity entity = JsonUtil.fromJson(s, LoginResponseEntity.class);
                // All four checks must hold; otherwise the fields written by the bind or change
                // request stay as they are.
                if (entity != null && entity.isSuccess() && entity.data != null && App.Intent_data.userData != null) {
                    entity.data.token = App.Intent_data.userData.token;
                    App.Intent_data.userData = entity.data;
                }
            }
        });
    }

    /**
     * Same response handling as bindThirdPartyPhone, but the request carries only the phone and
     * code, with no third-party identity.
     */
    private void changePhone() {
        HttpService.changePhone(phoneInput.getTextString(), codeInput.getText().toString(), new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String s) {

                        LogUtil.debug("HTTP_TAG", "更换手机返回++++++++++" + s);

                        String resultCode = JsonUtil.getString(s, "resultCode");
                        if (TextUtils.isEmpty(resultCode)) {
                            return;
                        }
                        if ("1".equals(resultCode + "")) {
                            ThirdbindinguserEntity thirdLoginEntity = JsonUtil.fromJson(s, ThirdbindinguserEntity.class);
                            if (thirdLoginEntity == null || thirdLoginEntity.data == null) {
                                return;
                            }
                            // Unlike the third-party bind, this path leaves isBinding unchanged.
                            App.Intent_data.userData.phone = thirdLoginEntity.data.mobile;
                            App.Intent_data.loginAccount = thirdLoginEntity.data.account;
                            App.Intent_data.userData.uid = thirdLoginEntity.data.userId + "";
                            // Same flag rule as the bind path: an existing user or type "1" gets
                            // "1", a new user otherwise gets "0" and the account is stored.
                            if (!thirdLoginEntity.newUser || "1".equals(bindType)) {
                                BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "1");
                                String loginAccount = App.Intent_data.loginAccount;

                            } else {
                                BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "0");
                                StringUtil.store(thirdLoginEntity.data.account);
                            }
                            finish();
                            refreshUserInfo();

                        } else {
                            String data = JsonUtil.getString(s, "data");
                            codeErrorHint.setVisibility(View.VISIBLE);
                            codeErrorHint.setText(data);
                        }
                    }

                    @Override
                    public void onFailure2(String s) {
                        ToastUtil.showToast(s);
                        LogUtil.debug("HTTP_TAG", "获取服务器失败\n" + s);
                    }

                });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        // nullToEmpty makes a missing extra read as "" rather than null, so it counts as not "1".
        bindType = StringUtil.nullToEmpty(getIntent().getStringExtra("type"));
        phoneInput = ViewUtil.findView(this, R.id.inputViewUserName);
        phoneInput.setLeftImage(R.mipmap.ic_number_phone);
        phoneInput.setCheckboxVisibility(View.GONE);
        phoneInput.setEditInputDefaultNumber();
        phoneInput.setEditInputNumber();
        codeInput = ViewUtil.findView(this, R.id.etVerificationCode);
        ViewUtil.initEditText(codeInput);
        ViewUtil.setNumericInput(codeInput);
        sendCodeText = ViewUtil.findView(this, R.id.tvVerificationCode);
        phoneHint = ViewUtil.findView(this, R.id.phone_hint);
        phoneInvalidHint = ViewUtil.findView(this, R.id.tvHiNumber);
        codeErrorHint = ViewUtil.findView(this, R.id.tvHiCode);
        bindButton = ViewUtil.findView(this, R.id.tv_bind);
        bottomLink = ViewUtil.findView(this, R.id.tv_bottom);
        TopBar mTopBar = ViewUtil.findView(this, R.id.topBar);
        mTopBar.setTitle("绑定手机号");
        // initHeader needs bottomLink already found, and bindListeners needs every view in place,
        // so this order must stay.
        initHeader();
        bindListeners();

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_binding_phone;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from writing to sendCodeText after the activity is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }


    /**
     * Keeps the bind and send buttons in step with the two fields on every edit.
     */
    class MyTextWatcher implements TextWatcher, View.OnLayoutChangeListener {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Bind turns blue and clickable only when both fields have text, and any edit at that
            // point hides the code error.
            if (TextUtils.isEmpty(phoneInput.getTextString()) || TextUtils.isEmpty(codeInput.getText().toString())) {
                Drawable background = getResources().getDrawable(R.drawable.shape_corner_gary_fill_gary);//在代码里设置Background
                bindButton.setBackground(background);
                bindButton.setClickable(false);
            } else {
                bindButton.setClickable(true);
                Drawable background = getResources().getDrawable(R.drawable.shape_corner_blue_fill_blue);//在代码里设置Background
                bindButton.setBackground(background);
                codeErrorHint.setVisibility(View.INVISIBLE);
            }
            // An empty phone overrides the block above: bind goes grey again and the plain phone
            // hint comes back. Only clickable and colour change here; the enabled state set by
            // setSendCodeEnabled is left alone, so a countdown still blocks clicks.
            if (TextUtils.isEmpty(phoneInput.getTextString())) {
                sendCodeText.setTextColor(getResources().getColor(R.color.colorGaryBg));
                sendCodeText.setClickable(false);
                Drawable background = getResources().getDrawable(R.drawable.shape_corner_gary_fill_gary);//在代码里设置Background
                bindButton.setBackground(background);
                bindButton.setClickable(false);
                phoneHint.setVisibility(View.VISIBLE);
                phoneInvalidHint.setVisibility(View.GONE);
            } else {
                sendCodeText.setTextColor(getResources().getColor(R.color.colorPrimary));
                sendCodeText.setClickable(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Runs on edits to either field, so while the number is shorter than 11 digits, for
            // example "138", the invalid-number hint stays shown.
            if (!TextUtils.isEmpty(phoneInput.getTextString())) {
                updateValidation(phoneInput.getTextString(), codeInput.getText().toString(), "1");
            }


        }


        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {


        }
    }


}
