/*
 * Shows and edits the attachment list of either a task or a markup comment, chosen by the typeFlag
 * extra, and hands the updated list back as the activity result on leaving. onCreate reads the
 * intent, builds the list and its swipe-delete menu, then the title bar; the intent flag
 * FLAG_CANNOT_ADD_ATTACH hides the add button and the delete menu. Task requests go through
 * TaskService and come back via onCallback into mHandler, while markup requests go through
 * MarkupService to MarkupHandler, whose flag must be set before each call. Picker and camera
 * results arrive in onActivityResult and become upload or attach requests, whose replies update
 * the adapter, the title count and isUpdate.
 */
package com.gardevik.cp.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.MarkupCommentBean;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.MarkupService;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.swipemenu.pulltorefresh.interfaces.IXListViewListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.SwipeMenuCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用附件列表
 */
public class AttachListActivity extends XieZhuBaseActivity implements ThreadCallback {

    // 附件的类型 20 表示任务附件 21 表示批注附件
    public static final int TYPE_TASK = 20;
    public static final int TYPE_MARKUP_COMMENT = 21;
    /**
     * Read from the typeFlag extra with TYPE_TASK as default; each mode-specific branch compares
     * against the two TYPE_ values, so any other value leaves initView without an adapter.
     */
    private int typeFlag;
    /**
     * 无法添加附件
     */
    public static final int FLAG_CANNOT_ADD_ATTACH = 10;

    // 请求码
    private static final int REQUEST_TAKEPHOTO = 14;
    /**
     * Request codes for startActivityForResult; onActivityResult also handles the literal codes 20
     * and 21 for markup photos, which stay clear of 14–19 here.
     */
    private static final int REQUEST_CLOUDATTACH = 15;
    /**
     * Task-mode gallery pick, answered with a content or file Uri that addTaskImage resolves to a
     * file.
     */
    private static final int REQUEST_CHOOSEPHOTO = 16;
    /**
     * Markup counterpart of REQUEST_CLOUDATTACH; both expect Constants.SELECTATTACHMENTRRESULTCODE
     * with a selectFileItem extra.
     */
    private static final int REQUEST_CODE_SELECT_FILE = 17;
    /**
     * CameraActivity answers under this code with the whole updated task attachment list, and this
     * activity then finishes with it.
     */
    private static final int REQUEST_STATE_CAMERA = 18;
    /**
     * UploadSDFileActivity answers with a filePath extra, which is uploaded like a photo.
     */
    private static final int REQUEST_CODE_SELECT_SDFILE = 19;

    /**
     * Holds an AttachItemAdapter in task mode or a MarkupAttachItemAdapter in markup mode; the
     * click, delete and reply code casts its items to the bean type of the current mode.
     */
    private XieZhuBaseAdapter adapter;
    private PullToRefreshSwipeMenuListView listview;
    private TextView tvTitle, tvNoData;
    private Button btnTitleRight;
    /**
     * Set only in task mode; it names the task for the fetch, delete, add and upload calls of
     * TaskService.
     */
    private String taskId;
    private Dialog commonDialog;
    private TaskService mTaskService;
    /**
     * Raw intent flags from getFlags(); only compared with FLAG_CANNOT_ADD_ATTACH, which makes the
     * screen read-only.
     */
    private int flag;//10 表示无法添加附件
    private String mCurrentStepId;
    /**
     * Replaced by the intent extra (null when absent until initView swaps in an empty list), by
     * each refresh reply and by the CameraActivity result.
     */
    private List<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();
    /**
     * Values for MarkupHandler.flag that name the kind of the pending markup request;
     * FLAG_ATTACH_DEL shares the value 10 with FLAG_CANNOT_ADD_ATTACH but is never compared with
     * the intent flags.
     */
    private static final int FLAG_UPLOAD_ATTACH = 17;
    private static final int FLAG_ADD_ATTACH = 16;
    private static final int FLAG_ATTACH_DEL = 10;
    /**
     * When true the task adapter hides the status label of every file row.
     */
    private boolean isNotPublish = false;//是否发布过

    /**
     * File path of the last photo asked for; set by photo() in task mode and by
     * PictureUtil.takePhoto in markup mode, and read when the camera returns.
     */
    private String path;
    /**
     * Candidate upload paths; both upload methods send only the last entry of this list.
     */
    private List<String> pathlist = new ArrayList<String>();
    /**
     * When true, the back button returns RESULT_OK with the current list; it starts true if the
     * intent brought a non-empty list and turns true after any refresh, add or delete reply.
     */
    private boolean isUpdate = false;

    /**
     * Adapter position captured when the swipe menu is used; the delete-success handlers remove
     * this row. It is not reset after use.
     */
    private int deletePos = -1;//删除的位置
    /**
     * Enables pull-to-refresh in task mode and is forwarded unchanged to CameraActivity.
     */
    private boolean isRefresh = true;
    /**
     * Workspace from the workapaceId extra, or the app default when empty; used for refreshing the
     * task list and as second choice of upload space.
     */
    private String workapaceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置窗口特征
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // setContentView comes after requestWindowFeature because a window feature must be
        // requested before content is added.
        setContentView(R.layout.activity_task_attach_list);
        // getIntentData must run before initView and setTitle, since both branch on typeFlag and
        // read the lists taken from the intent.
        getIntentData();
        initView();
        setTitle(this);
        // The service is first needed on a refresh, add, delete or upload, all of which follow
        // user actions after onCreate.
        mTaskService = new TaskService(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        flag = intent.getFlags();
        typeFlag = intent.getIntExtra("typeFlag", TYPE_TASK);
        isRefresh = intent.getBooleanExtra("isRefresh", true);
        // Yields null when the extra is missing; isListEmpty below and initView both cope with
        // that.
        mTaskAttachments = (ArrayList<AttachmentBean>) intent.getSerializableExtra("mTaskAttachments");
        // A non-empty starting list marks the screen as updated, so back returns the list even
        // when nothing changed.
        if (!StringUtil.isListEmpty(mTaskAttachments)) {
            isUpdate = true;
        }
        workapaceId = intent.getStringExtra("workapaceId");
        // An empty or missing extra falls back to the app-wide current workspace.
        if (TextUtils.isEmpty(workapaceId)) {
            workapaceId = Constants.getWorkspaceId();
        }
        if(TYPE_TASK == typeFlag) {
            taskId = intent.getStringExtra("taskId");
            mCurrentStepId = intent.getStringExtra("mCurrentStepId");
            isNotPublish = intent.getBooleanExtra("isNotPublish", false);
        }
        // The markup service, handler and ids are created only here, so in task mode they stay
        // null and the markup methods must not run there.
        if(TYPE_MARKUP_COMMENT == typeFlag) {
            markupService = new MarkupService(this);
            comId = intent.getStringExtra("comId");
            workspaceId = intent.getStringExtra("workspaceId");
            // Replaces the default empty list and is null when the extra is missing; initView then
            // restores an empty list.
            attachs = (List<MarkupCommentBean.AttachmentsBean>) intent.getSerializableExtra("attachs");
            markupHandler = new MarkupHandler();

        }
    }

