/*
 * Robolectric tests of CameraActivity with a fake back camera registered in ShadowCamera and
 * AsyncTasks run inline. The first takes two photos from a task step's attachment list, names
 * them, and checks that the server holds one two-page PDF attachment. The second uses single-shot
 * mode from a document folder's upload popup, names the photo on the review screen, and checks
 * that the folder holds a one-page PDF. The third crops one photo by dragging the crop polygon's
 * corners and deletes another, checking the camera's photo count. Robolectric does not deliver
 * activity results, so each screen's result is passed to its opener by hand with receiveResult.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.common.CameraActivity;
import com.gardevik.cp.activity.common.PicturePageActivity;
import com.gardevik.cp.activity.common.PicturePickerActivity;
import com.gardevik.cp.activity.common.UploadListActivity;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cpserver.StubServer;

/** The in-app camera: photos for a task step's attachment and for a document folder, reviewed and cropped. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
        // the device's back camera (Robolectric's ShadowCamera is the hardware)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera is registered as id 0, facing back, with an orientation of 90 degrees.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the screens' crops (AsyncTask) run as soon as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // Undoes each piece of static setup: the camera registry, DialogUtil's static etContent,
        // and the AsyncTask executor override.
        ShadowCamera.clearCameraInfo();
        DialogUtil.etContent = null;
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void photosOfTaskStepBecomeOnePdfAttachment() throws Exception {
        launchAndLogInDemo();
        // a task step's attachment list, opened as the task screens open it
        AttachListActivity list = open(AttachListActivity.class, new Intent()
                .putExtra("mTaskAttachments", new ArrayList<AttachmentBean>()).putExtra("taskId", "t1")
                .putExtra("mCurrentStepId", "s1").putExtra("typeFlag", 20).putExtra("isRefresh", false));
        // The title bar's right button opens a chooser dialog, and its first option starts
        // CameraActivity.
        click(list, R.id.common_titlebarright_btn);
        latestDialog().findViewById(R.id.tv_first).performClick();
        CameraActivity camera = open(CameraActivity.class, waitForStart(list, CameraActivity.class));
        // The camera screen runs without a title bar.
        assertTrue(camera.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

        click(camera, R.id.iv_take_camera);
        // Photos are named by their capture time, so this gap keeps the two shots from sharing a
        // name.
        sleepMillis(5);
        click(camera, R.id.iv_take_camera);
        // The counter shows how many photos have been taken so far.
        assertEquals("2", text(camera, R.id.tv_count));
        click(camera, R.id.tv_finish);
        Dialog rename = latestDialog();
        // An empty name is refused with a toast, and the same dialog is then used for the second
        // attempt.
        confirmName(rename, "");
        assertEquals("请输入文档名称", ShadowToast.getTextOfLatestToast());
        confirmName(rename, "现场照片");

        // Once named, the photos go through UploadListActivity, which then starts the attachment
        // list with the new attachment.
        UploadListActivity upload = open(UploadListActivity.class, waitForStart(camera, UploadListActivity.class));
        Intent attachList = waitForStart(upload, AttachListActivity.class);
        List<?> shown = (List<?>) attachList.getSerializableExtra("mTaskAttachments");
        // The entered name gets a .pdf suffix, since the photos are combined into one PDF.
        assertEquals("现场照片.pdf", ((AttachmentBean) shown.get(0)).getName());

        JsonArray items = JsonParser.parseString(new String(get("/coqui/v2016/ws1/task/t1/step/s1/attachment"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items");
        JsonObject held = items.get(0).getAsJsonObject();
        assertEquals("现场照片.pdf", held.get("name").getAsString());
        // The status value is compared as the server returns it.
        assertEquals("1", held.get("status").getAsString());
        // One page per photo, so the two shots give a PDF with a page count of 2.
        assertPdf(get("/coqui/v2016/ws1/task/t1/step/s1/attachment/" + held.get("id").getAsString() + "/file"), 2);
    }

    @Test
    public void singlePhotoIsNamedInReviewAndUploadedAsPdfIntoFolder() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // Creates an empty folder 现场 at the workspace root and keeps its id for the popup and for
        // the later listing.
        String folder = JsonParser.parseString(new String(send("POST", "/workspace/ws1/file/path/?folder&name="
                + URLEncoder.encode("现场", "UTF-8")), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
        // The upload popup is built for that folder, and its camera entry starts CameraActivity.
        new UploadFilePopupWindow(main, folder).getContentView().findViewById(R.id.layout_camera).performClick();
        CameraActivity camera = open(CameraActivity.class, waitForStart(main, CameraActivity.class));

        ((ViewGroup) camera.findViewById(R.id.camera_scroll)).getChildAt(0).performClick(); // 单张
        click(camera, R.id.iv_take_camera);
        // In single-shot mode one shot goes straight to the review screen.
        PicturePageActivity review = open(PicturePageActivity.class, waitForStart(camera, PicturePageActivity.class));
        // The review screen's right button asks for the document name.
        click(review, R.id.tv_right);
        confirmName(latestDialog(), "整改通知");

        Intent uploadIntent = waitForStart(review, UploadListActivity.class);
        UploadListActivity upload = open(UploadListActivity.class, uploadIntent);
        // The upload list closes itself with RESULT_OK once the upload is done.
        waitFor("the upload list to close", upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        JsonObject file = null;
        // Keeps the last child of the folder. The folder was created empty in this test, so that
        // child is the uploaded file.
        for (JsonElement e : JsonParser.parseString(new String(get("/workspace/ws1/file/id/" + folder + "?children"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("children")) {
            file = e.getAsJsonObject();
        }
        assertEquals("整改通知.pdf", file.get("fullName").getAsString());
        // A single photo gives a one-page PDF.
        assertPdf(get("/document/id/file/" + file.get("id").getAsString() + "?download"), 1);

        // Passing the upload's OK back makes the review screen finish with RESULT_OK too.
        shadowOf(review).receiveResult(uploadIntent, Activity.RESULT_OK, null);
        assertTrue(review.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
    }

    @Test
    public void reviewCropsOnePhotoAndDeletesAnother() {
        // Opened directly in document mode with an empty parent id. Nothing is uploaded in this
        // test, so it does not log in.
        CameraActivity camera = open(CameraActivity.class, new Intent()
                .setFlags(CameraActivity.FLAG_DOCUMENT).putExtra("workspaceId", "ws1").putExtra("parentId", ""));
        click(camera, R.id.iv_take_camera);
        sleepMillis(5);
        click(camera, R.id.iv_take_camera);
        // The thumbnail opens the review screen over all the photos taken.
        click(camera, R.id.iv_pic);
        Intent reviewIntent = waitForStart(camera, PicturePageActivity.class);
        PicturePageActivity review = open(PicturePageActivity.class, reviewIntent);
        // The counter reads position/total, so this shows the first of two photos.
        assertEquals("1/2", text(review, R.id.tv_num));

        click(review, R.id.iv_crop);
        Intent cropIntent = waitForStart(review, PicturePickerActivity.class);
        // Path of the photo before cropping, kept to compare file name and width.
        String original = cropIntent.getStringExtra("picPath");
        PicturePickerActivity picker = open(PicturePickerActivity.class, cropIntent);
        // Runs pending layout, so the polygon view has its size before it is measured.
        idle();
        View polygon = picker.findViewById(R.id.polygonView);
        assertEquals(View.VISIBLE, polygon.getVisibility());
        // 16dp in pixels. Drags start this far in from each corner, so they land on the polygon's
        // corners; at density 1 that is 16 pixels.
        int handle = (int) (16 * picker.getResources().getDisplayMetrics().density);
        int w = polygon.getWidth();
        int h = polygon.getHeight();
        // the top-left and bottom-right corners inward
        drag(polygon, handle, handle, w / 3, h / 3);
        drag(polygon, w - handle, h - handle, w * 2 / 3, h * 2 / 3);
        click(picker, R.id.iv_confirm);
        String cropped = shadowOf(picker).getResultIntent().getStringExtra("picPath");
        // The cropped copy keeps the original file name but is saved under PATH_SCARD_DOC_CROP.
        assertEquals(Constants.PATH_SCARD_DOC_CROP + new File(original).getName(), cropped);
        // The crop must be narrower than the original, measured from the image files.
        assertTrue(width(cropped) < width(original));
        // Hands the crop back to the review screen as the system would deliver it.
        shadowOf(review).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Deleting the current photo leaves one, so the counter becomes 1/1.
        click(review, R.id.iv_del);
        assertEquals("1/1", text(review, R.id.tv_num));
        click(review, R.id.layout_left);
        // Back from review returns RESULT_DEL, and passing that to the camera screen lowers its
        // count to 1.
        shadowOf(camera).receiveResult(reviewIntent, PicturePageActivity.RESULT_DEL, shadowOf(review).getResultIntent());
        idle();
        assertEquals("1", text(camera, R.id.tv_count));
    }

    /** The photos are named by the time they are taken. */
    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception so the tests need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    private static void confirmName(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.et_content)).setText(name);
        // Runs pending work after the confirm click, so its dialog, toast or next screen is in
        // place when the caller checks.
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
    }

    /**
     * Sends a down, one move and an up, all sharing downTime t, with event times 50 and 100 ms
     * later. The single move jumps straight from the start point to the target.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static int width(String path) {
        // inJustDecodeBounds reads only the image's size, without decoding its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth;
    }

    private static void assertPdf(byte[] pdf, int pages) {
        // ISO-8859-1 maps each byte to one character, so binary parts of the PDF cannot break the
        // text checks.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // The trailing space stops a prefix match: with pages = 2, "/Count 20 " would not pass.
        assertTrue(text.contains("/Count " + pages + " "));
        // trim lets a trailing newline after %%EOF through.
        assertTrue(text.trim().endsWith("%%EOF"));
    }

    private byte[] get(String path) throws Exception {
        return send("GET", path);
    }

    /** A request to the stub server with the signed-in user's token. */
    private byte[] send(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
