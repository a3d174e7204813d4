/*
 * Asks for the current login password before the bound phone number can be changed. The next
 * button's look and clickability follow whether the password field is empty, kept in step by a
 * layout-change listener plus a pre-draw check. Tapping the button sends the phone number from
 * App.Intent_data and the typed password to the server. A "1" result opens BindingPhoneActivity
 * with "1" and closes this screen; anything else shows the hint under the field.
 */
package com.calretec.action.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.InputView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class ChangeBindPhoneActivity extends BaseActivity {

    private TextView nextButton;
    private InputView passwordInput;
    private TextView identifyingCodeHint;

    /**
     * Only onLayoutChange does any work. The watcher is registered as a layout-change listener,
     * and is also run before a draw whenever the input's emptiness no longer matches the button state.
     */
    class MyTextWatcher implements TextWatcher, View.OnLayoutChangeListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Non-empty input gives the blue, clickable button. Empty input gives the grey,
            // unclickable one and also hides the error hint, so clearing the field removes a stale
            // failure message.
            if (!TextUtils.isEmpty(passwordInput.getTextString())) {
                Drawable drawable = getResources().getDrawable(R.drawable.shape_corner_blue_fill_blue);
                nextButton.setBackground(drawable);
                nextButton.setClickable(true);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.shape_corner_gary_fill_gary);
                nextButton.setBackground(drawable);
                nextButton.setClickable(false);
                identifyingCodeHint.setVisibility(View.GONE);
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ChangeBindPhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        nextButton = (TextView) ViewUtil.findView(this, R.id.tv_next);
        passwordInput = (InputView) ViewUtil.findView(this, R.id.et_pwd);
        identifyingCodeHint = (TextView) ViewUtil.findView(this, R.id.tvHintIdentifyingCode);
        passwordInput.setLeftImage(R.mipmap.ic_identifying_code);
        passwordInput.setEditHint("请输入登录密码");
        passwordInput.setEditInputTypePassword();

        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("更换手机号");

        ((TextView) ViewUtil.findView(this, R.id.tv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();

            }
        });

        final MyTextWatcher watcher = new MyTextWatcher();
        passwordInput.addOnLayoutChangeListener(watcher);
        passwordInput.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // isEmpty equal to isClickable means the state is out of step: either empty but
                // clickable, or filled but not clickable. onLayoutChange ignores its layout
                // arguments, so zeros are passed, and returning true lets the draw go ahead.
                if (TextUtils.isEmpty(passwordInput.getTextString()) == nextButton.isClickable()) {
                    watcher.onLayoutChange(passwordInput, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                return true;
            }
        });

    }

    private void verifyPassword() {
        // Empty input is also caught here, because the button can be tapped before the state check
        // has run.
        if(TextUtils.isEmpty(passwordInput.getTextString())){
            ToastUtil.showToast("请输入密码");
            return;
        }

        HttpService.checkLoginPassword(App.Intent_data.userData.phone, passwordInput.getTextString(), new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String result) {
                LogUtil.debug("HTTP_TAG", "密码验证返回+++++++++++" + result);
                // Server-reported failures go through onFailure2, so they show the same hint as a
                // transport failure.
                if (HttpService.isFailed(result)) {
                    onFailure2(HttpService.getErrorMessage(result));
                } else {
                    BaseResponseEntity baseResponseEntity = JsonUtil.parseObject(result, BaseResponseEntity.class);

                    if (baseResponseEntity != null && "1".equals("" + baseResponseEntity.resultCode)) {

                        identifyingCodeHint.setVisibility(View.GONE);

                        BindingPhoneActivity.launch(ChangeBindPhoneActivity.this,"1");
                        finish();
                        // finish() only schedules the close, so this line still runs and keeps the
                        // verified password in App.Intent_data.
                        App.Intent_data.loginPassword = passwordInput.getTextString();
                    } else {
                        // A response that parses but lacks resultCode "1" is handled like a wrong
                        // password.
                        onFailure2("验证失败");
                        identifyingCodeHint.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure2(String error) {
                LogUtil.debug("HTTP_TAG", "获取服务器失败");
                identifyingCodeHint.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_bind_phone;
    }

}
