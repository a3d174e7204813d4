/*
 * Lists the user's family devices fetched from the server and lets each device's grade be changed
 * with three radio buttons, sending every change through HttpService.updateFamilyDevice. A
 * device's byDeviceGrade of 1 to 3 maps to radio buttons rb1 to rb3 and to statusTexts index 0 to
 * 2, and the same mapping is reversed when a choice is sent. SharedVariable.isReady selects the
 * title and decides whether tapping a row's right side reveals the radio group. The list is
 * fetched again on every resume and on pull-to-refresh. The activity adds itself to the
 * application's activities collection in onCreate and removes itself in onDestroy.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.PrivilegeManagementEntityList;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeManagementActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private HttpService httpService;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Indexed 0 to 2 by grade minus one, both when a row is bound and when an update succeeds.
     */
    private final String[] statusTexts = {"", "", ""};

    /**
     * Replaced by the server's list on each load that returns result code 1.
     */
    private List<PrivilegeManagementEntityList.PrivilegeManagementEntity> privilegeList = new ArrayList<>();

    private CommonAdapter adapter = new CommonAdapter<PrivilegeManagementEntityList.PrivilegeManagementEntity>(this, privilegeList, R.layout.item_privilegement_device_list_view) {
        @Override
        public void convert(final CommonViewHolder holder, final PrivilegeManagementEntityList.PrivilegeManagementEntity entity) {
            holder.setText2(R.id.tvTitle, entity.familyDeviceName)
                    .setText2(R.id.tvContent, entity.familyDeviceModel)
                    .setText2(R.id.tvDeviceId, entity.familyId + "")
                    .setImageUrl2(R.id.ivLeft, entity.image);
            // Only when isReady is false does tapping llRight swap ivRight for the radio group.
            if (!SharedVariable.isReady) {
                holder.setOnClickListener2(R.id.llRight, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.setVisibility2(R.id.ivRight, View.GONE);
                        holder.setVisibility2(R.id.rgStatus, View.VISIBLE);
                    }
                });
            }
            // A recycled row still holds the listener of the device it showed before: it goes
            // first, so setting the checks sends no update.
            holder.setOnCheckedChangeListener2(R.id.rgStatus, null);
            // For example, byDeviceGrade 2 gives status 1, which checks rb2 and shows
            // statusTexts[1]; a grade of 0 or above 3 skips this block and leaves the texts and
            // checks a recycled row already held.
            final int status = entity.byDeviceGrade - 1;
            if (status >= 0 && status <= 2) {
                holder.setText2(R.id.tvStatus, statusTexts[status])
                        .setChecked2(R.id.rb1, status == 0)
                        .setChecked2(R.id.rb2, status == 1)
                        .setChecked2(R.id.rb3, status == 2);
            }
            // Attached after the checks are set, so only the user's own taps send requests.
            holder.setOnCheckedChangeListener2(R.id.rgStatus, new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, final int checkedId) {
                    // The progress dialog is dismissed in the callback whatever the result,
                    // including a null response.
                    showDefaultProgress();
                    // Maps rb1 to rb3 to levels 1 to 3, the reverse of the status computed above;
                    // any other id, such as -1 when the group is cleared, sends level 0.
                    int level = 0;
                    switch (checkedId) {
                        case R.id.rb1:
                            level = 1;
                            break;
                        case R.id.rb2:
                            level = 2;
                            break;
                        case R.id.rb3:
                            level = 3;
                            break;
                    }
                    // The session id and the device's efdId are turned into strings by
                    // concatenation before being sent.
                    httpService.updateFamilyDevice(EJYApplication.getInstance().getLoginUserId(), SharedVariable.userName, SharedVariable.sessionId + "", level + "", entity.efdId + "", new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean success, ResponseResult obj) {
                            dismissProgress();
                            if (null == obj) {
                                LogUtil.debug("HttpUtil", "null == obj");
                            } else {
                                switch (Integer.parseInt(obj.getResultCode())) {
                                    // Only result code 1 changes the row's status text; the entity
                                    // keeps its old byDeviceGrade until the list is loaded again.
                                    case 1:
                                        switch (checkedId) {
                                            case R.id.rb1:
                                                holder.setText2(R.id.tvStatus, statusTexts[0]);
                                                break;
                                            case R.id.rb2:
                                                holder.setText2(R.id.tvStatus, statusTexts[1]);
                                                break;
                                            case R.id.rb3:
                                                holder.setText2(R.id.tvStatus, statusTexts[2]);
                                                break;
                                        }
                                        break;
                                    default:
                                        LogUtil.debug("HttpUtil", "");
                                        break;
                                }
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Starts this activity from any context with a plain Intent that carries no extras.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PrivilegeManagementActivity.class));
    }

    /**
     * Uses its own HttpService instance, not the field. It stops the refresh spinner whatever the
     * outcome, and a null response or any code other than 1 keeps the rows already shown.
     */
    private void loadPrivileges() {
        HttpService httpService = new HttpService(this);
        httpService.getPrivilegeList(EJYApplication.getInstance().getLoginUserId(), SharedVariable.userName, SharedVariable.sessionId + "", new HttpUtil.ResponseResultHandler<PrivilegeManagementEntityList>() {
            @Override
            public void onResult(boolean success, PrivilegeManagementEntityList obj) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (null == obj) {
                    LogUtil.debug("HttpUtil", "null == obj");
                } else {
                    switch (obj.resultCode) {
                        case 1:
                            privilegeList = obj.data;
                            adapter.setItems(privilegeList);
                            break;
                        default:
                            LogUtil.debug("HttpUtil", "");
                            break;

                    }
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privilege_management;
    }

    @Override
    protected void initViews() {
        // Chooses between two title strings by isReady, the same flag that controls whether rows
        // can be opened for editing.
        ViewUtil.<TopBar>findView(this, R.id.topBar).setTopBarTitle(SharedVariable.isReady ? R.string.privilege_management_false : R.string.privilege_management);
        listView = ViewUtil.findView(this, R.id.lvPrivilegeManagement);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        httpService = new HttpService(this);
        swipeRefreshLayout = ViewUtil.findView(this, R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(new
                        int[]{
                        Color.parseColor("#f48d41"), Color.parseColor("#f8bb8d"), Color.parseColor("#fdeee3")
                }
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPrivileges();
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

    /**
     * Row taps do nothing here; editing goes through llRight and the radio group inside each row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measuring first gives the layout a size, so the spinner can show before the first layout
        // pass while the list loads.
        swipeRefreshLayout.measure(0, 0);
        swipeRefreshLayout.setRefreshing(true);
        loadPrivileges();
    }
}
