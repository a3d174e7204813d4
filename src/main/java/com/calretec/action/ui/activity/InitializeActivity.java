/*
 * Runs the first-launch introduction. A flag read from SPUtil (IS_FIRST_OPEN_APP, default true)
 * decides whether to show four swipeable splash pictures or move straight on. While the pictures
 * are shown, a row of dots tracks the current page, and the skip and start buttons both store the
 * flag as false and continue. startNextActivity picks the next screen from the flag as read at
 * start, not from the stored value.
 */
package com.calretec.action.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.ImageViewPager;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitializeActivity extends Activity {

    private final List<Integer> splashImages = new ArrayList<Integer>(Arrays.asList(
            R.mipmap.splash_0,
            R.mipmap.splash_1,
            R.mipmap.splash_2,
            R.mipmap.splash_3
    ));
    private Boolean isFirstOpen;
    LinearLayout dotContainer;
    ImageViewPager viewPager;
    TextView skipButton;
    TextView startButton;
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // Storing false means the next launch skips the introduction.
            SPUtil.put("IS_FIRST_OPEN_APP", false);
            startNextActivity();
        }
    };

    private void initViews() {
        isFirstOpen = (Boolean) SPUtil.get("IS_FIRST_OPEN_APP", true);
        LogUtil.debug("REPEAT_TAG", "isFirst = " + isFirstOpen);
        if (!isFirstOpen) {
            startNextActivity();
        }
        dotContainer = (LinearLayout) ViewUtil.findView(this, R.id.llDotParent);
        viewPager = (ImageViewPager) ViewUtil.findView(this, R.id.viewPager);
        skipButton = (TextView) ViewUtil.findView(this, R.id.tvSkip);
        startButton = (TextView) ViewUtil.findView(this, R.id.tvStart);
        ViewUtil.setOnClickListeners(clickListener, new View[]{skipButton, startButton});
        int dpSize = DimenUtil.dpToPx(8.0F);
        // One dot per splash picture, 8 dp square with 15 px margins on each side; the first
        // starts focused, matching the first page.
        for (int i = 0; i < splashImages.size(); i++) {
            View view = new View(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpSize, dpSize);
            layoutParams.setMargins(15, 0, 15, 0);
            view.setLayoutParams(layoutParams);
            view.setBackgroundResource(i == 0 ? R.drawable.point_bg_focus : R.drawable.point_bg_normal);
            dotContainer.addView(view);
        }
        viewPager.setDisabledAutoScroll();
        viewPager.setBitmapListLocal(splashImages);
        viewPager.setOnPageChangedListener(new ImageViewPager.onPageChangedListener() {
            @Override
            public void onPageChanged(int page) {
                // All dots are reset and the one at the pager's current item is focused, so a
                // single dot is highlighted.
                for (int i = 0; i < splashImages.size(); i++) {
                    dotContainer.getChildAt(i).setBackgroundResource(R.drawable.point_bg_normal);
                }
                dotContainer.getChildAt(viewPager.getCurrentItem()).setBackgroundResource(R.drawable.point_bg_focus);
                // The start button replaces the dots only when the reported page equals the
                // picture count, 4 here; any other page shows the dots and hides the start button.
                if (page == splashImages.size()) {
                    startButton.setVisibility(View.VISIBLE);
                    dotContainer.setVisibility(View.GONE);
                } else {
                    dotContainer.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public void startNextActivity() {
        // isFirstOpen holds the value read in initViews. A first launch goes to MainActivity even
        // after skip or start stored false, and any later launch goes to SplashActivity.
        Intent intent = isFirstOpen ? new Intent(this, MainActivity.class) : new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize);
        initViews();
    }
}
