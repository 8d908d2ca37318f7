/*
 * Drives the app's private-message screens under Robolectric against a StubServer started for each
 * test: composing a message with receivers, a department, a cloud file and a receipt request;
 * marking read and deleting in the inbox and outbox; the title of an empty inbox; and reading,
 * receipting, downloading from and replying to a received message. Each test seeds data over plain
 * HTTP (upload, post) or through Mailboxes, acts through the screens, then checks the server's
 * mailboxes. Every screen is opened on its own with open, so a result one screen sets is handed to
 * its caller by hand with receiveResult. Static department lists, the MainTabActivity entry and a
 * stored download record are shared across tests, so they are cleared before and after each.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.DepartmentSelectListActivity;
import com.gardevik.cp.activity.member.MemberProfileActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.activity.message.MsgAttachListActivity;
import com.gardevik.cp.activity.message.MsgCreateActivity;
import com.gardevik.cp.activity.message.MsgDetailsPrivateActivity;
import com.gardevik.cp.activity.message.MsgListPrivateActivity;
import com.gardevik.cp.activity.message.MsgListReceiverActivity;
import com.gardevik.cp.activity.message.MsgReceiptListActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageTypeBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.download.DownloadInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.Mailboxes;
import cpserver.StubServer;

/** Private messages written from a member's profile, the inbox and outbox, reading one. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {

    /**
     * Body of the uploaded plan file. The download test compares the saved file with these exact
     * bytes, so the server must hand back what was uploaded unchanged.
     */
    private static final byte[] PLAN = "%PDF-1.4 施工方案".getBytes(StandardCharsets.UTF_8);

    private StubServer server;

    @Before
    public void setUp() {
        // A fresh server per test, so mailboxes and uploaded files from one test never show up in
        // the next.
        server = SpineTestSupport.startServer();
        // Drops any MainTabActivity entry an earlier test left, before launchAndLogInDemo starts a
        // new one.
        ActivityManagerUtil.remove("MainTabActivity");
        // The department lists are static and filled by the pickers; left over, an earlier
        // selection would join this test's receivers.
        ActivityController.mDepList.clear();
        ActivityController.mDepSelectList.clear();
        // Deletes any stored download record with attachId w1, so none carries over into a test's
        // attachment list.
        new RealmHelper().deleteById(DownloadInfo.class, "attachId", "w1");
    }

    @After
    public void tearDown() {
        // The same clearing as in setUp, so this test's shared state is gone even for tests that
        // do not clear it themselves.
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityController.mDepList.clear();
        ActivityController.mDepSelectList.clear();
        new RealmHelper().deleteById(DownloadInfo.class, "attachId", "w1");
    }

    @Test
    public void messageWithDepartmentCloudFileAndReceiptIsDeliveredToEachRecipient() throws Exception {
        // Logs in before the upload, whose request carries Constants.currentToken.
        MainTabActivity main = launchAndLogInDemo();
        // The returned id is later looked for inside each delivered message's attachment style.
        String fileId = upload("施工方案.pdf", PLAN);
        // as a member's profile opens it (发消息), for 李娜
        User lina = new User();
        lina.setId("m102");
        lina.setName("李娜");
        // The fromClass extra naming MemberProfileActivity plus the user extra make the screen
        // pre-fill that member as the receiver.
        MsgCreateActivity create = open(MsgCreateActivity.class, new Intent(main, MsgCreateActivity.class).setFlags(13)
                .putExtra("fromClass", MemberProfileActivity.class.getName()).putExtra("user", lina));
        assertEquals("李娜", text(create, R.id.tv_receiver));

        // no subject yet: told so, nothing sent
        click(create, R.id.right_text);
        // Sending without a subject stops at this toast.
        assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
        type(create, R.id.et_title, "三层楼板浇筑");
        type(create, R.id.et_content, "明天上午九点开始浇筑，请各方到场。");
        // Toggling the receipt button flips the label to 需要回执, which reaches the server as
        // needReceipt 1.
        click(create, R.id.tb_receipt);
        assertEquals("需要回执", text(create, R.id.tv_receipt));

        // the recipients: 设计部 and 张伟 added, 李娜 taken off
        click(create, R.id.layout_receiver);
        // waitForStart returns the intent the create screen started; open builds the receiver list
        // from that same intent, so it sees the extras it was given.
        Intent receiversIntent = waitForStart(create, MsgListReceiverActivity.class);
        MsgListReceiverActivity receivers = open(MsgListReceiverActivity.class, receiversIntent);
        click(receivers, R.id.right_text);
        Intent pickerIntent = waitForStart(receivers, MemberSelectActivity.class);
        MemberSelectActivity picker = open(MemberSelectActivity.class, pickerIntent);
        // The picker's list sits inside a PullToRefreshListView; the real ListView is its
        // refreshable view.
        ListView members = ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
        // position reads the adapter, so this waits until the members are loaded even if the row
        // is not laid out yet.
        waitFor("the members", () -> members.getAdapter() != null && position(members, "张伟") >= 0);
        // row only searches laid-out children, so the list is first scrolled to the member's
        // adapter position.
        scrollTo(members, "张伟");
        row(members, R.id.name, "张伟").performClick();
        click(picker, R.id.layout_group);
        Intent treeIntent = waitForStart(picker, DepartmentSelectListActivity.class);
        DepartmentSelectListActivity tree = open(DepartmentSelectListActivity.class, treeIntent);
        ListView groups = (ListView) tree.findViewById(R.id.lv_group);
        // Three top departments; child 1 is the design department, so the index depends on the
        // server's seeded order.
        waitFor("the top departments", () -> groups.getChildCount() == 3);
        groups.getChildAt(1).findViewById(R.id.checkbox).performClick(); // 设计部
        // Leaving the tree sets its result, which is passed to the picker by hand because each
        // screen was opened separately.
        click(tree, R.id.layout_left);
        shadowOf(picker).receiveResult(treeIntent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
        // Confirming in the picker finishes it with the picked member and department as its
        // result.
        click(picker, R.id.layout_right);
        waitFor("the picker to close", picker::isFinishing);
        shadowOf(receivers).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the receiver list rebuild its rows from the result before they are read.
        SpineTestSupport.idle();
        ListView receiverList = (ListView) receivers.findViewById(R.id.member_listview);
        // The department comes first, then the pre-filled member, then the one picked.
        assertEquals(Arrays.asList("设计部", "李娜", "张伟"), names(receiverList, R.id.tv_mate_name));
        // menuItem finds the swipe menu's 删除 button inside the row without a swipe gesture.
        menuItem(row(receiverList, R.id.tv_mate_name, "李娜"), "删除").performClick();
        // Moves the main looper clock forward 300 ms so the delayed removal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the row goes after a short delay
        waitFor("the row to go", () -> names(receiverList, R.id.tv_mate_name).equals(Arrays.asList("设计部", "张伟")));
        // Going back sets the trimmed list as the create screen's result.
        click(receivers, R.id.layout_left);
        shadowOf(create).receiveResult(receiversIntent, shadowOf(receivers).getResultCode(), shadowOf(receivers).getResultIntent());
        // Receivers are joined with a comma and a space, in the order the list showed them.
        assertEquals("设计部, 张伟", text(create, R.id.tv_receiver));

        // a file from the cloud
        click(create, R.id.layout_attach);
        Intent fileIntent = waitForStart(create, SelectFileActivity.class);
        SelectFileActivity files = open(SelectFileActivity.class, fileIntent);
        // The file picker's list is the inner ListView of its PullDownView.
        ListView fileList = ((PullDownView) files.findViewById(R.id.document_pull_down_select)).getListView();
        waitFor("the cloud files", () -> row(fileList, R.id.tv_file_name, "施工方案.pdf") != null);
        View fileRow = row(fileList, R.id.tv_file_name, "施工方案.pdf");
        // performItemClick needs the adapter position and item id, not the child index, so both
        // are taken from the row view.
        int position = fileList.getPositionForView(fileRow);
        fileList.performItemClick(fileRow, position, fileList.getItemIdAtPosition(position));
        // The picked file comes back as the picker's result and is counted on the create screen.
        shadowOf(create).receiveResult(fileIntent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        assertEquals("1个附件", text(create, R.id.tv_attach_num));

        // This send has a subject, content, two receivers and one file, so it goes through and the
        // create screen starts the message lists.
        click(create, R.id.right_text);
        Intent lists = waitForStart(create, MsgListPrivateActivity.class);
        assertEquals("发送消息成功", ShadowToast.getTextOfLatestToast());
        // The lists are opened with isShowReceiver set, the same extra the next test passes to
        // open on the outbox.
        assertTrue(lists.getBooleanExtra("isShowReceiver", false));
        // delivered to 张伟 and to 刘洋 of 设计部, not to 李娜
        for (String member : new String[]{"m101", "m104"}) {
            List<JsonObject> inbox = Mailboxes.inbox(server, member);
            assertEquals(1, inbox.size());
            JsonObject detail = inbox.get(0).getAsJsonObject("detail");
            assertEquals("三层楼板浇筑", detail.get("subject").getAsString());
            assertEquals("演示用户", detail.getAsJsonObject("from").get("name").getAsString());
            // needReceipt is read as an int; the receipt toggle makes it 1.
            assertEquals(1, detail.getAsJsonObject("properties").get("needReceipt").getAsInt());
            // The widget's style is itself a JSON string, so the file id is found by substring
            // rather than parsed.
            assertTrue(detail.getAsJsonArray("widgets").get(0).getAsJsonObject().get("style").getAsString()
                    .contains("\"fileId\":\"" + fileId + "\""));
        }
        // The member taken off the receivers got nothing.
        assertEquals(0, Mailboxes.inbox(server, "m102").size());
    }

    @Test
    public void inboxMarksReadOneAndSelectedAndDeletesOutboxToo() throws Exception {
        launchAndLogInDemo();
        for (String subject : new String[]{"周报", "图纸会审", "安全检查"}) {
            // Three inbox messages sent in this order; the inbox lists them newest first.
            Mailboxes.send(server, "m101", message(subject, to(Constants.currentUserId, "演示用户"), false, null));
        }
        // Posted to the outbox endpoint with the user's own token, so it lands in the outbox and
        // in m102's inbox; its id is kept to show the inbox copy outlives the outbox delete.
        String sent = id(post("/api/outbox/" + Constants.currentUserId + "/message", message("材料进场", to("m102", "李娜"), false, null)));

        // as MsgCreateActivity opens it after sending: the outbox first
        MsgListPrivateActivity lists = open(MsgListPrivateActivity.class, new Intent(Intent.ACTION_VIEW).setClassName(
                R.class.getPackage().getName(), MsgListPrivateActivity.class.getName())
                .putExtra("isShowReceiver", true).putExtra("msgType", MessageTypeBean.TYPE_MESSAGE));
        // The screen opens on the outbox because isShowReceiver is true; visibleList returns
        // whichever tab page is visible.
        ListView list = visibleList(lists);
        waitFor("the outbox", () -> names(list, R.id.tv_content).equals(Arrays.asList("材料进场")));
        // Outbox rows show the receiver's name in tv_username.
        assertEquals("李娜", rowText(row(list, R.id.tv_content, "材料进场"), R.id.tv_username));

        // Switches to the inbox tab; the list is looked up again since each tab has its own
        // ListView.
        click(lists, R.id.tv_receiver);
        ListView inbox = visibleList(lists);
        waitFor("the inbox", () -> names(inbox, R.id.tv_content).equals(Arrays.asList("安全检查", "图纸会审", "周报")));
        // The title carries the unread count in brackets.
        assertEquals("私信(3)", lists.titleText.getText().toString());
        // Marking one read through its swipe menu drops the count to 2 and hides that row's unread
        // dot.
        menuItem(row(inbox, R.id.tv_content, "安全检查"), "标为已读").performClick();
        waitFor("one read", () -> "私信(2)".equals(lists.titleText.getText().toString()));
        assertEquals(View.GONE, row(inbox, R.id.tv_content, "安全检查").findViewById(R.id.iv_unread).getVisibility());

        // edit mode: nothing picked, so nothing to delete; the two others picked and marked read
        click(lists, R.id.right_image);
        ((View) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.popwin_text0).getParent()).performClick();
        // The popup's first item turns on edit mode; idle lets the click's work finish before the
        // flags are read.
        SpineTestSupport.idle();
        assertTrue(lists.isEditMode);
        // With nothing picked, the delete action is not clickable.
        assertTrue(!lists.tvDel.isClickable());
        row(inbox, R.id.tv_content, "图纸会审").findViewById(R.id.checkbox).performClick();
        row(inbox, R.id.tv_content, "周报").findViewById(R.id.checkbox).performClick();
        // With picks made, the bottom action reads 标为已读.
        assertEquals("标为已读", lists.tvMarkupRead.getText().toString());
        click(lists, R.id.tv_readed);
        // At zero unread the title loses its count, and marking read also leaves edit mode.
        waitFor("all read", () -> "私信".equals(lists.titleText.getText().toString()));
        assertTrue(!lists.isEditMode);
        // State 2 is what marking read leaves on each message on the server.
        for (JsonObject m : Mailboxes.inbox(server, Constants.currentUserId)) {
            assertEquals(2, m.get("state").getAsInt());
        }

        // one picked and deleted
        click(lists, R.id.right_image);
        ((View) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.popwin_text0).getParent()).performClick();
        SpineTestSupport.idle();
        row(inbox, R.id.tv_content, "周报").findViewById(R.id.checkbox).performClick();
        click(lists, R.id.tv_del);
        // The deleted row goes from the list and from the server's inbox, which drops from 3 to 2.
        waitFor("the row to go", () -> names(inbox, R.id.tv_content).equals(Arrays.asList("安全检查", "图纸会审")));
        assertEquals(2, Mailboxes.inbox(server, Constants.currentUserId).size());

        // the sent one deleted from the outbox, still in 李娜's inbox
        click(lists, R.id.tv_send);
        // list still holds the outbox ListView found at the start, shown again after tv_send
        // switched tabs.
        menuItem(row(list, R.id.tv_content, "材料进场"), "删除").performClick();
        waitFor("the outbox row to go", () -> names(list, R.id.tv_content).isEmpty());
        assertEquals(0, Mailboxes.outbox(server, Constants.currentUserId).size());
        // Deleting from the outbox leaves the receiver's copy, with the same id.
        assertEquals(sent, Mailboxes.inbox(server, "m102").get(0).get("id").getAsString());
    }

    @Test
    public void emptyInboxStillShowsItsTitle() {
        launchAndLogInDemo();
        MsgListPrivateActivity lists = open(MsgListPrivateActivity.class, new Intent(Intent.ACTION_VIEW).setClassName(
                R.class.getPackage().getName(), MsgListPrivateActivity.class.getName())
                .putExtra("msgType", MessageTypeBean.TYPE_MESSAGE));
        // visibleList idles, so the empty load finishes before the title is read.
        visibleList(lists);
        // With no messages the title shows plain 私信 without a count.
        assertEquals("私信", lists.titleText.getText().toString());
    }

    @Test
    public void receivedMessageIsReadReceiptedItsFileDownloadedAndReplied() throws Exception {
        launchAndLogInDemo();
        String fileId = upload("施工方案.pdf", PLAN);
        // This message asks for a receipt and carries the uploaded file.
        Mailboxes.send(server, "m101", message("请确认施工方案", to(Constants.currentUserId, "演示用户"), true, fileId));
        // An outgoing message to two members with a receipt asked; the next line has m101
        // acknowledge it, so one of two has answered.
        String sent = id(post("/api/outbox/" + Constants.currentUserId + "/message",
                message("材料进场", to("m101", "张伟", "m102", "李娜"), true, null)));
        Mailboxes.receipt(server, "m101", sent);

        MsgListPrivateActivity lists = open(MsgListPrivateActivity.class, new Intent(Intent.ACTION_VIEW).setClassName(
                R.class.getPackage().getName(), MsgListPrivateActivity.class.getName())
                .putExtra("msgType", MessageTypeBean.TYPE_MESSAGE));
        ListView inbox = visibleList(lists);
        waitFor("the inbox", () -> row(inbox, R.id.tv_content, "请确认施工方案") != null);
        View row = row(inbox, R.id.tv_content, "请确认施工方案");
        int position = inbox.getPositionForView(row);
        // Clicking the row opens the details screen for that message.
        inbox.performItemClick(row, position, inbox.getItemIdAtPosition(position));
        Intent detailsIntent = waitForStart(lists, MsgDetailsPrivateActivity.class);
        MsgDetailsPrivateActivity details = open(MsgDetailsPrivateActivity.class, detailsIntent);
        // The details title shows the sender.
        assertEquals("张伟", details.titleText.getText().toString());
        assertEquals("请确认施工方案", text(details, R.id.tv_title));
        assertEquals("演示用户", text(details, R.id.tv_receiver));
        // tv_attach_num holds only the count here, unlike 1个附件 on the create screen.
        assertEquals("1", text(details, R.id.tv_attach_num));
        // Opening an unread message marks it read on the server and sets RESULT_CODE_READED as the
        // screen's result.
        waitFor("marked read", () -> shadowOf(details).getResultCode() == MsgDetailsPrivateActivity.RESULT_CODE_READED);
        // get(0) is the only message in the user's inbox in this test.
        assertEquals(2, Mailboxes.inbox(server, Constants.currentUserId).get(0).get("state").getAsInt());

        // Sending the receipt shows the receipted mark, changes the result to RESULT_CODE_REFRESH
        // and sets acknowledged on the sender's outbox copy.
        click(details, R.id.tv_receipt);
        waitFor("the receipt", () -> details.findViewById(R.id.tv_receipted).getVisibility() == View.VISIBLE);
        assertEquals(MsgDetailsPrivateActivity.RESULT_CODE_REFRESH, shadowOf(details).getResultCode());
        assertTrue(Mailboxes.outbox(server, "m101").get(0).getAsJsonArray("receipts").get(0).getAsJsonObject()
                .get("acknowledged").getAsBoolean());

        // the attachment downloaded, then offered to open
        click(details, R.id.layout_attach);
        MsgAttachListActivity attachments = open(MsgAttachListActivity.class, waitForStart(details, MsgAttachListActivity.class));
        ListView attachList = (ListView) attachments.findViewById(R.id.listview);
        // The row is found once and checked again after the download, so it relies on the row
        // updating in place.
        View attach = row(attachList, R.id.tv_file_name, "施工方案.pdf");
        assertEquals("下载", rowText(attach, R.id.tv_download));
        // The download writes under Constants.PATH_SCARD_DOC_DOWNLOAD by the file's title, and the
        // label turns to 打开 when done.
        attach.findViewById(R.id.layout_download).performClick();
        waitFor("the download", () -> "打开".equals(rowText(attach, R.id.tv_download)));
        assertArrayEquals(PLAN, Files.readAllBytes(Paths.get(Constants.PATH_SCARD_DOC_DOWNLOAD, "施工方案.pdf")));

        // the reply goes back to 张伟 and closes the message
        click(details, R.id.tv_reply);
        // Reply opens a create screen with 回复： before the subject and the original sender as
        // receiver.
        Intent replyIntent = waitForStart(details, MsgCreateActivity.class);
        MsgCreateActivity reply = open(MsgCreateActivity.class, replyIntent);
        assertEquals("回复：请确认施工方案", text(reply, R.id.et_title));
        assertEquals("张伟", text(reply, R.id.tv_receiver));
        type(reply, R.id.et_content, "已确认，按方案施工。");
        click(reply, R.id.right_text);
        waitForStart(reply, MsgListPrivateActivity.class);
        // After sending, the reply screen finishes with RESULT_OK; passing that to the details
        // screen makes it finish too.
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        shadowOf(details).receiveResult(replyIntent, shadowOf(reply).getResultCode(), null);
        assertTrue(details.isFinishing());
        List<JsonObject> hisInbox = Mailboxes.inbox(server, "m101");
        // The reply is the last message in m101's inbox; an earlier message in this test reached
        // m101 as well.
        JsonObject replied = hisInbox.get(hisInbox.size() - 1).getAsJsonObject("detail");
        assertEquals("回复：请确认施工方案", replied.get("subject").getAsString());
        // Only the first line of content is compared; the stored content may go on past a newline.
        assertEquals("已确认，按方案施工。", replied.get("content").getAsString().split("\n")[0]);

        // my own message with a receipt asked: who has answered
        click(lists, R.id.tv_send);
        // The outbox tab's own list, found after the tab switch.
        ListView outbox = visibleList(lists);
        waitFor("the outbox", () -> row(outbox, R.id.tv_content, "材料进场") != null);
        View sentRow = row(outbox, R.id.tv_content, "材料进场");
        // Reuses position from the inbox click.
        position = outbox.getPositionForView(sentRow);
        outbox.performItemClick(sentRow, position, outbox.getItemIdAtPosition(position));
        MsgDetailsPrivateActivity mine = open(MsgDetailsPrivateActivity.class, waitForStart(lists, MsgDetailsPrivateActivity.class));
        // Two receivers, one acknowledged through Mailboxes.receipt above.
        assertEquals("已回执1人, 未回执1人", text(mine, R.id.tv_receipt_details));
        click(mine, R.id.layout_receipt);
        MsgReceiptListActivity receipts = open(MsgReceiptListActivity.class, waitForStart(mine, MsgReceiptListActivity.class));
        ListView receiptList = (ListView) receipts.findViewById(R.id.listview);
        assertEquals("已回执", rowText(row(receiptList, R.id.tv_name, "张伟"), R.id.tv_state));
        assertEquals("未回执", rowText(row(receiptList, R.id.tv_name, "李娜"), R.id.tv_state));
    }

    /** The app's outbox request body (bean MessageCreateBean), with a cloud file if given. */
    private static String message(String subject, String to, boolean receipt, String fileId) {
        // Without a file, widgets is an empty array. With one, it holds a type 2 widget whose
        // style is a JSON string nested in the JSON, hence the double escaping; only that style
        // carries fileId.
        String widgets = fileId == null ? "[]" : "[{\"title\":\"施工方案.pdf\",\"type\":\"2\",\"url\":\"/workspace/message/attachment/wsid/ws1/file/"
                + fileId + "/revisionId/1/type/preview\",\"style\":\"{\\\"extension\\\":\\\"pdf\\\", \\\"fileId\\\":\\\"" + fileId
                + "\\\", \\\"workspaceId\\\":\\\"ws1\\\", \\\"versionIndex\\\": \\\"1\\\"}\"}]";
        // Subject and content go in without escaping, so they must hold no quotes or backslashes;
        // properties is added only when a receipt is asked. Content is the subject plus ，请查收。, so
        // subject 周报 gives content 周报，请查收。
        return "{\"subject\":\"" + subject + "\",\"content\":\"" + subject + "，请查收。\",\"to\":" + to
                + ",\"type\":4,\"channels\":9,\"priority\":1,\"serviceId\":\"message\","
                + "\"serviceName\":\"私信\",\"workspaceId\":\"ws1\",\"workspaceName\":\"项目一\",\"widgets\":" + widgets
                + (receipt ? ",\"properties\":{\"needReceipt\":1}" : "") + "}";
    }

    /** The "to" list of users (id, name, id, name...). */
    private static String to(String... idName) {
        // Takes id and name in pairs: to("m102", "A") gives [{"id":"m102","name":"A"}]. An odd
        // count of arguments throws ArrayIndexOutOfBoundsException at the last id.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < idName.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("{\"id\":\"").append(idName[i]).append("\",\"name\":\"").append(idName[i + 1]).append("\"}");
        }
        return sb.append("]").toString();
    }

    /** Scrolls the member picker's list to a member's row. */
    private static void scrollTo(ListView list, String name) {
        // The position comes from the adapter; idle lets the list lay out that row so row can then
        // find it.
        list.setSelection(position(list, name));
        SpineTestSupport.idle();
    }

    /**
     * Matches getDisplayName on User items only, skipping any other adapter item; returns -1 when
     * no member matches.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && name.equals(((User) item).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    /** The list of the tab shown now. */
    private static ListView visibleList(MsgListPrivateActivity lists) {
        // Idles first so a tab switch or load has settled before visibility is read; the first
        // visible child of fragment_content wins.
        SpineTestSupport.idle();
        ViewGroup content = (ViewGroup) lists.findViewById(R.id.fragment_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View page = content.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE) {
                return (ListView) page.findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no tab shown");
    }

    /**
     * Only laid-out rows are read, in screen order, and rows whose view is missing or empty are
     * skipped, so an off-screen row is never in the result.
     */
    private static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().length() > 0) {
                names.add(t.getText().toString());
            }
        }
        return names;
    }

    /**
     * Exact text match on laid-out rows only; null when none, which the waitFor conditions read as
     * not loaded yet.
     */
    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException when row is null or lacks the view.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The button of a row's swipe menu with this label (shown when the row is swiped left). */
    private static View menuItem(View row, String label) {
        // Depth-first search of the row's view tree; a TextView counts only with the matching
        // label and a click listener, so plain text with the same label is passed over. Null when
        // nothing matches.
        if (row instanceof TextView && label.equals(((TextView) row).getText().toString()) && row.hasOnClickListeners()) {
            return row;
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                View found = menuItem(((ViewGroup) row).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A file put into the root of ws1 as the app uploads one (multipart "file"); returns its id. */
    private String upload(String name, byte[] content) throws Exception {
        // The token goes in an access_token query parameter rather than a header, with size and
        // name also in the query; the body is multipart with boundary cpb.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/workspace/ws1/file/id/root-ws1?file&size="
                + content.length + "&name=" + URLEncoder.encode(name, "UTF-8") + "&access_token=" + Constants.currentToken).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=cpb");
        try (OutputStream os = c.getOutputStream()) {
            // One part named file with the file name and a PDF content type, then the bytes, then
            // the closing boundary.
            os.write(("--cpb\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(content);
            os.write("\r\n--cpb--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // id takes the first quoted "id" value in the reply.
        return id(read(c));
    }

    /** A JSON request with the logged-in user's token, as the app's OkHttp calls send it. */
    private String post(String path, String json) throws Exception {
        // Unlike upload, the token goes in a Bearer header, and the JSON body is written as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String id(String json) {
        // Only a quoted value matches, and the first match wins even if it sits in a nested
        // object.
        Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
