/*
 * Drives the older search, history, favourites, orders and search-history screens on a Robolectric
 * phone, opening each by its manifest name through the "open" step and checking the texts drawn in
 * the top activity's window. Each test builds its own phone, either logged in through
 * ContentTest.loggedIn or only past the intro through Phone.pastIntro. The tests therefore share
 * only the stub server that Phone.server starts before the first one. Steps are string arrays
 * passed to StartApp.Screens.step, and settle is called after each step whose outcome is asserted.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older generation's recipe search, history, favourites and orders, each opened from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class OldSearchTest {

    /**
     * Runs once before any test of the class; Phone.server sets calretec.server only while it is
     * unset, so later classes in the same JVM reuse that server.
     */
    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    /**
     * Only the top activity's decor view is read, so texts in a separate dialog window are not
     * included, unlike ScanTest.texts.
     */
    private static List<String> seen(StartApp.Screens phone) {
        return StartApp.Screens.texts(phone.top().getWindow().getDecorView());
    }

    /**
     * The screen is named relative to the app package, as in ".activity.SearchActivity"; the same
     * phone is returned so the call can be used inline.
     */
    private static StartApp.Screens open(StartApp.Screens phone, String screen) {
        phone.step(new String[]{"open", screen});
        phone.settle(2500);
        return phone;
    }

    /** The user slides the list's first row to the left, which shows its buttons. */
    private static void slideFirstRow(StartApp.Screens phone, int listId) {
        // The list is cast to ViewGroup and must already hold a laid-out first row, or getChildAt
        // returns null.
        View list = phone.top().findViewById(listId);
        View row = ((android.view.ViewGroup) list).getChildAt(0);
        // The finger lands at 80% of the list's width on the row's vertical middle, e.g. a 480 px
        // list gives x = 384.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 60 px, 20 apart in event time, carry the finger 300 px left, and the up at
        // 120 ends on the same x as the last move.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
        // Idling the main looper runs callbacks the gesture posted before settle is called.
        shadowOf(Looper.getMainLooper()).idle();
        phone.settle(300);
    }

    @Test
    public void searchOffersHotWordsAndListsTheRecipesFoundOrSaysNoneWasFound() {
        StartApp.Screens phone = open(ContentTest.loggedIn(), ".activity.SearchActivity");
        // The whole text list is the failure message, so a failed check shows what was on screen.
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("热门搜索", "吐司", "牛排")));
        phone.step(new String[]{"tap", "牛排"});
        phone.settle(2500);
        assertEquals("SearchDetailActivity", phone.top().getClass().getSimpleName());
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("黑椒牛排", "牛排控")));
        assertFalse(seen(phone).contains("没有找到相关内容"));
        // The detail screen has its own input, so this second search runs without going back; 蛋糕
        // is expected to find nothing.
        phone.step(new String[]{"type", "etContent", "蛋糕"});
        phone.step(new String[]{"tap", "tvSearch"});
        phone.settle(2500);
        assertTrue(seen(phone).toString(), seen(phone).contains("没有找到相关内容"));
        assertFalse(seen(phone).contains("黑椒牛排"));
    }

    @Test
    public void aSearchedWordIsKeptInTheSearchHistoryUntilItIsChosenAndDeleted() {
        StartApp.Screens phone = open(Phone.pastIntro(), ".activity.SearchActivity");
        phone.step(new String[]{"type", "etContent", "烤鸡"});
        phone.step(new String[]{"tap", "tvSearch"});
        phone.settle(2500);
        assertTrue(seen(phone).toString(), seen(phone).contains("烤鸡翅"));
        phone.step(new String[]{"back"});
        phone.settle(1500);
        // Only texts after the "搜索历史" heading count, so the word in the input box does not satisfy
        // the check; if the heading is missing, indexOf gives -1 and subList throws.
        assertTrue(seen(phone).toString(), seen(phone).subList(seen(phone).indexOf("搜索历史"), seen(phone).size()).contains("烤鸡"));
        phone.step(new String[]{"tap", "historyGridView/tvContent"});
        phone.settle(2500);
        phone.step(new String[]{"back"});
        phone.settle(1500);
        phone.step(new String[]{"tap", "ivDelete"});
        phone.settle(500);
        assertFalse(seen(phone).toString(), seen(phone).subList(seen(phone).indexOf("搜索历史"), seen(phone).size()).contains("烤鸡"));
    }

    @Test
    public void historyAndFavouritesListTheUsersRecipesAndARowSlidOpenCanBeDeleted() {
        StartApp.Screens phone = open(ContentTest.loggedIn(), ".activity.HistoryActivity");
        // The date string must match the row's text exactly.
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("黑椒牛排", "2026-12-10", "全麦吐司")));
        slideFirstRow(phone, R.id.history_list_view);
        phone.step(new String[]{"tap", "删除"});
        phone.settle(500);
        assertFalse(seen(phone).toString(), seen(phone).contains("黑椒牛排"));
        // Only the slid row goes; the rows below it stay.
        assertTrue(seen(phone).containsAll(java.util.Arrays.asList("全麦吐司", "烤鸡翅")));

        phone.step(new String[]{"back"});
        open(phone, ".activity.CollectionActivity");
        // The count label is matched exactly, including its two spaces.
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("全麦吐司", "烤鸡翅", "收藏数:  1")));
        assertFalse(seen(phone).contains("黑椒牛排"));
        slideFirstRow(phone, R.id.collection_list_view);
        phone.step(new String[]{"tap", "删除"});
        phone.settle(500);
        assertFalse(seen(phone).toString(), seen(phone).contains("全麦吐司"));
        assertTrue(seen(phone).contains("烤鸡翅"));
    }

    @Test
    public void ordersShowFiveTabsAndATapOpensItsPage() {
        StartApp.Screens phone = open(Phone.pastIntro(), ".activity.OrderActivity");
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("我的订单", "全部订单", "待付款", "待发货", "待收货", "待评价")));
        phone.step(new String[]{"tap", "待付款"});
        phone.settle(500);
        // The second tab, after 全部订单 at index 0, is index 1.
        assertEquals(1, ((com.calretec.action.ui.widget.ViewPagerIndicator) phone.top().findViewById(R.id.viewPager)).getCurrentItemIndex());
    }

    @Test
    public void withoutALoginHistoryAndFavouritesAreRefusedAndSaySo() {
        StartApp.Screens phone = open(Phone.pastIntro(), ".activity.HistoryActivity");
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertFalse(seen(phone).toString(), seen(phone).contains("分享"));
        // Clearing the shadow toast keeps the first screen's toast from satisfying the second
        // check.
        ShadowToast.reset();
        phone.step(new String[]{"back"});
        open(phone, ".activity.CollectionActivity");
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertFalse(seen(phone).contains("分享"));
    }
}
