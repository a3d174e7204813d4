/*
 * Confirms a bound phone number and tells the user how to log in next time. start packs the phone
 * and login type into the intent; initContent reads them back as empty strings when absent, stores
 * the phone in App.Intent_data.bindPhone and builds the hint. The OK button moves on to
 * UserInfoActivity, while in the non-"1" case a link in the hint goes to RegisterActivity instead;
 * both paths close this screen.
 */
package com.calretec.action.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;

public class BindPhoneWinActivity extends BaseActivity {
    private TextView textView;
    private String phone;
    private String loginType;

    public static void start(Context context, String phone, String type) {
        Intent intent = new Intent(context, BindPhoneWinActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bindphone_win;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        TopBar top = (TopBar) ViewUtil.findView(this, R.id.topBar);
        top.setTitle("绑定手机号");
        textView = (TextView) ViewUtil.findView(this, R.id.text);
        loginType = StringUtil.nullToEmpty(getIntent().getStringExtra("type"));
        phone = StringUtil.nullToEmpty(getIntent().getStringExtra("phone"));
        App.Intent_data.bindPhone = phone;

        updateHintText();

        final TextView tvok = (TextView) ViewUtil.findView(this, R.id.tv_ok);
        tvok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(UserInfoActivity.class);
                BindPhoneWinActivity.this.finish();
            }
        });
    }

    private void updateHintText() {
        // Login type "1" keeps the existing password, so the text is plain; any other value,
        // including a missing one, gets the longer text with a link.
        if ("1".equals(loginType)) {
            textView.setText("下次请使用" + phone + "登录, 登录密码不变");
        } else {
            String htString = "下次请使用" + phone + "登录, 登录密码为手机号码后8位修改密码";
            SpannableString spanText = new SpannableString(htString);
            spanText.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(currentActivity,
                            RegisterActivity.class);
                    intent.putExtra(
                            "INTENT_FLAG_INTO_REGISTER",
                            1003);
                    startActivity(intent);
                    finish();
                }

                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    textPaint.setColor(getResources().getColor(
                            R.color.colorPrimary));
                    textPaint.setUnderlineText(true);
                }
            }, phone.length()+5 + 16, phone.length()+5 + 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan;
            // without it the link would only be styled.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spanText);
        }
    }
}
