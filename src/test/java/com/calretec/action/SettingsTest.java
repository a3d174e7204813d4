package com.calretec.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.calretec.action.ui.activity.AboutActivity;
import com.calretec.action.ui.activity.FeedbackActivity;
import com.calretec.action.ui.activity.SettingActivity;
import com.calretec.action.ui.activity.UserGuideActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.widget.SwitchButton;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.CacheManagerUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings (reminders, cache, app update), about, help and feedback, from the "mine" tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    @Before
    public void loggedOut() {
        // the app's session lives in statics, which outlast a test
        App.Intent_data.userData = null;
        App.Intent_data.token = "";
        PhoneApps.opened.clear();
    }

    private static StartApp.Screens loggedIn() {
        StartApp.Screens phone = Phone.pastIntro();
        play(phone, "tap 我的", "tap llUserAvatar", "type inputViewUserName 13800000000",
                "type inputViewPassword abc12345", "tap ejyLogin", "wait 3000");
        return phone;
    }

    private static void play(StartApp.Screens phone, String... steps) {
        for (String step : steps) {
            phone.step(step.split(" ", 3));
        }
    }

    /** What the user sees: the screen's texts, then a dialog's. */
    private static List<String> seen(StartApp.Screens phone) {
        List<String> texts = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
        if (StartApp.Screens.dialog() != null) {
            texts.addAll(StartApp.Screens.texts(StartApp.Screens.dialog()));
        }
        return texts;
    }

    private static boolean checked(StartApp.Screens phone, String row) {
        return ((SwitchButton) phone.find(row + "/switchButton")).isChecked();
    }

    @Test
    public void remindersSwitchedAreKeptAfterReopening() {
        StartApp.Screens phone = loggedIn();
        play(phone, "tap ivSetting", "tap rlNewMessageReminding", "tap rlUnDisturb/switchButton",
                "tap rlSound/switchButton", "back", "wait 3000", "tap rlNewMessageReminding");
        assertTrue(checked(phone, "rlShowDetail"));
        assertTrue(checked(phone, "rlUnDisturb"));
        assertFalse(checked(phone, "rlSound"));
        assertTrue(checked(phone, "rlVibration"));
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        StartApp.Screens phone = loggedIn();
        CacheManagerUtil.cacheDir.mkdirs();
        Files.write(new File(CacheManagerUtil.cacheDir, "page.bin").toPath(), new byte[2048]);
        play(phone, "tap ivSetting");
        assertTrue(seen(phone).toString(), seen(phone).contains("2.00KB"));
        play(phone, "tap rlClearCache");
        assertTrue(seen(phone).contains("确定要清理缓存吗？"));
        play(phone, "tap 确定");
        assertTrue(seen(phone).toString(), seen(phone).contains("0.0Byte"));
    }

    @Test
    public void aNewerVersionIsDownloadedFromTheServerAndHandedToTheInstaller() throws Exception {
        StartApp.Screens phone = loggedIn();
        play(phone, "tap ivSetting", "tap rlUpdateAppVersion", "wait 1000");
        assertTrue(seen(phone).toString(), seen(phone).get(seen(phone).size() - 3).startsWith("有可用的新版本V3.3.0"));
        play(phone, "tap 立即更新", "wait 1000");
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AppUtil.getApkName());
        assertArrayEquals(Files.readAllBytes(Paths.get("target/resources.ap_")), Files.readAllBytes(apk.toPath()));

        play(phone, "wait 3000", "tap rlUpdateAppVersion", "wait 1000", "tap 立即更新");
        Intent install = PhoneApps.opened.get(PhoneApps.opened.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://downloads/all_downloads/0", install.getData().toString());
    }

    @Test
    public void aVersionIsComparedPartByPartAsNumbers() {
        StartApp.Screens phone = loggedIn();
        play(phone, "tap ivSetting");
        System.setProperty("stubserver.appVersion", "3.10.0");
        try {
            play(phone, "tap rlUpdateAppVersion", "wait 1000");
        } finally {
            System.clearProperty("stubserver.appVersion");
        }
        assertTrue(seen(phone).toString(), seen(phone).get(seen(phone).size() - 3).startsWith("有可用的新版本V3.10.0"));
    }

    @Test
    public void theSameVersionOrNoAnswerIsToldAndNothingIsDownloaded() {
        StartApp.Screens phone = loggedIn();
        play(phone, "tap ivSetting");
        System.setProperty("stubserver.appVersion", "3.2.2");
        try {
            play(phone, "tap rlUpdateAppVersion", "wait 1000");
        } finally {
            System.clearProperty("stubserver.appVersion");
        }
        assertEquals("您当前已是最新版本!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, StartApp.Screens.dialog());
    }

    @Test
    public void aboutShowsTheVersionCallsTheHotLineAndSharesTheApp() {
        StartApp.Screens phone = Phone.pastIntro();
        play(phone, "tap 我的", "tap 关于我们");
        assertTrue(phone.top() instanceof AboutActivity);
        assertTrue(seen(phone).contains("V3.2.2"));
        play(phone, "tap vgCallHotLine");
        assertEquals(1, PhoneApps.opened.size());
        Intent call = PhoneApps.opened.get(0);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());
        play(phone, "wait 3000", "tap weiXinShare");
        assertTrue(ShadowLog.getLogsForTag("share").get(0).msg.contains("分享成功"));
    }

    @Test
    public void helpPageFromTheServerOpensThePdfTheTutorialAndFeedback() throws Exception {
        StartApp.Screens phone = Phone.pastIntro();
        play(phone, "tap 我的", "tap 用户指南");
        assertTrue(phone.top() instanceof UserGuideActivity);
        WebView page = (WebView) phone.find("webView");
        assertEquals(System.getProperty("calretec.server") + "/help/index.html", Shadows.shadowOf(page).getLastLoadedUrl());

        Object bridge = Shadows.shadowOf(page).getJavascriptInterface("IOTNativeApp");
        bridge.getClass().getMethod("pushToIntroductionPDFWebView", String.class).invoke(bridge, "http://127.0.0.1/manual.pdf");
        phone.settle(100);
        assertEquals("http://127.0.0.1/manual.pdf", PhoneApps.opened.get(PhoneApps.opened.size() - 1).getDataString());
        bridge.getClass().getMethod("pushToRutorial", String.class).invoke(bridge, "http://127.0.0.1/tutorial.html");
        phone.settle(500);
        assertTrue(phone.top() instanceof WebViewDeviceHomePagerActivity);
        play(phone, "back", "tap 反馈");
        assertTrue(phone.top() instanceof FeedbackActivity);
    }

    @Test
    public void feedbackWithTwoPicturesIsKeptByTheServer() throws Exception {
        StartApp.Screens phone = loggedIn();
        play(phone, "tap 用户指南", "tap 反馈", "tap ivAdd", "tap 从相册选择", "tap ivAdd", "tap 拍照",
                "type etText 面包机预约功能很好用", "tap 提交", "wait 2000");
        assertEquals("发送反馈成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof UserGuideActivity);
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTTP_TAG")) {
            if (item.msg.contains("图片上传成功")) urls.add(item.msg.split("url = \n")[1].split("\n")[0]);
        }
        assertEquals(2, urls.size());
        for (String url : urls) {
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(in.read() == 0x89); // a PNG
            }
        }
    }

    @Test
    public void feedbackNeedsALoginAndSomeTextAndTakesAGalleryPicture() throws Exception {
        StartApp.Screens phone = Phone.pastIntro();
        play(phone, "tap 我的", "tap 用户指南", "tap 反馈", "tap 提交");
        assertTrue(seen(phone).contains("请先登录"));

        play(phone, "tap 确定", "type inputViewUserName 13800000000", "type inputViewPassword abc12345",
                "tap ejyLogin", "wait 3000");
        assertTrue(phone.top() instanceof FeedbackActivity);
        play(phone, "tap 提交");
        assertEquals("还没有输入您的建议喔~~", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof FeedbackActivity);

        // a picture from the gallery goes with it
        File picked = new File(phone.top().getCacheDir(), "picked.png");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        play(phone, "gallery " + picked.getPath(), "tap ivAdd", "tap 从相册选择", "wait 500");
        assertEquals(android.view.View.VISIBLE, phone.find("iv0").getVisibility());
    }
}
