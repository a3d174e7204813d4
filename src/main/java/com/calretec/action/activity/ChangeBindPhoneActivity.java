/*
 * Lets the user confirm their login password before changing the bound phone number. The password
 * field drives the state of the next button: non-empty input gives a blue, clickable button, and
 * empty input gives a gray, unclickable one and hides the error hint. A click on the button sends
 * the password with the logged-in user's id for validation. A result code of 1 opens the
 * phone-binding screen and closes this one, and any other code shows the hint text.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.InputView;
import com.calretec.action.widget.TopBar;

public class ChangeBindPhoneActivity extends BaseActivity{

    private InputView passwordInput;
    private TextView nextButton;
    private TextView hintText;

    /**
     * Launches this screen from any context without extras.
     */
    public static void start(Context context){
        Intent intent=new Intent(context,ChangeBindPhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_bind_phone;
    }

    @Override
    protected void initViews() {
        nextButton=ViewUtil.findView(this,R.id.tv_next);
        hintText=ViewUtil.findView(this,R.id.tvHintIdentifyingCode);
        passwordInput=ViewUtil.findView(this,R.id.et_pwd);
        // The field is set up as a masked password input with a numeric default keyboard.
        passwordInput.setLeftImage(R.mipmap.ic_identifying_code);
        passwordInput.setEditHint("请输入登录密码");
        passwordInput.setEditInputTypePassword();
        passwordInput.setEditInputDefaultNumber();
        ((TopBar)ViewUtil.findView(this,R.id.topBar)).setTopBarTitle("更换手机号");
        ((TextView)ViewUtil.findView(this,R.id.tv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The button state is refreshed on layout passes of the input view, and before a draw
        // whenever the input's emptiness no longer matches it. The TextWatcher callbacks of
        // MyTextWatcher are empty and never change it.
        final MyTextWatcher watcher = new MyTextWatcher();
        passwordInput.addOnLayoutChangeListener(watcher);
        // The pre-draw check is true only when the two states disagree, either empty text with a
        // clickable button or typed text with an unclickable one. Only then is the shared update
        // run again, so a draw where they already agree does nothing. Returning true lets the draw
        // go ahead.
        passwordInput.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (TextUtils.isEmpty(passwordInput.getTextString()) == nextButton.isClickable()) {
                    // The zero coordinates are never read by onLayoutChange, which looks only at
                    // the current text.
                    watcher.onLayoutChange(passwordInput, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                return true;
            }
        });

    }

    @Override
    protected void onFirstResume() {

    }

    /**
     * 监听 密码是否已输入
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

        /**
         * Sets the button's background and clickability from whether the password text is empty.
         * Clearing the field also hides the error hint, so a failed validation message goes away
         * once the user starts over.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(!TextUtils.isEmpty(passwordInput.getTextString())){
                Drawable drawable=getResources().getDrawable(R.drawable.shape_corner_blue_fill_blue);
                nextButton.setBackground(drawable);
                nextButton.setClickable(true);
            }else{
                Drawable drawable=getResources().getDrawable(R.drawable.shape_bind_gray);
                nextButton.setBackground(drawable);
                nextButton.setClickable(false);
                hintText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The empty check shows a toast instead of sending a request. Otherwise the user id is turned
     * into a string by concatenation and sent with the raw password.
     */
    private void submit() {
        if(TextUtils.isEmpty(passwordInput.getTextString())){
            ToastUtil.showToast("请输入密码");
        }else{
            HttpService service=new HttpService(this);
            service.validatePassword(""+EJYApplication.getInstance().user.userId, passwordInput.getTextString(), new HttpUtil.ResponseResultHandler<ResponseResult>() {
                @Override
                public void onResult(boolean success, ResponseResult obj) {
                    // A null result only logs, so the screen stays as it is and no hint is shown.
                    if(null==obj){
                        LogUtil.debug("HttpUtil","null == obj");
                    }else{
                        // The result code arrives as a string and is parsed to choose a branch.
                        // Only 1 counts as success.
                        switch (Integer.parseInt(obj.resultCode)){
                            case 1:
                                hintText.setVisibility(View.GONE);
                                // The binding screen is opened with "1" before this activity
                                // finishes, so going back skips the password step.
                                BindingPhoneActivity.start2(ChangeBindPhoneActivity.this,"1");
                                finish();
                                break;
                            default:
                                LogUtil.debug("HttpUtil","获取数据失败");
                                hintText.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            });
        }
    }
}
