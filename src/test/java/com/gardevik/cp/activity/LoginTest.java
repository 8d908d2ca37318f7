/*
 * Robolectric tests of the pre-login screen and the login screen, each run against a fresh
 * StubServer that setUp starts and tearDown stops. The tests drive views through the
 * SpineTestSupport helpers and then check what the app did: the dialog or popup it showed, whether
 * it started another activity, the global login flag, and which requests reached the server's log.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchToLoginBefore;
import static com.gardevik.cp.activity.SpineTestSupport.logIn;
import static com.gardevik.cp.activity.SpineTestSupport.menuWorkspaces;
import static com.gardevik.cp.activity.SpineTestSupport.openLogin;
import static com.gardevik.cp.activity.SpineTestSupport.openMain;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cpserver.StubServer;

/** The log-in-or-register screen, and logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Stub server for the current test only; its log() records each request it answered, which the
     * empty-password test searches.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
    }

    @Test
    public void withoutNetworkADialogSaysSo() {
        LoginBeforeActivity before = launchToLoginBefore();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, so the button
        // takes its offline branch.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(before, R.id.before_login_btn);
        Dialog dialog = SpineTestSupport.latestDialog();
        assertEquals("网络不可用，请检查网络设置",
                ((TextView) dialog.findViewById(R.id.dialog_msg_txtv)).getText().toString());
        // No started activity shows that the flow stops at the dialog and does not move to the
        // login screen.
        assertNull(shadowOf(before).getNextStartedActivity());
    }

    @Test
    public void logInReachesMainScreenWithTheAccountsWorkspaces() {
        // logIn returns the intent that the login produced, and openMain opens the main screen
        // from that intent.
        MainTabActivity main = openMain(logIn(openLogin(), "demo", "demo123"), "演示用户");
        assertEquals("项目一", text(main, R.id.common_titlebarcenter_txtv));
        assertEquals(Arrays.asList("项目一", "项目二"), menuWorkspaces(main));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        LoginActivity login = openLogin();
        type(login, R.id.login_username_input, "demo");
        type(login, R.id.login_password_input, "wrong-password");
        click(login, R.id.login_btn);
        // The refusal arrives only after the server answers, so the test polls until a popup
        // exists before it reads the text.
        waitFor("the refusal", () -> popupText() != null);
        assertEquals("用户名或密码错误", popupText());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The global login flag must stay false after a refused login.
        assertFalse(Constants.currentLoginState);
    }

    @Test
    public void emptyPasswordIsAskedForBeforeAnyRequest() {
        LoginActivity login = openLogin();
        type(login, R.id.login_username_input, "demo");
        click(login, R.id.login_btn);
        // The popup is checked without waiting, because this check runs on the client alone.
        assertEquals("请输入密码", popupText());
        // No log line containing the login path means the empty password was caught before any
        // request was sent.
        assertFalse(server.log().stream().anyMatch(l -> l.contains("/account/login")));
    }
}
