/*
 * Connects a cloud-recipe WebView page to native code. JavaScript can open a recipe detail, and it
 * can switch the top bar's right side to a search or share icon on the UI thread. Opening a detail
 * loads a URL built from the host, the page path, the logged-in user id and the recipe id, or
 * starts login if no user is logged in. Native code calls showPopup to drop a two-entry menu under
 * an anchor view. inflatePopup dims the activity window while the menu is shown and restores it on
 * dismiss. initGroupList then wires the entries, and it relies on popupWindow already created by
 * inflatePopup.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.activity.CollectionActivity;
import com.calretec.action.activity.HistoryActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.adapter.GroupAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.widget.TopBarWeb;

public class WebCloudFoodJavaScriptInter {
    private Activity activity = null;//上下文
    /**
     * titles and icons are parallel arrays given to GroupAdapter. Index 0 is the collection entry
     * and index 1 the history entry, and onItemClick matches them by position.
     */
    public static String[] titles = new String[]{"我的收藏", "历史记录"};
    public static int[] icons = new int[]{R.mipmap.heart_white, R.mipmap.clock_white};
    private View rootView = null;
    private WebView webView = null;
    private String url = "";
    private TopBarWeb topBar;
    /**
     * Replaced on each inflatePopup call. The item click listener reads this field, so it always
     * acts on the most recently created popup.
     */
    private android.widget.PopupWindow popupWindow;

    public WebCloudFoodJavaScriptInter(Activity activity, TopBarWeb tb, WebView webView) {
        this.activity = activity;
        topBar = tb;
        this.webView = webView;
        init();
    }

    private void init() {

    }

    private void initGroupList(View rootView) {

        ListView group_list = (ListView) rootView.findViewById(R.id.group_list);

        group_list.setAdapter(new GroupAdapter(activity, titles, icons));

        group_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing the popup before navigating also fires the dismiss listener, which
                // restores the window alpha to 1.0.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (position == 0) {
                    // Position 0 opens the collection only for a logged-in user, otherwise the tap
                    // just closes the menu. Position 1 (history) has no login check.
                    if (LoginResult.getInstance(activity).isLoggedIn()) {
                        ToastUtil.showToast("我的收藏");
                        CollectionActivity.start(activity);
                    }
                } else if (position == 1) {
                    HistoryActivity.start(activity);
                    ToastUtil.showToast("历史记录");
                }
            }
        });
    }

    /**
     * 显示通过云菜谱右边添加
     *
     * @param rightOneIcon1 右边点击弹出popWindow的按钮
     * @param logoButton    添加的布局,例如图标和文字
     */
    public void showPopup(View rightOneIcon1, int logoButton) {
        //1.加载PopupWindow布局
        View rootView = inflatePopup(rightOneIcon1, logoButton);
        //2.初始化listview和弹窗的标题
        initGroupList(rootView);
    }

    /**
     * 初始化popupWindow
     *
     * @param rightOneIcon1 右边弹出popWindow的按钮
     * @param logoButton    添加的布局,例如图标和文字
     * @return pop的布局
     */
    public View inflatePopup(View rightOneIcon1, int logoButton) {
        // Inflated with a null parent, so the layout root's own size params are not applied. The
        // popup size is set to WRAP_CONTENT below instead.
        View rootView = activity.getLayoutInflater().inflate(logoButton, null);
        popupWindow = new PopupWindow(rootView);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.AnimTools);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Lowering the whole activity window's alpha to 0.7 dims everything behind the popup. The
        // dismiss listener later sets it back to 1.0.
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        //ShowDropDown() or ShowAtLocation() has dark background, affected by the current value of alpha
        params.alpha = 0.7f;//0~1.0 0代表完全透明，1代表完全不透明，可以理解成透明度的百分比
        activity.getWindow().setAttributes(params);
        popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
        popupWindow.setOutsideTouchable(true); // 设置PopupWindow可触摸
        // A background drawable, together with outside-touchable and focusable, lets a touch
        // outside the popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
        //参数1 一个锚，即依靠的view；参数2x方向偏移的距离，参数3y方向偏移的距离
        popupWindow.showAsDropDown(rightOneIcon1, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);
            }
        });
        return rootView;
    }

    @JavascriptInterface
    public void pushToRecipesDetailVC(String url, String id) {
        LogUtil.debug("WebCloudFoodJavaScriptInter", "url:" + url + ",id:" + id);
        // Login is checked first. Without a logged-in user no URL is built and the login screen
        // starts instead.
        if (LoginResult.getInstance(activity).isLoggedIn()) {
            // For example, url "detail.html" and id "42" give the host base followed by
            // detail.html?token=<user id>&cloud_menu_id=42. Both values are appended exactly as
            // given.
            final String loadurl = Switcher.host("https://apis.example/webapp/") + url + "?token=" + EJYApplication.getInstance().getLoginUserId()
                    + "&cloud_menu_id=" + id;
            // loadUrl has to run on the WebView's own thread, and this bridge method is called
            // from a background thread, so the load is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(loadurl);
                }
            });
        } else {
            LogUtil.debug("HttpUtil", "调试为什么会跳转到登录界面?");
            LoginActivity.start(activity);
        }
    }

    /*show top bar's right icon*/
    @JavascriptInterface
    public void showSearchAndMore() {
        //switch on the UI Thread to change the views
        if (!(activity == null || activity.isFinishing())) {
            // Skipped when the activity is null or finishing, so the views of a closing screen are
            // never touched.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.drawable.navi_search);
                    topBar.setTopBarRightOneWidth(48);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                }
            });
        }
    }

    @JavascriptInterface
    public void showShareButton() {
        //switch on the UI Thread to change the views
        if (!(activity == null || activity.isFinishing())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the detail page's share button, this icon stays clickable by default
                    // and no share content is passed in.
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.mipmap.share);
                    topBar.setTopBarRightTwoGone();
                    topBar.setTopBarRightOneWidth(48);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                    topBar.setTopBarRightTwoIconMarginRight(0);
                }
            });
        }
    }
}
