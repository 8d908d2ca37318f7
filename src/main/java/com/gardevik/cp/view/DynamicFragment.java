/*
 * Shows the current workspace's activity feed as a pull-to-refresh list. The list is first filled
 * from dynamics stored by UserDao, then refreshed through UserService once the fragment becomes
 * visible with a workspace chosen. Each request asks for 10 items and passes a cursor: "" for the
 * first page, or the creation time of the last shown item for the next one. Replies come back
 * through onCallback and are forwarded to mHandler, which replaces or extends the adapter's
 * dataList according to the shared pageNo and isRefresh state. Progress, empty and login views are
 * switched from login state, network availability and list size.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态
 */
@SuppressLint("NewApi")
public class DynamicFragment extends Fragment implements OnClickListener,
		OnItemClickListener, ThreadCallback, OnPullDownListener,
		AdapterListeners,OnScrollListener {

	/**
	 * 页码
	 */
	private int pageNo = 0;
	private PullDownView mPullDownView;
	private CommonAdapter mAdapter;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private Button mLogin_btn;
	private UserService mUserService;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * True from the start of a refresh request until its result or failure reaches mHandler;
	 * onRefresh ignores pulls while it is set.
	 */
	private boolean isRefresh;
	private UserDao mUserDao;
	private TextView mEmpty_textv;
	/**
	 * Set when setUserVisibleHint finds a chosen workspace, whether or not a request follows, and
	 * reset only in onDestroy, so that branch runs at most once per lifecycle.
	 */
	public boolean isGetData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mUserService == null) {
			mUserService = new UserService(getActivity());
		}

		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
		}

		// UserDao is shared through ActivityManagerUtil's registry under "UserDao"; whichever
		// caller first finds it missing creates and registers it.
		mUserDao = (UserDao) ActivityManagerUtil.getObject("UserDao");
		if (mUserDao == null) {
			mUserDao = new UserDao(getActivity());
			ActivityManagerUtil.putObject("UserDao", mUserDao);
		}

		// The adapter starts with the dynamics already stored by UserDao, so the list has rows
		// before any network reply; the null check keeps an existing adapter if onCreate runs
		// again on this instance.
		if (mAdapter == null) {
			mAdapter = new CommonAdapter(getActivity(),
					R.layout.dynamic_list_item, getViewIds(), getData(null));
			mAdapter.setAdapterListeners(this);
		}
	}

	public void setTitle(Activity context) {
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_bg", R.drawable.titlebar_left_bg);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		Map<String, Object> centerMore = new HashMap<String, Object>();
		centerMore.put("view_id", R.id.common_titlebarcentermore_btn);
		viewDatas.add(centerMore);
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		// Names longer than 10 characters are cut to their first 10 and get the suffix, so a
		// 14-character name shows 10 characters plus "...的空间". Names of 10 or fewer are shown as
		// they are, and with no name the text entry is left out.
		if (Constants.currentWorkspaceName != null) {
			centerMap.put(
					"view_text",
					Constants.currentWorkspaceName.length() > 10 ? Constants.currentWorkspaceName
							.substring(0, 10) + "...的空间"
							: Constants.currentWorkspaceName);
		}
		viewDatas.add(centerMap);
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dynamicView = inflater.inflate(R.layout.dynamic, container, false);
		return dynamicView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);
	}

	private void initViews(View view) {
		mPullDownView = (PullDownView) view
				.findViewById(R.id.dynamic_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setFastScrollEnabled(true);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnScrollListener(this);
		mPullDownView.getListView().setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();// 这里 开始加载

		mProgress_layout = (LinearLayout) view
				.findViewById(R.id.dynamic_progress_layout);
		mEmpty_layout = (LinearLayout) view
				.findViewById(R.id.dynamic_empty_layout);
		mLogin_btn = (Button) view.findViewById(R.id.dynamic_login_btn);
		mLogin_btn.setOnClickListener(this);
		mEmpty_textv = (TextView) view.findViewById(R.id.dynamic_empty_textv);

		// Called last because setLoginState does nothing until mLogin_btn has been bound.
		setLoginState();

	}

	/**
	 * 获取对应ListView item view中的id
	 * 
	 * @return
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.dynamic_item_headimg);
		viewIds.add(R.id.dynamic_item_summary);
		viewIds.add(R.id.dynamic_item_time);
		viewIds.add(R.id.dynamic_actor_name);
		return viewIds;
	}

	/**
	 * 获取数据
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getData(List<DynamicBean> beans) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		List<DynamicBean> dynamicBeans;
		// A null argument means reading from the local store; a non-null list, such as a network
		// page, is converted as given.
		if (beans == null) {
			dynamicBeans = mUserDao.getDynamics();
		} else {
			dynamicBeans = beans;
		}
		int len = dynamicBeans.size();
		for (int i = 0; i < len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			DynamicBean dynamicBean = dynamicBeans.get(i);
			map.put("headimg", R.drawable.newsimg_default);
			
			
			String content=dynamicBean.getPlainDisplayContent();
			//替换换行符
			content=content.replace("\n", "");
			
			// Every occurrence of the actor's name is removed, since the name goes into its own
			// "actor" entry; for actor Ann, "Ann liked it" becomes " liked it".
			content=content.replace(dynamicBean.getActorName(), "");
			
			map.put("content",content);
			// The publish time must be a decimal string of epoch milliseconds; otherwise
			// Long.parseLong throws and the whole conversion fails.
			map.put("time",Util.getDateString(new Date(Long.parseLong(dynamicBean.getPublishTime()))));
			map.put("actor", dynamicBean.getActorName());
			// The bean is kept in the row map so listeners and onMore can read it back by
			// position.
			map.put("dynamicBean", dynamicBean);
			dataList.add(map);
		}

		return dataList;
	}
	
	private void setLoginState(){
		if(mLogin_btn!=null){
			// The login button's parent container is hidden as a whole while logged in and shown
			// otherwise.
			if(Constants.currentLoginState){
				((View) mLogin_btn.getParent()).setVisibility(View.GONE);
			}else{
				((View) mLogin_btn.getParent()).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		setLoginState();
		
		if (isVisibleToUser	&& !isGetData) {
			if (Constants.currentWorkspaceId!=null&&!Constants.currentWorkspaceId.equals("")) {//判断是否选择了空间
				isGetData = true;
				if (NetworkUtil.isAvailable(getActivity())) {
					if (Constants.currentLoginState) {
						if (mProgress_layout != null) {
							// The progress layout covers only an empty list, with the load-more
							// footer hidden; cached rows stay visible instead.
							if (mAdapter != null
									&& mAdapter.dataList.size() == 0) {
								mProgress_layout.setVisibility(View.VISIBLE);
								if (mPullDownView != null) {
									mPullDownView.showFooterView(false);
								}
							} else if (mAdapter != null
									&& mAdapter.dataList.size() > 0) {
								mProgress_layout.setVisibility(View.GONE);
							}
						}

						if (mEmpty_layout != null) {
							mEmpty_layout.setVisibility(View.GONE);
						}

						// pageNo 0 with isRefresh set makes mHandler clear and replace the list,
						// and the empty cursor asks for the newest 10.
						this.pageNo = 0;
						this.isRefresh = true;
						getDynamic("", 10);
					}

				} else {
					
					// When offline, the network error text appears only if there is nothing cached
					// to show.
					if (mProgress_layout != null) {
						mProgress_layout.setVisibility(View.GONE);
					}
					if ((mAdapter == null)
							|| (mAdapter != null && mAdapter.dataList.size() == 0)) {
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
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:// menu显示
			// Both cases depend on MainTabActivity having been registered in ActivityManagerUtil
			// under that key.
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.showMenuOrContent();
			break;
		case R.id.dynamic_login_btn:// 登录
			mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.startLoginUI();
			break;
		}
	}

	private void getDynamic(String dynamicId,int count) {
		mUserService.getDynamic(dynamicId,count, this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		switch (view.getId()) {
		case R.id.dynamic_item_headimg:
			break;
		case R.id.dynamic_item_summary:
			break;
		}

	}

	/**
	 * True only during a fling; listeners passes it as the image loader's third argument.
	 */
	private boolean mBusy = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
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
		// Every scroll state change rebinds the visible rows, so rows bound during a fling are
		// requested again with false once the fling ends.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		// position indexes dataList directly; rows with no image view, or an empty list, load
		// nothing.
		if (viewCache.getImageViewsSize() > 0 && mAdapter.dataList.size() > 0) {
			DynamicBean dynamicBean = (DynamicBean) mAdapter.dataList.get(
					position).get("dynamicBean");
			mAsyncImageLoader.setRound(false);
			if (!mBusy) {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						dynamicBean.getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						dynamicBean.getImageUrl(), true);
			}
		}

	}

	/**
	 * Built with the no-argument constructor, so messages run on the Looper of the thread that
	 * constructed the fragment; every view and list change from a reply happens here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// A failed request resets only the pull-down indicator and leaves the list as it is; a
			// failed refresh also clears isRefresh so another pull can start.
			case -1:
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();
				break;
			case Constants.GETDYNAMIC:
				// The list is cleared before the result is checked, so an empty or null first page
				// leaves it empty and the empty message is shown below.
				if (pageNo == 0 || isRefresh) {
					mAdapter.dataList.clear();
				}
				List<DynamicBean> dynamicBeans = (List<DynamicBean>) msg.obj;
				if (dynamicBeans != null && dynamicBeans.size() > 0) {
					// The flag passed to saveDynamics is true only for the first page.
					mUserDao.saveDynamics(dynamicBeans, pageNo==0?true:false);
					if (pageNo == 0) {// 第一页时，清空图片缓存和文件
						mAsyncImageLoader.clearCache();
						mAsyncImageLoader.clearFile();
						mAdapter.dataList = getData(dynamicBeans);
					} else {
						mAdapter.dataList.addAll(getData(dynamicBeans));
					}
				}
				
				mAdapter.notifyDataSetChanged();
				// First load (pageNo 0, no refresh) ends with notifyDidLoad, a later page with
				// notifyDidMore, and a refresh with notifyDidRefresh plus clearing isRefresh.
				if (pageNo == 0 && !isRefresh) {
					mPullDownView.notifyDidLoad();
				} else if (pageNo > 0 && !isRefresh) {
					mPullDownView.notifyDidMore();
				} else {
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
				}
				// Fewer than the 10 requested items is taken as the end of the feed: 7 items hide
				// the footer, 10 show it.
				if (dynamicBeans == null || dynamicBeans.size() < 10) {
					mPullDownView.showFooterView(false);
				} else {
					mPullDownView.showFooterView(true);
				}

				break;
			default:
				break;
			}

			// Runs after every message, including failures and unknown codes, so no handled reply
			// leaves the progress layout up.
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
	 * May be called off the UI thread, so nothing here touches views or list data. On success
	 * the result goes to mHandler, which empties the list first when a first page or a refresh
	 * is in progress. Any failure is posted as -1 so the pull-down indicators are still reset.
	 */
	@Override
	public void onCallback(Object object, boolean isSuccess, int callid) {
		// Replies that arrive after onDestroy has set mAdapter to null are dropped here.
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			if (isSuccess) {
				switch (callid) {
				case Constants.GETDYNAMIC:
					msg.what = Constants.GETDYNAMIC;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				// Successful replies with other call ids send nothing, so mHandler does not run
				// for them.
				default:
					break;
				}
			} else {
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}

	}

	@Override
	public void onRefresh() {
		// isRefresh is cleared by mHandler on both success and failure, which lets the next pull
		// through.
		if (!isRefresh) {
			this.pageNo = 0;
			this.isRefresh = true;
			getDynamic("",10);
		}
	}

	@Override
	public void onMore() {
		// While pageNo is above 0, a non-refresh result is appended rather than replacing the
		// list. The last shown dynamic's creation time is the cursor for the next page.
		++pageNo;
		// With an empty list there is no cursor, so only the more indicator is reset, although
		// pageNo has still gone up.
		int size = mAdapter.dataList.size();
		if (size > 0)
			getDynamic(((DynamicBean) mAdapter.dataList.get(size - 1).get("dynamicBean")).getCreateTime(), 10);
		else
			mPullDownView.notifyDidMore();
	}


	
	
	/**
	 * 清除数据和缓存
	 */
	public void clear() {
		// Clears the rows, the in-memory image cache and the stored dynamics together, so nothing
		// old reappears on the next onCreate.
		if(mAdapter!=null){
			mAdapter.dataList.clear();
			mAsyncImageLoader.clearCache();
			mAdapter.notifyDataSetChanged();
			this.mPullDownView.notifyDidRefresh();
			mUserDao.deleteDynamics();
		}
		
	}
	
	

	@Override
	public void onDestroy() {
		// Resetting pageNo, isRefresh and isGetData lets setUserVisibleHint start a fresh
		// first-page request if this instance is created again.
		pageNo = 0;
		mPullDownView = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		mLogin_btn = null;
		mUserService = null;
		isRefresh = false;
		mUserDao = null;
		mBusy = false;
		isGetData=false;

		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		super.onDestroy();
	}

	
}
