/*
 * Asks for the Wi-Fi password of the phone's current network before the device search starts. On
 * creation it shows a progress dialog, wires the views and fills in any password saved for the
 * shown SSID in the "wifi_ssid" preferences. refreshWifiState reads the connection info on resume,
 * shows the SSID, dismisses the progress dialog, reloads the saved password and enables or
 * disables the search button. Pressing search saves the password under the shown SSID and starts
 * SearchDeviceActivity for a result; a RESULT_OK coming back finishes this screen. A relaunch
 * whose action is "intent_action_finish" also closes it.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.WifiSp;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * 添加设备页面,输入Wifi密码
 */
public class AddDevicePwdActivity extends BaseActivity   {
    private static String TAG = "AddDevicePwdActivity";
    private CheckBox showPwdCheckBox;//显示密码
    private Context context;
    private EditText pwdEdit;//Wifi密码

    private Button searchDeviceButton;//搜索设备
    private TextView ssidNameText;
    private TextView otherWifiText;//其他Wifi
    private TextView otherAddWayText;//其他添加方式
    private WifiInfo wifiInfo;
    /**
     * Rebuilt by loadSavedPasswords, with one entry per saved SSID/password pair.
     */
    private ArrayList<WifiSp> wifiSpList = JListKit.newArrayList();
    private ImageView helpImage;//添加帮助
    WifiManager wifiManager;
    Dialog dialog;
    /**
     * Kept in step with the field by the text watcher and read again on search; it is sent to the
     * search screen as "pwd".
     */
    String password;
    /**
     * Shown in initViews and dismissed only by refreshWifiState once the connection info has a
     * non-null SSID.
     */
    private ProgressDialog progressDialog2;//进度对话框2

    private ImageButton backButton = null;
    SharedPreferences preferences = null;

