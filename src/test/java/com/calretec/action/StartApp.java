package com.calretec.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command: the backend stand-in up, then the app launched under Robolectric from the
 * manifest's launcher, playing a script of user steps (one a line):
 * <pre>
 * tap ID|TEXT     tap the view with that id name, else the visible view showing that text
 * type ID TEXT    type TEXT into that view ($SERVER in TEXT: the backend stand-in's address)
 * back            press back
 * wait MS         let MS milliseconds pass
 * relaunch        open the launcher again, as a user reopening the app
 * touch ID X Y    touch that view at the point X,Y (pixels from its top left)
 * pick FILE       choose the picture FILE in the gallery the screen opened
 * camera FILE     hold the picture FILE in front of the camera
 * </pre>
 * After each step a PNG of the screen and the visible texts go to target/screens/.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric loads the test class again in its own class loader: hand the script over by property.
        System.setProperty("startapp.steps", args.length > 0 ? args[0] : "");
        StubServer server = StubServer.start(0);
        System.setProperty("calretec.server", "http://127.0.0.1:" + server.port());
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        server.stop();
        System.out.println(result.wasSuccessful() ? "script done: see target/screens/" : "the app failed");
        // Robolectric leaves a non-daemon main thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void play() throws Exception {
            String steps = System.getProperty("startapp.steps", "");
            String script = steps.isEmpty() ? "" : new String(Files.readAllBytes(new File(steps).toPath()), StandardCharsets.UTF_8);
            Screens phone = new Screens();
            phone.launch();
            phone.shot("start");
            int n = 0;
            for (String line : script.split("\n")) {
                String[] w = line.trim().split(" ", 3);
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                phone.step(w);
                phone.shot(++n + "-" + line.trim().replaceAll("[^A-Za-z0-9]+", "_"));
            }
        }
    }

    /** The phone: the stack of running screens, the user's steps on the top one, and pictures of it. */
    public static class Screens {
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        public Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        public void launch() {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(launcher);
            settle(300);
        }

        @SuppressWarnings("unchecked")
        void start(Intent intent) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                stack.add(Robolectric.buildActivity(c, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Lets time pass on the main looper and in real time, opening each screen that was started and dropping finished ones. */
        public void settle(long ms) {
            for (long t = 0; t <= ms; t += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        start(next);
                    }
                }
                for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                    if (stack.get(i).get().isFinishing()) stack.remove(i).pause().stop().destroy();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public View find(String idOrText) {
            Activity a = top();
            int id = a.getResources().getIdentifier(idOrText, "id", a.getPackageName());
            Dialog d = dialog();
            View v = d == null ? null : id == 0 ? withText(d.getWindow().getDecorView(), idOrText) : d.getWindow().getDecorView().findViewById(id);
            if (v == null && id != 0) v = a.getWindow().getDecorView().findViewById(id);
            if (v == null) v = withText(a.getWindow().getDecorView(), idOrText);
            if (v == null) throw new IllegalArgumentException("no view " + idOrText + " on " + a.getClass().getSimpleName());
            return v;
        }

        /** The view itself when it is a text field, else the first EditText inside it (an input widget). */
        static TextView editText(View v) {
            if (v instanceof EditText || !(v instanceof ViewGroup)) return (TextView) v;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (child instanceof EditText || child instanceof ViewGroup && editText(child) instanceof EditText) return editText(child);
            }
            return null;
        }

        static View withText(View v, String text) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View found = withText(g.getChildAt(i), text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        public void step(String[] w) {
            switch (w[0]) {
                case "tap":
                    find(w[1]).performClick();
                    break;
                case "type":
                    editText(find(w[1])).setText(w.length > 2 ? w[2].replace("$SERVER", System.getProperty("calretec.server")) : "");
                    break;
                case "back":
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    settle(Long.parseLong(w[1]));
                    return;
                case "relaunch":
                    launch();
                    return;
                case "touch":
                    String[] xy = w[2].split(" ");
                    View v = find(w[1]);
                    v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));  // as shown
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                    break;
                case "pick":
                    pick(new File(w[1]));
                    break;
                case "camera":
                    camera(new File(w[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + w[0]);
            }
            settle(500);
        }

        /** Writes the screen as PNG and its visible texts to target/screens/NAME.{png,txt}. */
        public void shot(String name) throws Exception {
            Activity a = top();
            View root = a.getWindow().getDecorView();
            File dir = new File("target/screens");
            dir.mkdirs();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
            }
            List<String> texts = texts(root);
            if (dialog() != null) texts.addAll(texts(dialog().getWindow().getDecorView()));
            if (ShadowToast.shownToastCount() > toasts) texts.add("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
                out.println("screen: " + a.getClass().getName());
                for (String t : texts) out.println(t);
            }
            System.out.println("[" + name + "] " + a.getClass().getSimpleName() + " " + texts);
        }

        private int toasts;

        /** The dialog showing over the screen, or null. */
        public static Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        /** The phone's gallery: answers the screen's pick request with the picture file (a MediaStore row). */
        public void pick(File picture) {
            Activity a = top();
            ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
            if (asked == null || !Intent.ACTION_PICK.equals(asked.intent.getAction())) throw new IllegalStateException("no pick asked");
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            row.addRow(new Object[]{picture.getAbsolutePath()});
            ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
                public boolean onCreate() { return true; }
                public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return row; }
                public String getType(Uri u) { return "image/png"; }
                public Uri insert(Uri u, ContentValues v) { return null; }
                public int delete(Uri u, String s, String[] a) { return 0; }
                public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            });
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        }

        /**
         * Points the phone's camera at a picture: the preview surface appears, then one preview frame (NV21,
         * landscape, as the camera hands it) shows the picture inside the screen's scan box.
         */
        public void camera(File picture) {
            Activity a = top();
            SurfaceView preview = (SurfaceView) find("preview_view");
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
            settle(200);
            Camera camera;
            try {
                Field f = CameraManager.class.getDeclaredField("camera");
                f.setAccessible(true);
                camera = (Camera) f.get(CameraManager.get());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            int w = size.width, h = size.height;  // landscape; the screen shows it turned: h wide, w high
            Rect box = CameraManager.get().getFramingRect();
            int sx = a.getResources().getDisplayMetrics().widthPixels, sy = a.getResources().getDisplayMetrics().heightPixels;
            int side = Math.min((box.right - box.left) * h / sx, (box.bottom - box.top) * w / sy);
            Bitmap pic = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), side, side, true);
            byte[] frame = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 255);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    int c = pic.getPixel(x, y);
                    int col = box.left * h / sx + x, row = box.top * w / sy + y;  // on the turned (portrait) frame
                    frame[row + (h - 1 - col) * w] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }

        public static List<String> texts(View v) {
            List<String> out = new ArrayList<>();
            collect(v, out);
            return out;
        }

        static void collect(View v, List<String> out) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
            }
        }
    }
}
