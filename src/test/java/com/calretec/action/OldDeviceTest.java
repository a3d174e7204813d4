/*
 * Drives the app's device list, device detail, plug-in manager and reminder-setting screens under
 * Robolectric, with Phone.server run once before the class's tests. Each test replays scripted
 * user steps through play and then checks the top activity, the visible texts, the dialog texts or
 * the latest toast. myDevices logs in with account 13700000011 before opening the device list, so
 * the device tests share that account's server-side devices. The plug-in tests write rows into the
 * plug table through PlugManagerDao before opening the manager, so its list holds a known entry.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.calretec.action.DB.MySQLiteOpenHelper;
import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.activity.DeviceActivity;
import com.calretec.action.activity.DeviceDetailActivity;
import com.calretec.action.activity.PlugDetailActivity;
import com.calretec.action.common.Constant;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.ui.widget.SwitchButton;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older generation's own screens: my devices and their detail, the plug-in manager, the reminder switches. */
@RunWith(RobolectricTestRunner.class)
public class OldDeviceTest {

    /**
     * Runs once before every test here; the scripted screens that talk to the network depend on
     * it.
     */
    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    @Test
    public void myDevicesRenamesUpgradesAndUnbindsADevice() {
        // The test continues on this one detail screen: it renames the device, runs the firmware
        // upgrade, then unbinds it.
        StartApp.Screens s = play(myDevices(), "tap 旧款面包机", "wait 1000");
        assertTrue(s.top() instanceof DeviceDetailActivity);
        assertTrue(texts(s).toString(), texts(s).containsAll(Arrays.asList("设备型号", "MB-01", "固件版本", "1.0.3", "加入时间: 2024-11-03 11:00:00")));

        // With the three-way split in play, the step becomes target 旧款面包机 and text 早餐机, so the
        // field found by its current name receives the new one.
        play(s, "tap tvTitle", "type 旧款面包机 早餐机", "tap 确定", "wait 1000");
        assertEquals("保存设备信息成功", ShadowToast.getTextOfLatestToast());
        play(s, "wait 2500", "tap rl5", "wait 1000");
        // dialogTexts gives an empty list when no dialog is open, so the failure message shows []
        // instead of throwing.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("检测到固件有新版本，是否立即升级？"));
        play(s, "tap 立即升级", "wait 1000");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("固件升级已结束"));

