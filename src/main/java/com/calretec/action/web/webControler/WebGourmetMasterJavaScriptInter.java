/*
 * Drives the top bar of the gourmet web section. The back button uses a title list shared with the
 * caller and the WebView history, and a dropdown popup lists two entries. The right-one tap calls
 * `showPopup`, which first creates and shows the window and then fills its list. That order
 * matters because the item handler dismisses the `popupWindow` field, which `createPopupView`
 * sets. Two page-callable methods adjust the right side of the bar on the UI thread.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calretec.action.R;
import com.calretec.action.activity.CollectionActivity;
import com.calretec.action.adapter.GroupAdapter;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.LoginResult;
import com.calretec.action.widget.TopBarWeb;

import java.util.List;

/**
 * 美食大师里面的交互
 */
public class WebGourmetMasterJavaScriptInter {
    private Activity activity = null;
    private View rootView = null;
    private WebView webView = null;
    private TopBarWeb topBar;
    /**
     * Replaced by the caller's list in the constructor, so pushes done by the caller and pops done
     * here act on the same list; the last element is the title on show.
     */
    private List<String> titleStack = JListKit.newList();
    private PopupWindow popupWindow;
    /**
     * Parallel to `groupIcons`: the entry at index i pairs with icon i, and the click handler maps
     * position 0 and position 1 to these two entries.
     */
    public static String[] groupTitles = {
            "我的DIY",
            "我的收藏",
    };
    public static int[] groupIcons = {
            R.mipmap.heart_white,
            R.mipmap.clock_white,
    };

    public WebGourmetMasterJavaScriptInter(Activity activity, TopBarWeb topBar, WebView webView, List<String> list) {
        this.activity = activity;
        this.topBar = topBar;
        this.webView = webView;
        this.titleStack = list;
        this.initTopBarListener();
    }

    private void initTopBarListener() {
        this.topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                // Goes back in the WebView before checking the stack. For example, ["A","B"] drops
                // "B" and shows "A", while a stack of size 1 or 0 closes the activity instead.
                WebGourmetMasterJavaScriptInter.this.webView.goBack();
                if (WebGourmetMasterJavaScriptInter.this.titleStack.size() > 1) {
                    WebGourmetMasterJavaScriptInter.this.titleStack.remove(WebGourmetMasterJavaScriptInter.this.titleStack.size() - 1);
                    WebGourmetMasterJavaScriptInter.this.topBar.setTopBarTitle(WebGourmetMasterJavaScriptInter.this.titleStack.get(WebGourmetMasterJavaScriptInter.this.titleStack.size() - 1));
                } else {
                    WebGourmetMasterJavaScriptInter.this.activity.finish();
                }
            }

            @Override
            public void onRightOneClicked() {
                WebGourmetMasterJavaScriptInter.this.showPopup(WebGourmetMasterJavaScriptInter.this.topBar.findViewById(R.id.iv_top_bar_right_one), R.layout.popup_window_listview);
            }

            @Override
            public void onRightTwoClicked(View view) {
            }

            @Override
            public void onRightClicked() {

            }
        });

    }

    /**
     * 设置listView
     */
    private void initGroupList(View view) {
        ListView listView = (ListView) view.findViewById(R.id.group_list);
        // 创建一个Adapter
        GroupAdapter adapter = new GroupAdapter(activity, groupTitles, groupIcons);
        listView.setAdapter(adapter);
        // 添加事件监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the popup before acting on the choice; `popupWindow` is the window made
                // by the latest `createPopupView` call.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();// 关闭
                }
                if (position == 0) {
                    // Position 0 only checks the login state; position 1 opens the collection
                    // screen with no login check.
                    if (LoginResult.getInstance(activity).isLoggedIn()) {
                        //我的DIY
                    }
                } else if (position == 1) {
                    //我的收藏
                    CollectionActivity.start(activity);
                }
            }
        });
    }

    public void showPopup(View v, int layoutId) {
        // Must run before `initGroupList`, which looks up the list inside the inflated content and
        // relies on `popupWindow` already being set.
        View pos = createPopupView(v, layoutId);// 得到显示listView的Popup
        initGroupList(pos);// 初始化pos
    }

    public View createPopupView(View v, int layoutId) {
        // 一个自定义的布局，作为显示的内容
        View contentView = activity.getLayoutInflater().inflate(layoutId, null);
        popupWindow = new PopupWindow(contentView);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置动画
        popupWindow.setAnimationStyle(R.style.AnimTools);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 弹出时背景变暗
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Dims the whole activity window to 70% while the popup is open; the dismiss listener
        // restores it to 1.
        lp.alpha = 0.7f;
        activity.getWindow().setAttributes(lp);

        //可以获得焦点，但在此不处理事件时，其他组件的事件将无法触发，包括按键事件、点击事件等
        popupWindow.setFocusable(true);
        //此设置在点击区域外包括取消区域，使PopupWindow消失
        popupWindow.setOutsideTouchable(true);

        // A non-null background is set together with focusable and outside-touchable, so that a
        // tap outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
        popupWindow.showAsDropDown(v, 0, 0);
        // popupWindow消失监听方法
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().setAttributes(lp);
            }
        });
        return contentView;
    }

    @JavascriptInterface
    public void showDIYMoreButton() {
        // Posted to the UI thread because bridge calls arrive on another thread; it hides the
        // right text and shows the right-one icon centered at width 48.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebGourmetMasterJavaScriptInter.this.topBar.setTopBarRightTextGone();
                    WebGourmetMasterJavaScriptInter.this.topBar.setTopBarRightOneWidth(48);
                    WebGourmetMasterJavaScriptInter.this.topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                    WebGourmetMasterJavaScriptInter.this.topBar.requestLayout();
                }
            });
        }
    }


    @JavascriptInterface
    public void showTitle() {
        // Hides the right side of the bar, again on the UI thread and only while the activity is
        // not finishing.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebGourmetMasterJavaScriptInter.this.topBar.setTopBarRightGone();
                }
            });
        }
    }


}
