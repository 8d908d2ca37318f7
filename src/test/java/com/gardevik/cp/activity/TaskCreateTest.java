/*
 * Walks the task-creation screens as the demo user and checks each result both on screen and on
 * the stub server through TaskTestSupport's API calls. Every test starts with newTask, which
 * creates a draft on the server, and onlyTask reads back that draft's id. Screens started for a
 * result are opened by hand from the recorded IntentForResult, driven, and then deliver hands
 * their result back to the caller. The private helpers find rows among a ListView's laid-out
 * children, so a row has to be on screen before it can be read or tapped.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.TaskTestSupport.descriptions;
import static com.gardevik.cp.activity.TaskTestSupport.dialogButton;
import static com.gardevik.cp.activity.TaskTestSupport.next;
import static com.gardevik.cp.activity.TaskTestSupport.deliver;
import static com.gardevik.cp.activity.TaskTestSupport.parceled;
import static com.gardevik.cp.activity.TaskTestSupport.tab;
import static com.gardevik.cp.activity.TaskTestSupport.tapRow;
import static com.gardevik.cp.activity.TaskTestSupport.taskList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.activity.task.TaskCopyUserListActivity;
import com.gardevik.cp.activity.task.TaskCreateActivity;
import com.gardevik.cp.activity.task.TaskPremissionListActivity;
import com.gardevik.cp.activity.task.TaskTypeListActivity;
import com.gardevik.cp.activity.task.TaskUserListActivity;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** Creating tasks from the task tab: publishing, drafts, the type tree and visibility, participants and step users. */
@RunWith(RobolectricTestRunner.class)
public class TaskCreateTest {

