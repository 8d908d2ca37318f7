/*
 * Shows the comments on one problem as a paged list, 10 per page, and lets the user post a new
 * comment. Requests go to ProblemService with this activity as the callback. Each result comes
 * back through onCallback and is posted as a Message to mHandler, which updates the list, the
 * pull-down view and the progress and empty panels. The handler uses mPage and mIsRefresh to
 * choose between replacing or appending data and to pick which pull-down notification to send, so
 * both fields must be set before each request. mBusy follows the scroll state and decides how the
 * adapter asks for avatar images.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.TaskCommentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ProblemService;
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
 * 问题评论
 */
public class ProblemCommentActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener, ThreadCallback,
		AbsListView.OnScrollListener {
	private EditText mContentEdit;
	private List<TaskCommentBean> mDataList = new ArrayList<TaskCommentBean>();// 评论
	private AsyncImageLoader mAsyncImageLoader;
	private MyListAdapter mAdapter = null;
	private int mPage = 1;
	private PullDownView mPullDownView;
	private String mTaskId;
	private String mProblemId;
	private boolean mBusy = false;
	private boolean mIsRefresh;
	private ProblemService mProblemService;
	private LinearLayout mProgress_layout, mEmpty_layout;
	private ImageView mAnimation;// 加载效果
	private TextView mEmpty_textv;

	/**
	 * The Handler is built with the activity, so it runs on the thread that created the activity.
	 * Whatever the message, the code after the switch hides the progress panel and shows the empty
	 * panel when no comments are held.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Every failed request is sent here with what set to -1, whether it was a page load or
			// a post, so any failure closes the screen.
			case -1:
				ProblemCommentActivity.this.finish();
				break;
			case Constants.GETPROBLEMCOMMENT:
				@SuppressWarnings("unchecked")
				List<TaskCommentBean> list = (List<TaskCommentBean>) msg.obj;
				// Page 1 replaces the list with the returned list object, and later pages append
				// to it. A null or empty result leaves the old data in place, so a refresh that
				// returns nothing keeps the comments already shown.
				if (list != null && list.size() > 0) {
					if (mPage == 1) {
						mDataList = list;
					} else {
						mDataList.addAll(list);
					}
				}
				mAdapter.notifyDataSetChanged();
				// For example, mPage 1 with no refresh pending is the first load, mPage 3 is a
				// "more" load, and any reply while mIsRefresh is set ends the refresh. Clearing
				// the flag there lets onRefresh run again.
				if (mPage == 1 && !mIsRefresh) {
					mPullDownView.notifyDidLoad();
				} else if (mPage > 1 && !mIsRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					mIsRefresh = false;
				}
				if (null != list) {
					// Fewer items than the page size of 10 marks the last page and hides the
					// footer. For example, 7 items hides it and 10 items shows it. A null list
					// leaves the footer as it was.
					if (list.size() < 10) {
						mPullDownView.showFooterView(false);
					} else {
						mPullDownView.showFooterView(true);
					}
				}
				break;
			case Constants.SENDPROBLEMCOMMENT:// 发表评论
				if (msg.obj != null && msg.obj instanceof TaskCommentBean) {
					TaskCommentBean bean = (TaskCommentBean) msg.obj;
					// The creator's avatar is set to the current user's avatar URL, so the new row
					// matches the rows built from the server.
					bean.getCreator().setImageUrl(
							"https://account.example/avatar/show/"
									+ Constants.currentUserId + "/120");
					// The new comment is inserted at index 0, so it appears at the top without
					// reloading the page.
					mDataList.add(0, bean);
					mAdapter.notifyDataSetChanged();
					mContentEdit.setText("");
				} else {
					// This branch runs whenever the post result is not a TaskCommentBean. Nothing
					// was added ahead of the post, so the list stays as it is and the result's text
					// is shown as a toast; msg.obj must be non-null here.
					Toast.makeText(ProblemCommentActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			mProgress_layout.setVisibility(View.GONE);
			if (mDataList != null && !mDataList.isEmpty()) {
				mEmpty_layout.setVisibility(View.GONE);
			} else {
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv
						.setText(getString(R.string.taskcomment_text2));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.problemcomment);
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
		}
		if(mProblemService==null){
			mProblemService = new ProblemService(this);
		}
		// The problem id comes from a static field of ProblemDetailsActivity, which must already
		// be set when this screen starts.
		mProblemId = ProblemDetailsActivity.problemId;
		initViews();
	}

	/*** 初始化控件 ***/
	private void initViews() {
		mPullDownView = (PullDownView) findViewById(R.id.problemcomment_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		ListView listView = mPullDownView.getListView();
		listView.setOnScrollListener(this);
		mAdapter = new MyListAdapter(LayoutInflater.from(this));
		listView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mContentEdit = (EditText) findViewById(R.id.problemcomment_content_edit);
		Button submitBtn = (Button) findViewById(R.id.problemcomment_submit_btn);
		submitBtn.setOnClickListener(this);
		Button refreshBtn = (Button) findViewById(R.id.problemcomment_refresh_btn);
		refreshBtn.setOnClickListener(this);
		mProgress_layout = (LinearLayout) findViewById(R.id.problemcomment_progress_layout);
		mAnimation = (ImageView) findViewById(R.id.problemcomment_animation);
		mEmpty_layout = (LinearLayout) findViewById(R.id.problemcomment_empty_layout);
		mEmpty_textv = (TextView) findViewById(R.id.problemcomment_empty_textv);
		// The first page is requested only when a network is available. Otherwise the empty panel
		// shows the network error text, and the refresh button can retry later.
		if (NetworkUtil.isAvailable(this)) {
			mProgress_layout.setVisibility(View.VISIBLE);
			mEmpty_layout.setVisibility(View.GONE);
			startOrStopAnim();
			mProblemService.getProblemComment(mProblemId, 10, mPage,this);
		} else {
			mProgress_layout.setVisibility(View.GONE);
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.networkerror));
		}
	}

	/*** 播放动画效果 ***/
	private void startOrStopAnim() {
		// The background must be an AnimationDrawable or this cast fails. Calling stop before
		// start restarts the animation from its first frame.
		AnimationDrawable animi = (AnimationDrawable) mAnimation
				.getBackground();
		if (mProgress_layout.getVisibility() == View.VISIBLE) {
			animi.stop();
			animi.start();
		} else {
			animi.stop();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling marks the list busy, and idle or touch scrolling clears it. notifyDataSetChanged
		// then rebinds the visible rows, so getView passes the new mBusy value to the image
		// loader.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 停止滚动
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// 手指接触后移动
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			// 正在滚动
			mBusy = true;
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCallback(Object object, boolean success, int methodcode) {
		// The service may call this off the main thread, so results are handed to mHandler as
		// Messages. A failure always sends -1, whatever the method code. A success with an unknown
		// method code sends nothing.
		if (mHandler != null) {
			Message m = new Message();
			if (success) {
				switch (methodcode) {
				case Constants.GETPROBLEMCOMMENT:// 成功
					m.what = Constants.GETPROBLEMCOMMENT;
					m.obj = object;
					mHandler.sendMessage(m);
					break;
				case Constants.SENDPROBLEMCOMMENT:// 发表成功
					m.what = Constants.SENDPROBLEMCOMMENT;
					m.obj = object;
					mHandler.sendMessage(m);
					break;
				}
			} else {
				m.what = -1;
				mHandler.sendMessage(m);
			}
		}
	}

	/*** 收起键盘 ***/
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is taken from the view that was clicked, so the keyboard is hidden for
		// that view's window.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onRefresh() {
		// mIsRefresh blocks a second page-1 request until the handler receives the reply to the
		// first.
		if (!mIsRefresh) {
			mIsRefresh = true;
			mPage = 1;
			mProblemService.getProblemComment(mProblemId, 10, mPage,this);
		}
	}

	@Override
	public void onMore() {
		// The page number is raised before the request, so the handler sees mPage greater than 1
		// and appends the result.
		mPage = mPage + 1;
		mProblemService.getProblemComment(mProblemId, 10, mPage,this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.problemcomment_submit_btn:// 提交
			if (NetworkUtil.isAvailable(this)) {
				// Empty or whitespace-only input is ignored and nothing is sent.
				if(mContentEdit.getText().toString().trim().length()>0){
					User user = new User(Constants.currentUserId,
							Constants.currentUserNikName,
							Constants.currentUserNikName,
							Constants.currentUserEmail,
							Constants.currentUserMobile);
					user.setImageUrl("https://account.example"
							+ "/avatar/show/" + Constants.currentUserId + "/120");
					mEmpty_layout.setVisibility(View.GONE);
					// The content is trimmed and passed through Util.string2Json before it is
					// placed inside the JSON body built by sendTaskComment.
					sendTaskComment(Util.string2Json(mContentEdit.getText().toString().trim()));
					hideKeyboard(v);
				}
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.login_dialog_text1), 0, null);// 网络异常
			}
			break;
		case R.id.problemcomment_refresh_btn:// 数据加载失败
			if (NetworkUtil.isAvailable(this)) {
				mEmpty_layout.setVisibility(View.GONE);
				mProgress_layout.setVisibility(View.VISIBLE);
				// The refresh button goes through onRefresh, so page 1 is loaded again and
				// replaces the list.
				onRefresh();
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.login_dialog_text1), 0, null);// 网络异常
			}
			break;
		default:
			break;
		}
	}

	/***
	 * 发表评论
	 * 
	 * @param text
	 *            :评论内容
	 */
	private void sendTaskComment(String text) {
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		// The text is wrapped as a content field and stored under the key "json" in a single map,
		// which is the only element of the params list.
		String json = "{\"content\":\"" + text + "\"}";
		map.put("json", json);
		params.add(map);
		mProblemService.sendTaskComment(mProblemId, params, this);
	}

	/**
	 * Each call reads the mDataList field directly. That matters because the handler can swap the
	 * list object on page 1, and the adapter must always show the current one.
	 */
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.problemcomment_list_item, parent,false);
				holder = new ViewHolder();
				holder.headimg_imgv = (ImageView) convertView.findViewById(R.id.problemcomment_headimg);
				holder.name_txtv = (TextView) convertView.findViewById(R.id.problemcomment_name);
				holder.time_txtv = (TextView) convertView.findViewById(R.id.problemcomment_talk_time);
				holder.content_txtv = (TextView) convertView.findViewById(R.id.problemcomment_talk_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TaskCommentBean bean = mDataList.get(position);
			// Names longer than 6 characters are cut to their first 5 plus "...". For example, an
			// 8-character name shows 5 characters and "...", while a 6-character name is shown
			// whole.
			if(bean.getCreator().getDisplayName().length()>6){
				holder.name_txtv.setText(bean.getCreator().getDisplayName()
					.substring(0, 5)+ "...");
			}else{
				holder.name_txtv.setText(bean.getCreator().getDisplayName());
			}
			// createTime must be a numeric string of milliseconds since the epoch, because
			// Date(long) expects milliseconds. A non-numeric value makes Long.parseLong throw
			// NumberFormatException.
			holder.time_txtv.setText(Util.getDateString(new Date(Long.parseLong(bean.getCreateTime()))));
			holder.content_txtv.setText(bean.getContent());
			// The only difference between the two branches is the third argument, which carries
			// the current mBusy value.
			if (!mBusy) {
				mAsyncImageLoader.displayImage(holder.headimg_imgv, bean
						.getCreator().getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(holder.headimg_imgv, bean
						.getCreator().getImageUrl(), true);
			}
			return convertView;
		}

		/**
		 * The holder is stored on the row with setTag, so a recycled row reuses its view lookups
		 * instead of calling findViewById again.
		 */
		class ViewHolder {
			ImageView headimg_imgv;// 头像
			TextView name_txtv;// 姓名
			TextView time_txtv;// 时间
			TextView content_txtv;// 评论内容
		}
	}
}
