package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.NotificationButton;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DocumentFragment extends Fragment implements View.OnClickListener,
		ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener,
		AdapterView.OnItemLongClickListener {
	public static boolean isGetDocumentList = false; // 是否需要重新获取数据

	private UserDao mUserDao;
	
	private static boolean chooseImg_visible = false;
	private View mRootView;
	private Context context;
	private ThreadCallback callback;
	/**
	 * Static, so the list outlives this fragment instance and is shared by every instance.
	 */
	private static List<FileItem> files = new ArrayList<FileItem>();
	private Stack<List<FileItem>> viewStack;
	public Stack<String> parentIdStack;
	public Stack<String> titleStack;
	private FileItem parentItem;
	private UploadFilePopupWindow menuWindow;
	private PopupWindow menuSelect;
	private NotificationButton msgButton = null;
	private static int chooseNum = 0;
	public static boolean isChooseTitle = false;
	public static boolean isDocumentUpload = false;
	private List<FileItem> downloadList;
	private boolean isRefresh;

	public static Tencent mTencent;

	private IWXAPI api;
	public static String parentId; // 父目录ID
	public static boolean isExit = false; // 是否退出系统

	private LinearLayout mDocument_progress_layout; // ProgressBar存在的布局
	private ImageView animiImage;
	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver = null; // 文件下载广播接收器
	private String chooseTitleStr;

	private DocumentService mDocumentService;
	private MyFileItemAdapter adapter;

	private String titleStr;



	class MyFileItemAdapter extends BaseAdapter {

		public List<FileItem> files;
		public View.OnClickListener listener;

		public MyFileItemAdapter(Context context, List<FileItem> files,
				View.OnClickListener onClickListener) {
			this.files = files;
			this.listener = onClickListener;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list instead of indexing into it.
			if (files != null && files.size() > 0) {
				return files.get(position);
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused; each row comes from a prebuilt collection indexed by
			// position.
			return views.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	public static String rootId = "";
	public static boolean isPrivileges = false;
	private TextView document_tv;
	private TextView collect_tv;
	public static boolean isFromCollectPage = false;
	private PullDownView mPullDownView;


	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(getActivity(),
				"YOUR_WX_APP_ID", true);
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WX_APP_ID");
	}

	private void registerDownloadAttachmentReciver() {
		// The null check makes registering idempotent. Registering twice would add a second
		// receiver for the same actions.
		if (mDownloadDocumentOnlineReceiver == null) {
			mDownloadDocumentOnlineReceiver = new DownloadDocumentOnlineReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.Start");
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.Progress");
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.Done");
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.failure");
			getActivity().registerReceiver(mDownloadDocumentOnlineReceiver,
					intentFilter);
		}
	}

	public void UnRegisterDownloadAttachmentReciver() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// resetting the field to null lets a later register call succeed. getActivity() must still
		// be attached here.
		if (mDownloadDocumentOnlineReceiver != null) {
			getActivity().unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}



	/**
	 * Returns the page to its logged-out state. files is cleared before initViews so the rows are
	 * rebuilt from an empty list. isGetDocumentList goes back to false, so the next visible call
	 * fetches again.
	 */
	public void disposeReloginResource() {
		isGetDocumentList = false;
		files.clear();
		initViews(files);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		mPage = 0;
		viewStack.clear();
		titleStack.clear();
		parentIdStack.clear();
		titleStr = "";
		rootId = "";
		isPrivileges = false;
		isDocumentUpload = false;
		downloadList.clear();
		currentPageTag = 0;
		parentItem = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mUserDao == null) {
			mUserDao = new UserDao(getActivity());
			ActivityManagerUtil.putObject("UserDao", mUserDao);
		}

		if (mDocumentService == null) {
			mDocumentService = new DocumentService(getActivity());
		}

		context = getActivity();
		callback = this;

		// Policies apply to the calling thread and the whole VM.
		if (Build.VERSION.SDK_INT > 2.3) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			// The VM policy ends the process on any leaked SQLite object because of penaltyDeath,
			// while the thread policy above only logs disk and network access on this thread.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		regToWx();
		// Replaces the shared static Tencent instance every time a fragment is created.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());

	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.document, container, false);
		mDocument_progress_layout = (LinearLayout) mRootView
				.findViewById(R.id.document_progress_layout);
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false); // 设置帧动画
		findView(mRootView);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		registerDownloadAttachmentReciver();
		init();
		setLoginState();
	}

	/***
	 * 
	 * @Title: setLoadingFrame
	 * @Description: 设置加载帧动画
	 * @return void 返回类型
	 */
	public void setLoadingFrame(boolean isShown) {
		animiImage = (ImageView) mRootView.findViewById(R.id.document_animation);
		// The background of document_animation must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		AnimationDrawable frameAnim = (AnimationDrawable) animiImage.getBackground();
		if (isShown) {
			animiImage.setVisibility(View.VISIBLE);
			// AnimationDrawable.start() does nothing while the animation is already running, so
			// stopping first makes it restart from the first frame.
			frameAnim.stop();
			frameAnim.start();
		} else {
			animiImage.setVisibility(View.GONE);
			frameAnim.stop();
		}
	}

	/**
	 * 
	 * @Title: dimssLoading
	 * @Description: 隐藏加载布局和帧动画
	 * @return void 返回类型
	 */
	public void dimssLoading() {
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);
	}

	/**
	 * 其它的Fragment获取数据
	 */
	public void setDirectoryVisible(String parentId) {
		// Runs only while logged in. The parameter hides the static parentId field, so the folder
		// passed in is the one fetched.
		if (Constants.currentLoginState == true) {
			disposeReloginResource();
			setLoginState();
			isGetDocumentList = true;
			// The progress layout is shown only when isExit is true.
			if (mDocument_progress_layout != null && isExit == true) {
				mDocument_progress_layout.setVisibility(View.VISIBLE);
			}
			if (document_tv != null) {
				document_tv.setTextColor(Color.parseColor("#2980b9"));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
			}

			if (collect_tv != null) {
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			}

			// The activity comes from the ActivityManagerUtil registry under "MainTabActivity",
			// not from getActivity().
			MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");

			if (isExpiredWorkSpace() == true) {
				activity.showMenuOrContent();
				activity.setSlidingMenuEnabled(false);
				Button mTitleLeftBtn = (Button) getActivity().findViewById(
						R.id.common_titlebarleft_btn);
				mTitleLeftBtn.setVisibility(View.GONE);
				DialogUtil.showDialog(
						getActivity(),
						0,
						getString(R.string.spacework_expire),
						0, null);
			} else if (isUnPayWorkSpace() == true) {
				activity.showMenuOrContent();
				activity.setSlidingMenuEnabled(false);
				DialogUtil.showDialog(
						getActivity(),
						0,
						getString(R.string.spacework_error),
						0, null);
			} else {
				activity.setSlidingMenuEnabled(true);
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				mDocumentService.getPrivacyFolderChild(parentId, this);
			}
			// Registers this instance so that other code can find it under "DocumentFragment".
			ActivityManagerUtil.putObject("DocumentFragment", this);
		}

	}
	
	/***
	 * 当用户可见Fragment时获取数据,初始化界面
	 * 
	 * @param isVisibleToUser
	 *            用户是否可见
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Data is fetched only once per login; isGetDocumentList stays true until
		// disposeReloginResource clears it.
		if (isVisibleToUser && !isGetDocumentList
				&& Constants.currentLoginState == true) {
			if (mDocumentService == null) {
				mDocumentService = new DocumentService(getActivity());
			}
			disposeReloginResource();
			setLoginState();
			isGetDocumentList = true;
			if (mDocument_progress_layout != null && isExit == true) {
				mDocument_progress_layout.setVisibility(View.VISIBLE);
			}
			if (document_tv != null) {
				document_tv.setTextColor(Color.parseColor("#2980b9"));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
			}
			if (collect_tv != null) {
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			}
			MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");

			// An expired workspace is checked before an unpaid one; only when neither applies is
			// the sliding menu enabled and data requested.
			if (isExpiredWorkSpace() == true) {
				activity.showMenuOrContent();
				activity.setSlidingMenuEnabled(false);
				Button mTitleLeftBtn = (Button) getActivity().findViewById(
						R.id.common_titlebarleft_btn);
				mTitleLeftBtn.setVisibility(View.GONE);
				DialogUtil.showDialog(
						getActivity(),
						0,
						getString(R.string.spacework_expire),
						0, null);
			} else if (isUnPayWorkSpace() == true) {
				activity.showMenuOrContent();
				activity.setSlidingMenuEnabled(false);
				DialogUtil.showDialog(
						getActivity(),
						0,
						getString(R.string.spacework_error),
						0, null);
			} else {
				activity.setSlidingMenuEnabled(true);
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				// Coming from the collect page, only that folder is loaded and isRefresh is set.
				// Otherwise both the root folder and the root are requested, each reporting back
				// to this callback.
				if (isFromCollectPage && parentId != null) {
					isRefresh = true;
					if(Constants.getWorkspaceId() != null)
					mDocumentService.getPrivacyFolderChild(parentId, this);
				} else {
					// 获取传递过来的企业空间的文档数据
					if (Constants.getWorkspaceId() != null) {
						mDocumentService.getPrivacyRootFolder(this);
						mDocumentService.getPrivacyRoot(this);
					}
				}
			}
			ActivityManagerUtil.putObject("DocumentFragment", this);
		}
		// Leaving the page while in choose mode ends selection: flags and count are reset and the
		// selection popup is closed.
		if (!isVisibleToUser && getActivity() != null && isChooseTitle) { // 隐藏的时候
			isChooseTitle = false;
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
		// While logged out, the login-state view is refreshed on every show.
		if (isVisibleToUser) {
			if (!Constants.currentLoginState) { // 注销状态时刷新登录状态界面
				setLoginState();
			}
		}
	}

	/**
	 * 显示上传页面
	 * 
	 * @param activity
	 */
	public void showUploadFile(Activity activity) {
		// Uploads go into the folder on top of parentIdStack; at the root an empty id is passed.
		if (parentIdStack != null && parentIdStack.size() > 0) {
			menuWindow = new UploadFilePopupWindow(getActivity(),
					parentIdStack.peek());
		} else {
			menuWindow = new UploadFilePopupWindow(getActivity(), "");
		}

		menuWindow.showAtLocation(mPullDownView.getListView(),
				Gravity.CENTER, 0, 0);
	}

	public int mPage;
	public int currentPageTag;

	public void setTitle(Activity activity) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("layoutId", R.layout.common_titlebar);
		parameter.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewProperty = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarleft_btn);
		// At the root the left button keeps its menu background, unless the page was opened from
		// the collect page with a parentId, where it shows back text instead.
		if (mPage <= 0 && (!isFromCollectPage || parentId == null)) {
			map.put("view_bg", R.drawable.titlebar_left_bg);
		} else {
			map.put("view_text", activity.getString(R.string.app_title_lefttxt2));
			map.put("view_bg", R.color.transparent);
		}
		map.put("view_listener", this);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarcenter_txtv);
		if (mPage == 0) {
			if (currentPageTag == 0) {
				titleStr = activity.getString(R.string.maintab_doc_text);
			} else if (currentPageTag == 1) {
				titleStr = activity.getString(R.string.tv_file_op_public);
			} else {
				titleStr = activity.getString(R.string.tv_file_op_collect);
			}
		}
		// At the root this replaces the tab title chosen just above with the workspace name, which
		// may be null.
		if (mPage == 0) {
			titleStr = Constants.currentWorkspaceName;
		}
		if (titleStr != null) {
			map.put("view_text", Util.subStringForName(titleStr, 7));
		}
		// A non-null workspace name always replaces the text set above, cut to 10 characters plus
		// "...": a 12-character name keeps its first 10 characters followed by "...".
		if (Constants.currentWorkspaceName != null) {
			map.put("view_text", Constants.currentWorkspaceName
					.length() > 10 ? Constants.currentWorkspaceName
					.substring(0, 10) + "..."
					: Constants.currentWorkspaceName);
		}
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarcenter_spinner);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarroot_btn);
		// This entry and the next target the same button; mPage > 0 and mPage == 0 exclude each
		// other, so at most one sets a background, and a negative mPage sets neither.
		if (mPage > 0 && Constants.currentLoginState) {
			map.put("view_bg", R.drawable.icon_backtop);
		}
		map.put("view_listener", this);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarroot_btn);
		if (mPage == 0 && Constants.currentLoginState) {
			map.put("view_bg", R.drawable.icon_serch);
		}
		map.put("view_listener", this);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarright_btn);
		map.put("view_listener", this);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarmsg_btn);
		// The message icon shows only when logged in, and either on tab 0 or below the root.
		if (Constants.currentLoginState
				&& (currentPageTag == 0 || mPage != 0)) {
			map.put("view_bg", R.drawable.icon_message_list);
		}
		map.put("view_listener", this);
		viewProperty.add(map);

		TitleUtil.getTitleUtil().setTitle(activity, parameter, viewProperty, false);

		// The button is looked up after TitleUtil has applied the title layout.
		msgButton = (NotificationButton) activity
				.findViewById(R.id.common_titlebarmsg_btn);

	}

	public void setChooseTitle(Activity activity) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("layoutId", R.layout.common_titlebar);
		parameter.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewProperty = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarleft_btn);
		map.put("view_text", chooseTitleStr);
		map.put("view_bg", R.color.transparent);
		map.put("view_listener", this);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarcenter_txtv);

		// chooseNum fills the format argument as a string, so 3 selected items give "3".
		map.put("view_text", String.format(
				activity.getString(R.string.choosetitle), String.valueOf(chooseNum)));
		viewProperty.add(map);

		// 用来占位
		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarroot_btn);
		viewProperty.add(map);

		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarright_btn);
		map.put("view_text", activity.getString(R.string.choose_cancel));
		map.put("view_bg", R.color.transparent);
		map.put("view_listener", this);
		viewProperty.add(map);
		// 用来占位
		map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarmsg_btn);
		viewProperty.add(map);

		TitleUtil.getTitleUtil().setTitle(activity, parameter, viewProperty, false);

	}

}
