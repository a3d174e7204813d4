/*
 * Drives the real app screens under Robolectric the way a user would, against the server at the
 * calretec.server address, which is set up once per class. The checks read toasts, the top
 * activity, the texts in its window, and the server's own answers to direct requests. Every UI
 * step goes through the helpers at the end: openLogin reaches the login screen, tap and type pass
 * step arrays to phone.step, and rest spaces repeated taps. Tests that register use their own
 * phone numbers. 13800000000 is used without registering and logs in with abc12345.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.activity.FindPwdActivity;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.activity.PasswordSecurityActivity;
import com.calretec.action.ui.activity.AgreementActivity;
import com.calretec.action.ui.activity.BindPhoneWinActivity;
import com.calretec.action.ui.activity.BindingPhoneActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MainActivity;
import com.calretec.action.ui.activity.RegisterActivity;
import com.calretec.action.ui.activity.UserInfoActivity;
import com.calretec.action.ui.widget.InputView;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.CheckInputUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, log in, third-party login, passwords, phone binding, profile, log out and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by openLogin, which every test that drives screens calls first.
     */
    private StartApp.Screens phone;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test of this class.
        Phone.server();
    }

    /** A new process: no MQTT session of an earlier test. */
    @Before
    public void freshSession() {
        MqttClientHelper.getInstance().disconnect();
    }

    @Test
    public void registerWithTheTextedCodeOpensTheLoginPrefilled() throws Exception {
        openLogin();
        // tvRegister on the login screen opens registration; the second tvRegister below submits
        // that form.
        tap("tvRegister");
        type("inputViewUserName", "13900000011");
        tap("tvVerificationCode");
        // A wrong code first, to check that the server refuses it.
        type("etVerificationCode", "000000");
        type("inputViewPassword", "abc12345");
        type("inputViewPasswordConfirm", "abc12345");
        rest();
        tap("tvRegister");
        assertEquals("注册失败 验证码错误", ShadowToast.getTextOfLatestToast());

        // The real code the server sent for this number.
        type("etVerificationCode", sms());
        rest();
        tap("tvRegister");
        assertTrue(phone.top() instanceof LoginActivity);
        // The login screen comes back with the new account and password already filled in; seen()
        // is the failure message.
        assertTrue(seen().toString(), seen().contains("13900000011") && seen().contains("abc12345"));
        rest();
        tap("ejyLogin");
        phone.settle(1500);
        assertTrue(phone.top() instanceof MainActivity);
        // A new account has no devices.
        assertTrue(seen().toString(), seen().contains("我的设备 0"));
    }

    @Test
    public void logInShowsTheUsersProfileAndRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        openLogin();
        tap("ejyLogin");
        // Submitting with both fields still empty.
        assertEquals("用户名和密码不能为空!", ShadowToast.getTextOfLatestToast());
        rest();
        logIn("13800000000", "wrong999");
        assertEquals("登录失败 密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);
        rest();
        logIn("13800000000", "abc12345");
        assertTrue(phone.top() instanceof MainActivity);
        // This account's profile name is 张三.
        assertTrue(seen().toString(), seen().contains("张三") && seen().toString().contains("我的设备 "));

        tap("ivSetting");
        tap("tvLogOff");
        // Confirms the log-out dialog.
        tap("确定");
        phone.settle(1000);
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        // After logging out, the login screen offers the saved accounts.
        assertTrue("saved accounts", phone.find("ivSelect").isShown());

        // the app's push-topic request failed: a login then starts no push client on an empty topic
        App.Intent_data.topic = null;
        rest();
        logIn("13800000000", "abc12345");
        // A longer wait so that anything that fails after the login has time to write a crash log.
        phone.settle(6000);
        assertTrue(phone.top() instanceof MainActivity);
        // The crash folder may never have been created, so a null list also passes.
        String[] crashes = new File(phone.top().getFilesDir(), "crash").list();
        assertTrue("crash logs", crashes == null || crashes.length == 0);
    }

    @Test
    public void thirdPartyLoginMakesAnAccountThatIsAskedToBindAPhone() throws Exception {
        openLogin();
        tap("weiXinLogin");
        phone.settle(1500);
        assertTrue(phone.top() instanceof BindingPhoneActivity);
        // Ten digits make the number hint appear.
        type("inputViewUserName", "1370000000");
        assertTrue(phone.find("tvHiNumber").isShown());
        type("inputViewUserName", "13700000012");
        tap("tvVerificationCode");
        // A two-digit code makes the code hint appear.
        type("etVerificationCode", "12");
        tap("tv_bind");
        assertTrue(phone.find("tvHiCode").isShown());
        type("etVerificationCode", sms());
        tap("tv_bind");
        phone.settle(1000);
        assertTrue(phone.top() instanceof BindPhoneWinActivity);
        assertTrue(seen().toString(), seen().toString().contains("下次请使用13700000012登录"));
        assertTrue(post("/calretec/user/login", "account=13700000012&password=00000012").contains("\"resultCode\":\"1\""));
        assertEquals("13700000012", App.Intent_data.userData.phone);
        assertEquals("13700000012", App.Intent_data.loginAccount);
        // Reopening the login screen shows the bound phone as the account.
        phone.step(new String[]{"open", ".ui.activity.LoginActivity"});
        assertEquals("13700000012", ((InputView) phone.find("inputViewUserName")).getTextString());
    }

    @Test
    public void aResetPasswordWorksAtTheNextLoginAndTheOldOneIsRefused() throws Exception {
        // The account is made on the server first; the app then only resets its password.
        register("13900000017", "abc12345");
        openLogin();
        tap("tvForgotPassword");
        assertTrue(seen().contains("重置登录密码"));
        type("inputViewUserName", "13900000017");
        tap("tvVerificationCode");
        type("etVerificationCode", sms());
        type("inputViewPassword", "reset1234");
        type("inputViewPasswordConfirm", "reset1234");
        rest();
        tap("tvRegister");
        assertTrue(phone.top() instanceof LoginActivity);
        // After the reset, the login screen is filled in with the new password.
        assertTrue(seen().toString(), seen().contains("reset1234"));
        logIn("13900000017", "abc12345");
        assertEquals("登录失败 密码错误", ShadowToast.getTextOfLatestToast());
        rest();
        logIn("13900000017", "reset1234");
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void payAndLoginPasswordsAreResetFromTheSettings() throws Exception {
        openLogin();
        logIn("13800000000", "abc12345");
        tap("ivSetting");
        // The pay-password screen uses the register screen's field ids, and its submit button is
        // also tvRegister.
        tap("rlResetPayPassword");
        tap("tvVerificationCode");
        type("etVerificationCode", sms());
        type("inputViewPassword", "654321");
        type("inputViewPasswordConfirm", "654321");
        rest();
        tap("tvRegister");
        assertEquals("支付密码重置成功", ShadowToast.getTextOfLatestToast());
        tap("rlResetPassword");
        tap("tvVerificationCode");
        type("etVerificationCode", sms());
        // The login password is set back to abc12345, so the shared account still works with that
        // password.
        type("inputViewPassword", "abc12345");
        type("inputViewPasswordConfirm", "abc12345");
        rest();
        tap("tvRegister");
        assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheBoundPhoneChecksTheLoginPasswordOnTheServer() throws Exception {
        register("13900000013", "abc12345");
        openLogin();
        logIn("13900000013", "abc12345");
        tap("llUserAvatar");
        tap("rlContact");
        type("et_pwd", "wrong1234");
        tap("tv_next");
        // A wrong password shows the hint and stays on this screen.
        assertTrue(phone.find("tvHintIdentifyingCode").isShown());
        assertEquals("密码错误", ((TextView) phone.find("tvHintIdentifyingCode")).getText().toString());
        type("et_pwd", "abc12345");
        tap("tv_next");
        assertTrue(phone.top() instanceof BindingPhoneActivity);
        type("inputViewUserName", "13600000014");
        tap("tvVerificationCode");
        type("etVerificationCode", sms());
        tap("tv_bind");
        assertTrue(seen().toString(), seen().toString().contains("下次请使用13600000014登录"));
        // replaceAll keeps only the resultCode digits, so a failure reports the code instead of
        // the whole body.
        assertEquals("1", post("/calretec/user/login", "account=13600000014&password=abc12345").replaceAll(".*\"resultCode\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void anEditedProfileIsSavedOnTheServerAndReadBack() throws Exception {
        register("13900000015", "abc12345");
        openLogin();
        logIn("13900000015", "abc12345");
        tap("llUserAvatar");
        assertTrue(phone.top() instanceof UserInfoActivity);
        tap("rlUserName");
        type("etContent", "李四");
        tap("tvOK");
        rest();
        tap("rlGender");
        tap("女");
        phone.step(new String[]{"back"});
        phone.settle(1000);
        assertTrue(seen().toString(), seen().contains("李四"));
        tap("llUserAvatar");
        assertTrue(seen().toString(), seen().contains("李四") && seen().contains("女"));

        // the avatar: picked from the album, cropped by the phone's crop screen, uploaded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // A 40×40 all-red PNG serves as the photo picked from the album.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.step(new String[]{"gallery", picked.getPath()});
        tap("rlAvatar");
        tap("从相册选择");
        ShadowActivity screen = shadowOf(phone.top());
        // The crop screen's result is given by hand: its intent comes back with RESULT_OK and the
        // bitmap in the "data" extra.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        phone.settle(1500);
        String avatar = App.Intent_data.userData.uicon;
        // The uploaded avatar is kept as a URL on the server under /img/avatar-.
        assertTrue(avatar, avatar.startsWith(System.getProperty("calretec.server") + "/img/avatar-"));
        try (InputStream in = new URL(avatar).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            // The centre pixel of the 40×40 image shows the server returns the picked photo.
            assertEquals(Color.RED, served.getPixel(20, 20));
        }
    }

    @Test
    public void aLoginElsewhereKicksTheFirstSessionOut() throws Exception {
        openLogin();
        logIn("13800000000", "abc12345");
        phone.settle(1500);
        // A second login to the same account from another place.
        phone.step(new String[]{"elsewhere", "13800000000", "abc12345"});
        phone.settle(1500);
        assertTrue(StartApp.Screens.texts(StartApp.Screens.dialog()).toString(),
                StartApp.Screens.texts(StartApp.Screens.dialog()).contains("您的账号已在别处登录,请重新登录"));
        tap("确定");
        phone.settle(1000);
        assertTrue(phone.top() instanceof LoginActivity);
        // The kick-out also clears the logged-in user data.
        assertEquals(null, App.Intent_data.userData);
    }

    @Test
    public void theAgreementIsThePageOfTheServer() throws Exception {
        openLogin();
        tap("tvAgreement");
        assertTrue(phone.top() instanceof AgreementActivity);
        // The Robolectric shadow records the last URL the WebView was asked to load.
        String url = shadowOf((WebView) phone.find("webView")).getLastLoadedUrl();
        assertEquals(System.getProperty("calretec.server") + "/agreement.html", url);
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter reads the whole stream as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("用户服务协议"));
        }
    }

    @Test
    public void theOlderScreensChangeAndResetThePassword() throws Exception {
        register("13900000016", "abc12345");
        openLogin();
        logIn("13900000016", "abc12345");
        // This screen is opened straight from an intent, not through the menus.
        phone.start(new Intent(RuntimeEnvironment.getApplication(), PasswordSecurityActivity.class));
        tap("保存");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // The checks below fail one at a time in order: empty, then mismatch, then format.
        type("llOldPassword", "abc12345");
        type("llNewPassword", "abcd12345");
        type("llPasswordConfirm", "abcd1234");
        rest();
        tap("保存");
        assertEquals("两次密码输入的不一致", ShadowToast.getTextOfLatestToast());
        type("llNewPassword", "abcdefgh");
        type("llPasswordConfirm", "abcdefgh");
        rest();
        tap("保存");
        // abcdefgh has no digits, so the letters-and-digits rule refuses it.
        assertEquals("密码需要设置为8-16位字母加数字的组合密码", ShadowToast.getTextOfLatestToast());
        type("llNewPassword", "abcd12345");
        type("llPasswordConfirm", "abcd12345");
        rest();
        tap("保存");
        phone.settle(1000);
        assertTrue(post("/calretec/user/login", "account=13900000016&password=abcd12345").contains("\"resultCode\":\"1\""));
        assertEquals("abcd12345", AppPreferences.getInstance().getString("passwordStr")); // kept for the next automatic login

        phone.start(new Intent(RuntimeEnvironment.getApplication(), FindPwdActivity.class));
        type("find_et_account", "13900000016");
        tap("find_btn_obtain");
        // the user looks at another screen and comes back: one SMS watcher still
        phone.step(new String[]{"open", ".ui.activity.AboutActivity"});
        phone.step(new String[]{"back"});
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).size());
        type("find_input_code", sms());
        type("find_et_password01", "found1234");
        type("find_et_password02", "found1234");
        // The agreement box must be ticked before submitting.
        tap("isAgree");
        tap("find_btn_ok");
        phone.settle(1000);
        assertTrue(post("/calretec/user/login", "account=13900000016&password=found1234").contains("\"resultCode\":\"1\""));
    }

    @Test
    public void theOlderScreensInputChecksNameTheFirstFault() {
        CheckBox agreed = new CheckBox(RuntimeEnvironment.getApplication());
        agreed.setChecked(true);
        // The arguments are phone, password, code, confirmation and the agreement box. Codes: 1
        // empty phone, 6 ten-digit phone, 2 empty password, 3 empty confirmation, 4 mismatch, 5
        // digits-only password, 8 empty code, 9 bad code, 10 box not ticked, 0 valid.
        assertEquals(1, CheckInputUtils.checkPhone(""));
        assertEquals(6, CheckInputUtils.checkPhone("1380000000"));
        assertEquals(2, CheckInputUtils.checkInput("13800000000", "", "123456", "", agreed));
        assertEquals(3, CheckInputUtils.checkInput("13800000000", "abc12345", "123456", "", agreed));
        assertEquals(4, CheckInputUtils.checkInput("13800000000", "abc12345", "123456", "abc12346", agreed));
        assertEquals(5, CheckInputUtils.checkInput("13800000000", "12345678", "123456", "12345678", agreed));
        assertEquals(8, CheckInputUtils.checkInput("13800000000", "abc12345", "", "abc12345", agreed));
        assertEquals(9, CheckInputUtils.checkInput("13800000000", "abc12345", "12ab", "abc12345", agreed));
        // A new CheckBox starts unticked.
        assertEquals(10, CheckInputUtils.checkInput("13800000000", "abc12345", "123456", "abc12345", new CheckBox(RuntimeEnvironment.getApplication())));
        assertEquals(0, CheckInputUtils.checkInput("13800000000", "abc12345", "123456", "abc12345", agreed));
    }

    // ------------------------------------------------------------------ the user's steps

    private void openLogin() {
        phone = Phone.pastIntro();
        // From the 我的 tab, the avatar area leads to the login screen.
        tap("我的");
        tap("llUserAvatar");
        assertTrue(phone.top() instanceof LoginActivity);
    }

    private void logIn(String account, String password) {
        type("inputViewUserName", account);
        type("inputViewPassword", password);
        tap("ejyLogin");
        phone.settle(1500);
    }

    /** An account made through the server's own requests, as another phone would. */
    private static void register(String account, String password) throws Exception {
        // First the server is asked to send a code, and registration then uses that code through
        // sms().
        post("/calretec/user/register/checkcode", "key=1&phone=" + account);
        post("/calretec/user/register", "key=1&account=" + account + "&password=" + password + "&checkcode=" + sms());
    }

    private static String post(String path, String form) throws Exception {
        // Writing output makes HttpURLConnection send a POST; form is sent as given, without URL
        // encoding, so values must be plain.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(System.getProperty("calretec.server") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter reads the whole body as one token; an empty body makes next()
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The last code the server texted (its log). */
    private static String sms() {
        return System.getProperty("stubserver.sms");
    }

    /** Taps on one screen count once a second. */
    private static void rest() throws InterruptedException {
        // 1100 ms is just over a second, so the next tap on the same screen counts.
        Thread.sleep(1100);
    }

    private void tap(String id) {
        phone.step(new String[]{"tap", id});
    }

    private void type(String id, String text) {
        phone.step(new String[]{"type", id, text});
    }

    private List<String> seen() {
        // Collects the texts from the top activity's whole window, including views that are not in
        // its content area.
        return StartApp.Screens.texts(phone.top().getWindow().getDecorView());
    }
}
