package com.calretec.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * type ID TEXT    type TEXT into that view
 * back            press back
 * wait MS         let MS milliseconds pass
 * relaunch        open the launcher again, as a user reopening the app
 * push TYPE TEXT  the backend stand-in's push service sends a notification of that message type
 * link URL        the web page on screen follows a link to URL
 * js OBJ.FN ARG   the web page on screen calls its JavaScript object's method with the text ARG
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
            alipayInstalled();
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(launcher);
            settle(300);
        }

        /** The phone has the Alipay client (the stand-in SDK does the paying): something answers alipays: links. */
        static void alipayInstalled() {
            android.content.pm.ResolveInfo alipay = new android.content.pm.ResolveInfo();
            alipay.activityInfo = new android.content.pm.ActivityInfo();
            alipay.activityInfo.packageName = "alipay.client";
            alipay.activityInfo.name = "alipay.client.Launcher";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("alipays://platformapi/startApp")), alipay);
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
                List<android.webkit.WebView> webs = new ArrayList<>();
                if (!stack.isEmpty()) webViews(top().getWindow().getDecorView(), webs);
                for (android.webkit.WebView w : webs) page(w);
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

        /** The window of the dialog showing over the screen, or null. */
        public static View dialog() {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
        }

        public View find(String idOrText) {
            Activity a = top();
            int id = a.getResources().getIdentifier(idOrText, "id", a.getPackageName());
            View v = null;
            if (dialog() != null) v = id == 0 ? withText(dialog(), idOrText) : dialog().findViewById(id);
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
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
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
                    tap(find(w[1]));
                    break;
                case "type":
                    editText(find(w[1])).setText(w.length > 2 ? w[2] : "");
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
                case "link":
                    link(w[1]);
                    break;
                case "js":
                    js(w[1], w.length > 2 ? w[2] : "");
                    break;
                case "push":
                    push(w[1], w.length > 2 ? w[2] : "");
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + w[0]);
            }
            settle(500);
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

        /** The page each WebView shows (its last loaded URL that is no javascript: call). */
        final java.util.Map<android.webkit.WebView, String> pages = new java.util.WeakHashMap<>();

        String page(android.webkit.WebView w) {
            String last = shadowOf(w).getLastLoadedUrl();
            if (last != null && !last.startsWith("javascript:") && !last.equals(pages.put(w, last))) fetch(last);
            return pages.get(w);
        }

        /** A page the app's web view opens on this machine is fetched from there, with the web view's cookies. */
        static void fetch(String url) {
            String server = System.getProperty("calretec.server");
            if (server == null || !url.startsWith(server)) return;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.getResponseCode();
                c.disconnect();
            } catch (java.io.IOException e) {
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
            if (url.startsWith("/")) url = android.net.Uri.parse(page(view)).buildUpon().encodedPath("").encodedQuery(null).build() + url;
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
                if (!url.equals(page(view))) view.loadUrl(url);
            }
            if (client != null) client.onPageFinished(view, page(view));
        }

        /** As the page's script calling OBJ.FN(ARG) on a JavaScript object the app added. */
        void js(String call, String arg) {
            String[] objFn = call.split("\\.", 2);
            Object bridge = shadowOf(web()).getJavascriptInterface(objFn[0]);
            if (bridge == null) throw new IllegalArgumentException("no JavaScript object " + objFn[0]);
            try {
                java.lang.reflect.Method fn = bridge.getClass().getMethod(objFn[1], String.class);
                fn.setAccessible(true);
                fn.invoke(bridge, arg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A click on the view, or as a touch would land, on the nearest enclosing view that takes clicks or list row. */
        static void tap(View v) {
            for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.hasOnClickListeners()) {
                    child.performClick();
                    return;
                }
                if (child.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            v.performClick();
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
            try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
                out.println("screen: " + a.getClass().getName());
                for (String t : texts(root)) out.println(t);
                List<android.webkit.WebView> webs = new ArrayList<>();
                webViews(root, webs);
                for (android.webkit.WebView w : webs) out.println("web: " + page(w));
                if (dialog() != null) out.println("dialog: " + texts(dialog()));
                if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            List<android.webkit.WebView> webs = new ArrayList<>();
            webViews(root, webs);
            System.out.println("[" + name + "] " + a.getClass().getSimpleName() + " " + texts(root)
                    + (webs.isEmpty() ? "" : " web: " + page(webs.get(webs.size() - 1)))
                    + (dialog() != null ? " dialog: " + texts(dialog()) : "")
                    + (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null ? " toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : ""));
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
