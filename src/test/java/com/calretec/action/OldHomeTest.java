/*
 * Exercises app start-up with a saved account, the home tabs, the device tab's live updates over
 * MQTT, the web device pages with their JavaScript bridges, and swipe-to-unbind, all under
 * Robolectric. started writes the account and password into AppPreferences before opening
 * StartActivity, so its automatic login reads them. shows and the inline loops poll in 250 ms
 * steps for results that arrive from the server or by push. Because MQTTPubClient and EventBus
 * keep static singletons, processEnds clears both after each test and once before the class, so
 * every test gets its own connection and bus.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.activity.WebDeviceDetailActivity;
import com.calretec.action.activity.WebDeviceInfoDetailActivity;
import com.calretec.action.activity.WebDeviceSettingActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.fragment.FoodFragment;
import com.calretec.action.fragment.NoopsycheFragment;
import com.calretec.action.iot.net.MQTTPubClient;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.web.webControler.WebDeviceDetailJavaScriptInter;
import com.calretec.action.widget.SlideDeleteListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older generation's start, home and device screens, from StartActivity with a saved account. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeTest {

    @BeforeClass
    public static void server() throws Exception {
        // Phone.server runs first, then processEnds, so any MQTT client or bus left by a test
        // class that ran earlier in the same JVM is gone before the first test here.
        Phone.server();
        new OldHomeTest().processEnds();
    }

    /** The app's process ends, its MQTT connection and event bus with it: the next app starts its own (one JVM runs many apps). */
    @After
    public void processEnds() throws Exception {
        // Reads the private static field instance by reflection. A live client is disconnected
        // before the field is nulled, so the old connection cannot go on delivering messages into
        // the next test.
        Field instance = MQTTPubClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((MQTTPubClient) instance.get(null)).disconnect();
        instance.set(null, null);
        // defaultInstance is the field behind EventBus.getDefault(). Nulling it makes the next
        // getDefault build a fresh bus with no subscribers left from finished activities.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** An earlier session of the older login kept the account; StartActivity is opened from its manifest entry. */
    static StartApp.Screens started(String account, String password) {
        // The credentials are stored after pastIntro and before StartActivity opens, which is when
        // it reads them. settle(4000) gives the automatic login time to finish and move on to
        // HomeActivity.
        StartApp.Screens s = Phone.pastIntro();
        AppPreferences.getInstance().putString2("accountStr", account);
        AppPreferences.getInstance().putString2("passwordStr", password);
        s.step(new String[]{"open", ".activity.StartActivity"});
        s.settle(4000);
        return s;
    }

    static List<String> texts(StartApp.Screens s) {
        return StartApp.Screens.texts(s.top().getWindow().getDecorView());
    }

    static Fragment tab(StartApp.Screens s) {
        // Returns whatever fragment sits in ejy_lyt_content. It casts top() to HomeActivity, so it
        // must only be called while the home screen is on top.
        return ((HomeActivity) s.top()).getSupportFragmentManager().findFragmentById(R.id.ejy_lyt_content);
    }

    /** Lets up to 10 s pass until the screen shows text. */
    static boolean shows(StartApp.Screens s, String text) {
        // 40 rounds of 250 ms give 10 s. The final check is returned, so a text that never appears
        // yields false once that time is spent.
        for (int i = 0; i < 40 && !texts(s).contains(text); i++) s.settle(250);
        return texts(s).contains(text);
    }

    @Test
    public void aSavedAccountLogsInByItselfAndOpensTheHomeTabs() {
        StartApp.Screens s = started("13800000000", "abc12345");
        assertEquals(HomeActivity.class, s.top().getClass());
        assertTrue(EJYApplication.getInstance().loggedIn);
        assertEquals("13800000000", EJYApplication.getInstance().getLoginUser().getPhone());
        assertTrue(texts(s).toString(), texts(s).containsAll(Arrays.asList("首页", "智能", "美食", "商城", "我的")));
    }

    @Test
    public void aRefusedOrMissingAccountStillOpensHomeLoggedOut() {
        // Both a wrong password and an empty one still end on HomeActivity, with loggedIn false.
        // Its 智能 tab then asks the user to log in instead of listing devices.
        for (String password : new String[]{"wrong999", ""}) {
            StartApp.Screens s = started("13800000000", password);
            assertEquals(HomeActivity.class, s.top().getClass());
            assertFalse(EJYApplication.getInstance().loggedIn);
            s.step(new String[]{"tap", "智能"});
            assertTrue(texts(s).toString(), texts(s).contains("登录后查看设备"));
        }
    }

    @Test
    public void theHomeTabsSwitchStartAtATabAndBackTwiceLeaves() {
        StartApp.Screens s = started("13800000000", "abc12345");
        assertEquals(com.calretec.action.ui.fragment.HomeFragment.class, tab(s).getClass());
        s.step(new String[]{"tap", "美食"});
        s.settle(500);
        assertEquals(FoodFragment.class, tab(s).getClass());
        s.step(new String[]{"tap", "商城"});
        s.settle(500);
        assertEquals(com.calretec.action.fragment.ShopFragment.class, tab(s).getClass());
        s.step(new String[]{"tap", "我的"});
        s.settle(500);
        assertEquals(com.calretec.action.ui.fragment.SelfFragment.class, tab(s).getClass());

        // startAtTab with index 2 must bring up NoopsycheFragment even while the self tab is
        // showing.
        HomeActivity.startAtTab(s.top(), 2);
        s.settle(500);
        assertEquals(NoopsycheFragment.class, tab(s).getClass());

        HomeActivity home = (HomeActivity) s.top();
        // The first back press only shows the exit toast and keeps the activity. The second press,
        // which comes right after it, finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theFirstTabOpensADevicePageItsMoreLinksSwitchTabsAndTheLastTabItsRows() {
        StartApp.Screens s = ContentTest.loggedIn(); // the newer login, whose home tab the older home hosts
        // Reopening StartActivity after that login lands on the home tab, where shows waits up to
        // 10 s for the device 厨房面包机.
        s.step(new String[]{"open", ".activity.StartActivity"});
        s.settle(4000);
        assertTrue(texts(s).toString(), shows(s, "厨房面包机"));
        s.step(new String[]{"tap", "厨房面包机"});
        s.settle(1500);
        assertEquals(WebViewDeviceHomePagerActivity.class, s.top().getClass());
        s.step(new String[]{"back"});
        // The tvMore link inside the food row switches the home screen to FoodFragment instead of
        // starting a new screen.
        s.step(new String[]{"tap", "llTitleAndHorizontalScrollViewFood/tvMore"});
        s.settle(500);
        assertEquals(FoodFragment.class, tab(s).getClass());
        s.step(new String[]{"tap", "我的"});
        s.settle(1000);
        s.step(new String[]{"tap", "tvDevice"});
        // The self tab's tvDevice opens ui.activity.family.DeviceActivity, which is not the
        // activity.DeviceActivity class.
        assertEquals(com.calretec.action.ui.activity.family.DeviceActivity.class, s.top().getClass());
    }

    @Test
    public void theDeviceTabFollowsMqttAndOpensADevicesPageWhoseBridgeUnbindsIt() throws Exception {
        StartApp.Screens s = started("13900000021", "abc12345");
        s.step(new String[]{"tap", "智能"});
        assertTrue(texts(s).toString(), shows(s, "丁的面包机") && texts(s).contains("在线"));

        // the device goes offline: the server pushes 20010 over MQTT and the row says so
        for (int i = 0; i < 40 && !MQTTPubClient.getInstance().isConnected(); i++) s.settle(250);
        s.settle(2000); // it subscribes once connected
        // DeviceTest.report publishes a state for device 2101, and within 10 s the row must show
        // 离线.
        DeviceTest.report("2101", "9");
        assertTrue(texts(s).toString(), shows(s, "离线"));

        s.step(new String[]{"tap", "丁的面包机"});
        s.settle(1500);
        assertEquals(WebDeviceDetailActivity.class, s.top().getClass());
        // Opening the device page registers its plug-in W9oyhL in the plug table.
        assertTrue(PlugManagerDao.getInstance().isExists("W9oyhL"));
        WebView page = s.web();
        assertEquals(View.VISIBLE, page.getVisibility());

        // Waits again for a connected client before sending the next state. It then polls until
        // the page has been sent javascript:refreshDeviceState(1), the call that carries the
        // pushed state into the web page.
        for (int i = 0; i < 40 && !MQTTPubClient.getInstance().isConnected(); i++) s.settle(250);
        DeviceTest.report("2101", "1");
        for (int i = 0; i < 40 && !"javascript:refreshDeviceState(1)".equals(shadowOf(page).getLastLoadedUrl()); i++) s.settle(250);
        assertEquals("javascript:refreshDeviceState(1)", shadowOf(page).getLastLoadedUrl());

        // The detail page registers this bridge under EG_IOT, and unbindDevice takes JSON naming
        // the device by did. A successful unbind returns to HomeActivity, and the row must stay
        // absent for the whole 10 s that shows waits.
        WebDeviceDetailJavaScriptInter js = (WebDeviceDetailJavaScriptInter) shadowOf(page).getJavascriptInterface("EG_IOT");
        js.unbindDevice("{\"did\":\"2101\"}");
        s.settle(1500);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class, s.top().getClass());
        assertFalse(texts(s).toString(), shows(s, "丁的面包机"));
    }

    @Test
    public void theDevicePageOpensItsSettingAndInfoPagesFromTheTopBarItAsksFor() {
        StartApp.Screens s = started("13800000000", "abc12345");
        s.step(new String[]{"tap", "智能"});
        assertTrue(texts(s).toString(), shows(s, "厨房面包机"));
        s.step(new String[]{"tap", "厨房面包机"});
        s.settle(1500);
        // Here the same bridge class is fetched under the name IOTNativeApp.
        WebDeviceDetailJavaScriptInter js = (WebDeviceDetailJavaScriptInter) shadowOf(s.web()).getJavascriptInterface("IOTNativeApp");

        // After showMessageAndSetting, the top bar's second right icon opens
        // WebDeviceSettingActivity.
        js.showMessageAndSetting("816");
        s.settle(300);
        s.step(new String[]{"tap", "iv_top_bar_right_two"});
        s.settle(1500);
        assertEquals(WebDeviceSettingActivity.class, s.top().getClass());
        assertEquals(View.VISIBLE, s.web().getVisibility()); // its page has loaded
        s.step(new String[]{"back"});
        s.settle(1000);

        // showDeviceInfo with info.html makes the first right icon open
        // WebDeviceInfoDetailActivity.
        js.showDeviceInfo("info.html");
        s.settle(300);
        s.step(new String[]{"tap", "iv_top_bar_right_one"});
        s.settle(1500);
        assertEquals(WebDeviceInfoDetailActivity.class, s.top().getClass());
        assertEquals(View.VISIBLE, s.web().getVisibility());
        // a link on it, another screen, back: the page the user went on to is still there
        s.step(new String[]{"link", "/webapp/info2.html"});
        s.step(new String[]{"open", ".ui.activity.AboutActivity"});
        s.step(new String[]{"back"});
        s.settle(1000);
        // After AboutActivity is closed, the info page must still show info2.html, the page the
        // link led to, and not reload its first page.
        assertTrue(s.web().getUrl(), s.web().getUrl().endsWith("/webapp/info2.html"));
    }

    @Test
    public void aDeviceSlidOpenIsUnboundAfterConfirming() {
        StartApp.Screens s = started("13900000021", "abc12345");
        s.step(new String[]{"tap", "智能"});
        assertTrue(texts(s).toString(), shows(s, "丁的牛排机"));
        // withText finds the text view; the loop climbs parents until it reaches the row that is a
        // direct child of the AdapterView.
        View row = StartApp.Screens.withText(s.top().getWindow().getDecorView(), "丁的牛排机");
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
        // the user slides the row to the left, which uncovers its delete button, and taps that
        View list = (View) row.getParent();
        // The swipe runs at the row's vertical middle, from 10 px inside the list's right edge to
        // x = 10 over 100 ms of event time. For a 480 px list that is a drag from 470 to 10.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, y, 0));
        // isSlideOpen must be true before tv_btn_delete is clicked. The click brings up a confirm
        // dialog, and only 确定 unbinds the device.
        assertTrue(((SlideDeleteListView) list).isSlideOpen());
        row.findViewById(R.id.tv_btn_delete).performClick();
        assertTrue(StartApp.Screens.texts(StartApp.Screens.dialog()).contains("确认解除绑定设备?"));
        s.step(new String[]{"tap", "确定"});
        s.settle(1500);
        assertEquals("解除设备成功", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(s).toString(), texts(s).contains("丁的牛排机"));
    }
}
