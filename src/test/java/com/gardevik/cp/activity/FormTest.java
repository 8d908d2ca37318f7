/*
 * Exercises the form and case screens reached from the main screen's application tab, against a
 * fresh StubServer for each test. Seed data is made through the server's HTTP API with the demo
 * user's token (draft, submittedCase, cloudFile). The screens are then driven with clicks, touches
 * and pull-up gestures, and each child screen is built from the intent its parent started, with
 * its result fed back through receiveResult. Outcomes are checked on screen and on the stored
 * instance, read back with instance, num and uploads. tearDown waits for requests still in flight
 * before stopping the server.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.CaseListActivity;
import com.gardevik.cp.activity.form.FormNextStateUserSelectActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormCustomItemActivity;
import com.gardevik.cp.activity.form.FormDataTableActivity;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
import com.gardevik.cp.activity.form.FormProceedActivity;
import com.gardevik.cp.activity.form.FormUserListActivity;
import com.gardevik.cp.activity.form.TemplateListActivity;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import cpserver.StubServer;

/** Forms and cases, from the application tab. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * A new server for each test, stopped in tearDown after its pending requests are answered.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Clears a MainTabActivity entry left by a previous test before this test launches the
        // main screen.
        ActivityManagerUtil.remove("MainTabActivity");
        // a device with its storage in place: photos and pictures are written there before upload
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // a late answer (the form's reload after a save) is handled here, not by the next test's screens
        SpineTestSupport.waitForRequests();
        // Stopped only after waitForRequests, so that no request is left pending when the server
        // goes away.
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    // ----------------------------------------------------------------

    @Test
    public void applicationTabListsAppsAndCaseListFiltersByStateAndFlow() throws Exception {
        // Two cases of two templates are put into approval and one draft is made, so that both the
        // flow filter and the state filter have something to narrow.
        submittedCase("tpl-check", "待审的检查");
        submittedCase("tpl-material", "钢筋进场");
        draft("我的草稿", 0);

        MainTabActivity main = launchAndLogInDemo();
        View tab = openApplicationTab(main);
        waitFor("the applications", () -> appNames(tab).contains("质量检查"));
        // The tab lists exactly these two applications, in this order.
        assertEquals(Arrays.asList("质量检查", "请假审批"), appNames(tab));

        clickApp(tab, "质量检查");
        // The case list is started with the application's id in applicationId.
        Intent next = started(main, CaseListActivity.class);
        assertEquals("app-quality", next.getStringExtra("applicationId"));
        CaseListActivity list = open(CaseListActivity.class, next);
        assertEquals("质量检查", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
        ListView rows = listOf(list, R.id.listview);
        waitFor("the cases waiting for approval", () -> texts(rows, R.id.tv_content).size() == 2);
        // The case submitted later is listed first.
        assertEquals(Arrays.asList("钢筋进场", "待审的检查"), texts(rows, R.id.tv_content));
        assertEquals("演示用户发起", texts(rows, R.id.tv_user).get(0));

        // The filter bars act on touch events and not on clicks, so touch sends a down and an up.
        touch(list.findViewById(R.id.lay_flow));
        chooseInPopup("材料验收");
        waitFor("one flow's cases", () -> texts(rows, R.id.tv_content).equals(Collections.singletonList("钢筋进场")));

        touch(list.findViewById(R.id.lay_flow));
        chooseInPopup("全部流程");
        waitFor("all flows' cases", () -> texts(rows, R.id.tv_content).size() == 2);
        touch(list.findViewById(R.id.lay_state));
        chooseInPopup("草稿");
        // The state filter narrows the list to the one draft, whose state button reads 草稿.
        waitFor("the drafts", () -> texts(rows, R.id.tv_content).equals(Collections.singletonList("我的草稿")));
        assertEquals("草稿", texts(rows, R.id.btn_state).get(0));
    }

    /**
     * With 21 cases, the first page holds 20 and the second holds 1; further pulls must report the
     * last page and add nothing.
     */
    @Test
    public void caseListLoadsTheNextPageOnPullUpUntilTheLast() throws Exception {
        for (int i = 1; i <= 21; i++) {
            submittedCase("tpl-material", "材料" + i);
        }
        CaseListActivity list = openCaseList();
        ListView rows = listOf(list, R.id.listview);
        // Minus 1 leaves out the pull-to-refresh header, which the adapter counts as an item: 21
        // items on the first page means 20 cases.
        waitFor("the first page", () -> rows.getAdapter().getCount() - 1 == 20);

        pullUp(list);
        waitFor("the second page", () -> rows.getAdapter().getCount() - 1 == 21);
        // Two more pulls past the last page: the list answers with a toast and the count stays at
        // 21.
        pullUp(list);
        pullUp(list);
        waitFor("the end of the list", () -> "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, rows.getAdapter().getCount() - 1);
    }

    // ----------------------------------------------------------------

    @Test
    public void newFormFromTemplateIsFilledInAndSavedAsDraft() throws Exception {
        // A file in the workspace's documents, which the attachment field links to later.
        String cloudFile = cloudFile("检查规范.pdf", "规范内容");
        CaseListActivity list = openCaseList();

        // layout_right on the case list opens the template list.
        list.findViewById(R.id.layout_right).performClick();
        TemplateListActivity templates = open(TemplateListActivity.class, started(list, TemplateListActivity.class));
        ListView flows = listOf(templates, R.id.listview);
        waitFor("the templates", () -> texts(flows, R.id.tv_file_name).contains("现场检查"));
        // Position 1, because position 0 of this pull-to-refresh list is its header.
        flows.performItemClick(flows.getChildAt(1), 1, 1);
        FormDetailsActivity form = open(FormDetailsActivity.class, started(templates, FormDetailsActivity.class));
        ListView fields = listOf(form, R.id.listview);
        // Opening a template makes an unpublished instance on the server. Its id is read by
        // reflection once it is set, and the upload checks below query that instance.
        waitFor("the form's fields and its unpublished instance", () -> fieldRow(fields, "Input_1") != null && caseId(form) != null);
        String id = caseId(form);

        // a name is required
        EditText name = (EditText) form.findViewById(R.id.et_desc);
        // An empty name blocks the draft save with a toast before anything is sent.
        name.setText("");
        form.findViewById(R.id.tv_draft).performClick();
        idle();
        assertEquals("请输入表单名称", ShadowToast.getTextOfLatestToast());
        name.setText("三层楼板检查");

        ((EditText) fieldRow(fields, "Input_1").findViewById(R.id.edittext)).setText("楼板裂缝");

        // The date picker is confirmed with whatever date it shows; later only a positive stored
        // timestamp is checked.
        fieldRow(fields, "Date_2").findViewById(R.id.tv_date).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_date_picker_confirm).performClick();

        // drop-down: search, add a value of one's own, pick it
        fieldRow(fields, "Select_3").findViewById(R.id.lay_spinner).performClick();
        // The spinner starts FormCustomItemActivity; the started intent is kept so the pick can be
        // fed back to the form.
        Intent pick = started(form, FormCustomItemActivity.class);
        FormCustomItemActivity items = open(FormCustomItemActivity.class, com.gardevik.cp.AppLauncher.copy(pick));
        EditText search = (EditText) items.findViewById(R.id.et_search);
        // A search text that matches no option reveals tv_add, which adds the typed text as an
        // option.
        search.setText("钢结构");
        assertEquals(View.VISIBLE, items.findViewById(R.id.tv_add).getVisibility());
        items.findViewById(R.id.tv_add).performClick();
        // Narrowing the search to one character leaves the new option at position 0, which is then
        // picked.
        search.setText("钢");
        ListView options = (ListView) items.findViewById(R.id.listview);
        idle();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // The pick reaches the form as RESULT_OK with the item screen's own result intent.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(items).getResultIntent());

        // members and departments come back from the picker
        fieldRow(fields, "UserSelect_4").findViewById(R.id.lay_add).performClick();
        Intent members = started(form, MemberSelectActivity.class);
        // The member picker is built and used as a user would use it.
        MemberSelectActivity picker = open(MemberSelectActivity.class, members);
        ListView people = ((PullToRefreshListView) picker.findViewById(R.id.lv_member)).getRefreshableView();
        waitFor("the members", () -> memberRow(people, "李娜") != null);
        memberRow(people, "李娜").performClick();
        picker.findViewById(R.id.layout_right).performClick();
        waitFor("the picked member saved into the form", picker::isFinishing);
        shadowOf(form).receiveResult(members, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        fieldRow(fields, "UserSelect_5").findViewById(R.id.lay_add).performClick();
        Intent deps = started(form, MemberSelectActivity.class);
        // The department pick skips the picker: picked builds the result it would give, with
        // result code 50.
        shadowOf(form).receiveResult(deps, 50, picked(deps, "UserSelect_5", "dep", "d12", "土建组"));
        // The drop-down shows the added option, which proves the earlier pick reached the form.
        assertEquals("钢结构", ((TextView) fieldRow(fields, "Select_3").findViewById(R.id.tv_spinner)).getText().toString());

        // a cloud file
        fieldRow(fields, "Attachment_6").findViewById(R.id.lay_add).performClick();
        idle();
        // tv_first in the attachment dialog takes the cloud-file route, which starts
        // SelectFileActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_first).performClick();
        Intent files = started(form, SelectFileActivity.class);
        FileItem file = new FileItem();
        file.setId(cloudFile);
        // Only the id is set on the FileItem; it is delivered under selectFileItem with code
        // 10000110, and uploads then polls until the server lists one file for the field.
        shadowOf(form).receiveResult(files, 10000110, new Intent().putExtra("selectFileItem", file));
        waitFor("the linked file", () -> uploads(id, "Attachment_6").size() == 1);

        // a picture from the gallery
        View grid = fieldRow(fields, "AttachmentPic_7").findViewById(R.id.gv_pics);
        GridView pics = (GridView) grid;
        // The add-picture cell is the grid's last item; its view is built fresh from the adapter
        // and clicked.
        pics.getAdapter().getView(pics.getAdapter().getCount() - 1, null, pics).findViewById(R.id.lay_add_pic).performClick();
        idle();
        // tv_zero chooses the gallery, which the form asks for with ACTION_GET_CONTENT.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_zero).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picture file is written by picture(); storage was marked as mounted in setUp.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        waitFor("the uploaded picture", () -> uploads(id, "AttachmentPic_7").size() == 1);

        // a signature: none yet, so the signature screen opens; back from it the field is signed
        fieldRow(fields, "Signature_8").findViewById(R.id.layout_add).performClick();
        Intent sign = started(form, AddSignatureActivity.class);
        // The signature is stored through the API before the signature screen's result is handed
        // back, so the form finds one on its return.
        call("POST", "/workspace/api/v2017/sign/name?length=3", "png");
        shadowOf(form).receiveResult(sign, Activity.RESULT_OK, null);
        waitFor("the signed field", () -> fieldRow(fields, "Signature_8").findViewById(R.id.iv_sign).getVisibility() == View.VISIBLE);

        form.findViewById(R.id.tv_draft).performClick();
        waitFor("the saved draft", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // State 0, the value draft() also uses for drafts.
        JsonObject saved = instance(id);
        assertEquals(0, saved.get("state").getAsInt());
        assertEquals("三层楼板检查", saved.get("name").getAsString());
        // Text values are stored as arrays of strings.
        assertEquals("[\"楼板裂缝\"]", field(saved, "Input_1").get("value").toString());
        assertTrue(field(saved, "Date_2").getAsJsonArray("value").get(0).getAsLong() > 0);
        // The stored value is the index of the added option, 3, which is where the option sits in
        // the stored option list.
        assertEquals(3, field(saved, "Select_3").getAsJsonArray("value").get(0).getAsInt());
        assertEquals("钢结构", field(saved, "Select_3").getAsJsonArray("option").get(3).getAsJsonObject().get("value").getAsString());
        JsonObject selected = saved.getAsJsonObject("UserSelectObjData");
        assertEquals("m102", selected.getAsJsonObject("UserSelect_4").getAsJsonArray("UserSelectedData").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("d12", selected.getAsJsonObject("UserSelect_5").getAsJsonArray("DepSelectedData").get(0).getAsJsonObject().get("depid").getAsString());
        assertEquals("检查规范.pdf", uploads(id, "Attachment_6").get(0).getAsJsonObject().get("fileName").getAsString());
        // The signature is stored under u1, the demo user who signed it.
        assertEquals("u1", field(saved, "Signature_8").getAsJsonArray("value").get(0).getAsJsonObject().get("userId").getAsString());
    }

    // ----------------------------------------------------------------

    @Test
    public void draftGetsItsApproversAndCopyUsersAndIsSubmitted() throws Exception {
        // A draft whose data table already holds one row, so that adding a row makes two.
        String id = draft("二层检查", 0);
        CaseListActivity list = openCaseList();
        ListView rows = listOf(list, R.id.listview);
        touch(list.findViewById(R.id.lay_state));
        chooseInPopup("草稿");
        waitFor("the draft", () -> texts(rows, R.id.tv_content).contains("二层检查"));
        // Position 1 is the first row below the header.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        FormDetailsActivity form = open(FormDetailsActivity.class, started(list, FormDetailsActivity.class));
        ListView fields = listOf(form, R.id.listview);
        waitFor("the draft's fields", () -> fieldRow(fields, "Input_1") != null);

        // 检查内容 is required
        form.findViewById(R.id.tv_next).performClick();
        idle();
        assertEquals("请填写检查内容", ShadowToast.getTextOfLatestToast());
        ((EditText) fieldRow(fields, "Input_1").findViewById(R.id.edittext)).setText("外墙渗水");
        // one more data-table row
        fieldRow(fields, "DataTable_10").findViewById(R.id.tv_tip).performClick();
        Intent opened = started(form, FormDataTableActivity.class);
        FormDataTableActivity table = open(FormDataTableActivity.class, opened);
        // tv_bottom on the table adds a row on a row screen; tv_bottom there saves the row.
        table.findViewById(R.id.tv_bottom).performClick();
        Intent add = started(table, FormDataTableRowDetailsActivity.class);
        FormDataTableRowDetailsActivity row = open(FormDataTableRowDetailsActivity.class, add);
        ((EditText) listOf(row, R.id.listview).getAdapter().getView(1, null, listOf(row, R.id.listview))
                .findViewById(R.id.edittext)).setText("锈蚀");
        row.findViewById(R.id.tv_bottom).performClick();
        shadowOf(table).receiveResult(add, Activity.RESULT_OK, shadowOf(row).getResultIntent());
        // layout_left closes the table, and its result intent carries the rows back to the form.
        table.findViewById(R.id.layout_left).performClick();
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(table).getResultIntent());
        form.findViewById(R.id.tv_next).performClick();
        // With the form complete, tv_next starts the screen where stages and their people are
        // chosen.
        FormProceedActivity proceed = open(FormProceedActivity.class, started(form, FormProceedActivity.class));

        // 审核: one more approver, and a copy user
        ListView stages = listOf(proceed, R.id.listview);
        // Position 2 of the stage list is 审核.
        assertEquals("审核", ((TextView) stages.getAdapter().getView(2, null, stages).findViewById(R.id.tv_state_name)).getText().toString());
        stages.getAdapter().getView(2, null, stages).findViewById(R.id.layout_task_user).performClick();
        // The stage's users screen adds approvers through btn_add; the member picker's plain-mode
        // result is built by chosen.
        FormUserListActivity users = open(FormUserListActivity.class, started(proceed, FormUserListActivity.class));
        users.findViewById(R.id.btn_add).performClick();
        shadowOf(users).receiveResult(started(users, MemberSelectActivity.class), Activity.RESULT_OK, chosen("m101", "张伟"));
        // tv_copyuser switches the users screen to copy users, so the next added member is a copy
        // user.
        users.findViewById(R.id.tv_copyuser).performClick();
        idle();
        users.findViewById(R.id.btn_add).performClick();
        shadowOf(users).receiveResult(started(users, MemberSelectActivity.class), Activity.RESULT_OK, chosen("m102", "李娜"));
        users.findViewById(R.id.layout_left).performClick();
        assertTrue(users.isFinishing());
        // The users screen's own intent serves as the request intent when its result is fed to the
        // proceed screen.
        shadowOf(proceed).receiveResult(users.getIntent(), Activity.RESULT_OK, shadowOf(users).getResultIntent());
        assertEquals("演示用户，张伟，李娜(抄送)",
                ((TextView) stages.getAdapter().getView(2, null, stages).findViewById(R.id.tv_users)).getText().toString());

        // Submitting finishes the proceed screen with result code 11.
        proceed.findViewById(R.id.tv_submit).performClick();
        waitFor("the submitted case", proceed::isFinishing);
        assertEquals(11, shadowOf(proceed).getResultCode());
        JsonObject sent = instance(id);
        assertEquals(1, sent.get("state").getAsInt());
        // The case moves on to stage 2, and its 审核 stage is read at index 1 of the stored stages.
        assertEquals(2, sent.get("currentStage").getAsInt());
        JsonObject audit = sent.getAsJsonObject("workflow").getAsJsonArray("stages").get(1).getAsJsonObject();
        // Approvers keep their order, the stage's existing approver first and the added one after
        // it; the copy user is stored in participators.
        assertEquals("[\"u1\",\"m101\"]", ids(audit.getAsJsonArray("assignees")));
        assertEquals("[\"m102\"]", ids(audit.getAsJsonArray("participators")));
        assertEquals("外墙渗水", field(sent, "Input_1").getAsJsonArray("value").get(0).getAsString());

        // the submitted case opens, and its data table shows both rows
        touch(list.findViewById(R.id.lay_state));
        // The 我发起的 filter lists the submitted case; the check that 草稿 is no longer shown makes
        // sure the list is not the earlier drafts view.
        chooseInPopup("我发起的");
        waitFor("the submitted case", () -> texts(rows, R.id.tv_content).contains("二层检查") && !texts(rows, R.id.btn_state).contains("草稿"));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        CaseDetailActivity detail = open(CaseDetailActivity.class, started(list, CaseDetailActivity.class));
        // The case detail screen holds its form in formFrag, which has its own pull-to-refresh
        // list.
        ListView caseFields = ((PullToRefreshListView) detail.formFrag.getView().findViewById(R.id.listview)).getRefreshableView();
        waitFor("the case's form", () -> fieldRow(caseFields, "DataTable_10") != null);
        fieldRow(caseFields, "DataTable_10").findViewById(R.id.tv_tip).performClick();
        FormDataTableActivity shown = open(FormDataTableActivity.class, started(detail, FormDataTableActivity.class));
        // The stored table shows the seeded row and the added one.
        assertEquals("渗水", rowText(listOf(shown, R.id.listview), 0, R.id.tv_content));
        assertEquals("锈蚀", rowText(listOf(shown, R.id.listview), 1, R.id.tv_content));
    }

    /**
     * A submit whose save of the case fails must leave the proceed screen open and the case still
     * a draft on the server.
     */
    @Test
    public void submitWhoseSaveFailsIsNotSent() throws Exception {
        String id = draft("屋面检查", 0);
        FormDetailsActivity form = openDraft("屋面检查");
        ((EditText) fieldRow(listOf(form, R.id.listview), "Input_1").findViewById(R.id.edittext)).setText("防水层起鼓");
        form.findViewById(R.id.tv_next).performClick();
        FormProceedActivity proceed = open(FormProceedActivity.class, started(form, FormProceedActivity.class));

        // the network is gone as the case is saved, and back before the failure is shown
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        proceed.findViewById(R.id.tv_submit).performClick();
        shadowOf(cm).setActiveNetworkInfo(network);
        // All requests are answered before the screen and the server are checked.
        SpineTestSupport.waitForRequests();
        assertFalse(proceed.isFinishing());
        // The case is still in state 0, the draft state.
        assertEquals(0, num(id, "state"));
    }

    // ----------------------------------------------------------------

    @Test
    public void approverEditsWritableFieldApprovesChoosingNextApproversThenRejects() throws Exception {
        // The case starts at its first approval stage, with the demo user as approver.
        String id = submittedCase("外墙检查");
        CaseListActivity list = openCaseList();
        ListView rows = listOf(list, R.id.listview);
        waitFor("the case waiting for approval", () -> texts(rows, R.id.tv_content).contains("外墙检查"));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        CaseDetailActivity detail = open(CaseDetailActivity.class, started(list, CaseDetailActivity.class));
        ListView fields = ((PullToRefreshListView)
                detail.formFrag.getView().findViewById(R.id.listview)).getRefreshableView();
        waitFor("the case's form", () -> fieldRow(fields, "TextInput_11") != null);
        // The title shows the case as in progress, and the approve button is shown to this
        // approver.
        assertEquals("进行中", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        assertTrue(detail.findViewById(R.id.tv_agree).isShown());
        // Input_1 is not writable at this stage, so its edit text is not focusable; TextInput_11
        // is the one field to fill in.
        assertFalse(fieldRow(fields, "Input_1").findViewById(R.id.edittext).isFocusable());

        // the progress tab: 审核 waits for the demo user
        ((TabLayout) detail.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle();
        ListView stages = ((PullToRefreshListView)
                detail.proceedFrag.getView().findViewById(R.id.listview)).getRefreshableView();
        assertEquals("演示用户", ((TextView) stages.getAdapter().getView(2, null, stages).findViewById(R.id.tv_users)).getText().toString());

        // 审核意见 is required of this stage
        detail.findViewById(R.id.tv_agree).performClick();
        idle();
        assertEquals("请填写审核意见", ShadowToast.getTextOfLatestToast());
        ((EditText) fieldRow(fields, "TextInput_11").findViewById(R.id.edittext)).setText("同意整改方案");
        ((EditText) detail.findViewById(R.id.et_comment)).setText("尽快处理");
        detail.findViewById(R.id.tv_agree).performClick();
        // Approving starts the next-approver screen; tv_bottom confirms it as it is shown, and the
        // screen finishes once the server answers.
        Intent choose = started(detail, FormNextStateUserSelectActivity.class);
        FormNextStateUserSelectActivity next = open(FormNextStateUserSelectActivity.class, choose);
        next.findViewById(R.id.tv_bottom).performClick();
        waitFor("the approval", next::isFinishing);
        shadowOf(detail).receiveResult(choose, Activity.RESULT_OK, null);
        JsonObject approved = instance(id);
        // The approval moves the case to stage 3, records operation code 2 for this approver with
        // the comment, and stores the opinion in the form.
        assertEquals(3, approved.get("currentStage").getAsInt());
        JsonObject audit = approved.getAsJsonObject("workflow").getAsJsonArray("stages").get(1).getAsJsonObject();
        assertEquals(2, audit.getAsJsonArray("assignees").get(0).getAsJsonObject().get("operationCode").getAsInt());
        assertEquals("尽快处理", audit.getAsJsonArray("assignees").get(0).getAsJsonObject().get("operationComment").getAsString());
        assertEquals("同意整改方案", field(approved, "TextInput_11").getAsJsonArray("value").get(0).getAsString());
        // At the next stage the form reloads with TextInput_11 read-only, which marks the reload
        // as done.
        waitFor("the case at 审批", () -> fieldRow(fields, "TextInput_11") != null
                && !fieldRow(fields, "TextInput_11").findViewById(R.id.edittext).isFocusable());

        // 审批 sends it back to 审核
        detail.findViewById(R.id.tv_reject).performClick();
        idle();
        // The reject button opens a dialog whose tv_second entry sends the case back one stage.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second).performClick();
        waitFor("the case back at 审核", () -> num(id, "currentStage") == 2);
        // The case goes back to stage 2 but keeps state 1.
        assertEquals(1, num(id, "state"));
    }

    /**
     * The case's creator copies it into a new draft from the title menu, then deletes it from a
     * second detail screen.
     */
    @Test
    public void creatorCopiesCaseToNewDraftAndDeletesIt() throws Exception {
        String id = submittedCase("管线检查");
        CaseListActivity list = openCaseList();
        ListView rows = listOf(list, R.id.listview);
        touch(list.findViewById(R.id.lay_state));
        chooseInPopup("我发起的");
        waitFor("my case", () -> texts(rows, R.id.tv_content).contains("管线检查"));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent opened = started(list, CaseDetailActivity.class);
        // The list tells the detail screen that the user created this case.
        assertTrue(opened.getBooleanExtra("isCreater", false));
        CaseDetailActivity detail = open(CaseDetailActivity.class, opened);

        // layout_right opens the title bar's drop-down menu, whose entries menuItem finds by text.
        detail.findViewById(R.id.layout_right).performClick();
        menuItem("复制").performClick();
        // Copying starts the form screen with the new draft as its template extra and finishes the
        // detail screen.
        Intent copy = started(detail, FormDetailsActivity.class);
        assertTrue(detail.isFinishing());
        TemplateBean draft = (TemplateBean) copy.getSerializableExtra("template");
        // The copy is stored on the server as a draft with the original name.
        assertEquals(0, instance(draft._id).get("state").getAsInt());
        assertEquals("管线检查", instance(draft._id).get("name").getAsString());

        // A fresh detail screen from the same intent, since the first one finished.
        CaseDetailActivity again = open(CaseDetailActivity.class, opened);
        again.findViewById(R.id.layout_right).performClick();
        menuItem("删除").performClick();
        waitFor("the deleted case", again::isFinishing);
        // Deleting finishes the screen with result code 10, and the server then answers 404 for
        // the case.
        assertEquals(10, shadowOf(again).getResultCode());
        assertEquals(404, status("GET", "/form/api/instance/" + id));
        // Fed result code 10, the list drops the row at once, with no waiting.
        shadowOf(list).receiveResult(opened, 10, null);
        assertFalse(texts(rows, R.id.tv_content).contains("管线检查"));
    }

    // ----------------------------------------------------------------

    @Test
    public void subFormOfDraftIsFilledInAndSaved() throws Exception {
        // A draft with a linked sub-form field; the sub-form is filled in and saved on its own
        // screen.
        String id = draft("管道试压", 0);
        FormDetailsActivity form = openDraft("管道试压");
        ListView fields = listOf(form, R.id.listview);
        // tv_form on the link field opens the sub-form in FormComponentActivity.
        fieldRow(fields, "LinkForm_9").findViewById(R.id.tv_form).performClick();
        FormComponentActivity sub = open(FormComponentActivity.class, started(form, FormComponentActivity.class));
        ListView subFields = listOf(sub, R.id.listview);
        waitFor("the sub-form", () -> fieldRow(subFields, "Input_201") != null);
        assertEquals("整改记录", ((TextView) sub.findViewById(R.id.title_text)).getText().toString());

        // 整改措施 is required
        sub.findViewById(R.id.tv_save).performClick();
        idle();
        assertEquals("请填写整改措施", ShadowToast.getTextOfLatestToast());
        ((EditText) fieldRow(subFields, "Input_201").findViewById(R.id.edittext)).setText("更换阀门");
        sub.findViewById(R.id.tv_save).performClick();
        waitFor("the saved sub-form", sub::isFinishing);

        // The parent instance stores the sub-form's id under components.LinkForm_9, and the
        // sub-form's data is read from its own endpoint.
        String componentId = instance(id).getAsJsonObject("components").getAsJsonObject("LinkForm_9").get("id").getAsString();
        JsonObject stored = api("GET", "/form/api/instance/component/" + componentId, null).getAsJsonObject();
        assertEquals("更换阀门", field(stored, "Input_201").getAsJsonArray("value").get(0).getAsString());
    }

    /**
     * A data table is edited through its screens: rows are added, deleted from their detail pages,
     * and edited, and the form is then saved as a draft.
     */
    @Test
    public void dataTableRowsAreAddedEditedAndDeletedAndTheDraftSaved() throws Exception {
        String id = draft("设备巡检", 0);
        FormDetailsActivity form = openDraft("设备巡检");
        ListView fields = listOf(form, R.id.listview);
        fieldRow(fields, "DataTable_10").findViewById(R.id.tv_tip).performClick();
        Intent opened = started(form, FormDataTableActivity.class);
        FormDataTableActivity table = open(FormDataTableActivity.class, opened);
        ListView rows = listOf(table, R.id.listview);
        // rowText adds 1 for the header, so row 0 is the first data row, which draft() seeded.
        assertEquals("第1行", rowText(rows, 0, R.id.tv_row));
        assertEquals("渗水", rowText(rows, 0, R.id.tv_content));

        // a new row: 问题 is required
        table.findViewById(R.id.tv_bottom).performClick();
        Intent add = started(table, FormDataTableRowDetailsActivity.class);
        FormDataTableRowDetailsActivity row = open(FormDataTableRowDetailsActivity.class, add);
        // Position 1 of a row screen's list holds the 问题 input.
        ListView cells = listOf(row, R.id.listview);
        // Saving a new row with an empty problem stops at a toast.
        row.findViewById(R.id.tv_bottom).performClick();
        idle();
        assertEquals("请填写问题", ShadowToast.getTextOfLatestToast());
        ((EditText) cells.getAdapter().getView(1, null, cells).findViewById(R.id.edittext)).setText("锈蚀");
        row.findViewById(R.id.tv_bottom).performClick();
        shadowOf(table).receiveResult(add, Activity.RESULT_OK, shadowOf(row).getResultIntent());
        assertEquals("锈蚀", rowText(rows, 1, R.id.tv_content));

        // one more, then deleted again
        table.findViewById(R.id.tv_bottom).performClick();
        Intent third = started(table, FormDataTableRowDetailsActivity.class);
        FormDataTableRowDetailsActivity extra = open(FormDataTableRowDetailsActivity.class, third);
        ((EditText) listOf(extra, R.id.listview).getAdapter().getView(1, null, listOf(extra, R.id.listview))
                .findViewById(R.id.edittext)).setText("漏油");
        extra.findViewById(R.id.tv_bottom).performClick();
        shadowOf(table).receiveResult(third, Activity.RESULT_OK, shadowOf(extra).getResultIntent());
        // Adapter positions count the header, so position 3 is the third data row: header at 0,
        // then rows at 1, 2 and 3.
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.lay_details).performClick();
        Intent view = started(table, FormDataTableRowDetailsActivity.class);
        FormDataTableRowDetailsActivity shown = open(FormDataTableRowDetailsActivity.class, view);
        assertEquals("第3行", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
        // layout_right on an existing row's page deletes it; the page's result code and intent are
        // handed to the table.
        shown.findViewById(R.id.layout_right).performClick();
        shadowOf(table).receiveResult(view, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        // Two adapter entries are not rows, so a count of 4 means the two data rows remain.
        assertEquals(2, rows.getAdapter().getCount() - 2);

        // two more, then 第3行 deleted: the last moves up to 第3行 and is deleted as that
        for (String problem : new String[]{"漏油", "裂缝"}) {
            table.findViewById(R.id.tv_bottom).performClick();
            Intent more = started(table, FormDataTableRowDetailsActivity.class);
            FormDataTableRowDetailsActivity added = open(FormDataTableRowDetailsActivity.class, more);
            ((EditText) listOf(added, R.id.listview).getAdapter().getView(1, null, listOf(added, R.id.listview))
                    .findViewById(R.id.edittext)).setText(problem);
            added.findViewById(R.id.tv_bottom).performClick();
            shadowOf(table).receiveResult(more, Activity.RESULT_OK, shadowOf(added).getResultIntent());
        }
        // Each pass deletes position 3. After the first delete, the last row has moved up to 第3行,
        // so the second pass finds the next problem there.
        for (String deleted : new String[]{"漏油", "裂缝"}) {
            assertEquals("第3行", rowText(rows, 2, R.id.tv_row));
            assertEquals(deleted, rowText(rows, 2, R.id.tv_content));
            rows.getAdapter().getView(3, null, rows).findViewById(R.id.lay_details).performClick();
            Intent del = started(table, FormDataTableRowDetailsActivity.class);
            FormDataTableRowDetailsActivity gone = open(FormDataTableRowDetailsActivity.class, del);
            gone.findViewById(R.id.layout_right).performClick();
            shadowOf(table).receiveResult(del, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
        }
        assertEquals(2, rows.getAdapter().getCount() - 2);
        assertEquals("锈蚀", rowText(rows, 1, R.id.tv_content));

        // the first row, edited on its own page
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.lay_details).performClick();
        Intent first = started(table, FormDataTableRowDetailsActivity.class);
        FormDataTableRowDetailsActivity edit = open(FormDataTableRowDetailsActivity.class, first);
        ListView firstCells = listOf(edit, R.id.listview);
        ((EditText) firstCells.getAdapter().getView(2, null, firstCells).findViewById(R.id.edittext)).setText("2");
        edit.findViewById(R.id.layout_left).performClick();
        shadowOf(table).receiveResult(first, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        // the details page shows every row; back to the form, which is saved as a draft
        table.findViewById(R.id.layout_right).performClick();
        Intent all = started(table, FormDataTableDetailsActivity.class);
        FormDataTableDetailsActivity details = open(FormDataTableDetailsActivity.class, all);
        ListView detailRows = listOf(details, R.id.listview);
        assertEquals("第2行", rowText(detailRows, 1, R.id.tv_row));
        details.findViewById(R.id.layout_left).performClick();
        shadowOf(table).receiveResult(all, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        table.findViewById(R.id.layout_left).performClick();
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(table).getResultIntent());
        // the row pages' own saves answer first, and the toast of the last row's save is cleared
        SpineTestSupport.waitForRequests();
        ShadowToast.reset();
        form.findViewById(R.id.tv_draft).performClick();
        waitFor("the saved draft", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));

        // Data rows start at stored index 1, the index draft() filled; so three stored rows hold
        // the two data rows, the edited first and then the added one.
        JsonArray stored = field(instance(id), "DataTable_10").getAsJsonArray("rows");
        assertEquals(3, stored.size());
        assertEquals("渗水", cell(stored, 1, 0));
        assertEquals("2", cell(stored, 1, 1));
        assertEquals("锈蚀", cell(stored, 2, 0));
    }

    // ---------------------------------------------------------------- helpers: screens

    /** From the start, the drafts of the 质量检查 application, and this draft opened. */
    private FormDetailsActivity openDraft(String name) {
        // The first page and the flows are already answered by openCaseList before the state
        // filter is touched.
        CaseListActivity list = openCaseList();
        ListView rows = listOf(list, R.id.listview);
        touch(list.findViewById(R.id.lay_state));
        chooseInPopup("草稿");
        waitFor("the draft", () -> texts(rows, R.id.tv_content).contains(name));
        // Adding 1 turns the index among the visible texts into the list position past the header,
        // which holds while the rows on screen start at the first item.
        int at = texts(rows, R.id.tv_content).indexOf(name) + 1;
        rows.performItemClick(rows.getChildAt(at), at, at);
        FormDetailsActivity form = open(FormDetailsActivity.class, started(list, FormDetailsActivity.class));
        ListView fields = listOf(form, R.id.listview);
        // The draft counts as opened once its data-table field is listed.
        waitFor("the draft's fields", () -> fieldRow(fields, "DataTable_10") != null);
        return form;
    }

    /** A text of a row of a list with the pull-to-refresh header (a fresh row view). */
    private static String rowText(ListView list, int row, int id) {
        // A fresh view from the adapter, not a child on screen, so rows scrolled out of view can
        // be read too.
        return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
    }

    /** The value of a data-table cell (column col of row) of a stored form. */
    private static String cell(JsonArray rows, int row, int col) {
        // The path is cols[col].children[0].value; an empty value array reads as "".
        JsonArray value = rows.get(row).getAsJsonObject().getAsJsonArray("cols").get(col).getAsJsonObject()
                .getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("value");
        return value.size() == 0 ? "" : value.get(0).getAsString();
    }

    /** The entry with this text in the title bar's drop-down menu. */
    private static View menuItem(String text) {
        // Entries are popwin_text0 to popwin_text5, resolved by name with getIdentifier; an id of
        // 0 means no such resource. The clickable entry is the text's parent.
        idle();
        assertNotNull("a menu", DialogUtil.mPopupWindow);
        View root = DialogUtil.mPopupWindow.getContentView();
        for (int i = 0; i < 6; i++) {
            int id = root.getResources().getIdentifier("popwin_text" + i, "id", root.getContext().getPackageName());
            TextView t = id == 0 ? null : (TextView) root.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) {
                return (View) t.getParent();
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** What the member picker hands back in its plain mode: the members chosen. */
    private static Intent chosen(String id, String name) {
        // A single User with an id and a display name, in an ArrayList under the users extra.
        User u = new User();
        u.setUserId(id);
        u.setDisplayName(name);
        ArrayList<User> users = new ArrayList<>();
        users.add(u);
        return new Intent().putExtra("users", users);
    }

    /** The ids of a list of people, as JSON. */
    private static String ids(JsonArray people) {
        // The ids are collected in order into a JSON array string, so a test compares order and
        // content at once.
        JsonArray out = new JsonArray();
        for (JsonElement p : people) {
            out.add(p.getAsJsonObject().get("id").getAsString());
        }
        return out.toString();
    }

    /**
     * Waits for the activity to start a screen of this class and returns its intent. System
     * requests it makes meanwhile (implicit intents, e.g. asking for permissions) are passed over.
     */
    private static Intent started(Activity activity, Class<? extends Activity> cls) {
        // Inside the wait, intents without a component are consumed until an explicit one is next
        // or none is left. The explicit intent is then taken and must be of the expected class, or
        // the test fails.
        waitFor(cls.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();
                next = shadowOf(activity).peekNextStartedActivity();
            }
            return next != null;
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** From the start to the 质量检查 application's case list, as a user goes there. */
    private CaseListActivity openCaseList() {
        // The 质量检查 application must be listed before it can be clicked, since the tab loads its
        // applications asynchronously.
        MainTabActivity main = launchAndLogInDemo();
        View tab = openApplicationTab(main);
        waitFor("the applications", () -> appNames(tab).contains("质量检查"));
        clickApp(tab, "质量检查");
        CaseListActivity list = open(CaseListActivity.class, started(main, CaseListActivity.class));
        // the first page and the flows answered (a later filter's answer must not come before them)
        SpineTestSupport.waitForRequests();
        return list;
    }

    /** The row of a form field (a fresh row view of the list's adapter), or null while not listed. */
    private static View fieldRow(ListView list, String fieldId) {
        // Matches on the adapter's FieldsBean item, not on text, and builds the row view fresh. It
        // returns null while the adapter is missing or the field is not yet loaded, so waitFor can
        // poll it.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof TemplateBean.LayoutBean.FieldsBean && fieldId.equals(((TemplateBean.LayoutBean.FieldsBean) item).id)) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** The member picker's row for this name (a fresh row view of its list), or null. */
    private static View memberRow(ListView list, String name) {
        // Matches on the adapter's User item by display name; null while the list or the member is
        // not loaded, so waitFor can poll it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && name.equals(((User) item).getDisplayName())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** What the member picker hands back for a form field: the form's selections with this one saved. */
    private static Intent picked(Intent started, String fieldId, String type, String id, String name) {
        // The one pick goes into DepSelectedData for type dep, otherwise into UserSelectedData.
        // The form's other selections are copied from the started intent's templete extra and this
        // field's entry is replaced, so earlier picks such as UserSelect_4 are kept.
        TemplateBean.UserSelectBean.UserSelecteDetails d = new TemplateBean.UserSelectBean.UserSelecteDetails();
        d.type = type;
        d.name = name;
        TemplateBean.UserSelectBean bean = new TemplateBean.UserSelectBean();
        bean.UserSelectedData = new ArrayList<>();
        bean.DepSelectedData = new ArrayList<>();
        if ("dep".equals(type)) {
            d.depid = id;
            bean.DepSelectedData.add(d);
        } else {
            d.id = id;
            bean.UserSelectedData.add(d);
        }
        TemplateBean template = (TemplateBean) started.getSerializableExtra("templete");
        HashMap<String, TemplateBean.UserSelectBean> map = new HashMap<>();
        if (template.UserSelectObjData != null) {
            map.putAll(template.UserSelectObjData);
        }
        map.put(fieldId, bean);
        return new Intent().putExtra("UserSelectObjData", map);
    }

    /** Switches the main screen to the 应用 tab, as a user taps it; returns the tab's page. */
    private static View openApplicationTab(MainTabActivity main) {
        // The tab is found through its label text in the decor view, since the bottom tabs have no
        // per-tab ids.
        View tab = findTab(main.getWindow().getDecorView(), "应用");
        assertNotNull("the 应用 tab is there", tab);
        // Robolectric's ShadowTabHost puts the labels into the TabHost itself (after its LinearLayout)
        // and a tap on them does nothing: the tab is switched to its index, as a tap does
        android.widget.TabHost host = (android.widget.TabHost) main.findViewById(android.R.id.tabhost);
        // The TabHost's first child is not a tab: a label at child index 3 is tab index 2.
        host.setCurrentTab(host.indexOfChild(tab) - 1);
        idle();
        ApplicationFragment fragment = null;
        // If several ApplicationFragment instances are present, the last one found is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ApplicationFragment) {
                fragment = (ApplicationFragment) f;
            }
        }
        assertNotNull("the application page", fragment);
        return fragment.getView();
    }

    /** The bottom tab showing this label (its label's parent), or null. */
    private static View findTab(View v, String label) {
        // A depth-first search; the label's parent is returned because that is the tab view the
        // TabHost holds.
        if (v.getId() == R.id.maintab_item_textv && label.equals(((TextView) v).getText().toString())) {
            return (View) v.getParent();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findTab(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The application names in the tab's grids, group by group. */
    private static List<String> appNames(View tab) {
        // Each row of the outer list is one group holding a grid of applications; rows without a
        // grid, such as the header, are skipped.
        List<String> names = new ArrayList<>();
        ListView groups = ((PullToRefreshListView) tab.findViewById(R.id.gv_application)).getRefreshableView();
        for (int i = 0; i < groups.getChildCount(); i++) {
            AdapterView<?> grid = (AdapterView<?>) groups.getChildAt(i).findViewById(R.id.gv_application);
            if (grid == null) {
                continue;
            }
            for (int j = 0; j < grid.getChildCount(); j++) {
                names.add(((TextView) grid.getChildAt(j).findViewById(R.id.tv_content)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Walks the group grids the same way as appNames, clicks the matching cell, and idles so the
     * started screen is recorded before the caller looks for it.
     */
    private static void clickApp(View tab, String name) {
        ListView groups = ((PullToRefreshListView) tab.findViewById(R.id.gv_application)).getRefreshableView();
        for (int i = 0; i < groups.getChildCount(); i++) {
            AdapterView<?> grid = (AdapterView<?>) groups.getChildAt(i).findViewById(R.id.gv_application);
            for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
                if (name.equals(((TextView) grid.getChildAt(j).findViewById(R.id.tv_content)).getText().toString())) {
                    grid.performItemClick(grid.getChildAt(j), j, grid.getItemIdAtPosition(j));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no application " + name);
    }

    /**
     * Each list in these screens is a PullToRefreshListView; its inner ListView has the header at
     * position 0.
     */
    private static ListView listOf(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The texts of the view with this id in the list's rows on screen. */
    private static List<String> texts(ListView list, int id) {
        // Only visible text views count, so a state button hidden on a row adds no entry.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    /** Scrolls the list to its end and pulls it up, as a user loads more. */
    private static void pullUp(Activity a) {
        // setSelection moves to the last item so that the list is at its end. The drag then runs
        // from 10 px above the bottom edge up by 400 px over four events. The assertion checks
        // that the gesture started a load, the main looper is run 2 seconds ahead, and waitFor
        // waits for the load to end.
        PullToRefreshListView p =
                (PullToRefreshListView) a.findViewById(R.id.listview);
        ListView list = p.getRefreshableView();
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        float y = p.getHeight() - 10f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 400, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y - 400, 0));
        assertTrue("the list loads more", p.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the list loaded", () -> !p.isRefreshing());
    }

    /** A tap (down and up) on the view, for views that act on touch. */
    private static void touch(View v) {
        // The down and up both land at (5, 5), inside any view of that size.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Picks the entry with this text in the drop-down list under the title bar. */
    private static void chooseInPopup(String text) {
        // Rows are built fresh from the adapter and matched on tv_file_name; the click passes the
        // position as the item id too.
        assertNotNull("a drop-down list", DialogUtil.mPopupWindow);
        ListView list = (ListView) DialogUtil.mPopupWindow.getContentView().findViewById(R.id.lv_select);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.tv_file_name);
            if (text.equals(name.getText().toString())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    // ---------------------------------------------------------------- helpers: server

    private String token;

    /** The demo user's token, logging in the first time. */
    private String logIn() throws Exception {
        // JUnit 4 creates a new test instance for each test method, so the token is fetched once
        // per test.
        if (token == null) {
            // The log-in call goes without an Authorization header, since call adds one only once
            // a token is known.
            token = JsonParser.parseString(call("POST", "/account/login", "{\"username\":\"demo\",\"password\":\"demo123\"}"))
                    .getAsJsonObject().get("access_token").getAsString();
        }
        return token;
    }

    /** An enveloped call of the server's API; its data. */
    private JsonElement api(String method, String path, String body) throws Exception {
        // Ensures a token first, then returns the data member of the response envelope.
        logIn();
        return JsonParser.parseString(call(method, path, body)).getAsJsonObject().get("data");
    }

    /**
     * Unlike call, this returns the status instead of asserting 200, so a test can expect 404.
     */
    private int status(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + logIn());
        return c.getResponseCode();
    }

    /**
     * Any status other than 200 fails the test with the path as its message; the body is read as
     * UTF-8.
     */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A draft of the seed template made through the server's API, as the app makes one, with the
     * first row of its data table filled in; its id.
     */
    private String draft(String name, int state) throws Exception {
        // Searches template tpl-check and takes the first match as the body of the new instance.
        // It fills the first column of stored row 1 of DataTable_10 with a one-item array, drops
        // _id so the server assigns a new one, and returns that new id.
        JsonObject b = api("POST", "/form/api/template/search", "{\"_id\":\"tpl-check\",\"workspaceId\":\"ws1\"}")
                .getAsJsonArray().get(0).getAsJsonObject();
        JsonObject row = field(b, "DataTable_10").getAsJsonArray("rows").get(1).getAsJsonObject();
        row.getAsJsonArray("cols").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject()
                .add("value", JsonParser.parseString("[\"渗水\"]"));
        b.remove("_id");
        b.addProperty("templateId", "tpl-check");
        b.addProperty("name", name);
        b.addProperty("state", state);
        return api("POST", "/form/api/instance", b.toString()).getAsJsonObject().get("_id").getAsString();
    }

    /** A case submitted into its first approval stage (the demo user approves it). */
    private String submittedCase(String name) throws Exception {
        // The draft is made in state -2 and then put through submit.
        return submit(draft(name, -2));
    }

    /** The same for a new form of this template, as it comes. */
    private String submittedCase(String templateId, String name) throws Exception {
        // tpl-check goes through the draft path so its data table is seeded; other templates get a
        // bare instance with only a template id and a name.
        if ("tpl-check".equals(templateId)) {
            return submittedCase(name);
        }
        JsonObject b = new JsonObject();
        b.addProperty("templateId", templateId);
        b.addProperty("name", name);
        return submit(api("POST", "/form/api/instance", b.toString()).getAsJsonObject().get("_id").getAsString());
    }

    /**
     * Executes operation code 1 on the workflow as user u1 and returns the same id for chaining.
     */
    private String submit(String id) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("_id", id);
        b.addProperty("operationCode", 1);
        b.addProperty("who", "u1");
        api("POST", "/form/api/instance/workflow/execute", b.toString());
        return id;
    }

    /** A number of a stored form (for waiting on it). */
    private int num(String id, String key) {
        // Wraps the checked exceptions of instance so num can be called inside waitFor lambdas.
        try {
            return instance(id).get(key).getAsInt();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject instance(String id) throws Exception {
        return api("GET", "/form/api/instance/" + id, null).getAsJsonObject();
    }

    /** A file in the workspace's documents (the cloud files a form links to); its id. */
    private String cloudFile(String name, String content) throws Exception {
        // size is the content's UTF-8 byte length: the four CJK characters used for the cloud file
        // take 3 bytes each, so 12. The name is URL-encoded in the query.
        logIn();
        String json = call("POST", "/workspace/ws1/file/id/root-ws1?file&size=" + content.getBytes(StandardCharsets.UTF_8).length
                + "&name=" + URLEncoder.encode(name, "UTF-8"), content);
        return JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
    }

    /** The form's instance id once the server has made it. */
    private static String caseId(FormDetailsActivity form) {
        // Reads the private caseId field by reflection; an empty id counts as null, so waitFor
        // keeps waiting until the server has made the instance.
        try {
            Field f = FormDetailsActivity.class.getDeclaredField("caseId");
            f.setAccessible(true);
            String id = (String) f.get(form);
            return id == null || id.isEmpty() ? null : id;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The files the server holds for a field of the form. */
    private JsonArray uploads(String id, String fieldId) {
        // An empty array when the form has no UploadData or no entry for this field, so waiting on
        // size() == 1 simply polls.
        try {
            JsonObject data = instance(id).getAsJsonObject("UploadData");
            return data != null && data.has(fieldId) ? data.getAsJsonArray(fieldId) : new JsonArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A top-level field of a stored form. */
    private static JsonObject field(JsonObject form, String fieldId) {
        // Only the top-level layout fields are searched; a field that is not found fails the test.
        for (JsonElement f : form.getAsJsonObject("layout").getAsJsonArray("fields")) {
            if (fieldId.equals(f.getAsJsonObject().get("id").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        throw new AssertionError("no field " + fieldId);
    }

    /** A small PNG picture on the device, as the gallery gives one. */
    private static File picture() throws Exception {
        // A 40 by 30 ARGB bitmap, compressed to PNG at quality 100 into gallery/site.png under the
        // app's cache directory; the same file is written again on each call.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
        dir.mkdirs();
        File f = new File(dir, "site.png");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
