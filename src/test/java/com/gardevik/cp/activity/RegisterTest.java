/*
 * Drives account registration through the UI against a stub server, then logs in with the new
 * account. The phone flow types a number, confirms it in a dialog and reads the SMS code from the
 * server with waitForCode. The email flow uses a single input field for the address and then for
 * the code, taking the code from codeInLog. The helpers run in order: openRegister, then askCode,
 * then fillAndRegister. Other tests cover a refused existing number, a wrong code, and the
 * agreement and privacy pages fetched over HTTP.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.codeInLog;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.launchToLoginBefore;
import static com.gardevik.cp.activity.SpineTestSupport.logIn;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForCode;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gardevik.cp.activity.document.SimpleWebViewActivity;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cpserver.StubServer;

/** Registering by phone and by e-mail, then logging in, and the agreement and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
    }

    private RegisterActivity openRegister() {
        // Starts at the pre-login screen and opens the register screen from the intent its button
        // started, as a user would reach it.
        LoginBeforeActivity before = launchToLoginBefore();
        click(before, R.id.before_register_btn);
        return open(RegisterActivity.class, waitForStart(before, RegisterActivity.class));
    }

    /** Types the phone, asks for the SMS code and confirms the number in the dialog. */
    private void askCode(RegisterActivity register, String phone) {
        type(register, R.id.register_input, phone);
        click(register, R.id.get_code_btn);
        // The right button of the confirm dialog accepts the number; idle lets the code request go
        // out.
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        idle();
    }

    private void fillAndRegister(RegisterActivity register, String code, String password) {
        type(register, R.id.input_code, code);
        type(register, R.id.register_psw_input, password);
        type(register, R.id.register_psw_input2, password);
        click(register, R.id.register_next_btn);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only the status is read; the connection is closed even when getResponseCode throws.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static String body(String url) throws Exception {
        // Reads the whole response and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void registerByPhoneThenLogIn() {
        RegisterActivity register = openRegister();
        askCode(register, "13900000001");
        // The code the stub server issued for this number.
        String code = waitForCode(server, "13900000001");
        fillAndRegister(register, code, "secret1");
        LoginActivity login = open(LoginActivity.class, waitForStart(register, LoginActivity.class));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The login screen opens prefilled with the account just registered.
        assertEquals("13900000001", text(login, R.id.login_username_input));
        logIn(login, "13900000001", "secret1");
    }

    @Test
    public void registerByEmailThenLogIn() {
        RegisterActivity register = openRegister();
        click(register, R.id.register_email_txtv);
        // Switching to e-mail turns the button into 下一步, because the code is asked for in a later
        // step.
        assertEquals("下一步", text(register, R.id.register_next_btn));
        type(register, R.id.register_input, "new@example.com");
        click(register, R.id.register_next_btn);
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        // The button changes to 确定 once the code step shows, and the same register_input field
        // then takes the code.
        waitFor("the code step", () -> "确定".equals(text(register, R.id.register_next_btn)));
        type(register, R.id.register_input, codeInLog(server, "new@example.com"));
        type(register, R.id.register_psw_input, "secret2");
        type(register, R.id.register_psw_input2, "secret2");
        click(register, R.id.register_next_btn);
        LoginActivity login = open(LoginActivity.class, waitForStart(register, LoginActivity.class));
        // E-mail success is shown in a popup rather than a toast.
        assertEquals("注册成功", popupText());
        assertEquals("new@example.com", text(login, R.id.login_username_input));
        logIn(login, "new@example.com", "secret2");
    }

    @Test
    public void existingAccountIsRefused() {
        RegisterActivity register = openRegister();
        askCode(register, "13800000000");
        waitFor("the refusal", () -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // 13800000000 already exists on the stub server, so it is refused and no code is issued
        // for it.
        assertNull(codeInLog(server, "13800000000"));
    }

    @Test
    public void wrongCodeCreatesNoAccount() throws Exception {
        RegisterActivity register = openRegister();
        askCode(register, "13900000002");
        String code = waitForCode(server, "13900000002");
        // Picks a code certain to differ from the real one: 111111 if the issued code is 000000,
        // otherwise 000000.
        fillAndRegister(register, code.equals("000000") ? "111111" : "000000", "secret3");
        waitFor("the refusal", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());
        // A 200 from the identity lookup is taken to mean the number is still free, so no account
        // was created.
        assertEquals(200, status(server.url() + "/account/identity?id=13900000002")); // still free
    }

    @Test
    public void readTheUserAgreementAndThePrivacyPage() throws Exception {
        RegisterActivity register = openRegister();
        click(register, R.id.register_clause_txtv);
        SimpleWebViewActivity page = open(SimpleWebViewActivity.class, waitForStart(register, SimpleWebViewActivity.class));
        assertEquals("用户协议", text(page, R.id.common_titlebarcenter_txtv));
        // The WebView's last loaded URL is checked, and then fetched, to prove the page is served.
        String url = shadowOf((WebView) page.findViewById(R.id.simple_webview)).getLastLoadedUrl();
        assertEquals(server.url() + "/yun/latest/portal/relevant/page/agreement/CHS/APP/index.html", url);
        assertTrue(body(url).contains("注册即表示您同意本协议"));

        click(register, R.id.register_privacy_txtv);
        // The privacy link starts a second SimpleWebViewActivity from the register screen.
        Intent privacy = waitForStart(register, SimpleWebViewActivity.class);
        page = open(SimpleWebViewActivity.class, privacy);
        assertEquals("隐私条款", text(page, R.id.common_titlebarcenter_txtv));
        url = shadowOf((WebView) page.findViewById(R.id.simple_webview)).getLastLoadedUrl();
        assertTrue(body(url).contains("不会出售给任何第三方"));
    }
}
