/*
 * Checks the scanner's three inputs: a picture chosen from the album, which PhoneApps hands back
 * for the file named by the "gallery" step; a camera frame passed to Screens.camera; and text
 * typed in the scanner's input dialog. Each test then asserts which screen or message the decoded
 * code leads to. Codes come from pictures the app itself draws (a screenshot of the share screen,
 * or BitmapUtil.createQRCode), from the stub server's replies, or from typed strings. Tests that
 * need two accounts log A out and B in on one phone, and reply calls HttpService directly to check
 * what the server now holds.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.ui.activity.DeviceShareActivity;
import com.calretec.action.ui.activity.QRCodeDistributionActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.activity.QRCodeScannerSuccessActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Scanning codes: album picture, camera frame and typed text, routed to their screens; codes the server made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * The two accounts the stub server accepts with the password used in login.
     */
    static final String A = "13800000000", B = "13900000003";

    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    @Test
    public void aShareCodePictureFromTheAlbumAddsTheDeviceToASecondAccount() throws Exception {
        StartApp.Screens phone = loggedIn(A);
        // The share is started directly with the top activity, which must be a BaseActivity for
        // the cast.
        DeviceUtil.shareDevice((BaseActivity) phone.top(), "1146");
        phone.settle(2000);
        assertTrue(phone.top() instanceof DeviceShareActivity);
        // The shot's name must match the path the gallery step reads later,
        // target/screens/scan-test-share-code.png.
        phone.shot("scan-test-share-code");
        // Each string is split on spaces into one step; together they leave the share screen and
        // log A off through the settings screen.
        for (String s : new String[]{"back", "tap 我的", "tap ivSetting", "tap tvLogOff", "tap 确定"}) phone.step(s.split(" "));
        phone.settle(1000);
        login(phone, B);

        phone.step(new String[]{"gallery", "target/screens/scan-test-share-code.png"});
        scanner(phone).step(new String[]{"tap", "相册"});
        phone.settle(3000);
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof QRCodeScannerSuccessActivity);
        assertTrue(texts(phone).contains("厨房达人分享的设备: 智能牛排机 NP-01"));
        phone.step(new String[]{"tap", "btn"});
        phone.settle(1500);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The server now lists device 1146 among B's devices.
        assertTrue(reply(phone, "getMyDevices").contains("\"did\":\"1146\""));
    }

    @Test
    public void anAlbumPictureOfAnotherTextShowsItsMessageAndLeavesNoThreadBehind() throws Exception {
        // The code holds "abc", which the scanner decodes but does not accept.
        File picture = new File("target/scan-test-text.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            BitmapUtil.createQRCode("abc").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartApp.Screens phone = Phone.pastIntro();
        phone.step(new String[]{"gallery", picture.getPath()});
        scanner(phone).step(new String[]{"tap", "相册"});
        phone.settle(3000);
        assertTrue(texts(phone).toString(), texts(phone).contains("二维码数据错误,请重新扫描"));
        phone.step(new String[]{"tap", "确定"});
        assertFalse(phone.top() instanceof QRCodeScannerActivity);
        // No thread's stack may hold a frame of QRCodeScannerActivity once the scanner is closed,
        // so work the album decode started must have ended.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            assertFalse(java.util.Arrays.toString(stack).contains(QRCodeScannerActivity.class.getName()));
        }
    }

    @Test
    public void typedCodesLandOnTheirScreensAndBadOnesShowTheirMessages() {
        StartApp.Screens phone = Phone.pastIntro();
        type(scanner(phone), "$SERVER/qr?id=W9oyhL");
        assertTrue(phone.top() instanceof QRCodeDistributionActivity);
        assertTrue(texts(phone).contains("智能面包机 MB-01"));
        phone.step(new String[]{"tap", "btnAdd"});
        // Adding a device without a login is refused with this message.
        assertTrue(texts(phone).contains("请先登录"));
        phone.step(new String[]{"tap", "取消"});
        phone.step(new String[]{"back"});

        type(scanner(phone), "$SERVER/qr?id=202");
        assertTrue(phone.top() instanceof WebViewDeviceHomePagerActivity);
        phone.step(new String[]{"back"});

        // Each pair gives a typed text and the message it must show: a foreign link, empty text,
        // unknown text and an expired device code.
        String[][] messages = {{"https://example.org/a", "是否打开链接"}, {"", "二维码数据为空,请重新扫描"},
                {"abc", "二维码数据错误,请重新扫描"}, {"$SERVER/calretec/code/device?code=999", "该二维码已过期,请重新扫描"}};
        for (String[] m : messages) {
            type(scanner(phone), m[0]);
            assertTrue(m[0] + " " + texts(phone), texts(phone).contains(m[1]));
            // The link prompt is dismissed with 取消, every other message with 确定.
            phone.step(new String[]{"tap", m[0].startsWith("https") ? "取消" : "确定"});
        }
    }

    @Test
    public void theCameraDecodesAFrameShowingALabelCode() throws Exception {
        File label = new File("target/scan-test-label.png");
        // The label's URL is built from the stub server's address, which Phone.server put in
        // calretec.server.
        Bitmap code = BitmapUtil.createQRCode(System.getProperty("calretec.server") + "/qr?id=jVEl1C");
        try (FileOutputStream out = new FileOutputStream(label)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartApp.Screens phone = Phone.pastIntro();
        scanner(phone).camera(label);
        phone.settle(3000);
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof QRCodeDistributionActivity);
        assertTrue(texts(phone).contains("智能牛排机 NP-01"));
    }

    @Test
    public void aHouseholdInviteCodeJoinsTheScannerToTheHousehold() {
        StartApp.Screens phone = loggedIn(A);
        // The regex keeps the value of the reply's "data" field, e.g. {"code":0,"data":"XYZ"}
        // gives XYZ; a reply without that field comes back unchanged.
        String invite = reply(phone, "getHouseholdQrCode").replaceAll(".*\"data\":\"([^\"]*)\".*", "$1");
        for (String s : new String[]{"tap 我的", "tap ivSetting", "tap tvLogOff", "tap 确定"}) phone.step(s.split(" "));
        phone.settle(1000);
        login(phone, B);
        type(scanner(phone), invite);
        assertTrue(texts(phone).toString(), texts(phone).contains("张三的家"));
        phone.step(new String[]{"tap", "btn"});
        phone.settle(1500);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(reply(phone, "getHouseholdList").contains("张三的家"));
    }

    @Test
    public void aCodeScannedForAWebPageGoesBackToThePagesCallback() throws Exception {
        StartApp.Screens phone = loggedIn(A);
        phone.step(new String[]{"tap", "我的"});
        phone.step(new String[]{"tap", "tvOrderAll"});
        assertTrue(phone.top() instanceof ShopActivity);
        WebView page = (WebView) phone.find("webView");
        Object bridge = shadowOf(page).getJavascriptInterface("EG_Shop");
        // getMethod finds only public methods, and setAccessible lets invoke reach the method even
        // when the bridge's class is not public.
        java.lang.reflect.Method scan = bridge.getClass().getMethod("nativeQRCoderScan", String.class);
        scan.setAccessible(true);
        // The JSON names the page function that receives the result, here onScanned.
        scan.invoke(bridge, "{\"callback\":\"onScanned\"}");
        phone.settle(500);
        // The bridge call has already opened the scanner, so the text is typed without scanner().
        type(phone, "abc");
        assertEquals("javascript:onScanned({\"scanData\":\"abc\"})", shadowOf(page).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ the user's steps

    static StartApp.Screens loggedIn(String account) {
        StartApp.Screens phone = Phone.pastIntro();
        phone.step(new String[]{"tap", "我的"});
        phone.step(new String[]{"tap", "llUserAvatar"});
        login(phone, account);
        return phone;
    }

    static void login(StartApp.Screens phone, String account) {
        phone.step(new String[]{"type", "inputViewUserName", account});
        // Every account is logged in with the same password.
        phone.step(new String[]{"type", "inputViewPassword", "abc12345"});
        phone.step(new String[]{"tap", "ejyLogin"});
        phone.settle(3000);
    }

    /** Home tab, scan icon: the scanner. */
    static StartApp.Screens scanner(StartApp.Screens phone) {
        phone.step(new String[]{"tap", "首页"});
        phone.step(new String[]{"tap", "ivScan"});
        assertTrue(phone.top() instanceof QRCodeScannerActivity);
        return phone;
    }

    /** "输入条码" (drawn under the scan box), then the text and OK. */
    static void type(StartApp.Screens phone, String text) {
        // The touch lands on the label drawn inside the viewfinder view, which opens the input
        // dialog.
        phone.step(new String[]{"touch", "viewfinder_view", "128 374"});
        phone.step(new String[]{"type", "etContent", text});
        phone.step(new String[]{"tap", "tvOK"});
        phone.settle(1500);
    }

    static List<String> texts(StartApp.Screens phone) {
        List<String> texts = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
        // Scanner messages also appear in dialogs, so the open dialog's texts are appended to the
        // window's texts.
        if (StartApp.Screens.dialog() != null) texts.addAll(StartApp.Screens.texts(StartApp.Screens.dialog()));
        return texts;
    }

    /** The server's reply to the logged-in user's request (getMyDevices, getHouseholdList or getHouseholdQrCode). */
    static String reply(StartApp.Screens phone, String request) {
        // A one-element array lets the anonymous callback store the body from inside the local
        // class.
        final String[] body = {null};
        HttpUtil.ResponseCallBack keep = new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String json) {
                body[0] = json;
            }
        };
        if (request.equals("getMyDevices")) HttpService.getMyDevices(keep);
        else if (request.equals("getHouseholdList")) HttpService.getHouseholdList(keep);
        else HttpService.getHouseholdQrCode(App.Intent_data.userData.egFamilyId, keep);
        // Polls at most 40 times; a reply that never comes yields null, and the caller's contains
        // or replaceAll then throws.
        for (int i = 0; i < 40 && body[0] == null; i++) phone.settle(50);
        return body[0];
    }
}
