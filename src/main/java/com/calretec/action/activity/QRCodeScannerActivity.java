/*
 * Runs a QR scan screen that takes text from three sources and sends each through
 * handleDecodedText: results delivered to handleDecodeResult, an image picked from the device, or
 * a code typed into a dialog. Camera setup follows the surface lifecycle. onResume either opens
 * the camera at once or waits for surfaceCreated. onPause tears down the decode handler and closes
 * the camera driver, so the next resume rebuilds them. Picked images are decoded on a worker
 * thread and the outcome is passed back to the UI thread. Text pointing to the service host is
 * posted with the user id appended, and the reply chooses the success screen or a toast; any other
 * text is offered for copying to the clipboard.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.QRCodeResultList;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionFragmentUtils;
import com.calretec.action.util.PermissionUtils;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;
import com.calretec.action.widget.zxing.CodeUtils;
import com.calretec.action.widget.zxing.camera.CameraManager;
import com.calretec.action.widget.zxing.camera.PlanarYUVLuminanceSource;
import com.calretec.action.widget.zxing.decoding.CaptureActivityHandler;
import com.calretec.action.widget.zxing.decoding.InactivityTimer;
import com.calretec.action.widget.zxing.decoding.RGBLuminanceSource;
import com.calretec.action.widget.zxing.decoding.ZXingUtils;
import com.calretec.action.widget.zxing.view.ViewfinderView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements SurfaceHolder.Callback so that opening the camera can wait until the preview surface
 * exists.
 */
