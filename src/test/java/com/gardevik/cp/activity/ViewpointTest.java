/*
 * Robolectric tests that drive the app's viewpoint screens against a stub server started for each
 * test. The first test uploads a model and opens the self viewpoint list as the model browser
 * would. It then loads pages with simulated pull-up gestures and filters by creator through the
 * popup's choice list. The second test has the offline list build, download and unzip a package,
 * opens the 3D viewpoint list from the preview menu, and follows a row to the unzipped local page.
 * Both setUp and tearDown clear shared static state, and the helpers read rows by building each
 * adapter view and send HTTP requests with the logged-in token.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.WebviewLocalActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.document.OfflineListActivity;
import com.gardevik.cp.activity.document.ViewPoint3DListActivity;
import com.gardevik.cp.activity.document.ViewPointSelfListActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.x5webview.X5WebView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cpserver.StubServer;
import io.realm.Realm;

/** My viewpoints of a model file with their filters and paging; the 3D list, from the model's preview menu, opened offline. */
@RunWith(RobolectricTestRunner.class)
public class ViewpointTest {

    /**
     * Created in setUp and stopped in tearDown, so uploads and log lines belong to one test only.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SpineTestSupport.startServer();
        // Running the reset before each test as well keeps state left by any earlier test class
        // from leaking in.
        resetScreens();
    }

    @After
    public void tearDown() throws Exception {
        SpineTestSupport.stopServer(server);
        resetScreens();
    }

    private static void resetScreens() throws Exception {
        // Screens registered by name in ActivityManagerUtil are dropped so a lookup cannot find an
        // activity from another test.
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentFragment");
        // checkBoxList is static on the activity, so its entries outlive the screen unless cleared
        // here.
        ViewPoint3DListActivity.checkBoxList.clear();
        // Realm's private static STORE field is read by reflection, and its map is emptied.
        Field store = Realm.class.getDeclaredField("STORE");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();
    }

    @Test
    public void listsViewpointsPageByPageAndFiltersByCreator() throws Exception {
        // Login comes first because upload sends Constants.currentToken as its bearer token.
        launchAndLogInDemo();
        String fileId = upload("办公楼.rvt");

        ViewPointSelfListActivity screen = open(ViewPointSelfListActivity.class, fromModelBrowser(fileId));
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.listview);
        // rows skips header views, so the count of 10 covers viewpoint rows only.
        waitFor("the first page", () -> rows(list).size() == 10);
        assertEquals("整体鸟瞰", rows(list).get(0));

        // A pull-up past the end loads the next page: 10 + 2 gives 12 rows, so the last one is at
        // index 11.
        pullUp(list);
        waitFor("the second page", () -> rows(list).size() == 12);
        assertEquals("首层大厅", rows(list).get(11));
        pullUp(list);
        // The main looper is advanced two seconds of fake time so the pending work of the third
        // pull-up, including its toast, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

        // The creator row takes a dispatched touch, which opens the popup held in
        // DialogUtil.mPopupWindow.
        touch(screen.findViewById(R.id.lay_creater));
        ListView choices = (ListView) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.lv_select);
        assertEquals(3, choices.getAdapter().getCount());
        // Chooses the third of the three entries; the view argument may be null, and position and
        // id are both 2.
        choices.performItemClick(null, 2, 2);
        idle();
        assertEquals("李工", ((TextView) screen.findViewById(R.id.tv_creater)).getText().toString());
        waitFor("李工's viewpoints", () -> rows(list).size() == 4);
        // column keeps distinct values, so four rows all by 李工 give the single-entry list.
        assertEquals(Collections.singletonList("李工"), column(list, R.id.tv_user));
    }

    @Test
    public void opensA3dViewpointOfflineOnceThePackageIsDownloaded() throws Exception {
        // The file is uploaded and its preview is opened from the Document tab through the
        // PreviewTest helper.
        ModelBrowser viewer = PreviewTest.openFromDocumentTab(server, "办公楼.rvt");
        android.webkit.WebView page0 = (android.webkit.WebView) ((X5WebView) viewer.findViewById(R.id.modelbrowser_webview)).getView();
        // A loaded URL on the underlying web view marks the preview as ready before its menu is
        // used.
        waitFor("the preview's address", () -> shadowOf(page0).getLastLoadedUrl() != null);
        String fileId = viewer.getIntent().getStringExtra("fileId");
        // The "?meta" request returns the file item's JSON, which is parsed into the FileItem
        // handed to the offline list.
        FileItem file = new Gson().fromJson(request("GET", "/workspace/ws1/file/id/" + fileId + "?meta", null), FileItem.class);
        // The offline list names the package by FileItem.fileName, which the stub's file items don't carry yet.
        file.setFileName(file.getName());

        // The package first, as the Document tab's "offline" action opens the offline list: the first
        // visit asks the server to build it, the next one downloads and unzips it.
        Intent offline = new Intent().putExtra("fileList", new ArrayList<>(Collections.singletonList(file)))
                .putExtra("isDownloadMode", true);
        open(OfflineListActivity.class, offline);
        // The first visit only asks for the package, and the toast confirms the request.
        waitFor("the package asked for", () -> "数据包生成中，请稍后下载".equals(ShadowToast.getTextOfLatestToast()));
        // The build is done when the stub server logs its success line for this file id.
        waitFor("the package built", () -> server.log().contains("offline package of " + fileId + ": success"));
        // A second visit with the same intent downloads and unzips the built package.
        open(OfflineListActivity.class, offline);
        File index = new File(Constants.PATH_SCARD_DOC_OFFLINE_UNZIP + fileId + "/index.html");
        // Both the unzipped index.html and a Realm DocOfflineInfo flagged as unzipped are
        // required; only the first record is checked.
        waitFor("the package unzipped", () -> index.exists() && !new RealmHelper().findAll(DocOfflineInfo.class).isEmpty()
                && ((DocOfflineInfo) new RealmHelper().findAll(DocOfflineInfo.class).get(0)).realmGet$isUnzip());

        // the model file's preview menu: 三维视点
        click(viewer, R.id.layout_right);
        // The third text of the preview popup is expected to be the 3D viewpoint entry.
        TextView item = (TextView) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.popwin_text3);
        assertEquals("三维视点", item.getText().toString());
        ((View) item.getParent()).performClick();
        // waitForStart returns the intent the preview started, and open launches the 3D list with
        // it.
        ViewPoint3DListActivity screen = open(ViewPoint3DListActivity.class, waitForStart(viewer, ViewPoint3DListActivity.class));
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.listview);
        waitFor("the 3D viewpoints", () -> rows(list, R.id.tv_file_name).size() == 12);
        ListView lv = list.getRefreshableView();
        // ListView positions include header views, unlike the indexes used by the rows helper.
        lv.performItemClick(null, 1, 1);
        Intent web = waitForStart(screen, WebviewLocalActivity.class);
        assertEquals("整体鸟瞰", web.getStringExtra("title"));
        String url = "http://127.0.0.1:8080" + index.getPath();
        assertEquals(url, web.getStringExtra("mUrl"));

        WebviewLocalActivity page = open(WebviewLocalActivity.class, web);
        X5WebView view = (X5WebView) page.findViewById(R.id.webview);
        assertEquals(url, shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl());
        // the web view's renderer is the host's part: the page is read from the app's local server as it would
        HttpURLConnection local = (HttpURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = local.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The HTML is the failure message, so a failing check shows the page that was served.
        assertTrue(html, html.contains("办公楼.rvt") && html.contains("整体鸟瞰"));
    }

    // ---------------------------------------------------------------- helpers

    /** The intent ModelBrowser's menu starts the viewpoint list with. */
    private static Intent fromModelBrowser(String fileId) {
        // The null modelId is cast to String so that the String overload of putExtra is chosen.
        return new Intent().putExtra("fileId", fileId).putExtra("fileName", "办公楼.rvt").putExtra("modelId", (String) null)
                .putExtra("revId", "1").putExtra("workspaceId", "ws1");
    }

