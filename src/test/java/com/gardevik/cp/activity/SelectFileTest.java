/*
 * Robolectric tests that drive SelectFileActivity against a StubServer. Each test logs in the demo
 * user, then builds folders and files in workspace "ws2" through CloudFiles. It launches the
 * picker with a "currentSpaceId" extra and moves through the list with item clicks and back-key
 * presses. Listings arrive asynchronously, so every step waits on the list's names or the title
 * text before asserting. CloudFiles sends its requests with Constants.currentToken, so it only
 * works after the login, and it reads each new item's id from the JSON the server answers.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;

/** A cloud file picked as an attachment, from a workspace the caller names, is handed back. */
@RunWith(RobolectricTestRunner.class)
public class SelectFileTest {

    /**
     * A fresh stub per test, started in setUp and stopped in tearDown, so folders made by one test
     * never show in another.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears any main screen registered under "MainTabActivity", so each test starts without
        // one left over from another test's login.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void picksFileInFolderOfOtherWorkspaceAndHandsItBack() throws Exception {
        // The login must come first: CloudFiles puts Constants.currentToken into every request it
        // sends.
        launchAndLogInDemo();
        // An empty parentId makes the folder at the root of ws2. The returned id then serves as
        // the upload's parent.
        String folder = CloudFiles.folder(server, "ws2", "", "合同");
        // The returned id is compared later with the id of the FileItem the picker hands back.
        String fileId = CloudFiles.upload(server, "ws2", folder, "协议.pdf", "%PDF-1.4 协议".getBytes(StandardCharsets.UTF_8));

        // as CaseDetailActivity.selectFile: the case's own workspace
        Intent caller = new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                .putExtra("currentSpaceId", "ws2");
        // setup() runs create, start and resume, which asks for the root listing. The answer comes
        // later, hence the waitFor that follows.
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class, caller).setup().get();
        ListView list = ((PullDownView) picker.findViewById(R.id.document_pull_down_select)).getListView();
        waitFor("the root of ws2", () -> names(list).contains("合同"));
        // At the root the title shows the workspace's name, not a folder name; inside a folder it
        // shows that folder's name.
        assertEquals("项目二", text(picker, R.id.msg_titlebarcenter_txt));

        // Rows are found by name through names(list), so the test does not depend on the order the
        // server lists them in.
        click(list, names(list).indexOf("合同"));
        waitFor("the folder's files", () -> names(list).contains("协议.pdf"));
        assertEquals("合同", text(picker, R.id.msg_titlebarcenter_txt));

        // Tapping a file rather than a folder ends the picker at once, with the file in the
        // result.
        click(list, names(list).indexOf("协议.pdf"));
        assertTrue(picker.isFinishing());
        // The result code must equal this literal, because the caller checks for that value.
        assertEquals(10000110, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        FileItem picked = (FileItem) result.getSerializableExtra("selectFileItem");
        assertEquals(fileId, picked.getId());
        // The workspace id comes back with the file, so the caller knows which workspace the file
        // id belongs to.
        assertEquals("ws2", result.getStringExtra("currentSpaceId"));
    }

    @Test
    public void backKeyGoesUpOneFolderAtATime() throws Exception {
        launchAndLogInDemo();
        // The inner call makes 合同 at the root and returns its id, which becomes the parent of 附件.
        CloudFiles.folder(server, "ws2", CloudFiles.folder(server, "ws2", "", "合同"), "附件");
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                        .putExtra("currentSpaceId", "ws2")).setup().get();
        ListView list = ((PullDownView) picker.findViewById(R.id.document_pull_down_select)).getListView();
        waitFor("the root of ws2", () -> names(list).contains("合同"));
        click(list, names(list).indexOf("合同"));
        waitFor("the folder", () -> names(list).contains("附件"));

        // the root is asked for again on coming back to it, and now holds a new folder
        CloudFiles.folder(server, "ws2", "", "图纸");
        // Going up to the root must request it again; 图纸 exists only on the server, so seeing it
        // proves the root was not served from memory.
        back(picker);
        // Back inside a folder goes up a level; it must not close the picker.
        assertTrue(!picker.isFinishing());
        waitFor("the root again", () -> names(list).contains("图纸"));

        click(list, names(list).indexOf("合同"));
        waitFor("the folder", () -> names(list).contains("附件"));
        click(list, names(list).indexOf("附件"));
        waitFor("the inner folder", () -> "附件".equals(text(picker, R.id.msg_titlebarcenter_txt)));
        back(picker);
        // Checked right after back(), which idles the main looper. The exact list proves that the
        // parent's rows replaced the inner folder's rows, with none of the root's rows mixed in.
        assertEquals(List.of("附件"), names(list));
        assertEquals("合同", text(picker, R.id.msg_titlebarcenter_txt));
    }

    @Test
    public void folderOpenedBeforeTheRootComesBackKeepsItsPlace() throws Exception {
        launchAndLogInDemo();
        CloudFiles.folder(server, "ws2", CloudFiles.folder(server, "ws2", "", "合同"), "附件");
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                        .putExtra("currentSpaceId", "ws2")).setup().get();
        ListView list = ((PullDownView) picker.findViewById(R.id.document_pull_down_select)).getListView();
        waitFor("the root of ws2", () -> names(list).contains("合同"));
        click(list, names(list).indexOf("合同"));
        waitFor("the folder", () -> names(list).contains("附件"));

        // back at the top the root is asked for again; the folder is opened again before it answers
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sent without back()'s idle, so the root's new request is still unanswered when row 0 is
        // tapped. Row 0 is 合同, since the root holds nothing else.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        click(list, 0);
        // Lets both pending answers arrive. The late root answer must not push the folder view
        // aside or disturb the folder stack.
        SpineTestSupport.waitForRequests();
        waitFor("the folder again", () -> names(list).contains("附件"));
        click(list, names(list).indexOf("附件"));
        waitFor("the inner folder", () -> "附件".equals(text(picker, R.id.msg_titlebarcenter_txt)));
        back(picker);
        // Back from 附件 must land in 合同, not at the root, even though the root answered after 合同
        // had been opened again.
        assertEquals(List.of("附件"), names(list));
        assertEquals("合同", text(picker, R.id.msg_titlebarcenter_txt));
    }

    @Test
    public void folderThatFailsToLoadIsNotEntered() throws Exception {
        launchAndLogInDemo();
        // The id is kept so the folder can be deleted while the list still shows it.
        String gone = CloudFiles.folder(server, "ws2", "", "合同");
        // A second root folder, 图纸, holding 附件, so the test can check navigation after the
        // failure.
        CloudFiles.folder(server, "ws2", CloudFiles.folder(server, "ws2", "", "图纸"), "附件");
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                        .putExtra("currentSpaceId", "ws2")).setup().get();
        ListView list = ((PullDownView) picker.findViewById(R.id.document_pull_down_select)).getListView();
        // Waits for 图纸 because the root listing holds both folders.
        waitFor("the root of ws2", () -> names(list).contains("图纸"));

        // deleted from another phone while the list shows it: opening it fails
        CloudFiles.delete(server, "ws2", gone);
        click(list, names(list).indexOf("合同"));
        // The failed load leaves no dialog showing; the list stays at the root.
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

        click(list, names(list).indexOf("图纸"));
        waitFor("the other folder", () -> names(list).contains("附件"));
        // Back from 图纸 must reach the root. If the failed 合同 had been pushed as a level, back
        // would stop there, with 合同 in the title.
        back(picker);
        assertTrue(names(list).contains("图纸"));
        assertEquals("项目二", text(picker, R.id.msg_titlebarcenter_txt));
    }

    /** One press of the phone's back key: down, then up. */
    private static void back(SelectFileActivity picker) {
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the work the key events posted, so callers can assert right after without waiting.
        SpineTestSupport.idle();
    }

