/*
 * Shows one row of a data-table field in a form instance and lets the user edit it. The row's
 * child fields are flattened into the adapter's list. The writable subset comes from the current
 * workflow stage, or, in child-form mode, from the fields' own ids. Each network call carries a
 * CustomResponse whose flag picks how onResponseSuccess treats the reply, and replies rewrite the
 * shared template, caseId and adapter state. If no case id exists yet, a draft is saved first to
 * get one. UserSelect fields with default-department or default-user rules are then filled from
 * the current user's department ancestors. On finish, adapter edits are merged into layout and
 * rowBean and returned to the caller with the template.
 */
package com.gardevik.cp.activity.form;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.FormDataTableAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.RowBean;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * The intent must carry "rowBean" and "templateBean", because getIntentData reads rowBean.rowNum
 * and template._id straight away; "layout" and "tableHeadList" feed the adapter and the merge in
 * getTemplateBean.
 */
public class FormDataTableRowDetailsActivity extends XieZhuMapBaseActivity {
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    /**
     * Request code for a started screen whose result is RESULT_CODE_UPDATE (refreshes
     * adapter.isUpdate) or RESULT_CODE_CLOSE (closes this screen as well).
     */
    private static final int REQUEST_CODE_PROCEED = 10;
    /**
     * Request code used by goSpinnerItem; its result replaces the field at layoutPos in the
     * adapter and in rowBean.
     */
    private static final int REQUEST_CODE_SPINNER = 12;
    /**
     * Result codes sent back to the caller: RESULT_CODE_CLOSE is forwarded on close or after a
     * delete reply, and RESULT_DEL_ROW comes from delRowBean with a "rowNum" extra.
     */
    public static final int RESULT_CODE_CLOSE = 10;
    public static final int RESULT_CODE_UPDATE = 20;
    public static final int RESULT_DEL_ROW = 30;
    /**
     * Flags stored in CustomResponse to choose the branch in onResponseSuccess; a flag with no
     * case there only dismisses the progress dialog and stops the list refresh.
     */
    private static final int FLAG_GET_DETAILS = 10;
    private static final int FLAG_GET_DEL = 13;
    private static final int FLAG_GET_DRAFT_DETAILS = 12;
    private static final int FLAG_DRAFT = 11;
    private static final int FLAG_ATTACH_ID = 14;
    private static final int FLAG_USER_INFO = 15;
    private static final int FLAG_DRAFT_USER = 16;
    private static final int FLAG_DRAFT_USER_WITHOUT_DEP = 17;
    private static final int FLAG_USER_DEP_INFO = 18;
    private static final int FLAG_UPDATE_USER = 19;
    private static final int FLAG_UPDATE_FIELDS = 20;

