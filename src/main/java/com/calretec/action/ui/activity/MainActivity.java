/*
 * Hosts the app's five-tab main screen and a three-step guide overlay. initContent wires up the
 * guide layers, reads the stored IS_DIRECT_NOT_COMPLETE flag to decide whether the first layer
 * shows, then hands five fragments and five matching tab indicators to FragmentWithTabView. Other
 * screens can pick a tab through the MAIN_TAB_INDEX string extra: onNewIntent reads it when this
 * instance is reused, and onResume reads it from the launching intent. The back key goes to
 * BackHandlerHelper first; otherwise a second press within one second exits the app.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.fragment.CloudMenuFragment31;
import com.calretec.action.ui.fragment.DeviceFragment;
import com.calretec.action.ui.fragment.HomeFragment;
import com.calretec.action.ui.fragment.SelfFragment;
import com.calretec.action.ui.fragment.ShopFragment;
import com.calretec.action.ui.widget.FragmentWithTabView;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends BaseActivity {
    private FragmentWithTabView fragmentWithTabView;
    private ViewGroup directScanLayout, directSearchLayout, directMessageLayout;

    /**
     * Moves the guide on by one layer per click: scan leads to search, search leads to message,
     * and message hides all three. The flag is cleared on any click, so the guide is not shown by
     * a later initContent even if the user stops halfway. Clicks on the three layer containers
     * fall to default, so they only clear the flag.
     */
    private View.OnClickListener directTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SPUtil.put("IS_DIRECT_NOT_COMPLETE", false);

            switch (v.getId()) {
                case R.id.tvDirectScan:
                    directScanLayout.setVisibility(View.GONE);
                    directSearchLayout.setVisibility(View.VISIBLE);
                    directMessageLayout.setVisibility(View.GONE);
                    break;
                case R.id.tvDirectSearch:
                    directScanLayout.setVisibility(View.GONE);
                    directSearchLayout.setVisibility(View.GONE);
                    directMessageLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.tvDirectMessage:
                    directScanLayout.setVisibility(View.GONE);
                    directSearchLayout.setVisibility(View.GONE);
                    directMessageLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private final String activityId = UUID.randomUUID().toString();
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    private long lastBackPressTime;

    /**
     * Two-press exit. If more than 1000 ms have passed since the last hint, the hint shows again
     * and the window restarts; otherwise the app exits. For example, presses at 5000 and 5600
     * exit, while presses at 5000 and 6200 only show the hint a second time.
     */
    private void handleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 1000) {
            ToastUtil.showToast("再次点击，退出程序");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            App.getInstance().exitApp();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        fragmentWithTabView = (FragmentWithTabView)ViewUtil.findView(this, R.id.fragmentWithTabView);
        directScanLayout = (ViewGroup) ViewUtil.findView(this, R.id.vgDirectScan);
        directSearchLayout = (ViewGroup) ViewUtil.findView(this, R.id.vgDirectSearch);
        directMessageLayout = (ViewGroup) ViewUtil.findView(this, R.id.vgDirectMessage);

        ViewUtil.setOnClickListeners(this.currentActivity, directTabClickListener, new int[]{R.id.tvDirectScan, R.id.tvDirectSearch, R.id.tvDirectMessage, R.id.vgDirectScan, R.id.vgDirectSearch, R.id.vgDirectMessage});
        // Defaults to true when nothing is stored, so the scan layer shows on first launch. Once
        // any guide click stores false, all three layers stay hidden.
        Boolean isDirectNotComplete = (Boolean) SPUtil.get("IS_DIRECT_NOT_COMPLETE", true);
        LogUtil.debug("HTTP_TAG", "is_direct_not_complete = " + isDirectNotComplete);
        if(isDirectNotComplete) {
            directScanLayout.setVisibility(View.VISIBLE);
            directSearchLayout.setVisibility(View.GONE);
            directMessageLayout.setVisibility(View.GONE);
        } else {
            directScanLayout.setVisibility(View.GONE);
            directSearchLayout.setVisibility(View.GONE);
            directMessageLayout.setVisibility(View.GONE);
        }

        // The fragment order must match the indicator order below. Index i, whether from selectTab
        // or from MAIN_TAB_INDEX, picks the i-th pair: 0 is home and 4 is self.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new DeviceFragment());
        fragments.add(new ShopFragment());
        fragments.add(new CloudMenuFragment31());
        fragments.add(new SelfFragment());

        List<FragmentWithTabView.IndicatorEntity> indicators = new ArrayList<>();
        indicators.add(new FragmentWithTabView.IndicatorEntity("首页", R.mipmap.tab_home_pre, R.mipmap.tab_home));
        indicators.add(new FragmentWithTabView.IndicatorEntity("智能", R.mipmap.tab_device_pre, R.mipmap.tab_device));
        indicators.add(new FragmentWithTabView.IndicatorEntity("商城", R.mipmap.tab_shop_pre, R.mipmap.tab_shop));
        indicators.add(new FragmentWithTabView.IndicatorEntity("云食谱", R.mipmap.tab_cloud_menu_pre, R.mipmap.tab_cloud_menu));
        indicators.add(new FragmentWithTabView.IndicatorEntity("我的", R.mipmap.tab_self_pre, R.mipmap.tab_self));
        fragmentWithTabView.setFragments(fragments, indicators, this.getSupportFragmentManager());
    }

    /**
     * The index is passed straight to FragmentWithTabView; any range check is left to that view.
     */
    public void selectTab(int index) {
        fragmentWithTabView.setCurrentItem(index);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. A fragment that handles it stops the press;
        // otherwise the two-press exit runs. The default back handling therefore never finishes
        // this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BackHandlerHelper.handleBackForActivity(this)) {
                return true;
            }
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null) {
            // The extra must be a decimal string. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            if(StringUtil.isNotEmpty(intent.getStringExtra("MAIN_TAB_INDEX"))) {
                selectTab(Integer.parseInt(intent.getStringExtra("MAIN_TAB_INDEX")));
                LogUtil.info("HTTP_TAG", "------------ onNewIntent");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. A tab index carried by the launching intent is selected once and
        // then removed, so later resumes keep the current tab.
        if(getIntent() != null) {
            if(StringUtil.isNotEmpty(getIntent().getStringExtra("MAIN_TAB_INDEX"))) {
                selectTab(Integer.parseInt(getIntent().getStringExtra("MAIN_TAB_INDEX")));
                getIntent().removeExtra("MAIN_TAB_INDEX");
                LogUtil.info("HTTP_TAG", "------------ onResume");
            }
        }
    }
}
