/*
 * Splash screen that shows a logo, fetches one banner advertisement and then moves on to
 * MainActivity. onResume sends a single ad request, and both its success and failure paths call
 * scheduleAdCountdown. After 2 seconds that method either reveals the ad with a skip countdown or,
 * when no image address arrived, goes straight to the main screen. Tapping the skip text, or the
 * ad while logged out, goes to MainActivity; tapping the ad while logged in opens ShopActivity at
 * the ad's link address.
 */
package com.calretec.action.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.List;

public class SplashActivity extends Activity {
    private ImageView adImageView;
    private TextView skipTextView;
    private RelativeLayout adLayout;
    private ImageView logoImageView;

    private String adImageUrl = "";
    private String adLinkUrl = "";
    /**
     * Prevents repeat requests, since onResume runs again whenever the screen returns to the
     * front.
     */
    private boolean adRequested = false;

    /**
     * Runs 5500 ms with a tick every 1000 ms, so the skip label counts down from 5 and onFinish
     * opens the main screen.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(4500 + 1000, 1000) {

        @Override
        public void onFinish() {
            goToMain();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms remaining shows as 4.
            ViewUtil.setText(skipTextView, "跳过" + StringUtil.space() + millisUntilFinished / 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the splash is not the root of its task, for example when launched again while the
        // app is already open, it closes at once without setting a layout.
        if (!isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelling and nulling the timer also disarms the delayed runnable in
            // scheduleAdCountdown, which returns early when the timer is null.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!adRequested) {
            adRequested = true;
            requestAd();
        }
    }

    private void initView() {
        adImageView = ViewUtil.findView(this, R.id.ivContent);
        skipTextView = ViewUtil.findView(this, R.id.tvSkip);
        adLayout = ViewUtil.findView(this, R.id.Relayout);
        logoImageView = ViewUtil.findView(this, R.id.logo);
        // Kept invisible until an ad image address arrives and the countdown starts.
        adLayout.setVisibility(View.INVISIBLE);

        ViewUtil.setOnClickListeners(skipClickListener, adImageView, skipTextView);
    }

    private void scheduleAdCountdown() {
        // adImageUrl is still empty here when the request failed, the response had no entries or
        // its image address was empty; each of those cases leads to goToMain after 2 seconds.
        if (!StringUtil.isEmpty(adImageUrl)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countDownTimer == null) {
                        return;
                    }
                    countDownTimer.start();
                    adLayout.setVisibility(View.VISIBLE);
                    logoImageView.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMain();
                }
            }, 2000);
        }
    }

    private void requestAd() {

        HttpService.getBanners(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String body) {
                if (!HttpService.isFailed(body)) {
                    AdEntity adEntity = JsonUtil.fromJson(body, AdEntity.class);
                    // Only the first banner is used; any further entries are ignored.
                    if (adEntity != null && CollectionUtil.isNotEmpty(adEntity.dataList)) {
                        adLinkUrl = adEntity.dataList.get(0).bannerLocation;
                        adImageUrl = adEntity.dataList.get(0).bannerUrl;
                        LogUtil.debug("HTTP_TAG", "广告首页的图片地址------" + adImageUrl);

                        if (TextUtils.isEmpty(adImageUrl)) {
                            adImageView.setVisibility(View.GONE);
                        } else {
                            ViewUtil.loadImage(adImageUrl, 0, false, adImageView);
                        }
                    }
                }
                // Runs whether or not the body parsed, so a successful response always moves the
                // splash on.
                scheduleAdCountdown();
            }

            @Override
            public void onFailure2(String body) {
                super.onFailure2(body);
                // A failed request still schedules the exit, with adImageUrl left empty so the
                // no-ad branch runs.
                scheduleAdCountdown();
            }
        });
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private OnNoDoubleClickListener skipClickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvSkip:
                    goToMain();
                    break;
                case R.id.ivContent:
                    // Logged-out users go to the main screen instead of the shop page the ad links
                    // to.
                    if (!App.Intent_data.isLogin) {
                        goToMain();
                        break;
                    }
                    startActivityWithExtras(ShopActivity.class, "SHOP_URL", adLinkUrl);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Arguments alternate key and value; an odd count or a null array starts the activity with no
     * extras at all. For ("SHOP_URL", link) the loop keeps the key from index 0 and puts it with
     * the value at index 1.
     */
    public void startActivityWithExtras(Class<?> someActivity, String... key1Value1key2value2) {
        Intent intent = new Intent(this, someActivity);
        if (key1Value1key2value2 != null && key1Value1key2value2.length % 2 == 0) {
            String currentKey = "";
            for (int i = 0; i < key1Value1key2value2.length; i++) {
                if (i % 2 == 0) {
                    currentKey = key1Value1key2value2[i];
                } else {
                    intent = intent.putExtra(currentKey, key1Value1key2value2[i]);
                }
            }
        }
        startActivity(intent);
    }

    /**
     * Shape of the banner response: the "data" array holds entries that each carry a link address
     * and an image address.
     */
    static class AdEntity extends BaseResponseEntity {
        public static class DataEntity {
            @SerializedName("bannerlocation")
            public String bannerLocation;//链接地址
            @SerializedName("bannerurl")
            public String bannerUrl;//banner图片地址
        }

        @SerializedName("data")
        public List<DataEntity> dataList;
    }
}
