/*
 * Shows the scanned devices held in the ScanDeviceResult singleton and lets the user pick those
 * not yet bound. Picks are kept in that singleton's cachedDevices list, not in this activity.
 * Tapping a row toggles its device in the selection and redraws the list, and the adapter reads
 * both lists live on every redraw. EventBus events of either subscribed type also trigger a
 * redraw. Confirming with at least one pick opens AddDevicedingActivity and closes this screen,
 * leaving the selection in place.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.FindItem;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftDevices;
import com.calretec.action.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindsAddActivity extends BaseActivity implements View.OnClickListener {

    ListView listView;
    MybindAdapter adapter;
    /**
     * Extra "map" from the launching intent; it stays null when the extra is missing or not a
     * FindItem.
     */
    FindItem findItem;
    TextView okButton;
    ImageView backButton;
    ArrayList<String> selectedNames = new ArrayList<>();
    Map<Integer, Boolean> checkedStates = new HashMap<>();

    ArrayList<SwiftDevices> selectedDevices = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.binds_add;
    }

    @Override
    protected void initViews() {
        // Clears any earlier selection in the shared singleton so each visit starts with nothing
        // picked.
        ScanDeviceResult.getInstance().cachedDevices.clear();
        try {
            findItem = (FindItem) getIntent().getExtras().get("map");
            // This dereference throws when the extra is absent, and the catch below only logs it.
            findItem.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        okButton = (TextView) findViewById(R.id.tv_ok_);
        okButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_binds);
        adapter = new MybindAdapter();
        listView.setAdapter(adapter);
        // Single-choice mode is set on the list, but the selection is tracked in cachedDevices,
        // which can hold several devices.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions map directly onto the devices list, matching the adapter's
                // getItemId.
                SwiftDevices model = ScanDeviceResult.getInstance().devices.get(position);
                if (!model.flag.equals("0")) {// 只有当没有绑定过，也没有被绑定，才能选择
                    // A second tap on a device already in the selection removes it again.
                    if (!ScanDeviceResult.getInstance().cachedDevices.contains(model)) {
                        ScanDeviceResult.getInstance().cachedDevices.add(model);
                    } else {
                        ScanDeviceResult.getInstance().cachedDevices.remove(model);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onFirstResume() {

    }

    /**
     * Any SwiftDevices or String event posted on the bus redraws the list on the main thread; the
     * payload itself is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(SwiftDevices model) {
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(String message) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 19 with RESULT_OK is passed back to this screen's caller and closes it;
            // other results are ignored.
            case 19:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok_:
                // The selection stays in cachedDevices when this screen closes; nothing here
                // clears it before AddDevicedingActivity starts.
                if (ScanDeviceResult.getInstance().cachedDevices.size() == 0) {
                    ToastUtil.showToast("请选择设备!");
                } else {
                    // 选完设备后
                    Intent intent = new Intent(BindsAddActivity.this, AddDevicedingActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            default:
                break;
        }

    }

    private class MybindAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MybindAdapter() {
            inflater = LayoutInflater.from(BindsAddActivity.this);
        }

        public SwiftDevices getDevice(int position) {
            // Reads the live singleton list, so getCount and getView follow its current contents.
            return ScanDeviceResult.getInstance().devices.get(position);
        }

        @Override
        public int getCount() {
            return ScanDeviceResult.getInstance().devices.size();
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Holder pattern: the child views are looked up once per inflated row and reused
            // through the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_binds, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_cbname);
                holder.checkBox = (ImageView) convertView
                        .findViewById(R.id.cb);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.binds_item_layout);
                holder.checkBox.setTag(position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SwiftDevices device = ScanDeviceResult.getInstance().devices.get(position);
            // Already bound devices keep their row but hide all of its views, so the row takes no
            // space and cannot be picked.
            if (device.flag.equals("0")) {// 设备已经绑定
                holder.hideViews();
                holder.hideViews();
                holder.nameText.setText(device.brandCh + device.typeCh + "-" + device.mac + "(已绑定)");
            } else {
                // A recycled row may have been hidden for a bound device, so its views are shown
                // again first.
                holder.showViews();
                if (ScanDeviceResult.getInstance().cachedDevices.contains(device)) {
                    // Drawable b marks a selected device and drawable a an unselected one.
                    holder.checkBox.setBackgroundResource(R.drawable.swift_binds_add_checkb);
                } else {
                    holder.checkBox.setBackgroundResource(R.drawable.swift_binds_add_checka);
                }
                // A non-empty status replaces brand and type in the label, giving status-mac
                // instead of brand+type-mac.
                if (device.status.equals("")) {
                    holder.nameText.setText(device.brandCh + device.typeCh + "-" + device.mac);
                } else {
                    holder.nameText.setText(device.status + "-" + device.mac);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView nameText;
            public ImageView checkBox;
            public LinearLayout itemLayout;

            public void hideViews() {
                this.nameText.setVisibility(View.GONE);
                this.checkBox.setVisibility(View.GONE);
                this.itemLayout.setVisibility(View.GONE);
            }

            public void showViews() {
                this.nameText.setVisibility(View.VISIBLE);
                this.checkBox.setVisibility(View.VISIBLE);
                this.itemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After base setup, adds this activity to the application's activity list; onDestroy
        // removes it again.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
