/*
 * Shows the points summary screen: a top bar, a line chart, a sign-in label and a list of point
 * records, plus five tappable entries that lead to the guide, sign-in, record and task screens.
 * initContent finds the views and wires one shared click listener. It then fills integrationItems
 * and a matching integer list with four generated rows, giving the rows to the list adapter and
 * the integers to the chart.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.IntegrationMoreDetailResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.PolylineView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class IntegrationActivity extends BaseActivity {

    /**
     * Picks the sign-in label text in initContent: false gives the daily sign-in prompt, true the
     * signed-in text.
     */
    private boolean signedIn = false;
    private PolylineView polylineView;
    private TextView signInText;
    private List<IntegrationMoreDetailResponseEntity> integrationItems = new ArrayList<>();
    /**
     * Binds each row from the entity's title, time and integration strings. The adapter holds
     * integrationItems, the same list instance that initContent fills and passes back through
     * setItems.
     */
    private CommonAdapter<IntegrationMoreDetailResponseEntity> adapter = new CommonAdapter<IntegrationMoreDetailResponseEntity>(currentActivity, integrationItems, R
            .layout.adapter_list_view_integration_more_detail) {
        @Override
        public void convert(CommonViewHolder holder, int position, IntegrationMoreDetailResponseEntity item) {
            holder.setText2(R.id.tvTitle, item.title);
            holder.setText2(R.id.tvTime, item.time);
            holder.setText2(R.id.tvIntegration, item.integration);
        }
    };
    /**
     * Routes taps by view id: four ids open another activity, while the shop entry only shows a
     * toast.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvIntegrationGuide:
                    openActivity(IntegrationGuideActivity.class);
                    break;
                case R.id.tvSignIn:
                    openActivity(IntegrationSignInActivity.class);
                    break;
                case R.id.llIntegrationShop:
                    ToastUtil.showToast("跳转 积分商城 mWebView");
                    break;
                case R.id.tvMoreDetail:
                    openActivity(IntegrationMoreDetailActivity.class);
                    break;
                case R.id.tvTaskCenter:
                    openActivity(IntegrationTaskCenterActivity.class);
                    break;
            }
        }
    };

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar))
                .setTitle("我的积分")
        ;
        ViewUtil.setUnderline(currentActivity, R.id.tvIntegrationGuide);
        polylineView = (PolylineView) ViewUtil.findView(currentActivity, R.id.polylineView);
        // All five ids share this one listener, so an id added here also needs a matching case in
        // onSingleClick, or its taps do nothing.
        ViewUtil.setOnClickListeners(currentActivity, clickListener,
                R.id.tvIntegrationGuide,
                R.id.tvSignIn,
                R.id.llIntegrationShop,
                R.id.tvMoreDetail,
                R.id.tvTaskCenter
        );
        signInText = (TextView) ViewUtil.findView(currentActivity, R.id.tvSignIn);
        signInText.setText(signedIn ? "已签到" : "每日签到");

        ListView listView = (ListView) ViewUtil.findView(currentActivity, R.id.listView);
        listView.setAdapter(adapter);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Generates four sample rows; for i = 2 this gives title "title2", time "time2" and
            // points "+20", while the chart list receives the plain indices 0 to 3.
            integrationItems.add(new IntegrationMoreDetailResponseEntity("title" + i, "time" + i, "+" + i * 10));
            list.add(i);
        }
        adapter.setItems(integrationItems);
        polylineView.setData(list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integration;
    }
}
