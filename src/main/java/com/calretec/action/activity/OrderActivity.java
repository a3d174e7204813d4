/*
 * Shows the user's orders in a pager with five tabs, under a top bar whose left button closes the
 * screen and whose right icon calls onSearch. initViews builds the fragment list and the tab title
 * list side by side and hands both to ViewPagerIndicator.
 */
package com.calretec.action.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.fragment.order.OrderAllFragment;
import com.calretec.action.fragment.order.OrderPayingFragment;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;
import com.calretec.action.ui.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order;
    }

    @Override
    protected void initViews() {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(ValueUtil.getString(R.string.self_common_list_item_my_order));
        topBar.setTopBarRightIcon(R.drawable.selector_search);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() {
                onSearch();
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        ViewPagerIndicator viewPagerIndicator = ViewUtil.findView(this, R.id.viewPager);
        // fragments and indicatorEntities must have the same length and order, since tab i shows
        // title i over fragment i.
        List<Fragment> fragments = new ArrayList<>();
        List<ViewPagerIndicator.IndicatorEntity> indicatorEntities = new ArrayList<ViewPagerIndicator.IndicatorEntity>(){};
        // Five separate instances alternate between two classes. The all, sending and commenting
        // tabs therefore use OrderAllFragment, and the paying and receiving tabs use
        // OrderPayingFragment.
        fragments.add(new OrderAllFragment());
        fragments.add(new OrderPayingFragment());
        fragments.add(new OrderAllFragment());
        fragments.add(new OrderPayingFragment());
        fragments.add(new OrderAllFragment());
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity(ValueUtil.getString(R.string.order_all)));
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity(ValueUtil.getString(R.string.order_paying)));
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity(ValueUtil.getString(R.string.order_sending)));
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity(ValueUtil.getString(R.string.order_receiving)));
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity(ValueUtil.getString(R.string.order_commenting)));

        viewPagerIndicator.setFragments(fragments, indicatorEntities);
    }

    private void onSearch() {
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // Registered with the application while alive; onDestroy removes it again.
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }

}
