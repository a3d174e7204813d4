/*
 * Drives the app under Robolectric to add devices over Wi-Fi, against the local server from
 * Phone.server and a StubDevice that records the SSID and password the app sends it. Every test
 * builds its path from space-separated step strings run by StartApp.Screens. loggedIn signs in,
 * toWifiForm walks from the catalogue through the guide to the Wi-Fi form, and scan submits that
 * form and waits for the found-devices screen. The StubDevice is static and shared, so the network
 * it last received carries over from one test to the next.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretec.action.activity.AddDevicePwdActivity;
import com.calretec.action.activity.AddResultActivity;
import com.calretec.action.activity.AddSuccessActivity;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.activity.FindDeviceActivity;
import com.calretec.action.fragment.NoopsycheFragment;
import com.calretec.action.ui.activity.ConnectionGuideActivity;
import com.calretec.action.ui.activity.DeviceBindFailureActivity;
import com.calretec.action.ui.activity.DeviceBindSuccessActivity;
import com.calretec.action.ui.activity.DeviceScanActivity;
import com.calretec.action.ui.activity.DeviceScannedActivity;
import com.calretec.action.ui.activity.MainActivity;

import android.view.View;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubdevice.StubDevice;

/** Adding a device over Wi-Fi (newer screens): catalogue, guide, smart config with the device stand-in, bind, rename. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkerSleep.class)
// Both generations listen on UDP 9887 for the devices' answers: the older flows ("older...") run
// before the newer screens open their socket.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddDeviceWifiTest {
    /**
     * Shared by every test in the class; its ssid() and password() keep whatever the most recent
     * configuration sent.
     */
    private static StubDevice device;

    @BeforeClass
    public static void up() throws Exception {
        Phone.server();
        // Starts the device only when none exists yet, so a second setup in the same class loader
        // reuses the running one.
        if (device == null) device = StubDevice.start();
    }

    /** Logged in, on the smart tab's "+", through category and product to the guide, ticked, to the Wi-Fi form. */
    private static StartApp.Screens toWifiForm(String category, String product) {
        StartApp.Screens phone = play(loggedIn(), "tap 智能", "tap iv_top_bar_right", "wait 1000",
                "tap " + category, "wait 1000", "tap " + product, "wait 1000", "tap btnNext");
        // The first Next must leave the guide on top, because the checkbox is not ticked yet.
        assertTrue("Next before the box is ticked", phone.top() instanceof ConnectionGuideActivity);
        phone.step("tap checkboxLayout".split(" "));
        phone.step("tap btnNext".split(" "));
        phone.settle(500);
        phone.step("tap btnNext".split(" "));
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof DeviceScanActivity);
        return phone;
    }

    private static StartApp.Screens loggedIn() {
        return play(Phone.pastIntro(), "tap 我的", "tap llUserAvatar", "type inputViewUserName 13800000000",
                "type inputViewPassword abc12345", "tap ejyLogin", "wait 3000");
    }

    private static StartApp.Screens play(StartApp.Screens phone, String... steps) {
        // The limit of 3 splits off the verb and the target and keeps the rest whole, so "Office
        // 2.4G" stays one argument.
        for (String step : steps) phone.step(step.split(" ", 3));
        return phone;
    }

    private static StartApp.Screens scan(StartApp.Screens phone, String ssid, String password) {
        // Split with a limit of 3 so an SSID with a space is typed as a single value.
        phone.step(("type tvSSID " + ssid).split(" ", 3));
        phone.step(("type etPassword " + password).split(" ", 3));
        phone.step("tap btnNext".split(" "));
        // the device stand-in may still answer with the config of an earlier test: wait for this one too
        for (int i = 0; i < 40 && !(phone.top() instanceof DeviceScannedActivity && ssid.equals(device.ssid())); i++) phone.settle(500);
        // The wait above gives up after 40 rounds of 500 ms (20 s); this assert then names the
        // screen that was on top.
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof DeviceScannedActivity);
        return phone;
    }

    private static List<String> texts(StartApp.Screens phone) {
        // Reads only the views under the top activity's window; a dialog's texts come from
        // Screens.dialog() instead.
        return StartApp.Screens.texts(phone.top().getWindow().getDecorView());
    }

    @Test
    public void smartConfigFindsTheProductBindsItAndTheRenamedDeviceIsListed() {
        StartApp.Screens phone = scan(toWifiForm("面包机", "智能面包机 MB-02"), "HomeWiFi", "abc12345678");
        // Comparing the device's values with the form's proves that smart config carried both
        // fields to the device.
        assertEquals("HomeWiFi", device.ssid());
        assertEquals("abc12345678", device.password());
        // The found device is identified on screen by its MAC.
        assertTrue(texts(phone).toString(), texts(phone).contains("AC:CF:23:00:30:01"));

        phone.step("tap 绑定".split(" "));
        phone.settle(1000);
        assertTrue(phone.top() instanceof DeviceBindSuccessActivity);
        // vg opens the name editor and tvOK confirms it; the second tvOK leaves the success screen
        // for MainActivity.
        play(phone, "tap vg", "type etContent 早餐面包机", "tap tvOK", "wait 1000", "tap tvOK", "wait 1000");
        assertTrue(phone.top() instanceof MainActivity);
        // the user scrolls the smart tab's grid to its end
        android.widget.GridView grid = ((com.calretec.action.ui.widget.pulltorefresh.PullToRefreshGridView) phone.find("gridView")).getRefreshableView();
        // Moving to the last index scrolls the grid to its end, so the newly named device gets a
        // view whose text texts() can see.
        grid.setSelection(grid.getCount() - 1);
        phone.settle(500);
        assertTrue(texts(phone).toString(), texts(phone).contains("早餐面包机"));
    }

    @Test
    public void theServerRefusesADeviceBoundToAnotherAccountAndOneNeverActivated() {
        StartApp.Screens phone = scan(toWifiForm("牛排机", "智能牛排机 NP-01"), "Office 2.4G", "87654321");
        phone.settle(2000);
        assertEquals("Office 2.4G", device.ssid());
        // Each pair holds a MAC on the found list and the refusal message the server should give
        // for it.
        String[][] cases = {{"AC:CF:23:00:30:03", "该设备已被其他账号绑定"}, {"AC:CF:23:00:30:04", "设备未激活，请联系客服"}};
        for (String[] c : cases) {
            // find returns the view showing the MAC; two levels up is the row that holds that
            // device's bind button.
            View row = (View) phone.find(c[0]).getParent().getParent();
            row.findViewById(R.id.btnBindDevice).performClick();
            phone.settle(1000);
            assertTrue(phone.top() instanceof DeviceBindFailureActivity);
            assertTrue(texts(phone).toString(), texts(phone).contains(c[1]));
            // Goes back to the found list so the next case can bind from it.
            phone.step("tap tvTry".split(" "));
            assertTrue(phone.top() instanceof DeviceScannedActivity);
        }
    }

    @Test
    public void theWifiFormWantsAPasswordOfEightAndNoBlanks() {
        StartApp.Screens phone = toWifiForm("电烤箱", "智能电烤箱 KX-01");
        phone.step("type tvSSID HomeWiFi".split(" ", 3));
        phone.step("type etPassword 1234567".split(" ", 3));
        // Seven characters are below the minimum of eight, so Next stays unclickable.
        assertFalse(phone.find("btnNext").isClickable());
        // The third part of this split is a single space, so the SSID is blank while the
        // eight-character password passes. Tapping Next then stays on DeviceScanActivity and shows
        // the blank-field toast.
        phone.step("type tvSSID  ".split(" ", 3));
        phone.step("type etPassword 12345678".split(" ", 3));
        phone.step("tap btnNext".split(" "));
        assertTrue(phone.top() instanceof DeviceScanActivity);
        assertEquals("wifi 名称和密码不能为空!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void householdsKindsOfDeviceEachLeadToTheirGuide() {
        // The open step starts an activity by a class name relative to the app package.
        StartApp.Screens phone = play(loggedIn(), "open .ui.activity.AddDeviceActivity", "wait 1500");
        assertTrue(texts(phone).toString(), texts(phone).containsAll(java.util.Arrays.asList("面包机", "牛排机")));
        phone.step("tap 牛排机".split(" "));
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof ConnectionGuideActivity);
        // Choosing a kind stores the category and model, joined by a dash, as the device name for
        // the guide.
        assertEquals("牛排机-NP-01", App.Intent_data.deviceName);
    }

    /** The row of the oven (did 3002) on the found-devices list, or -1. */
    private static int ovenRow(StartApp.Screens phone) {
        // Returns -1 while any other screen is on top, so the polling loops keep waiting.
        if (!(phone.top() instanceof FindDeviceActivity)) return -1;
        android.widget.ListView list = (android.widget.ListView) phone.find("lv_finddevice");
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the adapter's SwiftDevices data rather than on row text, because rows
            // that are off screen have no views.
            if ("AC:CF:23:00:30:02".equals(((com.calretec.action.iot.config.SwiftDevices) list.getItemAtPosition(i)).mac)) return i;
        }
        return -1;
    }

    @Test
    public void olderFlowsOneKeyBindsTheDeviceItFindsAndNamesIt() {
        StartApp.Screens phone = play(loggedIn(), "wifi HomeWiFi");
        AddDevicePwdActivity.startWithActivityCode(phone.top(), 2); // as the older device list's "+" does, to come back to its tab
        play(phone, "wait 500", "type et_pwd abc12345678", "tap btn_search_device");
        // Polls for up to 20 s until the oven appears among the found devices.
        for (int i = 0; i < 40 && ovenRow(phone) < 0; i++) phone.settle(500);
        // The password arriving at the device shows that the one-key search sent the form's value.
        assertEquals("abc12345678", device.password());
        // the user scrolls the list to the oven (the list is rebuilt each second, and its order may change meanwhile)
        for (int i = 0; i < 20 && !texts(phone).contains("Acme电烤箱"); i++) {
            ((android.widget.ListView) phone.find("lv_finddevice")).setSelection(Math.max(0, ovenRow(phone)));
            // Math.max(0, …) keeps the position valid when the oven row has dropped out between
            // rebuilds.
            phone.settle(500);
        }
        play(phone, "tap Acme电烤箱", "wait 2000");
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof AddSuccessActivity);
        play(phone, "type edt_comment 烤箱", "tap btn_sure", "wait 2000");
        assertTrue(StartApp.Screens.texts(StartApp.Screens.dialog()).contains("恭喜您，添加设备成功."));
        play(phone, "tap 我知道啦", "wait 1000");
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof HomeActivity);
        // Code 2 brings the user back to HomeActivity with NoopsycheFragment in its content area.
        assertTrue(((HomeActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.ejy_lyt_content) instanceof NoopsycheFragment);
    }

    @Test
    public void olderFlowsWithSeveralDevicesAtOnceStopWhenTheWaitIsLeft() {
        StartApp.Screens phone = play(loggedIn(), "wifi HomeWiFi", "open .activity.DistributionStepActivity", "tap tvNext", "wait 500",
                "type et_pwd abc12345678", "tap btn_search_device");
        for (int i = 0; i < 40 && ovenRow(phone) < 0; i++) phone.settle(500);
        // the device never activated: the server refuses it, so nothing is bound for the tests after
        play(phone, "tap tv_device_binds", "wait 1000", "tap Acme牛排机-AC:CF:23:00:30:04", "wait 3000", "tap tv_ok_", "back", "wait 4000");
        // Leaving the wait with back must not lead on to AddResultActivity.
        assertFalse(phone.top().getClass().getName(), phone.top() instanceof AddResultActivity);
        play(phone, "back"); // off the found-devices list too: its scan ends
    }

    @Test
    public void olderFlowsThenHotspotSendsTheNetworkToTheDeviceOverItsHotspot() {
        StartApp.Screens phone = play(loggedIn(), "wifi HomeWiFi", "open .activity.SearchDeviceType", "tap 面包机", "tap BM135TB-3C",
                "tap btn_settingdevice_next", "tap confirmwifi_btn_next");
        // The password field starts empty, so Next only shows the toast.
        assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast()); // the field starts empty
        play(phone, "type confirmwifi_et_pwd abc12345678", "tap confirmwifi_btn_next", "tap connectdevice_btn_next");
        // The phone is still on HomeWiFi, so the connect step asks the user to join the device's
        // hotspot.
        assertEquals("请连接设备热点", ShadowToast.getTextOfLatestToast());
        // The wifi steps switch the phone to the device's hotspot and then back home; the 11 s
        // wait lets the app finish the exchange and report success.
        play(phone, "wifi eg_uAP_ACCF23003002", "tap connectdevice_btn_next", "wait 3000", "wifi HomeWiFi", "wait 11000");
        assertEquals(0, device.apReply()[17]);
        assertTrue(texts(phone).toString(), texts(phone).contains("连接成功"));
    }

    @Test
    public void olderPasswordScreenRefusesNoWifiAndPasswordsOver32() {
        StartApp.Screens phone = play(loggedIn(), "open .activity.DistributionStepActivity", "tap tvNext");
        // Without a network, tvNext only shows the toast, and the search button remains disabled.
        assertEquals("请连接网络！", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.find("btn_search_device").isEnabled());
        // The password has 33 characters, one over the 32 the screen allows.
        play(phone, "back", "wifi HomeWiFi", "tap tvNext", "type et_pwd 123456789012345678901234567890123", "tap btn_search_device");
        assertEquals("请检查密码长度，暂时不支持32位以上的密码！", ShadowToast.getTextOfLatestToast());
    }
}
