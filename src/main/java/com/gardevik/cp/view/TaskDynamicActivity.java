/*
 * Shows the activity feed of one task in a pull-down list, for the task whose id is read from
 * TaskTabActivity.taskId. onCreate creates the service and image loader, and initViews fills the
 * list with an empty adapter and asks TaskService for the first 10 entries when the network is up.
 * TaskService answers through onCallback, which posts a Message to mHandler, and the handler
 * updates the rows, the PullDownView state and the progress and empty views. The fields pageNo and
 * isRefresh are shared between the request methods and the handler. They decide whether rows are
 * replaced or appended and which PullDownView notify call ends the load.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TaskDynamicActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ThreadCallback, PullDownView.OnPullDownListener,
		AdapterListeners, AbsListView.OnScrollListener {

	/**
	 * Created in onCreate and set to null in onDestroy.
	 */
	private TaskService mTaskService;

	/**
	 * Page index. Each full reload sets it to 0, and while it is 0 the handler replaces the rows
	 * instead of appending to them.
	 */
	private int pageNo = 0;
	private PullDownView mPullDownView;
	private CommonAdapter mAdapter;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	/**
	 * True while a reload request is outstanding. onRefresh ignores pulls while it is set, and the
	 * handler clears it after a reply.
	 */
	private boolean isRefresh;

	private String mTaskId;

	/**
	 * True only during a fling. listeners passes it to displayImage as the third argument.
	 */
	private boolean mBusy = false;

	private AsyncImageLoader mAsyncImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mTaskService == null)
		mTaskService = new TaskService(this);
		if(null == mAsyncImageLoader){
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setRound(false);
		}
		
		// Read from a static field, so TaskTabActivity.taskId must be set before this activity is
		// created.
		mTaskId = TaskTabActivity.taskId;
		
		setContentView(R.layout.taskdynamic);
		initViews();
	}

	/**
	 * Builds the maps that TitleUtil reads. The left button is the only entry here with a
	 * view_listener, so it is the only title bar click that reaches onClick.
	 */
	public void setTitle(Activity context) {
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();

		// left
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_bg", R.drawable.titlebar_left_bg);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		// center
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		centerMap.put("view_text", context.getString(R.string.maintab_dynamic_text));
		viewDatas.add(centerMap);
		
		Map<String, Object> centerMore = new HashMap<String, Object>();
		centerMore.put("view_id", R.id.common_titlebarcentermore_btn);
		viewDatas.add(centerMore);
		
		// right
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);
		
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(rightMap);
		

		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	private void initViews() {
		// getData(null) returns an empty list, so the adapter starts with no rows and the size
		// check below shows the progress layout.
		mAdapter = new CommonAdapter(this, R.layout.taskdynamic_list_item,
				getViewIds(), getData(null));
		mAdapter.setAdapterListeners(this);
		mPullDownView = (PullDownView) findViewById(R.id.taskdynamic_PullDownView);
        mPullDownView.setOnPullDownListener(this);
        mPullDownView.getListView().setFastScrollEnabled(true);
        mPullDownView.getListView().setAdapter(mAdapter);
        mPullDownView.getListView().setOnItemClickListener(this);
        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.notifyDidInfromation();
		
		mProgress_layout = (LinearLayout) findViewById(R.id.taskdynamic_progress_layout);
		mEmpty_layout = (LinearLayout) findViewById(R.id.taskdynamic_empty_layout);
		mEmpty_textv = (TextView) findViewById(R.id.taskdynamic_empty_textv);
		
		Button refreshBtn = (Button) findViewById(R.id.taskdynamic_refresh_btn);
		refreshBtn.setOnClickListener(this);
		
		if (NetworkUtil.isAvailable(this)) {
			if (mProgress_layout != null) {
				if (mAdapter != null && mAdapter.dataList.size() == 0) {
					mProgress_layout.setVisibility(View.VISIBLE);
				} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
					mProgress_layout.setVisibility(View.GONE);
				}
			}
			if (mEmpty_layout != null) {
				mEmpty_layout.setVisibility(View.GONE);
			}
			// Setting pageNo to 0 and isRefresh to true makes the handler clear the rows and end
			// with notifyDidRefresh.
			pageNo = 0;
			isRefresh = true;
			// An empty page string and a count of 10 ask for the first page.
			getTaskDynamic(mTaskId, "", 10);
			
		} else {
			if (mProgress_layout != null) {
				mProgress_layout.setVisibility(View.GONE);
			}
			if ((mAdapter != null && mAdapter.dataList.size() == 0)
					|| mAdapter == null) {
				if (mEmpty_layout != null && mEmpty_textv != null) {
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv.setText(getString(R.string.networkerror));
				}
			} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
				if (mEmpty_layout != null) {
					mEmpty_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.taskdynamic_item_headimg);
		viewIds.add(R.id.taskdynamic_item_summary);
		viewIds.add(R.id.taskdynamic_item_time);
		viewIds.add(R.id.taskdynamic_actor_name);
		return viewIds;
	}

	/**
	 * Turns beans into row maps. A null list gives an empty list. Newlines are removed from the
	 * content, then the first literal match of the actor name is removed, because the name has its
	 * own column. Example: actor "Ann" and content "Ann\nadded a file" give "Annadded a file",
	 * then "added a file". Pattern.quote keeps regex characters in the name literal.
	 */
	private List<Map<String, Object>> getData(List<DynamicBean> dynamicBeans) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		if (null != dynamicBeans) {
			int len = dynamicBeans.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				DynamicBean dynamicBean = dynamicBeans.get(i);
				map.put("headimg", R.drawable.newsimg_default);
				String actorName = dynamicBean.getActorName();
				String content = dynamicBean.getPlainDisplayContent().replace("\n", "");
				map.put("content", actorName == null ? content : content.replaceFirst(Pattern.quote(actorName), ""));
				// publishTime must be a decimal millisecond string. A null or non-numeric value
				// makes Long.parseLong throw NumberFormatException.
				map.put("time", Util.getDateString(new Date(Long.parseLong(dynamicBean.getPublishTime()))));
				map.put("actor", dynamicBean.getActorName());
				// The bean is kept in the row so listeners can read its image URL.
				map.put("dynamicBean", dynamicBean);
				dataList.add(map);
			}
			return dataList;
		} else {
			return dataList;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			this.finish();
			break;
		case R.id.taskdynamic_refresh_btn:
			// The refresh button leaves pageNo and isRefresh as they are. With pageNo at 0 and no
			// refresh pending, the handler replaces the rows and calls notifyDidLoad.
			if (NetworkUtil.isAvailable(this)) {
				mProgress_layout.setVisibility(View.VISIBLE);
				mEmpty_layout.setVisibility(View.GONE);
				getTaskDynamic(mTaskId, "", 10);
			} else {
				DialogUtil.showDialog(this, 0,
						getString(R.string.networkerror), 0, null);
			}
			break;
		}
	}

	private void getTaskDynamic(String taskId, String page, int pagecount) {
		mTaskService.getTaskDynamic(taskId, page, pagecount, this);
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		view.getId();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Rebinding the visible rows makes the adapter call listeners again with the new mBusy value.
	 * It is false while idle or dragging and true while flinging.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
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
		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The adapter calls this for each bound row after setAdapterListeners(this). It loads the row
	 * bean's image into the holder's first image view, and holders with no image views are
	 * skipped.
	 */
	public void listeners(View convertView, ViewCache holder, int position) {
		int imgSize = holder.getImageViewsSize();
		if (imgSize > 0) {
			DynamicBean dynamicBean = (DynamicBean) mAdapter.dataList
					.get(position).get("dynamicBean");
			mAsyncImageLoader.setRound(false);
			if (false == mBusy) {
				mAsyncImageLoader.displayImage(holder.getImageView(0),
						dynamicBean.getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(holder.getImageView(0),
						dynamicBean.getImageUrl(), true);
			}
		}
	}

	/**
	 * Hands the result to mHandler instead of touching views here. A success with any other callid
	 * sends nothing. A failure sends what = -1 with no object.
	 */
	public void onCallback(Object object, boolean suc, int callid) {
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			if (suc) {
				switch (callid) {
				case Constants.GETTASKDYNAMIC:
					msg.what = Constants.GETTASKDYNAMIC;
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

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onDestroy sets these fields to null, so replies that arrive after it are dropped.
			if (mAdapter == null || mPullDownView == null) {
				return;
			}
			switch (msg.what) {
			case -1:
				// A failure keeps the rows and only ends the refresh or load indicator. Clearing
				// isRefresh lets the next pull start a request.
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else
					mPullDownView.notifyDidInfromation();
				mAdapter.notifyDataSetChanged();
				break;
			case Constants.GETTASKDYNAMIC:
				@SuppressWarnings("unchecked")
				List<DynamicBean> dynamicBeans = (List<DynamicBean>) msg.obj;
				// Rows are cleared for both a first page and a refresh, so an empty or null result
				// leaves the list empty and the empty view appears below.
				if (pageNo == 0 || isRefresh) {
					mAdapter.dataList.clear();
				}
				if(null != dynamicBeans && dynamicBeans.size() > 0){
					// While pageNo is 0, the adapter gets a new list object. Otherwise the rows
					// are appended.
					if (pageNo == 0)
						mAdapter.dataList = getData(dynamicBeans);
					else
						mAdapter.dataList.addAll(getData(dynamicBeans));
				}
				mAdapter.notifyDataSetChanged();
				// Example: a pull refresh leaves pageNo 0 and isRefresh true, so neither of the
				// first two tests holds. notifyDidRefresh runs and isRefresh is reset.
				if (pageNo == 0 && !isRefresh) {
					mPullDownView.notifyDidLoad();
				} else if (pageNo > 0 && !isRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
				}
				mPullDownView.showFooterView(false);
				break;
			}
			// Runs after a failure and after a success, so the progress layout is always hidden
			// and dynamic_text5 is shown when no rows remain.
			mProgress_layout.setVisibility(View.GONE);
			if (mAdapter != null && mAdapter.dataList.size() == 0) {
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.dynamic_text5));
			} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
				mEmpty_layout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Pulls that come while a reload is outstanding are ignored.
	 */
	public void onRefresh() {
		if (!isRefresh) {
			pageNo = 0;
			isRefresh = true;
			getTaskDynamic(mTaskId, "", 10);
		}
	}

	public void onMore() {
	}

	public void clear() {
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
		}
	}

	/**
	 * Setting fields to null lets the checks in onCallback and the handler discard late replies.
	 * clearCache releases the loader's images.
	 */
	@Override
	public void onDestroy() {
		pageNo = 0;
		mPullDownView = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		mTaskService = null;
		isRefresh = false;
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (null != mAsyncImageLoader) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		mBusy = false;
		super.onDestroy();
	}
}
