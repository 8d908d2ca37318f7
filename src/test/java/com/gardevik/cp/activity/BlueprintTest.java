/*
 * Robolectric test of the blueprint (图纸) tab in MainTabActivity, against a StubServer whose
 * workspace ws1 is marked as paid. It logs in with the demo account, makes a blueprint over HTTP,
 * switches to the tab and waits for one row. Then it checks, in order, opening a row in the PDF
 * viewer, the 更多 popup dimming the window and closing on an outside tap, the edit entry, deleting
 * with confirmation, and the refresh button. The static helpers take the server as a parameter:
 * tab switching, row counting and lookup, making blueprints, and JSON field extraction.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** The blueprint tab lists the blueprints; open, edit, delete, refresh. */
@RunWith(RobolectricTestRunner.class)
public class BlueprintTest {

    /**
     * The same small PDF-shaped bytes that blueprint uploads as each blueprint's source file.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // paid for, so that the Document tab (shown first) leaves the side menu and tabs alone
        Subscriptions.markPaid(server, "ws1");
        // Cleared both before and after each test, so no MainTabActivity entry is carried between
        // tests.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // The test opens the PDF viewer, so its entry is removed as well.
        ActivityManagerUtil.remove("MuPDFActivity");
    }

    @Test
    public void listOpensEditsDeletesAndRefreshes() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // Made before the tab is opened, so the first load of the list already contains it.
        String sceneId = blueprint(server, "一层平面", "结构图纸");
        // Blocks until the list shows exactly one blueprint row.
        ListView list = openBlueprintTab(main, 1);
        View row = row(list, "一层平面");
        assertEquals("结构图纸", ((TextView) row.findViewById(R.id.blueprint_item_desc)).getText().toString());

        // open: the PDF viewer gets the blueprint and its download address
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The row click must start MuPDFActivity with the blueprint's bean and download address.
        Intent viewer = waitForStart(main, MuPDFActivity.class);
        assertEquals(sceneId, ((BluePrintBean) viewer.getSerializableExtra("bluePrint")).getId());
        assertTrue(viewer.getStringExtra("downloadUrl").contains("/field/ws1/scene/id/" + sceneId + "?content"));

        // 更多, then a tap outside its menu: the popup closes itself and the screen is undimmed
        row.findViewById(R.id.blueprint_item_operate).performClick();
        // Opening the 更多 popup dims the activity window to alpha 0.5.
        assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0f);
        // Coordinates of -10,-10 lie outside the popup's content, so this down event counts as a
        // tap outside the menu.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -10, -10, 0);
        menu().getContentView().getRootView().dispatchTouchEvent(outside);
        // The popup must have dismissed itself, and the window alpha must be restored to 1.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0f);

        // edit: 更多 -> 编辑 opens the create screen in edit mode
        row.findViewById(R.id.blueprint_item_operate).performClick();
        // The edit entry opens BlueprintCreateActivity in edit mode, with the scene id in fileId
        // and the current description in desc.
        menu().getContentView().findViewById(R.id.blueprint_popmenu_edit).performClick();
        Intent edit = waitForStart(main, BlueprintCreateActivity.class);
        assertEquals("edit", edit.getStringExtra("type"));
        assertEquals(sceneId, edit.getStringExtra("fileId"));
        assertEquals("结构图纸", edit.getStringExtra("desc"));

        // delete: 更多 -> 删除, confirmed
        row.findViewById(R.id.blueprint_item_operate).performClick();
        menu().getContentView().findViewById(R.id.blueprint_popmenu_delete).performClick();
        // Deleting asks first. The dialog's right button confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.commondialog_right_btn).performClick();
        // The success toast is the signal that the delete round trip has finished.
        waitFor("the toast", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The list is now empty, and the empty placeholder shows its text.
        assertEquals(0, rows(list));
        assertEquals("暂无图纸", SpineTestSupport.text(main, R.id.blueprint_empty_textv));
        // The server no longer lists the deleted scene.
        assertFalse(new String(request(server, "GET", "/field/ws1/scene?pageSize=20", null), StandardCharsets.UTF_8)
                .contains(sceneId));

        // refresh: a blueprint made meanwhile shows up
        blueprint(server, "二层平面", "");
        // The refresh button reloads the list, picking up the blueprint made after the tab was
        // loaded.
        main.findViewById(R.id.blueprint_refresh_btn).performClick();
        waitFor("the new blueprint", () -> rows(list) == 1);
        assertNotNull(row(list, "二层平面"));
        // With a row present, the empty placeholder is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.blueprint_empty_layout).getVisibility());
    }

    private static PopupWindow menu() {
        // Gets the latest popup Robolectric recorded for the application and fails unless it is
        // showing.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the menu is open", menu != null && menu.isShowing());
        return menu;
    }

    /** Switches to the 图纸 tab as a user taps it and waits for that many blueprints. */
    static ListView openBlueprintTab(MainTabActivity main, int count) {
        // Scans the TabHost's direct children. findViewById returns the first descendant with the
        // label id, and only children that have one advance the tab counter. For example, with
        // children labelled 文档, unlabelled, and 图纸, the 图纸 child gets index 1. If 图纸 appears more
        // than once, the last one wins.
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        int index = -1;
        int tab = 0;
        for (int i = 0; i < host.getChildCount(); i++) {
            TextView label = (TextView) host.getChildAt(i).findViewById(R.id.maintab_item_textv);
            if (label != null) {
                if ("图纸".equals(label.getText().toString())) {
                    index = tab;
                }
                tab++;
            }
        }
        // Fails if no child carries the 图纸 label.
        assertTrue("a 图纸 tab", index >= 0);
        // Switches tabs through the TabHost rather than by a touch.
        host.setCurrentTab(index);
        // Waits until the PullDownView exists and its list holds exactly count rows. Because rows
        // returns -1 before an adapter is set, a count of 0 is met only once data has loaded.
        waitFor("the blueprints", () -> main.findViewById(R.id.blueprint_PullDownView) != null
                && rows(((PullDownView) main.findViewById(R.id.blueprint_PullDownView)).getListView()) == count);
        // Looked up again after the wait, since the view may not have existed before it.
        return ((PullDownView) main.findViewById(R.id.blueprint_PullDownView)).getListView();
    }

