/*
 * Shows a paged list of problems for the file id passed in the launching intent. ProblemService
 * fetches the list and reports back through onCallback, which posts results and failures to
 * mHandler. The handler merges the results into the adapter's list, tells the PullDownView which
 * load finished, and switches between the progress, empty and list views. Pull-down refresh,
 * scrolling to the bottom, the refresh button and the title bar's delete button all send further
 * requests through the same callback. The page and isRefresh fields, shared between the request
 * methods and the handler, decide whether results replace or extend the list.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.ProblemBeans;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ProblemService;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 问题列表界面
 */
public class ProblemListActivity extends Activity implements OnClickListener,OnItemClickListener,ThreadCallback,OnPullDownListener,OnScrollListener{
	private ProblemService mProblemService;
	private PullDownView mPullDownView;
	private AsyncImageLoader mAsyncImageLoader;
	private String titleString;
	private String fileId;
	private LayoutInflater inflater;
	private MyListAdapter mAdapter;
	private ListView myListView;
	/**
	 * Starts at 1, onRefresh sets it to 0 and onMore increments it; the handler reads it to choose
	 * between replacing and appending results.
	 */
	private int page = 1;
	private int count;
	/**
	 * True only while the list is flinging; getView passes it to the image loader.
	 */
	private boolean mBusy;
	/**
	 * Set before the first request and cleared by the handler when a refresh result or failure
	 * arrives; while it is true onRefresh sends nothing.
	 */
	private boolean isRefresh;
	private TaskService mTaskService;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	/**
	 * Handed to the adapter at construction; once the handler assigns a new list to the adapter,
	 * this field no longer names the displayed rows.
	 */
	private List<ProblemBeans> problemDataList = new ArrayList<ProblemBeans>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.problemlist);
		// Marks the first load as a refresh, so the handler clears the list and calls
		// notifyDidRefresh when it finishes.
		isRefresh = true;
		if (getIntent().getExtras() != null) {
			fileId = getIntent().getExtras().getString("fileId");
			titleString = getIntent().getExtras().getString("titleString");
		}
		this.setTitle(this);
		initViews();
		// Thumbnails are requested at 100x60, not rounded, with problem_item_default set as the
		// default bitmap.
		if(mAsyncImageLoader == null){
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setRound(false);
			mAsyncImageLoader.setWidthAndHeight(100, 60);
			mAsyncImageLoader.setDefaultBitmap(this, R.drawable.problem_item_default);
		}
		if(mProblemService == null){
			mProblemService = new ProblemService(this);
		}
		mProgress_layout = (LinearLayout) findViewById(R.id.problemlist_progress_layout);
		mEmpty_layout = (LinearLayout) findViewById(R.id.problemlist_empty_layout);
		mEmpty_textv = (TextView) findViewById(R.id.problemlist_empty_textv);
		Button refreshButton = (Button)findViewById(R.id.problemlist_refresh_button);
		refreshButton.setOnClickListener(this);
		// The adapter must exist before any result arrives, because onCallback drops results while
		// mAdapter is null.
		mAdapter = new MyListAdapter(this, problemDataList, inflater);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mPullDownView.requestFocus();
		// Without a fileId no first request is sent and no progress dialog is shown.
		if (fileId != null) {
			ProgressUtil.showProgressDialog(this, "加载中...");
			mProblemService.getProblemList(fileId, "", 10, this);
		}
	}

	/*
	 * 初始化资源
	 */
	private void initViews() {
		mPullDownView = (PullDownView) findViewById(R.id.problemlist_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		myListView = mPullDownView.getListView();
		inflater = LayoutInflater.from(this);
		myListView.setOnItemClickListener(this);
	}

	/**
	 * 
	 * @Title: setTitle
	 * @Description: 设置界面标题
	 * @param context 调用activity
	 * @return void 返回类型
	 */
	public void setTitle(Activity context) {
		// Builds the descriptor maps that TitleUtil reads: the container layout and its parent id,
		// then one map per title-bar view with its id and, optionally, text, background and click
		// listener. The left button and the right button both route to onClick, and
		// Util.subStringForName shortens the title with a limit of 5.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		centerMap.put("view_text", Util.subStringForName(titleString, 5));
		viewDatas.add(centerMap);
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		// This entry carries only an id, with no text or listener.
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		 viewDatas.add(rightRoot);
		 Map<String, Object> rightMap = new HashMap<String, Object>();
		 rightMap.put("view_id", R.id.common_titlebarright_btn);
		 rightMap.put("view_text", getString(R.string.delete));
		 rightMap.put("view_bg", R.color.transparent);
		 rightMap.put("view_listener", this);
		 viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	/**
	 * Called by ProblemService for each request. List results and failures are forwarded to
	 * mHandler, which updates the views, while a successful delete starts a refresh directly.
	 * Callbacks that arrive before the handler or adapter exist are dropped.
	 */
	public void onCallback(Object object, boolean success, int callid) {
		if (mHandler == null || mAdapter == null) {
			return;
		}
		Message msg = new Message();
		if (success) {//请求成功
			switch (callid) {
			case Constants.GETPROBLEMLIST:
				msg.what = Constants.GETPROBLEMLIST;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case Constants.DELETEPROBLEM:
				// 删除问题后重新加载列表
				onRefresh();
				break;
			}
		} else {//请求失败
			// The value -1 makes the handler end the pending refresh or load-more and dismiss the
			// progress dialog.
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The clicked position indexes the adapter's list, so the detail screen receives that
		// problem's id.
		bundle.putString("problemId", mAdapter.problemDataList.get(position).getId());
		intent.putExtras(bundle);
		intent.setClass(this, ProblemDetailsActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			finish();
			break;
		case R.id.common_titlebarright_btn:
			// Deletes the first problem in the list, if there is one; the result comes back to
			// onCallback as DELETEPROBLEM.
			if (!mAdapter.problemDataList.isEmpty()) {
				mProblemService.deleteProblem(mAdapter.problemDataList.get(0).getId(), this);
			}
			break;
		case R.id.problemlist_refresh_button:
			// Swaps the empty view for the progress view; the handler hides the progress view
			// after the next result or failure.
			mEmpty_layout.setVisibility(View.GONE);
			mProgress_layout.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}

	/*
	 * 松开加载数据
	 */
	public void onRefresh() {
		// Skipped while a refresh is still pending. Page 0 tells the handler to clear the list and
		// adopt the result. The request passes an empty id here, where onMore passes the id of the
		// last shown problem.
		if (!isRefresh) {
			page = 0;
			isRefresh = true;
			mProblemService.getProblemList(fileId, "", 10, this);
		}
	}

	/*
	 * 滑倒底部加载更多
	 */
	public void onMore() {
		page++;
		// Asks for ten more rows after the last problem shown, so the list must not be empty when
		// this runs.
		mProblemService.getProblemList(fileId, mAdapter.problemDataList.get(mAdapter.problemDataList.size() - 1).getId(), 10, this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling sets mBusy. The whole list is redrawn on every state change so that visible
		// rows rebind with the new flag.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * 处理问题列表请求结果
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:// 请求失败
				 if (isRefresh) {
					 mPullDownView.notifyDidInfromationRefresh();
					 isRefresh = false;
				 }else{
					 mPullDownView.notifyDidInfromation();
				 }
				 mAdapter.notifyDataSetChanged();
				 ProgressUtil.dismissProgressDialog();
				break;
			case Constants.GETPROBLEMLIST://更新问题列表
				ProgressUtil.dismissProgressDialog();
				List<ProblemBeans> problemBeans = (List<ProblemBeans>) msg.obj;
				// Clearing here leaves the list empty if the result is empty, so the empty layout
				// is shown.
				if(page == 0 || isRefresh){
					mAdapter.problemDataList.clear();
				}
				// With page 0 the adapter adopts the result list itself; otherwise the rows are
				// appended, so page 2 after 10 rows gives 20.
				if (problemBeans != null && problemBeans.size() > 0) {
					if (page == 0) {
						mAdapter.problemDataList = problemBeans;
					} else {
						mAdapter.problemDataList.addAll(problemBeans);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Chooses the PullDownView notification that ends the request. Page 0 without a
				// refresh is a first load, and a page above 0 without a refresh is a load-more.
				// Any refresh ends with notifyDidRefresh and clears isRefresh, so onRefresh can
				// send again.
				if (page == 0 && !isRefresh) {
					mPullDownView.notifyDidLoad();
				} else if (page > 0 && !isRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
				}
				// 返回不足10条时隐藏加载更多
				if (problemBeans.size() < 10) {
					mPullDownView.showFooterView(false);
				} else {
					mPullDownView.showFooterView(true);
				}
				break;
			default:
				break;
			}
			// This runs for every message, so after any result or failure the progress view is
			// hidden and the empty view shows exactly when the adapter holds no rows.
			mProgress_layout.setVisibility(View.GONE);
			if(mAdapter != null && mAdapter.problemDataList.size() == 0){
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.problemlist_text1));
			}else if(mAdapter != null && mAdapter.problemDataList.size() > 0){
				mEmpty_layout.setVisibility(View.GONE);
			}
		}

	};

	/*
	 * 
	 * MyListAdapter（自定义集合适配器）
	 */

	class MyListAdapter extends BaseAdapter {
		/**
		 * Keeps the list it is given by reference, so the activity's handler edits the rows in
		 * place through mAdapter.problemDataList.
		 */
		private List<ProblemBeans> problemDataList = new ArrayList<ProblemBeans>();
		private LayoutInflater inflater;
		private Context context;

		MyListAdapter(Context context, List<ProblemBeans> problemDataList, LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
			this.problemDataList = problemDataList;
		}

		public int getCount() {
			return problemDataList.size();
		}

		public Object getItem(int arg0) {
			return problemDataList.get(arg0);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag only
		 * when convertView is null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.problem_list_item, parent, false);
				holder = new ViewHolder();
				holder.problem_headimg = (ImageView) convertView.findViewById(R.id.problem_item_headimg);
				holder.problem_desc = (TextView) convertView.findViewById(R.id.problem_item_desc);
				holder.problem_place = (TextView) convertView.findViewById(R.id.problem_item_place);
				holder.problem_time = (TextView) convertView.findViewById(R.id.problem_create_time);
				holder.problem_creator_name = (TextView) convertView.findViewById(R.id.problem_creator_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (problemDataList.size() > 0) {
				ProblemBeans problemBeans = problemDataList.get(position);
				holder.problem_desc.setText(Util.subStringForName(problemBeans.getDescption(), 8));
				holder.problem_place.setText(Util.subStringForName(problemBeans.getBluePrintName(), 10));
				// The creation time string is parsed as a long before Util.getDateString formats
				// it; a non-numeric value throws NumberFormatException.
				holder.problem_time.setText(Util.getDateString(Long.parseLong(problemBeans.getProblemCreateTime()), "yyyy-MM-dd HH:mm:ss"));
				holder.problem_creator_name.setText(Util.subStringForName(problemBeans.getCreator().getDisplayName(), 5));
				// The last argument to displayImage equals mBusy: true during a fling and false
				// otherwise.
				if (!mBusy) {
					mAsyncImageLoader.displayImage(holder.problem_headimg, problemBeans.getThumbnailUrl(), false);
				} else {
					mAsyncImageLoader.displayImage(holder.problem_headimg, problemBeans.getThumbnailUrl(), true);
				}
			}
			return convertView;
		}

	}

	/*
	 * 
	 * ItemView优化
	 */

	private class ViewHolder {
		/**
		 * Caches a row's child views so that recycled rows skip findViewById.
		 */
		public ImageView problem_headimg;
		public TextView problem_place;
		public TextView problem_desc;
		public TextView problem_time;
		public TextView problem_creator_name;
	}
}
