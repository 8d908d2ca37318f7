/*
 * Creates a task on the server as soon as the screen opens, or loads an existing one when the
 * intent's flags equal FLAG_EDIT_TASK. The user can then change the task's description, type, end
 * time, visibility, copied users and attachments, and finally publish it, keep it as a draft or
 * delete it. Every request goes through TaskService with this activity as the ThreadCallback, and
 * onCallback forwards each reply to mHandler under the same code. mHandler updates fields and
 * views and starts follow-up requests: the CREATETASK reply supplies taskId, and the basic-info
 * reply supplies the phase and step ids that attachment and user requests need. Edits are saved
 * one field at a time, with mCurrentEditType, isPublishTask and isFinishActivity deciding what the
 * EDITTASK reply does next.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.common.CameraActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.TaskProceedAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.TaskActionBean;
import com.gardevik.cp.bean.TaskInfoBean;
import com.gardevik.cp.bean.TaskInfoProceedBean;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoTypeBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.TaskTypeBean;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.datepicker.CustomDatePicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建任务界面
 */
public class TaskCreateActivity extends XieZhuBaseActivity implements OnClickListener, ThreadCallback {
    // 编辑任务标示
    public static final int FLAG_EDIT_TASK = 10;
    
    //新建协筑文档任务
    public static final int FLAG_CREATE_DOC_TASK = 11;

    /**
     * Progress-log list; initView adds the whole edit form to it as a header view, so the form and
     * the log scroll together.
     */
    private ListView mTaskinfoProgressListView;
    
    /**
     * Copied users of the task, replaced by the GETTASKINFOCOPYUSERS reply or by the list returned
     * from the user screens; getMemeberNames and addCopyUser read it.
     */
    private List<TaskInfoUserDetailBean> mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();
    
    /**
     * Last progress log received, kept so goProceedUserList can pass it to TaskUserListActivity.
     */
    private List<TaskInfoProgressBean> mTaskInfoProgressList = new ArrayList<TaskInfoProgressBean>();

    /**
     * Absolute path of the empty file photo() creates as the camera's output; read back when
     * REQUEST_TAKEPHOTO returns.
     */
    private String path = "";

    /**
     * Name of the type picked in TaskTypeListActivity, held until the EDITTASK reply so
     * handleEditTaskView can show it only after the server accepted the change.
     */
    private String typeName;

    /**
     * Description as last known on the server; the cancel button restores it, and the publish and
     * draft paths compare the trimmed text with it to decide whether a save is needed first.
     */
    private String mTaskinfoOldDesp;
    
    private EditText mTaskInfoDesp;
    
    private LinearLayout mLayoutType, mLayoutEndtime, mLayoutVisibility, mLayoutCopyUser, mLayoutAttach;
    
    private TextView  mTaskInfoTypeTxt,
            mTaskInfoEndtimeTxt, mTaskInfoVisibilityTxt, mTaskInfoCopyUserTxt, mTaskInfoAttachTxt;

    /**
     * Created once in onCreate; every server call below goes through it with this activity as
     * callback.
     */
    private TaskService mTaskService;
    
    /**
     * Phase and step ids come from the basic-info reply; the step id scopes attachment uploads and
     * queries. mCurrentEditType names the field whose edit request is in flight, and
     * handleEditTaskView branches on it.
     */
    private String mCurrentPhaseId, mCurrentStepId, mCurrentEditType;
    
    /**
     * Attachments currently shown; its size drives the "N个附件" label and whether tapping the row
     * opens the list or the add dialog.
     */
    private List<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();

    /**
     * Stays null in create mode until the CREATETASK reply sets it, so requests started before
     * that reply have no task id.
     */
    private String taskId;
    
    /**
     * Screen mode taken from the launching intent's flags in onCreate; compared with
     * FLAG_EDIT_TASK and FLAG_CREATE_DOC_TASK.
     */
    private int flag;
    /**
     * Server permission to add copied users, read from the task's UI control; without existing
     * users it decides between opening member selection and a toast.
     */
    private boolean isAddUser;
    private CustomDatePicker customDatePicker;
    /**
     * Request codes 1 and 11 to 19 are all distinct, so each onActivityResult branch matches
     * exactly one launched screen.
     */
    private static final int REQUEST_ATTACH_LIST = 1;

    /**
     * Candidate file paths for the next image upload; addsendNewTaskUploadingImage sends only its
     * last entry.
     */
    private List<String> pathlist;
    
    /**
     * Maximum description length in characters, checked before create, save and publish and used
     * by the remaining-count label.
     */
    private static final int WORD_LENGTH = 100;
    
    /**
     * Shares the value 11 with FLAG_CREATE_DOC_TASK, but one is a request code and the other an
     * intent-flag mode, so they never meet.
     */
    private static final int REQUEST_TYPE = 11;
    
    // 请求各执行界面，刷新界面
    private static final int REQUEST_VISIABLE = 12, REQUEST_ADD_USER = 13;
    
    /**
     * Result of photo()'s system camera intent, which writes into the file named by path.
     */
    private static final int REQUEST_TAKEPHOTO = 14;
    
    /**
     * Result from SelectFileActivity; it answers with Constants.SELECTATTACHMENTRRESULTCODE rather
     * than RESULT_OK, so it has its own case in onActivityResult.
     */
    private static final int REQUEST_CLOUDATTACH = 15;
    
    private static final int REQUEST_CHOOSEPHOTO = 16;

    // 更换执者返回更新页面
    private static final int REQUEST_STATE_USER_LIST = 17;

    /**
     * Result from CameraActivity, which returns the complete attachment list under
     * "mTaskAttachments".
     */
    private static final int REQUEST_STATE_CAMERA = 18;

    /**
     * Result from UploadSDFileActivity, which returns one local file path under "filePath".
     */
    private static final int REQUEST_CODE_SELECT_SDFILE = 19;
    
    /**
     * Right title-bar button; hidden in setTitle and shown only when the loaded task offers the
     * publish action.
     */
    private Button mPublishBtn;
    
    /**
     * Describes the title bar as maps for TitleUtil: a transparent cancel button on the left, a
     * fixed center title and a transparent publish button on the right, both buttons routed to
     * this activity's onClick.
     */
    public void setTitle(Activity activity) {
        Map<String, Object> title = new HashMap<String, Object>();
        title.put("layoutId", R.layout.common_titlebar);
        title.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();
        Map<String, Object> leftBtn = new HashMap<String, Object>();
        leftBtn.put("view_id", R.id.common_titlebarleft_btn);
        leftBtn.put("view_text", getString(R.string.app_title_lefttxt_cancle));
        leftBtn.put("view_bg", R.color.transparent);
        leftBtn.put("view_listener", this);
        viewList.add(leftBtn);
        
        Map<String, Object> titleCenter = new HashMap<String, Object>();
        titleCenter.put("view_id", R.id.common_titlebarcenter_txtv);
        titleCenter.put("view_text", "新建任务");
        viewList.add(titleCenter);
        
        Map<String, Object> menu = new HashMap<String, Object>();
        menu.put("view_id", R.id.common_titlebarright_btn);
        menu.put("view_text", "发布");
        menu.put("view_bg", R.color.transparent);
        menu.put("view_listener", this);
        viewList.add(menu);
        
        TitleUtil.getTitleUtil().setTitle(activity, title, viewList, true);
        // Looked up only after TitleUtil has built the bar, since the button does not exist in the
        // view tree before that.
        mPublishBtn = (Button) this.findViewById(R.id.common_titlebarright_btn);
        mPublishBtn.setVisibility(View.GONE);
    };
    
    private TextView tvDesSure;
    private TextView tvDesCancel;
    private LinearLayout layoutDesSure;
    /**
     * Dismiss-only handler used as the cancel button of the publish confirmation.
     */
    private CancelListener cacelListener;
    /**
     * Draft handler for the leave dialog; saves a changed description before closing.
     */
    private CancelListener cancelEditListener;
    private View headView;
    private TextView tvWordLength;
    private TextView tvNoProceed;
    private TextView tvUserNum;

    /**
     * Last common dialog shown; the dialog button listeners dismiss it before acting.
     */
    private Dialog commonDialog;
    