    /** The rows of a list without its header and footer views. */
    static int rows(ListView list) {
        // -1 means no adapter yet, which is kept apart from an empty list. For example, an adapter
        // count of 3 with one header and one footer gives 1.
        return list.getAdapter() == null ? -1
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row on screen showing that blueprint name. */
    @SuppressWarnings("unchecked")
    static View row(ListView list, String name) {
        // Runs pending UI work first, so the row views are laid out. Only the list's child views
        // on screen are searched, so a row scrolled out of view is reported as missing.
        SpineTestSupport.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.blueprint_item_name);
            if (title != null && name.equals(title.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A blueprint made on the server from an uploaded PDF (the create screen's job, tested elsewhere); its id. */
    static String blueprint(StubServer server, String name, String description) throws Exception {
        // System.nanoTime makes each uploaded file name different, so the two calls in one test
        // never share a name.
        String fileId = field(request(server, "POST", "/workspace/ws1/file/id/root-ws1?file&size=" + PDF.length
                + "&name=plan" + System.nanoTime() + ".pdf", PDF), "id");
        // The JSON is built by concatenation without escaping, so name and description must not
        // contain quotes or backslashes.
        return field(request(server, "POST", "/field/ws1/scene?fileId=" + fileId,
                ("{\"name\":\"" + name + "\",\"description\":\"" + description + "\"}").getBytes(StandardCharsets.UTF_8)), "id");
    }

    /**
     * Sends to the stub server with the current user's token, writing a body only when one is
     * given. The test fails unless the status is 200, and the reply bytes are returned.
     */
    static byte[] request(StubServer server, String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * First "name":"value" string pair in the reply. Empty values, or values containing quotes, do
     * not match, and the test fails with the JSON as the message.
     */
    static String field(byte[] json, String name) {
        String text = new String(json, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }
}
