package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretec.action.ui.activity.ConnectionGuideActivity;
import com.calretec.action.ui.activity.DeviceBindFailureActivity;
import com.calretec.action.ui.activity.DeviceBindSuccessActivity;
import com.calretec.action.ui.activity.DeviceScanActivity;
import com.calretec.action.ui.activity.DeviceScannedActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MainActivity;

import android.view.View;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubdevice.StubDevice;

/** Adding a device over Wi-Fi (newer screens): catalogue, guide, smart config with the device stand-in, bind, rename. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkerSleep.class)
public class AddDeviceWifiTest {
    private static StubDevice device;

    @BeforeClass
    public static void up() throws Exception {
        Phone.server();
        if (device == null) device = StubDevice.start();
    }

    /** Logged in, on the smart tab's "+", through category and product to the guide, ticked, to the Wi-Fi form. */
    private static StartApp.Screens toWifiForm(String category, String product) {
        StartApp.Screens phone = Phone.pastIntro();
        phone.step("tap 我的".split(" "));
        phone.step("tap llUserAvatar".split(" "));
        // the session of an earlier test may still hold
        String[] login = phone.top() instanceof LoginActivity ? new String[]{"type inputViewUserName 13800000000",
                "type inputViewPassword abc12345", "tap ejyLogin", "wait 3000"} : new String[]{"back"};
        for (String step : login) phone.step(step.split(" ", 3));
        for (String step : new String[]{"tap 智能", "tap iv_top_bar_right", "wait 1000",
                "tap " + category, "wait 1000", "tap " + product, "wait 1000", "tap btnNext"}) {
            phone.step(step.split(" ", 3));
        }
        assertTrue("Next before the box is ticked", phone.top() instanceof ConnectionGuideActivity);
        phone.step("tap checkboxLayout".split(" "));
        phone.step("tap btnNext".split(" "));
        phone.settle(500);
        phone.step("tap btnNext".split(" "));
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof DeviceScanActivity);
        return phone;
    }

    private static StartApp.Screens scan(StartApp.Screens phone, String ssid, String password) {
        phone.step(("type tvSSID " + ssid).split(" ", 3));
        phone.step(("type etPassword " + password).split(" ", 3));
        phone.step("tap btnNext".split(" "));
        // the device stand-in may still answer with the config of an earlier test: wait for this one too
        for (int i = 0; i < 40 && !(phone.top() instanceof DeviceScannedActivity && ssid.equals(device.ssid())); i++) phone.settle(500);
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof DeviceScannedActivity);
        return phone;
    }

    private static List<String> texts(StartApp.Screens phone) {
        return StartApp.Screens.texts(phone.top().getWindow().getDecorView());
    }

    @Test
    public void smartConfigFindsTheProductBindsItAndTheRenamedDeviceIsListed() {
        StartApp.Screens phone = scan(toWifiForm("面包机", "智能面包机 MB-02"), "HomeWiFi", "abc12345678");
        assertEquals("HomeWiFi", device.ssid());
        assertEquals("abc12345678", device.password());
        assertTrue(texts(phone).toString(), texts(phone).contains("AC:CF:23:00:20:01"));

        phone.step("tap 绑定".split(" "));
        phone.settle(1000);
        assertTrue(phone.top() instanceof DeviceBindSuccessActivity);
        for (String step : new String[]{"tap vg", "type etContent 早餐面包机", "tap tvOK", "wait 1000", "tap tvOK", "wait 1000"}) {
            phone.step(step.split(" ", 3));
        }
        assertTrue(phone.top() instanceof MainActivity);
        // the user scrolls the smart tab's grid to its end
        android.widget.GridView grid = ((com.calretec.action.ui.widget.pulltorefresh.PullToRefreshGridView) phone.find("gridView")).getRefreshableView();
        grid.setSelection(grid.getCount() - 1);
        phone.settle(500);
        assertTrue(texts(phone).toString(), texts(phone).contains("早餐面包机"));
    }

    @Test
    public void theServerRefusesADeviceBoundToAnotherAccountAndOneNeverActivated() {
        StartApp.Screens phone = scan(toWifiForm("牛排机", "智能牛排机 NP-01"), "Office 2.4G", "87654321");
        phone.settle(2000);
        assertEquals("Office 2.4G", device.ssid());
        String[][] cases = {{"AC:CF:23:00:20:03", "该设备已被其他账号绑定"}, {"AC:CF:23:00:20:04", "设备未激活，请联系客服"}};
        for (String[] c : cases) {
            View row = (View) phone.find(c[0]).getParent().getParent();
            row.findViewById(R.id.btnBindDevice).performClick();
            phone.settle(1000);
            assertTrue(phone.top() instanceof DeviceBindFailureActivity);
            assertTrue(texts(phone).toString(), texts(phone).contains(c[1]));
            phone.step("tap tvTry".split(" "));
            assertTrue(phone.top() instanceof DeviceScannedActivity);
        }
    }

    @Test
    public void theWifiFormWantsAPasswordOfEightAndNoBlanks() {
        StartApp.Screens phone = toWifiForm("电烤箱", "智能电烤箱 KX-01");
        phone.step("type tvSSID HomeWiFi".split(" ", 3));
        phone.step("type etPassword 1234567".split(" ", 3));
        assertFalse(phone.find("btnNext").isClickable());
        phone.step("type tvSSID  ".split(" ", 3));
        phone.step("type etPassword 12345678".split(" ", 3));
        phone.step("tap btnNext".split(" "));
        assertTrue(phone.top() instanceof DeviceScanActivity);
        assertEquals("wifi 名称和密码不能为空!", ShadowToast.getTextOfLatestToast());
    }
}
