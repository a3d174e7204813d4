/*
 * Shows a drop-down popup anchored under a view, listing the entries in GROUP_TITLES with the
 * icons in GROUP_ICONS. showPopWindow first inflates and shows the popup, storing it in
 * popupWindow, and then fills its list. While the popup is up, the activity window is dimmed to
 * alpha 0.7; the dismiss listener restores it to 1.0. Tapping an entry closes the popup and opens
 * its screen if LoginResult reports a login, or the login screen otherwise.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.calretec.action.R;
import com.calretec.action.activity.CollectionActivity;
import com.calretec.action.activity.HistoryActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.adapter.GroupAdapter;

public class PopWindowUtil {
    /**
     * Parallel to GROUP_ICONS. The list position is the index, and the click handler acts only on
     * positions 0 and 1.
     */
    public static String[] GROUP_TITLES = new String[]{
            "我的收藏",
            "历史记录"
    };

    public static int[] GROUP_ICONS = new int[]{
    		R.mipmap.heart_white,
    		R.mipmap.clock_white
    };
    /**
     * Set by inflatePopWindow and read by the item click listener, so inflation must come before
     * setupListView.
     */
    PopupWindow popupWindow;


    private void setupListView(View popupLayout, final Activity activity) {
        // The inflated layout must contain R.id.group_list, or the adapter call below fails on
        // null.
        ListView listView = (ListView) popupLayout.findViewById(R.id.group_list);

        GroupAdapter adapter = new GroupAdapter(activity,
                GROUP_TITLES, GROUP_ICONS);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Dismissing first runs the dismiss listener, so the window alpha is back to 1.0
                // before the next screen opens.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (position == 0) {
                    if(LoginResult.getInstance(activity).isLoggedIn()) {
                        CollectionActivity.start(activity);
                    }else {
                        LogUtil.debug("HttpUtil","调试为什么会跳转到登录界面?");
                        LoginActivity.start(activity);
                    }
                }else if (position == 1) {
                    if(LoginResult.getInstance(activity).isLoggedIn()) {
                        HistoryActivity.start(activity);
                    }else {
                        LogUtil.debug("HttpUtil","调试为什么会跳转到登录界面?");
                        LoginActivity.start(activity);
                    }
                }
            }
        });
    }

    /**
     * The order matters: the list listener reads the popupWindow that inflatePopWindow creates.
     */
    public void showPopWindow(View v, int resource, Activity activity) {
        View popupLayout = inflatePopWindow(v, resource, activity);
        setupListView(popupLayout, activity);
    }

    /**
     * Besides inflating, this shows the popup under v and dims the window, so calling it alone
     * still displays an empty popup.
     */
    public View inflatePopWindow(View v, int resource, final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View popWindow = inflater.inflate(resource, null);
        popupWindow = new PopupWindow(popWindow);

        DisplayMetrics disMetrics = new DisplayMetrics();
        Window window = activity.getWindow();
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(disMetrics);

        // Wrap-content sizing makes the popup as large as the inflated layout's content.
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        //动画效果
        popupWindow.setAnimationStyle(R.style.AnimTools);
        //模式问题
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //设置背景变灰
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // 0.7 dims the whole activity window behind the popup; the dismiss listener sets it back
        // to 1.0.
        params.alpha = 0.7f;
        activity.getWindow().setAttributes(params);
        // Focusable plus outside-touchable, with the background drawable set below, lets a touch
        // outside the popup or the back key close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
        // Zero offsets place the popup directly below v's bottom-left corner.
        popupWindow.showAsDropDown(v, 0, 0);
        // The listener is attached after showing, which still works because dismissal only happens
        // later.
        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
				//设置背景变正常
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);
            }
        });
        // Returns the content view, not the PopupWindow, so setupListView can look up the list
        // inside it.
        return popWindow;
    }
}