    /**
     * Touching the description makes it focusable and shows the confirm/cancel bar for saving the
     * text.
     */
    OnTouchListener onTouchListener = new OnTouchListener()
    {
        
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            mTaskInfoDesp.setFocusable(true);
            mTaskInfoDesp.setFocusableInTouchMode(true);
            layoutDesSure.setVisibility(View.VISIBLE);
            // Returning false leaves the touch unconsumed, so the EditText still places the cursor
            // and opens the keyboard.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android only accepts window features before content
        // is set.
        this.requestWindowFeature((Window.FEATURE_CUSTOM_TITLE));
        setContentView(R.layout.activity_task_create);

        if (mTaskService == null){
            mTaskService = new TaskService(this);
        }
        // Intent flags double as the mode: 10 loads an existing task, 11 creates one and attaches
        // cloud files from "uploadFiles", and any other value just creates one.
        flag = getIntent().getFlags();
        setTitle(this);
        // Views are built before initData runs, because create mode reads the description, type
        // tag and end-time tag straight from them.
        initView();
        // Both dialog listeners exist before any dialog can be opened from onClick.
        cacelListener = new CancelListener(CancelListener.FLAG_CANCEL);
        cancelEditListener = new CancelListener(CancelListener.FLAG_CANCEL_EDIT);
        initDatePicker();
        initData();
    }

    /**
     * Task as returned by the basic-info reply; null until then, and the EDITTASK handling and the
     * visibility result both read it.
     */
    private TaskInfoBean mTaskInfo;
    
    /**
     * Edit mode needs a non-empty "taskId" extra and then fetches basic info and the progress log
     * in parallel; otherwise the task is created on the server at once.
     */
    private void initData() {
        if (FLAG_EDIT_TASK == flag) {
            taskId = this.getIntent().getStringExtra("taskId");
            mTaskInfoProgressAdapter.setTaskId(
                    Constants.getWorkspaceId(), taskId);
            // With an empty id nothing is requested and no progress dialog is shown, leaving the
            // form at its defaults.
            if (!TextUtils.isEmpty(taskId)) {
                ProgressUtil.showProgressDialog(
                        this, getString(R.string.dialog_wait));
                initTaskInfos(taskId);
                initTaskInfoProceed(taskId);
            }
        } else {
            // Kept for addDocAttach, which uploads these cloud files as attachments once the
            // created task's step id is known.
            attachObj = (FileItemTransportObject)this.getIntent()
                    .getSerializableExtra("uploadFiles");
            createTask();
        }
    }
    
    /**
     * Collects the form's defaults: type tag "normalTask", end time 0 and visibility 1 when no tag
     * is set. An empty or over-100-character description stops here with a toast and no request.
     */
    private void createTask() {
        String description = mTaskInfoDesp.getText() == null
                ? "" : mTaskInfoDesp.getText().toString();
        String type = mTaskInfoTypeTxt.getTag() == null
                ? "normalTask" : mTaskInfoTypeTxt.getTag().toString();
        // initView stores the Integer 0 as the tag, so this reads "0" and yields 0, meaning no end
        // time.
        long endtime = mTaskInfoEndtimeTxt.getTag() == null
                ? 0 : Long.valueOf(mTaskInfoEndtimeTxt.getTag().toString());
        // No shown code sets this tag, so creation uses 1, which refreshInfo displays as 私有.
        int visibility = mTaskInfoVisibilityTxt.getTag() == null
                ? 1 : Integer.valueOf(mTaskInfoVisibilityTxt.getTag().toString());
        if (TextUtils.isEmpty(description)) {
            ToastUtils.show(this,getString(R.string.task_text10));
            return;
        }
        if (description.length() > WORD_LENGTH) {
            ToastUtils.show(this,getString(R.string.task_text_size)+WORD_LENGTH+"字");
            return;
        }
        // This dialog stays up until the CREATETASK reply fails or the follow-up basic-info or
        // progress-log reply dismisses it.
        ProgressUtil.showProgressDialog(
                this, getString(R.string.task_text7));
        createTask(description, type, endtime, visibility);
    }
    
    /**
     * Sends a single-element list whose map holds the task JSON under "json"; the reply arrives as
     * Constants.CREATETASK.
     */
    private void createTask(String description, String type,
            long endtime, int visibility) {
        List<Map<String, String>> taskInfo
                = new ArrayList<Map<String, String>>();
        Map<String, Object> obj = new HashMap<String, Object>();
        Map<String, String> jsonData = new HashMap<String, String>();
        obj.put("originFlowId", type);
        obj.put("description", description);
        obj.put("visibility", visibility);
        // An end time of 0 means unset, so estimatedEndTime is left out of the payload instead of
        // being sent as 0.
        if (endtime != 0) {
            obj.put("estimatedEndTime", endtime);
        }
        jsonData.put("json", Util.hashMapToJson(obj));
        taskInfo.add(jsonData);
        mTaskService.createTask(taskInfo, this);
    }
    
    /*任务详情  执行日志*/
    private void initTaskInfoProceed(String taskId) {
        // Reply arrives as GETTASKINFOPROCEED and refills the progress list below the form.
        mTaskService.getTaskInfoProceedByPhase(
                Constants.getWorkspaceId(), taskId, this);
    }
    
    /**
     * 获取任务详情信息
     * 
     * @param taskId
     */
    private void initTaskInfos(String taskId) {
        // Reply arrives as GETBASICTASKINFOS; that handler fills mTaskInfo and, in edit mode,
        // starts the attachment and user fetches.
        mTaskService.getBasicTaskInfos(
                Constants.getWorkspaceId(), taskId, this);
    }
    
    //  获取任务附件信息
    private void initTaskInfoAttachment(String stageid){
        // Uses the field taskId; the stage id passed in is normally mCurrentStepId. Reply arrives
        // as GETTASKINFOATTACHMENT and replaces mTaskAttachments.
        mTaskService.getTaskInfoAttachment(Constants.getWorkspaceId(), taskId,
                stageid, this);
    }
    
    private void initTaskInfoUsers() {
        // Reply arrives as GETTASKINFOCOPYUSERS; in edit mode it is one of the three replies the
        // progress dialog waits for.
        mTaskService.getTaskInfoCopyUsers(Constants.getWorkspaceId(), taskId,
                this);
    }
    
    
    /**
     * Saves only the description. mCurrentEditType is set first so the EDITTASK reply routes to
     * the description branch of handleEditTaskView.
     */
    private void editTaskDesc(String type, Object obj) {
        mCurrentEditType = type;
        // Only the publish path sets isPublishTask before calling here, so it alone gets the
        // taskdetails_text15 message.
        if (isPublishTask) {
            ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
        }else {
            ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
        }
        List<Map<String, String>> taskInfo
                = new ArrayList<Map<String, String>>();
        Map<String, String> jsonData = new HashMap<String, String>();
        TaskInfoBean info = new TaskInfoBean();
        info.setDescription(obj.toString());
        // The property filter limits the fastjson output to the description property, so the other
        // fields of the empty TaskInfoBean are not sent.
        jsonData.put("json", FastJsonUtils.toJsonPreFilter(info, new SimplePropertyPreFilter(TaskInfoBean.class, "description")));
        taskInfo.add(jsonData);
        mTaskService.editTask(taskId, taskInfo, this);
    }
    
    /**
     * 编辑任务类型、截止时间
     * 
     * @param type
     * @param obj void
     */
    private void editTask(String type, Object obj) {
        // Clearing isPublishTask first means a type or end-time save never publishes when its
        // EDITTASK reply comes back; the branch below therefore always takes the tasktodo_text1
        // message.
        isPublishTask = false;
        mCurrentEditType = type;
        if (isPublishTask) {
            ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
        }else {
            ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
        }
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        // getJson yields a one-key object, for example {"originFlowId":"abc"} for a type change.
        map.put("json", getJson(type, obj));
        list.add(map);
        mTaskService.editTask(taskId, list, this);
    }
    
