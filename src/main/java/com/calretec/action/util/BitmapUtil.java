/*
 * Static helpers for decoding, downscaling, recompressing, generating, saving and recycling
 * bitmaps. The sampled decoders first read only the image bounds with inJustDecodeBounds, then
 * decode again with an inSampleSize, so a full-size image is never held just to shrink it.
 * decodeUri also passes its result through compressBitmap. Resources and content are read through
 * the application instance.
 */
package com.calretec.action.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.calretec.action.application.EJYApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    /**
     * 计算图片在显示时的缩放系数
     *
     * @param options
     * @param reqWidth  控件需要的显示的宽度
     * @param reqHeight 控件需要显示高度
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A zero in either requested size means no scaling; this also keeps the divisions below
        // from dividing by zero.
        if (reqWidth == 0 || reqHeight == 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Takes the smaller rounded ratio so that neither side ends up much below its request.
            // Example: 3000x1000 requested at 600x600 gives heightRatio round(1.67) = 2 and
            // widthRatio 5, so the sample size is 2.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 解析图片
     *
     * @param resource 资源ID
     * @return Bitmap
     */
    public static Bitmap decodeResource(int resource) {
        return BitmapFactory.decodeResource(EJYApplication.getInstance().getResources(), resource);
    }

    public static Bitmap compressBitmap(Bitmap src){
        Bitmap bitmap = null;
        // Re-encodes as JPEG until the data is 500 KB or less, then decodes it back. The pixel
        // dimensions are kept, but any alpha channel is lost to JPEG.
        final int maxSize = 500;
        final int quality = 80;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG,quality,baos);
        // If the quality-80 result is too large, the loop re-encodes at 100, 90 and so on down to
        // 20, stopping as soon as it fits. When options reaches 10 it stops even if the data is
        // still too large.
        int options = 100;
        // Integer division rounds down to whole KB, so anything up to 500 KB plus 1023 bytes
        // passes.
        while ( baos.toByteArray().length / 1024>maxSize ) {
            if(options <= 10)break;
            baos.reset();
            src.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(bais, null, null);

        return bitmap;
    }

    /**
     * 将存储在Uri中的文件转换为Bitmap
     *
     * @param uri fileUri
     * @return Bitmap
     */
    public static Bitmap decodeUri(Uri uri) {

        Bitmap bitmap = null;
        try {

            ContentResolver resolver = EJYApplication.getInstance().getContentResolver();
            InputStream input = resolver.openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);//此时返回的Bitmap应为空，bitmap在内存中并不存在
            input.close();


            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;
            // A size of -1 means the bounds pass could not read the stream as an image.
            if ((originalWidth == -1) || (originalHeight == -1))
                return null;
            float realWidth = EJYApplication.getInstance().screenHeight;
            // The fields are crossed: realWidth holds screenHeight and realHeight holds
            // screenWidth. So a landscape image is scaled against screen width and a portrait one
            // against screen height. On a 1080x1920 screen, a 4000x3000 photo gives (int)(4000 /
            // 1080) = 3. Square images keep scale 1.
            float realHeight = EJYApplication.getInstance().screenWidth;
            //计算缩放比
            int scale = 1;
            if (originalWidth > originalHeight && originalWidth > realHeight) {
                scale = (int) (originalWidth / realHeight) ;
            } else if (originalWidth < originalHeight && originalHeight > realWidth) {
                scale = (int) (originalHeight / realWidth) ;
            }
            if (scale <= 0) {
                scale = 1;
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            bitmapOptions.inDither = true;//optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            // The first stream was consumed by the bounds pass, so a fresh one is opened for the
            // real decode.
            input = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);//再次解析，将按缩放后的图片大小输出到bitmap
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed decode or an IOException yields null; otherwise the sampled bitmap is
        // recompressed through compressBitmap.
        return bitmap == null ? null : compressBitmap(bitmap);
    }

    /**
     * 解析图片
     *
     * @param fd        文件描述符
     * @param reqWidth  控件需要的宽度
     * @param reqHeight 控件需要高度
     * @return Bitmap
     */
    public static Bitmap decodeSampledFile(FileDescriptor fd,
                                           int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        // Zero for either requested size leaves inSampleSize at 1, giving a full-size decode.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * 创建二维码
     *
     * @param content 二维码内容
     * @return Bitmap
     * @throws WriterException
     */
    public static Bitmap createQRCode(String content) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // Requests 300 by 300, but the loop reads the matrix's own width and height instead of
        // assuming them.
        BitMatrix matrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, 300, 300);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index y * width + x; set modules become opaque black and all
                    // others opaque white.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 保存到文件
     *
     * @param bitmap 位图
     * @param file   文件
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 释放位图
     *
     * @param bitmap 位图
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Null or already-recycled bitmaps are skipped, so calling this twice on the same bitmap
        // does no harm.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
