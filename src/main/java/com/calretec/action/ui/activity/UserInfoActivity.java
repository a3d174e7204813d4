/*
 * Shows the signed-in user's profile rows (avatar, name, gender, birthday, phone binding, height,
 * weight) and lets each one be changed through a dialog. initContent takes the user object from
 * App.Intent_data, binds it to the rows with bindUserInfo and routes every row tap through one
 * click listener. Edits are written into editData, which is the same object as originData and
 * App.Intent_data.userData. saveUserInfo then sends that object to the server, and on success the
 * rows are rebound and fetchUserInfo reloads them from the server. A new avatar arrives through
 * onActivityResult, is written to a fixed file under the public DCIM folder and is uploaded by
 * uploadAvatar, which updates the shared user object and the image view.
 */
package com.calretec.action.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CircleTransform;
import com.calretec.action.entity.LoginResponseEntity;
import com.calretec.action.entity.UploadAvatarSuccessResponseEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.DateSelectWidget.DatePickerView;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.ImageChooseUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

public class UserInfoActivity extends BaseActivity {

    /**
     * Computed once when the class is initialised; both avatarFile and uploadAvatar build the same
     * file name under this folder.
     */
    private static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
    private LoginResponseEntity.DataEntity originData;
    /**
     * initContent assigns it the same reference as originData, so no copy exists: every edit
     * changes originData and App.Intent_data.userData too, before the server has answered.
     */
    private LoginResponseEntity.DataEntity editData;
    /**
     * Where a chosen bitmap is written before upload; uploadAvatar reads back exactly this path.
     */
    File avatarFile = new File(dcimDir, "user_avatar.png");
    /**
     * Year, month and day as parsed from the birthday text, for example 1990, 5, 3; the date
     * picker starts from and writes back into these three slots.
     */
    private int[] birthday = new int[3];
    private ImageView avatarView;
    /**
     * The row id scopes the lookup, so each row's own tvLeft and tvRight pair gets the label and
     * value. The account row is hidden whenever it is bound, so its text is set but not shown.
     */
    private void setItemText(int resId, String keyText, String valueText) {
        ViewUtil.setText(currentActivity, R.id.tvLeft, keyText, resId);
        ViewUtil.setText(currentActivity, R.id.tvRight, valueText, resId);
        if (resId == R.id.rlAccount) {
            ViewUtil.setVisibility(currentActivity, resId, View.GONE);
        }
    }

