/*
 * Shows one task's basic details (creator, current phase, type, end date, visibility, participants
 * and attachments) and lets the user edit the fields that the server's ui-control flags allow.
 * onViewCreated borrows the description views and reads the task and workspace ids from static
 * fields of TaskDetailActivity, then requests the basic info; TaskService answers through
 * onCallback, which hands each result to mHandler for UI work. The basic-info reply fills the
 * views, writes ids and permission flags back into TaskDetailActivity's statics, and starts the
 * attachment and participant requests. Edits go through editTask, which remembers the edited key
 * so the EDITTASK reply can be applied by handleEditTaskView. Picker and upload screens are
 * started on the host activity, and their results come back here through onActivityResult.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.common.CameraActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.TaskActionBean;
import com.gardevik.cp.bean.TaskInfoBean;
import com.gardevik.cp.bean.TaskInfoTypeBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.TaskTypeBean;
import com.gardevik.cp.bean.TaskUiControlBean;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownLinearLayout;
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

/**
 * Acts as the click listener for its own rows, as the TaskService callback, and as the pull-down
 * listener whose refresh reloads everything through initData.
 */
public class TaskBasicInfoFragment extends Fragment implements View.OnClickListener,
		ThreadCallback, PullDownLinearLayout.OnPullDownListener {

	/**
	 * Root view inflated in onCreateView; every findViewById in initDetailsView searches it, so it
	 * must be set before initView runs.
	 */
	private View mRet;
	
	private TaskService mTaskService;
	
	/**
	 * Copied from TaskDetailActivity's static fields in initData; every service call and every
	 * result screen below uses these two ids.
	 */
	private String taskId;
	private String workspaceId;
	
	/**
	 * Latest basic info from the server; stays null until the first GETBASICTASKINFOS reply, and
	 * setTaskInfo, refreshBasicInfoView and refreshInfo return early while it is null.
	 */
	private TaskInfoBean mTaskInfo;
	
	private Button mPublishBtn;
	
	/**
	 * 修改任务描述
	 */
	private EditText mTaskInfoDesp;
	
	/**
	 * 任务描述之前的文本
	 */
	private String mTaskinfoOldDesp;
	
	/**
	 * 创建人
	 */
	private TextView mTaskCreater;
	
	/**
	 * 当前任务环节
	 */
	private TextView mTaskCurrState;
	
	/**
	 * 任务类型
	 */
	private LinearLayout mLayoutType;
	/**
	 * Shows the type name; after a type edit it is set from typeName, not from the server reply.
	 */
	private TextView mTaskInfoTypeTxt;
	
	/**
	 * 任务结束期限
	 */
	private LinearLayout mLayoutEndtime;
	/**
	 * Its text is read back by showDatePicker to preset the picker, so whatever format refreshInfo
	 * writes here decides the picker's starting value.
	 */
	private TextView mTaskInfoEndtimeTxt;
	
	/**
	 * 可见性
	 */
	private LinearLayout mLayoutVisibility;
	private TextView mTaskInfoVisibilityTxt;
	
	/**
	 * 任务参与人
	 */
	private LinearLayout mLayoutCopyUser;
	private TextView mTaskInfoCopyUserTxt;
	
	/**
	 * 任务参与人列表
	 */
	private List<TaskInfoUserDetailBean> mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();
	
	 /**
     * 任务附件
     */
    private LinearLayout mLayoutAttach;
    /**
     * Shows "N个附件" from the size of mTaskAttachments, so it must be updated whenever that list
     * changes.
     */
    private TextView mTaskInfoAttachTxt;
    
    
    /**
     * 参与人数
     */
    private TextView tvUserNum;
   

    /**
     * Shows the trimmed description length over 100, the same limit the confirm branch of onClick
     * enforces.
     */
    private TextView tvWordLength;
    
    /**
     * 确定取消的布局  TaskDetailActivity.layoutDesSure
     */
    private LinearLayout layoutDesSure;
    /**
     * Borrowed from TaskDetailActivity; onClick handles the confirm and cancel actions under the
     * ids taskinfo_ok and taskinfo_cancel.
     */
    private TextView tvDesSure;
    private TextView tvDesCancel;
    
	/**
	 * 是否可编辑类型
	 */
	private boolean isEditType;
	/**
	 * 是否可编辑结束时间
	 */
	private boolean isEditEndTime;
	/**
	 * 是否可编辑可见性
	 */
	private boolean isEditVisiable;
	/**
	 * 是否可编辑描述
	 */
	private boolean isEditDes;
	/**
	 * 是否可编辑附件
	 */
	private boolean isEditAttach;
	/**
	 * 是否可显示参与人
	 */
	private boolean isShowCopyUser;
	/**
	 * 是否可显示附件
	 */
	private boolean isShowAttach;
	/**
	 * 是否可添加参与人
	 */
	private boolean isAddUser;
	
	/**
	 * 是否可删除任务
	 */
	private boolean isDelTask;
	
	/**
	 * 上次编辑的字段
	 */
	private String mCurrentEditType;
	
	/**
	 * 阶段ID
	 */
	private String mCurrentPhaseId;
	/**
	 * 环节ID
	 */
	private String mCurrentStepId;
	
	/**
	 * Right-arrow icons that refreshBasicInfoView turns visible when the matching permission flag
	 * is true; nothing in this class hides them again.
	 */
	private ImageView ivType;
	private ImageView ivEndtime;
	private ImageView ivVisiable;
	private ImageView ivCopyUser;
	private ImageView ivAttach;
	
	private Dialog commonDialog;
	/**
	 * Built in initDatePicker during onViewCreated, before any row can be clicked, so
	 * showDatePicker can use it without a null check.
	 */
	private CustomDatePicker customDatePicker;
	
	/**
	 * Request codes for screens started on the host activity; onActivityResult switches on them,
	 * so every value must stay distinct from the others (1, 11 to 16 and 19 are in use).
	 */
	private static final int REQUEST_ATTACH_LIST = 1;
	
	private static final int REQUEST_TYPE = 11;
	private static final int REQUEST_VISIABLE = 12;
	private static final int REQUEST_COPYUSER = 13;
	private static final int REQUEST_TAKEPHOTO = 14;
	private static final int REQUEST_CLOUDATTACH = 15;
	private static final int REQUEST_SDFILE = 19;
	
	/**
	 * 附件列表是否已获取
	 */
	private boolean isGetAttch;
	/**
	 * 基本信息是否已获取
	 */
	private boolean isGetBasicInfo;
	/**
	 * 参与人列表是否已获取
	 */
	private boolean isGetUser;
	/**
	 * 是否是结束状态
	 */
	private boolean isEnd;
	/**
	 * 是否为消息任务，出错时关闭页面
	 */
	private boolean isMsgTask;
	/**
	 * 当前任务下最新的附件列表
	 */
	private List<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();
	
	/**
	 * Taken from XieZhuBaseActivity in showAttachDialog; the listener below checks it for null
	 * because it is unset until that dialog is shown once.
	 */
	private Dialog mBottomDialog;
	
	/**
	 * Request code for the system camera capture started in photo().
	 */
	private static final int REQUEST_CHOOSEPHOTO = 16;  //拍照
	/**
	 * Set by photo() to the file the camera is told to write to, then read when
	 * REQUEST_CHOOSEPHOTO returns; empty until photo() has run.
	 */
	private String path = "";  //当前图片的路径 
	/**
	 * 上传到服务器
	 */
	private List<String> pathlist;      //存放图片路径集合
	
	/**
	 * Handles the entries of the bottom attach dialog; each branch closes the dialog first so it
	 * does not remain on screen when the launched screen returns.
	 */
	View.OnClickListener accachOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_first:
				// CameraActivity is started without a request code, so its outcome never reaches
				// onActivityResult here.
				if(mBottomDialog!=null)mBottomDialog.dismiss();
				//拍照上传
				startActivity(new Intent(getActivity(), CameraActivity.class));
				break;
			case R.id.tv_second:
				if(mBottomDialog!=null)mBottomDialog.dismiss();
				Intent selectFileIntent = new Intent();
				selectFileIntent.setClass(getActivity(), SelectFileActivity.class);
				selectFileIntent.putExtra("currentSpaceId", Constants.getWorkspaceId());
				// Started on the host activity so the result is delivered to it under
				// REQUEST_CLOUDATTACH and then forwarded to this fragment.
				getActivity().startActivityForResult(selectFileIntent,REQUEST_CLOUDATTACH);
				break;
			case R.id.tv_zero: 
				 //从个人相册选择
				if(mBottomDialog!=null)mBottomDialog.dismiss();
				addNewTaskImage();
				break;
			case R.id.tv_forth:   //拍照上传
				 if(mBottomDialog!=null)mBottomDialog.dismiss();
				 photo();
				break;
			case R.id.tv_sixth:
				if(mBottomDialog!=null)mBottomDialog.dismiss();
				// Without an SD card this entry only closes the dialog and starts nothing.
				if (Util.sdCardIsExsit()) {
					Intent sdintent = new Intent(getActivity(),
							UploadSDFileActivity.class);
					sdintent.putExtra("isResultActivity", true);
					getActivity().startActivityForResult(sdintent, REQUEST_SDFILE);
				}
				break;
			case R.id.dialog_bottom_list_cancel:
				//取消
				if(mBottomDialog!=null)mBottomDialog.dismiss();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mRet = inflater.inflate(R.layout.layout_task_basic_info, container,
				false);
		return mRet;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The service is created once and reused if the view is recreated, since the instance
		// survives onDestroyView.
		if (mTaskService == null) {
			mTaskService = new TaskService(getActivity());
		}
		// Views are bound first because the handler writes into them, and the date picker is built
		// before initData so it exists before any reply or click.
		initView();
		
		initDatePicker();
		
		initData();
	}
	
	private void initView() {
		//引用TaskDetailActivity中的组件
		mTaskInfoDesp = TaskDetailActivity.etTitle;  //描述编辑框
		tvWordLength = TaskDetailActivity.tvWordLength; //字数显示框
		layoutDesSure = TaskDetailActivity.layoutDesSure;
		tvDesSure = TaskDetailActivity.tvDesSure;
		tvDesCancel = TaskDetailActivity.tvDesCancel;
		initDetailsView();
		mTaskInfoDesp.setOnClickListener(this);//点击编辑框
		tvDesSure.setOnClickListener(this);   //确定按钮
		tvDesCancel.setOnClickListener(this); //取消按钮
	}
	
	
	/**
	 * 初始化详情控件
	 */
	private void initDetailsView() {
		// All these lookups search mRet, so onCreateView must have run first.
		ivType = (ImageView) mRet.findViewById(R.id.iv_can_type);  //可编辑状态下的右箭头
		ivEndtime = (ImageView) mRet.findViewById(R.id.iv_can_endtime) ;
		ivVisiable = (ImageView) mRet.findViewById(R.id.iv_can_visiable);
		ivCopyUser = (ImageView) mRet.findViewById(R.id.iv_can_adduser);
		ivAttach = (ImageView) mRet.findViewById(R.id.iv_can_attach);
		tvUserNum = (TextView)mRet.findViewById(R.id.tv_copyuser_num);
		
        mTaskCreater = (TextView) mRet.findViewById(R.id.task_creater);
        mTaskCurrState = (TextView) mRet.findViewById(R.id.task_curr_step);
        
        mLayoutType = (LinearLayout) mRet.findViewById(R.id.layout_task_type);
        mLayoutType.setOnClickListener(this);
        mTaskInfoTypeTxt = (TextView) mRet.findViewById(R.id.task_info_new_type);
        mTaskInfoTypeTxt.setTag("normalTask");
        
        mLayoutEndtime = (LinearLayout) mRet.findViewById(R.id.layout_task_endtime);
        mLayoutEndtime.setOnClickListener(this);
        mTaskInfoEndtimeTxt = (TextView) mRet.findViewById(R.id.task_info_new_endtime);
        // Placeholder text and tag 0 stand until refreshInfo writes a real date; showDatePicker
        // opens at the current time whenever Util.isValidDate rejects this text.
        mTaskInfoEndtimeTxt.setText("未设置");
        mTaskInfoEndtimeTxt.setTag(Integer.valueOf(0));
        
        mLayoutVisibility = (LinearLayout) mRet.findViewById(R.id.layout_task_visibility);
        mLayoutVisibility.setOnClickListener(this);
        mTaskInfoVisibilityTxt = (TextView) mRet.findViewById(R.id.task_info_new_visibility);
        // Default label matches visibility 1, which refreshInfo also shows as "私有".
        mTaskInfoVisibilityTxt.setText("私有");

        mLayoutCopyUser = (LinearLayout) mRet.findViewById(R.id.layout_task_copyuser);
        mLayoutCopyUser.setOnClickListener(this);
        mTaskInfoCopyUserTxt = (TextView) mRet.findViewById(R.id.task_info_copyuser);
        mTaskInfoCopyUserTxt.setText("未设置");
        
        mLayoutAttach = (LinearLayout) mRet.findViewById(R.id.layout_task_attach);
        mLayoutAttach.setOnClickListener(this);
        mTaskInfoAttachTxt = (TextView) mRet.findViewById(R.id.task_info_attach);
	}

	/**
	 * Also called on pull-down refresh; when either id is empty nothing is requested and no
	 * progress dialog appears.
	 */
	private void initData() {
		taskId = TaskDetailActivity.taskId;
		workspaceId = TaskDetailActivity.workspaceId;
		isMsgTask = TaskDetailActivity.isMsgTask;
		if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(workspaceId)) {
			// The dialog is dismissed by the handler once all three initial results are flagged,
			// or on any failed request.
			ProgressUtil.showProgressDialog(getActivity(), getString(R.string.dialog_wait));
			initTaskInfos(taskId);
		}
	}

	/**
	 * 获取任务详情基本信息
	 * @param currTaskId
	 */
	public void initTaskInfos(String currTaskId) {
		// The reply arrives through onCallback as GETBASICTASKINFOS and is then handled by
		// setTaskInfo.
		mTaskService.getBasicTaskInfos(workspaceId, currTaskId, TaskBasicInfoFragment.this);
	}
	
	/**
	 * 任务详情附件列表
	 * @param stepId
	 */
	private void initTaskInfoAttachment(String stepId) {
		// Needs the step id from the basic info, which is why setTaskInfo calls it only after
		// storing mCurrentStepId.
		mTaskService.getTaskInfoAttachment(workspaceId, taskId, stepId, this);
	}
	
	/**
	 * 任务详情参与人列表
	 */
	private void initTaskInfoUsers() {
		mTaskService.getTaskInfoCopyUsers(workspaceId, taskId, this);
	}
	
	/**
	 * @param key  编辑的字段
	 * @param json 字段的值
	 */
	private void editTask(String key, Object json) {
		// Stored before the request because the EDITTASK reply carries only the task bean; a
		// second edit sent before the first reply arrives replaces this key.
		this.mCurrentEditType = key;
		ProgressUtil.showProgressDialog(getActivity(), getString(R.string.tasktodo_text1));
		List<Map<String, String>> parans = new ArrayList<Map<String, String>>();
		Map<String, String> param = new HashMap<String, String>();
		param.put("json", getJson(key, json));
		parans.add(param);
		mTaskService.editTask(taskId, parans,this);
	}
	
	/**
	 * 添加任务附件
	 * @param resourceUrl
	 * @param resourceName
	 */
	private void uploadSelectedFiles(String resourceUrl,String resourceName){
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, String> param = new HashMap<String, String>();
		map.put("resourceUrl", resourceUrl);
		map.put("resourceName", resourceName);
		map.put("resourceUrlType", "2");
		param.put("json", Util.hashMapToJson(map));
		params.add(param);
		mTaskService.addTaskInfoAttachment(taskId, mCurrentStepId, params, this);
	}

	
