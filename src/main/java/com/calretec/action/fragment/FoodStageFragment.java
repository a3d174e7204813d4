/*
 * Shows the integers 0 to 9 in a ListView through FoodStageAdapter, inside a pull-to-refresh
 * layout. onCreateView runs initViews, which creates the adapter over the shared messages list,
 * then loadMessages, which fills it, then initData, which attaches the refresh handler. A pull
 * waits 1500 ms, refills the same ten values and ends the refresh.
 */
package com.calretec.action.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.adapter.FoodStageAdapter;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.ViewUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public class FoodStageFragment extends Fragment {
    private ListView listView;
    private PtrClassicFrameLayout ptrLayout;
    private FoodStageAdapter adapter;
    /**
     * The same list object is passed both to the adapter constructor and to setItems.
     */
    private List<Integer> messages = JListKit.newList();

    private void loadMessages() {
        // Clearing first keeps the size at ten; without it, a second call would grow the list to
        // 20 entries.
        if (!JListKit.isEmpty(messages)) {
            messages.clear();
        }

        for (int i = 0; i < 10; i++) {
            messages.add(i);
        }


        adapter.setItems(messages);
    }

    private void initViews(View view) {
        listView = ViewUtil.findView(view, R.id.food_stage_lv);
        ptrLayout = ViewUtil.findView(view, R.id.ptr_classic_default_header);

        adapter = new FoodStageAdapter(getActivity(), messages);
        listView.setAdapter(adapter);
    }

    private void initData() {
        initPullToRefresh();
    }

    private void initPullToRefresh() {
        // 关联记录最后刷新时间的对象
        ptrLayout.setLastUpdateTimeRelateObject(this);
        ptrLayout.disableWhenHorizontalMove(true);
        // 刷新时拦截触摸事件
        ptrLayout.setInterceptEventWhileWorking(true);
        // 允许立即进行下一次下拉刷新
        ptrLayout.setEnabledNextPtrAtOnce(true);
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The delay runs on the frame's own message queue, so the list update and
                // refreshComplete happen on the UI thread.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messages.clear();
                        loadMessages();
                        // Without this call the header would stay in its refreshing state.
                        ptrLayout.refreshComplete();
                    }
                }, 1500);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        if (null == view){
            // Inflated against container without attaching, so the fragment system adds the view
            // itself.
            view = inflater.inflate(R.layout.fragment_food_stage, container, false);
        }

        initViews(view);
        loadMessages();
        initData();

        return view;
    }


}
