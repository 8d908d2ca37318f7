/*
 * Lets the user pick one workflow action for a task, add an optional note of up to 200 characters,
 * attach files, and submit the action to the task service. The intent supplies the task, step,
 * users and actions. Actions that have sub-actions are flattened into the list, and an empty list
 * finishes the screen at once. A list tap caches the chosen action, and the confirm button runs
 * controlAction, which either submits directly (after an optional confirmation dialog) or, for a
 * transfer, first opens a member picker whose result fills the shared taskAction. Every service
 * call reports through one ThreadCallback that posts a Message to mHandler, which then updates the
 * attachment count or sets the result code and finishes.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.common.CameraActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskActionBean;
import com.gardevik.cp.bean.TaskActionRequest;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityController;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task action screen; attachments from the camera, gallery, cloud picker or capture screen all
 * come back through onActivityResult and the shared callback.
 */
public class TaskOperationActivity extends XieZhuBaseActivity {

	private static final int REQUEST_CODE_TRANSFER = 10;
	private static final int REQUEST_CODE_ARCHIVE = 11;

	/**
	 * Result codes returned to the caller: delete and reject-to-first after those actions succeed,
	 * and RESULT_HAVE_OPTION when the user leaves via back before any change, carrying the typed
	 * note.
	 */
	public static final int RESULT_CODE_DELETE = 10;
	public static final int RESULT_CODE_REJECT_FIRST = 11;
	public static final int RESULT_HAVE_OPTION = 12;
	/**
	 * Maximum trimmed note length; the counter under the note shows the characters left out of
	 * this.
	 */
	private static final int WORD_LENGTH = 200;

	/**
	 * Request codes for the attachment sources, each handled by a matching case in
	 * onActivityResult.
	 */
	private static final int REQUEST_CLOUDATTACH = 15;
	private static final int REQUEST_STATE_CAMERA = 18;
	private static final int REQUEST_TAKEPHOTO = 14;
	private static final int REQUEST_CHOOSEPHOTO = 16;
	private static final int REQUEST_ATTACH_LIST = 17;

	private TaskService mTaskService;
	/**
	 * actionBean is the request that gets serialized, and its map is pointed at taskAction just
	 * before submission; taskAction collects option, taskId and assigneeId across controlAction
	 * and the transfer result.
	 */
	private TaskActionRequest actionBean = new TaskActionRequest();
	private TaskAction taskAction = new TaskAction();

	/**
	 * Flattened action list backing the adapter; list positions index into it.
	 */
	private List<TaskActionBean> mTaskActions = new ArrayList<TaskActionBean>();
	private List<TaskInfoUserDetailBean> allUserList = new ArrayList<TaskInfoUserDetailBean>();
	/**
	 * Attachments added on this screen: replaced wholesale by results from the attachment list or
	 * capture screen, and appended to by upload callbacks.
	 */
	private ArrayList<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();

	private String taskId, mCurrentStepId;
	public String workspaceId;
	private EditText etNotice;
	private ListView listview;
	private LinearLayout layoutOperation;
	private LinearLayout layoutAttach;
	private TextView tvAttachNum;

	private OperationAdapter adapter;

	private TaskActionBean action;// 当前种情况只能同时进行一个操作。将当前操作缓存

