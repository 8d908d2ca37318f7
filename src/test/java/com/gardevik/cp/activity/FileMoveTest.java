package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cpserver.StubServer;

/** Job 4: moving a file into another folder; in blueprint mode, a PDF goes on to blueprint creation. */
@RunWith(RobolectricTestRunner.class)
public class FileMoveTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void movesFileIntoChosenFolderNotIntoItsOwn() throws Exception {
        launchAndLogInDemo();
        CloudFiles.folder(server, "ws1", "", "图纸");
        String fileId = CloudFiles.upload(server, "ws1", "", "总图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));

        // as DocumentFragment's 移动 at the root: the folders of the level, and the file's id
        List<FileItem> folders = new ArrayList<>();
        for (FileItem f : rootList()) {
            if (f.isFolder()) {
                folders.add(f);
            }
        }
        Bundle extras = new Bundle();
        extras.putSerializable("list", new FileItemTransportObject(folders));
        extras.putBoolean("isRoot", true);
        extras.putString("moveIds", fileId);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class).putExtras(extras)).setup().get();

        click(move, R.id.movebutton);
        assertEquals(move.getString(R.string.filemove_text3), dialogMessage(latestDialog()));
        latestDialog().dismiss();

        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor("the folder opened", () -> "图纸".equals(
                ((TextView) move.findViewById(R.id.common_titlebarcenter_txtv)).getText().toString()));
        click(move, R.id.movebutton);
        waitFor("the move", move::isFinishing);

        assertEquals(200, shadowOf(move).getResultCode());
        List<FileItem> moved = ((FileItemTransportObject) shadowOf(move).getResultIntent()
                .getSerializableExtra("list")).getList();
        assertEquals(fileId, moved.get(0).getId());
        List<String> root = new ArrayList<>();
        for (FileItem f : rootList()) {
            root.add(f.getFullName());
        }
        assertEquals(List.of("图纸"), root);
    }

    @Test
    public void blueprintModeRefusesNonPdfThenHandsPdfToBlueprintCreate() throws Exception {
        launchAndLogInDemo();
        CloudFiles.upload(server, "ws1", "", "说明.txt", "txt".getBytes(StandardCharsets.UTF_8));
        String pdf = CloudFiles.upload(server, "ws1", "", "平面图.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));

        // as BlueprintFragment's add button: its root list, type blueprint
        Bundle extras = new Bundle();
        extras.putSerializable("list", new FileItemTransportObject(rootList()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileMoveActivity.class)
                .putExtra("type", "blueprint").putExtras(extras);
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class, intent).setup().get();
        ListView list = (ListView) move.findViewById(R.id.filemove_list);
        assertTrue(move.findViewById(R.id.filemove_bottom_layout).getVisibility() != android.view.View.VISIBLE);

        int txt = row(list, "说明.txt");
        list.performItemClick(list.getChildAt(txt), txt, list.getItemIdAtPosition(txt));
        assertEquals(move.getString(R.string.blueprint_text4), dialogMessage(latestDialog()));
        latestDialog().dismiss();

        int row = row(list, "平面图.pdf");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Dialog confirm = latestDialog();
        assertEquals("确定用平面图.pdf创建图纸吗？",
                ((TextView) confirm.findViewById(R.id.commondialog_msg_txtv1)).getText().toString());
        confirm.findViewById(R.id.commondialog_right_btn).performClick();

        Intent next = shadowOf(move).getNextStartedActivity();
        assertEquals(BlueprintCreateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("create", next.getStringExtra("type"));
        assertEquals(pdf, next.getStringExtra("fileId"));
        assertEquals("平面图.pdf", next.getStringExtra("fileName"));
        assertEquals(8, next.getIntExtra("fileSize", 0));
        assertTrue(move.isFinishing());
    }

    /** The root of the current workspace as the app's DocumentService reads it (G1). */
    private static List<FileItem> rootList() {
        AtomicReference<List<FileItem>> got = new AtomicReference<>();
        new DocumentService(RuntimeEnvironment.getApplication()).getPrivacyRootFolder((obj, ok, what) -> {
            if (ok && what == 1000007) {
                got.set((List<FileItem>) obj);
            }
        });
        waitFor("the root list", () -> got.get() != null);
        return got.get();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t != null && name.equals(t.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_msg_txtv)).getText().toString();
    }
}
