package com.gardevik.cp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import com.gardevik.cp.activity.AttachListTest.MediaScanner;
import com.gardevik.cp.util.Code;

import cpserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stub server, launches the app from its launcher activity
 * under Robolectric and prints each screen it reaches (activity, visible texts, dialogs, toasts).
 * Optional steps act as a user would, separated by ';' in -Dcp.steps:
 * click:TEXT (a view showing TEXT, or with that id name; ID@ROW is the one with that id in the list row showing ROW), type:HINT_OR_ID=VALUE ({code} is the
 * last code in the server's log, {captcha} what the captcha image shows), swipe (the page on screen moves to the next),
 * scroll (the list on screen moves down by most of its height),
 * swipe:TEXT (a finger moved left across the list row showing TEXT), stroke:TEXT (a finger drawn across the view),
 * send:HINT_OR_ID (the keyboard's send key on that field), answer:FILE (the camera or gallery app answers the system
 * intent printed last, once, with a file under the phone's storage), allow (the permission asked for last is granted),
 * back, restart (the screens close and the launcher
 * activity opens again). Like the phone, it hands a screen's result to the screen below it, runs the app's started
 * services, and prints a system intent (call, mail, install) that no app screen takes.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
// the problem details' pages are child screens of a LocalActivityManager, which Robolectric's host can't start itself;
// the screen of a tall phone
@Config(shadows = com.gardevik.cp.activity.ProblemTest.ShadowLocalActivityManager.class, qualifiers = "w411dp-h914dp")
public class AppLauncher {

    /** An open screen, with the request its caller made and what the phone hands it when it comes back. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        int request = -1;
        boolean stopped;
        Intent newIntent;
        int resultRequest = -1;
        int resultCode;
        Intent result;
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity first;
    private int startId;
    private StubServer server;
    private int logShown;
    private String lastToast;
    private PopupWindow lastPopup;
    private boolean popupShowing;
    private String popupText;
    private Dialog popupOver;
    /** The system intent printed last and not yet answered (a camera or gallery app may answer it), its request and
     *  the screen that sent it. */
    private Intent asked;
    private int askedRequest;
    private Screen askedBy;

    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("target", "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone's back camera (Robolectric's camera plays it)
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        server = StubServer.start(Integer.getInteger("cp.port", 0));
        System.setProperty("cp.server", server.url());
        System.out.println("stub server: " + server.url());
        try {
            Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            open(start, -1);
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

    private void open(Intent intent, int request) throws Exception {
        close();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("   (system: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + ")");
            asked = intent;
            askedRequest = request;
            askedBy = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass() == cls) {
                // singleTask: the screens above it close, and it gets the intent when it comes back
                for (int j = i + 1; j < stack.size(); j++) stack.get(j).controller.get().finish();
                if (i == stack.size() - 1) stack.get(i).controller.pause().newIntent(copy(intent)).resume();
                else stack.get(i).newIntent = copy(intent);
                top();
                return;
            }
        }
        Screen s = new Screen();
        s.request = request;
        Screen below = stack.isEmpty() || stack.get(stack.size() - 1).stopped ? null : stack.get(stack.size() - 1);
        if (below != null) below.controller.pause();
        // the phone hands a screen its intent as a parcelled copy
        s.controller = Robolectric.buildActivity(cls, copy(intent)).setup();
        stack.add(s);
        if (first == null) first = s.controller.get();
        if (below != null) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Closes the finished screens; the one below each gets its result, if it asked for one. */
    private void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            Activity a = s.controller.get();
            if (!a.isFinishing()) continue;
            ShadowActivity shadow = shadowOf(a);
            if (s.request >= 0 && i > 0) {
                Screen caller = stack.get(i - 1);
                caller.resultRequest = s.request;
                caller.resultCode = shadow.getResultCode();
                caller.result = copy(shadow.getResultIntent());
            }
            if (!s.stopped) s.controller.pause().stop();
            s.controller.destroy();
            stack.remove(i);
        }
    }

    /** The screen on top; one that comes back is restarted, gets its new intent and result, then resumes. */
    private Activity top() {
        close();
        if (stack.isEmpty()) return null;
        Screen s = stack.get(stack.size() - 1);
        if (s.stopped) {
            s.stopped = false;
            s.controller.restart();
            if (s.newIntent != null) s.controller.newIntent(s.newIntent);
            s.newIntent = null;
            if (s.resultRequest >= 0) shadowOf(s.controller.get()).callOnActivityResult(s.resultRequest, s.resultCode, s.result);
            s.resultRequest = -1;
            s.controller.resume();
        }
        return s.controller.get();
    }

    /** An intent as the phone parcels it when it hands it to a screen (FormTest uses it too). */
    public static Intent copy(Intent data) {
        if (data == null) return null;
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** The camera or gallery app answers the system intent printed last with a file: a photo is written to the
     *  intent's output, a pick comes back as the media store's entry of the file; the screen that asked gets it, once. */
    private void answer(File file) throws Exception {
        Intent data = null;
        if (asked == null || !stack.contains(askedBy)) {
            System.out.println("   (nothing is asked for since the last answer)");
            return;
        } else if (file == null) {
            // a system screen that hands back no data
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File photo = output == null ? null : MediaScanner.fileOf(output) != null ? MediaScanner.fileOf(output) : new File(output.getPath());
            // asked for no output, the camera hands back the picture itself
            if (photo == null) data = new Intent().putExtra("data", android.graphics.BitmapFactory.decodeFile(file.getPath()));
            else Files.copy(file.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            data = new Intent().setData(RuntimeEnvironment.getApplication().getContentResolver()
                    .call(MediaStore.AUTHORITY, "scan_file", file.getPath(), null).getParcelable(Intent.EXTRA_STREAM));
        }
        Screen s = askedBy;
        if (!s.stopped) s.controller.pause().stop();
        s.stopped = true;
        asked = null;
        s.resultRequest = askedRequest;
        s.resultCode = Activity.RESULT_OK;
        s.result = data;
    }

    /** Runs a started service as the phone would: created once, each start handed to it, destroyed when it stops. */
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            services.put(name, c = Robolectric.buildService(cls, intent).create());
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** Lets the main looper and the app's background requests run, opening what gets started. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity a = top();
            if (a != null && a.getWindow().getDecorView().getWidth() > 0) {
                View decor = a.getWindow().getDecorView();
                // laid out first, as the phone does before it draws
                decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, decor.getWidth(), decor.getHeight());
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            // the window manager keeps a dialog on the screen (a bottom menu asks for y = the screen's height)
            Dialog d = a == null ? null : dialogOf(a);
            int bottom = d == null ? 0 : (a.getWindow().getDecorView().getHeight() - d.getWindow().getDecorView().getHeight()) / 2;
            if (d != null && d.getWindow().getAttributes().y > bottom) {
                WindowManager.LayoutParams wl = d.getWindow().getAttributes();
                wl.y = bottom;
                d.getWindow().setAttributes(wl);
            }
            popup();
            Thread.sleep(30);
            ShadowActivity.IntentForResult next = shadowOf(first).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                open(next.intent, next.requestCode);
                i = 0;
            }
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; i = 0) startService(s);
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) services.remove(e.getKey()).destroy();
            }
        }
        top();
    }

    /** Popups may close on a timer before the screen is printed, so their texts are kept when they open. */
    private void popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // a popup that opens, or opens again
        if (popup != null && popup.isShowing() && (popup != lastPopup || !popupShowing)) {
            StringBuilder out = new StringBuilder();
            texts(popup.getContentView(), "      ", out);
            popupText = out.toString();
            lastPopup = popup;
            popupOver = ShadowDialog.getLatestDialog();
        }
        popupShowing = popup != null && popup.isShowing();
    }

    private void act(String step) throws Exception {
        Activity a = top();
        if (a == null && !step.equals("restart")) {
            System.out.println("   (no screen is left)");
            return;
        }
        String key = step.substring(step.indexOf(':') + 1);
        boolean field = step.startsWith("type:") || step.startsWith("send:");
        if (step.startsWith("type:")) key = key.split("=", 2)[0];
        if (step.startsWith("answer:")) {
            answer(new File(Environment.getExternalStorageDirectory(), key));
            return;
        }
        // a showing popup lies over the screen and the dialog it opened over; a dialog opened later lies over it
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        boolean popupShown = popup != null && popup.isShowing() && (dialogOf(a) == null || dialogOf(a) == popupOver);
        View v = step.indexOf(':') < 0 ? null : popupShown ? find(popup.getContentView(), key, field) : null;
        if (v == null && step.indexOf(':') >= 0) v = find(currentRoot(a), key, field);
        // ID@ROW: the view with that id in the row that shows ROW (a row's own check box)
        if (v == null && key.contains("@")) {
            View row = find(currentRoot(a), key.substring(key.indexOf('@') + 1), false);
            while (row != null && (v = find(row, key.substring(0, key.indexOf('@')), field)) == null && row.getParent() instanceof View) row = (View) row.getParent();
        }
        // an edit field is tapped where no other view shows that
        if (v == null && step.startsWith("click:")) v = find(currentRoot(a), key, true);
        if (step.indexOf(':') >= 0 && v == null) {
            System.out.println("   (nothing shows \"" + key + "\")");
        } else if (step.startsWith("click:")) {
            click(v);
        } else if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (value.contains("{code}")) value = value.replace("{code}", lastCode());
            // what the captcha image on screen shows
            if (value.contains("{captcha}")) value = value.replace("{captcha}", Code.getInstance().getCode());
            ((EditText) v).setText(value);
        } else if (step.startsWith("send:")) {
            // the send key goes to the field's editor-action listener; a field with none gets the Enter key
            Object editor = ReflectionHelpers.getField(v, "mEditor");
            Object type = editor == null ? null : ReflectionHelpers.getField(editor, "mInputContentType");
            if (type != null && ReflectionHelpers.getField(type, "onEditorActionListener") != null) ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_SEND);
            else for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) v.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        } else if (step.startsWith("swipe:")) {
            View list = v;
            while (!(list instanceof AdapterView) && list.getParent() instanceof View) list = (View) list.getParent();
            drag(list, v, -list.getWidth() / 2f, 0);
        } else if (step.startsWith("stroke:")) {
            drag(v, v, v.getWidth() / 3f, v.getHeight() / 4f);
        } else if (step.equals("swipe")) {
            ViewPager pager = pager(currentRoot(a));
            if (pager != null) pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.equals("scroll")) {
            View list = scrollable(currentRoot(a));
            if (list instanceof android.widget.AbsListView) ((android.widget.AbsListView) list).scrollListBy(list.getHeight() * 2 / 3);
            else if (list != null) list.scrollBy(0, list.getHeight() * 2 / 3);
        } else if (step.equals("restart")) {
            for (Screen s : stack) s.controller.get().finish();
            top();
            open(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), -1);
        } else if (step.equals("allow") && asked != null && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.getAction())) {
            // the user lets the app install packages on the system's settings screen, and comes back
            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            answer(null);
        } else if (step.equals("allow")) {
            // the user allows what the system's dialog asked for last
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        } else if (step.equals("back")) {
            // the back key goes to a focusable popup, else to the dialog or the screen, which may handle it in onKeyDown
            Dialog d = dialogOf(a);
            for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP && !(popupShown && popup.isFocusable()); action++) {
                KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) d.dispatchKeyEvent(e);
                else a.dispatchKeyEvent(e);
            }
            if (popupShown && popup.isFocusable()) popup.dismiss();
        }
    }

    /** A tap: the nearest view, from the one found up, that listens to touches or takes clicks gets it; in a list
     *  row where none does, the row is clicked as an item of its list. */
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
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            Object listeners = ReflectionHelpers.getField(t, "mListenerInfo");
            if (listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null) {
                drag(t, t, 0, 0);
                return;
            }
            if (t.isClickable()) {
                if (t.isEnabled()) t.performClick();
                return;
            }
            // a drop-down's shown text: the drop-down itself opens
            if (t.getParent() instanceof AdapterView && !(t.getParent() instanceof android.widget.Spinner)) {
                AdapterView<?> list = (AdapterView<?>) t.getParent();
                int position = list.getPositionForView(t);
                list.performItemClick(t, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** A finger put down on the middle of {@code over}, moved by (dx, dy) and lifted, as {@code target} receives it. */
    private void drag(View target, View over, float dx, float dy) {
        Rect r = new Rect(0, 0, over.getWidth(), over.getHeight());
        if (target != over) ((ViewGroup) target).offsetDescendantRectToMyCoords(over, r);
        float x = r.exactCenterX(), y = r.exactCenterY();
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The first list or scroll view on screen that can move further down. */
    private View scrollable(View v) {
        if (!v.isShown()) return null;
        if ((v instanceof android.widget.AbsListView || v instanceof android.widget.ScrollView) && v.canScrollVertically(1)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrollable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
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
        if (!v.isShown()) return;
        if (v instanceof WebView || v instanceof com.tencent.smtt.sdk.WebView) {
            // the X5 web view shows its page in the system web view it holds
            View page = v instanceof WebView ? v : ((com.tencent.smtt.sdk.WebView) v).getView();
            out.append(indent).append("(web page ").append(shadowOf((WebView) page).getLastLoadedUrl()).append(")\n");
            return;
        }
        // only what is on screen (not a pager's other pages, nor what a scroll view has moved out)
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        if (v.getParent() instanceof View && v.getParent() != v.getRootView()) ((ViewGroup) v.getRootView()).offsetDescendantRectToMyCoords((View) v.getParent(), r);
        if (v.isLaidOut() && (r.isEmpty() || !r.intersect(0, 0, v.getRootView().getWidth(), v.getRootView().getHeight()))) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append(indent).append("[").append(e.getHint() == null ? idName(e) : e.getHint()).append(": ").append(e.getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(indent).append(((TextView) v).getText()).append("\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent, out);
        }
    }
}