    private static List<String> rows(PullToRefreshListView list) {
        return rows(list, R.id.tv_content);
    }

    /** One text of each row as the list draws it (the list's header row not counted). */
    private static List<String> rows(PullToRefreshListView list, int id) {
        ListView lv = list.getRefreshableView();
        List<String> texts = new ArrayList<>();
        // getView with a null convertView builds a fresh row each time, so no recycled view can
        // show stale text.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> column(PullToRefreshListView list, int id) {
        List<String> distinct = new ArrayList<>();
        // Repeats are dropped while first-seen order is kept, e.g. [李工, 李工, 李工, 李工] becomes [李工].
        for (String s : rows(list, id)) {
            if (!distinct.contains(s)) {
                distinct.add(s);
            }
        }
        return distinct;
    }

    /** Scrolls to the end of the list and pulls it up past the threshold. */
    private static void pullUp(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // setSelection takes effect at layout, so selection, measure and layout run twice to leave
        // the list settled at its end before the gesture.
        for (int pass = 0; pass < 2; pass++) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
            // A fixed 480×800 size gives the list real bounds for the touch coordinates below.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        long t = SystemClock.uptimeMillis();
        // The drag runs from y=700 through 600 to 300, a 400 px upward pull at the list's
        // horizontal centre.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 700, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 240, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 240, 300, 0));
        // idle runs the work posted by the gesture, such as the load of the next page.
        idle();
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and up at (5, 5), inside the view, make up a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Uploads a model file into the workspace's root folder (as the web client would) and returns its id. */
    private String upload(String name) throws Exception {
        // The body is "model " + name; for 办公楼.rvt that is 6 + 9 + 4 = 19 UTF-8 bytes, which is
        // sent as size.
        byte[] model = ("model " + name).getBytes(StandardCharsets.UTF_8);
        // The file name is URL-encoded because it is non-ASCII text placed in the query.
        String json = request("POST", "/workspace/ws1/file/id/root-ws1?file&name=" + URLEncoder.encode(name, "UTF-8")
                + "&size=" + model.length, model);
        return new Gson().fromJson(json, FileItem.class).getId();
    }

    private String request(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        // Only requests with a body switch to output and send the octet-stream content type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
