/*
 * Drives the problem screens end to end under Robolectric against a stub server that is started
 * fresh for each test. Each test seeds blueprints, problems and comments over HTTP, opens a
 * screen, taps its views, and then waits until both the UI and the server's stored JSON reflect
 * the action. reset clears static state before and after every test: ActivityManagerUtil's screen
 * registry, ProblemDetailsActivity.problemId and Bimp's picture state. The LocalActivityManager
 * shadow makes each details page a real child activity, and onPage finds that page's views through
 * the ViewPager. The helpers at the end seed problems, read server JSON, locate rows and tap
 * choices in dialogs.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.BlueprintTest.blueprint;
import static com.gardevik.cp.activity.BlueprintTest.field;
import static com.gardevik.cp.activity.BlueprintTest.request;
import static com.gardevik.cp.activity.BlueprintTest.row;
import static com.gardevik.cp.activity.BlueprintTest.rows;
import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.ExecutorChoiceAcitivity;
import com.gardevik.cp.view.ProblemBasicActivity;
import com.gardevik.cp.view.ProblemCreateActivity;
import com.gardevik.cp.view.ProblemDetailsActivity;
import com.gardevik.cp.view.ProblemListActivity;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cpserver.StubServer;
import cpserver.Subscriptions;

/**
 * Problem lists, a problem's details, choosing its executor, creating one.
 * The details screen shows its three pages as child activities of a LocalActivityManager, which
 * Robolectric's ActivityThread cannot launch on SDK 35 (see ShadowLocalActivityManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProblemTest.ShadowLocalActivityManager.class)
public class ProblemTest {

    /**
     * Launches a LocalActivityManager's child as the platform does (created, its parent the host
     * activity, its window's decor view shown by the host), in place of ActivityThread.startActivityNow.
     */
    @Implements(LocalActivityManager.class)
    public static class ShadowLocalActivityManager {
        /**
         * The LocalActivityManager being shadowed, injected by Robolectric; its private mParent
         * field is read to find the host activity.
         */
        @RealObject
        private LocalActivityManager real;

        /**
         * Stands in for the platform method that launches a child through ActivityThread. The
         * child only runs create(), never start or resume, and its Window is handed back as the
         * manager's result.
         */
        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity host = ReflectionHelpers.getField(real, "mParent");
            // The intent must name its component explicitly; an intent resolved only by action
            // would have a null component and fail here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity child = Robolectric.buildActivity(cls, intent).create().get();
            // Makes the child report the details screen as its parent, as a real embedded child
            // does. Activities that the basic page starts are therefore recorded on the details
            // activity, where the camera and executor tests look for them.
            ReflectionHelpers.setField(child, "mParent", host);
            return child.getWindow();
        }
    }

    /**
     * A new stub server per test; its request log lets tests count the requests a screen sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Every request path in these tests targets ws1, which is marked paid before any screen
        // asks the server about it.
        Subscriptions.markPaid(server, "ws1");
        // Clearing here as well as in tearDown also covers static state left by other test classes
        // run in the same JVM.
        reset();
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        reset();
    }

    /**
     * These statics outlive any one activity. If left set, a later test could get a stale screen
     * from ActivityManagerUtil.getObject or start with pictures already chosen in Bimp.
     */
    private static void reset() {
        for (String key : new String[]{"MainTabActivity", "MuPDFActivity", "ProblemBasicActivity", "ProblemDetailsActivity"}) {
            ActivityManagerUtil.remove(key);
        }
        ProblemDetailsActivity.problemId = null;
        Bimp.selectedPaths.clear();
        Bimp.bmp.clear();
        Bimp.max = 0;
    }

    @Test
    public void blueprintProblemsAllProblemsAndDelete() throws Exception {
        // Two blueprints with one problem each cover the per-blueprint count, both list screens,
        // and deletion down to an empty list.
        MainTabActivity main = SpineTestSupport.launchAndLogInDemo();
        String wall = blueprint(server, "一层平面", "");
        String roof = blueprint(server, "屋面", "");
        problem(wall, "墙面开裂");
        problem(roof, "屋面渗水");
        ListView blueprints = BlueprintTest.openBlueprintTab(main, 2);
        // Only 墙面开裂 was posted to 一层平面, so that row's count reads 1.
        assertEquals("1", ((TextView) row(blueprints, "一层平面").findViewById(R.id.blueprint_item_problemnum)).getText().toString());

        // the 问题 button of a row: that blueprint's problems
        row(blueprints, "一层平面").findViewById(R.id.blueprint_item_probletxtv).performClick();
        // open builds the list from the very intent the row's button started, so it receives that
        // button's extras.
        ProblemListActivity list = open(ProblemListActivity.class, waitForStart(main, ProblemListActivity.class));
        assertEquals("一层平面", text(list, R.id.common_titlebarcenter_txtv));
        ListView rowsOf = listOf(list, R.id.problemlist_PullDownView);
        // The list fills only after its server request answers, so the row count is polled rather
        // than asserted at once.
        waitFor("the blueprint's problems", () -> rows(rowsOf) == 1);
        assertEquals("墙面开裂", firstText(rowsOf, R.id.problem_item_desc));

        // the title's 问题 button: all problems of the workspace
        click(main, R.id.common_titlebarroot_btn);
        ProblemListActivity all = open(ProblemListActivity.class, waitForStart(main, ProblemListActivity.class));
        assertEquals("全部问题", text(all, R.id.common_titlebarcenter_txtv));
        ListView allRows = listOf(all, R.id.problemlist_PullDownView);
        waitFor("all problems", () -> rows(allRows) == 2);

        // 删除 takes the first (newest) problem off the server, and the list reloads
        click(all, R.id.common_titlebarright_btn);
        // 屋面渗水 was posted second and sits first in the list, so it is the one deleted; 墙面开裂 is
        // left as the single row.
        waitFor("the list without it", () -> rows(allRows) == 1);
        assertEquals("墙面开裂", firstText(allRows, R.id.problem_item_desc));
        assertFalse(get("/field/ws1/problem?pageSize=10&sceneId=").contains("屋面渗水"));

        // 删除 again empties the list, and 删除 on the empty list does nothing
        click(all, R.id.common_titlebarright_btn);
        // An empty result is detected by the empty-state layout becoming visible, not by counting
        // zero rows.
        waitFor("the empty list", () -> all.findViewById(R.id.problemlist_empty_layout).getVisibility() == View.VISIBLE);
        click(all, R.id.common_titlebarright_btn);
        assertFalse(all.isFinishing());
        // The third tap on the empty list sent nothing: exactly two DELETE requests reached the
        // server, one per problem.
        assertEquals(2, server.log().stream().filter(l -> l.startsWith("DELETE /field/ws1/problem")).count());
    }

    @Test
    public void problemDetailsEditImagesFeedAndComments() throws Exception {
        SpineTestSupport.launchAndLogInDemo();
        String scene = blueprint(server, "一层平面", "");
        String id = problem(scene, "墙面开裂");
        // A comment posted before the screen opens gives both the feed and the comment page one
        // entry to start from.
        request(server, "POST", "/workspace/ws1/task/" + id + "/comment", "{\"content\":\"已通知施工队\"}".getBytes(StandardCharsets.UTF_8));
        ProblemDetailsActivity details = openDetails(scene);
        // The basic page is a child activity, so it is not returned by open. It is fetched by key
        // from ActivityManagerUtil instead.
        ProblemBasicActivity basic = (ProblemBasicActivity) ActivityManagerUtil.getObject("ProblemBasicActivity");
        waitFor("the problem", () -> "墙面开裂".equals(text(basic, R.id.problem_basic_desc_text)));
        // problem() posts priority 3 and status 0, which the page shows as 一般 and 待处理.
        assertEquals("一般", text(basic, R.id.problem_basic_level_text));
        assertEquals("一层平面", text(basic, R.id.problem_basic_place_text));
        assertEquals("待处理", text(basic, R.id.problem_basic_state_text));

        // the activity feed (its page next to this one)
        waitFor("the feed page", () -> onPage(details, R.id.problemdynamic_PullDownView) != null);
        ListView feedRows = ((PullDownView) onPage(details, R.id.problemdynamic_PullDownView)).getListView();
        // Two feed entries, and the comment posted above heads the list.
        waitFor("the feed", () -> rows(feedRows) == 2);
        assertEquals("演示用户 发表了评论：已通知施工队", firstText(feedRows, R.id.problemdynamic_item_summary));

        // edit: 等级 -> 紧急
        click(basic, R.id.problem_basic_level_lay);
        pick(ShadowDialog.getLatestDialog(), "紧急");
        waitFor("the new level", () -> "紧急".equals(text(basic, R.id.problem_basic_level_text)));
        // Choosing 紧急 stores priority 1, replacing the 3 the problem was created with.
        assertTrue(get("/field/ws1/problem/" + id).contains("\"priority\":1"));

        // a picture from the camera, which the details screen starts for its basic page
        Robolectric.setupContentProvider(AttachListTest.MediaScanner.class, MediaStore.AUTHORITY);
        click(basic, R.id.problembasic_photo_layout);
        // The photo tap shows a popup window rather than a dialog, so it is read from the
        // application's shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        // The capture intent is found on the details activity because the basic page's parent is
        // that host (see the shadow).
        Intent camera = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = AttachListTest.MediaScanner.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A real 40×30 JPEG is written to the path the camera would have filled, so the upload has
        // content to send.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent. The upload still happens, so the picture is read from
        // the file named in the request.
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload is confirmed once the server's stored problem names the photo's file.
        waitFor("the upload", () -> get("/field/ws1/problem/" + id).contains(photo.getName()));
        assertEquals(View.VISIBLE, basic.findViewById(R.id.problembasic_gridview).getVisibility());

        // comments (the 评论 tab): an empty one is not sent, a written one is listed first
        click(details, R.id.problem_detail_tabbar_comment);
        // The comment page's views exist only once the pager holds that page, so the lookup is
        // polled.
        waitFor("the comment page", () -> onPage(details, R.id.problemcomment_PullDownView) != null);
        ListView commentRows = ((PullDownView) onPage(details, R.id.problemcomment_PullDownView)).getListView();
        waitFor("the comments", () -> rows(commentRows) == 1);
        // Submitting with an empty field; idle lets any resulting work run, and the later count of
        // 2 shows nothing was added.
        onPage(details, R.id.problemcomment_submit_btn).performClick();
        SpineTestSupport.idle();
        EditText content = (EditText) onPage(details, R.id.problemcomment_content_edit);
        content.setText("明天复查");
        onPage(details, R.id.problemcomment_submit_btn).performClick();
        waitFor("the new comment", () -> rows(commentRows) == 2);
        assertEquals("明天复查", firstText(commentRows, R.id.problemcomment_talk_content));
        // The input is cleared after a successful send.
        assertEquals("", content.getText().toString());
        String held = get("/workspace/ws1/task/" + id + "/comment?pageCount=10&page=1");
        // The server lists the new comment before the older one; the response body is the failure
        // message, so a mismatch shows what came back.
        assertTrue(held, held.indexOf("明天复查") < held.indexOf("已通知施工队"));
    }

    @Test
    public void choosesExecutorFromMembers() throws Exception {
        SpineTestSupport.launchAndLogInDemo();
        String scene = blueprint(server, "一层平面", "");
        String id = problem(scene, "墙面开裂");
        ProblemDetailsActivity details = openDetails(scene);
        ProblemBasicActivity basic = (ProblemBasicActivity) ActivityManagerUtil.getObject("ProblemBasicActivity");
        waitFor("the problem", () -> "墙面开裂".equals(text(basic, R.id.problem_basic_desc_text)));
        // With no executor assigned, the page shows 无.
        assertEquals("无", text(basic, R.id.problem_basic_executor_text));
        // the workspace's members answered: the executor choice is handed them
        waitFor("the workspace's members", () -> org.robolectric.util.ReflectionHelpers.getField(basic, "mUsers") != null);

        click(basic, R.id.problem_basic_executor_lay);
        ExecutorChoiceAcitivity choice = open(ExecutorChoiceAcitivity.class, waitForStart(details, ExecutorChoiceAcitivity.class));
        ListView members = listOf(choice, R.id.member_PullDownView);
        // Both the list's adapter and the screen's private mAdapter must be set, because the
        // confirm step reads the screen's own adapter.
        waitFor("the members", () -> members.getAdapter() != null && members.getAdapter().getCount() > 0
                && memberAdapterOf(choice) != null);
        // nothing chosen: 确定 does nothing
        click(choice, R.id.common_titlebarright_btn);
        assertFalse(choice.isFinishing());

        // the member's row, scrolled to and tapped
        int position = -1;
        // Adapter items that are not Maps are skipped; each Map carries its member as a User under
        // "user". If several rows match, the last one found wins.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object item = members.getAdapter().getItem(i);
            if (item instanceof Map && "张伟".equals(((User) ((Map<?, ?>) item).get("user")).getDisplayName())) {
                position = i;
            }
        }
        // Scrolling first makes the row a laid-out child. getChildAt indexes visible children, so
        // the adapter position is offset by the first visible one: position 7 with 5 first visible
        // is child 2.
        members.setSelection(position);
        SpineTestSupport.idle();
        View row = members.getChildAt(position - members.getFirstVisiblePosition());
        members.performItemClick(row, position, 0);
        click(choice, R.id.common_titlebarright_btn);
        // Once a member is chosen, confirming closes the screen, and its result updates the basic
        // page and the server.
        assertTrue(choice.isFinishing());
        waitFor("the executor", () -> "张伟".equals(text(basic, R.id.problem_basic_executor_text)));
        // The server stores the chosen executor with displayName 张伟.
        assertTrue(get("/field/ws1/problem/" + id).contains("\"displayName\":\"张伟\""));
    }

    @Test
    public void executorChoiceBeforeMembersAnswered() {
        // what the basic page sends when 执行人 is tapped before the members have come: no "executors"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExecutorChoiceAcitivity.class)
                .putExtra("resultCode", 10000047);
        // Built directly from the intent alone, with no members ever loaded; the screen still
        // opens, and confirming leaves it open.
        ExecutorChoiceAcitivity choice = open(ExecutorChoiceAcitivity.class, intent);
        // nothing chosen: 确定 does nothing
        click(choice, R.id.common_titlebarright_btn);
        assertFalse(choice.isFinishing());
    }

    @Test
    public void createsProblemFromBlueprintViewer() throws Exception {
        MainTabActivity main = SpineTestSupport.launchAndLogInDemo();
        String scene = blueprint(server, "一层平面", "");
        // the viewer as the blueprint list opens it; a tap on the page marks a problem there
        BluePrintBean bean = new BluePrintBean();
        // The bean carries only an id and a name, which is enough for the viewer to list and place
        // problems.
        bean.setId(scene);
        bean.setName("一层平面");
        Intent open = new Intent(main, MuPDFActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("bluePrint", bean)
                .putExtra("downloadUrl", String.format(Constants.api_blueprint_download, "ws1", scene, Constants.currentToken));
        MuPDFActivity viewer = open(MuPDFActivity.class, open);
        // The page view is found by the hint text it shows; find walks the viewer's whole decor
        // view tree.
        View page = find(viewer.getWindow().getDecorView(), "轻点页面，在该处标记问题");
        page.performClick();
        // start is kept so the create screen's result can later be delivered to the viewer for
        // this same request.
        Intent start = waitForStart(viewer, ProblemCreateActivity.class);
        ProblemCreateActivity create = open(ProblemCreateActivity.class, start);
        assertEquals("一层平面", text(create, R.id.problem_create_place_text));

        // no description yet: told so, nothing sent
        click(create, R.id.common_titlebarright_btn);
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals("任务描述不能为空", ((TextView) told.findViewById(R.id.dialog_msg_txtv)).getText().toString());
        told.dismiss();
        // The empty description is refused before any request: no POST to the problem endpoint
        // appears in the log.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("POST /field/ws1/problem")));

        SpineTestSupport.type(create, R.id.problem_create_desc_text, "楼梯扶手松动");
        click(create, R.id.problem_create_level_lay);
        pick(ShadowDialog.getLatestDialog(), "重要");
        click(create, R.id.common_titlebarright_btn);
        // The screen closes only after the server accepts the problem, so closing is polled.
        waitFor("the screen to close", create::isFinishing);
        assertEquals("问题创建成功", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The result intent returns the new problem's id under problemId.
        String id = result.getStringExtra("problemId");
        String held = get("/field/ws1/problem/" + id);
        // 重要 is stored as priority 2, alongside the typed description.
        assertTrue(held, held.contains("\"description\":\"楼梯扶手松动\"") && held.contains("\"priority\":2"));

        // the viewer lists the new problem at its point
        shadowOf(viewer).receiveResult(start, Activity.RESULT_OK, result);
        // The viewer's new entry ends with the description followed by the level in brackets.
        assertNotNull(find(viewer.getWindow().getDecorView(), "：楼梯扶手松动  [重要]"));
    }

    // ---------------------------------------------------------------- helpers

    /** A problem made on the server at page 0 of the blueprint; its id. */
    private String problem(String scene, String description) throws Exception {
        // The JSON is built by string joining, so scene and description must not contain quotes or
        // backslashes. The problem is created with priority 3, status 0, and a point at (100, 200)
        // on page 0.
        String json = "{\"sceneId\":\"" + scene + "\",\"meta\":{\"description\":\"" + description
                + "\",\"createTime\":\"2030-01-01\",\"endTime\":\"2030-01-31\",\"priority\":3,\"status\":0,\"privacy\":0,"
                + "\"coordinateAxis\":{\"page\":0,\"x\":100.0,\"y\":200.0}}}";
        // The id is read as the "id" field of the server's JSON reply.
        return field(request(server, "POST", "/field/ws1/problem", json.getBytes(StandardCharsets.UTF_8)), "id");
    }

    /**
     * Checked exceptions are wrapped as IllegalStateException so that get can be called inside
     * waitFor lambdas, as the upload and executor checks do.
     */
    private String get(String path) {
        try {
            return new String(request(server, "GET", path, null), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The blueprint's problem list, as its 问题 button opens it, then the problem's details. */
    private ProblemDetailsActivity openDetails(String scene) {
        // These are the same fileId and titleString extras the blueprint row's 问题 button passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProblemListActivity.class)
                .putExtra("fileId", scene).putExtra("titleString", "一层平面");
        ProblemListActivity list = open(ProblemListActivity.class, intent);
        ListView rows = listOf(list, R.id.problemlist_PullDownView);
        waitFor("the problems", () -> rows(rows) == 1);
        // idle lays out the rows so that child 0 exists before it is clicked; the only problem is
        // at position 0.
        SpineTestSupport.idle();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return open(ProblemDetailsActivity.class, waitForStart(list, ProblemDetailsActivity.class));
    }

    /** A view of one of the details screen's pages (each page is a child activity's own window). */
    private static View onPage(ProblemDetailsActivity details, int id) {
        // Each pager child is one page's decor view. The first page holding the id wins, and null
        // means no created page has it yet.
        ViewPager pager = (ViewPager) details.findViewById(R.id.problem_detail_viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View found = pager.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView listOf(Activity activity, int pullDownId) {
        // PullDownView wraps the real ListView, which is what holds the rows and adapter.
        return ((PullDownView) activity.findViewById(pullDownId)).getListView();
    }

    private static String firstText(ListView list, int id) {
        // idle lays out the rows first, so getChildAt(0) is the visible first row rather than
        // null.
        SpineTestSupport.idle();
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Taps the row of a choice dialog (state, level, privacy) that shows the text. */
    private static void pick(Dialog dialog, String text) {
        // Only rows already laid out are searched. An AssertionError names the missing choice, and
        // idle after the click lets the choice's handling run.
        ListView list = (ListView) dialog.findViewById(R.id.taskphase_listview);
        SpineTestSupport.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i).findViewById(R.id.taskphase_item_txtv);
            if (text.equals(item.getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                SpineTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** The view under root whose text ends with the given text. */
    private static View find(View root, String text) {
        // Depth-first in child order, and matching by suffix, so a label with a prefix before the
        // hint still matches; the first match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().endsWith(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The member list's adapter the screen keeps (set once the members have loaded). */
    private static Object memberAdapterOf(ExecutorChoiceAcitivity choice) {
        // mAdapter is private, so it is read by reflection; it is null until the members have
        // loaded.
        try {
            java.lang.reflect.Field f = ExecutorChoiceAcitivity.class.getDeclaredField("mAdapter");
            f.setAccessible(true);
            return f.get(choice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
