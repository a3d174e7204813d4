/*
 * Lists task center entries using the same row layout, entity type and adapter pattern as the
 * detailed records screen. The adapter is created over items, and initContent attaches it to the
 * ListView before appending four generated entries.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.IntegrationMoreDetailResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class IntegrationTaskCenterActivity extends BaseActivity {

    private List<IntegrationMoreDetailResponseEntity> items = new ArrayList<>();
    /**
     * Binds title, time and integration strings into the row's three text views; items is the list
     * instance this adapter reads.
     */
    private CommonAdapter<IntegrationMoreDetailResponseEntity> adapter = new CommonAdapter<IntegrationMoreDetailResponseEntity>(currentActivity, items, R.layout
            .adapter_list_view_integration_more_detail) {
        @Override
        public void convert(CommonViewHolder holder, int position, IntegrationMoreDetailResponseEntity item) {
            holder.setText2(R.id.tvTitle, item.title);
            holder.setText2(R.id.tvTime, item.time);
            holder.setText2(R.id.tvIntegration, item.integration);
        }
    };

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar))
                .setTitle("任务中心")
        ;
        ListView listView = (ListView) ViewUtil.findView(currentActivity, R.id.listView);
        listView.setAdapter(adapter);
        // Sample tasks; for example, i = 1 yields title "任务title1" and points "+10". setItems
        // hands the same list back to the adapter.
        for (int i = 0; i < 4; i++) {
            items.add(new IntegrationMoreDetailResponseEntity("任务title" + i, "任务time" + i, "+" + i * 10));
        }
        adapter.setItems(items);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integration_task_center;
    }

}
