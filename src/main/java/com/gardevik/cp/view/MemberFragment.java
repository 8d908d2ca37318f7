/*
 * Shows the current workspace's members as a list sorted by name index, with letter headers, a
 * side letter bar for jumping, a keyword search and pull-to-refresh. Rows are first built from
 * users cached in UserDao, then replaced when UserService returns fresh members through
 * onCallback, which posts to mHandler; the handler saves them, rebuilds rows through getData and
 * rebuilds the letter bar. Typing a search goes through seachMember, a one-second Timer and
 * message 1 on mHandler, which swaps in the filtered rows. The flags mIsSearch, mBusy and
 * isRefresh are shared by these callbacks.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.gardevik.cp.adapter.MemberAdapter;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DipUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能：成员FRAGMENT界面
 */
@SuppressLint("NewApi")
public class MemberFragment extends Fragment implements OnClickListener,
		OnItemClickListener, ThreadCallback, PullDownView.OnPullDownListener,
		AdapterListeners, OnScrollListener {

	private PullDownView mPullDownView;
	private MemberAdapter mAdapter;
	/**
	 * Set on the first visible load with a workspace id, so later visibility changes skip loading
	 * until onDestroy clears it.
	 */
	public boolean isGetData;
	/**
	 * True while a pull-down request is pending; it blocks a second onRefresh and picks which
	 * PullDownView completion call the handler makes.
	 */
	private boolean isRefresh;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private FrameLayout mSearch_frame;
	private Button mLogin_btn;
	private Button mCancel_btn;
	private ImageView mDelete_imgv;
	public EditText mSearch_edt;
	private TextView mEmpty_textv;
	private UserService mUserService;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * True only while the list is flinging; passed to the image loader as its third argument for
	 * each bound row.
	 */
	private boolean mBusy = false;
	/**
	 * At most one pending search timer exists, because beginTimer cancels the previous one first.
	 */
	private Timer mTimer;
	/**
	 * True once filtered results are shown through message 1; it decides whether the overlay hides
	 * on touch and whether clearing the text restores the full list.
	 */
	private boolean mIsSearch;
	/**
	 * Time of the last scheduled search or delete tap; seachMember schedules a search only when
	 * more than 1000 ms have passed since it.
	 */
	private long mCurrentTime;
	private UserDao mUserDao;
	private View mSeachbg_layout;
	private LinearLayout layoutIndex; // 显示字母的ll
	/**
	 * Pixel height of one letter slot; the letter bar's touch handler divides the touch y by it to
	 * find the letter.
	 */
	int height; // 每个tv的高度
	private String[] indexLetters = { "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" }; // 字母表
	private TextView tv_show; // 显示字母
	/**
	 * Letter TextViews in bar order; getIndexView inserts one per letter each time it runs.
	 */
	private ArrayList<TextView> textViewList = new ArrayList(); // 存放动态生成的字母
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mUserService == null) {
			mUserService = new UserService(getActivity());
		}
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setRound(false);
		}
		// The DAO is shared through ActivityManagerUtil under the "UserDao" key; it must be set
		// before the adapter is built, because getData(null) reads from it.
		mUserDao = (UserDao) ActivityManagerUtil.getObject("UserDao");
		if (mUserDao == null) {
			mUserDao = new UserDao(getActivity());
			ActivityManagerUtil.putObject("UserDao", mUserDao);
		}
		if (mAdapter == null) {
			mAdapter = new MemberAdapter(getActivity(),
					R.layout.member_list_item, getViewIds(),
					getData(null), indexLetters);
			mAdapter.setAdapterListeners(this);
		}
	}

	/**
	 * Builds description maps for TitleUtil: the title layout and its parent, then one map per
	 * title view keyed by view_id. The left button gets this fragment as listener, which onClick
	 * turns into a menu toggle; the root and right buttons get only their ids. When the workspace
	 * name is null the center map holds only its id.
	 */
	public void setTitle(Activity parent) {
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarleft_btn);
		map.put("view_bg", R.drawable.titlebar_left_bg);
		map.put("view_listener", this);
		viewDatas.add(map);
		
		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarcenter_txtv);
		if (Constants.currentWorkspaceName != null) {
			// A name longer than 10 characters is cut: a 12-character name becomes its first 10
			// characters, "..." and a fixed suffix; a 10-character name is shown unchanged.
			map.put("view_text",
					Constants.currentWorkspaceName.length() > 10 ? Constants.currentWorkspaceName
							.substring(0, 10) + "..." + "的空间"
							: Constants.currentWorkspaceName);
		}
		viewDatas.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(map);

		TitleUtil.getTitleUtil().setTitle(parent, titleDatas, viewDatas, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here, because the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.member, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	private void initViews(View view) {
		mPullDownView = (PullDownView) view
				.findViewById(R.id.member_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnItemClickListener(this);
		// The pull view, overlay, empty state and search widgets are wired in this order;
		// setLoginState needs mLogin_btn already found, or it does nothing.
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mPullDownView.requestFocus();

		mSeachbg_layout = view.findViewById(R.id.member_seachbg_layout);
		mSeachbg_layout.setVisibility(View.GONE);
		// A tap on the overlay ends search editing only while no filtered results are shown; with
		// results shown it does nothing.
		mSeachbg_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsSearch) {
					// Turning focus off clears the field's focus; turning touch-mode focus back on
					// makes it focusable again, so the next touch can focus it.
					mSearch_edt.setFocusable(false);
					mSearch_edt.setFocusableInTouchMode(true);
					mCancel_btn.setVisibility(View.GONE);
					mDelete_imgv.setVisibility(View.GONE);
					mSeachbg_layout.setVisibility(View.GONE);
					hideKeyboard(v);
				}
			}
		});

		mProgress_layout = (LinearLayout) view
				.findViewById(R.id.member_progress_layout);
		mEmpty_layout = (LinearLayout) view
				.findViewById(R.id.member_empty_layout);
		mLogin_btn = (Button) view.findViewById(R.id.member_login_btn);
		mLogin_btn.setOnClickListener(this);
		mEmpty_textv = (TextView) view.findViewById(R.id.member_empty_textv);
		setLoginState();

		mSearch_frame = (FrameLayout) view.findViewById(R.id.member_search_frame);
		mCancel_btn = (Button) view.findViewById(R.id.member_cancel_btn);
		mCancel_btn.setText(getString(R.string.cancel));
		mCancel_btn.setOnClickListener(this);
		mCancel_btn.setVisibility(View.GONE);

		LinearLayout delete_layout = (LinearLayout) view
				.findViewById(R.id.member_delete_layout);
		delete_layout.setOnClickListener(this);
		mDelete_imgv = (ImageView) view.findViewById(R.id.member_delete_imgv);
		mDelete_imgv.setOnClickListener(this);
		mSearch_edt = (EditText) view.findViewById(R.id.member_search_edt);
		mDelete_imgv.setVisibility(View.GONE);
		mSearch_edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 如果输入框不为空,则进行搜索.
				if (s.length() > 0) {
					seachMember();
				} else {
					// 输入框被清空,则恢复完整列表并显示背景.
					if (mIsSearch) {
						mIsSearch = false;
						// getData(null) rereads and sorts the cached users, so the full list comes
						// back even though the search replaced dataList.
						mAdapter.dataList = getData(null);
						mAdapter.notifyDataSetChanged();
						mSeachbg_layout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mSearch_edt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSearch_edt.requestFocus();
				mSearch_edt.setFocusable(true);
				mSearch_edt.setFocusableInTouchMode(true);
				mCancel_btn.setVisibility(View.VISIBLE);
				mDelete_imgv.setVisibility(View.VISIBLE);
				showKeyboard(mSearch_edt);
				// With results shown the overlay is hidden, so the filtered list stays visible and
				// tappable.
				if (mIsSearch) {
					mSeachbg_layout.setVisibility(View.GONE);
				} else {
					mSeachbg_layout.setVisibility(View.VISIBLE);
				}

				return false;
			}
		});

		mSearch_edt.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 按下回车键时隐藏输入法界面、关闭背景并进行搜索
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter is ignored while ProgressUtil shows its dialog. The key action is not
					// checked, so this may run on both key down and up; the 1000 ms gate in
					// seachMember keeps the second call from scheduling again.
					if (!ProgressUtil.isShow()) {
						mSearch_edt.setFocusable(false);
						mSearch_edt.setFocusableInTouchMode(true);
						mCancel_btn.setVisibility(View.GONE);
						mDelete_imgv.setVisibility(View.GONE);
						mSeachbg_layout.setVisibility(View.GONE);
						hideKeyboard(v);
						seachMember();
					}
				}
				return false;
			}
		});
		tv_show = (TextView) view.findViewById(R.id.zimu);
		tv_show.setVisibility(View.INVISIBLE);
		layoutIndex = (LinearLayout) view.findViewById(R.id.layout);
		// A zero-alpha color, so only the letters of the bar are visible.
		layoutIndex.setBackgroundColor(Color.parseColor("#00ffffff"));
		// The bar may not be measured yet here; getIndexView then falls back to a height from the
		// screen size.
		getIndexView();
	}

	/**
	 * Ids handed to MemberAdapter with each row map, in this order.
	 */
	private List<Integer> getViewIds() {
		List<Integer> data = new ArrayList<Integer>();
		data.add(R.id.member_item_headimg);
		data.add(R.id.member_item_summary);
		data.add(R.id.member_item_title);
		return data;
	}

	/**
	 * 进行排序和规则拼装
	 */
	private List<Map<String, Object>> getData(List<User> list) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		List<User> dataList;
		// A null list means reload from the DAO; a given list is sorted in place, so the caller's
		// list is reordered too.
		if (list == null) {
			dataList = mUserDao.getUsers();
		} else {
			dataList = list;
		}
		sortData(dataList);

		for (int i = 0, len = dataList.size(); i < len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			User user = dataList.get(i);
			map.put("headimg", R.drawable.newsimg_default);
			map.put("title", user.getName());
			// Content is the mobile if non-empty, else the email if non-empty, else left out; a
			// user with mobile "" and an email shows the email.
			if (user.getMobile() != null && !user.getMobile().equals("")) {
				map.put("content", user.getMobile());
			} else if (user.getEmail() != null && !user.getEmail().equals("")) {
				map.put("content", user.getEmail());
			}
			// The User itself is kept in the row for item clicks and row binding.
			map.put("user", user);
			data.add(map);
		}
		return data;
	}

	private void sortData(List<User> dataList) {
		// Orders by nameIndex string comparison, for example "A" before "B", and a null index
		// after "Z". Collections.sort is stable, so users with equal indices keep their earlier
		// order.
		Comparator comp = new Comparator<User>() {
			public int compare(User o1, User o2) {
				int result = 0;
				// Users whose name index is null sort after all others. Equal indices return 0.
				if (o1.getNameIndex() != null && o2.getNameIndex() != null) {
					if (o1.getNameIndex().compareTo(o2.getNameIndex()) == 0) {
						result = 0;
					} else {
						if (o1.getNameIndex().compareTo(o2.getNameIndex()) < 0) {
							result = -1;
						} else {
							result = 1;
						}
					}
				} else if (o1.getNameIndex() != null) {
					result = -1;
				} else if (o2.getNameIndex() != null) {
					result = 1;
				}
				return result;
			}
		};
		if(dataList != null) {
			Collections.sort(dataList, comp);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		setLoginState();
		if (isVisibleToUser && !isGetData) {
			if (Constants.currentWorkspaceId != null
					&& !Constants.currentWorkspaceId.equals("")) {
				isGetData = true;
				isRefresh = false;
				if (NetworkUtil.isAvailable(getActivity())) {
					if (Constants.currentLoginState) {
						// The progress view shows only when no rows exist, so cached rows stay
						// visible during the fetch.
						if (mProgress_layout != null) {
							if (mAdapter != null
									&& mAdapter.dataList.size() == 0) {
								mProgress_layout.setVisibility(View.VISIBLE);
							} else if (mAdapter != null
									&& mAdapter.dataList.size() > 0) {
								mProgress_layout.setVisibility(View.GONE);
							}
						}
						if (mEmpty_layout != null) {
							mEmpty_layout.setVisibility(View.GONE);		
							mSearch_frame.setVisibility(View.VISIBLE);
						}
						getMember();
					}
				} else {
					// Offline with rows, the list stays; offline with no rows, the empty view
					// shows the network error text.
					if (mProgress_layout != null) {
						mProgress_layout.setVisibility(View.GONE);
					}
					// The condition reduces to: adapter present and holding rows.
					if (mAdapter != null
							&& (mAdapter == null || mAdapter.dataList.size() != 0)) {
						if (mAdapter != null && mAdapter.dataList.size() > 0) {
							if (mEmpty_layout != null) {
								mEmpty_layout.setVisibility(View.GONE);		
								mSearch_frame.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (mEmpty_layout != null && mEmpty_textv != null) {
							mEmpty_layout.setVisibility(View.VISIBLE);		
							mSearch_frame.setVisibility(View.GONE);
							mEmpty_textv
									.setText(getString(R.string.networkerror));
						}
					}
				}
			}
		}
	}

	private void setLoginState() {
		// Toggles the button's parent container, not the button; logged in hides it.
		if (mLogin_btn != null) {
			if (Constants.currentLoginState) {
				((View) mLogin_btn.getParent()).setVisibility(View.GONE);
			} else {
				((View) mLogin_btn.getParent()).setVisibility(View.VISIBLE);
			}
		}
	}

	/** 显示虚拟键盘 **/
	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
	}

	/** 隐藏虚拟键盘 **/
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding is tried only while the input method manager reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	private void beginTimer() {
		// Cancelling first means only the last scheduled search runs, one second after scheduling.
		cancelTimer();
		mTimer = new Timer();
		// This task runs on the Timer thread. The list is filtered there, and the result is
		// posted to mHandler as message 1.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The text is read when the task fires, not when it is scheduled, so keystrokes
				// made during the wait are included; PinyinUtil.find filters the freshly sorted
				// cached rows and the result is the row list that message 1 installs.
				String keyword = mSearch_edt.getText().toString().trim();
				mHandler.sendMessage(mHandler.obtainMessage(1,
						PinyinUtil.find(getData(null), keyword)));
			}
		}, 1000L);
	}

	public void cancelTimer() {
		// Timer.cancel discards any scheduled task; onDestroy calls this too.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			// The main activity is looked up from the shared ActivityManagerUtil registry, not
			// from getActivity().
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.showMenuOrContent();
			break;
		// 登录
		case R.id.member_login_btn:
			mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.startLoginUI();
			break;
		// 取消搜索
		case R.id.member_cancel_btn:
			// Stopping the timer and dropping any queued message 1 keeps a late search result from
			// replacing the restored list.
			cancelTimer();
			mHandler.removeMessages(1);
			// Cleared before setText(""), so afterTextChanged sees mIsSearch false and does not
			// show the overlay again.
			mIsSearch = false;
			mSearch_edt.setText("");
			mSearch_edt.setFocusable(false);
			mSearch_edt.setFocusableInTouchMode(true);
			mCancel_btn.setVisibility(View.GONE);
			mDelete_imgv.setVisibility(View.GONE);
			mAdapter.dataList = getData(null);
			mAdapter.notifyDataSetChanged();
			hideKeyboard(v);
			mSeachbg_layout.setVisibility(View.GONE);
			break;
		case R.id.member_delete_layout:
			// Stamping the time also delays the next search: after a delete at time t, typing at
			// t+500 ms schedules nothing, while typing at t+1200 ms does.
			mCurrentTime = System.currentTimeMillis();
			mSearch_edt.setText("");
			break;
		// 删除搜索内容
		case R.id.member_delete_imgv:
			mCurrentTime = System.currentTimeMillis();
			mSearch_edt.setText("");
			break;
		}
	}

	private void seachMember() {
		String keyword = mSearch_edt.getText().toString().trim();
		// The first search after load always schedules, since mCurrentTime starts at 0; later
		// keystrokes within 1000 ms of a scheduled search rely on that pending task reading the
		// latest text.
		if (!"".equals(keyword) && keyword.length() > 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - mCurrentTime > 1000L) {
				mCurrentTime = currentTime;
				beginTimer();
			}
		}
		// The progress dialog is dismissed even when the keyword is empty.
		ProgressUtil.dismissProgressDialog();
	}

	private void getMember() {
		// Asynchronous; the result comes back through onCallback with a call id.
		mUserService.getMember(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only a row whose root view has the item layout id opens the detail screen; the clicked
		// position indexes dataList directly.
		switch (view.getId()) {
		// 条目布局
		case R.id.member_item_layout:
			Intent intent = new Intent();
			// This putExtra overload needs User to be Serializable or Parcelable.
			intent.putExtra("user",
					(User) mAdapter.dataList.get(position).get("user"));
			intent.setClass(getActivity(), MemberInfoActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling sets mBusy; rebinding all rows lets listeners pass the new flag to the
		// image loader.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE: // 空闲状态
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 滚屏
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_FLING: // 触摸后滚动
			mBusy = true;
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		if (viewCache.getImageViewsSize() > 0) {
			User user = (User) mAdapter.dataList.get(position).get("user");
			if (!mBusy) {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						user.getImageUrl(), false);
			} else {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						user.getImageUrl(), true);
			}
			String currentStr = user.getNameIndex();
			String previewStr;
			if ((position - 1) >= 0) {
				User user1 = (User) mAdapter.dataList.get(position - 1)
						.get("user");
				previewStr = user1.getNameIndex();
			} else {
				previewStr = " ";
			}
			TextView index = (TextView) convertView
					.findViewById(R.id.tv_index);
			if (previewStr != null && !previewStr.equals(currentStr)) {
				// 如果当前位置等于该分类首字母的Char的位置 ，则认为此条目需要显示标签
				index.setVisibility(View.VISIBLE);
				index.setText(currentStr == null ? "" : currentStr
						.toUpperCase());
			} else {
				// 其余情况，不显示标签
				index.setVisibility(View.GONE);
			}
		}

		View item_line = convertView.findViewById(R.id.member_item_line);
		// The last row's divider spans the full width; the others start 65 dp in, each 0.4 dp high
		// converted to pixels.
		if (position == mAdapter.dataList.size() - 1) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					DipUtil.dip2px(getActivity(), 0.4f));
			params.leftMargin = 0;
			item_line.setLayoutParams(params);
		} else {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					DipUtil.dip2px(getActivity(), 0.4f));
			params.leftMargin = DipUtil.dip2px(getActivity(), 65f);
			item_line.setLayoutParams(params);
		}
	}

	@Override
	public void onCallback(Object object, boolean result, int callid) {
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			if (result) {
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
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * fragment.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 获取到成员列表
			case Constants.GETMEMBER:
				// Rows and letters are cleared first, so a null or empty result leaves an empty
				// list, while the cached users in the DAO stay untouched.
				mAdapter.dataList.clear();
				layoutIndex.removeAllViews();
				List<User> list = (List<User>) msg.obj;
				if (list != null && list.size() > 0) {
					// Saved before getData sorts the same list in place.
					mUserDao.saveUsers(list);
					mAdapter.dataList = getData(list);
					// Called after dataList is replaced; the letter bar's touch handler reads
					// positions from getSelector().
					mAdapter.updateSelector();
					mAdapter.notifyDataSetChanged();
				}
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
				}
				refreshView();
				// Needed because removeAllViews above emptied the letter bar.
				getIndexView();
				break;
			case -1:
				// A failure keeps the current rows and only ends the pull state.
				if (isRefresh) {
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh = false;
				} else {
					mPullDownView.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();
				refreshView();
				break;
			case 1:
				// Marks search mode, so overlay taps and clearing the text act on filtered
				// results.
				mIsSearch = true;
				mAdapter.dataList = (List<Map<String, Object>>) msg.obj;
				mSeachbg_layout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private void refreshView() {
		// An empty list shows the empty view with the member text and hides the search box; a
		// non-empty list shows the search box.
		mProgress_layout.setVisibility(View.GONE);
		if (mAdapter != null && mAdapter.dataList.size() == 0) {
			mEmpty_layout.setVisibility(View.VISIBLE);
			mSearch_frame.setVisibility(View.GONE);
			mEmpty_textv.setText(getString(R.string.member_text1));
		} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
			mEmpty_layout.setVisibility(View.GONE);
			mSearch_frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// Ignores pulls while a request is pending; the handler clears the flag when the result
		// arrives.
		if (!isRefresh) {
			isRefresh = true;
			getMember();
		}
	}

	@Override
	public void onMore() {

	}

	/**
	 * Wipes rows, image cache, pull state and stored members; the letter bar is left as it is.
	 */
	public void clear() {
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAsyncImageLoader.clearCache();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
			mUserDao.deletMemembers();
		}
	}

	@Override
	public void onDestroy() {
		// Flags are reset and the timer is cancelled; with the adapter cleared, later onCallback
		// calls post nothing.
		mIsSearch = false;
		mPullDownView = null;
		mUserService = null;
		isRefresh = false;
		mUserDao = null;
		mBusy = false;
		isGetData = false;
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		cancelTimer();
		mCurrentTime = 0;
		super.onDestroy();
	}

	public void getIndexView() {
		// One slot per letter: a measured bar of 1350 px gives 50 px for each of the 27 letters.
		height = layoutIndex.getMeasuredHeight() / indexLetters.length;
		if (height == 0) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.common_titlebar, null);
			FragmentTabHost mHost = (FragmentTabHost) getActivity()
					.findViewById(android.R.id.tabhost);
			int dd = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight();
			// Fallback when the bar is not measured: with a 1920 px screen, a 120 px title bar and
			// a 150 px tab host, (1920 - 120 - 150) / 27 = 61 px after integer division.
			height = (dd - view.getMeasuredHeight() - mHost.getMeasuredHeight())
					/ indexLetters.length;
		}
		// 构造LinearLayout.LayoutParams
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		// 根据字母表动态生成TextView
		for (int i = 0; i < indexLetters.length; i++) {
			TextView tv = new TextView(getActivity());
			tv.setLayoutParams(params);
			tv.setText(indexLetters[i]);
			tv.setPadding(10, 0, 10, 0);
			textViewList.add(i, tv);
			layoutIndex.addView(tv);
			
			// 对每个字母监听触屏事件操作
			layoutIndex.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float y = event.getY();
					int index = (int) (y / height);
					if (index > -1 && index < indexLetters.length) {// 防止越界
						tv_show.setVisibility(View.VISIBLE);
						tv_show.setText(indexLetters[index]);
						String key = indexLetters[index];
						if (mAdapter.getSelector().containsKey(key)) {
							int pos = mAdapter.getSelector().get(key);
							if (mPullDownView.getListView()
									.getHeaderViewsCount() > 0) {
								mPullDownView.getListView()
										.setSelectionFromTop(
												pos
														+ mPullDownView
																.getListView()
														.getHeaderViewsCount(),
												0);
							} else {
								mPullDownView.getListView().setSelectionFromTop(
										pos, 0);
							}
						}
					}
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 点击效果
						tv_show.setVisibility(View.VISIBLE);
						if (index > -1 && index < indexLetters.length) {// 防止越界
							tv_show.setText(indexLetters[index]);
						}
						break;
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
