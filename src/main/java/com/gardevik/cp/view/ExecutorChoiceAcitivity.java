/*
 * Screen for picking users from a list passed in through intent extras. Users listed in existList
 * are hidden, and those in selectList start out checked. Rows are sorted by name index, get letter
 * headers, and a side letter bar jumps the list to a letter. Each row is a map with the keys
 * headimg, title, content, user and checkState, and checkState is the only record of selection.
 * Confirming gathers the checked users, returns them with setResult and also hands them straight
 * to registered task or problem screens. Pull-to-refresh asks UserService for members, whose
 * callback is relayed through mHandler to rebuild rows, letters and the empty state.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.MemberAdapterCopy;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DipUtil;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for the title buttons, list clicks, pull-down events, scroll
 * state, per-row binding through listeners and UserService callbacks.
 */
@SuppressLint("NewApi")
public class ExecutorChoiceAcitivity extends Activity implements
		OnClickListener, OnItemClickListener, ThreadCallback,
		OnPullDownListener, AdapterListeners, OnScrollListener {
	private FrameLayout mSearch_frame;
	private LinearLayout layoutIndex;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private View mSeachbg_layout;
	private Button mLogin_btn;
	private Button mCancel_btn;
	public EditText mSearch_edt;
	private ImageView mDelete_imgv;
	private TextView mEmpty_textv;
	private TextView tv_show;
	private UserService mUserService;
	private MemberAdapterCopy mAdapter;
	private ImageView executor_choicebox;
	private AsyncImageLoader mAsyncImageLoader;
	private UserDao mUserDao;
	/**
	 * Scratch value that onItemClick sets from the tapped row's stored checkState.
	 */
	boolean checkState = false;
	private Timer mTimer;
	private long mCurrentTime;
	/**
	 * Filled by getExecutors on confirm; it is appended to and never cleared before that, and it
	 * is sent back as checkedExecutor.
	 */
	private ArrayList<User> executors = new ArrayList<User>();
	private ArrayList<User> mSelectList;
	/**
	 * Users whose ids must not appear as rows; getData skips them.
	 */
	private ArrayList<User> mExistList;
	/**
	 * Message code posted after a search filter replaces the adapter data.
	 */
	private static final int UPDATE = 1;
	private boolean mIsSearch;
	public boolean isGetData;
	private boolean isRefresh;
	private PullDownView mPullDownView;
	/**
	 * True only while the list is flinging; listeners passes it to displayImage for each row's
	 * head image.
	 */
	private boolean mBusy;
	/**
	 * 27 entries, one per row of the side bar; touch band i on the bar maps to indexLetters[i].
	 */
	private String[] indexLetters = { "#", "A", "B", "C", "D", "E", "F","G", "H", "I", "J", "K", "L","M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X","Y", "Z" };
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.executor_choice_main);
		if (null == mUserService) {
			mUserService = new UserService(this);
		}
		// Either extra may be absent; getData treats a null mExistList as empty and isSelect
		// treats a null mSelectList as none selected.
		mSelectList = (ArrayList<User>) getIntent().getSerializableExtra("selectList");
		mExistList = (ArrayList<User>) getIntent().getSerializableExtra("existList");
		// This local hides the field of the same name and only seeds the first adapter.
		ArrayList<User> executors = (ArrayList<User>) getIntent().getSerializableExtra("executors");
		setTitle();
		if (null == mAsyncImageLoader) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setRound(false);
		}
		// The adapter exists only when the executors extra has users; otherwise mAdapter stays
		// null and onCallback ignores service results.
		if (null == mAdapter&&null!=executors&&!executors.isEmpty()) {
			mAdapter = new MemberAdapterCopy(this, R.layout.executor_list_item,getViewIds(), getData(executors), indexLetters);
			mAdapter.setAdapterListeners(this);
		}

		// initViews must run after the adapter is built because it attaches mAdapter to the list.
		initViews();
		// Needs layoutIndex and tv_show, which initViews finds.
		getIndexView();
	}
	/**
	 * 设置引导栏
	 */
	private void setTitle() {
		TitleUtil.getTitleUtil().setCommonTitle(this,getString(R.string.app_title_lefttxt_cancle),this,getString(R.string.executorchoice_text1),getString(R.string.ok),this, true);
	}
	/**
	 * member界面初始化函数
	 */
	private void initViews() {
		mPullDownView = (PullDownView) findViewById(R.id.member_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mPullDownView.requestFocus();
		mProgress_layout = (LinearLayout) findViewById(R.id.member_progress_layout);
		mEmpty_layout = (LinearLayout) findViewById(R.id.member_empty_layout);
		mLogin_btn = (Button) findViewById(R.id.member_login_btn);
		mLogin_btn.setOnClickListener(this);
		mEmpty_textv = (TextView) findViewById(R.id.member_empty_textv);
		setLoginState();
		tv_show = (TextView) findViewById(R.id.zimu);
		tv_show.setVisibility(View.INVISIBLE);
		layoutIndex = (LinearLayout) findViewById(R.id.layout);
		// Alpha 00 makes the side bar background fully transparent.
		layoutIndex.setBackgroundColor(Color.parseColor("#00ffffff"));
	}
	/**
	 * The adapter receives these ids in this order; listeners reads image view 0 of each row's
	 * ViewCache.
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.member_item_headimg);
		viewIds.add(R.id.member_item_summary);
		viewIds.add(R.id.member_item_title);
		return viewIds;
	}
	/**
	 * 获得填充数据
	 */
	private List<Map<String, Object>> getData(List<User> userList) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// A null list falls back to the users held by mUserDao.
		List<User> userlist = userList == null ? mUserDao.getUsers() : userList;
		// Sorting is in place, so the caller's list is reordered too.
		sortData(userlist);
		for (int i = 0, len = userlist.size(); i < len; i++) {
			User user = userlist.get(i);
			boolean isExist = false;
			// Linear scan by id over mExistList for every user; a match skips the user entirely.
			int len1 = mExistList == null ? 0 : mExistList.size();
			for (int j = 0; j < len1; j++) {
				User user1 = mExistList.get(j);
				if (user.getId().equals(user1.getId())) {
					isExist = true;
					break;
				}
			}
			if (isExist)continue;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("headimg", R.drawable.newsimg_default);
			map.put("title", user.getName());
			// content is the mobile number when it is non-empty, otherwise the email when it is
			// non-empty, otherwise the key is left out.
			if (null != user.getMobile()&&!user.getMobile().equals("")) {
				map.put("content", user.getMobile());
			}else {
				if (null!=user.getEmail()&&!user.getEmail().equals("")) {
					map.put("content", user.getEmail());
				}}
			map.put("user", user);
			map.put("checkState", isSelect(user.getId()));
			data.add(map);
		}
		return data;
	}

	/**
	 * Orders users ascending by nameIndex string; if either index is null the pair compares equal,
	 * and Collections.sort is stable, so such users keep their relative order.
	 */
	private void sortData(List<User> data) {
		Comparator<User> comp = new Comparator<User>() {
			@Override
			public int compare(User p1, User p2) {
				int i = 0;
				if (null != p1.getNameIndex() && null != p2.getNameIndex()) {
					if (p1.getNameIndex().compareTo(p2.getNameIndex()) > 0) {
						i = 1;
					} else if (p1.getNameIndex().compareTo(p2.getNameIndex()) < 0) {
						i = -1;
					}
				}
				return i;
			}
		};

		if (null != data) {
			Collections.sort(data, comp);
		}
	}

	/**
	 * True when any preselected user has this id; id must be non-null because equals is called on
	 * it.
	 */
	private boolean isSelect(String id) {
		boolean isSelect = false;
		if (null != mSelectList) {
			for (User user : mSelectList) {
				if (id.equals(user.getId())) {
					isSelect = true;
					break;
				}
			}
		}
		return isSelect;
	}
	/**
	 * 设置登录状态
	 */
	private void setLoginState() {
		if (null != mLogin_btn) {
			// Hides or shows the whole parent container of the login button, not just the button.
			if (Constants.currentLoginState) 
				((View) mLogin_btn.getParent()).setVisibility(View.GONE);
			else 
				((View) mLogin_btn.getParent()).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 显示输入软键盘函数
	 */
	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
	}

	/**
	 * 隐藏输入软键盘函数
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * 开启定时器
	 */
	private void beginTimer() {
		cancelTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mIsSearch = true;
				mAdapter.dataList = PinyinUtil.find(getData(null), mSearch_edt.getText().toString().trim());
				mHandler.sendEmptyMessage(UPDATE);
			}
		}, 1000);
	}

	/**
	 * 关闭定时器
	 */
	public void cancelTimer() {
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Besides setResult, passes the code and intent straight to TaskDetailsActivity and
	 * ProblemBasicActivity instances registered in ActivityManagerUtil, when present.
	 */
	private void setTaskDetailResult(int iResultCode, Intent data){
		Activity activity = (Activity)ActivityManagerUtil
				.getObject("TaskDetailsActivity");
		if (activity != null) {
			((TaskDetailsActivity) activity).onActivityResult(iResultCode, data);
		}
		Activity problemBasicActivity = (Activity)ActivityManagerUtil.getObject("ProblemBasicActivity");
		if(problemBasicActivity!=null){
			((ProblemBasicActivity) problemBasicActivity).onActivityResult(iResultCode, data);
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			// Cancel always ends with result ADDTASKEXECUTORCANCEL; the resultCode extra only
			// decides whether the registered screens are told too. The intent must carry extras or
			// getInt fails.
			Intent back_intent = getIntent();
			Bundle back_bundle = back_intent.getExtras();
			int iResultCode = back_bundle.getInt("resultCode");
			if (iResultCode == Constants.EXECUTORS_RESULTCODE) {
				setResult(Constants.ADDTASKEXECUTORCANCEL, back_intent);
				setTaskDetailResult(Constants.ADDTASKEXECUTORCANCEL, back_intent);
			} else if (iResultCode == Constants.PARTER_RESULTCODE) {
				setResult(Constants.ADDTASKEXECUTORCANCEL, back_intent);
				setTaskDetailResult(Constants.ADDTASKEXECUTORCANCEL, back_intent);
			}
			setResult(Constants.ADDTASKEXECUTORCANCEL, back_intent);
			finish();
			break;
		case R.id.common_titlebarright_btn:
			// Gathers checked rows. If nothing is checked and nothing was preselected, break keeps
			// the screen open; if nothing is checked but some were preselected, an empty list is
			// returned so the caller can clear its selection.
			getExecutors(null == mAdapter ? null : mAdapter.dataList);
			if (executors == null || executors.isEmpty()) {
				if (mSelectList == null || mSelectList.isEmpty()) {
					break;
				}
			}
			Intent intent = getIntent();
			intent.putExtra("checkedExecutor", executors);
			Bundle bundle = intent.getExtras();
			// Only EXECUTORS_RESULTCODE and PARTER_RESULTCODE set a result; any other code
			// finishes without setting one.
			iResultCode = bundle.getInt("resultCode");
			if (iResultCode == Constants.EXECUTORS_RESULTCODE) {
				setResult(Constants.EXECUTORS_RESULTCODE, intent);
				setTaskDetailResult(Constants.EXECUTORS_RESULTCODE, intent);
			} else if (iResultCode == Constants.PARTER_RESULTCODE) {
				setResult(Constants.PARTER_RESULTCODE, intent);
				setTaskDetailResult(Constants.PARTER_RESULTCODE, intent);
			}
			
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Each row must hold a Boolean under checkState or the unboxing cast fails; checked users are
	 * appended in row order.
	 */
	private void getExecutors(List<Map<String, Object>> data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			boolean checkState = (Boolean) data.get(i).get("checkState");
			if (checkState) {
				User u = (User) data.get(i).get("user");
				executors.add(u);
			}
		}
	}
	/**
	 * 获取用户
	 */
	private void getMember() {
		mUserService.getMember(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (view.getId()) {
		case R.id.member_item_layout:
			// Flips the tapped row's stored checkState; notifyDataSetChanged makes listeners
			// redraw each row's box from the map.
			Object checkStateText = mAdapter.dataList.get(position).get("checkState").toString();
			checkState = Boolean.parseBoolean(checkStateText.toString());
			if (checkState == true) {
				executor_choicebox.setBackgroundResource(R.drawable.file_choose_checked);
				mAdapter.dataList.get(position).put("checkState", false);
			} else {
				executor_choicebox.setBackgroundResource(R.drawable.file_choose_default);
				mAdapter.dataList.get(position).put("checkState", true);
			}
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling marks the list busy; idle and touch scrolling both clear it.
		switch (scrollState) {
		// Constants.SCROLL_STATE_IDLE，滚动停止时调用。
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		// Constants.SCROLL_STATE_TOUCH_SCROLL，正在滚动时调用。
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		// Constants.SCROLL_STATE_FLING ，惯性滚动的时调用。
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		default:
			break;
		}
		// Rebinds visible rows so their images load again with the new mBusy value.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called by the adapter for each row it binds, at the given position in dataList.
	 */
	@Override
	public void listeners(View convertView, ViewCache viewCache, final int position) {
		if (viewCache.getImageViewsSize() > 0) {
			User user = (User) mAdapter.dataList.get(position).get("user");
				if (!mBusy) {
					mAsyncImageLoader.displayImage(viewCache.getImageView(0), user.getImageUrl(),false);
				} else {
					mAsyncImageLoader.displayImage(viewCache.getImageView(0), user.getImageUrl(),true);
				}
			// A letter header shows when this row's nameIndex differs from the previous row's; for
			// example indexes a, a, b show headers on rows 0 and 2. Row 0 compares against " ", so
			// it shows one unless its own index is " ".
			String currentStr = user.getNameIndex();
			String previewStr;
			
			if ((position - 1) >= 0) {
				previewStr = ((User) mAdapter.dataList.get(position - 1).get("user")).getNameIndex();
			}else {
				previewStr = " ";
			}
			TextView index = (TextView) convertView.findViewById(R.id.tv_index);
			if (null != previewStr && !previewStr.equals(currentStr)) {
				index.setVisibility(View.VISIBLE);
				index.setText(currentStr == null ? "" : currentStr.toUpperCase());
			} else {
				index.setVisibility(View.GONE);
			}
		}
		// The field is overwritten on every bind, so it ends up holding the box of the most
		// recently bound row.
		executor_choicebox = (ImageView) convertView.findViewById(R.id.executor_choicebox);
		// The click handler captures this bind-time value; the rebind after notifyDataSetChanged
		// captures the new one, so repeated taps keep toggling.
		final boolean isSelected = Boolean.parseBoolean(mAdapter.dataList.get(position).get("checkState").toString());
		if (isSelected == true) {
			executor_choicebox.setBackgroundResource(R.drawable.file_choose_checked);
		} else {
			executor_choicebox.setBackgroundResource(R.drawable.file_choose_default);
		}
		executor_choicebox.setOnClickListener(new OnClickListener() {
			@Override		
			public void onClick(View v) {
				if (isSelected == true) {
					mAdapter.dataList.get(position).put("checkState", false);	
				} else {
					mAdapter.dataList.get(position).put("checkState", true);
				}
				mAdapter.notifyDataSetChanged();
			}
			
		});
		View item_line = (View) convertView.findViewById(R.id.executor_item_line);
		// The last row's divider spans the full width; every other divider is inset 65 dp, and all
		// are 0.4 dp thick.
		if (position == mAdapter.dataList.size() - 1) {
			LinearLayout.LayoutParams item_line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DipUtil.dip2px(this, 0.4f));
			item_line_params.leftMargin = 0;
			item_line.setLayoutParams(item_line_params);
			
		} else {
			LinearLayout.LayoutParams item_line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DipUtil.dip2px(this, 0.4f));
			item_line_params.leftMargin = DipUtil.dip2px(this, 65f);
			item_line.setLayoutParams(item_line_params);
		}
	}
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		if (null == mHandler || null == mAdapter) {
			return;
		}
		Message msg = new Message();
		if (success) {
			switch (callid) {
			case Constants.GETMEMBER:
				msg.what = Constants.GETMEMBER;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		} else {
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETMEMBER:
				// Rows and letters are cleared first; an empty or null response leaves no rows,
				// and refreshView then shows the empty message.
				mAdapter.dataList.clear();// 清空mAdapter数据
				layoutIndex.removeAllViews();
				List<User> responseMembers = (List<User>) msg.obj;
				if (null != responseMembers && responseMembers.size() > 0) {
					mAdapter.dataList = getData(responseMembers);
					mAdapter.notifyDataSetChanged();
				}
				// isRefresh decides which completion call PullDownView gets, and is reset so
				// onRefresh can start another request.
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
				}
				// Rebuilds the side bar, which removeAllViews emptied above.
				getIndexView();
				refreshView();
				break;
			case UPDATE:
				mSeachbg_layout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			case -1:
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();
				refreshView();
				break;
			}
		}
	};
	/**
	 * 刷新界面
	 */
	private void refreshView() {
		// The progress view is hidden in every case; nothing changes when there is no adapter.
		mProgress_layout.setVisibility(View.GONE);
		if (null != mAdapter && mAdapter.dataList.size() == 0) {
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.member_text1));
		} else if (null != mAdapter && mAdapter.dataList.size() > 0) {
			mEmpty_layout.setVisibility(View.GONE);
		}
	}
	@Override
	public void onRefresh() {
		// Ignores pulls while a refresh is already running; the handler clears isRefresh once a
		// result or failure arrives.
		if (!isRefresh) {
			isRefresh = true;
			getMember();
		}
	}
	@Override
	public void onMore() {
	}
	/**
	 * 清除数据函数
	 */
	public void clear() {
		if (null != mAdapter) {
			mAdapter.dataList.clear();
			mAsyncImageLoader.clearCache();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
			mUserDao.deletMemembers();
		}
	}
	@Override
	public void onDestroy() {
		mIsSearch = false;
		mPullDownView = null;
		mUserService = null;
		isRefresh = false;
		mUserDao = null;
		mBusy = false;
		isGetData = false;
		if (null != mAdapter) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (null != mAsyncImageLoader) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		// Cancels any pending search task along with the rest of the teardown.
		cancelTimer();
		mCurrentTime = 0L;
		if(null != executors){
			executors.clear();
			executors=null;
		}
		if(null != mSelectList){
			mSelectList.clear();
			mSelectList=null;
		}
		if(null != mExistList){
			mExistList.clear();
			mExistList=null;
		}
		super.onDestroy();
	}
	int height;
	@SuppressLint("NewApi")
	public void getIndexView() {
		// Height of one letter band. Before layout the measured height is 0, so it is estimated
		// from the display height minus the title bar's measured height, which is 0 for an
		// inflated view that was never measured, minus 30 px; for example (1920 - 0 - 30) / 27 =
		// 70.
		height = layoutIndex.getMeasuredHeight() / indexLetters.length;
		if(height == 0){
			View title_text = LayoutInflater.from(this).inflate(R.layout.common_titlebar, null);
			int displayHeight=getWindowManager().getDefaultDisplay().getHeight();
			height = (displayHeight-title_text.getMeasuredHeight()-30) / indexLetters.length;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, height);
		for (int i = 0; i < indexLetters.length; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(params);
			tv.setText(indexLetters[i]);
			tv.setPadding(10, 0, 10, 0);
			layoutIndex.addView(tv);
			// The same listener logic is installed on the whole bar for each letter, and only the
			// last one installed takes effect.
			layoutIndex.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float y = event.getY();
					// For example, with height 70 a touch at y = 150 gives index 2, letter B. A
					// small negative y truncates to 0, and larger values fall outside the bounds
					// check.
					int index = (int) (y / height);
					if (index > -1 && index < indexLetters.length) {// 防止越界
						tv_show.setVisibility(View.VISIBLE);
						tv_show.setText(indexLetters[index]);
						String key = indexLetters[index];
						// getSelector maps a letter to the position of its first row; letters with
						// no rows leave the list where it is.
						if (null != mAdapter && mAdapter.getSelector().containsKey(key)) {
							int pos = (Integer) mAdapter.getSelector().get(key);
							// Header views take the first list positions, so the target position
							// is shifted past them.
							if (mPullDownView.getListView().getHeaderViewsCount() > 0) {// 防止ListView有标题栏
								mPullDownView.getListView().setSelectionFromTop(mPullDownView.getListView().getHeaderViewsCount() + pos, 0);
							} else {
								mPullDownView.getListView().setSelectionFromTop(pos, 0);
							}
						}
					}
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						tv_show.setVisibility(View.VISIBLE);
						if (index > -1 && index < indexLetters.length) {// 防止越界
							tv_show.setText(indexLetters[index]);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					// The letter bubble hides when the finger lifts; returning true keeps the bar
					// receiving the rest of the gesture.
					case MotionEvent.ACTION_UP:
						tv_show.setVisibility(View.INVISIBLE);
						break;
					}
					return true;
				}
			});
		}
	}
}
