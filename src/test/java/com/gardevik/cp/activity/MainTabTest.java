/*
 * Robolectric tests of the main tab screen against a StubServer. setUp and tearDown both reset the
 * static CHECKED_GETINFORMATION flag and drop "MainTabActivity" from the ActivityManagerUtil
 * registry, because these static values would otherwise carry over from one test to the next. The
 * first test switches workspace through the drawer's list, then simulates a restart to show that
 * the choice is persisted and restored. The second test follows the path from the login prompt to
 * the main screen and back, checking how the main screen enters and leaves the registry. The
 * private helpers advance the drawer animation and read the drawer's rows and check marks.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.launchToLoginBefore;
import static com.gardevik.cp.activity.SpineTestSupport.logIn;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.resetApp;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** The main screen after log-in, and switching the current workspace from its side menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    /**
     * Stub server for the current test; it is restarted for each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // paid for, so that the Document tab's subscription check leaves the side menu alone
        Subscriptions.markPaid(server, "ws1");
        Subscriptions.markPaid(server, "ws2");
        // Clearing the flag makes the main screen fetch the user information again instead of
        // treating it as done.
        Constants.CHECKED_GETINFORMATION = false;
        // Removes any entry left by an earlier test, so that the registry assertions only see
        // activities created here.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        Constants.CHECKED_GETINFORMATION = false;
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void switchingWorkspaceFromSideMenuMovesTitleAndSavedWorkspace() {
        MainTabActivity main = launchAndLogInDemo();
        assertEquals("项目一", text(main, R.id.common_titlebarcenter_txtv));

        click(main, R.id.common_titlebarleft_btn);
        // The drawer opens by sliding, so without settling, isDrawerOpen would still report the
        // state from before the tap.
        settle(main);
        assertTrue("side menu open", menuOpen(main));
        ListView list = (ListView) main.findViewById(R.id.slidingmenu_workspace_listv);
        assertEquals(Arrays.asList("项目一", "项目二"), rowNames(list));
        // The check mark sits on the current workspace: the first row here, because the login
        // opened on the first workspace.
        assertEquals(Arrays.asList(true, false), marks(list));

        // Position 1 is the second row, so this picks the second workspace; its child view is
        // passed so that the list's click listener gets a real row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        settle(main);
        assertEquals("项目二", text(main, R.id.common_titlebarcenter_txtv));
        assertFalse("side menu closed", menuOpen(main));
        assertEquals(Arrays.asList(false, true), marks(list));
        assertEquals("ws2", Constants.getWorkspaceId());
        Context app = RuntimeEnvironment.getApplication();
        // The choice is saved under the account name "demo", so each user keeps their own last
        // workspace.
        assertEquals("ws2", SharedPrefUtil.getState(app, String.class, "demo", "workspaceId"));
        assertEquals("项目二", SharedPrefUtil.getState(app, String.class, "demo", "workspaceName"));
        // The saved creator id must match the in-memory value set by the switch.
        assertEquals(Constants.currentWorkspaceCreatorId,
                SharedPrefUtil.getState(app, String.class, "demo", "workspaceCreatorId"));

        // the app started again opens on the chosen workspace, and fetches the user information anew
        resetApp();
        Constants.CHECKED_GETINFORMATION = false; // a new process has not fetched it yet
        // setup() runs the create, start and resume steps; StartActivity is expected to start the
        // splash screen, whose intent is read next.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent splash = shadowOf(start).getNextStartedActivity();
        // The splash is opened from the captured intent, the test waits for it to start the main
        // screen, and then opens that intent in turn.
        MainTabActivity again = open(MainTabActivity.class,
                waitForStart(open(StartSplash.class, splash), MainTabActivity.class));
        assertEquals("项目二", text(again, R.id.common_titlebarcenter_txtv));
        ListView againList = (ListView) again.findViewById(R.id.slidingmenu_workspace_listv);
        // Restored from the saved preferences: the second row is marked, not the first.
        assertEquals(Arrays.asList(false, true), marks(againList));
        // currentUserId is filled in asynchronously once the information request answers; the name
        // label is only checked after that.
        waitFor("user information", () -> !Constants.currentUserId.isEmpty());
        assertEquals("演示用户", text(again, R.id.slidingmenu_name_txtv));
    }

    @Test
    public void loginPromptOpensLoginScreenAndMainScreenLeavesTheRegistry() {
        LoginBeforeActivity before = launchToLoginBefore();
        click(before, R.id.before_login_btn);
        LoginActivity login = open(LoginActivity.class, waitForStart(before, LoginActivity.class));
        // The controller is kept so the test can later take the activity through pause, stop and
        // destroy on its own.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
                logIn(login, "demo", "demo123")).setup();
        MainTabActivity main = controller.get();
        // Creating the main screen registers it under "MainTabActivity".
        assertEquals(main, ActivityManagerUtil.getObject("MainTabActivity"));

        ((MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity")).startLoginUI();
        waitForStart(main, LoginActivity.class);
        // startLoginUI both starts the login screen and finishes the main screen.
        assertTrue(main.isFinishing());
        // Finishing alone does not clear the registry; the entry is only removed once the activity
        // has been destroyed.
        controller.pause().stop().destroy();
        assertNull(ActivityManagerUtil.getObject("MainTabActivity"));
    }

    /** Lets posted work and the drawer's slide finish (the slide moves on each frame drawn). */
    private static void settle(MainTabActivity main) {
        View decor = main.getWindow().getDecorView();
        // An off-screen bitmap the size of the decor view gives draw() a target without any real
        // display.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms move the main looper clock 1000 ms forward, drawing once per
        // round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        // A final idle runs anything posted by the last frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean menuOpen(MainTabActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.maintab_drawer);
        // Open means the drawer reports the slidingmenu_layout panel as open.
        return drawer.isDrawerOpen(main.findViewById(R.id.slidingmenu_layout));
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Only the laid-out child rows are read, not the whole adapter; both workspaces fit, so
        // both rows appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.slidingmenu_item_txtv)).getText().toString());
        }
        return names;
    }

    private static List<Boolean> marks(ListView list) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only VISIBLE counts as marked; INVISIBLE and GONE both give false.
            marks.add(list.getChildAt(i).findViewById(R.id.slidingmenu_item_check_imgv).getVisibility() == View.VISIBLE);
        }
        return marks;
    }
}
