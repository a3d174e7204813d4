/*
 * Hosts a set of fragments above a one-pixel divider and a row of equal-width radio-button tabs.
 * setFragments must be called first: it builds the layout, adds one tab per indicator, adds every
 * fragment to the container, then checks tab 0. Checking a tab calls onCheckedChanged, which
 * recolours the tabs, swaps their icons and shows the matching fragment. Each tab's view id is its
 * index, so the checked id doubles as the fragment index.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.ToastUtil;

import java.util.List;

public class FragmentWithTabView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    /**
     * When false, all fragments stay added and switching only hides and shows them; when true,
     * each switch replaces the container's content.
     */
    private boolean replaceMode = false;

    private List<IndicatorEntity> indicators;
    private List<android.support.v4.app.Fragment> fragments;
    private FragmentManager fragmentManager;
    private Context context;

    private FrameLayout container;
    private RadioGroup tabGroup;

    private int tabTextSize = 12;
    /**
     * Screen width in pixels, read once in the constructor; each tab gets an equal share of it.
     */
    private int screenWidth;
    private int tabHeight = DimenUtil.dpToPx(48);

    public FragmentWithTabView(Context context) {
        this(context, null);
    }

    public FragmentWithTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentWithTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        setOrientation(VERTICAL);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }


    private RadioButton createTab(int index) {
        RadioButton radioButton = new RadioButton(context);
        // Tab width is the screen width divided evenly, e.g. 1080px over four tabs gives 270px
        // each.
        radioButton.setLayoutParams(new LayoutParams(screenWidth / indicators.size(), LayoutParams.MATCH_PARENT));
        // The id equals the index, which updateTabs, getCurrentItemIndex and switchFragment rely
        // on.
        radioButton.setId(index);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setText(indicators.get(index).title);
        radioButton.setTextSize(tabTextSize);
        radioButton.setPadding(0, tabHeight / 10, 0, tabHeight / 10);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setBackgroundResource(android.R.color.transparent);
        return radioButton;
    }

    private void initLayout() {
        this.container = new FrameLayout(context);
        // Zero height with weight 1 lets the container take all the height left over by the
        // divider and the tab row.
        LayoutParams containerLP = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        containerLP.weight = 1;
        container.setLayoutParams(containerLP);
        // Gives the container an id between 0 and 9999 so fragment transactions can target it.
        container.setId((int) (System.currentTimeMillis() % (10000)));
        addView(container);
        View divider = new View(context);
        LayoutParams dividerLP = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(dividerLP);
        divider.setBackgroundColor(0xff898989);
        addView(divider);
        initTabGroup();
        addView(tabGroup);
    }

    private void initTabGroup() {
        tabGroup = new RadioGroup(context);
        tabGroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, tabHeight));
        tabGroup.setOrientation(HORIZONTAL);
        tabGroup.setOnCheckedChangeListener(this);
    }

    private void updateTabs(int index) {
        for (int i = 0; i < indicators.size(); i++) {
            ((RadioButton) tabGroup.getChildAt(i)).setTextColor(i == index ? 0xff3cadff : 0xff7F7F7F);

            Drawable drawable;
            drawable = ContextCompat.getDrawable(context, i == index ? indicators.get(i).selectedIcon : indicators.get(i).normalIcon);
            // Icons are square at half the tab height, 24dp for the 48dp tab row.
            drawable.setBounds(0, 0, tabHeight / 2, tabHeight / 2);

            ((RadioButton) tabGroup.getChildAt(i)).setCompoundDrawables(null, drawable, null, null);
        }
        switchFragment(index);
    }

    private void switchFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (replaceMode) {
            transaction.replace(container.getId(), fragments.get(index), fragments.get(index).getClass().getName());
        } else {
            for (android.support.v4.app.Fragment f : fragments) {
                // Every fragment is hidden in the same transaction before the chosen one is shown,
                // so only that one is visible after commit.
                transaction.hide(f);
            }
            transaction.show(fragments.get(index));
        }
        transaction.commit();
    }


    public void setFragments(List<android.support.v4.app.Fragment> fragments, List<IndicatorEntity> indicators, FragmentManager fragmentManager) {
        // Null, empty or differently sized lists return without building any layout or tabs.
        if (fragments == null || fragments.size() <= 0 || indicators == null || indicators.size() <= 0 || fragments.size() != indicators.size()) {
            return;
        }
        this.indicators = indicators;
        initLayout();
        for (int i = 0; i < indicators.size(); i++) {
            tabGroup.addView(createTab(i));
        }
        this.fragments = fragments;
        this.fragmentManager = fragmentManager;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (android.support.v4.app.Fragment f : fragments) {
            transaction.add(container.getId(), f, f.getClass().getName());
        }
        // Checking tab 0 right after this commit triggers onCheckedChanged, which hides every
        // fragment except the first.
        transaction.commit();
        ((RadioButton) tabGroup.getChildAt(0)).setChecked(true);
    }

    public int getCurrentItemIndex() {
        // The checked tab's index, or -1 when no tab is checked.
        return tabGroup.getCheckedRadioButtonId();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        LogUtil.debug("current fragment index ------------------" + getCurrentItemIndex());
        updateTabs(checkedId);

        // Each tab change also shows a toast when no network is available.
        if (!NetUtil.isNetworkAvailable()) {
            LogUtil.error("HTTP_TAG", "网络异常，请检查网络后重试");
            ToastUtil.showToast("网络异常，请检查网络后重试");
        }
    }

    public void setCurrentItem(int index) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < fragments.size()) {
            ((RadioButton) tabGroup.getChildAt(index)).setChecked(true);
        }
    }

    public static class IndicatorEntity {
        String title;
        int selectedIcon;
        int normalIcon;

        public IndicatorEntity(String title, int selectedIcon, int normalIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.normalIcon = normalIcon;
        }
    }

}
