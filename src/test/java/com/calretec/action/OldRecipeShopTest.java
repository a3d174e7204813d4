package com.calretec.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calretec.action.activity.FoodWorldActivity;
import com.calretec.action.activity.PDFActivity;
import com.calretec.action.activity.WebCloudFoodDetailActivity;
import com.calretec.action.fragment.FoodFragment;
import com.calretec.action.fragment.ShopFragment2;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.SearchActivity;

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
        assertTrue(page, page.startsWith(System.getProperty("calretec.server") + "/webapp/plug/IOTRecipe/html/IOTRecipe.html?topic="));
        assertEquals(View.VISIBLE, phone.web().getVisibility());
        phone.step(new String[]{"tap", "iv_top_bar_right_one"});
        assertTrue(phone.top() instanceof SearchActivity);
    }
}
