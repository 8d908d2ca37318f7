package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.MarkupListActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.document.ViewPointSelfListActivity;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.x5webview.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

/**
 * A file opened from the Document tab is previewed online, and its menu leads to the
 * markups, the viewpoints and sharing. The X5 web view runs on the system WebView here, whose
 * renderer is the host's part: the test checks the address the viewer is asked to load and follows
 * it as the renderer would.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ModelBrowser.mTencent = null;
    }

    @Test
    public void fileOpenedFromTheDocumentTabIsPreviewedAndItsMenuOpensMarkupsAndViewpoints() throws Exception {
        ModelBrowser viewer = openFromDocumentTab(server, "办公楼.rvt");
        String fileId = viewer.getIntent().getStringExtra("fileId");
        assertEquals("办公楼.rvt", ((TextView) viewer.findViewById(R.id.title_text)).getText().toString());
        String page = follow(loadedUrl(server, viewer));
        assertTrue(page, page.contains("<h3 id=\"file\">办公楼.rvt</h3>") && page.contains("在线预览"));

        click(viewer, R.id.layout_right);
        assertEquals("查看批注", menuText(0));
        assertEquals("视点", menuText(1));
        assertEquals("分享", menuText(2));
        clickMenu(0);
        Intent markups = waitForStart(viewer, MarkupListActivity.class);
        assertEquals(fileId, markups.getStringExtra("fileId"));
        assertEquals("办公楼.rvt", markups.getStringExtra("fileName"));

        click(viewer, R.id.layout_right);
        clickMenu(1);
        Intent viewpoints = waitForStart(viewer, ViewPointSelfListActivity.class);
        assertEquals(fileId, viewpoints.getStringExtra("fileId"));
    }

    /** The web login token can't be had: the viewer says so instead of crashing, and reloads. */
    // ---------------------------------------------------------------- helpers (MarkupTest uses them too)

    /**
     * Marks ws1 paid, uploads the file into its root, logs in and taps the file in the Document
     * tab; returns the viewer the tab opens.
     */
    static ModelBrowser openFromDocumentTab(StubServer server, String name) throws Exception {
        Subscriptions.markPaid(server, "ws1");
        upload(server, login(server), name, ("file " + name).getBytes(StandardCharsets.UTF_8));
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = ((PullDownView) main.findViewById(R.id.document_pull_down_view)).getListView();
        waitFor("the file in the root folder", () -> row(list, name) >= 0);
        int row = row(list, name);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return open(ModelBrowser.class, waitForStart(main, ModelBrowser.class));
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t != null && name.startsWith(t.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static String menuText(int i) {
        return ((TextView) DialogUtil.mPopupWindow.getContentView().findViewById(menuId(i))).getText().toString();
    }

    /** Taps row i of the title bar's drop-down menu (its text's parent carries the listener). */
    static void clickMenu(int i) {
        ((View) DialogUtil.mPopupWindow.getContentView().findViewById(menuId(i)).getParent()).performClick();
        SpineTestSupport.idle();
    }

    private static int menuId(int i) {
        return new int[] {R.id.popwin_text0, R.id.popwin_text1, R.id.popwin_text2}[i];
    }

    /** The web login address the viewer asks its web view to load, once the one-time token came. */
    private static String loadedUrl(StubServer server, ModelBrowser viewer) {
        X5WebView web = (X5WebView) viewer.findViewById(R.id.modelbrowser_webview);
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        waitFor("the page address", () -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/tokenLogin?token="));
        return url;
    }

    /** Loads the page as the renderer does, following the login page on to the preview page. */
    private static String follow(String url) throws Exception {
        String page = get(url);
        Matcher m = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return get(m.group(1).replace("&amp;", "&"));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A token of the seed account, for the requests the test makes itself. */
    static String login(StubServer server) throws Exception {
        String json = request(server, "POST", "/account/login", null, "application/json",
                "{\"username\":\"demo\",\"password\":\"demo123\"}".getBytes(StandardCharsets.UTF_8));
        return field(json, "access_token");
    }

    /** Uploads a file into ws1's root folder (as the web client would) and returns its id. */
    static String upload(StubServer server, String token, String name, byte[] data) throws Exception {
        return field(request(server, "POST", "/workspace/ws1/file/id/root-ws1?file&name=" + URLEncoder.encode(name, "UTF-8")
                + "&size=" + data.length, token, "application/octet-stream", data), "id");
    }

    static String request(StubServer server, String method, String path, String token, String type, byte[] body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
