/*
 * Robolectric tests of the message centre. It is opened from the title bar's right button on
 * MainTabActivity, lists six categories in MsgListTypeActivity, shows one category's messages in
 * MsgListCommonActivity, and opens a details activity for each kind of message. Each test first
 * seeds messages through server APIs, using TaskTestSupport, PreviewTest's upload and the form
 * endpoints. It then drives the screens and checks both the UI and, through states, the demo
 * user's inbox on the server. The row helpers build views straight from the adapter at
 * header-offset positions, so rows can be read and clicked whether or not they are laid out. setUp
 * logs in before each test, and tearDown waits for the app's outstanding requests before it stops
 * the server.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.message.MsgDetailsApplicationActivity;
import com.gardevik.cp.activity.message.MsgDetailsMarkupActivity;
import com.gardevik.cp.activity.message.MsgDetailsSystemActivity;
import com.gardevik.cp.activity.message.MsgDetailsTaskActivity;
import com.gardevik.cp.activity.message.MsgDetailsWorkspaceActivity;
import com.gardevik.cp.activity.message.MsgListCommonActivity;
import com.gardevik.cp.activity.message.MsgListTypeActivity;
import com.gardevik.cp.activity.task.TaskDetailActivity;
import com.gardevik.cp.bean.MessageTypeBean;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cpserver.Mailboxes;
import cpserver.StubServer;

/** The message centre, from the Dynamic tab's message button. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    /**
     * Started in setUp after the task screens are reset, and stopped in tearDown.
     */
    private StubServer server;
    /**
     * Set by the login in setUp; centre opens the message centre from it.
     */
    private MainTabActivity main;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
        // Called in both setUp and tearDown, so each test starts with the task screens reset.
        TaskTestSupport.resetTaskScreens();
        main = launchAndLogInDemo();
    }

    @After
    public void tearDown() throws Exception {
        // ends when no request of the app is on its way (the centre asks a category's newest message at each row it draws)
        SpineTestSupport.waitForRequests();
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        TaskTestSupport.resetTaskScreens();
    }

    private MsgListTypeActivity centre() {
        // The title bar's right button on the main screen starts the centre; the started intent is
        // opened by hand.
        click(main, R.id.common_titlebarright_btn);
        return open(MsgListTypeActivity.class, waitForStart(main, MsgListTypeActivity.class));
    }

    private static View row(ListView list, int i) {
        // Builds a fresh view from the adapter, with no view to reuse, at the position past the
        // headers. Each call therefore reflects the adapter's current data, even for rows scrolled
        // off screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static int rows(ListView list) {
        // Counts message or category rows only, leaving out header and footer views.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps item index of the row's swipe menu. */
    private static void menu(ListView list, int i, int index) {
        ((ViewGroup) ((ViewGroup) row(list, i)).getChildAt(1)).getChildAt(index).performClick();
    }

    private static String text(View v, int id) {
        // Takes a View rather than an activity, so it can read fields inside a single row.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The category's list, opened as the centre opens it (a tap on its row). */
    private MsgListCommonActivity list(MsgListTypeActivity centre, String service) {
        ListView types = (ListView) centre.findViewById(R.id.listview);
        // All six categories must be present before a service's position can be looked up.
        waitFor("the categories", () -> rows(types) == 6);
        int i = position(types, service);
        // The click passes the header-offset position, as a real tap would, and an id of 0.
        types.performItemClick(row(types, i), types.getHeaderViewsCount() + i, 0);
        MsgListCommonActivity list = open(MsgListCommonActivity.class, waitForStart(centre, MsgListCommonActivity.class));
        ListView lv = (ListView) list.findViewById(R.id.listview);
        // Waits for at least one message so that callers can index rows at once.
        waitFor("the messages", () -> rows(lv) > 0);
        return list;
    }

    private static int position(ListView types, String service) {
        for (int i = 0; i < rows(types); i++) {
            // Categories are found by service id, so the tests do not depend on the order in which
            // the categories arrive.
            if (service.equals(((MessageTypeBean) types.getAdapter().getItem(types.getHeaderViewsCount() + i)).getService())) {
                return i;
            }
        }
        throw new AssertionError("no category " + service);
    }

    private List<Integer> states(String service) {
        List<Integer> list = new ArrayList<>();
        // Reads u1's inbox on the server directly and keeps the state of each message of this
        // service, in inbox order; a message marked read in the app is expected to show state 2.
        for (JsonObject m : Mailboxes.inbox(server, "u1")) {
            if (service.equals(m.getAsJsonObject("detail").get("serviceId").getAsString())) {
                list.add(m.get("state").getAsInt());
            }
        }
        return list;
    }

    private <T extends Activity> T details(MsgListCommonActivity list, int i, Class<T> cls) {
        ListView lv = (ListView) list.findViewById(R.id.listview);
        lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, 0);
        // The list starts the details activity for a result, so the intent is taken from the
        // for-result queue and its class is checked before it is opened.
        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    @Test
    public void categoriesShowUnreadCountsAndMarkACategoryRead() throws Exception {
        // One running task gives one unread coqui message.
        new TaskTestSupport(server).running("检查脚手架", "normalTask");
        MsgListTypeActivity centre = centre();
        ListView types = (ListView) centre.findViewById(R.id.listview);
        waitFor("the categories", () -> rows(types) == 6);
        int task = position(types, "coqui");
        int ws = position(types, "workspace");
        assertEquals("1", text(row(types, task), R.id.tv_count));
        // The workspace category starts with two unread messages, the application and the
        // invitation used in workspaceApplicationIsApproved.
        assertEquals("2", text(row(types, ws), R.id.tv_count));

        menu(types, ws, 0); // 标为已读
        waitFor("the badge gone", () -> row(types, ws).findViewById(R.id.tv_count).getVisibility() == View.GONE);
        // Marking the category read changes every workspace message on the server, while the coqui
        // message keeps its state.
        for (int state : states("workspace")) {
            assertEquals(2, state);
        }
        assertEquals("[1]", states("coqui").toString());
    }

    @Test
    public void listMarksReadOneBatchAllAndDeletes() throws Exception {
        TaskTestSupport tasks = new TaskTestSupport(server);
        for (String d : new String[]{"一号楼验收", "二号楼验收", "三号楼验收", "四号楼验收"}) {
            tasks.running(d, "normalTask");
        }
        MsgListCommonActivity list = list(centre(), "coqui");
        ListView lv = (ListView) list.findViewById(R.id.listview);
        waitFor("four messages", () -> rows(lv) == 4);
        // The title shows the number of unread messages in parentheses.
        assertEquals("任务通知(4)", ((TextView) list.findViewById(R.id.title_text)).getText().toString());

        menu(lv, 0, 0); // one read
        waitFor("one read", () -> "任务通知(3)".equals(SpineTestSupport.text(list, R.id.title_text)));

        // Deleting an unread message lowers both counts: 4 unread, minus 1 read, minus 1 deleted,
        // leaves 2 unread in 3 rows.
        menu(lv, 3, 1); // delete the oldest
        waitFor("one deleted", () -> rows(lv) == 3);
        assertEquals("任务通知(2)", SpineTestSupport.text(list, R.id.title_text));

        click(list, R.id.right_text); // 编辑
        ((TextView) row(lv, 1).findViewById(R.id.checkbox)).performClick();
        // With a row ticked, the bottom button acts on the ticked rows and reads 标为已读.
        assertEquals("标为已读", ((TextView) list.findViewById(R.id.tv_readed)).getText().toString());
        click(list, R.id.tv_readed); // the batch
        waitFor("two read", () -> "任务通知(1)".equals(SpineTestSupport.text(list, R.id.title_text)));

        click(list, R.id.right_text);
        // With nothing ticked, the same button reads 全部已读 and acts on the whole category.
        assertEquals("全部已读", ((TextView) list.findViewById(R.id.tv_readed)).getText().toString());
        click(list, R.id.tv_readed); // all
        // With nothing unread, the title drops the parentheses altogether.
        waitFor("all read", () -> "任务通知".equals(SpineTestSupport.text(list, R.id.title_text)));
        assertEquals("[2, 2, 2]", states("coqui").toString());

        // all selected, one unticked again: that one stays
        click(list, R.id.right_text); // 编辑
        click(list, R.id.right_text); // 全选
        // The content is read before unticking, so the remaining row can be matched to it after
        // the deletion.
        String kept = text(row(lv, 1), R.id.tv_content);
        ((TextView) row(lv, 1).findViewById(R.id.checkbox)).performClick();
        click(list, R.id.tv_del);
        // Waits on any drop in rows, then asserts exactly one, so a partial deletion fails rather
        // than passing.
        waitFor("two deleted", () -> rows(lv) < 3);
        assertEquals(1, rows(lv));
        assertEquals(kept, text(row(lv, 0), R.id.tv_content));
        assertEquals("[2]", states("coqui").toString());
    }

    @Test
    public void taskMessageOpensTheTask() throws Exception {
        // running returns the task id that the details screen must hand on.
        String task = new TaskTestSupport(server).running("检查脚手架", "normalTask");
        MsgListCommonActivity list = list(centre(), "coqui");
        MsgDetailsTaskActivity details = details(list, 0, MsgDetailsTaskActivity.class);
        assertEquals("检查脚手架", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
        // The details screen sets RESULT_OK once it has marked the message read; states confirms
        // this on the server.
        waitFor("read", () -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
        assertEquals("[2]", states("coqui").toString());
        click(details, R.id.tv_look_task);
        // The task button starts TaskDetailActivity, carrying the task id as the taskId extra.
        Intent open = waitForStart(details, TaskDetailActivity.class);
        assertEquals(task, open.getStringExtra("taskId"));
    }

    @Test
    public void markupMessageOpensTheMarkup() throws Exception {
        // demo is the only account that can log in: a comment of demo's that @-mentions demo ("@了我")
        TaskTestSupport api = new TaskTestSupport(server);
        // Takes the first markup the server lists for the uploaded file under state=0.
        String file = PreviewTest.upload(server, PreviewTest.login(server), "节点详图.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        String markup = api.api("GET", "/document/api/ws1/markups?fileId=" + file + "&state=0", null)
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject().get("markupId").getAsString();
        // Publishing a comment whose "at" list names u1 puts a markup message into demo's inbox.
        api.api("POST", "/document/api/ws1/markups/comment?action=publish",
                "{\"objectId\":\"" + markup + "\",\"content\":\"请核对标高 @演示用户\",\"at\":[{\"userId\":\"u1\"}]}");
        MsgDetailsMarkupActivity details = details(list(centre(), "markup"), 0, MsgDetailsMarkupActivity.class);
        // The creator field of the markup details shows the file name.
        assertEquals("节点详图.pdf", ((TextView) details.findViewById(R.id.tv_creater)).getText().toString());
        waitFor("read", () -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
        assertEquals("[2]", states("markup").toString());
        click(details, R.id.tv_look);
        Intent open = waitForStart(details, MarkupDetailsActivity.class);
        assertEquals(markup, open.getStringExtra("markupId"));
        assertEquals("ws1", open.getStringExtra("workspaceId"));
        assertEquals(file, open.getStringExtra("fileId"));
    }

    @Test
    public void applicationMessageOpensTheCase() throws Exception {
        // a case of the seed form submitted into its approval stage, whose approver is demo
        TaskTestSupport api = new TaskTestSupport(server);
        // The template's body is reused as the new case: its _id is removed, so the server assigns
        // the case a new one.
        JsonObject b = api.api("POST", "/form/api/template/search", "{\"_id\":\"tpl-check\",\"workspaceId\":\"ws1\"}")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        b.remove("_id");
        b.addProperty("templateId", "tpl-check");
        b.addProperty("name", "管线检查");
        b.addProperty("state", -2);
        String id = api.api("POST", "/form/api/instance", b.toString()).getAsJsonObject("data").get("_id").getAsString();
        api.api("POST", "/form/api/instance/workflow/execute", "{\"_id\":\"" + id + "\",\"operationCode\":1}");
        MsgDetailsApplicationActivity details = details(list(centre(), "application"), 0, MsgDetailsApplicationActivity.class);
        assertEquals("管线检查", ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        waitFor("read", () -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
        assertEquals("[2]", states("application").toString());
        click(details, R.id.tv_look);
        Intent open = waitForStart(details, CaseDetailActivity.class);
        assertEquals(id, open.getStringExtra("instanceId"));
        // isCreater is true because demo created the case.
        assertTrue(open.getBooleanExtra("isCreater", false));
    }

    @Test
    public void workspaceApplicationIsApproved() {
        MsgListCommonActivity list = list(centre(), "workspace");
        ListView lv = (ListView) list.findViewById(R.id.listview);
        // The order of the two workspace messages is not assumed; the application is the one whose
        // content starts with 周杰. For example, if row 0 starts with 周杰, apply is 0 and the
        // invitation at row 1 is marked read.
        int apply = text(row(lv, 0), R.id.tv_content).startsWith("周杰") ? 0 : 1;
        menu(lv, 1 - apply, 0); // the invitation read
        // Marking the invitation read leaves only the application unread.
        waitFor("one read", () -> "工作空间通知(1)".equals(SpineTestSupport.text(list, R.id.title_text)));
        MsgDetailsWorkspaceActivity details = details(list, apply, MsgDetailsWorkspaceActivity.class);
        // The application's details offer actions, with 拒绝 on the first button.
        assertEquals("拒绝", ((TextView) details.findViewById(R.id.tv_action_one)).getText().toString());
        waitFor("read", () -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
        click(details, R.id.tv_action_two); // 批准
        TextView state = (TextView) details.findViewById(R.id.tv_action_state);
        waitFor("approved", () -> state.getVisibility() == View.VISIBLE);
        assertEquals("已批准", state.getText().toString());
        // Approving sets RESULT_CODE_ACTION instead of RESULT_OK, and one of the workspace
        // messages on the server then holds state 18.
        assertEquals(MsgDetailsWorkspaceActivity.RESULT_CODE_ACTION, shadowOf(details).getResultCode());
        assertTrue(states("workspace").contains(18));
        // back on the list, which reloads with nothing unread; 编辑 keeps the title without a count
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        waitFor("reloaded", () -> "工作空间通知".equals(SpineTestSupport.text(list, R.id.title_text)));
        click(list, R.id.right_text);
        // Entering edit mode leaves the title unchanged when nothing is unread.
        assertEquals("工作空间通知", SpineTestSupport.text(list, R.id.title_text));
    }

    @Test
    public void systemMessageOpensItsLink() {
        MsgListCommonActivity list = list(centre(), "system");
        MsgDetailsSystemActivity details = details(list, 0, MsgDetailsSystemActivity.class);
        assertTrue(((TextView) details.findViewById(R.id.tv_desc)).getText().toString().contains("系统维护"));
        waitFor("read", () -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
        click(details, R.id.tv_look);
        Intent web = waitForStart(details, ModelBrowser.class);
        // The link is checked through the extras' text, so the test does not tie itself to the
        // name of the extra that carries it.
        assertTrue(web.getExtras().toString().contains("http://www.example/notice/maintenance"));
    }
}
