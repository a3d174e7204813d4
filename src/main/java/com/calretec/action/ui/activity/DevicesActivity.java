/*
 * Lists the products for one device category so the user can pick a model to connect. The category
 * name and a JSON device list arrive as intent extras. On each resume the activity drops any BLE
 * connection, clears the list, waits until the pull-to-refresh header has been laid out, and then
 * fills the list from that JSON. A pull to refresh instead fetches the home info from the server
 * and fills the list by the same rules. Picking a row copies the product's fields into the static
 * App.Intent_data holder and opens ConnectionGuideActivity, and this activity registers itself in
 * that same holder for its whole lifetime.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.entity.AdddevicesEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DevicesActivity extends BaseActivity {

    private TextView titleView;

    private ImageView refreshIcon;
    private ProgressBar loadingBar;
    /**
     * Pull-to-refresh list backed by deviceAdapter. Its refresh listener calls fetchDeviceList.
     */
    private PullToRefreshListView deviceListView;

    /**
     * Category name from the intent. Only response entries whose name equals it contribute rows.
     */
    private String deviceName;
    /**
     * Device list JSON passed in by the caller. It is parsed on resume, so the first display needs
     * no network request.
     */
    private String deviceListJson;

    /**
     * 返回
     */
    private OnNoDoubleClickListener backClickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.ivExit:
                    finish();
                    break;
            }
        }
    };

    /**
     * Flat product rows from all brands of the matching category, in response order. The adapter
     * and the item click handler both index into this list.
     */
    private List<AdddevicesEntity.DataBean.BrandListBean.ProductListBean> deviceList = new ArrayList<>();

    /**
     * Row adapter that groups products under brand headers. Because rows are in brand order, a
     * header is drawn only at the first row of each run of products with the same brand.
     */
    private CommonAdapter<AdddevicesEntity.DataBean.BrandListBean.ProductListBean> deviceAdapter =
            new CommonAdapter<AdddevicesEntity.DataBean.BrandListBean.ProductListBean>(
                    currentActivity,
                    deviceList,
                    R.layout.adapter_list_view_devices
            ) {
                @Override
                public void convert(CommonViewHolder holder, int position, AdddevicesEntity.DataBean.BrandListBean.ProductListBean item) {

                    ViewUtil.loadImage(
                            item.image,
                            R.mipmap.ic_no_device,
                            true,
                            ViewUtil.findView(holder.getView(), R.id.imageViewLeft)
                    );
                    holder.setText2(R.id.tvName,StringUtil.nullToEmpty(item.modelNameOut));
                    holder.setText2(R.id.tvStatus,StringUtil.nullToEmpty(item.modelOut));

                    AdddevicesEntity.DataBean.BrandListBean.ProductListBean brand = (AdddevicesEntity.DataBean.BrandListBean.ProductListBean) getItem(position);
                    // Example: with the brands A, A, B at positions 0 to 2, positions 0 and 2 show
                    // a header and position 1 hides it. The header text is the brand name, which
                    // the parsing code copies into each product with setProductName.
                    if(position == 0 || !((AdddevicesEntity.DataBean.BrandListBean.ProductListBean) getItem(position-1)).brand.equals(brand.brand) ){
                        holder.setVisibility2(R.id.device_brand, View.VISIBLE).setText2(R.id.device_brand,brand.getProductName());
                    }else{
                        holder.setVisibility2(R.id.device_brand, View.GONE);

                    }

                }

            };

    /**
     * Adds rows from the JSON for the category named deviceName. Each product in a non-empty brand
     * is tagged with its brand name and appended to deviceList. The adapter is refreshed after
     * each brand. The list is not cleared here, so callers clear it first, as onResume does.
     */
    private void parseDeviceList(String resultJson) {
        AdddevicesEntity adddevicesEntity = JsonUtil.fromJson(resultJson, AdddevicesEntity.class);
        if (adddevicesEntity != null && adddevicesEntity.isSuccess() &&
                adddevicesEntity.data != null && adddevicesEntity.data.size() > 0) {
            for (AdddevicesEntity.DataBean item : adddevicesEntity.data) {

                // Skips null entries, entries without brands and other categories. item.name is
                // compared directly, so an entry with a null name would throw.
                if (item != null && CollectionUtil.isNotEmpty(new Collection[]{item.brandList}) && item.name.equals(deviceName)){
                    for(AdddevicesEntity.DataBean.BrandListBean brandListBean:item.brandList){
                        if(brandListBean!=null && CollectionUtil.isNotEmpty(new Collection[]{brandListBean.productList})){
                            for(int j =0 ;j<brandListBean.productList.size();j++){
                                brandListBean.productList.get(j).setProductName(brandListBean.brand);
                            }
                            deviceList.addAll(brandListBean.productList);
                        }else {
                            // A brand without products adds no rows.

                        }
                        deviceAdapter.setItems(deviceList);

                    }

                }

            }


        }
    }


    /**
     * Reloads the list from the server's home info. The list is cleared before the request, and a
     * successful response then appends rows by the same rules as parseDeviceList. A failed or
     * unparseable response empties the list.
     */
    private void fetchDeviceList() {
        LogUtil.info("HTTP_TAG", "--------------------------------------------DevicesActivity 页面的列表");
        showDefaultLoading();
        deviceList.clear();
        HttpService.getHomeInfo(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String jsonResult) {
                hideLoading();
                deviceListView.onRefreshComplete();
                // A response that the HTTP layer marks as failed is routed to onFailure2 with its
                // error message, so one path handles all failures.
                if (HttpService.isFailed(jsonResult)) {
                    onFailure2(HttpService.getErrorMessage(jsonResult));

                } else {
                    AdddevicesEntity adddevicesEntity = JsonUtil.fromJson(jsonResult, AdddevicesEntity.class);
                    if (adddevicesEntity != null && adddevicesEntity.isSuccess()) {
                        if (adddevicesEntity.data != null && adddevicesEntity.data.size() > 0) {
                            for (AdddevicesEntity.DataBean item : adddevicesEntity.data) {

                                if (item != null && CollectionUtil.isNotEmpty(new Collection[]{item.brandList}) && item.name.equals(deviceName)){
                                    for(AdddevicesEntity.DataBean.BrandListBean brandListBean:item.brandList){
                                        if(brandListBean!=null && CollectionUtil.isNotEmpty(new Collection[]{brandListBean.productList})){
                                            for(int j =0 ;j<brandListBean.productList.size();j++){
                                                brandListBean.productList.get(j).setProductName(brandListBean.brand);
                                            }
                                            deviceList.addAll(brandListBean.productList);
                                        }else {
                                            // A brand without products adds no rows.

                                        }
                                        deviceAdapter.setItems(deviceList);

                                    }

                                }

                            }


                        }
                    } else {
                        onFailure2("获取设备列表失败");
                    }
                }
            }

            @Override
            public void onFailure2(String error) {

                hideLoading();
                // The base callback's failure handling runs first. The list is then emptied and
                // pushed to the adapter, so no stale rows remain after an error.
                super.onFailure2(error);

                deviceListView.onRefreshComplete();
                deviceList.clear();
                deviceAdapter.setItems(deviceList);

            }
        });
    }



    /**
     * Disconnects and closes the shared BleHelper connection. onResume calls this so that no
     * device stays connected while the user chooses another.
     */
    private void disconnectBle() {

        LogUtil.debug("-------------------------------- disConnectDevice");
        //断开连接
        BleHelper.getInstance().disconnectDevice();
        BleHelper.getInstance().close();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_devices;
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points at this instance, so a newer
        // DevicesActivity that registered itself is not unset.
        if (App.Intent_data.devicesActivity == this) {
            App.Intent_data.devicesActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Publishes this instance through App.Intent_data until onDestroy.
        App.Intent_data.devicesActivity = this;

        refreshIcon = (ImageView) ViewUtil.findView(currentActivity, R.id.ivRefresh);
        refreshIcon.setVisibility(View.INVISIBLE);
        loadingBar = (ProgressBar) ViewUtil.findView(currentActivity, R.id.pbLoading);
        loadingBar.setVisibility(View.INVISIBLE);
        titleView = (TextView) ViewUtil.findView(currentActivity, R.id.tv_top_title);
        titleView.setText("添加设备");
        deviceListView = (PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView);

        deviceListView.setAdapter(deviceAdapter);

        if (getIntent() != null && getIntent().getExtras()!=null) {
            deviceName = getIntent().getExtras().getString("DEVICE_NAME","");
            deviceListJson = getIntent().getExtras().getString("DEVICE_LIST_JSON","");
        }


        ViewUtil.setOnClickListeners(currentActivity, backClickListener, new int[]{R.id.ivExit});

        deviceListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                fetchDeviceList();
            }
        });
        deviceListView.setOnItemClickListener(new OnNoDoubleItemClickListener() {

            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the connection guide with the product's uuid and stores the selected
                // product's fields in App.Intent_data for later screens. position indexes
                // deviceList directly.
                openActivityWithExtras(ConnectionGuideActivity.class,"uuid", deviceList.get(position).uuid);
                App.Intent_data.supportBluetooth =deviceList.get(position).supportBluetooth ;
                App.Intent_data.deviceName=deviceList.get(position).modelNameOut;
                App.Intent_data.uuid=deviceList.get(position).uuid;
                App.Intent_data.model=deviceList.get(position).model;
                App.Intent_data.videoUrl=deviceList.get(position).videoUrl;
                LogUtil.debug("BLE_TAG","model"+App.Intent_data.model);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        disconnectBle();
        // The list is cleared on every resume, so re-parsing the intent JSON below does not
        // duplicate rows.
        deviceList.clear();
        // Filling the list is deferred until the header layout reports a height above zero. The
        // listener then removes itself, so the filling runs once per resume.
        deviceListView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (deviceListView.getHeaderLayout().getHeight() > 0) {

                    deviceListView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                    deviceListView.setRefreshing();
                    parseDeviceList(deviceListJson);
                }
                // Returning true lets every frame draw, including those before the header has a
                // size.
                return true;
            }
        });
    }
}
