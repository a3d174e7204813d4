/*
 * Checks the recipe tab, the food-world lists, a recipe detail, the shop tab with its banner, and
 * the service agreement, tutorial and PDF screens under Robolectric. tab hosts a single fragment
 * inside a bare FragmentActivity pushed onto the Screens stack, so fragment tests run without the
 * home screen around them. seen reads the texts of the top window, and PhoneApps.page reads the
 * URL a WebView shows. Every expected URL is built from the calretec.server system property.
 */
package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calretec.action.activity.FoodWorldActivity;
import com.calretec.action.activity.GuideTutorialActivity;
import com.calretec.action.activity.PDFActivity;
import com.calretec.action.activity.SearchActivity;
import com.calretec.action.activity.WebCloudFoodDetailActivity;
import com.calretec.action.activity.WebServiceTreatyActivity;
import com.calretec.action.activity.WebShopGoodsDetailActivity;
import com.calretec.action.adapter.viewholder.HeadShowHolder;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.BinnerIconList;
import com.calretec.action.entity.HomeItem;
import com.calretec.action.fragment.FoodFragment;
import com.calretec.action.fragment.ShopFragment2;
import com.calretec.action.ui.activity.LoginActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older generation's recipe, shop and web screens. */
@RunWith(RobolectricTestRunner.class)
public class OldRecipeShopTest {

    @BeforeClass
    public static void server() throws Exception {
        Phone.server();
    }

