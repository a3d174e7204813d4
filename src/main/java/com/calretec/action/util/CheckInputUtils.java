package com.calretec.action.util;

import android.text.TextUtils;
import android.widget.CheckBox;

/**
 * Input checks of the older account screens. Each returns 0 when the input passes, else the code
 * of the first check that failed: 1 phone empty, 2 password empty, 3 confirmation empty, 4
 * confirmation differs, 5 password not 8-16 letters and digits, 6 phone format, 8 code empty, 9
 * code format, 10 agreement not ticked.
 */
public final class CheckInputUtils {

    private CheckInputUtils() {
    }

    public static int checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 1;
        }
        return StringUtil.isPhoneNumber(phone) ? 0 : 6;
    }

    /** Phone, new password, texted code, confirmation and agreement of a reset or a registration. */
    public static int checkInput(String phone, String password, String code, String confirm, CheckBox agree) {
        int phoneCode = checkPhone(phone);
        if (phoneCode != 0) {
            return phoneCode;
        }
        if (TextUtils.isEmpty(password)) {
            return 2;
        }
        if (TextUtils.isEmpty(confirm)) {
            return 3;
        }
        if (!password.equals(confirm)) {
            return 4;
        }
        if (password.length() < 8 || password.length() > 16 || !StringUtil.isValidPassword(password)) {
            return 5;
        }
        if (TextUtils.isEmpty(code)) {
            return 8;
        }
        if (!code.matches("\\d{4,8}")) {
            return 9;
        }
        return agree.isChecked() ? 0 : 10;
    }
}