        // After the upgrade dialog is confirmed, unbinding returns to DeviceActivity. The list
        // must still hold 旧款牛排机 but no 早餐机, which shows that the renamed device is the one that
        // went.
        play(s, "tap 确定", "wait 2500", "tap btnUnBind", "tap 确定", "wait 1500");
        assertEquals("解除设备成功", ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof DeviceActivity);
        assertTrue(texts(s).toString(), texts(s).contains("旧款牛排机") && !texts(s).contains("早餐机"));
    }

    @Test
    public void firmwareIsOfferedOnlyForAKnownOlderVersionAndALostSessionChangesNothing() {
        StartApp.Screens s = play(myDevices(), "tap 旧款牛排机", "wait 1000", "tap rl5", "wait 1000");
        // 旧款牛排机 gets the up-to-date toast and 旧款电烤箱 the version-error toast, so neither opens the
        // upgrade dialog that 旧款面包机 got.
        assertEquals("设备版本已经是最新的啦!", ShadowToast.getTextOfLatestToast());
        play(s, "back", "wait 1000", "tap 旧款电烤箱", "wait 1000", "tap rl5", "wait 500");
        assertEquals("设备版本异常,无法升级", ShadowToast.getTextOfLatestToast());

        // the account logs in on another phone: this phone's token is refused
        play(s, "elsewhere 13700000011 abc12345", "wait 2500", "tap tvTitle", "type 旧款电烤箱 烤箱", "tap 确定", "wait 1000");
        // Once the session is refused, the rename fails and the title keeps its old name. The
        // unbind then fails too, and the screen stays on DeviceDetailActivity.
        assertEquals("保存设备信息失败,请重试.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(s).contains("旧款电烤箱"));
        play(s, "wait 2500", "tap btnUnBind", "tap 确定", "wait 1000");
        assertEquals("解除设备失败", ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof DeviceDetailActivity);
    }

    @Test
    public void aPlugInIsDownloadedUnzippedAndOpened() {
        StartApp.Screens s = Phone.pastIntro();
        String server = System.getProperty("calretec.server");
        // the device tab keeps the plug-in of a device it opens (the table outlives an earlier app of this JVM)
        MySQLiteOpenHelper.getInstance().getWritableDatabase().delete("plug", "uuid = ?", new String[]{"W9oyhL"});
        // The icon and package URLs point at the test server, so tapping install downloads
        // W9oyhL.zip from it.
        PlugManagerDao.getInstance().insertPlug("W9oyhL", server + "/img/product-W9oyhL.png", 2048, "1.0.0", 0, server + "/webapp/plugin/W9oyhL.zip");
        play(s, "open .activity.PlugManagerActivity", "wait 2000");
        // tvInstall is visible only while the plug-in is not yet installed.
        assertEquals(View.VISIBLE, s.find("tvInstall").getVisibility());

        play(s, "tap tvInstall", "wait 500");
        assertEquals(View.VISIBLE, s.find("tvInstalled").getVisibility());
        // A good install leaves the unzipped package under Constant.Plug.plugDir/W9oyhL, with
        // index.html at its root.
        File index = new File(Constant.Plug.plugDir, "W9oyhL/index.html");
        assertTrue(index.getPath(), index.isFile());
        play(s, "tap tvCenter", "wait 1000");
        assertTrue(s.top() instanceof PlugDetailActivity);
        assertEquals("file://" + index.getPath(), shadowOf(s.web()).getLastLoadedUrl());
    }

    @Test
    public void aDownloadThatIsNoZipIsNotInstalledAndCannotBeOpened() {
        StartApp.Screens s = Phone.pastIntro();
        // the server answers this path with a plain page, not a package
        PlugManagerDao.getInstance().insertPlug("nope01", "", 0, "1.0.0", 0, System.getProperty("calretec.server") + "/webapp/plugin/nope01.zip");
        play(s, "open .activity.PlugManagerActivity", "wait 2000");
        ListView list = (ListView) s.find("listView");
        // The manager lists every row of the plug table, so the loop searches the adapter for
        // nope01. getChildAt takes the position minus getFirstVisiblePosition, because ListView
        // holds views only for the rows on screen.
        int i = 0;
        while (!"nope01".equals(((PlugEntity.DBEntity) list.getAdapter().getItem(i)).uuid)) i++;
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        row.findViewById(R.id.tvInstall).performClick();
        s.settle(500);
        // The child is looked up again after settle instead of reusing the old reference, so the
        // checks read the row as it is laid out now.
        row = list.getChildAt(i - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvInstall).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tvInstalled).getVisibility());
        assertFalse(new File(Constant.Plug.plugDir, "nope01").exists());
        // Taps the row itself; a plug-in that was never installed must not open
        // PlugDetailActivity.
        list.performItemClick(row, i, 0);
        s.settle(500);
        assertFalse(s.top() instanceof PlugDetailActivity);
    }

    @Test
    public void theReminderSwitchesAreKept() {
        StartApp.Screens s = play(Phone.pastIntro(), "open .activity.MessageRemindSettingActivity");
        // texts reports switch states as [on] and [off]; sound starts on and do-not-disturb starts
        // off.
        assertTrue(texts(s).toString(), texts(s).containsAll(Arrays.asList("声音", "[on]", "免打扰", "[off]")));
        // Both switches are toggled, then the screen is left and reopened, so the assertions read
        // what it restored rather than the live widgets. Vibration is never touched and stays
        // checked.
        play(s, "tap rlSound/switchButton", "wait 2500", "tap rlUnDisturb/switchButton", "back", "open .activity.MessageRemindSettingActivity");
        assertFalse(((SwitchButton) s.find("rlSound/switchButton")).isChecked());
        assertTrue(((SwitchButton) s.find("rlUnDisturb/switchButton")).isChecked());
        assertTrue(((SwitchButton) s.find("rlVibration/switchButton")).isChecked());
    }

    // ------------------------------------------------------------------ helpers

    /** Logged in as the older screens' account, on 我的设备 (started from its manifest entry). */
    private static StartApp.Screens myDevices() {
        // Logs in through the self tab's avatar, waits 3000 ms for the login, then opens
        // DeviceActivity directly.
        StartApp.Screens s = play(Phone.pastIntro(), "tap 我的", "tap llUserAvatar", "type inputViewUserName 13700000011",
                "type inputViewPassword abc12345", "tap ejyLogin", "wait 3000", "open .activity.DeviceActivity", "wait 1500");
        assertTrue(s.top() instanceof DeviceActivity);
        return s;
    }

    private static StartApp.Screens play(StartApp.Screens s, String... steps) {
        // split(" ", 3) keeps anything after the second space in the last part. For example, "type
        // inputViewUserName 13700000011" gives {type, inputViewUserName, 13700000011}, and "open
        // .activity.DeviceActivity" gives two parts.
        for (String step : steps) s.step(step.split(" ", 3));
        return s;
    }

    private static List<String> texts(StartApp.Screens s) {
        // Reads only the top activity's own window; dialogs live in windows of their own, so
        // dialogTexts is used for them.
        return StartApp.Screens.texts(s.top().getWindow().getDecorView());
    }

    private static List<String> dialogTexts() {
        View d = StartApp.Screens.dialog();
        return d == null ? Arrays.<String>asList() : StartApp.Screens.texts(d);
    }
}
