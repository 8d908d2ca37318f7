/*
 * Shows a form template's workflow stages so the user can assign members to each stage, then saves
 * the form instance as a draft or submits it. The template, caseId and isUpdate fields are shared
 * by the click handlers, the HTTP callbacks and onActivityResult, and each response rewrites them.
 * Submitting is a chain: createCase saves the instance, its response feeds updateWorkflow, and
 * that response feeds operateCase. The screen finishes only once the execute call succeeds. An
 * empty caseId means no instance exists yet, so saves use POST; once caseId is known they use PUT.
 */
package com.gardevik.cp.activity.form;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.FormProceedAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.TemplateCreateBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 准备流程
 */
public class FormProceedActivity extends XieZhuBaseActivity {
    private PullToRefreshListView listview;
    private TextView tvSubmit, tvDraft;
    private FormProceedAdapter adapter;
    private TemplateBean template;
    /**
     * Defaults to true when the caller sends no extra. It is cleared after a draft is saved and
     * set again when a stage's members change; Cancel prompts to save only while it is true.
     */
    private boolean isUpdate;//是否编辑过
    private Dialog commonDialog;
    /**
     * When the template has stages this is the same list object as template.workflow.stages,
     * otherwise an empty list.
     */
    private List<TemplateBean.WorkflowBean.StagesBean> allState;//流程状态
    private String applicationId; //应用id
    private String templateId; //模板id
    /**
     * Instance id: empty until the instance has been created on the server, which is what switches
     * the saves between POST and PUT.
     */
    private String caseId;
    /**
     * Built only when caseId is empty at launch, and used only by saveDraft's new-instance branch.
     */
    private TemplateCreateBean createTemplate;

    /**
     * Request code for the member picker; it shares the value 10 with FLAG_GET_DETAILS, but the
     * two live in different namespaces.
     */
    private final static int REQUEST_STATE_USER_LIST = 10;
    private int clickPos = -1;
    private static final int FLAG_GET_DETAILS = 10;
    /**
     * Also reused as the Intent flags passed to the member picker in goProceedUserList.
     */
    private static final int FLAG_DRAFT = 11;
    private static final int FLAG_OPERATE = 12; //执行execute 接口发布表单.
    private static final int FLAG_CREATE = 13; //创建表单api/instance
    private static final int FLAG_GET_DRAFT_DETAILS = 14;
    private static final int FLAG_UPDATE_WORKFLOW = 16;
    /**
     * Intent flags of the launching intent, read in onPullDownToRefresh to choose between
     * reloading the draft instance and reloading the template.
     */
    private int flag;

    /**
     * getIntentData must run before setProceedList, which reads template. initView must also run
     * first, because setProceedList fills the adapter created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_proceed);

        getIntentData();
        initView();
        initTitle();
        setProceedList();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        template = (TemplateBean) intent.getSerializableExtra("template");
        applicationId = intent.getStringExtra("applicationId");
        templateId = intent.getStringExtra("templateId");
        isUpdate = intent.getBooleanExtra("isUpdate", true);
        flag = getIntent().getFlags();
        // template is dereferenced without a null check, so the launching intent must carry a
        // "template" extra.
        caseId = template._id;

        setCreateTemplate();
    }

    /**
     * 尚无实例id时，用模板数据构造新建用的数据
     */
    private void setCreateTemplate() {
        // Copies the template's fields onto a create bean. A deadline of zero or less is not
        // copied, so the create bean keeps its own default.
        if (TextUtils.isEmpty(caseId)) {
            createTemplate = new TemplateCreateBean();
            createTemplate.templateId = templateId;
            createTemplate.applicationId = applicationId;
            createTemplate.name = template.name;
            createTemplate.authorId = template.authorId;
            createTemplate.authorName = template.authorName;

            createTemplate.layout = template.layout;
            createTemplate.workflow = template.workflow;
            createTemplate.updateWorkflow = template.updateWorkflow;
            createTemplate.UploadData = template.UploadData;
            createTemplate.components = template.components;
            createTemplate.workspaceId = template.workspaceId;
            if (template.deadline > 0) {
                createTemplate.deadline = template.deadline;
            }
        }
    }


