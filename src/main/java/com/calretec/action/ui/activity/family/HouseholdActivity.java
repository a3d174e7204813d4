/*
 * Lists the households returned by getHouseholdList, each with its name and icon, and opens the
 * member screen for a tapped one. loadHouseholds fills householdAdapter and the backing
 * householdList. A tap stores that list's entry in App.Intent_data.selectedHousehold and then
 * opens FamilyMemberActivity. Each onResume defers the load until the pull-to-refresh header has a
 * height, then shows the spinner and loads.
 */
package com.calretec.action.ui.activity.family;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.HouseholdListResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class HouseholdActivity extends BaseActivity {
    PullToRefreshListView listView;


    /**
     * Each successful load replaces this list as a whole, and a tap reads it by position, so it
     * must be the same list the adapter holds.
     */
    private List<HouseholdListResponseEntity.DataEntity> householdList = new ArrayList<>();

    /**
     * convert binds the household name and icon, with ic_avatar_not_login as the image
     * placeholder.
     */
    private CommonAdapter<HouseholdListResponseEntity.DataEntity> householdAdapter = new CommonAdapter<HouseholdListResponseEntity.DataEntity>(currentActivity, householdList, R.layout.adapter_list_view_family_household) {
        @Override
        public void convert(CommonViewHolder holder, int position, HouseholdListResponseEntity.DataEntity item) {
            holder.setText2(R.id.tv, item.egFamilyName);
            ImageView iv = ViewUtil.findView(holder.getView(), R.id.ivLeft);
            ViewUtil.loadImage(item.egFamilyIcon, R.mipmap.ic_avatar_not_login, true, iv);
        }
    };


    private void loadHouseholds() {
        HttpService.getHouseholdList(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String json) {
                listView.onRefreshComplete();
                if (HttpService.isFailed(json)) {
                    onFailure2(HttpService.getErrorMessage(json));
                } else {
                    HouseholdListResponseEntity responseEntity = JsonUtil.fromJson(json, HouseholdListResponseEntity.class);
                    // An empty list counts as failure, and failure only stops the spinner, so
                    // households shown earlier stay on screen.
                    if (responseEntity != null && responseEntity.isSuccess() && CollectionUtil.isNotEmpty(responseEntity.data)) {
                        householdList = responseEntity.data;
                        householdAdapter.setItems(householdList);
                    } else {
                        // The whole json is passed as the message, which onFailure2 does not use.
                        onFailure2(json);
                    }
                }
            }

            @Override
            public void onFailure2(String errMsg) {
                listView.onRefreshComplete();

            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("我的家庭");


        listView = ViewUtil.findView(currentActivity, R.id.listView);
        // The adapter is attached while still empty and is filled by the first load.
        listView.setAdapter(householdAdapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadHouseholds();
            }
        });
        listView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped entry becomes the shared selection that the next screens read.
                App.Intent_data.selectedHousehold = householdList.get(i);
                openActivity(FamilyMemberActivity.class);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_household;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading waits until the header has been laid out with a height above zero. The listener
        // then removes itself, so each onResume starts exactly one refresh. Returning true lets
        // every frame draw.
        ViewTreeObserver viewTreeObserver = listView.getHeaderLayout().getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (listView.getHeaderLayout().getHeight() > 0) {
                    listView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                    listView.setRefreshing();
                    loadHouseholds();
                }
                return true;
            }
        });
    }
}
