/*
 * Application base whose preferences field is left unset here; EJYApplication assigns it in
 * onCreate.
 */
package com.calretec.action.application;

import android.app.Application;
import android.content.SharedPreferences;

public class BaseApplication extends Application {

	public SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
