/*
 * Robolectric tests of the full-screen picture screen and the model web viewer it opens. Each test
 * uploads a file with Constants.currentToken, then opens FullScreenPicActivity, either from the
 * viewpoint list or directly with markup extras. It waits for the screenshot, clicks the scan
 * button and checks the mUrl of the MarkupBrowserActivity intent. It then opens that viewer and
 * reads the address its web view last loaded from the Robolectric shadow. Finally it fetches that
 * login page and the page its meta refresh points to, and checks the final page's text.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.FullScreenPicActivity;
import com.gardevik.cp.activity.document.MarkupBrowserActivity;
import com.gardevik.cp.activity.document.ViewPointSelfListActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.photoview.PhotoView;
import com.gardevik.cp.widget.x5webview.X5WebView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

/**
 * A viewpoint's or markup's picture full screen, then the model web viewer on it. The X5
 * web view runs on the system WebView here, whose renderer is the host's part: the test checks the
 * address the viewer is asked to load and follows it as the renderer would.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelViewerTest {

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
    public void viewpointPictureFullScreenThenInTheModelViewer() throws Exception {
        // upload sends Constants.currentToken, so the demo login comes before it.
        launchAndLogInDemo();
        String fileId = upload("办公楼.rvt");
        // The list screen is opened directly with the extras it reads, instead of being reached
        // through the UI.
        ViewPointSelfListActivity list = open(ViewPointSelfListActivity.class, new Intent()
                .putExtra("fileId", fileId).putExtra("fileName", "办公楼.rvt").putExtra("revId", "1")
                .putExtra("workspaceId", "ws1"));
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        // Polls until the adapter holds more than one item, so position 1, tapped next with no row
        // view, exists.
        waitFor("the viewpoints", () -> rows.getAdapter().getCount() > 1);
        rows.performItemClick(null, 1, 1);

        FullScreenPicActivity picture = open(FullScreenPicActivity.class, waitForStart(list, FullScreenPicActivity.class));
        assertEquals("整体鸟瞰", text(picture, R.id.common_titlebarcenter_txtv));
        PhotoView photo = (PhotoView) picture.findViewById(R.id.pv_pic);
        // Waits for a drawable exactly 320 pixels wide, the screenshot's width, rather than for
        // any drawable at all.
        waitFor("the screenshot", () -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 320);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.layout_scan).getVisibility());

        click(picture, R.id.layout_scan);
        Intent viewer = waitForStart(picture, MarkupBrowserActivity.class);
        // Only the prefix is checked, up to and including pointid=; the viewpoint id that follows
        // is not compared.
        assertTrue(viewer.getStringExtra("mUrl"), viewer.getStringExtra("mUrl").startsWith(
                Constants.http_MARKUP_FILE_COMMON + "fileid=" + fileId + "&wsid=ws1&pointid="));
        // The viewer is opened with the very intent the picture screen started.
        String page = follow(loadedUrl(open(MarkupBrowserActivity.class, viewer)));
        assertTrue(page, page.contains("办公楼.rvt") && page.contains("视点：整体鸟瞰") && page.contains("版本：V2"));
    }

    @Test
    public void markupPictureOfAPdfOpensThePdfViewer() throws Exception {
        launchAndLogInDemo();
        String fileId = upload("总图.PDF");
        // as MarkupDetailsActivity opens its screenshot
        String picUrl = Constants.http_MARKUP_PIC + "ws1/markups/m7/screenshot?access_token=" + Constants.currentToken;
        // The intent's flags carry FLAG_MARKUP, which the picture screen reads; with it set, the
        // title is 批注 rather than a viewpoint name.
        FullScreenPicActivity picture = open(FullScreenPicActivity.class, new Intent().putExtra("picUrl", picUrl)
                .putExtra("fileId", fileId).putExtra("markId", "m7").putExtra("fileName", "总图.PDF").putExtra("rev", "3")
                .setFlags(FullScreenPicActivity.FLAG_MARKUP));
        assertEquals("批注", text(picture, R.id.common_titlebarcenter_txtv));
        PhotoView photo = (PhotoView) picture.findViewById(R.id.pv_pic);
        waitFor("the screenshot", () -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 320);

        click(picture, R.id.layout_scan);
        Intent viewer = waitForStart(picture, MarkupBrowserActivity.class);
        // For a PDF the whole address is fixed: the PDF base, then fileid, wsid, markid, rev, and
        // the file name URL-encoded in UTF-8.
        assertEquals(Constants.http_MARKUP_FILE_PDF + "fileid=" + fileId + "&wsid=ws1&markid=m7&rev=3&fileName=" + URLEncoder.encode("总图.PDF", "UTF-8"),
                viewer.getStringExtra("mUrl"));
        String page = follow(loadedUrl(open(MarkupBrowserActivity.class, viewer)));
        assertTrue(page, page.contains("图纸：总图.PDF") && page.contains("批注：m7"));
    }

    // ---------------------------------------------------------------- helpers

    /** The web login address the viewer asks its web view to load, once the one-time token came. */
    private String loadedUrl(MarkupBrowserActivity viewer) {
        // In this setup, X5WebView.getView() yields the platform WebView, whose Robolectric shadow
        // records every loadUrl call.
        X5WebView web = (X5WebView) viewer.findViewById(R.id.modelbrowser_webview);
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        // The address is loaded only after the one-time token arrives, so the test polls for it.
        waitFor("the page address", () -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        // The viewer must load the stub server's tokenLogin page, not the mUrl from the intent.
        assertTrue(url, url.startsWith(server.url() + "/tokenLogin?token="));
        return url;
    }

    /** Loads the page as the renderer does, following the login page on to the viewer page. */
    private static String follow(String url) throws Exception {
        // The first GET returns the login page. Its zero-second meta refresh names the viewer
        // page, which is fetched second.
        String page = get(url);
        Matcher m = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // The captured URL comes from an HTML attribute, where '&' is written as &amp;, so it is
        // unescaped before being fetched.
        return get(m.group(1).replace("&amp;", "&"));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test, using the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Uploads a file into the workspace's root folder (as the web client would) and returns its id. */
    private String upload(String name) throws Exception {
        // The size parameter is the byte length of the UTF-8 body. For 总图.PDF that is 5 bytes for
        // "file ", 6 for the two Chinese characters and 4 for ".PDF", so 15.
        byte[] data = ("file " + name).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/workspace/ws1/file/id/root-ws1?file&name="
                + URLEncoder.encode(name, "UTF-8") + "&size=" + data.length).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(data);
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The answer is parsed with Gson into a FileItem, and only its id is kept.
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileItem.class).getId();
        }
    }
}
