package com.gardevik.cp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.common.http.HttpRequest;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DBOpenHelper;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;

import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;

/** Shared steps of the start / log-in tests: the stub server, app state, and walking the screens. */
final class SpineTestSupport {

    private SpineTestSupport() {
    }

    static StubServer startServer() {
        // a phone's shared storage is there (one folder for the whole run, as on a phone), so the app's
        // files stay under target/, not in the host's /data
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("target", "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer server = StubServer.start(0);
        System.setProperty("cp.server", server.url());
        resetApp();
        return server;
    }

    static void stopServer(StubServer server) {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("cp.server");
        resetApp();
    }

    /** The static state a new process starts with (preferences are new in each test). */
    static void resetApp() {
        Constants.currentLoginState = false;
        Constants.currentToken = "";
        Constants.currentUsername = null;
        Constants.currentUserId = "";
        Constants.currentUserNikName = "";
        Constants.CHECKED_GETINFORMATION = false;
        Constants.table_workspace = null;
        Constants.table_taskgroup = null;
        Constants.table_period = null;
        Constants.table_dynamic = null;
        Constants.table_document = null;
        Constants.table_member = null;
        Constants.setWorkspaceId("");
        Constants.defaultWordSpaceId = "";
        Constants.currentWorkspaceName = "";
        Constants.currentWorkspaceCreatorId = "";
        DialogUtil.mPopupWindow = null;
        DocumentFragment.isGetDocumentList = false;
        DocumentFragment.isChooseTitle = false;
        DocumentFragment.isPrivileges = false;
        DocumentFragment.isDocumentUpload = false;
        DocumentFragment.isExit = false;
        DocumentFragment.rootId = "";
        DocumentFragment.parentId = null;
        DocumentFragment.views.clear();
        DocumentFragment.checkBoxList.clear();
        DocumentFragment.isFromCollectPage = false;
        ActivityManagerUtil.remove("UserDao");
        ActivityManagerUtil.remove("DocumentDao");
        try {
            // the helper keeps the first test's context; each test has a new one
            Field f = DBOpenHelper.class.getDeclaredField("mDBOpenHelper");
            f.setAccessible(true);
            // the DAOs keep the shared database open; an ended process takes it with it
            if (f.get(null) != null) {
                ((DBOpenHelper) f.get(null)).close();
            }
            f.set(null, null);
            // a new process has a new HTTP client: calls an earlier test left waiting don't hold its dispatcher
            f = com.gardevik.cp.common.http.HttpRequest.class.getDeclaredField("client");
            f.setAccessible(true);
            f.set(null, null);
            f = DocumentFragment.class.getDeclaredField("files");
            f.setAccessible(true);
            f.set(null, new ArrayList<>());
            f = DocumentFragment.class.getDeclaredField("chooseNum");
            f.setAccessible(true);
            f.set(null, 0);
            f = DocumentFragment.class.getDeclaredField("chooseImg_visible");
            f.setAccessible(true);
            f.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file names shown in the list's rows on screen (tv_file_name), top to bottom. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Idles the main looper until no request of the app is on its way and the answers are handled. */
    static void waitForRequests() {
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getStaticField(HttpRequest.class, "client")).getDispatcher();
        waitFor("the app's requests", () -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background requests answer meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Waits for the activity to start the next screen and returns its intent. */
    static Intent waitForStart(Activity activity, Class<? extends Activity> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("view on screen", v);
        v.performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message shown under the title bar (DialogUtil.showPopupwindow). */
    static String popupText() {
        PopupWindow popup = DialogUtil.mPopupWindow;
        return popup == null ? null
                : ((TextView) popup.getContentView().findViewById(R.id.top_memu_txt)).getText().toString();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    /** The last code the server wrote to its log for this phone / e-mail, or null. */
    static String codeInLog(StubServer server, String identity) {
        Pattern p = Pattern.compile("code for " + Pattern.quote(identity) + ": (\\S+)");
        String code = null;
        List<String> log = server.log();
        for (String line : log) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    static String waitForCode(StubServer server, String identity) {
        waitFor("code for " + identity, () -> codeInLog(server, identity) != null);
        return codeInLog(server, identity);
    }

    /** From the launcher: StartActivity, the guide on a first start, then the log-in-or-register screen. */
    static LoginBeforeActivity launchToLoginBefore() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        if (NaviHelpActivity.class.getName().equals(next.getComponent().getClassName())) {
            NaviHelpActivity navi = open(NaviHelpActivity.class, next);
            ViewPager pager = (ViewPager) navi.findViewById(R.id.navi_viewpager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            click(navi, R.id.navi_start_btn);
            return open(LoginBeforeActivity.class, waitForStart(navi, LoginBeforeActivity.class));
        }
        StartSplash splash = open(StartSplash.class, next);
        return open(LoginBeforeActivity.class, waitForStart(splash, LoginBeforeActivity.class));
    }

    /** From the start to the log-in screen, as a user taps 登录 on the log-in-or-register screen. */
    static LoginActivity openLogin() {
        LoginBeforeActivity before = launchToLoginBefore();
        click(before, R.id.before_login_btn);
        return open(LoginActivity.class, waitForStart(before, LoginActivity.class));
    }

    /** Fills the log-in screen and waits for the main screen; returns its intent. */
    static Intent logIn(LoginActivity login, String username, String password) {
        type(login, R.id.login_username_input, username);
        type(login, R.id.login_password_input, password);
        click(login, R.id.login_btn);
        return waitForStart(login, MainTabActivity.class);
    }

    /** Opens the main screen and waits until it shows the user's name (fetched by the screen). */
    static MainTabActivity openMain(Intent intent, String fullname) {
        MainTabActivity main = open(MainTabActivity.class, intent);
        waitFor("the user's name", () -> fullname.equals(text(main, R.id.slidingmenu_name_txtv)));
        return main;
    }

    /** The workspace names in the main screen's side menu. */
    static List<String> menuWorkspaces(MainTabActivity main) {
        ListView list = (ListView) main.findViewById(R.id.slidingmenu_workspace_listv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Workspace) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The whole way from the launcher to the main screen; returns the main screen's intent. */
    static Intent launchAndLogIn(String username, String password) {
        LoginBeforeActivity before = launchToLoginBefore();
        click(before, R.id.before_login_btn);
        LoginActivity login = open(LoginActivity.class, waitForStart(before, LoginActivity.class));
        return logIn(login, username, password);
    }

    /** The same for the seed account, with its main screen open. */
    static MainTabActivity launchAndLogInDemo() {
        return openMain(launchAndLogIn("demo", "demo123"), "演示用户");
    }
}