    /**
     * Null data leaves the screen unchanged. Otherwise it fills birthday[] from data.birthday and
     * writes the label and value of every row. It also shortens data.birthday in place on the
     * object passed in.
     */
    private void bindUserInfo(LoginResponseEntity.DataEntity data) {
        if (data != null) {
            // An empty birthday gives the picker a start of 2000-1-1, while the row still shows
            // the empty value.
            if (StringUtil.isEmpty(data.birthday)) {
                birthday[0] = 2000;
                birthday[1] = 1;
                birthday[2] = 1;
            } else {
                // Keeps only the first ten characters, e.g. 1990-05-03 00:00:00 becomes
                // 1990-05-03. The shortened value is written back into data.
                if (data.birthday.length() > 10) {
                    data.birthday = data.birthday.substring(0, 10);
                }
            }
            // Accepts dash dates as well as dates written with the year, month and day characters:
            // 1990年5月3日 becomes 1990-5-3.
            String provinceCityDateString = (data.birthday == null ? "" : data.birthday)
                    .replaceAll("年", "-")
                    .replaceAll("月", "-")
                    .replaceAll("日", "")
                    .trim();
            if (TextUtils.isEmpty(provinceCityDateString)) {
                birthday[0] = 2000;
                birthday[1] = 1;
                birthday[2] = 1;
            } else {
                // Expects at least three dash-separated numeric parts; 1990-05-03 gives 1990, 5, 3
                // because parseInt drops the leading zero. Fewer parts or non-digit text throw
                // here.
                birthday[0] = Integer.parseInt(provinceCityDateString.split("-")[0]);
                birthday[1] = Integer.parseInt(provinceCityDateString.split("-")[1]);
                birthday[2] = Integer.parseInt(provinceCityDateString.split("-")[2]);
            }
            // The bound label with a masked phone is used only when the shared user object exists
            // and reports isBinding; every other case keeps the unbound label.
            String contactDescription = "未绑定";
            if (App.Intent_data.userData != null) {
                contactDescription = App.Intent_data.userData.isBinding ? "已绑定" + StringUtil.maskPhone(data.phone) : "未绑定";
            }
            setItemText(R.id.rlUserName, "用户名", data.name);
            setItemText(R.id.rlAccount, "账号", data.name);
            setItemText(R.id.rlGender, "性别", StringUtil.GenderConvert.convert(data.sex));
            setItemText(R.id.rlBirthday, "出生日期", data.birthday);
            setItemText(R.id.rlContact, "手机号码", contactDescription);
            setItemText(R.id.rlStature, "身高", data.height);
            setItemText(R.id.rlWeight, "体重", data.weight);
            ViewUtil.loadImage(data.uicon,R.mipmap.ic_avatar_not_login, true, avatarView);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // originData may be null when no user is stored, in which case bindUserInfo below does
        // nothing.
        originData = App.Intent_data.userData;
        editData = originData;
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar)).setTitle("个人资料");
        // One listener serves all rows and dispatches on view id; the account row is not in this
        // list, so it takes no taps.
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[] {
                R.id.rlAvatar,
                R.id.rlUserName,
                R.id.rlGender,
                R.id.rlBirthday,
                R.id.rlContact,
                R.id.rlStature,
                R.id.rlWeight
        });
        avatarView = (ImageView) ViewUtil.findView(currentActivity, R.id.ivUserAvatar);
        // Loads the avatar here so the placeholder image is set even without user data;
        // bindUserInfo loads it again when data exists.
        if (App.Intent_data.userData != null) {
            ViewUtil.loadImage(App.Intent_data.userData.uicon, R.mipmap.ic_avatar_not_login, true, avatarView);
        } else {
            ViewUtil.loadImage("", R.mipmap.ic_avatar_not_login, true, avatarView);
        }
        ViewUtil.setText(currentActivity, R.id.tvAvatar, "头像", R.id.rlAvatar);
        bindUserInfo(originData);
    }

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.rlAvatar:
                    DialogUtil.showAvatarChooseDialog(currentActivity, new DialogUtil.AvatarResourceInterface() {
                        @Override
                        public void onCaptureSelected() {
                            // Camera and album pass different request codes to PermissionUtil. The
                            // chooser starts only in onPermissionGranted, and no denial handling
                            // is overridden here.
                            PermissionUtil.requestPermissionWithListener(currentActivity, 2, new PermissionUtil.OnPermissionListener.Null() {
                                @Override
                                public void onPermissionGranted() {
                                    ImageChooseUtil.startCameraDefault(currentActivity, true);
                                }
                            });
                        }

                        @Override
                        public void onAlbumSelected() {
                            PermissionUtil.requestPermissionWithListener(currentActivity, 3, new PermissionUtil.OnPermissionListener.Null() {
                                @Override
                                public void onPermissionGranted() {
                                    ImageChooseUtil.startPick(currentActivity, true);
                                }
                            });
                        }
                    });
                    break;
                case R.id.rlUserName:
                    // Type 1 edits the name; the empty hint means the field shows no placeholder
                    // once cleared.
                    showEditDialog("用户名", "", 1);
                    break;
                case R.id.rlGender:
                    // The dialog receives editData itself, and on confirm that same object is sent
                    // to the server.
                    DialogUtil.showConfirmDialog(currentActivity, editData, new DialogUtil.ConfirmCancelInterface.Null() {
                        @Override
                        public void onConfirm() {
                            saveUserInfo();
                        }
                    });
                    break;
                case R.id.rlBirthday: {
                    // The dialog is shown first and its window content is then replaced with the
                    // date layout, anchored to the bottom on a transparent background.
                    final AlertDialog dialog = new AlertDialog.Builder(UserInfoActivity.this).create();
                    dialog.show();
                    final Window window = dialog.getWindow();
                    window.setContentView(R.layout.dialog_change_date);
                    window.setBackgroundDrawableResource(R.color.transparent);
                    window.setGravity(Gravity.BOTTOM);
                    DatePickerView datePickerView = (DatePickerView) window.findViewById(R.id.datePickerView);
                    // The picker opens on the last parsed or chosen birthday.
                    datePickerView.setDate(birthday[0], birthday[1], birthday[2]);
                    // birthday follows the picker live. backup keeps the selection from before the
                    // dialog opened so Cancel can put it back.
                    final int[] backup = new int[] {birthday[0], birthday[1], birthday[2]};
                    datePickerView.setOnSelectedChangedListener(new DatePickerView.OnSelectedChangedListener() {
                        @Override
                        public void onSelectedChanged(int[] oldData, int[] newData) {
                            birthday[0] = newData[0];
                            birthday[1] = newData[1];
                            birthday[2] = newData[2];
                        }
                    });
                    window.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            birthday[0] = backup[0];
                            birthday[1] = backup[1];
                            birthday[2] = backup[2];
                        }
                    });
                    window.findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Only OK turns the picked date into text and saves it, e.g. 1990, 5,
                            // 3 becomes 1990-5-3.
                            editData.birthday = formatBirthday();
                            saveUserInfo();
                        }
                    });
                    break;
                }
                case R.id.rlContact:
                    // The phone row leaves this screen. Unbound users go to binding with the
                    // argument "0", bound users go to change the bound phone, and finish() closes
                    // this activity in both cases.
                    if (!App.Intent_data.userData.isBinding ) {
                        BindingPhoneActivity.launch(UserInfoActivity.this, "0");
                    } else {
                        ChangeBindPhoneActivity.start(UserInfoActivity.this);
                    }
                    finish();
                    break;
                case R.id.rlStature:
                    // The hint comes from originData and the prefilled text from editData; both
                    // are the same object, so they hold the same value.
                    showEditDialog("身高", originData.height, 3);
                    break;
                case R.id.rlWeight:
                    showEditDialog("体重", originData.weight, 4);
                    break;
            }
        }
    };

    /**
     * Builds a one-field dialog where type picks the editData field: 1 name, 2 contact, 3 height,
     * 4 weight. OK and the keyboard action both copy the text into that field, save it and dismiss
     * the dialog.
     */
    private void showEditDialog(String title, String text, int type) {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_edit_text_user_info_weight);
        window.setBackgroundDrawableResource(R.color.transparent);
        // An AlertDialog window blocks the soft keyboard by default; clearing these flags lets the
        // EditText take focus so the visible soft-input state can open the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setBackgroundDrawableResource(R.color.transparent);
        TextView tvTitle = (TextView) ViewUtil.findView(window, R.id.tvTitle);
        tvTitle.setText(title);
        final EditText etContent = (EditText) ViewUtil.findView(window, R.id.etContent);
        final TextView tvUnit = (TextView) ViewUtil.findView(window, R.id.tvUnit);
        // 32 characters is the general limit; height and weight then set a limit of 3 through
        // ViewUtil.
        InputFilter[] filterArray = new InputFilter[] {new InputFilter.LengthFilter(32)};
        etContent.setFilters(filterArray);
        String content = "";
        switch (type) {
            case 1:
                content = editData.name;
                break;
            case 2:
                content = editData.contact;
                break;
            case 3:
                content = editData.height;
                tvUnit.setVisibility(View.VISIBLE);
                tvUnit.setText("cm");
                ViewUtil.setNumericInput(etContent);
                ViewUtil.setMaxLength(etContent, 3);
                // The prefilled value is cut to the same three characters so it fits the limit,
                // e.g. 175.5 becomes 175.
                if (StringUtil.isNotEmpty(content) && content.length() > 3) {
                    content = content.substring(0, 3);
                }
                break;
            case 4:
                content = editData.weight;
                tvUnit.setVisibility(View.VISIBLE);
                tvUnit.setText("kg");
                ViewUtil.setNumericInput(etContent);
                ViewUtil.setMaxLength(etContent, 3);
                if (StringUtil.isNotEmpty(content) && content.length() > 3) {
                    content = content.substring(0, 3);
                }
                break;
        }
        etContent.setHint(text);
        ViewUtil.setText(etContent, (CharSequence) content);
        ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed, empty text included, and the whole editData object
                // is then saved.
                String content = ViewUtil.getText(etContent);
                switch (type) {
                    case 1:
                        editData.name = content;
                        break;
                    case 2:
                        editData.contact = content;
                        break;
                    case 3:
                        editData.height = content;
                        break;
                    case 4:
                        editData.weight = content;
                        break;
                }
                saveUserInfo();
                dialog.dismiss();
            }
        });
        etContent.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any editor action, not only done, repeats the OK path. Returning false leaves the key
        // event to the framework's default handling.
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String content = ViewUtil.getText(etContent);
                switch (type) {
                    case 1:
                        editData.name = content;
                        break;
                    case 2:
                        editData.contact = content;
                        break;
                    case 3:
                        editData.height = content;
                        break;
                    case 4:
                        editData.weight = content;
                        break;
                }
                saveUserInfo();
                dialog.dismiss();
                return false;
            }
        });
    }

    /**
     * No zero padding: 2000, 1, 1 becomes 2000-1-1, which bindUserInfo can parse back.
     */
    private String formatBirthday() {
        return new StringBuilder()
                .append(birthday[0])
                .append("-")
                .append(birthday[1])
                .append("-")
                .append(birthday[2])
                .toString();
    }

    /**
     * Reloads the profile from the server and rebinds the rows. A failure answer, an unparsable
     * body or missing data shows a toast, with an empty message when parsing gives null. The fresh
     * data goes only to the views; editData and the shared object are not replaced.
     */
    private void fetchUserInfo() {
        showDefaultLoading();
        HttpService.getUserInfo(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseString) {
                hideLoading();
                if (HttpService.isFailed(responseString)) {
                    onFailure2(HttpService.getErrorMessage(responseString));
                    return;
                }
                LoginResponseEntity responseEntity = JsonUtil.fromJson(responseString, LoginResponseEntity.class);
                if (responseEntity != null && responseEntity.isSuccess() && responseEntity.data != null) {
                    bindUserInfo(responseEntity.data);
                } else {
                    onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                }
            }

            @Override
            public void onFailure2(String responseMessage) {
                hideLoading();
                ToastUtil.showToast(responseMessage);
            }
        });
    }


    /**
     * Sends the whole editData object, so every field is resent whichever row changed.
     */
    private void saveUserInfo() {
        showLoading("正在保存用户数据");
        HttpService.updateUserInfo(editData,new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String responseString) {
                hideLoading();
                if (HttpService.isFailed(responseString)) {
                    onFailure2(HttpService.getErrorMessage(responseString));
                    return;
                }
                BaseResponseEntity responseEntity = JsonUtil.fromJson(responseString, BaseResponseEntity.class);
                if (responseEntity != null && responseEntity.isSuccess()) {
                    // Binds the local edits at once, then fetchUserInfo shows its own loading and
                    // replaces the rows with what the server stored. The save's loading is hidden
                    // before that call.
                    bindUserInfo(editData);
                    fetchUserInfo();
                } else {
                    onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                }
            }

            @Override
            public void onFailure2(String responseMessage) {
                // A failed save hides the loading dialog and shows the message as a toast.
                hideLoading();
                ToastUtil.showToast(responseMessage);
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageChooseUtil picks the callback from the request code and result, so results that are
        // not image choices are left to it.
        ImageChooseUtil.onActivityResult(requestCode, resultCode, data, currentActivity, new ImageChooseUtil.Callback.Null() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                super.onBitmap(bitmap);
                // The chosen bitmap overwrites the fixed avatar file before the upload reads it
                // back.
                BitmapUtil.saveBitmap(bitmap, avatarFile);
                uploadAvatar();
            }

            @Override
            public void onCameraImage(Uri uri, Bitmap bitmap) {
                super.onCameraImage(uri, bitmap);
                // Camera and album results are saved and uploaded here only when
                // Build.MANUFACTURER starts with the checked prefix; on other devices only
                // onBitmap triggers the upload.
                if (Build.MANUFACTURER.startsWith("Xiaomi")) {
                    BitmapUtil.saveBitmap(bitmap, avatarFile);
                    uploadAvatar();
                }
            }

            @Override
            public void onPickedImage(Uri uri, Bitmap bitmap) {
                super.onPickedImage(uri, bitmap);
                if (Build.MANUFACTURER.startsWith("Xiaomi")) {
                    BitmapUtil.saveBitmap(bitmap, avatarFile);
                    uploadAvatar();
                }
            }
        });
    }

    /**
     * Rebuilds the same path as the avatarFile field. Uploads only when that file exists and is
     * not empty; otherwise it does nothing and shows no message.
     */
    private void uploadAvatar() {
        File avatarFile = new File(dcimDir, "user_avatar.png");
        LogUtil.debug("HTTP_TAG", avatarFile.exists() && avatarFile.length() > 0);
        if (avatarFile.exists() && avatarFile.length() > 0) {
            HttpService.uploadUserIcon(avatarFile.getAbsolutePath(), new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String responseString) {
                    UploadAvatarSuccessResponseEntity responseEntity = JsonUtil.fromJson(responseString, UploadAvatarSuccessResponseEntity.class);
                    // Success needs resultCode equal to 1 and a non-empty URL in data. The + ""
                    // turns resultCode into text for the comparison.
                    if (responseEntity != null && "1".equals(responseEntity.resultCode + "") && !StringUtil.isEmpty(new CharSequence[]{responseEntity.data})) {
                        LogUtil.debug("HTTP_TAG","图片上传成功 ");
                        // The new URL goes only onto the shared user object and the image view,
                        // drawn as a circle; saveUserInfo is not called here.
                        App.Intent_data.userData.uicon = responseEntity.data;
                        Picasso.with(App.getContext())
                                .load(responseEntity.data)
                                .transform(new CircleTransform())
                                .into(avatarView);
                    } else {
                        ToastUtil.showToast("图片上传失败");
                        LogUtil.debug("HTTP_TAG","图片上传失败 ");
                    }
                }

                @Override
                public void onFailure2(String responseMessage) {
                    // A transport failure adds the message to the failure toast, while a failure
                    // answer from the server shows the toast alone.
                    ToastUtil.showToast("图片上传失败" + responseMessage);
                    LogUtil.debug("HTTP_TAG","图片上传失败 ");
                }
            });
        }
    }
}
