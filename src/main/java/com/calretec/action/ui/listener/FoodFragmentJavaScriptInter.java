/*
 * Bridge object for a page's script that also drives a top bar. The constructor binds the bar:
 * left steps back in the WebView history and right opens SearchActivity. Methods annotated
 * @JavascriptInterface become callable from page script once an instance is added to a WebView. Of
 * these, only pushToRecipesDetailVC with a URL and an id acts on the page: it loads that URL in
 * the same WebView.
 */
package com.calretec.action.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calretec.action.ui.activity.SearchActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;

public class FoodFragmentJavaScriptInter {

    private Activity activity = null;
    /**
     * Public and static, so it is shared by all instances and writable from anywhere.
     */
    public static String[] tabNames = {"我的收藏", "历史记录"};
    private TopBar topBar;//头部
    private WebView webView = null;

    public FoodFragmentJavaScriptInter(Activity activity, TopBar topBar, WebView webView) {
        this.topBar = topBar;
        this.activity = activity;
        this.webView = webView;
        // Runs in the constructor, so the bar's listener is replaced as soon as an instance is
        // made.
        bindTopBar();
    }


    //绑定点击事件
    private void bindTopBar() {
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                // With no history, or a null WebView, the left button does nothing.
                if (webView!=null && webView.canGoBack()) {
                    webView.goBack();
                }

            }

            @Override
            public void onRightClick() {
                activity.startActivity(new Intent(activity, SearchActivity.class));
            }
        });
    }

    @JavascriptInterface
    public void showSearchAndMore(){
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }
    @JavascriptInterface
    public void pushToDeviceDetailVC(String productName, String productKey){
        if (productName.equals("牛排机")&&productKey.equals("XBNPJ")){
        }else if (productName.equals("面包机")&&productKey.equals("XBMBJA")){

        }else if (productName.equals("面包机")&&productKey.equals("POOvcN")){

        }else if (productName.equals("电开关")&&productKey.equals("KR6v6n")){

        }else if (productName.equals("电水壶")&&productKey.equals("XBSHUA")){

        }else if (productName.equals("壁挂炉")&&productKey.equals("3YbwyU")){

        }else if (productName.equals("牛排机")&&productKey.equals("ogN1u7")){

        }else if (productName.equals("电烤箱")&&productKey.equals("BrJugz")){

        }
    }

    @JavascriptInterface
    public void showShareButton(final String menuId){
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
    @JavascriptInterface
    public void pushToLoginVC(String content){
    }

    @JavascriptInterface
    public void pushToRecipesDetailVC(final String url ,int socialID){
        LogUtil.debug("HttpUtil","url:"+url+",id:"+socialID);

        // Bridge calls arrive on a WebView background thread, so loadUrl is posted to the
        // WebView's own thread. The socialID is only logged.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
    @JavascriptInterface
    public void pushToRecipesDetailVC(String detailsAddress ,String groupNumber,String codeNumber){
        // Only logs its arguments.
        LogUtil.debug("HttpUtil","type:"+groupNumber+",menuID:"+codeNumber+",address:"+detailsAddress);


    }

}
