/*
 * Collects the password for the phone's currently connected Wi-Fi and passes the network name and
 * password on to the device-hotspot connection screen. Each load reads the current SSID through
 * WifiAdmin, strips its quotes for display, and pre-fills the password if one was saved for that
 * name in the "wifi_ssid" preferences. The next button rejects names over 32 characters, missing
 * connections and empty passwords. Otherwise it saves the password under the SSID before starting
 * the next activity, so the next visit finds it again. A checkbox switches the field between
 * masked and visible text.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.WifiSp;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.WifiAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * wifi密码确认界面
 */

public class ConfirmWifi extends BaseActivity {
    private ImageView backImage; // 返回键
    private  ImageView helpImage; // 帮助
    private TextView ssidText; // wifi名
    private EditText pwdEdit; // 密码框
    private CheckBox showPwdCheck; // 显示密码
    private Button nextButton; // 下一步按钮
    private WifiAdmin wifiAdmin;
    private String ssid;
    private String password;
    private WifiInfo wifiInfo;
    /**
     * Rebuilt from preferences on every loadSavedPasswords call, one entry per saved network.
     */
    private ArrayList<WifiSp> savedWifis = new ArrayList<WifiSp>();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.confirmWifi_image_back:
                    finish();
                    break;
                case R.id.confirmWifi_help:
                    startActivity(new Intent(ConfirmWifi.this, com.calretec.action.ui.activity.UserGuideActivity.class));
                    break;
                case R.id.confirmwifi_cb_isshowPwd:
                    if (showPwdCheck.isChecked()){
                        // Checked means masked here: the field uses the password transformation
                        // and the eye2 icon, while unchecked shows the plain text.
                        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        showPwdCheck.setButtonDrawable(R.drawable.eye2);
                    }else {
                        pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        showPwdCheck.setButtonDrawable(R.drawable.swift_iconfont_kejian);
                    }
//                    让光标回到字符串的结尾
                    pwdEdit.postInvalidate();
                    Editable etext = pwdEdit.getText();
                    Log.i("0a-0", String.valueOf(etext.length()));
                    if (etext instanceof Spannable) {
                        Selection.setSelection((Spannable) etext, etext.length());
                    }
                    break;
                case R.id.confirmwifi_btn_next:
                    password=pwdEdit.getText().toString();
                    // ssid is the name with its quotes already stripped, so the 32-character limit
                    // applies to the visible name.
                    if (ssid.length() > 32) {
                        ToastUtil.showToast("请检查ssid长度，暂时不支持32位以上的ssid名称！");
                        break;
                    }
                    // These checks compare the raw SSID from WifiInfo, quotes included, against
                    // placeholder strings that mean no usable connection.
                    if (wifiInfo.getSSID().equals("<unknown ssid>") ||wifiInfo.getSSID().toString().equals("null")) {

                        ToastUtil.showToast("请连接网络！");
                    } else if (wifiInfo.getSSID().equals("正在获取当前连接的wifi")) {
                        ToastUtil.showToast("请连接路由器！");
                    } else {
                        if (TextUtils.isEmpty(password)) {
                            ToastUtil.showToast("请输入密码!");
                            break;
                        }
                        SharedPreferences sharedPreferences = getSharedPreferences("wifi_ssid", 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // commit writes at once, so the password is stored before the next
                        // activity starts. A second save for the same SSID replaces the earlier
                        // password.
                        editor.putString(ssid, password).commit();

                        Intent intent = new Intent(ConfirmWifi.this, ConnectDeviceHotspot.class);
                        // The next screen receives the stripped name under "ssid" and the typed
                        // password under "pwd".
                        intent.putExtra("ssid", ssid);
                        intent.putExtra("pwd", password);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_confirm_wifi;
    }

    @Override
    protected void initViews() {
        wifiAdmin=new WifiAdmin(ConfirmWifi.this);
        backImage=(ImageView) findViewById(R.id.confirmWifi_image_back);
        helpImage = (ImageView) findViewById(R.id.confirmWifi_help);
        ssidText=(TextView)findViewById(R.id.confirmwifi_ssid_name);
        pwdEdit=(EditText) findViewById(R.id.confirmwifi_et_pwd);
        showPwdCheck=(CheckBox) findViewById(R.id.confirmwifi_cb_isshowPwd);
        nextButton=(Button) findViewById(R.id.confirmwifi_btn_next);
    }

    @Override
    protected void onFirstResume() {
        loadCurrentWifi();
        bindListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title-less window feature is requested before super.onCreate, since window features
        // have to be set before the content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up a network change made while the screen was in the
        // background. The cursor is then moved to the end of any pre-filled password.
        loadCurrentWifi();
        pwdEdit.setSelection(pwdEdit.getText().length());
    }

    //获取当前连接的wifi
    private void loadCurrentWifi() {
        wifiInfo =wifiAdmin.getWifiInfo();
        // The SSID is split on double quotes, and the loop keeps the last piece. For example,
        // "\"Home\"" splits into "" and "Home", giving Home. A name without quotes, such as
        // <unknown ssid>, is kept whole.
        String[] current=wifiInfo.getSSID().split("\"");
        for (int i = 0; i <current.length ; i++) {
            System.out.println("--"+current[i]);
            ssid=current[i];
        }
        ssidText.setText(ssid);
        // Depends on ssid being set just above, since each saved entry is matched against it.
        loadSavedPasswords();
    }

    //设置监听器
    private void bindListeners(){
        backImage.setOnClickListener(clickListener);
        helpImage.setOnClickListener(clickListener); // 点击进入帮助界面
        nextButton.setOnClickListener(clickListener);
        showPwdCheck.setOnClickListener(clickListener);
    }

    /**
     * 查找sharedpreferences中保存的wifi密码
     */
    private void loadSavedPasswords(){
        HashMap hashMap;
        SharedPreferences sharedPreferences = getSharedPreferences("wifi_ssid", 0);
        // getAll returns every key in the "wifi_ssid" file. Each key is an SSID and each value the
        // password saved for it.
        hashMap = (HashMap) sharedPreferences.getAll();
        savedWifis.clear();
        for (Object o : hashMap.entrySet()) {
            WifiSp sp = new WifiSp();
            Map.Entry entry = (Map.Entry) o;
            sp.ssid = (String) entry.getKey();
            sp.password = (String) entry.getValue();
            savedWifis.add(sp);
            // When the saved name matches the current network, the field is masked and filled with
            // the stored password. This replaces anything already typed.
            if (ssid.equals(sp.ssid)) {
//                带入输入框中
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                pwdEdit.setText(sp.password);


            }
        }
    }

}
