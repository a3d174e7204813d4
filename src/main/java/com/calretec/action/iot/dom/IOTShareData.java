/*
 * Holds sharing helpers: createQRImage renders a string into a black-and-white QR bitmap with
 * ZXing, saveMyBitmap writes a bitmap as a JPEG to the app cache directory and records its path,
 * and shareResult gives page script an integer result. The activity and IOTController passed in
 * are stored in fields.
 */
package com.calretec.action.iot.dom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calretec.action.application.EJYApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class IOTShareData {


    private Activity activity;
    private IOTController iotcontrol;
    private int result;
    /**
     * Absolute path of the last JPEG written by saveMyBitmap; null until that method has run.
     */
    public String filepath;


    public IOTShareData(Activity activity, IOTController iotcontrol) {
        this.activity = activity;
        this.iotcontrol = iotcontrol;
    }

    @JavascriptInterface
    public void needShare(String msg) {
    }


    /**
     * Copies the stream one byte at a time until read returns -1; the given stream is not closed
     * here.
     */
    private byte[] InputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        while ((ch = is.read()) != -1) {
            bytestream.write(ch);
        }
        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }


    /**
     * 生成二维码
     */
    public Bitmap createQRImage(String url, final int width, final int height) {
        try {
            // A null or empty url returns null before any encoding is attempted.
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(url,
                    BarcodeFormat.QR_CODE, width, height, hst);
            // Pixels are row-major at index y * width + x, so with width 200 the pixel at x=5, y=2
            // is index 405; set modules become opaque black, all others opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bm.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }


    @JavascriptInterface
    public int shareResult() {
        return result;
    }


    public void saveMyBitmap(Bitmap mBitmap, String bitName) {
        // The file is bitName plus .jpg in the cache directory, so saving under the same name
        // again overwrites the earlier image.
        File f = new File(EJYApplication.getInstance().getCacheDir() + File.separator + bitName + ".jpg");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This assignment still runs after the IOExceptions caught above have been printed.
        filepath = f.getAbsolutePath();
    }
}
