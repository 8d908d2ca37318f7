/*
 * Runs a picker screen where the user chooses a department or a member, either by drilling down
 * from the root departments or by searching by name, and returns the choice to the caller with
 * result code 4. onCreate wires the list and search box, then asks TaskService for the root
 * groups. Each TaskService reply reaches onCallback, which posts it to mHandler, so all list and
 * stack updates happen in handleMessage. Drilling in and going back share mPage, viewStack,
 * titleStack and parentIdStack, which must stay in step: entry k of viewStack and titleStack
 * belongs to level k. A drill-in fires two requests whose replies are merged in mChildExecutorList
 * and shown once doneCount reaches 2.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.ExecutorBean;
import com.gardevik.cp.bean.GroupBean;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@SuppressWarnings("deprecation")
public class SelectExecutorActivity extends Activity implements OnClickListener,ThreadCallback, OnPullDownListener, OnItemClickListener, AdapterListeners, OnScrollListener{
	private View mSeachbg_layout;
	private Button mCancel_btn;
	private ImageView mDelete_imgv;
	public EditText mSearch_edt;
	/**
	 * True while the list shows search results rather than a department level; it decides whether
	 * clearing the text restores the overlay and whether the overlay may be dismissed.
	 */
	private boolean mIsSearch;
	/**
	 * mBusy is true only while the list is flinging, and listeners passes it through to the image
	 * loader.
	 */
	private boolean mBusy, isRefresh;
	private PullDownView mExecutorPullDownView;
	private ExecutorAdapter mExecutorAdapter;
	private AsyncImageLoader mAsyncImageLoader;
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_MEMBER = 1;
	private TaskService mTaskService;
	private TextView mTitleTxt;
	private int doneCount = 0;// 成功/失败获取信息个数
	/**
	 * Current depth in the department tree, 0 at the root; it rises by one on each drill-in and is
	 * the index of the current page in viewStack and titleStack.
	 */
	private int mPage = 0;//页面
	private String titleStr="";//标题名称
	/**
	 * viewStack是存放列表数据的栈,实现listView与标题同步显示<br>
	 * titleStack是存放标题的栈,用于实现标题的后退显示.
	 */
	private Stack<List<Object>> viewStack=new Stack<List<Object>>();
	/**
	 * Holds the id of each department drilled into, pushed on entry and popped on back or on a
	 * failed load.
	 */
	public Stack<String> parentIdStack =new Stack<String>();
	public Stack<String> titleStack=new Stack<String>();
	private LayoutInflater mInflater;
	private List<Object> mExecutorList = new ArrayList<Object>();
	private FrameLayout mSearchLayout;
	private LinearLayout mEmptyLayout;
	/**
	 * Collects the child groups and the members of the department being opened; it is replaced by
	 * getChildGroup before each pair of requests so that the two replies land in a fresh list.
	 */
	private List<Object> mChildExecutorList = new ArrayList<Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_executor);
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, getString(R.string.task_info_executor_txt), null, null, true);//设置标题
		if (mTaskService == null) {
			mTaskService = new TaskService(this);
		}
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setRound(false);
		}
		mInflater = LayoutInflater.from(SelectExecutorActivity.this);
		mExecutorAdapter = new ExecutorAdapter(SelectExecutorActivity.this, mExecutorList, mInflater);
		mExecutorAdapter.setAdapterListeners(SelectExecutorActivity.this);
		mExecutorPullDownView = (PullDownView) findViewById(R.id.executor_PullDownView);
		mExecutorPullDownView.getListView().setAdapter(mExecutorAdapter);
		mExecutorPullDownView.getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		mExecutorPullDownView.getListView().setDividerHeight(1);
		mExecutorPullDownView.setOnPullDownListener(this);
		mExecutorPullDownView.getListView().setOnItemClickListener(this);
		// Registers this activity for the pull-down callbacks and item clicks; row taps are
		// handled by listeners set inside the adapter rather than by onItemClick.
		mExecutorPullDownView.enableAutoFetchMore(true, 1);
		mExecutorPullDownView.notifyDidInfromation();
		mExecutorPullDownView.requestFocus();
		mTitleTxt = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
		mEmptyLayout = (LinearLayout) findViewById(R.id.executor_emptylayout);
		mSearchLayout = (FrameLayout) findViewById(R.id.executor_search_frame);
		mCancel_btn = (Button) findViewById(R.id.executor_cancel_btn);
		mCancel_btn.setText(getString(R.string.cancel));
		mCancel_btn.setOnClickListener(this);
		mCancel_btn.setVisibility(View.GONE);
		LinearLayout mDelete_layout = (LinearLayout) findViewById(R.id.executor_delete_layout);
		mDelete_layout.setOnClickListener(this);
		mDelete_imgv = (ImageView) findViewById(R.id.executor_delete_imgv);
		mDelete_imgv.setOnClickListener(this);
		mSearch_edt = (EditText) findViewById(R.id.executor_search_edt);
		mDelete_imgv.setVisibility(View.GONE);
		mSeachbg_layout = findViewById(R.id.executor_seachbg_layout);
		mSeachbg_layout.setVisibility(View.GONE);
		// Tapping the dim overlay behind the search box closes the search UI, but only when no
		// results are showing, so results stay reachable.
		mSeachbg_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!mIsSearch) {
					mSearch_edt.setFocusable(false);
					mSearch_edt.setFocusableInTouchMode(true);
					mCancel_btn.setVisibility(View.GONE);
					mDelete_imgv.setVisibility(View.GONE);
					mSeachbg_layout.setVisibility(View.GONE);
					hideKeyboard(view);
				}
			}
		});
		mSearch_edt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit with text starts a new search; emptying the box while results are
				// shown clears the list and brings back the overlay without reloading the tree.
				if (s.length()>0) {
					seachMember();
				}else {
					if (mIsSearch) {
						mIsSearch = false;
						// A new empty list is given to the adapter, so mExecutorList itself is
						// left as it was.
						mExecutorAdapter.dataList = new ArrayList<Object>();
						mExecutorAdapter.notifyDataSetChanged();
						mSeachbg_layout.setVisibility(View.VISIBLE);
					}
				}
				
			}
		});
		mSearch_edt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mSearch_edt.requestFocus();
				mSearch_edt.setFocusable(true);
				mSearch_edt.setFocusableInTouchMode(true);
				mCancel_btn.setVisibility(View.VISIBLE);
				mDelete_imgv.setVisibility(View.VISIBLE);
				showKeyboard(mSearch_edt);
				if (mIsSearch) {
					mSeachbg_layout.setVisibility(View.GONE);
				}else {
					mSeachbg_layout.setVisibility(View.VISIBLE);
				}
				// Returning false lets the EditText still handle the touch itself, such as moving
				// the cursor.
				return false;
			}
		});
		mSearch_edt.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// The search runs only when no progress dialog is showing, so Enter does not start
				// a search while a load is pending; returning false leaves the key to the
				// EditText.
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (!ProgressUtil.isShow()) {
						mSearch_edt.setFocusable(false);
						mSearch_edt.setFocusableInTouchMode(true);
						mCancel_btn.setVisibility(View.GONE);
						mDelete_imgv.setVisibility(View.GONE);
						hideKeyboard(view);
						seachMember();
					}
				}
				return false;
			}
		});
		getAllExecutors();
	}
	/** 
	 * @Title getAllExecutors
	 * @Description 获取集团下所有部门
	 */
	private void getAllExecutors() {
		ProgressUtil.showProgressDialog(this, "加载中...");
		mTaskService.getGroups(this);// 获取集团下所有部门
	}
	/** 
	 * @Title getChildGroup
	 * @Description 根据部门Id,get到部门下子部门和成员
	 */
	private void getChildGroup(String groupId) {
		doneCount = 0;
		mChildExecutorList = new ArrayList<Object>();
		ProgressUtil.showProgressDialog(this, "加载中...");
		mTaskService.getChildGroup(this, groupId);// 获取子级部门
		mTaskService.getMembers(this, groupId);// 获取部门下成员
	}
	private void seachMember() {
		// Trims and then removes every space, so " Li Ming " is searched as "LiMing"; text of only
		// spaces gives an empty string and no request is sent.
		String group_name= mSearch_edt.getText().toString().trim().replaceAll(" ", "");
		if (!"".equals(group_name)) {
			mTaskService.searchExecutor(this, group_name);// 搜索成员
		}
	}
	/**
	 * 打开键盘
	 * 
	 * @param editText
	 *            - 需要键盘操作的EditText
	 */

	public void showKeyboard(View editText) {
		// Offers the window token to the input method and then requests the keyboard for this view
		// directly.
		InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInputFromInputMethod(editText.getApplicationWindowToken(), 0);
		inputMethodManager.showSoftInput(editText, 0);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param view
	 *            - 打开键盘的View
	 */

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active for this window.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}
	/**
	 * Hands the picked row back to the caller and closes the screen; the extra "type" is
	 * "departments" or "members", "name" is the shown label, and "bean" is the object itself,
	 * which putExtra accepts only because it is Serializable or Parcelable.
	 */
	private void sendResult(int type, Object object){
		switch (type) {
			case TYPE_GROUP:
				GroupBean group = (GroupBean) object;
				Intent i = getIntent();
				i.putExtra("type", "departments");
				i.putExtra("name", group.getName());
				i.putExtra("bean", group);
				setResult(4, i);// 传递接收人
				finish();
				break;
			case TYPE_MEMBER:
				ExecutorBean mExecutor = (ExecutorBean) object;
				Intent rIntent = getIntent();
				rIntent.putExtra("type", "members");
				rIntent.putExtra("name", mExecutor.getRealName());
				rIntent.putExtra("bean", mExecutor);
				setResult(4, rIntent);// 传递接收人
				finish();
				break;
			default:
				break;
		}
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View rView) {
		switch (rView.getId()) {
			case R.id.common_titlebarleft_btn://点击左按钮
			case R.id.common_titlebarleft_imgv://点击左图片箭头返回
			case R.id.common_titlebarleft_layout://点击返回文字
				// At the root, back leaves the screen; deeper, it steps one level up. Example:
				// after opening one department, viewStack and titleStack each hold two pages and
				// mPage is 1; back sets mPage to 0, shows page 0 and pops page 1 from both stacks.
				if (mPage == 0) {
					finish();
				} else {
					mPage--;
					mExecutorList = viewStack.elementAt(mPage);
					if (!viewStack.isEmpty()) {
						viewStack.pop();
					}
					if(!parentIdStack.isEmpty()){
						parentIdStack.pop();
					}
					mExecutorAdapter.dataList = mExecutorList;
					// Setting the adapter again makes the list rebuild its rows from the restored
					// page.
					mExecutorPullDownView.getListView().setAdapter(mExecutorAdapter);
					mExecutorAdapter.notifyDataSetChanged();
					titleStr = titleStack.elementAt(mPage);
					if (!titleStack.isEmpty()) {
						titleStack.pop();
					}
					if (mExecutorList.size()<=0) {
						mEmptyLayout.setVisibility(View.VISIBLE);
					}else {
						mEmptyLayout.setVisibility(View.GONE);
					}
					setTitle();
				}
				break;
			// Cancel leaves search mode, clears the box and reloads the root departments from the
			// service instead of reusing a saved page.
			case R.id.executor_cancel_btn:
				mIsSearch = false;
				mSearch_edt.setText("");
				mSearch_edt.setFocusable(false);
				mSearch_edt.setFocusableInTouchMode(true);
				mCancel_btn.setVisibility(View.GONE);
				mDelete_imgv.setVisibility(View.GONE);
				hideKeyboard(rView);
				mSeachbg_layout.setVisibility(View.GONE);
				mEmptyLayout.setVisibility(View.GONE);
				getAllExecutors();
				break;
			case R.id.executor_delete_layout:
				mSearch_edt.setText("");
				break;
			case R.id.executor_delete_imgv:
				mSearch_edt.setText("");
				break;
			default:
				break;
		}
	}
	/**
	 * The search box is shown only at the root; deeper levels show the opened department's name as
	 * the title.
	 */
	private void setTitle() {
		if (mPage == 0) {
			mSearchLayout.setVisibility(View.VISIBLE);
			mTitleTxt.setText(getResources().getString(R.string.task_info_executor_txt));
		} else {
			mSearchLayout.setVisibility(View.GONE);
			mTitleTxt.setText(titleStr);
		}
	}
	/**
	 * ThreadCallback---接口监听方法回调
	 */
	@Override
	public void onCallback(Object object, boolean result, int resourceId) {
		// Each success is forwarded under its own request code with the data in msg.obj; any
		// failure is sent as what = -1 with no data.
		if (mHandler != null) {
			Message msg = new Message();
			if (result) {
				switch (resourceId) {
					case Constants.GETGROUPS:
						msg.obj = object;
						msg.what = Constants.GETGROUPS;
						mHandler.sendMessage(msg);
						break;
					case Constants.GETCHILDGROUPS:
						msg.obj = object;
						msg.what = Constants.GETCHILDGROUPS;
						mHandler.sendMessage(msg);
						break;
					case Constants.GETMEMBERS:
						msg.obj = object;
						msg.what = Constants.GETMEMBERS;
						mHandler.sendMessage(msg);
						break;
					case Constants.SEARCHEXECUTOR:
						msg.obj = object;
						msg.what = Constants.SEARCHEXECUTOR;
						mHandler.sendMessage(msg);
						break;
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
		doneCount = 0;
	}

	@Override
	public void onMore() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * the views; it is the single place where replies change the list and the stacks.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			List<Object> items = new ArrayList<Object>();
			switch (msg.what) {
				// 失败
				case -1:
					ProgressUtil.dismissProgressDialog();
					// A drill-in that fails before its page is pushed leaves viewStack one page
					// short of mPage. Example: opening a department from the root makes mPage 1
					// while viewStack still holds only the root page, so mPage returns to 0 and
					// the title and id pushed for that department are popped.
					if (mPage > 0 && viewStack.size() == mPage) {
						mPage--;
						titleStack.pop();
						parentIdStack.pop();
						titleStr = titleStack.peek();
					}
					if (isRefresh) {
						mExecutorPullDownView.notifyDidInfromationRefresh();
						isRefresh = false;
					} else {
						mExecutorPullDownView.notifyDidInfromation();
					}
					mExecutorAdapter.notifyDataSetChanged();
					break;
				// 获取根级部门成功
				case Constants.GETGROUPS:
					ProgressUtil.dismissProgressDialog();
					items = (List<Object>) msg.obj;
					mExecutorList = items;
					// An empty or null reply leaves the adapter showing whatever it showed before.
					if (mExecutorList != null && mExecutorList.size()>0) {
						mExecutorAdapter.dataList = mExecutorList;
						mExecutorAdapter.notifyDataSetChanged();
					}
					if (isRefresh) {
						mExecutorPullDownView.notifyDidInfromationRefresh();
						isRefresh = false;
					} else {
						mExecutorPullDownView.notifyDidInfromation();
					}
					if (isRefresh) {
						mExecutorPullDownView.notifyDidDocumentRefresh();
						if (!viewStack.isEmpty()) {
							viewStack.pop();
						}
						viewStack.push(mExecutorList);
						if (!titleStack.isEmpty()) {
							titleStack.pop();
						}
						titleStack.push(titleStr);
						isRefresh = false;
					} else {
						// A normal load resets the navigation history: the root list becomes page
						// 0 with the current titleStr as its title.
						viewStack.clear();
						titleStack.clear();
						viewStack.push(mExecutorList);
						titleStack.push(titleStr);
						mExecutorPullDownView.notifyDidDocument();
					}
					setTitle();
					break;
				// 根据部门Id获取部门下子级部门
				case Constants.GETCHILDGROUPS:
					// The first of the two drill-in replies only adds its rows; the level is shown
					// when the second reply arrives.
					doneCount++;
					items = new ArrayList<Object>();
					items = (ArrayList<Object>) msg.obj;
					mChildExecutorList.addAll(items);
					if (doneCount == 2) {
						if (mChildExecutorList.size() <= 0) {
							mEmptyLayout.setVisibility(View.VISIBLE);
						} else {
							mEmptyLayout.setVisibility(View.GONE);
						}
						// The stack gets a copy, so the saved page stays apart from the live
						// mChildExecutorList that the adapter shows.
						List<Object> collection=new ArrayList<Object>();
						collection.addAll(mChildExecutorList);
						// The adapter shows the live merge list, while viewStack keeps its own
						// copy.
						mExecutorAdapter.dataList = mChildExecutorList;
						mExecutorAdapter.notifyDataSetChanged();
						if (isRefresh) {
							mExecutorPullDownView.notifyDidDocumentRefresh();
							if (!viewStack.isEmpty()) {
								viewStack.pop();
							}
							viewStack.push(collection);
							isRefresh = false;
						} else {
							viewStack.push(collection);
						}
						setTitle();
						ProgressUtil.dismissProgressDialog();
					}
					break;
				// 根据部门Id获取部门下成员
				case Constants.GETMEMBERS:
					// Mirrors the child-group branch, so the two replies can come in either order.
					doneCount++;
					items = new ArrayList<Object>();
					items = (ArrayList<Object>) msg.obj;
					mChildExecutorList.addAll(items);
					if (doneCount == 2) {
						if (mChildExecutorList.size() <= 0) {
							mEmptyLayout.setVisibility(View.VISIBLE);
						} else {
							mEmptyLayout.setVisibility(View.GONE);
						}
						mExecutorAdapter.dataList = mChildExecutorList;
						// Same as the child-group branch: push a copy so the saved page stays apart
						// from mChildExecutorList.
						List<Object> pageCopy = new ArrayList<Object>();
						pageCopy.addAll(mChildExecutorList);
						mExecutorAdapter.notifyDataSetChanged();
						if (isRefresh) {
							mExecutorPullDownView.notifyDidDocumentRefresh();
							if (!viewStack.isEmpty()) {
								viewStack.pop();
							}
							viewStack.push(pageCopy);
							isRefresh = false;
						} else {
							// Pushing the finished page makes viewStack.size() equal mPage + 1
							// again, which the back and failure paths rely on.
							viewStack.push(pageCopy);
						}
						setTitle();
						ProgressUtil.dismissProgressDialog();
					} 
					break;
					// 搜索成员
				case Constants.SEARCHEXECUTOR:
					mSeachbg_layout.setVisibility(View.GONE);
					// Search results replace the shown list without pushing a page, so back
					// navigation is unaffected.
					mIsSearch = true;
					items = (List<Object>) msg.obj;
					mExecutorList = items;
					if (mExecutorList != null) {
						mExecutorAdapter.dataList = mExecutorList;
						mExecutorAdapter.notifyDataSetChanged();
						// Shows the empty hint when the search finds nothing.
						mEmptyLayout.setVisibility(mExecutorList.size()>0 ? View.GONE : View.VISIBLE);
					}
					if (isRefresh) {
						mExecutorPullDownView.notifyDidInfromationRefresh();
						isRefresh = false;
					} else {
						mExecutorPullDownView.notifyDidInfromation();
					}
					break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the reply counter on destroy.
		doneCount = 0;
	}

	@Override
	public void listeners(View rView, ViewCache mViewCache, int position) {
		// Called by the adapter for each row; only member rows that registered an image view get
		// an avatar.
		if ((mViewCache.getImageViewsSize()>0) && (mExecutorAdapter.getItemViewType(position)==TYPE_MEMBER)){
			ExecutorBean mExecutor = (ExecutorBean) mExecutorAdapter.dataList.get(position);
			// Uses the first stored avatar path when the member has one; otherwise it builds a
			// fallback address from the member id.
			if(mExecutor.getAvatarPath() != null && mExecutor.getAvatarPath().length>0){
				if (!mBusy) {
					mAsyncImageLoader.displayImage(mViewCache.getImageView(0), mExecutor.getAvatarPath()[0], false);
				} else {
					mAsyncImageLoader.displayImage(mViewCache.getImageView(0), mExecutor.getAvatarPath()[0], true);
				}
			}else {
				String mUrl = "https://account.example/avatar/show/" + mExecutor.getId() + "/120";
				if (!mBusy) {
					mAsyncImageLoader.displayImage(mViewCache.getImageView(0), mUrl, false);
				} else {
					mAsyncImageLoader.displayImage(mViewCache.getImageView(0), mUrl, true);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Flinging marks the list busy and any other state clears it; the adapter is then
		// refreshed so visible rows reload their images with the new flag.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		}
		mExecutorAdapter.notifyDataSetChanged();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	/**
	 * Displays a mixed list of GroupBean and ExecutorBean rows for the current level or search;
	 * the activity swaps dataList directly and then calls notifyDataSetChanged.
	 */
	class ExecutorAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Object> dataList = new ArrayList<Object>();
		protected AdapterListeners mAdapterListeners;
		public ExecutorAdapter(Context context, List<Object> list,LayoutInflater inflater) {
			this.dataList = list;
			this.inflater = inflater;
			this.context=context;
		}
		public void setAdapterListeners(AdapterListeners mAdapterListeners) {
			this.mAdapterListeners = mAdapterListeners;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns so that recycled rows are reused
			// only for their own type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Anything that is neither bean type also falls to TYPE_GROUP and is then cast to
			// GroupBean in getView.
			if (dataList.get(position) instanceof GroupBean) {
				return TYPE_GROUP;
			} else if (dataList.get(position) instanceof ExecutorBean) {
				return TYPE_MEMBER;
			}
			return TYPE_GROUP;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ViewCache with ten empty image slots is made for every call; only slot 0 is
			// filled, and only for member rows, which is what listeners checks.
			ViewCache mViewCache = new ViewCache(convertView, new ImageView[10], null, null);
			ViewHolder viewHolder = null;
			// Rows are inflated once and their child views kept in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.executor_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.executorImg = (ImageView) convertView.findViewById(R.id.iv_executor_icon);
				viewHolder.executorTxt = (TextView) convertView.findViewById(R.id.tv_executor_name);
				viewHolder.executorEmpty=(TextView)convertView.findViewById(R.id.empty_txt);
				viewHolder.rightArrowImg = (ImageView) convertView.findViewById(R.id.arrow_right);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final int type = getItemViewType(position);
			if (type == TYPE_GROUP) {
				// Department rows always get the department icon; member rows leave the image to
				// the avatar loader through the cache.
				viewHolder.executorImg.setImageResource(R.drawable.icon_department);
			} else {
				mViewCache.addImageView(0, viewHolder.executorImg);
			}
			final Object bean = dataList.get(position);
			switch (type) {
				case TYPE_GROUP:
					GroupBean grpBean = (GroupBean) bean;
					viewHolder.executorTxt.setText(grpBean.getName());
					viewHolder.rightArrowImg.setVisibility(View.VISIBLE);
					break;
				case TYPE_MEMBER:
					ExecutorBean exeBean = (ExecutorBean) bean;
					viewHolder.executorTxt.setText(exeBean.getRealName());
					viewHolder.rightArrowImg.setVisibility(View.INVISIBLE);
					break;
			}
			// Tapping the icon or the name picks the row and returns it; type and bean are final
			// copies bound to this position.
			viewHolder.executorImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendResult(type, bean);
				}
			});
			viewHolder.executorTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendResult(type, bean);
				}
			});
			// Tapping this text on a department row opens that department when the network is
			// available. mPage is raised and the id and title pushed before the replies can
			// arrive, since they are handled later in handleMessage; on failure the -1 branch
			// undoes these pushes.
			viewHolder.executorEmpty.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtil.isAvailable(context)) {
						if (type == TYPE_GROUP) {// 点击子级部门,更新到相应部门下的信息
							GroupBean goBean=(GroupBean)bean;
							mPage++;
							parentIdStack.push(goBean.getId());
							getChildGroup(goBean.getId());//获取子级部门和成员
							titleStr=goBean.getName();
							titleStack.push(titleStr);
						}
					} else {
						Toast.makeText(context, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// The activity loads the avatar here, once the row's image view is in the cache.
			if (mAdapterListeners != null) {
				mAdapterListeners.listeners(convertView, mViewCache, position);
			}
			return convertView;
		}
		class ViewHolder {
			private ImageView executorImg;
			private TextView executorTxt;
			private TextView executorEmpty;
			private ImageView rightArrowImg;
		}
	}
}
