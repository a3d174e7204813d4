/*
 * Collects a feedback text and up to three pictures and sends them all to the server under one
 * request id. Each added picture fills the first hidden preview, is saved to a fixed file and
 * marks its slot pending in uploadStates, where slots 0 to 2 are the pictures and slot 3 the text.
 * Submitting starts uploads of each pending picture and the text without waiting for each other.
 * Every success marks its slot and posts to the handler, which closes the screen once all four
 * slots are true. A failure only hides the loading view, so a later submit resends just the parts
 * still pending.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.File;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {


    private EditText etContact;
    private EditText etText;
    private ImageView ivImage0;
    private ImageView ivImage1;
    private ImageView ivImage2;
    private View ivAdd;

    private static final String captureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;//拍照目录

    /**
     * All three files share FileUtil.PATH.baseDir. Picture slots start as true, so a file left at
     * these paths by an earlier session is not sent unless addImage marks its slot pending again.
     */
    private File imageFile0 = new File(FileUtil.PATH.baseDir, FileUtil.PATH.feedbackImageNames[0]);
    private File imageFile1 = new File(FileUtil.PATH.baseDir, FileUtil.PATH.feedbackImageNames[1]);
    private File imageFile2 = new File(FileUtil.PATH.baseDir, FileUtil.PATH.feedbackImageNames[2]);
    //三张图片和文本的上传状态
    private final boolean[] uploadStates = {true, true, true, false};
    /**
     * Messages 0 to 3 report that a slot finished uploading and queue a completion check (99).
     * Message 99 finishes the screen only when every slot is true. Message 999 reports a failure
     * and stops the loading view while leaving the screen open for another submit.
     */
    private Handler handler = new BaseHandler(this) {
        @Override
        public void processMessage(Message message, int size) {
            // Stays true unless the 99 check finds a slot still pending.
            boolean done = true;
            switch (message.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                    uploadStates[message.what] = true;
                    handler.sendEmptyMessage(99);
                    break;
                case 99:
                    for (boolean state : uploadStates) {
                        if (!state) {
                            done = false;
                            break;
                        }
                    }
                    if (done) {
                        ToastUtil.showToast("发送反馈成功");
                        hideLoading();
                        finish();
                    }
                    break;
                case 999:
                    ToastUtil.showToast("发送反馈失败");
                    hideLoading();
                    break;
            }
        }
    };
    /**
     * Created once per screen, so the pictures and the text of one feedback, and any retry after a
     * failure, all share the same request id.
     */
    private final String requestId = StringUtil.generateId();

    /**
     * Uses visibility as the slot marker, so the bitmap goes to the first hidden preview. For
     * example, with previews 0 and 1 shown it lands in slot 2, which also hides the add button.
     * With all three shown the bitmap is dropped.
     */
    private void addImage(Bitmap bitmap) {
        if (ivImage0.getVisibility() != View.VISIBLE) {
            ivImage0.setImageBitmap(bitmap);
            ivImage0.setVisibility(View.VISIBLE);
            BitmapUtil.saveBitmap(bitmap, imageFile0);
            uploadStates[0] = false;
        } else if (ivImage1.getVisibility() != View.VISIBLE) {
            ivImage1.setImageBitmap(bitmap);
            ivImage1.setVisibility(View.VISIBLE);
            BitmapUtil.saveBitmap(bitmap, imageFile1);
            uploadStates[1] = false;
        } else if (ivImage2.getVisibility() != View.VISIBLE) {
            ivImage2.setImageBitmap(bitmap);
            ivImage2.setVisibility(View.VISIBLE);
            ivAdd.setVisibility(View.GONE);
            BitmapUtil.saveBitmap(bitmap, imageFile2);
            uploadStates[2] = false;
        }
    }

    private void uploadImage(final File uploadFile, final int index) {
        // Sends nothing when the file is missing, empty or already uploaded, and then leaves the
        // slot's state unchanged.
        if (uploadFile != null && uploadFile.exists() && uploadFile.length() > 0 && !uploadStates[index]) {
            HttpService.uploadFeedbackImage(requestId, uploadFile.getAbsolutePath(), new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String response) {
                    LogUtil.debug("HTTP_TAG", "-----------------------意见反馈图片保存结果\n" + response);
                    // Success requires resultCode "1"; any other reply goes to onFailure2, which
                    // puts the slot back to pending and reports 999.
                    if ("1".equals(JsonUtil.getString(response, "resultCode"))) {
                        uploadStates[index] = true;
                        handler.sendEmptyMessage(index);
                        LogUtil.debug("HTTP_TAG", "图片上传成功: index = " + index + "   url = \n" + JsonUtil.getString(response, "data"));
                    } else {
                        this.onFailure2(response);
                    }
                }

                @Override
                public void onFailure2(String error) {
                    uploadStates[index] = false;
                    handler.sendEmptyMessage(999);
                }
            });
        } else {
            LogUtil.debug("HTTP_TAG", "----------------------doUploadImage false");
        }
    }

    private void submitFeedback() {

        // A missing userData means no one is logged in; the dialog's confirm opens the login
        // screen and nothing is sent.
        if (App.Intent_data.userData == null) {
            DialogUtil.showConfirmDialog(currentActivity, "请先登录", new DialogUtil.ConfirmCancelInterface.Null() {
                @Override
                public void onConfirm() {
                    openActivity(LoginActivity.class);
                }
            });
        } else {
            final String text = etText.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                ToastUtil.showToast("还没有输入您的建议喔~~");
            } else {
                // The loading view stays up until the handler sees every slot done or receives a
                // failure.
                showDefaultLoading();
                uploadImage(imageFile0, 0);
                uploadImage(imageFile1, 1);
                uploadImage(imageFile2, 2);
                // On a retry after the text already went through, only the pending pictures are
                // sent again.
                if (!uploadStates[3])
                HttpService.submitFeedbackReply(requestId, text, new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtil.debug("HTTP_TAG", "-----------------------意见反馈文本保存结果\n" + response);
                        if ("1".equals(JsonUtil.getString(response, "resultCode"))) {
                            uploadStates[3] = true;
                            handler.sendEmptyMessage(3);
                        } else {
                            this.onFailure2(response);
                        }
                    }

                    @Override
                    public void onFailure2(String error) {
                        handler.sendEmptyMessage(999);
                    }
                });
            }
        }
    }

    private void pickImageFromGallery() {
        // Asks a gallery app for one image; the chosen URI comes back in onActivityResult under
        // request 1000.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1000);
    }

    private void captureImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //从文件中创建uri
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(captureDir, "feedback_capture_tmp.png"));
        // The camera writes the full picture to this file. The file is reached through a
        // FileProvider content URI, since a plain file URI cannot be handed to another app on
        // newer Android versions. onActivityResult (1001) reads the same path back.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, 1001);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        PermissionUtil.requestPermission(currentActivity, 2);
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("意见反馈");
        topBar.setTopBarRightText("提交");
        topBar.setTopBarRightTextColor(-12800513);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                submitFeedback();
            }
        });
        etContact = (EditText) ViewUtil.findView(this, R.id.etContact);
        etText = (EditText) ViewUtil.findView(this, R.id.etText);
        ivImage0 = (ImageView) ViewUtil.findView(this, R.id.iv0);
        ivImage1 = (ImageView) ViewUtil.findView(this, R.id.iv1);
        ivImage2 = (ImageView) ViewUtil.findView(this, R.id.iv2);
        ivAdd = ViewUtil.findView(this, R.id.ivAdd);
        // All previews start hidden and the add button shown, since addImage treats a hidden
        // preview as a free slot.
        ivImage0.setVisibility(View.GONE);
        ivImage1.setVisibility(View.GONE);
        ivImage2.setVisibility(View.GONE);
        ivAdd.setVisibility(View.VISIBLE);
        ivImage0.setOnClickListener(this);
        ivImage1.setOnClickListener(this);
        ivImage2.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel is handled; for each request code the picture is decoded
        // and passed to addImage.
        if (resultCode != RESULT_CANCELED) {
            // The three picture files share one parent directory, so creating it here lets
            // addImage save into any slot.
            if (!imageFile0.getParentFile().exists()) {
                imageFile0.getParentFile().mkdirs();
            }
            switch (requestCode) {
                case 1000:
                    // Only a gallery result whose URI decodes to a bitmap adds a picture.
                    if (data != null && data.getData() != null && BitmapUtil.decodeUri(data.getData()) != null) {
                        addImage(BitmapUtil.decodeUri(data.getData()));
                    }
                    break;
                case 1001:
                    File temFile = new File(captureDir + "feedback_capture_tmp.png");
                    // The photo is decoded and added only when a file exists at the path handed to
                    // the camera in captureImage.
                    if (temFile.exists()) {
                        addImage(BitmapUtil.decodeUri(Uri.fromFile(temFile)));
                    }
                    break;
                case 1002:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // Takes the bitmap carried in the "data" extra, skipping it when
                            // absent.
                            Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                            if (bitmap != null) {
                                addImage(bitmap);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a shown picture opens it in an image dialog; the add button offers camera or
        // gallery as the source.
        switch (v.getId()) {
            case R.id.iv0:
                DialogUtil.showImageDialog(this, ivImage0.getDrawable());
                break;
            case R.id.iv1:
                DialogUtil.showImageDialog(this, ivImage1.getDrawable());
                break;
            case R.id.iv2:
                DialogUtil.showImageDialog(this, ivImage2.getDrawable());
                break;
            case R.id.ivAdd:
                DialogUtil.showAvatarChooseDialog(this, new DialogUtil.AvatarResourceInterface() {
                    @Override
                    public void onCaptureSelected() {
                        captureImage();
                    }

                    @Override
                    public void onAlbumSelected() {
                        pickImageFromGallery();
                    }
                });
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.info("HTTP_TAG", "----------------");
    }

    /**
     * Guards the pre-fill in onResume so that later resumes leave whatever the user typed in the
     * contact field.
     */
    private boolean contactPrefilled;

    @Override
    protected void onResume() {
        super.onResume();
        // Pre-fills the contact field from the logged-in user once, but only when that contact is
        // non-empty.
        if (!contactPrefilled && App.Intent_data.userData != null && StringUtil.isNotEmpty(new CharSequence[]{App.Intent_data.userData.contact})) {
            contactPrefilled = true;
            ViewUtil.setText(etContact, (CharSequence) App.Intent_data.userData.contact);
        }
    }
}
