/*
 * Drives phone-number registration. initViews binds and configures the form, onFirstResume creates
 * the HttpService and restores the send-code button, obtainCode requests an SMS code for the typed
 * phone, and register validates the form and submits it, with onResponse handling the reply. The
 * resend cooldown is kept in an application-wide seconds counter. A background thread counts it
 * down and posts each value to countdownHandler, which updates the button on the UI thread.
 * onStart and onDestroy pair up the SMS content observer, and destroyed tells a running countdown
 * thread to stop.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SmsContent;
import com.calretec.action.json.CheckResponseResult;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.json.TopicResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.CheckInputUtils;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.CustomEditTextDrawableImg;
import com.calretec.action.widget.CustomSwitchView;
import com.calretec.action.widget.TopBar;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */
@SuppressWarnings("deprecation")
public class RegisterActivity extends BaseActivity implements View.OnClickListener {


    private boolean codeVerified = false;
    private boolean languageSet = false;
    private boolean slideCompleted = false;// 标识滑动是否完成
    private boolean passwordLengthValid = false;

    private String account;
    private String password;
    private String pictureCode = null;// 图片验证码
    /**
     * Integer returned by a successful check-code request in checkCodeHandler; the same value is
     * pushed into slideView.checkData.
     */
    private int serverCheckCode;
    /**
     * Counts check-code requests that came back with no result. It is only ever incremented, so
     * from the fourth such failure onward every further failure also shows the retry-later toast.
     */
    private int checkFailCount = 0;
    /**
     * Set in onDestroy and polled by the countdown thread once per tick.
     */
    private boolean destroyed = false;// Activity是否被销毁

    private EditText accountInput;// 注册用的用户名
    private CustomEditTextDrawableImg passwordInput;// 注册用的密码1
    private CustomEditTextDrawableImg confirmPasswordInput;// 确认密码

    private CustomSwitchView slideView;

    private EditText codeInput;// 手机号码验证码
    private TextView obtainCodeButton;// 获取

    private CheckBox agreeCheckBox;// 同意协议
    private TextView treatyText;// 协议
    private Button registerButton;// 注册按钮
    private HttpService httpService;
    private SmsContent smsContent;//监听短信的变化