/**
 * Does no UI work itself: every result is copied into a Message so mHandler applies it on its own
 * looper. Successful results keep requestId as the message code, unknown ids are dropped, and
 * every failure becomes code -1.
 */
@SuppressWarnings("unchecked")
@Override
	public void onCallback(Object data, boolean isSuccess, int requestId) {
		if (mHandler != null) {
			Message msg = new Message();
			if (isSuccess) {
				switch (requestId) {
				case Constants.GETBASICTASKINFOS:
					msg.what = Constants.GETBASICTASKINFOS;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKINFOATTACHMENT:
					msg.what = Constants.GETTASKINFOATTACHMENT;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKINFOCOPYUSERS:
					msg.what = Constants.GETTASKINFOCOPYUSERS;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.EDITTASK:
					msg.what = Constants.EDITTASK;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.DELETETASK:
					msg.what = Constants.DELETETASK;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.ADDTASKINFOATTACHMENT:
					msg.what = Constants.ADDTASKINFOATTACHMENT;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case Constants.UPLOADTASKFILE://添加阶段附件
					msg.what = Constants.UPLOADTASKFILE;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			} else {
				// Failures carry no obj, so the handler treats every failed request the same way
				// whatever its requestId was.
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs this fragment; all view updates for service results happen here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A cloud link and a file upload both answer with one AttachmentBean, which is
			// appended locally instead of refetching the list; with 2 attachments already shown
			// the label becomes "3个附件".
			case Constants.ADDTASKINFOATTACHMENT:
			case Constants.UPLOADTASKFILE:
				ProgressUtil.dismissProgressDialog();
				if (msg.obj != null && msg.obj instanceof AttachmentBean) {
					AttachmentBean attachmentBean = (AttachmentBean) msg.obj;
					if (attachmentBean != null) {
						mTaskAttachments.add(attachmentBean);
						if (getActivity() != null && getActivity() instanceof TaskDetailActivity) {
							((TaskDetailActivity)getActivity()).refreshProceed();
						}
						// getResources throws IllegalStateException on a detached fragment, so
						// colour and text updates wait for isAdded.
						if (isAdded()) {
							if (mTaskAttachments.size() > 0) {
								mTaskInfoAttachTxt.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
								mTaskInfoAttachTxt.setText(mTaskAttachments
										.size() + "个附件");
							}else{
								mTaskInfoAttachTxt.setTextColor(getResources()
										.getColor(R.color.tab_text));
							}
						}
					}
				}
				break;
			case Constants.GETTASKINFOATTACHMENT:
				// Each of the three initial results sets its flag and dismisses the progress only
				// when the other two flags are already set, so whichever arrives last closes the
				// dialog, in any order.
				isGetAttch = true;
				if (isGetUser && isGetBasicInfo) {
					ProgressUtil.dismissProgressDialog();
				}
				// The server list replaces the local one entirely; an empty list leaves the
				// previous text and only greys it.
				if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
					mTaskAttachments = (List<AttachmentBean>) msg.obj;
					if (isAdded()) {
						if (mTaskAttachments != null
								&& mTaskAttachments.size() > 0) {
							mTaskInfoAttachTxt.setTextColor(getResources()
									.getColor(R.color.maintab_textcolor_default));
							mTaskInfoAttachTxt.setText(mTaskAttachments
									.size() + "个附件");
						} else {
							mTaskInfoAttachTxt.setTextColor(getResources()
									.getColor(R.color.tab_text));
						}
					}
				}
				break;
			// A failed request closes the progress and shows a toast; a task opened from a message
			// also closes the screen.
			case -1:
				if (msg.obj != null) {
					DialogUtil.showDialog(getActivity(),
							0,
							getString(R.string.request_error), 0, null);
				}
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(getActivity(),
						getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
				if (isMsgTask) {
					getActivity().finish();
				}
				break;
			// A TaskInfoBean reply means the edit succeeded and is applied only once basic info is
			// loaded; any other reply object is shown as toast text.
			case Constants.EDITTASK:
				ProgressUtil.dismissProgressDialog();
				if (msg.obj instanceof TaskInfoBean) {
					Toast.makeText(getActivity(),
							getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
					TaskInfoBean taskInfo = (TaskInfoBean) msg.obj;
					if (mTaskInfo != null) {
						handleEditTaskView(taskInfo);
					}
				} else {
					Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.DELETETASK:
				ProgressUtil.dismissProgressDialog();
				// A String reply counts as a successful deletion and closes the host activity.
				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(getActivity(), getString(R.string.taskdetails_text17), Toast.LENGTH_SHORT).show();
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
				}
				break;
			// Replaces the participant list; for three users A, B, C the row shows "A，B，C" and the
			// counter "等3人", while an empty list hides the counter.
			case Constants.GETTASKINFOCOPYUSERS:
				isGetUser = true;
				if (isGetAttch && isGetBasicInfo) {
					ProgressUtil.dismissProgressDialog();
				}
				if (msg.obj != null) {
					mTaskInfoUsers = (List<TaskInfoUserDetailBean>) msg.obj;
					String memberNames = getMemeberNames();
					if (isAdded()) {
						if (!TextUtils.isEmpty(memberNames)) {
							mTaskInfoCopyUserTxt. setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
							mTaskInfoCopyUserTxt.setText(memberNames);
							tvUserNum.setVisibility(View.VISIBLE);
							tvUserNum.setText("等" + mTaskInfoUsers.size()+ "人");
						} else {
							tvUserNum.setVisibility(View.GONE);
							mTaskInfoCopyUserTxt.setTextColor(getResources()
									.getColor(R.color.tab_text));
						}
					}
				}
				break;
			// setTaskInfo itself starts the attachment and participant requests, so those two
			// flags are always set after this one.
			case Constants.GETBASICTASKINFOS:
				isGetBasicInfo = true;
				if (isGetAttch && isGetUser) {
					ProgressUtil.dismissProgressDialog();
				}
				if (msg.obj != null) {
					TaskInfoBean taskInfo = (TaskInfoBean) msg.obj;
					if (taskInfo != null) {
						mTaskInfo = taskInfo;
						setTaskInfo();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request here was started on the host activity, so these results reach this method
		// only through that activity.
		if (resultCode == Activity.RESULT_CANCELED) return;
		// Cancelled results return before this switch and before super, so no branch below sees
		// RESULT_CANCELED.
		switch (requestCode) {
		case REQUEST_ATTACH_LIST:
			if (Activity.RESULT_OK == resultCode) {
				// AttachListActivity returns the whole, possibly shortened, list, which replaces
				// the local one.
				mTaskAttachments = (ArrayList<AttachmentBean>)data.getSerializableExtra("mTaskAttachments");
				if (isAdded()) {
					if (mTaskAttachments != null
							&& mTaskAttachments.size() > 0) {
						mTaskInfoAttachTxt.setTextColor(getResources()
								.getColor(R.color.maintab_textcolor_default));
						mTaskInfoAttachTxt.setText(mTaskAttachments.size()
								+ "个附件");
						Activity activity= ActivityController.getActivity(TaskDetailActivity.class.getName());
						if (activity != null && activity instanceof TaskDetailActivity) {
							((TaskDetailActivity)activity).refreshProceed();
						}
					}else{
						mTaskInfoAttachTxt.setTextColor(getResources()
								.getColor(R.color.tab_text));
						mTaskInfoAttachTxt.setText("暂无附件");
					}
				}
			}
			break;
		case REQUEST_TYPE:
			if (Activity.RESULT_OK == resultCode) {
				// The chosen name is kept in typeName until the EDITTASK reply arrives; only
				// handleEditTaskView puts it on screen.
				TaskTypeBean typeBean = (TaskTypeBean) data.getSerializableExtra("type");
				if (typeBean != null && typeBean.getData() != null
						&& !TextUtils.isEmpty(typeBean.getData().getId())) {
					TaskInfoTypeBean typeData = typeBean.getData();
					typeName = typeData.getName();
					editTask("originFlowId", typeData.getId());
				}
			}
			break;
		case REQUEST_VISIABLE:
			if (Activity.RESULT_OK == resultCode) {
				// Defaults to private when the extra is missing; private maps to 1 and public to
				// 2, the same mapping refreshInfo uses. Only the local bean and label change here,
				// and no request is sent.
				boolean isPrivacy = data.getBooleanExtra("isPrivacy", true);
				mTaskInfo.setVisibility(isPrivacy ? 1 : 2);
				mTaskInfoVisibilityTxt.setText(isPrivacy ? "私有" : "公开");
			}
			break;
		case REQUEST_COPYUSER:
			if (Activity.RESULT_OK == resultCode) {
				// An empty returned list resets the row to "未设置" and hides the count.
				mTaskInfoUsers = (List<TaskInfoUserDetailBean>) data.getSerializableExtra("users");
				String memberNames = getMemeberNames();
				if (isAdded()) {
					if (!TextUtils.isEmpty(memberNames)) {
						mTaskInfoCopyUserTxt.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
						mTaskInfoCopyUserTxt.setText(memberNames);
						tvUserNum.setVisibility(View.VISIBLE);
						tvUserNum.setText("等" + mTaskInfoUsers.size() + "人");
					} else {
						tvUserNum.setVisibility(View.GONE);
						mTaskInfoCopyUserTxt.setTextColor(getResources()
								.getColor(R.color.tab_text));
						mTaskInfoCopyUserTxt.setText("未设置");
					}
				}
			}
			break;
		case REQUEST_TAKEPHOTO:
			if (Activity.RESULT_OK == resultCode && null != data) {
				addTaskImage(data);
			}
			break;
		case REQUEST_CLOUDATTACH:
			// The cloud picker answers with Constants.SELECTATTACHMENTRRESULTCODE rather than
			// RESULT_OK, so only that code is accepted here.
			if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode && data != null 
				&& data.getExtras() != null && data.getExtras().get("selectFileItem") != null) {
				FileItem fileItem = (FileItem) data.getExtras().get("selectFileItem");
				// The file id is passed as the resource url of the new attachment.
				String resId = fileItem.getId();
				ProgressUtil.showProgressDialog(getActivity(), getString(R.string.tasktodo_text1));
				uploadSelectedFiles(resId,fileItem.getFileName());
			}
			break;
		case REQUEST_CHOOSEPHOTO:     //拍照
			if (Activity.RESULT_OK == resultCode) {
			// Bimp.selectedPaths holds at most 9 paths; once it is full the new shot is not kept in it.
			if (Bimp.selectedPaths.size() < 9) {
			Bimp.selectedPaths.add(path);
			}  
			// Rebuilds pathlist from every selected path: the name between the last '/' and the
			// last '.' gets ".jpeg" and the image cache dir as prefix, so "/a/b/123.jpeg" becomes
			// the cache dir plus "123.jpeg". Each path needs a '.' after its last '/', or
			// substring throws StringIndexOutOfBoundsException.
			pathlist = new ArrayList<String>();
			for(int i=0;i<Bimp.selectedPaths.size();i++){
		   String strImgPath = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("/")+1,Bimp.selectedPaths.get(i).lastIndexOf("."));
		   strImgPath = strImgPath + ".jpeg";
		   pathlist.add(FileCache.getCacheDir("image")+strImgPath);
			}
			// When the list was already full the new shot is missing from it, so its raw path is
			// appended and becomes the last entry.
			if (!Bimp.selectedPaths.contains(path)) {
			pathlist.add(path);
			}
			// addsendNewTaskUploadingImage uploads only the last entry of pathlist.
			if(!pathlist.isEmpty()){
			addsendNewTaskUploadingImage(taskId);	
			}
		}
			break;
		case REQUEST_SDFILE:
			// The local file picker returns a single absolute path, which is uploaded alone.
			if (Activity.RESULT_OK == resultCode && data != null && !TextUtils.isEmpty(data.getStringExtra("filePath"))) {
				pathlist = new ArrayList<String>();
				pathlist.add(data.getStringExtra("filePath"));
				addsendNewTaskUploadingImage(taskId);
			}
			break;
		
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRefresh() {   //下拉刷新
		// Pull-down refresh reruns the full load, starting with basic info.
		initData();
	}
	
	/**
	 * Applies a freshly loaded task: status 1 hands control to the host's create screen and stops
	 * here; otherwise it marks status 32 or 4 as ended, copies phase and step ids and permission
	 * flags into TaskDetailActivity's statics for the host to read, refreshes the views, and then
	 * requests attachments and participants.
	 */
	private void setTaskInfo(){
		if (mTaskInfo == null) return;
		Activity activity= ActivityController.getActivity(TaskDetailActivity.class.getName());
		int status = mTaskInfo.getStatus();
		// Status 1 uses getActivity directly, while the rest of the method finds the host through
		// ActivityController.
		if (1 == status && getActivity() != null && getActivity() instanceof TaskDetailActivity) {
			((TaskDetailActivity)getActivity()).startCreateTaskActivity();
			return;
		}
		if (activity != null && activity instanceof TaskDetailActivity) {
			((TaskDetailActivity)activity).setTitleTxt(status);
			if (32 == status  || 4 == status) {
				// isEnd is set only when the host is found through ActivityController.
				isEnd = true;
			}
		}
		mCurrentPhaseId = mTaskInfo.getCurrentPhaseId();
		mCurrentStepId = mTaskInfo.getCurrentStepId();
		// 任务详情描述
		mTaskinfoOldDesp = mTaskInfo.getDescription();
		TaskDetailActivity.mCurrentPhaseId = mCurrentPhaseId;
		TaskDetailActivity.mCurrentStepId = mCurrentStepId;
		TaskUiControlBean uiControl = mTaskInfo.getUiControl();
		// Without ui-control data the flags keep their earlier values, which are false on first
		// load, so every field stays read-only.
		if (uiControl != null) {
			isEditType = uiControl.isCanEditTaskType();
			isEditDes = uiControl.isCanEditDescription();
			isEditEndTime = uiControl.isCanEditEstimatedEndTime();
			isEditVisiable = uiControl.isCanEditVisibility();
			isEditAttach = uiControl.isCanAddAttachment();
			isShowCopyUser = uiControl.isCanShowTaskUser();
			isShowAttach = uiControl.isCanShowAttachment();
			isAddUser = uiControl.isCanAddTaskUser();
			isDelTask = uiControl.isCanDelTask();
			
			TaskDetailActivity.isAddUser = isAddUser;
			TaskDetailActivity.isDelTask = isDelTask;
			TaskDetailActivity.isAddAttach = isEditAttach;
		}
		List<TaskActionBean> actions = mTaskInfo.getActions();
		Activity activity2 = ActivityController.getActivity(TaskDetailActivity.class.getName());
		if (activity2 != null && activity2 instanceof TaskDetailActivity) {
			// Only a non-empty action list is pushed, so an empty one leaves the host's previous
			// actions in place.
			if (actions != null && actions.size() > 0) {
				((TaskDetailActivity)activity2).setActions(actions);
			}
		}
		refreshBasicInfoView();
		// Both requests need mCurrentStepId and taskId, which are set above.
		initTaskInfoAttachment(mCurrentStepId);
		initTaskInfoUsers();
	}
	
	/**
	 * Shows the description and counter, reveals the arrows and rows the flags allow, then fills
	 * the remaining labels through refreshInfo.
	 */
	private void refreshBasicInfoView() {
		if (mTaskInfo == null) return;
		mTaskInfoDesp.setText(mTaskinfoOldDesp);
		// Counts the trimmed text, so "  ab " shows "2/100".
		tvWordLength.setText(mTaskInfoDesp.getText().toString().trim().length()+"/100");
		if (isEditDes) {
			//点击进入可编辑状态
			mTaskInfoDesp.requestFocus();
			// Moves the cursor to the current selection end after requesting focus.
			mTaskInfoDesp.setSelection(mTaskInfoDesp.getSelectionEnd());
			mTaskInfoDesp.setOnClickListener(this);
		}
		
		if (isEditType) {  //类型可编辑
			ivType.setVisibility(View.VISIBLE);
		}
		if (isEditEndTime) {
			ivEndtime.setVisibility(View.VISIBLE);
		}
		if (isEditVisiable) {
			ivVisiable.setVisibility(View.VISIBLE);
		}
		
		if (isAddUser) {
			ivCopyUser.setVisibility(View.VISIBLE);
		}
		if (isEditAttach) {
			ivAttach.setVisibility(View.VISIBLE);
		}
		if (isShowCopyUser) {
			mLayoutCopyUser.setVisibility(View.VISIBLE);
		} else {
			mLayoutCopyUser.setVisibility(View.GONE);
		}
		if (isShowAttach) {
			mLayoutAttach.setVisibility(View.VISIBLE);
		} else {
			mLayoutAttach.setVisibility(View.GONE);
		}
		refreshInfo();
	}
	
	/**
	 * 刷新预览界面的任务信息
	 */
	private void refreshInfo() {
		// Keeps the existing placeholders when a name field is empty, except the creator, which
		// shows "无".
		if (mTaskInfo == null) return;
		if (!TextUtils.isEmpty(mTaskInfo.getCreatorName())) {
			mTaskCreater.setText(mTaskInfo.getCreatorName());
		}else{
			mTaskCreater.setText("无");
		}
		if (!TextUtils.isEmpty(mTaskInfo.getOriginFlowName())) {
			mTaskInfoTypeTxt.setText(mTaskInfo.getOriginFlowName());
		}
		// Visibility 1 shows private; any other value shows public.
		String taskAccess = mTaskInfo.getVisibility() == 1 ? "私有" : "公开";
		mTaskInfoVisibilityTxt.setText(taskAccess);
		if (isAdded()) {
			// The end time is a decimal millisecond string, and the text "null" counts as unset;
			// any other non-numeric value makes Long.valueOf throw NumberFormatException.
			if (!TextUtils.isEmpty(mTaskInfo.getEstimatedEndTime())&&!"null".equalsIgnoreCase(mTaskInfo.getEstimatedEndTime())) {
				mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
				mTaskInfoEndtimeTxt.setText(Util.getDateString(Long.valueOf(mTaskInfo.getEstimatedEndTime()), "yyyy-MM-dd"));
			}else{
				mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(R.color.tab_text));
			}
		}
		if (!TextUtils.isEmpty(mTaskInfo.getCurrentPhaseName())) {
			mTaskCurrState.setText(mTaskInfo.getCurrentPhaseName());
		}
	}
	
	/**
	 * Shows or hides the participant row from the given bean's ui control, and removes the row's
	 * click listener when adding users is not allowed.
	 */
	private void refreshTaskInfoUser(TaskInfoBean bTaskInfo) {
		if (bTaskInfo == null) {
			return;
		}
		if (bTaskInfo.getUiControl().isCanShowTaskUser()) {
			mLayoutCopyUser.setVisibility(View.VISIBLE);
			if (!bTaskInfo.getUiControl().isCanAddTaskUser()) {
				mLayoutCopyUser.setOnClickListener(null);
			}
		} else {
			mLayoutCopyUser.setVisibility(View.GONE);
		}
	}

	/**
	 * 处理basicinfo 的编辑
	 * @param taskInfo
	 */
	private void handleEditTaskView(TaskInfoBean taskInfo) {
		// Needs the key recorded by editTask to know which field the reply answers.
		if (taskInfo == null || mTaskInfo == null || mCurrentEditType == null) {
			return;
		}
		// Copies the type from the reply but shows the name chosen in the type picker.
		if (mCurrentEditType.equals("originFlowId")) {
			mTaskInfo.setType(taskInfo.getType());
			if(!TextUtils.isEmpty(typeName)){
				mTaskInfoTypeTxt.setText(typeName);
				Activity activity= ActivityController.getActivity(TaskDetailActivity.class.getName());
				if (activity != null && activity instanceof TaskDetailActivity) {
					((TaskDetailActivity)activity).refreshProceed();
				}
			}
		} else if (mCurrentEditType.equals("description")) {
			mTaskInfo.setDescription(taskInfo.getDescription());
			mTaskInfoDesp.setText(taskInfo.getDescription());
			tvWordLength.setText(mTaskInfoDesp.getText().toString().trim().length()+"/100");
		} else if (mCurrentEditType.equals("estimatedEndTime")) {
			mTaskInfo.setEstimatedEndTime(taskInfo.getEstimatedEndTime());
			// The reply's end time is parsed as milliseconds; 0 or less keeps the old text and
			// greys it.
			long endTime = Long.parseLong(taskInfo.getEstimatedEndTime());
			if (isAdded()) {
				if (endTime > 0) {
					mTaskInfoEndtimeTxt.setTextColor(getResources()
							.getColor(R.color.maintab_textcolor_default));
					mTaskInfoEndtimeTxt.setText(Util.getDateString(endTime,
							"yyyy-MM-dd"));
				} else {
					mTaskInfoEndtimeTxt.setTextColor(getResources().getColor(
							R.color.tab_text));
				}
			}
		}
	}
	
	/**
	 * Presets the picker from the end-date label when Util.isValidDate accepts it, otherwise from
	 * the current time formatted as "yyyy-MM-dd HH:mm".
	 */
	private void showDatePicker() {
		String endTimeStr = mTaskInfoEndtimeTxt.getText().toString();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINA);
		String currTimeStr = sdf.format(new Date());
		StringBuffer currTimeBuffer = null;
		boolean isContaisTime = false;
		if (TextUtils.isEmpty(endTimeStr)) {
			currTimeBuffer = new StringBuffer(currTimeStr);
		} else {
			isContaisTime = Util.isValidDate(endTimeStr);
			if (!isContaisTime) {
				currTimeBuffer = new StringBuffer(currTimeStr);
			} else {
				currTimeBuffer = new StringBuffer(endTimeStr);
			}
		}
		customDatePicker.show(currTimeBuffer.toString());
	}
	
	/**
	 * With participants already present, opens the participant list and passes the same list as
	 * both "existList" and "allList"; with none it opens member selection if adding is allowed,
	 * otherwise it only shows a hint. Both screens return under REQUEST_COPYUSER.
	 */
	private void addCopyUser() {
		Intent intent = new Intent();
		if (mTaskInfoUsers != null && mTaskInfoUsers.size() > 0) {
			intent.setClass(getActivity(),
					TaskCopyUserListActivity.class).setFlags(TaskCopyUserListActivity.FLAG_COPYUSER_TASK);
			intent.putExtra("existList", (Serializable) mTaskInfoUsers).putExtra("allList", (Serializable) mTaskInfoUsers)
			.putExtra("isCanAddUser", isAddUser);
			intent.putExtra("taskId", taskId).putExtra("mCurrentPhaseId", mCurrentPhaseId);
			// The extra is written only when true, so the list screen sees its own default
			// otherwise.
			if (isEnd) {
				intent.putExtra("isEnd", isEnd);
			}
			getActivity().startActivityForResult(intent, REQUEST_COPYUSER);
		} else {
			if (isAddUser) {
				intent.setClass(getActivity(),
						MemberSelectActivity.class).setFlags(MemberSelectActivity.FLAG_COPYUSER_TASK);
				intent.putExtra("isSelectDep", true);
				intent.putExtra("taskId", taskId).putExtra("mCurrentPhaseId",
						mCurrentPhaseId);
				getActivity().startActivityForResult(intent, REQUEST_COPYUSER);
				
			} else {
				ToastUtils.show(getActivity(),
						getResources().getString(R.string.text_tip_copyuser));  //任务参与人
			}
		}
	}
	
	/**
	 * 参与人姓名，以中文逗号分隔
	 */
	private String getMemeberNames() {
		if (mTaskInfoUsers != null && mTaskInfoUsers.size() > 0) {
			int size = mTaskInfoUsers.size();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) {
				TaskInfoUserDetailBean user = mTaskInfoUsers.get(i);
				if (i == size - 1) {
					sb.append(user.getUserName());
				} else {
					sb.append(user.getUserName() + "，");
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Set when a type is picked and read when the EDITTASK reply for "originFlowId" arrives.
	 */
	private String typeName;    //选中的任务类型名称
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Tapping the description opens the confirm bar and counter only when editing is allowed.
		case R.id.et_title:
			if(isEditDes){
				mTaskInfoDesp.requestFocus();
				mTaskInfoDesp.setFocusableInTouchMode(true);
				tvWordLength.setVisibility(View.VISIBLE);
				layoutDesSure.setVisibility(View.VISIBLE);
				tvWordLength.setText(mTaskInfoDesp.getText().toString().trim().length()+"/100");
			}else{
				ToastUtils.show(getActivity(),getResources().getString(R.string.text_tip_desc)); 
			}
			break;
		case R.id.layout_task_attach:
			// With no attachments the row does nothing; otherwise the list screen is opened with
			// adding disabled by FLAG_CANNOT_ADD_ATTACH.
			if (StringUtil.isListEmpty(mTaskAttachments)) {
				return;
			}
			Intent intent = new Intent(getActivity(), AttachListActivity.class);
			intent.putExtra("mTaskAttachments", (Serializable)mTaskAttachments)
			.putExtra("taskId", taskId)
			.putExtra("mCurrentStepId", mCurrentStepId)
			.putExtra("typeFlag", AttachListActivity.TYPE_TASK);
			intent.setFlags(AttachListActivity.FLAG_CANNOT_ADD_ATTACH);
			getActivity().startActivityForResult(intent, REQUEST_ATTACH_LIST); //多个附件判断之后跳转
			break;
		case R.id.layout_task_type: //点击跳到类型列表
			if (isEditType) {
				Intent typeIntent = new Intent(getActivity(), TaskTypeListActivity.class);
				getActivity().startActivityForResult(typeIntent, REQUEST_TYPE);
			} else {
				ToastUtils.show(getActivity(),getResources().getString(R.string.text_tip_type));
			}
			break;
		case R.id.layout_task_endtime:
			if (isEditEndTime) {
				showDatePicker();  //点击跳到时间转盘
			} else {
				ToastUtils.show(getActivity(),getResources().getString(R.string.text_tip_endtime));
			}
			break;
		case R.id.layout_task_visibility:
			if (isEditVisiable) {
				// Flag value 10 and the current visibility are passed to the permission screen as
				// they are.
				getActivity().startActivityForResult( //点击跳到可见性
						new Intent(getActivity(),
								TaskPremissionListActivity.class)
								.setFlags(10)
								.putExtra("visiable", mTaskInfo.getVisibility())
								.putExtra("taskId", taskId), REQUEST_VISIABLE);
			} else {
				ToastUtils.show(getActivity(),getResources().getString(R.string.text_tip_visiable)); //可见性
			}
			break;
			
		case R.id.layout_task_copyuser://点击走到添加参与人界面
			addCopyUser();
			break;
			
		case R.id.taskinfo_cancel://点击取消按钮
			// Restores the text loaded with the basic info and sends nothing.
			layoutDesSure.setVisibility(View.GONE);
			mTaskInfoDesp.setText(mTaskinfoOldDesp);
			break;
		case R.id.taskinfo_ok://点击确定按钮
			layoutDesSure.setVisibility(View.GONE);
			// Empty text and text over 100 characters are rejected with a toast before any
			// request; the limit counts the untrimmed length, while the counter shows the trimmed
			// one.
			String summary;
			if(mTaskInfoDesp.getText()==null){
				summary = "";
			}else{
				summary = mTaskInfoDesp.getText().toString();
			}
			if (TextUtils.isEmpty(summary)) {
				Toast.makeText(getActivity(), getString(R.string.task_text10), Toast.LENGTH_SHORT).show();
				return;
			}else{
				if(summary.length()>100){
					ToastUtils.show(getActivity(),getResources().getString(R.string.task_text_size)+"100"+"字");
					return;
				}
			}
			editTask("description", summary);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * String values are quoted and escaped; any other value is inserted through its toString
	 * unquoted, so a Long becomes a JSON number. Keys are inserted as they are.
	 */
	private String getJson(String key, Object value) {
		if (value instanceof String) {
			return "{\"" + key + "\":" + "\""+escapeJson((String) value) + "\"}";
		}
		return "{\"" + key + "\":" + value + "}";
	}

	/**
	 * Escapes the quote, backslash, newline, carriage return and tab, so a"b\ becomes a\"b\\;
	 * other characters, including other control characters, pass through unchanged.
	 */
	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void initDatePicker() {
		new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		// The chosen time is converted to milliseconds and compared with today's date string
		// parsed by the same helper, so any choice on or before today is refused with a dialog; a
		// later one is sent as a Long estimatedEndTime.
		customDatePicker = new CustomDatePicker(getActivity(), new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					long estime = Util.getTimeForDateStr(time);
					long currentdate = Util.getTimeForDateStr(Util.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"));
					// 截止时间须晚于今天
					if (estime <= currentdate) {
						DialogUtil.showDialog(getActivity(), 0, getString(R.string.task_text15), 0, null);
					} else {
						editTask("estimatedEndTime", estime);
					}
				}
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00");
		customDatePicker.showSpecificTime(false);
		customDatePicker.setIsLoop(false);
	}
	/**
	 * 拍照（上传到动态上*/
	private void   photo(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File vFile = new File(FileCache.getCacheDir("image"), String.valueOf(System.currentTimeMillis())+".jpeg");
		if (!vFile.getParentFile().exists())
		   vFile.getParentFile().mkdirs();
		if (!vFile.exists()) {
		try {
		// A failure to create the file is only logged; path is still set and the camera is still
		// started.
		vFile.createNewFile();
		} catch (IOException e) {
		e.printStackTrace();
		 }
		}
		path = vFile.getPath();
		Uri uri = Uri.fromFile(vFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		PictureUtil.startCameraActivity(getActivity(),intent, REQUEST_CHOOSEPHOTO);  //拍照
		} else{
		    	Log.i("xx", "SD card is not avaiable/writeable right now.");
		    	DialogUtil.showToast(getActivity(), "请检查SD卡");
		}
		
	}
	/**
	 * 从本地相册选择*/
	private void  addNewTaskImage(){       
		// The pick result returns as REQUEST_TAKEPHOTO and is handled by addTaskImage.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		getActivity().startActivityForResult(intent,REQUEST_TAKEPHOTO);  //系统相册  
	}
	
//保存
private void addTaskImage(Intent data) {
	// Resolves the picked image to a file and uploads it. A content uri is resolved through the
	// DATA column and a file uri through its path; either is kept only with a jpg, jpeg, png, bmp
	// or gif extension, matched case-sensitively. When no file results, the image is decoded
	// through MediaStore and saved by ImageUtils.saveAlumeBitmap.
	Uri uri = data.getData();
	File file = null;
	String[] filePathColumn = { MediaStore.Images.Media.DATA };
	if (uri != null && uri.toString().startsWith("content:/")) {
		Cursor cursor = getActivity().managedQuery(uri, filePathColumn, null, null, null);
		if (cursor != null) {
			try {
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				cursor.moveToFirst();
				String path = cursor.getString(columnIndex);
				file = new File(path);
				// The content-uri path must also exist on disk; the file-uri branch only checks
				// the extension.
				if (file.exists() && null != path && path.indexOf(".") != -1) {
					// An upper-case extension such as "IMG_1.PNG" fails this test, so file becomes
					// null and the bitmap fallback below is used.
					if ("jpg".equals(path.substring(path.lastIndexOf(".") + 1)) 
							|| "jpeg".equals(path.substring(path.lastIndexOf(".") + 1))
							|| "png".equals(path.substring(path.lastIndexOf(".") + 1))
							|| "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
							|| "gif".equals(path.substring(path.lastIndexOf(".") + 1)))
						file = new File(path);
					else
						file = null;
				} else {
					file = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} else if (uri != null && uri.toString().startsWith("file://") 
			&& uri.getPath() != null) {
		String path = uri.getPath();
		if (null != path && path.indexOf(".") != -1) {
			if ("jpg".equals(path.substring(path.lastIndexOf(".") + 1))
					|| "jpeg".equals(path.substring(path.lastIndexOf(".") + 1))
					|| "png".equals(path.substring(path.lastIndexOf(".") + 1))
					|| "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
					|| "gif".equals(path.substring(path.lastIndexOf(".") + 1)))
				file = new File(path);
			else
				file = null;
		}
	}

	Bitmap bitmap = null;
	// The fallback runs only when a uri was given and no usable file was found above.
	if (uri != null && file == null) {
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = ImageUtils.saveAlumeBitmap(bitmap);
	}
	
	
	
		// When no file could be produced nothing is uploaded and no message is shown.
		if (file != null) {
        pathlist = new ArrayList<String>();
        String strImgPath = file.getAbsolutePath();
        pathlist.add(strImgPath);
        addsendNewTaskUploadingImage(taskId);
		}
      
}
/*发布上传图片*/
 private void  addsendNewTaskUploadingImage(String taskId){
	  // Uploads only the last path in pathlist, in one request from position 0. A file of length 0
	  // or one that is missing (File.length returns 0 then) is skipped without any message; the
	  // reply arrives as UPLOADTASKFILE.
	  if(!pathlist.isEmpty()){   
	   Map<String, String> params = new HashMap<String, String>();
       File srcFile;
	   srcFile = new File(pathlist.get(pathlist.size()-1));
	   params.put("fileName", srcFile.getName());  //文件名字
	   Log.e("taskNew", "图片名称"+params.get("fileName"));
	   Log.e("taskNew", "图片地址"+srcFile.getPath());
	   long fileSize = 0L;
	   try{
		   fileSize = srcFile.length();
		   params.put("position", "0");
		   params.put("size", fileSize+"");
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	   Log.e("taskNew", "图片大小"+params.get("size"));
	   if(fileSize>0){
		       // Falls back to the app-wide workspace id when none was passed in from the host.
		       String workSpaceTmp = !TextUtils.isEmpty(workspaceId)? workspaceId :  Constants.getWorkspaceId();
      	       ProgressUtil.showProgressDialog(getActivity(), getString(R.string.taskdetails_text15));
      	       mTaskService.uploadTaskFile(workSpaceTmp, taskId, mCurrentStepId, "", srcFile.getName(), fileSize, "", srcFile, this, mHandler);
	        }  
	    } 
 }
 /*显示弹框添加附件*/
 public void showAttachDialog() {
	 //显示底部弹出框
		((XieZhuBaseActivity)getActivity()).initImgDialog(accachOnClickListener, getResources().getString(R.string.oneself_take_photo), 
	    		getResources().getString(R.string.oneself_from_gallery), getResources().getString(R.string.oneself_camera), 
	    		getResources().getString(R.string.oneself_from_cloud), getResources().getString(R.string.oneself_from_file), null);
		// The dialog is owned by the base activity; this fragment only keeps a reference to show
		// and dismiss it.
		mBottomDialog = ((XieZhuBaseActivity)getActivity()).mBottomDialog;
		mBottomDialog.show();
 }
}
