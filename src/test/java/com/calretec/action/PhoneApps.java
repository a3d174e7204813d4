package com.calretec.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the phone does outside the app, which Robolectric does not play: the gallery and the camera
 * answer a request for a picture, the system download service fetches what the app queued, the
 * web engine loads pages, the user allows the permissions asked for, and any
 * other outside screen (dialler, installer, browser) is only named on the console.
 */
public final class PhoneApps {
    private static int pictures;
    /** The picture the user chooses when the app next opens the gallery (start step "gallery FILE"), else a coloured one. */
    public static File chosen;
    private static Object phoneOf;
    private static final java.util.Map<WebView, String> loaded = new java.util.WeakHashMap<>();
    /** The outside screens the app opened, latest last. */
    public static final java.util.List<Intent> opened = new java.util.ArrayList<>();

    private PhoneApps() {
    }

    /** The phone's media store, which the system asks to scan a camera's output file before the camera opens. */
    public static class MediaStoreProvider extends ContentProvider {
        static final java.util.List<String> files = new java.util.ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                files.add(arg);
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
            }
            return out;
        }

        /** The file behind a content uri this store gave. */
        static File file(Uri uri) {
            return new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!uri.getLastPathSegment().matches("\\d+") || Integer.parseInt(uri.getLastPathSegment()) > files.size()) return null;
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            row.addRow(new Object[]{file(uri).getPath()});
            return row;
        }

        /** The picture behind a row, as the gallery's content uri opens it. */
        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's shared storage, one for the run: the app keeps paths in it from one start to the next. */
    private static java.nio.file.Path storage;

    /** Before the app starts: the phone's media store is there. */
    static void setUp() {
        try {
            if (storage == null) storage = java.nio.file.Files.createTempDirectory("phone-storage");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // the public folders (DCIM ...) lie in the shared storage, as on a phone
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        if (phoneOf != RuntimeEnvironment.getApplication()) {
            phoneOf = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            BleDevice.setUp(); // and a Bluetooth LE device nearby
        }
        // the Alipay client is installed (its SDK stand-in does the paying): something answers alipays: links
        android.content.pm.ResolveInfo alipay = new android.content.pm.ResolveInfo();
        alipay.activityInfo = new android.content.pm.ActivityInfo();
        alipay.activityInfo.packageName = "alipay.client";
        alipay.activityInfo.name = "alipay.client.Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    /** The page a web view shows: the last one it loaded (javascript: calls aside). */
    static String page(WebView view) {
        return loaded.get(view);
    }

    /** The app asked the phone to open intent, which is no screen of the app. */
    static void open(StartApp.Screens phone, Intent intent) {
        String action = intent.getAction();
        try {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                // the permission dialog: the user allows
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                int[] results = new int[names.length];
                answer(phone, intent, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            }
            if (android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                // "switch Bluetooth on?": the user allows
                BleDevice.adapter().enable();
                answer(phone, intent, new Intent());
                return;
            }
            System.out.println("[phone] opens " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            opened.add(intent);
            if ((Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) && chosen != null) {
                MediaStoreProvider.files.add(chosen.getAbsolutePath());  // the gallery's row of the picture the user chose
                answer(phone, intent, new Intent().setData(Uri.parse("content://media/external/images/media/" + MediaStoreProvider.files.size())));
                chosen = null;
            } else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery-" + (++pictures) + ".png");
                picture(picture);
                answer(phone, intent, new Intent().setData(Uri.fromFile(picture)));
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if ("media".equals(out.getAuthority())) {
                    picture(MediaStoreProvider.file(out));
                } else { // the app's own file, handed over by its file provider
                    File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera-" + (++pictures) + ".png");
                    picture(shot);
                    try (OutputStream os = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                        java.nio.file.Files.copy(shot.toPath(), os);
                    }
                }
                answer(phone, intent, new Intent());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A coloured picture, another colour each time, as the camera or the gallery would give. */
    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[]{(pictures * 70 + 200) % 360, 0.6f, 0.9f}));
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Hands RESULT_OK and data back to the screen that asked. */
    private static void answer(StartApp.Screens phone, Intent request, Intent data) {
        for (int i = phone.stack.size() - 1; i >= 0; i--) {
            Activity a = phone.stack.get(i).get();
            try {
                shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
                return;
            } catch (RuntimeException notThisOne) {
                // this screen did not ask for it
            }
        }
    }

    /**
     * The web engine Robolectric lacks, as far as the app sees it: a page a web view was told to
     * load is fetched, then the view's clients hear that it loaded (progress 100, page finished).
     */
    static void loadPages(View v) {
        if (v instanceof WebView) {
            WebView view = (WebView) v;
            ShadowWebView web = shadowOf(view);
            String url = web.getLastLoadedUrl();
            if (url != null && url.startsWith("http") && !url.equals(loaded.get(view))) {
                loaded.put(view, url);
                if (web.getWebViewClient() != null) web.getWebViewClient().onPageStarted(view, url, null); // as a web view starts a page
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                    if (cookie != null) c.setRequestProperty("Cookie", cookie); // the web view's cookies go with it
                    c.getResponseCode();
                    c.disconnect();
                } catch (Exception e) {
                    System.out.println("[phone] page failed " + url + ": " + e);
                    return;
                }
                if (web.getWebChromeClient() != null) web.getWebChromeClient().onProgressChanged(view, 100);
                if (web.getWebViewClient() != null) web.getWebViewClient().onPageFinished(view, url);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) loadPages(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The download service: fetches every queued download to its destination and reports it done. */
    static void runDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0, seen = 0; seen < downloads.getRequestCount() && id < downloads.getRequestCount() + 100; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            seen++;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            if (r.getStatus() != 0) continue;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                File to = new File(r.getDestination().getPath());
                to.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream()) {
                    Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                r.setTotalSize(to.length());
                r.setBytesSoFar(to.length());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("[phone] downloaded " + r.getUri() + " to " + to + " (" + to.length() + " bytes)");
            } catch (Exception e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
                System.out.println("[phone] download failed " + r.getUri() + ": " + e);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
