/*
 * Drives the app under Robolectric through adding a Bluetooth LE product. pairing() walks from
 * login through the catalogue to the pairing screen. pairAndGiveWifi() pairs the nearby device and
 * types the Wi-Fi it is to join. Each test then checks screen texts, the fields the nearby
 * BleDevice recorded and the server's device list. The static phone field is set only inside
 * pairing(), so closed() relies on every test calling pairing() first; all three here do.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a Bluetooth LE product: pairing, the device given Wi-Fi over BLE, the bind; the paired list. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Runs once before any test in the class, so Phone.server() is up before the first screen
     * opens.
     */
    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    /**
     * Holds the screens opened by pairing() so that closed() can shut them after each test.
     */
    private static StartApp.Screens phone;

    @After
    public void closed() {
        phone.close();
    }

    /** Logged in, the Bluetooth product chosen in the catalogue, Bluetooth switched on: the pairing screen. */
    static StartApp.Screens pairing() {
        // Logs in with the account the other device tests use, and stores the screens in the
        // static field at the same moment it hands them back.
        StartApp.Screens s = phone = DeviceTest.loggedIn("13800000000");
        // Each step is "verb target [argument]", and the order matters: the waits let each screen
        // load before the next tap. For example, "tap MB-01" gives {"tap","MB-01"} and "wait 3000"
        // gives {"wait","3000"}.
        for (String step : new String[]{"open .ui.activity.AddDevicesActivity", "wait 2000", "tap 面包机", "wait 2000", "tap MB-01",
                "wait 3000", "tap checkboxLayout", "wait 3000", "tap btnNext", "wait 1000", "tap 确定", "wait 3000"}) {
            // A limit of 3 keeps any spaces inside the third part, so a typed value may contain
            // spaces.
            s.step(step.split(" ", 3));
        }
        return s;
    }

    /** Pairs the device nearby and types the Wi-Fi it is to join. */
    static void pairAndGiveWifi(StartApp.Screens s) {
        // The device row is found by its MAC text, so the device has to be listed on the pairing
        // screen first. Also, "type tvSSID HomeWiFi" splits into the verb, the field id and the
        // value.
        for (String step : new String[]{"tap " + BleDevice.MAC, "wait 3000", "tap btnNext", "wait 3000",
                "type tvSSID HomeWiFi", "type etPassword abc12345", "tap btnNext"}) {
            s.step(step.split(" ", 3));
        }
    }

    @Test
    public void aBluetoothProductIsPairedGivenWifiAndBound() {
        StartApp.Screens s = pairing();
        assertTrue(DeviceTest.texts(s).contains(BleDevice.MAC));
        pairAndGiveWifi(s);
        assertTrue(DeviceTest.shows(s, "设备绑定成功"));
        // Joining SSID and password with a space checks both values the device received in a
        // single assertion.
        assertEquals("HomeWiFi abc12345", BleDevice.nearby.ssid + " " + BleDevice.nearby.password);
        // The bind counts as successful here only if refused is still 0 on the nearby device.
        assertEquals(0, BleDevice.nearby.refused);
        // The bound device has to show up in the server's list for this account under did 3005.
        assertTrue(DeviceTest.server("/calretec/device/list", s).contains("\"did\":\"3005\""));
    }

    @Test
    public void aDeviceThatDropsDuringSetupEndsOnTheDisconnectFailure() {
        StartApp.Screens s = pairing();
        pairAndGiveWifi(s);
        // Bluetooth goes off after the Wi-Fi details have been sent, while setup is still under
        // way.
        s.step(new String[]{"ble", "off"});
        s.settle(50000); // the setup gives up at 90% of its 80 s ring
        assertTrue(DeviceTest.shows(s, "蓝牙已断开，请重新连接配网"));
        // Only the simple class name is compared, so the failure screen is matched whatever
        // package it is in.
        assertEquals("DeviceBindFailureActivity", s.top().getClass().getSimpleName());
    }

    @Test
    public void aPairedDeviceIsListedNextTimeAndItsDeleteRemovesIt() {
        StartApp.Screens s = pairing();
        // Pairs, backs out twice and goes through the same product again. The pairing screen then
        // lists the already paired device with a delete action.
        for (String step : new String[]{"tap " + BleDevice.MAC, "wait 3000", "back", "wait 1000", "back", "wait 1000",
                "tap MB-01", "wait 3000", "tap checkboxLayout", "wait 3000", "tap btnNext", "wait 3000"}) {
            s.step(step.split(" ", 3));
        }
        assertTrue(DeviceTest.texts(s).contains("删除"));
        s.step(new String[]{"tap", "删除"});
        s.settle(1000);
        // After the delete, the row and its delete label are gone from the screen.
        assertFalse(DeviceTest.texts(s).contains("删除"));
    }
}
