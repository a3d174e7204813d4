/*
 * Shows device instruction manuals in a vertical tab strip of categories next to a grid of
 * products. loadInstructions fetches the categories, builds the tabs from them and shows the first
 * category's products. Selecting a tab stores its index in selectedTab and swaps the grid to that
 * category's list. A grid click looks up the manual URL through that same index and opens it in
 * WebViewDeviceHomePagerActivity. MyTabAdapter reads the shared categories list for tab count and
 * titles.
 */
package com.calretec.action.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.DeviceInstructionsEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.Tabhost.ITabView;
import com.calretec.action.ui.widget.Tabhost.TabView;
import com.calretec.action.ui.widget.Tabhost.VerticalTabLayout;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ElectronicInstructionActivity extends BaseActivity {
    TopBar topBar;
    VerticalTabLayout tabLayout;
    PullToRefreshGridView gridView;

    /**
     * Categories from the last response. The whole list is replaced on success, and the tabs, grid
     * items and click lookups all read from it.
     */
    private List<DeviceInstructionsEntity.DataBean> categories = new ArrayList<>();
    /**
     * Products from every category, merged. The grid shows one category's list via setItems
     * instead of this merged list.
     */
    private List<DeviceInstructionsEntity.DataBean.ListBean> instructionList = new ArrayList<>();

    /**
     * Grid adapter for one category's products. Rows whose item is null are left unbound.
     */
    private CommonAdapter<DeviceInstructionsEntity.DataBean.ListBean> instructionAdapter =
            new CommonAdapter<DeviceInstructionsEntity.DataBean.ListBean>(
                    currentActivity,
                    instructionList,
                    R.layout.adapter_grid_view_add_device
            ) {
                @Override
                public void convert(CommonViewHolder holder, int position, DeviceInstructionsEntity.DataBean.ListBean item) {
                    if (item!=null){
                        holder.setText2(R.id.tvName,item.modelNameOut);
                        holder.setText2(R.id.tvModel,item.modelOut);
                        ViewUtil.loadImage(
                                item.img,
                                R.mipmap.ic_no_device,
                                false,
                                R.mipmap.image_loading_bg,
                                R.mipmap.ic_no_device,
                                ViewUtil.findView(holder.getView(), R.id.imageViewLeft)
                        );
                    }
                }
            };

    /**
     * Clears both lists, then fetches the instruction data. On success it replaces categories with
     * the response data, collects every category's products into instructionList, rebuilds the
     * tabs and shows the first category in the grid.
     */
    private void loadInstructions() {
        showDefaultLoading();
        if (CollectionUtil.isNotEmpty(new Collection[]{categories}) || CollectionUtil.isNotEmpty(new Collection[]{instructionList})) {
            categories.clear();
            instructionList.clear();
        }
        HttpService.getInstructionList(new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String jsonResult) {
                hideLoading();
                LogUtil.debug("HTTP_TAG","++++++++++++++"+jsonResult);
                // When the response is marked failed, onFailure2 shows the error and the tabs and
                // grid are left untouched. When it fails to parse, the code still falls through to
                // rebuild the tabs from the already-cleared categories, which gives an empty
                // strip.
                if (HttpService.isFailed(jsonResult)) {
                    onFailure2(HttpService.getErrorMessage(jsonResult));

                } else {
                    DeviceInstructionsEntity deviceInstructionsEntity = JsonUtil.fromJson(jsonResult, DeviceInstructionsEntity.class);
                    if (deviceInstructionsEntity != null && deviceInstructionsEntity.isSuccess()) {
                        if (CollectionUtil.isNotEmpty(new Collection[]{deviceInstructionsEntity.data})) {
                            // The response list object replaces the field, so later tab clicks
                            // index into the response's own list.
                            categories = deviceInstructionsEntity.data;
                            //如果存在 data 数据,遍历获取里面的list数据
                            if(deviceInstructionsEntity.data!=null && deviceInstructionsEntity.data.size()>0){
                                for(DeviceInstructionsEntity.DataBean dataBean:deviceInstructionsEntity.data){
                                    if(dataBean!=null && CollectionUtil.isNotEmpty(new Collection[]{dataBean.list})){
                                        instructionList.addAll(dataBean.list);
                                    }
                                }
                            }
                        } else {
                            categories.clear();
                        }
                    } else {
                        onFailure2("获取数据失败");
                    }
                    // Tabs are rebuilt on each load from the current categories, through
                    // MyTabAdapter.
                    tabLayout.setTabAdapter(new MyTabAdapter());
                    //主页面默认获取第一个列表数据
                    if (!categories.isEmpty()) {
                        // The first category is shown by default, which matches selectedTab's
                        // initial value of 0 for click lookups.
                        instructionAdapter.setItems(categories.get(0).list);
                    }
                    gridView.setAdapter(instructionAdapter);
                }
            }

            @Override
            public void onFailure2(String error) {
                hideLoading();
                Toast.makeText(currentActivity, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_electronic_instruction;
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle(R.string.self_common_list_item_electronic_instruction);
        gridView = (PullToRefreshGridView) ViewUtil.findView(currentActivity, R.id.gridView);
        // Pull-to-refresh is disabled, so the grid only changes through loadInstructions and tab
        // selection.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        tabLayout = (VerticalTabLayout) findViewById(R.id.tablayout2);
        tabLayout.setIndicatorGravity(Gravity.LEFT);
        tabLayout.setIndicatorWidth(10);
        tabLayout.setIndicatorColor(0xff3cadff);
        tabLayout.setIndicatorCorners(0);
        //自定义分割线
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(getResources().getDrawable(R.drawable.shape_line_divider));
        linearLayout.setDividerPadding(DimenUtil.dpToPx(4.0F));
        loadInstructions();
        tabLayout.addOnTabSelectedListener(new VerticalTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabView tab, int position) {

                // selectedTab must match the category currently in the grid, because grid clicks
                // resolve the item through categories.get(selectedTab).
                selectedTab = position;
                instructionAdapter.setItems(categories.get(position).list);
                gridView.setAdapter(instructionAdapter);
            }

            @Override
            public void onTabReselected(TabView tab, int position) {

            }
        });
        gridView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the clicked product in the selected category and opens its
                // instructionUrl with the type "ElcInstruction".
                LogUtil.debug("HTTP_TAG", "说明书的地址--------------------------instructionUrl====" + categories.get(selectedTab).list.get(position).instructionUrl);
                openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", categories.get(selectedTab).list.get(position).instructionUrl,
                        "DEVICE_TYPE","ElcInstruction");

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Supplies tabs from categories: one tab per category, titled with its name, with a white tab
     * color and no icon.
     */
    private class MyTabAdapter implements TabAdapter {
        @Override
        public int getTabCount() {
            // Treats a null categories list as zero tabs.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public ITabView.TabBadge getTabBadge(int position) {
                return new ITabView.TabBadge.Builder()
                        .setBadgeNumber(categories.size())
                        .setBackgroundColor(0xff333333, 50)// 设置Badge背景色
                        .setGravity(Gravity.END)
                        .build();
        }

        @Override
        public ITabView.TabIcon getTabIcon(int position) {
            return null;
        }

        @Override
        public ITabView.TabTitle getTabTitle(int position) {
            return new ITabView.TabTitle.Builder()
                    .setContent(categories.get(position).name)
                    .setTextColor(0xff3cadff, 0xff4a4a4a)
                    .setTextSize(14)
                    .build();
        }

        @Override
        public int getTabColor(int position) {
            return Color.WHITE;
        }
    }

    /**
     * Index of the category shown in the grid. Both the tab listener and the grid click handler
     * use it.
     */
    int selectedTab;

    /**
     * Contract that MyTabAdapter implements to supply the count, badge, icon, title and color for
     * each tab position.
     */
    public interface TabAdapter {
        int getTabCount();

        ITabView.TabBadge getTabBadge(int position);

        ITabView.TabIcon getTabIcon(int position);

        ITabView.TabTitle getTabTitle(int position);

        int getTabColor(int position);
    }
}
