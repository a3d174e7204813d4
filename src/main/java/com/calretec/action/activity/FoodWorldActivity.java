/*
 * Shows three fragments as swipeable pages under a TabLayout, below a web-style top bar with two
 * right-hand icons. The activity builds the fragment list and the title array in matching order,
 * and the inner adapter serves both by position, so the tabs take their labels from getPageTitle
 * once setupWithViewPager links them. The page opened first comes from the intent's "position"
 * extra.
 */
package com.calretec.action.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.fragment.FoodMsgFragment;
import com.calretec.action.fragment.FoodStageFragment;
import com.calretec.action.fragment.FoodVideoFragment;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBarWeb;

import java.util.List;

public class FoodWorldActivity extends BaseActivity {

    ViewPager viewPager;

    TabLayout tabLayout;
    MyAdapter pagerAdapter;
    TopBarWeb topBar;
    List<TextView> titleViews= JListKit.newList();
    List<Fragment> fragments = JListKit.newList();

    /**
     * Read by getPageTitle with the same position used for fragments, so both must keep the same
     * length and order.
     */
    String[] tabTitles = {"美食视频", "美食舞台", "美食资讯"};

    /**
     * Defaults to 0; e.g. a "position" extra of 2 opens the third page, the FoodMsgFragment.
     */
    int initialPosition = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_food_world;
    }

    @Override
    protected void initViews() {
        if (getIntent() != null){
            initialPosition = getIntent().getIntExtra("position",0);
        }
        topBar = (TopBarWeb)ViewUtil.findView(this, R.id.top_bar_web);
        topBar.setTopBarRightTextGone();
        topBar.setTopBarTitle(R.string.food_world);
        topBar.setTopBarRightOneIcon(R.mipmap.history_icon);
        topBar.setTopBarRighTwotIcon(R.mipmap.collection_icon);
        topBar.setTopBarRightOneWidth(24);
        topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
        topBar.setTopBarRightTwoIconMarginRight(10);

        // Builds one styled TextView per title into titleViews, red text on black, centred and
        // filling its parent.
        for (int i = 0; i < tabTitles.length; i++) {
            TextView text = new TextView(this);
            text.setText(tabTitles[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            text.setTextColor(Color.RED);
            text.setBackgroundColor(Color.BLACK);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(params);
            text.setTextSize(22);
            titleViews.add(text);
        }

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // Unselected tabs get black text, the selected tab red.
        tabLayout.setTabTextColors(Color.BLACK, Color.RED);
        try {
            FoodVideoFragment videoFragment = new FoodVideoFragment();
            FoodStageFragment stageFragment = new FoodStageFragment();
            FoodMsgFragment msgFragment = new FoodMsgFragment();

            fragments.add(videoFragment);
            fragments.add(stageFragment);
            fragments.add(msgFragment);

            viewPager = (ViewPager) findViewById(R.id.vp);

            pagerAdapter = new MyAdapter(getSupportFragmentManager());

            // setupWithViewPager also fills the tabs from the adapter and keeps tab and page
            // selection in step in both directions.
            tabLayout.setTabsFromPagerAdapter(pagerAdapter);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPager.setCurrentItem(initialPosition);
    }

    /**
     * getItem hands back the prebuilt instance instead of creating one; FragmentPagerAdapter calls
     * it only when its FragmentManager holds no fragment for that position.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds itself to the application's activity list, from which onDestroy removes it.
        super.onCreate(savedInstanceState);
        EJYApplication myApplication = (EJYApplication) getApplication();
        myApplication.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication myApplication = (EJYApplication) getApplication();
        myApplication.activities.remove(this);
    }

}
