/*
 * Hosts five bottom tabs that swap fragments in one content container, and handles app-wide exit,
 * runtime permissions and tab selection by intent. initViews binds the tab views, attaches
 * tabClickListener, selects the home tab and then applies any tab named by the intent; onNewIntent
 * repeats that intent step. tabClickListener replaces the fragment only when the clicked tab
 * differs from currentTab, and selectTab recolours the icons and labels to match. onResume may ask
 * once for missing permissions, and when request code 0 is granted, permissionGrant2 stores the
 * device id as the access token. Back must be pressed twice within two seconds to finish every
 * registered activity.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.fragment.FoodFragment;
import com.calretec.action.fragment.NoopsycheFragment;
import com.calretec.action.fragment.ShopFragment;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.fragment.HomeFragment;
import com.calretec.action.ui.fragment.SelfFragment;
import com.calretec.action.pub.devrel.easypermissions.PermissionCallBackM;
import com.calretec.action.pub.devrel.easypermissions.easyPermission.EasyPermission;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtils2;
import com.calretec.action.util.ToastUtil;

public class HomeActivity extends BaseActivity implements EasyPermission.PermissionCallback {

    /**
     * Tab containers; tabClickListener tells them apart by view id.
     */
    public LinearLayout homeTab,robotTab,foodTab,shopTab,selfTab;

    ImageView homeIcon,robotIcon,foodIcon,shopIcon,selfIcon;

    TextView homeText,robotText,foodText,shopText,selfText;

    /**
     * True for two seconds after a first back press; a second press within that time exits.
     */
    private boolean exitPending;
    /**
     * perm_requstCode, perms and permissionCallback are read by onActivityResult and
     * onPermissionsGranted.
     */
    private int perm_requstCode;
    private String[] perms;
    private PermissionCallBackM permissionCallback;
    /**
     * Once set, onResume makes no further permission request for this instance.
     */
    private boolean permissionsRequested;
    /**
     * Starts at -1, which matches no tab, so the first click on any tab always installs its
     * fragment.
     */
    private int currentTab = -1;
    private FragmentTransaction transaction;
    /**
     * Set from the saved state; when true, onResumeFragments restores the tab highlight.
     */
    private boolean isRecycle = false;
    private long lastClickTime=0;

    /**
     * Plain launch with no action, so handleIntent changes no tab.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
    }

    //跳转到主页并切换到指定的tab
    public static void startAtTab(Activity activity, int index) {
        // The index is read as 1-based by handleIntent: 1 is home, 2 robot, 3 food, 4 shop, 5
        // self. Other values keep the current tab.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("intent_action_to_index");
        intent.putExtra("intent_to_one", index);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initViews() {

        homeTab =  (LinearLayout)findViewById(R.id.ejy_llyt_home);
        robotTab =  (LinearLayout)findViewById(R.id.ejy_llyt_robot);
        foodTab =  (LinearLayout)findViewById(R.id.ejy_llyt_food);
        shopTab =  (LinearLayout)findViewById(R.id.ejy_llyt_shop);
        selfTab =  (LinearLayout)findViewById(R.id.ejy_llyt_self);

        homeIcon =  (ImageView)findViewById(R.id.ejy_iv_home);
        robotIcon =  (ImageView)findViewById(R.id.ejy_iv_robot);
        foodIcon =  (ImageView)findViewById(R.id.ejy_iv_food);
        shopIcon =  (ImageView)findViewById(R.id.ejy_iv_shop);
        selfIcon =  (ImageView)findViewById(R.id.ejy_iv_self);

        homeText =  (TextView)findViewById(R.id.ejy_tv_home);
        robotText =  (TextView)findViewById(R.id.ejy_tv_robot);
        foodText =  (TextView)findViewById(R.id.ejy_tv_food);
        shopText =  (TextView)findViewById(R.id.ejy_tv_shop);
        selfText =  (TextView)findViewById(R.id.ejy_tv_self);

        bindListeners();

        // Calling the listener directly with currentTab at -1 installs the home fragment. This
        // comes before handleIntent so that a tab named by the intent overrides it.
        tabClickListener.onClick(homeTab);

        handleIntent();
    }

    @Override
    protected void onFirstResume() {

    }

    private void selectTab(int tabIndex) {
        // Each case selects exactly one icon and colours its label with home_cl_choose, and sets
        // the other four to unselected. Any other index, such as -1, changes nothing.
        switch (tabIndex) {
            case 0:
                homeIcon.setSelected(true);
                homeText.setTextColor(getResources().getColor(R.color.home_cl_choose));

                robotIcon.setSelected(false);
                robotText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));


                foodIcon.setSelected(false);
                foodText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                shopIcon.setSelected(false);
                shopText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                selfIcon.setSelected(false);
                selfText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));
                break;
            case 1:

                homeIcon.setSelected(false);
                homeText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                robotIcon.setSelected(true);
                robotText.setTextColor(getResources().getColor(R.color.home_cl_choose));

                foodIcon.setSelected(false);
                foodText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                shopIcon.setSelected(false);
                shopText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                selfIcon.setSelected(false);
                selfText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));
                break;
            case 2:

                homeIcon.setSelected(false);
                homeText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                robotIcon.setSelected(false);
                robotText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                foodIcon.setSelected(true);
                foodText.setTextColor(getResources().getColor(R.color.home_cl_choose));

                shopIcon.setSelected(false);
                shopText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                selfIcon.setSelected(false);
                selfText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                break;
            case 3:


                homeIcon.setSelected(false);
                homeText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                robotIcon.setSelected(false);
                robotText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                foodIcon.setSelected(false);
                foodText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                shopIcon.setSelected(true);
                shopText.setTextColor(getResources().getColor(R.color.home_cl_choose));

                selfIcon.setSelected(false);
                selfText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));
                break;
            case 4:


                homeIcon.setSelected(false);
                homeText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                robotIcon.setSelected(false);
                robotText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                foodIcon.setSelected(false);
                foodText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                shopIcon.setSelected(false);
                shopText.setTextColor(getResources().getColor(R.color.home_cl_unchoose));

                selfIcon.setSelected(true);
                selfText.setTextColor(getResources().getColor(R.color.home_cl_choose));
                break;
            default:
                break;
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, String... perms) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();
        // After recreation, currentTab comes from the saved state but the tab views are new, so
        // the saved index is highlighted again here.
        if (isRecycle) {
            selectTab(currentTab);
        }

    }


    public void finishAll() {
        // Each activity removes itself from this list in its own onDestroy, which runs after
        // finish returns rather than inside this loop.
        for (Activity activity : ((EJYApplication) getApplication()).activities) {
            activity.finish();
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            String action = intent.getAction();
            // Acts only on the action set by startAtTab. Index 1 clicks the home tab, which is
            // skipped if home is already current.
            if (!TextUtils.isEmpty(action) && action.equals("intent_action_to_index")) {
                int index = intent.getIntExtra("intent_to_one", -1);
                if (index == 1) {
                    tabClickListener.onClick(homeTab);
                } else if (index == 2) {
                    tabClickListener.onClick(robotTab);
                } else if (index == 3) {
                    tabClickListener.onClick(foodTab);
                } else if (index == 4) {
                    tabClickListener.onClick(shopTab);
                } else if (index == 5) {
                    tabClickListener.onClick(selfTab);
                }
            }
        }
    }


    private void bindListeners() {
        homeTab.setOnClickListener(tabClickListener);
        robotTab.setOnClickListener(tabClickListener);
        foodTab.setOnClickListener(tabClickListener);
        shopTab.setOnClickListener(tabClickListener);
        selfTab.setOnClickListener(tabClickListener);


        // 当Fragment被加入/移除栈时回调
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                // Logs the back stack size on every change; only debug output.
                LogUtil.debug("backstack", "" + getSupportFragmentManager().getBackStackEntryCount());

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 16061 is handled. It checks perms again and reports granted or denied
        // under the stored perm_requstCode.
        if (requestCode == 16061) {
            if (EasyPermission.hasPermissions(this, perms)) {
                onPermissionsGranted(perm_requstCode, perms);
            } else {
                onPermissionsDenied(perm_requstCode, perms);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
        // Asks the application for a topic when none is stored in preferences.
        if(TextUtils.isEmpty(AppPreferences.getInstance().getString("topic"))){
            EJYApplication.getInstance().requestTopic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    public View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new transaction is made and committed on every click, even when the tab is already
            // current and no replace was added.
            transaction = HomeActivity.this.getSupportFragmentManager().beginTransaction();
            switch (v.getId()) {

                case R.id.ejy_llyt_home:
                    if (currentTab != 0) {
                        currentTab = 0;
                        selectTab(currentTab);
                        // instantiate creates the fragment class named by the string, and the tag
                        // names the fragment in the container. Each tab below follows this pattern
                        // with its own class and tag.
                        transaction.replace(R.id.ejy_lyt_content, HomeFragment.instantiate(HomeActivity.this,
                                        HomeFragment.class.getName(), null),
                                "HomeFragment");

                    }
                    break;

                case R.id.ejy_llyt_robot:
                    if (currentTab != 1) {
                        currentTab = 1;
                        selectTab(currentTab);
                        transaction.replace(R.id.ejy_lyt_content, HomeFragment.instantiate(HomeActivity.this,
                                        NoopsycheFragment.class.getName(), null),
                                "NoopsycheFragment");
                    }
                    break;

                case R.id.ejy_llyt_food:
                    if (currentTab != 2) {
                        currentTab = 2;
                        selectTab(currentTab);
                        transaction.replace(R.id.ejy_lyt_content, HomeFragment.instantiate(HomeActivity.this,
                                        FoodFragment.class.getName(), null),
                                "FoodFragment");
                    }

                    break;

                case R.id.ejy_llyt_shop:
                    if (currentTab != 3) {
                        currentTab = 3;
                        selectTab(currentTab);
                        transaction.replace(R.id.ejy_lyt_content, HomeFragment.instantiate(HomeActivity.this,
                                        ShopFragment.class.getName(), null),
                                "ShopFragment");
                    }

                    break;

                case R.id.ejy_llyt_self:
                    if (currentTab != 4) {
                        currentTab = 4;
                        selectTab(currentTab);
                        transaction.replace(R.id.ejy_lyt_content, HomeFragment.instantiate(HomeActivity.this,
                                        SelfFragment.class.getName(), null),
                                "SelfFragment");
                    }

                    break;

                default:
                    break;

            }

            transaction.commit();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The exit handling below runs only when BackHandlerHelper.handleBackForActivity returns false.
            if (!BackHandlerHelper.handleBackForActivity(this)) {
                if (exitPending) {
                    finishAll();
                } else {
                    ToastUtil.showToast("再按一次退出");
                    exitPending = true;
                    // Example: presses at 0 s and 1.5 s finish all activities. Presses at 0 s and
                    // 2.5 s show the toast twice, because the flag was cleared at 2 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }
        } else {
            // Other keys go to the default handling; the back key is always consumed by returning
            // true.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, handleIntent would read the old intent through getIntent.
        setIntent(intent);
        handleIntent();
    }

    /**
     * 申请权限结果的回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to PermissionUtils2, which reports grants through permissionGrant2.
        PermissionUtils2.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant2);
    }

    @Override
    public void onPermissionsDenied(int requestCode, String... perms) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the application flag is set, a click on the home tab is made and the flag is
        // cleared, so this happens once per setting. If home is already current, no fragment is
        // replaced.
        if (EJYApplication.Intent_data.distributionDone) {
            tabClickListener.onClick(homeTab);
            EJYApplication.Intent_data.distributionDone = false;
        }
        // Stops at the first missing permission, so there is at most one request, made once for
        // this screen: the permission dialog resumes it, and a denial is not asked about again.
        for (int i = 0; i < requiredPermissions.length; i++) {
            // Checks requiredPermissions in order; at the first missing one, a single
            // multi-permission request is made.
            if (!permissionsRequested && !hasPermission(requiredPermissions[i])) {
                permissionsRequested = true;
                PermissionUtils2.requestMultiPermissions(this, permissionGrant2);
                break;
            }
        }


    }

    PermissionUtils2.PermissionGrant permissionGrant2 = new PermissionUtils2.PermissionGrant() {
        @Override
        public void onGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    // Request code 0 leads to the telephony device id, which becomes the
                    // application's accessToken when it is not empty.
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                     deviceId = tm.getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        EJYApplication.getInstance().accessToken = deviceId;
                    }
                    break;
            }


        }
    };
    /**
     * Permissions that onResume checks; any one missing triggers the request.
     */
    public String[] requiredPermissions = new String[]{
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_SMS,
    };

    private boolean hasPermission(String perm) {
        return ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the values written by onSaveInstanceState; the stored currentTab means the same
        // tab is not replaced when clicked again.
        isRecycle = savedInstanceState.getBoolean("isRecycle");
        currentTab = savedInstanceState.getInt("chooseIndex");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves true, so every restore marks the activity as recreated.
        outState.putBoolean("isRecycle", true);
        outState.putInt("chooseIndex", currentTab);
    }
}