    private StubServer server;
    private TaskTestSupport tasks;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Cleared before and after each test, so no task screen state crosses tests.
        TaskTestSupport.resetTaskScreens();
        // Marked paid on the stub server before logging in, so the app's first requests already
        // see it.
        Subscriptions.markPaid(server, "ws1");
        // Wraps this test's server; it needs startServer to have run first.
        tasks = new TaskTestSupport(server);
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        TaskTestSupport.resetTaskScreens();
    }

    /** From the tab's 新建任务 to a new draft on the server, its form loaded. */
    private TaskCreateActivity newTask(MainTabActivity main) {
        tab(main, "任务");
        click(main, R.id.task_new_layout);
        TaskCreateActivity create = next(main, TaskCreateActivity.class);
        // The right title button turning visible is the signal that the draft exists and the form
        // has loaded.
        waitFor("the new draft", () -> create.findViewById(R.id.common_titlebarright_btn).getVisibility() == View.VISIBLE);
        return create;
    }

    /** The id of the only task of ws1. */
    private String onlyTask() throws Exception {
        // Lists every task of ws1, page 1 of up to 10. Exactly one must exist, so this only works
        // right after newTask on a fresh server.
        JsonObject all = tasks.api("POST", "/coqui/v2016/ws1/task/list", "{\"all\":\"true\",\"page\":\"1\",\"pageSize\":\"10\"}");
        assertEquals(1, all.getAsJsonObject("data").getAsJsonArray("taskList").size());
        return all.getAsJsonObject("data").getAsJsonArray("taskList").get(0).getAsJsonObject().get("id").getAsString();
    }

    @Test
    public void newTaskGetsDeadlineAndCloudAttachmentAndIsPublished() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // Uploaded to the cloud root before the form opens, so the file picker lists it.
        CloudFiles.upload(server, "ws1", "", "施工方案.pdf", "%PDF-1.4 方案".getBytes(StandardCharsets.UTF_8));
        TaskCreateActivity create = newTask(main);
        String task = onlyTask();
        // A fresh draft is created on the server with the description 新任务.
        assertEquals("新任务", tasks.taskInfo(task).getAsJsonObject("taskInfo").get("description").getAsString());

        // an empty description is refused before anything is sent
        type(create, R.id.taskinfo_new_description, "");
        click(create, R.id.common_titlebarright_btn);
        // The toast comes straight from the click, and no request is made.
        assertEquals("任务描述不能为空", ShadowToast.getTextOfLatestToast());
        type(create, R.id.taskinfo_new_description, "浇筑二层楼板");

        // deadline: next year, today's date
        click(create, R.id.layout_task_endtime);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Only the year is changed. The wait below checks the year prefix, since month and day
        // keep the picker's defaults.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((NumberPicker) picker.findViewById(R.id.widget_date_picker_year)).setValue(year);
        picker.findViewById(R.id.widget_date_picker_confirm).performClick();
        waitFor("the deadline", () -> text(create, R.id.task_info_new_endtime).startsWith(year + "-"));

        // attachment: a file of the cloud
        click(create, R.id.layout_task_attach);
        // The bottom sheet's second item starts SelectFileActivity for a result.
        create.mBottomDialog.findViewById(R.id.tv_second).performClick();
        ShadowActivity.IntentForResult toFiles = shadowOf(create).getNextStartedActivityForResult();
        SelectFileActivity files = open(SelectFileActivity.class, parceled(toFiles.intent));
        ListView fileList = ((PullDownView) files.findViewById(R.id.document_pull_down_select)).getListView();
        tapRow(fileList, R.id.tv_file_name, "施工方案.pdf");
        deliver(create, toFiles, files);
        // The form shows the attachment count once the picked file comes back.
        waitFor("the attachment", () -> text(create, R.id.task_info_attach).equals("1个附件"));

        click(create, R.id.common_titlebarright_btn);
        // The confirm dialog's right button publishes.
        dialogButton(R.id.commondialog_right_btn);
        waitFor("the task to be published", create::isFinishing);
        JsonObject info = tasks.taskInfo(task).getAsJsonObject("taskInfo");
        assertEquals("浇筑二层楼板", info.get("description").getAsString());
        // Publishing moves the status to 2. The refused publish in
        // typeIsChosenFromTheTreeAndVisibilitySet leaves it at 1.
        assertEquals(2, info.get("status").getAsInt());
        Calendar end = Calendar.getInstance();
        // estimatedEndTime is read as epoch milliseconds, so Calendar can take its year.
        end.setTimeInMillis(info.get("estimatedEndTime").getAsLong());
        assertEquals(year, end.get(Calendar.YEAR));
        // The attachment hangs on the task's first step, whose id is the task id plus -s1.
        JsonObject attachments = tasks.api("GET", "/coqui/v2016/ws1/task/" + task + "/step/" + task + "-s1/attachment", null);
        assertEquals("施工方案.pdf", attachments.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void draftIsSavedThenOpenedFromTheListAndDeleted() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        TaskCreateActivity create = newTask(main);
        String task = onlyTask();
        type(create, R.id.taskinfo_new_description, "放线复核");
        // The left title button leaves the form and asks whether to keep or delete the draft.
        click(create, R.id.common_titlebarleft_btn);
        dialogButton(R.id.commondialog_left_btn); // 保存草稿
        waitFor("the draft to be kept", create::isFinishing);
        // The server already holds the text typed before saving.
        assertEquals("放线复核", tasks.taskInfo(task).getAsJsonObject("taskInfo").get("description").getAsString());

        // 我创建的 lists it as 未发布; a draft opens in the create screen
        ListView list = taskList(main);
        ((Spinner) main.findViewById(R.id.common_titlebarcenter_spinner)).setSelection(2);
        // Spinner item 2 is the 我创建的 filter. Only the saved draft may appear there.
        waitFor("my tasks", () -> descriptions(list).equals(Arrays.asList("放线复核")));
        tapRow(list, R.id.task_desc, "放线复核");
        // A tapped draft opens in the create screen again, not in a detail screen.
        TaskCreateActivity edit = next(main, TaskCreateActivity.class);
        waitFor("the draft's description", () -> text(edit, R.id.taskinfo_new_description).equals("放线复核"));
        click(edit, R.id.common_titlebarleft_btn);
        dialogButton(R.id.commondialog_right_btn); // 删除任务
        waitFor("the draft to be deleted", edit::isFinishing);
        JsonObject all = tasks.api("POST", "/coqui/v2016/ws1/task/list", "{\"all\":\"true\",\"page\":\"1\",\"pageSize\":\"10\"}");
        // No task is left after deleting, unlike the one draft before.
        assertEquals(0, all.getAsJsonObject("data").getAsJsonArray("taskList").size());
    }

    @Test
    public void typeIsChosenFromTheTreeAndVisibilitySet() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        TaskCreateActivity create = newTask(main);
        String task = onlyTask();

        click(create, R.id.layout_task_type);
        ShadowActivity.IntentForResult toTypes = shadowOf(create).getNextStartedActivityForResult();
        TaskTypeListActivity types = open(TaskTypeListActivity.class, parceled(toTypes.intent));
        ListView groups = (ListView) types.findViewById(R.id.taskphase_listview);
        // Only the three group names of the tree's top level are listed at first.
        waitFor("the type groups", () -> names(groups, R.id.tv_name).equals(Arrays.asList("常用任务", "审批流程", "现场管理")));
        // searching with nothing typed is refused
        ((EditText) types.findViewById(R.id.query)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("您还没有输入搜索内容", ShadowToast.getTextOfLatestToast());
        tapRow(groups, R.id.tv_name, "审批流程");
        // Tapping a group opens the same activity again, for a result, on that group's children.
        ShadowActivity.IntentForResult toChildren = shadowOf(types).getNextStartedActivityForResult();
        TaskTypeListActivity children = open(TaskTypeListActivity.class, parceled(toChildren.intent));
        ListView flows = (ListView) children.findViewById(R.id.taskphase_listview);
        assertEquals(Arrays.asList("设计审查", "质量检查"), names(flows, R.id.tv_name));
        tapRow(flows, R.id.tv_name, "设计审查");
        assertEquals(Activity.RESULT_OK, shadowOf(children).getResultCode());
        deliver(types, toChildren, children);
        // The parent list finishes itself once the child's result arrives, passing the choice on.
        assertTrue(types.isFinishing());
        deliver(create, toTypes, types);
        waitFor("the type", () -> text(create, R.id.task_info_new_type).equals("设计审查"));
        assertEquals("设计审查", tasks.taskInfo(task).getAsJsonObject("taskInfo").get("originFlowName").getAsString());
        // Choosing the flow rebuilds the task's progress from it, giving five entries.
        assertEquals(5, tasks.progress(task).getAsJsonArray("progressList").size());

        click(create, R.id.layout_task_visibility);
        ShadowActivity.IntentForResult toVisibility = shadowOf(create).getNextStartedActivityForResult();
        TaskPremissionListActivity visibility = open(TaskPremissionListActivity.class, parceled(toVisibility.intent));
        ((RadioButton) visibility.findViewById(R.id.rb_public)).performClick();
        waitFor("the public tip", () -> text(visibility, R.id.tv_tip).equals("公开任务对工作空间内所有成员可见"));
        click(visibility, R.id.common_titlebarleft_btn);
        // Leaving with the back button still returns the chosen visibility to the form.
        deliver(create, toVisibility, visibility);
        assertEquals("公开", text(create, R.id.task_info_new_visibility));
        // The server stores 公开 as visibility 2.
        assertEquals(2, tasks.taskInfo(task).getAsJsonObject("taskInfo").get("visibility").getAsInt());

        // a workflow is published only when each of its steps has an executor
        click(create, R.id.common_titlebarright_btn);
        dialogButton(R.id.commondialog_right_btn);
        // The server refuses, because the chosen flow's steps have no executors yet. The screen
        // then shows a toast and stays open.
        waitFor("the refusal", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        // Still status 1: the task was not published.
        assertEquals(1, tasks.taskInfo(task).getAsJsonObject("taskInfo").get("status").getAsInt());
    }

    @Test
    public void participantsAreAddedAndRemoved() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        TaskCreateActivity create = newTask(main);
        String task = onlyTask();
        // A new draft has no participants.
        assertEquals("未设置", text(create, R.id.task_info_copyuser));

        // none yet: the member picker opens at once
        click(create, R.id.layout_task_copyuser);
        // The picker was started by the form itself, so the result goes back to create.
        addPicked(create, "李娜");
        assertEquals("李娜", text(create, R.id.task_info_copyuser));
        assertEquals("等1人", text(create, R.id.tv_copyuser_num));

        click(create, R.id.layout_task_copyuser);
        // With a participant present, the same row opens the participant list instead.
        ShadowActivity.IntentForResult toUsers = shadowOf(create).getNextStartedActivityForResult();
        TaskCopyUserListActivity users = open(TaskCopyUserListActivity.class, parceled(toUsers.intent));
        ListView list = (ListView) users.findViewById(R.id.member_listview);
        assertEquals(Arrays.asList("李娜"), names(list, R.id.tv_mate_name));
        click(users, R.id.common_titlebarright_btn); // 添加
        addPicked(users, "陈静");
        waitFor("the new participant", () -> names(list, R.id.tv_mate_name).equals(Arrays.asList("李娜", "陈静")));

        // The row's swipe menu delete asks for confirmation before anything is sent.
        menuItem(list, 0).performClick(); // 删除
        assertEquals("确定删除抄送人 李娜 ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.commondialog_msg_txtv1)).getText().toString());
        dialogButton(R.id.commondialog_right_btn);
        waitFor("the participant to be removed", () -> names(list, R.id.tv_mate_name).equals(Arrays.asList("陈静")));
        String held = tasks.api("GET", "/coqui/v2016/ws1/task/" + task + "/users/all/list", null).toString();
        // The server's user list is checked by member id: m102 is gone and m105 is present. The
        // whole body is the failure message.
        assertTrue(held, !held.contains("m102") && held.contains("m105"));

        click(users, R.id.common_titlebarleft_btn);
        deliver(create, toUsers, users);
        // The participant list returns the remaining member to the form when it closes.
        assertEquals("陈静", text(create, R.id.task_info_copyuser));
    }

    @Test
    public void stepExecutorsAndCopyUsersAreManaged() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        TaskCreateActivity create = newTask(main);
        String task = onlyTask();

        // the step's row of the process list, under the form
        ListView process = (ListView) create.findViewById(R.id.taskinfo_show_progress);
        // Four rows once the process has loaded: the form as the list's first row, then 发起, 执行 and
        // 结束.
        waitFor("the process", () -> process.getAdapter().getCount() == 4); // the form, 发起, 执行, 结束
        // Scrolls so the 执行 row is laid out, since stepRow only searches on-screen children.
        process.setSelection(2); // scrolled down past the form to 执行
        waitFor("the step's users", () -> stepRow(process, "执行") != null
                && ((TextView) stepRow(process, "执行").findViewById(R.id.tv_users)).getText().toString().equals("演示用户"));
        stepRow(process, "执行").findViewById(R.id.layout_task_user).performClick();
        ShadowActivity.IntentForResult toStep = shadowOf(create).getNextStartedActivityForResult();
        TaskUserListActivity step = open(TaskUserListActivity.class, parceled(toStep.intent));
        assertEquals("执行", text(step, R.id.common_titlebarcenter_txtv));
        ListView executors = (ListView) step.findViewById(R.id.member_listview);
        assertEquals(Arrays.asList("演示用户"), names(executors, R.id.tv_mate_name));
        // a step keeps one executor at least
        menuItem(executors, 0).performClick();
        // Refused on the spot, with no confirmation dialog.
        assertEquals("您不可以删除最后一个执行人", ShadowToast.getTextOfLatestToast());

        click(step, R.id.common_titlebarright_btn); // 添加 executors
        addPicked(step, "张伟");
        waitFor("the new executor", () -> names(executors, R.id.tv_mate_name).equals(Arrays.asList("演示用户", "张伟")));
        // With a second executor present, removing row 0 goes through the confirmation dialog.
        menuItem(executors, 0).performClick();
        dialogButton(R.id.commondialog_right_btn);
        waitFor("demo removed", () -> names(executors, R.id.tv_mate_name).equals(Arrays.asList("张伟")));

        // Switches the list to the step's copy users, so the next 添加 adds to them.
        click(step, R.id.tv_copyuser);
        click(step, R.id.common_titlebarright_btn); // 添加 copy users
        addPicked(step, "王强");
        // The executors and the copy users are read back separately, both for step 1 of the task.
        assertEquals(Arrays.asList("张伟"), tasks.stepUserNames(task, 1, 1));
        assertEquals(Arrays.asList("王强"), tasks.stepUserNames(task, 1, 2));

        click(step, R.id.common_titlebarleft_btn);
        // Leaving sets RESULT_OK, which makes the form reload the step's users.
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        deliver(create, toStep, step);
        waitFor("the step's new users", () -> stepRow(process, "执行") != null
                && ((TextView) stepRow(process, "执行").findViewById(R.id.tv_users)).getText().toString().equals("张伟，王强(抄送)"));
    }

    /** Picks the member in the picker the screen started (for result) and hands the result back. */
    private static void addPicked(Activity from, String name) {
        // The picker is the latest screen that from started for a result. Calling this twice
        // without a new start fails.
        ShadowActivity.IntentForResult toPicker = shadowOf(from).getNextStartedActivityForResult();
        MemberSelectActivity picker = open(MemberSelectActivity.class, parceled(toPicker.intent));
        pick(picker, name);
        waitFor("the picker to close", picker::isFinishing);
        deliver(from, toPicker, picker);
    }

    private static void pick(MemberSelectActivity picker, String name) {
        ListView list = ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
        // Waits until the member list holds more than two entries, so the search runs on loaded
        // data.
        waitFor("the members", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        EditText query = (EditText) picker.findViewById(R.id.query);
        query.setText(name);
        // An Enter key release runs the search on the typed name.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("the member " + name, () -> memberRow(list, name) != null);
        memberRow(list, name).performClick();
        // layout_right confirms the choice, and the picker then finishes with its result.
        click(picker, R.id.layout_right);
    }

    private static View memberRow(ListView list, String name) {
        // Searches only the laid-out rows and returns null for a name not on screen, so callers
        // poll it through waitFor.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row of the process list showing this step. */
    private static View stepRow(ListView list, String step) {
        // The same on-screen-only search, matched on the step name in tv_state_name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_state_name);
            if (t != null && step.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The swipe menu's first item (删除) of the row at the position. */
    static View menuItem(ListView list, int position) {
        // Turns the adapter position into a child index by subtracting the first visible position.
        // For example, position 0 with first visible 0 gives child 0, so the row must be on
        // screen.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Child 1 of the row holds the swipe menu, and its child 0 is the first menu item.
        return ((ViewGroup) row.getChildAt(1)).getChildAt(0);
    }

    static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        // Collects the text of the given id from each laid-out row, top to bottom. Rows without a
        // TextView of that id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView) {
                names.add(((TextView) v).getText().toString());
            }
        }
        return names;
    }
}
