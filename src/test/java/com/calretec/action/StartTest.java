/*
 * Robolectric tests drive the app through a StartApp.Screens handle. They launch it, tap by id or
 * text, and advance time with settle, then check which activity is on top and which texts or tab
 * fragment it shows. The second and third tests start from Phone.pastIntro. The third also reads
 * the server's data file, so its expected recipe and product names follow that file.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretec.action.ui.activity.InitializeActivity;
import com.calretec.action.ui.activity.MainActivity;
import com.calretec.action.ui.activity.SplashActivity;
import com.calretec.action.ui.fragment.DeviceFragment;
import com.calretec.action.ui.fragment.HomeFragment;
import com.calretec.action.ui.fragment.SelfFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The start: launcher, intro, splash and the five tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class, so every test shares whatever it sets up.
        Phone.server();
    }

    @Test
    public void firstRunShowsTheIntroAndSkipOpensTheFiveTabs() {
        StartApp.Screens phone = new StartApp.Screens();
        phone.launch();
        assertTrue(phone.top() instanceof InitializeActivity);
        assertTrue(StartApp.Screens.texts(phone.top().getWindow().getDecorView()).contains("跳过"));

        phone.step(new String[]{"tap", "tvSkip"});
        assertTrue(phone.top() instanceof MainActivity);
        List<String> texts = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("首页", "智能", "商城", "云食谱", "我的")));
    }

    @Test
    public void reopeningAfterTheFirstRunGoesThroughTheSplashToTheMainScreen() {
        StartApp.Screens phone = Phone.pastIntro();
        phone.launch();
        assertTrue(phone.top() instanceof SplashActivity);
        // the server's banner has an image: it shows 2 s in, then counts down 5.5 s to the main screen
        phone.settle(6500);
        // At 6500 ms the splash should still be up: 2 s until the image plus 5.5 s of countdown is
        // 7.5 s.
        assertTrue(phone.top() instanceof SplashActivity);
        // Polls in 500 ms steps for at most 20 steps (10 s more) instead of settling for a fixed
        // time, and stops as soon as the main screen is on top.
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.settle(500);
        assertTrue(phone.top().getClass().getName(), phone.top() instanceof MainActivity);
    }

    @Test
    public void theHomeTabShowsTheServersRowsAndEachTabShowsItsFragment() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String recipe = data.getAsJsonArray("recipes").get(0).getAsJsonObject().get("title").getAsString();
        String goods = data.getAsJsonArray("shopProducts").get(0).getAsJsonObject().get("productName").getAsString();

        StartApp.Screens phone = Phone.pastIntro();
        List<String> home = StartApp.Screens.texts(phone.top().getWindow().getDecorView());
        assertTrue(home.toString(), home.contains(recipe) && home.contains(goods));
        assertEquals(HomeFragment.class, shown(phone));
        // the server's two banners loop: the pages on either side of the one shown have a picture each
        android.view.ViewGroup banners = (android.view.ViewGroup) phone.find("viewPager");
        // the tab loads its banners again when it becomes visible: read the pager once it is laid out on a page
        for (int i = 0; i < 30 && (banners.isLayoutRequested() || banners.getScrollX() % banners.getWidth() != 0); i++) phone.settle(100);
        java.util.Set<Integer> pages = new java.util.HashSet<>();
        // A child's page index is its left edge over the pager width, e.g. left 2160 with width
        // 1080 is page 2.
        for (int i = 0; i < banners.getChildCount(); i++) pages.add(banners.getChildAt(i).getLeft() / banners.getWidth());
        int shown = Math.round((float) banners.getScrollX() / banners.getWidth());
        // A looping pager keeps a page on both sides of the shown one, so shown - 1 and shown + 1
        // must both be present.
        assertTrue(shown + " " + pages, pages.contains(shown - 1) && pages.contains(shown) && pages.contains(shown + 1));

        phone.step(new String[]{"tap", "智能"});
        assertEquals(DeviceFragment.class, shown(phone));
        phone.step(new String[]{"tap", "我的"});
        assertEquals(SelfFragment.class, shown(phone));
    }

    /** The one tab fragment the user sees. */
    static Class<?> shown(StartApp.Screens phone) {
        Class<?> shown = null;
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                // Fails if a second fragment is visible, so at most one tab fragment may show at a
                // time.
                assertEquals(null, shown);
                shown = f.getClass();
            }
        }
        // Null when no fragment is visible.
        return shown;
    }
}
