/*
 * Robolectric tests of the task tab's list against a stub server: paging of the to-do preset,
 * switching presets with the title spinner, and the filter screen with its executor picker. Tasks
 * are seeded through TaskTestSupport before the demo user logs in, so the list's first load
 * already sees them. The main, filter and picker screens are stepped through by hand: the intent
 * started for a result is taken, parceled, and opened as the next activity, and the activity's
 * result is delivered back. Options and rows are found by their text, by walking the view tree or
 * the visible list children.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.TaskTestSupport.descriptions;
import static com.gardevik.cp.activity.TaskTestSupport.deliver;
import static com.gardevik.cp.activity.TaskTestSupport.parceled;
import static com.gardevik.cp.activity.TaskTestSupport.tab;
import static com.gardevik.cp.activity.TaskTestSupport.taskList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardevik.cp.activity.task.SelectExecutorActivity;
import com.gardevik.cp.activity.task.TaskFilterActivity;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** The task tab: the preset lists in pages, and the filter with its executor picker. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    /**
     * The stub server this test seeds and the app talks to, started and stopped around each test.
     */
    private StubServer server;
    private TaskTestSupport tasks;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        TaskTestSupport.resetTaskScreens();
        // the Document tab (shown first) would lock the app on an unpaid workspace
        Subscriptions.markPaid(server, "ws1");
        tasks = new TaskTestSupport(server);
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        TaskTestSupport.resetTaskScreens();
    }

    @Test
    public void toDoListIsPagedAndPresetsSwitchTheList() throws Exception {
        // Eleven tasks, one more than a page of ten, so that a second page with one row is needed.
        for (int i = 1; i <= 11; i++) {
            tasks.running("浇筑第" + i + "段", "normalTask");
        }
        tasks.draft("草稿：放线复核", "normalTask");
        // Published without the demo user on its step, so it must appear only under 全部任务 and not
        // in the to-do list, which counts exactly 11 on both pages.
        String other = tasks.draft("张伟负责的验收", "normalTask");
        tasks.stepUsers(other, 1, 1, "m101");
        tasks.api("DELETE", "/coqui/v2016/ws1/task/" + other + "/phase/" + other + "-s1/user", "{\"userIds\":[\"u1\"],\"userType\":1}");
        tasks.act(other, "actPublish");

        MainTabActivity main = launchAndLogInDemo();
        tab(main, "任务");
        ListView list = taskList(main);
        // 待执行的: the tasks demo has still to do, newest first, ten a page
        waitFor("the first page", () -> descriptions(list).size() == 10);
        tasks.settle();
        // Newest first: the last one created, 第11段, heads the first page.
        assertEquals("浇筑第11段", descriptions(list).get(0));
        // The load-more footer lives in the list's parent layout, not among the list's rows.
        View more = ((View) list.getParent()).findViewById(R.id.widget_pulldown_footer_content);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor("the second page", () -> descriptions(list).size() == 11);
        assertEquals("浇筑第1段", descriptions(list).get(10));
        // After the single extra row there is nothing left, so the footer is hidden.
        waitFor("no more pages", () -> more.getVisibility() == View.GONE);

        // 全部任务 has the draft and the task demo does not execute as well
        Spinner presets = (Spinner) main.findViewById(R.id.common_titlebarcenter_spinner);
        // Spinner position 1 is the 全部任务 preset.
        presets.setSelection(1);
        // Again a first page of ten, headed by the last task created.
        waitFor("all tasks", () -> descriptions(list).size() == 10 && descriptions(list).get(0).equals("张伟负责的验收"));
        assertEquals("草稿：放线复核", descriptions(list).get(1));
        // rowText builds rows from the adapter, so positions below the visible part can be read as
        // well.
        assertEquals("未发布", rowText(list, 1, R.id.task_proceed_txt));
        assertEquals("张伟", rowText(list, 0, R.id.task_current_excutor));
    }

    @Test
    public void filterByTypeAndExecutorPickedFromADepartment() throws Exception {
        // Three tasks of two flow types and one normal type; only the review has the member added
        // at 452 on one of its steps.
        tasks.running("整理会议纪要", "normalTask");
        String review = tasks.draft("审查二层结构图", "flowDesignReview");
        tasks.stepUsers(review, 2, 1, "m101");
        tasks.stepUsers(review, 3, 1, "u1");
        tasks.act(review, "actPublish");
        tasks.running("检查钢筋绑扎", "flowQualityCheck");

        MainTabActivity main = launchAndLogInDemo();
        tab(main, "任务");
        ListView list = taskList(main);
        ((Spinner) main.findViewById(R.id.common_titlebarcenter_spinner)).setSelection(1);
        waitFor("all tasks", () -> descriptions(list).size() == 3);
        tasks.settle();

        click(main, R.id.common_titlebarroot_btn);
        ShadowActivity.IntentForResult toFilter = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaskFilterActivity.class.getName(), toFilter.intent.getComponent().getClassName());
        // Parceling the intent carries its extras over the way a real start would.
        TaskFilterActivity filter = open(TaskFilterActivity.class, parceled(toFilter.intent));
        option(filter, "流程任务").performClick();
        // Choosing this option starts the executor picker for a result, caught just below.
        option(filter, "指定执行人或部门").performClick();

        ShadowActivity.IntentForResult toPicker = shadowOf(filter).getNextStartedActivityForResult();
        assertEquals(SelectExecutorActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        SelectExecutorActivity picker = open(SelectExecutorActivity.class, parceled(toPicker.intent));
        ListView groups = ((PullDownView) picker.findViewById(R.id.executor_PullDownView)).getListView();
        waitFor("the top departments", () -> names(groups).equals(Arrays.asList("工程部", "设计部", "综合办公室")));
        // Tapping a department's empty_txt area opens it; the title then shows its name.
        row(groups, "工程部").findViewById(R.id.empty_txt).performClick();
        // its departments and its members, in the order the two answers come
        waitFor("工程部's departments and members", () -> new HashSet<>(names(groups))
                .equals(new HashSet<>(Arrays.asList("土建组", "机电组", "张伟"))));
        assertEquals("工程部", text(picker, R.id.common_titlebarcenter_txtv));
        row(groups, "张伟").findViewById(R.id.tv_executor_name).performClick();
        // Tapping a member sets the picker's result code at once.
        assertEquals(4, shadowOf(picker).getResultCode());

        deliver(filter, toPicker, picker);
        // Only an existence check: option throws if the picked name does not show as an option.
        option(filter, "张伟");
        click(filter, R.id.task_filter_layout);
        assertEquals(3, shadowOf(filter).getResultCode());
        deliver(main, toFilter, filter);
        // Only the review task is both a flow task and has the picked member on a step.
        waitFor("the filtered list", () -> descriptions(list).equals(Arrays.asList("审查二层结构图")));

        // 张伟 picked again, then 所有执行人: every executor's tasks are listed again
        click(main, R.id.common_titlebarroot_btn);
        toFilter = shadowOf(main).getNextStartedActivityForResult();
        filter = open(TaskFilterActivity.class, parceled(toFilter.intent));
        option(filter, "指定执行人或部门").performClick();
        toPicker = shadowOf(filter).getNextStartedActivityForResult();
        picker = open(SelectExecutorActivity.class, parceled(toPicker.intent));
        ListView groups2 = ((PullDownView) picker.findViewById(R.id.executor_PullDownView)).getListView();
        waitFor("the top departments", () -> names(groups2).contains("工程部"));
        row(groups2, "工程部").findViewById(R.id.empty_txt).performClick();
        waitFor("工程部's members", () -> names(groups2).contains("张伟"));
        row(groups2, "张伟").findViewById(R.id.tv_executor_name).performClick();
        deliver(filter, toPicker, picker);
        option(filter, "所有执行人").performClick();
        click(filter, R.id.task_filter_layout);
        deliver(main, toFilter, filter);
        waitFor("every executor's tasks", () -> new HashSet<>(descriptions(list))
                .equals(new HashSet<>(Arrays.asList("整理会议纪要", "审查二层结构图", "检查钢筋绑扎"))));
    }

    private static String rowText(ListView list, int position, int id) {
        // Unwraps the HeaderViewListAdapter and calls getView with no recycled view, so the row is
        // built fresh even when it is not on screen.
        Object adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View row = ((ListAdapter) adapter).getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The option box of the filter screen with this text. */
    private static TextView option(TaskFilterActivity filter, String text) {
        // Searches the whole window, so it finds options in any section of the filter screen.
        TextView found = find(filter.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no option " + text);
        }
        return found;
    }

    private static TextView find(View v, String text) {
        // Depth-first search; the first view, in child order, that is a filter item text view with
        // exactly this text is returned, and null if there is none.
        if (v instanceof TextView && v.getId() == R.id.msg_filter_item_txt && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static List<String> names(ListView list) {
        // Reads only the rows laid out now, skipping any child that has no executor name view.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_executor_name);
            if (t != null) {
                names.add(t.getText().toString());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        // Matches on the executor name among visible rows only; a row scrolled out of view is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_executor_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
