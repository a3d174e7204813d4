package com.calretec.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubdevice.StubDevice;
import stubserver.StubServer;

/**
 * The start command: the backend stand-in up, then the app launched under Robolectric from the
 * manifest's launcher, playing a script of user steps (one a line):
 * <pre>
 * tap ID|TEXT     tap the view with that id name, else the visible view showing that text
 *                 (ROW/ID: the view ID inside the view ROW; a dialog showing takes the taps)
 * type ID TEXT    type TEXT into that view
 * back            press back
 * wait MS         let MS milliseconds pass
 * relaunch        open the launcher again, as a user reopening the app
 * wifi NAME       the phone joins the Wi-Fi network NAME
 * push TYPE TEXT  the backend stand-in's push service sends a notification of that message type
 * touch ID X Y    touch that view at the point X,Y (pixels from its top left)
 * gallery FILE    the picture the user chooses when the app next opens the gallery
 * camera FILE     hold the picture FILE in front of the camera
 * </pre>
 * After each step a PNG of the screen and the visible texts go to target/screens/.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric loads the test class again in its own class loader: hand the script over by property.
        System.setProperty("startapp.steps", args.length > 0 ? args[0] : "");
        Screens.readTexts();
        StubServer server = StubServer.start(0);
        System.setProperty("calretec.server", "http://127.0.0.1:" + server.port());
        StubDevice device = StubDevice.start();
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        server.stop();
        device.stop();
        System.out.println(result.wasSuccessful() ? "script done: see target/screens/" : "the app failed");
        // Robolectric leaves a non-daemon main thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = ShadowWorkerSleep.class)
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
        /** Screens covered by another one: paused and stopped until they are on top again. */
        final Set<ActivityController<? extends Activity>> covered = new HashSet<>();
        /** App.Intent_data as a new process has it (but the MQTT topic, which the application's start sets). */
        static Map<java.lang.reflect.Field, Object> coldStart;
        /** The phone of the last run: its screens end when a new phone starts (a test run is one JVM). */
        private static Screens last;

        /** A phone whose app process starts cold: the app's session state is as at a first start. */
        public Screens() {
            if (last != null) last.close();
            last = this;
            try {
                if (coldStart == null) {
                    coldStart = new HashMap<>();
                    for (java.lang.reflect.Field f : App.Intent_data.class.getDeclaredFields()) coldStart.put(f, f.get(null)); // not the base class's: the application set those up as it started
                }
                for (Map.Entry<java.lang.reflect.Field, Object> e : coldStart.entrySet()) e.getKey().set(null, e.getValue());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        public void launch() {
            PhoneApps.setUp();
            ShadowChoreographer.setPaused(true); // frames come as time passes: an animation takes its time
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(launcher);
            settle(300);
        }

        @SuppressWarnings("unchecked")
        void start(Intent intent) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                int i = stack.size() - 1;
                while (i >= 0 && stack.get(i).get().isFinishing()) i--;
                if (i >= 0 && stack.get(i).get().getClass() == c && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                    stack.get(i).newIntent(intent); // a singleTop screen on top gets the intent
                    return;
                }
                if (!stack.isEmpty() && !top().isFinishing() && covered.add(stack.get(stack.size() - 1))) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                stack.add(Robolectric.buildActivity(c, intent).setup());
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The app's services the system runs: created at their first start, each start handed to them. */
        final Map<String, android.app.Service> services = new HashMap<>();

        @SuppressWarnings("unchecked")
        void startService(Intent intent) {
            try {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create().get());
                }
                services.get(name).onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Closes every screen, as when the app's process ends (their receivers go with them). */
        public void close() {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.remove(i);
                if (c.get().isDestroyed()) continue;
                if (!covered.remove(c)) c.pause().stop();
                c.destroy();
            }
        }

        /** Lets time pass on the main looper and in real time, opening each screen that was started and dropping finished ones. */
        public void settle(long ms) {
            for (long t = 0; t <= ms; t += 50) {
                for (int frame = 0; frame < 3; frame++) shadowOf(Looper.getMainLooper()).idleFor(frame == 0 ? 16 : 17, TimeUnit.MILLISECONDS); // a frame each
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        start(next);
                    } else {
                        PhoneApps.open(this, next);
                    }
                }
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) startService(next);
                PhoneApps.runDownloads();
                BleDevice.advertise();
                if (!stack.isEmpty()) PhoneApps.loadPages(top().getWindow().getDecorView());
                if (!stack.isEmpty()) drawFrame(top().getWindow().getDecorView());
                for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                    if (!stack.get(i).get().isFinishing()) continue;
                    ActivityController<? extends Activity> gone = stack.remove(i);
                    if (!covered.remove(gone)) gone.pause().stop();
                    if (i > 0) { // a screen started for a result hands it to the screen that asked
                        try {
                            shadowOf(stack.get(i - 1).get()).receiveResult(gone.get().getIntent(), shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started without asking for a result
                        }
                    }
                    gone.destroy();
                }
                if (covered.remove(stack.get(stack.size() - 1))) {
                    stack.get(stack.size() - 1).restart().resume();
                    top().getWindow().getDecorView().requestLayout(); // and is drawn again
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The phone draws again each view that asked for it (as a hardware-drawn screen does), so what views do while drawn happens. */
        private static void drawFrame(View v) {
            if (!v.isDirty() || !v.isShown() || v.getWidth() <= 0 || v.getHeight() <= 0) return;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawFrame(((ViewGroup) v).getChildAt(i));
            } else {
                v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }

        /** The dialog the user sees over the screen, or null (a closed screen's dialogs went with it). */
        public static View dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            Context c = d == null ? null : d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            return d != null && d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed()) ? d.getWindow().getDecorView() : null;
        }

        public View find(String idOrText) {
            Activity a = top();
            View[] roots = {dialog(), a.getWindow().getDecorView()};
            int slash = idOrText.indexOf('/');
            if (slash > 0) {
                // ROW/ID: the view ID inside the view ROW, where several rows repeat the same ids
                roots = new View[]{find(idOrText.substring(0, slash))};
                idOrText = idOrText.substring(slash + 1);
            }
            int id = a.getResources().getIdentifier(idOrText, "id", a.getPackageName());
            View v = null;
            for (View root : roots) {
                if (root == null || v != null) continue;
                v = id == 0 ? null : root.findViewById(id);
                if (v == null) v = withText(root, idOrText);
                if (v != null && !v.getGlobalVisibleRect(new android.graphics.Rect())) { // prefer one on screen (a pager's shown page)
                    View shown = onScreen(root, idOrText);
                    if (shown != null) v = shown;
                }
            }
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

        static View onScreen(View v, String text) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                    && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = onScreen(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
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

        /** A tap on a view: it goes to the first clickable view under it, and a row of a list to the list. */
        static void tap(View v) {
            while (!v.isClickable() && v.getParent() instanceof ViewGroup && !(v.getParent() instanceof AdapterView)
                    && ((View) v.getParent()).getParent() instanceof ViewGroup) v = (View) v.getParent(); // a text in a row
            if (!v.isClickable() && v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int i = list.getPositionForView(v);
                list.performItemClick(v, i, list.getItemIdAtPosition(i));
            } else {
                v.performClick();
            }
        }

        public void step(String[] w) {
            switch (w[0]) {
                case "tap":
                    tap(find(w.length > 2 ? w[1] + " " + w[2] : w[1]));
                    break;
                case "type": // $SMS: the last code the stand-in texted (from its log)
                    editText(find(w[1])).setText(w.length > 2 ? w[2].replace("$SMS", System.getProperty("stubserver.sms", ""))
                            .replace("$SERVER", System.getProperty("calretec.server")) : "");  // $SERVER: the stand-in's address
                    break;
                case "ble": // ble off|on: the Bluetooth LE device nearby is switched off (its link drops) or on
                    BleDevice.nearby.power("on".equals(w[1]));
                    break;
                case "elsewhere": // elsewhere ACCOUNT PASSWORD: the account logs in on another phone
                    elsewhere(w[1], w[2]);
                    break;
                case "back":
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    settle(Long.parseLong(w[1]));
                    return;
                case "open": // open .NAME: a declared screen started from outside, as by an intent
                    start(new Intent().setClassName(top().getPackageName(), top().getPackageName() + w[1]));
                    break;
                case "wifi": { // wifi NAME: the phone joins that Wi-Fi network (in the system settings)
                    android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                    try {
                        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.1.100"));
                    } catch (java.net.UnknownHostException e) {
                        throw new IllegalStateException(e);
                    }
                    shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                    break;
                }
                case "relaunch":
                    launch();
                    return;
                case "push":
                    push(w[1], w.length > 2 ? w[2] : "");
                    break;
                case "link": // link URL: the web page on screen follows a link (a path: on the page's own site)
                    link(w[1]);
                    break;
                case "js": // js OBJ.FN ARG ...: the web page on screen calls the app's JavaScript object, one word an argument
                    js(w[1], w.length > 2 ? w[2].replace("$SERVER", System.getProperty("calretec.server")) : "");
                    break;
                case "touch": { // touch ID X Y: at that point of the view (a button it draws)
                    String[] xy = w[2].split(" ");
                    View v = find(w[1]);
                    v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));  // as shown
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                    break;
                }
                case "gallery": // gallery FILE: the picture the user chooses when the app next opens the gallery
                    PhoneApps.chosen = new File(w[1]);
                    break;
                case "camera":
                    camera(new File(w[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + w[0]);
            }
            settle(500);
        }

        /**
         * Points the phone's camera at a picture: the preview surface appears, then one preview frame (NV21,
         * landscape, as the camera hands it) shows the picture inside the screen's scan box.
         */
        public void camera(File picture) {
            Activity a = top();
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) find("preview_view")).getFakeSurfaceHolder();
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
            // the camera keeps showing the code, frame after frame, until the app has read it
            for (int i = 0; i < 10 && top() == a; i++) {
                shadowOf(camera).invokePreviewCallback(frame);
                settle(1000);
            }
        }

        /** Logs account in on another phone (its own MQTT topic) through the backend stand-in. */
        static void elsewhere(String account, String password) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calretec.server") + "/calretec/user/login").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(("key=1&type=4&mqttTopic=u/s/elsewhere&account=" + account + "&password=" + password).getBytes(StandardCharsets.UTF_8));
                c.getInputStream().close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The web page in view: the last shown WebView of the screen. */
        public android.webkit.WebView web() {
            List<android.webkit.WebView> all = new ArrayList<>();
            webViews(top().getWindow().getDecorView(), all);
            if (all.isEmpty()) throw new IllegalArgumentException("no web page on " + top().getClass().getSimpleName());
            return all.get(all.size() - 1);
        }

        static void webViews(View v, List<android.webkit.WebView> out) {
            if (v.getVisibility() != View.VISIBLE || !v.isShown()) return;
            if (v instanceof android.webkit.WebView) out.add((android.webkit.WebView) v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
            }
        }

        /** As a tap on a link in the page: the app's WebViewClient may take the URL over, else the page loads it. */
        void link(String url) {
            android.webkit.WebView view = web();
            if (url.startsWith("/")) url = Uri.parse(PhoneApps.page(view)).buildUpon().encodedPath("").encodedQuery(null).build() + url;
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            if ((client == null || !client.shouldOverrideUrlLoading(view, url)) && !url.equals(shadowOf(view).getLastLoadedUrl())) {
                view.loadUrl(url);
            }
        }

        /** As the page's script calling OBJ.FN(ARG) on a JavaScript object the app added. */
        void js(String call, String arg) {
            String[] objFn = call.split("\\.", 2);
            Object bridge = shadowOf(web()).getJavascriptInterface(objFn[0]);
            if (bridge == null) throw new IllegalArgumentException("no JavaScript object " + objFn[0]);
            int words = arg.isEmpty() ? 1 : arg.split(" ").length;
            java.lang.reflect.Method fn = null;  // of String arguments, the one that takes the most of the words
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(objFn[1]) && m.getParameterCount() <= words
                        && java.util.Arrays.stream(m.getParameterTypes()).allMatch(String.class::equals)
                        && (fn == null || m.getParameterCount() > fn.getParameterCount())) fn = m;
            }
            if (fn == null) throw new IllegalArgumentException("no method " + call + " of String arguments");
            try {
                fn.setAccessible(true);
                fn.invoke(bridge, fn.getParameterCount() == 0 ? new Object[0] : arg.split(" ", fn.getParameterCount()));  // the last takes the rest
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends every bound install a push notification of message type with text, through the backend stand-in. */
        static void push(String type, String text) {
            com.google.gson.JsonObject data = new com.google.gson.JsonObject();
            data.addProperty("ejcloud_message_type", Integer.parseInt(type));
            data.addProperty("ejcloud_message_message", text);
            com.google.gson.JsonObject extras = new com.google.gson.JsonObject();
            extras.addProperty("data", data.toString());
            String body = "{\"audience\":\"all\",\"notification\":{\"alert\":" + new com.google.gson.JsonPrimitive(text)
                    + ",\"android\":{\"extras\":" + extras + "}}}";
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("calretec.server") + "/v3/push").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                c.getInputStream().close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static final Pattern SMS = Pattern.compile("SMS to \\d+: \\D*(\\d{4,8})");

        /** Reads the stand-in's log as the user reads the texts: the last SMS code goes to the property stubserver.sms. */
        public static synchronized void readTexts() {
            if (System.getProperty("stubserver.sms") != null) return;
            System.setProperty("stubserver.sms", "");
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    Matcher m = SMS.matcher(String.valueOf(line));
                    if (m.find()) System.setProperty("stubserver.sms", m.group(1));
                    super.println(line);
                }
            });
        }

        private int toastsSeen;

        /** Writes the screen as PNG and its visible texts to target/screens/NAME.{png,txt}. */
        public void shot(String name) throws Exception {
            Activity a = top();
            View root = a.getWindow().getDecorView();
            File dir = new File("target/screens");
            dir.mkdirs();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                View over = dialog();
                if (over != null && over.getWidth() > 0) {
                    canvas.drawColor(0x66000000);
                    canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
                    over.draw(canvas);
                }
                try (OutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
            }
            String toast = ShadowToast.shownToastCount() > toastsSeen ? ShadowToast.getTextOfLatestToast() : null;
            toastsSeen = ShadowToast.shownToastCount();
            try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
                out.println("screen: " + a.getClass().getName());
                for (String t : texts(root)) out.println(t);
                if (dialog() != null) out.println("dialog: " + texts(dialog()));
                if (toast != null) out.println("toast: " + toast);
                List<android.webkit.WebView> webs = new ArrayList<>();
                webViews(root, webs);
                for (android.webkit.WebView w : webs) out.println("web: " + PhoneApps.page(w));
            }
            List<android.webkit.WebView> webs = new ArrayList<>();
            webViews(root, webs);
            System.out.println("[" + name + "] " + a.getClass().getSimpleName() + " " + texts(root)
                    + (dialog() != null ? " dialog: " + texts(dialog()) : "") + (toast != null ? " toast: " + toast : "")
                    + (webs.isEmpty() ? "" : " web: " + PhoneApps.page(webs.get(webs.size() - 1))));
        }

        public static List<String> texts(View v) {
            List<String> out = new ArrayList<>();
            collect(v, out);
            return out;
        }

        static void collect(View v, List<String> out) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            if (v instanceof Checkable && !(v instanceof TextView)) out.add(((Checkable) v).isChecked() ? "[on]" : "[off]");
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
            }
        }
    }
}
