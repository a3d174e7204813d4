/*
 * Scans a code from the live camera preview, from a gallery image, or from text typed into a
 * dialog, and routes the resulting text. The camera opens only once the activity is resumed and
 * the preview surface exists; initCamera then builds a CaptureActivityHandler, and onPause quits
 * that handler and closes the camera driver. All three input paths end in handleResultText, which
 * decides the outcome. If the activity was launched with the cloud flag, it returns the text to
 * the caller. Otherwise it sends setup and API codes to the server, rejects empty or non-URL text,
 * or asks before opening any other link. Gallery images are decoded on a worker thread, and the
 * result is handed back on the main thread.
 */
package com.calretec.action.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.common.Switcher;
import com.calretec.action.entity.NewQRCodeResultList;
import com.calretec.action.entity.QRCodeResultList;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.zxing.CodeUtils;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import com.calretec.action.ui.widget.zxing.decoding.CaptureActivityHandler;
import com.calretec.action.ui.widget.zxing.decoding.InactivityTimer;
import com.calretec.action.ui.widget.zxing.decoding.RGBLuminanceSource;
import com.calretec.action.ui.widget.zxing.decoding.ZXingUtils;
import com.calretec.action.ui.widget.zxing.view.ViewfinderView;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

public class QRCodeScannerActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Preview holder, fetched again on every onResume, so it always belongs to the current view.
     */
    SurfaceHolder surfaceHolder;
    /**
     * When true, every result is returned to the caller with result code 202, even empty text, and
     * none of the other routing in handleResultText runs.
     */
    private boolean fromCloud = false;
    /**
     * Created only by initCamera when null, and set back to null in onPause, so each resume after
     * a pause builds a fresh handler.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed. It tells onResume whether the camera can
     * open at once or must wait for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on each onResume: it is false unless the ringer is in normal mode.
     */
    private boolean playBeep;
    /**
     * Set to true on every resume and never cleared, so each successful decode vibrates.
     */
    private boolean vibrate;
    private ViewfinderView viewfinderView;
    /**
     * Written on the main thread in onActivityResult, before the worker thread that reads it is
     * started.
     */
    private String imagePath;
    private TopBar topBar;
    /**
     * Both fields are only ever assigned null in this class, and that is the value handed to
     * CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    /**
     * 解析二维码图片
     */
    public static Result decodeQRCodeFromFile(String path) {
        // Returns null for an empty path, for a file BitmapFactory cannot read, or when no code is
        // found. Decode exceptions are caught and printed rather than thrown.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Result result = null;
        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }

        // The whole image is decoded at full size into one int per pixel. For example, a 1000x800
        // photo needs 800,000 ints, about 3.2 MB, so very large images can be costly here.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer thresholds luminance locally into black and white. MultiFormatReader
        // then tries all the formats it supports, not only QR.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new MultiFormatReader();
        try {
            result = reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // If opening the driver throws, the method returns without a handler, so no frames are
        // decoded until a later resume opens the camera.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception e) {
            return;
        }
        // An existing handler is kept; only a null one, after startup or after onPause, is
        // replaced.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * 处理二维码结果
     */
    private void handleResultText(String result) {
        LogUtil.debug("HTTP_TAG", "二维码数据:" + result);
        // The order of the checks matters. Cloud mode is tested first, then the setup-URL prefix,
        // and only after that the empty and URL-format checks.
        if (fromCloud) {
            setResult(202, new Intent().putExtra("QR_CODE_RESULT_FROM_CLOUD", result));
            finish();
        } else if (result.startsWith(Constant.Url.NEW_QR_CODE_URL)) {//进入配网
            LogUtil.debug("HTTP_TAG", "--------------新二维码配网拿到的地址=" + result);
            // The flag is joined with "&", so it is added as one more parameter after the query
            // already in the scanned URL.
            String requestUrl = result + "&as=1";
            HttpUtil.getInstance().request(false, requestUrl, new HttpUtil.ResponseCallBack() {

                @Override
                public void onSuccess(String body) {
                    LogUtil.debug("HTTP_TAG", "---------------新的二维码扫描结果json数据：" + body);
                    // The body's "result" field is itself a JSON string, parsed as
                    // NewQRCodeResultList. If that parse gives null, the scanned URL opens in the
                    // device web page instead.
                    String jsonResult = JsonUtil.getString(body, "result");
                    LogUtil.debug("HTTP_TAG", "---------------新的二维码扫描结果json-result数据：" + jsonResult);
                    NewQRCodeResultList newQRCodeResultList = JsonUtil.fromJson(jsonResult, NewQRCodeResultList.class);
                    // Finishing before any screen opens means the scanner leaves the back stack
                    // whichever branch runs next.
                    finish();
                    if (newQRCodeResultList != null) {
                        // Code "0" is success. With code "0" but no data, nothing opens and the
                        // scanner just closes.
                        if ("0".equals(newQRCodeResultList.code)) {
                            if (newQRCodeResultList.data != null) {
                                // Types "uuid" and "sb" open network setup with data.idparame.uuid.
                                // Every other type, including unknown ones, opens the scanned URL
                                // in the device web page.
                                if ("uuid".equals(newQRCodeResultList.data.type)) {
                                    //  新二维码
                                    String uuid = newQRCodeResultList.data.idparame.uuid;
                                    finish();
                                    openActivityWithExtras(QRCodeDistributionActivity.class, "QR_CODE_RESULT_FROM_UUID", uuid);
                                } else if ("sb".equals(newQRCodeResultList.data.type)) {
                                    String uuid = newQRCodeResultList.data.idparame.uuid;
                                    finish();
                                    openActivityWithExtras(QRCodeDistributionActivity.class, "QR_CODE_RESULT_FROM_UUID", uuid);
                                } else if ("sp".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else if ("np".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else if ("ysp".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else if ("yhj".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else if ("tg".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else if ("czk".equals(newQRCodeResultList.data.type)) {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                } else {
                                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                                }
                            }
                        } else { //  错误码不是0时
                            // Concatenating with "" turns a null descript into the text "null"
                            // rather than throwing.
                            showMessageDialog("" + newQRCodeResultList.descript);
                        }
                        finish();
                    } else {
                        openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", result);
                    }
                }

                @Override
                public void onFailure2(String errorMsg) {
                    // Network failure closes the scanner and shows the error text as a toast.
                    finish();
                    ToastUtil.showToast(errorMsg);
                }
            });
        } else if (StringUtil.isEmpty(result)) {
            showMessageDialog("二维码数据为空,请重新扫描");
        } else if (!StringUtil.isHttpUrl(result)) {//不是URL的格式处理
            showMessageDialog("二维码数据错误,请重新扫描");
        } else if (result.startsWith(Switcher.apiUrl)) {

            String finalResult2 = result;
            HttpUtil.getInstance().request(false, result, new HttpUtil.ResponseCallBack() {

                @Override
                public void onSuccess(String body) {
                    // Each branch closes the scanner itself; the expired-code message stays on it until confirmed.
                    if (!JsonUtil.isJson(body)) {
                        // On an error body (no JSON) the failure handler runs, and the scanned URL is still
                        // opened in the device web page.
                        onFailure2(HttpService.getErrorMessage(body));
                        openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", finalResult2);
                    } else {
                        QRCodeResultList qrcodeResultList = JsonUtil.fromJson(body, QRCodeResultList.class);
                        switch (qrcodeResultList.resultCode) {
                            case 1:
                                // QRCodeScannerSuccessActivity reads .data from this shared field
                                // in its initContent, so the field must be set before that screen
                                // opens.
                                App.Intent_data.qrCodeResultList = qrcodeResultList;
                                finish();
                                openActivity(QRCodeScannerSuccessActivity.class);
                                break;
                            // Every resultCode other than 1 shows the expired message, not only
                            // 20022.
                            case 20022: //二维码过期
                            default:
                                showMessageDialog("该二维码已过期,请重新扫描");
                                break;
                        }
                    }
                }

                @Override
                public void onFailure2(String errorMsg) {
                    // Unlike the setup-URL request, a failure here closes the scanner without
                    // showing any message.
                    finish();
                }
            });
        } else { //如果是其它设备二维码,询问用户是否进去对应的链接
            String finalResult = result;
            // Any other http URL needs confirmation before it goes to ACTION_VIEW. Confirm and
            // cancel both close the scanner.
            DialogUtil.showConfirmDialog(currentActivity, "是否打开链接", result, new DialogUtil.ConfirmCancelInterface.Null() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalResult));
                    startActivity(intent);
                    finish();
                }
                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
    }

    /**
     * 显示提示框
     */
    private void showMessageDialog(String msg) {
        // Confirming closes the scanner, so each message dialog ends the scan session instead of
        // resuming the camera.
        DialogUtil.showConfirmDialog(currentActivity, "", msg, new DialogUtil.ConfirmInterface() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    /**
     * 解决乱码
     */
    private String fixEncoding(String str) {
        try {//如果编码为ISO-8859-1则进行转码
            // Text that fits in ISO-8859-1 is treated as GB2312 bytes that were read as Latin-1,
            // and its bytes are decoded again as GB2312. Plain ASCII comes out unchanged, because
            // GB2312 encodes it the same way. Text already holding characters outside Latin-1 is
            // left as is.
            if (Charset.forName("ISO-8859-1").newEncoder().canEncode(str)) {
                str = new String(str.getBytes("ISO-8859-1"), "GB2312");
                LogUtil.debug("HTTP_TAG", " ISO8859-1 :" + str);
            } else {
                LogUtil.debug("HTTP_TAG", " stringExtra :" + str);
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset yields an empty string, which is still passed on to
            // handleResultText.
            str = "";
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Undoes the manual-input state: restores the title and gallery button, returns the viewfinder
     * to scan mode and restarts the preview that the input dialog stopped.
     */
    private void resetScanner() {
        topBar.setTitle("扫描二维码");
        topBar.setTopBarRightText("相册");
        viewfinderView.setState(false);
        CameraManager.get().startPreview();
    }

    /**
     * 播放提示音,震动
     */
    private void playBeepAndVibrate() {
        // mediaPlayer stays null if MediaPlayer.create failed or if the ringer was not normal on
        // every resume so far.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        PermissionUtil.requestPermission(currentActivity, 2);
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extra leaves fromCloud false, which means normal routing.
            fromCloud = getIntent().getExtras().getBoolean("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN", false);
        }
        // Must run before any CameraManager.get(). onPause guards its own call with isInitialized.
        CameraManager.init(getApplicationContext());//初始化CameraManager
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("扫描二维码");
        topBar.setTopBarRightText("相册");
        topBar.setTopBarRightTextColor(ValueUtil.getColor(R.color.common_text_color));
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                // 打开图片文件夹选择图片
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 101 is the one matched in onActivityResult.
                startActivityForResult(intent, 101);

            }

        });
        viewfinderView.setOnFlightLightBitmapPressedListener(new ViewfinderView.OnFlightLightBitmapPressedListener() {
            @Override
            public void onFlightLightToggled(boolean isShowing) {
                // The flashlight follows the viewfinder toggle state directly.
                CodeUtils.setFlashLight(isShowing);
            }
        });
        //手动输入二维码
        viewfinderView.setOnBarCodeBitmapPressedListener(new ViewfinderView.OnBarCodeBitmapPressedListener() {
            @Override
            public void onBarCodeBitmapPressed() {

                // Manual input stops the preview while the dialog is open. Each way out of the
                // dialog (OK, cancel, back key) calls resetScanner to restart it.
                topBar.setTitle("输入二维码/条码");
                topBar.setTopBarRightGone();
                viewfinderView.setState(true);
                CameraManager.get().stopPreview();
                AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
                // The custom content is set after show(), because AlertDialog installs its own
                // layout when shown, which would otherwise replace it.
                dialog.show();
                //设置点击空白区域不能取消Dialog
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Key code 4 is the back key. Returning false lets the dialog still handle
                        // the key and dismiss itself.
                        if (keyCode == 4) {
                            resetScanner();
                        }
                        return false;
                    }
                });
                Window window = dialog.getWindow();
                window.setContentView(R.layout.dialog_input_qrcode);
                window.setBackgroundDrawableResource(R.color.transparent);
                final EditText inputView = ViewUtil.findView(window, R.id.etContent);
                //设置软键盘弹出模式
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                //确定
                ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        String result = ViewUtil.getText((TextView) inputView); // 获取EditText 的内容;
                        LogUtil.debug("HTTP_TAG", "手动输入的条码为: " + result);
                        // 扫码后结果处理;
                        handleResultText(result);
                        // The preview restarts right after routing, even while a request or dialog
                        // started by handleResultText is still pending.
                        resetScanner();
                    }
                });
                //取消
                ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        resetScanner();
                    }
                });
            }
        });
        // The camera waits for surfaceCreated until the surface is known to exist.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    /**
     * 处理扫描到的二维码
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // A null result is ignored, with no beep and no error screen.
        if (result != null) {
            inactivityTimer.onActivity();
            playBeepAndVibrate();//播放提示音,震动
            String scannerResult = result.getText();
            // Empty text opens the error screen and closes the scanner. Otherwise the barcode
            // bitmap is recycled before routing, so it must not be used afterwards.
            if (scannerResult.equals("")) {
                ToastUtil.showToast("二维码无效");
                LogUtil.debug("HTTP_TAG", "QRCode Scan failed!");
                openActivity(QRCodeScannerErrorActivity.class);
                finish();
            } else {
                LogUtil.debug("HTTP_TAG", "QRCode result is " + scannerResult);
                BitmapUtil.recycleBitmap(barcode);
                handleResultText(scannerResult);//处理扫描后的结果
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    /**
     * 相册获取图片处理解析
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //code == RESULT_OK是确保用户的确选中了一张图片，否则返回数据可能为空；
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    // 获取选中图片的路径
                    Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                            if (imagePath == null) {
                                imagePath = ZXingUtils.getImagePath(getApplicationContext(), data.getData());
                            }
                            LogUtil.debug("HTTP_TAG", imagePath);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Decoding runs off the main thread; the result is handled back on the main
                    // thread, where the UI calls below belong, and the decoding thread ends.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 通过扫描解析二维码图片
                            final Result result = decodeQRCodeFromFile(imagePath);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result == null) {
                                        LogUtil.debug("HTTP_TAG", "图片格式有误");
                                        openActivity(QRCodeScannerErrorActivity.class);
                                    } else {
                                        // 数据返回
                                        String recode = fixEncoding(result.toString());
                                        LogUtil.debug("HTTP_TAG", "图片解析的结果: " + recode);
                                        handleResultText(recode);
                                    }
                                }
                            });
                        }
                    }).start();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer when the activity is destroyed.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quitting and clearing the handler before the camera closes stops decoding against a
        // closed driver, and lets the next resume create a new handler.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        if (CameraManager.isInitialized()) {
            CameraManager.get().closeDriver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceHolder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
        // If the surface survived the pause, the camera opens now. Otherwise the callback is
        // registered and surfaceCreated opens it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // The push-buffers type is needed for camera preview on old Android versions and is
            // ignored on later ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes both turn the beep off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is created once and reused on later resumes.
        if (playBeep && mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(beepCompletionListener);
            }
        }
        vibrate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from calling initCamera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marks the surface as gone, so the next onResume waits for surfaceCreated before opening
        // the camera.
        hasSurface = false;
    }

    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding to the start lets the next start() replay the beep from its beginning.
            mediaPlayer.seekTo(0);
        }
    };
}
