/*
 * Drives the app under Robolectric against a fresh stub server to check uploads into the Document
 * tab's open folder and the transfer list's downloads. Each test first sets up server data over
 * HTTP with a bearer token from a login, then opens screens, taps them, and checks both the views
 * and what the server or disk now holds. The Document tab's static selection flags, the main
 * screen's registry entry and the shadow network are reset around every test, so the order the
 * tests run in does not matter. SlowServer.holding keeps the server from finishing a download
 * while a pause is triggered.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.SlowServer;
import cpserver.StubServer;
import cpserver.Subscriptions;

/** Uploads into the open folder of the Document tab, and the transfer list. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Started anew for each test in setUp and stopped in tearDown; request() builds every URL from
     * it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // The registry entry is static and outlives a test's activities, so a main screen left
        // from an earlier test is dropped before this one logs in.
        ActivityManagerUtil.remove("MainTabActivity");
        // Every request and screen below works in ws1, so its subscription is marked on the new
        // server before any screen opens.
        Subscriptions.markPaid(server, "ws1");
        resetDocumentTab();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentFragment");
        resetDocumentTab();
        // Restores a connected mobile network because the download test sets it to null and
        // another test needs mobile data; without this a later test could start offline or on the
        // wrong kind of network.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The Document tab's selection state is static (SpineTestSupport resets the rest). */
    private static void resetDocumentTab() {
        // The fields are private statics, so they are written by reflection with a null target; a
        // renamed field throws, which makes setUp fail rather than run a test with stale selection
        // state.
        try {
            for (String name : new String[]{"chooseImg_visible", "isFromCollectPage"}) {
                Field f = DocumentFragment.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
            Field f = DocumentFragment.class.getDeclaredField("chooseNum");
            f.setAccessible(true);
            f.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sdCardFilesAreUploadedIntoOpenFolderAndListedAsDone() throws Exception {
        String token = token();
        // The folder's id comes back from the API and is later compared with the uploaded file's
        // parentId; enc escapes the Chinese name for the query string.
        String folder = post(token, "/workspace/ws1/file/path/?folder&name=" + enc("图纸"));
        byte[] content = "一层平面图".getBytes(StandardCharsets.UTF_8);
        // Two files go into a transfer directory on external storage: one with content and one
        // empty, so that the picker's zero-byte refusal can be checked first.
        File local = new File(Environment.getExternalStorageDirectory(), "transfer/plan.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), content);
        Files.write(new File(local.getParentFile(), "empty.txt").toPath(), new byte[0]);

        MainTabActivity main = openFolder("图纸");
        // The upload button opens a popup; its pop_alllayout entry starts the SD card picker.
        click(main, R.id.upload_file_layout);
        popupView(R.id.pop_alllayout).performClick();
        Intent pick = waitForStart(main, UploadSDFileActivity.class);
        UploadSDFileActivity sd = open(UploadSDFileActivity.class, pick);
        ListView sdList = sd.getListView();
        // Rows are found by the name they show; a name that is missing gives index -1, and
        // clickRow then fails.
        clickRow(sdList, sdNames(sdList).indexOf("transfer"));
        clickRow(sdList, sdNames(sdList).indexOf("empty.txt"));
        // The empty file is refused with a message and the picker stays open, while picking
        // plan.txt finishes it.
        assertEquals("上传的文件大小为0字节，不允许上传", SpineTestSupport.popupText());
        assertTrue(!sd.isFinishing());
        clickRow(sdList, sdNames(sdList).indexOf("plan.txt"));
        assertTrue(sd.isFinishing());

        FileTransferActivity transfer = open(FileTransferActivity.class, waitForStart(sd, FileTransferActivity.class));
        ViewGroup done = (ViewGroup) transfer.findViewById(R.id.uploadcomplete_rootLayout);
        // The row for a finished upload is child 1 of the completed layout, so a child count of 2
        // means exactly one finished upload.
        waitFor("the upload to finish", () -> done.getChildCount() == 2);
        View done1 = done.getChildAt(1);
        assertEquals("上传成功", ((TextView) done1.findViewById(R.id.transfertransferupload_complete_txt)).getText().toString());
        assertEquals("上传完成(1)", text(transfer, R.id.transfer_upload_completetext));
        // the server holds the file in the folder that was open
        String id = done1.findViewById(R.id.iv_transform_file_choose).getTag().toString();
        // The file's metadata names the folder made above as its parent, and the download returns
        // the same bytes.
        assertEquals(folder, field(new String(request("GET", "/workspace/ws1/file/id/" + id + "?meta", token, null),
                StandardCharsets.UTF_8), "parentId"));
        assertArrayEquals(content, request("GET", "/document/id/file/" + id + "?download", token, null));

        // the transfer list as the tab's menu opens it: its upload side lists the file as done
        click(main, R.id.list_new_file_layout);
        ArrayList<View> row = new ArrayList<>();
        DialogUtil.mPopupWindow.getContentView().findViewsWithText(row, "传输列表", View.FIND_VIEWS_WITH_TEXT);
        ((View) row.get(0).getParent()).performClick();
        FileTransferActivity list = open(FileTransferActivity.class, waitForStart(main, FileTransferActivity.class));
        // Switches the transfer list to its upload side before the counts are read.
        click(list, R.id.filetransferlist_upload_textv);
        assertEquals(View.VISIBLE, list.findViewById(R.id.filetransfer_uploadlay).getVisibility());
        assertEquals("未完成(0)", text(list, R.id.transfer_uploadtext));
        assertEquals("上传完成(1)", text(list, R.id.transfer_upload_completetext));
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.uploadcomplete_rootLayout);
        assertEquals("plan.txt",
                ((TextView) rows.getChildAt(1).findViewById(R.id.transferupload_complete_filename)).getText().toString());
    }

    @Test
    public void fileFromTheDownloadFolderIsUploadedAndKept() throws Exception {
        post(token(), "/workspace/ws1/file/path/?folder&name=" + enc("图纸"));
        // a file the app downloaded before, sent into a folder
        byte[] content = "一层平面图".getBytes(StandardCharsets.UTF_8);
        // The file goes into the folder the download service saves into, so the picker must walk
        // down to it.
        File local = new File(FileDownloadService.SD_PATH, "plan.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), content);

        MainTabActivity main = openFolder("图纸");
        click(main, R.id.upload_file_layout);
        popupView(R.id.pop_alllayout).performClick();
        UploadSDFileActivity sd = open(UploadSDFileActivity.class, waitForStart(main, UploadSDFileActivity.class));
        ListView sdList = sd.getListView();
        // Turns the folder's path below the storage root into directory names. For example, root
        // "/sd" and folder "/sd/a/b" give the substring "a/b", which is split into "a" and "b",
        // and each is tapped in turn.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String dir : local.getParentFile().getAbsolutePath().substring(root.length() + 1).split("/")) {
            clickRow(sdList, sdNames(sdList).indexOf(dir));
        }
        clickRow(sdList, sdNames(sdList).indexOf("plan.txt"));

        FileTransferActivity transfer = open(FileTransferActivity.class, waitForStart(sd, FileTransferActivity.class));
        ViewGroup done = (ViewGroup) transfer.findViewById(R.id.uploadcomplete_rootLayout);
        waitFor("the upload to finish", () -> done.getChildCount() == 2);
        // Uploading leaves the downloaded file on disk unchanged.
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void photoFromGalleryOrCameraGoesToOpenFolder() throws Exception {
        String folder = post(token(), "/workspace/ws1/file/path/?folder&name=" + enc("现场"));
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/site.jpg");
        picture.getParentFile().mkdirs();
        // The bytes start with the JPEG start marker followed by a few arbitrary bytes; the server
        // copy is not compared against this array here.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        MainTabActivity main = openFolder("现场");
        click(main, R.id.upload_file_layout);
        // The photo entry starts a gallery pick for result, and receiveResult then hands back the
        // file's URI as if the picker had answered.
        popupView(R.id.pop_photolayout).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent upload = waitForStart(main, FileTransferActivity.class);
        // The upload screen is started with transferType 1, the picked file's path and the open
        // folder as its target.
        assertEquals(1, upload.getIntExtra("transferType", 0));
        assertEquals(folder, upload.getStringExtra("targetId"));
        assertEquals(picture.getAbsolutePath(), upload.getStringExtra("filePath"));

        click(main, R.id.upload_file_layout);
        popupView(R.id.pop_capturelayout).performClick();
        // Without the camera permission the app shows a toast instead of starting the camera.
        assertEquals("请打开拍照权限", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Drops the starts recorded so far, so that the next start read is the camera's.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.upload_file_layout);
        popupView(R.id.pop_capturelayout).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with a 40 by 30 bitmap in the "data" extra; the app must write it out
        // as a non-empty .jpg file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        upload = waitForStart(main, FileTransferActivity.class);
        assertEquals(folder, upload.getStringExtra("targetId"));
        File photo = new File(upload.getStringExtra("filePath"));
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);

        FileTransferActivity transfer = open(FileTransferActivity.class, upload);
        ViewGroup done = (ViewGroup) transfer.findViewById(R.id.uploadcomplete_rootLayout);
        waitFor("the upload to finish", () -> done.getChildCount() == 2);
        String id = done.getChildAt(1).findViewById(R.id.iv_transform_file_choose).getTag().toString();
        // The server's copy equals the file the app wrote from the bitmap.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                request("GET", "/document/id/file/" + id + "?download", token(), null));
    }

    @Test
    public void downloadPausesWhenNetworkIsLostThenResumesOpensAndIsDeleted() throws Exception {
        String token = token();
        // 100 KiB of random bytes from a fixed seed, large enough for only part of the file to
        // arrive before the pause, and identical on every run.
        byte[] content = new byte[100 * 1024];
        new java.util.Random(7).nextBytes(content);
        String id = field(new String(request("POST", "/workspace/ws1/file/id/root-ws1?file&name=report.pdf",
                token, content), StandardCharsets.UTF_8), "id");

        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        Intent intent = downloadFromTab(main, "report.pdf");
        FileTransferActivity[] transfer = new FileTransferActivity[1];
        // While the runnable runs the server holds its answer, so the download is still running
        // when the network goes away.
        SlowServer.holding(server, () -> {
            transfer[0] = open(FileTransferActivity.class, intent);
            assertEquals("正在下载", text(transfer[0], R.id.transfertransferstate_txt));
            // the network goes away while the server is still answering
            network().setActiveNetworkInfo(null);
            // The connectivity broadcast is sent by hand so that the screen's receiver sees the
            // changed network.
            transfer[0].sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals("暂停中", text(transfer[0], R.id.transfertransferstate_txt));
        });
        // The array only carried the screen out of the lambda, which needs an effectively final
        // local.
        FileTransferActivity list = transfer[0];
        String url = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, id);
        // The record kept by DocumentDao under the download URL holds the bytes received; a size
        // above 0 and below the total proves that the download stopped partway.
        waitFor("the part sent before the pause", () -> new DocumentDao(list).getInfos(url).getCompeleteSize() > 0);
        assertTrue(new DocumentDao(list).getInfos(url).getCompeleteSize() < content.length);

        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // resumed; the server answers once the row has handled the tap, as on a phone the tap's own
        // message comes long before a whole download
        SlowServer.holding(server, () -> {
            // Tapping the state button resumes the download; the held server lets the check of
            // 正在下载 run before any data arrives.
            click(list, R.id.transfertransferstate);
            assertEquals("正在下载", text(list, R.id.transfertransferstate_txt));
        });
        ViewGroup done = (ViewGroup) list.findViewById(R.id.downloadcomplete_rootLayout);
        // Waits for both the row and the counter, since the row can appear before the count text
        // changes.
        waitFor("the download to finish", () -> done.getChildCount() == 2
                && "下载完成(1)".equals(text(list, R.id.transfer_download_completetext)));
        File local = new File(FileTransferActivity.SD_PATH, "report.pdf");
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        // a tap opens the file in another app
        View row = done.getChildAt(1);
        row.performClick();
        // Tapping a finished row starts a view intent carrying the file's PDF type.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // select it and delete the record
        row.findViewById(R.id.iv_transform_file_choose).performClick();
        popupView(R.id.transform_delete).performClick();
        latestDialog().findViewById(R.id.filedeletedialog_right_btn).performClick();
        assertEquals(View.GONE, row.getVisibility());
        // A freshly opened list with transferType 0 reads the stored records again, so a count of
        // 0 and the empty layout show that the record was deleted, not just hidden.
        FileTransferActivity again = open(FileTransferActivity.class, new Intent().putExtra("transferType", 0));
        assertEquals("下载完成(0)", text(again, R.id.transfer_download_completetext));
        assertEquals(View.VISIBLE, again.findViewById(R.id.filetransferlist_emptylayout).getVisibility());
    }

    @Test
    public void wifiOnlyAsksBeforeUploadOrDownloadAndPausesOffWifi() throws Exception {
        String token = token();
        String folder = post(token, "/workspace/ws1/file/path/?folder&name=" + enc("资料"));
        // 20 KiB of zeros is sent into the folder so that there is a file to download.
        String id = field(new String(request("POST", "/workspace/ws1/file/id/" + folder + "?file&name=notes.txt",
                token, new byte[20 * 1024]), StandardCharsets.UTF_8), "id");
        MainTabActivity main = openFolder("资料");
        // as the settings screen saves it; the phone is on mobile data
        SharedPrefUtil.saveState(main, Constants.currentUsername, "wifiOnly", true);

        click(main, R.id.upload_file_layout);
        Dialog ask = latestDialog();
        assertEquals("非WiFi环境下将消耗您的流量，是否继续？",
                ((TextView) ask.findViewById(R.id.commondialog_msg_txtv1)).getText().toString());
        // Cancelling must not open the upload popup, so the latest popup must be the same instance
        // as before the tap.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(ask, "取消");
        assertTrue(before == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        ListView files = fileList(main);
        waitFor("the folder's files", () -> names(files).contains("notes.txt"));
        files.getChildAt(names(files).indexOf("notes.txt")).findViewById(R.id.iv_file_choose).performClick();
        click(main, R.id.multi_file_download);
        ask = latestDialog();
        // Nothing is started until the question is answered; 继续 then starts the transfer list.
        assertTrue(shadowOf(main).peekNextStartedActivity() == null);
        tap(ask, "继续");
        Intent intent = waitForStart(main, FileTransferActivity.class);

        FileTransferActivity[] transfer = new FileTransferActivity[1];
        SlowServer.holding(server, () -> {
            transfer[0] = open(FileTransferActivity.class, intent);
            assertEquals("正在下载", text(transfer[0], R.id.transfertransferstate_txt));
            // the network changes (Wi-Fi to mobile data) while the server is still answering
            transfer[0].sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals("暂停中", text(transfer[0], R.id.transfertransferstate_txt));
        });
        String url = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, id);
        waitFor("the part sent before the pause", () -> new DocumentDao(transfer[0]).getInfos(url).getCompeleteSize() > 0);
        // Only part of the 20 KiB file was stored before the pause.
        assertTrue(new DocumentDao(transfer[0]).getInfos(url).getCompeleteSize() < 20 * 1024);
    }

    // ---------------------------------------------------------------- helpers

    private static ShadowConnectivityManager network() {
        // The shadow's active network is what the app reads when it checks the connection.
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Logs in and opens a folder of the root on the Document tab. */
    private static MainTabActivity openFolder(String name) {
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView files = fileList(main);
        waitFor("the root folder", () -> names(files).contains(name));
        clickRow(files, names(files).indexOf(name));
        // The title's left button reading 返回 is taken as the sign that the folder, not the root,
        // is shown.
        waitFor("the folder opened", () -> "返回".equals(text(main, R.id.common_titlebarleft_btn)));
        return main;
    }

    /** Ticks a file of the root and taps 下载; returns the transfer list's intent. */
    private static Intent downloadFromTab(MainTabActivity main, String name) {
        ListView files = fileList(main);
        waitFor("the root folder", () -> names(files).contains(name));
        files.getChildAt(names(files).indexOf(name)).findViewById(R.id.iv_file_choose).performClick();
        click(main, R.id.multi_file_download);
        return waitForStart(main, FileTransferActivity.class);
    }

    private static ListView fileList(MainTabActivity main) {
        return ((PullDownView) main.findViewById(R.id.document_pull_down_view)).getListView();
    }

    /** Taps the dialog's button showing this text. */
    private static void tap(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view containing the text, ignoring case, so the results
        // are filtered to exact matches and exactly one is required.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        assertEquals("a button " + text, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    private static View popupView(int id) {
        // The most recent popup window of the whole application, which is the one the last tap
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup is shown", popup);
        View v = popup.getContentView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    private static void clickRow(ListView list, int row) {
        // A row index of -1 from indexOf fails here with a message rather than with an index error
        // below.
        assertTrue("row on screen", row >= 0);
        // Turns the list position into a child index by subtracting the first visible position, so
        // only rows on screen can be tapped.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        idle();
    }

    private static List<String> sdNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a name view count as an empty string, which keeps each index equal to
            // its child index.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.classes_file_name);
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private String token() throws Exception {
        // Logs in again on every call and returns the new access token.
        return field(new String(request("POST", "/account/login", null,
                "{\"username\":\"demo\",\"password\":\"demo123\"}".getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8), "access_token");
    }

    /** Makes a folder (or sends a file) through the server's API and returns the item's id. */
    private String post(String token, String path) throws Exception {
        // Sends no body, so no content type is set and the id comes from the JSON the server
        // answers with.
        return field(new String(request("POST", path, token, null), StandardCharsets.UTF_8), "id");
    }

    private byte[] request(String method, String path, String token, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            // Login calls send JSON and every other call sends raw file bytes.
            c.setRequestProperty("Content-Type", path.startsWith("/account") ? "application/json" : "application/octet-stream");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String field(String json, String name) {
        // Takes the first string value for the key anywhere in the text; for example, "id":"f1"
        // gives f1, while numeric values and values containing escaped quotes do not match and the
        // assertion fails with the whole JSON.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
