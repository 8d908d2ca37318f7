/*
 * Shows a workspace's tasks as two switchable pull-to-refresh lists: the user's own tasks (mType
 * 0) and the task groups (mType 1). A list load starts from setUserVisibleHint, a tab click, a
 * pull-down or a scroll to the end. The fragment passes itself to TaskService as the
 * ThreadCallback, so each response comes back through onCallback and mHandler. The handler then
 * fills the adapter of the active tab and chooses the loaded, more or refreshed indicator. The
 * fields mType, page and isRefresh are shared by every request and response path, so each load
 * must set them before it calls TaskService. onCreate must create the adapters before initViews
 * binds them to the lists.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.adapter.TaskItemAdapter;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.TaskDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仟务组页面
 */
@SuppressLint("NewApi")
public class TaskFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,ThreadCallback,PullDownView.OnPullDownListener,AdapterListeners{
	
	/**
	 * Task-group list, bound to mAdapter; it is shown only while mType is 1 and a group response
	 * has been handled.
	 */
	private PullDownView mPullDownView;

	/**
	 * My-task list, bound to mTaskAdapter; it is visible at start because mType starts at 0.
	 */
	private PullDownView mPullDownViewTask;
	
	/**
	 * Tab headers; onClick swaps their colour and background so the selected tab looks pressed.
	 */
	private TextView mMyTaskTxt,mTaskListTxt;
	
	/**
	 * Only mEmpty_task_layout is filled with text, by refreshView and by the offline branch of
	 * setUserVisibleHint; mEmpty_layout is only ever hidden here.
	 */
	private LinearLayout mProgress_layout,
	mEmpty_layout,mEmpty_task_layout;
	
	private TextView mEmpty_textv,mEmpty_task_textv;
	
	private TextView taskgroup_empty_loginpc_textv;
	
	private Button taskgroup_empty_createBtn;
	
	private Button mRefreshBtn;
	
	private TextView taskgroup_empty_create_text;
	
	/**
	 * Rows are maps built by getData; each map holds its TaskGroup under "taskGroup", which
	 * listeners and onItemClick read back by position.
	 */
	private CommonAdapter mAdapter;

	/**
	 * Its dataList is replaced by the response list on page 1 and extended on later pages.
	 */
	private TaskItemAdapter mTaskAdapter;
	
	private TaskService mTaskService;
	
	private UserService mUserService;
	
	/**
	 * 任务数组
	 */
	private List<TaskDetails> myTasks = new ArrayList<TaskDetails>();
	
	
	/**
	 * 是否获取到数据
	 */
	public boolean isGetData;
	
	/**
	 * 是否刷新
	 */
	private boolean isRefresh;
	
	/**
	 * 页号
	 */
	private int page = 1;
	
	
	/**
	 * 0-我的仟务，1-仟务组
	 */
	private int mType = 0;
	
	/**
	 * Set once a list response has been handled; refreshView does nothing while it is false.
	 */
	public boolean isDone;
	
	private UserDao mUserDao;
	
	private TaskDao mTaskDao;
	
	/**
	 * Held in a field so the anonymous button listeners in showCreateTaskGroupDialog can dismiss
	 * it.
	 */
	private Dialog mDialog;

	/**
	 * Analytics session pause, paired with the resume call in onResume.
	 */
	@Override
	public void onPause() {
		MobclickAgent.onPause(getActivity()); 
		super.onPause();
	}
	@Override
	public void onResume() {
		MobclickAgent.onResume(getActivity());
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null checks keep the existing service and adapter objects if onCreate runs again on
		// the same instance.
		if(mTaskService==null) {
			mTaskService = new TaskService(getActivity());
		}
		if(mUserService==null) {
			mUserService = new UserService(getActivity());
		}
		
		mTaskDao = (TaskDao) ActivityManagerUtil.getObject("TaskDao");
		if(mTaskDao==null) {
			mTaskDao = new TaskDao(getActivity());
			ActivityManagerUtil.putObject("TaskDao", mTaskDao);
		}
		
		if(mAdapter==null) {
			// The group list starts with the task groups cached in mTaskDao, so it can show rows
			// before any network response.
			mAdapter = new CommonAdapter(getActivity(),R.layout.taskgroup_list_item,getViewIds(),getData(null));
			mAdapter.setAdapterListeners(this);
		}
		
		if(mTaskAdapter==null) {
			mTaskAdapter = new TaskItemAdapter(getActivity(),myTasks,this);
		}
	}
	

