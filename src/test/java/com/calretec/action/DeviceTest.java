/*
 * Covers devices a user already has, from the device tab, the device's web page and its JS bridge
 * to device info, members, unbind and share. loggedIn() signs in, and tapRow() opens a row of any
 * AdapterView by its text. call() and server() read the server's replies directly over HTTP, so
 * the tests can compare the screen with server state. report() pushes device state to the server,
 * and shows() polls the screen because that state arrives later. After each test, closeMqtt()
 * disconnects the app's MQTT client.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.ui.activity.DeviceInfoActivity;
import com.calretec.action.ui.activity.DeviceShareActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.activity.family.BindDeviceMemberActivity;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuListView;
import com.calretec.action.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Devices in use: the 智能 tab, the device page and its bridge, device info, members, unbind, share. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @BeforeClass
    public static void server() throws Exception {
        // Set before Phone.server() runs, so the property is already in place whenever the server
        // reads it.
        System.setProperty("stubserver.upgradeMs", "500");
        Phone.server();
    }

    @Test
    public void theDeviceTabShowsEachDevicesStateAndFollowsTheServer() throws Exception {
        StartApp.Screens s = loggedIn("13800000000");
        s.step(new String[]{"tap", "智能"});
        // each device's state comes in its own answer
        assertTrue(shows(s, "离线") && shows(s, "在线") && texts(s).containsAll(list("厨房面包机", "智能牛排机 NP-01")));

        // the bread machine reports a UART frame whose status byte (body byte 9) is 1: working
        StringBuilder frame = new StringBuilder("AA");
        // The frame is "AA" followed by 34 bytes written as hex pairs: 2 + 34 × 2 = 70 characters.
        // Only the pair at i == 18 is 01; every other pair is 00.
        for (int i = 1; i < 35; i++) frame.append(i == 18 ? "01" : "00");
        report("816", frame.toString());
        assertTrue(texts(s).toString(), shows(s, "工作中"));
        // Each report takes the device's payload as it is; "7" must turn the row to the upgrading
        // state.
        report("816", "7");
        assertTrue(texts(s).toString(), shows(s, "升级中"));
        report("816", "1");

        // without a network the tab says so, whatever the list holds
        ConnectivityManager network = (ConnectivityManager) s.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. Switching to 我的 and back redraws
        // the tab with that state.
        shadowOf(network).setActiveNetworkInfo(null);
        s.step(new String[]{"tap", "我的"});
        s.step(new String[]{"tap", "智能"});
        assertTrue(texts(s).toString(), shows(s, "网络连接不可用，请检查网络设置"));
        assertFalse(texts(s).contains("厨房面包机"));
    }

    @Test
    public void theDevicePageLoadsThePlugInAndAnswersItsBridge() {
        StartApp.Screens s = loggedIn("13900000001");
        s.step(new String[]{"tap", "智能"});
        // This account's device row opens the device page.
        tapRow(s, "智能面包机 MB-01");
        assertTrue(s.top() instanceof WebViewDeviceHomePagerActivity);
        WebView page = (WebView) s.find("webView");
        // the plug-in page, or the call the page gets once it has loaded
        String url = shadowOf(page).getLastLoadedUrl();
        // Either URL is accepted because the page may already have loaded and been called back by
        // the time this is read.
        assertTrue(url, url.contains("/webapp/plugin/W9oyhL/index.html?token=") && url.endsWith("&uuid=W9oyhL&did=816")
                || url.equals("javascript:webViewDidFinishLoad()"));
        s.settle(1000); // the page has loaded

        // All six bridge names must be registered to the same object.
        Object bridge = shadowOf(page).getJavascriptInterface("EG_IOT");
        for (String name : list("IOTNavigationManager", "EJNavigationManager", "IOTNativeApp", "EG_Recipes", "EJNativeApp", "EG_Shop")) {
            assertTrue(name, shadowOf(page).getJavascriptInterface(name) == bridge);
        }
        WebViewDeviceHomePagerActivity.JavaScriptInterface js = (WebViewDeviceHomePagerActivity.JavaScriptInterface) bridge;
        // userData answers by loading a javascript: URL that calls funName with the user's data.
        // That data includes the account number.
        js.userData("{\"funName\":\"onUser\"}");
        s.settle(100);
        url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onUser(") && url.contains("13900000001"));
        // a page of another site that the user reached gets nothing
        s.step(new String[]{"link", "https://pages.elsewhere.example/offer.html"});
        js.userData("{\"funName\":\"onUser\"}");
        s.settle(100);
        assertEquals("https://pages.elsewhere.example/offer.html", shadowOf(page).getLastLoadedUrl());

        // One menu entry makes the top bar's right button visible, and titleInfo with isHidden "1"
        // hides it again.
        js.showRightMenu("{\"menu\":[{\"menuName\":\"设备信息\",\"urlString\":\"/info.html\"}]}");
        s.settle(100);
        assertEquals(View.VISIBLE, topBarRight(s).getVisibility());
        js.titleInfo("{\"isHidden\":\"1\"}");
        s.settle(100);
        assertEquals(View.GONE, topBarRight(s).getVisibility());

        // the light sensor's readings go to the page's function, three at most
        SensorManager sensors = (SensorManager) s.top().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        // getBrightness starts listening to the light sensor. A single event of 321f reaches onLux
        // as the string '321.0'.
        js.getBrightness("{\"funName\":\"onLux\"}");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{321f}).build());
        assertEquals("javascript:onLux('321.0')", shadowOf(page).getLastLoadedUrl());

        // The unbind call asks for confirmation first; only the positive button sends it.
        js.unbindDevice("{\"did\":\"816\"}");
        assertEquals("确定要解除绑定设备吗？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle(1500);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(s.top() instanceof WebViewDeviceHomePagerActivity);
        // The server's list for this account no longer contains did 816.
        assertFalse(server("/calretec/device/list", s).contains("\"816\""));
        // the tab's polling follows the reloaded list: the device left gets its state
        assertTrue(texts(s).toString(), shows(s, "离线") && texts(s).contains("智能牛排机 NP-01"));
    }

    @Test
    public void theVoiceAssistantCallsOfTheDevicePageAnswerWithTheServicesContent() {
        StartApp.Screens s = loggedIn("13800000000");
        s.step(new String[]{"tap", "智能"});
        tapRow(s, "厨房面包机");
        WebView page = (WebView) s.find("webView");
        WebViewDeviceHomePagerActivity.JavaScriptInterface js =
                (WebViewDeviceHomePagerActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("EG_IOT");
        // The album request passes its paging fields, and the answer goes to onAlbums with album
        // a1 in it.
        js.getCommResAlbums("{\"resType\":\"1\",\"funName\":\"onAlbums\",\"page\":\"1\",\"pageSize\":\"20\"}");
        s.settle(1500);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onAlbums(") && url.contains("\"id\":\"a1\"") && url.contains("睡前故事"));
        // The tracks of album a1 come back to onTracks with both titles.
        js.getCommResTracks("{\"id\":\"a1\",\"source\":\"\",\"resCommType\":\"STORY\",\"type\":\"album\",\"funName\":\"onTracks\",\"page\":\"1\",\"pageSize\":\"20\"}");
        s.settle(1500);
        url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onTracks(") && url.contains("小红帽") && url.contains("三只小猪"));
    }


    @Test
    public void theDeviceInfoScreenRenamesTheDeviceAndUpgradesItsFirmware() throws Exception {
        // An account whose device is renamed here;
        // unbindingOnTheMembersScreenTakesTheDeviceOffEveryList accepts either name because of
        // this.
        StartApp.Screens s = deviceInfo("13900000002", "试用面包机");
        s.step(new String[]{"tap", "brandName"});
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.etContent)).setText("早餐面包机");
        rename.findViewById(R.id.tvOK).performClick();
        s.settle(1000);
        assertEquals("修改设备名称成功", ShadowToast.getTextOfLatestToast());
        // The rename has to reach the server, not only the screen.
        assertTrue(server("/calretec/device/list", s).contains("\"name\":\"早餐面包机\""));

        Thread.sleep(1100); // the screen's rows and button take one tap a second
        s.step(new String[]{"tap", "butCheck"});
        assertEquals("检测到固件有新版本，是否立即升级？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle(2000);
        // the server's 21007 push ends the wait, long before the 150 s timeout
        for (int i = 0; i < 40 && !ShadowToast.showedToast("已更新成功"); i++) s.settle(500);
        assertTrue(ShadowToast.showedToast("已更新成功"));
        s.step(new String[]{"tap", "deviceVersion"});
        String list = server("/calretec/device/list", s);
        // Extracts versionInfo for did 2001. The greedy .* before the did picks its last
        // occurrence, and the lazy .*? takes the first versionInfo after it. With no match,
        // replaceAll returns the whole list, which the length check then rejects.
        String version = list.replaceAll(".*\"did\":\"2001\".*?\"versionInfo\":\"([^\"]*)\".*", "$1");
        // The version must have moved off 1.0.3 and be at most 8 characters long.
        assertFalse(version, version.equals("1.0.3") || version.length() > 8);
        // Tapping the version row opens a dialog whose message ends with the label and the
        // server's version.
        assertTrue(message(dialog()), message(dialog()).endsWith("家电版本:" + version));
    }

    @Test
    public void theAdminListsTheDevicesMembersAndRemovesOne() {
        StartApp.Screens s = deviceInfo("13800000000", "厨房面包机");
        // The admin account opens the member list from the device's info screen.
        s.step(new String[]{"tap", "bindUser"});
        s.settle(1000);
        assertTrue(s.top() instanceof BindDeviceMemberActivity);
        assertTrue(texts(s).toString(), texts(s).containsAll(list("厨房达人", "管理员", "家人丙")));

        // Climbs from the name's view to the row directly inside the SwipeMenuListView, so the
        // delete label found belongs to that member's row.
        View row = StartApp.Screens.withText(s.top().getWindow().getDecorView(), "家人丙");
        while (!(row.getParent() instanceof SwipeMenuListView)) row = (View) row.getParent();
        StartApp.Screens.withText(row, "删除").performClick();
        assertEquals("删除成员后，该成员不再与设备有关联，是否删除？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle(1000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(s).contains("家人丙"));
        // The member must also be gone from the server's member list for device 816.
        assertFalse(server("/calretec/device/user/list/query?deviceId=816", s).contains("家人丙"));
    }

    @Test
    public void unbindingOnTheMembersScreenTakesTheDeviceOffEveryList() {
        StartApp.Screens s = deviceInfo("13900000002", "智能牛排机 NP-01");
        s.step(new String[]{"tap", "bindUser"});
        s.step(new String[]{"tap", "cancelBind"});
        assertEquals("确认解除绑定设备？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle(1500);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // After unbinding, the members screen gives way to the family DeviceActivity.
        assertTrue(s.top().getClass().getName(), s.top() instanceof com.calretec.action.ui.activity.family.DeviceActivity);
        s.settle(1000);
        assertFalse(texts(s).toString(), texts(s).contains("智能牛排机 NP-01"));
        assertTrue(texts(s).toString(), texts(s).contains("在线") || texts(s).contains("离线")); // each row's state
        s.step(new String[]{"back"});
        s.step(new String[]{"tap", "智能"});
        s.settle(1000);
        // Either name is accepted. The rename test changes this account's other device to the
        // second name, and the code does not fix the test order.
        assertTrue(texts(s).toString(), texts(s).contains("试用面包机") || texts(s).contains("早餐面包机"));
        assertFalse(texts(s).contains("智能牛排机 NP-01"));
    }

    @Test
    public void theAdminSharesTheDevicesQrCode() {
        StartApp.Screens s = loggedIn("13800000000");
        s.step(new String[]{"tap", "智能"});
        View cell = StartApp.Screens.withText(s.top().getWindow().getDecorView(), "厨房面包机");
        while (!(cell.getParent() instanceof AdapterView)) cell = (View) cell.getParent();
        cell.findViewById(R.id.ivShare).performClick();
        s.settle(1500);
        assertTrue(s.top() instanceof DeviceShareActivity);
        Drawable qr = ((ImageView) s.find("ivQRCode")).getDrawable();
        // The QR code must be a real bitmap wider than 100 px.
        assertTrue(qr instanceof BitmapDrawable && ((BitmapDrawable) qr).getBitmap().getWidth() > 100);

        s.step(new String[]{"tap", "btnShare"});
        ShadowDialog.getLatestDialog().findViewById(R.id.weiXinShare).performClick();
        s.settle(500);
        // Choosing the WeChat share writes the code image to this file under FileUtil's base
        // directory.
        File shared = new File(FileUtil.PATH.baseDir, "device_qr_code.png");
        assertTrue(shared.getPath(), shared.length() > 0);
    }

    @Test
    public void sharingNeedsTheRightAndALoadedQrCode() {
        StartApp.Screens s = loggedIn("13900000001");
        s.step(new String[]{"tap", "智能"});
        View cell = StartApp.Screens.withText(s.top().getWindow().getDecorView(), "智能牛排机 NP-01");
        while (!(cell.getParent() instanceof AdapterView)) cell = (View) cell.getParent();
        cell.findViewById(R.id.ivShare).performClick();
        s.settle(1000);
        // This account may not share the device, so only a toast appears and the share screen
        // stays closed.
        assertEquals("你暂无分享该设备权限!", ShadowToast.getTextOfLatestToast());
        assertFalse(s.top() instanceof DeviceShareActivity);

        // the share screen of a device whose code the server refuses: nothing to share
        ((com.calretec.action.ui.base.BaseActivity) s.top()).openActivityWithExtras(DeviceShareActivity.class, "SHARE_DEVICE_QR_CODE_DID", "1146");
        s.settle(1000);
        s.step(new String[]{"tap", "btnShare"});
        assertEquals("二维码错误,无法分享", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameAndFirmwareCheckFollowTheirRules() throws Exception {
        StartApp.Screens s = deviceInfo("13800000000", "智能牛排机 NP-01");
        s.step(new String[]{"tap", "brandName"});
        Dialog rename = ShadowDialog.getLatestDialog();
        TextView name = (TextView) rename.findViewById(R.id.etContent);
        // The dialog opens with the current name filled in.
        assertEquals("Acme牛排机", name.getText().toString());
        name.setText("");
        // An empty name disables OK.
        assertFalse(rename.findViewById(R.id.tvOK).isEnabled());
        // an unchanged name is taken at once, without a request
        name.setText("Acme牛排机");
        rename.findViewById(R.id.tvOK).performClick();
        assertEquals("修改设备名称成功", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1100); // the screen's rows and button take one tap a second
        s.step(new String[]{"tap", "butCheck"});
        s.settle(1000);
        // With no newer firmware, the check only raises a toast.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** 我的 -> 设备 -> the device's row: its 设备信息 screen. */
    static StartApp.Screens deviceInfo(String phone, String device) {
        // Goes through 我的 and the device list, and asserts that the tapped row opens
        // DeviceInfoActivity.
        StartApp.Screens s = loggedIn(phone);
        s.step(new String[]{"tap", "我的"});
        s.step(new String[]{"tap", "tvDevice"});
        s.settle(1000);
        tapRow(s, device);
        assertTrue(s.top() instanceof DeviceInfoActivity);
        return s;
    }

    /** The app's MQTT connection is one per JVM here: it would outlive the test. */
    @After
    public void closeMqtt() {
        MqttClientHelper.getInstance().disconnect();
    }

    /** The app started past the intro with phone logged in through the login screen. */
    static StartApp.Screens loggedIn(String phone) {
        // Uses the same password for every account; settle(3000) waits for the login reply.
        StartApp.Screens s = Phone.pastIntro();
        s.step(new String[]{"tap", "我的"});
        s.step(new String[]{"tap", "llUserAvatar"});
        s.step(new String[]{"type", "inputViewUserName", phone});
        s.step(new String[]{"type", "inputViewPassword", "abc12345"});
        s.step(new String[]{"tap", "ejyLogin"});
        s.settle(3000);
        return s;
    }

    static List<String> texts(StartApp.Screens s) {
        // Reads only the top activity's decor view, so dialog texts are not included.
        return StartApp.Screens.texts(s.top().getWindow().getDecorView());
    }

    static List<String> list(String... items) {
        List<String> l = new ArrayList<>();
        for (String i : items) l.add(i);
        return l;
    }

    /** Lets up to 10 s pass until the screen shows text. */
    static boolean shows(StartApp.Screens s, String text) {
        // At most 60 settles of 500 ms each, which is 30 s of settled time, stopping as soon as
        // the text appears. The final check gives the result either way.
        for (int i = 0; i < 60 && !texts(s).contains(text); i++) s.settle(500);
        return texts(s).contains(text);
    }

    /** Taps the row of a list or grid that shows text. */
    static void tapRow(StartApp.Screens s, String text) {
        View v = StartApp.Screens.withText(s.top().getWindow().getDecorView(), text);
        // On failure, the message lists what the screen did show.
        assertNotNull(text + " in " + texts(s), v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> rows = (AdapterView<?>) v.getParent();
        // Takes the position from the row view and the id from the adapter, then passes both to
        // performItemClick as a real tap on the row would.
        int position = rows.getPositionForView(v);
        rows.performItemClick(v, position, rows.getItemIdAtPosition(position));
        s.settle(1500);
    }

    static View topBarRight(StartApp.Screens s) {
        // Reads TopBar's rightButton field directly.
        return ((com.calretec.action.ui.widget.TopBar) s.find("topBar")).rightButton;
    }

    /** The alert dialog showing last. */
    static AlertDialog dialog() {
        // Searches the shown dialogs from the newest, skipping ones that are not AlertDialogs or
        // are no longer showing. It throws if none is left, so callers need not check for null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no dialog");
    }

    static AlertDialog lastDialog() {
        // Looks only at the latest dialog and gives null if it is not a showing AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog d) {
        // A null dialog gives "", and String.valueOf turns a null message into "null".
        if (d == null) return "";
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** A device reports its state to the backend stand-in. */
    static void report(String did, String payload) throws Exception {
        // The payload is appended without URL encoding; hex digits and single digits need none.
        call("/stub/device/report?did=" + did + "&payload=" + payload);
    }

    /** What the backend stand-in answers the logged-in user on path. */
    static String server(String path, StartApp.Screens s) {
        try {
            // Adds & or ? depending on whether path already has a query, then key=1 and the app's
            // current token, so the server answers as the logged-in user. For example,
            // "…/query?deviceId=816" gets "&key=1&token=…".
            return call(path + (path.contains("?") ? "&" : "?") + "key=1&token=" + App.Intent_data.token);
        } catch (Exception e) {
            // Wraps any failure as an AssertionError so callers inside assertions need not declare
            // exceptions.
            throw new AssertionError(e);
        }
    }

    static String call(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calretec.server") + pathAndQuery).openConnection();
        // A POST with no body; all parameters travel in the query.
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, and an empty reply gives "".
            return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
        }
    }
}
