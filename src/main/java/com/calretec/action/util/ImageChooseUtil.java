/*
 * Starts image picking from the gallery, capture with the camera, and an optional 1:1 crop, then
 * turns each result into a downsampled, JPEG-recompressed Bitmap for a Callback. Callers start a
 * flow with startPick or startCamera and forward their Activity's onActivityResult here, where
 * request codes 101 (gallery), 102 (camera) and 103 (crop) are dispatched. Crop flags and the
 * camera's target file live in static fields; the camera values are also written to preferences,
 * so the file can still be found after the process is recreated. A crop started from either flow
 * returns as request 103 and is reported through onBitmap.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 描述: 图片选择工具类
 */
public class ImageChooseUtil {

    /**
     * 从图库选择图片
     *
     * @param activity 上下文
     */
    public static void startPick(Activity activity, boolean cropAfterPick) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // 获取手机图库
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The flag is stored after launching and read when result 101 arrives, so another call
        // made before that result replaces it.
        activity.startActivityForResult(intent, 101);
        ImageChooseUtil.cropAfterPick = cropAfterPick;
    }

    /**
     * Static state shared by every caller, so only one pick or capture flow can be tracked at a
     * time.
     */
    private static boolean cropAfterPick = false;
    private static boolean cropAfterCamera = false;

    /**
     * 调用相机
     *
     * @param activity 上下文
     */
    public static void startCamera(Activity activity, String saveDir, String fileName, boolean cropAfterCamera) {
        Intent aimIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 拍照结果保存的文件
        File file = new File(saveDir, fileName);
        // Stored so that onActivityResult can find the same file. Because EXTRA_OUTPUT is
        // given, the result intent is not used to find the photo.
        ImageChooseUtil.saveDir = saveDir;
        ImageChooseUtil.saveFileName = fileName;
        // The camera app receives a content Uri from the app's FileProvider with authority
        // packageName + ".fileprovider". FileProvider.getUriForFile throws
        // IllegalArgumentException unless that provider's configured paths cover saveDir.
        aimIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        activity.startActivityForResult(aimIntent, 102);
        ImageChooseUtil.cropAfterCamera = cropAfterCamera;
        // Kept in the preferences too: the app's process may end while the camera is in front.
        SPUtil.put("CAMERA_SAVE_DIR", saveDir);
        SPUtil.put("CAMERA_SAVE_FILE_NAME", fileName);
        SPUtil.put("CAMERA_CROP", cropAfterCamera);
    }

    public static void startCameraDefault(Activity activity, boolean cropAfterCamera) {
        // The name is the current wall-clock time in ms plus ".png", written to the last saveDir
        // used.
        startCamera(activity, saveDir, System.currentTimeMillis() + ".png", cropAfterCamera);
    }

    /**
     * Defaults to the external storage root. startCamera replaces it with each saveDir it is
     * given, which startCameraDefault then reuses.
     */
    private static String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private static String saveFileName = "";


    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity context, Callback callback) {
        // -1 is Activity.RESULT_OK, and any other code goes to onResultCode. With a null callback
        // nothing happens at all, not even the crop.
        if (resultCode != -1) {
            if (callback != null) {
                callback.onResultCode(resultCode);
            }
        } else if (callback != null) {
            Bitmap bitmap = null;
            //二次加载图片，防止oom
            switch (requestCode) {
                case 101: {
                    // The Uri may be null. Decoding then yields null, and the callback still fires
                    // with both values. The crop starts after the callback, using the picked Uri.
                    Uri uri = (data != null) ? data.getData() : null;
                    bitmap = decodeSampledBitmap(context, uri);
                    callback.onPickedImage(uri, bitmap);
                    if (cropAfterPick) {
                        startCrop(context, uri);
                    }
                    LogUtil.debug("HTTP_TAG", "------------  uri is " + (uri == null ? "null" : uri.toString()));
                }
                break;
                case 102: {
                    // Read back from preferences, with the static values passed as defaults, so
                    // the target file can still be found if the process restarted while the camera
                    // was open.
                    saveDir = (String) SPUtil.get("CAMERA_SAVE_DIR", saveDir);
                    saveFileName = (String) SPUtil.get("CAMERA_SAVE_FILE_NAME", saveFileName);
                    cropAfterCamera = (Boolean) SPUtil.get("CAMERA_CROP", cropAfterCamera);
                    Uri uri = Uri.fromFile(new File(saveDir, saveFileName));
                    LogUtil.debug("HTTP_TAG", "------------ file.getAbsolutePath()" + new File(saveDir, saveFileName).getAbsolutePath());
                    bitmap = decodeSampledBitmap(context, uri);
                    callback.onCameraImage(uri, bitmap);
                    if (cropAfterCamera) {
                        startCrop(context, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(saveDir, saveFileName)));
                    }
                    LogUtil.debug("HTTP_TAG", "------------  uri is " + (uri == null ? "null" : uri.toString()));
                }
                break;
                case 103:
                    // The crop's bitmap comes from the "data" extra requested by return-data, and
                    // is not downsampled or recompressed. If the extra is absent, onBitmap still
                    // runs, with null.
                    if (data != null && data.getParcelableExtra("data") != null) {
                        bitmap = data.getParcelableExtra("data");
                    }
                    callback.onBitmap(bitmap);
                    break;
                default:
                    LogUtil.debug("HTTP_TAG", "------------  other requestCode, value is " + requestCode);
                    break;
            }
        }
    }

    private static void startCrop(Activity activity, Uri uri) {
        // Asks for a fixed 1:1 aspect and 150x150 output, returned as a bitmap in the result
        // intent under "data".
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, 103);
    }

    private static Bitmap decodeSampledBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        // Returns null when context or uri is null, when the bounds pass reports -1 for the size,
        // or when opening a stream throws. The stream is opened twice because the bounds pass
        // consumes the first one.
        if (context == null || uri == null) return bitmap;
        try {
            //需要测量一下图片的大小 options 分为两次进行加载，第一次为了取图片大小
            //第二次才是真正的加载图片 解析大小 宽高的值 为了防止oom
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: outWidth and outHeight are filled in, but no pixels are allocated.
            options.inJustDecodeBounds = true;//第一次测量图片的大小
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            /*
            这段代码首先将inJustDecodeBounds设置为true,该方法会读取图片的原始大小，
            但是并不加载图片，其中数据保存在了Options的outWidth和outHeight中。
             */
            BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }
            int width = options.outWidth;
            int height = options.outHeight;
            // 无法解析图片尺寸时返回 null

            if (width == -1 || height == -1) return bitmap;
            float targetHeight = context.getResources().getDisplayMetrics().heightPixels;
            float targetWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The longer side is divided by the matching screen size and truncated, e.g. a
            // 4000x3000 image on a 1080px-wide screen gives 3. The decoder rounds that down to a
            // power of two, 2. Square images use the width branch.
            int simpleSize = 1;
            if (width >= height && width > targetWidth) {
                simpleSize = (int) (width / (float) targetWidth);
            } else if (width < height && height > targetHeight) {
                simpleSize = (int) (height / (float) targetHeight);
            }
            if (simpleSize <= 0) {
                simpleSize = 1;
            }
            // Fresh Options, so inJustDecodeBounds is false for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = simpleSize;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //为了减少内存中的bitmap需要压缩一下,取质量和大小的平衡
        bitmap = compressBitmap(bitmap);
        return bitmap;
    }

    //内存中的压缩
    private static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        int options = 100;
        // The first encoding is at quality 80. While its size in whole KB exceeds 50 (52224 bytes
        // or more), the bitmap is re-encoded at quality 100, 90, 80 and so on. The loop stops once
        // the size is small enough or after quality 20 has been tried. For example, an image still
        // over the limit at every step ends with the quality-20 bytes.
        while (byteArrayOutputStream.toByteArray().length / 1024 > 50
                && options > 10) {
            byteArrayOutputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options,
                    byteArrayOutputStream);
            options -= 10;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        // Decoded back from the JPEG bytes, so the result is a new bitmap with JPEG artifacts and
        // no alpha.
        bitmap = BitmapFactory.decodeStream(inputStream, null, null);
        return bitmap;
    }


    /**
     * Used only when onActivityResult receives a non-null callback. At most one method runs per
     * result, and none for an unknown request code.
     */
    public interface Callback {
        /**
         * 结果码不是 RESULT_OK 时回调
         *
         * @param resultCode {@link Activity#RESULT_CANCELED}
         *                   , {@link Activity#RESULT_FIRST_USER}
         */
        void onResultCode(int resultCode);

        /**
         * Gallery result. Either argument may be null.
         */
        void onPickedImage(Uri uri, Bitmap bitmap);

        void onCameraImage(Uri uri, Bitmap bitmap);

        /**
         * Crop result, taken from the intent's "data" extra without recompression.
         */
        void onBitmap(Bitmap bitmap);

        /**
         * 空实现，只打印日志
         */
        class Null implements ImageChooseUtil.Callback {
            @Override
            public void onResultCode(int resultCode) {
                // RESULT_CANCELED and RESULT_FIRST_USER are logged by name, and any other non-OK
                // code by its value.
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        LogUtil.debug("HTTP_TAG", "------------  resultCode is  RESULT_CANCELED");
                        break;
                    case Activity.RESULT_FIRST_USER:
                        LogUtil.debug("HTTP_TAG", "------------  resultCode is  RESULT_FIRST_USER");
                        break;
                    default:
                        LogUtil.debug("HTTP_TAG", "------------  resultCode is  " + resultCode);
                        break;
                }
            }

            @Override
            public void onPickedImage(Uri uri, Bitmap bitmap) {
                if (bitmap == null) {
                    LogUtil.debug("HTTP_TAG", "------------ bitmap is null");
                }
            }

            @Override
            public void onCameraImage(Uri uri, Bitmap bitmap) {
                if (bitmap == null) {
                    LogUtil.debug("HTTP_TAG", "------------ bitmap is null");
                }
            }

            @Override
            public void onBitmap(Bitmap bitmap) {
                if (bitmap == null) {
                    LogUtil.debug("HTTP_TAG", "------------ bitmap is null");
                }
            }
        }
    }
}
