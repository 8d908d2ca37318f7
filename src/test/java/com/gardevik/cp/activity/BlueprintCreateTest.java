/*
 * Robolectric tests of BlueprintCreateActivity in its two modes, each against a fresh StubServer.
 * The create test uploads a PDF over HTTP and opens the screen in create mode. It runs the
 * download service by hand so the preview appears, and checks that saving without a name shows a
 * dialog and sends nothing. It then saves with a name and description, expects the PDF viewer to
 * open, and reads the blueprint back from the server. The edit test makes a blueprint on the
 * server, opens the screen in edit mode, saves a new name with an empty description, and checks
 * the toast and the stored values.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;

/** A blueprint made from a cloud PDF, and its name and description edited. */
@RunWith(RobolectricTestRunner.class)
public class BlueprintCreateTest {

    /**
     * A small PDF-shaped byte array. Its length goes into the upload's size parameter, and the
     * create test expects these exact bytes back from the blueprint's content address.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Done in both setUp and tearDown, so each test starts and ends with no MainTabActivity
        // entry in ActivityManagerUtil.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        // mThreads is static on DownloadFileService, so threads recorded by this test's download
        // would otherwise carry into the next test.
        DownloadFileService.mThreads.clear();
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void createsBlueprintFromCloudPdfAndOpensIt() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // Uploads the PDF into folder root-ws1 of workspace ws1. The Chinese file name is
        // URL-encoded for the query string, and the file id is taken from the JSON reply.
        String fileId = field(request("POST", "/workspace/ws1/file/id/root-ws1?file&size=" + PDF.length
                + "&name=" + URLEncoder.encode("平面图.pdf", "UTF-8"), PDF), "id");

        // as FileMoveActivity (blueprint mode) hands over the chosen PDF
        Intent intent = new Intent(main, BlueprintCreateActivity.class)
                .putExtra("type", "create").putExtra("fileId", fileId)
                .putExtra("fileSize", PDF.length).putExtra("fileName", "平面图.pdf");
        // The extras copy what the file picker hands over: create mode, the uploaded file's id,
        // size and name.
        BlueprintCreateActivity create = open(BlueprintCreateActivity.class, intent);
        // The source-file label shows the passed name after a fixed prefix.
        assertEquals("源文件：平面图.pdf", text(create, R.id.blueprintcreate_filename_txtv));
        // Opening the screen only records a DownloadFileService start, so the preview would never
        // appear unless the service is run here.
        runStartedDownload(create);
        // The preview image turns visible only once the downloaded PDF has been rendered.
        waitFor("the preview", () -> create.findViewById(R.id.blueprintcreate_imgv).getVisibility() == View.VISIBLE);

        // no name yet: told so, nothing sent
        click(create, R.id.common_titlebarright_btn);
        // With the name field still empty, the save button shows a dialog with the
        // blueprint_text11 message instead of saving.
        assertEquals(create.getString(R.string.blueprint_text11),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_txtv)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The server log proves that no create request was sent for the rejected save.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("POST /field/")));

        type(create, R.id.blueprintcreate_name_edt, "一层平面");
        type(create, R.id.blueprintcreate_desc_edt, "结构图纸");
        click(create, R.id.common_titlebarright_btn);
        // A successful save hands straight over to MuPDFActivity, which receives the new
        // BluePrintBean.
        Intent viewer = waitForStart(create, MuPDFActivity.class);
        BluePrintBean bean = (BluePrintBean) viewer.getSerializableExtra("bluePrint");
        assertEquals("一层平面", bean.getName());
        // The viewer downloads from the new scene's content address, built from the bean's id.
        assertTrue(viewer.getStringExtra("downloadUrl").contains("/field/ws1/scene/id/" + bean.getId() + "?content"));
        // The create screen finishes itself once the viewer has started.
        assertTrue(create.isFinishing());

        String list = new String(request("GET", "/field/ws1/scene?pageSize=20", null), StandardCharsets.UTF_8);
        // A plain substring check. It relies on the server writing id, name and description next
        // to each other in that order.
        assertTrue(list, list.contains("\"id\":\"" + bean.getId() + "\",\"name\":\"一层平面\",\"description\":\"结构图纸\""));
        // The content fetched back must equal the uploaded bytes exactly.
        assertEquals(new String(PDF, StandardCharsets.US_ASCII),
                new String(request("GET", "/field/ws1/scene/id/" + bean.getId() + "?content", null), StandardCharsets.US_ASCII));
    }

    @Test
    public void editsNameAndDescription() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        String fileId = field(request("POST", "/workspace/ws1/file/id/root-ws1?file&size=" + PDF.length
                + "&name=a.pdf", PDF), "id");
        // Makes the blueprint directly on the server from the uploaded file, with an old name and
        // description; the scene id comes back.
        String sceneId = field(request("POST", "/field/ws1/scene?fileId=" + fileId,
                "{\"name\":\"旧图纸\",\"description\":\"旧说明\"}".getBytes(StandardCharsets.UTF_8)), "id");

        // as the blueprint list opens it to edit
        Intent intent = new Intent(main, BlueprintCreateActivity.class)
                .putExtra("type", "edit").putExtra("fileId", sceneId).putExtra("fileName", "旧图纸")
                .putExtra("title", "旧图纸").putExtra("desc", "旧说明");
        // In edit mode the scene id travels in the fileId extra, and the current name and
        // description come as title and desc.
        BlueprintCreateActivity edit = open(BlueprintCreateActivity.class, intent);
        // The description field is filled in from the desc extra.
        assertEquals("旧说明", text(edit, R.id.blueprintcreate_desc_edt));
        type(edit, R.id.blueprintcreate_name_edt, "新图纸");
        // Clearing the description checks that an empty value is saved rather than ignored.
        type(edit, R.id.blueprintcreate_desc_edt, "");
        click(edit, R.id.common_titlebarright_btn);
        // An edit does not open the viewer. The screen closes, and the toast text is then checked.
        waitFor("the screen to close", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        String list = new String(request("GET", "/field/ws1/scene?pageSize=20", null), StandardCharsets.UTF_8);
        // The stored description must now be the empty string.
        assertTrue(list, list.contains("\"id\":\"" + sceneId + "\",\"name\":\"新图纸\",\"description\":\"\""));
    }

    /** The system runs the service the screen started; Robolectric only records it. */
    private static void runStartedDownload(BlueprintCreateActivity create) {
        // Takes the next service start that Robolectric recorded for the application and checks
        // that it targets DownloadFileService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadFileService.class.getName(), service.getComponent().getClassName());
        // Builds the service with that same intent and runs onCreate and then onStartCommand
        // (flags 0, start id 1), as the system would.
        Robolectric.buildService(DownloadFileService.class, service).create().startCommand(0, 1);
    }

    /**
     * Sends an HTTP request to the stub server with the signed-in user's token from
     * Constants.currentToken. A body is written only when one is given, so GET requests pass null.
     * Any status other than 200 fails the test before the reply is read.
     */
    private byte[] request(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the first "name":"value" string pair found in the JSON text, so an earlier nested
     * key with the same name wins. Values holding quotes, and empty values, do not match; a miss
     * fails with the whole JSON as the message.
     */
    private static String field(byte[] json, String name) {
        String text = new String(json, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }
}
