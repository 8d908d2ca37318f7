/*
 * Lets the user fill in and save a form instance built from a template, showing the title,
 * deadline and fields in a pull-to-refresh list backed by FormAdapter. The page opens either as a
 * new form, when the intent flags differ from FLAG_INTENT_DRAFT and the intent bean is a template,
 * or as an existing draft, when the bean is a saved instance. Edits live in the adapter's field
 * beans. getTemplateBean merges them back into template and builds createTemplate, and each save
 * method turns one of these into a filtered JSON body that is POSTed while caseId is empty and PUT
 * afterwards. Every reply goes through a CustomResponse whose flag picks the handler, and most
 * handlers replace template with the server copy and rebuild the adapter lists, which is how
 * caseId gets set. For a new form the member-info reply runs first, then a first unpublished save,
 * then default department or creator selections are pushed to the saved instance.
 */
package com.gardevik.cp.activity.form;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.FormAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.TemplateCreateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.datepicker.CustomDatePicker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 表单详情
 */
public class FormDetailsActivity extends XieZhuMapBaseActivity {
    /**
     * Pattern for the deadline text: it formats the date row and is also checked when the picker
     * opens, so a date row in any other format makes the picker start at today.
     */
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    /**
     * Request kinds stored in CustomResponse so onResponseSuccess can route each reply;
     * FLAG_DRAFT_USER (16) is also the request code of the member picker.
     */
    private static final int FLAG_GET_DETAILS = 10;
    private static final int FLAG_DRAFT = 11;
    private static final int FLAG_GET_DRAFT_DETAILS = 12;
    private static final int FLAG_GET_COPY = 19;
    private static final int FLAG_GET_DEL = 13;
    private static final int FLAG_ATTACH_ID = 14;
    private static final int FLAG_USER_INFO = 15;
    private static final int FLAG_DRAFT_USER = 16;
    private static final int FLAG_USER_DEP_INFO = 17;
    private static final int FLAG_UPDATE_USER = 18;
    /**
     * Length shown by the title counter; the watcher and initView display remaining characters out
     * of this value.
     */
    public static final int WORD_LENGTH = 200;
    /**
     * Intent flags value that means the bean in the intent is an existing instance (a draft); any
     * other flags value means a new instance built from a template.
     */
    public static final int FLAG_INTENT_DRAFT = 10;
    /**
     * Request codes for child pages; the camera (20), file picker (30) and signature page (15) use
     * literal codes that are matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PROCEED = 10;
    private static final int REQUEST_CODE_DATATABLE = 11;
    private static final int REQUEST_CODE_SPINNER = 12;
    /**
     * RESULT_CODE_CLOSE is handed to the caller after a delete or when the proceed page asks to
     * close; RESULT_CODE_UPDATE lets the proceed page return its isUpdate value.
     */
    public static final int RESULT_CODE_CLOSE = 10;
    public static final int RESULT_CODE_UPDATE = 20;
    private View headView, bottomView;
    /**
     * Title as last loaded or saved; leaving the title box with different text marks the form as
     * changed.
     */
    private String oldDesc = "";
    private String desc;
    /**
     * Deadline picked in the date picker, in epoch milliseconds; 0 means nothing was picked, so
     * getTemplateBean keeps the template's own deadline.
     */
    private long expireTime;
    /**
     * Intent flags of the launching intent, compared with FLAG_INTENT_DRAFT to choose between
     * draft and new-form behavior.
     */
    private int flag;
    private CustomDatePicker customDatePicker;
    private FormAdapter adapter;
    /**
     * The instance being edited; each server reply that carries an instance replaces it, and
     * setTempLateDetails hands it to the adapter.
     */
    private TemplateBean template;
    /**
     * Body for the create call, rebuilt by getTemplateBean while template has no _id; its filters
     * never include an _id.
     */
    private TemplateCreateBean createTemplate;
    private String titleStr;
    private PullToRefreshListView listview;
    private String templateId;
    private String applicationId;
    /**
     * Id of the saved instance; empty for a new form until a save reply sets it, and its emptiness
     * makes the save methods POST instead of PUT.
     */
    private String caseId;
    private ListView refreshListview;
    private TextView tvNext, tvDraft, tvRequest, tvWordLength, tvEndDate;
    private EditText et_desc;
    private Dialog commonDialog;
    /**
     * Signature row waiting for the signature page's result (request 15).
     */
    FormAdapter.ViewHolderSign viewHolder;
    /**
     * Holds the current user's display name taken from the member-info reply; it becomes the
     * author name of the create body.
     */
    private String workspaceName;
    /**
     * Single click handler for the title bar, the bottom buttons, the date row and both buttons of
     * the draft dialog, dispatched on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    // Leaving with unsaved changes asks whether to keep a draft instead of closing
                    // at once.
                    if (!adapter.isUpdate)
                        FormDetailsActivity.this.finish();
                    else
                        showDraftDialog();
                    break;
                case R.id.layout_right:
                    // The more-menu is wired only for drafts (see initTitle); the two labels map
                    // in order to copyListener and delListener.
                    String[] actions = {getString(R.string.form_copy), getString(R.string.delete)};
                    View.OnClickListener[] onClickLisners = {copyListener, delListener};
                    DialogUtil.showDropDownWindow(FormDetailsActivity.this, v, R.layout.dialog_dropdown_common,
                            actions, onClickLisners, 2, 0);
                    break;
                case R.id.tv_next:
                    // Title and every field must pass validation before the save that leads to the
                    // proceed page.
                    if (!verifyInput())
                        return;
                    //保存为未发布的草稿后跳转进度页
                    getTemplateBean();
                    // The proceed page opens only from the success callback (isNext), so a failed
                    // save keeps the user on this page.
                    saveDraftNotPublish(false, null, false, true);
                    break;
                case R.id.tv_draft:
                    // Plain draft save with state 0 that stays on the page and shows a success
                    // toast.
                    saveDraft(false, null, false);
                    TrackingUtil.setTrackCollect("19", "1900505");
                    break;
                case R.id.commondialog_left_btn:
                    // "Don't save" button: drop the dialog and leave without saving.
                    closeDialog();
                    FormDetailsActivity.this.finish();
                    break;
                case R.id.commondialog_right_btn:
                    closeDialog();
                    // isCancel true makes the success callback set result 11 and finish, so the
                    // page closes only once the draft is stored.
                    saveDraft(true, null, false);
                    break;
                case R.id.tv_date:
                    showDatePicker();
                    break;
            }
        }
    };

    View.OnClickListener delListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dropdown lives in a static field of DialogUtil, so it is dismissed before the
            // delete request starts.
            if (DialogUtil.mPopupWindow != null && DialogUtil.mPopupWindow.isShowing())
                DialogUtil.mPopupWindow.dismiss();
            delCase();
        }
    };
    View.OnClickListener copyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same dismissal as delListener before the copy request.
            if (DialogUtil.mPopupWindow != null && DialogUtil.mPopupWindow.isShowing())
                DialogUtil.mPopupWindow.dismiss();
            copyCase();
        }
    };
    private TextWatcher textWatchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts the trimmed text, so leading and trailing spaces are free. With 150
            // characters the label reads "50/200"; with 230 it reads "0/200" instead of a negative
            // number.
            int length = et_desc.getText().toString().trim().length();
            if (length <= WORD_LENGTH)
                tvWordLength.setText(WORD_LENGTH - length + "/" + WORD_LENGTH);
            if (length > WORD_LENGTH)
                tvWordLength.setText(0 + "/" + WORD_LENGTH);
        }
    };
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Blue border while editing, gray otherwise; comparing with oldDesc on blur means only
            // a real change of title sets isUpdate.
            if (v.isFocused()) {
                v.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_blue));
            } else {
                v.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_gray));
                if (!et_desc.getText().toString().equals(oldDesc))
                    adapter.isUpdate = true;
            }
        }
    };
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // A new form that has no instance id yet refetches its template; once an id exists,
            // even for a new form, the saved instance is reloaded. isPull true skips the progress
            // dialog, and each reply ends the pull animation via onRefreshComplete.
            if (FLAG_INTENT_DRAFT != flag && TextUtils.isEmpty(caseId))
                initData(true);
            else
                initDraftData(true);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };
    /**
     * UserSelect fields found inside DataTable fields and writable in the first stage;
     * setTempLateDetails appends to it and isNeedSaveDraft adds it to its candidates.
     */
    List<TemplateBean.LayoutBean.FieldsBean> dateTableList = new ArrayList<>();
    /**
     * UserSelect fields whose settings ask for a default department or the creator; filled by
     * isNeedSaveDraft and read by setUserDepInfo.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> memberSelectList = new ArrayList<>();
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    /**
     * Default selections built by setUserDepInfo, keyed by field id, then sent as
     * UserSelectObjData.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * Adapter position of the field whose child-page result is pending; -1 until one is set.
     */
    private int layoutPos = -1;
    /**
     * Output file for the camera, read back when request 20 returns.
     */
    String photoPath;
    private TemplateBean.LayoutBean.FieldsBean currentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both member requests are sent before the view exists; their replies drive the new-form
        // flow (author name, first save, default selections), so the views they touch must be
        // ready by the time replies arrive.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_details);
        // Must run before initView, which reads template.name and template.deadline.
        getIntentData();
        getUserDepInfo();
        initView();
        initTitle();
        // For a new form no template fetch happens here; the reply's handler builds the field list
        // from the template passed in the intent.
        getUserInfo();
        if (FLAG_INTENT_DRAFT == flag)
            initDraftData(false);
        checkPermissions(needPermissions);
    }

    private void getIntentData() {
        // titleStr is the template name with a "新" prefix; it stays the page title for both modes.
        template = (TemplateBean) getIntent().getSerializableExtra("template");
        applicationId = getIntent().getStringExtra("applicationId");
        flag = getIntent().getFlags();
        titleStr = "新" + template.name;
        //flag: 详情/草稿
        if (FLAG_INTENT_DRAFT == flag) {
            // Draft: the bean is an instance, so _id is the instance id and templateId points to
            // its template.
            templateId = template.templateId;
            caseId = template._id;
        } else {
            // New form: the bean is a template, so its _id is the template id; clearing it makes
            // getTemplateBean build a create body and keeps caseId empty.
            templateId = template._id;
            caseId = "";
            template._id = "";
        }
    }

    private void initTitle() {
        initTitleView(onClickListener);
        // Only saved drafts get the more-menu with copy and delete.
        if (FLAG_INTENT_DRAFT == flag) {
            titleRightImage.setVisibility(View.VISIBLE);
            titleRightImage.setImageResource(R.drawable.icon_more);
            rlTitleRight.setOnClickListener(onClickListener);
        }
        titleText.setText(titleStr);
    }

    public void initDraftData(boolean isPull) {
        // Without an instance id there is nothing to load; the reply goes to handlerDraftDetails.
        if (TextUtils.isEmpty(caseId))
            return;
        // A pull shows its own indicator, so the dialog is only for the first load.
        if (!isPull)
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = "https://app.example/form/api/instance/{0}";
        url = MessageFormat.format(url, caseId);
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                new CustomResponse(FLAG_GET_DRAFT_DETAILS)), true);
    }

    private void delCase() {
        // Delete needs an instance id; the body carries it with the workspace id, and success sets
        // RESULT_CODE_CLOSE and finishes.
        if (TextUtils.isEmpty(caseId))
            return;
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", caseId);
        jsonObject.put("workspaceId", Constants.getWorkspaceId());
        okHttpUtils.enqueueAsyDelete("https://app.example/form/api/instance", jsonObject.toString(), "case list", new OkHttpCallBack(FormDetailsActivity.this, new CustomResponse(FLAG_GET_DEL)), true);
    }

    private void copyCase() {
        // Copy POSTs with no body. The reply is the copied instance; setTempLateDetails adopts its
        // _id as caseId, so this page keeps editing the copy and later saves go to it.
        if (TextUtils.isEmpty(caseId)){
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        String url="https://app.example/form/api/instance/{0}/copy";
        url=MessageFormat.format(url,caseId);
        okHttpUtils.enqueueAsyPost(url,null, "case list",new OkHttpCallBack(FormDetailsActivity.this, new CustomResponse(FLAG_GET_COPY)), true);
    }
    //关联附件返回
    private void requestFileId(String fileId) {
        // Links a chosen file to the saved instance; the reply is an attachment bean added at
        // layoutPos, the position selectFile stored.
        if (TextUtils.isEmpty(caseId))
            return;
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId", fileId);
        String url = "https://app.example/form/api/instance/{0}/file";
        url = MessageFormat.format(url, caseId);
        okHttpUtils.enqueueAsyPut(url, jsonObject.toString(), "case list", new OkHttpCallBack(FormDetailsActivity.this, new CustomResponse(FLAG_ATTACH_ID)), true);
    }

    private void initView() {
        // Header (title, counter, date) and footer are added before setAdapter, which older
        // ListView versions require.
        headView = View.inflate(this, R.layout.layout_form_temp_head, null);
        bottomView = View.inflate(this, R.layout.layout_form_temp_bottom, null);
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        refreshListview = listview.getRefreshableView();
        refreshListview.addHeaderView(headView);
        refreshListview.addFooterView(bottomView);
        tvNext = (TextView) findViewById(R.id.tv_next);
        tvDraft = (TextView) findViewById(R.id.tv_draft);
        et_desc = (EditText) headView.findViewById(R.id.et_desc);
        tvRequest = (TextView) headView.findViewById(R.id.tv_request);
        tvWordLength = (TextView) headView.findViewById(R.id.tv_length);
        tvRequest.setVisibility(View.VISIBLE);
        tvWordLength.setVisibility(View.VISIBLE);
        tvEndDate = (TextView) headView.findViewById(R.id.tv_date);
        adapter = new FormAdapter(this);
        // Only pull-down refresh; the pull-up handler does nothing.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
        tvNext.setOnClickListener(onClickListener);
        tvDraft.setOnClickListener(onClickListener);
        tvEndDate.setOnClickListener(onClickListener);
        et_desc.setOnFocusChangeListener(focusChangeListener);
        et_desc.addTextChangedListener(textWatchListener);
        // The bean's name prefills the title (for a new form, the template's own name) and becomes
        // the change-detection baseline.
        if (!TextUtils.isEmpty(template.name)) {
            oldDesc = template.name;
            et_desc.setText(oldDesc);
        }
        // A deadline of 0 or less leaves the date row as laid out.
        if (template.deadline > 0) {
            tvEndDate.setText(DateUtil.getDateString(template.deadline, FORMAT_DATE));
        }
        // Same counter as the watcher; a 12-character prefill shows "188/200".
        int length = et_desc.getText().toString().trim().length();
        tvWordLength.setText(WORD_LENGTH - length + "/" + WORD_LENGTH);

    }

    private void initData(boolean isPull) {
        // Any missing id stops the fetch without a message; the reply is an array whose first
        // element is the template.
        if (TextUtils.isEmpty(Constants.getWorkspaceId()) ||
                TextUtils.isEmpty(templateId) ||
                TextUtils.isEmpty(applicationId)
                )
            return;
        if (!isPull)
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", templateId);
        jsonObject.put("workspaceId", Constants.getWorkspaceId());
        okHttpUtils.enqueueAsyPost("https://app.example/form/api/template/search", jsonObject.toString(), "case list", new OkHttpCallBack(FormDetailsActivity.this,
                new CustomResponse(FLAG_GET_DETAILS)), true);
    }

    /**
     * @param isFirstCreate 第一次创建 ，获取用户信息部门信息，更新处理人
     */
    public void saveDraft(boolean isCancel, TemplateBean.LayoutBean.FieldsBean layout, boolean isFirstCreate) {
        // A non-empty title is required for every save; the toast is shown and nothing is sent
        // otherwise.
        desc = et_desc.getText().toString().trim();
        if (TextUtils.isEmpty(desc)) {
            ToastUtils.show(this, getResources().getString(R.string.tip_desc));
            return;
        }
        getTemplateBean();
        // This save uses state 0; the unpublished saves below use -2.
        template.state = 0;
        String jsonStr = "";
        CustomResponse callBack;
        // No instance yet: serialize the create body without _id. Otherwise serialize the full
        // template including _id for the update call.
        if (TextUtils.isEmpty(caseId) && createTemplate != null) {
            createTemplate.state = template.state;
            SimplePropertyPreFilter filter;
            // deadline is in the filter only when set, so an unset deadline is left out of the
            // body instead of sent as 0.
            if (createTemplate.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(createTemplate, filter);
        } else {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(template, filter);
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        // With isFirstCreate the success callback requests department info again instead of
        // toasting, so default selections are filled once the instance exists.
        if (isFirstCreate) {
            callBack = new CustomResponse(FLAG_DRAFT, isCancel, layout, true);
        } else {
            callBack = new CustomResponse(FLAG_DRAFT, isCancel, layout);
        }
        //有ID用更新接口，无ID用创建接口
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        }
    }

    /**
     * 保存为未发布状态(状态为-2)的草稿
     *
     * @param isCancel 保存成功后直接关闭页面
     * @param layout   成员字段
     * @param isFirstCreate 第一次创建，回调中获取用户部门信息
     * @param isNext   保存成功后进入进度页
     */
    public void saveDraftNotPublish(boolean isCancel, TemplateBean.LayoutBean.FieldsBean layout, boolean isFirstCreate, boolean isNext) {
        // Same flow as saveDraft but with state -2; the update body also carries createdAt and
        // currentStage.
        desc = et_desc.getText().toString().trim();
        if (TextUtils.isEmpty(desc)) {
            ToastUtils.show(this, getResources().getString(R.string.tip_desc));
            return;
        }
        getTemplateBean();
        template.state = -2;
        String jsonStr = "";
        CustomResponse callBack;
        if (TextUtils.isEmpty(caseId) && createTemplate != null) {
            createTemplate.state = template.state;
            SimplePropertyPreFilter filter;
            if (createTemplate.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(createTemplate, filter);
        } else {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(template, filter);
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // Callback choice: isFirstCreate wins over isNext, and the isNext constructor drops
        // layout, so a proceed save never opens the member picker.
        if (isFirstCreate) {
            callBack = new CustomResponse(FLAG_DRAFT, isCancel, layout, true);
        } else if (isNext) {
            callBack = new CustomResponse(FLAG_DRAFT, isCancel, true);
        } else {
            callBack = new CustomResponse(FLAG_DRAFT, isCancel, layout);
        }
        // isPublish false keeps the success callback from showing the save toast.
        callBack.isPublish = false;
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        }
    }

    /**
     * @param pos           位置
     * @param isUpdateTable 保存成功后的操作：20 显示附件对话框，21 打开子表单
     */
    public void saveDraftNotPublish(boolean isCancel, int pos, boolean isAddCloud, int isUpdateTable) {
        // Same unpublished save; pos, isAddCloud and isUpdateTable ride in the callback, so the
        // attachment dialog or child form for that row opens only after the instance exists.
        desc = et_desc.getText().toString().trim();
        if (TextUtils.isEmpty(desc)) {
            ToastUtils.show(this, getResources().getString(R.string.tip_desc));
            return;
        }
        getTemplateBean();
        template.state = -2;
        String jsonStr = "";
        CustomResponse callBack;
        if (TextUtils.isEmpty(caseId) && createTemplate != null) {
            createTemplate.state = template.state;
            SimplePropertyPreFilter filter;
            if (createTemplate.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateCreateBean.class, "state", "applicationId", "authorId", "authorName",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(createTemplate, filter);
        } else {
            SimplePropertyPreFilter filter;
            if (template.deadline > 0) {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage",
                        "layout", "name", "templateId", "workflow", "workspaceId", "deadline", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            } else {
                filter = new SimplePropertyPreFilter(TemplateBean.class, "state", "_id", "applicationId", "authorId", "authorName", "createdAt", "currentStage",
                        "layout", "name", "templateId", "workflow", "workspaceId", "updateWorkflow", "components", "MarkupObjData", "UserSelectObjData", "refValues", "fieldValues");
            }
            jsonStr = FastJsonUtils.toJsonPreFilter(template, filter);
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));

        callBack = new CustomResponse(FLAG_DRAFT, isCancel, pos, isAddCloud, isUpdateTable);

        callBack.isPublish = false;
        if (!TextUtils.isEmpty(caseId)) {
            okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        } else {
            okHttpUtils.enqueueAsyPost("https://app.example/form/api/instance", jsonStr, "case list", new OkHttpCallBack(FormDetailsActivity.this,
                    callBack), true);
        }
    }

    public void goDataTable(int pos, TemplateBean.LayoutBean.FieldsBean layout) {
        // layoutPos marks the row for REQUEST_CODE_DATATABLE; getTemplateBean runs first so the
        // data table page receives current values, and the flags tell it draft or new.
        layoutPos = pos;
        getTemplateBean();
        startActivityForResult(new Intent(FormDetailsActivity.this, FormDataTableActivity.class)
                .putExtra("layout", layout)
                .putExtra("templateBean", template)
                .putExtra("clickPos", pos)
                .setFlags(flag), REQUEST_CODE_DATATABLE);
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Member info for the current user only; sent through its own OkHttpUtils instance, and
        // the reply goes to handlerUserInfo.
        ProgressUtil.showProgressDialog(FormDetailsActivity.this, getResources().getString(R.string.dialog_wait));
        String url = "https://app.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}";
        url = MessageFormat.format(url, Constants.getWorkspaceId(), Constants.currentUserId);
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(FormDetailsActivity.this, new CustomResponse(FLAG_USER_INFO)), true);

    }

    /**
     * 获取用户部门信息
     */
    public void getUserDepInfo() {
        // Sent at create and again after the first-create save; setUserDepInfo does nothing until
        // memberSelectList has entries.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = "https://api.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true";
        url = MessageFormat.format(url, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse customResponse = new CustomResponse(FLAG_USER_DEP_INFO);
        okHttpUtils.enqueueAsyGet(url, "user profile", new OkHttpCallBack(FormDetailsActivity.this, customResponse), true);
    }

    private void handlerCaseCopy() {
        // The copy reply is shown like a loaded instance; a null parse leaves the page unchanged.
        if (template != null)
            setTempLateDetails(false);
    }

    private void handlerFormDetails(String content) {
        // An empty array makes array.get(0) throw JSONException, which is caught and printed,
        // leaving the page unchanged.
        if (TextUtils.isEmpty(content))
            return;
        try {
            JSONArray array = new JSONArray(content);
            String temp = array.get(0).toString();
            if (!TextUtils.isEmpty(temp)) {
                template = FastJsonUtils.fromJson(temp, TemplateBean.class);
                setTempLateDetails(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handlerDraftDetails(String content) {
        if (TextUtils.isEmpty(content))
            return;
        // A draft reply sets both ids before the rebuild, which sets caseId again from the same
        // _id.
        template = FastJsonUtils.fromJson(content, TemplateBean.class);
        if (template != null) {
            caseId = template._id;
            templateId = template.templateId;
        }
        setTempLateDetails(false);
    }

    private void handlerFileId(String content) {
        // The attachment goes to the row stored in layoutPos; an unparsable reply adds nothing.
        if (TextUtils.isEmpty(content))
            return;
        TemplateBean.AttachmentBean attachmentBean = FastJsonUtils.fromJson(content, TemplateBean.AttachmentBean.class);
        if (attachmentBean != null && adapter != null)
            adapter.setAddAttachMap(attachmentBean, layoutPos);
    }

    /**
     * This rebuilds the adapter lists from template. mList holds the fields shown, and writableList
     * holds the fields writable in the first workflow stage. It also resets caseId and oldDesc
     * from the current template. For a new form _id is still empty, so caseId stays empty until
     * the first save response.
     */
    private void setTempLateDetails(boolean isUpdate) {
        List<TemplateBean.LayoutBean.FieldsBean> mList = new ArrayList<>();
        List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();
        if (template != null) {
            caseId = template._id;
            oldDesc = template.name;
            adapter.setTemplateBean(template);
        }
        if (template != null && template.layout != null && template.workflow != null) {
            if (!StringUtil.isListEmpty(template.layout.fields)) {
                List<TemplateBean.LayoutBean.FieldsBean> fields = template.layout.fields;
                // Only the first workflow stage's permissions are used for visibility and editing.
                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> readableFields = template.workflow.stages.get(0).readableFields;
                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writableFields = template.workflow.stages.get(0).writableFields;
                for (TemplateBean.LayoutBean.FieldsBean layout : fields) {
                    // Table fields are not shown themselves; the children of their cells are
                    // flattened into the lists.
                    if ("Table".equals(layout.type)) {
                        if (!StringUtil.isListEmpty(layout.rows)) {
                            for (TemplateBean.LayoutBean.FieldsBean.RowsBean rows : layout.rows) {
                                List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rows.cols;
                                if (!StringUtil.isListEmpty(cols)) {
                                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                                        List<TemplateBean.LayoutBean.FieldsBean> children = col.children;
                                        if (StringUtil.isListEmpty(children))
                                            continue;
                                        // Rows flagged isAddTr put all children into both lists
                                        // without any permission check.
                                        if (rows.isAddTr) {
                                            mList.addAll(children);
                                            writableList.addAll(children);
                                        } else {
                                            for (TemplateBean.LayoutBean.FieldsBean fieldsBean : children) {
                                                if (isOperable(fieldsBean, readableFields))
                                                    mList.add(fieldsBean);
                                                if (isOperable(fieldsBean, writableFields))
                                                    writableList.add(fieldsBean);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    } else {
                        // DataTable fields are shown even without read permission; editing still
                        // needs write permission.
                        if (isOperable(layout, readableFields) ||
                                "DataTable".equals(layout.type))
                            mList.add(layout);
                        if (isOperable(layout, writableFields))
                            writableList.add(layout);
                        //从数据表格 中的人员选择字段中筛选 是有新增权限 的人员选择字段
                        if ("DataTable".equals(layout.type)) {
                            if (!StringUtil.isListEmpty(layout.rows)) {
                                for (TemplateBean.LayoutBean.FieldsBean.RowsBean rows : layout.rows) {
                                    List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rows.cols;
                                    if (!StringUtil.isListEmpty(cols)) {
                                        for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                                            List<TemplateBean.LayoutBean.FieldsBean> children = col.children;
                                            if (StringUtil.isListEmpty(children))
                                                continue;
                                            for (TemplateBean.LayoutBean.FieldsBean fieldsBean : children) {
                                                if (isOperable(fieldsBean, writableFields) &&
                                                        "UserSelect".equals(fieldsBean.type))
                                                    dateTableList.add(fieldsBean);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

            }
        }
        //表单首次打开(有新增权限且含有UserSelect)，保存草稿，获取用户信息，更新该表单
        if (FLAG_INTENT_DRAFT != flag) {
            // isNeedSaveDraft is evaluated first, so every new-form rebuild appends to
            // memberSelectList even when isUpdate is false; only handlerUserInfo passes true,
            // which starts the first-create save.
            if (isNeedSaveDraft(mList) && isUpdate) {
                saveDraftNotPublish(false, null, true, false);
            }
        }
        // Both adapter lists are replaced, so rows built from an older template are dropped.
        adapter.setData(mList);
        adapter.setWritableList(writableList);
    }

    /**
     * @param mList 看看是否有需要默认填入部门或创建者的人员选择字段
     */
    private boolean isNeedSaveDraft(List<TemplateBean.LayoutBean.FieldsBean> mList) {
        // Candidates are the shown fields plus dateTableList. A UserSelect field counts when
        // ckCreateDep is true or ckDefaultDep is topdev, directdep or createuser; for example
        // WebSettings {"ckDefaultDep":"createuser"} adds the field and makes the result true.
        // Fields without WebSettings are skipped.
        if (StringUtil.isListEmpty(mList))
            return false;
        List<TemplateBean.LayoutBean.FieldsBean> itemList = new ArrayList<>();
        itemList.addAll(mList);
        boolean isNeedSave = false;
        if (!StringUtil.isListEmpty(dateTableList))
            itemList.addAll(dateTableList);
        for (int i = 0; i < itemList.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean fieldsBean = itemList.get(i);
            if ("UserSelect".equals(fieldsBean.type)) {
                JSONObject webSettings = fieldsBean.WebSettings;
                if (webSettings == null)
                    continue;
                if (webSettings.containsKey("ckCreateDep") && Boolean.parseBoolean(webSettings.get("ckCreateDep").toString()) ||
                        webSettings.containsKey("ckDefaultDep") && "topdev".equals(webSettings.get("ckDefaultDep").toString())) {
                    memberSelectList.add(fieldsBean);
                    if (!isNeedSave)
                        isNeedSave = true;
                }
                if (webSettings.containsKey("ckDefaultDep") && "directdep".equals(webSettings.get("ckDefaultDep").toString())
                        || (webSettings.containsKey("ckDefaultDep") && "createuser".equals(webSettings.get("ckDefaultDep").toString()))) {
                    memberSelectList.add(fieldsBean);
                    if (!isNeedSave)
                        isNeedSave = true;
                }
            }
        }
        return isNeedSave;

    }

    private boolean isOperable(TemplateBean.LayoutBean.FieldsBean mApproveBean, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> mList) {
        // An empty permission list or a null field gives false.
        if (StringUtil.isListEmpty(mList))
            return false;
        if (mApproveBean == null)
            return false;
        List<String> idList = new ArrayList<>();
        for (TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean bean : mList) {
            if (bean != null && !TextUtils.isEmpty(bean.id)) {
                idList.add(bean.id);
            }
        }
        String id = mApproveBean.id;
        // Field ids carry a "<type>_" prefix that stage entries lack: a field of type UserSelect
        // with id "UserSelect_u1" is looked up as "u1". An id without that prefix is never
        // matched.
        if (!TextUtils.isEmpty(id) && id.contains(mApproveBean.type + "_")) {
            id = id.replace(mApproveBean.type + "_", "");
            if (idList.contains(id))
                return true;
        }
        return false;
    }

    /**
     * This fills the author from the member info. For a new form it then builds the lists with
     * isUpdate true and, unless that already ran the first-create save, saves as unpublished, so
     * the form gets an instance id.
     */
    private void handlerUserInfo(String content) {
        if (TextUtils.isEmpty(content))
            return;
        // Only the first returned member is used; its display name becomes both the author name
        // and workspaceName.
        List<UserBean> list = FastJsonUtils.parseJsonToEntityList(content, UserBean.class);
        if (!StringUtil.isListEmpty(list)) {
            UserBean bean = list.get(0);
            if (bean != null)
                if (template != null) {
                    template.authorId = Constants.currentUserId;
                    workspaceName = bean.getDisplayName();
                    template.authorName = bean.getDisplayName();
                }
        }
        if (FLAG_INTENT_DRAFT != flag) {
            setTempLateDetails(true);
            // memberSelectList was just filled by the rebuild, so this test reflects the current
            // template.
            if (StringUtil.isListEmpty(memberSelectList))
                saveDraftNotPublish(false, null, false, false);
        }
    }

    /**
     * The reply must contain a "member" key; getString throws JSONException when it is absent,
     * which is caught and printed.
     */
    private void setUserDepInfo(String content) {
        if (TextUtils.isEmpty(content))
            return;
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(content);
            if (TextUtils.isEmpty(jsonObject.getString("member")))
                return;
            UserBean bean = FastJsonUtils.fromJson(jsonObject.getString("member"), UserBean.class);
            if (bean != null && !StringUtil.isListEmpty(bean.getDepartmentAncestors()) &&
                    !StringUtil.isListEmpty(memberSelectList)) {
                depList = bean.getDepartmentAncestors();
                userMap = new HashMap<>();
                for (TemplateBean.LayoutBean.FieldsBean fieldsBean : memberSelectList) {
                    JSONObject webSettings = fieldsBean.WebSettings;
                    if (webSettings == null)
                        continue;
                    UserBean.DepartmentAncestorsBean departmentAncestorsBean = null;
                    // ckCreateDep true or topdev picks the first ancestor; directdep picks the
                    // last one but only with at least two ancestors, and being checked second it
                    // wins when both apply. With ancestors [A, B, C], topdev gives A and directdep
                    // gives C; with only [A], directdep gives nothing.
                    if (webSettings.containsKey("ckCreateDep") && Boolean.parseBoolean(webSettings.get("ckCreateDep").toString()) ||
                            webSettings.containsKey("ckDefaultDep") && "topdev".equals(webSettings.get("ckDefaultDep").toString())) {
                        departmentAncestorsBean = depList.get(0);
                    }
                    if (webSettings.containsKey("ckDefaultDep") && "directdep".equals(webSettings.get("ckDefaultDep").toString())
                            && (depList.size() >= 2)) {
                        departmentAncestorsBean = depList.get(depList.size() - 1);
                    }
                    if (departmentAncestorsBean != null) {
                        TemplateBean.UserSelectBean.UserSelecteDetails data = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        data.depid = departmentAncestorsBean.getId();
                        data.name = departmentAncestorsBean.getName();
                        data.type = "dep";
                        setAddUserMap(fieldsBean, data, true);
                    }
                    //创建者
                    if (webSettings.containsKey("ckDefaultDep") && "createuser".equals(webSettings.get("ckDefaultDep").toString())) {
                        // setAddUserMap replaces by field id, so a creator entry replaces a
                        // department default set for the same field just above.
                        TemplateBean.UserSelectBean.UserSelecteDetails userInfo = new TemplateBean.UserSelectBean.UserSelecteDetails();
                        userInfo.id = Constants.currentUserId;
                        userInfo.name = bean.getDisplayName();
                        userInfo.type = "user";
                        setAddUserMap(fieldsBean, userInfo, false);
                    }
                }
                // Defaults are sent only once the instance has an id and at least one default was
                // built.
                if (template != null && !TextUtils.isEmpty(template._id)) {
                    if (userMap != null && userMap.size() > 0) {
                        template.UserSelectObjData = userMap;
                        UpdateUserSelectToCase();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One selection per field: a fresh bean gets data in the department or user list and an empty
     * other list, and put replaces any earlier entry for the same field id.
     */
    public void setAddUserMap(TemplateBean.LayoutBean.FieldsBean f, TemplateBean.UserSelectBean.UserSelecteDetails data, boolean isDep) {
        if (data == null || f == null)
            return;
        String key = f.id;
        TemplateBean.UserSelectBean userSelectBean = new TemplateBean.UserSelectBean();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> DepSelectedData = new ArrayList<>();
        List<TemplateBean.UserSelectBean.UserSelecteDetails> UserSelectedData = new ArrayList<>();
        if (isDep) {
            DepSelectedData.add(data);
        } else {
            UserSelectedData.add(data);
        }
        userSelectBean.DepSelectedData = DepSelectedData;
        userSelectBean.UserSelectedData = UserSelectedData;
        userMap.put(key, userSelectBean);
    }

    /**
     * PUT carrying only _id and UserSelectObjData; the FLAG_UPDATE_USER reply refreshes the
     * adapter from the local template.
     */
    private void UpdateUserSelectToCase() {
        ProgressUtil.showProgressDialog(this, getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String jsonStr = FastJsonUtils.toJsonPreFilter(template, filter);
        okHttpUtils.enqueueAsyPut("https://app.example/form/api/instance", jsonStr, "tag", new OkHttpCallBack(FormDetailsActivity.this,
                new CustomResponse(FLAG_UPDATE_USER)), true);
    }


    private boolean verifyInput() {
        // An empty title turns the box red and stops here; otherwise the box is reset to gray and
        // the adapter checks the fields.
        desc = et_desc.getText().toString().trim();
        if (TextUtils.isEmpty(desc)) {
            et_desc.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_red));
            ToastUtils.show(FormDetailsActivity.this, getResources().getString(R.string.tip_desc));
            return false;
        }
        et_desc.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_gray));
        boolean isValid = adapter.verifyInput();
        if (!isValid)
            return isValid;
        return true;
    }

    private void getTemplateBean() {
        // Copies the adapter's edited beans into template.layout.fields by id: top-level fields
        // are replaced directly, Table fields have their cells' children replaced in place. Fields
        // the adapter does not hold keep the template's version, and nothing is merged while the
        // adapter is empty.
        List<TemplateBean.LayoutBean.FieldsBean> fields;
        if (template != null && template.layout != null)
            if (!StringUtil.isListEmpty(template.layout.fields)) {
                fields = template.layout.fields;
                //获取值并赋值
                List<TemplateBean.LayoutBean.FieldsBean> datas = adapter.getData();
                if (!StringUtil.isListEmpty(adapter.getData())) {
                    for (int i = 0; i < fields.size(); i++) {
                        TemplateBean.LayoutBean.FieldsBean tempF = fields.get(i);
                        String tempId = tempF.id;
                        if ("Table".equals(tempF.type)) {
                            if (!StringUtil.isListEmpty(tempF.rows)) {
                                for (TemplateBean.LayoutBean.FieldsBean.RowsBean rows : tempF.rows) {
                                    List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rows.cols;
                                    if (!StringUtil.isListEmpty(cols)) {
                                        for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                                            List<TemplateBean.LayoutBean.FieldsBean> children = col.children;
                                            if (StringUtil.isListEmpty(children))
                                                continue;
                                            for (int j = 0; j < children.size(); j++) {
                                                TemplateBean.LayoutBean.FieldsBean fieldsBean = children.get(j);
                                                String fieldsBeanId = fieldsBean.id;
                                                for (TemplateBean.LayoutBean.FieldsBean bean : datas) {
                                                    if (fieldsBeanId.equals(bean.id)) {
                                                        children.set(j, bean);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        } else {
                            for (TemplateBean.LayoutBean.FieldsBean tempB : datas) {
                                if (tempId.equals(tempB.id)) {
                                    fields.set(i, tempB);
                                    break;
                                }
                            }
                        }

                    }
                }

            }
        // Ids, title and deadline are copied after the merge; expireTime 0 keeps the existing
        // deadline.
        if (template != null) {
            template.templateId = templateId;
            template.applicationId = applicationId;
            desc = et_desc.getText().toString().trim();
            template.name = desc;
            if (expireTime > 0)
                template.deadline = expireTime;
            // While there is no _id a new create body is built on each call; it holds the same
            // layout, workflow and selection objects as template, not copies.
            if (TextUtils.isEmpty(template._id)) {
                createTemplate = new TemplateCreateBean();
                createTemplate.templateId = templateId;
                createTemplate.applicationId = applicationId;
                createTemplate.name = desc;
                createTemplate.authorId = Constants.currentUserId;
                createTemplate.authorName = workspaceName;
                createTemplate.components = template.components;
                createTemplate.layout = template.layout;
                createTemplate.workflow = template.workflow;
                createTemplate.updateWorkflow = template.updateWorkflow;
                createTemplate.UploadData = template.UploadData;
                createTemplate.workspaceId = template.workspaceId;
                createTemplate.UserSelectObjData = template.UserSelectObjData;
                if (template.deadline > 0)
                    createTemplate.deadline = template.deadline;
            }
        }

    }

    /**
     * Both buttons use onClickListener, which tells them apart by the dialog's button ids.
     */
    private void showDraftDialog() {
        String reminder = getString(R.string.reminder);
        String tip = getString(R.string.tip_draft);
        String leftBtnText = getString(R.string.not_save);
        String rightBtnText = getString(R.string.save_draft);
        commonDialog = DialogUtil.showCommonDialog(this, reminder, tip, null, leftBtnText, rightBtnText, onClickListener, onClickListener);
    }

    private void closeDialog() {
        // Nothing to dismiss if the dialog was never shown.
        if (commonDialog != null)
            commonDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored for every request, the camera included.
        if (resultCode == RESULT_CANCELED)
            return;
        switch (requestCode) {
            case REQUEST_CODE_PROCEED:
                // Proceed page results: RESULT_CODE_UPDATE brings back its isUpdate value; 11 and
                // RESULT_CODE_CLOSE are passed to this page's caller and close it.
                if (RESULT_CODE_UPDATE == resultCode)
                    adapter.isUpdate = data.getBooleanExtra("isUpdate", adapter.isUpdate);
                // 11 is the same result this page sets after saving a draft on exit.
                if (11 == resultCode) {
                    setResult(11);
                    finish();
                }
                if (RESULT_CODE_CLOSE == resultCode) {
                    setResult(RESULT_CODE_CLOSE);
                    finish();
                }
                break;
            case REQUEST_CODE_DATATABLE:
                // template is replaced by the child's copy first, then the row and the matching
                // top-level field are swapped, adapter values are merged into the new template,
                // and the lists are rebuilt.
                if (RESULT_OK == resultCode) {
                    TemplateBean.LayoutBean.FieldsBean layout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                    template = (TemplateBean) data.getSerializableExtra("template");
                    adapter.updateData(layoutPos, layout);
                    updateDateTableLayout(layout);
                    getTemplateBean();
                    setTempLateDetails(false);
                }
                break;
            case REQUEST_CODE_SPINNER:
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        // The chosen option comes back inside the field bean and replaces the row
                        // at layoutPos.
                        currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                        adapter.updateData(layoutPos, currentLayout);
                    }
                }
                break;
            case 20:
                // The photo was written to photoPath, set by tokePhoto together with layoutPos.
                adapter.activityResultPhoto(layoutPos, photoPath);
                break;
            case 21:
                adapter.activityResultChoosePic(data, layoutPos);
                break;
            case FormAdapter.REQUEST_CODE_SELECT_SDFILE:
                // The position comes back from the file picker and overrides layoutPos; an empty
                // path or a missing position (-1) is ignored.
                if (RESULT_OK == resultCode) {
                    String s = data.getStringExtra("filePath");
                    layoutPos = data.getIntExtra("pos", -1);
                    if (!TextUtils.isEmpty(s) && layoutPos >= 0)
                        adapter.activityResultSelectSDFile(s, layoutPos);
                }
                break;
            case 30:
                // The attachment picker reports success with its own result code rather than
                // RESULT_OK; only an item with an id is linked.
                if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
                    if (data != null) {
                        if (data.getExtras() != null) {
                            if (data.getExtras().get("selectFileItem") != null) {
                                FileItem mItem = (FileItem) data.getExtras().get("selectFileItem");
                                if (mItem != null && !TextUtils.isEmpty(mItem.getId()))
                                    requestFileId(mItem.getId());
                            }
                        }
                    }
                }
                break;
            case 15:
                // The signature is applied to the row and view holder stored by addSignature.
                if (RESULT_OK == resultCode)
                    adapter.initProfile(layoutPos, viewHolder, false);
                break;
            case FLAG_DRAFT_USER:
                // The member picker answers with 50 and the full selection map; the map replaces
                // template's selections before the merge and rebuild.
                if (50 == resultCode) {
                    Map<String, TemplateBean.UserSelectBean> map = (Map<String, TemplateBean.UserSelectBean>) data.getSerializableExtra("UserSelectObjData");
                    template.UserSelectObjData = map;
                    getTemplateBean();
                    setTempLateDetails(false);
                }
                break;
        }

    }

    private void updateDateTableLayout(TemplateBean.LayoutBean.FieldsBean mField) {
        // Only top-level fields are searched, and only the first id match is replaced; a field not
        // found changes nothing.
        if (mField == null || template == null || template.layout == null)
            return;
        if (StringUtil.isListEmpty(template.layout.fields))
            return;
        List<TemplateBean.LayoutBean.FieldsBean> mList = template.layout.fields;
        for (int i = 0; i < mList.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean item = mList.get(i);
            if (mField.id.equals(item.id)) {
                mList.set(i, mField);
                break;
            }
        }
    }

    private void showDatePicker() {
        // Only a date later than now is accepted; picking today at 00:00 is not later than the
        // current time, so it shows the warning dialog and keeps the old deadline.
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (Util.isValidDate(time)) {
                    long pickedTime = Util.getTimeForDateStr(time);
                    LogMgr.e("====" + pickedTime + "===" + System.currentTimeMillis());
                    if (pickedTime <= System.currentTimeMillis()) {
                        DialogUtil.showDialog(FormDetailsActivity.this, 0,
                                getString(R.string.task_text15), 0, null);
                    } else {
                        expireTime = pickedTime;
                        adapter.isUpdate = true;
                        String dateStr = DateUtil.getDateString(expireTime, FORMAT_DATE);
                        tvEndDate.setText(dateStr);
                    }
                }
            }
        }, "2000-01-01 00:00", "2500-12-31 00:00");

        // Date only, no time, and the wheels do not wrap around.
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);

        String currentText = tvEndDate.getText().toString();
        // The picker starts at the current date row when it matches FORMAT_DATE, otherwise at
        // today.
        String currentTime = new SimpleDateFormat(FORMAT_DATE, Locale.CHINA).format(new Date());
        StringBuffer startTime = TextUtils.isEmpty(currentText) ? new StringBuffer(currentTime) :
                (Util.isValidDateFormat(currentText, FORMAT_DATE) ? new StringBuffer(currentText) : new StringBuffer(currentTime));

        customDatePicker.show(startTime.toString(), FORMAT_DATE);

    }

    //拍照
    public void tokePhoto(int pos) {
        layoutPos = pos;
        // layoutPos and a timestamped path are set before the storage check, so the result handler
        // can find both.
        photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator + System.currentTimeMillis() + ".jpg";
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(this, "请检查SD卡");
            return;
        }
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File imgFile = new File(photoPath);
        // Parent folders and an empty file are created so the camera writes to a known file;
        // request code 20 matches the handler in onActivityResult.
        if (!imgFile.getParentFile().exists())
            imgFile.getParentFile().mkdirs();
        if (!imgFile.exists()) {
            try {
                imgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
        PictureUtil.startCameraActivity(this, intent, 20);
    }

    //选择手机图片
    public void choosePic(int pos) {
        // Stores the row position for the picture result.
        layoutPos = pos;
        PictureUtil.chooseDivicePic(this);
    }

    public void selectFile(int pos) {
        // Request code 30 sends the picked file to requestFileId.
        layoutPos = pos;
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
        startActivityForResult(intent, 30);
    }

    public void addSignature(int pos, FormAdapter.ViewHolderSign viewHolderSign) {
        // The view holder is kept so the signature can be drawn into that row on return.
        layoutPos = pos;
        viewHolder = viewHolderSign;
        Intent intent = new Intent(this, AddSignatureActivity.class);
        startActivityForResult(intent, 15);
    }

    public void goSpinnerItem(int clickPos, List<SpinnerBean> names, TemplateBean.LayoutBean.FieldsBean layout) {
        // allowCustomized is read as a string; "true" in any letter case lets the option page
        // accept custom entries, and a missing key leaves it off.
        layoutPos = clickPos;
        currentLayout = layout;
        JSONObject webSettings = layout.WebSettings;
        boolean isCustomItem = false;
        if (webSettings != null) {
            if (webSettings.containsKey("allowCustomized") && Boolean.parseBoolean(webSettings.getString("allowCustomized")))
                isCustomItem = true;
        }
        startActivityForResult(new Intent(this, FormCustomItemActivity.class)
                .putExtra("titleStr", titleStr)
                .putExtra("values", (Serializable) names)
                .putExtra("layout", layout)
                .putExtra("allowCustomized", isCustomItem), REQUEST_CODE_SPINNER);
    }

    public void selectUsers(TemplateBean template, TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        // Adopts the adapter's template; without an id the form is saved first with fieldsBean in
        // the callback, so the picker always opens against a saved instance.
        this.template = template;
        caseId = template._id;
        if (TextUtils.isEmpty(caseId)) {
            saveDraftNotPublish(false, fieldsBean, false, false);
        } else
            startMemberSelect(template, fieldsBean);
    }

    private void startMemberSelect(TemplateBean template, TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        // Existing selections for this field are passed so the picker starts pre-ticked; only the
        // department and user ids are filled in.
        String id = fieldsBean.id;
        Map<String, TemplateBean.UserSelectBean> userSelectObjData = template.UserSelectObjData;
        List<User> selectUserList = new ArrayList<>();
        List<DepartmentBean> departmentList = new ArrayList<>();
        if (userSelectObjData != null && userSelectObjData.size() > 0) {
            if (!TextUtils.isEmpty(id))
                for (String key : userSelectObjData.keySet())
                    if (id.equals(key)) {
                        if (userSelectObjData.get(key) != null) {
                            TemplateBean.UserSelectBean userSelectBean = userSelectObjData.get(key);
                            List<TemplateBean.UserSelectBean.UserSelecteDetails> depSelectedList = userSelectBean.DepSelectedData;
                            List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectedList = userSelectBean.UserSelectedData;
                            if (!StringUtil.isListEmpty(depSelectedList)) {
                                for (TemplateBean.UserSelectBean.UserSelecteDetails details : depSelectedList) {
                                    DepartmentBean department = new DepartmentBean();
                                    department.setId(details.depid);
                                    departmentList.add(department);
                                }
                            }
                            if (!StringUtil.isListEmpty(userSelectedList)) {
                                for (TemplateBean.UserSelectBean.UserSelecteDetails details : userSelectedList) {
                                    User user = new User();
                                    user.setUserId(details.id);
                                    selectUserList.add(user);
                                }
                            }
                        }
                    }
        }
        // FLAG_DRAFT_USER is sent both as the intent flags and as the request code.
        Intent intent = new Intent(FormDetailsActivity.this, MemberSelectActivity.class)
                .putExtra("isSelectDep", true)
                .setFlags(FLAG_DRAFT_USER)
                .putExtra("templete", template)
                .putExtra("layout", fieldsBean);
        if (!StringUtil.isListEmpty(selectUserList))
            intent.putExtra("existList", (Serializable) selectUserList);
        if (!StringUtil.isListEmpty(departmentList))
            intent.putExtra("existDepList", (Serializable) departmentList);
        startActivityForResult(intent, FLAG_DRAFT_USER);
    }

    /**
     * One per request: carries the request kind and what to do after a save (close, proceed, open
     * picker, attachment dialog or child form).
     */
    class CustomResponse implements IOkHttpResponse {
        /**
         * Request kind that routes the reply; inside this class it hides the activity's flag
         * field.
         */
        int flag;
        TemplateBean.LayoutBean.FieldsBean layout;
        boolean isCancel;
        boolean isFirstCreate;
        boolean isNext;
        /**
         * pos -1 means no row; draftFlag 20 opens the attachment dialog and 21 the child form for
         * pos.
         */
        private int pos = -1, draftFlag;
        private boolean isAddCloud;
        /**
         * Only saveDraftNotPublish sets this to false, which silences the success toast.
         */
        private boolean isPublish = true;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, boolean isCancel, TemplateBean.LayoutBean.FieldsBean layout) {
            this.flag = flag;
            this.isCancel = isCancel;
            this.layout = layout;
        }

        public CustomResponse(int flag, boolean isCancel, TemplateBean.LayoutBean.FieldsBean layout, boolean isFirstCreate) {
            this.flag = flag;
            this.isCancel = isCancel;
            this.layout = layout;
            this.isFirstCreate = isFirstCreate;
        }
        public CustomResponse(int flag, boolean isCancel, boolean isNext) {
            this.flag = flag;
            this.isCancel = isCancel;
            this.isNext = isNext;
        }

        public CustomResponse(int flag, int pos) {
            this.pos = pos;
            this.flag = flag;
        }

        public CustomResponse(int flag, boolean isCancel, int pos, boolean isAddCloud, int draftFlag) {
            this.pos = pos;
            this.isAddCloud = isAddCloud;
            this.flag = flag;
            this.isCancel = isCancel;
            this.draftFlag = draftFlag;
        }

        @Override
        public void onResponseFailed() {
            // Every failure shows one generic toast; any follow-up such as finishing, opening the
            // proceed page or the picker does not happen.
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormDetailsActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody result) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String content = "";
            // content stays "" when the reply has no data, so the handlers' empty checks return
            // early.
            if (result != null && result.getData() != null && !TextUtils.isEmpty(content = result.getData().toString()))
                content = result.getData().toString();
            switch (flag) {
                case FLAG_GET_DETAILS:
                    handlerFormDetails(content);
                    break;
                case FLAG_GET_DRAFT_DETAILS:
                    handlerDraftDetails(content);
                    break;
                case FLAG_DRAFT:
                    // Exit-with-save: success returns 11 to the caller and closes.
                    if (isCancel) {
                        //只保存草稿，直接返回到列表
                        Toast.makeText(FormDetailsActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                        setResult(11);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(content)) {
                            // The saved instance replaces template, and the rebuild takes its _id
                            // as caseId, so later saves use PUT.
                            template = FastJsonUtils.fromJson(content, TemplateBean.class);
                            templateId = template.templateId;
                            setTempLateDetails(false);
                        }
                        // Saved state now matches the screen.
                        adapter.isUpdate = false;
                        if (isFirstCreate) {
                            // First-create save: department info is fetched now that an id exists;
                            // no toast or navigation.
                            getUserDepInfo();
                            isFirstCreate = false;
                        } else {
                            if (isPublish)
                                Toast.makeText(FormDetailsActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                            if (isNext){
                                // Read after the reset above, so the proceed page receives false.
                                boolean isUpdate=adapter.isUpdate;
                                startActivityForResult(new Intent(FormDetailsActivity.this, FormProceedActivity.class)
                                .putExtra("template",template)
                                .putExtra("applicationId",applicationId)
                                .putExtra("templateId",templateId)
                                .putExtra("isUpdate",isUpdate)
                                .addFlags(flag),REQUEST_CODE_PROCEED);
                            }
                            // A layout is present only when selectUsers needed a save before
                            // opening the picker.
                            if (layout != null) {
                                startMemberSelect(template, layout);
                            }else {
                                if (pos > -1 && 20 == draftFlag) {
                                    adapter.showAttachDialog(pos, isAddCloud);
                                }
                                if (pos > -1 && 21 == draftFlag) {
                                    adapter.goChildForm(pos);
                                }
                            }
                        }
                    }
                    break;
                case FLAG_ATTACH_ID:
                    handlerFileId(content);
                    break;
                case FLAG_GET_DEL:
                    Toast.makeText(FormDetailsActivity.this, getString(R.string.task_del_succ), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CODE_CLOSE);
                    finish();
                    break;
                case FLAG_USER_INFO:
                    handlerUserInfo(content);
                    break;
                case FLAG_USER_DEP_INFO:
                    setUserDepInfo(content);
                    break;
                case FLAG_UPDATE_USER:
                    // The local template already holds the sent selections, so the adapter is
                    // refreshed from it.
                    adapter.setTemplateBean(template);
                    adapter.notifyDataSetChanged();
                    break;
                case FLAG_DRAFT_USER:
                    if (!TextUtils.isEmpty(content))
                    {
                        // A reply tagged FLAG_DRAFT_USER replaces template, rebuilds and clears
                        // the change mark.
                        template = FastJsonUtils.fromJson(content, TemplateBean.class);
                        setTempLateDetails(false);
                    }
                    adapter.isUpdate = false;
                    break;
                case FLAG_GET_COPY:
                    // The copied instance replaces template; handlerCaseCopy then adopts its id.
                    template=FastJsonUtils.fromJson(content,TemplateBean.class);
                    handlerCaseCopy();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before the base teardown runs.
        hiddenInputMethod();
        super.onDestroy();
    }
}
