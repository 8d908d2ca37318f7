package com.gardevik.cp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cpserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stub server, launches the app from its launcher activity
 * under Robolectric and prints each screen it reaches (activity, visible texts, dialogs, toasts).
 * Optional steps act as a user would, separated by ';' in -Dcp.steps:
 * click:TEXT (a view showing TEXT, or with that id name), type:HINT_OR_ID=VALUE ({code} is the
 * last code in the server's log), back, wait.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private StubServer server;
    private int logShown;
    private String lastToast;

    @Test
    public void launch() throws Exception {
        server = StubServer.start(Integer.getInteger("cp.port", 0));
        System.setProperty("cp.server", server.url());
        System.out.println("stub server: " + server.url());
        try {
            Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            open(start);
            settle();
            print();
            String steps = System.getProperty("cp.steps", "");
            for (String step : steps.split(";")) {
                if (step.trim().isEmpty()) continue;
                System.out.println("\n>> " + step.trim());
                act(step.trim());
                settle();
                print();
            }
        } finally {
            System.clearProperty("cp.server");
            server.stop();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                stack.get(i).pause().stop().destroy();
                stack.remove(i);
            }
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the main looper and the app's background requests run, opening what gets started. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                i = 0;
            }
        }
        top();
    }

    private void act(String step) {
        Activity a = top();
        View root = currentRoot(a);
        if (step.startsWith("click:")) {
            View v = find(root, step.substring(6), false);
            if (v == null) System.out.println("   (nothing shows \"" + step.substring(6) + "\")");
            else v.performClick();
        } else if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            View v = find(root, kv[0], true);
            String value = kv.length > 1 ? kv[1] : "";
            if (value.contains("{code}")) value = value.replace("{code}", lastCode());
            if (v instanceof EditText) ((EditText) v).setText(value);
            else System.out.println("   (no field \"" + kv[0] + "\")");
        } else if (step.equals("back")) {
            a.onBackPressed();
        }
    }

    private String lastCode() {
        List<String> log = server.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            int at = log.get(i).indexOf("code for ");
            if (at >= 0) return log.get(i).substring(log.get(i).lastIndexOf(':') + 1).trim();
        }
        return "";
    }

    private View currentRoot(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    private View find(View v, String key, boolean field) {
        if (!v.isShown()) return null;
        if (field == v instanceof EditText) {
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
            String id = idName(v);
            if (key.equals(id) || (text != null && key.equals(text.toString().trim()))
                    || (hint != null && key.equals(hint.toString()))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() <= 0) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void print() {
        Activity a = top();
        System.out.println("== screen: " + (a == null ? "(none)" : a.getClass().getName()));
        if (a != null) texts(a.getWindow().getDecorView(), "   ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("   -- dialog:");
            texts(d.getWindow().getDecorView(), "      ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("   -- toast: " + toast);
        lastToast = toast;
        List<String> log = server.log();
        for (; logShown < log.size(); logShown++) System.out.println("   [server] " + log.get(logShown));
    }

    private void texts(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(indent + "[" + (e.getHint() == null ? idName(e) : e.getHint()) + ": " + e.getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof WebView) {
            System.out.println(indent + "(web page " + shadowOf((WebView) v).getLastLoadedUrl() + ")");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
