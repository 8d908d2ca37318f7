/*
 * Shows one child form component as a pull-to-refresh list of fields and lets the user edit it and
 * save it as a draft. The component's id comes from the intent. The intent flags choose between
 * loading the template JSON and the instance JSON. The loaded TemplateBean is flattened into rows
 * for FormAdapter. On save, the adapter's edited rows are written back into that tree and a
 * filtered copy is sent with PUT. The adapter calls the public picker methods, which record
 * layoutPos (and sometimes photoPath or viewHolder) before starting another activity, and
 * onActivityResult later uses that stored state to route each result to the right row.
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
import com.gardevik.cp.adapter.FormAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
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

public class FormComponentActivity extends XieZhuMapBaseActivity {
    /**
     * Request tags kept by each CustomResponse so that onResponseSuccess can pick the matching
     * handler; both the template load and the instance load use FLAG_GET_DETAILS.
     */
    private static final int FLAG_GET_DETAILS = 10;
    private static final int FLAG_GET_DRAFT_DETAILS = 12;
    private static final int FLAG_SAVE = 11;
    private static final int FLAG_ATTACH_ID = 14;
    private PullToRefreshListView listview;
    private TextView tvSave;
    private FormAdapter adapter;
    private boolean isFromChildFormAndDraft;//从子表单过来的草稿
    /**
     * childId goes into every request URL, and when it is empty the loads and file attaching
     * return without sending anything.
     */
    private String childId, formName;
    private TemplateBean totalTemplate;//模板
    /**
     * Passed to the adapter together with totalTemplate on every rebuild of the list.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> totalLayout;
    /**
     * Replaced on each successful load; saveDraft serializes this object after getTemplateBean has
     * merged the adapter's edits into it.
     */
    private TemplateBean template;//返回的实例
    private boolean isCanSave;//是否要可以保存草稿
    /**
     * Read from the intent flags rather than from an extra, and also passed on to
     * FormDataTableActivity.
     */
    private int flag;//区分关联子表单(模板：10)
    private Dialog commonDialog;
    /**
     * Set by goSpinnerItem, and replaced by the layout returned for request 18.
     */
    private TemplateBean.LayoutBean.FieldsBean currentLayout;
    public static final int RESULT_CODE_CLOSE = 10;
    public static final int RESULT_CODE_UPDATE = 20;
    /**
     * Callers set this as the intent flags to open the template endpoint; any other value opens
     * the instance endpoint.
     */
    public static final int FLAG_INTENT_TEMPFORM = 10;
    /**
     * Set by tokePhoto and read when request 20 returns, because the camera writes to this path
     * instead of returning the image.
     */
    String photoPath;//拍照返回的路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntentData must run before initView, because initView reads isCanSave and initTitle
        // reads formName; the first load shows a blocking progress dialog.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_childform);
        getIntentData();
        initView();
        initTitle();
        if (FLAG_INTENT_TEMPFORM == flag) {
            initTempForm(false);
        } else {
            initInstenceForm(false);
        }
        checkPermissions(needPermissions);
    }

    /**
     * Missing extras leave nulls or false; a missing "formId" means no request is ever sent, and
     * the list stays empty.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        totalTemplate = (TemplateBean) intent.getSerializableExtra("template");
        totalLayout = (List<TemplateBean.LayoutBean.FieldsBean>) intent.getSerializableExtra("totalLayout");
        isFromChildFormAndDraft = intent.getBooleanExtra("isFromChildFormAndDraft", false);
        childId = intent.getStringExtra("formId");
        formName = intent.getStringExtra("formName");
        flag = intent.getFlags();
        isCanSave = intent.getBooleanExtra("isCanSave", false);
    }

    private void initTitle() {
        initTitleView(onClickListener);
        titleText.setText(formName);
    }

    /**
     * Sends a GET for the template of this component, for example childId "abc" gives
     * ".../template/component/abc"; isRefresh is true when the call comes from pull-to-refresh,
     * which skips the modal dialog because the list shows its own indicator.
     */
    public void initTempForm(boolean isRefresh) {
        if (TextUtils.isEmpty(childId)) {
            return;
        }
        if (!isRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        String url = MessageFormat.format("https://forms.example/form/api/template/component/{0}", childId);
        CustomResponse response = new CustomResponse(FLAG_GET_DETAILS);
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, response), true);
    }

    /**
     * Same as initTempForm but against the instance endpoint; both load methods tag the response
     * FLAG_GET_DETAILS, so the result always goes through handlerFormDetails.
     */
    public void initInstenceForm(boolean isRefresh) {
        if (TextUtils.isEmpty(childId)) {
            return;
        }
        if (!isRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        String url = MessageFormat.format("https://forms.example/form/api/instance/component/{0}", childId);
        CustomResponse response = new CustomResponse(FLAG_GET_DETAILS);
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, response), true);
    }

    /**
     * The listeners are field initializers, so they are already assigned when this runs after
     * construction; pulling works only from the start, and the save button is hidden unless
     * isCanSave is set.
     */
    private void initView() {
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvSave = (TextView) findViewById(R.id.tv_save);
        adapter = new FormAdapter(this);
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
        tvSave.setOnClickListener(onClickListener);
        if (!isCanSave) {
            tvSave.setVisibility(View.GONE);
        }
    }

    /**
     * getTemplateBean runs first so that the adapter's edits and the _id reach template before it
     * is serialized; the response uses pos -1, so a successful save closes the activity.
     */
    public void saveDraft() {
        getTemplateBean();
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        // The filter applies to TemplateBean instances only, keeping just these four properties on
        // them; nested beans of other classes are serialized in full.
        SimplePropertyPreFilter simplePropertyPreFilter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "layout", "components", "UserSelectObjData");
        String json = FastJsonUtils.toJsonPreFilter(template, simplePropertyPreFilter);
        CustomResponse response = new CustomResponse(FLAG_SAVE);
        okHttpUtils.enqueueAsyPut("https://forms.example/form/api/instance/component", json, "case list", new OkHttpCallBack(this, response), true);
    }

    /**
     * Sends {"fileId": id} to the instance's file endpoint; the answer reaches handlerFileId,
     * which attaches the file to the row at layoutPos that selectFile recorded.
     */
    private void requestFileId(String id) {
        if (TextUtils.isEmpty(childId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        JSONObject object = new JSONObject();
        object.put("fileId", id);
        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file", childId);
        CustomResponse response = new CustomResponse(FLAG_ATTACH_ID);
        okHttpUtils.enqueueAsyPut(url, object.toString(), "case list", new OkHttpCallBack(this, response), true);
    }

    /**
     * template is assigned before the null check, so JSON that does not parse clears template and
     * leaves the list as it was.
     */
    private void handlerFormDetails(final String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        template = FastJsonUtils.fromJson(data, TemplateBean.class);
        if (null == template) {
            return;
        }
        setTempLateDetails();
    }

    /**
     * No null check here; a null template makes setTempLateDetails show an empty list.
     */
    private void handlerDraftDetails(final String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        template = FastJsonUtils.fromJson(data, TemplateBean.class);
        setTempLateDetails();
    }

    /**
     * Adds the returned attachment to the adapter row that started the file selection, using the
     * shared layoutPos.
     */
    private void handlerFileId(final String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        TemplateBean.AttachmentBean attachment = FastJsonUtils.fromJson(data, TemplateBean.AttachmentBean.class);
        if (null != attachment) {
            if (null != adapter) {
                adapter.setAddAttachMap(attachment, layoutPos);
            }
        }
    }

    /**
     * 解析表单
     */
    private void setTempLateDetails() {
        // Flattens the field tree, expanding only "Table" fields into their cell children, for
        // example fields [A, Table(rows: [cols [B, C] and [D]]), E] give [A, B, C, D, E]; the
        // Table itself gets no row, and a "DataTable" stays a single row.
        List<TemplateBean.LayoutBean.FieldsBean> totalList = new ArrayList<>();
        if (null != template &&
                null != template.layout && !StringUtil.isListEmpty(template.layout.fields)) {
            // The adapter receives the instance template and the parent template before setData,
            // so rows can consult them when drawn.
            adapter.setTemplateBean(template);
            adapter.setTotalLayout(totalTemplate, totalLayout);
            List<TemplateBean.LayoutBean.FieldsBean> fieldList = template.layout.fields;
            for (TemplateBean.LayoutBean.FieldsBean fieldsBean : fieldList) {//循环第一层，如果是Table，特殊处理
                if (!"Table".equals(fieldsBean.type)) {
                    totalList.add(fieldsBean);
                    continue;
                }
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean> rows = fieldsBean.rows;
                if (StringUtil.isListEmpty(rows)) {
                    continue;
                } else {
                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean : rows) {
                        List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
                        if (StringUtil.isListEmpty(cols)) {
                            continue;
                        } else {
                            for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : cols) {
                                List<TemplateBean.LayoutBean.FieldsBean> children = colsBean.children;
                                if (!StringUtil.isListEmpty(children)) {
                                    totalList.addAll(children);
                                }
                            }
                        }
                    }
                }

            }
        }
        // When template has no fields, the list is replaced with an empty one; rows are writable
        // only when saving is allowed.
        adapter.setData(totalList);
        if (isCanSave) {
            adapter.setWritableList(totalList);
        } else {
            adapter.setWritableList(null);
        }
    }

    /**
     * Saving from the save button goes on only when the adapter accepts every input.
     */
    private boolean verifyInput() {
        if (!adapter.verifyInput()) {
            return false;
        }
        return true;
    }

    /**
     * Reverses setTempLateDetails: each template field, or each child inside a Table or DataTable
     * cell, is replaced by the adapter row object with the same id, and the first match wins; for
     * example template field "f1" becomes the edited adapter row "f1". Fields with no matching row
     * are kept, and equals is called on each template field id. _id is always set to childId so
     * that the PUT addresses this component.
     */
    private void getTemplateBean() {
        if (null != template && null != template.layout && !StringUtil.isListEmpty(template.layout.fields)
                && !StringUtil.isListEmpty(adapter.getData())) {
            List<TemplateBean.LayoutBean.FieldsBean> fields = template.layout.fields;
            List<TemplateBean.LayoutBean.FieldsBean> fieldsResult = adapter.getData();
            for (int i = 0; i < fields.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean fieldsBean = fields.get(i);
                String id = fieldsBean.id;
                if (!"Table".equals(fieldsBean.type) && !"DataTable".equals(fieldsBean.type)) {
                    for (TemplateBean.LayoutBean.FieldsBean resultBean : fieldsResult) {
                        if (id.equals(resultBean.id)) {
                            fields.set(i, resultBean);
                            break;
                        }
                    }
                } else {
                    List<TemplateBean.LayoutBean.FieldsBean.RowsBean> rows = fieldsBean.rows;
                    if (StringUtil.isListEmpty(rows)) {
                        continue;
                    } else {
                        for (TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean : rows) {
                            List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
                            if (StringUtil.isListEmpty(cols)) {
                                continue;
                            } else {
                                for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean colsBean : cols) {
                                    List<TemplateBean.LayoutBean.FieldsBean> children = colsBean.children;
                                    if (StringUtil.isListEmpty(children)) {
                                        continue;
                                    } else {
                                        for (int j = 0; j < children.size(); j++) {
                                            String fieldId = children.get(j).id;
                                            for (TemplateBean.LayoutBean.FieldsBean b : fieldsResult) {
                                                if (fieldId.equals(b.id)) {
                                                    children.set(j, b);
                                                    break;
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
        }
        if (null != template) {
            template._id = childId;
        }
    }

    /**
     * Both buttons share onClickListener, where the dialog's left and right button ids mean
     * discard and save.
     */
    private void showDraftDialog() {
        String reminder = getString(R.string.reminder);
        String tipDraft = getString(R.string.tip_draft);
        String save_cancel = getString(R.string.not_save);
        String save_ok = getString(R.string.save_draft);
        View.OnClickListener cancelOnclick = onClickListener;
        View.OnClickListener okOnclick = onClickListener;
        commonDialog = DialogUtil.showCommonDialog(this, reminder, tipDraft, null,
                save_cancel, save_ok, cancelOnclick, okOnclick);
    }

    /**
     * One listener serves the title back button, the save button and both buttons of the draft
     * dialog, told apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.commondialog_left_btn:
                    closeDialog();
                    finish();
                    break;
                // Saving from the dialog skips verifyInput, unlike the save button.
                case R.id.commondialog_right_btn:
                    closeDialog();
                    saveDraft();
                    break;
                case R.id.tv_save:
                    boolean isFinish = verifyInput();
                    if (!isFinish) {
                        return;
                    }
                    saveDraft();
                    break;
                case R.id.layout_left:
                    // Asks about a draft only when the adapter reports edits and saving is
                    // allowed; otherwise back closes at once.
                    if (adapter.isUpdate && isCanSave) {
                        showDraftDialog();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    };
    /**
     * Pulling down reloads the same endpoint that onCreate chose; the pull-up callback is empty
     * because the mode allows pulling from the start only.
     */
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            if (FLAG_INTENT_TEMPFORM == flag) {
                initTempForm(true);
            } else {
                initInstenceForm(true);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        }
    };

    /**
     * One instance per request: flag selects the success handler, and pos with isAddCloud change
     * what a successful save does.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag = -1;
        private int pos = -1;//记录需要处理点击
        private boolean isCancel, isAddCloud;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, boolean isCancel) {
            this.flag = flag;
            this.isCancel = isCancel;
        }

        public CustomResponse(int flag, boolean isCancel, int pos, boolean isAddCloud) {
            this.pos = pos;
            this.isAddCloud = isAddCloud;
            this.flag = flag;
            this.isCancel = isCancel;
        }

        /**
         * Failures stop both the pull indicator and the progress dialog whichever started, so a
         * refresh never stays spinning.
         */
        @Override
        public void onResponseFailed() {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormComponentActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            // Missing data becomes an empty string, and every handler returns early on an empty
            // string.
            String data = "";
            if (null != responseBody && null != responseBody.getData()) {
                data = responseBody.getData().toString();
            }
            switch (flag) {
                case FLAG_ATTACH_ID:
                    handlerFileId(data);
                    break;
                case FLAG_GET_DETAILS:
                    handlerFormDetails(data);
                    break;
                case FLAG_GET_DRAFT_DETAILS:
                    handlerDraftDetails(data);
                    break;
                case FLAG_SAVE:
                    Toast.makeText(FormComponentActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
                    // With a row position, a successful save opens that row's attachment dialog
                    // instead of closing the activity.
                    if (pos > -1) {
                        adapter.showAttachDialog(pos, isAddCloud);
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * commonDialog stays null until showDraftDialog has run.
     */
    private void closeDialog() {
        if (null != commonDialog) {
            commonDialog.dismiss();
        }
    }


    /**
     * Index of the adapter row that started the latest picker or child activity, -1 until one
     * does; onActivityResult and handlerFileId use it to target the row.
     */
    private int layoutPos = -1;
    /**
     * Appended to by isNeedSaveDraft and never cleared here, so repeated scans add the same fields
     * again.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> memberSelectList = new ArrayList<>();//需要当时选人的layout
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();//选人记录
    /**
     * Starts true and is only ever set to false, by isNeedSaveDraft, when a required user-select
     * field has no saved selection.
     */
    private boolean alreadyAddUser = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel ends handling for every request code, so the cases below never see
        // RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Result of goDataTable: the edited layout replaces both the adapter row and the
            // matching top-level template field, the parent template is refreshed, and
            // getTemplateBean then merges all rows into template.
            case 17:
                if (RESULT_OK == resultCode) {
                    TemplateBean.LayoutBean.FieldsBean currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                    totalTemplate = (TemplateBean) data.getSerializableExtra("template");
                    adapter.updateData(layoutPos, currentLayout);
                    updateTemplateDetails(currentLayout);
                    getTemplateBean();
                }
                break;
            // Result of selectUsers, accepted only with result code 50: the whole selection map is
            // replaced and the list rebuilt from template.
            case 16://人员选择
                if (50 == resultCode) {
                    Map<String, TemplateBean.UserSelectBean> UserSelectObjData = (Map<String, TemplateBean.UserSelectBean>) data.getSerializableExtra("UserSelectObjData");
                    template.UserSelectObjData = UserSelectObjData;
                    setTempLateDetails();
                }
                break;
            // Result of addSignature, which stored the sign row's viewHolder for this call.
            case 15:
                if (RESULT_OK == resultCode) {
                    adapter.initProfile(layoutPos, viewHolder, false);
                }
                break;
            // Result of selectFile: a selected item with a non-empty id is attached to the
            // instance through requestFileId.
            case 30://选择文件
                if (resultCode == Constants.SELECTATTACHMENTRRESULTCODE) {
                    if (data != null && data.getExtras() != null && data.getExtras().get("selectFileItem") != null) {
                        FileItem fileItem = (FileItem) data.getExtras().get("selectFileItem");
                        if (fileItem != null && !TextUtils.isEmpty(fileItem.getId())) {
                            requestFileId(fileItem.getId());
                        }
                    }
                }
                break;
            // The row index comes from the result's "pos" extra and overwrites layoutPos; an empty
            // path or a missing pos (-1) is ignored.
            case FormAdapter.REQUEST_CODE_SELECT_SDFILE:
                if (RESULT_OK == resultCode) {
                    String path = data.getStringExtra("filePath");
                    layoutPos = data.getIntExtra("pos", -1);
                    if (!TextUtils.isEmpty(path) && layoutPos >= 0) {
                        adapter.activityResultSelectSDFile(path, layoutPos);
                    }
                }
                break;
            // The returned intent goes to the adapter as it is, for the row choosePic recorded.
            case 21:
                adapter.activityResultChoosePic(data, layoutPos);
                break;
            // The camera result carries no data, because the image was written to photoPath, which
            // tokePhoto passed as EXTRA_OUTPUT.
            case 20:
                adapter.activityResultPhoto(layoutPos, photoPath);
                break;
            case 18://自定义数据
                if (RESULT_OK == resultCode && null != data) {
                    // Kept in the currentLayout field as well as written into the adapter row.
                    currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
                    adapter.updateData(layoutPos, currentLayout);
                }
                break;
        }
    }

    /**
     * 子表单返回的处理
     *
     * @param fieldsBean
     */
    private void updateTemplateDetails(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        if (null == fieldsBean || null == template
                || null == template.layout || StringUtil.isListEmpty(template.layout.fields)) {
            return;
        }
        List<TemplateBean.LayoutBean.FieldsBean> fields = template.layout.fields;
        for (int i = 0; i < fields.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean fieldsBean1 = fields.get(i);
            if (fieldsBean.id.equals(fieldsBean1.id)) {
                template.layout.fields.set(i, fieldsBean);
                break;
            }
        }
    }


    /*
   TAKE_PHOTO
    */
    public void tokePhoto(int layoutPos) {
        // layoutPos and photoPath are set before the storage check, giving PATH_SCARD_BASE + "img"
        // + separator + current millis + ".jpg"; when storage is not mounted, a toast is shown and
        // no camera starts.
        this.layoutPos = layoutPos;
        photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator
                + System.currentTimeMillis() + ".jpg";
        //  检查sd卡是否可用
        boolean sdcardExisted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdcardExisted) {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(this, "请检查SD卡");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mFile = new File(photoPath);
        // Parent folders and an empty file are created before the camera runs; a failed
        // createNewFile is only printed and the camera is started anyway.
        if (!mFile.getParentFile().exists()) {
            mFile.getParentFile().mkdirs();
        }
        if (!mFile.exists()) {
            try {
                mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //指定调用相机拍照后照片的存储路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        // Request code 20 matches the case in onActivityResult that reads photoPath.
        PictureUtil.startCameraActivity(this, intent, 20);
    }

    public void choosePic(int layoutPos) {
        // The picker that PictureUtil starts comes back through onActivityResult, which uses this
        // stored row index.
        this.layoutPos = layoutPos;
        PictureUtil.chooseDivicePic(this);
    }

    public void selectFile(int layoutPos) {
        this.layoutPos = layoutPos;
        // Opens the file chooser for the current workspace; its result arrives as request 30.
        Intent intent = new Intent(FormComponentActivity.this, SelectFileActivity.class);
        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
        startActivityForResult(intent, 30);
    }

    /**
     * Holder of the signature row being edited, kept until request 15 returns.
     */
    FormAdapter.ViewHolderSign viewHolder;

    public void addSignature(int layoutPos, FormAdapter.ViewHolderSign viewHolder) {
        this.layoutPos = layoutPos;
        this.viewHolder = viewHolder;
        Intent intent = new Intent(FormComponentActivity.this, AddSignatureActivity.class);
        startActivityForResult(intent, 15);
    }

    /**
     * Collects the departments and users already chosen for this layout from the template's
     * UserSelectObjData as objects carrying only ids, for example key "f7" with two departments
     * and one user gives two DepartmentBean and one User; keys for other layouts and null entries
     * are skipped. The lists are sent only when non-empty, and the result comes back as request
     * 16.
     */
    public void selectUsers(TemplateBean templateBean, TemplateBean.LayoutBean.FieldsBean currentLayout) {
        String layoutId = currentLayout.id;
        Map<String, TemplateBean.UserSelectBean> map = templateBean.UserSelectObjData;
        List<User> selectUsers = new ArrayList<>();
        List<DepartmentBean> depBeanList = new ArrayList<>();
        if (null != map && map.size() > 0 && !TextUtils.isEmpty(layoutId)) {
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                if (!layoutId.equals(value) || map.get(value) == null) {
                    continue;
                }
                TemplateBean.UserSelectBean bean = map.get(value);
                List<TemplateBean.UserSelectBean.UserSelecteDetails> depSelect = bean.DepSelectedData;
                List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelect = bean.UserSelectedData;
                if (!StringUtil.isListEmpty(depSelect)) {
                    for (TemplateBean.UserSelectBean.UserSelecteDetails depBean : depSelect) {
                        DepartmentBean departmentBean = new DepartmentBean();
                        departmentBean.setId(depBean.depid);
                        depBeanList.add(departmentBean);
                    }
                }
                if (!StringUtil.isListEmpty(userSelect)) {
                    for (TemplateBean.UserSelectBean.UserSelecteDetails user : userSelect) {
                        User user1 = new User();
                        user1.setUserId(user.id);
                        selectUsers.add(user1);
                    }
                }
            }
        }
        Intent intent = new Intent(this, MemberSelectActivity.class)
                .putExtra("isSelectDep", true)
                .setFlags(16)
                .putExtra("templete", templateBean)
                .putExtra("layout", currentLayout)
                .putExtra("isChildForm", true);
        if (!StringUtil.isListEmpty(selectUsers)) {
            intent.putExtra("existList", (Serializable) selectUsers);
        }
        if (!StringUtil.isListEmpty(depBeanList)) {
            intent.putExtra("existDepList", (Serializable) depBeanList);
        }
        startActivityForResult(intent, 16);
    }

    /**
     * 跳转子dataTable
     *
     * @param layoutPos
     */
    public void goDataTable(int layoutPos, TemplateBean.LayoutBean.FieldsBean currentLayout) {
        this.layoutPos = layoutPos;
        Intent intent = new Intent(FormComponentActivity.this, FormDataTableActivity.class);
        intent.putExtra("layout", currentLayout);
        intent.putExtra("templateBean", totalTemplate);
        intent.putExtra("detailsTemplateBean", template);
        intent.putExtra("clickPos", layoutPos);
        intent.putExtra("isFromChildFormAndDraft", isFromChildFormAndDraft);
        intent.putExtra("isFromChild", true);
        intent.setFlags(flag);
        intent.putExtra("isCanSave", isCanSave);
        startActivityForResult(intent, 17);

    }

    /**
     * 自定义的数据
     *
     * @param layoutPos
     * @param values
     * @param currentLayout
     */
    public void goSpinnerItem(int layoutPos, List<SpinnerBean> values, TemplateBean.LayoutBean.FieldsBean currentLayout) {
        this.layoutPos = layoutPos;
        this.currentLayout = currentLayout;
        JSONObject webSettings = currentLayout.WebSettings;
        boolean isCustom = false;
        if (null != webSettings && webSettings.containsKey("allowCustomized")) {
            isCustom = Boolean.parseBoolean(webSettings.getString("allowCustomized"));
        }
        Intent intent = new Intent(FormComponentActivity.this, FormCustomItemActivity.class);
        intent.putExtra("titleStr", formName);
        intent.putExtra("values", (Serializable) values);
        intent.putExtra("layout", currentLayout);
        intent.putExtra("allowCustomized", isCustom);
        startActivityForResult(intent, 18);
    }

    /**
     * Scans "UserSelect" fields whose WebSettings ask for a default: ckCreateDep true or
     * ckDefaultDep "topdev" or "directdep" check the saved department selection, and "createuser"
     * checks the saved user selection. Each match is added to memberSelectList and makes the
     * result true, and an empty selection clears alreadyAddUser. template must be non-null, since
     * its map is read, and a field meeting two conditions is added twice.
     */
    private boolean isNeedSaveDraft(List<TemplateBean.LayoutBean.FieldsBean> totalList) {
        if (StringUtil.isListEmpty(totalList)) {
            return false;
        }
        boolean isNeedSaveDraft = false;
        // userMap becomes the template's own map when there is one, otherwise a new empty map.
        userMap = template.UserSelectObjData;
        if (null == userMap) {
            userMap = new HashMap<>();
        }
        for (int i = 0; i < totalList.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean fieldsBean = totalList.get(i);
            if ("UserSelect".equals(fieldsBean.type)) {
                JSONObject webSettings = fieldsBean.WebSettings;
                if (null == webSettings) {
                    continue;
                }
                if ((webSettings.containsKey("ckCreateDep") && Boolean.parseBoolean(webSettings.get("ckCreateDep").toString()))
                        || (webSettings.containsKey("ckDefaultDep") && "topdev".equals(webSettings.get("ckDefaultDep").toString()))) {
                    memberSelectList.add(fieldsBean);
                    TemplateBean.UserSelectBean userBean = getUserBean(fieldsBean.id);
                    if (null == userBean) {
                        userBean = new TemplateBean.UserSelectBean();
                    }
                    if (StringUtil.isListEmpty(userBean.DepSelectedData)) {
                        alreadyAddUser = false;
                    }
                    isNeedSaveDraft = true;
                }

                if (webSettings.containsKey("ckDefaultDep") && "directdep".equals(webSettings.get("ckDefaultDep").toString())) {
                    memberSelectList.add(fieldsBean);
                    TemplateBean.UserSelectBean userBean = getUserBean(fieldsBean.id);
                    if (null == userBean) {
                        userBean = new TemplateBean.UserSelectBean();
                    }
                    if (StringUtil.isListEmpty(userBean.DepSelectedData)) {
                        alreadyAddUser = false;
                    }
                    isNeedSaveDraft = true;
                }
                if (webSettings.containsKey("ckDefaultDep") && "createuser".equals(webSettings.get("ckDefaultDep").toString())) {
                    memberSelectList.add(fieldsBean);
                    TemplateBean.UserSelectBean userBean = getUserBean(fieldsBean.id);
                    if (null == userBean) {
                        userBean = new TemplateBean.UserSelectBean();
                    }
                    if (StringUtil.isListEmpty(userBean.UserSelectedData)) {
                        alreadyAddUser = false;
                    }
                    isNeedSaveDraft = true;
                }
            }

        }
        return isNeedSaveDraft;
    }

    /**
     * Returns the entry whose key equals layoutId, or null when the map is empty, the id is empty
     * or no key matches.
     */
    private TemplateBean.UserSelectBean getUserBean(String layoutId) {
        List<TemplateBean.UserSelectBean.UserSelecteDetails> selectUsers = new ArrayList<>();
        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(layoutId)) {
            Iterator<String> iterator = userMap.keySet().iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                if (!layoutId.equals(value)) {
                    continue;
                }
                TemplateBean.UserSelectBean bean = userMap.get(value);
                if (null != bean && !StringUtil.isListEmpty(bean.DepSelectedData)) {
                    selectUsers.addAll(bean.DepSelectedData);
                }
                if (null != bean && !StringUtil.isListEmpty(bean.UserSelectedData)) {
                    selectUsers.addAll(bean.UserSelectedData);
                }
                return bean;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard before the base class tears the activity down.
        hiddenInputMethod();
        super.onDestroy();
    }
}
