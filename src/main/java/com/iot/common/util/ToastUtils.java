/*
 * Shows short toasts through one shared Toast that is created on first use from the application
 * context, then only given new text and shown again.
 */
package com.iot.common.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	private static Toast toast = null;
	
	
	public static void show(Context context, String text)
	{
		if (toast==null)
			toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		
		toast.setText(text);
		toast.show();
	}
	
}
