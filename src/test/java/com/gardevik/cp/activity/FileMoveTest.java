/*
 * Drives the screen that picks a destination folder for items being moved, against a StubServer
 * started fresh for each test. One test reaches the screen through the Document tab's multi-select
 * menu; the others build it from an intent whose extras imitate the tab or the blueprint page.
 * Folders and files are seeded through CloudFiles first. The screen is then clicked through, and
 * results are read from its title, list, dialogs, result code and extras, or from the next
 * activity it starts. setUp and tearDown clear registry entries by name, so one test's screens are
 * not found by the next.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** Moving a file into another folder from the Document tab; in blueprint mode, a PDF goes on to blueprint creation. */
@RunWith(RobolectricTestRunner.class)
public class FileMoveTest {

    /**
     * Started in setUp and stopped in tearDown, so no server state is shared between tests.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears any MainTabActivity entry a previous test left in the registry before this test
        // launches the main screen.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // DocumentFragment is cleared too, because the first test looks it up by this name through
        // getObject.
        ActivityManagerUtil.remove("DocumentFragment");
    }

    /**
     * The file sits in the root, so both the root and a return to the root are refused; only the
     * folder is accepted, and the tab must reflect the move after it handles the result.
     */
    @Test
    public void movesFileIntoChosenFolderNotIntoItsOwn() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        // One folder and one file in the root, so the tab's first list has exactly two rows, as
        // the wait below checks.
        MainTabActivity main = launchAndLogInDemo();
        CloudFiles.folder(server, "ws1", "", "图纸");
        CloudFiles.upload(server, "ws1", "", "总图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        // The tab's rows live in the ListView inside PullDownView; names() and the row lookups
        // read this inner list.
        ListView files = ((PullDownView) main.findViewById(R.id.document_pull_down_view)).getListView();
        // both of the tab's first answers handled (each one closes the tab's menus)
        waitFor("the root folder", () -> names(files).size() == 2 && DocumentFragment.isPrivileges);

        // tick the file, 更多, 移动: the tab starts the move screen for its answer
        files.getChildAt(names(files).indexOf("总图.dwg")).findViewById(R.id.iv_file_choose).performClick();
        // With the file ticked, the multi-op button opens a popup window, and the move entry is
        // found in the latest popup's content view.
        click(main, R.id.multi_more_op);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.file_move_op).performClick();
        // The tab starts the move screen for a result, so this intent is kept both to build the
        // screen with the tab's own extras and to hand the answer back later.
        Intent moveIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class, moveIntent).setup().get();

        // Pressed before any folder is opened, the destination is the file's own folder, which the
        // screen refuses with the filemove_text3 dialog.
        click(move, R.id.movebutton);
        assertEquals(move.getString(R.string.filemove_text3), dialogMessage(latestDialog()));
        latestDialog().dismiss();

        // Row 0 of this list is the root's only folder in this test.
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        // into 图纸 and back to the root, which still holds the file: refused again
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Folders load asynchronously; the title changing to the folder's name marks the new level
        // as shown.
        waitFor("the folder opened", () -> "图纸".equals(title(move)));
        // The left title-bar button goes back one level, here to the root again.
        click(move, R.id.common_titlebarleft_btn);
        click(move, R.id.movebutton);
        assertEquals(move.getString(R.string.filemove_text3), dialogMessage(latestDialog()));
        latestDialog().dismiss();

        // Into the folder a second time, where the move is accepted and the screen finishes once
        // the server answers.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor("the folder opened", () -> "图纸".equals(title(move)));
        click(move, R.id.movebutton);
        waitFor("the move", move::isFinishing);

        // the answer goes back to the tab: the root no longer lists the file, once the tab's reload is answered too
        shadowOf(main).receiveResult(moveIntent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        // isRefresh is private, so it is read by reflection; the list only counts as final once it
        // shows the folder alone and no reload is pending.
        Field reloading = DocumentFragment.class.getDeclaredField("isRefresh");
        reloading.setAccessible(true);
        // The same registry entry that tearDown clears.
        Object tab = ActivityManagerUtil.getObject("DocumentFragment");
        waitFor("the root reloaded", () -> names(files).equals(List.of("图纸")) && !get(reloading, tab));
        click(main, R.id.common_titlebarright_btn); // 取消: the tab is still choosing
        // After the move the root holds only the folder, at row 0; opening it must show the moved
        // file alone.
        files.performItemClick(files.getChildAt(0), 0, files.getItemIdAtPosition(0));
        waitFor("the folder's files", () -> names(files).equals(List.of("总图.dwg")));
    }

    /**
     * A folder is created two levels down while choosing, then the user goes back up one level and
     * moves there; the result must still describe the created folder.
     */
    @Test
    public void movesAfterGoingBackAboveTheFolderWhereOneWasMade() throws Exception {
        launchAndLogInDemo();
        // The inner call returns the outer folder's id, which becomes the parent of the nested
        // folder.
        CloudFiles.folder(server, "ws1", CloudFiles.folder(server, "ws1", "", "图纸"), "一层");
        // The file stays in the root, so every folder in the chain is an allowed destination.
        String file = CloudFiles.upload(server, "ws1", "", "总图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));

        // as the Document tab's 移动 at the root: its root list, the file's id
        Bundle extras = new Bundle();
        // The extras imitate what the tab passes: its current list wrapped in
        // FileItemTransportObject, the ids to move, and isRoot.
        extras.putSerializable("list", new FileItemTransportObject(rootList()));
        extras.putString("moveIds", file);
        extras.putBoolean("isRoot", true);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class).putExtras(extras)).setup().get();
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        // The first row at each level is the folder named in the loop; each click waits for the
        // title before the next, since each level loads asynchronously.
        for (String folder : List.of("图纸", "一层")) {
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            waitFor(folder, () -> folder.equals(
                    ((TextView) move.findViewById(R.id.common_titlebarcenter_txtv)).getText().toString()));
        }
        // a new folder in 一层, then back up to 图纸 and move there
        click(move, R.id.common_titlebarright_btn);
        // The right title-bar button opens the create-folder dialog; the name goes into its edit
        // text and its right button sends the request.
        Dialog create = latestDialog();
        ((android.widget.EditText) create.findViewById(R.id.createfiledialog_editetext)).setText("二层");
        create.findViewById(R.id.createfiledialog_right_btn).performClick();
        // The new folder appears in the current level's list once the server answers.
        waitFor("the new folder", () -> names(list).contains("二层"));
        // Back up one level, so the move goes to the middle folder and not to the one just
        // created.
        click(move, R.id.common_titlebarleft_btn);
        click(move, R.id.movebutton);
        waitFor("the move", move::isFinishing);

        // Checks the result as it comes out: code 200, page 1, createindex 2, and newfolder
        // holding a list whose first item is the created folder.
        assertEquals(200, shadowOf(move).getResultCode());
        Bundle result = shadowOf(move).getResultIntent().getExtras();
        assertEquals(1, result.getInt("mPage"));
        assertEquals(2, result.getInt("createindex"));
        assertEquals("二层", ((FileItemTransportObject) result.getSerializable("newfolder")).getList().get(0).getName());
    }

    /**
     * Two items are moved at once, and both sit in the same folder; that folder must neither list
     * the moved subfolder as a target nor accept the move.
     */
    @Test
    public void severalItemsAreNeitherListedNorMovedIntoTheirOwnFolder() throws Exception {
        launchAndLogInDemo();
        String drawings = CloudFiles.folder(server, "ws1", "", "图纸");
        String floor = CloudFiles.folder(server, "ws1", drawings, "一层");
        String file = CloudFiles.upload(server, "ws1", drawings, "总图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));

        // as the Document tab's 更多, 移动 inside 图纸 with 一层 and 总图.dwg ticked
        Bundle extras = new Bundle();
        extras.putSerializable("list", new FileItemTransportObject(rootList()));
        // Several ids travel as one comma-separated moveIds string; unlike the root tests, no
        // isRoot flag is set.
        extras.putString("moveIds", floor + "," + file);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class).putExtras(extras)).setup().get();
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor("图纸", () -> "图纸".equals(title(move)));

        assertEquals(List.of(), names(list)); // 一层 is moved, so it is no target
        // Both items already live in this folder, so the move is refused with the same dialog as
        // in the first test.
        click(move, R.id.movebutton);
        assertEquals(move.getString(R.string.filemove_text3), dialogMessage(latestDialog()));
    }

    /**
     * A folder deleted on the server after the list was shown fails to open; the screen must stay
     * at the root, and another folder must still open and lead back to the root.
     */
    @Test
    public void aFolderThatFailsToOpenLeavesTheLevelsAsShown() throws Exception {
        launchAndLogInDemo();
        String gone = CloudFiles.folder(server, "ws1", "", "图纸");
        CloudFiles.folder(server, "ws1", "", "资料");
        String file = CloudFiles.upload(server, "ws1", "", "总图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));

        Bundle extras = new Bundle();
        extras.putSerializable("list", new FileItemTransportObject(rootList()));
        extras.putString("moveIds", file);
        extras.putBoolean("isRoot", true);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class).putExtras(extras)).setup().get();
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        // The root's title is kept so it can be compared after going back.
        String root = title(move);
        AtomicReference<Boolean> deleted = new AtomicReference<>(); // 图纸 deleted meanwhile on the server
        // The delete goes through the app's own DocumentService and not the screen, so the
        // screen's list still shows the folder; the callback stores its ok flag and waitFor polls
        // until any answer has come.
        new DocumentService(RuntimeEnvironment.getApplication()).deleteFile(gone, (obj, ok, what) -> deleted.set(ok));
        waitFor("the delete", () -> deleted.get() != null);

        // Rows are looked up by name, so the test does not depend on the order of the rows.
        int row = row(list, "图纸");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // The failed open shows the server's message as a toast.
        waitFor("the failure shown", () -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        row = row(list, "资料");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        waitFor("资料", () -> "资料".equals(title(move)));
        // Going back from the second folder must land on the root: the failed open must have left
        // no extra level behind.
        click(move, R.id.common_titlebarleft_btn);
        assertEquals(root, title(move));
        assertEquals(List.of("图纸", "资料"), names(list));
    }

    /**
     * In blueprint mode the screen picks a file: a non-PDF is refused, and a confirmed PDF is
     * handed to blueprint creation.
     */
    @Test
    public void blueprintModeRefusesNonPdfThenHandsPdfToBlueprintCreate() throws Exception {
        launchAndLogInDemo();
        CloudFiles.upload(server, "ws1", "", "说明.txt", "txt".getBytes(StandardCharsets.UTF_8));
        String pdf = CloudFiles.upload(server, "ws1", "", "平面图.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));

        // as BlueprintFragment's add button: its root list, type blueprint
        Bundle extras = new Bundle();
        // type blueprint and no moveIds: the screen is used to choose a file, not a destination.
        extras.putSerializable("list", new FileItemTransportObject(rootList()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class)
                .putExtra("type", "blueprint").putExtras(extras);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class, intent).setup().get();
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        // The bottom bar holding the move button is not visible in this mode.
        assertTrue(move.findViewById(R.id.filemove_bottom_layout).getVisibility() != android.view.View.VISIBLE);

        // A non-PDF row answers with the blueprint_text4 dialog instead of opening or choosing
        // anything.
        int txt = row(list, "说明.txt");
        list.performItemClick(list.getChildAt(txt), txt, list.getItemIdAtPosition(txt));
        assertEquals(move.getString(R.string.blueprint_text4), dialogMessage(latestDialog()));
        latestDialog().dismiss();

        int row = row(list, "平面图.pdf");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // A PDF row asks for confirmation with the file's name in the message.
        Dialog confirm = latestDialog();
        assertEquals("确定用平面图.pdf创建图纸吗？",
                ((TextView) confirm.findViewById(R.id.commondialog_msg_txtv1)).getText().toString());
        confirm.findViewById(R.id.commondialog_right_btn).performClick();

        // Confirming starts BlueprintCreateActivity with type create and the file's id, name and
        // size, and finishes this screen.
        Intent next = shadowOf(move).getNextStartedActivity();
        assertEquals(BlueprintCreateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("create", next.getStringExtra("type"));
        assertEquals(pdf, next.getStringExtra("fileId"));
        assertEquals("平面图.pdf", next.getStringExtra("fileName"));
        // 8 is the byte length of the uploaded content "%PDF-1.4": eight ASCII characters, one
        // byte each.
        assertEquals(8, next.getIntExtra("fileSize", 0));
        assertTrue(move.isFinishing());
    }

    /** The root of the current workspace as the app's DocumentService reads it (G1). */
    private static List<FileItem> rootList() {
        // Calls getPrivacyRootFolder and blocks in waitFor until the callback delivers a list.
        // Only a successful answer with what code 1000007 is stored; any other answer leaves got
        // null and keeps waitFor waiting.
        AtomicReference<List<FileItem>> got = new AtomicReference<>();
        new DocumentService(RuntimeEnvironment.getApplication()).getPrivacyRootFolder((obj, ok, what) -> {
            if (ok && what == 1000007) {
                got.set((List<FileItem>) obj);
            }
        });
        waitFor("the root list", () -> got.get() != null);
        return got.get();
    }

    /**
     * Wraps Field.getBoolean so that it can be used inside a waitFor lambda, which cannot throw
     * the checked IllegalAccessException.
     */
    private static boolean get(Field flag, Object owner) {
        try {
            return flag.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scans only the child views on screen and returns a child index; callers also pass this index
     * as the item position, which holds while the first child is the list's first item. A name
     * that is not shown fails the test.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t != null && name.equals(t.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * The title bar's centre text, which the screen sets to the level being shown.
     */
    private static String title(FileMoveActivity move) {
        return ((TextView) move.findViewById(R.id.common_titlebarcenter_txtv)).getText().toString();
    }

    /**
     * The message of the screen's one-button dialogs, read from dialog_msg_txtv.
     */
    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_msg_txtv)).getText().toString();
    }
}