    private static void click(ListView list, int row) {
        // getChildAt counts the visible children, so it matches the adapter position only while
        // the list is not scrolled. The idle afterwards runs the click's posted work.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        SpineTestSupport.idle();
    }
}

/** Folders and files made in the stub server through its HTTP API, with the logged-in user's token. */
final class CloudFiles {

    /**
     * Only static helpers; no instances.
     */
    private CloudFiles() {
    }

    /** A new folder (parentId "" = the root) as FileMoveActivity makes one (G4); returns its id. */
    static String folder(StubServer server, String ws, String parentId, String name) throws Exception {
        // The root is addressed as "path/", any other parent as "id/" plus its id. The name is
        // URL-encoded in UTF-8.
        String where = parentId.isEmpty() ? "path/" : "id/" + parentId;
        // A null file array makes request send a POST with no body.
        return id(request(server, "/workspace/" + ws + "/file/" + where + "?folder&showPrivileges=true&name="
                + URLEncoder.encode(name, "UTF-8") + "&access_token=" + Constants.currentToken, null));
    }

    /** An upload as the app sends it (G6: multipart, one "file" part); returns the file's id. */
    static String upload(StubServer server, String ws, String parentId, String name, byte[] content)
            throws Exception {
        // An upload to the root uses the parent id "root-" plus the workspace, for example
        // "root-ws2".
        String parent = parentId.isEmpty() ? "root-" + ws : parentId;
        // The size parameter is the byte length of the content; the array {name, content} tells
        // request to send a multipart body.
        return id(request(server, "/workspace/" + ws + "/file/id/" + parent + "?file&showPrivileges=true&size="
                + content.length + "&name=" + URLEncoder.encode(name, "UTF-8") + "&access_token="
                + Constants.currentToken, new Object[] {name, content}));
    }

    /** Deletes a file or folder, as another phone does. */
    static void delete(StubServer server, String ws, String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/workspace/" + ws + "/file/id/" + id
                + "?access_token=" + Constants.currentToken).openConnection();
        c.setRequestMethod("DELETE");
        // getResponseCode sends the DELETE; any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * POSTs to the stub's URL plus path. With a file array, it writes one multipart part named
     * "file", using element 0 as the filename and element 1 as the bytes. It returns the response
     * body decoded as UTF-8.
     */
    private static String request(StubServer server, String path, Object[] file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        if (file != null) {
            c.setDoOutput(true);
            // The boundary differs per call because it is built from System.nanoTime.
            String boundary = "cpb" + System.nanoTime();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream os = c.getOutputStream()) {
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file[0] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // The raw content sits between the part headers' blank line and the CRLF before
                // the closing boundary, which ends with "--".
                os.write((byte[]) file[1]);
                os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails here, before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String id(String json) {
        // Takes the first "id" field written with no space after the colon; for example
        // {"id":"f7","name":"x"} gives f7.
        Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(json);
        // If nothing matches, the assertion fails with the whole JSON as its message.
        assertTrue(json, m.find());
        return m.group(1);
    }
}
