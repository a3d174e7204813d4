/*
 * Lists the logged-in user's family groups in a pull-to-refresh list, and tapping one opens
 * FamilyActivity for that family. getFamilyGroupList needs only the login user id, and each
 * onResume shows the spinner and reloads. The chosen group reaches FamilyActivity through shared
 * state. Its familyId, as text, goes into SharedVariable.userName, which FamilyActivity sends with
 * its member request, and its name goes into SharedVariable.phoneNumber.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.FamilyGroupEntityList;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的家人--群组
 * */
public class FamilyGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<FamilyGroupEntityList.FamilyGroupEntity> groupList=new ArrayList<>();
    /**
     * Each row shows the group's name, remark and icon. groupList starts empty, so the list is
     * blank until the first successful load.
     */
    private CommonAdapter<FamilyGroupEntityList.FamilyGroupEntity> groupAdapter=
            new CommonAdapter<FamilyGroupEntityList.FamilyGroupEntity>(this,groupList,R.layout.item_family_group_list_view) {
        @Override
        public void convert(CommonViewHolder holder, FamilyGroupEntityList.FamilyGroupEntity familyGroupEntity) {
            holder.setText2(R.id.tvTitle,familyGroupEntity.familyName)
                    .setText2(R.id.tvContent,familyGroupEntity.familyMark)
                    .setImageUrl2(R.id.ivLeft, familyGroupEntity.familyIcon);
        }
    };
    private SwipeRefreshLayout refreshLayout;

    public static void start(Context ctx){
        ctx.startActivity(new Intent(ctx,FamilyGroupActivity.class));
    }

    /**
     * 加载家庭群组列表
     */
    private void loadGroups(){
        // The HttpService is built on the application instance rather than on this activity, and a
        // new one is created for each load.
        new HttpService(EJYApplication.getInstance()).getFamilyGroupList(EJYApplication.getInstance().getLoginUserId(),
                new HttpUtil.ResponseResultHandler<FamilyGroupEntityList>() {
                    @Override
                    public void onResult(boolean isSuccess, FamilyGroupEntityList obj) {
                        // Stopped before the checks below so the spinner ends even when the
                        // response is rejected.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        // A null response, a result code other than 1, or a data list that
                        // ListUtil.isNotEmpty rejects is logged with the code and leaves the
                        // current rows as they are.
                        if (null == obj || obj.resultCode != 1 || !ListUtil.isNotEmpty
                                (obj.data)) {
                            LogUtil.debug("HttpUtil", "获取家庭信息失败" + (null == obj ?
                                    "obj == null" : obj.resultCode));
                            return;
                        }
                        // groupList is replaced along with the adapter items because onItemClick
                        // reads the tapped group from groupList by position.
                        groupList = obj.data;
                        groupAdapter.setItems(groupList);
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_group;
    }

    @Override
    protected void initViews() {
        TopBar topBar= ViewUtil.findView(this,R.id.topBar);
        topBar.setTopBarTitle("我的家人 群组");
        listView=ViewUtil.findView(this,R.id.lvFamilyGroup);
        listView.setOnItemClickListener(this);
        listView.setAdapter(groupAdapter);
        refreshLayout = (SwipeRefreshLayout) ViewUtil.findView(this, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(-750271, -476275, -135453);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGroups();
            }
        });
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //进入家庭成员列表
        SharedVariable.userName=""+groupList.get(i).familyId;
        SharedVariable.phoneNumber =groupList.get(i).familyName;
        FamilyActivity.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same start as in FamilyActivity: measure so the spinner can show before layout, then
        // load on every resume, including on return from a family's member list.
        refreshLayout.measure(0, 0);
        refreshLayout.setRefreshing(true);
        loadGroups();
    }
}