    private void initTitle() {
        initTitleView(onClickListener);
        titleText.setText(getResources().getString(R.string.form_choose_member));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.cancel));
        rlTitleRight.setOnClickListener(onClickListener);
    }

    private void initView() {
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvDraft = (TextView) findViewById(R.id.tv_draft);

        adapter = new FormProceedAdapter(this);
        adapter.isCreateCase(true);
        // Only pull-down is enabled, which is why onPullUpToRefresh is left empty.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
        tvSubmit.setOnClickListener(onClickListener);
        tvDraft.setOnClickListener(onClickListener);
    }

    private void setProceedList() {
        allState = new ArrayList<>();
        // Without stages, setTemplateBean is skipped and the adapter receives an empty list.
        if (this.template != null && this.template.workflow != null && !StringUtil.isListEmpty(this.template.workflow.stages)) {
            adapter.setTemplateBean(this.template);
            allState = this.template.workflow.stages;
        }
        adapter.setData(allState);
    }

    private void initData(boolean isOnRefresh) {
        // Returns without a request when the workspace or template id is missing.
        if (TextUtils.isEmpty(Constants.getWorkspaceId()) || TextUtils.isEmpty(templateId)) {
            return;
        }
        // On pull-to-refresh the list shows its own indicator, so the blocking progress dialog is
        // shown only for other calls.
        if (!isOnRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        JSONObject jo = new JSONObject();
        jo.put("_id", templateId);
        jo.put("workspaceId", Constants.getWorkspaceId());
        okHttpUtils.enqueueAsyPost("https://forms.example/form/api/template/search", jo.toString(),
                "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_DETAILS)), true);
    }

    /**
     * 点击具体的草稿获取数据
     */
    public void initDraftData(boolean isOnRefresh) {
        // Loads the saved instance, such as a draft, by caseId. handlerDraftDetails then replaces
        // template, caseId and templateId with the server's copy.
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        if (!isOnRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        // MessageFormat inserts a String argument unchanged, so caseId "abc" yields
        // ".../instance/abc".
        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}", caseId);
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_DRAFT_DETAILS)), true);
    }


    /**
     * 草稿箱
     */
    private void saveDraft(boolean isHaveDialog) {
        // Saves with state 0 (draft). isHaveDialog reaches the callback as isCancel and decides
        // whether the screen closes after saving.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        template.state = 0;// 草稿箱.
        String jsonData;
        SimplePropertyPreFilter filter;
        // A new instance is sent from createTemplate without _id, createdAt or currentStage. An
        // existing one is sent from template, including those fields.
        if (TextUtils.isEmpty(caseId) && createTemplate != null) {
            createTemplate.state = template.state;
            // "deadline" is whitelisted only when positive. For example, deadline 0 produces JSON
            // with no deadline key, so the server's value is not overwritten with 0.
            if (createTemplate.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class,
                        "state", "applicationId", "authorId", "authorName", "layout",
                        "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class,
                        "state", "applicationId", "authorId", "authorName", "layout",
                        "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "refValues", "fieldValues");
            }

            jsonData = FastJsonUtils.toJsonPreFilter(createTemplate, filter);
        } else {
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "refValues", "fieldValues");
            }
            jsonData = FastJsonUtils.toJsonPreFilter(template, filter);
        }

        CustomResponse response = new CustomResponse(FLAG_DRAFT, isHaveDialog);
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://forms.example/form/api/instance", jsonData,
                    "case list", new OkHttpCallBack(this, response), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance", jsonData,
                    "case list", new OkHttpCallBack(this, response), true);
        }
    }


    /**
     * Unlike saveDraft, this always serializes template, never createTemplate. It adds
     * "UserSelectObjData" and leaves out "state". The FLAG_CREATE response continues the chain in
     * updateWorkflow.
     */
    private void createCase() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        SimplePropertyPreFilter filter;
        if (template.deadline > 0) {
            filter = new SimplePropertyPreFilter(TemplateBean.class,
                    "_id", "applicationId", "authorId", "authorName", "createdAt",
                    "currentStage", "layout", "name", "templateId",
                    "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
        } else {
            filter = new SimplePropertyPreFilter(TemplateBean.class,
                    "_id", "applicationId", "authorId", "authorName", "createdAt",
                    "currentStage", "layout", "name", "templateId",
                    "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
        }

        String jsonData = FastJsonUtils.toJsonPreFilter(template, filter);
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://forms.example/form/api/instance", jsonData,
                    "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_CREATE)), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance", jsonData,
                    "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_CREATE)), true);
        }
    }

    /**
     * Sends only _id, operationCode 1 and the current user as "who" to the execute endpoint.
     * Without a current user id nothing is sent and the screen stays open.
     */
    private void operateCase() {
        if (template != null && !TextUtils.isEmpty(Constants.currentUserId)) {
            String who = Constants.currentUserId;
            template.who = who;
            SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "operationCode", "who");
            template.operationCode = 1;
            String jsonData = FastJsonUtils.toJsonPreFilter(template, filter);
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
            okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance/workflow/execute", jsonData,
                    "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_OPERATE)), true);
        }
    }

    private void updateWorkflow() {
        // Needs a non-empty template._id, so the create response must parse into a template with
        // an id. Otherwise the submit chain stops here without an error.
        if (template != null && !TextUtils.isEmpty(template._id) && this.template.workflow != null && !StringUtil.isListEmpty(this.template.workflow.stages)) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
            // The filter names only "stages" while the object serialized is the workflow bean.
            SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "stages");
            String jsonData = FastJsonUtils.toJsonPreFilter(this.template.workflow, filter);
            String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/workflow", template._id);
            okHttpUtils.enqueueAsyPost(url, jsonData, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_UPDATE_WORKFLOW)), true);
        }
    }

    /**
     * Expects a JSON array and takes its first element as the template, whose _id becomes caseId.
     */
    private void handlerFormDetails(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // An empty array makes ja.get(0) throw JSONException, which is caught here; template and
        // caseId then stay unchanged.
        try {
            JSONArray ja = new JSONArray(data);
            String json = ja.get(0).toString();
            if (!TextUtils.isEmpty(json)) {
                template = FastJsonUtils.fromJson(json, TemplateBean.class);
                caseId = template._id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handlerDraftDetails(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // If parsing yields null, template becomes null while caseId and templateId keep their
        // previous values.
        template = FastJsonUtils.fromJson(data, TemplateBean.class);
        if (template != null) {
            caseId = template._id;
            templateId = template.templateId;
        }
    }


    /**
     * One instance per request. flag selects the success branch, and isCancel only matters for
     * FLAG_DRAFT.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;
        private boolean isCancel;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, boolean isCancel) {
            this.flag = flag;
            this.isCancel = isCancel;
        }

        /**
         * Both outcomes first stop the pull-to-refresh indicator and the progress dialog,
         * whichever request started them.
         */
        @Override
        public void onResponseFailed() {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody bodyObj) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            // Stays "" when the body or its data is missing, and every branch treats an empty
            // string as no payload.
            String data = "";
            if (bodyObj != null && bodyObj.getData() != null && !TextUtils.isEmpty(bodyObj.getData().toString())) {
                data = bodyObj.getData().toString();
            }
            switch (flag) {
                case FLAG_GET_DETAILS:
                    handlerFormDetails(data);
                    break;
                case FLAG_OPERATE:
                    // Result 11 means the form was saved or submitted. The other codes are 10 for
                    // leaving without saving and 20 for the back button.
                    setResult(11);
                    finish();
                    break;
                case FLAG_CREATE:
                    // The server's copy replaces template so that updateWorkflow has the new
                    // instance's _id.
                    if (!TextUtils.isEmpty(data)) {
                        template = FastJsonUtils.fromJson(data, TemplateBean.class);
                    }

                    updateWorkflow();
                    break;
                case FLAG_DRAFT:
                    Toast.makeText(FormProceedActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                    // isCancel is true only when the save came from the leave-screen dialog, so
                    // the screen closes instead of staying open for more edits.
                    if (isCancel) {
                        setResult(11);
                        finish();
                    } else {
                        // Marks the form as saved so a later Cancel closes without prompting.
                        isUpdate = false;
                        caseId = template._id;
                        // If the local template still has no id, the id is taken from the
                        // response. With no response data the template is fetched again instead.
                        if (TextUtils.isEmpty(caseId)) {
                            if (!TextUtils.isEmpty(data)) {
                                template = FastJsonUtils.fromJson(data, TemplateBean.class);
                                if (template != null) {
                                    caseId = template._id;
                                }
                            } else {
                                initData(false);
                            }
                        }
                    }
                    break;
                case FLAG_GET_DRAFT_DETAILS:
                    handlerDraftDetails(data);
                    break;
                case FLAG_UPDATE_WORKFLOW:
                    operateCase();
                    break;
            }
        }
    }

    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        // Flags equal to 10 reload the instance by caseId; any other value reloads the template by
        // templateId.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // flag 为启动本页面的 Intent flags
            if (10 == flag) {
                initDraftData(true);
            } else {
                initData(true);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };

    /**
     * One listener serves the title bar, both bottom buttons and both buttons of the draft dialog,
     * dispatching on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_right:
                    // Unchanged forms close with result 10; edited forms first ask whether to keep
                    // a draft.
                    if (!isUpdate) {
                        setResult(10);
                        finish();
                    } else {
                        showDraftDialog();

                    }
                    break;
                case R.id.layout_left:
                    // Returns the launching intent with the current isUpdate so the caller knows
                    // whether anything changed.
                    Intent intent = getIntent();
                    intent.putExtra("isUpdate", isUpdate);
                    setResult(20, intent);
                    finish();
                    break;
                case R.id.tv_submit:
                    // Starts the create, workflow-update and execute chain; the screen closes only
                    // when the last step succeeds.
                    createCase();
                    TrackingUtil.setTrackCollect("19", "1900506");
                    break;
                case R.id.tv_draft:
                    saveDraft(false);
                    TrackingUtil.setTrackCollect("19", "1900505");
                    break;
                case R.id.commondialog_left_btn:
                    // "Don't save" discards the edits and leaves with result 10.
                    closeDialog();
                    setResult(10);
                    finish();
                    break;
                case R.id.commondialog_right_btn:
                    closeDialog();
                    // true makes the draft callback finish with result 11 after saving.
                    saveDraft(true);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns early, so isUpdate is not set.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_STATE_USER_LIST:
                if (RESULT_OK == resultCode) {
                    isUpdate = true;
                    // Only positions above 0 are written back; with clickPos 0 or -1 the returned
                    // stage is ignored.
                    if (clickPos > 0) {
                        TemplateBean.WorkflowBean.StagesBean bean = (TemplateBean.WorkflowBean.StagesBean) data.getSerializableExtra("progressBean");
                        allState.set(clickPos, bean);
                        if (template != null && template.workflow != null) {
                            // Keeps the template's stages pointing at the edited list so the next
                            // save or submit sends the new members.
                            template.workflow.stages = allState;
                        }
                        adapter.updateData(clickPos, bean);
                    }
                }
                break;
        }
    }

    /**
     * 跳去选人
     */
    public void goProceedUserList(TemplateBean.WorkflowBean.StagesBean progressBean, int pos) {
        // Records the stage position so onActivityResult knows which entry to replace. The whole
        // template goes along with the chosen stage.
        if (progressBean == null || template == null) {
            return;
        }
        clickPos = pos;
        startActivityForResult(new Intent(this, FormUserListActivity.class)
                .putExtra("proceed", progressBean)
                .putExtra("isCurrentStep", false)
                .putExtra("template", template)
                .putExtra("pos", pos)
                .addFlags(FLAG_DRAFT), REQUEST_STATE_USER_LIST);

    }

    // 草稿箱对话框
    private void showDraftDialog() {
        String str1 = getString(R.string.reminder);
        String str2 = getString(R.string.tip_draft);
        String leftBtnStr = getString(R.string.not_save);
        String rightBtnStr = getString(R.string.save_draft);

        // Both buttons reuse onClickListener, which tells them apart by the dialog's button ids.
        // The dialog is kept so closeDialog can dismiss it.
        commonDialog = DialogUtil.showCommonDialog(this, str1, str2, null,
                leftBtnStr, rightBtnStr, onClickListener, onClickListener);
    }

    private void closeDialog() {
        // The null check covers clicks that arrive before any dialog was shown.
        if (commonDialog != null) {
            commonDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
