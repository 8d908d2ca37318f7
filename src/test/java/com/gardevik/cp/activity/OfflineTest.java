/*
 * Two Robolectric tests of OfflineListActivity against the stub server. The first ticks a model
 * file on the Document tab and asks for its offline package from the more menu, then waits for the
 * server to build it. It then downloads and unzips the package through the 下载 button, checks the
 * Realm record and opens index.html through the app's local web server, which must refuse the zip
 * lying outside the unzip folder. The second downloads a PDF through multi-select, opens it from
 * the offline screen's downloaded tab and deletes it. reset runs before and after each test,
 * clearing static state that would otherwise leak between tests.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.WebviewLocalActivity;
import com.gardevik.cp.activity.document.DocDownloadListFragment;
import com.gardevik.cp.activity.document.DocOfflineListFragment;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.activity.document.OfflineListActivity;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.dao.DocumentDao;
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

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;
import io.realm.Realm;
import io.realm.RealmObject;

/** A model's offline package built, downloaded, unzipped and opened offline; the downloaded files list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private StubServer server;
    /**
     * Bearer token for the server helpers. It is null until first used, and empty during the
     * nested login call, so that call sends no header and does not recurse.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = SpineTestSupport.startServer();
        reset();
    }

    @After
    public void tearDown() throws Exception {
        SpineTestSupport.stopServer(server);
        reset();
    }

    private static void reset() throws Exception {
        // Clears the activity and fragment registered by name, so moreMenu and the next launch
        // cannot pick up objects from an earlier test.
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentFragment");
        // Both fragments keep their ticked rows in static lists, which outlive the activity and
        // would otherwise carry ticks into the next test.
        DocOfflineListFragment.checkBoxList.clear();
        DocDownloadListFragment.checkBoxList.clear();
        // Realm's private static STORE map is reached by reflection and emptied, so findAll in one
        // test sees no records saved by another.
        Field store = Realm.class.getDeclaredField("STORE");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();
    }

    @Test
    public void buildsDownloadsUnzipsAndOpensAModelPackageOffline() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        // Only the model's id is kept; the text file exists just to check that the menu hides the
        // offline option for it.
        String id = upload("办公楼.rvt", "model");
        upload("说明.txt", "readme");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView files = fileList(main);
        // both of the tab's first answers handled (each one closes the tab's menus)
        waitFor("the root folder", () -> names(files).size() == 2 && DocumentFragment.isPrivileges);

        // a text file has no offline package: the menu does not offer one
        check(files, "说明.txt");
        // Ticking the text file and then opening the more menu shows the menu for that selection
        // alone.
        click(main, R.id.multi_more_op);
        assertEquals(View.GONE, moreMenu().findViewById(R.id.file_offline_op).getVisibility());
        // A second tick on the same row unticks it, so only the model is selected next.
        check(files, "说明.txt");

        check(files, "办公楼.rvt");
        click(main, R.id.multi_more_op);
        moreMenu().findViewById(R.id.file_offline_op).performClick();
        OfflineListActivity offline = open(OfflineListActivity.class, waitForStart(main, OfflineListActivity.class));
        // Opened from the more menu, the screen starts on page 1, the offline packages. Opened
        // from the lists menu, as in the second test, it starts on page 0.
        assertEquals(1, ((ViewPager) offline.findViewById(R.id.pager)).getCurrentItem());
        ListView packages = (ListView) offline.offlinedFrag.getView().findViewById(R.id.listview);

        // the first visit finds no package and asks the server to build one
        waitFor("the package asked for", () -> rows(packages, R.id.tv_file_name).equals(Collections.singletonList("办公楼.rvt")));
        // The first visit's toast says the package is still being built. The row's button keeps
        // its 下载 label.
        assertEquals("数据包生成中，请稍后下载", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", rows(packages, R.id.tv_download).get(0));
        // Completion is read from the stub server's log, which writes a success line for this file
        // id.
        waitFor("the package built", () -> server.log().contains("offline package of " + id + ": success"));

        // 下载 asks again; now the zip is there: it is downloaded and unzipped
        packages.getChildAt(packages.getHeaderViewsCount()).findViewById(R.id.layout_download).performClick();
        // The unzip folder for a package is the unzip root plus the file id, and its entry page is
        // index.html.
        File index = new File(Constants.PATH_SCARD_DOC_OFFLINE_UNZIP + id + "/index.html");
        // The wait requires all three at once: the file on disk, the row showing 已缓存, and the
        // first Realm record's unzip flag.
        waitFor("the package unzipped", () -> index.exists() && "已缓存".equals(rows(packages, R.id.tv_download).get(0))
                && ((DocOfflineInfo) new RealmHelper().findAll(DocOfflineInfo.class).get(0)).realmGet$isUnzip());
        assertEquals(Collections.singletonList("办公楼.rvt"), rows(packages, R.id.tv_file_name));
        List<RealmObject> saved = new RealmHelper().findAll(DocOfflineInfo.class);
        // Exactly one DocOfflineInfo record exists, and it has the model's id with both the
        // download and unzip flags set.
        assertEquals(1, saved.size());
        DocOfflineInfo record = (DocOfflineInfo) saved.get(0);
        assertTrue(id.equals(record.realmGet$fileId()) && record.realmGet$isDownload() && record.realmGet$isUnzip());

        // a tap opens it offline, through the app's own web server
        packages.performItemClick(packages.getChildAt(1), 1, 0);
        Intent web = waitForStart(offline, WebviewLocalActivity.class);
        assertEquals("办公楼.rvt", web.getStringExtra("title"));
        String url = "http://127.0.0.1:8080" + index.getPath();
        assertEquals(url, web.getStringExtra("mUrl"));
        // Fetching the page from the test shows that the local server is running and serves files
        // from the unzip folder.
        String html = new String(get(url), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("办公楼.rvt") && html.contains("离线模型"));
        // the downloaded zip lies outside the unzipped packages: the web server does not give it out
        File zip = new File(Constants.PATH_SCARD_DOC_OFFLINE, "办公楼.rvt");
        assertTrue(zip.exists());
        // The URI constructor percent-encodes the Chinese file name in the path, which a plain URL
        // string would leave raw.
        URL zipUrl = new URI("http", null, "127.0.0.1", 8080, zip.getPath(), null, null).toURL();
        assertEquals(404, ((HttpURLConnection) zipUrl.openConnection()).getResponseCode());
    }

    @Test
    public void downloadedFilesListOpensAndDeletesAFile() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        // This upload's body starts with a PDF signature; it is the file that FileTransferActivity
        // downloads below.
        upload("合同.pdf", "%PDF-1.4 contract");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView files = fileList(main);
        waitFor("the root folder", () -> names(files).contains("合同.pdf"));
        check(files, "合同.pdf");
        click(main, R.id.multi_file_download);
        FileTransferActivity transfer = open(FileTransferActivity.class, waitForStart(main, FileTransferActivity.class));
        // The transfer screen's completed-count label must read 下载完成(1), meaning one finished
        // download.
        waitFor("the download", () -> "下载完成(1)".equals(SpineTestSupport.text(transfer, R.id.transfer_download_completetext)));

        click(main, R.id.list_new_file_layout);
        // The lists menu is the popup shown by DialogUtil. Its offline row is found by the visible
        // text of that string resource.
        clickPopupRow(main.getString(R.string.document_popwin_offline));
        OfflineListActivity offline = open(OfflineListActivity.class, waitForStart(main, OfflineListActivity.class));
        assertEquals(0, ((ViewPager) offline.findViewById(R.id.pager)).getCurrentItem());
        ListView downloaded = (ListView) offline.downloadFrag.getView().findViewById(R.id.listview);
        assertEquals(Collections.singletonList("合同.pdf"), rows(downloaded, R.id.tv_file_name));
        // A file downloaded through FileTransferActivity already appears on the downloaded tab,
        // marked 已下载.
        assertEquals("已下载", rows(downloaded, R.id.tv_download).get(0));

        // a tap opens the file in another app
        downloaded.performItemClick(downloaded.getChildAt(1), 1, 0);
        // The tap starts no screen of the app. It hands the file to another app with ACTION_VIEW
        // and the PDF MIME type.
        Intent view = shadowOf(offline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // ticking it shows the delete bar; deleting takes it off the list
        View bottom = offline.downloadFrag.getView().findViewById(R.id.layout_bottom);
        // The delete bar is hidden until at least one row is ticked.
        assertEquals(View.GONE, bottom.getVisibility());
        downloaded.getChildAt(1).findViewById(R.id.cb_choose).performClick();
        idle();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Pressing the bar deletes the ticked file from the list and from DocumentDao's completed
        // downloads, as the two asserts check.
        bottom.performClick();
        idle();
        assertTrue(rows(downloaded, R.id.tv_file_name).isEmpty());
        assertTrue(new DocumentDao(offline).getDownloadInfos().get("complete").isEmpty());
    }

    // ---------------------------------------------------------------- screen helpers

    private static ListView fileList(Activity activity) {
        // The Document tab's ListView sits inside a PullDownView.
        return ((PullDownView) activity.findViewById(R.id.document_pull_down_view)).getListView();
    }

    /** Taps the row's check box on the Document tab (it toggles and reports the click). */
    private static void check(ListView list, String name) {
        // The index in names(list) is used as a child index. Clicking iv_file_choose toggles that
        // row's tick, so a second call on the same name unticks it.
        int row = names(list).indexOf(name);
        assertTrue(name + " listed", row >= 0);
        list.getChildAt(row).findViewById(R.id.iv_file_choose).performClick();
        idle();
    }

    /** One text of each row of a list of the offline screen, as it is laid out. */
    private static List<String> rows(ListView list, int id) {
        // Measuring and laying out at 480 by 800 makes the ListView create its child views, so
        // getChildCount covers the rows that fit. Children without the given view id, such as a
        // header, are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** The Document tab's "more" menu for the selection. */
    private static View moreMenu() throws Exception {
        // The fragment comes from ActivityManagerUtil's registry under DocumentFragment, and its
        // private menuMore field is read by reflection. The menu must already be showing, so click
        // multi_more_op first.
        DocumentFragment fragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
        Field f = DocumentFragment.class.getDeclaredField("menuMore");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(fragment);
        assertTrue("the more menu is shown", popup.isShowing());
        return popup.getContentView();
    }

    /** Taps the row of the shown DialogUtil popup whose text is given. */
    private static void clickPopupRow(String text) {
        // Reads DialogUtil's static popup field. find returns the label, so the click goes to its
        // parent row, and idle() then lets the click's work run.
        PopupWindow popup = DialogUtil.mPopupWindow;
        assertNotNull("a popup is shown", popup);
        View row = find(popup.getContentView(), text);
        assertNotNull(text + " in the popup", row);
        ((View) row.getParent()).performClick();
        idle();
    }

    /**
     * Depth-first search for the first TextView with the given text that is itself VISIBLE; its
     * parents are not checked. Returns null if none matches.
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
    private String upload(String name, String content) {
        // Here the body is the raw content, and request sends it as octet-stream unless it starts
        // with '{'.
        String id = field(request("POST", "/workspace/ws1/file/id/root-ws1?file&name=" + enc(name), content), "id");
        try {
            // Each upload returns only after a 5 ms pause, so two uploads in a row are at least
            // that far apart.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /**
     * Returns the raw bytes, failing the test on any status other than 200.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String request(String method, String path, String body) {
        try {
            // An empty token during the nested login call keeps that call from recursing and from
            // sending an Authorization header.
            if (token == null) {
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
                // Unlike ModelFileTest's copy, this one has no form case: a body is JSON if it
                // starts with '{' and raw bytes otherwise.
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/octet-stream");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test with the path as its message, before the
            // body is read.
            assertEquals(path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            // UTF-8 form encoding, so the Chinese names in the query are percent-escaped and
            // spaces become '+'.
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String json, String name) {
        // Captures the value after "name":, quoted or not, up to the next quote, comma or closing
        // brace. In {"id":"f3","n":7}, the id is f3 and n is 7. A missing field fails the test
        // with the body as its message.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
