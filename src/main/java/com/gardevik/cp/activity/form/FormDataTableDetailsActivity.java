/*
 * Shows the rows of one data-table field of a form instance as a list, renders each row with its
 * own FormDataTableAdapter, and returns the edited rows, template and table field to the caller
 * when it finishes. Adding a row first asks the server for fresh ids, then builds a new row from
 * the first row, gives its fields those ids and stage permissions, and hands it to
 * FormDataTableRowDetailsActivity; the row that comes back is appended to both rowList and
 * layout.rows. Row adapters call public methods here that store formAdapter and layoutPos before
 * they open a camera, picker, file, spinner, signature or member screen, and onActivityResult
 * reads those fields back. Network replies go through CustomResponse, whose flag picks how the
 * reply updates template, caseId and the user-selection map.
 */
package com.gardevik.cp.activity.form;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.FormDataTableAdapter;
import com.gardevik.cp.base.XieZhuBaseAdapter;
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
import com.gardevik.cp.util.CloneObjectUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 子表详情页
 */
public class FormDataTableDetailsActivity extends XieZhuMapBaseActivity {

    /**
     * Request code for FormDataTableRowDetailsActivity when a row is added. Request codes and the
     * FLAG_ values below are separate sets, so sharing the value 11 with FLAG_DRAFT causes no
     * clash: FLAG_ values only choose a CustomResponse branch.
     */
    private static final int REQUEST_CODE_ADD = 11;
    /**
     * Response flags: each one is stored in a CustomResponse and chooses the branch of
     * onResponseSuccess that handles the reply.
     */
    private static final int FLAG_DRAFT = 11;
    private static final int FLAG_GET_DRAFT_DETAILS = 12;
    private static final int FLAG_GET_DEL = 13;
    private static final int FLAG_ATTACH_ID = 14;
    private static final int FLAG_USER_INFO = 15;
    private static final int FLAG_GET_IDS = 16;
    private static final int FLAG_DRAFT_USER = 17;
    private static final int FLAG_DRAFT_USER_WITHOUT_DEP = 18;
    private static final int FLAG_UPDATE_USER = 19;
    private static final int FLAG_USER_DEP_INFO = 20;

    /**
     * Request code for FormCustomItemActivity, opened by goSpinnerItem. The field it returns
     * replaces the edited field in the row adapter and in every row.
     */
    private static final int REQUEST_CODE_SPINNER = 12;

