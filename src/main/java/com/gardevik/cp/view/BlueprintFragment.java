/*
 * Shows a paged list of blueprints for the current workspace, with pull-to-refresh, fetch-more, a
 * per-row popup menu for edit and delete, and title-bar buttons that open the problem list or add
 * a blueprint. Loading starts the first time the fragment becomes visible with a workspace id set.
 * It asks DocumentService for the root folder list and BlueprintService for 20 blueprints, passing
 * the fragment itself as the ThreadCallback. onCallback forwards each result by call id to
 * mHandler, which replaces or appends adapter rows depending on pageNo and updates the progress,
 * empty and footer views. Each adapter row is a map that holds its BluePrintBean under
 * "bluePrintBean", and the positions stored in view tags index into that list.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.BlueprintService;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.MixComparatorUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BlueprintFragment extends Fragment implements OnClickListener,
		OnItemClickListener, ThreadCallback, OnPullDownListener,
		AdapterListeners, OnScrollListener {

	/**
	 * Rows come from getData, and other methods read and change dataList directly. A stored row
	 * position is only valid until the next replace, append or remove.
	 */
	private CommonAdapter mAdapter;

	private PullDownView mPullDownView;

	private LinearLayout mProgress_layout;

	private LinearLayout mEmpty_layout;

	private TextView mEmpty_textv;

	private BlueprintService mBlueprintService;

	private DocumentService mDocumentService;

	/**
	 * Root folder list from DocumentService, sorted with folders first. When it is non-empty, the
	 * title add button gets its listener, and the list is handed to FileMoveActivity.
	 */
	private List<FileItem> mRootFileList;

	/**
	 * True while a blueprint list request is outstanding. onRefresh and onMore do nothing while it
	 * is set, and the GETBLUEPRINTLIST branch of mHandler clears it.
	 */
	private boolean isRefresh;

	/**
	 * True only during a fling. listeners passes it to displayImage for each row it binds.
	 */
	private boolean mBusy;

	/**
	 * Set when the first load begins, so later visibility changes do not reload. onDestroy resets
	 * it.
	 */
	public boolean isGetData;

	/**
	 * Request code passed when FileMoveActivity is started from the add button.
	 */
	private final int ACTIVITY_CODE_CREATEBLUEPRINT = 1;

	private AsyncImageLoader mAsyncImageLoader;

	/**
	 * Format string with two arguments: the workspace id first, then the blueprint id, giving a
	 * thumbnail address for one row.
	 */
	private String THUMBNAIL_URL = "https://api.blueprints.example/field/%1$s/scene/id/%2$s?thumbnail&dimension=96";

	/**
	 * 0 means the next list result replaces all rows and clears the image cache. A higher value
	 * means the result is appended. onRefresh resets it and onMore increments it.
	 */
	private int pageNo = 0;

	private Dialog mFileDeleteDialog;

	/**
	 * Last values reported by onScroll. They decide whether the popup menu opens above or below a
	 * row.
	 */
	private int mFirstVisibleItem, mVisibleItemCount, mTotalItemCount;

	private PopupWindow mPopMenu;

	/**
	 * Position of the row whose operate or problem button was clicked last. The edit item, the
	 * delete listener and the delete result all read it, and it is reset to 0 after a delete
	 * result.
	 */
	private int currentClickFileItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setDeleteCache(false);
			mAsyncImageLoader.setRound(false);
			mAsyncImageLoader.setWidthAndHeight(100, 60);
			mAsyncImageLoader.setDefaultBitmap(getActivity(),
					R.drawable.blueprint_item_default);
		}
		if (mAdapter == null) {
			mAdapter = new CommonAdapter(getActivity(),
					R.layout.blueprint_list_item, getViewIds(), getData(null));
			mAdapter.setAdapterListeners(this);
		}
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(getActivity());
		}
		if (mBlueprintService == null) {
			mBlueprintService = new BlueprintService(getActivity());
		}
	}

	/**
	 * Builds the title bar as a list of maps keyed "view_id", "view_bg", "view_listener" and
	 * "view_text" for TitleUtil. A workspace name longer than 6 characters is cut, so
	 * "Construction" becomes "Constr...". The right add button only gets its background and this
	 * listener once mRootFileList is non-empty.
	 */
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
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		if (Constants.currentWorkspaceName != null) {
			centerMap
					.put("view_text",
							Constants.currentWorkspaceName.length() > 6 ? (Constants.currentWorkspaceName
									.substring(0, 6) + "...")
									: Constants.currentWorkspaceName);
		}
		viewDatas.add(centerMap);
		Map<String, Object> centerMore = new HashMap<String, Object>();
		centerMore.put("view_id", R.id.common_titlebarcentermore_btn);
		viewDatas.add(centerMore);
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		rightRoot.put("view_bg", R.drawable.blueprint_title_problem);
		rightRoot.put("view_listener", this);
		viewDatas.add(rightRoot);
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		if (mRootFileList != null && !mRootFileList.isEmpty()) {
			rightMap.put("view_bg", R.drawable.blueprint_title_add);
			rightMap.put("view_listener", this);
		}
		viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment manager adds it.
		return inflater.inflate(R.layout.blueprint, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are wired first, then the popup menu is built. The menu is rebuilt each time a
		// view is created.
		initViews(view);
		initPopMenu();
	}

	/**
	 * Connects the list to the adapter made in onCreate and routes scroll, item clicks, pull-down
	 * and refresh events to this fragment. The refresh button on the empty view calls onRefresh
	 * through onClick.
	 */
	private void initViews(View view) {
		mPullDownView = (PullDownView) view
				.findViewById(R.id.blueprint_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setFastScrollEnabled(true);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnScrollListener(this);
		mPullDownView.getListView().setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mProgress_layout = (LinearLayout) view
				.findViewById(R.id.blueprint_progress_layout);
		mEmpty_layout = (LinearLayout) view
				.findViewById(R.id.blueprint_empty_layout);
		mEmpty_textv = (TextView) view.findViewById(R.id.blueprint_empty_textv);
		Button blueprint_refresh_btn = (Button) view
				.findViewById(R.id.blueprint_refresh_btn);
		blueprint_refresh_btn.setOnClickListener(this);
	}

	/**
	 * 获取列表View的id
	 */
	private List<Integer> getViewIds() {
		// The order matters to the adapter. listeners hides text view 1 when the description is
		// blank, which matches desc being the second text id here.
		final List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.blueprint_item_headimg);
		viewIds.add(R.id.blueprint_item_name);
		viewIds.add(R.id.blueprint_item_desc);
		return viewIds;
	}

	/**
	 * 封装普通数据
	 */
	private List<Map<String, Object>> getData(List<BluePrintBean> blueprintList) {
		// A null list gives an empty list. Names longer than 10 characters keep their first 10
		// plus "...", so "Ground Floor Plan" becomes "Ground Flo...". Descriptions are cut the
		// same way after 12 characters. A null name or description stays null. The full bean is
		// stored so click handlers can reach the id and untrimmed text.
		final List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		int len;
		Map<String, Object> map;
		BluePrintBean bluePrintBean;
		if (blueprintList != null) {
			len = blueprintList.size();
			for (int i = 0; i < len; i++) {
				map = new HashMap<String, Object>();
				bluePrintBean = blueprintList.get(i);
				map.put("headimg", R.drawable.blueprint_item_default);
				map.put(
						"title",
						bluePrintBean.getName() != null
								&& bluePrintBean.getName().length() > 10 ? (bluePrintBean
								.getName().substring(0, 10) + "...")
								: bluePrintBean.getName());
				map.put(
						"desc",
						bluePrintBean.getDescription() != null
								&& bluePrintBean.getDescription().length() > 12 ? (bluePrintBean
								.getDescription().substring(0, 12) + "...")
								: bluePrintBean.getDescription());
				map.put("bluePrintBean", bluePrintBean);
				dataList.add(map);
			}
			return dataList;
		}
		return dataList;
	}

	/**
	 * 初始化POPMENU
	 */
	private void initPopMenu() {
		// Both menu items click through to onClick. The menu view and window are focusable so the
		// back key reaches the key listener below. The back key or a touch on the menu content
		// closes the menu.
		final View menuView = LayoutInflater.from(getActivity()).inflate(
				R.layout.blueprint_popmenu, null);
		TextView popmenu_edit = (TextView) menuView
				.findViewById(R.id.blueprint_popmenu_edit);
		popmenu_edit.setOnClickListener(this);
		TextView popmenu_delete = (TextView) menuView
				.findViewById(R.id.blueprint_popmenu_delete);
		popmenu_delete.setOnClickListener(this);
		mPopMenu = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		menuView.setFocusable(true);
		menuView.setFocusableInTouchMode(true);
		mPopMenu.setFocusable(true);
		// Restores full window brightness however the popup is dismissed. The activity check
		// covers a dismiss after the fragment has been detached.
		mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Activity activity = getActivity();
				if (activity != null) {
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
					lp.alpha = 1f;
					activity.getWindow().setAttributes(lp);
				}
			}
		});
		menuView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean mBackPressed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					hidePopMenu(getActivity());
					mBackPressed = true;
				}
				return mBackPressed;
			}
		});
		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidePopMenu(getActivity());
				return true;
			}
		});
	}

	/**
	 * Anchors the menu under the row, which is the clicked view's parent, at the view's left edge.
	 * For rows near the bottom the y offset is minus twice the view height, so a view 40 pixels
	 * high gives -80 and the menu opens upward.
	 */
	private void showPopMenu(View v, boolean isLast) {
		WindowManager.LayoutParams lp = getActivity().getWindow()
				.getAttributes();
		// The window is dimmed while the menu is open. hidePopMenu and the popup's dismiss listener
		// restore alpha to 1.
		lp.alpha = 0.5f;
		getActivity().getWindow().setAttributes(lp);
		mPopMenu.showAsDropDown((View) v.getParent(), v.getLeft(),
				isLast ? 0 - v.getHeight() * 2 : 0);
	}

	/**
	 * Does nothing when the menu is not showing. Alpha is restored before dismissing, and the
	 * dismiss listener sets it again.
	 */
	private void hidePopMenu(Activity context) {
		if (mPopMenu != null && mPopMenu.isShowing()) {
			WindowManager.LayoutParams lp = context.getWindow().getAttributes();
			lp.alpha = 1f;
			context.getWindow().setAttributes(lp);
			mPopMenu.dismiss();
		}
	}

	/**
	 * Loads only the first time the fragment is visible with a non-empty workspace id. The null
	 * checks cover calls that arrive before onViewCreated.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (!isGetData) {
				if (Constants.currentWorkspaceId != null
						&& !Constants.currentWorkspaceId.equals("")) {
					// isGetData is set before the network check, so an offline or logged-out first
					// view is not retried here. The refresh button is the later path to a load.
					isGetData = true;
					boolean mIsAvailable = NetworkUtil
							.isAvailable(getActivity());
					if (mIsAvailable) {
						if (Constants.currentLoginState) {
							// The spinner only shows when there are no rows yet. The footer stays
							// hidden until a first page proves a full 20 items.
							if (mProgress_layout != null) {
								if (mAdapter != null
										&& mAdapter.dataList.size() == 0) {
									mProgress_layout.setVisibility(View.VISIBLE);
									if (mPullDownView != null) {
										mPullDownView.showFooterView(false); // 初始隐藏上拉加载更多
									}
								} else if (mAdapter != null
										&& mAdapter.dataList.size() > 0) {
									mProgress_layout.setVisibility(View.GONE);
								}
							}
							if (mEmpty_layout != null) {
								mEmpty_layout.setVisibility(View.GONE);
							}
							pageNo = 0;
							isRefresh = true;
							getPrivacyRootFolder();
							getBlueprintList(null);
						}
					} else if (!mIsAvailable) {
						// Offline: the spinner is hidden. With rows present the empty view is
						// hidden. With no adapter or no rows, the empty view shows the network
						// error text.
						if (mProgress_layout != null) {
							mProgress_layout.setVisibility(View.GONE);
						}
						if (mAdapter != null
								&& (mAdapter == null || mAdapter.dataList
										.size() != 0)) {
							if (mAdapter != null && mAdapter.dataList.size() > 0) {
								if (mEmpty_layout != null) {
									mEmpty_layout.setVisibility(View.GONE);
								}
							}
						} else {
							if (mEmpty_layout != null && mEmpty_textv != null) {
								mEmpty_layout.setVisibility(View.VISIBLE);
								mEmpty_textv
										.setText(getString(R.string.networkerror));
							}
						}
					}
				}
			}
		}
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			// MainTabActivity is looked up by name through ActivityManagerUtil rather than through
			// getActivity.
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.showMenuOrContent();
			break;
		case R.id.blueprint_refresh_btn:
			mProgress_layout.setVisibility(View.VISIBLE);
			mEmpty_layout.setVisibility(View.GONE);
			onRefresh();
			break;
		// The tag was set to the row position in listeners. If the network is available,
		// ProblemListActivity opens for that blueprint's id and name.
		case R.id.blueprint_item_probletxtv:
			currentClickFileItemPosition = Integer.parseInt(v.getTag()
					.toString());
			BluePrintBean bluePrintBean = (BluePrintBean) mAdapter.dataList.get(
					currentClickFileItemPosition).get("bluePrintBean");
			boolean mIsAvailable = NetworkUtil.isAvailable(getActivity());
			if (mIsAvailable) {
				Intent intent = new Intent();
				intent.putExtra("fileId", bluePrintBean.getId());
				intent.putExtra("titleString", bluePrintBean.getName());
				intent.setClass(getActivity(), ProblemListActivity.class);
				startActivity(intent);
			} else {
				DialogUtil.showDialog(getActivity(), 0,
						getString(R.string.network_unable), 0, null);
			}
			break;
		// Same screen as the row problem button, but with an empty fileId and the generic title
		// instead of one blueprint's values.
		case R.id.common_titlebarroot_btn:
			boolean mRootIsAvailable = NetworkUtil.isAvailable(getActivity());
			if (mRootIsAvailable) {
				Intent intent = new Intent();
				intent.putExtra("fileId", "");
				intent.putExtra("titleString",
						getString(R.string.problem_list_title));
				intent.setClass(getActivity(), ProblemListActivity.class);
				startActivity(intent);
			} else {
				DialogUtil.showDialog(getActivity(), 0,
						getString(R.string.network_unable), 0, null);
			}
			break;
		// Only acts once root folders have loaded. The folder list is wrapped in a serializable
		// transport object and FileMoveActivity starts with type "blueprint".
		case R.id.common_titlebarright_btn:
			boolean mAddIsAvailable = NetworkUtil.isAvailable(getActivity());
			if (mAddIsAvailable) {
				if (mRootFileList != null && !mRootFileList.isEmpty()) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), FileMoveActivity.class);
					intent.putExtra("type", "blueprint");
					FileItemTransportObject multiMyTrans = new FileItemTransportObject(
							mRootFileList);
					Bundle bundle = new Bundle();
					bundle.putSerializable("list", multiMyTrans);
					intent.putExtras(bundle);
					startActivityForResult(intent,
							ACTIVITY_CODE_CREATEBLUEPRINT);
				}
			} else {
				DialogUtil.showDialog(getActivity(), 0,
						getString(R.string.network_unable), 0, null);
			}
			break;
		// Toggles the popup. It opens upward when the list has more than 5 items and the row is
		// among the last two visible. With first item 10 and 8 visible, the threshold is 16, so
		// rows 16 and 17 open upward.
		case R.id.blueprint_item_operate:
			currentClickFileItemPosition = Integer.parseInt(v.getTag()
					.toString());
			if (mPopMenu != null && mPopMenu.isShowing()) {
				hidePopMenu(getActivity());
			} else {
				if (mTotalItemCount > 5
						&& currentClickFileItemPosition >= (mFirstVisibleItem
								+ mVisibleItemCount - 2)) {
					showPopMenu(v, true);
				} else {
					showPopMenu(v, false);
				}
			}
			break;
		// Opens BlueprintCreateActivity in "edit" mode with the row's current id, name and
		// description. No result is requested.
		case R.id.blueprint_popmenu_edit:
			hidePopMenu(getActivity());
			BluePrintBean bluePrintBean_edit = (BluePrintBean) mAdapter.dataList
					.get(currentClickFileItemPosition).get("bluePrintBean");
			Intent intent_edit = new Intent();
			intent_edit.putExtra("type", "edit");
			intent_edit.putExtra("fileId", bluePrintBean_edit.getId());
			intent_edit.putExtra("fileName", bluePrintBean_edit.getName());
			intent_edit.putExtra("title", bluePrintBean_edit.getName());
			intent_edit.putExtra("desc", bluePrintBean_edit.getDescription());
			intent_edit.setClass(getActivity(), BlueprintCreateActivity.class);
			startActivity(intent_edit);
			break;
		// Asks for confirmation first. The actual request is sent from deleteFileListener. When
		// offline, only a toast is shown.
		case R.id.blueprint_popmenu_delete:
			hidePopMenu(getActivity());
			boolean mFileIsAvailable = NetworkUtil.isAvailable(getActivity());
			if (mFileIsAvailable) {
				mFileDeleteDialog = DialogUtil.showCommonDialog(getActivity(),
						getString(R.string.reminder),
						getString(R.string.blueprint_text19),
						getString(R.string.blueprint_text20),
						getString(R.string.cancel), getString(R.string.ok),
						cancelDeleteListener, deleteFileListener);
			} else {
				showToast(getString(R.string.network_unable));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the dialog, shows progress, and asks the service to delete the blueprint at
	 * currentClickFileItemPosition. The progress dialog is dismissed when the DELETEBLUEPRINT
	 * result reaches mHandler.
	 */
	private OnClickListener deleteFileListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mFileDeleteDialog != null) {
				mFileDeleteDialog.dismiss();
				mFileDeleteDialog = null;
			}
			ProgressUtil.showProgressDialog(getActivity(),
					getString(R.string.blueprint_text17));
			mBlueprintService
					.deleteBlueprint(
							((BluePrintBean) mAdapter.dataList.get(
									currentClickFileItemPosition).get(
									"bluePrintBean")).getId(),
							BlueprintFragment.this);
		}
	};

	/**
	 * Only closes the confirmation dialog; nothing is sent.
	 */
	private OnClickListener cancelDeleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mFileDeleteDialog != null) {
				mFileDeleteDialog.dismiss();
				mFileDeleteDialog = null;
			}
		}
	};

	/**
	 * 获取图纸列表
	 */
	private void getBlueprintList(String blueprintId) {
		// Page size is 20. A null id asks for the first page, and onMore passes the last row's id.
		// The GETBLUEPRINTLIST branch of mHandler compares the result size with 20, so both
		// numbers must change together.
		mBlueprintService.getBlueprintList(blueprintId, 20, this);
	}

	/**
	 * 获取图纸文件夹列表
	 */
	public void getPrivacyRootFolder() {
		// The result comes back through onCallback with id GETPRIVACYROOTFOLDER.
		mDocumentService.getPrivacyRootFolder(this);
	}

	/**
	 * ListView或GridView Item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Only clicks whose row root is blueprint_item_layout open the viewer. The download
		// address fills Constants.api_blueprint_download with the workspace id, blueprint id and
		// token, in that order, and the bean travels serialized in the bundle.
		switch (view.getId()) {
		case R.id.blueprint_item_layout:
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			Bundle bundle = new Bundle();
			BluePrintBean bluePrintBean = (BluePrintBean) mAdapter.dataList.get(
					position).get("bluePrintBean");
			bundle.putSerializable("bluePrint", bluePrintBean);
			bundle.putString(
					"downloadUrl",
					String.format(Constants.api_blueprint_download,
							Constants.currentWorkspaceId,
							bluePrintBean.getId(), Constants.currentToken));
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 记录当前可见项的位置和总数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	/**
	 * 当ListView处于闲置状态时，显示图片
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The fling state sets mBusy; idle and touch scrolling clear it.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 当屏幕停止滚动时
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 当用户在划动
			mBusy = false;
			break;
		default:
			break;
		}
		// Runs after every state change, so visible rows are rebound and load their thumbnails
		// with the new busy flag.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 各View的事件监听
	 */
	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		// Receives a row's convert view, cached views and position, and does nothing when there
		// are no image views or no rows. mBusy is passed as the last argument to displayImage.
		if (viewCache.getImageViewsSize() > 0 && mAdapter.dataList.size() > 0) {
			BluePrintBean bluePrintBean = (BluePrintBean) mAdapter.dataList.get(
					position).get("bluePrintBean");
			if (!mBusy) {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						String.format(THUMBNAIL_URL,
								Constants.currentWorkspaceId,
								bluePrintBean.getId()), false);
			} else {
				mAsyncImageLoader.displayImage(viewCache.getImageView(0),
						String.format(THUMBNAIL_URL,
								Constants.currentWorkspaceId,
								bluePrintBean.getId()), true);
			}
			ImageView blueprint_item_operate = (ImageView) convertView
					.findViewById(R.id.blueprint_item_operate);
			// Position tags let onClick find the row without holding references to rows.
			blueprint_item_operate.setTag(position);
			blueprint_item_operate.setOnClickListener(this);
			TextView blueprint_item_probletxtv = (TextView) convertView
					.findViewById(R.id.blueprint_item_probletxtv);
			blueprint_item_probletxtv.setTag(position);
			blueprint_item_probletxtv.setOnClickListener(this);
			TextView blueprint_item_problemnum = (TextView) convertView
					.findViewById(R.id.blueprint_item_problemnum);
			// The badge shows the issue count only when it is above 0. INVISIBLE keeps its space
			// so row layouts line up.
			if (bluePrintBean.getIssueCount() > 0) {
				blueprint_item_problemnum.setVisibility(View.VISIBLE);
				blueprint_item_problemnum.setText(bluePrintBean.getIssueCount()
						+ "");
			} else {
				blueprint_item_problemnum.setVisibility(View.INVISIBLE);
			}
			if (viewCache.getTextViewsSize() > 0 && mAdapter.dataList.size() > 0) {
				// The description line is removed when it is null or only whitespace.
				if (bluePrintBean.getDescription() == null
						|| bluePrintBean.getDescription().trim().equals("")) {
					viewCache.getTextView(1).setVisibility(View.GONE);
				} else {
					viewCache.getTextView(1).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 后台回调
	 */
	@Override
	public synchronized void onCallback(Object object, boolean success,
			int callid) {
		// Forwards each result to mHandler so views are only touched on the handler's looper
		// thread. Unknown call ids are dropped. Nothing is sent once onDestroy has cleared the
		// adapter.
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			switch (callid) {
			case Constants.GETPRIVACYROOTFOLDER:
				msg.what = Constants.GETPRIVACYROOTFOLDER;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case Constants.GETBLUEPRINTLIST:
				msg.what = Constants.GETBLUEPRINTLIST;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case Constants.DELETEBLUEPRINT:
				msg.what = Constants.DELETEBLUEPRINT;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * 处理子线程回调的数据
	 */
	private Handler mHandler = new Handler() {

		public synchronized void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Drops results that arrive after onDestroy has cleared the adapter.
			if (mAdapter == null) {
				return;
			}
			switch (msg.what) {
			// Root folders are sorted in place. The title is rebuilt only when tab index 2 is
			// current, which lets the add button pick up its listener.
			case Constants.GETPRIVACYROOTFOLDER:
				if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
					mRootFileList = (ArrayList<FileItem>) msg.obj;
					sortData(mRootFileList);
					MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity");
					if (mainTabActivity.getCurrentTab() == 2) {
						setTitle(getActivity());
					}
				}
				break;
			case Constants.GETBLUEPRINTLIST:
				@SuppressWarnings("unchecked")
				List<BluePrintBean> blueprintResultList = (ArrayList<BluePrintBean>) msg.obj;
				// A null result leaves the rows unchanged but still ends the refresh. Page 0
				// replaces the rows and clears cached thumbnails; later pages append.
				if (blueprintResultList != null) {
					if (pageNo == 0) {
						mAsyncImageLoader.clearCache();
						mAdapter.dataList = getData(blueprintResultList);
					} else {
						mAdapter.dataList.addAll(getData(blueprintResultList));
					}
					mAdapter.notifyDataSetChanged();
				}
				mPullDownView.notifyDidRefresh();
				isRefresh = false;
				mProgress_layout.setVisibility(View.GONE);
				showOrHideReminder();
				// 取回数据少于20条时，不显示加载更多
				if (blueprintResultList == null
						|| blueprintResultList.size() < 20) {
					mPullDownView.showFooterView(false);
				} else {
					mPullDownView.showFooterView(true);
				}
				break;
			case Constants.DELETEBLUEPRINT:
				ProgressUtil.dismissProgressDialog();
				// The row is removed only when the returned message equals the problemdetail_text1
				// string. Any non-null message is shown as a toast.
				if (msg.obj != null
						&& msg.obj.equals(getString(R.string.problemdetail_text1))) {
					mAdapter.dataList.remove(currentClickFileItemPosition);
				}
				mAdapter.notifyDataSetChanged();
				// Jumps to where the deleted row was, then clears the stored position.
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				currentClickFileItemPosition = 0;
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
				showOrHideReminder();
				break;
			}
		};
	};

	/**
	 * An empty list shows the blueprint_text7 message. Any rows hide the empty view.
	 */
	private void showOrHideReminder() {
		if (mAdapter != null && mAdapter.dataList.size() == 0) {
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.blueprint_text7));
		} else if (mAdapter != null && mAdapter.dataList.size() > 0) {
			mEmpty_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 对文件集合进行排序
	 */
	public void sortData(List<FileItem> files) {
		if (!files.isEmpty()) {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(files, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem f1, FileItem f2) {
					if (f1.isFolder() && !f2.isFolder()) {
						return -1;
					} else if (f2.isFolder() && !f1.isFolder()) {
						return 1;
					} else if (f2.isFolder() && f1.isFolder()) {
						return 0;
					} else {
						return compareName(f1.getName(), f2.getName());
					}
				}
			});
		}
	}

	/**
	 * 按首字符比较文件名
	 */
	public int compareName(String o1, String o2) {
		// Only the first character of each name, upper-cased, takes part, so the rest of a name
		// never affects order. Empty names, as judged by isEmpty, sort first.
		int i = 0;
		if (MixComparatorUtil.isEmpty(o1) && MixComparatorUtil.isEmpty(o2)) {
			i = 0;
		} else if (MixComparatorUtil.isEmpty(o1)) {
			i = -1;
		} else if (MixComparatorUtil.isEmpty(o2)) {
			i = 1;
		} else {
			String str1 = "";
			String str2 = "";
			try {
				str1 = o1.toUpperCase().substring(0, 1);
				str2 = o2.toUpperCase().substring(0, 1);
			} catch (Exception e) {
			}
			if (MixComparatorUtil.isWord(str1) && MixComparatorUtil.isWord(str2)) {
				i = str1.compareTo(str2);
			} else if (MixComparatorUtil.isNumeric(str1) && MixComparatorUtil.isWord(str2)) {
				i = 1;
			} else if (MixComparatorUtil.isNumeric(str2) && MixComparatorUtil.isWord(str1)) {
				i = -1;
			} else if (MixComparatorUtil.isNumeric(str1) && MixComparatorUtil.isNumeric(str2)) {
				i = Integer.parseInt(str1) > Integer.parseInt(str2) ? 1
						: (Integer.parseInt(str1) < Integer.parseInt(str2) ? -1 : 0);
			} else if (MixComparatorUtil.isAllWord(str1) && !MixComparatorUtil.isAllWord(str2)) {
				i = -1;
			} else if (!MixComparatorUtil.isAllWord(str1) && MixComparatorUtil.isAllWord(str2)) {
				i = 1;
			}
		}
		return i;
	}

	@Override
	public void onRefresh() {
		// Ignored while a request is outstanding. Otherwise it reloads root folders and the first
		// page. It is called by pull-down and by the refresh button.
		if (!isRefresh) {
			pageNo = 0;
			isRefresh = true;
			getPrivacyRootFolder();
			getBlueprintList(null);
		}
	}

	@Override
	public void onMore() {
		// Requests the page after the last row's id, so it expects dataList to be non-empty.
		// pageNo above 0 makes the result append.
		if (!isRefresh) {
			pageNo++;
			isRefresh = true;
			getBlueprintList(((BluePrintBean) mAdapter.dataList.get(
					mAdapter.dataList.size() - 1).get("bluePrintBean"))
					.getId());
		}
	}

	/**
	 * Empties rows and cached thumbnails and tells the pull view the refresh is done. pageNo and
	 * isGetData are left unchanged.
	 */
	public void clear() {
		if (mAdapter != null) {
			mAdapter.dataList.clear();
			mAsyncImageLoader.clearCache();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
		}
	}

	@Override
	public void onDestroy() {
		pageNo = 0;
		THUMBNAIL_URL = null;
		mPullDownView = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		isRefresh = false;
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
		mDocumentService = null;
		mBlueprintService = null;
		if (mRootFileList != null) {
			mRootFileList.clear();
			mRootFileList = null;
		}
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		if (mFileDeleteDialog != null) {
			mFileDeleteDialog.dismiss();
			mFileDeleteDialog = null;
		}
		currentClickFileItemPosition = 0;
		mPopMenu = null;
		mFirstVisibleItem = 0;
		mVisibleItemCount = 0;
		mTotalItemCount = 0;
		super.onDestroy();
	}
}
