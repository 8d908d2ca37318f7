/*
 * Robolectric tests that drive the task detail screens against a stub server, started fresh for
 * each test, and check both what the screens show and what the server now holds. Each test seeds
 * tasks through `tasks`, logs in as the demo user, and opens a detail screen in one of two ways:
 * by tapping the task in the task tab's list, or by an Intent that carries the extras the list
 * passes. Child screens are reached by capturing the activity started for a result, opening it,
 * and then delivering its result back to the screen that started it. The outcome is read back from
 * the server through taskInfo, progress and the step attachment endpoint. The task screens are
 * reset both before and after each test.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.TaskTestSupport.deliver;
import static com.gardevik.cp.activity.TaskTestSupport.destroy;
import static com.gardevik.cp.activity.TaskTestSupport.open;
import static com.gardevik.cp.activity.TaskTestSupport.dialogButton;
import static com.gardevik.cp.activity.TaskTestSupport.next;
import static com.gardevik.cp.activity.TaskTestSupport.openStarted;
import static com.gardevik.cp.activity.TaskTestSupport.tab;
import static com.gardevik.cp.activity.TaskTestSupport.tapRow;
import static com.gardevik.cp.activity.TaskTestSupport.taskList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.activity.task.TaskDetailActivity;
import com.gardevik.cp.activity.task.TaskOperationActivity;
import com.gardevik.cp.activity.task.TaskPremissionListActivity;
import com.gardevik.cp.view.R;
import com.gardevik.cp.view.TaskDetailsActivity;
import com.gardevik.cp.view.TaskTabActivity;
import com.gardevik.cp.widget.PullDownView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** A task opened from the task tab: its tabs, editing its fields, running its workflow. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    /**
     * The stub server this test seeds and that the app talks to; it is stopped in tearDown, and
     * the last test also stops it partway through.
     */
    private StubServer server;
    /**
     * Seeding and query helper bound to this test's server, so it can only be built after the
     * server is started.
     */
    private TaskTestSupport tasks;

    @Before
    public void setUp() {
        // The server must be started first, because markPaid and the TaskTestSupport constructor
        // both take it.
        server = SpineTestSupport.startServer();
        TaskTestSupport.resetTaskScreens();
        Subscriptions.markPaid(server, "ws1");
        tasks = new TaskTestSupport(server);
    }

    @After
    public void tearDown() {
        // The server is stopped before the screens are reset, the reverse of the order in setUp.
        SpineTestSupport.stopServer(server);
        TaskTestSupport.resetTaskScreens();
    }

    /** Taps the task in the task tab's list (to do) and waits for its basic information. */
    private static TaskDetailActivity openFromList(MainTabActivity main, String description) {
        // The task tab opens on its to-do preset, so the task must be one the demo user still has
        // to act on, or its row will not be found.
        tab(main, "任务");
        tapRow(taskList(main), R.id.task_desc, description);
        TaskDetailActivity detail = next(main, TaskDetailActivity.class);
        // The creator field is filled in only once the task's basic information has loaded, so the
        // demo user's name appearing there shows the screen is ready.
        waitFor("the basic information", () -> text(detail, R.id.task_creater).equals("演示用户"));
        return detail;
    }

    /** Opens the task as the task list does, and waits for its basic information. */
    private static TaskDetailActivity openDetail(String task, String description) {
        // The extras mirror what the task list sends; the screen is opened directly because a
        // finished detail screen cannot be tapped open again from the list.
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent()
                .setClassName(R.class.getPackage().getName(), TaskDetailActivity.class.getName())
                .putExtra("taskName", description).putExtra("taskId", task).putExtra("taskStatus", 2)
                .putExtra("workspaceId", Constants.getWorkspaceId()));
        waitFor("the basic information", () -> text(detail, R.id.task_creater).equals("演示用户"));
        return detail;
    }

    private String currentStep(String task) throws Exception {
        // Reads the name of the current phase from the server's taskInfo object, not from the
        // screen, so workflow actions are checked where they actually took effect.
        return tasks.taskInfo(task).getAsJsonObject("taskInfo").get("currentPhaseName").getAsString();
    }

    @Test
    public void taskOpensOnItsBasicInformationAndProcess() throws Exception {
        String task = tasks.running("审查二层结构图", "flowDesignReview");
        // The user added here is what the participant list and the users on 校对 (the third process
        // row) are expected to show later.
        tasks.stepUsers(task, 2, 2, "m102");
        MainTabActivity main = launchAndLogInDemo();
        TaskDetailActivity detail = openFromList(main, "审查二层结构图");

        assertEquals("进行中", text(detail, R.id.common_titlebarcenter_txtv));
        assertEquals("审查二层结构图", text(detail, R.id.et_title));
        assertEquals("设计审查", text(detail, R.id.task_info_new_type));
        assertEquals("提交", text(detail, R.id.task_curr_step));
        assertEquals("私有", text(detail, R.id.task_info_new_visibility));
        // The participants load after the basic information, so this field is polled and not
        // asserted at once.
        waitFor("the participants", () -> text(detail, R.id.task_info_copyuser).equals("演示用户，李娜"));
        assertEquals("通过", text(detail, R.id.tv_first));
        assertEquals("转办", text(detail, R.id.tv_second));

        TabLayout tabs = (TabLayout) detail.findViewById(R.id.tablayout);
        assertEquals("流程", tabs.getTabAt(1).getText().toString());
        // Tab index 1 is the process tab, as the assertion just above checks.
        tabs.getTabAt(1).select();
        ListView process = (ListView) detail.findViewById(R.id.listview);
        waitFor("the steps", () -> process.getAdapter().getCount() == 5);
        // scrolled is used instead of reading the children directly, because a ListView only has
        // rows for the positions it has laid out.
        assertEquals(Arrays.asList("发起", "提交", "校对", "审核", "结束"), scrolled(process, R.id.tv_state_name));
        // Index 2 is the third step, 校对; its users also arrive later than the step names.
        waitFor("the steps' users", () -> scrolled(process, R.id.tv_users).get(2).equals("演示用户，李娜(抄送)"));
    }

    @Test
    public void fieldsAreEditedAndAPictureUploaded() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        String task = tasks.running("整理会议纪要", "normalTask");
        // The file is put into cloud storage first, so the attachment posted next can point at its
        // id.
        String fileId = CloudFiles.upload(server, "ws1", "", "议程.pdf", "%PDF-1.4 议程".getBytes(StandardCharsets.UTF_8));
        // Attaching through the API to the first step (`-s1`) gives the task one attachment before
        // the screen opens, so the later count is 1 and then 2.
        tasks.api("POST", "/coqui/v2016/ws1/task/" + task + "/step/" + task + "-s1/attachment",
                "{\"resourceUrl\":\"" + fileId + "\",\"resourceName\":\"议程.pdf\",\"resourceUrlType\":\"2\"}");
        TaskDetailActivity detail = openFromList(main, "整理会议纪要");

        // description
        click(detail, R.id.et_title);
        // The title is made editable by the click above, and the new text is saved only by
        // taskinfo_ok; the wait checks the server, not the field.
        type(detail, R.id.et_title, "整理并分发会议纪要");
        click(detail, R.id.taskinfo_ok);
        waitFor("the description saved", () -> "整理并分发会议纪要".equals(description(task)));
        // Lets outstanding requests finish before the next field is edited.
        tasks.settle();

        // the type of a published task stays
        click(detail, R.id.layout_task_type);
        assertEquals("当前不能修改任务类型", ShadowToast.getTextOfLatestToast());

        // deadline
        click(detail, R.id.layout_task_endtime);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Two years past the current year, so the picked deadline is later than today whatever day
        // the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        ((NumberPicker) picker.findViewById(R.id.widget_date_picker_year)).setValue(year);
        picker.findViewById(R.id.widget_date_picker_confirm).performClick();
        // Checks only the year prefix of the shown date, because month and day keep the picker's
        // defaults.
        waitFor("the deadline", () -> text(detail, R.id.task_info_new_endtime).startsWith(year + "-"));

        // visibility
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        click(detail, R.id.layout_task_visibility);
        TaskPremissionListActivity visibility = openStarted(detail, TaskPremissionListActivity.class, started);
        ((RadioButton) visibility.findViewById(R.id.rb_public)).performClick();
        waitFor("the public tip", () -> text(visibility, R.id.tv_tip).equals("公开任务对工作空间内所有成员可见"));
        // Leaving through the title bar's back button is what makes the visibility screen set its
        // result.
        click(visibility, R.id.common_titlebarleft_btn);
        deliver(detail, started[0], visibility);
        assertEquals("公开", text(detail, R.id.task_info_new_visibility));
        // Visibility and deadline are both checked on the server in one read after the visibility
        // screen has returned.
        JsonObject info = tasks.taskInfo(task).getAsJsonObject("taskInfo");
        assertEquals(2, info.get("visibility").getAsInt());
        Calendar end = Calendar.getInstance();
        // The server stores the end time as epoch milliseconds, so it is turned into a Calendar to
        // compare only the year.
        end.setTimeInMillis(info.get("estimatedEndTime").getAsLong());
        assertEquals(year, end.get(Calendar.YEAR));

        // attachments: the list shows them; a picture of the phone's gallery is uploaded from 更多
        waitFor("the attachment count", () -> text(detail, R.id.task_info_attach).equals("1个附件"));
        click(detail, R.id.layout_task_attach);
        // The list is opened only to read its title count, and is then destroyed without
        // delivering a result.
        AttachListActivity list = openStarted(detail, AttachListActivity.class, started);
        assertEquals("附件(1)", text(list, R.id.common_titlebarcenter_txtv));
        destroy(list);
        click(detail, R.id.tv_more);
        TaskOperationActivity more = openStarted(detail, TaskOperationActivity.class, started);
        click(more, R.id.layout_attach);
        more.mBottomDialog.findViewById(R.id.tv_zero).performClick(); // 相册
        // Picking the gallery option starts a GET_CONTENT request, whose request code is needed to
        // answer it.
        ShadowActivity.IntentForResult gallery = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A real file under external storage is written, because the result Intent carries only a
        // file Uri that the app reads.
        File photo = new File(Environment.getExternalStorageDirectory(), "现场.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Stands in for the gallery by returning RESULT_OK with the photo's Uri under the same
        // request code.
        shadowOf(more).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("the upload", () -> text(more, R.id.tv_attach_num).equals("1个附件"));
        // The server's list keeps the order in which attachments were added: the one posted by the
        // API first, then the upload.
        assertEquals(Arrays.asList("议程.pdf", "现场.jpg"), attachmentNames(task));
    }

    @Test
    public void passIsConfirmedWithANoteAndRejectGoesBack() throws Exception {
        String task = tasks.running("审查二层结构图", "flowDesignReview");
        MainTabActivity main = launchAndLogInDemo();
        TaskDetailActivity detail = openFromList(main, "审查二层结构图");
        waitFor("the actions", () -> text(detail, R.id.tv_first).equals("通过"));

        // a note over 200 characters is refused before anything is sent
        type(detail, R.id.et_notice, new String(new char[201]).replace('\0', '图'));
        click(detail, R.id.tv_first);
        assertEquals("意见不能超过200字", ShadowToast.getTextOfLatestToast());

        type(detail, R.id.et_notice, "图纸已核对");
        click(detail, R.id.tv_first);
        // Passing asks for confirmation first; only the dialog's right button goes on.
        assertEquals("确定通过当前步骤？", dialogMessage());
        dialogButton(R.id.commondialog_right_btn);
        // The detail screen finishes once the action succeeds, so waiting on isFinishing waits for
        // the server's answer.
        waitFor("the task to move on", detail::isFinishing);
        // In this flow, passing from 提交 moves the task to the next step, 校对.
        assertEquals("校对", currentStep(task));
        // The note typed above is stored as the content of the pass entry in the task's progress.
        assertTrue(tasks.progress(task).toString().contains("\"opTitle\":\"通过\",\"content\":\"图纸已核对\""));
        destroy(detail);

        // Reopened by Intent, since the first screen has finished; on the 校对 step the second
        // button reads 退回 and no longer 转办.
        TaskDetailActivity again = openDetail(task, "审查二层结构图");
        waitFor("the actions", () -> text(again, R.id.tv_second).equals("退回"));
        click(again, R.id.tv_second);
        assertEquals("确定退回到上一步？", dialogMessage());
        dialogButton(R.id.commondialog_right_btn);
        waitFor("the task to go back", again::isFinishing);
        // Going back returns the task from 校对 to the step before it, 提交.
        assertEquals("提交", currentStep(task));
    }

    @Test
    public void moreActionsTerminateWithNoteAndAttachmentOrTransfer() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        String stop = tasks.running("清理三层现场", "normalTask");
        String move = tasks.running("复核基础图纸", "normalTask");
        // The file only needs to be in cloud storage; it is attached later through the file
        // picker.
        CloudFiles.upload(server, "ws1", "", "现场照片.pdf", "%PDF-1.4 照片".getBytes(StandardCharsets.UTF_8));

        TaskDetailActivity detail = openFromList(main, "清理三层现场");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        click(detail, R.id.tv_more);
        TaskOperationActivity more = openStarted(detail, TaskOperationActivity.class, started);
        // Kept apart because later openStarted calls overwrite started[0], and this intent is
        // needed to deliver the more screen's result to the detail screen.
        ShadowActivity.IntentForResult toMore = started[0];
        ListView actions = (ListView) more.findViewById(R.id.listview);
        // The more screen lists every action, including the two already on the detail screen's
        // buttons.
        assertEquals(Arrays.asList("通过", "转办", "终止"), TaskCreateTest.names(actions, R.id.tv_file_name));
        click(more, R.id.layout_attach);
        // The second option of the bottom dialog opens the cloud file picker, not the gallery.
        more.mBottomDialog.findViewById(R.id.tv_second).performClick();
        SelectFileActivity files = openStarted(more, SelectFileActivity.class, started);
        tapRow(((PullDownView) files.findViewById(R.id.document_pull_down_select)).getListView(), R.id.tv_file_name, "现场照片.pdf");
        deliver(more, started[0], files);
        waitFor("the attachment", () -> text(more, R.id.tv_attach_num).equals("1个附件"));
        type(more, R.id.et_notice, "现场已移交");
        tapRow(actions, R.id.tv_file_name, "终止");
        // An action is chosen by tapping its row, run by btn_ok, and then confirmed in the dialog.
        click(more, R.id.btn_ok);
        dialogButton(R.id.commondialog_right_btn);
        waitFor("the task to stop", more::isFinishing);
        // Delivering the more screen's result makes the detail screen finish as well.
        deliver(detail, toMore, more);
        assertTrue(detail.isFinishing());
        assertEquals(32, tasks.taskInfo(stop).getAsJsonObject("taskInfo").get("status").getAsInt());
        assertTrue(tasks.progress(stop).toString().contains("\"opTitle\":\"终止\",\"content\":\"现场已移交\""));
        // The file picked on the more screen is attached to the task's first step.
        assertEquals(Arrays.asList("现场照片.pdf"), attachmentNames(stop));
        destroy(more);
        destroy(detail);

        // transfer: the member picked takes demo's place on the step
        TaskDetailActivity other = openDetail(move, "复核基础图纸");
        click(other, R.id.tv_more);
        TaskOperationActivity more2 = openStarted(other, TaskOperationActivity.class, started);
        ListView actions2 = (ListView) more2.findViewById(R.id.listview);
        tapRow(actions2, R.id.tv_file_name, "转办");
        click(more2, R.id.btn_ok);
        // For 转办, btn_ok first opens the member picker; a second btn_ok (below) runs the transfer.
        MemberSelectActivity picker = openStarted(more2, MemberSelectActivity.class, started);
        ListView members = ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
        // Waits for more than two rows, so that the list has loaded before the search narrows it.
        waitFor("the members", () -> members.getAdapter() != null && members.getAdapter().getCount() > 2);
        EditText query = (EditText) picker.findViewById(R.id.query);
        query.setText("张伟");
        // The query is submitted with an Enter key-up event, not with a button.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        tapRow(members, R.id.name, "张伟");
        deliver(more2, started[0], picker);
        // Row 1 of the action list is 转办 (the order checked above), and its second text shows the
        // picked member.
        assertEquals("张伟", ((TextView) actions2.getChildAt(1).findViewById(R.id.tv_text2)).getText().toString());
        click(more2, R.id.btn_ok);
        waitFor("the transfer", more2::isFinishing);
        // Step 1's users hold only the picked member afterwards.
        assertEquals(Arrays.asList("张伟"), tasks.stepUserNames(move, 1, 1));
    }

    @Test
    public void olderDetailsPageRefreshesAgainAfterAFailureAndUndimsAfterADropDown() throws Exception {
        launchAndLogInDemo();
        String task = tasks.running("整理会议纪要", "normalTask");
        // the tab host hands the task over in its static fields
        TaskTabActivity.taskId = task;
        // An empty Intent is enough, since the task id comes from the static field set above.
        TaskDetailsActivity detail = open(TaskDetailsActivity.class, new Intent());
        // The first load must finish before the server is stopped, or its failure would be mixed
        // with the refresh's.
        tasks.settle();
        // with the server out of reach a refresh fails with the request error, and so does the next
        server.stop();
        // Two rounds: the second shows that a refresh can still run after one has already failed.
        for (int i = 0; i < 2; i++) {
            // The latest dialog is captured before the click, so the wait ends only when a new
            // dialog appears for this refresh.
            Dialog shown = ShadowDialog.getLatestDialog();
            click(detail, R.id.pulldownlayout_refresh_btn);
            waitFor("the refresh's error", () -> ShadowDialog.getLatestDialog() != shown);
        }

        // Opening the drop-down dims the window to half alpha, and dismissing the latest popup
        // brings it back to full; the delta of 0 asks for exact values.
        detail.showDropDownWindow(detail, detail.getLayoutInflater().inflate(R.layout.taskphase, null), "priority",
                detail.findViewById(R.id.img_left_level_layout));
        assertEquals(0.5f, detail.getWindow().getAttributes().alpha, 0f);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals(1f, detail.getWindow().getAttributes().alpha, 0f);
    }

    /** The texts of the view id in each row of the list, scrolling down to each. */
    private static List<String> scrolled(ListView list, int id) {
        // Each position is scrolled into view, the main looper is run so the row is laid out, and
        // its child index is the position minus the first visible one: position 6 with the first
        // visible at 4 is child 2.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            SpineTestSupport.idle();
            TextView t = (TextView) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(id);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    /**
     * Reads the task's description from the server and rethrows any failure unchecked, so callers
     * need no throws clause.
     */
    private String description(String task) {
        try {
            return tasks.taskInfo(task).getAsJsonObject("taskInfo").get("description").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> attachmentNames(String task) {
        try {
            // Lists the attachments of the task's first step in the order the server returns them,
            // taking each item's name field.
            JsonArray items = tasks.api("GET", "/coqui/v2016/ws1/task/" + task + "/step/" + task + "-s1/attachment", null)
                    .getAsJsonArray("items");
            List<String> names = new ArrayList<>();
            for (JsonElement e : items) {
                names.add(e.getAsJsonObject().get("name").getAsString());
            }
            return names;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The message text of the most recent dialog, used to check which confirmation was shown
     * before its button is pressed.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_msg_txtv1)).getText().toString();
    }
}