    private View bottomView;
    private TextView tvBottom;
    private PullToRefreshListView listview;
    private ListView refreshListview;
    /**
     * Id of the server-side form instance. It is taken from the template at start and replaced
     * whenever a draft save returns a template. When it is empty no instance exists yet, so saves
     * use POST instead of PUT and requestFileId does nothing.
     */
    private String caseId;
    private CustomAdapter customAdapter;
    private TemplateBean template;
    /**
     * Row adapter that last started a picker or request. The public callbacks set it, so
     * onActivityResult and handlerFileId know which row's adapter to update.
     */
    private FormDataTableAdapter formAdapter;
    private TemplateBean.LayoutBean.FieldsBean currentLayout;
    /**
     * Rows shown in the list. Each RowBean.rowNum is its index in layout.rows, and getTemplateBean
     * relies on that index when it writes edits back.
     */
    List<RowBean> rowList = new ArrayList<>();
    /**
     * Header fields of the table. Its size is the number of ids getLayoutIds asks for, and it is
     * passed to every row adapter.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    finish();
                    break;

                case R.id.tv_bottom:
                    // Disabled until the id request ends. It is re-enabled by handlerIds or by
                    // onResponseFailed.
                    tvBottom.setClickable(false);
                    getLayoutIds();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * The data-table field being edited. Its rows list receives edits and new rows, and
     * finishActivity returns it to the caller.
     */
    private TemplateBean.LayoutBean.FieldsBean layout;
    /**
     * Position of the table field in the caller's layout. It is passed unchanged to the row
     * details screen and is not the same as layoutPos.
     */
    private int clickPos;
    private boolean isFromChildFormAndDraft;
    private boolean isFromChild;
    private boolean isCanSave;
    /**
     * Position, inside a row adapter, of the field that started the last picker; it stays -1 until
     * a callback sets it.
     */
    private int layoutPos = -1;
    /**
     * Member-select field that waits for the first draft save. Once caseId exists, the
     * FLAG_DRAFT_USER_WITHOUT_DEP reply opens the member screen for it.
     */
    TemplateBean.LayoutBean.FieldsBean childLayout;
    /**
     * Target file of the pending camera capture. tokePhoto sets it, and onActivityResult reads it
     * back for request code 20.
     */
    String photoPath;
    /**
     * UserSelect fields whose settings ask for a default department or the creating user.
     * isNeedSaveDraft fills it and setUserDepInfo consumes it. Entries are only ever added, so the
     * same field can appear more than once.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> memberSelectList = new ArrayList<>();
    /**
     * Selections keyed by field id. isNeedSaveDraft points this at template.UserSelectObjData when
     * that map is set, so setAddUserMap then writes into the template's own map.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * Starts true and is only ever set to false, by isNeedSaveDraft, when a default-filled field
     * has no stored selection yet. While it is false, binding a row fetches department info.
     */
    private boolean alreadyAddUser = true;
    /**
     * Stops the first draft from being saved more than once while rows are bound. Only a failed
     * save clears it; a successful save sets caseId, which stops the save branch anyway.
     */
    private boolean isSavingFirstDraft;
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    private Dialog commonDialog;
    /**
     * Current workflow stage id, stage list and stage as resolved by getWritableList. handlerIds
     * reads them to copy field permissions to new ids.
     */
    long currStateId = 0;
    List<TemplateBean.WorkflowBean.StagesBean> states = null;
    TemplateBean.WorkflowBean.StagesBean currentState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_datatable);

        // Intent data must be read before initView, because initView hands rowList to the adapter
        // and reads template.state and isCanSave.
        getIntentData();
        initView();
        initTitle();
        // Fetches the author name for the template; the reply is handled by handlerUserInfo.
        getUserInfo();
        checkPermissions(needPermissions);
    }

    /**
     * Reads the launch extras. The template must be present because its _id is read right away.
     * rowList and tableHeadList replace the empty lists created when the fields are declared.
     * isCanSave defaults to true and layoutPos to -1.
     */
    private void getIntentData() {
        layout = (TemplateBean.LayoutBean.FieldsBean) getIntent().getSerializableExtra("layout");
        template = (TemplateBean) getIntent().getSerializableExtra("templateBean");
        clickPos = getIntent().getIntExtra("layoutPos", -1);
        isFromChildFormAndDraft = getIntent().getBooleanExtra("isFromChildFormAndDraft", false);
        isFromChild = getIntent().getBooleanExtra("isFromChild", false);
        isCanSave = getIntent().getBooleanExtra("isCanSave", true);
        caseId = template._id;
        rowList = (List<RowBean>) getIntent().getSerializableExtra("rowList");
        tableHeadList = (List<TemplateBean.LayoutBean.FieldsBean>) getIntent().getSerializableExtra("tableHeadList");
    }

    private void initTitle() {
        initTitleView(onClickListener);
        if (layout != null && !TextUtils.isEmpty(layout.title)) {
            titleText.setText(layout.title);
        }
    }

    /**
     * 将选择的文件关联到当前表单实例
     */
    private void requestFileId(String fileId) {
        // Without an instance id there is nothing to attach to, so the method returns without a
        // request or progress dialog.
        if(TextUtils.isEmpty(caseId)){
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId",fileId);

        String url = MessageFormat.format("https://portal.example/form/api/instance/{0}/file", caseId);
        // The reply is an attachment record. FLAG_ATTACH_ID routes it to handlerFileId, which adds
        // it to formAdapter at the layoutPos that selectFile stored.
        okHttpUtils.enqueueAsyPut(url, jsonObject.toString(), "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_ATTACH_ID)), true);

    }

    private void initView() {
        bottomView = View.inflate(this, R.layout.layout_form_temp_bottom, null);
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvBottom = (TextView) findViewById(R.id.tv_bottom);

        refreshListview = listview.getRefreshableView();
        // The bottom layout is added as a list footer, so it scrolls after the last row.
        refreshListview.addFooterView(bottomView);
        customAdapter = new CustomAdapter(this);
        // Pull-to-refresh is turned off, but each response still calls onRefreshComplete.
        listview.setMode(PullToRefreshBase.Mode.DISABLED);
        listview.setAdapter(customAdapter);
        customAdapter.setData(rowList);

        // State 2, or a caller that forbids saving, hides the add-row button, so no ids can be
        // requested.
        if (2 == template.state || !isCanSave) {
            tvBottom.setVisibility(View.GONE);
        } else {
            tvBottom.setVisibility(View.VISIBLE);
            tvBottom.setOnClickListener(onClickListener);
        }
    }


    /**
     * 获取当前登录用户的信息
     */
    private void getUserInfo() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // Only the current user is requested, so handlerUserInfo reads just the first entry.
        String url = MessageFormat.format("https://portal.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}", Constants.getWorkspaceId(), Constants.currentUserId);
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_USER_INFO)), true);
    }

    /**
     * 获取后台生成的ID
     */
    private void getLayoutIds() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // Asks for one id per header field. For example, 4 header fields send n=4, and handlerIds
        // needs at least as many ids as there are fields in the model row.
        String url = MessageFormat.format("https://portal.example/form/api/uuid?n={0}", tableHeadList.size());
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_IDS)), true);
    }

    /**
     * 保存信息（不发布）
     */
    public void saveDraftNotPublish(FormDataTableAdapter formDataTableAdapter, boolean isFirstCreate) {
        // Row edits are written back into layout.rows before serializing, so the draft carries
        // them.
        getTemplateBean();
        template.state = -2;
        String post = "";
        // With no caseId the instance is new, so the whitelist leaves out _id, createdAt and
        // currentStage and the body is POSTed. Otherwise those fields are sent and the body is PUT
        // to the same endpoint. deadline is sent only when it is positive.
        if (TextUtils.isEmpty(caseId) && template != null) {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId", "authorName", "layout", "name", "templateId", "workflow", "workspaceId",
                        "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId", "authorName", "layout", "name", "templateId", "workflow", "workspaceId",
                        "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            post = FastJsonUtils.toJsonPreFilter(template, filter);
        } else {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            post = FastJsonUtils.toJsonPreFilter(template, filter);
        }
        ProgressUtil.showProgressDialog(FormDataTableDetailsActivity.this, getResources().getString(R.string.dialog_wait));
        CustomResponse customResponse = null;
        // The isFirstCreate flag makes the FLAG_DRAFT reply call getUserDepInfo once the new
        // instance exists.
        if (isFirstCreate) {
            customResponse = new CustomResponse(FLAG_DRAFT, true, formDataTableAdapter);
        }
        // Setting isPublish to false stops the FLAG_DRAFT reply from showing the saved toast.
        customResponse.isPublish = false;
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://portal.example/form/api/instance", post, "case list", new OkHttpCallBack(this, customResponse), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://portal.example/form/api/instance", post, "case list", new OkHttpCallBack(this, customResponse), true);
        }
    }

    /**
     * 保存信息（不发布）
     */
    public void saveDraftNotPublish(int pos, boolean isAddCloud, FormDataTableAdapter formDataTableAdapter, boolean isFirstCreate, boolean isAdd, int flag) {
        // The body and the choice of POST or PUT are built the same way as in the other overload;
        // only the reply handling differs, and it is chosen below.
        getTemplateBean();
        template.state = -2;
        String post = "";
        if (TextUtils.isEmpty(caseId) && template != null) {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId", "authorName", "layout", "name", "templateId", "workflow", "workspaceId",
                        "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "applicationId", "authorId", "authorName", "layout", "name", "templateId", "workflow", "workspaceId",
                        "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            post = FastJsonUtils.toJsonPreFilter(template, filter);
        } else {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage", "layout", "name", "templateId",
                        "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            post = FastJsonUtils.toJsonPreFilter(template, filter);
        }
        ProgressUtil.showProgressDialog(FormDataTableDetailsActivity.this, getResources().getString(R.string.dialog_wait));
        CustomResponse customResponse;
        // If isAdd is false, the reply uses FLAG_DRAFT_USER_WITHOUT_DEP, which opens member
        // selection for childLayout after saving. If isAdd and isFirstCreate are both true,
        // FLAG_DRAFT_USER only stores the returned template. Otherwise FLAG_DRAFT carries pos,
        // isAddCloud and flag, and flag is kept as draftFlag for the follow-up after a successful
        // save.
        if (!isAdd) {
            customResponse = new CustomResponse(FLAG_DRAFT_USER_WITHOUT_DEP, pos, formDataTableAdapter);
        } else {
            if (isFirstCreate) {
                customResponse = new CustomResponse(FLAG_DRAFT_USER, pos, formDataTableAdapter);
            } else {
                customResponse = new CustomResponse(FLAG_DRAFT, pos, isAddCloud, formDataTableAdapter, flag);
            }
        }
        customResponse.isPublish = false;
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://portal.example/form/api/instance", post, "case list", new OkHttpCallBack(this, customResponse), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://portal.example/form/api/instance", post, "case list", new OkHttpCallBack(this, customResponse), true);
        }
    }

    @Override
    public void finish() {
        // Every call to finish first copies row edits into layout.rows and then returns the data
        // with RESULT_OK.
        getTemplateBean();
        finishActivity();
    }

    private void finishActivity() {
        // Reuses the launching intent as the result, so the caller gets back its own extras plus
        // the updated rowList, template and layout.
        Intent intent = getIntent();
        intent.putExtra("rowList", (Serializable) rowList)
                .putExtra("templateBean", template)
                .putExtra("layoutBean", layout);

        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * 获取attactid后回调方法
     *
     * @param data
     */
    private void handlerFileId(String data) {
        // An empty reply or an attachment that fails to parse is dropped. Nothing is added if no
        // row adapter started the pick.
        if (TextUtils.isEmpty(data))
            return;
        TemplateBean.AttachmentBean attach = FastJsonUtils.fromJson(data, TemplateBean.AttachmentBean.class);

        if (null != attach) {
            if (null != formAdapter) {
                formAdapter.setAddAttachMap(attach, layoutPos);
            }
        }
    }

    /**
     * 获设置唯一UUID回调方法
     *
     * @param data
     */
    private void handlerIds(String data) {
        // The button is re-enabled first, so it works again whatever path follows.
        tvBottom.setClickable(true);
        List<String> idList = FastJsonUtils.parseJsonToEntityList(data, String.class);
        // All four must be non-empty. The first entry of rowList serves as the model for the new
        // row, so a table with no rows cannot grow here.
        if (!StringUtil.isListEmpty(idList) && layout != null && !StringUtil.isListEmpty(layout.rows) && !StringUtil.isListEmpty(rowList)) {
            RowBean rowBean = rowList.get(0);
            // The new row is built from the first row through CloneObjectUtil; the id rewriting
            // below works on saveBean's fields.
            RowBean saveBean = CloneObjectUtil.cloneObjectFormJson(rowBean, RowBean.class);
            // rowNum doubles as the index into layout.rows; the new row gets layout.rows.size(),
            // the index resultAddRow appends it at.
            int rowNum = layout.rows.size();
            saveBean.rowNum = rowNum;
            TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = saveBean.rowsBean;
            List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
            if (!StringUtil.isListEmpty(cols)) {
                // The row's fields are flattened column by column; the i-th field takes the i-th
                // id.
                List<TemplateBean.LayoutBean.FieldsBean> list = new ArrayList<>();
                for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colBean : cols) {
                    list.addAll(colBean.children);
                }
                // If there are too few ids, every field keeps its old ids, but the row screen is
                // still opened below.
                if (!StringUtil.isListEmpty(list) && list.size() <= idList.size()) {
                    // 初始化当前流程阶段信息（states、currStateId）
                    getWritableList(list);
                    // The loop reads states and currStateId as set by getWritableList. In its
                    // child-form branch that method returns before touching them, so any earlier
                    // values are used.
                    for (int i = 0; i < list.size(); i++) {
                        TemplateBean.LayoutBean.FieldsBean fieldsBean = list.get(i);
                        String oldId = fieldsBean.id;
                        // Keeps the type prefix up to and including the first underscore and
                        // replaces the rest. For example, TextInput_old with new id u1 becomes
                        // TextInput_u1. An id without an underscore becomes the bare new id.
                        String newId = oldId.substring(0, oldId.indexOf("_") + 1) + idList.get(i);
                        fieldsBean.id = newId;
                        fieldsBean.dataId = template.getDataId(fieldsBean.type) + "_" + idList.get(i);
                        // Each field starts with an empty value list, except Label, whose value is
                        // left as it is.
                        List<Object> initValue = new ArrayList<>();
                        if ("ApprovalSign".equals(fieldsBean.type)) {
                            // 审批签名控件的默认值
                            initValue.add("");
                            initValue.add(false);
                            initValue.add(0);
                        }
                        if (!"Label".equals(fieldsBean.type)) {
                            fieldsBean.value = initValue;
                        }
                        // A linked form's component is registered under the new id as well; the
                        // entry under the old id is kept.
                        if ("LinkForm".equals(fieldsBean.type) && null != template.components && template.components.size() > 0) {
                            TemplateBean.ComponentBean bean = template.components.get(oldId);
                            if (bean != null) {
                                template.components.put(newId, bean);
                            }
                        }

                        // Stage permissions are copied only when a stage was resolved; otherwise
                        // the new ids get no readable or writable entries.
                        if(currStateId > 0 && !StringUtil.isListEmpty(states)){

                            // Permission entries hold the bare id without its type prefix, which
                            // is the form isOperable compares against. For TextInput_u1 the entry
                            // id is u1.
                            TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean operation = new TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean();
                            operation.id= idList.get(i);
                            operation.type = fieldsBean.type;

                            // For each stage, the new id is added to the readable and writable
                            // lists wherever the old id was listed, and always for TextInput.
                            // isContain prevents a second entry with the same id. A missing list
                            // is created but stored back on the stage only when something is
                            // added.
                            for(TemplateBean.WorkflowBean.StagesBean stage : states){

                                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> reableList = stage.readableFields;
                                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writeableList = stage.writableFields;
                                if(null == reableList){
                                    reableList = new ArrayList<>();
                                }
                                if(null == writeableList){
                                    writeableList = new ArrayList<>();
                                }
                                boolean isOperable = isOperable(oldId, fieldsBean.type, writeableList);
                                boolean isReadable = isOperable(oldId, fieldsBean.type, reableList);
                                if(isReadable || "TextInput".equals(fieldsBean.type)){
                                    if(!isContain(operation.id,reableList) && !TextUtils.isEmpty(operation.id)){
                                        reableList.add(operation);
                                        stage.readableFields = reableList;
                                    }
                                }
                                if(isOperable || "TextInput".equals(fieldsBean.type)){
                                    if(!isContain(operation.id,writeableList) && !TextUtils.isEmpty(operation.id)){
                                        writeableList.add(operation);
                                        stage.writableFields = writeableList;
                                    }
                                }
                            }
                        }
                    }
                }
                saveBean.rowsBean = rowsBean;
                saveBean.isMemberUpdate = false;
                // The row screen receives the prepared row and the table state; its RESULT_OK
                // reply is handled by resultAddRow.
                startActivityForResult(new Intent(this, FormDataTableRowDetailsActivity.class)
                        .putExtra("rowBean", saveBean)
                        .putExtra("layout", layout)
                        .putExtra("tableHeadList", (Serializable) tableHeadList)
                        .putExtra("templateBean", template)
                        .putExtra("isAdd", true)
                        .putExtra("layoutPos", clickPos)
                        .putExtra("rowNum", saveBean.rowNum)
                        .putExtra("isFromChildFormAndDraft", isFromChildFormAndDraft)
                        .putExtra("isFromChild", isFromChild)
                        .putExtra("isCanSave", isCanSave)
                        , REQUEST_CODE_ADD);
                tvBottom.setClickable(true);
            }
        }
    }

    /**
     * 获取当前用户信息
     */
    private void handlerUserInfo(String data) {
        // Only the first user matters, since getUserInfo asks for the current user alone. The
        // author id comes from Constants, not from the reply.
        if (TextUtils.isEmpty(data)) return;
        List<UserBean> userList = FastJsonUtils.parseJsonToEntityList(data, UserBean.class);
        if (!StringUtil.isListEmpty(userList)) {
            UserBean userBean = userList.get(0);
            if (null != userBean && template != null) {
                template.authorId = Constants.currentUserId;
                template.authorName = userBean.getDisplayName();
            }
        }
    }

    /**
     * 获取TemplateList
     */
    private void getFormList() {

        if (layout == null || !"DataTable".equals(layout.type) || StringUtil.isListEmpty(layout.rows)) {
            return;
        }

        List<TemplateBean.LayoutBean.FieldsBean.RowsBean> rows = layout.rows;

        for (int i = 0; i < rows.size(); i++) {
            RowBean rowBean = new RowBean();
            TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = rows.get(i);

            List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
            if (!StringUtil.isListEmpty(cols)) {
                for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                    List<TemplateBean.LayoutBean.FieldsBean> children = col.children;
                    if (i == 0) {
                        if (!StringUtil.isListEmpty(children)) {
                            tableHeadList.addAll(children);
                        }
                    }

                }
                if (i > 0) {
                    rowBean.rowNum = i;
                    rowBean.rowsBean = rowsBean;
                    rowList.add(rowBean);
                }
            }
        }

    }

    private void getTemplateBean() {

        // Each adapter row replaces the layout.rows entry at its rowNum, so rowNum must be a valid
        // index into layout.rows. Entries that no row points to are left as they are.
        if (template != null && template.layout != null && !StringUtil.isListEmpty(template.layout.fields)) {
            List<RowBean> newList = customAdapter.getData();
            for (RowBean newBean : newList) {
                TemplateBean.LayoutBean.FieldsBean.RowsBean newRowsBean = newBean.rowsBean;
                layout.rows.set(newBean.rowNum, newRowsBean);
            }

        }

    }


    private void showDraftDialog() {
        String reminder = getString(R.string.reminder);
        String tip = getString(R.string.tip_draft);
        String defeat = getString(R.string.not_save);
        String success = getString(R.string.save_draft);
        commonDialog = DialogUtil.showCommonDialog(FormDataTableDetailsActivity.this, reminder, tip, null, defeat, success, onClickListener, onClickListener);
    }


    private void closeDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored for every request code, so the branches below that skip
        // the RESULT_OK check still never see a cancel.
        if (RESULT_CANCELED == resultCode) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                if (RESULT_OK == resultCode) {
                    resultAddRow(data);
                }
                break;

            case REQUEST_CODE_SPINNER:
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        // The returned field replaces the edited one in the adapter at layoutPos
                        // and, through updateLayout, in every row.
                        currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                        formAdapter.updateData(layoutPos, currentLayout);
                        formAdapter.setTemplateBean(template);
                        updateLayout(currentLayout);
                    }
                }
                break;

            // Signature result from addSignature; the stored ViewHolderSign is refreshed through
            // formAdapter.
            case 15:
                // 添加签名
                if (RESULT_OK == resultCode) {
                    if (null != formAdapter) {
                        formAdapter.initProfile(layoutPos, viewHolder, false);
                    }
                }
                break;
            // Camera result from tokePhoto. The image is read from photoPath, not from data.
            case 20:
                // 拍照
                if (null != formAdapter) {
                    formAdapter.activityResultPhoto(layoutPos, photoPath);
                }
                break;
            // The picked image arrives in data and goes to the adapter at layoutPos.
            case 21:
                // 选择图片
                if (null != formAdapter) {
                    formAdapter.activityResultChoosePic(data, layoutPos);
                }
                break;
            // Here layoutPos is taken from the result, so the local file goes to the position the
            // file screen reports.
            case FormDataTableAdapter.REQUEST_CODE_SELECT_SDFILE:
                // 选择本地附件
                if (RESULT_OK == resultCode) {
                    String filePath = data.getStringExtra("filePath");
                    layoutPos = data.getIntExtra("pos", -1);
                    if (!TextUtils.isEmpty(filePath) && layoutPos >= 0) {
                        formAdapter.activityResultSelectSDFile(filePath, layoutPos);
                    }
                }
                break;
            // Cloud file chosen in SelectFileActivity, opened by selectFile. Only the file id is
            // used: requestFileId links it to the instance before the adapter sees it. A result
            // without selectFileItem is ignored.
            case 30:
                // 选择云端文件
                if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
                    if (null == data || null == data.getExtras() || null == data.getExtras().get("selectFileItem")) {
                        return;
                    }
                    final FileItem fileItem = (FileItem) data.getExtras().get("selectFileItem");//选择的文件
                    if (fileItem != null && !TextUtils.isEmpty(fileItem.getId())) {
                        //获取服务器fileid
                        requestFileId(fileItem.getId());
                    }
                }
                break;

            // Member screen from startMemberSelect. Only result code 50 carries a selection map,
            // and that map replaces the template's whole UserSelectObjData.
            case 16:
                // 选人
                if (50 == resultCode) {
                    Map<String, TemplateBean.UserSelectBean> map = (Map<String, TemplateBean.UserSelectBean>) data.getSerializableExtra("UserSelectObjData");
                    template.UserSelectObjData = map;
                    if (null != formAdapter) {
                        formAdapter.setTemplateBean(template);
                        formAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void resultAddRow(Intent data) {
        // The row screen returns the row under the key layout, together with the updated template
        // and table field. The returned template and layout replace the local ones before the row
        // is appended.
        RowBean rowBean = (RowBean) data.getSerializableExtra("layout");
        template = (TemplateBean) data.getSerializableExtra("templateBean");
        layout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layoutBean");
        if (null != rowBean) {
            rowList.add(rowBean);
            customAdapter.notifyDataSetChanged();
        }

        // The new row is appended to layout.rows, which matches the rowNum handlerIds gave it. It
        // is flagged as an added row both in its WebSettings and in its isAddTr field.
        if (layout != null && rowBean != null && rowBean.rowsBean != null && !StringUtil.isListEmpty(rowBean.rowsBean.cols)) {
            TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = rowBean.rowsBean;
            JSONObject newSetting = new JSONObject();
            newSetting.put("isAddTr", true);
            rowsBean.WebSettings = newSetting;
            rowsBean.isAddTr = true;
            layout.rows.add(rowsBean);
        }
    }

    private void updateLayout(TemplateBean.LayoutBean.FieldsBean layout) {
        // Works on the adapter's rows. In each column, only the first child whose id matches the
        // returned field is replaced.
        List<RowBean> rowList = customAdapter.getData();
        if (StringUtil.isListEmpty(rowList)) return;
        for (RowBean rowBean : rowList) {
            if (rowBean.rowsBean != null && !StringUtil.isListEmpty(rowBean.rowsBean.cols)) {
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowBean.rowsBean.cols;
                if (!StringUtil.isListEmpty(cols)) {
                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : cols) {
                        List<TemplateBean.LayoutBean.FieldsBean> children = colsBean.children;
                        if (!StringUtil.isListEmpty(children)) {
                            for (int i = 0; i < children.size(); i++) {
                                if (children.get(i).id.equals(layout.id)) {
                                    children.set(i, layout);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the adapter and position for the camera result, then points the camera at a new
     * timestamped jpg under Constants.PATH_SCARD_BASE img. If external storage is not mounted, it
     * shows a toast and opens no camera. The parent folders and an empty file are created first; a
     * failure to create the file is only logged.
     */
    public void tokePhoto(int layoutPos, FormDataTableAdapter formAdapter) {
        this.formAdapter = formAdapter;
        this.layoutPos = layoutPos;
        photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator
                + System.currentTimeMillis() + ".jpg";

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(this, "请检查SD卡");
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(photoPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        PictureUtil.startCameraActivity(this, intent, 20);
    }

    /**
     * Picks an image; the result comes back through onActivityResult and goes to formAdapter at
     * layoutPos.
     */
    public void choosePic(int layoutPos, FormDataTableAdapter formAdapter) {
        this.formAdapter = formAdapter;
        this.layoutPos = layoutPos;
        PictureUtil.chooseDivicePic(this);
    }

    /**
     * Opens the cloud file picker for the current workspace with request code 30.
     */
    public void selectFile(int layoutPos, FormDataTableAdapter formAdapter) {
        this.formAdapter = formAdapter;
        this.layoutPos = layoutPos;
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
        startActivityForResult(intent, 30);
    }

    /**
     * Opens FormCustomItemActivity with the field's options. Custom entries are allowed only when
     * WebSettings has an allowCustomized value whose text parses as true; a missing key or any
     * other text gives false.
     */
    public void goSpinnerItem(int layoutPos, List<SpinnerBean> valueList, TemplateBean.LayoutBean.FieldsBean currentLayout, FormDataTableAdapter formAdapter) {
        this.layoutPos = layoutPos;
        this.currentLayout = currentLayout;
        this.formAdapter = formAdapter;
        boolean isCanAdd = false;
        JSONObject jsonSettings = currentLayout.WebSettings;
        if (null != jsonSettings && jsonSettings.containsKey("allowCustomized") && Boolean.parseBoolean(jsonSettings.getString("allowCustomized"))) {
            isCanAdd = true;
        }
        startActivityForResult(new Intent(this, FormCustomItemActivity.class)
                .putExtra("titleStr", currentLayout.title)
                .putExtra("values", (Serializable) valueList)
                .putExtra("layout", currentLayout)
                .putExtra("allowCustomized", isCanAdd)
                , REQUEST_CODE_SPINNER);
    }

    /**
     * Member selection needs a saved instance. With no _id, the template is first saved as a
     * draft, and the FLAG_DRAFT_USER_WITHOUT_DEP reply opens the member screen for childLayout.
     * Otherwise the screen opens at once. The passed template replaces the activity's own.
     */
    public void selectUsers(int pos, TemplateBean templateBean, TemplateBean.LayoutBean.FieldsBean layoutBean, FormDataTableAdapter formAdapter) {
        this.template = templateBean;
        this.childLayout = layoutBean;
        caseId = template._id;
        this.formAdapter = formAdapter;
        if (TextUtils.isEmpty(caseId)) {
            saveDraftNotPublish(pos, false, formAdapter, true, false, -1);
        } else {
            startMemberSelect(templateBean, layoutBean);
        }

    }


    /**
     * Collects the field's current selection from UserSelectObjData as department ids and user
     * ids, and passes them as existDepList and existList, each only when non-empty. The result
     * comes back with request code 16.
     */
    private void startMemberSelect(TemplateBean templateBean, TemplateBean.LayoutBean.FieldsBean layoutBean) {
        List<User> listExist = new ArrayList<>();
        List<DepartmentBean> existDepList = new ArrayList<>();
        String userId = layoutBean.id;
        Map<String, TemplateBean.UserSelectBean> userMap = templateBean.UserSelectObjData;
        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(userId)) {
            for (String key : userMap.keySet()) {
                if (userId.equals(key)) {
                    if (null != userMap.get(key)) {
                        TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> depSelecteDetails = userSelectBean.DepSelectedData;
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelceteDetails = userSelectBean.UserSelectedData;
                        if (!StringUtil.isListEmpty(depSelecteDetails)) {

                            for (TemplateBean.UserSelectBean.UserSelecteDetails details : depSelecteDetails) {
                                DepartmentBean bean = new DepartmentBean();
                                bean.setId(details.depid);
                                existDepList.add(bean);
                            }

                        }
                        if (!StringUtil.isListEmpty(userSelceteDetails)) {
                            for (TemplateBean.UserSelectBean.UserSelecteDetails details : userSelceteDetails) {
                                User user = new User();
                                user.setUserId(details.id);
                                listExist.add(user);
                            }
                        }

                    }
                }
            }
        }

        Intent intent = new Intent(this, MemberSelectActivity.class)
                .putExtra("isSelectDep", true)
                .setFlags(16)
                .putExtra("templete", templateBean)
                .putExtra("layout", layoutBean);

        if (!StringUtil.isListEmpty(listExist)) {
            intent.putExtra("existList", (Serializable) listExist);
        }
        if (!StringUtil.isListEmpty(existDepList)) {
            intent.putExtra("existDepList", (Serializable) existDepList);
        }
        startActivityForResult(intent, 16);
    }

    /**
     * 跳转到添加签名页面
     */
    FormDataTableAdapter.ViewHolderSign viewHolder;

    /**
     * Keeps the signature view holder so the result for request code 15 can refresh it.
     */
    public void addSignature(int layoutPos, FormDataTableAdapter.ViewHolderSign viewHolderSign, FormDataTableAdapter formAdapter) {
        this.formAdapter = formAdapter;
        this.layoutPos = layoutPos;
        this.viewHolder = viewHolderSign;
        startActivityForResult(new Intent(this, AddSignatureActivity.class), 15);
    }

    @Override
    protected void onDestroy() {
        hiddenInputMethod();
        super.onDestroy();
    }

    /**
     * Reports whether the field list has a UserSelect field whose settings pre-fill a value:
     * ckCreateDep true, or ckDefaultDep set to topdev, directdep or createuser. Each match is
     * appended to memberSelectList. alreadyAddUser becomes false when the stored selection lacks
     * departments for the department cases, or lacks users for createuser. An empty list returns
     * false without touching any state.
     */
    private boolean isNeedSaveDraft(List<TemplateBean.LayoutBean.FieldsBean> list) {
        if (StringUtil.isListEmpty(list)) {
            return false;
        }
        boolean isSave = false;
        // userMap now refers to the template's map when there is one, so later puts in
        // setAddUserMap change the template directly.
        userMap = template.UserSelectObjData;

        if (null == userMap) {
            userMap = new HashMap<>();
        }


        for (int i = 0; i < list.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean layout = list.get(i);
            if ("UserSelect".equals(layout.type) && null != layout) {
                JSONObject setting = layout.WebSettings;
                if (null != setting) {

                    if ((setting.containsKey("ckCreateDep") && Boolean.parseBoolean(setting.get("ckCreateDep").toString())) || (setting.containsKey("ckDefaultDep") && "topdev".equals(setting.get("ckDefaultDep").toString()))) {
                        memberSelectList.add(layout);
                        TemplateBean.UserSelectBean userBean = getUserBean(layout.id);
                        if (null == userBean) {
                            userBean = new TemplateBean.UserSelectBean();
                        }
                        if (StringUtil.isListEmpty(userBean.DepSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isSave = true;
                    }

                    // A field with ckCreateDep true and ckDefaultDep set to directdep or
                    // createuser matches two blocks and is appended twice.
                    if (setting.containsKey("ckDefaultDep") && "directdep".equals(setting.get("ckDefaultDep").toString())) {
                        memberSelectList.add(layout);
                        TemplateBean.UserSelectBean userBean = getUserBean(layout.id);
                        if (null == userBean) {
                            userBean = new TemplateBean.UserSelectBean();
                        }
                        if (StringUtil.isListEmpty(userBean.DepSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isSave = true;
                    }

                    if (setting.containsKey("ckDefaultDep") && "createuser".equals(setting.get("ckDefaultDep").toString())) {
                        memberSelectList.add(layout);
                        TemplateBean.UserSelectBean userBean = getUserBean(layout.id);
                        if (null == userBean) {
                            userBean = new TemplateBean.UserSelectBean();
                        }
                        if (StringUtil.isListEmpty(userBean.UserSelectedData)) {
                            alreadyAddUser = false;
                        }
                        isSave = true;
                    }
                }
            }
        }
        return isSave;
    }

    /**
     * Returns the stored selection for the field id, or null when the map is empty, the id is
     * empty or no key matches.
     */
    private TemplateBean.UserSelectBean getUserBean(String userId) {
        List<TemplateBean.UserSelectBean.UserSelecteDetails> list = new ArrayList<>();

        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(userId)) {
            Iterator<String> it = userMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (userId.equals(key)) {
                    TemplateBean.UserSelectBean userBean = userMap.get(key);
                    if (null != userBean && !StringUtil.isListEmpty(userBean.DepSelectedData)) {
                        list.addAll(userBean.DepSelectedData);
                    }
                    if (null != userBean && !StringUtil.isListEmpty(userBean.UserSelectedData)) {
                        list.addAll(userBean.UserSelectedData);
                    }
                    return userBean;
                }
            }
            return null;

        } else {
            return null;
        }

    }

    /**
     * 获取用户信息和部门相关信息
     */
    public void getUserDepInfo(FormDataTableAdapter formDataTableAdapter) {
        // The reply, which includes department roles and ancestors, goes to setUserDepInfo
        // together with the same row adapter.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = MessageFormat.format("https://gateway.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true", Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse customResponse = new CustomResponse(FLAG_USER_DEP_INFO, formDataTableAdapter);
        okHttpUtils.enqueueAsyGet(url, "user profile", new OkHttpCallBack(this, customResponse), true);
    }

    /**
     * Fills default selections for each field in memberSelectList from the current user's
     * department ancestors, then saves them to the instance. A reply without a member, with no
     * ancestors, or with nothing in memberSelectList changes nothing. A missing member key throws
     * JSONException, which is only logged.
     */
    private void setUserDepInfo(String data, FormDataTableAdapter formDataTableAdapter) {
        if (TextUtils.isEmpty(data))
            return;
        boolean isMember = false;
        try {
            org.json.JSONObject json = new org.json.JSONObject(data);
            if (TextUtils.isEmpty(json.getString("member"))) {
                return;
            }
            UserBean userBean = FastJsonUtils.fromJson(json.getString("member"), UserBean.class);
            if (null == userBean || StringUtil.isListEmpty(userBean.getDepartmentAncestors()) || StringUtil.isListEmpty(memberSelectList)) {
                return;
            }
            depList = userBean.getDepartmentAncestors();
            for (TemplateBean.LayoutBean.FieldsBean layoutBean : memberSelectList) {
                JSONObject setting = layoutBean.WebSettings;
                if (null != setting) {
                    UserBean.DepartmentAncestorsBean filterDep = null;
                    // topdev or ckCreateDep takes the first ancestor; directdep takes the last,
                    // but only when there are two or more ancestors. For example, ancestors [A, B,
                    // C] give A and C, while a single ancestor gives no directdep default.
                    if ((setting.containsKey("ckCreateDep") && Boolean.parseBoolean(setting.get("ckCreateDep").toString())) || (setting.containsKey("ckDefaultDep") && "topdev".equals(setting.get("ckDefaultDep").toString()))) {
                        filterDep = depList.get(0);
                    }
                    if (setting.containsKey("ckDefaultDep") && "directdep".equals(setting.get("ckDefaultDep").toString()) && depList.size() >= 2) {
                        filterDep = depList.get(depList.size() - 1);
                    }

                    // Passing isMember as true makes setAddUserMap store the detail as a
                    // department.
                    if (null != filterDep) {
                        isMember = true;
                        TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        details.depid = filterDep.getId();
                        details.name = filterDep.getName();
                        details.type = "dep";
                        setAddUserMap(layoutBean, details, isMember);
                    }

                    // createuser stores the current user. For a field that also matched a
                    // department block, this replaces that entry, because setAddUserMap overwrites
                    // by field id.
                    if (setting.containsKey("ckDefaultDep") && "createuser".equals(setting.get("ckDefaultDep").toString())) {
                        isMember = false;
                        TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        details.id = Constants.currentUserId;
                        details.name = userBean.getDisplayName();
                        details.type = "user";
                        setAddUserMap(layoutBean, details, isMember);
                    }
                }
            }
            //更新选人信息
            if (null != template && !TextUtils.isEmpty(caseId) && userMap != null && userMap.size() > 0) {
                // Sent only when an instance exists and the map holds something; the PUT carries
                // just _id and UserSelectObjData.
                template.UserSelectObjData = userMap;
                UpdateUserSelectToCase(formDataTableAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the field's whole entry in userMap with a fresh bean holding only this detail: in
     * the department list when isDep is true, otherwise in the user list. Earlier selections for
     * the field are dropped. A null detail or field does nothing.
     */
    public void setAddUserMap(TemplateBean.LayoutBean.FieldsBean layoutBean, TemplateBean.UserSelectBean.UserSelecteDetails details, boolean isDep) {
        if (null == details || null == layoutBean) {
            return;
        }
        String userId = layoutBean.id;
        TemplateBean.UserSelectBean userSelectBean = new TemplateBean.UserSelectBean();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> depList = new ArrayList<>();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userList = new ArrayList<>();
        if (isDep) {
            depList.add(details);
        } else {
            userList.add(details);
        }

        userSelectBean.DepSelectedData = depList;
        userSelectBean.UserSelectedData = userList;
        userMap.put(userId, userSelectBean);
    }

    /**
     * 更新选人表单信息
     */
    private void UpdateUserSelectToCase(FormDataTableAdapter formDataTableAdapter) {
        // The filter limits the body to _id and UserSelectObjData. The FLAG_UPDATE_USER reply
        // refreshes the adapter.
        ProgressUtil.showProgressDialog(this, getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String post = FastJsonUtils.toJsonPreFilter(template, filter);
        okHttpUtils.enqueueAsyPut("https://portal.example/form/api/instance", post, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_UPDATE_USER, formDataTableAdapter)), true);
    }

    /**
     * Outer list adapter with one item per RowBean. Each item holds a nested ListView with its own
     * FormDataTableAdapter for the row's fields.
     */
    class CustomAdapter extends XieZhuBaseAdapter<RowBean> {

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_form_datatable_details, null);
                holder.tvRow = (TextView) convertView.findViewById(R.id.tv_row);
                holder.listView = (ListView) convertView.findViewById(R.id.listview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RowBean rowBean = (RowBean) getItem(position);
            if (rowBean != null) {
                // The label shows rowNum, which is the row's index in layout.rows.
                holder.tvRow.setText("第" + rowBean.rowNum + "行");
                // A fresh FormDataTableAdapter is made on every bind, so a recycled view never
                // keeps another row's field adapter.
                FormDataTableAdapter adapter = new FormDataTableAdapter(context);
                adapter.setTableHead(tableHeadList);
                holder.listView.setAdapter(adapter);
                setTempLateDetails(rowBean.rowsBean, rowBean.isMemberUpdate, adapter);
            }
            return convertView;
        }

        /**
         * Feeds the row's fields to its adapter and decides which ones are editable. Binding may
         * also start the first draft save, but only while no caseId exists and the fields need
         * defaults. It may instead start the department lookup, but only when defaults are still
         * missing and the row was not updated by member selection. Rows opened from a child form
         * skip both.
         */
        private void setTempLateDetails(TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean, boolean isMemberUpdate, FormDataTableAdapter formDataTableAdapter) {
            // Rows are left empty when the template has no layout or no workflow.
            if (template == null || template.layout == null || template.workflow == null) {
                return;
            }
            formDataTableAdapter.setTemplateBean(template);
            List<TemplateBean.LayoutBean.FieldsBean> list = new ArrayList<>();
            List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
            if (!StringUtil.isListEmpty(cols)) {
                for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                    list.addAll(col.children);
                }
            }

            boolean isSaveDraft = isNeedSaveDraft(list);
            if (TextUtils.isEmpty(caseId) && isSaveDraft && !isFromChild) {
                if (!isSavingFirstDraft) {
                    isSavingFirstDraft = true;
                    saveDraftNotPublish(formDataTableAdapter, true);
                }
            } else if (!isMemberUpdate && !StringUtil.isListEmpty(memberSelectList) && !alreadyAddUser && !isFromChild) {
                getUserDepInfo(formDataTableAdapter);
            }
            formDataTableAdapter.setData(list);
            // Null is passed instead of a computed list when the instance is in state 2, the user
            // is not an assignee of the current stage, the screen came from a child draft, or
            // saving is not allowed.
            if (2 == template.state || !isAssigner() || isFromChildFormAndDraft || !isCanSave) {
                formDataTableAdapter.setWritableList(null);
            } else {
                formDataTableAdapter.setWritableList(getWritableList(list));
            }
        }

        /**
         * True when there is no workflow stage to check or the current stage id is zero or below.
         * Otherwise true only if the current user is listed for the current stage with
         * operationCode 0.
         */
        private boolean isAssigner() {
            long stageId = template.currentStage;
            if (template == null || template.workflow == null || StringUtil.isListEmpty(template.workflow.stages) || 0 >= stageId) {
                return true;
            }
            List<TemplateBean.WorkflowBean.StagesBean> stages = template.workflow.stages;
            boolean isAssigner = false;
            for (TemplateBean.WorkflowBean.StagesBean stage : stages) {
                if (stageId == stage.id) {
                    String userId = Constants.currentUserId;
                    List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees = stage.assignees;
                    if (!StringUtil.isListEmpty(assignees) && !TextUtils.isEmpty(userId)) {
                        for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assignBean : assignees) {
                            if (userId.equals(assignBean.id) && 0 == assignBean.operationCode) {
                                isAssigner = true;
                                break;
                            }
                        }
                    }

                }
            }
            return isAssigner;
        }

        final class ViewHolder {
            TextView tvRow;
            ListView listView;

        }
    }

    /**
     * Returns the fields the user may edit, or null for an empty list. Besides its result, it sets
     * states, currStateId and currentState, which handlerIds reads.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> getWritableList(List<TemplateBean.LayoutBean.FieldsBean> list) {
        List<TemplateBean.LayoutBean.FieldsBean> writeableList = null;
        if (StringUtil.isListEmpty(list)) {
            return null;
        }
        writeableList = new ArrayList<>();

        // From a child form that is not a draft, each field is checked against bare ids built from
        // the list itself. So any field whose id contains its type followed by an underscore
        // counts as writable; for example, TextInput_u1 becomes u1 and matches itself.
        if (isFromChild && !isFromChildFormAndDraft) {
            if (StringUtil.isListEmpty(list)) {
                return null;
            }

            List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> operaFieldsBeen = new ArrayList<>();

            for (TemplateBean.LayoutBean.FieldsBean fieldsBean : list) {
                TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean operaBean = new TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean();
                operaBean.type = fieldsBean.type;
                operaBean.id = fieldsBean.id.replace(fieldsBean.type + "_", "");
                operaFieldsBeen.add(operaBean);
            }

            for (TemplateBean.LayoutBean.FieldsBean fieldsBean : list) {
                boolean isOperable = isOperable(fieldsBean.id, fieldsBean.type, operaFieldsBeen);
                if (isOperable) {
                    writeableList.add(fieldsBean);
                }
            }
            return writeableList;
        }

        states = null == template.workflow ? null : template.workflow.stages;

        // A stage id of zero or below falls back to the first stage's id.
        currStateId = template.currentStage;
        if (0 >= currStateId && !StringUtil.isListEmpty(states)) {
            currStateId = states.get(0).id;
        }
        if (!StringUtil.isListEmpty(states)) {
            if (currStateId > 0) {
                // If no stage has the id, currentState keeps its value from an earlier call.
                for (TemplateBean.WorkflowBean.StagesBean stagesBean : states) {
                    if (currStateId == stagesBean.id) {
                        currentState = stagesBean;
                        break;
                    }

                }
            } else {
                currentState = states.get(0);
            }

            if (currentState != null) {
                // A field is writable when the current stage lists its bare id, and every
                // TextInput is writable. With no stages the result is an empty list, not null.
                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writeList = currentState.writableFields;
                for (TemplateBean.LayoutBean.FieldsBean layoutBean : list) {
                    boolean isOperable = isOperable(layoutBean.id, layoutBean.type, writeList);
                    if (isOperable || "TextInput".equals(layoutBean.type)) {
                        writeableList.add(layoutBean);
                    }
                }

            }
        }

        return writeableList;
    }

    /**
     * True when id contains the type followed by an underscore and the id, with every such
     * occurrence removed, equals some entry id. For example, Select_x9 with type Select matches an
     * entry x9. An empty list or id gives false.
     */
    private boolean isOperable(String id, String type, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> operaFieldsBeen) {
        if (StringUtil.isListEmpty(operaFieldsBeen)) {
            return false;
        }
        List<String> idList = new ArrayList<>();
        for (TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean bean : operaFieldsBeen) {
            idList.add(bean.id);
        }
        return !TextUtils.isEmpty(id) && id.contains(type + "_") && idList.contains(id.replace(type + "_", ""));
    }

    /**
     * Checks for an entry with exactly this id; an empty id or list gives false.
     */
    private boolean isContain(String id, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> fieldsBeen) {
        boolean isContain = false;
        if(TextUtils.isEmpty(id) || StringUtil.isListEmpty(fieldsBeen)){
            return isContain;
        }
        for(TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean fieldsBean : fieldsBeen){
            if(id.equals(fieldsBean.id)){
                isContain = true;
                break;
            }
        }
        return isContain;
    }


    /**
     * Reply handler for every request. flag chooses the branch, and the other fields carry what
     * that branch needs: the row adapter, the field position, the cloud flag and the follow-up
     * draftFlag.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;
        private int pos = -1;
        private int draftFlag;
        private boolean isAddCloud;
        private FormDataTableAdapter adapter;
        /**
         * Defaults to true. Both draft saves set it to false, which suppresses the saved toast in
         * FLAG_DRAFT.
         */
        public boolean isPublish = true;
        private boolean isFirstCreate;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        /**
         * 保存草稿
         *
         * @param flag
         */
        public CustomResponse(int flag, int pos, FormDataTableAdapter adapter) {
            this.pos = pos;
            this.flag = flag;
            this.adapter = adapter;
        }

        public CustomResponse(int flag, int pos, boolean isAddCloud, FormDataTableAdapter adapter, int draftFlag) {
            this.pos = pos;
            this.isAddCloud = isAddCloud;
            this.flag = flag;
            this.adapter = adapter;
            this.draftFlag = draftFlag;
        }

        public CustomResponse(int flag, FormDataTableAdapter adapter) {
            this.flag = flag;
            this.adapter = adapter;
        }

        public CustomResponse(int flag, boolean isFirstCreate, FormDataTableAdapter adapter) {
            this.isFirstCreate = isFirstCreate;
            this.flag = flag;
            this.adapter = adapter;
        }

        @Override
        public void onResponseFailed() {
            tvBottom.setClickable(true);
            if (isFirstCreate) {
                isSavingFirstDraft = false;
            }
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormDataTableDetailsActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String data = "";
            // data stays empty when the body or its data is missing; the draft branches then keep
            // the current template and caseId.
            if (null != body && null != body.getData() && !TextUtils.isEmpty(body.getData().toString())) {
                data = body.getData().toString();
            }
            switch (flag) {

                // Replaces template and caseId with the saved instance, then hands it to the row
                // adapter. A first-create save goes on to fill default selections; later saves may
                // continue with the attach dialog or the child form for pos.
                case FLAG_DRAFT:
                    if (!TextUtils.isEmpty(data)) {
                        template = FastJsonUtils.fromJson(data, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    if (isFirstCreate) {
                        getUserDepInfo(adapter);
                        isFirstCreate = false;
                    } else {
                        if (isPublish) {
                            Toast.makeText(FormDataTableDetailsActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // 20：添加附件，21：查看子表单
                    if (pos > -1 && 20 == draftFlag) {
                        adapter.showAttachDialog(pos, isAddCloud);
                    }

                    if (pos > -1 && 21 == draftFlag) {
                        adapter.goChildForm(pos);
                    }
                    break;
                case FLAG_GET_DEL:
                    Toast.makeText(FormDataTableDetailsActivity.this, getString(R.string.task_del_succ), Toast.LENGTH_SHORT).show();
                    setResult(10);
                    finish();
                    break;

                case FLAG_ATTACH_ID:
                    handlerFileId(data);
                    break;

                case FLAG_USER_INFO:
                    handlerUserInfo(data);
                    break;

                case FLAG_GET_IDS:
                    handlerIds(data);
                    break;
                case FLAG_DRAFT_USER:
                    if (!TextUtils.isEmpty(data)) {
                        template = FastJsonUtils.fromJson(data, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    break;
                // After saving, member selection opens for the field stored by selectUsers, now
                // that caseId is set.
                case FLAG_DRAFT_USER_WITHOUT_DEP:
                    if (!TextUtils.isEmpty(data)) {
                        template = FastJsonUtils.fromJson(data, TemplateBean.class);
                        caseId = template._id;
                    }
                    adapter.setTemplateBean(template);
                    adapter.isUpdate = false;
                    if (null != childLayout) {
                        startMemberSelect(template, childLayout);
                    }

                    break;
                // template already holds the updated selection map, so the adapter is simply given
                // it again and redrawn.
                case FLAG_UPDATE_USER:
                    adapter.setTemplateBean(template);
                    adapter.notifyDataSetChanged();
                    break;

                case FLAG_USER_DEP_INFO:
                    setUserDepInfo(data, adapter);
                    break;
                default:

                    break;
            }

        }

    }


}
