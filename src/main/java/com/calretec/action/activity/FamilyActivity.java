/*
 * Shows the members of one family in a pull-to-refresh list and routes taps either to a member's
 * details or to an invitation flow. The family is chosen elsewhere: getFamilyUserList receives
 * SharedVariable.userName along with the login user id. Each onResume shows the spinner and
 * reloads, and the response callback replaces both familyList and the adapter's items. Tapping a
 * member other than the logged-in user stores that member's uid and admin flag in shared fields
 * before opening FamilyDetailActivity.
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
import com.calretec.action.entity.FamilyEntityList;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 我的家庭
 * */
public class FamilyActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private ListView listView;
    private List<FamilyEntityList.FamilyEntity> familyList=new ArrayList<>();
    /**
     * Row binder: the title is the name and the content is the family remark. The tvMe tag appears
     * only on the logged-in user's own row, and the ivAdmin badge only when familyUserGrade equals
     * "T" ignoring case. Concatenating with an empty string turns any value, null included, into
     * text.
     */
    private CommonAdapter<FamilyEntityList.FamilyEntity> familyAdapter=new CommonAdapter<FamilyEntityList.FamilyEntity>(this,familyList,R.layout.item_family_list_view) {
        @Override
        public void convert(CommonViewHolder holder, FamilyEntityList.FamilyEntity familyEntity) {
            holder.setText2(R.id.tvTitle,""+familyEntity.name)
                    .setText2(R.id.tvContent,""+familyEntity.familyUserMark)
                    .setImageUrl2(R.id.ivLeft,familyEntity.userIcon)
                    .setVisibility2(R.id.tvMe, familyEntity.uid == EJYApplication.getInstance().getLoginUser().getUid() ?
                            View.VISIBLE : View.GONE)
                    .setVisibility2(R.id.ivAdmin, !familyEntity.familyUserGrade.equalsIgnoreCase("T") ?
                            View.GONE : View.VISIBLE);
        }
    };
    private SwipeRefreshLayout refreshLayout;

    private HttpService httpService;

    public static void start(Context ctx){
        ctx.startActivity(new Intent(ctx,FamilyActivity.class));
    }

    /**
     * 加载家庭成员列表
     */
    private void loadFamilies(){
        // Uses httpService and refreshLayout, which initViews assigns, so it must not run before
        // initViews has.
        httpService.getFamilyUserList(EJYApplication.getInstance().getLoginUserId(),
                SharedVariable.userName, new HttpUtil.ResponseResultHandler<FamilyEntityList>() {
            @Override
            public void onResult(boolean isSuccess, FamilyEntityList obj) {
                // The spinner is stopped before any other check, so it ends on every response,
                // including a null or failed one.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (null == obj) {
                    LogUtil.debug("HttpUtil", "null == obj");
                    return;
                }
                // Only result code 1 replaces the data; on any other code, or on a null response
                // above, the list already shown stays.
                switch (obj.resultCode) {
                    case 1:
                        // familyList is reassigned as well as the adapter items, because
                        // onItemClick indexes familyList by row position and must see the same
                        // list the rows show.
                        familyList = obj.data;
                        familyAdapter.setItems(familyList);
                        break;
                    default:
                        LogUtil.debug("HttpUtil", "获取数据失败");
                        break;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family;
    }

    @Override
    protected void initViews() {
        TopBar topBar=ViewUtil.findView(this,R.id.topBar);
        topBar.setTopBarTitle(R.string.self_my_family);
        ViewUtil.findView(this,R.id.rlAddFamily).setOnClickListener(this);
        listView=ViewUtil.findView(this,R.id.lvFamily);
        listView.setOnItemClickListener(this);
        listView.setAdapter(familyAdapter);
        httpService=new HttpService(this);
        refreshLayout = (SwipeRefreshLayout) ViewUtil.findView(this, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(-750271, -476275, -135453);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFamilies();
            }
        });
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rlAddFamily:
                DialogUtil.showInviteNewcomerDialog(this, new DialogUtil.DialogConfirmInterface() {
                    @Override
                    public void onConfirmed(){
                        InviteNewComerActivity.start(FamilyActivity.this);
                    }
                });
                break;
        }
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
        // 跳转家庭详情，点击自己时不跳转
        if (familyList.get(i).uid != EJYApplication.getInstance().getLoginUser().getUid()) {
            // The uid and the admin flag ("T" ignoring case, compared null-safely here) reach
            // FamilyDetailActivity through these shared fields: that screen sends sessionId with
            // its request and picks its privilege label from isReady.
            SharedVariable.sessionId = "" + familyList.get(i).uid;
            SharedVariable.isReady = "T".equalsIgnoreCase(familyList.get(i).familyUserGrade);
            FamilyDetailActivity.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measuring first gives the layout a size, so the indicator turned on next can be drawn
        // before the first layout pass. The reload runs on every resume, such as on return from
        // the detail or invite screens.
        refreshLayout.measure(0, 0);
        refreshLayout.setRefreshing(true);
        loadFamilies();
    }
}