    /**
     * Plain launch: it leaves whatever "to_activity" value an earlier startWithActivityCode stored
     * in preferences.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, AddDevicePwdActivity.class);
        context.startActivity(intent);
    }

    public static void startWithActivityCode(Activity context, int toActivity){
        // The stored tab index is read by the back button, which reopens HomeActivity only for
        // values 1 to 5.
        AppPreferences.getInstance().putInt2("to_activity", toActivity);
        Intent intent = new Intent(context, AddDevicePwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_device_pwd;
    }

    /**
     * The finish is posted through runOnUiThread. It is called from initViews and from
     * onNewIntent, so a relaunch with this action closes an existing instance too.
     */
    private void finishIfRequested() {
       Intent intent = getIntent();
       if(intent != null) {
           String action = intent.getAction();
           if(!TextUtils.isEmpty(action)){
               if(action.equals("intent_action_finish")) {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           finish();
                       }
                   });
               }
           }
       }
    }

    @Override
    protected void initViews() {
        context = this;
        // The progress dialog stays up until refreshWifiState has read an SSID. Because it is
        // cancelable, the user can dismiss it earlier.
        progressDialog2 = new ProgressDialog(context);
        progressDialog2.setCancelable(true);
        progressDialog2.show();
        initViews2();
        // Runs after the views are wired, so a finish request never meets an unbuilt screen.
        finishIfRequested();
    }

    @Override
    protected void onFirstResume() {
        refreshWifiState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so a RESULT_OK from any started activity, not only the
        // search screen with request code 16, closes this screen.
        switch (resultCode) {
            case RESULT_OK:
                finish();
            default:
                break;
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // Registers in the application's shared activity list; onDestroy removes it again.
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets finishIfRequested read the new action rather than the
        // launch intent's.
        setIntent(intent);
        finishIfRequested();
    }

    private void initViews2() {
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        pwdEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                Log.i("afterTextChanged", "密码长度:" + s.length() +"\n" );
                // Appending "" turns the Editable into a String snapshot of the current text.
                password = s+"";
            }
        });
        showPwdCheckBox = (CheckBox) findViewById(R.id.isshow_pwd_cb);
        helpImage = (ImageView) findViewById(R.id.id_help);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        pwdEdit.setOnClickListener(clickListener);
        helpImage.setOnClickListener(clickListener);
        ssidNameText = (TextView) findViewById(R.id.ssid_name);
        searchDeviceButton = (Button) findViewById(R.id.btn_search_device);
        searchDeviceButton.setOnClickListener(clickListener);
        otherWifiText = (TextView) findViewById(R.id.txt_other_wifi);
        otherWifiText.setOnClickListener(clickListener);
        otherAddWayText = (TextView) findViewById(R.id.txt_other_add_way);
        otherAddWayText.setOnClickListener(clickListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // With the default of -1, or a value outside 1 to 5, back simply finishes. For
              // example, a stored 3 first opens HomeActivity on tab 3.
              int toActivity = AppPreferences.getInstance().getInt("to_activity", -1);
              if(toActivity > 0 && toActivity <= 5) {
                  HomeActivity.startAtTab(AddDevicePwdActivity.this, toActivity);
              }
              finish();
            }
        });
        showPwdCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShowKey(v);
            }

            // When checked, HideReturnsTransformationMethod shows the plain text; when unchecked,
            // the text is masked again. Changing the transformation can move the cursor, so the
            // selection is set to the end afterwards: with 8 characters it lands at 8.
            private void onClickShowKey(View v) {
                if (showPwdCheckBox.isChecked()) {
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPwdCheckBox.setButtonDrawable(R.drawable.eye2);
                } else {
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPwdCheckBox.setButtonDrawable(R.drawable.swift_iconfont_kejian);
                }
                pwdEdit.postInvalidate();
                CharSequence text = pwdEdit.getText();
                Log.i("0a-0", String.valueOf(text.length()));
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });
        loadSavedPasswords();
    }
    /**
     * Every stored value is read as a String, matching the putString writes on search. The keys
     * are compared with the SSID label exactly as shown, quotes included, which is the same text
     * search used as the key. A match fills the field masked. The first call from initViews2 runs
     * before refreshWifiState has set the label.
     */
    private void loadSavedPasswords() {
        SharedPreferences saveInfo = getSharedPreferences("wifi_ssid", Context.MODE_PRIVATE);
        Map<String,String> map = (Map<String,String>)saveInfo.getAll();
        wifiSpList.clear();
        String currentSsid = ssidNameText.getText().toString();
        for (Map.Entry<String,String> entry : map.entrySet()) {
            WifiSp sp = new WifiSp();
            sp.ssid = entry.getKey();
            sp.password = entry.getValue();
            wifiSpList.add(sp);
            if (currentSsid.equals(sp.ssid)) {
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                pwdEdit.setText(sp.password);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_search_device:
                    // A password longer than 32 characters only shows a toast, and the screen
                    // stays open.
                    int pwdMaxLength = 32;//判断是否为32位以上
                    if (pwdEdit.getText().length()>pwdMaxLength){
                        ToastUtil.showToast("请检查密码长度，暂时不支持"+pwdMaxLength+"位以上的密码！");
                    }else{
                        password = pwdEdit.getText().toString();
                        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        wifiInfo = wifiManager.getConnectionInfo();//获取当前Wifi连接信息
                        String result = null;
                        // getSSID is checked against the literal text "null". In that case the
                        // toast shows and the break leaves the switch without starting the search.
                        if (!wifiInfo.getSSID().toString().equals("null")){
                            result = wifiInfo.getSSID().toString();
                        }else{
                            ToastUtil.showToast("未获取到wifi名称！");
                            break;
                        }
                        LogUtil.debug("ssid raw", result);
                        String test = "\"";
                        // Splitting on the double quote and keeping the last token strips the
                        // quotes. For example, "\"Home\"" splits into ["", "Home"], because
                        // String.split drops trailing empty strings, which gives Home. An unquoted
                        // name gives a single token and stays unchanged.
                        String[] tokens = result.split(test);
                        // 去掉SSID两侧的引号
                        String newResult = result;
                        LogUtil.debug("ssid spilt array", Arrays.toString(tokens));
                        for (int i = 0; i < tokens.length; i++) {
                            System.out.println("--" + tokens[i]);
                            newResult=tokens[i];
                        }

                        // The preference key is the quoted label text and the value is the raw
                        // field text. commit writes synchronously before the next screen opens.
                        String ssidText = ssidNameText.getText().toString();
                        String pwdText = pwdEdit.getText().toString();
                        SharedPreferences saveInfo = getSharedPreferences("wifi_ssid", Context.MODE_PRIVATE);
                        saveInfo.edit().putString(ssidText, pwdText).commit();
                        Intent intent = new Intent(AddDevicePwdActivity.this , SearchDeviceActivity.class);
                        intent.putExtra("ssid",newResult);
                        intent.putExtra("pwd",password);
                        // Besides the intent extras, the unquoted SSID and the password are also
                        // put in the application's static Intent_data fields.
                        EJYApplication.Intent_data.deviceName=newResult;
                        EJYApplication.Intent_data.deviceId=password;
                        LogUtil.debug("ssid", newResult);
                        LogUtil.debug("password", "length " + password.length());
                        // Request code 16; onActivityResult reacts to RESULT_OK.
                        startActivityForResult(intent, 16);
                    }
                    break;
                case R.id.id_help:
                    Intent intent=new Intent(AddDevicePwdActivity.this,com.calretec.action.ui.activity.UserGuideActivity.class);
                    startActivity(intent);
                    break;
                case R.id.txt_other_wifi:
                    showWifiSwitchDialog();
                    break;
                case R.id.txt_other_add_way:
                    ToastUtil.showToast("此功能暂未开启");
                    break;
            }
        }

        // "Go to settings" opens the system Wi-Fi settings and clears the field, so on return
        // onResume reloads whatever password is saved for the new network. The negative button
        // does nothing beyond the dialog's own dismissal.
        private void showWifiSwitchDialog() {
            dialog= new AlertDialog.Builder(AddDevicePwdActivity.this,4).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("确认切换当前WIFI").setPositiveButton("去设置",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            pwdEdit.setText("");
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            dialog.show();
        }
    };


    /**
     * Both search and this method read the connection info fresh from WifiManager rather than
     * using a cached value.
     */
    private void refreshWifiState () {
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();

        int ssidMaxLength = 32;//判断ssid是否为32位以上
        // The length includes the quotes that getSSID puts around a name, and exceeding it only
        // warns. For example, a 31-character name read as 33 characters gets the toast, yet the
        // button can still be enabled below.
        if(wifiInfo.getSSID().toString().length()>ssidMaxLength){
            ToastUtil.showToast("请检查ssid长度，暂时不支持"+ssidMaxLength+"位以上的ssid名称！");
        }

        if (wifiInfo.getSSID() != null ) {
            progressDialog2.dismiss();
            ssidNameText.setText(wifiInfo.getSSID().toString());
            loadSavedPasswords();
        }
        // "<unknown ssid>" is the value Android reports when no network's name is available. That
        // case and the second literal both disable search and blank the label; any other SSID
        // enables search.
        if( wifiInfo.getSSID().equals("<unknown ssid>")) {
            ToastUtil.showToast("请连接网络！");
            searchDeviceButton.setEnabled(false);
            searchDeviceButton.setClickable(false);
            ssidNameText.setText("");//wifi名称为空
        }else if(wifiInfo.getSSID().equals("正在获取当前连接的wifi")) {
            ToastUtil.showToast("请连接路由器！");
            searchDeviceButton.setEnabled(false);
            searchDeviceButton.setClickable(false);
            ssidNameText.setText("");//wifi名称为空
        } else {
            searchDeviceButton.setEnabled(true);
            searchDeviceButton.setClickable(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshWifiState();
        // Puts the cursor after a password that refreshWifiState may have just restored.
        pwdEdit.setSelection(pwdEdit.getText().length());
    }
}