	private TextView tvWordLength, tvConfirm;
	/**
	 * isAddAttach gates adding attachments, isUpdate records that the service has changed the task
	 * and decides what back returns, and isChooseMember marks that a transfer target has been
	 * picked so the next confirm submits.
	 */
	private boolean isAddAttach;
	private boolean isUpdate = false;
	private boolean isChooseMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path so a photo started before the activity was recreated can
		// still be uploaded when the result arrives.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
		}
		// The custom title feature has to be requested before setContentView or the window rejects
		// it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_task_operation);
		// initView must run before getIntentData, which writes into etNotice, tvWordLength and the
		// adapter.
		initView();
		getIntentData();
		setTitle(this);
		mTaskService = new TaskService(this);
		setUmengStatistical("TaskOperation");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}

	/**
	 * Builds descriptor maps for TitleUtil: a left back button wired to onClickListener and the
	 * centred screen title.
	 */
	public void setTitle(Activity activity) {
		Map<String, Object> mapLayout = new HashMap<String, Object>();
		mapLayout.put("layoutId", R.layout.common_titlebar);
		mapLayout.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapBack = new HashMap<String, Object>();
		mapBack.put("view_id", R.id.common_titlebarleft_btn);
		mapBack.put("view_text", getString(R.string.app_title_lefttxt2));
		mapBack.put("view_bg", R.color.transparent);
		mapBack.put("view_listener", onClickListener);
		viewList.add(mapBack);
		Map<String, Object> mapTitle = new HashMap<String, Object>();
		mapTitle.put("view_id", R.id.common_titlebarcenter_txtv);
		mapTitle.put("view_text", getString(R.string.text_operation));
		viewList.add(mapTitle);

		TitleUtil.getTitleUtil().setTitle(activity, mapLayout, viewList, true);
	}

	private void initView() {
		// The text watcher is attached here, so any later setText on the note also refreshes the
		// counter.
		etNotice = (EditText) findViewById(R.id.et_notice);
		layoutAttach = (LinearLayout) findViewById(R.id.layout_attach);
		tvAttachNum = (TextView) findViewById(R.id.tv_attach_num);
		layoutAttach.setOnClickListener(onClickListener);
		listview = (ListView) findViewById(R.id.listview);
		layoutOperation = (LinearLayout) findViewById(R.id.layout_opera);
		tvWordLength = (TextView) findViewById(R.id.tv_length);
		tvConfirm = (TextView) findViewById(R.id.btn_ok);

		adapter = new OperationAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);

		etNotice.addTextChangedListener(textWatchListener);
		tvConfirm.setOnClickListener(onClickListener);

	}

	/**
	 * Reads the task context from the launching intent; an intent without actions closes the
	 * screen.
	 */
	private void getIntentData() {
		Intent intent = getIntent();
		if (intent == null)
			return;
		taskId = intent.getStringExtra("taskId");
		mCurrentStepId = intent.getStringExtra("mCurrentStepId");
		isAddAttach = intent.getBooleanExtra("isAddAttach", false);
		@SuppressWarnings("unchecked")
		List<TaskActionBean> taskActions = (List<TaskActionBean>) intent
				.getSerializableExtra("mTaskActions");
		allUserList = (List<TaskInfoUserDetailBean>) intent
				.getSerializableExtra("allUserList");
		workspaceId = intent.getStringExtra("workspaceId");
		if (TextUtils.isEmpty(workspaceId)) {
			workspaceId = Constants.getWorkspaceId();
		}
		if (TextUtils.isEmpty(workspaceId)) {
			workspaceId = Constants.getWorkspaceId();
		}
		String option = intent.getStringExtra("option");
		// The counter is set from the empty field first; setting a passed-in note afterwards fires
		// the watcher, which recomputes it.
		int length = etNotice.getText().toString().trim().length();
		tvWordLength.setText((WORD_LENGTH - length) + "/" + WORD_LENGTH);
		if (!TextUtils.isEmpty(option)) {
			etNotice.setText(option);
		}

		// Flattening: an action with a non-empty sub-action list contributes its sub-actions
		// instead of itself, so [A(sub B, C), D] becomes [B, C, D].
		if (taskActions != null && taskActions.size() > 0) {
			for (TaskActionBean actionBean : taskActions) {
				List<TaskActionBean> sublist = actionBean.getSubActionList();
				if (sublist != null && sublist.size() > 0) {
					mTaskActions.addAll(sublist);
				} else {
					mTaskActions.add(actionBean);
				}
			}
			if (mTaskActions != null && mTaskActions.size() > 0) {
				adapter.setData(mTaskActions);
			} else {
				finish();
			}

		} else {
			layoutOperation.setVisibility(View.GONE);
			finish();
		}

	}

	/**
	 * @Description 对任务执行选中的操作
	 */
	private void controlAction() {
		if (action == null || TextUtils.isEmpty(action.getCode()))
			return;
		// The note is trimmed; over 200 characters aborts with a hint, and an empty note is sent
		// as an empty string.
		String content = etNotice.getText().toString().trim();
		if (content.length() > WORD_LENGTH) {
			ToastUtils.show(this,
					this.getResources().getString(R.string.task_tip_option));
			return;
		}
		String code = action.getCode();
		if (!TextUtils.isEmpty(content)) {
			taskAction.option = content;
		} else
			taskAction.option = "";
		taskAction.taskId = taskId;
		// Direct-submit actions go straight to the service. When confirmation is needed and text
		// exists, the dialog gets a cancel listener with a null code and an OK listener carrying
		// the code and request.
		if (action.isDirectSubmit()) {
			actionBean.map = taskAction;
			if (action.isNeedConfirm()
					&& !TextUtils.isEmpty(action.getConfirmText())) {
				commonDialog = DialogUtil.showCommonDialog(
						this,
						getString(R.string.reminder),
						action.getConfirmText(),
						null,
						getString(R.string.cancel),
						getString(R.string.ok),
						new ActionOnClickListener(null, null),
						new ActionOnClickListener(code, actionBean)
						);
			} else
				controlTask(code, actionBean);
		} else {

			// Transfer is a two-step flow: the first confirm opens a single-select member picker,
			// passing the task's current users as the existing list; once a member is chosen, the
			// next confirm submits.
			if ("actTransfer".equals(code)) {
				if (isChooseMember) {
					controlTask(code, actionBean);
				} else {
					Intent intent = new Intent(this,
							MemberSelectActivity.class).setFlags(MemberSelectActivity.FLAG_SIGLE_SELECT)
									.putExtra("taskId", taskId);
					if (allUserList != null && allUserList.size() > 0) {
						intent.putExtra("existList",
								(Serializable) convertExistUser());
					}
					startActivityForResult(intent, REQUEST_CODE_TRANSFER);
				}

			}
			if ("actDeleteTask".equals(code)) {
				String userId = "";
				if (TextUtils.isEmpty(userId))
					return;
				taskAction.targetId = userId;
			}

		}

	}

	/**
	 * @Description 将任务中的执行者，转换为流转的参与者
	 */
	private List<User> convertExistUser() {
		// Maps each task user to a User with only id and name; a null or empty source yields an
		// empty list.
		List<User> existList = new ArrayList<User>();
		if (!StringUtil.isListEmpty(allUserList)) {
			for (TaskInfoUserDetailBean detailBean : allUserList) {
				User user = new User();
				user.setUserId(detailBean.getUserId());
				user.setName(detailBean.getUserName());
				existList.add(user);
			}
		}
		return existList;
	}

	/**
	 * Shared click handler for the title bar, the attachment row, the confirm button and the items
	 * of the bottom attachment dialog.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Hides the keyboard first so it does not stay open over the next screen or dialog.
			hiddenInputMethod();
			int id = view.getId();
			switch (id) {
			case R.id.common_titlebarleft_btn:
			case R.id.common_titlebarleft_imgv:
			case R.id.common_titlebarleft_layout:
				// After a successful service change the caller gets RESULT_OK. Otherwise the typed
				// note goes back under "option", the same key getIntentData reads on entry.
				if (isUpdate) {
					setResult(Activity.RESULT_OK);
				} else {
					String option = etNotice.getText().toString();
					Intent i = getIntent();
					i.putExtra("option", option);
					setResult(RESULT_HAVE_OPTION, i);
				}
				finish();
				break;
			case R.id.layout_attach:
				// With no attachments, the picker opens only when adding is allowed, and otherwise
				// a hint is shown. With attachments, the list opens, and FLAG_CANNOT_ADD_ATTACH is set
				// only when adding is not allowed.
				if (mTaskAttachments.size() == 0) {
					if (isAddAttach) {
						showAttachDialog();
					} else {
						ToastUtils.show(TaskOperationActivity.this,
								getResources().getString(
										R.string.text_tip_attach));
					}

				} else {
					Intent intent = new Intent(TaskOperationActivity.this,
							AttachListActivity.class);
					intent.putExtra("mTaskAttachments", mTaskAttachments)
							.putExtra("taskId", taskId)
							.putExtra("mCurrentStepId", mCurrentStepId)
							.putExtra("typeFlag", AttachListActivity.TYPE_TASK);
					if (!isAddAttach)
						intent.setFlags(AttachListActivity.FLAG_CANNOT_ADD_ATTACH);
					intent.putExtra("isRefresh", false);
					startActivityForResult(intent, REQUEST_ATTACH_LIST);
				}
				break;
			case R.id.btn_ok:
				// Confirm does nothing until a list row has supplied an action with a code.
				if (action != null && !TextUtils.isEmpty(action.getCode())) {
					controlAction();
				}
				break;
			// Gallery picker; the dialog is dismissed first so it does not linger over the
			// chooser.
			case R.id.tv_zero:
				if (mBottomDialog != null)
					mBottomDialog.dismiss();
				addNewTaskImage();
				break;
			case R.id.tv_second:
				if (mBottomDialog != null) {
					mBottomDialog.dismiss();
				}
				// Cloud file picker, scoped to the global workspace id rather than the one passed
				// in.
				Intent intent = new Intent();
				intent.setClass(TaskOperationActivity.this,
						SelectFileActivity.class);
				intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
				startActivityForResult(intent, REQUEST_CLOUDATTACH);
				break;
			case R.id.tv_first:
				if (mBottomDialog != null)
					mBottomDialog.dismiss();
				// In-app capture screen; its result is the whole updated attachment list, handled
				// in the REQUEST_STATE_CAMERA case.
				Intent intent_camera = new Intent(TaskOperationActivity.this,
						CameraActivity.class).setFlags(CameraActivity.FLAG_TASK);
				intent_camera.putExtra("taskId", taskId);
				intent_camera.putExtra("stepId", mCurrentStepId);
				intent_camera.putExtra("workspaceId", Constants.getWorkspaceId());
				intent_camera.putExtra("isRefresh", false);
				startActivityForResult(intent_camera, REQUEST_STATE_CAMERA);
				break;
			case R.id.tv_forth:
				if (mBottomDialog != null)
					mBottomDialog.dismiss();
				// System camera; the full-size image is written to a prepared file, see photo().
				photo();
				break;
			case R.id.dialog_bottom_list_cancel:
				if (mBottomDialog != null)
					mBottomDialog.dismiss();
				break;
			}
		}

	};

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
			// Remaining = 200 minus the trimmed length: 150 characters shows "50/200", and
			// anything over 200 clamps to "0/200" while controlAction refuses to submit.
			int length = etNotice.getText().toString().trim().length();
			if (length <= WORD_LENGTH) {
				tvWordLength.setText((WORD_LENGTH - length) + "/" + WORD_LENGTH);
			}
			if (length > WORD_LENGTH) {
				tvWordLength.setText("0/" + WORD_LENGTH);
			}
		}

	};

	/**
	 * ActionOnClickListener 按钮事件监听器
	 */
	class ActionOnClickListener implements View.OnClickListener {
		private String actionCode;
		TaskActionRequest request;

		private ActionOnClickListener(String actionCode,
				TaskActionRequest request) {
			this.actionCode = actionCode;
			this.request = request;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.commondialog_left_btn:
				if (commonDialog != null)
					commonDialog.dismiss();
				break;
			// OK closes the dialog before submitting so the progress dialog shows alone.
			case R.id.commondialog_right_btn:
				if (commonDialog != null)
					commonDialog.dismiss();
				controlTask(actionCode, request);
				break;
			}
		}
	}

	/**
	 * @param actionCode
	 * @param request
	 * @Description 请求后台服务执行任务操作
	 */
	private void controlTask(String actionCode, TaskActionRequest request) {
		// Returns silently without a task id, code or request, or when serialization yields
		// nothing.
		if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(actionCode)
				|| request == null)
			return;
		String json = FastJsonUtils.toJson(request);
		if (TextUtils.isEmpty(json))
			return;
		ProgressUtil.showProgressDialog(this,
				getResources().getString(R.string.taskdetails_text15));
		// The serialized request travels as a single-entry list holding one "json" map; the
		// outcome arrives via callback as EXCUTETASKINFOACTION.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> listmap = new HashMap<String, String>();
		listmap.put("json", json);
		list.add(listmap);
		mTaskService.excuteTaskinfoAction(workspaceId, taskId, actionCode,
				list, callback);

		// Tracking is recorded once the request is sent, whatever the server later answers.
		setTrackCollect(actionCode);
	}

	/**
	 * @param actionCode
	 * @Description 对任务接口的统计
	 */
	private void setTrackCollect(String actionCode) {
		// Each known action code sends its own fixed event pair; other codes send nothing.
		if (TextUtils.isEmpty(actionCode)) {
			return;
		}
		if ("actPass".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400401");
		}
		if ("actRejectPrestep".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400402");
		}
		if ("actRejectFirst".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400403");
		}
		if ("actTransfer".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400405");
		}
		if ("actDeleteTask".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400406");
		}
		if ("actTermination".equals(actionCode)) {
			TrackingUtil.setTrackCollect("14", "1400407");
		}
	}

	public void showAttachDialog() {
		// Builds the bottom dialog through the base class, with onClickListener as its click
		// handler; its item ids are handled in the tv_* cases above.
		initImgDialog(onClickListener, this.getResources().getString(
				R.string.oneself_take_photo), this.getResources().getString(
				R.string.oneself_from_gallery), this.getResources().getString(
				R.string.oneself_camera), this.getResources().getString(
				R.string.oneself_from_cloud), null);
		mBottomDialog.show();
	}

	/**
	 * Row last tapped in the action list; the transfer result writes the chosen member's name into
	 * its second text view.
	 */
	private View selectView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every cancelled screen is ignored.
		if (resultCode == RESULT_CANCELED)
			return;
		switch (requestCode) {
		case REQUEST_CODE_TRANSFER:
			// A result without a user id is ignored, leaving the transfer unprepared.
			if (RESULT_OK == resultCode) {
				User user = (User) data.getSerializableExtra("user");
				if (user == null || TextUtils.isEmpty(user.getUserId()))
					return;
				isChooseMember = true;
				if (selectView != null) {
					OperationAdapter.ViewHolder viewHolder = (OperationAdapter.ViewHolder) selectView.getTag();
					viewHolder.tvText2.setText(user.getDisplayName());
				}
				// Sets the assignee and reattaches taskAction so the next confirm submits the
				// transfer with it.
				taskAction.assigneeId = user.getUserId();
				actionBean.map = taskAction;
			}
			break;
		case REQUEST_TAKEPHOTO:
			if (RESULT_OK == resultCode) {
				// Bimp.selectedPaths holds at most 9 entries, and a new photo is not added to it once it is
				// full; it is then appended to pathlist directly.
				// Each entry is mapped to a .jpeg name in the image cache; for example
				// ".../123.jpeg" keeps "123". Only the last entry of pathlist is uploaded.
				if (Bimp.selectedPaths.size() < 9) {
					Bimp.selectedPaths.add(path);
				}
				// pathlist is rebuilt from scratch on every capture.
				pathlist = new ArrayList<String>();
				for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
					String uriString = Bimp.selectedPaths.get(i);
					int startIndex = uriString.lastIndexOf("/");
					int endIndex = uriString.lastIndexOf(".");
					String subString = uriString.substring(startIndex + 1,
							endIndex);
					pathlist.add(FileCache.getCacheDir("image") + subString
							+ ".jpeg");
				}
				// When the selection list is full the fresh photo is not in it, so it is appended
				// here and becomes the uploaded last entry.
				if (path != null && !Bimp.selectedPaths.contains(path)) {
					pathlist.add(path);
				}
				if (!pathlist.isEmpty())
					addsendNewTaskUploadingImage(taskId);
			}
			break;
		case REQUEST_CLOUDATTACH:
			// The cloud picker signals success with its own result code, not RESULT_OK.
			if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
				FileItem selectedFile = (FileItem) data
						.getSerializableExtra("selectFileItem");
				if (selectedFile != null) {
					String selectedFileId = selectedFile.getId();
					ProgressUtil.showProgressDialog(
							this,
							getString(R.string.tasktodo_text1));
					// Registers the chosen cloud file as an attachment by id; the reply comes back
					// as ADDTASKINFOATTACHMENT.
					uploadSelectedFiles(selectedFileId,
							selectedFile.getFileName());
				}
			}
			break;
		case REQUEST_CHOOSEPHOTO:// 从相册选取图片
			if (data != null && RESULT_OK == resultCode) {
				addTaskImage(data);
			}
			break;
		case REQUEST_ATTACH_LIST:// 附件列表
			if (RESULT_OK == resultCode) {
				// The attachment list screen returns the full list, which replaces ours; the count
				// colour reflects empty or not, and an open TaskDetailActivity is asked to
				// refresh.
				mTaskAttachments = (ArrayList<AttachmentBean>) data
						.getSerializableExtra("mTaskAttachments");
				if (mTaskAttachments != null && mTaskAttachments.size() > 0) {
					tvAttachNum.setTextColor(getResources().getColor(
							R.color.maintab_textcolor_default));
					tvAttachNum.setText(mTaskAttachments.size() + "个附件");
					Activity activity = ActivityController
							.getActivity(TaskDetailActivity.class.getName());
					if (activity != null
							&& activity instanceof TaskDetailActivity) {
						((TaskDetailActivity) activity).refreshProceed();
					}
				} else {
					tvAttachNum.setTextColor(getResources().getColor(
							R.color.tab_text));
					tvAttachNum.setText(0 + "个附件");
				}

			}

			break;

		case REQUEST_STATE_CAMERA:
			// The capture screen is judged only by whether it returned an attachment list, not by
			// its result code.
			if (data.getSerializableExtra("mTaskAttachments") != null) {
				mTaskAttachments = (ArrayList<AttachmentBean>) data
						.getSerializableExtra("mTaskAttachments");
				if (mTaskAttachments != null && mTaskAttachments.size() > 0) {
					tvAttachNum.setTextColor(getResources().getColor(
							R.color.maintab_textcolor_default));
					tvAttachNum.setText(mTaskAttachments.size() + "个附件");
					Activity activity = ActivityController
							.getActivity(TaskDetailActivity.class.getName());
					if (activity != null
							&& activity instanceof TaskDetailActivity) {
						((TaskDetailActivity) activity).refreshProceed();
					}
				} else {
					tvAttachNum.setTextColor(getResources().getColor(
							R.color.tab_text));
					tvAttachNum.setText(0 + "个附件");
				}

			}

			break;
		}
		// Passed on to the base class after local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Absolute path of the file the system camera writes into; kept across recreation through the
	 * saved instance state.
	 */
	private String path;

	/**
	 * 拍照
	 */
	private void photo() {

		// External storage must be mounted because the photo goes into the file cache.
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("xx", "SD card is not avaiable/writeable right now.");
			DialogUtil.showToast(this, "请检查SD卡");
			return;
		}
		// 跳转到系统的拍照界面
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定存储路径，这样就可以保存原图了
		File file = new File(FileCache.getCacheDir("image"),
				String.valueOf(System.currentTimeMillis()) + ".jpeg");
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
		// path is stored before launching so onActivityResult knows which file to upload.
		path = file.getPath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		PictureUtil.startCameraActivity(TaskOperationActivity.this, intent,
				REQUEST_TAKEPHOTO);
	}

	/**
	 * 从相册选取要上传的图片
	 */
	private void addNewTaskImage() {
		// Asks any app that can open images for one openable item; the reply is handled by
		// addTaskImage.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CHOOSEPHOTO);
	}

	/**
	 * Local files queued for upload; only the last entry is sent each time.
	 */
	private List<String> pathlist;

	/**
	 * 发送任务本地上传图片
	 * 
	 * @param taskId
	 */
	private void addsendNewTaskUploadingImage(String taskId) {
		// Uploads only the last path. A zero length, such as for a missing file, skips the upload
		// with no message and no progress dialog.
		if (!pathlist.isEmpty()) {
			Map<String, String> properties = new HashMap<String, String>();
			File file = new File(pathlist.get(pathlist.size() - 1));
			properties.put("fileName", file.getName());
			Log.e("taskNew", "图片名称" + properties.get("fileName"));
			Log.e("taskNew", "图片地址" + file.getPath());
			long fileSize = 0;
			try {
				fileSize = file.length();
				properties.put("position", "0");
				properties.put("size", fileSize + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("taskNew", "图片大小" + properties.get("size"));
			if (fileSize > 0) {
				ProgressUtil.showProgressDialog(this,
						getString(R.string.taskdetails_text15));
				// The result arrives through callback as UPLOADTASKFILE, and mHandler is passed on
				// to the service as well.
				mTaskService.uploadTaskFile(workspaceId, taskId,
						mCurrentStepId, "", file.getName(), fileSize, "", file,
						callback, mHandler);
			}
		}

	}

	/**
	 * 添加图片后处理图片path
	 * 
	 * @param data
	 */
	private void addTaskImage(Intent data) {
		// Resolves the picked image to a local file: a content URI is looked up through its DATA
		// column, a file URI is used directly, and anything else is decoded and saved as a new
		// file.
		File picFile = null;
		Uri originalUri = data.getData();
		Bitmap bitmap = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		if (originalUri != null
				&& originalUri.toString().startsWith("content:/")) {
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			if (cursor != null) {
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					picFile = new File(path);
					// Accepted only when the file exists and its extension is exactly jpg, jpeg,
					// png, bmp or gif; the check is case-sensitive, so "a.JPG" falls through to
					// the decode path.
					if (picFile.exists()
							&& path != null
							&& path.indexOf(".") != -1
							&& ("jpg".equals(path.substring(path
									.lastIndexOf(".") + 1))
									|| "jpeg".equals(path
											.substring(path
													.lastIndexOf(".") + 1))
									|| "png".equals(path
											.substring(path
													.lastIndexOf(".") + 1))
									|| "bmp".equals(path
											.substring(path
													.lastIndexOf(".") + 1)) || "gif"
										.equals(path.substring(path
												.lastIndexOf(".") + 1)))) {
						picFile = new File(path);
					} else {
						picFile = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else if (originalUri != null
				&& originalUri.toString().startsWith("file://")
				&& originalUri.getPath() != null) {
			String path = originalUri.getPath();
			// File URIs get the same extension check, without the existence test.
			if (path != null
					&& path.indexOf(".") != -1
					&& ("jpg".equals(path.substring(path.lastIndexOf(".") + 1))
							|| "jpeg".equals(path.substring(path
									.lastIndexOf(".") + 1))
							|| "png".equals(path.substring(path
									.lastIndexOf(".") + 1))
							|| "bmp".equals(path.substring(path
									.lastIndexOf(".") + 1)) || "gif"
								.equals(path.substring(path.lastIndexOf(".") + 1)))) {
				picFile = new File(path);
			}
		}
		// 无法直接取得文件时，读取图片并另存
		if (originalUri != null && picFile == null) {
			// Fallback when no usable file was found: the image is decoded from the resolver and
			// written out by ImageUtils; a read failure shows an error and stops.
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						originalUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastUtils.show(this, getString(R.string.taskdetails_text16));
				return;
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.show(this, getString(R.string.taskdetails_text16));
				return;
			}
			picFile = ImageUtils.saveAlumeBitmap(bitmap);
		}
		if (picFile != null) {
			// A single-entry pathlist, so this image is the one uploaded.
			pathlist = new ArrayList<String>();
			String file_path = picFile.getAbsolutePath();
			pathlist.add(file_path);
			addsendNewTaskUploadingImage(taskId);
		}
	}

	/**
	 * @Description 上传从云空间选择的文件
	 */
	private void uploadSelectedFiles(String selectedFileId,
			String selectedFileName) {
		// Builds one "json" parameter from the file id, name and a fixed type value; the service
		// reply comes back as ADDTASKINFOATTACHMENT.
		List<Map<String, String>> listParameter = new ArrayList<Map<String, String>>();
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, String> json = new HashMap<String, String>();
		map.put("resourceUrl", selectedFileId);
		map.put("resourceName", selectedFileName);
		map.put("resourceUrlType", "2");
		json.put("json", Util.hashMapToJson(map));
		listParameter.add(json);
		mTaskService.addTaskInfoAttachment(taskId, mCurrentStepId,
				listParameter, callback);
	}

	/**
	 * Turns service replies into Messages for mHandler, so the UI work runs on the handler's
	 * thread.
	 */
	ThreadCallback callback = new ThreadCallback() {

		@Override
		public void onCallback(Object obj, boolean result, int requestCode) {
			if (mHandler == null)
				return;
			Message msg = new Message();
			// On success the request code becomes msg.what and the payload msg.obj; codes not
			// listed here are dropped. Any failure posts -1 with no payload.
			if (result) {
				switch (requestCode) {
				case Constants.EXCUTETASKINFOACTION:// 执行动作操作回调
					msg.what = Constants.EXCUTETASKINFOACTION;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case Constants.ADDTASKINFOATTACHMENT:
					msg.what = Constants.ADDTASKINFOATTACHMENT;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKINFOATTACHMENT:// 获取附件回调
					msg.what = Constants.GETTASKINFOATTACHMENT;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case Constants.UPLOADTASKFILE:
					msg.what = Constants.UPLOADTASKFILE;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				}
			} else {
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}

	};

	/**
	 * Caches the tapped action, redraws so the check mark moves to that row, and brightens the
	 * confirm button.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectView = view;
			selectPos = position;
			if (selectPos >= 0 && adapter.getItem(selectPos) != null) {
				action = (TaskActionBean) adapter.getItem(selectPos);
			}
			adapter.notifyDataSetChanged();
			if (action != null) {
				tvConfirm.setAlpha(1);
			} else {
				tvConfirm.setAlpha((float) 0.7);
			}
		}
	};
	private Dialog commonDialog;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.EXCUTETASKINFOACTION:// 执行任务操作回调结果
				ProgressUtil.dismissProgressDialog();
				// Only a String payload counts as success. The result code follows the cached
				// action (delete, reject-to-first or OK), and the screen then closes.
				if (msg.obj != null && msg.obj instanceof String) {
					isUpdate = true;
					Toast.makeText(TaskOperationActivity.this,
							getString(R.string.taskdetails_text17),
							Toast.LENGTH_SHORT).show();
					if ("actDeleteTask".equals(action.getCode())) {
						setResult(RESULT_CODE_DELETE);
					} else if ("actRejectFirst".equals(action
							.getCode())) {
						setResult(RESULT_CODE_REJECT_FIRST);
					} else {
						setResult(Activity.RESULT_OK);
					}
					finish();
				} else {
					Toast.makeText(TaskOperationActivity.this,
							getString(R.string.taskdetails_text16),
							Toast.LENGTH_SHORT).show();
				}

				break;
			case Constants.GETTASKINFOATTACHMENT:// 获取附件回调结果
				ProgressUtil.dismissProgressDialog();
				isUpdate = true;
				// Replaces the attachment list with the server's and shows its size, with "0" for
				// an empty list.
				if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
					mTaskAttachments = (ArrayList<AttachmentBean>) msg.obj;
					if (StringUtil.isListEmpty(mTaskAttachments)) {
						tvAttachNum.setText("0" + "个附件");
					} else {
						tvAttachNum.setText(mTaskAttachments.size() + "个附件");
					}

				}
				break;
			case Constants.UPLOADTASKFILE:// 添加附件回调结果
				ProgressUtil.dismissProgressDialog();
				// A new attachment is appended and counted, and isUpdate makes back return
				// RESULT_OK.
				if (msg.obj != null && msg.obj instanceof AttachmentBean) {
					AttachmentBean item = (AttachmentBean) msg.obj;
					if (item != null) {
						isUpdate = true;
						mTaskAttachments.add(item);
						tvAttachNum.setText(mTaskAttachments.size() + "个附件");
					}
				}
				break;
			case Constants.ADDTASKINFOATTACHMENT:
				ProgressUtil.dismissProgressDialog();
				if (msg.obj != null && msg.obj instanceof AttachmentBean) {
					AttachmentBean item = (AttachmentBean) msg.obj;
					if (item != null) {
						isUpdate = true;
						mTaskAttachments.add(item);
						tvAttachNum.setText(mTaskAttachments.size() + "个附件");
					}
				}
				break;
			// Failure: progress closed and a generic error toast shown; the screen stays open for
			// a retry.
			case -1:
				if (msg.obj != null) {
					DialogUtil.showDialog(TaskOperationActivity.this,
							0, getString(R.string.request_error),
							0, null);
				}
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(TaskOperationActivity.this,
						getString(R.string.taskdetails_text16),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	/**
	 * Position of the checked row; -1 means none, so no check mark is drawn.
	 */
	private int selectPos = -1;

	/**
	 * Renders each action as a title row with a check mark on the selected one; the file icon is
	 * always hidden.
	 */
	class OperationAdapter extends XieZhuBaseAdapter<TaskActionBean> {

		private Context context;

		final class ViewHolder {
			TextView tvFilename, tvText2;
			ImageView ivFile, ivCheck;
		}

		public OperationAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder stored in the view tag, so lookups happen
			// only when a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_common_layout, null);
				holder.tvFilename = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				holder.ivFile = (ImageView) convertView
						.findViewById(R.id.iv_file_icon);
				holder.tvText2 = (TextView) convertView
						.findViewById(R.id.tv_text2);
				holder.ivCheck = (ImageView) convertView
						.findViewById(R.id.iv_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TaskActionBean action = (TaskActionBean) getItem(position);
			if (action != null) {
				if (!TextUtils.isEmpty(action.getTitle())) {
					holder.tvFilename.setText(action.getTitle());
				}
				holder.tvText2.setVisibility(View.VISIBLE);
				holder.ivFile.setVisibility(View.GONE);
				// The check mark depends on the activity's selectPos, so notifyDataSetChanged
				// after a tap moves it.
				if (position == selectPos) {
					holder.ivCheck.setVisibility(View.VISIBLE);
				} else {
					holder.ivCheck.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no stable identity.
			return position;
		}

	}

}
