/*
 * Drives the app under Robolectric against a stub server. Each test first seeds the server over
 * HTTP by uploading a file into ws1's root and favouriting it. It then walks the UI from the demo
 * login, through the Document tab's lists menu and the favourites list, into ModelFileActivity.
 * The first test descends the layout tree, checks the PDF viewer intent for a sheet, then presses
 * the title bar's left button until the screen finishes. The second deletes the file on the server
 * before the tap, then expects a toast and an empty tree. The server helpers share one bearer
 * token per test instance, fetched lazily.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** A model file's layout tree, browsed from the favourites list, and a sheet opened as a PDF. */
@RunWith(RobolectricTestRunner.class)
public class ModelFileTest {

    private StubServer server;
    /**
     * Bearer token for the server helpers. It is null until the first request. It is set to empty
     * while the login request itself runs, so that nested call sends no Authorization header and
     * does not log in again.
     */
    private String token;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears whatever is registered under MainTabActivity, so the launch in each test starts
        // without an entry left by an earlier test.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // The favourites walk passes through the Document tab, so its registered fragment is
        // cleared as well.
        ActivityManagerUtil.remove("DocumentFragment");
    }

    @Test
    public void browsesTheLayoutTreeAndOpensASheet() throws Exception {
        // The subscription state is set on the stub server before the app makes any request.
        Subscriptions.markPaid(server, "ws1");
        // Upload and favourite go straight to the server, so the favourites list already holds the
        // file the first time the app asks for it.
        String id = favourite(upload("办公楼.GZB4"));
        ModelFileActivity screen = openFromFavourites(id);

        ListView list = (ListView) screen.findViewById(R.id.modelfile_list);
        // The tree arrives asynchronously, so the test polls until the three top-level layouts are
        // drawn.
        waitFor("the layouts", () -> rows(list).equals(Arrays.asList("建筑", "结构", "总平面图")));
        tap(list, "建筑");
        assertEquals(Arrays.asList("平面图", "立面图"), rows(list));
        // Entering a node shows that node's name in the title bar.
        assertEquals("建筑", text(screen, R.id.common_titlebarcenter_txtv));
        tap(list, "平面图");
        assertEquals(Arrays.asList("一层平面图", "二层平面图"), rows(list));

        tap(list, "二层平面图");
        // A leaf of the tree starts MuPDFActivity rather than opening another level.
        Intent pdf = waitForStart(screen, MuPDFActivity.class);
        assertEquals("二层平面图", ((BluePrintBean) pdf.getSerializableExtra("bluePrint")).getName());
        // the viewer loads the sheet from this address: the model's resource at the sheet's path
        assertTrue(pdf.getStringExtra("downloadUrl")
                .contains("/file/id/" + id + "?resource&showPrivileges=true&path=sheets%2Fa102.pdf&"));

        // Each press of the left button goes up one level and restores that level's rows. At the
        // top, the title shows the file name without its extension, and one more press finishes
        // the screen.
        click(screen, R.id.common_titlebarleft_btn);
        assertEquals(Arrays.asList("平面图", "立面图"), rows(list));
        click(screen, R.id.common_titlebarleft_btn);
        assertEquals(Arrays.asList("建筑", "结构", "总平面图"), rows(list));
        assertEquals("办公楼", text(screen, R.id.common_titlebarcenter_txtv));
        click(screen, R.id.common_titlebarleft_btn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aModelFileDeletedMeanwhileIsToldAndNoTreeShown() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        String id = favourite(upload("造价.gbq4"));
        FileCollectActivity collect = favourites();
        ListView favourites = list(collect);
        waitFor("the favourite", () -> names(favourites).equals(Arrays.asList("造价.gbq4")));
        // The file is deleted after the favourites list has drawn it, so the row tapped below
        // points at a file the server no longer has.
        request("DELETE", "/workspace/ws1/file/id/" + id, null);

        clickRow(favourites, "造价.gbq4");
        // The model screen still opens; only the server's answer for the missing id turns into the
        // toast.
        ModelFileActivity screen = open(ModelFileActivity.class, waitForStart(collect, ModelFileActivity.class));
        waitFor("the answer", () -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows((ListView) screen.findViewById(R.id.modelfile_list)).isEmpty());
    }

    // ---------------------------------------------------------------- walking there

    /** From the start: the Document tab's lists menu, 收藏, then the favourite model file. */
    private ModelFileActivity openFromFavourites(String id) {
        // Returns the opened model screen, after checking that the intent carries the uploaded id
        // as modelId.
        FileCollectActivity collect = favourites();
        ListView favourites = list(collect);
        waitFor("the favourite", () -> names(favourites).equals(Arrays.asList("办公楼.GZB4")));
        clickRow(favourites, "办公楼.GZB4");
        Intent intent = waitForStart(collect, ModelFileActivity.class);
        assertEquals(id, intent.getStringExtra("modelId"));
        return open(ModelFileActivity.class, intent);
    }

    private FileCollectActivity favourites() {
        // Launches logged in as the demo user, switches to the 文档 tab, and waits for the root
        // folder before opening the lists menu.
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView root = list(main);
        waitFor("the root folder", () -> !names(root).isEmpty());
        click(main, R.id.list_new_file_layout);
        // The menu is read from DialogUtil's static popup field, so this needs the click above to
        // have shown it.
        PopupWindow popup = DialogUtil.mPopupWindow;
        assertNotNull("the lists menu", popup);
        // find returns the label TextView, so the click below goes to its parent, the clickable
        // row.
        View row = find(popup.getContentView(), main.getString(R.string.document_popwin_collect));
        assertNotNull(row);
        ((View) row.getParent()).performClick();
        idle();
        return open(FileCollectActivity.class, waitForStart(main, FileCollectActivity.class));
    }

    private static ListView list(Activity activity) {
        // Both the Document tab and the favourites screen wrap their ListView in a PullDownView
        // with the same view id.
        return ((PullDownView) activity.findViewById(R.id.document_pull_down_view)).getListView();
    }

    /** The file names of the document list's rows on screen. */
    private static void clickRow(ListView list, String name) {
        // The index in names(list) is used as a child index. getPositionForView then turns that
        // on-screen child into its adapter position, which is what performItemClick expects.
        int i = names(list).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        View row = list.getChildAt(i);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The names the model list shows, as it draws its rows. */
    private static List<String> rows(ListView list) {
        // Builds each row afresh through getView with no recycled view, so it reads the adapter's
        // data whether or not the list has laid out. An empty adapter gives an empty list.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.modelfile_name)).getText().toString());
        }
        return names;
    }

    /** Taps the model list's row of that name (the click reports the row's own view). */
    private static void tap(ListView list, String name) {
        // Here the index in rows is the adapter position itself. The click passes a newly built
        // row view, with that index as both position and id.
        int i = rows(list).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text and which is
     * itself VISIBLE; the visibility of its parents is not checked. Returns null if nothing
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- server

    /** Puts a file into the root of ws1 (as the web client would); returns its id. */
    private String upload(String name) {
        // The body "model " plus the name contains no '=' and does not start with '{', so request
        // sends it as application/octet-stream. The file id is then read from the JSON answer.
        return field(request("POST", "/workspace/ws1/file/id/root-ws1?file&name=" + enc(name), "model " + name), "id");
    }

    private String favourite(String id) {
        // The body "ids=<id>" contains '=', so request sends it as form-urlencoded. Returns the id
        // unchanged, so calls can be chained.
        request("POST", "/document/id/file/" + id + "?favorite", "ids=" + id);
        return id;
    }

    private String request(String method, String path, String body) {
        try {
            if (token == null) {
                // Setting the token to empty before the nested login call stops that call from
                // recursing and keeps it from sending a header. Its result then replaces the empty
                // value.
                token = "";
                token = field(request("POST", "/account/login", "{\"username\":\"demo\",\"password\":\"demo123\"}"), "access_token");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            if (!token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                c.setDoOutput(true);
                // The content type is chosen from the body: a leading '{' means JSON, any '='
                // means a form, and anything else is raw bytes.
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json"
                        : body.contains("=") ? "application/x-www-form-urlencoded" : "application/octet-stream");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test, using the path as the message. The body is
            // read only after that check passes.
            assertEquals(path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // I/O failures are rethrown unchecked, so the helpers and tests that call this need no
            // throws clause for them.
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            // Form encoding in UTF-8, so the Chinese file names travel as percent-escapes and
            // spaces as '+'.
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String json, String name) {
        // Captures the value after "name": with or without an opening quote, up to the next quote,
        // comma or closing brace. For {"id":"f12","n":5}, field(json, "id") gives f12 and
        // field(json, "n") gives 5.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
        // If the field is absent, the test fails with the whole body as its message.
        assertTrue(json, m.find());
        return m.group(1);
    }
}
