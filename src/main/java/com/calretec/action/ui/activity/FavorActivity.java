/*
 * Shows the user's favourites in three fixed tabs (recipes, products and shops), each backed by
 * its own fragment and driven by a ViewPagerIndicator that is set as not scrollable. The Back key
 * goes to BackHandlerHelper first, and the screen closes only when nothing handles it.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.calretec.action.R;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.fragment.FavorProductFragment;
import com.calretec.action.ui.fragment.FavorRecipeFragment;
import com.calretec.action.ui.fragment.FavorShopFragment;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.ViewPagerIndicator;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class FavorActivity extends BaseActivity {

    private ViewPagerIndicator indicator;
    private List<Fragment> fragments;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("我的收藏");
        indicator = (ViewPagerIndicator) ViewUtil.findView(currentActivity, R.id.viewPager);
        fragments = new ArrayList<>();
        List<ViewPagerIndicator.IndicatorEntity> indicators = new ArrayList<ViewPagerIndicator.IndicatorEntity>() {
        };
        // Fragments and tab titles pair up by position, so the order of these adds must match the
        // order of the titles below.
        fragments.add(new FavorRecipeFragment());
        fragments.add(new FavorProductFragment());
        fragments.add(new FavorShopFragment());
        indicators.add(new ViewPagerIndicator.IndicatorEntity("收藏的食谱"));
        indicators.add(new ViewPagerIndicator.IndicatorEntity("收藏的商品"));
        indicators.add(new ViewPagerIndicator.IndicatorEntity("收藏的店铺"));
        indicator.setScrollable(false);
        indicator.setFragments(fragments, indicators);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_favor;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the helper reports the back press as unhandled, the activity finishes itself;
            // either way true is returned, so the default Back handling never runs as well.
            if (!BackHandlerHelper.handleBackForActivity(this)) {
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
