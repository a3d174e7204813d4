/*
 * Shows and edits the logged-in user's profile, and can replace the avatar. onResume fills each
 * row from the application's login user, and row clicks open dialogs that write straight into the
 * row TextViews. Save sends the row texts through HttpService.perfectInfo; when the result code is
 * 1, the values are copied into the user and submitUserInfo either finishes or first uploads the
 * new avatar. The avatar goes gallery (0x1000) or camera (0x2000), then crop (0x4000), and the
 * cropped bitmap is stored as temp_head_image.png under storageDir. Capture, crop result and
 * upload all share that one file path.
 */
package com.calretec.action.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.UploadAvatarSuccessResponse;
import com.calretec.action.entity.User;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.ImageLoaderManager;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.UploadUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.CircleImageView;
import com.calretec.action.widget.DateSelectWidget.DatePickerView;
import com.calretec.action.widget.TopBar;

import java.io.File;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once when the activity is built, then replaced in every onResume so changes made on
	 * other screens show up.
	 */
	private User user = EJYApplication.getInstance().getLoginUser();

	private TextView userNameText;
	private CircleImageView avatarImage;
	private TextView genderText, birthdayText, nickNameText, contactText, statureText, weightText;

	/**
	 * Ends with a separator, so the plain concatenation in onActivityResult gives the same path as
	 * new File(storageDir, name).
	 */
	public static final String storageDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).getAbsolutePath()
			+ File.separator;

	/**
	 * Set to true only after a cropped bitmap has been written, and not reset anywhere in this
	 * class; submitUserInfo reads it to decide whether to upload.
	 */
	private boolean avatarChanged = false; // 标识头像是否更改
	/**
	 * Index order matches the sex codes: 0 unset, 1 male, 2 female. The save path maps the chosen
	 * label back to the same numbers.
	 */
	private final String[] genderOptions = {"未设置", "男", "女"};
	private Context activityContext;
    /**
     * Created lazily when a crop result arrives.
     */
    File tempHeadFile;

	/**
	 * Finds the row layout, sets its left label and registers this activity as its click listener,
	 * so onClick can switch on the row id. Returns the right-hand TextView, which holds the value
	 * that is later read on save.
	 */
	private TextView createItemRow(int resourceId, int labelResourceId) {
		RelativeLayout rlUserName = (RelativeLayout) ViewUtil.findView(this, resourceId);
		TextView labelText = (TextView) ViewUtil.findView(rlUserName, R.id.tvLeft);
		labelText.setText(labelResourceId);
		rlUserName.setOnClickListener(this);
		TextView valueText = (TextView) ViewUtil.findView(rlUserName, R.id.tvRight);
		return valueText;
	}

	public static void start(Context context) {
		Intent starter = new Intent(context, UserInfoActivity.class);
		context.startActivity(starter);
	}

	/**
	 * Asks the system crop screen for a 1:1 crop scaled to 150x150. With return-data set, the
	 * result comes back as a bitmap in the "data" extra under request 0x4000. Read permission is
	 * granted because camera images arrive as FileProvider URIs.
	 */
	private void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // 宽高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150); // 输出图片的宽高
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 0x4000);
	}

	/**
	 * Handles the reply to perfectInfo. A null reply, or any code other than 1, dismisses the
	 * progress and shows failure. On success the progress stays up, because submitUserInfo
	 * dismisses it after the optional upload.
	 */
	HttpUtil.ResponseResultHandler<ResponseResult> saveResultHandler = new HttpUtil.ResponseResultHandler<ResponseResult>() {

		@Override
		public void onResult(boolean succeed, ResponseResult responseResult) {
			if (responseResult==null) {
				dismissProgress();
				ToastUtil.showToast("保存失败,请重试!");
				return;
			}
			switch (Integer.parseInt(responseResult.getResultCode())) {
				case 0x01:
					user.setName(userNameText.getText().toString().trim());//设置用户userName
					// "男" gives 1, "女" gives 2, and any other text, including "未设置", gives 0.
					user.sex = "男".equals(genderText.getText().toString().trim())?1: "女".equals(genderText.getText().toString().trim())?2:0;
					user.setBirthday(birthdayText.getText().toString().trim());
					user.nickname = nickNameText.getText().toString().trim();
					user.height = statureText.getText().toString().trim();
					user.weight = weightText.getText().toString().trim();
					// A bound account keeps its real phone, because contactText then shows "已绑定"
					// plus a masked number rather than a usable contact.
					user.contact = user.isBinding ? user.phone : contactText.getText().toString().trim();
					submitUserInfo();
					break;
				default:
					dismissProgress();
					LogUtil.debug("HttpUtil", responseResult.getRemarks());
					ToastUtil.showToast("保存失败,请重试!");
					break;
			}
		}
	};

	/**
	 * Without a login user id it only sends the user to login. Otherwise it reads every row and
	 * posts the values, and saveResultHandler continues the flow.
	 */
	private void saveUserInfo() {
		String userId = EJYApplication.getInstance().getLoginUserId();
		if (TextUtils.isEmpty(userId)) {
			ToastUtil.showToast("您还未登录或者会话已过期,请重新登录");
			LoginActivity.start(this);
		} else {
			showProgress("正在保存用户数据");
			String userName = userNameText.getText().toString().trim();
			String gender = "男".equals(genderText.getText().toString().trim()) ?
					"1" : "女".equals(genderText.getText().toString().trim()) ? "2" : "0";
			String birthday = birthdayText.getText().toString().trim(); // 出生日期
			String nickName = nickNameText.getText().toString().trim(); // 昵称
			// Same reason as in the handler: when bound, the row text is a display string, so the
			// stored phone is sent instead.
			String contact = user.isBinding ? user.phone : contactText.getText().toString().trim(); // 联系方式
			String weight = weightText.getText().toString().trim(); // 体重
			String stature = statureText.getText().toString().trim(); // 身高
			HttpService.getInstance(this).perfectInfo(userId, userName, gender,
					birthday, nickName, contact, weight, stature,
					saveResultHandler);
		}
	}

    /**
     * 用户数据更新
     * 
     */
    private void submitUserInfo() {
        // 没有更换头像
        if (!avatarChanged) {
            dismissProgress();
            LogUtil.debug("HttpUtil", "头像没有改变,不上传");
            ToastUtil.showToast("保存用户数据成功");
            finish();
        } else {
            // 头像更改后
        	File tempHeadFile=new File(storageDir, "temp_head_image.png");
            // The listener's UI work is posted with runOnUiThread, so toasts and finish run on the
            // main thread whichever thread calls it.
            HttpService.getInstance(this).uploadAvatar(tempHeadFile,
                    new UploadUtil.OnUploadProcessListener() {

						@Override
						public void onProgress(int progressRate) {

						}

						@Override
						public void onResult(final int responseCode, final String Msg) {
							dismissProgress();
							LogUtil.debug("HttpUtil", "responseCode="
									+ responseCode + ";message=" + Msg);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A response code of 1 means success, and Msg is then JSON
									// whose data field is the new avatar address. It is written
									// into the shared login user, so other screens read the new
									// icon. On failure the screen stays open with the server
									// message appended.
									if (responseCode == 1) {
										LogUtil.debug("HttpUtil", "头像上传成功");
										ToastUtil.showToast("保存用户数据成功");
										UploadAvatarSuccessResponse uploadAvatarSuccessResponse=JsonUtil.parseObject(Msg, UploadAvatarSuccessResponse.class);
										String avatarAddress=uploadAvatarSuccessResponse.data;
										EJYApplication.getInstance().getLoginUser().userIcon=avatarAddress;
										LogUtil.debug("HttpUtil", "内存中的用户头像地址: "+EJYApplication.getInstance().getLoginUser().userIcon);
										finish();
									} else {
										ToastUtil.showToast("保存用户数据失败!"
												+ Msg);
									}
								}
							});
						}

						@Override
						public void onUploadStart(int size) {

						}

                    });
        }
    }

    /**
     * Holds year, month and day. It is filled in onResume, changed live by the date picker, and
     * put back on cancel.
     */
    private int[] birthdate = new int[3];

    /**
     * 更新生日时间
     */
    private void updateBirthdayText() {
        // No zero padding: {1990, 3, 7} becomes "1990-3-7".
        birthdayText.setText(new StringBuilder().append(birthdate[0])
                .append("-").append(birthdate[1]).append("-").append(birthdate[2]));
    }

	/**
	 * 从系统图库选择图片
	 */
	private void pickImage() {
		Intent picIntent = new Intent(Intent.ACTION_PICK, null);
		picIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// The result is handled as request 0x1000 in onActivityResult, which passes the picked URI
		// to startCrop.
		startActivityForResult(picIntent, 0x00001000);
	}

	/**
	 * 使用相机拍照
	 */
	private void captureImage() {
		Intent getImageByCamera = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		// The "output" extra makes the camera write the full photo into the temp file through a
		// FileProvider URI. The result intent then carries no data, so the 0x2000 case checks for
		// the file instead.
		getImageByCamera.putExtra("output",
				FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(storageDir, "temp_head_image.png")));// 拍照时保存头像为临时头像
		// The result is handled as request 0x2000 in onActivityResult, which crops the file only
		// if it exists.
		startActivityForResult(getImageByCamera, 0x00002000);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_user_info;
	}

	@Override
	protected void initViews() {
		TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
		topBar.setTopBarTitle(ValueUtil.getString(R.string.self_user_info_title));
		topBar.setTopBarRightIcon(R.drawable.selector_ring);
		topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
			@Override
			public void onRightClick() {
				// activityContext is set in onCreate, before the views are built.
				MessageActivity.start(activityContext);
			}

			@Override
			public void onLeftClick() {
				finish();
			}
		});

		ViewUtil.findView(this, R.id.rlAvatar).setOnClickListener(this);
		TextView labelAvatarText = (TextView) ViewUtil.findView(this, R.id.tvAvatar);
		labelAvatarText.setText(R.string.avatar);

		avatarImage = (CircleImageView) ViewUtil.findView(this, R.id.civAvatar);
		String userIcon = user.userIcon;
		// Shows the bundled default picture when the user has no icon address.
		if (TextUtils.isEmpty(userIcon)) {
			avatarImage.setImageResource(R.mipmap.head_logo);
		} else {
			LogUtil.debug("HttpUtil", "用户头像地址:" + userIcon);
			ImageLoaderManager.displayImage(userIcon, avatarImage);
		}

		// Each row keeps only its value TextView; the labels come from resources.
		userNameText = createItemRow(R.id.rlUserName, R.string.user_name);
		nickNameText = createItemRow(R.id.rlNickName, R.string.nick_name);
		genderText = createItemRow(R.id.rlGender, R.string.gender);
		birthdayText = createItemRow(R.id.rlBirthday, R.string.birthday);
		contactText = createItemRow(R.id.rlContact, R.string.contact_way);
		statureText = createItemRow(R.id.rlStature, R.string.stature);
		weightText = createItemRow(R.id.rlWeight, R.string.weight);

		ViewUtil.findView(this, R.id.btnSave).setOnClickListener(this);
	}

	@Override
	protected void onFirstResume() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A result code of 0 shows this toast and stops here, so no earlier image is cropped.
		// Each case below still checks its own data before going on.
		if (resultCode == 0) {
			ToastUtil.showToast("取消更换头像");
			return;
		}
		// The request codes must match those passed in pickImage (0x1000), captureImage (0x2000)
		// and startCrop (0x4000).
		switch (requestCode) {
			case 0x1000: // 从相册选择
				if (intent != null) {
					Uri uri = intent.getData(); // 获取相册选中图片的Uri
					startCrop(uri); // 截切
				}
				break;
			case 0x2000: // 从相机拍照
				final File temp = new File(storageDir + "temp_head_image.png");
				if (temp.exists()) {
					Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", temp);
					startCrop(uri); // 截切
				}
				break;
			case 0x4000: // 得到结果,放在intent中的data里
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// Present because startCrop asked for return-data.
						Bitmap bitmap = extras.getParcelable("data");
						avatarImage.setImageBitmap(bitmap);
						if(tempHeadFile==null){
							tempHeadFile=new File(storageDir, "temp_head_image.png");
						}
						// The parent folder is created and any old file deleted, so saveBitmap
						// writes a fresh image at the path the upload reads.
						if(!tempHeadFile.getParentFile().exists()){
							tempHeadFile.getParentFile().mkdirs();
						}
						if(tempHeadFile.exists()){
							tempHeadFile.delete();
						}
						BitmapUtil.saveBitmap(bitmap,tempHeadFile);
						avatarChanged = true;
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Each row id was registered through createItemRow, and the avatar row and save button in
		// initViews.
		switch (view.getId()) {
			case R.id.rlAvatar:
				DialogUtil.showAvatarChooseDialog(this,
						new DialogUtil.AvatarResourceInterface() {
							@Override
							public void onCaptureSelected() {
								captureImage();
							}

							@Override
							public void onAlbumSelected() {
								pickImage();
							}
						});
				break;
			case R.id.rlUserName:
				DialogUtil.showEditTextDialog(this, ValueUtil.getString(R.string.user_name),
						null, userNameText);
				break;
			case R.id.rlNickName:
				DialogUtil.showEditTextDialog(this, ValueUtil.getString(R.string.nick_name),
						null, nickNameText);
				break;
			case R.id.rlGender:
				DialogUtil.showGenderChooseDialog(this, genderText);
				break;
			case R.id.rlBirthday:
				// A bottom-anchored dialog with a date picker seeded from birthdate.
				final AlertDialog debugDialog = new AlertDialog.Builder(this).create();
				debugDialog.show();
				Window window = debugDialog.getWindow();
				window.setContentView(R.layout.dialog_change_date);
				window.setBackgroundDrawableResource(R.color.transparent);
				window.setGravity(Gravity.BOTTOM);

				DatePickerView datePickerView = (DatePickerView) window.findViewById(R.id.datePickerView);
				datePickerView.setDate(birthdate[0], birthdate[1], birthdate[2]);

				// Snapshot that cancel writes back into birthdate, since the listener changes
				// birthdate on every wheel movement.
				final int[] previousDate = {birthdate[0], birthdate[1], birthdate[2]};
				datePickerView.setOnSelectedChangedListener(new DatePickerView.OnSelectedChangedListener() {

					@Override
					public void onSelectedChanged(int[] previousDate0, int[] currentDate) {
						birthdate[0] = currentDate[0];
						birthdate[1] = currentDate[1];
						birthdate[2] = currentDate[2];

						previousDate[0] = previousDate0[0];
						previousDate[1] = previousDate0[1];
						previousDate[2] = previousDate0[2];
					}
				});

				window.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						debugDialog.dismiss();
						birthdate[0] = previousDate[0];
						birthdate[1] = previousDate[1];
						birthdate[2] = previousDate[2];
					}
				});

				// OK only refreshes the text, because birthdate already holds the picked date.
				window.findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						debugDialog.dismiss();
						updateBirthdayText();
					}
				});
				break;
			case R.id.rlContact:
				// An unbound account opens the binding screen; a bound one opens the change
				// screen. onResume reloads the user when this screen returns.
				if (!user.isBinding) {
					BindingPhoneActivity.start2(this, "0");
				} else {
					ChangeBindPhoneActivity.start(this);
				}
				break;
			case R.id.rlStature:
				// The hint strings show the expected format, but the entered text is saved as
				// typed.
				DialogUtil.showEditTextDialog(this, ValueUtil.getString(R.string.stature), "例如: 160cm", statureText);
				break;
			case R.id.rlWeight:
				DialogUtil.showEditTextDialog(this, ValueUtil.getString(R.string.weight), "例如: 53kg", weightText);
				break;
			case R.id.btnSave:
				saveUserInfo();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers in the application's activity list; onDestroy removes it again.
		EJYApplication application = (EJYApplication) getApplication();
		application.activities.add(this);
		activityContext = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EJYApplication application = (EJYApplication) getApplication();
		application.activities.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the user and rewrites every row, so the values shown after returning from
		// another screen are the stored ones.
		user = EJYApplication.getInstance().getLoginUser();
		userNameText.setText(user.getName());
		// Any sex value outside 0..2 is shown as "未设置".
		genderText.setText((user.sex >= 0 && user.sex <= 2) ? genderOptions[user.sex] : genderOptions[0]);
		// Chinese date markers become dashes. For example "1990年3月7日" becomes "1990-3-7", then
		// {1990, 3, 7}. An empty result falls back to 2000-1-1.
		String formattedBirthdate = user.getFormattedBirthday().replaceAll("年", "-").replaceAll("月", "-")
				.replaceAll("日", "").trim();
		if (TextUtils.isEmpty(formattedBirthdate)) {
			birthdate[0] = 2000;
			birthdate[1] = 1;
			birthdate[2] = 1;
		} else {
			birthdate[0] = Integer.parseInt(formattedBirthdate.split("-")[0]);
			birthdate[1] = Integer.parseInt(formattedBirthdate.split("-")[1]);
			birthdate[2] = Integer.parseInt(formattedBirthdate.split("-")[2]);
		}
		updateBirthdayText();
		nickNameText.setText(user.nickname);
		contactText.setText(user.phone);
		statureText.setText(user.height);
		weightText.setText(user.weight);
		if (user.isBinding) {
			// 手机号中间几位用*遮挡
			if (!TextUtils.isEmpty(user.phone) && user.phone.length() > 6) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < user.phone.length(); i++) {
					char c = user.phone.charAt(i);
					if (i >= 5 && i <= 9)
						builder.append('*');
					else builder.append(c);
				}
				// The application's initialized flag chooses between the masked and the full
				// number.
				if (EJYApplication.getInstance().initialized) {
					contactText.setText("已绑定" + builder.toString());
				} else {
					contactText.setText("已绑定" + user.phone);
				}
			}
		} else {
			// An unbound account shows "未绑定" in place of any phone text.
			contactText.setText("未绑定");
		}
	}
}
