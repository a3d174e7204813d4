/*
 * Lists the models of one appliance category through an inner BaseAdapter that reuses row views
 * with a ViewHolder. The model list currently holds the single entry "BM135TB-3C". initViews looks
 * up the views, and onFirstResume attaches the adapter and then the listeners. Tapping a row opens
 * SettingDevice, and the back icon closes the screen.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;

public class SelectDeviceType extends BaseActivity{
    ImageView backIcon;
    ImageView searchIcon;
    EditText searchInput;
    ListView deviceList;

    private MyAdapter adapter;
    /**
     * The adapter's count, its items and each row's model text all come from this array, so every
     * entry added here becomes one more row.
     */
    private String[] deviceModels = {"BM135TB-3C"};
    private void initAdapter(){
        adapter = new MyAdapter();
        deviceList.setAdapter(adapter);

    }
    /**
     * Must run after initViews, because it dereferences deviceList and backIcon.
     */
    private void initListeners(){
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String mod = deviceModels[i];
                // Opens SettingDevice for whichever row was tapped, with an intent that carries no
                // extras.
                SelectDeviceType.this.startActivity(new Intent(SelectDeviceType.this,SettingDevice.class));
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectDeviceType.this.finish();
            }
        });
    }

    public class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater=null;
        /**
         * The inflater uses the enclosing activity as its context, so rows pick up that activity's
         * theme.
         */
        private MyAdapter() {
            inflater = LayoutInflater.from(SelectDeviceType.this);
        }

        @Override
        public int getCount() {
            return deviceModels.length;
        }

        @Override
        public Object getItem(int i) {
            return deviceModels[i];
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, which fits a fixed array.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated, and its three child views are cached in a ViewHolder only
            // when the list offers no recycled view. A recycled row brings its holder in its tag,
            // which avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating with a null parent means the root's layout_* attributes in
                // select_devicetype_item are not applied.
                convertView = inflater.inflate(R.layout.select_devicetype_item, null);
                holder.deviceLogo = (ImageView) convertView.findViewById(R.id.image_deviceLogo);
                holder.deviceName = (TextView) convertView.findViewById(R.id.bread_device_name);
                holder.deviceModel = (TextView) convertView.findViewById(R.id.bread_device_model);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the model text is set for each row. The logo and name fields keep whatever the
            // layout declares.
            holder.deviceModel.setText(deviceModels[i]);
            return convertView;
        }

        public class ViewHolder {
            private ImageView deviceLogo;
            private TextView deviceName;
            private TextView deviceModel;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_device_type;
    }

    @Override
    protected void initViews() {
        backIcon = (ImageView) findViewById(R.id.btn_selectType_back);
        searchIcon = (ImageView) findViewById(R.id.image_search);
        searchInput = (EditText) findViewById(R.id.et_search_device);
        deviceList = (ListView) findViewById(R.id.list_deviceType);
    }
    @Override
    protected void onFirstResume() {
        initAdapter();
        initListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
