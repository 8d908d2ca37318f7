/*
 * Checks the paths StartActivity takes at launch. A first start shows the three-page guide and
 * then the log-in-or-register screen, and a later start goes through StartSplash. With a saved
 * login the session is restored before the splash opens the main screen, and an expired one falls
 * back to logging in. Each test gets a fresh stub server and static state from SpineTestSupport.
 * resetApp in mid-test acts like a process restart while the test's saved state survives, which
 * the saved-login and expiry cases depend on.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.resetApp;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gardevik.cp.Constants;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cpserver.StubServer;

/** The first start of a version, and a start with a saved login. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
    }

    /**
     * StartActivity must finish itself during setup. getNextStartedActivity takes the one screen
     * it started off the shadow's queue.
     */
    private Intent launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsGuideThenLoginScreenAndLaterStartSkipsGuide() {
        Intent first = launch();
        assertEquals(NaviHelpActivity.class.getName(), first.getComponent().getClassName());
        NaviHelpActivity navi = open(NaviHelpActivity.class, first);
        ViewPager pager = (ViewPager) navi.findViewById(R.id.navi_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The start button stays hidden until the last page, index 2, is shown.
        assertEquals(View.GONE, navi.findViewById(R.id.navi_start_btn).getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, navi.findViewById(R.id.navi_start_btn).getVisibility());
        click(navi, R.id.navi_start_btn);
        LoginBeforeActivity before = open(LoginBeforeActivity.class, waitForStart(navi, LoginBeforeActivity.class));
        assertEquals("登录", text(before, R.id.before_login_btn));
        assertEquals("注册新账号", text(before, R.id.before_register_btn));

        // The same test with the same saved state: the guide was finished above, so this launch
        // goes to the splash instead.
        Intent second = launch();
        assertEquals(StartSplash.class.getName(), second.getComponent().getClassName());
        StartSplash splash = open(StartSplash.class, second);
        waitForStart(splash, LoginBeforeActivity.class);
    }

    @Test
    public void savedLoginRestoresUserAndWorkspaceAndOpensMainScreen() {
        launchAndLogInDemo();
        // Kept to compare with what the next launch restores.
        String token = Constants.currentToken;
        resetApp(); // a new process: only what was saved is left

        Intent next = launch();
        assertEquals(StartSplash.class.getName(), next.getComponent().getClassName());
        // Asserted right after StartActivity's setup and before the splash opens, so StartActivity
        // itself restores the saved session.
        assertTrue(Constants.currentLoginState);
        assertEquals(token, Constants.currentToken);
        assertEquals("demo", Constants.currentUsername);
        assertEquals("ws1", Constants.getWorkspaceId());
        assertEquals("项目一", Constants.currentWorkspaceName);
        assertEquals("演示用户", Constants.currentUserNikName);
        // The splash opened from that intent goes straight to the main screen, whose title shows
        // the restored workspace.
        MainTabActivity main = open(MainTabActivity.class, waitForStart(open(StartSplash.class, next), MainTabActivity.class));
        assertEquals("项目一", text(main, R.id.common_titlebarcenter_txtv));
    }

    @Test
    public void expiredLoginAsksToLogInAgain() {
        launchAndLogInDemo();
        long expiresIn = (Long) SharedPrefUtil.getState(RuntimeEnvironment.getApplication(), Long.class, null, "expires_in");
        assertTrue(expiresIn > 0);
        // Back-dates the saved login time to now minus expires_in minus 1000, so the time since
        // login is 1000 past the saved span.
        SharedPrefUtil.saveState(RuntimeEnvironment.getApplication(), null, "loginTime",
                String.valueOf(System.currentTimeMillis() - expiresIn - 1000));
        resetApp();

        StartSplash splash = open(StartSplash.class, launch());
        // Opening the splash leaves the session unrestored, and it routes to the
        // log-in-or-register screen.
        assertFalse(Constants.currentLoginState);
        waitForStart(splash, LoginBeforeActivity.class);
    }

    @Test
    public void splashKeepsTheLaunchExtras() {
        // With no login the splash goes to the log-in-or-register screen; the point is that the
        // from=notice extra travels on that intent.
        Constants.currentLoginState = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartSplash.class).putExtra("from", "notice");
        Intent next = waitForStart(open(StartSplash.class, intent), LoginBeforeActivity.class);
        assertEquals("notice", next.getStringExtra("from"));
    }
}
