/*
 * Bridges a device-detail web page to native Android screens. JavaScript calls the annotated
 * methods. The show* calls record a pageType and restyle the TopBarWeb, and the top-bar listeners
 * installed at construction later branch on that pageType to choose a native action. The other
 * calls start activities, recolor the status bar, stream light-sensor readings back into the page
 * or unbind a device. Several calls take a JSON string but read only the value between its third
 * and fourth double quotes. The shareMessage receiver must be set before the share button can act.
 */
package com.calretec.action.web.webControler;

import com.calretec.action.common.Switcher;
import android.content.Intent;
import com.calretec.action.ui.activity.DeviceShareActivity;
import com.calretec.action.ui.activity.MessageActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.activity.SearchActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEvent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calretec.action.R;
import com.calretec.action.activity.IntentNetWebActivity;
import com.calretec.action.activity.WebChoiceCloudFoodActivity;
import com.calretec.action.activity.WebCloudFoodActivity;
import com.calretec.action.activity.WebDeviceDetailActivity;
import com.calretec.action.activity.WebDeviceInfoDetailActivity;
import com.calretec.action.activity.WebDeviceSettingActivity;
import com.calretec.action.activity.WebGourmetMasterActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.TaiDengTopBarRightMenuEntity;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PopWindowUtil;
import com.calretec.action.util.SensorUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBarWeb;

import java.util.regex.Pattern;

public class WebDeviceDetailJavaScriptInter {
    /**
     * Accepts a plain or dotted identifier such as app.onLux and nothing else, so the name pasted
     * into the javascript: URL in getBrightness cannot carry quotes, parentheses or spaces.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private WebDeviceDetailActivity activity = null;
    private View rootView = null;
    private WebView webView = null;
    /**
     * Selects the action for the two right-hand top-bar icons; while it is still empty no
     * right-icon click does anything.
     */
    private String pageType = "";
    /**
     * Set by showDeviceInfo; the first click rewrites a relative value to an absolute one, so
     * later clicks do not prefix it again.
     */
    public String detailUrl = "";
    /**
     * Raw JSON from showShareButton, handed unparsed to shareMessage when the share icon is
     * tapped.
     */
    private String shareData =  null;
    /**
     * Static, so it is shared by every instance; set by showMessageAndSetting and read by the
     * settings click and pushToRecipesVC.
     */
    public static String deviceId = "";
    private PopWindowUtil popWindowUtil = null;
    /**
     * Current light-sensor listener; kept so that stopCaptureBrightness can unregister it.
     */
    public SensorUtil.TYPE_LIGHT.Null lightListener;

    private String title;
    private TopBarWeb topBar;

    public WebDeviceDetailJavaScriptInter(WebDeviceDetailActivity activity, TopBarWeb topBar, WebView webView) {
        this.activity = activity;
        this.topBar = topBar;
        this.webView = webView;
        // titleCallback is a field initializer, so it is already assigned before this constructor
        // body runs and registers it.
        activity.setTitleMsgListener(titleCallback);
        popWindowUtil = new PopWindowUtil();
        setupTopBar();
    }

