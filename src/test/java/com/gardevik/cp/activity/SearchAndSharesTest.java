/*
 * Seeds files and shares on a stub server through DocSteps, logs in, and switches to the 文档 tab,
 * since the main screen opens on 动态. The search test checks an empty query, zero results and two
 * results, then opens one result and checks the intent it starts. The shares test lists shares
 * made over HTTP, cancels one, and checks that the server dropped it. setUp and tearDown remove
 * registry keys so a later test cannot find an earlier test's screens through ActivityManagerUtil.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** Searching files by name from the Document tab, and 我的分享 with cancelling a share. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndSharesTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        Subscriptions.markPaid(server, "ws1");
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentFragment");
    }

    @Test
    public void searchesFilesByNameAndOpensAResult() throws Exception {
        // One folder holding the report, plus two files at the root; the root therefore lists
        // three entries, the folder and two files.
        String folder = DocSteps.folder(server, "监测");
        String report = DocSteps.upload(server, folder, "基坑监测报告.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        DocSteps.upload(server, "", "基坑支护方案.docx", "doc".getBytes(StandardCharsets.UTF_8));
        DocSteps.upload(server, "", "合同.txt", "txt".getBytes(StandardCharsets.UTF_8));
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView documents = DocSteps.list(main);
        waitFor("the root folder", () -> SpineTestSupport.names(documents).size() == 3);

        click(main, R.id.common_titlebarroot_btn);
        FileSearchActivity search = open(FileSearchActivity.class, waitForStart(main, FileSearchActivity.class));
        ListView results = ((PullDownView) search.findViewById(R.id.searchfile_pull_down_view)).getListView();

        // The server refuses an empty name. The screen shows request_error and hides its progress
        // layout again.
        click(search, R.id.do_research_btn); // an empty name, which the server refuses
        waitFor("the failure", () -> search.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, search.findViewById(R.id.search_progress_layout).getVisibility());

        type(search, R.id.file_search_edt, "图纸");
        click(search, R.id.do_research_btn);
        // The count message reports zero, and the result list is empty.
        waitFor("no result", () -> "搜索到0个结果".equals(text(search, R.id.search_result_msg)));
        assertTrue(SpineTestSupport.names(results).isEmpty());

        type(search, R.id.file_search_edt, "基坑");
        click(search, R.id.do_research_btn);
        waitFor("the results", () -> "搜索到2个结果".equals(text(search, R.id.search_result_msg)));
        // Both names containing 基坑 are found, including the one inside the folder, in the order
        // the server returns them.
        assertEquals(Arrays.asList("基坑支护方案.docx", "基坑监测报告.pdf"), SpineTestSupport.names(results));

        DocSteps.clickRow(results, "基坑监测报告.pdf");
        Intent viewer = waitForStart(search, ModelBrowser.class);
        // The started viewer intent carries the file's id, its name, and a preview URL for that
        // id.
        assertEquals(report, viewer.getStringExtra("fileId"));
        assertEquals("基坑监测报告.pdf", viewer.getStringExtra("fileName"));
        assertTrue(viewer.getStringExtra("url").endsWith("/document/id/file/" + report + "?preview"));
    }

    @Test
    public void listsMySharesAndCancelsOne() throws Exception {
        String plan = DocSteps.upload(server, "", "plan.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        String memo = DocSteps.upload(server, "", "memo.txt", "memo".getBytes(StandardCharsets.UTF_8));
        // Shares plan.pdf with download rights; its token is kept to check later that the share is
        // gone.
        String created = DocSteps.request(server, "POST", "/document/v2017/ws/ws1/shares",
                ("{\"fileIdList\":[\"" + plan + "\"],\"privilegeList\":[\"download\"]}").getBytes(StandardCharsets.UTF_8));
        // The token is the first "token" value of word characters in the reply; the reply is the
        // failure message if none is found.
        Matcher m = Pattern.compile("\"token\":\"(\\w+)\"").matcher(created);
        assertTrue(created, m.find());
        String token = m.group(1);
        // Makes memo.txt public as well, so the share list holds two entries.
        DocSteps.request(server, "PUT", "/workspace/ws1/file/id/" + memo + "?public", null);
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态

        FileShareActivity shares = DocSteps.openFromListMenu(main, R.string.document_popwin_share, FileShareActivity.class);
        ListView list = DocSteps.list(shares);
        // Both shares are listed, plan.pdf first.
        waitFor("my shares", () -> SpineTestSupport.names(list).equals(Arrays.asList("plan.pdf", "memo.txt")));

        DocSteps.check(list, "plan.pdf");
        // Cancels the checked share from the multi-select menu.
        DocSteps.selectMenu(shares).findViewById(R.id.multi_file_unshare).performClick();
        waitFor("the share gone", () -> SpineTestSupport.names(list).equals(Arrays.asList("memo.txt")));
        assertEquals(shares.getString(R.string.tv_file_op_unshare_success), popupText());
        String left = DocSteps.request(server, "GET", "/document/ws/ws1/public", null);
        // The server's public list no longer holds the cancelled token but still holds memo.txt.
        assertFalse(left, left.contains(token));
        assertTrue(left, left.contains("memo.txt"));
    }
}