    /**
     * 倒计时的Handler
     */
    private Handler countdownHandler = new Handler() {
        // Receives the remaining seconds as msg.what from startCountdownThread. The no-arg
        // constructor runs during activity construction, so messages are handled on the main
        // looper and may touch views. At 0 the button first gets the "(0)" label, which the reset
        // branch below then replaces.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            obtainCodeButton.setText("重新获取(" + msg.what + ")");
            if (msg.what == 0) {
                // 60 is the value updateObtainButton treats as "no countdown running", so
                // resetting here makes the next screen show a plain get-code button.
                EJYApplication.getInstance().setCountdownSeconds(60);// 重新记数
                obtainCodeButton.setClickable(true);// 倒计时完成，可以获取验证码
                obtainCodeButton.setBackgroundColor(0xff43a9fb);
                obtainCodeButton.setText(R.string.get_code_again);
            }
        }
    };

    /**
     * 图形校验码
     */
    HttpUtil.ResponseResultHandler<CheckResponseResult> checkCodeHandler = new HttpUtil.ResponseResultHandler<CheckResponseResult>() {
        // A null result counts as a failure. Result code 1 delivers an integer that is stored here
        // and in slideView.checkData, and invalidate() makes the slider redraw with it. Example:
        // four null results in a row leave checkFailCount at 4 and show both toasts on the fourth.
        @Override
        public void onResult(boolean success, CheckResponseResult result) {

            if (result == null) {
                ToastUtil.showToast("获取校验码失败!");
                checkFailCount++;
                if (checkFailCount > 3) {
                    ToastUtil.showToast("请稍后再试！！!");
                }
            } else if (result.getResultCode() == 1) {
                serverCheckCode = result.getData();
                slideView.checkData = result.getData();
                LogUtil.debug("HttpUtil", "checkData---------->" + serverCheckCode);
                slideView.invalidate();
            } else {
                ToastUtil.showToast("获取验证码失败");
            }
        }
    };

    HttpUtil.ResponseResultHandler<TopicResponseResult> topicHandler = new HttpUtil.ResponseResultHandler<TopicResponseResult>() {
        // The result data is an arbitrary object, so it is serialized with fastjson and reparsed
        // with org.json to read its "id" field. That id becomes the "topic" preference, which
        // obtainCode reads first. A missing "id" throws JSONException, which is caught and
        // printed, leaving the preference unchanged; other result codes are ignored.
        @Override
        public void onResult(boolean success, TopicResponseResult result) {

            if (result == null) {
                ToastUtil.showToast("获取topic失败!");
            } else if (result.getResultCode() == 1) {
                String string = JSON.toJSONString(result.getData());

                try {
                    JSONObject jsonObject = new JSONObject(string);
                    String id = jsonObject.getString("id");
                    AppPreferences.getInstance().putString2(
                            "topic", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 请求超时设置，均为5秒
     */
    HttpUtil.TimeOut timeOut = new HttpUtil.TimeOut() {
        // Each setter ignores timeoutMs and applies a fixed 5000 ms, so the pool wait, connect and
        // read timeouts are five seconds whatever value HttpUtil passes in.
        @Override
        public void setManagerTimeout(HttpParams params, int timeoutMs) {
            ConnManagerParams.setTimeout(params, 5000L);
        }

        @Override
        public void setConnectionTimeout(HttpParams params, int timeoutMs) {
            HttpConnectionParams.setConnectionTimeout(params, 5000);
        }

        @Override
        public void setSocketTimeout(HttpParams params, int timeoutMs) {
            HttpConnectionParams.setSoTimeout(params, 5000);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initViews() {

        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle(R.string.register_tilte);
        accountInput = ViewUtil.findView(this, R.id.register_et_account);
        passwordInput = ViewUtil.findView(this, R.id.register_et_password1);
        confirmPasswordInput = ViewUtil.findView(this, R.id.register_et_password02);
        slideView = ViewUtil.findView(this, R.id.register_input_slide);
        codeInput = ViewUtil.findView(this, R.id.register_input_code);
        obtainCodeButton = ViewUtil.findView(this, R.id.register_btn_obtain);
        agreeCheckBox = ViewUtil.findView(this, R.id.isAgree);
        treatyText = ViewUtil.findView(this, R.id.login_treaty);
        registerButton = ViewUtil.findView(this, R.id.register_btn_ok);
        // The phone field gets setInputType, while the custom views get setRawInputType. That
        // switches them to a numeric keyboard without replacing their text transformation, so any
        // masking they already apply is kept.
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        slideView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Debug builds prefill a test phone number and two matching 8-digit passwords, so register
        // can be exercised without typing.
        if (EJYApplication.DEBUG) {
            accountInput.setText("13000000000");
            passwordInput.setText("12345678");
            confirmPasswordInput.setText("12345678");
        }
    }

    private void setUpDefaults() {

    }

    /**
     * 更新获取按钮
     */
    public void updateObtainButton() {
        // Any value other than 60 means an earlier countdown left the shared counter mid-way. The
        // button is then disabled, shows that value, and a new thread continues counting down from
        // it. Example: a counter at 42 shows "(42)" and ticks 42 down to 0.
        if (EJYApplication.getInstance().getCountdownSeconds() == 60) {

            obtainCodeButton.setText(R.string.get_code);
            obtainCodeButton.setClickable(true);// 倒计时完成，可以获取验证码
            obtainCodeButton.setBackgroundColor(0xff43a9fb);
        } else {

            obtainCodeButton.setText("重新获取("
                    + EJYApplication.getInstance().getCountdownSeconds() + ")");
            obtainCodeButton.setClickable(false);// 倒计时中，不可获取验证码
            obtainCodeButton.setBackgroundColor(0xffaaaaaa);
            startCountdownThread();
        }
    }

    /**
     * 开始倒计时
     */
    public void startCountdownThread() {
        new Thread(new Runnable() {
            public void run() {
                // The thread takes its starting value from the shared counter, which is why
                // startCountdown sets it to 60 first. Each pass stores i back into the counter,
                // posts it and sleeps about a second, so from 60 it sends 61 messages, 60 down to
                // 0, over roughly a minute.
                int i, begin = EJYApplication.getInstance()
                        .getCountdownSeconds();
                for (i = begin; i >= 0; i--) {

                    EJYApplication.getInstance().setCountdownSeconds(i);

                    // Once the screen is destroyed, i is forced to 0. The next message therefore
                    // resets the counter to 60, and the loop ends after this pass.
                    if (destroyed) {
                        i = 0;
                    }
                    countdownHandler.sendEmptyMessage(i);
                    // An interrupt only shortens the current sleep; counting carries on.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onFirstResume() {
        //获取网络请求对象
        httpService = new HttpService(this);
        // obtainCode and register both dereference httpService, and this is the only place it is
        // created.
        setUpDefaults();
        //设置及时更新获取按钮
        updateObtainButton();
        //监听滑动是否结束
        slideView.setOnScrollCompletedListener(new CustomSwitchView.ScrollCompletedListener() {

            @Override
            public void onScrollCompleted() {
                slideCompleted = true;
            }
        });
    }

    /**
     * 开始倒计时
     */
    public void startCountdown() {
        // Called only after the server confirms the SMS went out. The counter is set to 60 before
        // the thread starts because the thread reads its starting value from it.
        obtainCodeButton.setText(R.string.get_code_again_60);
        obtainCodeButton.setClickable(false);// 倒计时开始，不可获取验证码
        obtainCodeButton.setBackgroundColor(0xffaaaaaa);
        EJYApplication.getInstance().setCountdownSeconds(60);// 重新记数
        startCountdownThread();
    }

    /**
     * 获取注册账号的验证码
     */
    public void obtainCode(View v) {
        String phone = accountInput.getText().toString();
        // checkPhone returns 0 for a valid number, 1 for an empty one and 6 for a bad format; any
        // other code ends the method without a message.
        int returnCode = CheckInputUtils.checkPhone(phone);
        if (returnCode == 0) {
            showDefaultProgress();
            // The saved topic preference, filled by topicHandler, is used when present; otherwise
            // AppUtil.getOrCreateTopic supplies one.
            String savedTopic = AppPreferences.getInstance().getString("topic");
            String topic;
            if (TextUtils.isEmpty(savedTopic)) {
                topic = AppUtil.getOrCreateTopic();

            } else {
                topic = savedTopic;
            }
            // The reply's result code arrives as a string and is parsed to an int. 1 means the SMS
            // was sent and starts the cooldown, 20001 means the phone is already registered, and
            // anything else shows the server's remarks. A null result only dismisses the progress
            // dialog.
            httpService.checkRegisterCode(phone, pictureCode, topic,
                new HttpUtil.ResponseResultHandler<ResponseResult>() {

                    @Override
                    public void onResult(boolean success,
                                         ResponseResult result) {
                        dismissProgress();

                        if (null != result) {
                            if (1 == Integer.parseInt(result.getResultCode())) {
                                ToastUtil
                                        .showToast(R.string.send_message_sucess);
                                startCountdown();
                            } else if (20001 == Integer.parseInt(result
                                    .getResultCode())) {
                                ToastUtil.showToast(R.string.account_is_exist);
                            } else {

                                ToastUtil.showToast(result.getRemarks());

                                if ("图片校验码错误".equals(result.getRemarks())) {
                                }
                            }
                            LogUtil.debug("HttpUtil", result.toString());
                        }
                    }
                });
        } else if (returnCode == 1) {
            ToastUtil.showToast(R.string.please_input_phone);
        } else if (returnCode == 6) {
            ToastUtil.showToast(R.string.please_check_phone_format);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the agreement link and the register button act. Tapping the checkbox just logs its
        // state; register hands the checkbox itself to checkRegisterInput.
        switch (v.getId()) {// 判断触发事件的组件ID
            case R.id.isAgree:
                LogUtil.debug("HttpUtil", agreeCheckBox.isChecked() + "");
                break;
            case R.id.login_treaty:
                WebServiceTreatyActivity.start(this);
                break;
            case R.id.register_btn_ok:
                register(v);
                break;
            default:
                break;
        }

    }

    /**
     * 注册
     */
    public void register(View v) {
        account = accountInput.getText().toString();
        String passWord = passwordInput.getText().toString();
        String passWordConfirm = confirmPasswordInput.getText().toString();
        String codePhone = codeInput.getText().toString().trim();
        // checkRegisterInput returns 0 when every field passes; the cases below map its other
        // codes to messages, and some also clear the offending field. The password is copied into
        // the password field only on the success path, because onResponse saves that field once
        // the server accepts the account.
        int returnCode = CheckInputUtils.checkRegisterInput(account,
            passWord, codePhone, passWordConfirm, agreeCheckBox);
        switch (returnCode) {
            case 0:
                showDefaultProgress();
                password = passWord;
                httpService.register(account, password, codePhone,
                    responseHandler);
                break;
            case 1:
                ToastUtil.showToast("手机号码不能为空");
                break;
            case 2:
                ToastUtil.showToast("密码不能为空");
                break;
            case 3:
                ToastUtil.showToast("请再次输入密码");
                break;
            case 4:
                ToastUtil.showToast("密码不能为空");
                confirmPasswordInput.setText("");
                break;
            case 5:

                ToastUtil.showToast("密码需要设置为8-16位字母加数字的组合密码");
                break;
            case 6:
                ToastUtil.showToast("手机号码格式错误");
                accountInput.setText("");
                break;
            case 8:
                ToastUtil.showToast("验证码不能为空");
                codeInput.setText("");
                break;
            case 9:
                ToastUtil.showToast("验证码格式错误");
                codeInput.setText("");
                break;
            case 10:
                ToastUtil.showToast("请同意晨光服务协议");
                break;
            // Codes with no case of their own, such as 7, show nothing.
            default:
                break;
        }
    }

    @Override
    public void onResponse(boolean success, ResponseResult result) {
        super.onResponse(success, result);
        dismissProgress();
        if (null != result) {
            if (Integer.parseInt(result.getResultCode()) == 20001) {
                ToastUtil.showToast("用户已经存在");
            } else if (Integer.parseInt(result.getResultCode()) == 1) {
                AppPreferences.getInstance().putString2("accountStr", account);
                AppPreferences.getInstance().putString2(
                        "passwordStr", password);
                Intent intent = new Intent();
                intent.putExtra("account", account);
                intent.putExtra("password", password);
                finish();
            } else if (Integer.parseInt(result.getResultCode()) == 20008) {
                LogUtil.debug("HttpUtil", result.toString());
                ToastUtil.showToast("短信验证码错误");
                codeInput.setText("");
            } else {
                LogUtil.debug("HttpUtil", result.toString());
                ToastUtil.showToast(result.getRemarks());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds this screen to the application's activities list; onDestroy removes it.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getContentResolver().unregisterContentObserver(smsContent);
            LogUtil.debug("HttpUtil", "解除短信监听变化成功");
            // destroyed flips only after the SMS observer has been unregistered, inside the same
            // try block. The countdown thread picks it up on its next tick.
            destroyed = true;
            ((EJYApplication) getApplication()).activities.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册短信监听变化
        try {
            // onStart can run many times, so any earlier observer is removed before a new one is
            // registered. The new SmsContent wraps codeInput and watches the SMS content URI
            // including descendants, which keeps a single observer active.
            if (smsContent != null) {
                getContentResolver().unregisterContentObserver(smsContent);
            }
            smsContent = new SmsContent(RegisterActivity.this,
                    new Handler(), codeInput);
            getContentResolver().registerContentObserver(
                    Uri.parse("content://sms/"), true,
                    smsContent);
            LogUtil.debug("HttpUtil", "注册短信监听变化成功");
        } catch (Exception e) {
            // Any exception while registering is treated as missing SMS permission: the system
            // settings screen opens and a toast asks for SMS read access.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
            ToastUtil.showToast("该应用需要读取短信的权限");
        }
    }

}
