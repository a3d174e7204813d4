/*
 * Drives one screen that registers an account, resets a login password or resets a pay password,
 * chosen by the integer extra INTENT_FLAG_INTO_REGISTER that initContent reads into registerMode.
 * initContent wires the phone, password, confirmation and code fields, adds watchers that toggle
 * hint labels and the send-code button, and sets the title and agreement visibility for the mode.
 * Tapping send-code checks the phone, starts a 60-second countdown that locks the button through
 * isCountingDown, and sends that mode's code request. Tapping submit validates the inputs and
 * posts that mode's request, and its callback hides the loading indicator, toasts the result and
 * finishes the screen on success.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.entity.base.BaseShopResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.ui.widget.InputView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpRequestBaseMap;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class RegisterActivity extends BaseActivity {
    /**
     * Wrapper views found in initContent; their inner editText fields supply phoneEdit,
     * passwordEdit and passwordConfirmEdit.
     */
    InputView inputViewPhone;
    InputView inputViewPassword;
    InputView inputViewPasswordConfirm;
    /**
     * Every request reads these fields at call time, so they must be assigned in initContent
     * before any listener can fire.
     */
    private EditText phoneEdit, passwordEdit,  passwordConfirmEdit,verificationCodeEdit;

    /**
     * Shared by the countdown, the phone watcher and setSendCodeEnabled, which together decide
     * whether a new code can be requested.
     */
    private TextView sendCodeButton;
    /**
     * Routes taps on the three views registered at the end of initContent by view id, and branches
     * on registerMode for both submit and send-code.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvRegister:
                    // Mode 1001 registers, modes 1002 and 1003 reset the login password, and 1004
                    // resets the pay password; any other value, including the -1 default, leaves
                    // the tap with no effect.
                    if (registerMode == 1001) {
                        register();
                    } else if (registerMode == 1002 || registerMode == 1003) {
                        resetPassword();
                    }else if(registerMode==1004){
                        resetPayPassword();
                    }
                    break;
                case R.id.tvAgreement:
                    openActivity(AgreementActivity.class);
                    break;
                case R.id.tvVerificationCode:
                    if (StringUtil.isPhoneNumber(ViewUtil.getText((TextView) phoneEdit))) {
                        // The button is locked and the countdown started before the request goes
                        // out, so repeated taps cannot send a second request within 60 seconds.
                        // With an unmatched mode, the countdown still runs but nothing is sent.
                        setSendCodeEnabled(false);
                        isCountingDown = true;
                        countDownTimer.start();
                        if (registerMode == 1001) {
                            sendVerificationCode();
                        } else if (registerMode == 1002 || registerMode == 1003) {
                            sendCheckCode();
                        }else if(registerMode==1004){
                            checkVerificationCode();
                        }
                    }else {
                        ToastUtil.showToast("请输入正确的手机号!");
                    }
                    break;
            }
        }
    };
    /**
     * Runs for 60000 ms with a tick every 1000 ms. The label shows whole seconds left, because
     * integer division truncates, so 59500 ms becomes 59.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            sendCodeButton.setText("重新发送");
            isCountingDown = false;
            setSendCodeEnabled(true);
        }
    };
    /**
     * Read from the intent in initContent and checked by the click handler, the submit callbacks
     * and the title setup. It stays 0 if there is no intent.
     */
    private int registerMode;
    /**
     * True from the send-code tap until onFinish. While it is set, the phone watcher keeps the
     * button disabled even for a valid number.
     */
    private boolean isCountingDown;

    /**
     * Focusability, enabled state and text color all follow the one flag, so the button's look
     * always matches whether it reacts.
     */
    private void setSendCodeEnabled(boolean enabled) {
        sendCodeButton.setFocusable(enabled);
        sendCodeButton.setEnabled(enabled);
        sendCodeButton.setTextColor(enabled?0xFF3CADFF:0xFFCCCCCC);
    }

    /**
     * Shows the loading indicator, then posts the phone with the shared responseCallBack; it is
     * used for both login-password reset modes.
     */
    private void sendCheckCode() {
        showDefaultLoading();
        HttpService.postWithParams(HttpRequestBaseMap.toMap("key", "1", "phone", ViewUtil.getText((TextView) phoneEdit)), responseCallBack);
    }

    /**
     * Shared by sendCheckCode and sendVerificationCode. A response that HttpService flags as
     * failed, or one that parses to null or to a non-success entity, goes to onFailure2 with the
     * error text, remarks, or an empty string.
     */
    HttpUtil.ResponseCallBack responseCallBack = new HttpUtil.ResponseCallBack() {

        @Override public void onSuccess(String msg) {
            hideLoading();
            if (HttpService.isFailed(msg)) {
                onFailure2(HttpService.getErrorMessage(msg));
                return;
            }
            BaseResponseEntity responseEntity = JsonUtil.fromJson(msg, BaseResponseEntity.class);
            if (responseEntity != null && responseEntity.isSuccess()) {
                ToastUtil.showToast("短信发送成功.");
            } else {
                onFailure2(responseEntity == null ? "" : responseEntity.remarks);
            }
        }

        @Override
        public void onFailure2(String errorMessage) {
            ToastUtil.showToast("短信发送失败." + errorMessage);
            hideLoading();
        }
    };

    /**
     * Used by both register and resetPassword. It requires a valid phone and a non-empty code. The
     * password must be 8 to 16 characters and pass isValidPassword, and the confirmation must
     * equal it. A 7-character password such as "abc1234" fails on length before isValidPassword
     * runs.
     */
    private boolean isRegisterInputValid() {
        String password = ViewUtil.getText((TextView) passwordEdit);
        String passwordConfirm = ViewUtil.getText((TextView) passwordConfirmEdit);
        return StringUtil.isPhoneNumber(ViewUtil.getText((TextView) phoneEdit))
                && StringUtil.isNotEmpty(ViewUtil.getText((TextView) verificationCodeEdit))
                && StringUtil.isNotEmpty(password)
                && password.length()>=8&&password.length()<=16
                && StringUtil.isValidPassword(password)
                && StringUtil.isNotEmpty(passwordConfirm)
                && passwordConfirm.equals(password);
    }
    /**
     * Same checks as isRegisterInputValid, except the password must be exactly 6 characters and
     * isValidPassword is not applied, so "123456" with a matching confirmation passes.
     */
    private boolean isPayPasswordInputValid() {
        String password = ViewUtil.getText((TextView) passwordEdit);
        String passwordConfirm = ViewUtil.getText((TextView) passwordConfirmEdit);
        return StringUtil.isPhoneNumber(ViewUtil.getText((TextView) phoneEdit))
                && StringUtil.isNotEmpty(ViewUtil.getText((TextView) verificationCodeEdit))
                && StringUtil.isNotEmpty(password)
                && password.length()==6
                && StringUtil.isNotEmpty(passwordConfirm)
                && passwordConfirm.equals(password);
    }
    /**
     * Returns silently when validation fails; the watchers' hint labels are what tell the user
     * why.
     */
    private void resetPassword() {
        if (!isRegisterInputValid()) return;
        showDefaultLoading();
        HttpService.submitParams(HttpRequestBaseMap.toMap("key", "1", "phone", ViewUtil.getText((TextView) phoneEdit), "password", ViewUtil.getText((TextView) passwordEdit), "checkcode", ViewUtil.getText((TextView) verificationCodeEdit)),
                new HttpUtil.ResponseCallBack.Null() {
                    @Override public void onSuccess(String response) {
                        hideLoading();
                        if (HttpService.isFailed(response)) {
                            onFailure2(HttpService.getErrorMessage(response));
                            return;
                        }
                        BaseResponseEntity responseEntity = JsonUtil.fromJson(response, BaseResponseEntity.class);
                        if (responseEntity != null && responseEntity.isSuccess()) {
                            ToastUtil.showToast("重置密码成功");
                            // Both login-reset modes close the screen. Only mode 1002 then opens
                            // LoginActivity, with the phone and new password as extras, while 1003
                            // just returns to the previous screen.
                            finish();
                            if(registerMode==1002){
                                openActivityWithExtras(LoginActivity.class,
                                        "REGISTER_TO_LOGIN_USERNAME", ViewUtil.getText((TextView) phoneEdit),
                                        "REGISTER_TO_LOGIN_PASSWORD", ViewUtil.getText((TextView) passwordEdit));
                            }
                        } else {
                            onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                        }
                    }

                    @Override
                    public void onFailure2(String errorMessage) {
                        hideLoading();
                        LogUtil.debug("HTTP_TAG", "重置密码失败---------------" + errorMessage);
                        ToastUtil.showToast("重置密码失败 " + errorMessage);
                    }
                });
    }

    /**
     * Unlike sendCheckCode, this shows no loading indicator, though the shared callback still
     * calls hideLoading. It sends the register topic and an empty pictureCode.
     */
    private void sendVerificationCode() {
        HttpService.requestUrlParams(HttpRequestBaseMap.toMap("key", "1", "phone", ViewUtil.getText((TextView) phoneEdit), "topic", App.Intent_data.REGISTER_TOPIC, "pictureCode", ""),responseCallBack);
    }
    private void register() {
        // Same input rules as the login-password reset; the server receives the phone under the
        // key "account" rather than "phone".
        if (!isRegisterInputValid()) return;
        showDefaultLoading();
        HttpService.getWithParams(HttpRequestBaseMap.toMap("key", "1", "account", ViewUtil.getText((TextView) phoneEdit), "password", ViewUtil.getText((TextView) passwordEdit), "checkcode", ViewUtil.getText((TextView) verificationCodeEdit)), new HttpUtil.ResponseCallBack.Null() {
            @Override public void onSuccess(String response) {
                hideLoading();
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                    return;
                }
                BaseResponseEntity responseEntity = JsonUtil.fromJson(response, BaseResponseEntity.class);
                if (responseEntity != null && responseEntity.isSuccess()) {
                    ToastUtil.showToast("注册成功");
                    // The screen finishes before LoginActivity opens; the extras hand the phone
                    // and password over so the login form can be prefilled.
                    finish();
                    String userName = ViewUtil.getText((TextView) phoneEdit);
                    String password = ViewUtil.getText((TextView) passwordEdit);
                    // Only the username is written to the log, through formatPair; the password is
                    // not logged.
                    LogUtil.debug("HTTP_TAG", "register ----------" + StringUtil.formatPair("username", userName));
                    openActivityWithExtras(LoginActivity.class,
                            "REGISTER_TO_LOGIN_USERNAME", userName,
                            "REGISTER_TO_LOGIN_PASSWORD", password);
                } else {
                    onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                }
            }

            @Override
            public void onFailure2(String errorMessage) {
                ToastUtil.showToast("注册失败 " + errorMessage);
                hideLoading();
            }
        });
    }
    /**
     * Send-code path for mode 1004. It shows no loading indicator, and its success handler toasts
     * the server message whether or not success is set. A null parse shows nothing, and a null
     * message is shown as "null", because it is concatenated with "".
     */
    private void checkVerificationCode(){
        HttpService.checkPhone(
                ViewUtil.getText((TextView) phoneEdit),
                new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        BaseShopResponseEntity baseShopResponseEntity = JsonUtil.fromJson(response, BaseShopResponseEntity.class);
                        if(baseShopResponseEntity!=null){
                            if(baseShopResponseEntity.success){
                                ToastUtil.showToast(baseShopResponseEntity.message+"");
                            }else{
                                ToastUtil.showToast(baseShopResponseEntity.message+"");
                            }
                        }
                    }

                    @Override
                    public void onFailure2(String error) {
                        LogUtil.debug("HTTP_TAG", "验证码失败---------------" + error);
                        ToastUtil.showToast("验证码发送失败 " + error);
                    }
                });
    }
    /**
     * Uses the six-digit rule from isPayPasswordInputValid. The screen finishes only when the
     * parsed success flag is true; a null parse only hides the loading indicator.
     */
    private void resetPayPassword(){
        if (!isPayPasswordInputValid()) return;
        showDefaultLoading();
        HttpService.resetPassword(
                ViewUtil.getText((TextView) phoneEdit),
                ViewUtil.getText((TextView) verificationCodeEdit),
                ViewUtil.getText((TextView) passwordEdit),
                new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        hideLoading();
                        BaseShopResponseEntity baseShopResponseEntity = JsonUtil.fromJson(response, BaseShopResponseEntity.class);
                        if(baseShopResponseEntity!=null){
                            if(baseShopResponseEntity.success){
                                ToastUtil.showToast(baseShopResponseEntity.message+"");
                                finish();
                            }else{
                                ToastUtil.showToast(baseShopResponseEntity.message+"");
                            }
                        }
                    }

                    @Override
                    public void onFailure2(String error) {
                        hideLoading();
                        LogUtil.debug("HTTP_TAG", "重置支付密码失败---------------" + error);
                        ToastUtil.showToast("重置支付密码失败 " + error);
                    }
                });
    }

    @Override protected void initContent(Bundle savedInstanceState) {
        // Asks for permissions before any view setup, through PermissionUtil with request code 1.
        PermissionUtil.requestPermission(currentActivity, 1);
        if (getIntent() != null)
            registerMode = getIntent().getIntExtra("INTENT_FLAG_INTO_REGISTER", -1);

        inputViewPhone = (InputView) ViewUtil.findView(this, R.id.inputViewUserName);
        inputViewPhone.setLeftImage(R.mipmap.icon_number_phone);
        inputViewPhone.setEditInputNumber();
        inputViewPhone.setCheckboxVisibility(View.GONE);

        inputViewPassword = (InputView) ViewUtil.findView(this, R.id.inputViewPassword);
        inputViewPassword.setLeftImage(R.mipmap.icon_password);
        inputViewPassword.setEditInputDefaultNumber();
        inputViewPassword.setCheckboxVisibility(View.VISIBLE);

        inputViewPasswordConfirm = (InputView) ViewUtil.findView(this, R.id.inputViewPasswordConfirm);
        inputViewPasswordConfirm.setEditInputDefaultNumber();
        inputViewPasswordConfirm.setLeftImage(R.mipmap.icon_password);
        inputViewPasswordConfirm.setCheckboxVisibility(View.VISIBLE);

        phoneEdit = inputViewPhone.editText;
        passwordEdit = inputViewPassword.editText;
        passwordConfirmEdit = inputViewPasswordConfirm.editText;

        verificationCodeEdit = (EditText) ViewUtil.findView(this, R.id.etVerificationCode);
        sendCodeButton = (TextView) ViewUtil.findView(this, R.id.tvVerificationCode);
        ViewUtil.initEditText(verificationCodeEdit);

        // The first three fields move focus forward on the keyboard action, and the confirmation
        // field ends with DONE, which the listener below turns into a submit.
        phoneEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        verificationCodeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordConfirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Any editor action on the confirmation field clicks tvRegister, running the same mode
        // dispatch as a tap. Returning false lets the default handling still run.
        passwordConfirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ViewUtil.findView(currentActivity, R.id.tvRegister).performClick();
                return false;
            }
        });
        sendCodeButton.setText("发送验证码");
        // The send button's enabled state follows phone validity on every edit, except while the
        // countdown is running.
        phoneEdit.addTextChangedListener(new OnTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                setSendCodeEnabled(!isCountingDown && StringUtil.isPhoneNumber(ViewUtil.getText((TextView) phoneEdit)));
            }
        });
        // Typing a code hides the code hint label; nothing shows it again here.
        verificationCodeEdit.addTextChangedListener(new OnTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                ViewUtil.setVisibility(currentActivity, R.id.tvHintIdentifyingCode, View.INVISIBLE);
            }
        });
        // Mode 1004 switches both password fields to numeric entry and changes the hint text to
        // match the six-digit rule in isPayPasswordInputValid.
        if(registerMode== 1004){
            passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            passwordConfirmEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            ViewUtil.setText(currentActivity, R.id.tvHintPassword, "密码为6位数字");
            // Shows the hint until the password is exactly 6 characters, the same length test as
            // isPayPasswordInputValid.
            passwordEdit.addTextChangedListener(new OnTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String password = ViewUtil.getText((TextView) passwordEdit);
                    ViewUtil.setVisibility(currentActivity, R.id.tvHintPassword, StringUtil.isNotEmpty(password) && password.length() == 6 ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }else{
            // Mirrors the password rules of isRegisterInputValid: the hint stays visible until the
            // password is 8 to 16 characters and passes isValidPassword.
            passwordEdit.addTextChangedListener(new OnTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String password = ViewUtil.getText((TextView) passwordEdit);
                    ViewUtil.setVisibility(currentActivity, R.id.tvHintPassword, StringUtil.isNotEmpty(password) && password.length()>=8&&password.length()<=16 && StringUtil.isValidPassword(password) ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }
        // Compares against the current password only when the confirmation changes, so editing the
        // password afterwards does not update this hint.
        passwordConfirmEdit.addTextChangedListener(new OnTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                String passwordConfirm = ViewUtil.getText((TextView) passwordConfirmEdit);
                ViewUtil.setVisibility(currentActivity, R.id.tvHintPasswordConfirm,
                        StringUtil.isNotEmpty(passwordConfirm) && passwordConfirm.equals(ViewUtil.getText((TextView) passwordEdit)) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // Only these three ids reach clickListener; every other view keeps its own handling.
        ViewUtil.setOnClickListeners(this, clickListener, R.id.tvAgreement, R.id.tvRegister, R.id.tvVerificationCode);
        // Starts disabled; the phone watcher enables the button once a valid number is typed or
        // prefilled.
        setSendCodeEnabled(false);
        ((TextView) ViewUtil.findView(this, R.id.tvAgreement)).setText(Html.fromHtml("登录即代表已阅读并同意<u><font color='#00A5FF'>" + "栖乐服务协议" + "</font></u>"));
        // The default title and a visible agreement apply to mode 1001 and to any unmatched mode.
        // Modes 1002 and 1003 hide the agreement, and 1004 keeps it visible.
        String topLabel = "用户注册";
        boolean isHide = false;
        if (registerMode == 1002 || registerMode == 1003) {
            isHide = true;
            topLabel = "重置登录密码";
        }
        if(registerMode==1004){
            topLabel = "重置支付密码";
            isHide = false;
        }
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTitle(topLabel);
        inputViewPhone.setEditHint("请输入手机号");
        inputViewPassword.setEditHint("请输入新密码");
        inputViewPasswordConfirm.setEditHint("请确认新密码");
        ViewUtil.setVisibility(this, R.id.tvAgreement, isHide ? View.INVISIBLE : View.VISIBLE);
        if (getIntent() != null)
            phoneEdit.setText(getIntent().getStringExtra("LOGIN_PHONE"));
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish no longer touch sendCodeButton after the
        // activity is destroyed.
        countDownTimer.cancel();
    }
}
