/*
 * Shows the dynamic entries of the problem whose id is held in ProblemDetailsActivity.problemId,
 * as a pull-down list of rows with an image, a summary and a time. Requests come from initViews,
 * pull-to-refresh and the retry button, each asking ProblemService.getProblemDynamic for 10
 * entries with this activity as callback. onCallback wraps the outcome in a Message for mHandler,
 * whose handleMessage rebuilds the adapter rows and updates the pull-down view and the progress
 * and empty layouts. The isRefresh flag links a refresh to its result and blocks repeated
 * refreshes until that result arrives. Each row's image is loaded as the row is bound, with the
 * current fling state passed to the image loader.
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
 * @描述 - 项目课题界面
 */
public class ProblemDynamicActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback,
		PullDownView.OnPullDownListener, AdapterListeners, AbsListView.OnScrollListener {
	private PullDownView mPullDownView;// 下拉列表对象
	/**
	 * Page index of the current request; 0 makes a result replace the list rather than be appended
	 * to it.
	 */
	private int pageNo = 0;// 当前页码
	private ProblemService mProblemService;// 项目课题Service
	private CommonAdapter mAdapter;// 列表显示Adapter
	/**
	 * True only while a fling is in progress; passed to the image loader for each bound row.
	 */
	private boolean mBusy = false;// 异步加载图片设置标示
	private AsyncImageLoader mAsyncImageLoader;// 异步加载图片
	private LinearLayout mProgress_layout;// 提示显示布局
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	/**
	 * Set before the first request or a refresh and cleared once that result or failure is
	 * handled; while it is true, onRefresh sends nothing.
	 */
	private boolean isRefresh;// 是否刷新还是加载更多的标志

	/**
	 * Copied once in onCreate, so a later change to the static id does not reach this screen.
	 */
	private String mProblemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mProblemService == null) {
			mProblemService = new ProblemService(this);
		}
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
		}
		// Read before initViews, which sends the first request with this id.
		mProblemId = ProblemDetailsActivity.problemId;

		setContentView(R.layout.problemdynamic);
		initViews();
	}

	/**
	 * @Description - 初始化视图
	 */
	private void initViews() {
		// getData(null) returns an empty list, so the list starts with no rows and the progress
		// layout is shown below.
		mAdapter = new CommonAdapter(this, R.layout.problemdynamic_list_item,
				getViewIds(), getData(null));// 设置列表显示适配器
		mAdapter.setAdapterListeners(this);

		mPullDownView = (PullDownView) findViewById(R.id.problemdynamic_PullDownView);// 下拉列表对象
		mPullDownView.setOnPullDownListener(this);// 设置列表刷新监听
		mPullDownView.getListView().setFastScrollEnabled(true);// 右侧快速滑动索引条
		mPullDownView.getListView().setAdapter(mAdapter);// 列表设置adapter
		mPullDownView.getListView().setOnItemClickListener(this);// 列表item的点击事件监听
		mPullDownView.enableAutoFetchMore(true, 1);// 自动加载更多
		mPullDownView.notifyDidInfromation();// 提示

		mProgress_layout = (LinearLayout) findViewById(R.id.problemdynamic_progress_layout);// 请等待
		mEmpty_layout = (LinearLayout) findViewById(R.id.problemdynamic_empty_layout);// 隐藏布局
		mEmpty_textv = (TextView) findViewById(R.id.problemdynamic_empty_textv);
		Button refreshBtn = (Button) findViewById(R.id.problemdynamic_refresh_btn);
		refreshBtn.setOnClickListener(this);

		if (NetworkUtil.isAvailable(this)) {// 判断网络
			if (mProgress_layout != null) {
				if (mAdapter != null && mAdapter.dataList.size() == 0) {
					mProgress_layout.setVisibility(View.VISIBLE);
				} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
					mProgress_layout.setVisibility(View.GONE);
				}
			}
			if (mEmpty_layout != null) {
				mEmpty_layout.setVisibility(View.GONE);// 异常提示布局隐藏
			}
			pageNo = 0;
			isRefresh = true;
			// Flagged as a refresh, so mHandler reports its result through notifyDidRefresh and
			// then clears the flag.
			mProblemService.getProblemDynamic(mProblemId, "", 10, this);
		} else {
			if (mProgress_layout != null) {
				mProgress_layout.setVisibility(View.GONE);// 请等待布局隐藏
			}
			if (mAdapter != null && mAdapter.dataList.size() == 0) {
				// 如果列表没有数据，设置异常布局的提示文字并显示
				if (mEmpty_layout != null && mEmpty_textv != null) {
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv.setText(this.getString(R.string.networkerror));
				}
			} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
				if (mEmpty_layout != null) {
					mEmpty_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	private List<Integer> getViewIds() {
		// 控件ID
		List<Integer> viewIds = new ArrayList<Integer>();
		// The three views of a list row: image, summary and time.
		viewIds.add(R.id.problemdynamic_item_headimg);
		viewIds.add(R.id.problemdynamic_item_summary);
		viewIds.add(R.id.problemdynamic_item_time);
		return viewIds;
	}

	/**
	 * @Description - 设置Adapter数据
	 */
	private List<Map<String, Object>> getData(List<DynamicBean> mDynamicBeans) {

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		// A null list yields an empty data list.
		if (mDynamicBeans != null) {
			int len = mDynamicBeans.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> map = new HashMap<String, Object>();

				DynamicBean dynamicBean = mDynamicBeans.get(i);

				// Every row starts with the same default image resource; listeners later loads the
				// real image from the bean's image URL.
				map.put("headimg", R.drawable.newsimg_default);
				map.put("content",
						dynamicBean.getPlainDisplayContent().replace("\n", ""));
				// publishTime is parsed as milliseconds since the epoch; a non-numeric value
				// throws NumberFormatException and no list is returned.
				map.put("time",
						Util.getDateString(new Date(Long.parseLong(dynamicBean
								.getPublishTime()))));

				// The bean is kept in its row so listeners can find its image URL by position.
				map.put("dynamicBean", dynamicBean);

				dataList.add(map);
			}
			return dataList;
		}

		return dataList;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Only a fling sets mBusy; idle and touch scrolling clear it.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 滚动状态,快速滚屏
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 滚动状态,触摸屏幕
			mBusy = false;
			break;
		}
		// 如果停止滚动,就加载数据到对应的Item上
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {

		// Rows with no image views are skipped; otherwise the bean at this position gives the URL
		// for the first image view, with mBusy passed as the last argument.
		if (viewCache.getImageViewsSize() > 0) {// 异步加载图片方法
			DynamicBean dynamicBean = (DynamicBean) mAdapter.dataList.get(
					position).get("dynamicBean");
			if (!mBusy) {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						dynamicBean.getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						dynamicBean.getImageUrl(), true);
			}
		}
	}

	@Override
	public void onRefresh() {
		if (!isRefresh) {// 正在刷新,不再重复执行
			pageNo = 0;
			isRefresh = true;
			mProblemService.getProblemDynamic(mProblemId, "", 10, this);
		}
	}

	@Override
	public void onMore() {
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// After onDestroy has cleared mAdapter, results are dropped.
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			// A success with a callid other than GETPROBLEMDYNAMIC sends no message, while any
			// failure sends what -1 whatever the callid.
			if (success) {
				switch (callid) {
				// 获取问题动态信息
				case Constants.GETPROBLEMDYNAMIC: {
					msg.what = Constants.GETPROBLEMDYNAMIC;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				}
				default:
					break;
				}
			} else {
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, so
	 * handleMessage runs the list updates on that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mAdapter == null) {
				return;
			}
			switch (msg.what) {
			case Constants.GETPROBLEMDYNAMIC:
				List<DynamicBean> _arrList = (List<DynamicBean>) msg.obj;
				// Clearing here leaves the list empty if the result is empty, so the empty layout
				// is shown.
				if (pageNo == 0 || isRefresh) {
					mAdapter.dataList.clear();
				}
				// A null or empty result leaves the list as it was after the clear above.
				if (_arrList != null && _arrList.size() > 0) {
					if (pageNo == 0) {
						// With pageNo 0 a new list object replaces dataList; otherwise the new
						// rows are appended to the current list.
						mAdapter.dataList = getData(_arrList);
					} else {
						mAdapter.dataList.addAll(getData(_arrList));
					}
				}
				mAdapter.notifyDataSetChanged();// 数据发生改变,列表刷新
				// Worked cases: the first request and onRefresh set isRefresh, so they reach
				// notifyDidRefresh and clear the flag; a retry after the first result has pageNo 0
				// and isRefresh false, so it reaches notifyDidLoad.
				if (pageNo == 0 && !isRefresh) {
					mPullDownView.notifyDidLoad();// 加载完毕
				} else if (pageNo > 0 && !isRefresh) {
					mPullDownView.notifyDidMore();// 加载完毕
				} else {
					mPullDownView.notifyDidRefresh();// 刷新完毕
					isRefresh = false;
				}
				mPullDownView.showFooterView(false);// 隐藏底部版权栏
				break;
			case -1:
				// A failed refresh clears the flag so that onRefresh can send again.
				if (isRefresh) {// 刷新失败
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {// 初始加载失败
					mPullDownView.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();// 数据发生改变,列表刷新
				break;
			}

			// Runs after both outcomes: an empty list shows the empty layout with the
			// dynamic_text5 text after a failure as well as after an empty result.
			mProgress_layout.setVisibility(View.GONE);// 请等待布局隐藏
			if (mAdapter != null && mAdapter.dataList.size() == 0) {
				mEmpty_layout.setVisibility(View.VISIBLE);// 异常提示显示
				mEmpty_textv
						.setText(getString(R.string.dynamic_text5));// 当前列表为空
			} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
				mEmpty_layout.setVisibility(View.GONE);// 异常提示隐藏
			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:// 退出
			finish();
			break;
		case R.id.problemdynamic_refresh_btn:// 重试
			// Unlike onRefresh, this request neither sets isRefresh nor resets pageNo.
			if (NetworkUtil.isAvailable(this)) {
				mProgress_layout.setVisibility(View.VISIBLE);// 请等待布局显示
				mEmpty_layout.setVisibility(View.GONE);// 异常提示隐藏

				mProblemService.getProblemDynamic(mProblemId, "", 10, this);
			} else {
				// With no network, a dialog is shown and no request is sent.
				DialogUtil.showDialog(this, 0,
						getString(R.string.login_dialog_text1), 0, null);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		pageNo = 0;
		mPullDownView = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		mProblemService = null;
		isRefresh = false;
		// Clearing mAdapter makes later callbacks and queued handler messages return before they
		// touch the released views.
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		mBusy = false;
		super.onDestroy();
	}
}
