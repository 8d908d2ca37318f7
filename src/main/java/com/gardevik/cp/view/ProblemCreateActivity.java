/*
 * Creates a construction problem pinned to a point on a blueprint page. The caller passes the
 * blueprint, the page and x/y strings, and optionally an existing problem id whose details are
 * loaded as a template. The user sets description, privacy, priority, executors, status and
 * deadline, and attaches pictures held in the shared static Bimp lists. Submitting sends a JSON
 * string through ProblemService, and the returned id starts a chain of single-image uploads
 * through TaskService; every reply comes back through onCallback and mHandler. mTotalNum and
 * mDoneNum count started and finished requests, and when they match the screen reports the outcome
 * and, on success, hands the id back to the caller.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.ProblemBeans;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.dao.UploadingImagesDao;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ProblemService;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PopupWindows;
import com.gardevik.cp.widget.ProblemCreateGridView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建施工问题页
 */
@SuppressLint("NewApi")
public class ProblemCreateActivity extends Activity implements ThreadCallback,
		OnClickListener {

	/**
	 * Created in onCreate and used for both the create call and the template load; both answer
	 * through onCallback.
	 */
	private ProblemService mProblemService;
	/**
	 * Form state that getJson serialises. It is replaced whole when a template problem loads and
	 * set to null in onDestroy.
	 */
	private ProblemBeans problemBeans;
	/**
	 * 问题描述
	 */
	private EditText problemCreateDesc;
	/**
	 * 拍照
	 */
	private LinearLayout construaciton_problem_new_create_image_photo_layout;
	/**
	 * 问题隐私控制,true为私有,false为公开
	 */
	private LinearLayout problemCreatePrivilegeLay;
	/**
	 * 隐私控制text
	 */
	private TextView problemCreatePrivilegeText;
	/**
	 * 隐私控制img
	 */
	private ImageView problemCreatePrivilegeImg;
	/**
	 * 指定问题执行人
	 */
	private LinearLayout problemCreateExecutorLayout;
	/**
	 * 执行人named
	 */
	private TextView problemCreateExecutorText;
	/**
	 * 问题等级
	 */
	private LinearLayout problemCreateLevelLay;
	/**
	 * 问题等级text
	 */
	private TextView problemCreateLevelText;
	/**
	 * 问题等级img
	 */
	private ImageView problemCreateLevelImg;
	/**
	 * 问题位置（当前图纸）
	 */
	private LinearLayout problemCreatePlaceLay;
	/**
	 * 问题位置text
	 */
	private TextView problemCreatePlaceText;
	/**
	 * 问题状态
	 */
	private LinearLayout problemCreateStateLay;
	/**
	 * 问题状态text
	 */
	private TextView problemCreateStateText;
	/**
	 * 拖延期限
	 */
	private LinearLayout problemCreateDelayLay;
	/**
	 * 拖延期限text
	 */
	private TextView problemCreateDelayText;
	/**
	 * Description limit. The watcher shows the remaining count as "remaining/100", so 37 typed
	 * characters display "63/100".
	 */
	private static final int MaxNum = 100;
	private TextView textView_char_count;
	/**
	 * Built by init(), so it is null until the photo area is first opened or a picture screen
	 * returns.
	 */
	private GridAdapter adapter;
	private ProblemCreateGridView noScrollgridview;
	private MyPopupWindows myPopupWindows;

	/**
	 * Upload queue of JPEG paths, fixed at submit time. Uploads always take the last entry, and
	 * each upload reply removes that entry before the next upload starts.
	 */
	private List<String> pathlist;
	/**
	 * File prepared by photo() for the camera to write into; onActivityResult reads it when
	 * TAKE_PICTURE returns.
	 */
	private String path = "";

	/**
	 * Each call creates a new adapter, and its update() starts decoding any picked paths from
	 * Bimp.max onward. That is why it is called again after the picker or viewer returns: the grid
	 * then shows whatever the shared lists now hold.
	 */
	private void init() {

		noScrollgridview = (ProblemCreateGridView) findViewById(R.id.noScrollgridview);

		noScrollgridview.setVisibility(View.VISIBLE);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		adapter.update();
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long rowId) {
				// getCount is bmp.size() + 1, so the last cell is the add cell. With 3 bitmaps,
				// position 3 opens the add popup and positions 0 to 2 open the viewer on that
				// picture.
				if (position == Bimp.bmp.size()) {
					createPopuWindows();
				} else {
					Intent intent = new Intent(ProblemCreateActivity.this,
							ShowPhotoActivity.class);
					intent.putExtra("ID", position);
					startActivityForResult(intent, Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
				}
			}
		});
	}

	/**
	 * 计算剩余字数
	 */
	TextWatcher watcher = new TextWatcher() {
		// Kept from onTextChanged so afterTextChanged can test the full length after the edit.
		private CharSequence currentText;
		private int selectionStart;
		private int selectionEnd;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			currentText = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			int number = MaxNum - s.length();
			textView_char_count.setText(new StringBuilder()
					.append(number).append("/").append(MaxNum).toString());
			selectionStart = problemCreateDesc.getSelectionStart();
			selectionEnd = problemCreateDesc.getSelectionEnd();
			// Over the limit, it deletes from one character before the selection start to the
			// selection end; with a plain cursor after a 101st typed character, that removes just
			// that character. The setText below fires this watcher again, and the text is then
			// back at the limit, so nothing more is deleted.
			if (currentText.length() > MaxNum) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionEnd;
				problemCreateDesc.setText(s);
				problemCreateDesc.setSelection(tempSelection);// 恢复光标位置
			}
		}
	};

	/**
	 * mPage, mX and mY come as strings from the caller. getJson writes mPage as a bare JSON number
	 * and parses mX and mY as floats, and startTaskDetails passes all three back unchanged.
	 */
	private String mPage; // 当前的页数
	private String mX; // 当前的x坐标
	private String mY; // 当前的y坐标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉系统自带的Title头.
		setContentView(R.layout.problemcreate);
		mProblemService = new ProblemService(this);
		problemBeans = new ProblemBeans();
		Intent intent = getIntent();

		mPage = intent.getStringExtra("page");
		mX = intent.getStringExtra("mX");
		mY = intent.getStringExtra("mY");

		// A non-empty id means "start from an existing problem": its data is loaded and the id is
		// cleared afterwards, so later problemId holds only the id of the newly created problem.
		problemId = intent.getStringExtra("problemId");

		// The bluePrint extra is required, because its id and name are read at once. When a
		// template loads, its own blueprint fields replace these.
		BluePrintBean bluePrintBean = (BluePrintBean) intent
				.getSerializableExtra("bluePrint");
		problemBeans.setBluePrintFileId(bluePrintBean.getId());
		problemBeans.setBluePrintName(bluePrintBean.getName());

		// Bimp keeps the picked paths (selectedPaths), their bitmaps (bmp) and the decode index (max) in
		// static state shared across instances. This reset keeps pictures from an earlier page out
		// of this one.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;

		// Both fields are still null here on a fresh instance. The DAO is put into the same
		// ActivityManagerUtil registry from which the handler later fetches "MainTabActivity".
		if (mUserService == null) {
			mUserService = new UserService(this);
		}
		if (uploadingImagesDao == null) {
			uploadingImagesDao = new UploadingImagesDao(this);
			ActivityManagerUtil.putObject("UploadingImagesDao",
					uploadingImagesDao);
		}
		// Must run before initData or any handler message, since both write into these views.
		initViews();

		if (problemId != null && !problemId.equalsIgnoreCase("")) { // 是创建，还是从对话框创建
			// This progress dialog is dismissed in the GETPROBLEMBASIC branch of mHandler, on
			// success and on failure alike.
			ProgressUtil.showProgressDialog(this,getString(R.string.dialog_wait));
			getProblemBasic(problemId);
		} else {
			initData();
		
		}
		setTitle();
		// Until the member list arrives, mUsers is null and tapping the executor row does nothing.
		getMember();
	}

	/**
	 * Defaults for a blank problem: today as both create and end date ("yyyy-MM-dd"), priority "3"
	 * shown as level_text1, private, and state 0.
	 */
	private void initData() {
		String datestr = Util.getDateString(System.currentTimeMillis(),
				"yyyy-MM-dd");

		problemBeans.setProblemCreateTime(datestr);
		problemBeans.setProblemEndTime(datestr);
		problemCreateDelayText.setText(problemBeans.getProblemEndTime());

		problemBeans.setPriority("3");
		problemCreateLevelText.setText(getString(R.string.level_text1));
		problemCreateLevelImg.setImageResource(R.drawable.level_1);

		problemBeans.setPrivacy(true);
		problemCreatePrivilegeImg.setImageResource(R.drawable.lock);
		problemCreatePrivilegeText.setText(getString(R.string.privacy_text));

		problemBeans.setState(0);
		problemCreateStateText.setText(getString(R.string.problem_state_text));
	}

	/**
	 * 初始化布局及数据
	 */
	private void initViews() {
		problemCreateDesc = (EditText) findViewById(R.id.problem_create_desc_text);
		textView_char_count = (TextView) findViewById(R.id.textView_char_count);
		problemCreateDesc.addTextChangedListener(watcher);

		problemCreatePrivilegeLay = (LinearLayout) findViewById(R.id.problem_create_privilege_lay);
		problemCreatePrivilegeText = (TextView) findViewById(R.id.problem_create_privilege_text);
		problemCreatePrivilegeImg = (ImageView) findViewById(R.id.problem_create_privilege_img);
		problemCreatePrivilegeLay.setOnClickListener(this);

		problemCreateExecutorLayout = (LinearLayout) findViewById(R.id.problem_create_executor_lay);
		problemCreateExecutorLayout.setOnClickListener(this);
		problemCreateExecutorText= (TextView) findViewById(R.id.problem_create_executor_text);

		problemCreateLevelLay = (LinearLayout) findViewById(R.id.problem_create_level_lay);
		problemCreateLevelText = (TextView) findViewById(R.id.problem_create_level_text);
		problemCreateLevelImg = (ImageView) findViewById(R.id.problem_create_level_img);
		problemCreateLevelLay.setOnClickListener(this);

		problemCreatePlaceLay = (LinearLayout) findViewById(R.id.problem_create_place_lay);
		problemCreatePlaceText = (TextView) findViewById(R.id.problem_create_place_text);
		problemCreatePlaceText.setText(problemBeans.getBluePrintName());

		construaciton_problem_new_create_image_photo_layout = (LinearLayout) findViewById(R.id.construaciton_problem_new_create_image_photo_layout);
		construaciton_problem_new_create_image_photo_layout
				.setOnClickListener(this);

		problemCreateStateLay = (LinearLayout) findViewById(R.id.problem_create_state_lay);
		problemCreateStateText = (TextView) findViewById(R.id.problem_create_state_text);
		problemCreateStateLay.setOnClickListener(this);

		problemCreateDelayLay = (LinearLayout) findViewById(R.id.problem_create_delay_lay);
		problemCreateDelayText = (TextView) findViewById(R.id.problem_create_delay_text);
		problemCreateDelayLay.setOnClickListener(this);
	}

	/**
	 * 设置标题栏
	 */
	private void setTitle() {
		TitleUtil.getTitleUtil().setCommonTitle(
				this,
				getString(R.string.app_title_lefttxt_cancle),
				this,
				getString(R.string.create_construction_problem_title),
				getString(R.string.app_title_righttxt2), this, true);
	}

	/**
	 * Describes the title bar as maps, one per child view, with its id, optional text, background
	 * and listener. TitleUtil builds the bar from them; the centre text is cut by subStringForName
	 * with 7, and the root button entry carries only its id.
	 */
	public void setTitle(Activity context) {

		Map<String, Object> pTitleDatas = new HashMap<String, Object>();
		pTitleDatas.put("layoutId", R.layout.common_titlebar);
		pTitleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> childDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> child = new HashMap<String, Object>();
		child.put("view_id", R.id.common_titlebarleft_btn);
		child.put("view_text", getString(R.string.app_title_lefttxt2));
		child.put("view_bg", R.color.transparent);
		child.put("view_listener", this);
		childDatas.add(child);

		Map<String, Object> child2 = new HashMap<String, Object>();
		child2.put("view_id", R.id.common_titlebarcenter_txtv);
		child2.put(
				"view_text",
				Util.subStringForName(
						getString(R.string.problem_create_title), 7));
		childDatas.add(child2);

		Map<String, Object> child4 = new HashMap<String, Object>();
		child4.put("view_id", R.id.common_titlebarroot_btn);
		childDatas.add(child4);

		Map<String, Object> child3 = new HashMap<String, Object>();
		child3.put("view_id", R.id.common_titlebarright_btn);
		child3.put("view_text", getString(R.string.app_title_righttxt2));
		child3.put("view_bg", R.color.transparent);
		child3.put("view_listener", this);
		childDatas.add(child3);

		TitleUtil.getTitleUtil().setTitle(context, pTitleDatas, childDatas,
				false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel asks for confirmation; only rightListener actually finishes the screen.
		case R.id.common_titlebarleft_btn:
			mCancelDialog = DialogUtil.showCommonDialog(this, null,
					getString(R.string.problemcreate_text3), null, null, null,
					null, rightListener);
			break;
		case R.id.common_titlebarright_btn:
			// The check uses the trimmed, string2Json-converted text, so whitespace alone counts
			// as empty and shows task_text10. Network availability is checked before any request
			// is sent.
			if (getNewConstructionProblem_description().length() > 0) {
				problemBeans
						.setDescption(getNewConstructionProblem_description());
				if (!NetworkUtil.isAvailable(this)) {
					DialogUtil.showDialog(this, 0,
							getString(R.string.login_dialog_text1),
							0, null);
				} else {
					createProblem(problemBeans);
				}
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.task_text10),
						0, null);
			}

			break;
		case R.id.construaciton_problem_new_create_image_photo_layout:
			// Builds the grid, hides the large photo button, then opens the add-picture popup.
			init();
			hintCreateImagePhotoLayout();
			createPopuWindows();
			break;
		case R.id.problem_create_privilege_lay:
			// The type keys "isPrivacy", "priority" and "state" must match those in getDialogData
			// and in the item handler in showDialog.
			showDialog("isPrivacy");
			break;
		case R.id.problem_create_level_lay:
			showDialog("priority");
			break;
		case R.id.problem_create_executor_lay:
			choiceExecutors(Constants.EXECUTORS_RESULTCODE);
			break;
		case R.id.problem_create_state_lay:
			showDialog("state");
			break;
		case R.id.problem_create_delay_lay:
			showDateDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * Blocks a second submit while requests are pending; it is reset when the request count
	 * completes, and in onDestroy.
	 */
	private boolean isCommit;
	private CommonAdapter mDialogAdapter;
	private ArrayList<User> mUsers; // 执行人列表
	private String problemId;

	/**
	 * synchronized plus isCommit makes repeated taps during a pending submit do nothing. The image
	 * list is taken now, so pictures added later are not uploaded. mTotalNum counts this create
	 * request; each image upload adds one more in uploadingImage.
	 */
	private synchronized void createProblem(ProblemBeans problemBeans) {
		if (!isCommit) {
			isCommit = true;
			ProgressUtil.showProgressDialog(this, getString(R.string.problem_create_progress_dialog));
			pathlist = getNewProblemUploadingImages();
			List<Map<String, String>> params = new ArrayList<Map<String, String>>();
			Map<String, String> paramsMap = new HashMap<String, String>();
			String jsonString = getJson(problemBeans);
			paramsMap.put("json", jsonString);
			params.add(paramsMap);
			mTotalNum++;
			mProblemService.createProblem(params, this);
		}
	}

	/**
	 * Builds the request body by concatenation. With page "2", mX "10" and mY "20.5", the
	 * coordinates come out as "coordinateAxis":{"page":2,"x":10.0,"y":20.5}. Priority and status
	 * are unquoted numbers, privacy is written as 1 or 0, and the final "}}" closes meta and then
	 * the root object.
	 */
	private String getJson(ProblemBeans problemBeans) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"sceneId\":\"").append(problemBeans.getBluePrintFileId())
				.append("\",\"meta\":{\"description\":\"")
				.append(problemBeans.getDescption()).append("\",")
				.append("\"createTime\":\"")
				.append(problemBeans.getProblemCreateTime()).append("\",")
				.append("\"endTime\":\"")
				.append(problemBeans.getProblemEndTime()).append("\",")
				.append("\"priority\":")
				.append(problemBeans.getPriority()).append(",")
				.append("\"status\":")
				.append(problemBeans.getState()).append(",")
				.append("\"privacy\":")
				.append(problemBeans.isPrivacy() ? 1 : 0).append(",")
				.append("\"coordinateAxis\":{")
				.append("\"page\":")
				.append(mPage).append(",\"x\":")
				.append(Float.parseFloat(mX)).append(",\"y\":"+ Float.parseFloat(mY))
				.append("}");

		// The executor array is written only when at least one executor is chosen; otherwise the
		// key is left out.
		if (problemBeans.getExecutorList() != null
				&& problemBeans.getExecutorList().size() > 0) {
			sb.append(",\"executor\":");
			sb.append(getJsonExecutors(problemBeans.getExecutorList()));
		}
		sb.append("}}");

		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private void choiceExecutors(int type) {
		if (mUsers != null && mUsers.size() > 0) {
			Intent intent = new Intent();
			intent.setClass(this, ExecutorChoiceAcitivity.class);
			intent.putExtra("selectList", getSelectUsers(type));
			if (type == Constants.EXECUTORS_RESULTCODE) {
				intent.putExtra("existList",
						getSelectUsers(Constants.PARTER_RESULTCODE));
			} else if (type == Constants.PARTER_RESULTCODE) {
				intent.putExtra("existList",
						getSelectUsers(Constants.EXECUTORS_RESULTCODE));
			}
			intent.putExtra("executors", mUsers);
			intent.putExtra("resultCode", type);
			startActivityForResult(intent, type);
		}
	}

	/**
	 * For executors this returns the bean's own list, which may be null; for any other type it
	 * returns a new empty list, so the partner selection is always empty here.
	 */
	private ArrayList<User> getSelectUsers(int type) {
		ArrayList<User> userList = null;
		switch (type) {
		case Constants.EXECUTORS_RESULTCODE:
			userList = (ArrayList<User>) problemBeans.getExecutorList();
			break;
		default:
			userList = new ArrayList<User>();
			break;
		}

		return userList;
	}

	/**
	 * 获取后台返回数据
	 */
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// Runs on the service's thread, so results are passed to mHandler to reach the UI thread.
		// A failed create, upload or load call is forwarded with no result. Once onDestroy has
		// nulled mHandler, late results are dropped.
		Handler handler = mHandler;
		if (handler != null) {
			Message message = new Message();
			if (success) {
				switch (callid) {
				case Constants.GETMEMBER:
					message.what = Constants.GETMEMBER;
					message.obj = object;
					handler.sendMessage(message);
					break;
				case Constants.CREATEPROBLEM:
					message.what = Constants.CREATEPROBLEM;
					message.obj = object;
					handler.sendMessage(message);
					break;
				case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
					message.what = Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES;
					message.obj = object;
					handler.sendMessage(message);
					break;
				case Constants.GETPROBLEMBASIC:
					message.what = Constants.GETPROBLEMBASIC;
					message.obj = object;
					handler.sendMessage(message);
					break;
				default:
					break;
				}
			} else if (callid == Constants.CREATEPROBLEM || callid == Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES
					|| callid == Constants.GETPROBLEMBASIC) {
				// No object is attached, so the handler treats it as a failure: a failed create
				// starts no uploads, a failed upload still moves the queue on, and a failed load
				// falls back to initData. A failed member load is dropped.
				message.what = callid;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Counts replies handled for create and upload requests. With one create and two pictures, the
	 * total goes 1, 2, 3 while done goes 1, 2, 3, and the screen finishes when both are 3.
	 */
	private int mDoneNum; // 完成任务总数
	private int mTotalNum; // 开始任务总数

	private UserService mUserService;
	private Dialog mCancelDialog;

	/**
	 * 消息处理
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETMEMBER:
				// Filling this enables the executor picker.
				mUsers = (ArrayList<User>) msg.obj;
				break;
			case Constants.CREATEPROBLEM:
				if (msg.obj != null) {
					// A successful create returns the new id, which is then used for every image
					// upload.
					problemId = (String) msg.obj;// 创建问题的id
					if (problemId != null) {
						// Starts the upload chain with the last queued path; each reply continues
						// it below.
						uploadingImage(problemId);// 上传一张图片
						// Refreshes the main tab's blueprints if that activity is registered.
						MainTabActivity tabActivity = (MainTabActivity) ActivityManagerUtil
								.getObject("MainTabActivity");
						if (tabActivity != null) {
							tabActivity.refreshBlueprints();
						}
					}
				}
				mDoneNum++;
				break;
			case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
				// The reply belongs to the last path, so that path is removed and the next last
				// one is uploaded. An empty queue makes uploadingImage do nothing, which ends the
				// chain.
				if (!pathlist.isEmpty()) {
					pathlist.remove(pathlist.size() - 1);
					uploadingImage(problemId);
				}
				mDoneNum++;
				break;
			case Constants.GETPROBLEMBASIC:
				if (msg.obj != null) {
					// The loaded bean keeps the template's privacy, priority, executors,
					// description and blueprint; status, dates and pictures are reset below.
					// Clearing problemId ensures the completion check sees only a newly created
					// id.
					problemBeans = (ProblemBeans) msg.obj;
					problemId=null;
					// 隐私控制
					if (problemBeans.isPrivacy()) {
						problemCreatePrivilegeText
								.setText(getString(R.string.privacy_text));
						problemCreatePrivilegeImg
								.setBackgroundResource(R.drawable.lock);
					} else {
						problemCreatePrivilegeText
								.setText(getString(R.string.public_text));
						problemCreatePrivilegeImg
								.setBackgroundResource(R.drawable.unlock);
					}

					// 问题等级为：1,2,3
					if (Integer.parseInt(problemBeans.getPriority()) == 1) {
						String str = "<font color=\"#ff0000\">"
								+ getString(R.string.level_text3) + "</font>";
						problemCreateLevelText.setText(Html.fromHtml(str));
						problemCreateLevelImg
								.setBackgroundResource(R.drawable.level_3);
					} else if (Integer.parseInt(problemBeans.getPriority()) == 2) {
						problemCreateLevelText
								.setText(getString(R.string.level_text2));
						problemCreateLevelImg
								.setBackgroundResource(R.drawable.level_2);
					} else {
						problemCreateLevelText
								.setText(getString(R.string.level_text1));
						problemCreateLevelImg
								.setBackgroundResource(R.drawable.level_1);
					}

					problemBeans.setState(0);
					problemCreateStateText
							.setText(getString(R.string.problem_state_text));

					// 设置下执行对象
					setTextView(problemBeans.getExecutorList(),problemCreateExecutorText);

					// 问题出现在哪张图纸上
					problemCreatePlaceText.setText(problemBeans
							.getBluePrintName());

					String datestr = Util.getDateString(
							System.currentTimeMillis(), "yyyy-MM-dd");
					problemBeans.setProblemCreateTime(datestr); // 创建日期
					problemBeans.setProblemEndTime(datestr); // 拖延期限
					// The end date is shown in red here, while initData shows it in the default
					// colour.
					problemCreateDelayText.setText(Html
							.fromHtml("<font color=\"#ff0000\">"
									+ problemBeans.getProblemEndTime()
									+ "</font>"));

					problemCreateDesc.setText(problemBeans.getDescption()); // 描述内容

					// Clears the shared picture state so no template pictures are carried into the
					// new problem.
					Bimp.selectedPaths.clear();
					Bimp.bmp.clear();
					Bimp.max = 0;
				} else {
					// With no template, the form falls back to the blank defaults.
					problemId = null;
					initData();
				}
				ProgressUtil.dismissProgressDialog();
				break;
			default:

				break;
			}

			// 全部请求完成后提示结果
			if (mTotalNum != 0 && mDoneNum == mTotalNum) {
				ProgressUtil.dismissProgressDialog();
				// Non-null only when the create reply carried an id.
				if (problemId != null) {
					Toast.makeText(
							ProblemCreateActivity.this,
							getString(R.string.problemcreate_text1),
							Toast.LENGTH_SHORT).show();
					startTaskDetails(problemId,
							problemBeans.getDescption());
				} else {
					Toast.makeText(
							ProblemCreateActivity.this,
							getString(R.string.problemcreate_text2),
							Toast.LENGTH_SHORT).show();
				}
				isCommit = false;
			}
		}

	};

	/**
	 * 获取工程成员
	 */
	private void getMember() {
		mUserService.getMember(this);
	}

	/**
	 * 获取问题基本信息
	 */
	private void getProblemBasic(String problemId) {
		mProblemService.getProblemBasic(problemId, this);
	}

	/**
	 * 获取待上传图片的路径
	 * 
	 * @return
	 */
	private List<String> getNewProblemUploadingImages() {
		// Maps each picked path to FileUtil.SDPATH plus its base name plus ".jpeg", the base name
		// under which loading() saves each bitmap. For example, ".../IMG_7.jpg" becomes SDPATH +
		// "IMG_7.jpeg". A path whose last "." does not come after its last "/" makes substring
		// throw.
		List<String> pathlist = new ArrayList<String>();
		for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
			String baseName = Bimp.selectedPaths.get(i).substring(
					Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
					Bimp.selectedPaths.get(i).lastIndexOf("."));
			pathlist
					.add(new StringBuilder().append(FileUtil.SDPATH)
							.append(baseName).append(".jpeg")
							.toString());
		}
		return pathlist;
	}

	/**
	 * Popup anchored to the grid with two actions: choose existing images in
	 * NewTaskImagesActivity, or take a photo with the camera.
	 */
	class MyPopupWindows extends PopupWindows {

		public MyPopupWindows(Context mContext, View parent) {
			super(mContext, parent);
		}

		@Override
		public void addNewTaskImage() {
			Intent intent = new Intent();
			intent.setClass(ProblemCreateActivity.this,
					NewTaskImagesActivity.class);
			startActivityForResult(intent, Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE);
		}

		@Override
		public void photo() {
			// The camera path is used only with external storage mounted; otherwise it shows a
			// toast and starts nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 存在SD卡

				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The target file in the "image" cache directory is named by the current time in
				// milliseconds plus ".jpeg". It is created in advance, and its path is saved so
				// onActivityResult can add it after the camera writes to the EXTRA_OUTPUT uri.
				File file = new File(
						FileCache.getCacheDir("image"),
						new StringBuilder(String.valueOf(System
								.currentTimeMillis())).append(".jpeg")
								.toString());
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
				path = file.getPath();
				Uri imageUri = Uri.fromFile(file);
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(openCameraIntent, Constants.TAKE_PICTURE);
			} else {
				DialogUtil.showToast(ProblemCreateActivity.this, "请检查SD卡");
			}
		}
	}

	/**
	 * Once the grid is shown, the large photo button is no longer needed.
	 */
	private void hintCreateImagePhotoLayout() {
		construaciton_problem_new_create_image_photo_layout
				.setVisibility(View.GONE);
	}

	/**
	 * Shows one cell per bitmap in Bimp.bmp plus a trailing add cell; the background decoder
	 * refreshes it by sending message 1 to the handler below.
	 */
	public class GridAdapter extends BaseAdapter {
		private boolean shape;
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		/**
		 * Created with the adapter on the UI thread, so notifyDataSetChanged runs on that thread
		 * even when a decode thread sends the message.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					GridAdapter.this.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			loading();
		}

		public int getCount() {
			// The + 1 is the add cell, always at position Bimp.bmp.size().
			return (Bimp.bmp.size() + 1);
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * GridView Item设置
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The add cell's image is hidden at position 9, that is, once nine pictures are shown.
			if (position == Bimp.bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_addpic_unfocused));
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(Bimp.bmp.get(position));
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}

		/**
		 * Decodes on a background thread every path from index Bimp.max up to Bimp.selectedPaths.size().
		 * Each decoded bitmap is appended to Bimp.bmp, a JPEG copy is saved, and Bimp.max moves up
		 * so that path is never decoded twice. Each step posts message 1 to refresh the grid on
		 * the UI thread. The last post refreshes it even when nothing new was added.
		 */
		public void loading() {
			new Thread(new Runnable() {
				public void run() {
					// Locks on the class, so two loaders started by repeated init() or update()
					// calls never decode the same index at once.
					synchronized (ProblemCreateActivity.class) {
					while (Bimp.max != Bimp.selectedPaths.size()) {
						String path = Bimp.selectedPaths.get(Bimp.max);
						System.out.println(path);
						final Bitmap bm = Bimp.revitionImageSize(path);
						// The bitmap is added to Bimp.bmp only through the UI-thread handler, so
						// getCount and getView never see the list change during layout.
						handler.post(new Runnable() {
							public void run() {
								Bimp.bmp.add(bm);
							}
						});

						// Same base-name rule as getNewProblemUploadingImages, so the saved copy
						// matches the upload path built at submit time.
						String baseName = path.substring(
								path.lastIndexOf("/") + 1,
								path.lastIndexOf("."));
						FileUtil.saveBitmap(bm, "" + baseName);
						Bimp.max += 1;
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
					}
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}).start();
		}
	}

	// ===========================控制
	private void showStartDateDialog() {
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.taskdate, null), "other");
		dialog.setCanceledOnTouchOutside(true);

		TextView taskdetails_text1 = (TextView) dialog
				.findViewById(R.id.taskdetails_text1);
		taskdetails_text1.setText(getString(R.string.taskdetails_starttime));

		ImageView title_exit = (ImageView) dialog
				.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.taskdate_datepicker);
		if (problemBeans.getProblemCreateTime() != null
				&& !"0".equals(problemBeans.getProblemCreateTime())) {
			datePicker.init(Integer.parseInt(problemBeans.getProblemCreateTime()
					.split("-")[0]), Integer.parseInt(problemBeans
					.getProblemCreateTime().split("-")[1]) - 1, Integer
					.parseInt(problemBeans.getProblemCreateTime().split("-")[2]),
					null);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
		}

		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				int month = datePicker.getMonth() + 1;
				String dateStr = datePicker.getYear() + "-" + month + "-"
						+ datePicker.getDayOfMonth();
				long time = Util.getTimeForDateStr(dateStr);
				if (problemBeans.getProblemEndTime() != null
						&& !"0".equals(problemBeans.getProblemEndTime())
						&& time > Util.getTimeForDateStr(problemBeans.getProblemEndTime())) {
					DialogUtil
							.showDialog(ProblemCreateActivity.this,
									0,
									getString(R.string.task_text16),
									0, null);
				} else {
					if (time < Util
							.getTimeForDateStr(Util.getDateString(
									System.currentTimeMillis(), "yyyy-MM-dd"))) {
						DialogUtil.showDialog(ProblemCreateActivity.this,
								0,
								getString(R.string.task_text12),
								0, null);
					}
				}
			}
		});
	}

	/**
	 * One list dialog serves status, priority and privacy, filled by getDialogData(type). A tap
	 * closes the dialog and applies the row to both the bean and the row's views.
	 */
	private void showDialog(final String type) {
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.taskphase, null), "");
		dialog.setCanceledOnTouchOutside(true);

		ListView listView = (ListView) dialog
				.findViewById(R.id.taskphase_listview);
		mDialogAdapter = new CommonAdapter(this,
				R.layout.taskphase_list_item, getDialogViewIds(),
				getDialogData(type));
		listView.setAdapter(mDialogAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {
				dialog.dismiss();
				if (type.equals("state")) {
					String state = mDialogAdapter.dataList.get(position)
							.get("title").toString();
					problemCreateStateText.setText(state);
					// Status is the row position, so it depends on the order of the four state
					// titles in getDialogData: 0 is problem_state_text, up to 3.
					problemBeans.setState(position);
				} else if (type.equals("priority")) {
					String priority = mDialogAdapter.dataList.get(position)
							.get("title").toString();
					// Priority is chosen by matching the row title against the level strings:
					// level_text3 gives "1" in red, level_text2 gives "2", and anything else gives
					// "3".
					if (getString(R.string.level_text3).equals(priority)) {
						problemBeans.setPriority("1");
						String str = "<font color=\"#ff0000\">" + priority
								+ "</font>";
						problemCreateLevelText.setText(Html.fromHtml(str));
						problemCreateLevelImg
								.setImageResource(R.drawable.level_3);
					} else if (getString(R.string.level_text2).equals(priority)) {
						problemCreateLevelText.setText(priority);
						problemBeans.setPriority("2");
						problemCreateLevelImg
								.setImageResource(R.drawable.level_2);
					} else {
						problemCreateLevelText.setText(priority);
						problemBeans.setPriority("3");
						problemCreateLevelImg
								.setImageResource(R.drawable.level_1);
					}
				} else if (type.equals("isPrivacy")) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mDialogAdapter.dataList
							.get(position);
					String title = map.get("title").toString();
					// Privacy is read from the row's "isPrivacy" value (true for the private row),
					// not from its position.
					problemBeans.setPrivacy(Boolean.parseBoolean(map.get(
							"isPrivacy").toString()));
					problemCreatePrivilegeText.setText(title);
					if (problemBeans.isPrivacy()) {
						problemCreatePrivilegeImg.setImageResource(R.drawable.lock);
					} else {
						problemCreatePrivilegeImg.setImageResource(R.drawable.unlock);
					}
				}
			}
		});
	}

	/**
	 * Deadline picker. It is seeded from the end date by parsing it to a time and reformatting it
	 * as yyyy, MM and dd, with the month made zero-based; without a date it uses today.
	 */
	private void showDateDialog() {
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.taskdate, null), "other");
		dialog.setCanceledOnTouchOutside(true);

		ImageView title_exit = (ImageView) dialog
				.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.taskdate_datepicker);
		if (problemBeans != null && problemBeans.getProblemEndTime() != null
				&& !"0".equals(problemBeans.getProblemEndTime())) {
			long time = Util.getTimeForDateStr(problemBeans.getProblemEndTime());
			datePicker.init(
					Integer.parseInt(Util.getDateString(time, "yyyy")),
					Integer.parseInt(Util.getDateString(time, "MM")) - 1,
					Integer.parseInt(Util.getDateString(time, "dd")), null);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
		}

		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				int month = datePicker.getMonth() + 1;
				String dateStr = datePicker.getYear() + "-" + month + "-"
						+ datePicker.getDayOfMonth();
				long time = Util.getTimeForDateStr(dateStr);
				// The deadline may not be before the create date (task_text14) or before today
				// (task_text15). Only a date passing both checks is stored and shown in red.
				if (problemBeans.getProblemCreateTime() != null
						&& !"0".equals(problemBeans.getProblemCreateTime())
						&& time < Util.getTimeForDateStr(problemBeans.getProblemCreateTime())) {
					DialogUtil
							.showDialog(ProblemCreateActivity.this,
									0,
									getString(R.string.task_text14),
									0, null);
				} else {
					if (time < Util
							.getTimeForDateStr(Util.getDateString(
									System.currentTimeMillis(), "yyyy-MM-dd"))) {
						DialogUtil.showDialog(ProblemCreateActivity.this,
								0,
								getString(R.string.task_text15),
								0, null);
					} else {
						// Stored without zero padding, so March 5 gives a string ending in "-3-5";
						// getTimeForDateStr reads it back when the picker reopens.
						problemBeans.setProblemEndTime(dateStr);
						problemCreateDelayText.setText(dateStr);
						problemCreateDelayText.setTextColor(getResources().getColor(R.color.red));
					}
				}
			}
		});
	}

	/**
	 * A new popup is created each time, anchored to the grid, and the keyboard is hidden so it
	 * does not cover the popup.
	 */
	private void createPopuWindows() {
		myPopupWindows = new MyPopupWindows(ProblemCreateActivity.this,
				noScrollgridview);
		fixPopupWindow(myPopupWindows);
		hideKeyboard(noScrollgridview);
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only when the input method reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	private void fixPopupWindow(final PopupWindow window) {
		// Applies only below API level 14. By reflection it wraps the popup's private scroll
		// listener so the original listener runs only while the anchor weak reference still holds
		// a view. Any reflection failure is printed, and the window keeps its original listener.
		if (Build.VERSION.SDK_INT < 14) {
			try {
				final Field fAnchor = PopupWindow.class
						.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);
				Field listener = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				listener.setAccessible(true);
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
						.get(window);
				final ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> mAnchor = (WeakReference<View>) fAnchor
									.get(window);
							if (mAnchor != null && mAnchor.get() != null) {
								originalListener.onScrollChanged();
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};
				listener.set(window, newListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One target view id for each list row.
	 */
	private List<Integer> getDialogViewIds() {
		List<Integer> dataList = new ArrayList<Integer>();

		dataList.add(R.id.taskphase_item_txtv);

		return dataList;
	}

	/**
	 * 填充对话框数据
	 *
	 */
	private List<Map<String, Object>> getDialogData(String type) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		if (type.equals("state")) {
			Map<String, Object> dataMap1 = new HashMap<String, Object>();
			dataMap1.put("title", getString(R.string.problem_state_text));
			dataList.add(dataMap1);

			Map<String, Object> dataMap2 = new HashMap<String, Object>();
			dataMap2.put("title", getString(R.string.problem_state_text1));
			dataList.add(dataMap2);

			Map<String, Object> dataMap3 = new HashMap<String, Object>();
			dataMap3.put("title", getString(R.string.problem_state_text2));
			dataList.add(dataMap3);

			Map<String, Object> dataMap4 = new HashMap<String, Object>();
			dataMap4.put("title", getString(R.string.problem_state_text3));
			dataList.add(dataMap4);

		} else if (type.equals("priority")) {
			Map<String, Object> dataMap1 = new HashMap<String, Object>();
			dataMap1.put("title", getString(R.string.level_text1));
			dataList.add(dataMap1);

			Map<String, Object> dataMap2 = new HashMap<String, Object>();
			dataMap2.put("title", getString(R.string.level_text2));
			dataList.add(dataMap2);

			Map<String, Object> dataMap3 = new HashMap<String, Object>();
			dataMap3.put("title", getString(R.string.level_text3));
			dataList.add(dataMap3);
		} else if (type.equals("isPrivacy")) { // true为私有
			Map<String, Object> dataMap1 = new HashMap<String, Object>();
			dataMap1.put("title", getString(R.string.privacy_text));
			dataMap1.put("isPrivacy", true);
			dataList.add(dataMap1);

			Map<String, Object> dataMap2 = new HashMap<String, Object>();
			dataMap2.put("title", getString(R.string.public_text));
			dataMap2.put("isPrivacy", false);
			dataList.add(dataMap2);
		}

		return dataList;
	}

	/**
	 * Joins display names with a full-width comma, drops the trailing one, and cuts anything over
	 * 10 characters to its first 10 plus "...". For example, Alpha, Beta, Gamma gives
	 * "Alpha，Beta...". A null or empty list shows taskdetails_text10 instead.
	 */
	private void setTextView(List<User> item, TextView textView) {
		StringBuilder names = new StringBuilder();
		if (item != null) {
			for (User user : item) {
				names.append(user.getDisplayName() + "，");
			}
		}
		if (names.length() > 0) {
			names = names.deleteCharAt(names.length() - 1);
		}
		if (names.length() > 10) {
			textView.setText(names.toString().substring(0, 10) + "...");
		} else {
			textView.setText(names.toString());
		}
		if (item == null || item.size() == 0) {
			textView.setText(getString(R.string.taskdetails_text10));
		}
	}

	/**
	 * 启动任务详情页
	 */
	private void startTaskDetails(String problemId, String desc) {
		// Reuses the launching intent as the result, adding the coordinates, new id, description
		// and priority, then finishes with RESULT_OK.
		Intent it = getIntent();
		// 问题定位时，需要将以下几个数据返回界面。priority：1,2,3
		it.putExtra("page", mPage);
		it.putExtra("mX", mX);
		it.putExtra("mY", mY);
		it.putExtra("problemId", problemId);
		it.putExtra("desc", desc);
		it.putExtra("priority", problemBeans.getPriority());
		this.setResult(RESULT_OK, it);
		this.finish();
	}

	/**
	 * Ids 7 and 9 give [{"userId":"7"},{"userId":"9"}]; the trailing comma is cut off. A null or
	 * empty list gives "[]".
	 */
	private String getJsonExecutors(List<User> items) {
		String jsonStr = "[";

		if (items != null && items.size() > 0) {
			String str = "";
			for (User item : items) {
				str = str + "{\"userId\":\"" + item.getId() + "\"},";
			}
			jsonStr = jsonStr
					+ str.trim().substring(0, str.trim().length() - 1);
		}
		jsonStr = jsonStr + "]";
		return jsonStr;
	}

	/**
	 * 上传一张问题图片
	 */
	private void uploadingImage(String problemId) {
		if (!pathlist.isEmpty()) {

			Map<String, String> params = new HashMap<String, String>();
			File file = new File(pathlist.get(pathlist.size() - 1));

			params.put("fileName", file.getName());
			params.put("position", 0 + "");
			try {
				long bytes = FileUtil.getFileSizes(file);
				params.put("size", bytes + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTotalNum++;
			new TaskService(this).sendNewTaskUploadingImages(problemId, file,
					params, this);
		}
	}

	private UploadingImagesDao uploadingImagesDao;

	/**
	 * 获取问题描述
	 */
	private String getNewConstructionProblem_description() {
		// The trimmed, string2Json-converted text both decides whether submitting is allowed and
		// becomes the description in the JSON.
		String descyiption = problemCreateDesc.getText().toString().trim();
		String s = Util.string2Json(descyiption);
		return Util.string2Json(descyiption);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Constants.EXECUTORS_RESULTCODE) {
			problemBeans.setExecutorList((ArrayList<User>) data.getExtras()
					.get("checkedExecutor"));
			setTextView(problemBeans.getExecutorList(), problemCreateExecutorText);
		} else if (requestCode == Constants.TAKE_PICTURE) {
			// Allows at most 9 pictures. A cancelled capture adds nothing.
			// path is the file prepared in photo() before the camera started.
			if (Bimp.selectedPaths.size() < 9 && resultCode == RESULT_OK) {
				Bimp.selectedPaths.add(path);
				adapter.update();
			}
		} else if (resultCode == Constants.NEW_TASK_ADD_IMAGE_RESULTCODE
				&& requestCode == Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE) {
			// init() rebuilds the grid and decodes from Bimp.max onward, picking up any paths
			// added to the shared list while the picker was open.
			init();
			hintCreateImagePhotoLayout();
		} else if (resultCode == Constants.CREAT_TASK_SHOW_PHOTO_RESULTCODE) {
			init();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mCancelDialog = DialogUtil.showCommonDialog(this, null,
					getString(R.string.problemcreate_text3), null, null, null,
					null, rightListener);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 确定取消问题创建
	 */
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Dismisses the confirmation before finishing, so no dialog is left attached to the
			// closing activity.
			if (mCancelDialog != null) {
				mCancelDialog.dismiss();
				mCancelDialog = null;
			}
			ProblemCreateActivity.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Resets the shared Bimp state so the next screen starts with no pictures. Nulling
		// mHandler makes onCallback drop replies that arrive after this point.
		problemId = null;
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		problemBeans = null;
		uploadingImagesDao = null;
		mHandler = null;
		if (mUsers != null) {
			mUsers.clear();
			mUsers = null;
		}
		mDoneNum = 0;
		mTotalNum = 0;
		noScrollgridview = null;
		adapter = null;
		isCommit = false;
		super.onDestroy();
	}
}
