/*
 * Shows the network setup steps screen; its Next button opens AddDevicePwdActivity, and initViews
 * sets the top bar title.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class DistributionStepActivity extends BaseActivity {

    /**
     * Opens the screen with no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, DistributionStepActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_distribution_step;
    }

    @Override
    protected void initViews() {
        // Each tap on Next starts AddDevicePwdActivity without finishing this screen, so it stays
        // behind the new one.
        ViewUtil.findView(this, R.id.tvNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddDevicePwdActivity.start(DistributionStepActivity.this);
            }
        });
        TopBar topBar=(TopBar)ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("配网步骤");
    }

    @Override
    protected void onFirstResume() {

    }
}
