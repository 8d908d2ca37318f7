/*
 * Checks FileListActivity showing a cloud folder attached to a message or a task. The folder and
 * files are made on the stub server through its HTTP API before the app logs in. One test browses
 * the attached folder, follows a subfolder and a file, then downloads the file from its row and
 * opens it. The other opens a folder id the server lacks and checks the error notice and the empty
 * state. The private helpers log in over HTTP, create folders and files, and find rows among the
 * list's visible children while skipping the pull-to-refresh header.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.FileListActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;

/** A cloud folder attached to a message (or task): browsed, its files opened and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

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
    }

    @Test
    public void attachedFolderIsBrowsedAndItsFileDownloadedAndOpened() throws Exception {
        // The token comes from a separate login over the API, because the app is not logged in yet
        // while the data is made.
        String token = token();
        String folder = post(token, "/workspace/ws1/file/path/?folder&name=" + URLEncoder.encode("附件", "UTF-8"));
        String sub = post(token, "/workspace/ws1/file/id/" + folder + "?folder&name=" + URLEncoder.encode("一层", "UTF-8"));
        byte[] content = new byte[30 * 1024];
        // The fixed seed 3 makes the 30 KiB (30,720 bytes) of content the same on every run.
        new java.util.Random(3).nextBytes(content);
        // The file goes into 附件 itself, so that folder lists both 一层 and plan.pdf.
        String file = field(new String(request("POST", "/workspace/ws1/file/id/" + folder + "?file&name=plan.pdf",
                token, content), StandardCharsets.UTF_8), "id");
        launchAndLogInDemo();

        // as the message attachment list opens an attached folder
        FileListActivity list = open(FileListActivity.class, new Intent()
                .setFlags(FileListActivity.FLAG_MSG_ATTACH).putExtra("folderId", folder)
                .putExtra("folderName", "附件").putExtra("currentSpaceId", "ws1"));
        // The rows live in the refreshable ListView inside the PullToRefreshListView.
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        waitFor("the folder's items", () -> names(rows).contains("plan.pdf"));
        assertTrue(names(rows).contains("一层"));

        // a sub folder opens in a new list of the same kind
        clickRow(rows, "一层");
        Intent next = waitForStart(list, FileListActivity.class);
        assertEquals(sub, next.getStringExtra("folderId"));
        // The new list keeps the message-attachment flag that the first list was opened with.
        assertEquals(FileListActivity.FLAG_MSG_ATTACH, next.getFlags());

        // a file opens in the online viewer
        clickRow(rows, "plan.pdf");
        Intent viewer = waitForStart(list, ModelBrowser.class);
        // The viewer is given the file's id on the server, not a local path.
        assertEquals(file, viewer.getStringExtra("fileId"));

        // 下载, then 打开
        View row = row(rows, "plan.pdf");
        TextView button = (TextView) row.findViewById(R.id.tv_download);
        // Before the download the row's button reads msg_doc_download; once the download is done
        // it switches to msg_doc_open, which is what the wait below watches for.
        assertEquals(list.getString(R.string.msg_doc_download), button.getText().toString());
        row.findViewById(R.id.layout_download).performClick();
        waitFor("the download", () -> list.getString(R.string.msg_doc_open).equals(button.getText().toString()));
        // The file is saved under Constants.PATH_SCARD_DOC_DOWNLOAD with its own name.
        File local = new File(Constants.PATH_SCARD_DOC_DOWNLOAD, "plan.pdf");
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // The same row button, now labelled to open, must start an ACTION_VIEW intent whose MIME
        // type is application/pdf.
        row.findViewById(R.id.layout_download).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
    }

    @Test
    public void folderGoneMeanwhileIsToldAndListStaysEmpty() throws Exception {
        launchAndLogInDemo();
        // The id gone was never created on the server, and it is opened here as a task attachment.
        FileListActivity list = open(FileListActivity.class, new Intent().setFlags(FileListActivity.FLAG_TASK_ATTACH)
                .putExtra("folderId", "gone").putExtra("folderName", "旧资料").putExtra("currentSpaceId", "ws1"));
        // Both a dialog and its message view are required before the message text is read.
        waitFor("the notice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_txtv) != null);
        assertEquals(list.getString(R.string.request_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_txtv)).getText().toString());
        // Besides the dialog, a toast must show and the empty layout must be visible.
        assertEquals(list.getString(R.string.taskdetails_text16), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptylayout).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static View row(ListView list, String name) {
        // i is the index among the named rows only.
        int i = names(list).indexOf(name);
        assertTrue(name + " on screen", i >= 0);
        // the header row of the pull-to-refresh list has no name
        for (int c = 0, n = -1; c < list.getChildCount(); c++) {
            // n counts the children that carry tv_file_name, starting at -1, so the header is
            // skipped: with the header as child 0, i = 1 is found at child 2.
            if (list.getChildAt(c).findViewById(R.id.tv_file_name) != null && ++n == i) {
                return list.getChildAt(c);
            }
        }
        // Reached when the named row is not among the visible children.
        throw new AssertionError(name);
    }

    private static void clickRow(ListView list, String name) {
        View row = row(list, name);
        // The adapter position counts the header too, so it is the first visible position plus the
        // child's index, not i; the id is then read back for that position.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private String token() throws Exception {
        // No token is sent, and the /account path makes request() send the body as JSON.
        return field(new String(request("POST", "/account/login", null,
                "{\"username\":\"demo\",\"password\":\"demo123\"}".getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8), "access_token");
    }

    /** Makes a folder through the server's API and returns its id. */
    private String post(String token, String path) throws Exception {
        // With no body no Content-Type is set; the id field of the reply is returned.
        return field(new String(request("POST", path, token, null), StandardCharsets.UTF_8), "id");
    }

    private byte[] request(String method, String path, String token, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            // Only /account paths get JSON; any other body, such as file content, is sent as raw
            // bytes.
            c.setRequestProperty("Content-Type", path.startsWith("/account") ? "application/json" : "application/octet-stream");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        // Any status other than 200 fails the test; the raw bytes of the reply are returned for
        // callers to decode.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String field(String json, String name) {
        // Only string values match, and the first occurrence of the key wins.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