	/**
	 * Builds a title-bar description for TitleUtil: one map for the bar layout and one map per
	 * view, each with "view_id" and optional background, listener or text. Only the left button
	 * gets this fragment as its listener; its click reaches onClick to toggle the menu.
	 */
	public void setTitle(Activity context) {
		Map<String,Object> titleDatas = new HashMap<String,Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String,Object>> viewDatas = new ArrayList<Map<String,Object>>();
		
		Map<String,Object> title_left = new HashMap<String,Object>();
		title_left.put("view_id", R.id.common_titlebarleft_btn);
		title_left.put("view_bg", R.drawable.titlebar_left_bg);
		title_left.put("view_listener", this);
		viewDatas.add(title_left);
		
		Map<String,Object> title_centermore = new HashMap<String,Object>();
		title_centermore.put("view_id", R.id.common_titlebarcentermore_btn);
		viewDatas.add(title_centermore);
		
		Map<String,Object> title_center = new HashMap<String,Object>();
		title_center.put("view_id", R.id.common_titlebarcenter_txtv);
		if(Constants.currentWorkspaceName!=null) {
			// Names longer than 10 characters are cut to 10 and given the suffix "...的空间"; a
			// 12-character name shows its first 10 characters plus the suffix, while a name of 10
			// or fewer characters is shown as is.
			title_center.put("view_text",Constants.currentWorkspaceName.length()>10?Constants.currentWorkspaceName.substring(0,10)+"...的空间":Constants.currentWorkspaceName);
		}
		viewDatas.add(title_center);
		
		Map<String,Object> title_rightroot = new HashMap<String,Object>();
		title_rightroot.put("view_id", R.id.common_titlebarroot_btn);
		
		viewDatas.add(title_rightroot);
		
		Map<String,Object> title_right = new HashMap<String,Object>();
		title_right.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(title_right);
		
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.taskgroup, container,false);
    }
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}
	
	private void initViews(View view) {

		//拖动刷新
		mPullDownView = (PullDownView) view.findViewById(R.id.taskgroup_PullDownView);
		// Both lists use this fragment as listener, so onRefresh and onMore must check mType to
		// know which list is active.
		mPullDownView.setOnPullDownListener(this);
		
		mPullDownView.getListView().setFastScrollEnabled(true);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnItemClickListener(this);
		//自动向下加载
		mPullDownView.enableAutoFetchMore(true, 1);
		// 隐藏时间
		mPullDownView.notifyDidInfromation();
		// 注意得到焦点
		mPullDownView.requestFocus();
		// The group list and both headers stay hidden until a response arrives; mHandler makes the
		// group list header visible on every message.
		mPullDownView.setVisibility(View.GONE);
		mPullDownView.mHeaderView.setVisibility(View.GONE);
		
		//加载中布局
		mProgress_layout = (LinearLayout) view.findViewById(R.id.taskgroup_progress_layout);
		
		//空白布局
		mEmpty_layout = (LinearLayout) view.findViewById(R.id.taskgroup_empty_layout);
		// Empty layouts start hidden; refreshView shows one only after a load has finished.
		mEmpty_layout.setVisibility(View.GONE);
		mEmpty_textv = (TextView)view.findViewById(R.id.taskgroup_empty_textv);
		
		taskgroup_empty_loginpc_textv = (TextView)view.findViewById(R.id.taskgroup_empty_loginpc_textv);
		
		taskgroup_empty_createBtn = (Button)view.findViewById(R.id.taskgroup_empty_create_btn);
		
		mRefreshBtn = (Button) view.findViewById(R.id.taskgroup_refresh_btn);
		
		taskgroup_empty_createBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		
		taskgroup_empty_create_text = (TextView)view.findViewById(R.id.taskgroup_empty_create_text);
		
		
		// Gets the task empty layout, which shows the "no tasks" or "no task groups" message for
		// whichever tab is active.
		mEmpty_task_layout = (LinearLayout) view.findViewById(R.id.task_empty_layout);
		//空白布局
		mEmpty_task_layout.setVisibility(View.GONE);
		mEmpty_task_textv = (TextView)view.findViewById(R.id.no_task_msg);
		
		//拖动刷新
		mPullDownViewTask = (PullDownView) view.findViewById(R.id.my_task_PullDownView);
		// The my-task list is set up the same way as the group list but starts visible, to match
		// the default mType of 0.
		mPullDownViewTask.setOnPullDownListener(this);
		
		mPullDownViewTask.getListView().setFastScrollEnabled(true);
		mPullDownViewTask.getListView().setAdapter(mTaskAdapter);
		mPullDownViewTask.getListView().setOnItemClickListener(this);
		//自动向下加载
		mPullDownViewTask.enableAutoFetchMore(true, 1);
		// 隐藏时间
		mPullDownViewTask.notifyDidInfromation();
		// 注意得到焦点
		mPullDownViewTask.requestFocus();
		mPullDownViewTask.setVisibility(View.VISIBLE);
		mPullDownViewTask.mHeaderView.setVisibility(View.GONE);
		
		//我的任务
		mMyTaskTxt = (TextView) view.findViewById(R.id.my_task_textv);
		// The tab headers feed onClick, which sets mType and page and reloads.
		mMyTaskTxt.setOnClickListener(this);
		
		//任务组
		mTaskListTxt = (TextView) view.findViewById(R.id.task_list_textv);
		mTaskListTxt.setOnClickListener(this);
		
		// Initial styling marks "my tasks" as the selected tab, in line with mType 0.
		mMyTaskTxt.setTextColor(getResources().getColor(R.color.black));
		mMyTaskTxt.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
		mTaskListTxt.setTextColor(getResources().getColor(R.color.common_tip_txt));
		mTaskListTxt.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
		
	}
	
	/**
	 * The order sets the ViewCache indexes used in listeners: 0 is the count, 1 the title and 2
	 * the description.
	 */
	private List<Integer> getViewIds() {
		List<Integer> views = new ArrayList<Integer>();
		views.add(R.id.taskgroup_item_num);
		views.add(R.id.taskgroup_item_title);
		views.add(R.id.taskgroup_item_desc);

		return views;
	}
	
	/**
	 * Turns task groups into adapter rows; with null it reads the cached groups from mTaskDao. Two
	 * groups give two maps. "num" stays empty here and is filled per row in listeners.
	 */
	private List<Map<String,Object>> getData(List<TaskGroup> taskGroups) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		if(taskGroups==null) {
			taskGroups = mTaskDao.getTaskGroups();
		}
		int len = taskGroups.size();
		for(int i=0; i<len; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			TaskGroup taskGroup = taskGroups.get(i);
			map.put("title", taskGroup.getName());
			map.put("desc", taskGroup.getDesc());
			map.put("num", "");
			map.put("taskGroup", taskGroup);
			
			list.add(map);
		}
		
		return list;
	}
	
	/**
	 * Starts the first load the first time the page becomes visible with a non-empty workspace id.
	 * isGetData blocks later reloads on each swipe back to this page until onDestroy clears it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// isGetData is set even when the user is logged out, so that visit starts no load.
		if (isVisibleToUser && !isGetData && Constants.currentWorkspaceId!=null && !Constants.currentWorkspaceId.equals("")) {

			isGetData = true;
			
			if (NetworkUtil.isAvailable(getActivity())) {
				if(Constants.currentLoginState) {
					//加载中布局
					if(mProgress_layout!=null) {
						if(!(mAdapter==null || mAdapter.dataList.size()==0)) {
							if(mAdapter!=null && mAdapter.dataList.size()>0) {
								mProgress_layout.setVisibility(View.GONE);
							}
						}
					}
					
					//空白布局
					if(mEmpty_layout!=null) {
						mEmpty_layout.setVisibility(View.GONE);
					}
					
					if(mEmpty_task_layout!=null) {
						mEmpty_task_layout.setVisibility(View.GONE);
					}
	
					// Page 1 with isRefresh true makes the handler replace the list and finish
					// with notifyDidRefresh. The flag is set directly here, so onRefresh's guard
					// is skipped.
					page = 1;  
					isRefresh = true;
					
					// The dialog is dismissed by mHandler when the response or error arrives.
					ProgressUtil.showProgressDialog(getActivity(), "加载中");
					
					//加载任务组数据
					if(mType==1) {
						getTaskGroupList(10, page);
					} else {//获取任务数据
						getMyTaskList(10, page);
					}
				}
			} else {
				
				//加载中布局
				if(mProgress_layout!=null) {
					mProgress_layout.setVisibility(View.GONE);
				}
				
				//加载数据为空
				if(!(mAdapter==null || mAdapter.dataList.size()==0)) {
					if(mAdapter!=null && mAdapter.dataList.size()>0) {
						if(mEmpty_layout!=null) {
							mEmpty_layout.setVisibility(View.GONE);
						}
					}
				} else {
					// Offline with no cached groups: shows the empty message for the active tab
					// instead of a list.
					if(mEmpty_layout!=null && mEmpty_textv!=null) {
						//空白布局
						mEmpty_task_layout.setVisibility(View.VISIBLE);
						if(mType==0) {
							mEmpty_task_textv.setText(getString(R.string.task_no_text));
						} else {
							mEmpty_task_textv.setText(getString(R.string.task_group_no_text));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Asks the input method to show the soft keyboard for the given view's window.
	 */
	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
    }
	
	/**
	 * Hides the keyboard only while the input method reports itself active.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Handles title buttons, per-row task buttons, the two tabs, the empty-state create button
		// and the refresh button.
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			mainTabActivity.showMenuOrContent();
			break;
		case R.id.common_titlebarright_btn:
			DialogUtil.showPopupWindow(getActivity(), v, null,  new String[]{getActivity().getString(R.string.taskgroup_text1)},
					new View.OnClickListener[]{createListener}, 2, 0);
			break;
		// Each row button finds its TaskDetails in the tag of the view two levels up, so the row
		// layout must keep that nesting. tabNum picks the opening tab: 2 for tracking, 1 for
		// documents; the content button sends none.
		case R.id.button3://执行跟踪
			View pv3 = (View) v.getParent().getParent();
            TaskDetails task3 = (TaskDetails)pv3.getTag();
        	String taskId3 = task3.getId();
        	Intent trackingIntent = new Intent();
        	trackingIntent.setClass(getActivity(), TaskTabActivity.class);
        	trackingIntent.putExtra("tabNum", 2);
        	trackingIntent.putExtra("taskId", taskId3);
			startActivity(trackingIntent);
			break;
		case R.id.button0://关联文档
			View pv0 = (View) v.getParent().getParent();
            TaskDetails task0 = (TaskDetails)pv0.getTag();
        	String taskId0 = task0.getId();
        	Intent intent = new Intent();
        	intent.setClass(getActivity(), TaskTabActivity.class);
        	intent.putExtra("tabNum", 1);
        	intent.putExtra("taskId", taskId0);
			startActivity(intent);
			break;
		case R.id.button1://附件
			View pv = (View) v.getParent().getParent();
            TaskDetails task = (TaskDetails)pv.getTag();
        	String taskId = task.getId();
        	Intent attachmentIntent = new Intent();
        	attachmentIntent.setClass(getActivity(), TaskAttachmentActivity.class);
        	attachmentIntent.putExtra("tabNum", 1);
        	attachmentIntent.putExtra("taskId", taskId);
			startActivity(attachmentIntent);
			break;
		case R.id.button2://内容
			View pv2 = (View) v.getParent().getParent();
            TaskDetails task2 = (TaskDetails)pv2.getTag();
        	String taskId2 = task2.getId();
        	Intent intent2 = new Intent();
        	intent2.setClass(getActivity(), TaskTabActivity.class);
        	intent2.putExtra("taskId", taskId2);
			startActivity(intent2);
			break;
		
		// Hides both lists until the handler shows the one that matches the response. If a refresh
		// is already running, onRefresh does nothing and the dialog waits for that earlier
		// response.
		case R.id.my_task_textv://我的仟务
			mType = 0;
			page = 1;
			mPullDownViewTask.setVisibility(View.GONE);
			mPullDownView.setVisibility(View.GONE);
			ProgressUtil.showProgressDialog(getActivity(), "加载中");
			mEmpty_layout.setVisibility(View.GONE);
			mEmpty_task_layout.setVisibility(View.GONE);
			onRefresh();
			
			mMyTaskTxt.setTextColor(getResources().getColor(R.color.black));
			mMyTaskTxt.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
			mTaskListTxt.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mTaskListTxt.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			break;
		// onRefresh only sends an asynchronous request, so hiding the views after it still runs
		// before the handler shows the group list.
		case R.id.task_list_textv://任务组
			mType = 1;
			page = 1;
			onRefresh();
			
			ProgressUtil.showProgressDialog(getActivity(), "加载中");
			mEmpty_layout.setVisibility(View.GONE);
			mPullDownViewTask.setVisibility(View.GONE);
			mPullDownView.setVisibility(View.GONE);
			mEmpty_task_layout.setVisibility(View.GONE);
			mTaskListTxt.setTextColor(getResources().getColor(R.color.black));
			mTaskListTxt.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
			mMyTaskTxt.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mMyTaskTxt.setBackgroundResource(R.drawable.document_titletxtv_bg_default);

			mPullDownViewTask.setVisibility(View.GONE);
			mPullDownView.setVisibility(View.GONE);
			break;
		case R.id.taskgroup_empty_create_btn:
			// Only the workspace creator may create the default group; other users' clicks do
			// nothing.
			if(isAdmin(Constants.currentWorkspaceCreatorId, Constants.currentUserId)) {
				createTaskGroup(getString(R.string.taskgroup_default_text),getString(R.string.taskgroup_default_descption_text));
			} else {
				return;
			}
			break;
		case R.id.taskgroup_refresh_btn:
			onRefresh();
			break;
		}
	}
	
	/**
	 * Compares ids trimmed and case-insensitive; a null createId gives false, and loginId must be
	 * non-null because it is trimmed.
	 */
	public boolean isAdmin(String createId,String loginId) {
		return (createId!=null && createId.trim().equalsIgnoreCase(loginId.trim()));
	}
	
	private void createTaskGroup(String taskGroupName,String taskGroupDescption) {
		// TaskService takes its parameters as a list of maps; here one map carries the JSON body
		// under "json".
		List<Map<String,String>> params = new ArrayList<Map<String,String>>();
		Map<String,String> map = new HashMap<String,String>();
		String json = getJSON(taskGroupName,taskGroupDescption);
		map.put("json", json);
		params.add(map);
		ProgressUtil.showProgressDialog(getActivity(), getString(R.string.task_group_create_progress_text));
		// A successful create is reported to onCallback; if it arrives as TASKGROUP_EMPTY_CREATE,
		// the handler reloads the active tab.
		mTaskService.createTaskGroup(params, this);
	}
	
	/**
	 * Builds the request body by hand with trimmed values escaped by Util.string2Json: name " A "
	 * gives {"name":"A","description":"…","templateId":"…"} with the fixed template id.
	 */
	private String getJSON(String taskGroupName,String taskGroupDescption) {
		StringBuilder json = new StringBuilder();
		json.append("{\"name\":\"").append(Util.string2Json(taskGroupName.trim())).append("\",\"description\":\"")
	  	    .append(Util.string2Json(taskGroupDescption.trim())).append("\",\"templateId\":\"").append("68bc05a5c0834977986a02524d65ec71").append("\"");
		json.append("}");
		
		return json.toString();
	}
	
	/**
	 * Dialog with name and description fields; OK sends both texts as typed, and getJSON trims
	 * them.
	 */
	private void showCreateTaskGroupDialog() {
		LayoutInflater flater = getActivity().getLayoutInflater();
		View v = flater.inflate(R.layout.createtaskgroup_dialog, null);
		mDialog = DialogUtil.showDialog(getActivity(), v, "");
		mDialog.setCanceledOnTouchOutside(true);
		
		ImageView title_exit = (ImageView)mDialog.findViewById(R.id.createtaskgroup_title_exit);
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}});
		
		final EditText nameEdt = (EditText)mDialog.findViewById(R.id.createtaskgroup_name_edt);
		final EditText descEdt = (EditText)mDialog.findViewById(R.id.createtaskgroup_desc_edt);
		
		Button cancelBtn = (Button)mDialog.findViewById(R.id.createtaskgroup_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}});
		
		Button okBtn = (Button)mDialog.findViewById(R.id.createtaskgroup_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTaskGroup(nameEdt.getText().toString(),descEdt.getText().toString());
				mDialog.dismiss();
			}});
	}
	
	
	/**
	 * Action for the title bar's popup entry: it closes the popup first, then opens the create
	 * dialog.
	 */
	private View.OnClickListener createListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DialogUtil.dismissPopupWindow(getActivity());
			showCreateTaskGroupDialog();
		}
	};
	
	
	private void getTaskGroupList(int pageCount,int page) {
		// Sends nothing when logged out or offline, and in that case onCallback is not called.
		if(Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())) {
			mTaskService.getTaskGroupList(pageCount, page, this);
		}
	}
	
	/**
	 * 获取我的任务
	 * @param pageCount
	 * @param page
	 */
	private void getMyTaskList(int pageCount,int page) {
		// Same guard as getTaskGroupList; the response comes back as GETMYTASKLIST.
		if(Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())) {
			mTaskService.getMyTaskList(pageCount, page, this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		// Picks the target from the clicked row's root view id, so each adapter's row layout
		// decides which screen opens; position indexes the adapter's dataList directly.
		switch (view.getId()) {
		case R.id.task_my_list_layout://我的任务
			Intent intentDetail = new Intent();
			intentDetail.putExtra("taskId", mTaskAdapter.dataList.get(position).getId());
			intentDetail.putExtra("task", mTaskAdapter.dataList.get(position));
			intentDetail.putExtra("taskGroupId", mTaskAdapter.dataList.get(position).getTaskSetId());
			intentDetail.setClass(getActivity(), TaskTabActivity.class);
			startActivity(intentDetail);
			break;
		case R.id.taskgroup_item_layout:
			Intent intent = new Intent();
			intent.putExtra("taskGroup", (TaskGroup)mAdapter.dataList.get(position).get("taskGroup"));
			intent.setClass(getActivity(), TaskListActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	
	
	/**
	 * Called by CommonAdapter for each group row to fill the count, title and description views.
	 */
	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		if(viewCache.getTextViewsSize()>0) {
			final TaskGroup taskGroup = (TaskGroup)mAdapter.dataList.get(position).get("taskGroup");
			TextView numTxtV = viewCache.getTextView(0);
			TextView descTxtV = viewCache.getTextView(2);
			TextView titleTxt = viewCache.getTextView(1);
			// All three counts at or below zero show taskgroup_text5; the to-do count is not part
			// of this test.
			if(taskGroup.getTaskCount()<=0 && taskGroup.getFinished()<=0 && taskGroup.getDelay()<=0) {
				numTxtV.setText(getString(R.string.taskgroup_text5));
			} else {
				StringBuilder sb = new StringBuilder();
				if(taskGroup.getTaskCount()>0) {
					sb.append(String.format(getString(R.string.task_text3),String.valueOf(taskGroup.getTaskCount()))).append(" | ");
				}
				
				if(taskGroup.getDelay()>0) {
					sb.append(String.format(getString(R.string.task_text6),String.valueOf(taskGroup.getDelay()))).append(" | ");
				}
				
				if(taskGroup.getFinished()>0) {
					String finishTask = String.format(getString(R.string.task_text4),String.valueOf(taskGroup.getFinished()));
					sb.append("<font color=\"#9fd85c\">"+finishTask+"</font> | ");
				}
				
				if(taskGroup.getTodoTask()>0) {
					String todoTask = String.format(getString(R.string.task_text5),String.valueOf(taskGroup.getTodoTask()));;
					sb.append("<font color=\"#e45659\">"+todoTask+"</font>");
				} else if(sb.length()>0){
				}
				numTxtV.setText(Html.fromHtml(sb.toString()));
			}
			
			// A blank description or name falls back to taskgroup_text4.
			if(taskGroup.getDesc()!=null && !taskGroup.getDesc().trim().equals("")) {
				descTxtV.setText(taskGroup.getDesc());
			} else {
				descTxtV.setText(getString(R.string.taskgroup_text4));
			}
			
			if(taskGroup.getName()!=null && !taskGroup.getName().trim().equals("")) {
				titleTxt.setText(taskGroup.getName());
			} else {
				titleTxt.setText(getString(R.string.taskgroup_text4));
			}
			
		}
	}

	//网络请求回调
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// May be called off the main thread, so it only forwards a Message to mHandler. After
		// onDestroy clears mAdapter, late responses are dropped. A failure sends what -1 with no
		// payload; a success with another callid sends nothing.
		if(mHandler==null || mAdapter==null) {
			return;
		}
		Message msg = new Message();
		if(success) {
			switch (callid) {
			case Constants.GETTASKGROUPLIST:
				msg.what = Constants.GETTASKGROUPLIST;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case Constants.TASKGROUP_EMPTY_CREATE:
				msg.what = Constants.TASKGROUP_EMPTY_CREATE;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case Constants.GETMYTASKLIST:
				msg.what = Constants.GETMYTASKLIST;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		} else {
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that built the fragment; every
	 * list and view update from a response happens here.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message, errors included, reveals the group list header that initViews hid.
			mPullDownView.mHeaderView.setVisibility(View.VISIBLE);
			switch (msg.what) {
			//错误
			case -1:
				// On error, ends the refresh or load indicator on both lists and clears isRefresh
				// so onRefresh can run again; the list data is kept.
				ProgressUtil.dismissProgressDialog();
				if(isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					mPullDownViewTask.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
					mPullDownViewTask.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();
				mTaskAdapter.notifyDataSetChanged();
				break;
			// Page 1 replaces the rows and later pages append; non-empty results are saved to
			// mTaskDao, with a flag for whether this is the first page. An empty page 1 clears the
			// list.
			case Constants.GETTASKGROUPLIST://获取组
				ProgressUtil.dismissProgressDialog();
				mProgress_layout.setVisibility(View.GONE);
				mPullDownViewTask.setVisibility(View.GONE);
				mPullDownView.setVisibility(View.VISIBLE);
				List<TaskGroup> taskGroups = (List<TaskGroup>)msg.obj;
				if(taskGroups!=null && taskGroups.size()>0) {
					mTaskDao.saveTaskGroups(taskGroups, page==1);
					if(page==1) {
						mAdapter.dataList = getData(taskGroups);
					} else {
						mAdapter.dataList.addAll(getData(taskGroups));
					}
				} else if(taskGroups!=null) {
					taskGroups.size();
					if(page==1) {
						mAdapter.dataList = getData(taskGroups);
					}
				}
				
				mAdapter.notifyDataSetChanged();
				// isRefresh takes priority: a pull-down or tab reload ends with notifyDidRefresh
				// and clears the flag; otherwise page 1 is a first load and page 2 or above is a
				// load-more.
				if(page==1 && !isRefresh) {
					mPullDownView.notifyDidLoad();
				} else if(page>1 && !isRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
			    }
				
				isDone = true;
				refreshView();
				// Requests ask for 10 rows, so fewer than 10 marks the last page: 10 rows keep the
				// footer, 7 rows hide it.
				if(taskGroups==null || taskGroups.size()<10) {
					mPullDownView.showFooterView(false);
				} else {
					mPullDownView.showFooterView(true);
				}

				break;
			case Constants.TASKGROUP_EMPTY_CREATE://创建组
				ProgressUtil.dismissProgressDialog();
				// onRefresh reloads whichever tab is active, which may be "my tasks" rather than
				// the groups.
				onRefresh();
				break;
			
			// myTasks is replaced by the response list; on page 1 the adapter uses that same list
			// object, and later pages are appended to the adapter's list.
			case Constants.GETMYTASKLIST://我的任务
				ProgressUtil.dismissProgressDialog();
				mProgress_layout.setVisibility(View.GONE);
				mPullDownViewTask.setVisibility(View.VISIBLE);
				mPullDownView.setVisibility(View.GONE);
				mPullDownViewTask.mHeaderView.setVisibility(View.VISIBLE);
				
				ProgressUtil.dismissProgressDialog();
				myTasks = (List<TaskDetails>)msg.obj;
				if(myTasks!=null && myTasks.size()>0) {
					if(page==1) {
						mTaskAdapter.dataList = myTasks;
					} else {
						mTaskAdapter.dataList.addAll(myTasks);
					}
				} else if(myTasks!=null) {
					myTasks.size();
					if(page==1) {
						mTaskAdapter.dataList = myTasks;
					}
				}
				
				mTaskAdapter.notifyDataSetChanged();
				if(page==1 && !isRefresh) {
					mPullDownViewTask.notifyDidLoad();
				} else if(page>1 && !isRefresh) {
					mPullDownViewTask.notifyDidMore();
				} else {
					mPullDownViewTask.notifyDidRefresh();
					isRefresh = false;
			    }
				
				isDone = true;
				refreshView();
				if(myTasks==null || myTasks.size()<10) {
					mPullDownViewTask.showFooterView(false);
				} else {
					mPullDownViewTask.showFooterView(true);
				}
				break;
			}
		}
	};
	
	/**
	 * Once a load has finished and both creator and user ids are non-blank, shows the empty
	 * message when the active tab's list has no rows, hides it when rows arrived while it was
	 * showing, and always hides the progress layout.
	 */
	public synchronized void refreshView() {
		if(isDone) {
			if(Constants.currentWorkspaceCreatorId!=null && !Constants.currentWorkspaceCreatorId.trim().equals("")
					&& Constants.currentUserId!=null && !Constants.currentUserId.trim().equals("")) {
				//加载数据为空
				if(mAdapter!=null && mAdapter.dataList.size()==0&&mType==1 || mTaskAdapter!=null && mTaskAdapter.dataList.size()==0 && mType==0) {
					mEmpty_task_layout.setVisibility(View.VISIBLE);
					if(mType==0) {
						mEmpty_task_textv.setText(getString(R.string.task_no_text));
					} else {
						mEmpty_task_textv.setText(getString(R.string.task_group_no_text));
					}
				} else if(mAdapter!=null && mAdapter.dataList.size()>0&&mEmpty_task_layout.getVisibility()==View.VISIBLE&&mType==1 ||
						mTaskAdapter!=null && mTaskAdapter.dataList.size()>0&&mEmpty_task_layout.getVisibility()==View.VISIBLE&&mType==0) {
					mEmpty_layout.setVisibility(View.GONE);
					mEmpty_task_layout.setVisibility(View.GONE);
				}
			
				if(mProgress_layout.getVisibility()==View.VISIBLE) {
					mProgress_layout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 隐藏是否显示添加仟务组按钮
	 */
	private void hintCreateTaskGroupView() {
		// Shows or hides the create button, its text and the login hint together, based on
		// isAdmin. It changes them only when the button's visibility differs from the wanted
		// state.
		if(!isAdmin(Constants.currentWorkspaceCreatorId, Constants.currentUserId)) {
			if(taskgroup_empty_createBtn.getVisibility()==View.VISIBLE) {
				taskgroup_empty_createBtn.setVisibility(View.GONE);
				taskgroup_empty_create_text.setVisibility(View.GONE);
				taskgroup_empty_loginpc_textv.setVisibility(View.GONE);
			}
		} else {
			if(taskgroup_empty_createBtn.getVisibility()==View.GONE) {
				taskgroup_empty_createBtn.setVisibility(View.VISIBLE);
				taskgroup_empty_create_text.setVisibility(View.VISIBLE);
				taskgroup_empty_loginpc_textv.setVisibility(View.VISIBLE);
			}
		}
	}

	

	//下拉刷新监听
	@Override
	public void onRefresh() {
		// Ignored while a refresh is running; isRefresh is cleared when the matching response or
		// error is handled. Page 1 then goes to the list for mType.
		if(!isRefresh) {
			page = 1;
			isRefresh = true;
			if(mType==1) {
				getTaskGroupList(10, page);
			} else {
				getMyTaskList(10, page);
			}
		}
	}

	//上拉加载监听
	@Override
	public void onMore() {
		// Moves to the next page before requesting it, so the response handler sees page above 1
		// and appends.
		page++;
		if(mType==1) {
			getTaskGroupList(10, page);
		} else {
			getMyTaskList(10, page);
		}
	}
	
	/**
	 * Empties both lists and deletes the cached task groups from mTaskDao, so a later
	 * getData(null) finds nothing.
	 */
	public void clear() {
		if(mAdapter!=null) {
			mAdapter.dataList.clear();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
			mTaskDao.deletTaskGroups();
		}
		
		if(mTaskAdapter!=null) {
			mTaskAdapter.dataList.clear();
			mTaskAdapter.notifyDataSetChanged();
			mPullDownViewTask.notifyDidRefresh();
		}
	}
	

	@Override
	public void onDestroy() {
		page = 1;
		// Pending messages are removed so the handler cannot touch views after destruction. The
		// reset flags let setUserVisibleHint load again if this instance is reused.
		mHandler.removeCallbacksAndMessages(null);
		mPullDownView = null;
		mTaskService = null;
		isRefresh = false;
		mTaskDao = null;
		isGetData = false;
		isDone = false;
		
		if(mAdapter!=null) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			// Setting mAdapter to null makes onCallback ignore responses that arrive later.
			mAdapter = null;
		}
		
		mDialog = null;

		super.onDestroy();
	}

}