    /** The older home's tab, in a plain host screen (the older home is built elsewhere). */
    static StartApp.Screens tab(Fragment fragment) {
        StartApp.Screens phone = Phone.pastIntro();
        // setup() takes the bare host through create, start and resume. Adding it to stack makes
        // it top(), and commitNow attaches the fragment at once, so its views exist before settle.
        phone.stack.add(Robolectric.buildActivity(FragmentActivity.class).setup());
        ((FragmentActivity) phone.top()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        phone.settle(500);
        return phone;
    }

    static List<String> seen(StartApp.Screens phone) {
        return StartApp.Screens.texts(phone.top().getWindow().getDecorView());
    }

    @Test
    public void recipeTabShowsTheRecipePageAndItsSearchIconOpensSearch() {
        StartApp.Screens phone = tab(new FoodFragment());
        String page = PhoneApps.page(phone.web());
        // The recipe tab must load IOTRecipe.html from the server with a topic query, and make its
        // WebView visible.
        assertTrue(page, page.startsWith(System.getProperty("calretec.server") + "/webapp/plug/IOTRecipe/html/IOTRecipe.html?topic="));
        assertEquals(View.VISIBLE, phone.web().getVisibility());
        phone.step(new String[]{"tap", "iv_top_bar_right_one"});
        assertTrue(phone.top() instanceof SearchActivity);
    }

    @Test
    public void aRecipePageThatOffersSharingGetsAShareIconWhichOpensTheShareDialog() {
        StartApp.Screens phone = tab(new FoodFragment());
        // The share icon stays hidden until the page calls showShareButton, here through the js
        // step with the title 全麦吐司.
        assertEquals(View.GONE, phone.find("iv_top_bar_right_two").getVisibility());
        phone.step(new String[]{"js", "IOTNativeApp.showShareButton", "全麦吐司"});
        phone.settle(300);
        assertEquals(View.VISIBLE, phone.find("iv_top_bar_right_two").getVisibility());
        phone.step(new String[]{"tap", "iv_top_bar_right_two"});
        assertTrue(StartApp.Screens.dialog() != null);
    }

    @Test
    public void foodWorldShowsItsThreeTabsEachWithItsList() {
        StartApp.Screens phone = Phone.pastIntro();
        phone.step(new String[]{"open", ".activity.FoodWorldActivity"});
        assertTrue(phone.top() instanceof FoodWorldActivity);
        assertTrue(seen(phone).containsAll(java.util.Arrays.asList("美食视频", "美食舞台", "美食资讯")));
        // Each list holds 10 entries. Tapping 美食资讯 moves the pager to item 2 and fills
        // food_msg_lv.
        assertEquals(10, ((ListView) phone.find("food_video_lv")).getAdapter().getCount());
        assertTrue(seen(phone).toString(), seen(phone).contains("浏览次数: 0次"));
        phone.step(new String[]{"tap", "美食资讯"});
        phone.settle(500);
        assertEquals(2, ((ViewPager) phone.find("vp")).getCurrentItem());
        assertEquals(10, ((ListView) phone.find("food_msg_lv")).getAdapter().getCount());
    }

    @Test
    public void aRecipeDetailOpensTheRecipesPageOfThatMenu() {
        StartApp.Screens phone = Phone.pastIntro();
        // startNativeFood with menu 7 must open IOTRecipeDetail.html with menuID=7 on the server.
        WebCloudFoodDetailActivity.startNativeFood(phone.top(), 7);
        phone.settle(500);
        String page = PhoneApps.page(phone.web());
        assertTrue(page, page.startsWith(System.getProperty("calretec.server") + "/webapp//plug/IOTRecipe/html/IOTRecipeDetail.html?menuID=7"));
    }

    @Test
    public void recipeLinksGoToLoginToTheRecipeSiteOrOutToTheBrowser() {
        StartApp.Screens phone = tab(new FoodFragment());
        String home = PhoneApps.page(phone.web());
        // A link inside the recipe site loads in the same WebView. An outside https link leaves
        // the page on detail.html, and login.html opens LoginActivity instead.
        phone.step(new String[]{"link", "/webapp/plug/IOTRecipe/html/detail.html"});
        assertTrue(PhoneApps.page(phone.web()).endsWith("/webapp/plug/IOTRecipe/html/detail.html"));
        phone.step(new String[]{"link", "https://elsewhere.example/a.html"});
        assertTrue(PhoneApps.page(phone.web()).endsWith("/detail.html"));
        phone.step(new String[]{"link", "/webapp/login.html"});
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void shopTabListsItsGoodsAndABannerOpensAGoodsPageWhosePaymentIsAnsweredUnpaid() {
        StartApp.Screens phone = tab(new ShopFragment2());
        assertTrue(seen(phone).toString(), seen(phone).containsAll(java.util.Arrays.asList("精品推荐", "宜居云面包机")));
        final HomeItem item = new HomeItem();
        // The callback stores the server's banners on item. settle(1500) lets the callback run
        // before the item is bound below.
        HttpService.getInstance(phone.top()).getBannerList(new HttpUtil.ResponseResultHandler<BinnerIconList>() {
            @Override
            public void onResult(boolean success, BinnerIconList result) {
                item.setBinnerIcons(result.getBanners());
            }
        });
        phone.settle(1500);
        // The banner layout is inflated and made the top activity's content, so the tap step finds
        // viewPager_item_img in it. HeadShowHolder fills that layout from item.
        View banner = View.inflate(phone.top(), R.layout.view_home_head_show, null);
        ((FragmentActivity) phone.top()).setContentView(banner);
        new HeadShowHolder(phone.top(), banner).bind(item);
        phone.settle(300);
        phone.step(new String[]{"tap", "viewPager_item_img"});
        phone.settle(500);
        assertTrue(phone.top() instanceof WebShopGoodsDetailActivity);
        // The banner leads to WebShopGoodsDetailActivity on goods page 101.
        assertTrue(PhoneApps.page(phone.web()).endsWith("/m-wap/product/detail/101"));
        // The alipay cashier link is not loaded as is. The page is sent instead to the server's
        // member orders page with orderStatus=0.
        phone.step(new String[]{"link", "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assigned_order=1"});
        phone.settle(1000);
        assertEquals(System.getProperty("calretec.server") + "/common/site/pay?area=mobile&platform=Wap&controller=member&action=orders&orderStatus=0",
                PhoneApps.page(phone.web()));
    }

    @Test
    public void theServiceAgreementATutorialAndAPdfManualAreShown() {
        StartApp.Screens phone = Phone.pastIntro();
        phone.step(new String[]{"open", ".activity.WebServiceTreatyActivity"});
        assertTrue(phone.top() instanceof WebServiceTreatyActivity);
        assertEquals(System.getProperty("calretec.server") + "/webapp/Service.html", PhoneApps.page(phone.web()));
        // The tutorial and the PDF are started directly with server URLs. PDFActivity reports page
        // 1 of 2 in a toast once the file has loaded.
        GuideTutorialActivity.start(System.getProperty("calretec.server") + "/video/MB-01.html", phone.top());
        phone.settle(500);
        assertEquals(System.getProperty("calretec.server") + "/video/MB-01.html", PhoneApps.page(phone.web()));
        PDFActivity.start(System.getProperty("calretec.server") + "/manual/MB-01.pdf", phone.top());
        phone.settle(1500);
        assertTrue(phone.top() instanceof PDFActivity);
        assertEquals("第1页,共2页", ShadowToast.getTextOfLatestToast());
    }
}
