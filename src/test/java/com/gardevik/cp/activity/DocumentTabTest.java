/*
 * Checks the Document tab after demo logs in, against a StubServer started for each test: an
 * unpaid ws1 shows the error dialog and locks the drawer open without listing files, and a paid
 * ws1 lists its folders, opens one and goes back. Folders are seeded through the server's API
 * before launch with request, which sends an optional bearer token and a JSON body and asserts
 * status 200.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** The Document tab after log-in: the unpaid workspace check, and browsing folders once paid. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTabTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears a MainTabActivity left registered by an earlier test, so the lookups in this test
        // find only its own screen.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void unpaidWorkspaceIsToldAndSideMenuOpensLocked() {
        // ws1 is never marked paid here, so the unpaid check is what the tab runs into.
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        waitFor("the unpaid notice", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.spacework_error),
                textOf(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_txtv)));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.maintab_drawer);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START));
        // No root listing request may be sent for an unpaid workspace.
        assertTrue(server.log().stream().noneMatch(l -> l.contains("/file/path/?children")));
    }

    @Test
    public void paidWorkspaceListsRootAndOpensFolderAndGoesBack() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        String token = token();
        // The new folder's id is kept, so a child folder can be made inside it by id below.
        String drawings = post(token, "/workspace/ws1/file/path/?folder&name=" + enc("图纸"));
        post(token, "/workspace/ws1/file/path/?folder&name=" + enc("合同"));
        // 一层 is made inside 图纸, so it is the only row once 图纸 is opened.
        post(token, "/workspace/ws1/file/id/" + drawings + "?folder&name=" + enc("一层"));

        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = ((PullDownView) main.findViewById(R.id.document_pull_down_view)).getListView();
        waitFor("the root folder", () -> names(list).contains("图纸"));
        assertTrue(names(list).contains("合同"));

        int row = names(list).indexOf("图纸");
        // Opening a folder goes through the list's item click with the row's view, position and
        // id.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        waitFor("the folder's children", () -> names(list).equals(java.util.Arrays.asList("一层")));
        // Inside a folder, the title bar's left button reads "返回" and leads back up.
        assertEquals("返回", text(main, R.id.common_titlebarleft_btn));

        click(main, R.id.common_titlebarleft_btn);
        waitFor("the root again", () -> names(list).contains("合同"));
        // At the root, the same button's text is empty.
        assertEquals("", text(main, R.id.common_titlebarleft_btn));
    }

    private static String textOf(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private String token() throws Exception {
        // Logs in without a token, since request adds the header only when one is given.
        return field(request("POST", "/account/login", null, "{\"username\":\"demo\",\"password\":\"demo123\"}"),
                "access_token");
    }

    /** Makes a folder through the server's API and returns its id. */
    private String post(String token, String path) throws Exception {
        // Returns the quoted "id" value from the reply.
        return field(request("POST", path, token, null), "id");
    }

    /**
     * Unlike DocumentOpsTest, this version sends only JSON bodies in UTF-8 and lets IOException
     * through as a checked exception.
     */
    private String request(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        // Only quoted string values match, so a numeric field would fail the assertion.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
