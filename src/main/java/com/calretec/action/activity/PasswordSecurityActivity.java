/*
 * Changes the logged-in user's password using three input rows: current, new and confirmation.
 * savePassword validates the input locally and then sends the change through httpService.
 * resultHandler either saves the new password with the stored login info and closes the screen, or
 * shows the server's remarks. httpService is created in onFirstResume, so saving depends on that
 * having run, and MyTextWatcher warns about a mismatch while the confirmation is typed.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class PasswordSecurityActivity extends BaseActivity {


    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private HttpService httpService;

    /**
     * Fills one labelled row by setting its edit hint and its label, then returns the EditText for
     * later reading.
     */
    private EditText initInputItem(int viewId, int hintId, int labelId) {
        LinearLayout llItem = ViewUtil.findView(this, viewId);
        EditText et = ViewUtil.findView(llItem, R.id.et);
        et.setHint(hintId);
        TextView tv = ViewUtil.findView(llItem, R.id.tv);
        tv.setText(labelId);
        return et;
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, PasswordSecurityActivity.class));
    }

    /**
     * The phone extra only selects a branch in savePassword, and both branches send the same
     * changePassword request.
     */
    public static void start(Context context, String phone) {
        Intent intent = new Intent(context, PasswordSecurityActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    /**
     * Success is result code 1, parsed from the string returned by getResultCode, so a non-numeric
     * code throws NumberFormatException. On success, the stored account name and the trimmed new
     * password are saved with the current login user before the screen finishes.
     */
    HttpUtil.ResponseResultHandler<ResponseResult> resultHandler = new HttpUtil.ResponseResultHandler<ResponseResult>() {
        @Override
        public void onResult(boolean isSuccess, ResponseResult data) {
            dismissProgress();
            if (data == null) {
                ToastUtil.showToast("保存失败,请重试!");
            } else {
                switch (Integer.parseInt(data.getResultCode())) {
                    case 1:
                        String accountName = (String) SPUtil.getValue("accountStr", "");
                        LoginResult loginResult = LoginResult.getInstance(PasswordSecurityActivity.this);
                        loginResult.saveLoginInfo(EJYApplication.getInstance().getLoginUser(), accountName, newPasswordEdit.getText().toString().trim());
                        ToastUtil.showToast("保存密码成功");
                        finish();
                        break;
                    default:
                        ToastUtil.showToast("保存失败:" + data.getRemarks());
                        break;
                }
            }
        }
    };

    /**
     * Checks run in a fixed order, and each failure stops with a toast: login, empty fields,
     * mismatch, then the 8-16 length rule and StringUtil.isValidPassword. For example, abc1234
     * typed into both new fields passes the first three checks but fails on length.
     */
    private void savePassword() {
        String userId = EJYApplication.getInstance().getLoginUserId();
        String oldPasswordStr = oldPasswordEdit.getText().toString().trim();
        String newPasswordStr = newPasswordEdit.getText().toString().trim();
        String confirmPasswordStr = confirmPasswordEdit.getText().toString().trim();
        // With no logged-in user id, the login screen is opened instead of sending anything.
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.showToast("您还未登录或者会话已过期,请重新登录");
            startActivity(new Intent(this, com.calretec.action.ui.activity.LoginActivity.class));
            return;
        }
        if (TextUtils.isEmpty(oldPasswordStr) || TextUtils.isEmpty(newPasswordStr) || TextUtils.isEmpty(confirmPasswordStr)) {
            ToastUtil.showToast("密码不能为空");
            return;
        }
        if (!newPasswordStr.equals(confirmPasswordStr)) {
            ToastUtil.showToast("两次密码输入的不一致");
            // Only the new and confirmation fields are cleared on a mismatch; the current password
            // is kept.
            newPasswordEdit.setText("");
            confirmPasswordEdit.setText("");
            return;
        }
        if (newPasswordStr.length() < 8 || newPasswordStr.length() > 16
                ||!StringUtil.isValidPassword(newPasswordStr)) {
            ToastUtil.showToast("密码需要设置为8-16位字母加数字的组合密码");
            return;
        }
        // This progress is dismissed by resultHandler for both success and failure.
        super.showProgress("正在验证当前密码...");
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            httpService.changePassword(userId, oldPasswordStr, newPasswordStr, resultHandler);
        } else {
            String mobile = AppPreferences.getInstance().getString("accountStr");
            httpService.changePassword(userId, oldPasswordStr, newPasswordStr, resultHandler);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_password_security;
    }

    @Override
    protected void initViews() {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(ValueUtil.getString(R.string.self_common_list_item_password_security));
        topBar.setTopBarRightText(ValueUtil.getString(R.string.save));
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() {
                savePassword();
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });
        oldPasswordEdit = initInputItem(R.id.llOldPassword, R.string.old_password_hint, R.string.old_password);
        newPasswordEdit = initInputItem(R.id.llNewPassword, R.string.new_password_hint, R.string.new_password);
        confirmPasswordEdit = initInputItem(R.id.llPasswordConfirm, R.string.password_confirm_hint, R.string.password_confirm);
        confirmPasswordEdit.addTextChangedListener(new MyTextWatcher());
        // setRawInputType sets the numeric keyboard type without the other changes setInputType
        // would make, such as the transformation method.
        oldPasswordEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        newPasswordEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // In debug mode, the three fields are prefilled with a current password and matching new
        // and confirmation values.
        if (EJYApplication.debugMode) {
            oldPasswordEdit.setText("12345678");
            newPasswordEdit.setText("23456789");
            confirmPasswordEdit.setText("23456789");
        }
    }

    @Override
    protected void onFirstResume() {
        // savePassword uses this instance, so saving must not run before the first resume.
        httpService = new HttpService(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // Paired with the removal in onDestroy, which keeps the application's activities list
        // current.
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }


    /**
     * Warns once the confirmation is at least as long as the new password and differs from it, so
     * no toast appears while it is still shorter. For example, with new password abc12345, typing
     * abc1234 shows nothing, while abc12346 shows the warning.
     */
    class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim())) {
                if (!(confirmPasswordEdit.getText().toString().trim().length() <
                        newPasswordEdit.getText().toString().trim().length())) {
                    if (!newPasswordEdit.getText().toString().trim().
                            equals(confirmPasswordEdit.getText().toString().trim())) {
                        ToastUtil.showToast("两次密码输入的不一致");
                    }
                }
            }
        }
    }
}
