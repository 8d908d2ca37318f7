/*
 * Loads a paged list of task details for one task id through TaskService and shows it in a
 * pull-down list, with progress and empty-state views. onActivityCreated reads the fragment
 * arguments, builds views and adapter, and requests page 1 of size 10 when the network is up and
 * the user is logged in. TaskService answers through onCallback, which posts to mHandler so that
 * list and view updates happen in the handler rather than in the callback. The handler replaces or
 * extends the adapter's list depending on page, then picks the widget notification from page and
 * isRefresh; onRefresh, onMore and the handler all share these two fields. Taps on rows or on a
 * row's count areas open TaskTabActivity or TaskAttachmentActivity with the task id, a tab index
 * and the group.
 */
package com.gardevik.cp.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskProceedActivity extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullDownView.OnPullDownListener, ThreadCallback {

	private String title;
	private PullDownView mPullDownView;
	private MyListAdapter mAdapter;
	private LayoutInflater inflater;
	private ListView myListView;
	private Button refreshButton;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	/**
	 * Starts as the list handed to the adapter; the handler then points it at each newly received
	 * page, so after paging it holds only the last page while the adapter holds the accumulated
	 * list.
	 */
	private List<TaskDetails> taskDetails = new ArrayList<TaskDetails>();
	/**
	 * True while a page-1 reload is pending; it blocks repeated onRefresh calls and routes the
	 * handler to the refresh notifications.
	 */
	private boolean isRefresh;
	/**
	 * 1-based number of the page most recently requested.
	 */
	private int page = 1;
	private String taskId;
	/**
	 * Static, so it is shared by every instance and overwritten by whichever fragment last ran
	 * onActivityCreated.
	 */
	public static TaskGroup taskGroup;
	private TaskService mTaskService;
	private AsyncImageLoader mAsyncImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.taskproceed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires the creator to have set arguments holding "arg", "taskId" and "taskGroup".
		Bundle mBundle = getArguments();
		title = mBundle.getString("arg");
		taskId = mBundle.getString("taskId");
		taskGroup = (TaskGroup) mBundle.getSerializable("taskGroup");
		mProgress_layout = (LinearLayout) getView().findViewById(
				R.id.taskproceed_progress_layout);
		mEmpty_layout = (LinearLayout) getView().findViewById(
				R.id.taskproceed_empty_layout);
		mEmpty_textv = (TextView) getView().findViewById(
				R.id.taskproceed_empty_textv);
		refreshButton = (Button) getView().findViewById(R.id.refresh_button);
		// Service and loader are created only once per fragment instance and reused if the view is
		// built again.
		if (mAsyncImageLoader == null)
			mAsyncImageLoader = new AsyncImageLoader();

		refreshButton.setOnClickListener(this);
		if (mTaskService == null)
			mTaskService = new TaskService(getActivity());
		page = 1;
		isRefresh = false;
		initViews();
		// The adapter is given the same list object as the field, so the two share it until the
		// first page arrives.
		mAdapter = new MyListAdapter(TaskProceedActivity.this.getActivity(),
				taskDetails, inflater);
		myListView.setAdapter(mAdapter);
		// No request is made offline or when logged out; offline with an empty list shows the
		// network error text instead.
		if (NetworkUtil.isAvailable(getActivity())) {
			if (Constants.currentLoginState) {
				// 正在加载处提示
				if (mProgress_layout != null) {
					// The spinner shows only when there is nothing to display yet.
					if (mAdapter != null && mAdapter.taskDetails.size() == 0) {
						mProgress_layout.setVisibility(View.VISIBLE);
					} else if (mAdapter != null && mAdapter.taskDetails.size() > 0) {
						mProgress_layout.setVisibility(View.GONE);
					}
				}
				if (mEmpty_layout != null) {
					mEmpty_layout.setVisibility(View.GONE);
				}
				page = 1;
				// Marking the first load as a refresh makes the handler answer it with
				// notifyDidRefresh and clear the flag.
				isRefresh = true;
				getTaskList(10, page);
			}
		} else {
			if (mProgress_layout != null) {
				mProgress_layout.setVisibility(View.GONE);
			}

			// Offline with rows already present only hides the empty view; with no rows the empty
			// view shows the network error.
			if (mAdapter != null
					&& (mAdapter == null || mAdapter.taskDetails.size() != 0)) {
				if (mAdapter != null && mAdapter.taskDetails.size() > 0) {
					if (mEmpty_layout != null) {
						mEmpty_layout.setVisibility(View.GONE);
					}
				}
			} else if (mEmpty_layout != null && mEmpty_textv != null) {
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.networkerror));
			}
		}

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mPullDownView.requestFocus();
	}

	private void initViews() {
		mPullDownView = (PullDownView) getView().findViewById(
				R.id.taskproceed_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		myListView = mPullDownView.getListView();
		inflater = LayoutInflater.from(this.getActivity());
		myListView.setOnItemClickListener(this);
		myListView.setDividerHeight(25);
	}

	/**
	 * pageCount is the page size; the result comes back through onCallback with callid
	 * GETTASKLIST.
	 */
	private void getTaskList(int pageCount, int page) {
		mTaskService.getTaskList(taskId, pageCount, page, this);
	}

	public void onCallback(Object object, boolean success, int callid) {
		// Results that arrive after onDestroy has nulled the adapter are dropped; successful
		// results with any other callid are ignored.
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			if (success) {
				switch (callid) {
				case Constants.GETTASKLIST:
					msg.what = Constants.GETTASKLIST;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				}
			} else {
				// Any failure becomes what -1, whatever the callid.
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETTASKLIST:
				taskDetails = (List<TaskDetails>) msg.obj;
				if (taskDetails != null) {
					// Page 1 replaces the adapter's list with the received one; later pages are
					// appended to it.
					if (page == 1) {
						mAdapter.taskDetails = taskDetails;
					} else {
						mAdapter.taskDetails.addAll(taskDetails);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Example: the initial load has isRefresh true and ends in notifyDidRefresh; an
				// onMore for page 3 with isRefresh false ends in notifyDidMore.
				if (page == 1 && !isRefresh)
					mPullDownView.notifyDidLoad();
				else if (page > 1 && !isRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
				}
				refreshView();
				// This checks the size of the page just received: 7 items hides the footer because
				// no further page is expected, while 10 items shows it.
				if (taskDetails.size() < 10) {
					mPullDownView.showFooterView(false);
				} else {
					mPullDownView.showFooterView(true);
				}
				break;
			case -1:
				// A failed reload only clears the flag; a failed load-more rolls page back, so a
				// failed page 3 returns it to 2 and the next onMore asks for 3 again.
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
					if (page > 1)
						page--;
				}
				mAdapter.notifyDataSetChanged();
				refreshView();
				break;
			}
		}
	};

	/**
	 * Always hides the spinner, then shows the empty message from R.string.task_text2 when the
	 * adapter has no rows and hides it otherwise.
	 */
	private void refreshView() {
		mProgress_layout.setVisibility(View.GONE);
		if (mAdapter != null && mAdapter.taskDetails.size() == 0) {
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.task_text2));
		} else if (mAdapter != null && mAdapter.taskDetails.size() > 0) {
			mEmpty_layout.setVisibility(View.GONE);
		}
	}

	public void onRefresh() {
		// The guard stops a second pull from sending another request while a reload is still
		// pending.
		if (!isRefresh) {
			page = 1;
			isRefresh = true;
			getTaskList(10, page);
		}
	}

	public void onMore() {
		// page is advanced before the request; the failure branch in mHandler undoes it.
		page++;
		getTaskList(10, page);
	}

	/**
	 * Passes the tapped TaskDetails, its id, the group and the group's id with tab 0, so taskGroup
	 * must be non-null here.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		String taskId = mAdapter.taskDetails.get(arg2).getId();
		Intent intent = new Intent();
		intent.setClass(TaskProceedActivity.this.getActivity(),
				TaskTabActivity.class);
		intent.putExtra("tabNum", 0);
		intent.putExtra("taskId", taskId);
		intent.putExtra("taskGroup", taskGroup);
		intent.putExtra("taskGroupId", taskGroup.getId());
		intent.putExtra("task", mAdapter.taskDetails.get(arg2));
		startActivity(intent);
	}

	/**
	 * Caches a row's views; button0 holds the checklist count, button1 the attachment count,
	 * button2 the end time and button3 the comment count.
	 */
	private class ViewHolder {
		public TextView taskCreator;
		public TextView taskCreatTime;
		public TextView taskDesc;
		public ImageView taskPriorityImg;
		public LinearLayout button0;
		public TextView taskMyList;
		public LinearLayout button1;
		public TextView taskAttachCount;
		public LinearLayout button2;
		public TextView taskEndTimeList;
		public LinearLayout button3;
		public TextView taskCommenCount;
	}

	class MyListAdapter extends BaseAdapter {
		private List<TaskDetails> taskDetails = new ArrayList<TaskDetails>();
		private LayoutInflater inflater;
		private Context context;

		MyListAdapter(Context context, List<TaskDetails> taskDetails,
				LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
			this.taskDetails = taskDetails;
		}

		public int getCount() {
			return taskDetails.size();
		}

		public Object getItem(int arg0) {
			return taskDetails.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * The holder is stored in the row's tag on first inflation and read back for recycled
		 * rows, and visibility and backgrounds are set again on each bind so recycled rows drop
		 * the previous row's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.task_my_list_item,
						parent, false);
				vh = new ViewHolder();
				vh.taskCreator = (TextView) convertView
						.findViewById(R.id.task_creator_name);
				vh.taskCreatTime = (TextView) convertView
						.findViewById(R.id.task_create_time);
				vh.taskDesc = (TextView) convertView
						.findViewById(R.id.task_desc);
				vh.taskPriorityImg = (ImageView) convertView
						.findViewById(R.id.task_level_icon);

				vh.taskMyList = (TextView) convertView
						.findViewById(R.id.task_my_list_count);
				vh.taskAttachCount = (TextView) convertView
						.findViewById(R.id.task_attach_count);
				vh.taskCommenCount = (TextView) convertView
						.findViewById(R.id.task_comment_txt);
				vh.taskEndTimeList = (TextView) convertView
						.findViewById(R.id.task_completetime_txt);

				vh.button0 = (LinearLayout) convertView
						.findViewById(R.id.button0);
				vh.button1 = (LinearLayout) convertView
						.findViewById(R.id.button1);
				vh.button2 = (LinearLayout) convertView
						.findViewById(R.id.button2);
				vh.button3 = (LinearLayout) convertView
						.findViewById(R.id.button3);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			TaskDetails taskDetail = taskDetails.get(position);
			vh.taskCreator.setText(taskDetail.getCreator().getDisplayName());
			// The creation time arrives as a numeric string and is parsed to a long before
			// formatting.
			vh.taskCreatTime.setText(Util.getDateString(Long.parseLong(taskDetail.getCreateTime()), "yyyy-MM-dd HH:mm:ss"));
			vh.taskDesc.setText(taskDetail.getDesc());
			// An end time of "0" hides the end-time area entirely.
			if (taskDetail.getEndTime().equals("0")) {
				vh.button2.setVisibility(View.GONE);
			} else {
				vh.button2.setVisibility(View.VISIBLE);
				if (taskDetail.getEndTime() != null
						&& !taskDetail.getEndTime().equals("")
						&& !taskDetail.getEndTime().equals("0")) {
					vh.taskEndTimeList.setText(Util.getDateShortString(new Date(Long.valueOf(taskDetail.getEndTime()))));
					// End times are compared with System.currentTimeMillis: a time already past
					// gives a red background, any other a light blue one.
					if (Long.valueOf(taskDetail.getEndTime())- System.currentTimeMillis() < 0) {
						vh.button2.setBackgroundResource(R.drawable.task_circle_bg_red);
					} else {
						vh.button2.setBackgroundResource(R.drawable.task_circle_bg_blue_light);
					}
				}
			}
			
			// Priority "2" maps to level_2, "3" to level_1, and any other value to level_3.
			if(taskDetail.getPriority().equals("2")){
				vh.taskPriorityImg.setBackgroundResource(R.drawable.level_2);
				}else if(taskDetail.getPriority().equals("3")){
					vh.taskPriorityImg.setBackgroundResource(R.drawable.level_1);
				}else{
			     vh.taskPriorityImg.setBackgroundResource(R.drawable.level_3);
				}

			// Each count area is shown only for a count above zero, and its tag carries the task
			// id that onClick reads back.
			if (taskDetail.getChecklistCount() > 0) {
				vh.button0.setVisibility(View.VISIBLE);
				vh.button0.setTag(taskDetail.getId());
				vh.button0.setOnClickListener(TaskProceedActivity.this);
				vh.taskMyList.setText(String.valueOf(taskDetail
						.getChecklistCount()));
			} else {
				vh.button0.setVisibility(View.GONE);
			}
			if (taskDetail.getAttachmentCount() > 0) {
				vh.button1.setVisibility(View.VISIBLE);
				vh.button1.setTag(taskDetail.getId());
				vh.button1.setOnClickListener(TaskProceedActivity.this);
				vh.taskAttachCount.setText(String.valueOf(taskDetail
						.getAttachmentCount()));
			} else {
				vh.button1.setVisibility(View.GONE);
			}
			if (taskDetail.getCommentCount() > 0) {
				vh.button3.setVisibility(View.VISIBLE);
				vh.button3.setTag(taskDetail.getId());
				vh.button3.setOnClickListener(TaskProceedActivity.this);
				vh.taskCommenCount.setText(String.valueOf(taskDetail
						.getCommentCount()));
			} else {
				vh.button3.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		String id;
		Intent intent;
		// Areas are told apart by id and their tag is read as the task id: comments open tab 2,
		// checklist opens tab 1, attachments open TaskAttachmentActivity, and the refresh button
		// reuses onRefresh with its guard.
		switch (v.getId()) {
		case R.id.button3:
			id = (String) v.getTag();
			intent = new Intent();
			intent.setClass(TaskProceedActivity.this.getActivity(),
					TaskTabActivity.class);
			intent.putExtra("tabNum", 2);
			intent.putExtra("taskId", id);
			intent.putExtra("taskGroup", taskGroup);
			startActivity(intent);
			break;
		case R.id.button0:
			id = (String) v.getTag();
			intent = new Intent();
			intent.setClass(TaskProceedActivity.this.getActivity(),
					TaskTabActivity.class);
			intent.putExtra("tabNum", 1);
			intent.putExtra("taskId", id);
			intent.putExtra("taskGroup", taskGroup);
			startActivity(intent);
			break;
		case R.id.button1:
			id = (String) v.getTag();
			intent = new Intent();
			intent.setClass(TaskProceedActivity.this.getActivity(),
					TaskAttachmentActivity.class);
			intent.putExtra("tabNum", 1);
			intent.putExtra("taskId", id);
			intent.putExtra("taskGroup", taskGroup);
			startActivity(intent);
			break;
		case R.id.button2:
			id = (String) v.getTag();
			Intent attachmentIntent = new Intent();
			attachmentIntent.setClass(TaskProceedActivity.this.getActivity(),
					TaskTabActivity.class);
			attachmentIntent.putExtra("taskId", id);
			startActivity(attachmentIntent);
			break;
		case R.id.refresh_button:
			onRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Empties the adapter's list in place and resets the widget's refresh state; it does nothing
	 * before the adapter exists.
	 */
	public void clear() {
		if (mAdapter != null) {
			mAdapter.taskDetails.clear();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
		}
	}

	public void onDestroy() {
		page = 1;
		// Pending messages are removed so the handler never runs against the fields nulled below,
		// and nulling the adapter makes onCallback drop late results.
		mHandler.removeCallbacksAndMessages(null);
		mPullDownView = null;
		mTaskService = null;
		isRefresh = false;
		if (mAdapter != null) {
			mAdapter.taskDetails.clear();
			mAdapter = null;
		}
		super.onDestroy();
	}
}
