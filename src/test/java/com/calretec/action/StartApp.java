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

import stubdevice.StubDevice;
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
                // the screen underneath goes to the background, as on a phone
                if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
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
                boolean topFinished = false;
                for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                    if (!stack.get(i).get().isFinishing()) continue;
                    if (i == stack.size() - 1) {
                        topFinished = true;
                        stack.remove(i).pause().stop().destroy();
                    } else {
                        stack.remove(i).destroy();
                    }
                }
                // the screen underneath comes back to the front
                if (topFinished) stack.get(stack.size() - 1).restart().resume();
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
            // a dialog showing over the screen comes first
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View v = d == null || !d.isShowing() || id == 0 ? null : d.getWindow().getDecorView().findViewById(id);
            if (v == null && id != 0) v = a.getWindow().getDecorView().findViewById(id);
            if (v == null && d != null && d.isShowing()) v = withText(d.getWindow().getDecorView(), idOrText);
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

        /** A row of a list is tapped as the list's item; any other view is clicked. */
        static void tap(View v) {
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    if (!v.hasOnClickListeners()) {
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        return;
                    }
                }
            }
            // a finger's tap does nothing on a view that is not clickable or not enabled
            if (v.isClickable() && v.isEnabled()) v.performClick();
        }

        public void step(String[] w) {
            switch (w[0]) {
                case "tap":
                    tap(find(w.length > 2 ? w[1] + " " + w[2] : w[1]));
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
            // a dialog over the screen and the last toast, as the user sees them
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            String extra = (d != null && d.isShowing() ? " dialog " + texts(d.getWindow().getDecorView()) : "") + (toast != null ? " toast " + toast : "");
            try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
                out.println("screen: " + a.getClass().getName());
                for (String t : texts(root)) out.println(t);
                if (!extra.isEmpty()) out.println(extra.trim());
            }
            System.out.println("[" + name + "] " + a.getClass().getSimpleName() + " " + texts(root) + extra);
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
