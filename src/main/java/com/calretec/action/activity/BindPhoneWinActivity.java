/*
 * Confirmation screen shown after a phone number is bound, driven by the "phone" and "type" extras
 * that start() puts into the intent. It tells the user to log in with that phone next time. For
 * any type other than "1", the last four characters of that text become a link that opens
 * PasswordSecurityActivity for the phone. The OK button copies the phone into the logged-in user's
 * phone and contact fields. Both OK and the top bar's right button then launch StartActivity with
 * the phone and close this screen.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.User;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class BindPhoneWinActivity extends BaseActivity {

    private TextView hintView;
    /**
     * Read when the activity object is constructed, so it refers to whichever user was logged in
     * at that moment; the OK handler writes into this object.
     */
    private User currentUser = EJYApplication.getInstance().getLoginUser();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bindphone_win;
    }

    public static void start(Context context, String phone, String type) {
        Intent intent = new Intent(context, BindPhoneWinActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle("绑定手机号");
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                // Unlike OK, this path leaves the user's phone and contact fields unchanged.
                StartActivity.launch(BindPhoneWinActivity.this, getIntent().getStringExtra("phone"));
                finish();
            }
        });
        hintView = (TextView) ViewUtil.findView(this, R.id.text);
        setHintText();
        TextView rightView = (TextView) ViewUtil.findView(BindPhoneWinActivity.this, R.id.tv_ok);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the in-memory user object held by the application is changed here.
                currentUser.phone = getIntent().getStringExtra("phone");
                currentUser.contact = getIntent().getStringExtra("phone");
                StartActivity.launch(BindPhoneWinActivity.this, getIntent().getStringExtra("phone"));
                finish();
            }
        });
    }

    private void setHintText(){
        // equals is called on the extra itself, so the "type" extra must be present.
        if(getIntent().getStringExtra("type").equals("1")){
            hintView.setText("下次请使用" + getIntent().getStringExtra("phone") + "登录登录密码不变");
        }else{
            // Offsets for the link: the prefix is 5 characters and the suffix 18, with the link
            // text at suffix positions 14 to 18. For an 11-digit phone the span runs from 30 to
            // 34, the end of the 34-character text.
            SpannableString spannableString = new SpannableString("下次请使用" + getIntent().getStringExtra("phone") + "登录登录密码为手机号码后8位修改密码");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PasswordSecurityActivity.start(BindPhoneWinActivity.this, getIntent().getStringExtra("phone"));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.code_blue));    //设置文字颜色
                    ds.setUnderlineText(true);      //设置下划线
                }
            };
            // the link covers the trailing "修改密码"
            spannableString.setSpan(clickableSpan, (getIntent().getStringExtra("phone").length() + 5 + 14), (getIntent().getStringExtra("phone").length() + 5 + 18), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan.
            hintView.setMovementMethod(LinkMovementMethod.getInstance());
            hintView.setText(spannableString);
        }
    }
    /**
     * Nothing needs to run on the first resume of this screen.
     */
    @Override
    protected void onFirstResume() {

    }


}
