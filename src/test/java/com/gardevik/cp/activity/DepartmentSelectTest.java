/*
 * Robolectric tests of the department pickers opened from MemberSelectActivity's group entry,
 * where each department level is a new screen. The first browses DepartmentListActivity: three top
 * departments, then 工程部's sub-departments and member. It picks the member and passes each level's
 * result up by hand to the member picker, which returns that one user. The second creates a task
 * on the server and opens DepartmentSelectListActivity for copy users. It ticks two top
 * departments, drills into 工程部 to pick its member, confirms, and checks the task's users on the
 * server. ActivityController's static department lists are cleared around every test.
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
import android.widget.ListView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.DepartmentListActivity;
import com.gardevik.cp.activity.member.DepartmentSelectListActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;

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

/** The department tree pickers, one level per screen, opened from the member picker. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentSelectTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
        // These static lists outlive a test, so they are emptied both before and after, and
        // nothing one test adds carries into another.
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
    public void browsesDepartmentsToPickMemberAndHandsItBack() {
        launchAndLogInDemo();
        // as FormUserListActivity opens the member picker (no department picks)
        MemberSelectActivity picker = open(MemberSelectActivity.class, intent(MemberSelectActivity.class).setFlags(15));
        click(picker, R.id.layout_group);
        Intent rootIntent = waitForStart(picker, DepartmentListActivity.class);
        DepartmentListActivity root = open(DepartmentListActivity.class, rootIntent);
        ListView groups = (ListView) root.findViewById(R.id.lv_group);
        // An exact, ordered comparison of the department names in the adapter.
        waitFor("the top departments", () -> departments(groups).equals(Arrays.asList("工程部", "设计部", "综合办公室")));

        // Position 0 is 工程部. Clicking the row opens a new level for it rather than selecting it.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Intent childIntent = waitForStart(root, DepartmentListActivity.class);
        DepartmentListActivity child = open(DepartmentListActivity.class, childIntent);
        ListView members = (ListView) child.findViewById(R.id.lv_member);
        // Both lists on the new level must be loaded before a member is picked.
        waitFor("the department's sub-departments and member", () -> users(members).equals(Arrays.asList("张伟"))
                && departments((ListView) child.findViewById(R.id.lv_group)).equals(Arrays.asList("土建组", "机电组")));
        members.getChildAt(1).performClick();
        // The title bar's right button confirms this level with the picked member.
        click(child, R.id.common_titlebarright_btn);

        // Results travel up one level at a time. The child returns OK, the root receives it and
        // finishes, then the picker receives the root's result and finishes with OK.
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(root).receiveResult(childIntent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        assertTrue(root.isFinishing());
        shadowOf(picker).receiveResult(rootIntent, Activity.RESULT_OK, shadowOf(root).getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result carries the users as a serializable extra, cast to a list of User.
        List<User> users = (List<User>) shadowOf(picker).getResultIntent().getSerializableExtra("users");
        assertEquals("m101", users.get(0).getUserId());
        // Only the picked member comes back, with user id m101.
        assertEquals(1, users.size());
    }

    /** Two departments picked on the top level and a member one level down: all their members are added. */
    @Test
    public void departmentsAndMemberAcrossLevelsAreAllAddedAsTaskCopyUsers() throws Exception {
        launchAndLogInDemo();
        // Creates a task over HTTP and keeps its id for the picker's extras and the final check.
        String task = field(request("POST", "/coqui/v2016/ws1/task",
                "{\"originFlowId\":\"normalTask\",\"description\":\"机电安装\",\"visibility\":1}"), "id");
        // as TaskCreateActivity opens the member picker for copy users
        MemberSelectActivity picker = open(MemberSelectActivity.class, intent(MemberSelectActivity.class)
                .setFlags(10).putExtra("isSelectDep", true).putExtra("taskId", task).putExtra("mCurrentPhaseId", task + "-s1"));
        click(picker, R.id.layout_group);
        DepartmentSelectListActivity root = open(DepartmentSelectListActivity.class, waitForStart(picker, DepartmentSelectListActivity.class));
        ListView groups = (ListView) root.findViewById(R.id.lv_group);
        // Counts child views, so this waits until three department rows are laid out.
        waitFor("the top departments", () -> groups.getChildCount() == 3);
        // Ticking a row's checkbox selects the department on this level without opening it.
        groups.getChildAt(1).findViewById(R.id.checkbox).performClick(); // 设计部
        groups.getChildAt(2).findViewById(R.id.checkbox).performClick(); // 综合办公室
        groups.performItemClick(groups.getChildAt(0), 0, 0); // 工程部

        DepartmentSelectListActivity child = open(DepartmentSelectListActivity.class, waitForStart(root, DepartmentSelectListActivity.class));
        ListView members = (ListView) child.findViewById(R.id.lv_member);
        waitFor("the department's member", () -> users(members).equals(Arrays.asList("张伟")));
        members.getChildAt(1).performClick();
        // The confirm label counts every pick across levels: two departments plus one member gives
        // 3.
        assertEquals("确定(3)", text(child, R.id.right_text));
        click(child, R.id.layout_right);
        // Confirming closes the level with RESULT_OK after the picks are sent to the server.
        waitFor("the level to close", child::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        String held = request("GET", "/coqui/v2016/ws1/task/" + task + "/users/all/list", null);
        // All four ids must be among the task's users, covering the members of the picked
        // departments and the picked member.
        for (String id : new String[]{"m101", "m104", "u1", "m105"}) {
            assertTrue(held, held.contains("\"userId\":\"" + id + "\""));
        }
    }

    private static Intent intent(Class<?> screen) {
        // An explicit component in the package that holds R, standing in for the intent the
        // opening screen builds.
        return new Intent().setClassName(R.class.getPackage().getName(), screen.getName());
    }

    /**
     * Returns an empty list while there is no adapter, so a waitFor condition stays false until
     * data loads. It walks adapter items rather than child views, so rows off screen count too,
     * and only DepartmentBean items are named.
     */
    private static List<String> departments(ListView list) {
        List<String> names = new ArrayList<>();
        if (list.getAdapter() == null) {
            return names;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DepartmentBean) {
                names.add(((DepartmentBean) item).getName());
            }
        }
        return names;
    }

    /**
     * Names only User items in the adapter, in adapter order, using their display names.
     */
    private static List<String> users(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User) {
                names.add(((User) item).getDisplayName());
            }
        }
        return names;
    }

    /**
     * Sends a JSON body when one is given, with the signed-in user's token. The test fails unless
     * the status is 200, and the reply is decoded as UTF-8.
     */
    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * First "name":"value" string pair in the JSON. Empty or quoted values do not match, and a
     * miss fails with the JSON text as the message.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