    /**
     * The row being edited. getTemplateBean replaces its rowsBean with the merged row, and
     * finishActivity sets isMemberUpdate so that reopening the row skips the department lookup in
     * initData.
     */
    private RowBean rowBean;
    /**
     * True when template.state is 2; it hides the save and delete controls and makes initData pass
     * no writable fields to the adapter.
     */
    private boolean isFinish;
    private boolean isFromChild;
    private PullToRefreshListView listview;
    private TextView tvBottom;
    private FormDataTableAdapter adapter;
    /**
     * Replaced by the "tableHeadList" extra in getIntentData before initView hands it to the
     * adapter.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();
    private String titleStr;
    /**
     * layout is the whole data-table field with all its rows, currentLayout is the field last sent
     * to the spinner screen, and childLayout is the UserSelect field waiting for a draft save
     * before member selection opens.
     */
    private TemplateBean.LayoutBean.FieldsBean layout,currentLayout,childLayout;
    List<RowBean> rowList = new ArrayList<>();
    /**
     * Set by the save button; finish() returns the row only when this is true or the row is not
     * new.
     */
    private boolean isUpdate = false;
    private TemplateBean template;
    /**
     * Index of this row inside layout.rows, matched against the loop index in getTemplateBean.
     */
    private int rowNum;
    /**
     * Empty until the case has been saved at least once; drafts use it to choose POST or PUT, and
     * requestFileId does nothing while it is empty.
     */
    private String caseId;
    private int flag;
    private int clickPos;
    private boolean isAdd;
    private boolean isCanSave;
    private Dialog commonDialog;
    private boolean isFromChildFormAndDraft;
    /**
     * Filled only in the child-form path of getWritableList and never cleared, so repeated calls
     * append more entries.
     */
    List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writeFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: getIntentData must fill template and tableHeadList before initView
        // builds the adapter, and initData needs that adapter before it calls setData and
        // setWritableList.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_datatable);
        getIntentData();
        initView();
        initData();
        initTitle();
        // Fetches the current user's display name so drafts carry authorId and authorName (see
        // handlerUserInfo).
        getUserInfo();
        checkPermissions(needPermissions);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        layout = (TemplateBean.LayoutBean.FieldsBean) intent.getSerializableExtra("layout");
        rowBean = (RowBean) intent.getSerializableExtra("rowBean");
        tableHeadList = (List<TemplateBean.LayoutBean.FieldsBean>) intent.getSerializableExtra("tableHeadList");
        template = (TemplateBean) intent.getSerializableExtra("templateBean");
        isAdd = intent.getBooleanExtra("isAdd", false);
        isFromChildFormAndDraft = intent.getBooleanExtra("isFromChildFormAndDraft", false);
        isFromChild = intent.getBooleanExtra("isFromChild", false);
        isCanSave = intent.getBooleanExtra("isCanSave", true);
        // Reads the raw intent flags into a field, not an extra.
        flag = intent.getFlags();
        clickPos = intent.getIntExtra("layoutPos", -1);
        // Both dereferences assume the rowBean and templateBean extras are present.
        rowNum = rowBean.rowNum;
        caseId = template._id;
        // State 2 is the only value that marks the instance as finished here; every other state
        // leaves the row editable.
        if (2 == template.state) {
            isFinish = true;
        } else {
            isFinish = false;
        }
    }

    private void initTitle() {
        initTitleView(onClickListener);
        // The title reads "第N行" from rowNum; a row number of zero or less leaves the title from
        // initTitleView unchanged.
        if (null != rowBean && rowBean.rowNum > 0) {
            titleStr = "第" + rowBean.rowNum + "行";
            titleText.setText("第" + rowBean.rowNum + "行");
        }
        // Delete appears only for an existing row in an unfinished instance with rowNum above 1.
        // For example, rowNum 1 never gets a delete action, while rowNum 3 does.
        if (!isFinish && !isAdd && rowBean.rowNum > 1) {
            titleRightText.setVisibility(View.VISIBLE);
            titleRightText.setText(getResources().getString(R.string.delete));
            rlTitleRight.setOnClickListener(onClickListener);
        } else {
            titleRightText.setVisibility(View.GONE);
        }
    }

    /**
     * Links an already uploaded file to the case with a PUT. The FLAG_ATTACH_ID reply goes to
     * handlerFileId, which attaches the file to the field at layoutPos.
     */
    private void requestFileId(String id) {
        // Without a case id there is no instance URL to attach to, so the request is skipped and
        // no dialog is shown.
        if (TextUtils.isEmpty(caseId)) return;
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId", id);
        String url = MessageFormat.format("https://app.example/form/api/instance/{0}/file", caseId);
        okHttpUtils.enqueueAsyPut(url, jsonObject.toString(), "case list", new OkHttpCallBack(FormDataTableRowDetailsActivity.this, new CustomResponse(FLAG_ATTACH_ID)), true);
    }

    private void initView() {
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvBottom = (TextView) findViewById(R.id.tv_bottom);
        // Pull-to-refresh is switched off; onRefreshComplete in the response callbacks is then
        // only a reset.
        listview.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new FormDataTableAdapter(this);
        adapter.setTemplateBean(template);
        tvBottom.setText(getResources().getString(R.string.save));
        adapter.setTableHead(tableHeadList);
        listview.setAdapter(adapter);

        tvBottom.setOnClickListener(onClickListener);
        // Save is shown only while adding a row that can still be edited and saved; existing rows
        // return their edits through the back action instead.
        if (isAdd && !isFinish && !isFromChildFormAndDraft && isCanSave) {
            tvBottom.setVisibility(View.VISIBLE);
        } else {
            tvBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Flat list of every child field from every column of this row, in column order. The instances
     * are the same objects held in rowBean.rowsBean.
     */
    List<TemplateBean.LayoutBean.FieldsBean> layouts = new ArrayList<>();

    private void initData() {
        // Nothing is loaded when the row has no columns, and the adapter then keeps its empty
        // data.
        if (null != rowBean && null != rowBean.rowsBean && !StringUtil.isListEmpty(rowBean.rowsBean.cols)) {
            for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : rowBean.rowsBean.cols) {
                List<TemplateBean.LayoutBean.FieldsBean> list = colsBean.children;
                layouts.addAll(list);
            }
            // isNeedSaveDraft must run before the next checks, because it fills memberSelectList
            // and clears alreadyAddUser.
            boolean isDraft = isNeedSaveDraft(layouts);
            // A new case that has default-member fields is saved as a draft first; the FLAG_DRAFT
            // reply has isFirstCreate set and then calls getUserDepInfo, which only pushes values
            // once a case id exists.
            if (TextUtils.isEmpty(caseId) && isDraft && isCanSave && !isFromChild) {
                saveDraftNotPublish(true);
            } else if (!rowBean.isMemberUpdate && !StringUtil.isListEmpty(memberSelectList) && !alreadyAddUser && isCanSave && !isFromChild) {
                getUserDepInfo();
            }
            adapter.setData(layouts);
            // Fields become writable only if the instance is open, the current user may act on the
            // current stage, and saving is allowed; otherwise a null list is passed.
            if (!isFinish && isAssigner() && !isFromChildFormAndDraft && isCanSave) {
                List<TemplateBean.LayoutBean.FieldsBean> operateList = getWritableList(layouts);
                adapter.setWritableList(operateList);
            } else {
                adapter.setWritableList(null);
            }
        }

    }


    /**
     * Chooses which of the given fields may be edited. Child-form mode has its own rule; otherwise
     * the writable fields of the current workflow stage decide, and TextInput fields are added
     * whenever that stage lists any writable field.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> getWritableList(List<TemplateBean.LayoutBean.FieldsBean> list) {
        if (StringUtil.isListEmpty(list)) return null;
        List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();

        // In child-form mode every row field is turned into a writable entry whose id has its
        // "type_" prefix removed, so isOperable accepts each field whose id carries that prefix.
        // For example, id "TextInput_a1" with type "TextInput" becomes "a1" and matches itself.
        // This branch reads the layouts field, not the list argument.
        if (isFromChild && !isFromChildFormAndDraft) {//子表单中的数据根据权限显示
            if (StringUtil.isListEmpty(layouts)) return null;
            for (TemplateBean.LayoutBean.FieldsBean bean : layouts) {
                TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean writeFile = new TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean();
                writeFile.type = bean.type;
                writeFile.id = bean.id.replace(bean.type + "_", "");
                writeFiles.add(writeFile);
            }
            for (TemplateBean.LayoutBean.FieldsBean bean : layouts) {
                if (isOperable(bean, writeFiles)) {
                    writableList.add(bean);
                }
            }
            return writableList;
        }

        TemplateBean.WorkflowBean.StagesBean stagesBean = null;
        List<TemplateBean.WorkflowBean.StagesBean> stages = null == template.workflow ? null : template.workflow.stages;//当前任务节点信息
        // A currentStage of 0 or less means no stage is selected, and the first stage is used.
        long current_stage = template.currentStage;//当前节点id,默认为0
        // No workflow or no stages gives an empty list, so nothing is editable.
        if (StringUtil.isListEmpty(stages)) {
            return writableList;
        }
        // If no stage id equals currentStage, stagesBean stays null and the empty list is
        // returned.
        if (current_stage > 0) {
            for (TemplateBean.WorkflowBean.StagesBean bean : stages) {
                if (current_stage == bean.id) {
                    stagesBean = bean;
                    break;
                }
            }
        } else {
            stagesBean = stages.get(0);
        }
        if (stagesBean != null) {
            // A stage with no writable fields returns an empty list, and TextInput fields stay
            // read-only as well.
            if (StringUtil.isListEmpty(stagesBean.writableFields)) return writableList;

            List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writableFields = stagesBean.writableFields;//当前节点已规定的可编辑字段

            for (TemplateBean.LayoutBean.FieldsBean bean : list) {
                if (isOperable(bean, writableFields) || ("TextInput").equals(bean.type)) {//自由文本框也可编辑
                    writableList.add(bean);
                }
            }
        }
        return writableList;
    }

    /**
     * Collects the ids of the allowed fields, then strips "<type>_" from the bean id and looks it
     * up. For example, a bean with id "Number_x1" and type "Number" matches an allowed id "x1". A
     * bean id without that prefix never matches, and a null bean or an empty list gives false.
     */
    private boolean isOperable(TemplateBean.LayoutBean.FieldsBean bean,List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writableFields){
        if (StringUtil.isListEmpty(writableFields)) return false;
        if (null == bean) return false;

        List<String> ids = new ArrayList<>();
        for (TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean field : writableFields) {
            ids.add(field.id);
        }
        String id = bean.id;
        if (!TextUtils.isEmpty(id) && id.contains(bean.type + "_") && ids.contains(id.replace(bean.type + "_", ""))) {
            return true;
        }
        return false;
    }


    /**
     * 判断当前节点是否操作人
     */
    private boolean isAssigner() {
        long current_stage = template.currentStage;
        // The default is true, so with no workflow, no stages or a currentStage of 0 or less,
        // anyone may edit. Otherwise the result is true only if the current user is an assignee of
        // the current stage with operationCode 0.
        boolean assigner = true;
        if (null != template && null != template.workflow && !StringUtil.isListEmpty(template.workflow.stages)
                && 0 < current_stage) {
            assigner = false;
            for (TemplateBean.WorkflowBean.StagesBean bean : template.workflow.stages) {//当前任务节点信息
                if (current_stage == bean.id) {
                    String currentUserId = Constants.currentUserId;
                    List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees = bean.assignees;
                    if (!StringUtil.isListEmpty(assignees) && !TextUtils.isEmpty(currentUserId)) {
                        for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean a : assignees) {
                            if (currentUserId.equals(a.id) && 0 == a.operationCode) {
                                assigner = true;
                                break;
                            }
                        }
                    }
                }
            }

        }
        return assigner;
    }


    /**
     * 保存草稿
     *
     * @param pos 需要跳转的行数
     */
    public void saveDraftNotPublish(int pos, boolean isAddCloud, boolean isFirstCreate, boolean isNeedCreate, int flag) {
        // First merges the adapter's edited fields into layout and rowBean, then marks the
        // template with state -2 before serializing.
        getTemplateBean();
        template.state = -2;
        String json = "";
        // A case without an id is POSTed without _id, createdAt and currentStage. Deadline is
        // included only when it is positive, so a deadline of 0 is left out of the body entirely.
        if (TextUtils.isEmpty(caseId) && null != template) {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId",
                        "authorName", "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId",
                        "authorName", "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        } else {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId",
                        "authorName", "createdAt", "currentStage", "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId",
                        "authorName", "createdAt", "currentStage", "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        CustomResponse response;
        // isNeedCreate false (from selectUsers) uses FLAG_DRAFT_USER_WITHOUT_DEP, whose reply
        // opens member selection for childLayout. isFirstCreate uses FLAG_DRAFT_USER, which only
        // stores the new id. Otherwise FLAG_DRAFT uses pos, isAddCloud and flag to open the
        // attachment dialog (flag 20) or a child form (flag 21).
        if (!isNeedCreate) {
            response = new CustomResponse(FLAG_DRAFT_USER_WITHOUT_DEP, pos);
        } else {
            if (isFirstCreate) {
                response = new CustomResponse(FLAG_DRAFT_USER, pos);
            } else {
                response = new CustomResponse(FLAG_DRAFT, pos, isAddCloud, flag);
            }
        }
        // Clearing isPublish suppresses the "saved" toast in the FLAG_DRAFT reply.
        response.isPublish = false;
        // An existing case is updated with PUT; a new one is created with POST, and the reply
        // supplies the new _id.
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        }
    }

    public void saveDraftNotPublish(boolean isFirstCreate) {
        // Builds the same body as the five-argument overload. It is used from initData, where the
        // FLAG_DRAFT reply with isFirstCreate set starts getUserDepInfo instead of showing a
        // toast.
        getTemplateBean();
        template.state = -2;
        String json = "";
        if (TextUtils.isEmpty(caseId) && null != template) {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId",
                        "authorName", "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId",
                        "authorName", "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        } else {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId",
                        "authorName", "createdAt", "currentStage", "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId",
                        "authorName", "createdAt", "currentStage", "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        CustomResponse response = null;
        if (isFirstCreate) {
            response = new CustomResponse(FLAG_DRAFT, true);
        }
        response.isPublish = false;
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        }
    }


    /**
     *  更新字段信息
     */
    private void saveFieldInfo() {
        // Merges the adapter edits into layout, then swaps the top-level field with layout's id in
        // template.layout.fields so the request carries the edited table. Only the first field
        // with that id is replaced.
        getTemplateBean();
        List<TemplateBean.LayoutBean.FieldsBean> list = template.layout.fields;
        for (int i=0;i<list.size();i++){
            TemplateBean.LayoutBean.FieldsBean bean = list.get(i);
            if(layout.id.equals(bean.id)){
                list.set(i,layout);
                break;
            }
        }


        String json = "";
        // This body holds only _id, layout and fieldValues, plus state when a case id exists; the
        // deadline branches send the same fields.
        if (TextUtils.isEmpty(caseId) && null != template) {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "layout","fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id","layout", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        } else {
            if (template.deadline > 0) {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id",  "layout", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            } else {
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class,"state","_id", "layout", "fieldValues");
                json = FastJsonUtils.toJsonPreFilter(template, filter);
            }
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // FLAG_UPDATE_FIELDS has no case in onResponseSuccess, so the reply only closes the
        // progress dialog.
        CustomResponse response = new CustomResponse(FLAG_UPDATE_FIELDS, 0);
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", json, "case list", new OkHttpCallBack(this, response), true);
        }
    }


    private void getUserInfo() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // Requests basic info for the current user only; the FLAG_USER_INFO reply sets the
        // template's author fields.
        String url = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}", Constants.getWorkspaceId(),
                Constants.currentUserId);
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(FormDataTableRowDetailsActivity.this, new CustomResponse(FLAG_USER_INFO)), true);
    }

    @Override
    public void finish() {
        // A new row that was never saved closes without setResult, so the caller gets the default
        // canceled result. Every other close returns the row.
        if (!isUpdate && isAdd) {
            super.finish();
        } else {
            // If fields changed, the save request is only enqueued before finishActivity runs, so
            // the result goes back without waiting for the server reply.
            if(null!=adapter && adapter.isFieldChanged()){
                saveFieldInfo();
                finishActivity();
            }else {
                getTemplateBean();
                finishActivity();
            }
        }
    }

    /**
     * Reuses the launching intent to return the merged row under "layout", the table field under
     * "layoutBean" and the template, with RESULT_OK.
     */
    private void finishActivity(){
        Intent intent = getIntent();
        // Marking the row lets initData skip the department lookup when the caller opens this row
        // again.
        rowBean.isMemberUpdate = true;
        intent.putExtra("layout", rowBean)
                .putExtra("layoutBean", layout)
                .putExtra("templateBean", template);
        setResult(RESULT_OK, intent);
        super.finish();
    }


    /**
     * Returns only the row number with RESULT_DEL_ROW; nothing is sent to the server here.
     */
    private void delRowBean() {
        Intent intent = getIntent();
        intent.putExtra("rowNum", rowBean.rowNum);
        setResult(RESULT_DEL_ROW, intent);
        super.finish();
    }

    private void handlerFileId(String json) {
        if (TextUtils.isEmpty(json)) return;
        // The reply is parsed as one attachment and added to the field at layoutPos, which
        // selectFile set before the picker opened.
        TemplateBean.AttachmentBean attachmentBean = FastJsonUtils.fromJson(json, TemplateBean.AttachmentBean.class);
        if (null != attachmentBean && adapter != null) {
            adapter.setAddAttachMap(attachmentBean, layoutPos);
        }
    }


    private void handlerUserInfo(String json) {
        if (TextUtils.isEmpty(json)) return;
        // Uses the first user in the reply; an empty or unparsable reply leaves the author
        // unchanged.
        List<UserBean> list = FastJsonUtils.parseJsonToEntityList(json, UserBean.class);
        if (StringUtil.isListEmpty(list)) return;
        UserBean userBean = list.get(0);
        if (null == userBean) return;
        if (null != template) {
            template.authorId = Constants.currentUserId;
            template.authorName = userBean.getDisplayName();
        }


    }

    private boolean verifyInput() {
        // Validation rules live in the adapter; this only passes its answer to the save button.
        boolean isValid = adapter.verifyInput();
        if (!isValid) return false;
        return true;
    }


    /**
     * 更新template数据
     */
    private void getTemplateBean() {
        // Writes edited fields back into layout by id. In each row and column, every child whose
        // id matches a field in the adapter data is replaced by that adapter instance. The row
        // whose index equals rowNum is then stored in rowBean.rowsBean, so rowNum 2 takes
        // layout.rows.get(2). Nothing happens if layout has no rows or the adapter has no data.
        if (null != layout && !StringUtil.isListEmpty(layout.rows)
                && !StringUtil.isListEmpty(adapter.getData())) {
            List<TemplateBean.LayoutBean.FieldsBean> fields = adapter.getData();
            for (int i = 0; i < layout.rows.size(); i++) {
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = layout.rows.get(i).cols;
                if (!StringUtil.isListEmpty(cols)) {
                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : cols) {
                        List<TemplateBean.LayoutBean.FieldsBean> children = colsBean.children;
                        if (!StringUtil.isListEmpty(children)) {
                                for (int k = 0; k < children.size(); k++) {
                                    String childId = children.get(k).id;
                                    for (TemplateBean.LayoutBean.FieldsBean listBean : fields) {
                                        if (childId.equals(listBean.id)) {
                                            children.set(k, listBean);
                                            break;
                                        }
                                    }
                                }

                        }
                    }
                }
                if (i == rowNum) {
                    rowBean.rowsBean = layout.rows.get(i);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result ends handling for every request code, including camera and file
        // pickers.
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode) {
            case REQUEST_CODE_PROCEED:
                if (RESULT_CODE_UPDATE == resultCode) {
                    // If the extra is missing, the adapter keeps its current isUpdate value.
                    boolean isUpdate = data.getBooleanExtra("isUpdate", adapter.isUpdate);
                    adapter.isUpdate = isUpdate;
                } else if (RESULT_CODE_CLOSE == resultCode) {
                    setResult(RESULT_CODE_CLOSE);
                    super.finish();
                }
                // Result code 11 is forwarded unchanged to this screen's caller, and this screen
                // closes too.
                if (11 == resultCode) {
                    setResult(11);
                    super.finish();
                }
                break;
            case REQUEST_CODE_SPINNER:
                if ((RESULT_OK == resultCode) && null != data) {
                    // The returned field replaces the one at layoutPos in the adapter and, through
                    // updateLayout, the matching child in rowBean.
                    currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                    adapter.updateData(layoutPos, currentLayout);
                    adapter.setTemplateBean(template);
                    updateLayout(currentLayout);
                }
                break;
            case 30://选择文件附件
                if (resultCode == Constants.SELECTATTACHMENTRRESULTCODE) {
                    if (null != data && null != data.getExtras() && null != data.getExtras().get("selectFileItem")) {
                        FileItem item = (FileItem) data.getExtras().get("selectFileItem");
                        if (item != null && !TextUtils.isEmpty(item.getId())) {
                            requestFileId(item.getId());
                        }
                    }
                }
                break;
            case 15://添加签字
                if (RESULT_OK == resultCode) {
                    // Redraws the signature holder saved in addSignature at the stored position.
                    adapter.initProfile(layoutPos, viewHolder, false);
                }
                break;
            case 21://选择图片
                adapter.activityResultChoosePic(data, layoutPos);
                break;
            case 20://拍照
                // photoPath was set by tokePhoto before the camera opened.
                adapter.activityResultPhoto(layoutPos, photoPath);
                break;
            case 16:
                // The member screen returns the whole selection map; it replaces
                // template.UserSelectObjData, and the row is marked so the department lookup is
                // not run again for it.
                if (50 == resultCode) {
                    Map<String, TemplateBean.UserSelectBean> UserSelectObjData = (Map<String, TemplateBean.UserSelectBean>) data.getSerializableExtra("UserSelectObjData");
                    template.UserSelectObjData = UserSelectObjData;
                    adapter.setTemplateBean(template);
                    adapter.notifyDataSetChanged();
                    rowBean.isMemberUpdate = true;
                }
                break;
            case FormDataTableAdapter.REQUEST_CODE_SELECT_SDFILE://选择本地文件
                if (RESULT_OK == resultCode) {
                    String path = data.getStringExtra("filePath");
                    // For local files, the position comes back in the result and replaces the
                    // stored layoutPos.
                    layoutPos = data.getIntExtra("pos", -1);
                    if (!TextUtils.isEmpty(path) && layoutPos >= 0) {
                        adapter.activityResultSelectSDFile(path, layoutPos);
                    }
                }
                break;
        }

    }

    /**
     * Replaces the first child with the same id in each column of rowBean's row, keeping rowBean
     * in step with the adapter after a spinner edit.
     */
    private void updateLayout(TemplateBean.LayoutBean.FieldsBean bean) {
        if (null != rowBean && null != rowBean.rowsBean && !StringUtil.isListEmpty(rowBean.rowsBean.cols)) {
            List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowBean.rowsBean.cols;

            if (!StringUtil.isListEmpty(cols)) {
                for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : cols) {
                    List<TemplateBean.LayoutBean.FieldsBean> children = colsBean.children;
                    if (!StringUtil.isListEmpty(children)) {
                        String id = bean.id;
                        for (int k = 0; k < children.size(); k++) {
                            if (children.get(k).id.equals(id)) {
                                children.set(k, bean);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Shared by the title bar's back and delete areas and by the bottom save button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    finish();
                    break;
                case R.id.layout_right://删除行
                    delRowBean();
                    break;
                case R.id.tv_bottom:
                    // Invalid input leaves the screen open. On success the button is disabled
                    // against double taps and isUpdate is set, so finish() returns the row; the
                    // toast appears before any server save.
                    if (!verifyInput()) return;
                    tvBottom.setClickable(false);
                    isUpdate = true;
                    ToastUtils.show(FormDataTableRowDetailsActivity.this, getResources().getString(R.string.dialog_saving_succ));
                    finish();
                    break;
            }
        }
    };
    /**
     * Position of the field that started the current picker; onActivityResult reads it back, so
     * only one picker flow can be in progress at a time.
     */
    private int layoutPos = -1;
    /**
     * UserSelect fields with a default department or user rule, filled by isNeedSaveDraft and read
     * by setUserDepInfo.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> memberSelectList = new ArrayList<>();
    /**
     * After isNeedSaveDraft this is the template's own selection map when that map exists, so
     * setAddUserMap writes into it directly.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * Starts true and is cleared by isNeedSaveDraft when a default field has no stored department
     * or user.
     */
    private boolean alreadyAddUser = true;

    public void tokePhoto(int pos) {
        layoutPos = pos;
        // The file name is the current time in milliseconds under the app's image folder, so each
        // capture gets a new path.
        photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator + System.currentTimeMillis() + ".jpg";
        // The capture runs only when external storage is mounted; otherwise a toast asks the user
        // to check the SD card and no activity starts.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File mediaFile = new File(photoPath);
            // Creates the folder and an empty file so the camera has an existing target for
            // EXTRA_OUTPUT; a creation failure is only printed.
            if (!mediaFile.getParentFile().exists()) {
                mediaFile.getParentFile().mkdirs();
            }
            if (!mediaFile.exists()) {
                try {
                    mediaFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
            // Request code 20 returns to onActivityResult, which hands photoPath to the adapter.
            PictureUtil.startCameraActivity(this, intent, 20);
        } else {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(this, "请检查SD卡");
            return;
        }

    }

    public void choosePic(int pos) {
        // Only the position is stored here; the picker result arrives under request code 21.
        layoutPos = pos;
        PictureUtil.chooseDivicePic(this);
    }


    public void selectFile(int pos) {
        layoutPos = pos;
        // Opens the file picker for the current workspace; request code 30 leads to requestFileId
        // with the chosen file's id.
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
        startActivityForResult(intent, 30);
    }

    public void addSignature(int pos, FormDataTableAdapter.ViewHolderSign viewHolder) {
        layoutPos = pos;
        // The holder is kept so the signature can be redrawn when request code 15 returns
        // RESULT_OK.
        this.viewHolder = viewHolder;
        Intent intent = new Intent(this, AddSignatureActivity.class);
        startActivityForResult(intent, 15);
    }


    FormDataTableAdapter.ViewHolderSign viewHolder;
    String photoPath;

    /**
     * @param pos    表格的行数
     * @param list   下拉数据
     * @param layout 下拉键值对
     */
    public void goSpinnerItem(int pos, List<SpinnerBean> list, TemplateBean.LayoutBean.FieldsBean layout) {
        // Stores the position and field so the spinner result can be written back to the right row
        // item.
        layoutPos = pos;
        currentLayout = layout;
        boolean isAllowCustomized = false;
        // allowCustomized is read as text and parsed with Boolean.parseBoolean, so only "true" in
        // any case enables it; a missing key or any other text gives false.
        JSONObject WebSettings = layout.WebSettings;
        if (null != WebSettings && WebSettings.containsKey("allowCustomized")) {
            String allowCustomized = WebSettings.getString("allowCustomized");//自定义选项
            isAllowCustomized = Boolean.parseBoolean(allowCustomized);
        }
        Intent intent = new Intent(this, FormCustomItemActivity.class)
                .putExtra("titleStr", titleStr)
                .putExtra("values", (Serializable) list)
                .putExtra("layout", layout)
                .putExtra("allowCustomized", isAllowCustomized);
        startActivityForResult(intent, REQUEST_CODE_SPINNER);
    }

    public void selectUsers(int pos, TemplateBean template, TemplateBean.LayoutBean.FieldsBean layout, FormDataTableAdapter adapter) {
        // Takes the adapter's template and case id as current. With no case id, a draft is saved
        // first (isNeedCreate false) and its FLAG_DRAFT_USER_WITHOUT_DEP reply opens member
        // selection for childLayout; otherwise selection opens at once.
        this.template = template;
        this.childLayout = layout;
        this.caseId = template._id;
        if(TextUtils.isEmpty(caseId)){
            saveDraftNotPublish(pos, false, true, false, -1);
        }else {
            startMemberSelect(template,layout);
        }
    }

    /**
     * Pre-selects what the field already holds: each stored department becomes a DepartmentBean
     * with only its id set, and each stored user a User with only its id set. The selection screen
     * returns with request code 16.
     */
    private void startMemberSelect(TemplateBean template, TemplateBean.LayoutBean.FieldsBean layout) {
        String id = layout.id;
        Map<String, TemplateBean.UserSelectBean> userSelectObjData = template.UserSelectObjData;
        List<User> existList = new ArrayList<>();
        List<DepartmentBean> existDepList = new ArrayList<>();
        // An empty map or a field without an id opens the screen with no pre-selection.
        if (null != userSelectObjData && userSelectObjData.size() > 0 && !TextUtils.isEmpty(id)) {
            Set<String> keys = userSelectObjData.keySet();//服务端返回的字段
            for (String key : keys) {
                if (id.equals(key) && userSelectObjData.get(key) != null) {//包括已选择人和已选择部门
                    TemplateBean.UserSelectBean userSelectBean = userSelectObjData.get(key);
                    List<TemplateBean.UserSelectBean.UserSelecteDetails> departId = userSelectBean.DepSelectedData;//已选部门
                    List<TemplateBean.UserSelectBean.UserSelecteDetails> userIds = userSelectBean.UserSelectedData;//已选员工
                    if (!StringUtil.isListEmpty(departId)) {
                        for (TemplateBean.UserSelectBean.UserSelecteDetails d : departId) {
                            DepartmentBean bean = new DepartmentBean();
                            bean.setId(d.depid);
                            existDepList.add(bean);
                        }
                    }
                    if (!StringUtil.isListEmpty(userIds)) {
                        for (TemplateBean.UserSelectBean.UserSelecteDetails details : userIds) {
                            User user = new User();
                            user.setUserId(details.id);
                            existList.add(user);
                        }
                    }
                }
            }
        }

        Intent intent = new Intent(this, MemberSelectActivity.class).putExtra("isSelectDep", true)
                .setFlags(16).putExtra("templete", template).putExtra("layout", layout);
        // The lists are added only when non-empty, so the selection screen sees an absent extra
        // rather than an empty list.
        if (!StringUtil.isListEmpty(existList)) {
            intent.putExtra("existList", (Serializable) existList);
        }
        if (!StringUtil.isListEmpty(existDepList)) {
            intent.putExtra("existDepList", (Serializable) existDepList);
        }
        startActivityForResult(intent, 16);
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before the base class tears down the window.
        hiddenInputMethod();
        super.onDestroy();
    }

    /**
     * 是否发起变动成员选择页面
     */
    private boolean isNeedSaveDraft(List<TemplateBean.LayoutBean.FieldsBean> layoutList) {
        // Checks each UserSelect field that has WebSettings. ckCreateDep true or ckDefaultDep
        // "topdev" or "directdep" needs a default department, and "createuser" needs a default
        // user. Each matching rule adds the field to memberSelectList, so a field matching two
        // rules is listed twice. Returns true if any such rule exists, even when the value is
        // already filled.
        boolean isMember = false;
        if (StringUtil.isListEmpty(layoutList)) return isMember;
        // Aliases the template's map (or a new empty one) so later default values are written
        // where the template holds them.
        userMap = template.UserSelectObjData;
        if (userMap == null) {
            userMap = new HashMap<>();
        }
        for (int i = 0; i < layoutList.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean filed = layoutList.get(i);
            if (("UserSelect").equals(filed.type)) {
                JSONObject WebSettings = filed.WebSettings;
                if (null != WebSettings) {
                    TemplateBean.UserSelectBean userSelectBean = null;
                    //如果下面都不存在，则不用获取当前负责人部门信息
                    if ((WebSettings.containsKey("ckCreateDep") && (Boolean.parseBoolean(WebSettings.get("ckCreateDep").toString())))
                            || WebSettings.containsKey("ckDefaultDep") && "topdev".equals(WebSettings.get("ckDefaultDep").toString())) {
                        memberSelectList.add(filed);
                        userSelectBean = getUserBean(filed.id);
                        if (null == userSelectBean) {
                            userSelectBean = new TemplateBean.UserSelectBean();
                        }

                        // A department rule counts as done only when the stored entry already has
                        // department data.
                        if (StringUtil.isListEmpty(userSelectBean.DepSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isMember = true;
                    }
                    if (WebSettings.containsKey("ckDefaultDep") && "directdep".equals(WebSettings.get("ckDefaultDep").toString())) {
                        memberSelectList.add(filed);
                        userSelectBean = getUserBean(filed.id);
                        if (null == userSelectBean) {
                            userSelectBean = new TemplateBean.UserSelectBean();
                        }

                        if (StringUtil.isListEmpty(userSelectBean.DepSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isMember = true;
                    }

                    if (WebSettings.containsKey("ckDefaultDep") && "createuser".equals(WebSettings.get("ckDefaultDep").toString())) {
                        memberSelectList.add(filed);
                        userSelectBean = getUserBean(filed.id);
                        if (null == userSelectBean) {
                            userSelectBean = new TemplateBean.UserSelectBean();
                        }

                        // The createuser rule checks user data instead of department data.
                        if (StringUtil.isListEmpty(userSelectBean.UserSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isMember = true;
                    }

                }

            }
        }
        return isMember;
    }


    /**
     * Returns the stored selection for this field id, or null when the map is empty, the key is
     * empty or nothing is stored.
     */
    private TemplateBean.UserSelectBean getUserBean(String key) {
        List<TemplateBean.UserSelectBean.UserSelecteDetails> list = new ArrayList<>();
        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(key)) {
            Set<String> keys = userMap.keySet();//服务端返回的字段
            for (String string : keys) {
                if (key.equals(string)) {//包括已选择人和已选择部门
                    TemplateBean.UserSelectBean userSelectBean = userMap.get(string);
                    if (null != userSelectBean && !StringUtil.isListEmpty(userSelectBean.DepSelectedData)) {
                        list.addAll(userSelectBean.DepSelectedData);
                    }
                    if (null != userSelectBean && !StringUtil.isListEmpty(userSelectBean.UserSelectedData)) {
                        list.addAll(userSelectBean.UserSelectedData);
                    }
                    return userSelectBean;

                }
            }
        }
        return null;

    }


    /**
     * 获取当前用户信息
     */
    public void getUserDepInfo() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // Asks for the current member with department roles and ancestors; the FLAG_USER_DEP_INFO
        // reply goes to setUserDepInfo.
        String url = MessageFormat.format("https://api.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true", Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(FLAG_USER_DEP_INFO);
        okHttpUtils.enqueueAsyGet(url, "user profile", new OkHttpCallBack(FormDataTableRowDetailsActivity.this, response), true);
    }

    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();

    /**
     * Fills default members from the reply's "member" object. Department rules take an entry from
     * the ancestor list: topdev or ckCreateDep takes the first, and directdep takes the last only
     * when there are at least two. For example, ancestors [A, B, C] give A for topdev and C for
     * directdep, while [A] gives no directdep value. createuser sets the current user.
     */
    private void setUserDepInfo(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            org.json.JSONObject object = new org.json.JSONObject(json);
            // A reply without "member" makes getString throw; the exception is caught below and
            // the defaults are left unset.
            if (TextUtils.isEmpty(object.getString("member"))) return;
            UserBean userBean = FastJsonUtils.fromJson(object.getString("member"), UserBean.class);
            if (null == userBean || StringUtil.isListEmpty(userBean.getDepartmentAncestors()) ||
                    StringUtil.isListEmpty(memberSelectList)) return;
            this.depList = userBean.getDepartmentAncestors();//默认部门、直属部门
            for (TemplateBean.LayoutBean.FieldsBean bean : memberSelectList) {
                TemplateBean.UserSelectBean userSelectBean = getUserBean(bean.id);
                JSONObject webSet = bean.WebSettings;
                if (null != webSet) {
                    UserBean.DepartmentAncestorsBean departmentAncestors = null;
                    if ((webSet.containsKey("ckCreateDep") && (Boolean.parseBoolean(webSet.get("ckCreateDep").toString())))
                            || webSet.containsKey("ckDefaultDep") && "topdev".equals(webSet.get("ckDefaultDep").toString())) {
                        departmentAncestors = depList.get(0);
                    }
                    if (webSet.containsKey("ckDefaultDep") && "directdep".equals(webSet.get("ckDefaultDep").toString())) {
                        if (depList.size() >= 2) {
                            departmentAncestors = depList.get(depList.size() - 1);
                        }
                    }

                    if (null != departmentAncestors) {
                        TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        details.depid = departmentAncestors.getId();
                        details.name = departmentAncestors.getName();
                        details.type = "dep";
                        // setAddUserMap replaces the field's whole entry, so a field that also has
                        // the createuser rule ends with only the user entry below.
                        setAddUserMap(bean, details, true);
                    }
                    if (webSet.containsKey("ckDefaultDep") && "createuser".equals(webSet.get("ckDefaultDep").toString())) {//指定负责人
                        TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        details.id = Constants.currentUserId;
                        details.name = userBean.getDisplayName();
                        details.type = "user";
                        setAddUserMap(bean, details, false);
                    }

                }

                // Once the case has an id and the map holds entries, the whole map is set on the
                // template and PUT after each field, so several default fields send several
                // requests. Without a case id the loop stops after the first field.
                if (null != template && !TextUtils.isEmpty(caseId) && null != userMap && userMap.size() > 0) {
                    template.UserSelectObjData = userMap;
                    UpdateUserSelectToCase();
                } else {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Stores a new selection for the field holding one department or one user, with the other list
     * empty; any earlier entry for the field id is overwritten.
     */
    public void setAddUserMap(TemplateBean.LayoutBean.FieldsBean bean
            , TemplateBean.UserSelectBean.UserSelecteDetails details, boolean isDep) {
        if (null == details || null == bean) return;
        String id = bean.id;
        TemplateBean.UserSelectBean userSelectBean = new TemplateBean.UserSelectBean();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> depList = new ArrayList<>();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> selectedData = new ArrayList<>();
        if (isDep) {
            depList.add(details);
        } else {
            selectedData.add(details);

        }

        userSelectBean.DepSelectedData = depList;
        userSelectBean.UserSelectedData = selectedData;


        userMap.put(id, userSelectBean);
    }

    private void UpdateUserSelectToCase() {
        ProgressUtil.showProgressDialog(this, getString(R.string.dialog_doing));
        // The body holds only _id and the selection map; the FLAG_UPDATE_USER reply refreshes the
        // adapter from the template.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String requestBody = FastJsonUtils.toJsonPreFilter(template, filter);
        String tag = "tag";
        okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", requestBody, tag, new OkHttpCallBack(this, new CustomResponse(FLAG_UPDATE_USER)), true);
    }

    /**
     * Carries the context of one request (flag, position, attachment and draft options) so that
     * one callback class can serve every call in this screen.
     */
    class CustomResponse implements IOkHttpResponse {
        /**
         * Left true except for draft saves, where it suppresses the "saved" toast.
         */
        public boolean isPublish = true;
        private int pos = -1;
        private int flag;
        private boolean isAddCloud;
        private boolean isTopDep;
        /**
         * The follow-up after a FLAG_DRAFT save, compared with 20 and 21 in onResponseSuccess.
         */
        private int draftFlag;
        /**
         * Set only through the two-argument constructor used by the boolean draft overload.
         */
        boolean isFirstCreate;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, int pos) {
            this.pos = pos;
            this.flag = flag;
        }

        public CustomResponse(int flag, int pos, boolean isAddCloud, int draftFlag) {
            this.pos = pos;
            this.isAddCloud = isAddCloud;
            this.flag = flag;
            this.draftFlag = draftFlag;
        }

        public CustomResponse(int flag, boolean isFirstCreate) {
            this.flag = flag;
            this.isFirstCreate = isFirstCreate;
        }

        @Override
        public void onResponseFailed() {
            // A failure changes no state, so for example caseId stays empty and the next save will
            // POST again.
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormDataTableRowDetailsActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            listview.onRefreshComplete();
            // The dialog is closed before parsing; a missing or empty data body leaves json empty,
            // and each branch must handle that.
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String json = "";
            if (null != responseBody && null != responseBody.getData()) {
                if (!TextUtils.isEmpty(responseBody.getData().toString())) {
                    json = responseBody.getData().toString();
                }
            }

            switch (flag) {
                case FLAG_USER_INFO:
                    handlerUserInfo(json);
                    break;
                case FLAG_DRAFT:
                    // The server's copy replaces the local template and supplies the case id; when
                    // the body is empty, the old template is kept but still handed to the adapter.
                    if (!TextUtils.isEmpty(json)) {
                        template = FastJsonUtils.fromJson(json, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    // The first save of a new case now has an id, so the department defaults can
                    // be fetched and pushed; the flag is cleared so this runs only once per
                    // response.
                    if (isFirstCreate) {
                        getUserDepInfo();
                        isFirstCreate = false;
                    } else if (isPublish) {
                        Toast.makeText(FormDataTableRowDetailsActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                    }
                    // pos stays -1 unless the five-argument overload set it, so only those draft
                    // saves lead on to the attachment dialog or a child form.
                    if (pos > -1 && 20 == draftFlag) {//选择附件
                        adapter.showAttachDialog(pos, isAddCloud);
                    }
                    if (pos > -1 && 21 == draftFlag) {//子表单
                        adapter.goChildForm(pos);
                    }
                    break;
                case FLAG_ATTACH_ID:
                    handlerFileId(json);
                    break;
                case FLAG_GET_DEL:
                    Toast.makeText(FormDataTableRowDetailsActivity.this, getString(R.string.task_del_succ), Toast.LENGTH_SHORT).show();
                    // finish() here is the overridden one: unless the row is new and unsaved,
                    // finishActivity sets RESULT_OK over this result.
                    setResult(RESULT_CODE_CLOSE);
                    finish();
                    break;
                case FLAG_DRAFT_USER:
                    if (!TextUtils.isEmpty(json)) {
                        template = FastJsonUtils.fromJson(json, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    break;
                case FLAG_DRAFT_USER_WITHOUT_DEP:
                    if (!TextUtils.isEmpty(json)) {
                        template = FastJsonUtils.fromJson(json, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    // Continues the selectUsers flow: once the draft has an id, member selection
                    // opens for the waiting field.
                    if (null != childLayout) {
                        startMemberSelect(template, childLayout);
                    }
                    break;
                case FLAG_USER_DEP_INFO://获取当前人、部门信息
                    // Only this reply assigns default departments and users to the member fields.
                    setUserDepInfo(json);
                    break;
                case FLAG_UPDATE_USER:
                    adapter.setTemplateBean(template);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