    /**
     * Builds map descriptors (layout, view id, text, background, listener) for TitleUtil; the
     * centre text shows the count of the active list, for example three attachments give 附件(3) and
     * an empty or null list gives 附件.
     */
    public void setTitle(Activity activity) {
        Map<String, Object> appHead = new HashMap<String, Object>();
        appHead.put("layoutId", R.layout.common_titlebar);
        appHead.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> textViews = new ArrayList<Map<String, Object>>();
        // 标题左按钮
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", onClickListener);
        textViews.add(leftMap);
        // 标题
        Map<String, Object> centerMap = new HashMap<String, Object>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        if(TYPE_TASK == typeFlag) {
            if(StringUtil.isListEmpty(mTaskAttachments)) {
                centerMap.put("view_text", "附件");
            } else {
                centerMap.put("view_text", "附件" + "(" + mTaskAttachments.size() + ")");
            }
        }
        if(TYPE_MARKUP_COMMENT == typeFlag) {
            if(StringUtil.isListEmpty(attachs)) {
                centerMap.put("view_text", "附件");
            } else {
                centerMap.put("view_text", "附件" + "(" + attachs.size() + ")");
            }
        }
        textViews.add(centerMap);
        // 标题右按钮
        if (FLAG_CANNOT_ADD_ATTACH != flag) {
            Map<String, Object> rightMap = new HashMap<String, Object>();
            rightMap.put("view_id", R.id.common_titlebarright_btn);
            rightMap.put("view_text", this.getString(R.string.task_new_create_joiner));
            rightMap.put("view_bg", R.color.transparent);
            rightMap.put("view_listener", onClickListener);
            textViews.add(rightMap);
        }
        TitleUtil.getTitleUtil().setTitle(activity, appHead, textViews, true);
        tvTitle = (TextView) this.findViewById(R.id.common_titlebarcenter_txtv);
        btnTitleRight = (Button) this.findViewById(R.id.common_titlebarright_btn);
        // Hidden as well as left out of the map, so no add entry shows in read-only mode.
        if (FLAG_CANNOT_ADD_ATTACH == flag) {
            btnTitleRight.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves the title bar, the delete confirmation and each entry of the task-mode
     * bottom sheet; each sheet entry closes the sheet before acting.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                case R.id.common_titlebarleft_layout:
                    // The original intent is reused as result carrier with only the list of the
                    // active mode; without isUpdate the result stays unset and the caller sees the
                    // default result.
                    if (isUpdate) {
                        Intent intentBack = getIntent();
                        if( TYPE_TASK == typeFlag) {
                            intentBack.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
                        }
                        if(TYPE_MARKUP_COMMENT == typeFlag) {
                            intentBack.putExtra("attachs", (Serializable) attachs);
                        }
                        setResult(Activity.RESULT_OK, intentBack);
                    }
                    finish();
                    break;
                case R.id.common_titlebarright_btn:
                    showAttachDialog();
                    break;
                // This listener is also passed to the delete confirmation dialog; this button only
                // closes it and leaves the attachment in place.
                case R.id.commondialog_left_btn:
                    if (null != commonDialog) {
                        commonDialog.dismiss();
                    }
                    break;
                case R.id.dialog_bottom_list_cancel://取消
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    break;
                // Picks a file from the current workspace; the answer comes back under
                // REQUEST_CLOUDATTACH and is attached by reference, not uploaded.
                case R.id.tv_second:// 文件夹
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.setClass(AttachListActivity.this, SelectFileActivity.class);
                    intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
                    startActivityForResult(intent, REQUEST_CLOUDATTACH);
                    break;
                // Takes a photo with the system camera through photo(); the answer comes back
                // under REQUEST_TAKEPHOTO.
                case R.id.tv_forth:// 拍照上传
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    photo();
                    break;
                // Opens the system content picker for images; the answer comes back under
                // REQUEST_CHOOSEPHOTO.
                case R.id.tv_zero:// 选择已有的
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    addNewTaskImage();
                    break;
                case R.id.tv_first:
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    // CameraActivity gets the task, step, workspace and current list so it can add
                    // attachments itself and return the updated list under REQUEST_STATE_CAMERA.
                    Intent intentCamera = new Intent(AttachListActivity.this, CameraActivity.class).setFlags(CameraActivity.FLAG_TASK);
                    intentCamera.putExtra("isFromAttachList",true);
                    intentCamera.putExtra("taskId", taskId);//任务ID
                    intentCamera.putExtra("stepId", mCurrentStepId);//任务stepId
                    intentCamera.putExtra("workspaceId", Constants.getWorkspaceId());
                    intentCamera.putExtra("mTaskAttachments",(Serializable) mTaskAttachments);
                    intentCamera.putExtra("isRefresh", isRefresh);
                    startActivityForResult(intentCamera, REQUEST_STATE_CAMERA);// 拍照
                    break;
                case R.id.tv_sixth:// 从本机下载
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    // Without an SD card the sheet just closes and nothing else happens.
                    if (Util.sdCardIsExsit()) {
                        startActivityForResult(new Intent(AttachListActivity.this, UploadSDFileActivity.class).putExtra("isResultActivity", true), REQUEST_CODE_SELECT_SDFILE);
                    }
                    break;
            }
        }
    };

    /**
     * Created only in markup mode; it performs the delete, add and upload calls for comment
     * attachments.
     */
    private MarkupService markupService;
    /**
     * comId and workspaceId come from the markup extras; workspaceId differs from workapaceId and
     * is also the first choice of upload space in addsendNewTaskUploadingImage.
     */
    private String comId, workspaceId;
    /**
     * Markup attachment list; its size drives setAccachNum and it is what back returns in markup
     * mode.
     */
    private List<MarkupCommentBean.AttachmentsBean> attachs = new ArrayList<MarkupCommentBean.AttachmentsBean>();

    @SuppressLint("HandlerLeak")
    IXListViewListener listViewListener = new IXListViewListener() {

        @Override
        public void onRefresh() {
            initTaskInfoAttachment(false);
        }

        @Override
        public void onLoadMore() {

        }
    };
    /**
     * Index 0 is the only item, the delete entry built in initSwipeView; the swipe position is
     * used without the minus-one shift that item clicks apply.
     */
    OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            if (index == 0) {
                deletePos = position;
                // Task deletes ask for confirmation first, with the attachment id captured now in
                // DeleteOnClickListener.
                if(TYPE_TASK == typeFlag) {
                    AttachmentBean bean = (AttachmentBean) adapter.getItem(position);
                    commonDialog = DialogUtil.showCommonDialog(AttachListActivity.this, getString(R.string.reminder),
                            "删除附件后将不能恢复，您确定要删除吗？", null, getString(R.string.cancel), getString(R.string.tasktab_tabbar_title6), onClickListener, new DeleteOnClickListener(bean.getId()));
                }
                if(TYPE_MARKUP_COMMENT == typeFlag) {
                    // Markup deletes start at once without a confirmation dialog.
                    delComAttach();
                }
            }
        }
    };
    /**
     * Task-mode row clicks; the position is shifted down by one before lookup, so list position 1
     * maps to adapter item 0.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AttachmentBean bean = (AttachmentBean) adapter.getItem(position - 1);
            if (bean == null) {
                return;
            }
            if(TYPE_TASK == typeFlag) {
                // Status -1 (generation failed) and 0 (still generating) block preview with a
                // toast; other statuses fall through to taskAttachItemClick.
                if (!TextUtils.isEmpty(bean.getStatus()) && "-1".equals(bean.getStatus())) {//生成失败
                    ToastUtils.show(AttachListActivity.this, "文件生成失败，不能预览");
                    return;
                }

                if (!TextUtils.isEmpty(bean.getStatus()) && "0".equals(bean.getStatus())) {//生成中
                    ToastUtils.show(AttachListActivity.this, "文件正在生成中，请稍后预览");
                    return;
                }
                taskAttachItemClick(bean);
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The list is replaced only when obj is an ArrayList; otherwise the old rows stay,
                // but the refresh still stops and isUpdate is still set.
                case Constants.GETTASKINFOATTACHMENT://附件
                    ProgressUtil.dismissProgressDialog();
                    swipeMenuStopRefresh(listview, this);
                    isUpdate = true;
                    if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
                        mTaskAttachments = (List<AttachmentBean>) msg.obj;
                        adapter.setData(mTaskAttachments);
                        tvTitle.setText("附件" + "(" + mTaskAttachments.size() + ")");
                    }
                    break;
                case Constants.DELETETASKINFOATTACHMENT://删除成功
                    ProgressUtil.dismissProgressDialog();
                    // A String reply means the delete succeeded; any other obj shows the failure
                    // toast and keeps the row.
                    if (msg.obj != null && msg.obj instanceof String) {
                        isUpdate = true;
                        if (deletePos >= 0) {
                            adapter.removeData(deletePos);
                            // The title count is read from mTaskAttachments after the adapter
                            // change.
                            tvTitle.setText("附件" + "(" + mTaskAttachments.size() + ")");
                        }
                        Toast.makeText(AttachListActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AttachListActivity.this, getString(R.string.tasktodo_text2), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Both the add-from-folder and the file-upload replies carry the new
                // AttachmentBean, which is appended as the last row.
                case Constants.ADDTASKINFOATTACHMENT:
                case Constants.UPLOADTASKFILE://添加附件
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null && msg.obj instanceof AttachmentBean) {
                        AttachmentBean bean = (AttachmentBean) msg.obj;
                        if (bean == null) {
                            break;
                        }
                        isUpdate = true;
                        adapter.addData(bean);
                        tvTitle.setText("附件" + "(" + mTaskAttachments.size() + ")");
                    }
                    break;

                // Failures relayed from onCallback carry no obj, so for them only the toast shows,
                // not the error dialog.
                case -1://失败
                    if (msg.obj != null) {
                        DialogUtil.showDialog(AttachListActivity.this, 0,
                                getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(AttachListActivity.this,
                            getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCallback(Object result, boolean isSuccess, int requestId) {
        if (mHandler != null) {
            Message msg = new Message();
            if (isSuccess) {
                switch (requestId) {
                    case Constants.GETTASKINFOATTACHMENT:
                    case Constants.ADDTASKINFOATTACHMENT:
                    case Constants.DELETETASKINFOATTACHMENT:
                    case Constants.UPLOADTASKFILE:
                        msg.what = requestId;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
            } else {
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result ends handling for every request code, so the branches below only see
        // other result codes.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Builds a path list from Bimp.selectedPaths mapped into the image cache and uploads
            // its last entry; for example a selected path ending in /123.jpeg maps to the cache
            // directory followed by 123.jpeg.
            case REQUEST_TAKEPHOTO:// 拍照
                if (RESULT_OK == resultCode) {
                    // Bimp.selectedPaths is a shared static list capped at nine paths. Once it is full, the
                    // new photo path is not added to it; it is then appended to pathlist directly.
                    if (Bimp.selectedPaths.size() < 9) {
                        Bimp.selectedPaths.add(path);
                    }

                    // Recreated here, so earlier selections from other branches are dropped before
                    // the new paths are added.
                    pathlist = new ArrayList<String>();
                    for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
                        String s = Bimp.selectedPaths.get(i).substring(
                                Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
                                Bimp.selectedPaths.get(i).lastIndexOf("."));
                        pathlist.add(FileCache.getCacheDir("image") + s + ".jpeg");
                    }
                    // When the shared list was full the new photo is missing from it and is
                    // appended last here, making it the entry that gets uploaded.
                    if (!Bimp.selectedPaths.contains(path)) {
                        pathlist.add(path);
                    }
                    if (!pathlist.isEmpty()) {
                        addsendNewTaskUploadingImage(taskId);
                    }
                }
                break;

            case REQUEST_CLOUDATTACH:// 从文件夹选
                // Only the custom result code from the file picker is accepted; the picked file's
                // id and name become a reference attachment through uploadSelectedFiles.
                if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
                    FileItem item = (FileItem) data.getSerializableExtra("selectFileItem");
                    if (item != null) {
                        String fileId = item.getId();
                        // The progress dialog is shown here because uploadSelectedFiles shows
                        // none; the add reply in mHandler dismisses it.
                        ProgressUtil.showProgressDialog(AttachListActivity.this, AttachListActivity.this.getString(R.string.dialog_doing));
                        uploadSelectedFiles(fileId, item.getFileName());
                    }
                }
                break;

            case REQUEST_CHOOSEPHOTO://从图库添加
                if (data != null && RESULT_OK == resultCode) {
                    addTaskImage(data);
                }
                break;

            case REQUEST_CODE_SELECT_FILE:
                // setCloudFile checks data and its selectFileItem extra itself, so no null check
                // is needed here.
                if (resultCode == Constants.SELECTATTACHMENTRRESULTCODE) {
                    setCloudFile(data);
                }
                break;

            case REQUEST_STATE_CAMERA:
                if (RESULT_OK == resultCode) {
                    if (RESULT_OK == resultCode) {
                        // The returned list replaces the local one and is passed straight back to
                        // the caller before finishing, so this screen is not shown again.
                        mTaskAttachments = (ArrayList<AttachmentBean>) data
                                .getSerializableExtra("mTaskAttachments");
                        Intent resultData = getIntent();
                        resultData.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
                        setResult(Activity.RESULT_OK, resultData);
                        isUpdate = true;
                        finish();
                    }
                }
                break;

            case REQUEST_CODE_SELECT_SDFILE://从SD卡
                // Assumes data carries a filePath; the path becomes the only entry of pathlist and
                // is uploaded as a task file.
                String filePath = data.getStringExtra("filePath");

                pathlist = new ArrayList<String>();
                pathlist.add(filePath);

                if (!pathlist.isEmpty()) {
                    addsendNewTaskUploadingImage(taskId);
                }
                break;

            // Markup photo result: an empty path means no photo was requested, so handling stops.
            case 20:// 批注附件：拍照
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                activityResultPhoto();
                break;
            case 21:// 批注附件：从相册选择
                // Markup gallery result; without data nothing is uploaded.
                if (data != null)
                    activityResultChoosePic(data);
                break;
            default:
                break;
        }
    }

    private MarkupHandler markupHandler;

    private void photo() {
        // Stops with a toast when external storage is not mounted, since the camera is told to
        // write into the cache file.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i("xx", "SD card is not avaiable/writeable right now.");
            DialogUtil.showToast(AttachListActivity.this, "请检查SD卡");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The target file is named after the current time in milliseconds, for example 12345.jpeg,
        // and created empty so the camera can write to it.
        File file = new File(FileCache.getCacheDir("image"), String.valueOf(System.currentTimeMillis()) + ".jpeg");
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
        // Kept in the field so onActivityResult can find the photo, because the camera answer
        // carries no path here.
        path = file.getPath();

        Uri imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The file Uri goes in as EXTRA_OUTPUT, so the camera writes the full image to this file.
        PictureUtil.startCameraActivity(this, intent, REQUEST_TAKEPHOTO);
    }

    /**
     * 添加 上传 图片
     */
    private void addsendNewTaskUploadingImage(String id) {
        // Uploads only the last path in pathlist; params feeds the log lines only, as the service
        // gets name and size directly.
        if (!pathlist.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            File file = new File(pathlist.get(pathlist.size() - 1));

            params.put("fileName", file.getName());
            Log.e("taskNew", "图片名称" + params.get("fileName"));
            Log.e("taskNew", "图片地址" + file.getPath());

            long filesize = 0;

            try {
                // File.length returns 0 for a missing file, so such a path skips the upload
                // without any message.
                filesize = file.length();
                params.put("position", "0");
                params.put("size", filesize + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("taskNew", "图片大小" + params.get("size"));
            if (filesize > 0) {
                // Space id order: the markup workspaceId, then workapaceId, then the app default.
                String spaceId = "";
                if(!TextUtils.isEmpty(workspaceId)) {
                    spaceId = workspaceId;
                } else if(!TextUtils.isEmpty(workapaceId)) {
                    spaceId = workapaceId;
                } else {
                    spaceId = Constants.getWorkspaceId();
                }
                ProgressUtil.showProgressDialog(this, this.getString(R.string.taskdetails_text15));
                // The reply reaches onCallback as UPLOADTASKFILE and mHandler then appends the
                // returned bean.
                mTaskService.uploadTaskFile(spaceId, id, mCurrentStepId, "", file.getName(), filesize, "", file, this , mHandler);
            }
        }
    }

    /**
     * 从图库选择图片
     */
    private void addNewTaskImage() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to openable image content.
        Intent intentFromCloud = new Intent(Intent.ACTION_GET_CONTENT);
        intentFromCloud.addCategory(Intent.CATEGORY_OPENABLE);
        intentFromCloud.setType("image/*");
        startActivityForResult(intentFromCloud, REQUEST_CHOOSEPHOTO);
    }

    /**
     * 相册完毕
     *
     * @param intent
     */
    private void addTaskImage(Intent intent) {
        // A null Uri gives an empty scheme, skips both branches and the bitmap fallback, so
        // nothing is uploaded.
        Uri uri = intent.getData();
        Bitmap bitmap = null;
        File file = null;
        String scheme = uri != null ? uri.toString() : "";
        String[] proj = {MediaStore.Images.Media.DATA};

        // 以下逻辑是判断照片是否原先已经已经插入数据库中了
        if (scheme.startsWith("content:/")) {
            // Looks up the DATA column to get a file path for a content Uri; any exception while
            // reading it is printed and leaves file unchanged.
            Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
            if (actualimagecursor != null) {
                try {
                    int actual_image_column_index = actualimagecursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    actualimagecursor.moveToFirst();
                    String img_path = actualimagecursor
                            .getString(actual_image_column_index);
                    file = new File(img_path);
                    // The extension check is case-sensitive; for example IMG_1.JPG fails it, file
                    // becomes null and the bitmap fallback below writes a new file.
                    if (file.exists()
                            && (img_path != null)
                            && (img_path.indexOf(".") != -1)
                            && (("jpg".equals(img_path.substring(img_path
                            .lastIndexOf(".") + 1)))
                            || ("jpeg".equals(img_path.substring(img_path
                            .lastIndexOf(".") + 1)))
                            || ("png".equals(img_path.substring(img_path
                            .lastIndexOf(".") + 1)))
                            || ("bmp".equals(img_path.substring(img_path
                            .lastIndexOf(".") + 1)))
                            || ("gif".equals(img_path.substring(img_path
                            .lastIndexOf(".") + 1))))) {
                        file = new File(img_path);
                    } else {
                        file = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (scheme.startsWith("file://") && uri.getPath() != null) {
            String path = uri.getPath();
            if ((path != null) && (path.indexOf(".") != -1)
                    && (("jpg".equals(path.substring(path.lastIndexOf(".") + 1)))
                    || ("jpeg".equals(path.substring(path.lastIndexOf(".") + 1)))
                    || ("png".equals(path.substring(path.lastIndexOf(".") + 1)))
                    || ("bmp".equals(path.substring(path.lastIndexOf(".") + 1)))
                    || ("gif".equals(path.substring(path.lastIndexOf(".") + 1))))) {
                file = new File(path);
            } else {
                file = null;
            }
        }

        // 未取得图片文件时，读取位图另存为文件
        if(uri != null) {
            // Decodes the whole image through the content resolver and lets ImageUtils write it to
            // a file, which is then uploaded.
            if (file == null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            uri);

                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }
                file = ImageUtils.saveAlumeBitmap(bitmap);
            }
        }
        // The chosen file becomes the only entry of pathlist before the upload.
        if (file != null) {
            pathlist = new ArrayList<String>();
            pathlist.add(file.getAbsolutePath());
            addsendNewTaskUploadingImage(taskId);
        }
    }

    /**
     * Sends one reference attachment: the file id goes under resourceUrl, the name under
     * resourceName, with resourceUrlType 2, serialized as the json entry of a one-element list.
     */
    private void uploadSelectedFiles(String resourceId, String resourceName) {
        //多个不同附件
        List<Map<String, String>> listParams = new ArrayList<Map<String, String>>();
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, String> comParams = new HashMap<String, String>();
        params.put("resourceUrl", resourceId);//资源id
        params.put("resourceName", resourceName);//资源名
        params.put("resourceUrlType", "2");
        comParams.put("json", Util.hashMapToJson(params));
        listParams.add(comParams);
        // The reply reaches onCallback as ADDTASKINFOATTACHMENT and mHandler appends the returned
        // bean.
        mTaskService.addTaskInfoAttachment(taskId, mCurrentStepId, listParams,
                AttachListActivity.this);
    }

    /**
     * Handles markup replies; flag is set right before each markupService call, so a reply is read
     * by the kind of the latest request.
     */
    class MarkupHandler extends Handler {
        int flag;

        public void setFlag(int flag) {
            this.flag = flag;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.UPLOADTASKFILE://上传文件
                    ProgressUtil.dismissProgressDialog();
                    // An upload reply is acted on only while the flag still says upload; its text
                    // is the new attachment as JSON.
                    if (FLAG_UPLOAD_ATTACH == flag && msg.obj != null) {
                        String result = msg.obj.toString();
                        handlerUploadAttach(result);
                    }
                    break;
                // Add and delete both answer with COMMONMETHOD, so the flag decides whether a row
                // is removed or the selected file is appended.
                case Constants.COMMONMETHOD://添加或删除附件成功
                    ProgressUtil.dismissProgressDialog();
                    if (FLAG_ATTACH_DEL == flag) {
                        ToastUtils.show(AttachListActivity.this, "您已删除附件");
                        isUpdate =  true;
                        // The toast and isUpdate happen even when no row position was captured;
                        // only then is the row removed and the title recounted.
                        if(deletePos >= 0) {
                            isUpdate = true;
                            adapter.removeData(deletePos);
                            setAccachNum();
                        }
                    } else if (FLAG_ADD_ATTACH == flag && msg.obj != null) {
                        String result = msg.obj.toString();
                        handlerAddAttach(result);
                    }
                    break;
                //失败
                case -1:
                    if (msg.obj != null) {
                        DialogUtil.showDialog(AttachListActivity.this, 0,
                                getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(AttachListActivity.this,
                            getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Markup-mode row clicks; like the task listener it shifts the position down by one before the
     * lookup.
     */
    AdapterView.OnItemClickListener markupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MarkupCommentBean.AttachmentsBean bean = (MarkupCommentBean.AttachmentsBean) adapter.getItem(position - 1);
            if (bean == null) {
                return;
            }
            if(TYPE_MARKUP_COMMENT == typeFlag) {
                markupAttachItemClick(bean);
            }
        }
    };
    /**
     * Builds a preview URL from the file id and name; when StringUtil gives none, the click does
     * nothing.
     */
    private void markupAttachItemClick(MarkupCommentBean.AttachmentsBean bean) {
        String fileName = bean.getName();
        String url = StringUtil.getPreviewUrlByName(bean.getFileId(), fileName);
        if(!TextUtils.isEmpty(url)) {
            ModelBrowser.openInInnerBrower(bean.getFileId(), fileName, "", "", url, this, false);
        }
    }
    /**
     * Stops silently when the row, the app workspace, the comment id or the attachment id is
     * missing; the delete uses the app-wide workspace, not the workspaceId extra.
     */
    private void delComAttach() {
        MarkupCommentBean.AttachmentsBean bean = (MarkupCommentBean.AttachmentsBean) adapter.getItem(deletePos);
        if (bean == null || TextUtils.isEmpty(Constants.getWorkspaceId()) || TextUtils.isEmpty(comId) || TextUtils.isEmpty(bean.getId())) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
        // The flag must be set before the call so the COMMONMETHOD reply is taken as a delete.
        markupHandler.setFlag(FLAG_ATTACH_DEL);
        markupService.deleteAttach(Constants.getWorkspaceId(), comId, bean.getId(), markupHandler);
    }
    /**
     * The fastjson pre-filter keeps only fileId and workspaceId; for example a bean with fileId
     * f1, name a.pdf and workspaceId w1 is sent without its name.
     */
    private void uploadAttach(MarkupCommentBean.AttachmentsBean bean) {
        if (bean == null || TextUtils.isEmpty(comId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));

        String json = FastJsonUtils.toJsonPreFilter(bean, new SimplePropertyPreFilter(MarkupCommentBean.AttachmentsBean.class, "fileId", "workspaceId"));
        List<Map<String, String>> listParams = new ArrayList<Map<String, String>>();
        Map<String, String> comParams = new HashMap<String, String>();
        comParams.put("json", json);
        listParams.add(comParams);
        markupHandler.setFlag(FLAG_ADD_ATTACH);
        // The reply comes back as COMMONMETHOD and handlerAddAttach then stores the returned id on
        // selectAttach.
        markupService.addAttach(workspaceId, comId, listParams, markupHandler);
    }
    private void  setCloudFile(Intent data) {
        // Returns when the picker gave no data, no extras or no selectFileItem.
        if (null == data || data.getExtras() == null || data.getExtras().get("selectFileItem") == null) {
            return;
        }
        FileItem item = (FileItem) data.getExtras().get("selectFileItem");
        if (item == null) {
            return;
        }
        // Kept in a field because the add reply only carries the new id; a second pick before the
        // reply replaces it.
        selectAttach = new MarkupCommentBean.AttachmentsBean();
        selectAttach.setFileId(item.getId());
        selectAttach.setName(item.getFullName());
        selectAttach.setWorkspaceId(item.getWorkspaceId());
        uploadAttach(selectAttach);
    }

    /**
     * The markup attachment awaiting its add or upload reply; handlerAddAttach and
     * handlerUploadAttach append it to attachs.
     */
    private MarkupCommentBean.AttachmentsBean selectAttach;

    /**
     * 设置对应的标题
     */
    private void setAccachNum() {
        // The count comes from attachs, not from the adapter.
        if (StringUtil.isListEmpty(attachs)) {
            tvTitle.setText("附件");
        } else {
            tvTitle.setText("附件" + "(" + attachs.size() + ")");
        }
    }

    /**
     * Same path mapping as the task photo branch, but pathlist is not recreated, so entries pile
     * up across photos while uploadingImage reads only the last.
     */
    private void activityResultPhoto() {
        if (Bimp.selectedPaths.size() < 9) {
            Bimp.selectedPaths.add(path);
        }

        for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
            String s = Bimp.selectedPaths.get(i).substring(
                    Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
                    Bimp.selectedPaths.get(i).lastIndexOf("."));
            pathlist.add(FileCache.getCacheDir("image") + s + ".jpeg");
        }
        // If the shared list was full the photo is appended last, so it is the entry uploaded.
        if (!Bimp.selectedPaths.contains(path)) {
            pathlist.add(path);
        }

        if (!StringUtil.isListEmpty(pathlist)) {
            uploadingImage();
        }
    }

    /**
     * 相册完毕
     *
     * @param intent
     */
    private void activityResultChoosePic(Intent intent) {
        // PictureUtil resolves the picked image to a path; an empty path uploads nothing.
        String path = PictureUtil.choosePicPath(this, intent);
        if(!TextUtils.isEmpty(path)) {
            pathlist.add(path);
        }
        if (!TextUtils.isEmpty(path) && !StringUtil.isListEmpty(pathlist)) {
            uploadingImage();
        }
    }

    /**
     * 上传批注附件图片
     */
    private void uploadingImage() {
        // Uploads only the last entry of pathlist; an exception while sizing it leaves the size at
        // 0, which skips the upload.
        if (!pathlist.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            File file = new File(pathlist.get(pathlist.size() - 1));

            params.put("fileName", file.getName());
            long filesize = 0;

            try {
                filesize = FileUtil.getFileSizes(file);
                params.put("position", "0");
                params.put("size", filesize + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (filesize > 0) {
                ProgressUtil.showProgressDialog(this, this.getString(R.string.dialog_doing));
                // The flag is set before the call so the UPLOADTASKFILE reply is handed to
                // handlerUploadAttach.
                markupHandler.setFlag(FLAG_UPLOAD_ATTACH);
                markupService.uoloadAttach(workspaceId, comId, "", file.getName(), filesize, "", file, markupHandler);
            }
        }
    }
    /**
     * The toast and isUpdate come before parsing, so a reply without an id field still shows
     * success but adds no row.
     */
    private void handlerAddAttach(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        ToastUtils.show(this, "您已添加附件");
        isUpdate = true;
        try {
            // For example a reply {"id":"a1"} gives selectAttach the id a1, then it is appended to
            // attachs and the title recounted.
            String id = new JSONObject(result).getString("id");
            selectAttach.setId(id);
            attachs.add(selectAttach);
            adapter.notifyDataSetChanged();
            setAccachNum();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply itself is the new attachment as JSON; it replaces selectAttach and is appended to
     * attachs.
     */
    private void handlerUploadAttach(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        ToastUtils.show(this, "您已添加附件");
        isUpdate = true;
        if (!TextUtils.isEmpty(result)) {
            if(FastJsonUtils.fromJson(result, MarkupCommentBean.AttachmentsBean.class) != null) {
                selectAttach = FastJsonUtils.fromJson(result, MarkupCommentBean.AttachmentsBean.class);
                if (selectAttach != null) {
                    attachs.add(selectAttach);
                    adapter.notifyDataSetChanged();
                    setAccachNum();
                }
            }
        }
    }

    /**
     * Carries the attachment id captured when the confirmation was built; the row to remove is
     * still taken from deletePos.
     */
    class DeleteOnClickListener implements View.OnClickListener {
        private String id;

        DeleteOnClickListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            // An empty id just closes the dialog without a request.
            if (!TextUtils.isEmpty(id)) {
                deletTaskInfoAttachment(id);
            }
        }
    }

    /**
     * The reply arrives in onCallback as DELETETASKINFOATTACHMENT, where mHandler removes the row
     * at deletePos.
     */
    private void deletTaskInfoAttachment(String id) {
        ProgressUtil.showProgressDialog(this,
                this.getString(R.string.tasktodo_text1));
        mTaskService.deleteTaskInfoAttachment(taskId,
                mCurrentStepId, id, this);
    }
    /**
     * typeFlag picks the listener and entry labels given to initImgDialog, then the prepared
     * bottom sheet is shown.
     */
    public void showAttachDialog() {
        if(TYPE_MARKUP_COMMENT == typeFlag) {
            initImgDialog(attachOnClickListener, null, getResources().getString(R.string.oneself_from_cloud), getResources().getString(R.string.oneself_take_photo), getResources().getString(R.string.oneself_from_gallery), null);
        }
        if(TYPE_TASK == typeFlag) {
            initImgDialog(onClickListener, getResources().getString(R.string.oneself_take_photo), getResources().getString(R.string.oneself_from_gallery),
            getResources().getString(R.string.oneself_camera), getResources().getString(R.string.oneself_from_cloud), getResources().getString(R.string.oneself_from_file), null);
        }

        mBottomDialog.show();
    }
    /**
     * Bottom-sheet entries for markup mode: choose a cloud file, take a photo or pick from the
     * device.
     */
    View.OnClickListener attachOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_zero:
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setClass(AttachListActivity.this, SelectFileActivity.class);
                    // The picker opens in the comment's workspace, and its answer comes back under
                    // REQUEST_CODE_SELECT_FILE.
                    intent.putExtra("currentSpaceId", workspaceId);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
                    break;
                case R.id.dialog_bottom_list_cancel://取消
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    break;
                case R.id.tv_first:// 拍照
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    // The returned path is kept so the photo result branch can find and upload the
                    // file.
                    path = PictureUtil.takePhoto(AttachListActivity.this);
                    break;
                case R.id.tv_second:// 选择已有的
                    if (null != mBottomDialog) {
                        mBottomDialog.dismiss();
                    }
                    PictureUtil.chooseDivicePic(AttachListActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The empty view appears whenever the adapter has no rows; typeFlag picks the adapter, click
     * listener and refresh settings.
     */
    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        tvNoData = (TextView) findViewById(R.id.tv_nodate);
        listview.setEmptyView(tvNoData);

        if (TYPE_TASK == typeFlag)
        {
            adapter = new AttachItemAdapter(this);
            // Pull-to-refresh follows the isRefresh extra; a pull calls initTaskInfoAttachment.
            if (isRefresh) {
                listview.setPullRefreshEnable(true);
            } else {
                listview.setPullRefreshEnable(false);
            }
            listview.setPullLoadEnable(false);
            listview.setXListViewListener(listViewListener);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(onItemClickListener);
            if (mTaskAttachments == null) {
                mTaskAttachments = new ArrayList<AttachmentBean>();
            }
            // Only the list brought by the intent is sorted; lists from later refresh replies are
            // shown as received.
            sortData(mTaskAttachments);
            adapter.setData(mTaskAttachments);
            if (mTaskAttachments != null) {
                mTaskAttachments.size();
            }
        }
        if (TYPE_MARKUP_COMMENT == typeFlag) {
            adapter = new MarkupAttachItemAdapter(this);
            listview.setAdapter(adapter);
            listview.setPullRefreshEnable(false);
            listview.setPullLoadEnable(false);
            listview.setOnItemClickListener(markupItemClickListener);
            // A missing list is replaced by an empty one. The adapter always holds attachs, and
            // the empty view shows while it is empty.
            if (attachs == null) {
                attachs = new ArrayList<MarkupCommentBean.AttachmentsBean>();
            }
            adapter.setData(attachs);
        }

        // Runs for both modes after the adapter is set.
        initSwipeView();
    }
    //创建swipView
    private void initSwipeView() {
        // Read-only screens get no swipe menu and no menu click listener, so rows cannot be
        // deleted.
        if (FLAG_CANNOT_ADD_ATTACH == flag) {
            listview.setMenuCreator(null);
        } else {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    deleteItem.setBackground(R.color.red);
                    // The delete button is 60 dp wide, converted to pixels for the current screen.
                    deleteItem.setWidth(SystemUtil.dip2px(AttachListActivity.this, 60));
                    deleteItem.setTitle(getResources().getString(
                            R.string.tasktab_tabbar_title6));
                    deleteItem.setTitleSize(15);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            };
            listview.setMenuCreator(creator);
            listview.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    /**
     * Sorts in place: folders before files when both types are set, otherwise by
     * StringUtil.compareName2 on the names; an empty or null list is left unchanged.
     */
    public void sortData(List<AttachmentBean> list){
        if(list != null && !list.isEmpty()){
            // 使用旧的归并排序算法
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

            Collections.sort(list, new Comparator<AttachmentBean>() {
                @Override
                public int compare(AttachmentBean m1, AttachmentBean m2) {
                    // For example a folder B and a file A give -1, so the folder comes first; two
                    // files, a folder against another type, or a missing type fall back to the
                    // name comparison.
                    if(!TextUtils.isEmpty(m1.getType())&&!TextUtils.isEmpty(m2.getType())){
                        // 先判断文件夹与文件的排列顺序
                        if("folder".equals(m1.getType())&&"file".equals(m2.getType())){
                            return -1;
                        }else if("folder".equals(m2.getType())&&"file".equals(m1.getType())){
                            return 1;
                        }else if("folder".equals(m2.getType())&&"folder".equals(m1.getType())){
                            return StringUtil.compareName2(m1.getName(),
                                    m2.getName());
                        }
                        return StringUtil.compareName2(m1.getName(),
                                m2.getName());
                    }
                    return StringUtil.compareName2(m1.getName(),
                            m2.getName());
                }
            });
        }
    }
    /**
     * isShow controls the progress dialog; the reply arrives as GETTASKINFOATTACHMENT and replaces
     * the whole list.
     */
    private void initTaskInfoAttachment(boolean isShow) {
        if (isShow) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        mTaskService.getTaskInfoAttachment(workapaceId, taskId, mCurrentStepId,this);
    }
    //任务附件item
    class AttachItemAdapter extends XieZhuBaseAdapter<AttachmentBean> {
        private Context context;

        public AttachItemAdapter(Context context) {
            this.context = context;
        }

        /**
         * Rows are reused through ViewHolder tags; the name, revision suffix, icon and status
         * label come from the AttachmentBean at this position.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);
                holder.tvState = (TextView) view.findViewById(R.id.tv_text2);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            AttachmentBean bean = (AttachmentBean) getItem(position);
            if (bean != null && !TextUtils.isEmpty(bean.getName())) {
                String fileName = bean.getName();
                // The extension is the text after the last dot in lower case; for example Plan.PDF
                // gives pdf, and a name without a dot gives the whole name.
                String extName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                StringBuffer bufName = new StringBuffer();
                bufName.append(fileName);

                // A revision id is shown after the name, for example v3 in full-width brackets.
                if (!TextUtils.isEmpty(bean.getRevId())) {
                    bufName.append("（v" + bean.getRevId() + "）");
                }
                holder.tvFilename.setText(bufName);
                if (!TextUtils.isEmpty(bean.getType()) && "folder".equals(bean.getType())) {
                    holder.ivFile.setImageResource(R.drawable.icon_folder);
                    holder.tvState.setVisibility(View.GONE);
                } else {
                    holder.ivFile.setImageResource(Util.getFileIcon(extName));

                    // A label shows only when a status is set, it is not 1 and the screen was not
                    // opened with isNotPublish; status 12 is green, other statuses orange.
                    if (!TextUtils.isEmpty(bean.getStatus()) && !"1".equals(bean.getStatus()) && !isNotPublish) {
                        holder.tvState.setVisibility(View.VISIBLE);
                        holder.tvState.setText(bean.getStatusTitle());
                        if ("12".equals(bean.getStatus())) {
                            holder.tvState.setTextColor(getResources().getColor(R.color.green_light));
                        } else {
                            holder.tvState.setTextColor(getResources().getColor(R.color.common_orange));
                        }
                    } else {
                        holder.tvState.setVisibility(View.GONE);
                    }
                }

            }
            return view;
        }

        /**
         * The row position doubles as item id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }



        /**
         * Caches the row views so reused rows skip findViewById.
         */
        final class ViewHolder {
            TextView tvFilename;
            TextView tvState;
            ImageView ivFile;
        }
    }

    /**
     * Markup rows show only the name and the extension icon, with no status label or revision.
     */
    class MarkupAttachItemAdapter extends XieZhuBaseAdapter<MarkupCommentBean.AttachmentsBean> {
        private Context context;

        public MarkupAttachItemAdapter(Context context) {
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The extension is derived as in the task adapter, lower case text after the last dot.
            MarkupCommentBean.AttachmentsBean model = (MarkupCommentBean.AttachmentsBean) getItem(position);
            if (model != null && !TextUtils.isEmpty(model.getName())) {
                String fileName = model.getName();
                String extName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                StringBuffer bufName = new StringBuffer().append(fileName);
                holder.tvFilename.setText(bufName);
                holder.ivFile.setImageResource(Util.getFileIcon(extName));
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }
    }
    /**
     * Folders open in FileListActivity in the app workspace; files open in the inner browser when
     * a preview link can be built from their link.
     */
    private void taskAttachItemClick(AttachmentBean bean) {
        if(!TextUtils.isEmpty(bean.getType()) && "folder".equals(bean.getType())) {
            Intent intent= new Intent(this, FileListActivity.class).setFlags(FileListActivity.FLAG_TASK_ATTACH);
            intent.putExtra("folderId", bean.getFileId());
            intent.putExtra("folderName", bean.getName());
            intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
            startActivity(intent);
        } else {
            String link = StringUtil.getPreviewUrlByLink(bean.getLink());
            if(!TextUtils.isEmpty(link)) {
                ModelBrowser.openInInnerBrower(bean.getFileId(), bean.getName(),
                        "", "", link, this, true);
            }
        }
    }
}
