/*
 * Exercises the content screens as a logged-in user. loggedIn() signs in through the 我的 tab.
 * seen() collects the visible texts of the top activity plus any open dialog. Each test scripts
 * taps, typing, links, pushes and JS bridge calls through StartApp.Screens.step, then checks the
 * texts, toasts, intents and loaded pages that follow. The settle(ms) calls let delayed work and
 * server replies land before an assertion reads the screen. badges() counts unread markers so a
 * test can compare the count before and after a read.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calretec.action.common.Constant;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.IntegrationActivity;
import com.calretec.action.ui.activity.MainActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages, push, search, recipes, shop, favourites, manuals and points, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Runs once before any test in the class, so Phone.server() is called before any screens open.
     */
    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    /**
     * Uses the same login path as DeviceTest.loggedIn, fixed to one account. settle(3000) gives
     * the login reply time to arrive before the caller's first step.
     */
    static StartApp.Screens loggedIn() {
        StartApp.Screens phone = Phone.pastIntro();
        String[][] steps = {{"tap", "我的"}, {"tap", "llUserAvatar"}, {"type", "inputViewUserName", "13800000000"},
                {"type", "inputViewPassword", "abc12345"}, {"tap", "ejyLogin"}};
        for (String[] s : steps) phone.step(s);
        phone.settle(3000);
        return phone;
    }

    static List<String> seen(StartApp.Screens phone) {
        // Only the top activity's decor view is read, so the texts of a dialog are not included
        // here.
        List<String> texts = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
        // A dialog has its own window, outside the activity's decor view, so its texts are
        // appended separately. Without this, text that only a dialog shows would never be found.
        if (StartApp.Screens.dialog() != null) texts.addAll(StartApp.Screens.texts(StartApp.Screens.dialog()));
        return texts;
    }

    @Test
    public void messagesAreListedAndReadOnTap() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "vgMessage"});
        phone.settle(1500);
        List<String> texts = seen(phone);
        assertTrue(texts.toString(), texts.contains("欢迎使用云厨房，新用户专享优惠券已发放"));
        // The unread count is taken while the message is still unread, so reading one message must
        // lower it by exactly one.
        int unread = badges(phone);
        phone.step(new String[]{"tap", "欢迎使用云厨房，新用户专享优惠券已发放"});
        // Tapping the message opens it in a dialog, and the dialog's own texts must contain the
        // message.
        assertTrue(seen(phone).toString(), StartApp.Screens.texts(StartApp.Screens.dialog()).contains("欢迎使用云厨房，新用户专享优惠券已发放"));
        phone.step(new String[]{"tap", "确定"});
        phone.settle(500);
        assertEquals(unread - 1, badges(phone));
    }

    @Test
    public void aPushOfType30001SaysTheServiceWillBeBackAndClosesTheApp() {
        StartApp.Screens phone = loggedIn();
        // A push step carries a type and a message. For type 30001, the dialog shows a fixed
        // notice next to the pushed text.
        phone.step(new String[]{"push", "30001", "系统维护中"});
        phone.settle(2000);
        List<String> dialog = StartApp.Screens.texts(StartApp.Screens.dialog());
        assertTrue(dialog.toString(), dialog.contains("我们将很快恢复服务") && dialog.contains("系统维护中"));
        phone.step(new String[]{"tap", "确定"});
        // Confirming that dialog leaves the top activity finishing, which is how the app closes.
        assertTrue(phone.top().isFinishing());
    }

    @Test
    public void searchShowsRecipesAndGoodsInThreeTabsAndKeepsTheWord() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "首页"});
        phone.step(new String[]{"tap", "vgSearch"});
        // Searching with an empty box only raises a toast asking for input; no results are
        // requested.
        phone.step(new String[]{"tap", "tvSearch"});
        assertEquals("请输入搜索内容", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.step(new String[]{"type", "etSearch", "面"});
        // Waits after typing so the screen's reaction to the input has finished before the search
        // is tapped.
        phone.settle(2500);
        phone.step(new String[]{"tap", "tvSearch"});
        phone.settle(1500);
        // The goods results for the word must include both products, which are checked together
        // with containsAll.
        assertTrue(seen(phone).containsAll(java.util.Arrays.asList("高筋面粉 2.5kg", "面包机专用酵母")));
        phone.step(new String[]{"tap", "食谱"});
        phone.settle(1500);
        // The recipe tab has no match for the same word, so it shows its empty-result text.
        assertTrue(seen(phone).contains("没有找到相关内容"));
        phone.step(new String[]{"back"});
        phone.step(new String[]{"tap", "vgSearch"});
        // Backing out and opening search again shows the last word, so the word is kept between
        // visits.
        assertTrue(seen(phone).toString(), seen(phone).contains("面"));
    }

    @Test
    public void cloudRecipesOpenTheirHomePageAndLinksLeavingItOpenTheRecipePage() {
        // Not logged in: the cloud recipe home page opens without signing in.
        StartApp.Screens phone = Phone.pastIntro();
        phone.step(new String[]{"tap", "云食谱"});
        String home = PhoneApps.page(phone.web());
        assertTrue(home, home.endsWith("/recipe/index.html"));
        // A link that stays within the recipe home page leaves MainActivity on top. A detail link
        // instead opens the device page activity.
        phone.step(new String[]{"link", "/recipe/index.html?page=2"});
        assertTrue(phone.top() instanceof MainActivity);
        phone.step(new String[]{"link", "/recipe/detail/1?uuid=W9oyhL&did=816"});
        assertTrue(phone.top() instanceof WebViewDeviceHomePagerActivity);
        // The device page gets the link with &rootType=2 appended, and the did from its query,
        // 816, passed separately as DEVICE_DID.
        assertTrue(phone.top().getIntent().getStringExtra("DEVICE_URL").endsWith("/recipe/detail/1?uuid=W9oyhL&did=816&rootType=2"));
        assertEquals("816", phone.top().getIntent().getStringExtra("DEVICE_DID"));
        phone.step(new String[]{"back"});
        // The bridge call opens its detailPageUrl unchanged, even when it points back into the
        // home page with a fragment.
        phone.step(new String[]{"js", "EG_Recipes.pushToRecipesDetailVC", "{\"detailPageUrl\":\"" + home + "#3\"}"});
        assertEquals(home + "#3", phone.top().getIntent().getStringExtra("DEVICE_URL"));
    }

    @Test
    public void shopLinksOpenTheShopScreenAndAnAlipayPageIsPaidThroughTheClientAnsweringUnpaid() {
        StartApp.Screens phone = loggedIn();
        List<String> mine = seen(phone);
        // Reads the count shown right after the label. This works because the number is the next
        // text in view order on the Mine screen.
        assertEquals("1", mine.get(mine.indexOf("待付款") + 1));
        phone.step(new String[]{"tap", "商城"});
        phone.step(new String[]{"link", "/m-wap/product/detail/201"});
        assertTrue(phone.top() instanceof ShopActivity);
        // an ordinary link is loaded by the app with its Referer, and the page doesn't load it again
        android.webkit.WebView web = phone.web();
        String next = PhoneApps.page(web).replace("201", "202");
        // A true result means the WebView does not load the URL itself. The app then loads it with
        // extra headers whose Referer is Switcher.webUrl.
        assertTrue(org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertEquals(Switcher.webUrl, org.robolectric.Shadows.shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // The Alipay cashier link is handed to the pay client, and the WebView ends on PAY_RESULT.
        phone.step(new String[]{"link", "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assigned_order=1"});
        phone.settle(1000);
        assertEquals(Constant.Url.PAY_RESULT, PhoneApps.page(phone.web()));
    }

    @Test
    public void favouritesAreListedAndDeletedBySwipeMenu() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "rlFavor"});
        phone.settle(1000);
        // Both saved recipes are listed on the first tab before any delete.
        assertTrue(seen(phone).containsAll(java.util.Arrays.asList("全麦吐司", "烤鸡翅")));
        phone.step(new String[]{"tap", "收藏的店铺"});
        assertTrue(seen(phone).contains("烘焙原料旗舰店"));
        phone.step(new String[]{"tap", "收藏的食谱"});
        // Deletes one row through its swipe menu label on the recipe tab.
        phone.step(new String[]{"tap", "删除"});
        assertEquals("删除成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.step(new String[]{"back"});
        phone.step(new String[]{"tap", "rlFavor"});
        phone.settle(1000);
        // Reopening the list from Mine shows only the deleted recipe gone; the other one stays.
        assertTrue(!seen(phone).contains("全麦吐司") && seen(phone).contains("烤鸡翅"));
    }

    @Test
    public void manualsAreGroupedByCategoryAndOpenTheirPage() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "rlInstruction"});
        phone.settle(1000);
        // Only one category starts expanded, so NP-01 appears only after its own category is
        // tapped.
        assertTrue(seen(phone).contains("MB-01") && !seen(phone).contains("NP-01"));
        phone.step(new String[]{"tap", "牛排机"});
        phone.step(new String[]{"tap", "NP-01"});
        assertTrue(phone.top() instanceof WebViewDeviceHomePagerActivity);
        assertTrue(phone.top().getIntent().getStringExtra("DEVICE_URL").endsWith("/manual/NP-01.html"));
    }

    @Test
    public void pointsScreensOpenFromMine() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "llIntegration"});
        assertTrue(seen(phone).contains("我的积分"));
        // Each pair is a view id to tap and a text its screen must show, for example tvSignIn,
        // then 每日签到.
        String[][] walk = {{"tvSignIn", "每日签到"}, {"tvIntegrationGuide", "积分说明"}, {"tvMoreDetail", "更多明细 title0"}, {"tvTaskCenter", "任务title0"}};
        for (String[] w : walk) {
            // Lets the previous screen's work finish before the next tap, including the first tap
            // after opening points.
            phone.settle(2500);
            phone.step(new String[]{"tap", w[0]});
            // The top must have left IntegrationActivity and the new screen must show the expected
            // text. Back then returns for the next pair.
            assertTrue(seen(phone).toString(), !(phone.top() instanceof IntegrationActivity) && seen(phone).contains(w[1]));
            phone.step(new String[]{"back"});
        }
    }

    /** Unread badges shown in the message list. */
    static int badges(StartApp.Screens phone) {
        // Counts only the rows currently laid out. getChildCount is the number of child views on
        // screen, not adapter items, so rows scrolled out of view are missed.
        int n = 0;
        android.widget.ListView list = ((com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView)
                phone.find("lvMessage")).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View badge = list.getChildAt(i).findViewById(R.id.tvCount);
            // A row counts when it has a tvCount view that is visible; a row without one adds 0.
            n += badge != null && badge.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }
}
