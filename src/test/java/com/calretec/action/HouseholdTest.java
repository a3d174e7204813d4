/*
 * Tests households two ways at once. The phone under test is driven through StartApp.Screens with
 * space-separated step lines. Other accounts act as second phones by posting forms straight to the
 * server through post(), session() and joined(). newAccount() registers a fresh number each time
 * by catching the verification code written to System.out, so tests that need an empty household
 * do not share one. Assertions read toasts, visible texts including dialogs, and Gson-parsed
 * server replies.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.calretec.action.activity.PrivilegeManagementActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.activity.family.FamilyMemberActivity;
import com.calretec.action.ui.activity.family.FamilyMemberDetailActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.MqttPublisher;

/** Households: the list, members, invitations by account and code, joining, and the older screens' device rights. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdTest {
    /**
     * Counts registrations in this JVM so each new number differs: the first is "1361010" + 1001,
     * that is 13610101001.
     */
    private static int accounts;

    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    /** The phone is put away after each test while its screens can still close (their receivers go with them). */
    @After
    public void putAway() {
        new StartApp.Screens();
    }

    @Test
    public void theAdministratorOpensTheHouseholdAndRenamesIt() throws Exception {
        // A fresh account starts with its own household, named after the account plus 的家.
        String a = newAccount();
        StartApp.Screens phone = openHousehold(login(a), a + "的家");
        assertTrue(phone.top() instanceof FamilyMemberActivity);
        assertTrue(shown(phone).contains(a));

        // "type etContent " splits into {"type","etContent",""}, so the name field is emptied
        // before OK.
        steps(phone, "tap vgFamilyName", "type etContent ", "tap tvOK", "wait 3000");
        assertEquals("家庭名称不能为空!", ShadowToast.getTextOfLatestToast());
        // Pressing OK without typing keeps the old name, and the app does not update it.
        steps(phone, "tap vgFamilyName", "tap tvOK", "wait 3000");
        assertEquals("没有修改,不用更新", ShadowToast.getTextOfLatestToast());
        steps(phone, "tap vgFamilyName", "type etContent 阳光小屋", "tap tvOK", "wait 1500");
        assertEquals("家庭名称修改成功!", ShadowToast.getTextOfLatestToast());
        steps(phone, "back", "wait 1500");
        // After going back, the household list shows the new name.
        assertTrue(shown(phone).toString(), shown(phone).contains("阳光小屋"));
    }

    @Test
    public void theHouseholdDevicesShowTheirStateAndFollowMqtt() throws Exception {
        StartApp.Screens phone = openHousehold(login("13800000000"), "张三的家");
        steps(phone, "tap tvDevice", "wait 2000");
        List<String> texts = shown(phone);
        assertTrue(texts.toString(), texts.toString().contains("共有") && texts.contains("厨房面包机") && texts.contains("离线"));

        JsonObject state = new JsonObject();
        // Builds the message from three fields — type 20010, sender 1146, message "1" — and
        // publishes it on the app's own topic. The offline label must then disappear.
        state.addProperty("ejcloud_message_type", 20010);
        state.addProperty("ejcloud_message_sender", 1146);
        state.addProperty("ejcloud_message_message", "1");
        assertTrue(MqttPublisher.publish(App.Intent_data.topic, state.toString()));
        phone.settle(2000);
        assertFalse(shown(phone).toString(), shown(phone).contains("离线"));

        steps(phone, "tap 厨房面包机");
        assertTrue(phone.top() instanceof WebViewDeviceHomePagerActivity);
    }

    @Test
    public void theAdministratorInvitesByAccountAndShowsTheHouseholdCode() throws Exception {
        String a = newAccount();
        String b = newAccount();
        StartApp.Screens phone = openHousehold(login(a), a + "的家");
        steps(phone, "tap 邀请", "wait 2000");
        // The invite screen has to load a QR code drawable.
        assertNotNull(((ImageView) phone.find("ivQRCode")).getDrawable());
        // Searching with nothing typed only raises a toast.
        steps(phone, "tap weiXinShare", "wait 3000", "tap tvInviteByAccount", "tap tvSearch");
        assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());

        steps(phone, "wait 3000", "type etSearch " + b, "tap tvSearch", "wait 3000", "tap tvInvite", "wait 3000");
        assertEquals("发送邀请成功", ShadowToast.getTextOfLatestToast());
        steps(phone, "tap tvSearch", "wait 1500");
        // Searching again marks the user as already invited.
        assertTrue(shown(phone).contains("已邀请"));
    }

    @Test
    public void theInviteeConfirmsTheMqttInvitationAndJoins() throws Exception {
        JsonObject a = session(newAccount());
        String b = newAccount();
        // b's uid comes from a separate login session, so a can address the invitation to b.
        String bUid = uid(session(b));
        StartApp.Screens phone = login(b);
        // Sends a type 40001 message from a to b, carrying a's household id in ext. The phone
        // logged in as b then shows a dialog to confirm.
        post("/calretec/message", "token", str(a, "token"), "receiver", bUid, "ext", str(a, "egfamilyid"),
                "type", "40001", "messagetype", "1");
        phone.settle(2000);
        steps(phone, "tap 确定", "wait 1500");
        assertEquals("加入家庭成功!", ShadowToast.getTextOfLatestToast());

        // a's household is named after its account, which is read from a's login data.
        openHousehold(phone, str(a, "account") + "的家");
        assertTrue(shown(phone).contains(b));
        steps(phone, "tap vgFamilyName");
        // b is not the administrator, so renaming is refused.
        assertEquals("不是管理员,不能修改家庭名称", ShadowToast.getTextOfLatestToast());
        steps(phone, "wait 3000", "tap " + b, "wait 1500");
        assertTrue(phone.top() instanceof FamilyMemberDetailActivity);
        // On b's own detail screen, leaving is offered and removing is not.
        assertEquals(View.VISIBLE, phone.find("tvExitHousehold").getVisibility());
        assertEquals(View.GONE, phone.find("tvRemoveFromHousehold").getVisibility());
    }

    @Test
    public void theAdministratorRemovesOneMemberNamesAnotherAndMakesHimAdministrator() throws Exception {
        String a = newAccount();
        String b = joined(a, newAccount());
        String c = joined(a, newAccount());
        StartApp.Screens phone = openHousehold(login(a), a + "的家");
        // The administrator removes c, and c must drop off the member list.
        steps(phone, "tap " + c, "wait 1500", "tap tvRemoveFromHousehold", "tap 确定", "wait 1500");
        assertEquals("移除家庭成员成功", ShadowToast.getTextOfLatestToast());
        phone.settle(1500);
        assertFalse(shown(phone).contains(c));

        // After renaming b's memo, a makes b administrator. a then loses the right to rename,
        // hence the toast below.
        steps(phone, "tap " + b, "wait 1500", "tap vgMemoName", "type etContent 表弟", "tap tvOK", "wait 1500");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        steps(phone, "tap tvUpgradeMaster", "tap 确定", "wait 1500");
        assertEquals("提升管理员成功", ShadowToast.getTextOfLatestToast());
        steps(phone, "back", "wait 2000", "tap vgFamilyName");
        assertTrue(shown(phone).contains("表弟"));
        assertEquals("不是管理员,不能修改家庭名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOlderScreensShowTheHouseholdAndSetAMembersDeviceRights() throws Exception {
        // b joins the household of the fixed account before that account logs in on the phone.
        String b = joined("13800000000", newAccount());
        StartApp.Screens phone = login("13800000000");
        steps(phone, "open .activity.FamilyGroupActivity", "wait 1500", "tap 张三的家", "wait 1500", "tap " + b, "wait 1500");
        assertTrue(shown(phone).contains(b));
        steps(phone, "tap tvPrivilegeManagement", "wait 1500");
        assertTrue(phone.top() instanceof PrivilegeManagementActivity);
        steps(phone, "tap llRight");
        ((RadioButton) phone.find("rb2")).setChecked(true);
        phone.settle(1500);

        // Asks the server, as the administrator, for b's rights in household 1001.
        JsonObject rights = post("/calretec/user/familyDevice/list", "token", str(session("13800000000"), "token"), "egfamilyid", "1001", "userId", uid(session(b)));
        assertEquals(2, rights.getAsJsonArray("data").get(0).getAsJsonObject().get("by_device_grade").getAsInt());
    }

    @Test
    public void theOlderScreensInviteByAccountSearch() throws Exception {
        String a = newAccount();
        String b = newAccount();
        StartApp.Screens phone = login(a);
        steps(phone, "open .activity.FamilyGroupActivity", "wait 1500", "tap " + a + "的家", "wait 1500", "tap rlAddFamily", "tap 邀请", "wait 1500");
        assertNotNull(((ImageView) phone.find("ivQRCode")).getDrawable());
        // Uses the older search path; tapping the found user's title opens that user's screen.
        steps(phone, "tap rlInvite", "type etContent " + b, "tap tvSearch", "wait 1500", "tap tvTitle", "wait 1500");
        assertTrue(shown(phone).toString(), shown(phone).contains(b)); // the found user's own screen, with its rows
        steps(phone, "tap tvConfirmInvite", "wait 1500");
        assertEquals("发送邀请成功", ShadowToast.getTextOfLatestToast());
        // Clears the toasts, so the next assertion sees the second invitation's toast and not the
        // first one's.
        ShadowToast.reset();
        steps(phone, "back", "tap tvInvite", "wait 1500");
        assertEquals("发送邀请成功", ShadowToast.getTextOfLatestToast());
        JsonObject found = post("/calretec/user/search", "token", str(session(a), "token"), "key", b);
        assertEquals(2, found.getAsJsonArray("data").get(0).getAsJsonObject().get("eg_family_user_level").getAsInt());

        // the system restarted the app while the found user's screen was in the background: it closes
        com.calretec.action.common.SharedVariable.familySearchResult = null;
        steps(phone, "open .activity.AccountSearchedUserInfoActivity");
        assertFalse(phone.top() instanceof com.calretec.action.activity.AccountSearchedUserInfoActivity);
    }

    // ------------------------------------------------------------------ the user's steps

    static StartApp.Screens login(String account) {
        StartApp.Screens phone = Phone.pastIntro();
        // Every account shares the password that newAccount() registers.
        steps(phone, "tap 我的", "tap llUserAvatar", "type inputViewUserName " + account, "type inputViewPassword abc12345",
                "tap ejyLogin", "wait 3000");
        return phone;
    }

    /** 我的 -> 我的家庭 -> the household named name. */
    static StartApp.Screens openHousehold(StartApp.Screens phone, String name) {
        // The household is tapped by its shown name.
        steps(phone, "tap 我的", "tap tvHousehold", "wait 2000", "tap " + name, "wait 2000");
        return phone;
    }

    static void steps(StartApp.Screens phone, String... lines) {
        for (String line : lines) {
            // A limit of 3 keeps spaces in the third part, and a trailing space gives an empty
            // third part.
            phone.step(line.split(" ", 3));
        }
    }

    static List<String> shown(StartApp.Screens phone) {
        // Copies into a new ArrayList before adding dialog texts, so the list can always be
        // extended.
        List<String> texts = new ArrayList<>(StartApp.Screens.texts(phone.top().getWindow().getDecorView()));
        if (StartApp.Screens.dialog() != null) texts.addAll(StartApp.Screens.texts(StartApp.Screens.dialog()));
        return texts;
    }

    // ------------------------------------------------------------------ the other phone

    /** A new account, registered through the server's register path with the code it logs. */
    static String newAccount() throws Exception {
        // System.out is swapped for a buffer during the code request and restored in finally, even
        // if the post throws. The server's SMS line therefore has to be printed to this JVM's
        // System.out while the request runs.
        String phone = "1361010" + (1000 + ++accounts);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            post("/calretec/user/register/checkcode", "phone", phone);
        } finally {
            System.setOut(out);
        }
        // Finds "SMS to <number>", skips any non-digits and takes the six digits after them as
        // group 1.
        Matcher code = Pattern.compile("SMS to " + phone + "\\D*(\\d{6})").matcher(log.toString("UTF-8"));
        assertTrue(code.find());
        // resultCode "1" is the success answer checked throughout this class.
        assertEquals("1", str(post("/calretec/user/register", "account", phone, "password", "abc12345",
                "checkcode", code.group(1)), "resultCode"));
        return phone;
    }

    /** The login data (token, uid, egfamilyid ...) of account on another phone. */
    static JsonObject session(String account) throws Exception {
        // Returns the "data" object of the login reply, which carries the token, uid and
        // egfamilyid.
        return post("/calretec/user/login", "account", account, "password", "abc12345").getAsJsonObject("data");
    }

    /** Invitee, invited to admin's household and joined from another phone. */
    static String joined(String admin, String invitee) throws Exception {
        JsonObject a = session(admin);
        JsonObject b = session(invitee);
        // Sends the invitation as the administrator, then the invitee joins with its own token and
        // uid; the join must answer resultCode "1".
        post("/calretec/message", "token", str(a, "token"), "receiver", uid(b), "ext", str(a, "egfamilyid"), "type", "40001");
        assertEquals("1", str(post("/calretec/user/family/createEgFamilyUser", "token", str(b, "token"),
                "userId", uid(b), "egfamilyid", str(a, "egfamilyid")), "resultCode"));
        return invitee;
    }

    static JsonObject post(String path, String... pairs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calretec.server") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Every body starts with key=1. Values are URL-encoded and names are not: post("/x",
        // "phone", "13610101001") sends "key=1&phone=13610101001".
        StringBuilder body = new StringBuilder("key=1");
        // Pairs must come as name and value; an odd count makes pairs[i + 1] go out of bounds.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The reply must be a JSON object, or getAsJsonObject throws.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        // JsonObject.get gives null for a missing key, so a key that is not there throws
        // NullPointerException here.
        return o.get(key).getAsString();
    }

    static String uid(JsonObject session) {
        return str(session, "uid");
    }
}