    /**
     * Set only when publishing needs the changed description saved first; the EDITTASK success
     * then calls doExcuteTaskAciotn.
     */
    private boolean isPublishTask;
    /**
     * Publishes the task: builds {"taskId":…, "option":"发布"}, nests it under "map" and sends it
     * with action code "actPublish". The EXCUTETASKINFOACTION reply closes the screen whether it
     * succeeds or not.
     */
    private void doExcuteTaskAciotn() {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, String> itemData = new HashMap<String, String>();
        Map<String, Object> obj = new HashMap<String, Object>();
        JSONObject json = new JSONObject();
        try {
            json.put("taskId", taskId);
            json.put("option", "发布");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The org.json object goes in as a value of the outer map, which Util.hashMapToJson turns
        // into the "json" string.
        map.put("map", json);
        itemData.put("json", Util.hashMapToJson(map));
        params.add(itemData);
        mTaskService.excuteTaskinfoAction(taskId, "actPublish", params, this);// 调用发布
        if(FLAG_CREATE_DOC_TASK == flag) {
            TrackingUtil.setTrackCollect("12", "1201607");
        }
    }
    
    /**
     * Attaches one cloud file to the current step by its file id and name; each call is one
     * request, and each reply arrives as ADDTASKINFOATTACHMENT.
     */
    private void uploadSelectedFiles(String id, String name) {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, String> itemData = new HashMap<String, String>();
        
        map.put("resourceUrl", id);
        map.put("resourceName", name);
        // Resource type "2" marks the attachment as an existing file referenced by id, not
        // uploaded bytes.
        map.put("resourceUrlType", "2");
        itemData.put("json", Util.hashMapToJson(map));
        params.add(itemData);
        // Needs mCurrentStepId, which is only known after the basic-info reply.
        mTaskService.addTaskInfoAttachment(taskId, mCurrentStepId, params,
                this);
    }

    /**
     * Routes taps from the form rows, the description bar and the title bar; the left title button
     * ids all lead to the same leave dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.taskinfo_cancel:
                // Cancel discards the typed text, restores the last saved description and puts the
                // cursor at its end.
                layoutDesSure.setVisibility(View.GONE);
                mTaskInfoDesp.setText(mTaskinfoOldDesp);
                mTaskInfoDesp.setSelection(mTaskInfoDesp.getText().length());
                break;
            case R.id.taskinfo_ok:
                isPublishTask = false;
                editTaskDes();
                break;
            case R.id.layout_task_type:
                // The chosen type comes back in onActivityResult and is saved through
                // editTask("originFlowId", …).
                startActivityForResult(new Intent(this, TaskTypeListActivity.class), REQUEST_TYPE);
                break;

            case R.id.layout_task_endtime:
                showDatePicker();
                break;
            
            case R.id.layout_task_visibility:
                // The screen mode is passed on as the intent's flags, together with the current
                // visibility (1 before the task is loaded) and the task id.
                Intent visibleIntent = new Intent(this, TaskPremissionListActivity.class).setFlags(flag);
                startActivityForResult(
                        visibleIntent.putExtra(
                                "visiable", mTaskInfo != null ? mTaskInfo.getVisibility() : 1).putExtra("taskId",
                                taskId), REQUEST_VISIABLE);
                break;

            case R.id.layout_task_copyuser:
                addCopyUser();
                break;

            case R.id.layout_task_attach:
                // With no attachments the row offers ways to add one; otherwise it opens the list
                // screen, whose result replaces mTaskAttachments.
                if (mTaskAttachments.size() == 0) {
                    showAttachDialog();
                }else{
                    // isNotPublish true marks the task as not yet published for the list screen.
                    Intent intent=new Intent(this,AttachListActivity.class);
                    intent.putExtra("mTaskAttachments", (Serializable)mTaskAttachments)
                        .putExtra("taskId", taskId)
                        .putExtra("mCurrentStepId", mCurrentStepId).putExtra(
                                "isNotPublish", true).putExtra(
                                "typeFlag", AttachListActivity.TYPE_TASK);
                    startActivityForResult(intent,REQUEST_ATTACH_LIST);
                }
                
                break;

            // Repeats the description checks; only valid text reaches the confirmation, where the
            // right button runs excuteListener and the left one only dismisses.
            case R.id.common_titlebarright_btn://发布
                String desc = mTaskInfoDesp.getText() == null
                        ? "" : mTaskInfoDesp.getText().toString();
                if (TextUtils.isEmpty(desc)) {
                    Toast.makeText(this, getString(R.string.task_text10), Toast.LENGTH_SHORT).show();
                } else if(desc.length() > WORD_LENGTH) {
                    ToastUtils.show(this,getString(R.string.task_text_size));
                } else {
                    commonDialog = DialogUtil.showCommonDialog(this, getString(R.string.reminder), "发布后任务类型不能修改，确认是否发布？", null, getString(R.string.cancel), getString(R.string.publish), cacelListener, excuteListener);
                }
                // Recorded on every tap, including ones stopped by the checks above.
                TrackingUtil.setTrackCollect("14", "1400102");
                break;

            // 返回
            case R.id.common_titlebarleft_layout:
            case R.id.common_titlebarleft_btn://取消
            case R.id.common_titlebarleft_imgv:
                // Leaving always asks first. The left dialog button keeps the server-side draft
                // (cancelEditListener) and the right one deletes it (deleteListener).
                commonDialog = DialogUtil.showCommonDialog(this,
                        getString(R.string.reminder),
                        "内容已修改，是否将此任务保存为草稿？",
                        null,
                        getString(R.string.save_draft),
                        getString(R.string.delete_task),
                        cancelEditListener,
                        deleteListener);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Hides the confirm bar first so it closes even when the checks fail; valid text goes to
     * editTaskDesc. The caller sets isPublishTask or isFinishActivity beforehand to choose what
     * the EDITTASK reply does.
     */
    private void editTaskDes() {
        layoutDesSure.setVisibility(View.GONE);
        String description = mTaskInfoDesp.getText() == null
                ? "" : mTaskInfoDesp.getText().toString();
        if (TextUtils.isEmpty(description)) {
            Toast.makeText(this, getString(R.string.task_text10), Toast.LENGTH_SHORT).show();
        } else {
            if (description.length() > WORD_LENGTH) {
                ToastUtils.show(this,getString(R.string.task_text_size));
                return;
            }
            editTaskDesc("description", description);
        }
    }

    /**
     * Confirmed publish. The trimmed text is compared with the last saved description; when
     * mTaskinfoOldDesp is empty, the else branch publishes without saving first.
     */
    private OnClickListener excuteListener = new OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            if (null != commonDialog) {
                commonDialog.dismiss();
            }
            
            String desc = mTaskInfoDesp.getText().toString().trim();
            // A changed description is saved first with isPublishTask set, and the 10000045
            // success then calls doExcuteTaskAciotn. An unchanged one is published at once.
            // isPublishTask stays true until another description or field save is started.
            if (!StringUtil.isEmpty(mTaskinfoOldDesp) && !mTaskinfoOldDesp.equals(desc)) {
                isPublishTask = true;
                editTaskDes();
            }else {
                ProgressUtil.showProgressDialog(TaskCreateActivity.this, getString(R.string.taskdetails_text15));
                doExcuteTaskAciotn();
            }
        }
    };
    
    /**
     * Confirmed deletion; the DELETETASK reply closes the screen when it carries a String and
     * shows a failure toast otherwise.
     */
    private OnClickListener deleteListener = new OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            if (null != commonDialog) {
                commonDialog.dismiss();
            }
            ProgressUtil.showProgressDialog(TaskCreateActivity.this, getString(R.string.taskdetails_text15));
            mTaskService.deleteTask(taskId, TaskCreateActivity.this);
            TrackingUtil.setTrackCollect("14", "1400104");
        }
    };
    
    /**
     * One class serves both dialogs: FLAG_CANCEL only dismisses, while FLAG_CANCEL_EDIT keeps the
     * task as a draft and leaves the screen.
     */
    class CancelListener implements OnClickListener{
        // 取消，返回
        static final int FLAG_CANCEL = 10;
        
        // 取消编辑
        static final int FLAG_CANCEL_EDIT = 11;
        
        /**
         * Shadows the activity's flag inside this class; it only selects the dismiss or draft
         * behaviour.
         */
        private int flag;
        
        CancelListener(int flag){
            this.flag = flag;
        }
        
        @Override
        public void onClick(View v) {
            if (null != commonDialog) {
                commonDialog.dismiss();
            }
            if (FLAG_CANCEL_EDIT == flag) {
                String desc = mTaskInfoDesp.getText().toString().trim();
                // A changed description is saved before leaving: isFinishActivity makes the
                // EDITTASK success call finish(). An unchanged one leaves at once.
                if (!StringUtil.isEmpty(mTaskinfoOldDesp) && !mTaskinfoOldDesp.equals(desc)) {
                    // 编辑
                    isFinishActivity = true; 
                    editTaskDes();
                }else {
                    finish();
                }
                TrackingUtil.setTrackCollect("14", "1400103");
                // The screen mode is read from the activity's flag, not the listener's own field.
                if (FLAG_CREATE_DOC_TASK == TaskCreateActivity.this.flag) {
                    TrackingUtil.setTrackCollect("12", "1201608");
                }
            }
        }
    }
    
    /**
     * Once set, the next successful EDITTASK reply finishes the activity and skips both the
     * publish step and the view update.
     */
    private boolean isFinishActivity;
    /**
     * Does no view work itself; each reply becomes a Message for mHandler, which was created on
     * the thread that built the activity.
     */
    @Override
    public void onCallback(Object object, boolean isSuccess, int what) {
        if (mHandler == null) {
            return;
        }

        // On success, what and obj mirror the request code and the result; success codes not
        // listed below are dropped.
        Message msg = new Message();
        if (isSuccess) {
            switch (what) {
                case Constants.DELETETASK:// 删除任务
                    msg.what = Constants.DELETETASK;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETBASICTASKINFOS:// 任务基本信息
                    msg.what = Constants.GETBASICTASKINFOS;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.EDITTASK:// 编辑任务
                    msg.what = Constants.EDITTASK;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETTASKINFOCOPYUSERS:// 任务成员
                    msg.what = Constants.GETTASKINFOCOPYUSERS;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETTASKINFOPROCEED:// 执行日志
                    msg.what = Constants.GETTASKINFOPROCEED;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.ADDTASKINFOATTACHMENT:
                    msg.what = Constants.ADDTASKINFOATTACHMENT;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETTASKINFOATTACHMENT:// 附件列表
                    msg.what = Constants.GETTASKINFOATTACHMENT;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.UPLOADTASKFILE:
                    msg.what = Constants.UPLOADTASKFILE;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.CREATETASK:// 新建任务
                    msg.what = Constants.CREATETASK;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.EXCUTETASKINFOACTION:// 更改任务状态的回调
                    msg.what = Constants.EXCUTETASKINFOACTION;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }
        } else {
            // Failure messages from here carry no obj, so the -1 case skips its error dialog and
            // only dismisses progress and shows the failure toast.
            msg.what = -1;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Handles every server reply; the Constants codes match the ones onCallback forwards, and
     * uploadTaskFile is also given this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.GETBASICTASKINFOS:
                    // In edit mode the dialog closes when the last of basic info, attachments and
                    // users arrives, whatever their order; in create mode this reply alone closes
                    // it.
                    isGetBasicInfo = true;
                    if (FLAG_EDIT_TASK == flag) {
                        if (isGetAttch && isGetUser) {
                            ProgressUtil.dismissProgressDialog();
                        }
                    }else {
                        ProgressUtil.dismissProgressDialog();
                    }
                    if (msg.obj != null) {
                        mTaskInfo = (TaskInfoBean) msg.obj;
                        if (mTaskInfo != null) {
                            mCurrentPhaseId = mTaskInfo.getCurrentPhaseId();
                            mCurrentStepId = mTaskInfo.getCurrentStepId();
                            mTaskinfoOldDesp = mTaskInfo.getDescription();
                            // Runs after mCurrentStepId is set, because each doc attachment upload
                            // is sent to that step; it runs again whenever basic info is fetched
                            // anew.
                            addDocAttach();
                            // Only does anything in edit mode; there it fills the form and starts
                            // the attachment and user fetches the join flags wait for.
                            getEditTaskInfo();
                            
                            // isAddUser keeps its previous value when the reply has no UI control.
                            if (mTaskInfo.getUiControl() != null) {
                                isAddUser = mTaskInfo.getUiControl().isCanAddTaskUser();
                            }
                            mTaskInfo.getRole();
                            
                            // Checks action codes, not titles; this runs after
                            // refreshTaskinInfoActions, so this visibility is the one left in
                            // place.
                            if (StringUtil.isListEmpty(mTaskInfo.getActions())) {
                                mPublishBtn.setVisibility(View.GONE);
                            } else {
                                boolean isPublish = false;
                                for (TaskActionBean actionBean : mTaskInfo.getActions()) {
                                    if ("actPublish".equals(actionBean.getCode())) {
                                        isPublish = true;
                                        break;
                                    }
                                }
                                if (isPublish) {
                                    mPublishBtn.setVisibility(View.VISIBLE);
                                } else {
                                    mPublishBtn.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;

                // A TaskInfoBean result means success; anything else is shown as a toast message.
                case Constants.EDITTASK:
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj instanceof TaskInfoBean) {
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
                        TaskInfoBean editTask = (TaskInfoBean) msg.obj;
                        if (mTaskInfo != null) {
                            // The draft path ends here: the screen closes without updating views
                            // or publishing.
                            if (isFinishActivity) {
                                finish();
                                break;
                            }
                            // Publishing chained after a description save; doExcuteTaskAciotn
                            // leaves isPublishTask set, and only a later editTask or
                            // confirm-button save clears it.
                            if (isPublishTask) {
                                doExcuteTaskAciotn();
                            }
                            handleEditTaskView(editTask);
                        }
                    } else {
                        // Assumes a failed edit returns a non-null object whose text is worth
                        // showing.
                        Toast.makeText(TaskCreateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                     break;
                // Also reached by failures forwarded from onCallback, which carry no obj.
                case -1:
                    if (msg.obj != null) {
                        DialogUtil.showDialog(TaskCreateActivity.this, 0,
                                getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(TaskCreateActivity.this,
                            getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                // Dismisses unconditionally, so this reply can close a dialog that the edit-mode
                // join would still keep open.
                case Constants.GETTASKINFOPROCEED:
                    ProgressUtil.dismissProgressDialog();
                    if(msg.obj!=null){
                        TaskInfoProceedBean taskinfo= (TaskInfoProceedBean) msg.obj;
                        if(taskinfo==null){
                            tvNoProceed.setVisibility(View.VISIBLE);
                        }
                        // A reply with an empty or null list shows the "no progress" label and
                        // leaves the adapter's previous rows in place.
                        mTaskInfoProgressList = taskinfo.getProgressList();
                        if (mTaskInfoProgressList!=null && mTaskInfoProgressList.size() > 0) {
                            mTaskInfoProgressAdapter
                                    .setData(mTaskInfoProgressList);
                        }else{
                            tvNoProceed.setVisibility(View.VISIBLE);
                        }   
                    }
                    break;
                // A String result means the server deleted the task; the screen then closes.
                case Constants.DELETETASK: //任务删除成功
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.taskdetails_text17), Toast.LENGTH_SHORT).show();
                        finish();
                    }else {
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Third member of the edit-mode join; see the GETBASICTASKINFOS case.
                case Constants.GETTASKINFOCOPYUSERS:                    
                    isGetUser = true;
                    if (isGetBasicInfo && isGetAttch) {
                        ProgressUtil.dismissProgressDialog();
                    }
                    if (msg.obj != null) {
                        mTaskInfoUsers = (List<TaskInfoUserDetailBean>) msg.obj;
                        // getMemeberNames returns null for an empty list, which takes the grey
                        // branch below.
                        String memberNames = getMemeberNames();
                        // 存在抄送人
                        if (!TextUtils.isEmpty(memberNames)) {
                            mTaskInfoCopyUserTxt.setTextColor(getResources().
                                    getColor(R.color.maintab_textcolor_default));
                            mTaskInfoCopyUserTxt
                                    .setText(memberNames);
                            tvUserNum.setVisibility(View.VISIBLE);
                            // With three users, for example, the counter reads "等3人".
                            tvUserNum
                            .setText("等"+mTaskInfoUsers.size()+"人");
                        } else {
                            tvUserNum.setVisibility(View.GONE);
                            mTaskInfoCopyUserTxt.setTextColor(getResources().getColor(R.color.tab_text));
                        }
                        
                        // Re-applies show/hide and click rules, since mTaskInfo may have arrived
                        // before this reply.
                        refreshTaskInfoUser(mTaskInfo);
                    }
                    break;
                // Second member of the edit-mode join; replaces the attachment list with the
                // server's copy.
                case Constants.GETTASKINFOATTACHMENT:
                    isGetAttch = true;
                    if (isGetBasicInfo && isGetUser) {
                        ProgressUtil.dismissProgressDialog();
                    }
                    // Only a real ArrayList is taken; other results leave mTaskAttachments
                    // unchanged.
                    if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
                        mTaskAttachments = (List<AttachmentBean>) msg.obj;
                        if (mTaskAttachments != null
                                && mTaskAttachments.size() > 0) {
                            // Restores the row's tap handler that refreshTaskInfoAttachment may
                            // have removed while the list was still empty, so existing attachments
                            // can be viewed.
                            mLayoutAttach.setOnClickListener(TaskCreateActivity.this);
                            mTaskInfoAttachTxt.setTextColor(getResources()
                                    .getColor(R.color.maintab_textcolor_default));
                            mTaskInfoAttachTxt.setText(mTaskAttachments.size() + "个附件");
                            
                        }else {
                            mTaskInfoAttachTxt.setTextColor(getResources().getColor(R.color.tab_text));
                        }
                    }
                    break;
                // The created task becomes the subject of every later request; its basic info and
                // progress log are fetched next.
                case Constants.CREATETASK:
                    if (msg.obj instanceof TaskInfoBean) {
                        TaskInfoBean createdTask = (TaskInfoBean) msg.obj;
                        // Until this point taskId is null, so attachment, user or edit requests
                        // started earlier would carry no id.
                        taskId = createdTask.getId();
                        mTaskInfoProgressAdapter.setTaskId(Constants.getWorkspaceId(), taskId);
                        mTaskService.getBasicTaskInfos(Constants.getWorkspaceId(), taskId, TaskCreateActivity.this);
                        initTaskInfoProceed(taskId);
                    }else {
                        ProgressUtil.dismissProgressDialog();
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.task_text9), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Publishing ends the screen either way; the toast tells success (a String result)
                // from failure.
                case Constants.EXCUTETASKINFOACTION:
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.taskdetails_text17), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(TaskCreateActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    break;
                // Cloud attachments and uploaded files share one handler: each new AttachmentBean
                // is appended and the count label updated.
                case Constants.ADDTASKINFOATTACHMENT:
                case Constants.UPLOADTASKFILE:
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null && msg.obj instanceof AttachmentBean) {
                        AttachmentBean attachBean = (AttachmentBean) msg.obj;
                        if (attachBean != null) {
                            // Append, not replace: several doc attachments uploaded in a row each
                            // add one entry, for example 2 files give "2个附件".
                            mTaskAttachments.add(attachBean);
                            if (mTaskAttachments.size() > 0) {
                                mTaskInfoAttachTxt.setTextColor(getResources().getColor(
                                        R.color.maintab_textcolor_default));
                                mTaskInfoAttachTxt.setText(mTaskAttachments.size() + "个附件");
                            } else {
                                mTaskInfoAttachTxt.setTextColor(getResources().getColor(R.color.tab_text));
                                mTaskInfoAttachTxt.setText("暂无附件");
                            }
                            // The progress log is reloaded after each attachment.
                            initTaskInfoProceed(taskId);
                            // In doc mode the server list is then fetched, and its reply replaces
                            // the appended local list.
                            if (FLAG_CREATE_DOC_TASK == flag && attachObj != null) {
                                initTaskInfoAttachment(mCurrentStepId);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Applies an accepted edit to mTaskInfo and the form. It needs mCurrentEditType, which
     * editTask or editTaskDesc set before sending the request.
     */
    private void handleEditTaskView(TaskInfoBean editTask) {
        if (editTask != null && mTaskInfo != null) {
            // A type change can change who is involved and what the log holds, so users and the
            // progress log are reloaded when a name was picked.
            if (mCurrentEditType.equals("originFlowId")) {
                mTaskInfo.setType(editTask.getType());
                if (!TextUtils.isEmpty(typeName)) {
                    mTaskInfoTypeTxt.setText(typeName);
                    ProgressUtil.showProgressDialog(this, getString(R.string.dialog_wait));
                    initTaskInfoUsers();
                    initTaskInfoProceed(taskId);
                }
            } else if (mCurrentEditType.equals("description")) {
                mTaskInfo.setDescription(editTask.getDescription());
                mTaskInfoDesp.setText(editTask.getDescription());
                mTaskInfoDesp.setSelection(mTaskInfoDesp.getText().length());
            } else if (mCurrentEditType.equals("estimatedEndTime")) {
                mTaskInfo.setEstimatedEndTime(editTask.getEstimatedEndTime());
                // Expects the returned end time as a numeric string; values of 0 or less keep the
                // grey placeholder.
                long endTime = Long.parseLong(editTask.getEstimatedEndTime());
                if (endTime > 0) {
                    mTaskInfoEndtimeTxt.setTextColor(getResources().
                            getColor(R.color.maintab_textcolor_default));
                    mTaskInfoEndtimeTxt.setText(Util
                            .getDateString(endTime, "yyyy-MM-dd"));
                }else {
                    mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(R.color.tab_text));
                }
            }
        }
    }


    /**
     * Results are dispatched on resultCode first, then on requestCode; every RESULT_OK branch is a
     * separate if, so exactly the one matching its request code runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen changes nothing, even if it returned data.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (resultCode) {
            case RESULT_OK:
                if (REQUEST_TAKEPHOTO == requestCode) {
                    // Bimp.selectedPaths is a shared list capped at 9 entries. Once it is full, the new
                    // photo path is not added.
                    if(Bimp.selectedPaths.size()<9){
                      Bimp.selectedPaths.add(path);
                    }
                    pathlist = new ArrayList<String>();
                    String compressPath = "";
                    // Maps each selected photo to an image-cache file with the same base name and
                    // extension .jpeg; for example "/x/DCIM/123.jpg" becomes the cache directory
                    // followed by "123.jpeg".
                    for(int i=0;i<Bimp.selectedPaths.size();i++){
                        compressPath = Bimp.selectedPaths.get(i).substring(
                                Bimp.selectedPaths.get(i).lastIndexOf("/")+1,
                                Bimp.selectedPaths.get(i).lastIndexOf(".")
                                );
                        pathlist.add(FileCache.getCacheDir("image")
                                +compressPath+".jpeg");
                    }                     
                    // When the shared list was full, the raw camera path is appended unmapped so
                    // it still ends up last.
                    if (!Bimp.selectedPaths.contains(path)) {
                        pathlist.add(path);
                    }
                    // Only the last entry of pathlist is uploaded, so one photo is sent per return
                    // from the camera.
                    if (!pathlist.isEmpty()) {
                        addsendNewTaskUploadingImage(taskId);
                    }
                }
                
                // Without data there is no picked image URI, so nothing is attempted.
                if (REQUEST_CHOOSEPHOTO == requestCode && data != null) {
                    addTaskImage(data);
                }
                
                // The list screen returns the whole attachment list, which replaces the local one.
                if(REQUEST_ATTACH_LIST == requestCode){
                    mTaskAttachments = (ArrayList<AttachmentBean>) data.getSerializableExtra(
                            "mTaskAttachments");
                    if (mTaskAttachments != null
                            && mTaskAttachments.size() > 0) {
                        mTaskInfoAttachTxt.setTextColor(getResources().getColor(
                                R.color.maintab_textcolor_default));
                        mTaskInfoAttachTxt.setText(mTaskAttachments.size() + "个附件");
                        initTaskInfoProceed(taskId);                        
                    }else{
                        mTaskInfoAttachTxt.setTextColor(getResources().getColor(R.color.tab_text));
                        mTaskInfoAttachTxt.setText("暂无附件");
                    }
                }
                // One local file chosen from storage is uploaded as an attachment.
                if (REQUEST_CODE_SELECT_SDFILE == requestCode) {
                    String filePath = data.getStringExtra("filePath");
                    pathlist = new ArrayList<String>();
                    pathlist.add(filePath);
                    addsendNewTaskUploadingImage(taskId);
                }
                
                // A type is accepted only with a non-empty id; the name is stored for
                // handleEditTaskView and the change goes to the server.
                if (REQUEST_TYPE == requestCode) {
                    TaskTypeBean typeBean = (TaskTypeBean) data
                            .getSerializableExtra("type");
                    if (typeBean != null && typeBean.getData() != null
                            && !TextUtils.isEmpty(typeBean.getData().getId())) {
                        TaskInfoTypeBean typeData = typeBean.getData();
                        typeName = typeData.getName();
                        editTask("originFlowId", typeData.getId());
                    }
                }
                
                if (REQUEST_VISIABLE == requestCode) {
                    // 修改权限
                    boolean isPrivacy = data
                            .getBooleanExtra("isPrivacy", true);
                    // Only the local copy and label change here; isPrivacy true (also the default)
                    // means 1 and 私有, false means 2 and 公开.
                    mTaskInfo.setVisibility(isPrivacy ? 1 : 2);
                    mTaskInfoVisibilityTxt.setText((isPrivacy) ? "私有" : "公开");
                }
                
                if (REQUEST_ADD_USER == requestCode) {
                    // 更改抄送人刷新加载
                    @SuppressWarnings("unchecked")
                    List<TaskInfoUserDetailBean> users = (List<TaskInfoUserDetailBean>) data
                            .getSerializableExtra("users");
                    // Replaces the local list with the one the user screen returns; an empty or
                    // null list shows "未设置" again.
                    mTaskInfoUsers = users;
                    String memberNames = getMemeberNames();
                    if (!TextUtils.isEmpty(memberNames)) {
                        mTaskInfoCopyUserTxt.setTextColor(getResources().
                                getColor(R.color.maintab_textcolor_default));
                        mTaskInfoCopyUserTxt
                                .setText(memberNames);
                        tvUserNum.setVisibility(View.VISIBLE);
                        tvUserNum
                        .setText("等"+mTaskInfoUsers.size()+"人");
                    } else {
                        tvUserNum.setVisibility(View.GONE);
                        mTaskInfoCopyUserTxt.setTextColor(getResources().getColor(R.color.tab_text));
                        mTaskInfoCopyUserTxt.setText("未设置");
                    }
                    refreshTaskInfoUser(mTaskInfo);
                    initTaskInfoProceed(taskId);
                }
                //执者操作刷新信息列表
                if (REQUEST_STATE_USER_LIST == requestCode) {
                    // A changed assignee only affects the progress log, which is reloaded.
                    ProgressUtil.showProgressDialog(this,
                            getString(R.string.dialog_wait));
                    initTaskInfoProceed(taskId);
                }
                // Same handling as the attachment list result, with the progress log reloaded once
                // more at the end.
                if (REQUEST_STATE_CAMERA == requestCode) {
                    mTaskAttachments = (ArrayList<AttachmentBean>) data.getSerializableExtra(
                            "mTaskAttachments");
                    if (mTaskAttachments != null
                            && mTaskAttachments.size() > 0) {
                        mTaskInfoAttachTxt.setTextColor(getResources().getColor(
                                R.color.maintab_textcolor_default));
                        mTaskInfoAttachTxt.setText(mTaskAttachments.size() + "个附件");
                        initTaskInfoProceed(taskId);                        
                    }else{
                        mTaskInfoAttachTxt.setTextColor(getResources().getColor(R.color.tab_text));
                        mTaskInfoAttachTxt.setText("暂无附件");
                    }
                    initTaskInfoProceed(taskId);
                }
                break;

            // 从云端文件中选择附件返回
            case Constants.SELECTATTACHMENTRRESULTCODE:
                // Only a single non-null FileItem under "selectFileItem" is used; a missing or
                // null item returns without a request.
                if (REQUEST_CLOUDATTACH == requestCode) {
                    if (null != data && null != data.getExtras()) {
                        FileItem item = null;
                        Object obj = data.getExtras().get("selectFileItem");
                        if (null != obj) {
                            item = (FileItem) obj;
                        } else {
                            return;
                        }
                        if (null == item) {
                            return;
                        }
                        List<FileItem> items = new ArrayList<FileItem>();
                        items.add(item);
                        String id = item.getId();
                        ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
                        // The file is attached by its cloud id; the ADDTASKINFOATTACHMENT reply
                        // appends it to the list.
                        uploadSelectedFiles(id, item.getFileName());
                    }
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * With existing users, the copy-user list opens with the same list as both existing and full
     * list. Without any, member selection opens only if adding users is allowed; otherwise a toast
     * explains.
     */
    private void addCopyUser() {
        Intent intent = new Intent();
        if (mTaskInfoUsers != null && mTaskInfoUsers.size() > 0) {
            intent.setClass(this, TaskCopyUserListActivity.class).setFlags(
                    TaskCopyUserListActivity.FLAG_COPYUSER_TASK);
            intent.putExtra("existList", (Serializable) mTaskInfoUsers).putExtra("allList",
                    (Serializable) mTaskInfoUsers).putExtra(
                    "isCanAddUser", isAddUser);
            intent.putExtra("taskId", taskId).putExtra("mCurrentPhaseId", mCurrentPhaseId);
            startActivityForResult(
                    intent, REQUEST_ADD_USER);
        } else {
            // 服务器返回抄送人为空，则默认个人
            if (isAddUser) {
                intent.setClass(this, MemberSelectActivity.class).setFlags(
                        MemberSelectActivity.FLAG_COPYUSER_TASK).putExtra("isSelectDep", true);
                intent.putExtra("taskId", taskId).putExtra("mCurrentPhaseId", mCurrentPhaseId);
                startActivityForResult(
                        intent, REQUEST_ADD_USER);
            } else {
                ToastUtils.show(TaskCreateActivity.this,getResources().getString(R.string.text_tip_copyuser));
            }
        }
    }

    /**
     * Starts the picker at the end-time text when Util.isValidDate accepts it, and otherwise at
     * the current time as "yyyy-MM-dd HH:mm".
     */
    private void showDatePicker() {
        String cutime = mTaskInfoEndtimeTxt.getText().toString();
        StringBuffer time = new StringBuffer();
        String nowtime = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA).format(new Date());
        if (TextUtils.isEmpty(cutime)) {
            time = new StringBuffer(nowtime);
        }else {
            if (Util.isValidDate(cutime)) {
                time = new StringBuffer(cutime);
            }else {
                time = new StringBuffer(nowtime);
            }
        }
        customDatePicker.show(time.toString());
    }

    /**
     * Fills the form from mTaskInfo and starts the attachment and user fetches, only in edit mode.
     * It expects getUiControl() to be non-null.
     */
    private void getEditTaskInfo() {
        if (FLAG_EDIT_TASK == flag) {
            refreshBasicInfoView(mTaskInfo);
            initTaskInfoAttachment(mCurrentStepId);
            initTaskInfoUsers();
            // When the type may not be changed, the type row stops responding to taps.
            if (!mTaskInfo.getUiControl().isCanEditTaskType()) {
                mLayoutType.setOnClickListener(null);
            }
        }
    }
    
    /**
     * Joins user names with a full-width comma, for example A, B, C give "A，B，C". Returns null,
     * not an empty string, for a null or empty list.
     */
    private String getMemeberNames() {
        if (mTaskInfoUsers != null && mTaskInfoUsers.size() > 0) {
            int length = mTaskInfoUsers.size();
            TaskInfoUserDetailBean userInfo = null;
            StringBuffer userName = new StringBuffer();
            for (int i = 0; i < length; i++) {
                userInfo = mTaskInfoUsers.get(i);
                if (i == length - 1) {
                    userName.append(userInfo.getUserName());
                } else {
                    userName.append(userInfo.getUserName() + "，");
                }
            }
            return userName.toString();
        }
        return null;
    };
    
    /**
     * The picker allows dates from 2000-01-01 to 2500-12-31; the handler below decides which picks
     * are saved.
     */
    private void initDatePicker() {
        new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA).format(new Date());
        String beginTime = "2000-01-01 00:00";
        String endTime = "2500-12-31 00:00";

        customDatePicker = new CustomDatePicker(this,
                new CustomDatePicker.ResultHandler() {
                    @Override
                    public void handle(String time) {
                        if (Util.isValidDate(time)) {
                            long estime = Util.getTimeForDateStr(time);
                            long currentdate = Util
                                    .getTimeForDateStr(Util.getDateString(
                                            System.currentTimeMillis(),
                                            "yyyy-MM-dd"));
                            // The base is today's date string parsed back by
                            // Util.getTimeForDateStr; a pick not later than that base shows
                            // task_text15 and saves nothing.
                            if (estime <= currentdate) {
                                DialogUtil.showDialog(
                                        TaskCreateActivity.this,
                                        0,
                                        getString(R.string.task_text15),
                                        0,
                                        null);
                            } else {
                                // Accepted end times go to the server as a number via getJson, for
                                // example {"estimatedEndTime":123}.
                                editTask("estimatedEndTime", estime);
                                TrackingUtil.setTrackCollect("14", "1400106");
                            }
                        }
                    }
                },
                beginTime,
                endTime);
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);
    }
    
    /**
     * Builds a one-key JSON object by string concatenation. Strings are quoted, for example
     * ("description","abc") gives {"description":"abc"}, while other values are inserted bare, for
     * example 42 gives {"estimatedEndTime":42}.
     */
    private String getJson(String key, Object value) {
        // String填充
        if (value instanceof String) {
            return "{\"" + key + "\":" + "\"" + String.valueOf(value) + "\"}";
        }
        // 数值填充
        else {
            return "{\"" + key + "\":" + String.valueOf(value) + "}";
        }
    }
    
    /**
     * Needs mounted external storage; otherwise a toast is shown and the camera is not started.
     */
    private void photo() {
        // 启动摄像头
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(this, "请检查SD卡");
            return;
        }
        // The camera writes into a pre-created empty file. Its path is kept in path so
        // onActivityResult can add it to Bimp.selectedPaths.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(FileCache.getCacheDir("image"), String.valueOf(
                System.currentTimeMillis()) + ".jpeg");
        // Creates the image cache directory and the empty target file, since the camera only
        // receives the file's Uri.
        if (!(file.getParentFile().exists())) {//判断该文件夹是否存在
            file.getParentFile().mkdirs();//如果没有，则创建文件夹
            
        }
        if (!file.exists()) {
            try {
                file.createNewFile();//创建一个新的文件
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        path = file.getPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // The photo is handled in onActivityResult under REQUEST_TAKEPHOTO.
        PictureUtil.startCameraActivity(this,intent, REQUEST_TAKEPHOTO);
    }
    
    
    // 添加图片
    private void addNewTaskImage() {
        // Lets any app that can open images return one; the Uri comes back under
        // REQUEST_CHOOSEPHOTO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); // 只列出系统类型可以被打开的文件
        intent.setType("image/*"); // 只列出所有的图片
        startActivityForResult(intent, REQUEST_CHOOSEPHOTO); // 自己定义一个整形，用于判断是哪个Activity返回
    }
    
    /**
     * Turns a picked image Uri into a local file and uploads it. The file path is used when its
     * extension is jpg, jpeg, png, bmp or gif; any other Uri is decoded into a Bitmap and saved by
     * ImageUtils.saveAlumeBitmap.
     */
    private void addTaskImage(Intent data) {
        Bitmap bitmap = null; // 读取显示图片
        File photoFile = null; // 图片文件
        Uri uri = data.getData();
        // This local variable shadows the field path, so the camera output path is left untouched.
        String path = null;
        // For content Uris the real path comes from the MediaStore DATA column; an exception
        // before photoFile is set leaves it null, which sends the image to the Bitmap fallback.
        if (uri != null && (uri.toString()).startsWith("content:/")) {
            String[] proj = {Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int coloumIndex = cursor.getColumnIndexOrThrow(Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(coloumIndex);
                    photoFile = new File(path);
                    if (photoFile != null && !photoFile.exists()) {
                        photoFile = null;
                    }
                    // A path without a dot has no extension to check, so the Bitmap fallback is
                    // used.
                    if (path.indexOf(".") == -1) {// 处理图片内容是以content://形式返回路径的不带文件名的情况
                        photoFile = null;
                    } else {
                        String substring = path.substring(path
                                .lastIndexOf(".") + 1);// 获取扩展名
                        // The comparison is case-sensitive, so "IMG.JPG" fails it and goes through
                        // the Bitmap fallback.
                        if (!"jpg".equals(substring)
                                && !"jpeg".equals(substring)
                                && !"png".equals(substring)
                                && !"bmp".equals(substring)
                                && !"gif".equals(substring)
                                ) {
                            photoFile = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (uri != null && (uri.toString()).startsWith("file://")) {
            path = uri.getPath();
            if (uri.getPath() != null && path.indexOf(".") != -1) {
                String substring = path.substring(path.lastIndexOf(".") + 1);// 获取扩展名
                if (!"jpg".equals(substring) && !"jpeg".equals(substring)
                        && !"png".equals(substring) && !"bmp".equals(substring)
                        && !"gif".equals(substring)) {
                    photoFile = null;
                } else {
                    photoFile = new File(path);

                }
            } else {
                photoFile = null;
            }
        }

        // Reached for rejected or unresolved images, and for Uris with any other scheme.
        if (uri != null && photoFile == null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(
                        this.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            photoFile = ImageUtils.saveAlumeBitmap(bitmap);
        }
        // A single-entry pathlist makes addsendNewTaskUploadingImage upload exactly this file.
        if (photoFile != null) {
            pathlist = new ArrayList<String>();
            String filePath = photoFile.getAbsolutePath();
            photoFile = null;
            pathlist.add(filePath);
            addsendNewTaskUploadingImage(taskId);
        }
    }
    /**
     * Uploads the last entry of pathlist to the current step, with its name, position "0" and
     * size. The reply comes back as UPLOADTASKFILE and appends the attachment.
     */
    private void addsendNewTaskUploadingImage(String taskId) {
        if (!pathlist.isEmpty()) {
            Map<String, String> uploadFileParam = new HashMap<String, String>();

            // Earlier entries, such as other selected photos, are not sent.
            File file = new File(pathlist.get(pathlist.size() - 1));
            uploadFileParam.put("fileName", file.getName());

            Log.e("taskNew", "图片名称" + uploadFileParam.get("fileName"));
            Log.e("taskNew", "图片地址" + file.getPath());

            // File.length() is 0 for a missing file, so such a path is skipped without a request
            // or a progress dialog.
            long fileSize = 0;
            try {
                fileSize = file.length();
                uploadFileParam.put("position", "0");
                uploadFileParam.put("size", fileSize + "");

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("taskNew", "图片大小" + uploadFileParam.get("size"));
            if (fileSize > 0) {
                ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
                // Both this activity and mHandler are passed, and the upload's reply is handled in
                // the UPLOADTASKFILE case.
                mTaskService.uploadTaskFile(taskId,
                        mCurrentStepId, "", file.getName(), fileSize,
                        "", file, this, mHandler);
            }
        }
    }
    
    /**
     * Fills the edit-mode form from the server task and applies its UI permissions to the
     * description, publish button, user row and attachment row.
     */
    private void refreshBasicInfoView(TaskInfoBean info) {        
        mTaskinfoOldDesp = info.getDescription();
        mTaskInfoDesp.setText(info.getDescription());
        // When the description may not be edited, touch focus is turned off.
        mTaskInfoDesp.setFocusableInTouchMode(info.getUiControl().isCanEditDescription());
        // 判断是否能編輯
        if (info.getUiControl().isCanEditDescription()) {
            mTaskInfoDesp.requestFocus();
            mTaskInfoDesp.setSelection(mTaskInfoDesp.getSelectionEnd());
            mTaskInfoDesp.setOnClickListener(this);
        }
        
        // Order matters only in that refreshTaskInfoAttachment reads mTaskAttachments, which is
        // still the initial empty list here in edit mode.
        refreshTaskinInfoActions(info);
        refreshInfo(info);
        refreshTaskInfoUser(info);
        refreshTaskInfoAttachment(info);
    }
    
    /**
     * Cloud files passed in under "uploadFiles"; read by addDocAttach in doc mode only.
     */
    private FileItemTransportObject attachObj;
    
    // 新建文档任务时上传所选文件作为附件
    private void addDocAttach() {
        // Sends one attach request per file; nothing happens outside doc mode or with an empty
        // list.
        if (FLAG_CREATE_DOC_TASK == flag && attachObj != null 
                && !StringUtil.isListEmpty(attachObj.getList())) {
            List<FileItem> fileItems = attachObj.getList();
            for (FileItem fileItem : fileItems) {
                uploadSelectedFiles(fileItem.getId(), fileItem.getFileName());
            }
        }
    }
    
    /**
     * Shows the publish button when an action titled "发布" exists and wires it to onClick; it never
     * hides the button.
     */
    private void refreshTaskinInfoActions(TaskInfoBean info) {
        List<TaskActionBean> actions = info.getActions();
        boolean isPublish = false;
        for (int i = 0; actions != null && i < actions.size(); i++) {
            // Matches on the title, while the GETBASICTASKINFOS handler matches on the code
            // "actPublish".
            if (actions.get(i).getTitle().equals("发布")) {
                isPublish = true;
                break;
            }
        }
        if (isPublish) {
            mPublishBtn.setVisibility(View.VISIBLE);
            mPublishBtn.setOnClickListener(this);
        }
    }
    
    /** 
     * 显示任务类型、隐私和截止时间
     */
    private void refreshInfo(TaskInfoBean info) {
        // The type label keeps its current text when the task has no origin flow name.
        if (!TextUtils.isEmpty(info.getOriginFlowName())) {
            mTaskInfoTypeTxt.setText(info.getOriginFlowName());
        }
        // 隐私字段显示
        String taskAccess = (info.getVisibility() == 1) ? "私有"
                : "公开";
        mTaskInfoVisibilityTxt.setText(taskAccess);
        // An empty end time or the literal text "null" counts as unset; anything else must parse
        // as a long.
        if (TextUtils.isEmpty(info.getEstimatedEndTime())
                || "null".equalsIgnoreCase(info.getEstimatedEndTime())) {
            mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(R.color.tab_text));
        }else {
            mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
            mTaskInfoEndtimeTxt.setText(Util
                    .getDateString(Long.valueOf(info
                            .getEstimatedEndTime()), "yyyy-MM-dd"));
        }
    }
    
    /**
     * 任务附件栏的显示与点击控制
     * 
     * @param info
     */
    private void refreshTaskInfoAttachment(TaskInfoBean info){
        // Visibility comes from mTaskInfo and the add permission from info; both calls shown pass
        // mTaskInfo as info.
        if (mTaskInfo.getUiControl().isCanShowAttachment()) {
            mLayoutAttach.setVisibility(View.VISIBLE);
            if (!info.getUiControl().isCanAddAttachment()) {
                // A row that cannot add and has nothing to show becomes inert; the
                // GETTASKINFOATTACHMENT reply restores the handler once attachments arrive.
                if (mTaskAttachments.size() == 0) {
                    mLayoutAttach.setOnClickListener(null);
                }
            }
        } else {
            mLayoutAttach.setVisibility(View.GONE);
        }
    }
    
    /**
     * Null until basic info arrives, so early calls return quietly.
     */
    private void refreshTaskInfoUser(TaskInfoBean info) {
        if (info == null) {
            return;
        }
        if (info.getUiControl().isCanShowTaskUser()) {
            mLayoutCopyUser.setVisibility(View.VISIBLE);
            if (!info.getUiControl().isCanAddTaskUser()) {
                mLayoutCopyUser.setOnClickListener(null);
            }
        } else {
            mLayoutCopyUser.setVisibility(View.GONE);
        }
    }
    
    /**
     * Bottom-sheet choices for adding an attachment; each one dismisses the sheet before opening
     * its source, and each source's result is handled in onActivityResult.
     */
    View.OnClickListener accachOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_second:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    Intent intent=new Intent();
                    intent.setClass(TaskCreateActivity.this, SelectFileActivity.class);
                    intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
                    startActivityForResult(intent, REQUEST_CLOUDATTACH);
                    TrackingUtil.setTrackCollect("14", "1400504");
                    break;
                case R.id.tv_zero:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    addNewTaskImage();
                    TrackingUtil.setTrackCollect("14", "1400502");
                    break;
                case R.id.tv_first:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    // CameraActivity gets the task, step, workspace and current attachments, and
                    // returns the full list under REQUEST_STATE_CAMERA.
                    Intent cameraIntent = new Intent(TaskCreateActivity.this,
                            CameraActivity.class).setFlags(CameraActivity.FLAG_TASK);
                    cameraIntent.putExtra("taskId", taskId);
                    cameraIntent.putExtra("stepId", mCurrentStepId);
                    cameraIntent.putExtra("mTaskAttachments",
                            (Serializable) mTaskAttachments);
                    cameraIntent.putExtra("workspaceId",Constants.getWorkspaceId());
                    startActivityForResult(cameraIntent, REQUEST_STATE_CAMERA);
                    break;
                case R.id.tv_forth:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    photo();
                    TrackingUtil.setTrackCollect("14", "1400501");
                    break;
                case R.id.tv_sixth:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    // Without an SD card this choice only closes the sheet.
                    if (Util.sdCardIsExsit()) {
                        Intent i = new Intent(TaskCreateActivity.this,
                                UploadSDFileActivity.class).putExtra(
                                "isResultActivity", true);
                        startActivityForResult(i, REQUEST_CODE_SELECT_SDFILE);
                    }
                    break;
                case R.id.dialog_bottom_list_cancel:
                    if (mBottomDialog != null) {
                        mBottomDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The five labels and a null cancel label are handed to initImgDialog with
     * accachOnClickListener, and the resulting mBottomDialog is shown.
     */
    private void showAttachDialog() {
        String fromCamera = getResources().getString(
                R.string.oneself_take_photo);
        String fromAlbum = getResources().getString(
                R.string.oneself_from_gallery);
        String fromJiaoZl = getResources().getString(R.string.oneself_camera);
        String fromCloudFile = getResources().getString(
                R.string.oneself_from_cloud);
        String fromSdFile = getResources()
                .getString(R.string.oneself_from_file);
        String cancel = null;
        initImgDialog(accachOnClickListener, fromCamera, fromAlbum, fromJiaoZl,
                fromCloudFile, fromSdFile, cancel);
        mBottomDialog.show();
    }
    
    /**
     * Only afterTextChanged does work.
     */
    TextWatcher textWatchListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts trimmed characters and shows how many remain. For example, 30 characters give
            // "70/100", and anything above 100 shows "0/100". When the trimmed text is empty the
            // counter shows the full allowance.
            int editNum = mTaskInfoDesp.getText().toString().trim().length();
            if (editNum <= WORD_LENGTH) {
                tvWordLength.setText(WORD_LENGTH - editNum + "/" + WORD_LENGTH);
            }
            if (editNum > WORD_LENGTH) {
                tvWordLength.setText("0/" + WORD_LENGTH);
            }
        }
    };
    
    /**
     * Renders the progress log; it needs the workspace and task id, which initData or the
     * CREATETASK reply supply.
     */
    private TaskProceedAdapter mTaskInfoProgressAdapter;
    
    /**
     * Builds the form as a list header and sets the create-mode defaults that createTask reads:
     * type tag "normalTask", end-time tag 0 and no visibility tag.
     */
    private void initView() {
        headView = View.inflate(this, R.layout.layout_task_create_header, null);
        
        tvWordLength = (TextView) headView.findViewById(R.id.tv_length);
        tvUserNum = (TextView) headView.findViewById(R.id.tv_copyuser_num);
        
        mTaskInfoDesp = (EditText) headView.findViewById(R.id.taskinfo_new_description);
        // The initial count uses the untrimmed length, while the watcher later counts trimmed
        // text.
        tvWordLength.setText(WORD_LENGTH - mTaskInfoDesp.getText().toString().length() + "/" + WORD_LENGTH);
        // Placeholder baseline until basic info arrives with the real description.
        mTaskinfoOldDesp = "新任务";
        mTaskInfoDesp.setSelection(mTaskInfoDesp.getText().length() - 1);
        mTaskInfoDesp.setOnTouchListener(onTouchListener);
        mTaskInfoDesp.addTextChangedListener(textWatchListener);


        mLayoutType = (LinearLayout) headView.findViewById(R.id.layout_task_type);
        mLayoutType.setOnClickListener(this);
        mTaskInfoTypeTxt = (TextView) headView.findViewById(R.id.task_info_new_type);
        mTaskInfoTypeTxt.setText("普通任务");
        mTaskInfoTypeTxt.setTag("normalTask");

        mLayoutEndtime = (LinearLayout) headView.findViewById(R.id.layout_task_endtime);
        mLayoutEndtime.setOnClickListener(this);
        mTaskInfoEndtimeTxt = (TextView) headView.findViewById(R.id.task_info_new_endtime);
        mTaskInfoEndtimeTxt.setText("未设置");
        // Stored as an Integer, which createTask reads back through toString().
        mTaskInfoEndtimeTxt.setTag(0);

        mLayoutVisibility = (LinearLayout) headView.findViewById(R.id.layout_task_visibility);
        mLayoutVisibility.setOnClickListener(this);
        mTaskInfoVisibilityTxt = (TextView) headView.findViewById(R.id.task_info_new_visibility);
        mTaskInfoVisibilityTxt.setText("私有");


        mLayoutCopyUser = (LinearLayout) headView.findViewById(R.id.layout_task_copyuser);
        mLayoutCopyUser.setOnClickListener(this);
        mTaskInfoCopyUserTxt = (TextView) headView.findViewById(R.id.task_info_copyuser);
        mTaskInfoCopyUserTxt.setText("未设置");

        mLayoutAttach = (LinearLayout) headView.findViewById(R.id.layout_task_attach);
        // Tapping the attachment row follows the empty-or-list rule in onClick.
        mLayoutAttach.setOnClickListener(this);
        mTaskInfoAttachTxt = (TextView) headView.findViewById(R.id.task_info_attach);
		
        layoutDesSure = (LinearLayout) headView.findViewById(R.id.layout_sure);
        tvDesSure = (TextView) headView.findViewById(R.id.taskinfo_ok);
        tvDesCancel = (TextView) headView.findViewById(R.id.taskinfo_cancel);
        tvDesSure.setOnClickListener(this);
        tvDesCancel.setOnClickListener(this);
        
        tvNoProceed = (TextView) headView.findViewById(R.id.tv_noproceed);

        mTaskinfoProgressListView = (ListView) findViewById(R.id.taskinfo_show_progress);
        // The header must be added before setAdapter for the form to appear above the progress
        // rows.
        mTaskinfoProgressListView.addHeaderView(headView);
        mTaskInfoProgressAdapter = new TaskProceedAdapter(this);
        mTaskinfoProgressListView.setAdapter(mTaskInfoProgressAdapter);
    }
    /**
     * Join flags for edit mode: each is set by its reply, and whichever of the three arrives last
     * closes the progress dialog.
     */
    private boolean isGetAttch;
    private boolean isGetUser;
    private boolean isGetBasicInfo;
    
    // 进入执者更新操作更新列表信息
    private int clickPos = -1;
    /**
     * Opens the assignee screen for the progress row at clickPos, counted in the adapter's own
     * positions; a null item does nothing.
     */
    public void goProceedUserList(int clickPos) {
        this.clickPos = clickPos;
        TaskInfoProgressBean progress = (TaskInfoProgressBean) mTaskInfoProgressAdapter
                .getItem(this.clickPos);
        if (null == progress) {
            return;
        }

        Intent intent = new Intent(TaskCreateActivity.this,
                TaskUserListActivity.class).putExtra("taskId", taskId).putExtra(
                "mCurrentPhaseId", mCurrentPhaseId);
        intent.putExtra("clickPos", clickPos);
        // The full progress list is passed only when non-empty; the screen's result reloads the
        // log through REQUEST_STATE_USER_LIST.
        if (!StringUtil.isListEmpty(mTaskInfoProgressList)) {
            intent.putExtra("proceeds", (Serializable) mTaskInfoProgressList);
        }
        startActivityForResult(intent, REQUEST_STATE_USER_LIST);
    }
}
