/*
 * Walks password recovery from the log-in screen against a fresh StubServer. The image captcha is
 * typed from the Code singleton that drew it, the SMS or mail code comes from waitForCode on the
 * server, and the new password is proved by logging in with it. The failure tests check that a
 * wrong captcha keeps the first step and that a wrong code keeps the old password. The last test
 * checks that the web variant loads a page whose URL ends in /forgetInit.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.logIn;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.openLogin;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForCode;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardevik.cp.util.Code;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cpserver.StubServer;

/** Recover a password with the image captcha and the SMS code; the recovery web page. */
@RunWith(RobolectricTestRunner.class)
public class FindpswTest {

    /**
     * Started and stopped around every test, so codes issued in one test are not seen by another.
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

    /** Log-in screen -> recovery, phone and captcha (as read from the picture), SMS code sent. */
    private FindpswActivity toSmsStep(LoginActivity login) {
        // A phone identity, which the code step must show masked.
        return toSmsStep(login, "13800000000", "138****0000");
    }

    /** The same with this phone or e-mail, shown as given on the code step. */
    private FindpswActivity toSmsStep(LoginActivity login, String identity, String shown) {
        click(login, R.id.login_findpsw_txtv);
        // waitForStart waits for the log-in screen to start FindpswActivity, and open builds the
        // screen from that intent.
        FindpswActivity find = open(FindpswActivity.class, waitForStart(login, FindpswActivity.class));
        type(find, R.id.findpsw_input, identity);
        // The captcha text is typed in lower case, so the test relies on the check accepting
        // either case.
        type(find, R.id.findpsw_code_input, Code.getInstance().getCode().toLowerCase());
        click(find, R.id.findpsw_submit_btn);
        // A correct captcha reveals the code input, so its visibility marks the second step.
        assertEquals(View.VISIBLE, find.findViewById(R.id.find_pwd_input_code).getVisibility());
        assertEquals(shown, text(find, R.id.findpsw_remind_txtv));
        // Asking for a code opens a confirmation dialog; its right button sends the request, and
        // idle lets the answer be handled before the caller asks the server for the code.
        click(find, R.id.get_code_btn);
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        idle();
        return find;
    }

    @Test
    public void recoverWithCaptchaAndSmsCodeThenLogInWithTheNewPassword() {
        LoginActivity login = openLogin();
        resetAndLogIn(login, toSmsStep(login), "13800000000");
    }

    @Test
    public void recoverByEmailThenLogInWithTheNewPassword() {
        LoginActivity login = openLogin();
        resetAndLogIn(login, toSmsStep(login, "demo@example.com", "demo@example.com"), "demo@example.com");
    }

    /** Code step -> the code sent to identity and a new password twice -> reset; the new password logs in. */
    private void resetAndLogIn(LoginActivity login, FindpswActivity find, String identity) {
        // waitForCode returns the code the server issued for this identity, waiting until one
        // exists.
        type(find, R.id.find_pwd_input_code, waitForCode(server, identity));
        type(find, R.id.find_pwd_psw_input, "newpass1");
        type(find, R.id.find_pwd_psw_input2, "newpass1");
        click(find, R.id.findpsw_submit_btn);
        // Only the done dialog carries dialog_btn, so waiting for it passes over any dialog shown
        // before.
        waitFor("the done dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("密码已重置，请使用新密码登录",
                ((TextView) done.findViewById(R.id.dialog_msg_txtv)).getText().toString());
        done.findViewById(R.id.dialog_btn).performClick();
        // The dialog's button finishes the recovery screen, which returns the user to log-in.
        assertTrue(find.isFinishing());

        // Logging in with the new password proves that the reset reached the server.
        logIn(login, "demo", "newpass1");
    }

    @Test
    public void wrongSmsCodeIsRefusedAndThePasswordStays() {
        LoginActivity login = openLogin();
        FindpswActivity find = toSmsStep(login);
        String code = waitForCode(server, "13800000000");
        // Types any code other than the issued one: 111111 if the issued code happens to be
        // 000000, otherwise 000000.
        type(find, R.id.find_pwd_input_code, code.equals("000000") ? "111111" : "000000");
        type(find, R.id.find_pwd_psw_input, "newpass1");
        type(find, R.id.find_pwd_psw_input2, "newpass1");
        click(find, R.id.findpsw_submit_btn);
        waitFor("the refusal", () -> "验证码错误或已过期".equals(popupText()));
        // The old password still logs in, so the refused code changed nothing.
        logIn(login, "demo", "demo123");
    }

    @Test
    public void wrongCaptchaStaysOnTheFirstStep() {
        LoginActivity login = openLogin();
        click(login, R.id.login_findpsw_txtv);
        FindpswActivity find = open(FindpswActivity.class, waitForStart(login, FindpswActivity.class));
        type(find, R.id.findpsw_input, "13800000000");
        // The captcha is refused before any code is requested.
        type(find, R.id.findpsw_code_input, "0O1I"); // characters the captcha never uses
        click(find, R.id.findpsw_submit_btn);
        // The refusal is read right after the click, with no waiting, and the code step stays
        // hidden.
        assertEquals("图片验证码不正确", popupText());
        assertEquals(View.GONE, find.findViewById(R.id.find_pwd_input_code).getVisibility());
    }

    @Test
    public void recoveryWebPage() {
        LoginActivity login = openLogin();
        click(login, R.id.login_findpsw_web_txtv);
        FindpswNewActivity web = open(FindpswNewActivity.class, waitForStart(login, FindpswNewActivity.class));
        assertEquals("找回密码", text(web, R.id.common_titlebarcenter_txtv));
        // The web screen's address is taken from the last URL loaded into its WebView.
        String url = shadowOf((WebView) web.findViewById(R.id.find_pw_webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/forgetInit"));
    }
}
