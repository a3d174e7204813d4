/*
 * Base activity that, during creation, records the concrete class name, caches the screen width
 * and height from DisplayUtil, and builds a loading dialog that cannot be cancelled. The layout,
 * text view and style for the dialog are looked up by name through MResource. Once super.onCreate
 * has run, subclasses can use these fields. The dialog is only built here and is never shown.
 */
package com.iot.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iot.common.util.DisplayUtil;
import com.iot.common.util.MResource;

public abstract class BaseActivity extends Activity {
	protected String className = "";
	
	public int screenWidth = 0;
	public int screenHeight = 0;

    // 加载显示
    protected Dialog loadingDialog;


    /**
	 * 创建窗口信息
	 * @param context
	 * @param msg
	 * @return
	 */
	private Dialog createLoadingDialog(Context context, String msg) {  
		LayoutInflater inflater = LayoutInflater.from(context);  

        LinearLayout v = (LinearLayout) inflater.inflate(MResource.getIdByName(getApplication(), "layout", "load_dialog_layout"), null);// 得到加载view  
        TextView tipTextView = (TextView)v.findViewById(MResource.getIdByName(getApplication(), "id", "dialogTxt"));// 提示文字 

        // onCreate passes an empty string, so the text is set to empty rather than left at the
        // layout's default.
        if(msg != null && tipTextView != null) {
        	// 显示提示文字
        	tipTextView.setText(msg);
        }

        // The dialog and its style are made only once. Later calls reuse it and only swap in the
        // newly inflated view, without setting that view's layout params or gravity again.
        if(loadingDialog == null) {
        	loadingDialog = new Dialog(context, MResource.getIdByName(getApplication(), "style", "CustomProgressDialog"));// 创建自定义样式的对话框  
			loadingDialog.setCancelable(false);// 不可以用“返回键”取消
			// -1 and -1 mean MATCH_PARENT for both width and height.
			v.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
			v.setGravity(Gravity.CENTER);
        }
        
        loadingDialog.setContentView(v);// 设置布局  

        return loadingDialog;
    }
	 
	 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		className = this.getClass().getName();
		
		screenWidth = DisplayUtil.getScreenWidth(this);
		screenHeight = DisplayUtil.getScreenHeight(this);

        // 创建对象
        loadingDialog = createLoadingDialog(this, "");
	}
	



}
