package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages, push, search, recipes, shop, favourites, manuals and points, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    static StartApp.Screens loggedIn() {
        StartApp.Screens phone = Phone.pastIntro();
        String[][] steps = {{"tap", "我的"}, {"tap", "llUserAvatar"}, {"type", "inputViewUserName", "13800000000"},
                {"type", "inputViewPassword", "abc12345"}, {"tap", "ejyLogin"}};
        for (String[] s : steps) phone.step(s);
        phone.settle(3000);
        return phone;
    }

    static List<String> seen(StartApp.Screens phone) {
        List<String> texts = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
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
        int unread = badges(phone);
        phone.step(new String[]{"tap", "欢迎使用云厨房，新用户专享优惠券已发放"});
        assertTrue(seen(phone).toString(), StartApp.Screens.texts(StartApp.Screens.dialog()).contains("欢迎使用云厨房，新用户专享优惠券已发放"));
        phone.step(new String[]{"tap", "确定"});
        phone.settle(500);
        assertEquals(unread - 1, badges(phone));
    }

    @Test
    public void aPushOfType30001SaysTheServiceWillBeBackAndClosesTheApp() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"push", "30001", "系统维护中"});
        phone.settle(2000);
        List<String> dialog = StartApp.Screens.texts(StartApp.Screens.dialog());
        assertTrue(dialog.toString(), dialog.contains("我们将很快恢复服务") && dialog.contains("系统维护中"));
        phone.step(new String[]{"tap", "确定"});
        assertTrue(phone.top().isFinishing());
    }

    @Test
    public void searchShowsRecipesAndGoodsInThreeTabsAndKeepsTheWord() {
        StartApp.Screens phone = loggedIn();
        phone.step(new String[]{"tap", "首页"});
        phone.step(new String[]{"tap", "vgSearch"});
        phone.step(new String[]{"tap", "tvSearch"});
        assertEquals("请输入搜索内容", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.step(new String[]{"type", "etSearch", "面"});
        phone.settle(2500);
        phone.step(new String[]{"tap", "tvSearch"});
        phone.settle(1500);
        assertTrue(seen(phone).containsAll(java.util.Arrays.asList("高筋面粉 2.5kg", "面包机专用酵母")));
        phone.step(new String[]{"tap", "食谱"});
        phone.settle(1500);
        assertTrue(seen(phone).contains("没有找到相关内容"));
        phone.step(new String[]{"back"});
        phone.step(new String[]{"tap", "vgSearch"});
        assertTrue(seen(phone).toString(), seen(phone).contains("面"));
    }

    /** Unread badges shown in the message list. */
    static int badges(StartApp.Screens phone) {
        int n = 0;
        android.widget.ListView list = ((com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView)
                phone.find("lvMessage")).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View badge = list.getChildAt(i).findViewById(R.id.tvCount);
            n += badge != null && badge.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }
}
