/*
 * Lets the user bind a phone number, or with type "1" change it, by entering the number and an SMS
 * code, sending the current login user id as the token. Text watchers on both inputs toggle the
 * send-code and bind buttons and re-run validation, which writes the shared phoneValid flag that
 * both click handlers read. The send-code click checks the number, asks the server for a code and
 * starts a 60-second countdown that keeps the button disabled. The bind click checks the code and
 * posts the form on a background thread: to the third-party binding endpoint when the application
 * reports initialized, otherwise to the phone binding endpoint. Success opens BindPhoneWinActivity
 * and closes this screen.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.ThirdbindinguserEntity;
import com.calretec.action.http.HttpHelper;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.CheckInputUtils;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.InputView;
import com.calretec.action.widget.TopBar;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingPhoneActivity extends BaseActivity {


    /**
     * Launch mode from the intent extra. "1" turns the screen into change-number mode (new title,
     * hidden center layout, non-clickable footer) and also forces the result screen's "1" flag
     * after a successful bind.
     */
    private String type;
    private InputView phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;//发送验证码
    private TextView phoneHintText;
    private TextView hiNumberText;
    private TextView hiCodeText;
    private TextView bindButton;//绑定按钮
    private TextView bottomText;
    /**
     * Written by every updateHintVisibility call. In phone mode it reflects the number; in code
     * mode it reflects only the code. Its value when a button is tapped is whatever that handler's
     * own validation just set.
     */
    private boolean phoneValid;

    /**
     * Picks the enabled label in setSendCodeEnabled; true shows the resend text instead of the
     * first-send text.
     */
    private boolean resendSent = false;
    /***
     * 60秒获取验证码倒计时
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            // Remaining milliseconds are truncated to whole seconds, e.g. 59400 / 1000 shows 59.
            sendCodeButton.setText("重新发送(" + l / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Re-enables the button and restores its label and blue color when the countdown ends.
            setSendCodeEnabled(true);
        }
    };

    /**
     * Entry point for callers; the type string is passed through unchanged and read back in
     * initViews.
     */
    public static void start(Context context, String type) {
        Intent intent = new Intent(context, BindingPhoneActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_binding_phone;
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        // The type must be read here, before initTypeViews switches the layout on it.
        type = intent.getStringExtra("type");
        phoneInput = (InputView) ViewUtil.findView(this, R.id.inputViewUserName);//手机号输入框
        phoneInput.setCheckboxVisibility(View.GONE);
        // Both input-mode calls set the phone field up for numeric entry before listeners are
        // attached in bindListeners.
        phoneInput.setEditInputDefaultNumber();
        phoneInput.setEditInputNumber();//可接受手机号输入
        codeInput = (EditText) ViewUtil.findView(this, R.id.etVerificationCode);//验证码输入框
        sendCodeButton = (TextView) ViewUtil.findView(this, R.id.tvVerificationCode);//发送验证码
        phoneHintText = (TextView) ViewUtil.findView(this, R.id.phone_hint);
        hiNumberText = (TextView) ViewUtil.findView(this, R.id.tvHiNumber);
        hiCodeText = (TextView) ViewUtil.findView(this, R.id.tvHiCode);
        bindButton = (TextView) ViewUtil.findView(this, R.id.tv_bind);//绑定按钮
        bottomText = (TextView) ViewUtil.findView(this, R.id.tv_bottom);
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("绑定手机号");
        // Order matters: initTypeViews may retitle the bar set just above, and bindListeners needs
        // every view field already assigned.
        initTypeViews();
        bindListeners();
    }

    private void initTypeViews() {
        // The footer starts as an underlined blue skip-binding link that simply closes the screen.
        bottomText.setText(Html.fromHtml("<u><font color='#3CADFF'>暂不绑定</font></u>"));
        bottomText.setClickable(true);
        bottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Change-number mode looks the views up again and disables the footer click while
        // replacing its text. It also overrides the title set in initViews and hides the center
        // layout.
        if("1".equals(type)){
            phoneInput = (InputView) ViewUtil.findView(this, R.id.inputViewUserName);//手机号输入框
            phoneInput.setCheckboxVisibility(View.GONE);
            phoneInput.setEditInputDefaultNumber();
            phoneInput.setEditInputNumber();
            codeInput = (EditText) ViewUtil.findView(this, R.id.etVerificationCode);//验证码输入框
            // Must come after setOnClickListener above, which makes the view clickable again.
            bottomText.setClickable(false);
            TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
            topBar.setTopBarTitle("更换手机号");
            LinearLayout bind_layout = (LinearLayout) ViewUtil.findView(this, R.id.center_layout);
            bind_layout.setVisibility(View.GONE);
            bottomText.setText("更换手机号后，可以使用新手机号登录乐享家");
        }
    }

    private void bindListeners() {
        // One watcher class is attached to both fields, so editing either one refreshes both
        // buttons and re-validates the phone number.
        phoneInput.inputEdit.addTextChangedListener(new MyTextWatcher());
        codeInput.addTextChangedListener(new MyTextWatcher());
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode "1" validates only the phone; a request is sent only when the number
                // matches isPhoneNumber.
                updateHintVisibility(phoneInput.getTextString(), codeInput.getText().toString(), "1");
                if (phoneValid) {
                    requestVerificationCode();
                }
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode "0" validates only the code, so phoneValid here means the code is 6 to 12
                // letters or digits; the number is not re-checked on this path.
                updateHintVisibility(phoneInput.getTextString(), codeInput.getText().toString(), "0");
                if (phoneValid) {
                    // The application's initialized flag chooses the endpoint. Third-party binding
                    // also sends the stored thirdType and thirdId; plain binding does not.
                    if(EJYApplication.getInstance().initialized) {
                        bindThirdPartyAccount();
                    }else{
                        bindPhone();
                    }
                }
            }
        });
    }

    /**
     * Shared by both inputs. It reads the current text of both fields rather than the changed
     * CharSequence, so it behaves the same whichever field fired. The layout-change callback is
     * empty.
     */
    class MyTextWatcher implements TextWatcher, View.OnLayoutChangeListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The bind button turns blue and clickable only when both fields are non-empty; any
            // stale code error hint is hidden at the same time.
            if (!TextUtils.isEmpty(phoneInput.getTextString()) && !TextUtils.isEmpty(codeInput.getText().toString())) {
                //可点击
                bindButton.setClickable(true);
                Drawable drawable = getResources().getDrawable(R.drawable.shape_corner_blue_fill_blue);
                bindButton.setBackground(drawable);
                hiCodeText.setVisibility(View.INVISIBLE);
            } else {
                //背景变灰
                Drawable drawable = getResources().getDrawable(R.drawable.shape_bind_gray);
                bindButton.setBackground(drawable);
                bindButton.setClickable(false);
            }
            //验证码TextView
            if (!TextUtils.isEmpty(phoneInput.getTextString())) {
                sendCodeButton.setTextColor(getResources().getColor(R.color.code_blue));
                sendCodeButton.setClickable(true);
            } else {
                sendCodeButton.setTextColor(getResources().getColor(R.color.divider_line_color));
                sendCodeButton.setClickable(false);
                //背景变灰
                Drawable drawable = getResources().getDrawable(R.drawable.shape_bind_gray);
                bindButton.setBackground(drawable);
                bindButton.setClickable(false);
                phoneHintText.setVisibility(View.VISIBLE);
                hiNumberText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skipped on an empty number so the format error hint does not appear while the field
            // is cleared.
            if (!TextUtils.isEmpty(phoneInput.getTextString())) {
                updateHintVisibility(phoneInput.getTextString(), codeInput.getText().toString(), "1");
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        }
    }

    /**
     * Builds the form on the UI thread, then posts it on a new thread because HttpHelper.post
     * returns the response body directly.
     */
    private void bindThirdPartyAccount() {
        Map<String, String> t_map = new HashMap<>();
        t_map.put("key","1");
        t_map.put("token",EJYApplication.getInstance().getLoginUserId());
        t_map.put("checkcode",codeInput.getText().toString());
        t_map.put("account",phoneInput.getTextString());
        // Third-party identity saved earlier in SPUtil; an absent value is sent as an empty
        // string.
        t_map.put("thirdType",""+SPUtil.getValue("thirdType","").toString());
        t_map.put("thirdId",""+SPUtil.getValue("thirdId","").toString());

        new Thread(){
            @Override
            public void run() {
                String str = HttpHelper.getInstance().post("https://api.service.example/app/user/third/thirdbindinguser",t_map);
                LogUtil.debug("HttpUtil","第三方绑定返回的结果：：："+str);
                final String resultCode = JsonUtil.getJsonString(str,"resultCode");
                // A missing or empty resultCode, e.g. when the request produced no JSON, ends the
                // thread with no feedback.
                if(!TextUtils.isEmpty(resultCode)) {
                    // Any code other than "1" is a failure whose data text is shown in the code
                    // hint. Views are touched only through runOnUiThread.
                    if (!"1".equals(resultCode)) {
                        final String data = JsonUtil.getJsonString(str, "data");
                        LogUtil.debug("HttpUtil", "第三方绑定返回的结果：：：" + data);
                        if (!TextUtils.isEmpty(data)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hiCodeText.setVisibility(View.VISIBLE);
                                    hiCodeText.setText(data);
                                }
                            });
                        }
                    } else {
                        // On success the body is parsed again into the entity to read newUser, and
                        // the entity's own resultCode is checked once more before navigating.
                        ThirdbindinguserEntity thirdbindinguserEntity = JsonUtil.parseObject(str, ThirdbindinguserEntity.class);
                        if (thirdbindinguserEntity != null) {
                            if("1".equals(""+thirdbindinguserEntity.resultCode)){
                                // Result-screen flag is "0" only for a new user outside
                                // change-number mode, and "1" otherwise.
                                if (thirdbindinguserEntity.newUser && !type.equals("1")) {
                                    BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "0");
                                } else {
                                    BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(),"1");
                                }
                                finish();
                            }else{
                                ToastUtil.showToast(thirdbindinguserEntity.data.toString());
                            }
                        } else {
                            ToastUtil.showToast("获取服务器失败");
                        }
                    }
                }
            }
        }.start();
    }

    private void requestVerificationCode() {
        // checkPhone result 0 sends the request, 1 and 6 show the matching toast, and any other
        // value does nothing.
        int i = CheckInputUtils.checkPhone(phoneInput.getTextString());
        if(i==0) {
            new HttpService(this).checkThirdCode(phoneInput.getTextString(), new HttpUtil.ResponseResultHandler<ResponseResult>() {
                @Override
                public void onResult(boolean t_is_success, ResponseResult t_obj) {
                    if (null == t_obj) {
                        LogUtil.debug("HttpUtil", "null == obj");
                        return;
                    } else {
                        // Only code 1 disables the button and starts the countdown, and 20001
                        // reports an existing account. Other codes show the server remarks, or a
                        // generic failure text when remarks are empty.
                        if (1 == Integer.parseInt(t_obj.getResultCode())) {
                            ToastUtil.showToast(R.string.send_message_sucess);
                            setSendCodeEnabled(false);
                            countDownTimer.start();
                        } else if (20001 == Integer.parseInt(t_obj.getResultCode())) {
                            ToastUtil.showToast(R.string.account_is_exist);
                        } else {
                            if (!TextUtils.isEmpty(t_obj.getRemarks())) {
                                ToastUtil.showToast(t_obj.getRemarks());
                            } else {
                                ToastUtil.showToast("验证码请求失败");
                            }
                        }
                        LogUtil.debug("HttpUtil", t_obj.toString());
                    }
                }
            });
        }else if(i==1){
            ToastUtil.showToast(R.string.please_input_phone);
        }else if(i==6){
            ToastUtil.showToast(R.string.please_check_phone_format);
        }
    }

    public static boolean isPhoneNumber(String number){
        // Eleven digits starting with 1, with a restricted second and third digit. "13812345678"
        // matches via [358][0-9] and "16612345678" via 66, while "16012345678" and "12012345678"
        // fail.
        Pattern p = Pattern.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
        Matcher matcher = p.matcher(number);
        return matcher.matches();
    }

    /**
     * Same request and response handling as bindThirdPartyAccount, but posted to the phone binding
     * endpoint without thirdType or thirdId.
     */
    private void bindPhone() {
        Map<String, String> t_map = new HashMap<>();
        t_map.put("key","1");
        t_map.put("token",EJYApplication.getInstance().getLoginUserId());
        t_map.put("checkcode",codeInput.getText().toString());
        t_map.put("account",phoneInput.getTextString());
        new Thread(){
            @Override
            public void run() {
                String str = HttpHelper.getInstance().post("https://api.service.example/app/user/third/userbindingphone",t_map);
                final String resultCode = JsonUtil.getJsonString(str,"resultCode");
                if(!TextUtils.isEmpty(resultCode)) {
                    if (!"1".equals(resultCode)){
                        final String data = JsonUtil.getJsonString(str,"data");
                        LogUtil.debug("HttpUtil","第三方绑定返回的结果：："+"："+data);
                        if(!TextUtils.isEmpty(data)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hiCodeText.setVisibility(View.VISIBLE);
                                    hiCodeText.setText(data);
                                }
                            });
                        }
                    }else{
                        ThirdbindinguserEntity thirdbindinguserEntity = JsonUtil.parseObject(str, ThirdbindinguserEntity.class);
                        LogUtil.debug("HttpUtil","手机绑定返回的结果：：："+str);
                        if (thirdbindinguserEntity != null) {
                            if("1".equals(""+thirdbindinguserEntity.resultCode)){
                                if (thirdbindinguserEntity.newUser && !type.equals("1")) {
                                    BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "0");
                                } else {
                                    BindPhoneWinActivity.start(BindingPhoneActivity.this, phoneInput.getTextString(), "1");
                                }
                                finish();
                            }else{
                                ToastUtil.showToast(thirdbindinguserEntity.data.toString());
                            }
                        } else {
                            ToastUtil.showToast("获取服务器失败");
                        }
                    }
                }
            }
        }.start();
    }

    //验证码验证结果
    public static boolean isVerificationCodeValid(String code){
        // matches() requires the whole input to be 6 to 12 letters or digits: "12345" fails, while
        // "123456" and "abc123def456" pass.
        Pattern pattern = Pattern.compile("([a-zA-Z0-9]{6,12})");
        Matcher m = pattern.matcher(code);
        return m.matches();
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onDestroy() {
        // Stops ticks that would otherwise keep updating the button after the screen is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * 更新提示信息：手机号、验证码是否合法
     */
    private void updateHintVisibility(String phone, String code, String type) {
        // The type argument picks which input is judged. Either branch overwrites phoneValid, so
        // the last call before a button check decides it.
        if ("1".equals(type)) {
            if (!isPhoneNumber(phone)) {
                phoneHintText.setVisibility(View.GONE);
                hiNumberText.setVisibility(View.VISIBLE);
                phoneValid = false;
            } else {
                // A valid number shows the normal hint and hides the format error.
                phoneHintText.setVisibility(View.VISIBLE);
                hiNumberText.setVisibility(View.GONE);
                phoneValid = true;
            }
        } else {
            if (!isVerificationCodeValid(code)) {
                hiCodeText.setVisibility(View.VISIBLE);
                phoneValid = false;
            } else {
                hiCodeText.setVisibility(View.INVISIBLE);
                phoneValid = true;
            }
        }
    }
    /**
     * 设置发送验证码按钮状态
     *
     * @param enabled Enable/disable
     */
    private void setSendCodeEnabled(final boolean enabled) {
        // Disabling blocks clicks during the countdown even if the text watcher marks the view
        // clickable again.
        sendCodeButton.setFocusable(enabled);
        sendCodeButton.setEnabled(enabled);

        if (enabled) {
            // The label is restored only when enabling; while disabled, the countdown ticks supply
            // the text.
            sendCodeButton.setText(resendSent ? "重新发送" : "发送验证码");
            // Opaque ARGB colors: blue when enabled, gray when disabled.
            sendCodeButton.setTextColor(0xff3cadff);
        } else {
            sendCodeButton.setTextColor(0xffcccccc);
        }
    }
}