    private void setupTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                // Halts any load in progress before navigating back or closing, so a late page
                // load does not land after the user has left.
                webView.stopLoading();
                if (webView.canGoBack()) {
                    webView.stopLoading();
                    webView.goBack();
                } else {
                    activity.finish();
                }
            }

            @Override
            public void onRightTwoClicked(View v) {
                LogUtil.debug("HttpUtil", "------->" + deviceId);
                // In device_detail mode the settings screen opens only once showMessageAndSetting
                // has supplied a non-empty device id.
                if (pageType.equals("device_detail")) {
                    if (!TextUtils.isEmpty(deviceId))
                        WebDeviceSettingActivity.start(activity,deviceId);
                } else if (pageType.equals("top_bar_click_search_more")) {
                    popWindowUtil.showPopWindow(topBar.findViewById(R.id.iv_top_bar_right_two), R.layout.popup_window_listview, activity);
                }
            }

            @Override
            public void onRightOneClicked() {
                if (pageType.equals("device_detail")) {
                    activity.startActivity(new Intent(activity, MessageActivity.class));
                } else if (pageType.equals("device_info")) {
                    // Requires setShareMessage to have been called first; with no receiver set,
                    // this line throws a NullPointerException.
                    shareMessage.shareDevice(shareData);
                }
                else if(pageType.equals("device_info_detail")){
                    if (!TextUtils.isEmpty(detailUrl)) {
                        if (!detailUrl.startsWith("http://") && !detailUrl.startsWith("https://")) {
                            detailUrl = Switcher.host("https://apis.device-portal.example/webapp/") + detailUrl;
                        }
                        WebDeviceInfoDetailActivity.start(detailUrl,activity);
                    }
                }
                else if (pageType.equals("top_bar_click_search_more")) {
                    SearchActivity.start(activity);
                }
            }

            @Override
            public void onRightClicked() {

            }

        });
    }
    public interface ShareMessage {

        void shareDevice(String shareData);
    }

    private static boolean isWebUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    public void setShareMessage(WebDeviceDetailJavaScriptInter.ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    public ShareMessage shareMessage;
    /**
     * Stores the latest page title from the activity; each show* method reapplies it after
     * resetting the top bar.
     */
    WebDeviceDetailActivity.ShowTitleMsg titleCallback = new WebDeviceDetailActivity.ShowTitleMsg() {
        @Override
        public void onTitleChanged(String title) {
            WebDeviceDetailJavaScriptInter.this.title = title;
        }

    };

    @JavascriptInterface
    public void changeBackgroudColor(final String json) {
        LogUtil.debug("HttpUtil", "---------------before changeBackgroudColor \n"+json);
        // Matches "null" anywhere in the text, not only as the color value; a match restores the
        // status bar from activity.savedBrightness.
        if (json.contains("null")) {
            LogUtil.debug("HttpUtil", "---------------reset  statusBarColor" );
            ValueUtil.setStatusBarColor(activity, activity.savedBrightness);
        } else {
            // For {"color":"#FF0000"} the split gives {, color, :, #FF0000, }, so index 3 is the
            // color. Fewer than four quotes throws an ArrayIndexOutOfBoundsException.
            String colorValue = json.split("\"")[3];
            LogUtil.debug("HttpUtil", "---------------after changeBackgroudColor\n"+colorValue);
            // Color.parseColor throws an IllegalArgumentException for text it cannot read, such as
            // "red1".
            int color = Color.parseColor(colorValue);
            LogUtil.debug("HttpUtil", "---------------转换的 color: \n red="+ Color.red(color)+"; green="+Color.green(color)+"; blue="+ Color.blue(color)+";");

            ValueUtil.setStatusBarColor(activity, color);
        }
    }

    /** 网页回调：callBackNative为1时关闭页面，为2时加载urlAddr*/
    @JavascriptInterface
    public void callBack(final String json) {
        LogUtil.debug("HttpUtil", "------ 调试是否调用此接口\n"+json);
        // Bridge methods run on a WebView background thread, so finishing and loading are posted
        // to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String callBackValue = StringUtil.nullToEmpty(JsonUtil.getJsonString(json, "callBackNative", ""));
                if ("1".equals(callBackValue)) {
                    activity.finish();
                }else
                if ("2".equals(callBackValue)) {
                    String urlAddr = StringUtil.nullToEmpty(JsonUtil.getJsonString(json, "urlAddr", ""));
                    // A mode-2 urlAddr without an http or https scheme is silently ignored.
                    if (isWebUrl(urlAddr)) {
                        webView.loadUrl(urlAddr);
                    }
                }
            }
        });
    }

    /**
     * Counts the callbacks sent for the current getBrightness request; each new request resets it
     * to 0.
     */
    int brightnessCount = 0;
    /**
     * 读取光照传感器，把光照强度回传给网页的回调函数，最多三次
     */
    @JavascriptInterface
    public void getBrightness(final String json) {

        LogUtil.debug("HttpUtil", "getBrightnessNative");
        brightnessCount = 0;
        LogUtil.debug("HttpUtil", "brightnessValue "+json);
        // Uses the same split-on-quotes rule as changeBackgroudColor, so the callback name must be
        // the first JSON value.
        final String callbackName = json.split("\"")[3];//取JSON中第一个字段的值作为回调函数名
        if (!JS_FUNCTION_NAME.matcher(callbackName).matches()) {
            LogUtil.debug("HttpUtil", "invalid callback name");
            return;
        }
        // Unregisters any listener from an earlier request, so only one listener ever feeds the
        // page.
        stopCaptureBrightness();
        lightListener = new SensorUtil.TYPE_LIGHT.Null() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                LogUtil.debug("HttpUtil", "getBrightnessCount = "+brightnessCount);

                String lux = event.values[0]+"";
                LogUtil.debug("HttpUtil", "光照强度 "+lux);

                // Readings 1 to 3 are sent to the page. The fourth event sends nothing and
                // unregisters the listener, so at most three values arrive per request.
                if (brightnessCount < 3) {
                    // For callback app.onLux and a reading of 120.0 this produces
                    // javascript:app.onLux('120.0'), passing the lux value as a string.
                    String jsUrl = "javascript:"+callbackName+"('" +lux + "')";
                    LogUtil.debug("HttpUtil","jsUrl\n"+jsUrl);
                    webView.loadUrl(jsUrl);
                    brightnessCount++;
                } else {
                    stopCaptureBrightness();
                }

            }
        };

        SensorUtil.TYPE_LIGHT.getInstance().register(lightListener);
    }

    @JavascriptInterface
    public void pushToGourmetMaster(final String url, final String deviceId){
        WebGourmetMasterActivity.start(activity,url,deviceId);
        LogUtil.debug("HttpUtil", "url:"+url+",deviceId:"+deviceId);
    }
    @JavascriptInterface
    public void pushToOutWebView(final String url){
        IntentNetWebActivity.start(activity,url);
    }

    @JavascriptInterface
    public void pushToBoutiqueVC(final String boutiqueId, final String title, final String deviceId) {
        WebChoiceCloudFoodActivity.start(activity, boutiqueId, deviceId, title);

    }
    @JavascriptInterface
    public void pushToRecipesVC(final String url, final String title) {
        // The title is not used. The id sent is the static deviceId last set by
        // showMessageAndSetting, not one passed by the page.
        WebCloudFoodActivity.start(activity, url, deviceId);
    }

    @JavascriptInterface
    public void shareDeviceByNative(final String json) {
        LogUtil.debug("HttpUtil", "shareDeviceByNative   \n"+json);
        // The device id is the first JSON value, found by the same split-on-quotes rule.
        String did = json.split("\"")[3];
        LogUtil.debug("HttpUtil", "did   \n"+did);

        SharedVariable.deviceId = did;
        // The same SharedVariable setup is repeated in the share entry of showRightMenu, so both
        // routes open DeviceShareActivity in the same state.
        SharedVariable.distributionSeconds = 1;
        activity.startActivity(new Intent(activity, DeviceShareActivity.class).putExtra("SHARE_DEVICE_QR_CODE_DID", SharedVariable.deviceId));
    }

    @JavascriptInterface
    public void nativeQRCoderScan() {
        activity.startActivity(new Intent(activity, QRCodeScannerActivity.class));
    }

    @JavascriptInterface
    public void showTitle() {
        // Skips restyling once the activity is finishing, because a posted runnable could
        // otherwise touch a top bar that is being torn down.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the title alone: both right icons are hidden, with black text on
                    // white. pageType is left unchanged, so clicks still follow the previous mode.
                    topBar.resetColors();
                    topBar.resetDefaults();
                    topBar.setTopBarRightTwoIconMarginRight(0);
                    topBar.setTopBarRightTwoGone();
                    topBar.setTopBarRightOneWidth(24);
                    topBar.setTopBarRightOneIconMarginRight(16);
                    topBar.setTopBarRightOneGone();
                    topBar.setTopBarTextColor(Color.BLACK);
                    topBar.setTopBarBackgroundColor(activity.getResources().getColor(R.color.white));
                    topBar.setTopBarTitle(title);
                }
            });
        }
    }

    /**
     * 分享设备
     */
    @JavascriptInterface
    public void showShareButton(final String shareJson) {
        LogUtil.debug("HttpUtil", "ok------------------>");
        // Stored at once on the bridge thread, while pageType changes only when the posted
        // runnable runs.
        shareData = shareJson;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageType = "device_info";
                    topBar.resetColors();
                    topBar.resetDefaults();
                    topBar.setTopBarRightTwoIconMarginRight(0);
                    topBar.setTopBarRightTwoGone();
                    topBar.setTopBarRightOneWidth(24);
                    topBar.setTopBarRightOneIconMarginRight(16);
                    topBar.setTopBarRightOneIcon(R.mipmap.share_gray);
                    topBar.rightOneIcon.setFocusable(false);
                    topBar.rightOneIcon.setClickable(false);
                    topBar.setTopBarTitle(title);
                    topBar.requestLayout();
                }
            });
        }
    }
    /**
     * 显示消息图片按钮和设置按钮
     */
    @JavascriptInterface
    public void showMessageAndSetting(final String did) {

        // Assigned before the activity check, so the static id changes even when the top bar is
        // not restyled.
        deviceId = did;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topBar.resetDefaults();
                    topBar.resetColors();
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.mipmap.ring_icon);
                    topBar.setTopBarRighTwotIcon(R.mipmap.setting_normal);
                    topBar.setTopBarTitle(title);
                    pageType = "device_detail";
                    topBar.setTopBarRightOneWidth(24);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.FIT_CENTER);
                    topBar.setTopBarRightTwoScaleType(ImageView.ScaleType.CENTER_CROP);
                    topBar.setTopBarRightTwoIconMarginRight(16);
                    topBar.setTopBarRightOneIconMarginRight(10);
                    topBar.requestLayout();
                }
            });
        }


    }
    /**
     * 显示查询按钮和更多按钮
     */
    @JavascriptInterface
    public void showSearchAndMore() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In this mode the first icon opens SearchActivity and the second opens the
                    // popup from PopWindowUtil. The icon is widened to 48 so the centered search
                    // drawable fits.
                    pageType = "top_bar_click_search_more";
                    topBar.resetColors();
                    topBar.resetDefaults();
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.drawable.navi_search);
                    topBar.setTopBarRightOneWidth(48);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                    topBar.setTopBarRightTwoScaleType(ImageView.ScaleType.CENTER);
                    topBar.setTopBarTitle(title);
                }
            });
        }
    }
    /**
     * 自定义右侧文本和图标
     */
    @JavascriptInterface
    public void showRightMenu(final String menuJson){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug("HttpUtil", "showRightMenu ");
                LogUtil.debug("HttpUtil", "menu \n" + menuJson);
                // A blank menu JSON, or any text containing "null", hides the whole right
                // container instead of building a menu.
                if (StringUtil.isBlank(menuJson)||menuJson.contains("null")) {
                    topBar.rightContainer.setVisibility(View.GONE);
                }else{
                    // Parsed once per showRightMenu call; the click listener below reuses this
                    // entity every time the icon is tapped.
                    final TaiDengTopBarRightMenuEntity entity = JsonUtil.parseObject(menuJson, TaiDengTopBarRightMenuEntity.class);
                    topBar.setTopBarRightOneIcon(R.drawable.navi_more);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                    topBar.setTopBarRightOneClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //显示更多按钮的弹出框
                            LinearLayout layout = new LinearLayout(activity);
                            layout.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                            final ListView listView = new ListView(activity);
                            ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            listView.setLayoutParams(layoutParams);

                            // Inside convert, the parameter named entity is one MenuEntity and
                            // hides the outer parsed entity.
                            listView.setAdapter(new CommonAdapter<TaiDengTopBarRightMenuEntity.MenuEntity>(activity, entity.menus, R.layout.adapter_list_view_web_view_top_menu_taideng) {
                                @Override
                                public void convert(CommonViewHolder holder, TaiDengTopBarRightMenuEntity.MenuEntity entity) {
                                    holder.setText2(R.id.tvContent, entity.menuName);
                                }
                            });
                            // The list was created with WRAP_CONTENT; its width is then set from
                            // ViewUtil.measureMaxWidth so the popup fits the widest menu name.
                            ViewGroup.LayoutParams layoutParams1 = listView.getLayoutParams();
                            layoutParams1.width = ViewUtil.measureMaxWidth(listView);
                            listView.setLayoutParams(layoutParams1);

                            layout.addView(listView);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                layout.setBackground(ValueUtil.getDrawable(R.drawable.bg_popupwindow));
                            }
                            // The final true makes the popup focusable. Together with
                            // outside-touchable and a transparent background drawable, a tap
                            // outside it dismisses it.
                            final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            window.setOutsideTouchable(true);
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // Anchored under topBar.rightText, shifted 50 pixels left and 50 dp
                            // down.
                            window.showAsDropDown(topBar.rightText,  -50, DimenUtil.dpToPx(50));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The popup closes before any branch runs, so it is gone even
                                    // when the name matches neither entry.
                                    window.dismiss();
                                    // Only the two fixed menu names trigger actions. The first
                                    // loads the item's urlString into this WebView, but only if it
                                    // passes isWebUrl.
                                    if ("设备信息".equals(entity.menus.get(position).menuName)) {
                                        String menuUrl = entity.menus.get(position).urlString;
                                        if (isWebUrl(menuUrl)) {
                                            webView.loadUrl(menuUrl);
                                        }
                                    } else if ("分享设备".equals(entity.menus.get(position).menuName)) {
                                        SharedVariable.deviceId = entity.menus.get(position).did;
                                        SharedVariable.distributionSeconds = 1;
                                        activity.startActivity(new Intent(activity, DeviceShareActivity.class).putExtra("SHARE_DEVICE_QR_CODE_DID", SharedVariable.deviceId));
                                    } else {
                                        LogUtil.debug("HttpUtil", "menu url is \n " +entity.menus.get(position).toString());
                                    }

                                }
                            });


                        }
                    });


                }

            }
        });
    }

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    public void showDeviceInfo(final String url) {
        // Saved without a check; the URL is resolved against the host only when the info icon is
        // tapped in device_info_detail mode.
        detailUrl = url;
        LogUtil.error(detailUrl);
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageType = "device_info_detail";
                    topBar.resetColors();
                    topBar.resetDefaults();
                    topBar.setTopBarRightTwoIconMarginRight(0);
                    topBar.setTopBarRightTwoGone();
                    topBar.setTopBarRightOneWidth(24);
                    topBar.setTopBarRightOneIconMarginRight(16);
                    topBar.setTopBarRightOneIcon(R.mipmap.device_info_detail);
                    topBar.setTopBarTextColor(Color.BLACK);
                    topBar.setTopBarBackgroundColor(activity.getResources().getColor(R.color.white));
                    topBar.setTopBarTitle(title);
                    topBar.requestLayout();
                }
            });
        }
    }

    /**
     * 停止获取光照强度的采集
     */
    @JavascriptInterface
    public void stopCaptureBrightness() {
        LogUtil.debug("HttpUtil", "stopCaptureBrightness ");
        // Safe to call before any getBrightness call. The listener reference is kept, so a repeat
        // call unregisters the same object again.
        if (lightListener != null) {
            SensorUtil.TYPE_LIGHT.getInstance().unregister(lightListener);
        }
    }

    /**
     * web界面解绑
     */
    @JavascriptInterface
    public void unbindDevice(final String json) {
        LogUtil.debug("HttpUtil", "unbindDevice   \n"+json);
        // The id to unbind is the first JSON value, found by the split-on-quotes rule.
        String unbindId = json.split("\"")[3];


        // Sends the login user id, the device id, the user's uid and egFamilyId, the last two
        // turned into strings by concatenation.
        new HttpService(activity).unbindDevice(EJYApplication.getInstance().getLoginUserId(), unbindId, EJYApplication.getInstance().getLoginUser().getUid() + "", EJYApplication.getInstance().getLoginUser().egFamilyId + "",
                new HttpUtil.ResponseResultHandler<ResponseResult>() {
                    @Override
                    public void onResult(boolean success, ResponseResult obj) {
                        LogUtil.debug("HttpUtil", obj == null ? "obj == null" : obj.toString());
                        // The outcome depends on the result code alone and ignores the success
                        // flag. Code 1 shows a toast and closes the page; a null response or any
                        // other code shows a failure toast. A non-numeric code throws a
                        // NumberFormatException.
                        if (obj != null && Integer.parseInt(obj.getResultCode()) == 1) {
                            ToastUtil.showToast("解绑成功");
                            activity.finish();
                        } else {
                            ToastUtil.showToast("解绑失败");
                        }
                    }
                });

    }
}
