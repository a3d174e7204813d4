/*
 * Collects a feedback text and up to three pictures taken with the camera or picked from the
 * gallery, then sends each saved picture and the text as separate requests and closes once every
 * part has succeeded. Picked images go to the first hidden preview slot and are written to a
 * per-slot PNG under the public DCIM directory, which the commit button later uploads. The shared
 * uploadFlags array records which parts are still pending, and every callback reports through
 * messageHandler. A 99 message closes the screen only when all four flags are true, while any
 * failure posts 999 to show an error and hide the progress indicator.
 */
package com.calretec.action.activity;

import android.content.Context;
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

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.UploadUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.io.File;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener
{
	private EditText contactText, feedbackText;
	private ImageView imageView0, imageView1, imageView2, addImageView;
	private File imageFile0, imageFile1, imageFile2;
	/**
	 * Shared public DCIM path with a trailing separator, so a file name can be appended directly,
	 * as onActivityResult does for the temp file.
	 */
	private static final String imageDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;

	public static void start(Context context)
	{
		Intent intent = new Intent(context, FeedbackActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_feedback;
	}

	@Override
	protected void initViews()
	{
		((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle(R.string.feedback_title);
		contactText = (EditText) ViewUtil.findView(this, R.id.etContact);
		feedbackText = (EditText) ViewUtil.findView(this, R.id.etText);

		imageView0 = (ImageView) ViewUtil.findView(this, R.id.iv0);
		imageView1 = (ImageView) ViewUtil.findView(this, R.id.iv1);
		imageView2 = (ImageView) ViewUtil.findView(this, R.id.iv2);
		addImageView = (ImageView) ViewUtil.findView(this, R.id.ivAdd);
		imageView0.setVisibility(View.GONE);
		imageView1.setVisibility(View.GONE);
		imageView2.setVisibility(View.GONE);
		addImageView.setVisibility(View.VISIBLE);

		imageView0.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		addImageView.setOnClickListener(this);

		ViewUtil.findView(this, R.id.btnCommit).setOnClickListener(this);
	}

	@Override
	protected void onFirstResume()
	{
	}

	/**
	 * Fills slots in order 0, 1, 2: the first hidden preview gets the bitmap, its PNG is written,
	 * and its flag is cleared so commit will upload it. Filling the third slot hides the add
	 * button, which caps the pictures at three; if all three are visible the bitmap is dropped.
	 * Each slot reuses one file name, so a later save overwrites the earlier one.
	 */
	private void setPreviewImage(Bitmap bitmap)
	{
		if (imageView0.getVisibility() != View.VISIBLE)
		{
			imageView0.setImageBitmap(bitmap);
			imageView0.setVisibility(View.VISIBLE);
			imageFile0 = new File(imageDir, "image0.png");
			BitmapUtil.saveBitmap(bitmap, imageFile0);
			uploadFlags[0] = false;
		}
		else if (imageView1.getVisibility() != View.VISIBLE)
		{
			imageView1.setImageBitmap(bitmap);
			imageView1.setVisibility(View.VISIBLE);
			imageFile1 = new File(imageDir, "image1.png");
			BitmapUtil.saveBitmap(bitmap, imageFile1);
			uploadFlags[1] = false;
		}
		else if (imageView2.getVisibility() != View.VISIBLE)
		{
			imageView2.setImageBitmap(bitmap);
			imageView2.setVisibility(View.VISIBLE);
			addImageView.setVisibility(View.GONE);
			imageFile2 = new File(imageDir, "image2.png");
			BitmapUtil.saveBitmap(bitmap, imageFile2);
			uploadFlags[2] = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for every request code.
		if (resultCode != RESULT_CANCELED)
		{
			switch (requestCode)
			{
				// Gallery pick started by pickImageFromGallery; the chosen image comes back as a
				// content URI.
				case 4096:
				{
					if (data != null && data.getData() != null)
					{
						Bitmap bitmap = BitmapUtil.decodeUri(data.getData());
						setPreviewImage(bitmap);
					}
					break;
				}
				// Reads a bitmap from the "data" extra of the returned intent.
				case 16384:
				{
					if (data != null)
					{
						Bundle extras = data.getExtras();
						if (extras != null)
						{
							Bitmap bitmap = extras.getParcelable("data");
							setPreviewImage(bitmap);
						}
					}
					break;
				}
				// Camera capture started by takePhoto; the camera writes to the temp file passed
				// as EXTRA_OUTPUT, so the result intent is not read, and nothing is shown if the
				// file is absent.
				case 8192:
				{
					File temp = new File(imageDir + "temp_head_image.jpg");
					if (temp.exists())
					{
						Bitmap bitmap = BitmapUtil.decodeUri(Uri.fromFile(temp));
						setPreviewImage(bitmap);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The authority, package name plus ".fileprovider", has to match a provider declared for the
	 * app, or getUriForFile throws.
	 */
	private void takePhoto()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File temp = new File(imageDir, "temp_head_image.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", temp));
		startActivityForResult(intent, 8192);
	}

	private void pickImageFromGallery()
	{
		Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
		albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(albumIntent, 4096);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.iv0:
			{
				DialogUtil.showImageDialog(this, imageView0.getDrawable());
				break;
			}
			case R.id.iv1:
			{
				DialogUtil.showImageDialog(this, imageView1.getDrawable());
				break;
			}
			case R.id.iv2:
			{
				DialogUtil.showImageDialog(this, imageView2.getDrawable());
				break;
			}
			case R.id.ivAdd:
			{
				DialogUtil.showAvatarChooseDialog(this, new DialogUtil.AvatarResourceInterface()
				{
					@Override
					public void onCaptureSelected()
					{
						takePhoto();
					}

					@Override
					public void onAlbumSelected()
					{
						pickImageFromGallery();
					}
				});
				break;
			}
			case R.id.btnCommit:
			{
				// Only the text is required; blank or whitespace-only input shows a toast and
				// sends nothing, while pictures are optional because their flags start true.
				String feedback = feedbackText.getText().toString().trim();
				if (TextUtils.isEmpty(feedback))
				{
					ToastUtil.showToast("还没有输入您的建议喔~~");
					return;
				}
				super.showProgress();
				// Each call sends only files whose flag is false, so committing again after a
				// failure resends only the parts that did not succeed.
				uploadImage(imageFile0, 0);
				uploadImage(imageFile1, 1);
				uploadImage(imageFile2, 2);
				// The text request is skipped once it has already succeeded.
				if (!uploadFlags[3])
				HttpService.getInstance(this).sendOpinion(requestTag, EJYApplication.getInstance().getLoginUser().getId(),
						feedback, new HttpUtil.ResponseResultHandler<ResponseResult>()
						{
							@Override
							public void onResult(boolean success, ResponseResult result)
							{
								// Success needs a non-null result whose resultCode parses to 1;
								// anything else reports failure through 999.
								if (result == null || Integer.parseInt(result.resultCode) != 1)
								{
									messageHandler.sendEmptyMessage(999);
									return;
								}
								uploadFlags[3] = true;
								messageHandler.sendEmptyMessage(3);
							}
						});
				break;
			}
		}
	}

	/**
	 * Indices 0 to 2 track the picture slots and 3 the text; true means nothing is left to send.
	 * Example: with one picture added the array is {false, true, true, false}; after that upload
	 * it is {true, true, true, false}, and only once the text succeeds are all four true and the
	 * screen closes.
	 */
	private final boolean[] uploadFlags = new boolean[] { true, true, true, false };

	private void uploadImage(File file, final int index)
	{
		// Null, missing, empty or already uploaded files are not sent, and their flag is left as it is.
		if (file != null && file.exists() && file.length() > 0 && !uploadFlags[index])
		{
			new HttpService(this).uploadFeedbackImage(requestTag, file, new UploadUtil.OnUploadProcessListener()
			{
				@Override
				public void onTotalSize(int size)
				{

				}

				@Override
				public void onProgress(int progressSize)
				{

				}

				@Override
				public void onResult(int responseCode, String responseMessage)
				{
					LogUtil.debug("HttpUtil", "responseCode=" + responseCode + ";message=" + responseMessage);
					// Response code 1 counts as success; the slot index is sent as the message
					// number, which messageHandler uses as the flag index.
					if (responseCode == 1)
					{
						uploadFlags[index] = true;
						messageHandler.sendEmptyMessage(index);
						LogUtil.debug("HttpUtil", "图片上传成功: index = " + index);
					}
					else
					{
						uploadFlags[index] = false;
						messageHandler.sendEmptyMessage(999);
					}
				}
			});
		}
	}

	/**
	 * Messages 0 to 3 mark one part done and queue a 99 check; 99 closes the screen only when no
	 * flag is false; 999 is the shared failure path.
	 */
	private Handler messageHandler = new BaseHandler(this)
	{
		@Override
		public void processMessage(Message msg, int id)
		{
			switch (msg.what)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				{
					// The message number is the uploadFlags index, so only 0 to 3 are valid here.
					uploadFlags[msg.what] = true;
					messageHandler.sendEmptyMessage(99);
					break;
				}
				case 99:
				{
					// Ends true only if every flag is true; the first false stops the loop.
					boolean flag = false;
					for (boolean f : uploadFlags)
					{
						if (f) flag = true;
						else
						{
							flag = false;
							break;
						}
					}
					if (flag)
					{
						ToastUtil.showToast("发送反馈成功");
						hideProgress();
						finish();
					}
					break;
				}
				case 999:
					ToastUtil.showToast("发送反馈失败");
					// Progress is hidden but the screen stays open, so the user can commit again.
					hideProgress();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(FeedbackActivity.this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((EJYApplication) getApplication()).activities.remove(FeedbackActivity.this);
	}

	private boolean contactPrefilled;

	@Override
	protected void onResume()
	{
		super.onResume();
		// The contact field is prefilled once, only when a user id is set.
		if (!contactPrefilled && !TextUtils.isEmpty(EJYApplication.getInstance().getLoginUserId()))
		{
			// Setting the flag first keeps later resumes from overwriting what the user typed.
			contactPrefilled = true;
			contactText.setText("" + EJYApplication.getInstance().getLoginUser().getContact());
			contactText.setSelection(EJYApplication.getInstance().getLoginUser().getContact().length());
		}
	}

	/**
	 * Per-instance id passed with every request this screen sends.
	 */
	private final String requestTag = StringUtil.generateId();
}
