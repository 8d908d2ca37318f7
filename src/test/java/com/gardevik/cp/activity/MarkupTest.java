/*
 * Runs one long end-to-end scenario over a model file's markups against a StubServer, reusing
 * PreviewTest helpers for login, upload, the viewer and its pop-up menu. The test starts no
 * activity on its own: each time a screen starts another, it captures the intent with
 * waitForStart, opens it with open(), and hands results back by calling receiveResult on the
 * shadow of the screen that asked. The list screen is filtered through drop-downs held in the
 * static DialogUtil.mPopupWindow; the details screen then adds, attaches to, publishes and deletes
 * comments, closes the markup and deletes it. Rows are read by building them again through the
 * adapter, so positions count the header rows placed before the data.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.MarkupBrowserActivity;
import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.activity.document.MarkupListActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cpserver.StubServer;

/**
 * A model file's markups (seeded by the stub, as the web viewer draws them) listed and
 * filtered by version, state and creator; one opened, commented with an @-member and a cloud file
 * and published, a comment deleted, the markup closed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkupTest {

    /**
     * Stub server for this test; its log() and direct requests are used to check server-side
     * effects.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears a registry entry that an earlier test class may have left.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // ModelBrowser.mTencent is static, so it is cleared here to keep it from leaking into
        // later tests.
        ModelBrowser.mTencent = null;
    }

    @Test
    public void markupIsFoundByFiltersThenCommentedClosedAndDeleted() throws Exception {
        PreviewTest.upload(server, PreviewTest.login(server), "办公楼.rvt", "V1".getBytes(StandardCharsets.UTF_8));
        ModelBrowser viewer = PreviewTest.openFromDocumentTab(server, "办公楼.rvt"); // its second revision
        // Uses the token set by the earlier login, so the PDF lands in the same workspace and can
        // be picked later as a cloud file.
        PreviewTest.upload(server, Constants.currentToken, "节点详图.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        click(viewer, R.id.layout_right);
        // Entry 0 of the viewer's menu is the one that starts MarkupListActivity.
        PreviewTest.clickMenu(0);
        Intent listIntent = waitForStart(viewer, MarkupListActivity.class);
        MarkupListActivity list = open(MarkupListActivity.class, listIntent);
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        // Data rows start at adapter position 1, after the pull-to-refresh header; five open
        // markups across all versions.
        waitFor("the open markups", () -> texts(rows, 1, R.id.tv_content).size() == 5);
        assertEquals("进行中", text(list, R.id.tv_state));

        choose(list, R.id.lay_version, "V2");
        waitFor("V2's open markups", () -> texts(rows, 1, R.id.tv_content).equals(
                Arrays.asList("机房设备基础缺失", "外墙窗洞口尺寸与图纸不符", "消火栓位置需调整")));
        // Position 1 is the first data row; its row is built fresh through the adapter and its
        // view button clicked.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_scan).performClick(); // 查看
        String scan = waitForStart(list, MarkupBrowserActivity.class).getStringExtra("mUrl");
        // The viewer URL names revision 2, matching the V2 filter.
        assertTrue(scan, scan.endsWith("&rev=2"));
        choose(list, R.id.lay_state, "全部状态");
        // Widening the state filter to all states gives four V2 markups instead of three.
        waitFor("V2's markups", () -> texts(rows, 1, R.id.tv_content).size() == 4);
        choose(list, R.id.lay_creater, "演示用户");
        waitFor("V2's markups of 演示用户", () -> texts(rows, 1, R.id.tv_content).equals(
                Arrays.asList("地下室排水沟坡度不够", "消火栓位置需调整")));
        assertEquals("演示用户", text(list, R.id.tv_creater));

        // Position 2 is the second data row after the header, "消火栓位置需调整" in the filtered list, as
        // the header text below confirms.
        rows.performItemClick(null, 2, 2);
        Intent detailsIntent = waitForStart(list, MarkupDetailsActivity.class);
        MarkupDetailsActivity details = open(MarkupDetailsActivity.class, detailsIntent);
        ListView comments = ((PullToRefreshListView) details.findViewById(R.id.listview)).getRefreshableView();
        // Position 1 of the comment list is the markup's own header row; comments begin at
        // position 2.
        View header = comments.getAdapter().getView(1, null, comments);
        assertEquals("消火栓位置需调整", ((TextView) header.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("V2", ((TextView) header.findViewById(R.id.tv_version)).getText().toString());

        // sending nothing is refused before any request
        EditText input = (EditText) details.findViewById(R.id.et_comment);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请您输入评论内容！", ShadowToast.getTextOfLatestToast());

        // @ a member, as the member picker hands one back
        input.setText("请核对消火栓位置 ");
        click(details, R.id.iv_at);
        Intent pickerIntent = waitForStart(details, MemberSelectActivity.class);
        MemberSelectActivity picker = open(MemberSelectActivity.class, pickerIntent);
        ListView members = ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
        waitFor("the members", () -> indexOf(members, "李娜") >= 0);
        // indexOf returns an adapter position, so the header row is already counted.
        members.performItemClick(null, indexOf(members, "李娜"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass results between activities by itself, so the picker's result
        // is delivered by hand.
        shadowOf(details).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The picker appends "@李娜 " with a trailing space after the text already typed.
        assertEquals("请核对消火栓位置 @李娜 ", input.getText().toString());

        // a cloud file as attachment: the draft comment is made first, then the file picked is added to it
        click(details, R.id.layout_attach);
        // Both conditions are needed: the server must have accepted the draft, and the screen must
        // have stored the returned id that the attachment is added to.
        waitFor("the draft comment", () -> server.log().contains("POST /document/api/ws1/markups/comment -> 200")
                && draftCommentId(details) != null && !draftCommentId(details).isEmpty());
        // The tv_zero option of the dialog is the one that leads to SelectFileActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_zero).performClick();
        Intent selectIntent = waitForStart(details, SelectFileActivity.class);
        SelectFileActivity select = open(SelectFileActivity.class, selectIntent);
        // The file list is inside a PullDownView, and its rows are found among the laid-out
        // children.
        ListView files = ((PullDownView) select.findViewById(R.id.document_pull_down_select)).getListView();
        waitFor("the cloud files", () -> childIndex(files, "节点详图.pdf") >= 0);
        int row = childIndex(files, "节点详图.pdf");
        files.performItemClick(files.getChildAt(row), row, files.getItemIdAtPosition(row));
        // The result code and intent are copied from the select screen, whatever they were.
        shadowOf(details).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TextView attachCount = (TextView) details.findViewById(R.id.tv_attach_count);
        // The count is updated asynchronously once the attachment request returns.
        waitFor("the attachment added", () -> "1".equals(attachCount.getText().toString()));

        // publish it, then a second comment straight away
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the comment published", () -> texts(comments, 2, R.id.tv_content).size() == 1);
        // The stored text lacks the input's trailing space: "请核对消火栓位置 @李娜 " is published as
        // "请核对消火栓位置 @李娜".
        assertEquals(Arrays.asList("请核对消火栓位置 @李娜"), texts(comments, 2, R.id.tv_content));
        View first = comments.getAdapter().getView(2, null, comments);
        ListView attached = (ListView) first.findViewById(R.id.lv_attach);
        assertEquals("节点详图.pdf", ((TextView) attached.getAdapter().getView(0, null, attached)
                .findViewById(R.id.tv_file_name)).getText().toString());
        // After publishing, the attachment count is hidden again.
        assertEquals(View.GONE, attachCount.getVisibility());
        // Asks the server directly for this markup's comments, to see what was stored rather than
        // what is drawn.
        String held = PreviewTest.request(server, "GET", "/document/api/ws1/markups/comment?objectId="
                + markupId(detailsIntent),
                Constants.currentToken, null, null);
        // The @-mention is stored as the member's user id together with the name.
        assertTrue(held, held.contains("\"userId\":\"m102\",\"userName\":\"李娜\""));

        input.setText("已调整到走廊一侧");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("two comments", () -> texts(comments, 2, R.id.tv_content).size() == 2);
        // The comment count in the header row at position 1 follows the number of comments.
        assertEquals("评论 2", ((TextView) comments.getAdapter().getView(1, null, comments)
                .findViewById(R.id.tv_comment)).getText().toString());

        // delete the second comment from its row
        comments.performItemClick(null, 3, 3);
        // In the dialog opened by the row click, tv_second is the delete choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second).performClick();
        waitFor("the comment deleted", () -> texts(comments, 2, R.id.tv_content).size() == 1);
        assertEquals("评论 1", ((TextView) comments.getAdapter().getView(1, null, comments)
                .findViewById(R.id.tv_comment)).getText().toString());

        // close the markup: no more comments can be written
        click(details, R.id.common_titlebarright_btn);
        // The title-bar menu lists delete at index 0 and close at index 1.
        assertEquals("删除批注", PreviewTest.menuText(0));
        assertEquals("关闭批注", PreviewTest.menuText(1));
        PreviewTest.clickMenu(1);
        View bottom = details.findViewById(R.id.layout_bottom);
        waitFor("the input bar hidden", () -> bottom.getVisibility() == View.GONE);
        // The static popup field is cleared before the menu is opened a second time, so the close
        // menu's window is not carried into the next step.
        DialogUtil.mPopupWindow = null;

        // delete it: the list, told to reload, no longer has it
        click(details, R.id.common_titlebarright_btn);
        PreviewTest.clickMenu(0);
        // Deleting the markup finishes the details screen, which then sets the result the list
        // acts on.
        waitFor("the details closed", details::isFinishing);
        shadowOf(list).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // With the filters still on V2, all states and this creator, one markup is left.
        waitFor("the list without it", () -> texts(rows, 1, R.id.tv_content).equals(Arrays.asList("地下室排水沟坡度不够")));
    }

    // ---------------------------------------------------------------- helpers

    private static String markupId(Intent detailsIntent) {
        // The details intent carries the markup as a serializable MarkupDetailsBean under
        // "markup".
        return ((com.gardevik.cp.bean.MarkupBean.MarkupDetailsBean) detailsIntent.getSerializableExtra("markup")).getMarkupId();
    }

    /** A tap on a filter tab (its touch listener opens the drop-down), then the choice of that label. */
    private static void choose(MarkupListActivity list, int tab, String label) {
        View v = list.findViewById(tab);
        // the versions and creators are asked for when the list opens; a tap before their answer only asks again
        String loaded = tab == R.id.lay_version ? "isLoadVersion" : tab == R.id.lay_creater ? "isLoadCreater" : null;
        if (loaded != null) waitFor("the " + label + " tab's choices", () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(list, loaded));
        long now = SystemClock.uptimeMillis();
        // The tab responds to touch, not click, so a down and an up at (1,1) with the same
        // timestamp are dispatched.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Lets the drop-down's popup be shown and filled before it is read.
        idle();
        ListView choices = (ListView) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.lv_select);
        // The drop-down list has no header, so labels are read from position 0.
        List<String> labels = texts(choices, 0, R.id.tv_file_name);
        assertTrue(labels.toString(), labels.contains(label));
        // The label's index in the list is its position; no row view is passed.
        choices.performItemClick(null, labels.indexOf(label), 0);
        idle();
    }

    /** One text of each row as the list draws it, from adapter position `from` on (headers before it). */
    private static List<String> texts(ListView list, int from, int id) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // A null adapter gives an empty list. getView with no convertView builds each row anew, so
        // rows that are not laid out are read as well.
        for (int i = from; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The list position of the member (after the list's header row), or -1. */
    private static int indexOf(ListView members, String name) {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object item = members.getAdapter().getItem(i);
            // Non-User items such as the header row are skipped, so the result is an adapter
            // position and can be passed to performItemClick as is.
            if (item instanceof User && name.equals(((User) item).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    private static int childIndex(ListView list, String name) {
        // Unlike texts(), this looks only at the laid-out children; rows without a tv_file_name
        // view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t != null && name.equals(t.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The draft comment's id the screen got back (attachments are added to it). */
    private static String draftCommentId(MarkupDetailsActivity details) {
        try {
            // The id is held in the private field notPublishComId; any reflection failure fails
            // the test with IllegalStateException.
            java.lang.reflect.Field f = MarkupDetailsActivity.class.getDeclaredField("notPublishComId");
            f.setAccessible(true);
            return (String) f.get(details);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
