/*
 * Robolectric tests that drive MemberSelectActivity as its callers open it, with each mode passed
 * as the intent's flags, against a StubServer started fresh for every test. Each test logs in the
 * demo account, creates a task through the server's HTTP API with request and field, and opens the
 * picker. It then selects members and confirms through the title bar's right layout. The test
 * checks both the result intent and the task's user list fetched back from the server. names reads
 * every adapter item, but row searches only the rows laid out on screen, so a member must be
 * visible before it can be clicked.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.DepartmentSelectListActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;

/** The member picker (MemberSelectActivity) in the modes its callers open it with. */
@RunWith(RobolectricTestRunner.class)
public class MemberSelectTest {

    /**
     * Started in setUp and stopped in tearDown; request builds every URL from its address.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // The department lists are static, so they are cleared before and after each test;
        // otherwise departments ticked in one test's tree would still count in the next picker.
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityController.mDepList.clear();
        ActivityController.mDepSelectList.clear();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityController.mDepList.clear();
        ActivityController.mDepSelectList.clear();
    }

    @Test
    public void searchedMemberIsAddedAsTaskCopyUserThenOfferedAsRecentPick() throws Exception {
        // Logs in before createTask, because request sends Constants.currentToken as its bearer
        // token.
        launchAndLogInDemo();
        String task = createTask();

        // as TaskBasicInfoFragment opens it for the task's copy users
        MemberSelectActivity picker = open(MemberSelectActivity.class, picker(MemberSelectActivity.FLAG_COPYUSER_TASK)
                .putExtra("isSelectDep", true).putExtra("taskId", task).putExtra("mCurrentPhaseId", task + "-s1"));
        // Kept in a local because the wait lambdas below read it repeatedly while the list
        // refills.
        ListView list = list(picker);
        // Checks containment rather than an exact list, because only these three members are
        // needed for the search that follows.
        waitFor("the members", () -> names(list).containsAll(Arrays.asList("张伟", "李娜", "演示用户")));
        EditText query = (EditText) picker.findViewById(R.id.query);
        query.setText("李");
        // An Enter key-up is dispatched after the text is set, as a keyboard's search key would
        // send it.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("the search result", () -> names(list).equals(Arrays.asList("李娜")));
        // Ticks 李娜, so the confirm button's count changes from nothing picked to one.
        row(list, "李娜").performClick();
        assertEquals("确定(1)", text(picker, R.id.right_text));
        click(picker, R.id.layout_right);
        waitFor("the picker to close", picker::isFinishing);
        // In copy-user mode the result list holds TaskInfoUserDetailBean entries, whereas the
        // common mode below hands back User objects.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<TaskInfoUserDetailBean> added = (List<TaskInfoUserDetailBean>) shadowOf(picker).getResultIntent().getSerializableExtra("users");
        assertEquals("李娜", added.get(0).getUserName());
        assertEquals(1, added.size());
        // Matched as raw JSON text, so the server must write these keys in this order with no
        // spaces between them.
        assertTrue(taskUsers(task).contains("\"userId\":\"m102\",\"userName\":\"李娜\",\"type\":2"));

        // as MsgCreateActivity opens it for receivers: the recent pick comes first
        MemberSelectActivity receivers = open(MemberSelectActivity.class, picker(MemberSelectActivity.FLAG_COMMON_SELECT).putExtra("isSelectDep", true));
        ListView list2 = list(receivers);
        // Eight entries are the recent pick at the head plus the member list, so the wait ends
        // only once both parts have loaded.
        waitFor("the recent pick and the members", () -> names(list2).size() == 8);
        assertEquals("李娜", names(list2).get(0));
        // row returns the first matching child, which is the head row, so this checks that the
        // recent-pick row is labelled with STRING_RECENT.
        assertEquals(MemberSelectActivity.STRING_RECENT, ((TextView) row(list2, "李娜").findViewById(R.id.tv_index)).getText().toString());
        row(list2, "李娜").performClick();
        click(receivers, R.id.layout_right);
        assertEquals(Activity.RESULT_OK, shadowOf(receivers).getResultCode());
        // The same member picked in the first picker comes back here identified by id m102.
        List<User> users = (List<User>) shadowOf(receivers).getResultIntent().getSerializableExtra("users");
        assertEquals("m102", users.get(0).getUserId());
        assertEquals(1, users.size());
    }

    /** Departments picked in the tree and handed back (result 11) are expanded to all their members on OK. */
    @Test
    public void departmentsHandedBackAreAllAddedAsStepExecutors() throws Exception {
        launchAndLogInDemo();
        String task = createTask();
        // as TaskUserListActivity opens it for the step's executors
        MemberSelectActivity picker = open(MemberSelectActivity.class, picker(MemberSelectActivity.FLAG_EXEXUTE_STEP)
                .putExtra("isSelectDep", true).putExtra("taskId", task).putExtra("mCurrentPhaseId", task + "-s1"));
        // Waits for the member list so the picker has finished loading before the tree is opened.
        waitFor("the members", () -> names(list(picker)).contains("张伟"));
        click(picker, R.id.layout_group);
        // waitForStart only returns the intent the picker started; Robolectric does not launch it,
        // so the tree is opened by hand with that intent.
        Intent treeIntent = waitForStart(picker, DepartmentSelectListActivity.class);
        DepartmentSelectListActivity tree = open(DepartmentSelectListActivity.class, treeIntent);
        ListView groups = (ListView) tree.findViewById(R.id.lv_group);
        // Three laid-out rows hold the top departments; the rows at indexes 1 and 2 are ticked, as
        // the trailing comments name them.
        waitFor("the top departments", () -> groups.getChildCount() == 3);
        groups.getChildAt(1).findViewById(R.id.checkbox).performClick(); // 设计部
        groups.getChildAt(2).findViewById(R.id.checkbox).performClick(); // 综合办公室
        // The left layout closes the tree and hands back RESULT_CODE_DEP_SELECT rather than
        // RESULT_OK.
        click(tree, R.id.layout_left);
        assertEquals(DepartmentSelectListActivity.RESULT_CODE_DEP_SELECT, shadowOf(tree).getResultCode());

        // The tree's result is delivered to the picker by hand, using the intent the picker itself
        // started, so the picker can match it to its request.
        shadowOf(picker).receiveResult(treeIntent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
        // The count is 2 for the two departments, not for their members; they are expanded only
        // when OK is tapped.
        assertEquals("确定(2)", text(picker, R.id.right_text));
        click(picker, R.id.layout_right);
        waitFor("the picker to close", picker::isFinishing);
        String held = taskUsers(task);
        // u1 is the demo account's id in these tests; held is passed as the failure message so
        // that a miss prints the whole user list.
        for (String id : new String[]{"m104", "u1", "m105"}) {
            assertTrue(held, held.contains("\"userId\":\"" + id + "\""));
        }
    }

    private static Intent picker(int flag) {
        // The FLAG_ constants travel as the intent's flags, and the R class's package is used as
        // the app package for the component.
        return new Intent().setClassName(R.class.getPackage().getName(), MemberSelectActivity.class.getName()).setFlags(flag);
    }

    private static ListView list(MemberSelectActivity picker) {
        // The member adapter sits in the refreshable view that PullToRefreshListView wraps, not in
        // the wrapper itself.
        return ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
    }

    private String createTask() throws Exception {
        // Creates a task from the normalTask flow and returns its id; the tests derive the first
        // phase id by appending "-s1" to it.
        return field(request("POST", "/coqui/v2016/ws1/task",
                "{\"originFlowId\":\"normalTask\",\"description\":\"浇筑三层楼板\",\"visibility\":1}"), "id");
    }

    private String taskUsers(String task) throws Exception {
        // Returns the raw JSON of all the task's users, so callers match it as text.
        return request("GET", "/coqui/v2016/ws1/task/" + task + "/users/all/list", null);
    }

    /** The members the list holds, in its order (rows scrolled out of sight included). */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not User are skipped, so the counts and orders compare members only.
            if (item instanceof User) {
                names.add(((User) item).getDisplayName());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        // Only children currently laid out are searched; a member who is scrolled out of view
        // raises the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        // GET requests pass a null body, so only POST writes output and sets the JSON content
        // type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        // Matches only a string value, which is the first "name":"..." pair in the text; a numeric
        // value or a missing key fails the assertTrue, with the JSON as its message.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
