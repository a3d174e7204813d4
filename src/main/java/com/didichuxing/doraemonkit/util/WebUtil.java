package com.didichuxing.doraemonkit.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebUtil {

    public static void loadAssetPage(WebView webView, String fileName) {
        String data = readAsset(webView.getContext(), fileName);
        webView.loadDataWithBaseURL("http://localhost", data, "text/html", "UTF-8", null);
    }

    public static String readAsset(Context context, String path) {
        InputStream inputStream;
        String data;
        AssetManager assetManager = context.getAssets();
        inputStream = null;
        try {
            inputStream = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        data = readText(inputStream);
        return data;
    }

    private static String readText(InputStream inputStream) {
        String readString = "";
        try {
            if (inputStream == null) {
                return readString;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder readStringBuilder = new StringBuilder();
            String line;
            do {
                line = in.readLine();
                if (line != null) {
                    // Every line, the last one too, ends with \n, whatever line breaks the file
                    // had.
                    readStringBuilder.append(line).append("\n");
                }
            } while (line != null);
            in.close();
            inputStream.close();
            readString = readStringBuilder.toString();
            return readString;
        } catch (Exception e) {
            e.printStackTrace();
            // Any error while reading makes the method return null instead of a partial text.
            readString = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readString;
    }

}
