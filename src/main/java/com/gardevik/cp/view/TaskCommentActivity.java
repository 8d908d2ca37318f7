/*
 * Shows the comment list for the task whose id TaskTabActivity holds, pages it in from TaskService
 * ten at a time, and posts new comments. Requests start from onCreate, pull-to-refresh,
 * auto-fetch-more and the refresh button. TaskService reports back through onCallback, which
 * forwards each result to mHandler so that list and view updates run on the main thread. mPage and
 * mIsRefresh are shared between the request side and the handler, which uses them to decide
 * whether a page replaces or extends mDataList and which PullDownView completion call to make. A
 * new comment is shown at the top at once, before the server answers.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskCommentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务评论
 * 
 */
public class TaskCommentActivity extends Activity implements View.OnClickListener,
		PullDownView.OnPullDownListener, ThreadCallback, AbsListView.OnScrollListener {

	private PullDownView mPullDownView;// 列表视图
	private EditText mContentEdit;// 评论内容
	private LinearLayout mProgress_layout, mEmpty_layout;// 进度条和空数据提示
	private ImageView mAnimation;// 加载动画
	private TextView mEmpty_textv;// 空数据提示

	/**
	 * Backing list that MyListAdapter reads through the outer field, so replacing the reference in
	 * the handler is enough for the adapter to see new data; it is cleared and nulled in
	 * onDestroy.
	 */
	private List<TaskCommentBean> mDataList = new ArrayList<TaskCommentBean>();
	private MyListAdapter mAdapter;// 适配器
	/**
	 * True while a page-1 reload from pull-down or the refresh button is pending; it blocks a
	 * second reload and selects notifyDidRefresh in the handler, the only place that clears it.
	 */
	private boolean mIsRefresh;// 刷新标志
	
	private String mTaskId;
	private TaskService mTaskService;// 任务服务
	/**
	 * 1-based page; the handler replaces the list on page 1 and appends on any later page.
	 */
	private int mPage = 1;// 页码
	private AsyncImageLoader mAsyncImageLoader;// 图片异步加载器
	/**
	 * Set only during a fling; getView passes it to displayImage as the third argument.
	 */
	private boolean mBusy;// 滚动标志

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskcomment);
		// 初始化图片异步加载
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
		}
		// 初始化
		if (mTaskService == null) {
			mTaskService = new TaskService(this);
		}
		// 获取taskId
		mTaskId = TaskTabActivity.taskId;
		// 初始化界面
		initViews();
	}

	// 获取任务评论
	private void getTaskComment(int pageCount, int page) {
		mTaskService.getTaskComment(mTaskId, pageCount, page, this);
	}

	// 初始化界面
	private void initViews() {
		mPullDownView = (PullDownView) findViewById(R.id.taskcomment_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		ListView listView = mPullDownView.getListView();
		listView.setOnScrollListener(this);
		mAdapter = new MyListAdapter(LayoutInflater.from(this));
		listView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();

		mContentEdit = (EditText) findViewById(R.id.taskcomment_content_edit);
		Button sendBtn = (Button) findViewById(R.id.taskcomment_submit_btn);
		sendBtn.setOnClickListener(this);
		Button refreshBtn = (Button) findViewById(R.id.taskcomment_refresh_btn);
		refreshBtn.setOnClickListener(this);

		mProgress_layout = (LinearLayout) findViewById(R.id.taskcomment_progress_layout);
		mAnimation = (ImageView) findViewById(R.id.taskcomment_animation);
		mEmpty_layout = (LinearLayout) findViewById(R.id.taskcomment_empty_layout);
		mEmpty_textv = (TextView) findViewById(R.id.taskcomment_empty_textv);
		// With no network no request is made, and the empty layout shows the network error text
		// instead of the spinner.
		if (NetworkUtil.isAvailable(this)) {
			mProgress_layout.setVisibility(View.VISIBLE);
			mEmpty_layout.setVisibility(View.GONE);
			// Called after the progress layout is made visible, because startOrStopAnim picks
			// start or stop from that visibility.
			startOrStopAnim();
			getTaskComment(10, mPage);
		} else {
			mProgress_layout.setVisibility(View.GONE);
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.networkerror));
		}
	}

	// 开始或停止动画
	private void startOrStopAnim() {
		// Assumes the ImageView background is an AnimationDrawable; stopping before starting
		// restarts the frame animation from its beginning even if it was already running.
		AnimationDrawable animi = (AnimationDrawable) mAnimation.getBackground();
		if (mProgress_layout.getVisibility() == View.VISIBLE) {
			animi.stop();
			animi.start();
		} else {
			animi.stop();
		}
	}

	// 发表评论
	private void sendTaskComment(String content) {
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		// The content is wrapped in a one-field JSON object and sent as the "json" entry of a
		// single parameter map; the caller has already passed the text through Util.string2Json.
		String json = "{" + "\"content\":" + "\"" + content + "\"" + "}";
		map.put("json", json);
		params.add(map);
		mTaskService.sendTaskComment(mTaskId, params, this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling counts as not busy; only a fling sets mBusy. Every state change rebinds
		// the visible rows, so avatars are requested again with the current flag once a fling
		// ends.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	// 刷新
	@Override
	public void onRefresh() {
		// Ignored while a reload is already pending, so repeated pulls send one request.
		if (!mIsRefresh) {
			mIsRefresh = true;
			mPage = 1;
			getTaskComment(10, mPage);
		}
	}

	// 加载
	@Override
	public void onMore() {
		// The page is advanced before the request, so the handler sees mPage above 1 and appends
		// the result.
		mPage++;
		// 获取数据
		getTaskComment(10, mPage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.taskcomment_submit_btn:// 发送
			if (NetworkUtil.isAvailable(this)) {
				// Blank or whitespace-only text sends nothing.
				if (mContentEdit.getText().toString().trim().length() > 0) {
					User user = new User(Constants.currentUserId,
							Constants.currentUserNikName,
							Constants.currentUserNikName,
							Constants.currentUserEmail,
							Constants.currentUserMobile);
					user.setImageUrl("https://account.example/avatar/show/"
							+ Constants.currentUserId + "/120");
					// Local entry with id "0" and the current time in milliseconds as text, the
					// same form getView parses back with Long.parseLong; inserting at index 0 puts
					// it first.
					TaskCommentBean commentBean = new TaskCommentBean("0",
							mContentEdit.getText().toString().trim(), System
									.currentTimeMillis() + "", user);
					mDataList.add(0, commentBean);
					mAdapter.notifyDataSetChanged();
					// The request goes out after the local insert; on success the handler clears
					// the input box.
					sendTaskComment(Util.string2Json(mContentEdit.getText().toString().trim()));
					hideKeyboard(v);
				}
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.login_dialog_text1), 0, null);
			}
			break;
		case R.id.taskcomment_refresh_btn:// 刷新

			if (NetworkUtil.isAvailable(this)) {
				mProgress_layout.setVisibility(View.VISIBLE);
				mEmpty_layout.setVisibility(View.GONE);
				startOrStopAnim();
				// The spinner is shown even when a reload is already pending; in that case no new
				// request is sent, and the pending reply hides it.
				if (!mIsRefresh) {
					mIsRefresh = true;
					mPage = 1;
					getTaskComment(10, mPage);
				}
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.networkerror), 0, null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCallback(Object object, boolean isSuccess, int id) {
		// mHandler is created with the activity on the main thread, so posting here moves view
		// work there whatever thread TaskService calls back on. A failure of either request
		// becomes what -1; a success with any other id sends nothing.
		if (mHandler != null) {
			Message msg = new Message();
			if (isSuccess) {
				switch (id) {
				case Constants.GETTASKCOMMENT:// 获取评论列表
					msg.what = Constants.GETTASKCOMMENT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.SENDTASKCOMMENT:// 发送评论
					msg.what = Constants.SENDTASKCOMMENT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				}
			} else {
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}

	// 处理异步返回的数据
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mAdapter is nulled in onDestroy, so replies that arrive after the screen is
			// destroyed are dropped here.
			if (mAdapter == null) {
				return;
			}
			switch (msg.what) {
			case -1:// 失败
				finish();
				break;
			case Constants.GETTASKCOMMENT:
				@SuppressWarnings("unchecked")
				List<TaskCommentBean> commentList = (List<TaskCommentBean>) msg.obj;
				if (commentList != null) {
					// A null or empty page leaves mDataList unchanged, even on page 1, so a
					// refresh that returns nothing keeps the old comments and any locally added
					// ones.
					if (commentList.size() > 0) {
						if (mPage == 1) {
							mDataList = commentList;
						} else {
							mDataList.addAll(commentList);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				// Page 1 without the refresh flag is the first load from initViews, a page above 1
				// is a fetch-more, and anything else is a pull-down or button refresh.
				if (mPage == 1 && !mIsRefresh) {
					mPullDownView.notifyDidLoad();
				} else if (mPage > 1 && !mIsRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					mIsRefresh = false;
				}
				if (commentList != null) {
					// A short page means no more data: with ten per request, a page of 7 hides the
					// footer and a full page of 10 keeps it.
					if (commentList.size() < 10) {
						mPullDownView.showFooterView(false);
					} else {
						mPullDownView.showFooterView(true);
					}
				}
				break;
			case Constants.SENDTASKCOMMENT:
				mContentEdit.setText("");
				break;
			}
			// Runs after every message, including a comment send, so the empty hint follows the
			// list after each change.
			mProgress_layout.setVisibility(View.GONE);
			if (mDataList == null || mDataList.isEmpty()) {
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.taskcomment_text2));
			} else {
				mEmpty_layout.setVisibility(View.GONE);
			}
		}
	};

	class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		MyListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.taskcomment_list_item,
						parent, false);
				holder = new ViewHolder();

				holder.headimg_imgv = (ImageView) convertView
						.findViewById(R.id.taskcomment_headimg);
				holder.name_txtv = (TextView) convertView
						.findViewById(R.id.taskcomment_name);
				holder.time_txtv = (TextView) convertView
						.findViewById(R.id.taskcomment_talk_time);
				holder.content_txtv = (TextView) convertView
						.findViewById(R.id.taskcomment_talk_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TaskCommentBean commentBean = mDataList.get(position);
			// Names longer than 16 characters are cut to 15 plus "...": a 20-character name shows
			// its first 15 and an ellipsis, while a 16-character name is shown whole.
			if (commentBean.getCreator().getDisplayName().length()>16) {
				holder.name_txtv.setText(commentBean.getCreator().getDisplayName().substring(0, 15)+"...");
			}else{
				holder.name_txtv.setText(commentBean.getCreator().getDisplayName());
			}
			// createTime must be a decimal count of milliseconds, or parseLong throws.
			holder.time_txtv.setText(Util.getDateString(new Date(Long.parseLong(commentBean.getCreateTime()))));
			holder.content_txtv.setText(commentBean.getContent());
			mAsyncImageLoader.setRound(false);
			if (!mBusy) {
				mAsyncImageLoader.displayImage(holder.headimg_imgv, commentBean
						.getCreator().getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(holder.headimg_imgv, commentBean
						.getCreator().getImageUrl(), true);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView headimg_imgv;// 头像
			TextView name_txtv;// 名称
			TextView time_txtv;// 评论时间
			TextView content_txtv;// 评论内容
		}
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard through the window token of the clicked button.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling mAdapter first makes mHandler ignore any later callbacks.
		mAdapter = null;
		if (mDataList != null) {
			mDataList.clear();
			mDataList = null;
		}
		mPullDownView = null;
		mIsRefresh = false;
		mTaskId = null;
		mTaskService = null;
		mPage = 0;
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		super.onDestroy();
	}
}
