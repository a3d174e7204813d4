/*
 * Shows the daily sign-in calendar under a top bar recolored to the app's primary color, and tints
 * the status bar to match for the activity's lifetime. The earlier status bar value is captured
 * before the recoloring and written back in onDestroy.
 */
package com.calretec.action.ui.activity;

import android.graphics.Color;
import android.os.Bundle;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.CalendarView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class IntegrationSignInActivity extends BaseActivity {

    private int topOffset;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        int primaryColor = ValueUtil.getColor(R.color.colorPrimary);
        TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("每日签到")
                .setBarColor(primaryColor)
                .setLeftImage(R.mipmap.arrow_left_white)
                .hideDivider()
                .setTitleColor(Color.WHITE)
        ;

        // Must be read before the next line overwrites the status bar; otherwise onDestroy would
        // restore the primary color.
        topOffset = ValueUtil.getStatusBarColor(currentActivity);
        ValueUtil.setStatusBarColor(currentActivity, primaryColor);

        CalendarView calendarView = (CalendarView) ViewUtil.findView(currentActivity, R.id.calendarView);
        List<Integer> list = new ArrayList<>();
        // Marks every third day starting from 1: 1, 4, 7, ... 31, eleven days in all, shown
        // against a fixed month label.
        for (int i = 1; i < 32; i += 3) {
            list.add(i);
        }
        calendarView.setData("2018年3月", list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integration_sign_in;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // restore the value saved before the status bar was recolored
        ValueUtil.setStatusBarColor(this, topOffset);
    }
}
