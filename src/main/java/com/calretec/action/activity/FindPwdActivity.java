/*
 * Resets an account password by phone: the user requests an SMS code through obtainCode, then
 * submits phone, new password twice and code through find, whose reply is handled in onResponse.
 * The code button's countdown keeps its remaining seconds in EJYApplication, so a countdown left
 * running is resumed by refreshObtainButton, with a background thread posting each second to
 * countdownHandler. While the activity is started, an SMS content observer holds the code field.
 * httpService is created in onFirstResume, so both network actions need the first resume to have
 * run.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SmsContent;
import com.calretec.action.json.CheckResponseResult;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.CheckInputUtils;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.CustomSwitchView;
import com.calretec.action.widget.TopBar;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener{

	private EditText accountInput, passwordInput, confirmPasswordInput, codeInput;
	private CustomSwitchView slideSwitch;
	private TextView obtainCodeView;
	private CheckBox agreeCheckBox;
	private Button okButton;
	private HttpService httpService;
	private boolean slideCompleted = false;
	private boolean loadFailed = false;
	private boolean finished = false;
	private String captchaId = null;
	private int checkData;
	private String account;
	private String password;
	/**
	 * Counts null replies in checkCodeHandler; from the fourth one on, an extra retry-later toast
	 * is also shown.
	 */
	private int failCount = 0;
	private SmsContent smsContent;
	/**
	 * Set in onDestroy and read by the countdown thread on each pass, which then jumps to zero and
	 * ends.
	 */
	private boolean countdownStopped = false;

	/**
	 * Runs on the main thread with the remaining seconds in msg.what. At 0 the shared count
	 * returns to 60, which refreshObtainButton reads as idle, and the button becomes clickable
	 * with its label restored.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			obtainCodeView.setText("重新获取(" + msg.what + ")");
			if (msg.what == 0) {
				EJYApplication.getInstance().setCountdownSeconds(60);
				obtainCodeView.setClickable(true);
				obtainCodeView.setBackgroundColor(0xFF43A9FB);
				obtainCodeView.setText(R.string.get_code_again);
			}
		}
	};

	@Override
	protected void initViews() {
		((TopBar)ViewUtil.findView(this, R.id.topBar)).setTopBarTitle(R.string.find_password_title);

		accountInput = (EditText) ViewUtil.findView(this, R.id.find_et_account);

		passwordInput = (EditText) ViewUtil.findView(this, R.id.find_et_password01);

		confirmPasswordInput = (EditText) ViewUtil.findView(this, R.id.find_et_password02);

		slideSwitch = (CustomSwitchView) ViewUtil.findView(this, R.id.find_input_slide);

		codeInput = (EditText)ViewUtil.findView(this, R.id.find_input_code);

		obtainCodeView = (TextView)ViewUtil.findView(this, R.id.find_btn_obtain);

		agreeCheckBox = (CheckBox) ViewUtil.findView(this, R.id.isAgree);

		okButton = (Button) ViewUtil.findView(this, R.id.find_btn_ok);

		// setInputType also updates the key listener, while setRawInputType changes only the
		// content type and leaves other state, such as a password transformation, as it is.
		accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		slideSwitch.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		passwordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		confirmPasswordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		if(EJYApplication.debugMode) {
			accountInput.setText("13000000000");
			passwordInput.setText("12345678");
			confirmPasswordInput.setText("12345678");
		}
	}

	@Override
	protected void onFirstResume() {
		httpService = new HttpService(this);

		initExtra();
		refreshObtainButton();

		slideSwitch.setOnScrollCompletedListener(new CustomSwitchView.ScrollCompletedListener()
		{
			@Override
			public void onScrollCompleted()
			{//回调
				slideCompleted  = true;
			}
		});
	}

	private void initExtra() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_find_pwd;
	}

	/**
	 * A checkInput result of 0 means the input passed, so the first password copy is sent and kept
	 * with the account for onResponse. Some failing codes also clear a field, e.g. 6 empties the
	 * phone and 8 and 9 the code; codes not listed, such as 7, show nothing.
	 */
	public void find(View view) {

		account = accountInput.getText().toString();
		String pwd01 = passwordInput.getText().toString();
		String pwd02 = confirmPasswordInput.getText().toString();
		String smsCode = codeInput.getText().toString().trim();

		switch (CheckInputUtils.checkInput(account, pwd01, smsCode, pwd02, agreeCheckBox)){
			case 0:
				showDefaultProgress();
				password=pwd01;
				httpService.resetPassword(account, password, smsCode, responseHandler);
				break;
			case 1:
				ToastUtil.showToast("手机号码不能为空");
				break;
			case 2:
				ToastUtil.showToast("密码不能为空");	
				break;
			case 3:
				ToastUtil.showToast("请再次输入密码");
				break;
			case 4:
				ToastUtil.showToast("密码不能为空");
				confirmPasswordInput.setText("");
				break;
			case 5:
				ToastUtil.showToast("密码需要设置为8-16位字母加数字的组合密码");
				break;
			case 6:
				ToastUtil.showToast("手机号码格式错误");
				accountInput.setText("");
				break;
			case 8: 
				ToastUtil.showToast("验证码不能为空");
				codeInput.setText("");
				break;
			case 9:
				ToastUtil.showToast("验证码格式错误");
				codeInput.setText("");
				break;
			case 10:
				ToastUtil.showToast("请同意乐享服务协议");
				break;
		}
	}

	/**
	 * Result codes are strings parsed with Integer.parseInt, so a non-numeric code throws. 1
	 * removes the stored password preference and finishes; 20008 also clears the code field;
	 * unlisted codes show the server's remarks. A null result only dismisses the progress dialog.
	 */
	@Override
	public void onResponse(boolean success, ResponseResult result) {
		super.onResponse(success, result);
		dismissProgress();
		if(result != null) {
			if(Integer.parseInt(result.getResultCode()) == 20001) {
				ToastUtil.showToast("用户已经存在");
			} else if (Integer.parseInt(result.getResultCode()) == 1) {
				//1:成功
				AppPreferences.getInstance().remove2("password");
				Intent intent=new Intent();
				intent.putExtra("accountStr", account);
				intent.putExtra("passwordStr", password);
				finish();
			} else if (Integer.parseInt(result.getResultCode()) == 20008) {
				LogUtil.debug("json", result.toString());
				ToastUtil.showToast("短信验证码错误");
				codeInput.setText("");
			} else {
				LogUtil.debug("json", result.toString());
				ToastUtil.showToast(result.getRemarks());
			}
		}
	}

	/**
	 * 60 in the shared counter means no countdown is running; any other value resumes one, e.g. 42
	 * shows the count 42 and starts a thread counting on from 42.
	 */
	public void refreshObtainButton() {
		if(EJYApplication.getInstance().getCountdownSeconds() == 60) {
			obtainCodeView.setText(R.string.get_code);
			obtainCodeView.setClickable(true);
			obtainCodeView.setBackgroundColor(0xFF43A9FB);
		} else {
			obtainCodeView.setText("重新获取(" + EJYApplication.getInstance().getCountdownSeconds() + ")");
			runCountdownThread();
		}
	}

	/**
	 * Each second is stored back into EJYApplication before it is posted, so the shared value
	 * tracks the label. From 60 it posts 61 messages over about 61 seconds. When stopped, 0 is
	 * posted, which the handler treats as finished, and the decrement ends the loop.
	 */
	public void runCountdownThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i = EJYApplication.getInstance().getCountdownSeconds(); i >= 0; i --) {
					EJYApplication.getInstance().setCountdownSeconds(i);
					if(countdownStopped) {
						i = 0;
					}
					countdownHandler.sendEmptyMessage(i);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Unlike refreshObtainButton, always restarts from a full 60 and disables and greys the button
	 * first.
	 */
	public void startObtainCountdown() {
		obtainCodeView.setText(R.string.get_code_again_60);
		obtainCodeView.setClickable(false);
		obtainCodeView.setBackgroundColor(0xFFAAAAAA);
		EJYApplication.getInstance().setCountdownSeconds(60);
		runCountdownThread();
	}

	/**
	 * Only a phone check of 0 sends the request; 1 and 6 show toasts, other codes nothing. The
	 * topic comes from preferences, or from AppUtil.getOrCreateTopic when none is stored.
	 */
	public void obtainCode(View view) {
		String phone = accountInput.getText().toString();
		int checkPhoneCode = CheckInputUtils.checkPhone(phone);
		if(checkPhoneCode == 0) {
			showDefaultProgress();

			String my_topic = AppPreferences.getInstance().getString("topic");
			if (TextUtils.isEmpty(my_topic)) {
				my_topic = AppUtil.getOrCreateTopic();
			}
			httpService.checkResetPasswordCode(phone, captchaId, my_topic, new HttpUtil.ResponseResultHandler<ResponseResult>() {
				// Reply 1 starts the countdown, 20001 does not, and any other code shows the
				// remarks and still starts it.
				@Override
				public void onResult(boolean success, ResponseResult data) {
					dismissProgress();
					if (data != null) {
						if (1 == Integer.parseInt(data.getResultCode())) {
							ToastUtil.showToast(R.string.send_message_sucess);
							startObtainCountdown();
						} else if (20001 == Integer.parseInt(data.getResultCode())) {
							ToastUtil.showToast(R.string.account_is_exist);
						} else {
							ToastUtil.showToast(data.getRemarks());
							if(data.getRemarks().equals("图片校验码错误")) {
							}
							startObtainCountdown();
						}
					}
				}
			});
		} else if(checkPhoneCode == 1) {
			ToastUtil.showToast(R.string.please_input_phone);
		} else if(checkPhoneCode == 6) {
			ToastUtil.showToast(R.string.please_check_phone_format);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.isAgree:
				LogUtil.debug(agreeCheckBox.isChecked() + "");
				//协议框
				break;
			case R.id.find_btn_ok:find(v);break;
		}
	}

	/**
	 * CheckResponseResult's code is an int, compared directly. On 1 the value goes to checkData
	 * and the slide switch, and invalidate redraws the switch with it.
	 */
	HttpUtil.ResponseResultHandler<CheckResponseResult> checkCodeHandler = new HttpUtil.ResponseResultHandler<CheckResponseResult>() {
		@Override
		public void onResult(boolean success, CheckResponseResult data) {
			if(data==null){
				ToastUtil.showToast("获取校验码失败!");
				failCount++;
				if(failCount>3){
					ToastUtil.showToast("请稍后再试！！!");
				}
			}else if(data.getResultCode()==1){
				checkData = data.getData();
				slideSwitch.checkData = data.getData();
				LogUtil.debug("checkData---------->"+checkData);
				slideSwitch.invalidate();
			}
		}
	};

	/**
	 * Each setter ignores the value passed in and applies a fixed 5000 ms.
	 */
	HttpUtil.TimeOut timeOutHandler = new HttpUtil.TimeOut() {
		@Override
		public void setSocketTimeout(HttpParams httpParams, int socketTimeout) {
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
		}

		@Override
		public void setPoolTimeout(HttpParams httpParams, int poolTimeout) {
			ConnManagerParams.setTimeout(httpParams, 5000L);
		}

		@Override
		public void setConnectTimeout(HttpParams httpParams, int connectTimeout) {
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EJYApplication myApplication = (EJYApplication) getApplication();
		myApplication.activities.add(this);
	}

	/**
	 * Unregisters the observer from onStart and sets countdownStopped so a running countdown ends
	 * on its next pass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			getContentResolver().unregisterContentObserver(smsContent);
			LogUtil.debug("解除短信监听变化成功");
			countdownStopped = true;
			EJYApplication myApplication= (EJYApplication) getApplication();
			myApplication.activities.remove(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// A new observer on the SMS URI, including descendant URIs, replaces the previous one on
			// every onStart, with codeInput handed to SmsContent. If registration throws, system
			// settings open and the user is told SMS permission is needed.
			if (smsContent != null) {
				getContentResolver().unregisterContentObserver(smsContent);
			}
			smsContent = new SmsContent(this, new Handler(), codeInput);
			Uri uri = Uri.parse("content://sms/");
			getContentResolver().registerContentObserver(uri, true, smsContent);
			LogUtil.debug("注册短信监听变化成功");
		}catch (Exception e){
			startActivity(new Intent(Settings.ACTION_SETTINGS));
			ToastUtil.showToast("该应用需要读取短信的权限");
		}
	}
}
