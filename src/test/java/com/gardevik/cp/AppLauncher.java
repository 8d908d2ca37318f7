package com.gardevik.cp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.util.Code;

import cpserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stub server, launches the app from its launcher activity
 * under Robolectric and prints each screen it reaches (activity, visible texts, dialogs, toasts).
 * Optional steps act as a user would, separated by ';' in -Dcp.steps:
 * click:TEXT (a view showing TEXT, or with that id name), type:HINT_OR_ID=VALUE ({code} is the
 * last code in the server's log, {captcha} what the captcha image shows), swipe (the page on screen moves to the next), back, restart (the
 * screens close and the launcher activity opens again).
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
// the problem details' pages are child screens of a LocalActivityManager, which Robolectric's host can't start itself
@Config(shadows = com.gardevik.cp.activity.ProblemTest.ShadowLocalActivityManager.class)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private StubServer server;
    private int logShown;
    private String lastToast;
    private PopupWindow lastPopup;
    private String popupText;

    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("target", "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone's back camera (Robolectric's camera plays it)
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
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
            Activity a = top();
            if (a != null && a.getWindow().getDecorView().getWidth() > 0) {
                View decor = a.getWindow().getDecorView();
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            popup();
            Thread.sleep(30);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                i = 0;
            }
        }
        top();
    }

    /** Popups may close on a timer before the screen is printed, so their texts are kept when they open. */
    private void popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup != lastPopup) {
            StringBuilder out = new StringBuilder();
            texts(popup.getContentView(), "      ", out);
            popupText = out.toString();
            lastPopup = popup;
        }
    }

    private void act(String step) {
        Activity a = top();
        View root = currentRoot(a);
        if (step.startsWith("click:")) {
            View v = find(root, step.substring(6), false);
            if (v == null) System.out.println("   (nothing shows \"" + step.substring(6) + "\")");
            else click(v);
        } else if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            View v = find(root, kv[0], true);
            String value = kv.length > 1 ? kv[1] : "";
            if (value.contains("{code}")) value = value.replace("{code}", lastCode());
            // what the captcha image on screen shows
            if (value.contains("{captcha}")) value = value.replace("{captcha}", Code.getInstance().getCode());
            if (v instanceof EditText) ((EditText) v).setText(value);
            else System.out.println("   (no field \"" + kv[0] + "\")");
        } else if (step.equals("swipe")) {
            ViewPager pager = pager(root);
            if (pager != null) pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.equals("restart")) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
            top();
            try {
                open(RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (step.equals("back")) {
            a.onBackPressed();
        }
    }

    /** A list row is clicked as an item of its list; a view that takes no click passes it up. */
    private void click(View v) {
        // a bottom tab: Robolectric's TabHost keeps the tab views in the host itself, without their click
        for (View t = v; t.getParent() instanceof View; t = (View) t.getParent()) {
            if (t.getParent() instanceof android.widget.TabHost) {
                android.widget.TabHost host = (android.widget.TabHost) t.getParent();
                int index = host.indexOfChild(t) - 1;
                if (index >= 0) {
                    host.setCurrentTab(index);
                    return;
                }
            }
        }
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (!v.performClick() && v.getParent() instanceof View) {
            ((View) v.getParent()).performClick();
        }
    }

    private ViewPager pager(View v) {
        if (v instanceof ViewPager && v.isShown()) return (ViewPager) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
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
        Dialog d = dialogOf(a);
        return d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** The latest dialog, if it is showing over this activity (not left behind by a closed one). */
    private Dialog dialogOf(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        Context c = d.getContext();
        while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c == a ? d : null;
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
        Dialog d = a == null ? null : dialogOf(a);
        if (d != null) {
            System.out.println("   -- dialog:");
            texts(d.getWindow().getDecorView(), "      ");
        }
        if (popupText != null) System.out.print("   -- popup:\n" + popupText);
        popupText = null;
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("   -- toast: " + toast);
        lastToast = toast;
        List<String> log = server.log();
        for (; logShown < log.size(); logShown++) System.out.println("   [server] " + log.get(logShown));
    }

    private void texts(View v, String indent) {
        StringBuilder out = new StringBuilder();
        texts(v, indent, out);
        System.out.print(out);
    }

    private void texts(View v, String indent, StringBuilder out) {
        if (!v.isShown() || v.isLaidOut() && (v.getWidth() == 0 || v.getHeight() == 0)) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append(indent).append("[").append(e.getHint() == null ? idName(e) : e.getHint()).append(": ").append(e.getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(indent).append(((TextView) v).getText()).append("\n");
        } else if (v instanceof WebView) {
            out.append(indent).append("(web page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent, out);
        }
    }
}
