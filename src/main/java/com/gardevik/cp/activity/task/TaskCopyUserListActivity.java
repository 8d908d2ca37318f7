/*
 * Shows and edits one list of task users: either the task-wide copy recipients, or the executors
 * or copy recipients of one phase, with the mode chosen by the Intent's flags. getIntentData reads
 * the extras, and in phase modes setUserListByPos filters the chosen phase's users into
 * mTaskInfoUsers, which UserAdapter renders. A swipe delete runs through handlerDelUser, then the
 * confirm dialog, then DelOnClickListener, then a TaskService request. The result returns through
 * onCallback, is posted to mHandler and applied by refreshUserList. New users come back from
 * MemberSelectActivity, and pressing back returns the changed list to the caller only when
 * isUpdate was set.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.wheelview.OnItemSelectedListener;
import com.gardevik.swipeMenu.lib.SwipeMenu;
import com.gardevik.swipeMenu.lib.SwipeMenuCreator;
import com.gardevik.swipeMenu.lib.SwipeMenuItem;
import com.gardevik.swipeMenu.lib.SwipeMenuListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 任务抄送人,执行人页面 
 */  
public class TaskCopyUserListActivity extends XieZhuBaseActivity implements ThreadCallback {

	/** 
	 * 添加成员的请求码 
	 */  
	public static final int REQUEST_CODE_ADD = 1;
	/**
	 * Page modes, read from Intent.getFlags() rather than an extra: 10 is task-wide copy
	 * recipients, 11 is copy recipients of one phase, 12 is executors of one phase.
	 */
	public static final int FLAG_COPYUSER_TASK = 10;
	public static final int FLAG_COPYUSER_STEP = 11;
	public static final int FLAG_EXEXUTE_STEP = 12;
	/**
	 * Holds one of the three FLAG_ values above and drives every mode-dependent branch: title,
	 * filter type, delete request and result payload.
	 */
	private int flag;
	private SwipeMenuListView listview;
	private UserAdapter adapter;
	private TextView tvEmpty;
	private String taskId;
	private String mCurrentPhaseId;
	private String titleStr = "";
	private TextView tvTitle;
	private Button btnTitleRight;
	private boolean isCurrentStep;
	/**
	 * Set by handlerDelUser when the user being deleted is the last one not yet executed, so that
	 * a successful delete can offer to move the task to the next phase.
	 */
	private boolean isAllExecutedCurrStep;
	private TaskService mTaskService;
	private Dialog commonDialog;
	/**
	 * Row index recorded before a delete request; refreshUserList reads it when the success
	 * message arrives, to know which row to drop.
	 */
	private int delPos = -1;
	/**
	 * Index into proceedsList of the phase being shown; it defaults to 0, the first phase, when
	 * the caller passes no "clickPos".
	 */
	private int statePos = -1;
	/**
	 * Becomes true after any successful add or delete; only then does the back button hand a
	 * result back to the caller.
	 */
	private boolean isUpdate;
	// 是否可以添加用户
	private boolean isCanAddUser = true;
	// 是否已结束
	private boolean isEnd;
	// 所有的用户
	private List<TaskInfoUserDetailBean> allUserList = new ArrayList<TaskInfoUserDetailBean>();
	// 指定步骤的用户
	private List<TaskInfoUserDetailBean> mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();
	private TaskInfoProgressBean proceedBean = null;
	private List<TaskInfoProgressBean> proceedsList = new ArrayList<TaskInfoProgressBean>();
	/**
	 * Phase names in the same order as proceedsList, so a wheel position maps directly to a
	 * proceedsList index.
	 */
	private List<String> proceedListStr = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fragment_task_user_list);
		// Order matters: getIntentData writes to adapter, tvTitle and btnTitleRight, so initView
		// and setTitle must run first, and initSwipeView reads isEnd and isCanAddUser, so it must
		// run after getIntentData.
		initView();
		setTitle(this);
		getIntentData();
		initSwipeView();
		mTaskService = new TaskService(this);
	}

	private void initView() {
		listview = (SwipeMenuListView) findViewById(R.id.member_listview);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		// The empty view is shown automatically by the ListView whenever the adapter reports zero
		// rows.
		listview.setEmptyView(tvEmpty);
		adapter = new UserAdapter(this);
		listview.setAdapter(adapter);
	}

	/* 
	 * 获取传递过来的参数 
	 */
	private void getIntentData() {
		final Intent intent = getIntent();
		if (null != intent) {
			// The mode travels in the Intent's flag bits, so a caller that sets other flags would
			// yield a value matching none of the three modes and leave the list empty.
			flag = intent.getFlags();
			statePos = intent.getIntExtra("clickPos", 0);
			taskId = intent.getStringExtra("taskId");
			mCurrentPhaseId = intent.getStringExtra("mCurrentPhaseId");
			isCanAddUser = intent.getBooleanExtra("isCanAddUser", true);
			isEnd = intent.getBooleanExtra("isEnd", false);
		}

		if (FLAG_COPYUSER_TASK == flag) {
			titleStr = getResources().getString(R.string.taskdetails_text6);
			// The unchecked casts rely on the caller having put Serializable Lists of
			// TaskInfoUserDetailBean under these keys.
			allUserList = (List<TaskInfoUserDetailBean>) intent.getSerializableExtra("allList");// 所有的人
			mTaskInfoUsers = (List<TaskInfoUserDetailBean>) intent.getSerializableExtra("existList");// 已选中
			tvTitle.setText(titleStr);
			if (isCanAddUser) {
				btnTitleRight.setVisibility(View.VISIBLE);
			} else {
				btnTitleRight.setVisibility(View.INVISIBLE);
			}
			// Without "existList" nothing is given to the adapter, and the empty text is forced
			// visible.
			if (null != mTaskInfoUsers) {
				adapter.setData(mTaskInfoUsers);
			} else {
				tvEmpty.setVisibility(View.VISIBLE);
			}
		}

		if (FLAG_EXEXUTE_STEP == flag) {
			proceedsList = (List<TaskInfoProgressBean>) intent.getSerializableExtra("proceeds");
			if (proceedsList != null && proceedsList.size() > 0) {
				for (TaskInfoProgressBean taskInfoProgressBean : proceedsList) {
					proceedListStr.add(taskInfoProgressBean.getPhaseName());
				}
			}
			// Type 1 selects executors; it is compared against each user's getType() in
			// setUserListByPos.
			setUserListByPos(statePos, 1);
		}

		if (FLAG_COPYUSER_STEP == flag) {
			proceedsList = (List<TaskInfoProgressBean>) intent.getSerializableExtra("proceeds");
			if (proceedsList != null && proceedsList.size() > 0) {
				for (TaskInfoProgressBean taskInfoProgressBean : proceedsList) {
					proceedListStr.add(taskInfoProgressBean.getPhaseName());
				}
			}
			// Type 2 selects copy recipients of the same phase list.
			setUserListByPos(statePos, 2);
		}
	}

	/**
	 * Builds the shared title bar from maps of view id, text, background and listener; every
	 * clickable part routes into onClickListener.
	 */
	public void setTitle(Activity activity) {
		Map<String, Object> parentArgs = new HashMap<String, Object>();
		parentArgs.put("layoutId", R.layout.common_titlebar);
		parentArgs.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();

		Map<String, Object> leftArgs = new HashMap<String, Object>();
		leftArgs.put("view_id", R.id.common_titlebarleft_btn);
		leftArgs.put("view_text", getString(R.string.app_title_lefttxt2));
		leftArgs.put("view_bg", R.color.transparent);
		leftArgs.put("view_listener", onClickListener);
		ls.add(leftArgs);

		Map<String, Object> centerArgs = new HashMap<String, Object>();
		centerArgs.put("view_id", R.id.common_titlebarcenter_txtv);
		// titleStr is still empty at this point in onCreate, so the real title is set later
		// through tvTitle.setText.
		centerArgs.put("view_text", titleStr);
		centerArgs.put("view_listener", onClickListener);
		ls.add(centerArgs);

		Map<String, Object> rightArgs = new HashMap<String, Object>();
		rightArgs.put("view_id", R.id.common_titlebarright_btn);
		rightArgs.put("view_text", getString(R.string.task_new_create_joiner));
		rightArgs.put("view_bg", R.color.transparent);
		rightArgs.put("view_listener", onClickListener);
		ls.add(rightArgs);

		TitleUtil.getTitleUtil().setTitle(activity, parentArgs, ls, true);

		tvTitle = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
		btnTitleRight = (Button) findViewById(R.id.common_titlebarright_btn);
		// The add button starts hidden; each mode decides later whether to show it.
		btnTitleRight.setVisibility(View.INVISIBLE);
	}

	private void initSwipeView() {
		// Swipe-to-delete is offered only while the task is not ended and adding users is allowed;
		// otherwise the creator is cleared and rows cannot be swiped.
		if (!isEnd && isCanAddUser) {
			// Set a creator, to create different views that can be added to one
			// item
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {

					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					deleteItem.setBackground(R.color.red);
					// 60 dp is converted to pixels so the delete button keeps the same physical
					// width on every screen density.
					deleteItem.setWidth(SystemUtil.dip2px(TaskCopyUserListActivity.this, 60));
					deleteItem.setTitle(getResources().getString(R.string.tasktab_tabbar_title6));
					deleteItem.setTitleSize(15);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(deleteItem);
				}
			};// set creator
			listview.setMenuCreator(creator);
			listview.setOnMenuItemClickListener(onMenuItemClickListener);
		} else {
			listview.setMenuCreator(null);
		}
	}

	/*
	 * 删除抄送人
	 */
	private void deleteTaskUser(int pos, String userId) {
		// Saved before the request so that the success handler can remove the matching row.
		delPos = pos;
		ProgressUtil.showProgressDialog(this, getString(R.string.blueprint_text17));
		// The outcome arrives through onCallback with request code DELETETASKUSER.
		mTaskService.deleteTaskUser(taskId, userId, this);
	}

	/*
	 * 删除阶段 执行人/抄送人
	 */
	private void deleteStepUser(int pos, String userId) {
		// Without a phase id or user id no request is sent and no progress dialog is shown.
		if (TextUtils.isEmpty(mCurrentPhaseId)) {
			return;
		}
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		delPos = pos;
		final JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		// Sends a body like {"userIds":["u1"],"userType":1} for an executor, or userType 2 for a
		// copy recipient, wrapped in a list holding one map under the key "json".
		array.put(userId);
		try {
			json.put("userIds", array);
			if (FLAG_EXEXUTE_STEP == flag) {
				json.put("userType", 1);
			}
			if (FLAG_COPYUSER_STEP == flag) {
				json.put("userType", 2);
			}
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("json", json.toString());
			list.add(map);
			ProgressUtil.showProgressDialog(this, getString(R.string.blueprint_text17));
			mTaskService.deleteStepUser(taskId, mCurrentPhaseId, list, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders each user as a name, an avatar and, for executors of the current phase, a done or
	 * not-done badge.
	 */
	class UserAdapter extends XieZhuBaseAdapter<TaskInfoUserDetailBean> {
		private Context context;

		public UserAdapter(Context context) {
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
			ViewHolder viewHolder;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				// A null parent is passed, so the item layout's root layout parameters are not
				// applied.
				convertView = LayoutInflater.from(context).inflate(R.layout.item_task_user, null);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_mate_name);
				viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
				viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TaskInfoUserDetailBean user = getItem(position);
			if (user != null) {
				if (!TextUtils.isEmpty(user.getUserName())) {
					viewHolder.tvName.setText(user.getUserName());
				}
				if (!TextUtils.isEmpty(user.getUserId())) {
					// The avatar URL is the base URL, then the user id, then "/48"; for example
					// userId "u1" gives base + "u1/48".
					imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + user.getUserId() + "/48",
							viewHolder.ivAvatar, avatarOptions);
				}
				setState(viewHolder.tvState, user.getType(), user.getExcuted());
			}

			return convertView;
		}

		/**
		 * The badge shows only when the displayed phase is the current one (state 2) and the user
		 * is an executor (type 1); all other rows hide it with GONE, so it takes no space.
		 */
		private void setState(TextView tvState, int type, boolean excuted) {
			if (isCurrentStep && 1 == type) {
				tvState.setVisibility(View.VISIBLE);
				if (excuted) {
					tvState.setBackgroundResource(R.drawable.bg_btn_green);
					tvState.setText(getResources().getString(R.string.text_already_done));
				} else {
					tvState.setBackgroundResource(R.drawable.bg_btn_orange);
					tvState.setText(getResources().getString(R.string.text_not_done));
				}
			} else {
				tvState.setVisibility(View.GONE);
			}
		}

		final class ViewHolder {
			ImageView ivAvatar;
			TextView tvName;
			TextView tvState;
		}
	}

	@Override
	public void onCallback(Object object, boolean isSuccess, int requestCode) {
		if (null != mHandler) {
			Message message = new Message();
			if (isSuccess) {
				switch (requestCode) {
				case Constants.EXCUTETASKINFOACTION:
					message.what = Constants.EXCUTETASKINFOACTION;
					message.obj = object;
					mHandler.sendMessage(message);
					break;
				case Constants.DELETETASKUSER:
					message.what = Constants.DELETETASKUSER;
					message.obj = object;
					mHandler.sendMessage(message);
					break;
				case Constants.DELETESTEPUSER:
					message.what = Constants.DELETESTEPUSER;
					message.obj = object;
					mHandler.sendMessage(message);
					break;
				}
			} else {
				message.what = -1;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Applies service results on the main thread; each branch first dismisses the progress dialog
	 * opened before the request.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.EXCUTETASKINFOACTION: // 进入下一阶段的回调
				ProgressUtil.dismissProgressDialog();
				// A String result means the phase advance succeeded; the page then closes with
				// RESULT_OK and no data Intent.
				if (msg.obj != null && msg.obj instanceof String) {
					isUpdate = true;
					Toast.makeText(TaskCopyUserListActivity.this, getString(R.string.taskdetails_text17), Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(TaskCopyUserListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.DELETETASKUSER: // 删除抄送人的回调
				ProgressUtil.dismissProgressDialog();
				// Only a TaskInfoUserDetailBean counts as a successful task-level delete.
				if (msg.obj != null && msg.obj instanceof TaskInfoUserDetailBean) {
					isUpdate = true;
					ToastUtils.show(TaskCopyUserListActivity.this, getString(R.string.task_del_succ));
					refreshUserList();
				} else {
					ToastUtils.show(TaskCopyUserListActivity.this, getString(R.string.task_del_fail));
				}
				break;
			case Constants.DELETESTEPUSER: // 删除阶段用户的回调
				ProgressUtil.dismissProgressDialog();
				// Any non-empty result text is treated as success for a phase user delete.
				if (!TextUtils.isEmpty(msg.obj.toString())) {
					isUpdate = true;
					ToastUtils.show(TaskCopyUserListActivity.this, getString(R.string.task_del_succ));
					refreshUserList();
					// Asks about the next phase only after the server confirmed the delete, and
					// only if the deleted user was the last one not yet executed.
					if (isAllExecutedCurrStep) {
						showNextDialog();
					}
				} else {
					// Clears the flag so a later unrelated delete does not trigger the next-phase
					// prompt.
					isAllExecutedCurrStep = false;
					ToastUtils.show(TaskCopyUserListActivity.this, getString(R.string.task_del_fail));
				}
				break;
			case -1:
				// onCallback never sets obj on failure, so the error dialog shows only for -1
				// messages posted with an object; the toast always shows.
				if (msg.obj != null) {
					DialogUtil.showDialog(TaskCopyUserListActivity.this, 0, TaskCopyUserListActivity.this.getString(R.string.request_error), 0, null);
				}
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(TaskCopyUserListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_ADD:
			if (RESULT_OK == resultCode) {
				isUpdate = true;
				List<TaskInfoUserDetailBean> users = (List<TaskInfoUserDetailBean>) data.getSerializableExtra("users");
				if (null != users && users.size() > 0) {
					// Picked users are appended both to the visible list and to allUserList, so
					// the next picker launch marks them as already chosen.
					adapter.addData(users);
					mTaskInfoUsers = adapter.getData();
					if (null == allUserList) {
						allUserList = new ArrayList<TaskInfoUserDetailBean>();
					}
					allUserList.addAll(users);
				}
			}
			break;
		}
	}

	private void refreshUserList() {
		// delPos is the row recorded when the delete was sent.
		TaskInfoUserDetailBean user = adapter.getItem(delPos);
		adapter.removeData(delPos);
		mTaskInfoUsers = adapter.getData();
		if (user != null) {
			if (null != allUserList) {
				for (TaskInfoUserDetailBean u : allUserList) {
					if (!TextUtils.isEmpty(user.getUserId())) {
						if (!TextUtils.isEmpty(u.getUserId())) {
							if (user.getUserId().equals(u.getUserId())) {
								// The first entry with the same user id is removed, and the method
								// returns at once, because continuing the for-each loop after
								// removing from the ArrayList would throw
								// ConcurrentModificationException.
								allUserList.remove(u);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the phase at position into the page: sets mCurrentPhaseId, takes the phase's full user
	 * list and keeps only users of the given type (1 is executor, 2 is copy recipient). For
	 * example, phase "Design" with type 1 gets the title "Design(" plus the executor label plus
	 * ")".
	 */
	private void setUserListByPos(int position, int type) {
		if (position >= 0 && proceedsList != null && proceedsList.size() > 0) {
			TaskInfoProgressBean bean = proceedsList.get(position);
			if (null != bean) {
				mCurrentPhaseId = bean.getPhaseId();
				allUserList = bean.getUserList();
				// State 2 marks the phase in progress; only then does the adapter show executed
				// badges and handlerDelUser track the last unexecuted executor.
				if (2 == bean.getState()) {
					isCurrentStep = true;
				} else {
					isCurrentStep = false;
				}
				String name = bean.getPhaseName();
				if (TextUtils.isEmpty(name)) {
					if (1 == type) {
						titleStr = getResources().getString(R.string.taskdetails_text5);
					}
					if (2 == type) {
						titleStr = getResources().getString(R.string.taskdetails_text6);
					}
				} else {
					if (1 == type) {
						titleStr = name + "(" + getResources().getString(R.string.taskdetails_text5) + ")";
					}
					if (2 == type) {
						titleStr = name + "(" + getResources().getString(R.string.taskdetails_text6) + ")";
					}
				}
				if (null == mTaskInfoUsers) {
					mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();
				}
				// The list is cleared and refilled in place, so switching phases fully replaces
				// the rows.
				mTaskInfoUsers.clear();
				if (!StringUtil.isListEmpty(allUserList)) {
					for (TaskInfoUserDetailBean u : allUserList) {
						if (type == u.getType()) {
							mTaskInfoUsers.add(u);
						}
					}
				}
				tvTitle.setText(titleStr);
				btnTitleRight.setVisibility(View.VISIBLE);
				adapter.setData(mTaskInfoUsers);
				// Adding is hidden for phases in state 4, for the phase with id "start_id", or
				// when the caller disallowed adding.
				if (4 == bean.getState() || "start_id".equals(bean.getPhaseId()) || !isCanAddUser) {
					btnTitleRight.setVisibility(View.INVISIBLE);
				}
			}
			return;
		}
		// With a negative position or no phases, only the default title text is chosen and the
		// list is left as it was.
		if (1 == type) {
			titleStr = getResources().getString(R.string.taskdetails_text5);
		}
		if (2 == type) {
			titleStr = getResources().getString(R.string.taskdetails_text6);
		}
	}

	/*
	 * 显示下一阶段的提示框
	 */
	private void showNextDialog() {
		// The next-phase prompt exists only in executor mode; its buttons go to the
		// commondialog_left_btn and commondialog_right_btn cases of onClickListener.
		if (FLAG_EXEXUTE_STEP == flag) {// 返回显示类型
			String title = this.getString(R.string.reminder);
			String leftBtn = this.getString(R.string.cancel);
			String rightBtn = this.getString(R.string.ok);
			String msg = "所有执行人已通过，任务是否进入下一阶段？";
			commonDialog = DialogUtil.showCommonDialog(this, title, msg, null, leftBtn, rightBtn, onClickListener, onClickListener);
		}
	}

	/*
	 * 进入下一阶段
	 */
	private void goNextStep() {
		if (TextUtils.isEmpty(taskId)) {
			return;
		}
		// Asks the server to advance the task by sending a TaskAction with an empty option under
		// action "actToNextPhase"; the reply arrives as EXCUTETASKINFOACTION.
		TaskAction action = new TaskAction();
		action.taskId = taskId;
		action.option = "";
		String json = FastJsonUtils.toJson(action);
		// If serialization yields nothing, no request is sent.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.taskdetails_text15));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", json);
		list.add(map);
		mTaskService.excuteTaskinfoAction(taskId, "actToNextPhase", list, this);
	}

	/*
	 * 选中的用户
	 */
	private List<User> convertExistUser() {
		// Converts every user in allUserList, in phase modes both executors and copy recipients,
		// into User objects for the picker's "existList".
		List<User> lstUser = new ArrayList<User>();
		if (!StringUtil.isListEmpty(allUserList)) {
			for (TaskInfoUserDetailBean u : allUserList) {
				User user = new User();
				user.setUserId(u.getUserId());
				user.setName(u.getUserName());
				lstUser.add(user);
			}
		}
		return lstUser;
	}

	/*
	 * 删除项
	 */
	private void handlerDelUser(int pos) {
		// Decides whether this delete could finish the current phase before showing the confirm
		// dialog.
		TaskInfoUserDetailBean user = adapter.getItem(pos);
		if (user == null) {
			return;
		}

		// 当前进行阶段中未执行的执行人
		if (isCurrentStep && 1 == user.getType() && !user.getExcuted()) {
			List<TaskInfoUserDetailBean> users = adapter.getData();
			isAllExecutedCurrStep = false;
			if (!StringUtil.isListEmpty(users)) {
				// Counts every unfinished user in the list. For example, with three executors of
				// whom two are done, deleting the third gives n = 1 and sets the flag; with two
				// not done, n = 2 and it stays false.
				int n = 0;
				for (TaskInfoUserDetailBean u : users) {
					if (!u.getExcuted()) {
						n++;
					}
				}
				if (1 == n) {
					isAllExecutedCurrStep = true;
				}
				showDelDialog(pos, user);
			}
		} else {
			showDelDialog(pos, user);
		}
	}

	/*
	 * 删除提示框
	 */
	private void showDelDialog(int pos, TaskInfoUserDetailBean user) {
		String msg = "";
		if (FLAG_COPYUSER_TASK == flag || FLAG_COPYUSER_STEP == flag) {
			msg = "确定删除抄送人 " + user.getUserName() + " ?";
		}
		if (FLAG_EXEXUTE_STEP == flag) {
			msg = "确定删除执行人 " + user.getUserName() + " ?";
		}
		// Cancel gets a listener built with -1, so it resolves no user; confirm gets one bound to
		// pos.
		commonDialog = DialogUtil.showCommonDialog(this, this.getString(R.string.reminder), msg, null, this.getString(R.string.cancel), this.getString(R.string.ok), new DelOnClickListener(-1), new DelOnClickListener(pos));
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.common_titlebarleft_layout:
			case R.id.common_titlebarleft_imgv:
			case R.id.common_titlebarleft_btn:
				// With no changes the page closes without setting a result.
				if (isUpdate) {
					final Intent intent = getIntent();
					if (FLAG_COPYUSER_TASK == flag) {
						// Task mode returns the edited user list, while the phase modes return the
						// whole proceeds list.
						intent.putExtra("users", (Serializable) mTaskInfoUsers);
					}
					if (FLAG_COPYUSER_STEP == flag || FLAG_EXEXUTE_STEP == flag) {
						intent.putExtra("proceeds", (Serializable) proceedsList);
					}
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			case R.id.common_titlebarright_btn: {
				// The later setFlags replaces flag, so MemberSelectActivity always receives
				// FLAG_COPYUSER_TASK whatever mode this page is in.
				Intent intent = new Intent(TaskCopyUserListActivity.this, MemberSelectActivity.class).setFlags(flag).putExtra("taskId", taskId).putExtra("mCurrentPhaseId", mCurrentPhaseId).setFlags(MemberSelectActivity.FLAG_COPYUSER_TASK).putExtra("isSelectDep", true);
				// The existing users are sent only when there are some, so the picker can mark
				// them.
				if (null != allUserList && allUserList.size() > 0) {
					intent.putExtra("existList", (Serializable) convertExistUser());
				}
				TaskCopyUserListActivity.this.startActivityForResult(intent, REQUEST_CODE_ADD);
				break;
			}
			case R.id.common_titlebarcenter_txtv: {
				// Only phase modes offer the phase wheel; it starts at statePos, and listener
				// updates statePos as the wheel turns.
				if (FLAG_EXEXUTE_STEP == flag || FLAG_COPYUSER_STEP == flag) {
					initWheelView(onClickListener, listener, proceedListStr, statePos);
					mBottomDialog.show();
				}
				break;
			}
			case R.id.tv_cancle:
				if (mBottomDialog != null) {
					mBottomDialog.dismiss();
				}
				break;
			case R.id.tv_select:
				if (mBottomDialog != null) {
					mBottomDialog.dismiss();
				}
				// Confirming the wheel reloads the list for the phase now held in statePos, using
				// the type that matches the mode.
				if (statePos >= 0) {
					if (FLAG_EXEXUTE_STEP == flag) {
						setUserListByPos(statePos, 1);
					}
					if (FLAG_COPYUSER_STEP == flag) {
						setUserListByPos(statePos, 2);
					}
				}
				break;
			case R.id.commondialog_left_btn:// 进入下一阶段取消
				if (null != commonDialog) {
					commonDialog.dismiss();
				}
				// Declining the next-phase prompt resets the flag so it is not offered again by
				// accident.
				isAllExecutedCurrStep = false; // 取消动作
				break;
			case R.id.commondialog_right_btn:// 进入下一阶段按钮
				if (null != commonDialog) {
					commonDialog.dismiss();
				}
				// The right button of the next-phase prompt starts the advance request.
				goNextStep();
				break;
			default:
				break;
			}
		}
	};

	OnItemSelectedListener listener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(int position) {
			// Only records the wheel position; the list changes when tv_select is clicked.
			statePos = position;
		}
	};

	/*
	 * 删除点击事件
	 */
	class DelOnClickListener implements View.OnClickListener {
		private int pos;
		private TaskInfoUserDetailBean user;

		DelOnClickListener(int pos) {
			this.pos = pos;
			if (pos >= 0) {
				// A negative pos marks the cancel listener, which needs no user.
				user = (TaskInfoUserDetailBean) adapter.getItem(pos);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.commondialog_left_btn: {
				if (null != commonDialog) {
					commonDialog.dismiss();
				}
				isAllExecutedCurrStep = false; // 取消动作
				break;
			}
			case R.id.commondialog_right_btn: {
				if (null != commonDialog) {
					commonDialog.dismiss();
				}
				if (user == null) {
					return;
				}
				// Task mode deletes a task-wide copy recipient; phase modes delete a phase user,
				// with deleteStepUser choosing userType from flag.
				if (FLAG_COPYUSER_TASK == flag) {// 删除全局抄送人
					deleteTaskUser(pos, user.getUserId());
				}
				if (FLAG_COPYUSER_STEP == flag || FLAG_EXEXUTE_STEP == flag) {// 删除步骤抄送人/执行人
					deleteStepUser(pos, user.getUserId());
				}
				break;
			}
			default:
				break;
			}
		}
	}

	SwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
			// A position with no user leaves the menu unhandled.
			TaskInfoUserDetailBean user = adapter.getItem(position);
			if (null == user) {
				return false;
			}
			switch (index) {
			// Index 0 is the only item the creator adds, the delete button.
			case 0: // 删除
				handlerDelUser(position);
				break;
			}
			return false;
		}
	};// set MenuItemClickListener

}
