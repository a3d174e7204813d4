package com.calretec.action;

import android.app.Activity;
import android.content.Context;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.FamilyMemberListResponseEntity;
import com.calretec.action.entity.HouseholdListResponseEntity;
import com.calretec.action.entity.LoginResponseEntity;
import com.calretec.action.entity.QRCodeResultList;
import com.calretec.action.entity.User;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.http.HttpRequestBaseMap;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.List;

/**
 * The application of the newer screens. It is the same running object as EJYApplication, so
 * App.getInstance() and EJYApplication.getInstance() return one instance.
 */
public class App extends EJYApplication {

    public static App getInstance() {
        return (App) EJYApplication.instance;
    }

    public static Context getContext() {
        return EJYApplication.instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open screen. */
    public void exitApp() {
        for (Activity activity : activities.toArray(new Activity[0])) {
            activity.finish();
        }
        activities.clear();
    }

    /** Sends the push channel of this install to the server for the logged-in user. */
    public void bindChannel(String channelId) {
        Intent_data.channelId = channelId;
        HttpService.bindRegistrationId(HttpRequestBaseMap.toMap(
                "token", Intent_data.token, "channelId", channelId), new HttpUtil.ResponseCallBack.Null());
    }

    /** Binds the push registration id to the logged-in user, or keeps it until login. */
    public void bindRegistrationId(String registrationId) {
        Intent_data.registrationId = registrationId;
        setRegistrationId(registrationId);
        if (Intent_data.userData == null) {
            return;
        }
        LogUtil.info("HTTP_TAG", "bind registration id " + registrationId);
        HttpService.bindRegistrationId(HttpRequestBaseMap.toMap(
                "token", Intent_data.token, "registrationId", registrationId), new HttpUtil.ResponseCallBack.Null());
    }

    /** The older screens' user is the one the newer login keeps (the same json keys). */
    @Override
    public User getLoginUser() {
        return Intent_data.userData != null ? JsonUtil.fromJson(JsonUtil.toJson(Intent_data.userData), User.class) : super.getLoginUser();
    }

    /** The older screens' session token is the one the newer login keeps. */
    @Override
    public String getLoginUserId() {
        return Intent_data.userData != null ? Intent_data.token : super.getLoginUserId();
    }

    /** The older screens are logged in while the newer login keeps a user. */
    @Override
    public boolean isLoggedIn() {
        return Intent_data.userData != null || super.isLoggedIn();
    }

    /** State shared by the screens of the newer generation. */
    public static class Intent_data extends EJYApplication.Intent_data {
        // session
        public static String token = "";
        public static String userId = "";
        public static String sessionId = "";
        public static LoginResponseEntity.DataEntity userData;
        public static String loginAccount, loginPassword, bindPhone;
        public static boolean backToMain, isLogin;
        public static String userCookie;
        public static String shopLoginUserName;
        public static String channelId, REGISTER_TOPIC;
        public static String registrationId;
        // dialogs and flags
        public static boolean forcedLogoutDialogShown, loginLost, serviceUnavailable;
        public static String serviceMessage = "";
        // adding a device
        public static int supportBluetooth;
        public static String uuid, model, deviceName,
                deviceType, productId, productType, introduce, videoUrl, failureHint, wifiSsid, wifiPassword,
                bleAddress, scannedDeviceType;
        public static QRCodeResultList qrCodeResultList;
        public static Activity addDevicesActivity, devicesActivity, pairingActivity, scanActivity;
        // households
        public static HouseholdListResponseEntity.DataEntity selectedHousehold;
        public static FamilyMemberListResponseEntity.DataEntity selectedMember, currentMember;
        public static List<FamilyMemberListResponseEntity.DataEntity> familyMembers;
        // search
        public static String searchWord;
    }
}