public class QRCodeScannerActivity extends BaseActivity implements
		SurfaceHolder.Callback {

	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to decide whether
	 * the camera can open immediately or must wait for the callback.
	 */
	private boolean hasSurface;
	/**
	 * Both this and characterSet are reset to null on every onResume and passed as they are to
	 * each new CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	/**
	 * Path of the picked image, read by the worker thread in onActivityResult; it keeps its
	 * previous value when the cursor returns no row.
	 */
	private String photoPath;

	/**
	 * playBeep is false whenever the ringer is not in normal mode; vibrate is set true on every
	 * onResume.
	 */
	private boolean playBeep;
	private boolean vibrate;
	private MediaPlayer mediaPlayer;
	/**
	 * Held as a field so decodeBitmapFile can recycle it once both decode passes are done.
	 */
	private Bitmap scanBitmap;
	SurfaceHolder surfaceHolder;

	/**
	 * Launches the scanner only from the permission callback, and only when the granted request
	 * code is the 4 passed in here.
	 */
	public static void startScanner(final Activity activity) {
		PermissionUtils.requestPermission(activity, 4,
				new PermissionUtils.PermissionGrant() {
					@Override
					public void onGranted(int requestCode) {

						switch (requestCode) {
						case 4: {
							Intent intent = new Intent(activity,
									QRCodeScannerActivity.class);
							activity.startActivity(intent);
						}
						break;
						}

					}
				});

	}

	/**
	 * Before API 23 there are no runtime permissions, so the scanner starts directly; from 23 on,
	 * the fragment requests permission first. Both paths start the scanner from the given activity
	 * with request code 256.
	 */
	public static void startScannerForResult(final Activity activity,final Fragment fragment) {

		if (Build.VERSION.SDK_INT < 23) {
			Intent intent = new Intent();
			intent.setClass(activity, QRCodeScannerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivityForResult(intent, 256);

		} else {

			PermissionFragmentUtils.requestPermission(fragment,
					4, new PermissionFragmentUtils.PermissionGrant() {

				@Override
				public void onPermissionGranted(int requestCode) {

					switch (requestCode) {
					case 4: {
						Intent intent = new Intent();
						intent.setClass(activity,
								QRCodeScannerActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivityForResult(intent, 256);
					}
					break;
					}
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_qrcode_scanner;
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void onFirstResume() {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Opens the camera only on the first creation after the flag was cleared, so a repeated
	 * callback does not open the driver twice.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	/**
	 * Clearing the flag makes the next onResume register for surfaceCreated instead of opening the
	 * camera on a surface that no longer exists.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 512 is handled, which is the image picker started by the middle
		// viewfinder button, and only when the picker returned RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 512:

				String[] proj = { MediaStore.Images.Media.DATA };

				// 获取选中图片的路径
				Cursor cursor = getContentResolver().query(data.getData(),
						proj, null, null, null);

				// Reads the file path from the DATA column; if the provider gives null,
				// ZXingUtils.getImagePath resolves it from the URI instead. With no row, photoPath
				// is left unchanged.
				if (cursor.moveToFirst()) {

					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					photoPath = cursor.getString(column_index);
					if (photoPath == null) {

						photoPath = ZXingUtils.getImagePath(getApplicationContext(),
								data.getData());

					}

					LogUtil.debug(photoPath);

				}

				cursor.close();

				// Decoding a full image is kept off the UI thread. A null result, which includes
				// an empty path, opens the error screen; otherwise the text is re-read by
				// fixEncoding before it is handled.
				new Thread(new Runnable() {
					public void run() {
						final Result result = decodeBitmapFile(photoPath);
						// The dialogs, toasts and callbacks that handleDecodedText may create
						// belong on the UI thread; this thread ends once it has handed the result
						// over.
						runOnUiThread(new Runnable() {
							public void run() {
								if (result == null) {
									LogUtil.debug("图片格式有误");

									QRCodeScannerErrorActivity.startErrorScreen(QRCodeScannerActivity.this);
								} else {

								String fixedResult = fixEncoding(result.toString());
								LogUtil.debug("图片解析的结果: " + fixedResult);
								handleDecodedText(fixedResult);
								}
							}
						});
					}
				}).start();

				break;
			}

		}

	}


	/**
	 * Initializes CameraManager before any surface callback can reach initCamera. It also adds
	 * this activity to the application's activities list, and onDestroy removes it again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scanner);
		((EJYApplication) getApplication()).activities.add(this);
		CameraManager.init(getApplicationContext());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		setTitle();

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	/**
	 * Wires the buttons. The left bar button opens manual entry and the right bar button finishes
	 * the screen. The right viewfinder bitmap switches the light according to its pressed state,
	 * and the middle bitmap opens an image picker.
	 */
	private void setTitle() {
		TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
		topBar.setTopBarTitle("");
		topBar.setTopBarRightText(ValueUtil
				.getString(R.string.scan_top_right_button_text));
		topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
			@Override
			public void onLeftClick() {
				showManualInputDialog();
			}

			@Override
			public void onRightClick() {

				finish();
			}
		});

		viewfinderView
				.setOnRightBitmapPressedListener(new ViewfinderView.OnRightBitmapPressedListener() {

					@Override
					public void onRightBitmapPressed(boolean bool) {

						CodeUtils.setLightEnabled(bool);

					}
				});

		viewfinderView
				.setOnLeftBitmapPressedListener(new ViewfinderView.OnLeftBitmapPressedListener() {

					@Override
					public void onLeftBitmapPressed() {

					}
				});

		viewfinderView
				.setOnMiddleBitmapPressedListener(new ViewfinderView.OnMiddleBitmapPressedListener() {

					@Override
					public void onMiddleBitmapPressed() {

						Intent intent = new Intent();
						// ACTION_OPEN_DOCUMENT only exists from API 19, so older devices use
						// ACTION_GET_CONTENT; the chosen image comes back to onActivityResult
						// under request code 512.
						if (Build.VERSION.SDK_INT < 19) {
							intent.setAction(Intent.ACTION_GET_CONTENT);

						} else {
							intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

						}

						intent.setType("image/*");

						Intent wrapperIntent = Intent.createChooser(intent,
								"选择二维码图片");
						startActivityForResult(wrapperIntent, 512);

					}
				});
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		// Stops the inactivity timer before the activity is removed from the application's list.
		inactivityTimer.shutdown();
		LogUtil.debug("test", "onDestroy begin " + Thread.currentThread().getName());
		((EJYApplication) getApplication()).activities.remove(this);
		super.onDestroy();
		LogUtil.debug("test", "onDestroy end " + Thread.currentThread().getName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Quits the decode handler synchronously and nulls it so that initCamera builds a fresh
		// one on resume; the driver is closed only if CameraManager was initialized.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		if (CameraManager.isInitialized()) {
			CameraManager.get().closeDriver();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The holder is looked up again on every resume. If the surface already exists the camera
		// opens now; otherwise this activity is added as callback and surfaceCreated opens it.
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view))
				.getHolder();
		if (hasSurface) {
			
			initCamera(surfaceHolder);
		} else {

			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		// Sound stays on only in normal ringer mode; silent and vibrate modes turn it off before
		// initBeepSound runs.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	/**
	 * If opening the driver throws, the method returns without creating a handler, so nothing is
	 * decoded until a later resume succeeds. An existing handler is kept.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
	
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Returns null when the path is empty, the file cannot be decoded or no QR code is found. The
	 * image is first only measured, then loaded with a sample size of its height divided by 200: a
	 * 1000-pixel-tall image gives 5, leaving about 200 rows, while anything under 200 pixels tall
	 * gives 0, which is raised to 1.
	 */
	protected Result decodeBitmapFile(String path) {
		Result result = null;

		if (!TextUtils.isEmpty(path)) {
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // 先获取原大小
			scanBitmap = BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false; // 获取新的大小
			int sampleSize = (int) (options.outHeight / (float) 200);
			if (sampleSize <= 0) {
				sampleSize = 1;

			}
			options.inSampleSize = sampleSize;
			scanBitmap = BitmapFactory.decodeFile(path, options);
			if (scanBitmap != null) {

				// The first pass feeds the luminance bytes from toYuvData to a MultiFormatReader
				// and only logs its text. The returned Result comes solely from the second,
				// QR-only pass over the RGB data, with a UTF-8 hint.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
						toYuvData(scanBitmap), scanBitmap.getWidth(),
						scanBitmap.getHeight(), 0, 0, scanBitmap.getWidth(),
						scanBitmap.getHeight());
				BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(
						source));

				MultiFormatReader reader = new MultiFormatReader();
				try {
					String resultText = reader.decode(bitmap1).getText();

					LogUtil.debug(resultText);
				} catch (Exception e) {
					e.printStackTrace();
				}

				RGBLuminanceSource source1 = new RGBLuminanceSource(scanBitmap);
				BinaryBitmap bitmap2 = new BinaryBitmap(new HybridBinarizer(
						source1));
				QRCodeReader reader1 = new QRCodeReader();
				try {
					result = reader1.decode(bitmap2, hints);
				} catch (Exception e) {
					e.printStackTrace();

					result = null;

				}

				// Recycled after both passes, so the bitmap must not be used after this point.
				BitmapUtil.recycleBitmap(scanBitmap);
			}
		}

		return result;
	}

	/**
	 * Notifies the inactivity timer and plays feedback before inspecting the text. Empty text
	 * opens the error screen and finishes, without recycling the bitmap. Any other text recycles
	 * the bitmap and goes to handleDecodedText.
	 */
	public void handleDecodeResult(Result result, Bitmap bitmap) {

		inactivityTimer.onActivity();
		playBeepAndVibrate();

		String resultString = result.getText();
		if (resultString.equals("")) {
			ToastUtil.showToast("Scan failed!");
			LogUtil.debug("QRCode Scan failed!");
			QRCodeScannerErrorActivity.startErrorScreen(this);
			finish();

		} else {

			LogUtil.debug("QRCode result is " + resultString);

			BitmapUtil.recycleBitmap(bitmap);

			handleDecodedText(resultString);

		}
	}

	/**
	 * Shared endpoint for camera, picked-image and manual input. Only an HTTP URL whose host
	 * passes isServiceHost is posted, with a token parameter holding the login user id: a URL
	 * ending in /code becomes /code?token= followed by the id. Any other text is shown in a dialog
	 * whose confirm button copies it.
	 */
	private void handleDecodedText(final String text) {

		LogUtil.debug("HttpUtil", "二维码数据:" + text);
		if (StringUtil.isHttpUrl(text) && isServiceHost(text)) {

			String url = text + "?"
					+ "token"

					+ "="
					+ EJYApplication.getInstance().getLoginUserId();

			HttpService apiManager = HttpService
					.getInstance(EJYApplication.getInstance());
			apiManager.postRequest(url,
					new HttpUtil.ResponseResultHandler<QRCodeResultList>() {
						@Override
						public void onResult(boolean isSuccess,
								QRCodeResultList obj) {

							// Every branch finishes this activity. Code 1 stores the reply in
							// SharedVariable.qrCodeResult before the success screen starts,
							// because that screen reads it from there. Code 20022 shows an
							// expired-code toast, and null or any other code shows a generic error
							// toast.
							if (obj == null) {
								finish();
								ToastUtil.showToast("二维码错误");
								LogUtil.debug("HttpUtil", "obj==null");
							} else {
								switch (obj.resultCode) {
								case 1:
									SharedVariable.qrCodeResult = obj;
									finish();
									QRCodeScannerSuccessActivity
											.startSuccessScreen(QRCodeScannerActivity.this);
									break;
								case 20022:
									finish();
									ToastUtil.showToast("二维码已失效!");
									LogUtil.debug(
											"HttpUtil",
											obj == null ? "obj==null"
													: "obj.resultCode = "
															+ obj.resultCode);
									break;
								default:
									finish();
									ToastUtil.showToast("二维码错误");
									LogUtil.debug(
											"HttpUtil",
											obj == null ? "obj==null"
													: "obj.resultCode = "
															+ obj.resultCode);
								}

							}
						}
					}, QRCodeResultList.class);

		} else {
			
			DialogUtil.showClearCacheDialog(QRCodeScannerActivity.this, text,
					new DialogUtil.DialogConfirmCancelInterface() {

						@Override
						public void onConfirmed() {
					
							// The text is trimmed before copying; confirm and cancel both end the
							// scanner.
							ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							c.setText(text.trim());
							ToastUtil.showToast("文本已复制到剪切板");
							finish();

						}

						@Override
						public void cancel() {
							finish();
						}
					});

		}

	}

	/**
	 * Returns false for URLs with no parseable host. The host is lower-cased with a fixed locale,
	 * then must equal the service host or end with a dot followed by it, so any subdomain passes.
	 * A host that only ends with the same letters, with no dot before them, is rejected.
	 */
	private static boolean isServiceHost(String url) {
		String host = Uri.parse(url.trim()).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("api.qrservice.example")
				|| host.endsWith(".api.qrservice.example");
	}

	/**
	 * If every character fits ISO-8859-1, the string is turned back into those bytes and read
	 * again as GB2312; otherwise it is returned unchanged. An UnsupportedEncodingException leaves
	 * the result as the empty string.
	 */
	private String fixEncoding(String result) {

		String fixedResult = "";

		String stringExtra = result;
		try {
			if (Charset.forName("ISO-8859-1").newEncoder()
					.canEncode(stringExtra)) {

				stringExtra = new String(stringExtra.getBytes("ISO-8859-1"),
						"GB2312");

				LogUtil.debug(" ISO8859-1 :" + stringExtra);
			} else {
				LogUtil.debug(" stringExtra :" + stringExtra);
			}
			
			fixedResult = stringExtra;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			return fixedResult;
	}

	private void showManualInputDialog() {

		DialogUtil.showInputDialogWithHint(QRCodeScannerActivity.this, "提示",
				"请输入要解析的条码号", new DialogUtil.DialogConfirmEditInterface() {

					@Override
					public void onTextConfirmed(String text) {
						LogUtil.debug("HttpUtil", "手动输入的条码为: " + text);

						// Typed input takes the same path as a scanned code.
						handleDecodedText(text);

					}

				});

	}

	/**
	 * Builds the player at most once and only while sound is enabled, and plays the beep at one
	 * tenth volume. If loading throws, the player stays null, and playBeepAndVibrate then skips
	 * the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * The 200 ms vibration depends only on the vibrate flag, not on whether sound is enabled.
	 */
	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	/**
	 * The buffer holds w*h*3/2 bytes, for example 30000 for a 100 by 200 bitmap, but the loop
	 * writes only the first w*h, here 20000; the remaining bytes stay zero.
	 */
	public byte[] toYuvData(Bitmap bitmap) {

		int w = bitmap.getWidth();

		int h = bitmap.getHeight();

		int[] pixels = new int[w * h];

		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		byte[] yuvdata = new byte[w * h * 3 / 2];

		int rgb;

		int B;

		int G;

		int R;

		int index;

		int Y;

		int U;

		int V;

		for (int i = 0; i < h; i++) {

			for (int j = 0; j < w; j++) {

				index = i * w + j;

				// Masks off the top byte, leaving the three colour bytes that are split below.
				rgb = pixels[index] & 0xffffff;

				// gets rgb

				R = rgb & 0xff;

				G = (rgb >> 8) & 0xff;

				B = (rgb >> 16) & 0xff;

				// Integer BT.601 luma: the weights sum to 220 out of 256, plus an offset of 16, so
				// all channels at 255 give 235 and all at 0 give 16.
				Y = (66 * R + 129 * G + 25 * B + 128 >> 8) + 16;

				U = (-38 * R - 74 * G + 112 * B + 128 >> 8) + 128;

				V = (112 * R - 94 * G - 18 * B + 128 >> 8) + 128;

				// Clip Y to [16, 255]; only the Y plane is filled

				Y = Y < 16 ? 16 : (Y > 255 ? 255 : Y);

				yuvdata[index] = (byte) (Y < 16 ? 16 : (Y > 255 ? 255 : Y));

			}

		}

		return yuvdata;

	}

}
