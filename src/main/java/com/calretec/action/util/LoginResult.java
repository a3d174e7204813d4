/*
 * Handles the steps around login: saving, reading and clearing stored credentials and the user,
 * checking login state, and announcing login through a sticky EventBus LoginEvent. autoLogin
 * either sends the push registration ID with its channel through HttpService and then posts the
 * event, or posts state 0 and finishes the activity at once. There are two kinds of instance.
 * getInstance returns a shared one holding only a context. The public constructor makes one with
 * the activity and login type that autoLogin and requestTopic rely on.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.QQUser;
import com.calretec.action.entity.SinaUser;
import com.calretec.action.entity.User;
import com.calretec.action.entity.WXUser;
import com.calretec.action.json.TopicResponseResult;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoginResult {

	private Activity activity;

	private Context context;

	private int loginType;

	private LoginResult(Context context) {
		this.context = context;
	}
	/**
	 * Created lazily by getInstance on its first call and kept afterwards; later calls ignore
	 * their context argument.
	 */
	public static LoginResult instance;
	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	public static LoginResult getInstance(Context context) {
		if (instance == null) {
			instance = new LoginResult(context);
		}
		return instance;
	}
	public LoginResult(Activity activity, int loginType) {
		this.activity = activity;
		this.loginType = loginType;
	}

	/**
	 * 判断是否安装微信
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWeChatInstalled(Context context) {
		boolean flag = false;
		// Scans every installed package for an exact name match and stops at the first hit.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				if (packages.get(i).packageName.equals("com.tencent.mm")) {
					flag = true;
					return flag;
				}
			}
		}
		return flag;
	}

	/**
	 * 判断是否安装QQ
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isQQInstalled(Context context) {
		boolean flag = false;
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String pn = packages.get(i).packageName;
				// Either of two package names counts, compared without regard to case.
				if (pn.equalsIgnoreCase("com.tencent.qqlite") || pn.equalsIgnoreCase("com.tencent.mobileqq")) {
					flag = true;
					return flag;
				}
			}
		}
		return flag;
	}

	public void autoLogin() {
		// 获取是否存在推送id
		if (!TextUtils.isEmpty(EJYApplication.getInstance().getRegistrationId())) {
			// On this path the event is posted only after the server replies, and the activity is
			// not finished.
			requestTopic(EJYApplication.getInstance().getLoginUserId(), EJYApplication.getInstance().getRegistrationId(), AppPreferences.getInstance().getString("topic"));
		} else {
			LogUtil.debug("不存在时，处理");
			// State 0 is posted regardless of loginType. With the shared instance, activity is
			// null, so nothing is finished.
			postLoginEventAndFinish(0, activity);
		}
	}

	public void postLoginEvent(int loginType) {
		// 发送登录事件
		Events.LoginEvent event = new Events.LoginEvent();
		event.setState(loginType);
		// The event is sticky, so a subscriber that registers later still receives the latest
		// login event.
		EventBus.getDefault().postSticky(event);
	}

	public void postLoginEventAndFinish(int loginType, Activity context) {
		// 发送登录事件
		Events.LoginEvent event = new Events.LoginEvent();
		event.setState(loginType);
		EventBus.getDefault().postSticky(event);
		LogUtil.debug("强制销毁activity");
		if (context != null) {
			context.finish();
		}
	}

	/**
	 * 保存登录信息
	 * 
	 * @param user
	 * @param account
	 * @param password
	 */
	public void saveLoginInfo(User user, String account, String password) {
		// A null user saves nothing and leaves the logged-in flag untouched.
		if (user != null) {
			AppPreferences.getInstance().saveObject(user);
			EJYApplication.getInstance().setUser(user);
			// 保存登录密码，用于自动登录
			AppPreferences.getInstance().putString2("accountStr", account);
			AppPreferences.getInstance().putString2("passwordStr", password);
			EJYApplication.getInstance().setLoggedIn(true);
		}
	}

	public void requestTopic(final String userId, final String registrationID, String channelId) {
		HttpService.getInstance(activity).loginChannel(userId, registrationID, channelId, new HttpUtil.ResponseResultHandler<TopicResponseResult>() {
			@Override
			public void onResult(boolean success, TopicResponseResult jsonResult) {
				// Both branches post the same event; the reply only changes what is logged.
				if (jsonResult == null) {
					postLoginEvent(loginType);
				} else {
					LogUtil.debug("--------------->获取chennelId成功");
					postLoginEvent(loginType);
				}
			}
		});
	}

	/**
	 * 获取登录帐号
	 * 
	 * @return
	 */
	public String getAccount() {
		return AppPreferences.getInstance().getString("accountStr");
	}

	/**
	 * 获取登录密码进行自动登录
	 * 
	 * @return
	 */
	public String getPassword() {
		return AppPreferences.getInstance().getString("passwordStr");
	}

	/**
	 * 获取主题id
	 * 
	 * @return
	 */
	public String getTopic() {
		return AppPreferences.getInstance().getString("topic");
	}

	/**
	 * 清除所有登录信息
	 */
	public void clearLoginInfo() {
		AppPreferences.getInstance().remove2("user");
		AppPreferences.getInstance().remove2("accountStr");
		AppPreferences.getInstance().remove2("passwordStr");
		// Clears both the keyed entries and the objects stored by class, including each
		// third-party user type. It then resets the in-memory user and flags, so isLoggedIn turns
		// false.
		AppPreferences.getInstance().removeClass(User.class);
		AppPreferences.getInstance().removeClass(QQUser.class);
		AppPreferences.getInstance().removeClass(WXUser.class);
		AppPreferences.getInstance().removeClass(SinaUser.class);
		EJYApplication.getInstance().setUser((User) null);
		EJYApplication.getInstance().loggedIn = false;
		EJYApplication.getInstance().initialized = false;
	}

	/**
	 * 判断登录状态
	 * 
	 * @return
	 */
	public boolean isLoggedIn() {
		// 缓存中已有登录信息，直接获取
		return EJYApplication.getInstance().isLoggedIn() && !TextUtils.isEmpty(EJYApplication.getInstance().getLoginUser().getToken());
	}

}
