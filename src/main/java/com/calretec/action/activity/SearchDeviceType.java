/*
 * Shows a grid of appliance categories built from two parallel arrays of names and icons that are
 * matched by index. initViews only looks up the back icon and the grid. onFirstResume then builds
 * the SimpleAdapter and attaches the listeners, so those views must already be found. Tapping the
 * first category opens SelectDeviceType, and every other category shows a "coming soon" toast.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDeviceType extends BaseActivity{

    GridView deviceGrid;
    private SimpleAdapter deviceAdapter;
    private List<Map<String, Object>> deviceData;

    ImageView backIcon;

    /**
     * Index i of deviceNames and index i of deviceIcons form one grid cell. initAdapter loops over
     * deviceNames.length and indexes deviceIcons with the same i, so both arrays must keep the
     * same length and order.
     */
    private String [] deviceNames={"面包机","牛排机","电水壶","空调","冰箱","洗衣机","电风扇","微波炉","开关"};
    private int [] deviceIcons={
            R.drawable.icon_breadmachine,
            R.drawable.icon_steak,
            R.drawable.icon_kettle,
            R.drawable.icon_airconditioner,
            R.drawable.icon_refrigerator,
            R.drawable.icon_washingmachine,
            R.drawable.icon_fanner,
            R.drawable.icon_microwave,
            R.drawable.icon_switch};
    private void initAdapter(){
        // A new list is built on each call, holding one map per category with the keys that the
        // adapter's from array names.
        deviceData = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < deviceNames.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("deviceIcon", deviceIcons[i]);
            map.put("deviceName", deviceNames[i]);
            deviceData.add(map);
        }
        // Keys and view ids pair by position: "deviceIcon" goes to R.id.device_icon and
        // "deviceName" goes to R.id.device_name. SimpleAdapter treats the Integer drawable id as
        // an image resource for the ImageView.
        String[] from = {"deviceIcon", "deviceName"};
        deviceAdapter = new SimpleAdapter(this, deviceData,
                R.layout.classified_device_item,
                from,
                new int[] { R.id.device_icon,R.id.device_name });
        deviceGrid.setAdapter(deviceAdapter);
    }

    private void initListeners(){
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchDeviceType.this.finish();
            }
        });

        deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View view1, int i, long l) {
                // The check compares names, not positions, so any entry whose text equals
                // deviceNames[0] would also open SelectDeviceType. With the current array only
                // position 0 matches.
                if (deviceNames[i].equals(deviceNames[0])) {
                    SearchDeviceType.this.startActivity(new Intent(SearchDeviceType.this,SelectDeviceType.class));
                }else{
                    ToastUtil.showToast("敬请期待");
                }
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_type;
    }

    @Override
    protected void initViews() {
        backIcon = (ImageView) findViewById(R.id.btn_classified_back);
        deviceGrid = (GridView) findViewById(R.id.deviceType);
    }
    @Override
    protected void onFirstResume() {
        initAdapter();
        initListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before a content view exists, so it comes ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
