/*
 * Drives the app's document download services under Robolectric against a stub server, then checks
 * what they broadcast and what they write to disk. Before each test a receiver is registered on
 * the application for the four DownloadFile actions, and every intent it gets is appended to
 * heard; last() then picks the latest intent of one kind. Each test uploads content to the stub
 * server, starts DownloadFileService or FileDownloadService with the extras a screen would give
 * it, and waits for a Done or failure broadcast or for the file. It then compares the saved file
 * byte for byte. After each test the server is stopped and DownloadFileService's static thread
 * list is cleared, so no download state carries into the next test.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.util.ActivityManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cpserver.StubServer;

/** A document downloaded in the background, its start, progress and end told by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * last() matches on what follows the final dot, so the lower-case failure action is looked up
     * as last("failure") and the others as "Start", "Progress" and "Done".
     */
    private static final String[] ACTIONS = {"com.gardevik.mp.DownloadFile.Start",
            "com.gardevik.mp.DownloadFile.Progress", "com.gardevik.mp.DownloadFile.Done",
            "com.gardevik.mp.DownloadFile.failure"};

    private StubServer server;
    /**
     * Copy-on-write, so the test can iterate it in last() and in streams while the receiver keeps
     * appending, without a ConcurrentModificationException.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Entries that ActivityManagerUtil keeps under these names are dropped before and after
        // each test, so none is left over from an earlier test.
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentDao");
        IntentFilter filter = new IntentFilter();
        for (String a : ACTIONS) {
            filter.addAction(a);
        }
        // as the document screens' DownloadDocumentOnlineReceiver
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentDao");
        // mThreads is static, so without this the threads recorded by one test's downloads would
        // still be listed in the next test.
        DownloadFileService.mThreads.clear();
    }

    @Test
    public void downloadsUploadedFileReportingStartProgressAndDone() throws Exception {
        launchAndLogInDemo();
        // 300 KiB is 307,200 bytes, filled with i*31 cut to a byte (i = 9 gives 279, stored as
        // 23), so bytes written at the wrong offset show up in the comparison.
        byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        String id = CloudFiles.upload(server, "ws1", "", "基坑方案.docx", content);

        start(id, "基坑方案.docx", content.length);
        waitFor("the end of the download", () -> last("Done") != null);

        // getIntExtra defaults to 0, so a Start or Progress broadcast that lacks the extra fails
        // here; the last Progress must report the full length, not a partial one.
        assertEquals(content.length, last("Start").getIntExtra("fileSize", 0));
        assertEquals(content.length, last("Progress").getIntExtra("position", 0));
        assertEquals("基坑方案.docx", last("Done").getStringExtra("fileName"));
        assertArrayEquals(content, Files.readAllBytes(new File(DownloadFileService.SD_PATH + "基坑方案.docx").toPath()));
        // Besides the file on disk, the download must be recorded as complete in DocumentDao under
        // this id.
        assertTrue(new DocumentDao(RuntimeEnvironment.getApplication()).isDownComplete(id));
    }

    @Test
    public void missingFileIsReportedAsFailure() throws Exception {
        launchAndLogInDemo();
        // This id was never uploaded, and the size 10 is only what the extras claim.
        start("no-such-file", "旧图纸.pdf", 10);
        waitFor("the failure", () -> last("failure") != null);

        assertEquals("旧图纸.pdf", last("failure").getStringExtra("fileName"));
        // No Done may follow the failure, and no partial file may be left under the given name.
        assertEquals(null, last("Done"));
        assertFalse(new File(DownloadFileService.SD_PATH + "旧图纸.pdf").exists());
    }

    @Test
    public void secondDownloadStartedWhileFirstRunsLeavesFirstItsOwnFile() throws Exception {
        launchAndLogInDemo();
        byte[] plan = new byte[3 * 1024 * 1024]; // still downloading when the second one starts
        byte[] note = "二层楼板".getBytes(StandardCharsets.UTF_8);
        String planId = CloudFiles.upload(server, "ws1", "", "平面图.pdf", plan);
        String noteId = CloudFiles.upload(server, "ws1", "", "说明.txt", note);

        // One service instance gets both commands: withIntent swaps the intent the controller
        // passes on, and start ids 1 and 2 keep the two commands apart.
        Robolectric.buildService(DownloadFileService.class, intent(planId, "平面图.pdf", plan.length)).create()
                .startCommand(0, 1).withIntent(intent(noteId, "说明.txt", note.length)).startCommand(0, 2);
        // Done broadcasts are counted rather than read through last("Done"), which would only show
        // whichever download finished later; the next line checks that the plan's own Done is
        // among them.
        waitFor("both downloads", () -> heard.stream().filter(i -> i.getAction().endsWith(".Done")).count() == 2);
        assertTrue(heard.stream().anyMatch(i -> i.getAction().endsWith(".Done") && "平面图.pdf".equals(i.getStringExtra("fileName"))));

        assertArrayEquals(plan, Files.readAllBytes(new File(DownloadFileService.SD_PATH + "平面图.pdf").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(DownloadFileService.SD_PATH + "说明.txt").toPath()));
    }

    @Test
    public void notifyingServiceDownloadsTheFileItIsStartedFor() throws Exception {
        launchAndLogInDemo();
        byte[] content = "三层配筋".getBytes(StandardCharsets.UTF_8);
        String id = CloudFiles.upload(server, "ws1", "", "配筋图.txt", content);

        // FileDownloadService is given only the file id and the name, unlike the five extras
        // intent() builds for DownloadFileService.
        Intent service = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.class)
                .putExtra("fileid", id).putExtra("fullname", "配筋图.txt");
        Robolectric.buildService(FileDownloadService.class, service).create().startCommand(0, 1);
        File file = new File(FileDownloadService.SD_PATH + "配筋图.txt");
        // Waits on the file's length rather than on a broadcast; File.length() is 0 while the file
        // does not exist yet.
        waitFor("the download", () -> file.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private static void start(String fileId, String name, int size) {
        Robolectric.buildService(DownloadFileService.class, intent(fileId, name, size)).create().startCommand(0, 1);
    }

    /** The extras FileCollectActivity.startDownloadOnline gives the service. */
    private static Intent intent(String fileId, String name, int size) {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, DownloadFileService.class);
        // MessageFormat fills fileId into the placeholder of UrlConfig.DOC_DOWNLOAD_URL.
        service.putExtra("url", MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, fileId));
        service.putExtra("fullname", name);
        service.putExtra("fileid", fileId);
        service.putExtra("fileSize", size);
        // The extension is the text after the last dot, so "基坑方案.docx" gives "docx"; for a name
        // with no dot lastIndexOf returns -1, and the whole name is used.
        service.putExtra("fileExtension", name.substring(name.lastIndexOf('.') + 1));
        return service;
    }

    private Intent last(String action) {
        // Scans every heard intent and overwrites found at each match, so the latest match wins;
        // returns null when no intent of that kind was heard.
        Intent found = null;
        for (Intent i : heard) {
            if (i.getAction().endsWith("." + action)) {
                found = i;
            }
        }
        return found;
    }
}
