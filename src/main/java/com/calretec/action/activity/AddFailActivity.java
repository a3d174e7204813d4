/*
 * Shows the screen after a failed device add. The back icon only finishes this activity, while the
 * retry button opens AddDevicedingActivity on top of it. The hardware back key finishes this
 * screen and reopens AddDevicePwdActivity through a prepared clear-top intent. onCreate and
 * onDestroy add this instance to the application's shared activity list and remove it again.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;

public class AddFailActivity extends BaseActivity {
	private TextView feedbackProblemsView;
	/**
	 * Built once in initViews and used only by the back key. FLAG_ACTIVITY_CLEAR_TOP means that if
	 * AddDevicePwdActivity is already in the task, the activities above it are closed instead of a
	 * second copy being stacked.
	 */
	private Intent pwdIntent;
	private Button beingAgainButton;
	private ImageView backImageView;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;
				case R.id.being_again: {
					// Started without finishing this screen, so it stays beneath the new add flow.
					Intent intent = new Intent(AddFailActivity.this, AddDevicedingActivity.class);
					startActivity(intent);
					break;
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.add_fail;
	}

	@Override
	protected void initViews() {
		pwdIntent = new Intent();
		pwdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pwdIntent.setClass(this, AddDevicePwdActivity.class);
		feedbackProblemsView = (TextView) findViewById(R.id.feeback_problems);
		beingAgainButton = (Button) findViewById(R.id.being_again);
		backImageView = (ImageView) findViewById(R.id.btn_back);
		backImageView.setOnClickListener(clickListener);
		feedbackProblemsView.setOnClickListener(clickListener);
		beingAgainButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onFirstResume() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EJYApplication) getApplication()).activities.remove(this);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			startActivity(pwdIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
