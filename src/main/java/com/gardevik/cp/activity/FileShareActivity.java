/*
 * Shows a list of shared files with pull-to-refresh and lets the user tick rows to copy their
 * share links or cancel sharing. onCreate builds the popups and adapter, then asks DocumentService
 * for the share list. The service answers through onCallback, which turns each successful result
 * into a Message for mHandler and any failure into NET_ERROR. mHandler swaps in the new list,
 * rebuilds the row views with initViews and keeps viewStack and titleStack in step. Selection mode
 * is state shared by onClick, onItemClick and dispatchKeyEvent: isChooseTitle, chooseImg_visible
 * and chooseNum must be reset together, and the back key leaves that mode before it can leave the
 * screen.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Serves as its own click, pull-down, item-click and service callback listener, so one instance
 * receives both UI events and service results.
 */
public class FileShareActivity extends XieZhuBaseActivity implements View.OnClickListener, ThreadCallback, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	public int publicStyle;
	public int currentPageTag;
	public static boolean isExit = false;
	private UserDao mUserDao;
	private DocumentDao mDocumentDao;
	private DocumentService mDocumentService;
	private LinearLayout mDocument_favorite_empty_layout;
	private LinearLayout mDocument_emptylayout;
	private LinearLayout mDocument_unloginlayout;
	private PopupWindow menu;
	private PopupWindow menuSelect;
	private View menuSelectView;
	private Button mDocument_loginButton;
	private LinearLayout mDocument_progress_layout;
	private ImageView animiImage;
	private TextView file_notiong_tv;
	private LayoutInflater inflater;
	private View mRootView;
	private LinearLayout mHeadView;
	private ListView lv_files;
	public boolean isChooseTitle;
	public ArrayList<View> views = new ArrayList<View>();
	public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	private ImageView fileRootImg;
	private PullDownView mPullDownView;
	private String chooseTitleStr = null;
	public EditText mStaff_search;
	private Button mStaff_cancelbutton;
	private ImageView mStaff_head_deleteImageView;

	public static String rootId = "";
	/**
	 * Message code that onCallback sends for any failed request; mHandler treats it as a generic
	 * network error.
	 */
	private final int NET_ERROR = -1;
	public static boolean isGetDocumentList; // 是否获取到了文档
	public static boolean isDocumentUpload; // 是否进行上传
	public static boolean isPrivileges;
	private DocumentFragment documentFragment;
	private IWXAPI api;
	private String share_to;
	private FrameLayout mlv_frameLayout;
	private MyFileShareItemAdapter adapter;
	private ThreadCallback callback;
	private RequestAPI mRequestAPI;
	private DownloadFileService mDownloadFileService = new DownloadFileService();
	private DocumentFragment.DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
	private ProgressBar mDownloadProgressBar;
	private DownloadImageView mDownloadProsses;

	/**
	 * Creates the WeChat API client and registers the app id with it; onCreate runs this once,
	 * before the first request.
	 */
	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
		api.registerApp(APP_ID_WEIXIN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_collect);
		callback = this;
		regToWx();
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(FileShareActivity.this);
		}
		// documentFragment may come back null from ActivityManagerUtil, so every use of it below
		// is null-checked.
		documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
		TitleUtil.getTitleUtil().setCommonTitle(FileShareActivity.this, getString(R.string.app_title_lefttxt2), this, getString(R.string.document_title_lefttx4), null, null, true);

		mDocument_progress_layout = (LinearLayout) findViewById(R.id.document_progress_layout);
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);

		mPullDownView = (PullDownView) findViewById(R.id.document_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		lv_files = mPullDownView.getListView();
		inflater = LayoutInflater.from(this);

		View view = LayoutInflater.from(this).inflate(R.layout.pop_menu, null);
		menuSelectView = LayoutInflater.from(this).inflate(R.layout.pop_share_menu, null);
		// Both popups fill the width and wrap their content height; only menu is made focusable,
		// so its content view can receive the back key.
		menu = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuSelect = new PopupWindow(menuSelectView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		menu.setFocusable(true);
		// Back on the menu view and any touch on it both call dismissOperateMenu and consume the
		// event.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(FileShareActivity.this);
					return true;
				}
				return false;
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(FileShareActivity.this);
				return true;
			}
		});

		// The adapter starts on the level at the top of viewStack if there is one, otherwise on
		// the still-empty files list. It must exist before any initViews call, because each row's
		// checkbox uses adapter.listener.
		if (viewStack.size() > 0) {
			adapter = new MyFileShareItemAdapter(this, viewStack.peek(), this);
		} else {
			adapter = new MyFileShareItemAdapter(this, files, this);
		}
		lv_files.setAdapter(adapter);
		lv_files.setOnItemClickListener(this);
		lv_files.setDividerHeight(1);
		lv_files.setDivider(getResources().getDrawable(R.drawable.divider));

		mPullDownView.enableAutoFetchMore(true, 1);
		// Only records the latest scroll window into fields; it starts no loading itself.
		lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
			}
		});
		// Starts the first load; the result comes back through onCallback as GETFILESHARES.
		mDocumentService.getFileshares(this);
		mDocument_favorite_empty_layout = (LinearLayout) findViewById(R.id.document_favorite_emptylayout);
		file_notiong_tv = (TextView) findViewById(R.id.file_notiong_tv);
		file_notiong_tv.setText(getString(R.string.document_share_null));
		mlv_frameLayout = (FrameLayout) findViewById(R.id.lv_fileframelay);
	}

	/**
	 * Hides the progress layout and stops the loading animation; runs after every successful list
	 * or unshare result.
	 */
	public void dimssLoading() {
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);
	}

	/**
	 * 显示和隐藏动画效果
	 */
	public void setLoadingFrame(boolean isLoading) {
		// The view's background must be an AnimationDrawable, or the cast throws.
		animiImage = (ImageView) findViewById(R.id.document_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable) animiImage.getBackground();
		if (isLoading) {
			animiImage.setVisibility(View.VISIBLE);
			// Stopping before starting makes the animation restart from its first frame, since
			// AnimationDrawable.start does nothing while it is already running.
			animationDrawable.stop();
			animationDrawable.start();
		} else {
			animiImage.setVisibility(View.GONE);
			animationDrawable.stop();
		}
	}

	/**
	 * 获取应用内需要展示的工作空间对象及其他附带信息
	 */
	private List<Map<String, Object>> getData(List<Workspace> list) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		mUserDao = new UserDao(FileShareActivity.this);
		// A null list means the workspaces stored in UserDao are used instead; an empty list gives
		// an empty result.
		if (list == null)
			list = mUserDao.getWorkspaces();
		int count = list.size();
		for (int i = 0; i < count; i++) {
			Workspace spc = list.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			String spcName = "";
			// Names longer than six characters are cut to six plus an ellipsis, so an
			// eight-character name ABCDEFGH shows as ABCDEF...; names of six or fewer are kept
			// whole.
			if (spc.getName().length() > 6)
				spcName = spc.getName().subSequence(0, 6) + "...";
			else
				spcName = spc.getName();
			map.put("title", spcName);
			map.put("workspace", spc);
			// isSelect marks the workspace whose id equals Constants.getWorkspaceId(); getId()
			// must not be null here.
			if (spc.getId().equals(Constants.getWorkspaceId()))
				map.put("isSelect", true);
			else
				map.put("isSelect", false);
			data.add(map);
		}
		return data;
	}

	/**
	 * Inflates one row per share in list order, so views, checkBoxList and list stay
	 * index-aligned, and the adapter's getView returns views.get(position) directly. It also
	 * clears the selection count, and because the rows are freshly inflated, every checkbox starts
	 * unticked.
	 */
	private void initViews(List<FileShare> list) {
		views.clear();
		checkBoxList.clear();
		chooseNum = 0;
		// An empty list shows the empty layout in place of the list frame.
		if (list.size() == 0) {
			mDocument_favorite_empty_layout.setVisibility(View.VISIBLE);
			mlv_frameLayout.setVisibility(View.GONE);
		} else {
			mlv_frameLayout.setVisibility(View.VISIBLE);
			mDocument_favorite_empty_layout.setVisibility(View.GONE);
		}
		for (int i = 0; i < list.size(); i++) {
			View item = inflater.inflate(R.layout.file_item, null, false);

			CheckBox cb_choose = (CheckBox) item.findViewById(R.id.iv_file_choose);
			cb_choose.setFocusable(true);
			ImageView iv_file_icon = (ImageView) item.findViewById(R.id.iv_file_icon);
			TextView tv_fileName = (TextView) item.findViewById(R.id.tv_file_name);
			TextView tv_fileMsg = (TextView) item.findViewById(R.id.tv_file_msg);
			ImageView file_download_icon = (ImageView) item.findViewById(R.id.file_download_icon);

			// Checkboxes are made visible only while selection mode is on; otherwise they keep the
			// layout's own visibility.
			if (chooseImg_visible) {
				cb_choose.setVisibility(View.VISIBLE);
				cb_choose.setFocusable(true);
			}
			FileShare fileItem = list.get(i);

			tv_fileMsg.setVisibility(View.VISIBLE);
			tv_fileName.setText(fileItem.getTitle());
			// The tag stores the row index. onClick, getFileIdStr and getFileTokenStr parse it
			// back to index into files, which is only valid while files is the list these rows
			// were built from.
			cb_choose.setOnClickListener(adapter.listener);
			cb_choose.setTag(Integer.valueOf(i));
			views.add(item);
			checkBoxList.add(cb_choose);
		}
	}

	/**
	 * Does nothing unless menuSelect is showing, and restores full window opacity before
	 * dismissing it. mHandler calls this first for every message.
	 */
	private void dismissOperateMenu(Activity activity) {
		if (menuSelect != null && menuSelect.isShowing()) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = 1f;
			activity.getWindow().setAttributes(lp);
			menuSelect.dismiss();
		}
	}

	private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";

	/**
	 * Serves prebuilt rows from the activity's views list instead of inflating or recycling them,
	 * so convertView is ignored. getCount comes from files, so files and views must be rebuilt
	 * together through initViews, or getView can index past the end.
	 */
	class MyFileShareItemAdapter extends BaseAdapter {
		public List<FileShare> files;
		public View.OnClickListener listener;

		/**
		 * The context isn't stored; listener is the activity itself, and initViews wires it to
		 * every row checkbox.
		 */
		public MyFileShareItemAdapter(Context context, List<FileShare> fileList, View.OnClickListener listener) {
			this.files = fileList;
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reached only when dispatchKeyEvent has not consumed back, that is, outside selection
		// mode. It stops a running request, reports request code 0 and result code 201 with an
		// empty intent to DocumentFragment, then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDocumentService != null) {
				if (mDocumentService.mRequestAPI != null)
					mDocumentService.mRequestAPI.setIsRun(false);
			}
			Intent intent = new Intent();
			if (documentFragment != null) {
				documentFragment.disposeActivityResult(0, 201, intent);
			}
			finish();
			return true;
		}
		return false;
	}

	private final int SORTSTATE_MAX = 1;
	private final int SORTSTATE_MIN = -1;
	private final int SORTSTATE_EQUALS = 0;
	private boolean chooseImg_visible = false;
	private List<FileShare> files = new ArrayList<FileShare>();// 文件夹与文件对象集合
	/**
	 * One entry per list level, with the list on screen on top. A refresh replaces the top entry,
	 * while a fresh load pushes a new one.
	 */
	private Stack<List<FileShare>> viewStack = new Stack<List<FileShare>>();
	/**
	 * When this stack is non-empty, onRefresh reloads the child folder of the id on top instead of
	 * the share list.
	 */
	public Stack<String> parentIdStack = new Stack<String>();
	private FileItem parentItem;
	/**
	 * 记录页面title的栈
	 */
	public Stack<String> titleStack = new Stack<String>();
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;
	public int mPage = 0;
	private String titleStr = "";
	/**
	 * 创建文件夹
	 */
	Dialog createFileDialog;
	Dialog fileCancelCollectDialog;
	Dialog fileDownloadDialog;
	Dialog fileMoreDialog;
	Dialog filePublicDialog;
	Dialog fileRenameDialog;
	Dialog fileShareDialog;
	private Dialog mDialog;
	private TextView tv_fileShare;
	private TextView tv_fileDownload;
	private TextView tv_fileRename;
	private TextView tv_fileMove;
	private TextView tv_fileDelete;
	private TextView tv_fileMore;
	private TextView multi_file_delete;
	private TextView multi_file_move;

	private TextView unshare_txt;
	private TextView copy_link;
	private TextView tv_selectall;
	private TextView tv_selectnews;
	private TextView mCollectCancel;
	private TextView mCollectCancelBack;

	private LinearLayout title_layout;
	/**
	 * The row the list scrolls to after each reload. It is set to the index of the last ticked
	 * checkbox and reset to 0 on refresh.
	 */
	private int currentClickFileItemPosition;
	/**
	 * Built with the no-argument constructor, so it runs messages on the looper of the thread that
	 * created the activity; every list and view change after a request happens here.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissOperateMenu(FileShareActivity.this);
			switch (msg.what) {
			case NET_ERROR:
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				ProgressUtil.dismissProgressDialog();
				// Ends the pull indicator only when a refresh was in flight, and clears the flag
				// so the next load counts as a new level.
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					isRefresh = false;
				}
				Toast.makeText(FileShareActivity.this, getString(R.string.network_info), Toast.LENGTH_LONG).show();
				break;
			case Constants.UNSHAREFILE: // 取消分享完成
				// The first inner list holds the tokens that were unshared, and for each one only
				// the first share with that token is removed. With files holding tokens a, b and c
				// and unshared tokens a and c, files ends as just b; unknown tokens are skipped.
				List<List<String>> unShareFileList = (List<List<String>>) msg.obj;
				List<String> unShareFileInfo = unShareFileList.get(0);
				for (String fileId : unShareFileInfo) {
					for (Iterator<FileShare> iterator = files.iterator(); iterator.hasNext();) {
						FileShare item = iterator.next();
						if (item.getToken().equals(fileId)) {
							iterator.remove();
							break;
						}
					}
				}
				// The rows are rebuilt and selection mode is left, because the old checkbox
				// indexes no longer match files.
				adapter.files = files;
				initViews(files);
				isChooseTitle = false;
				chooseImg_visible = false;
				setTitle(FileShareActivity.this);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				// The current level is replaced rather than stacked, so the depth of viewStack is
				// unchanged.
				if (!viewStack.isEmpty())
					viewStack.pop();
				viewStack.push(files);
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				DialogUtil.showPopupGreenwindow(FileShareActivity.this,
						getString(R.string.tv_file_op_unshare_success));
				break;
			case Constants.GETFILESHARES: // 分享列表
				// The received list replaces files outright, and adapter.files and the rows are
				// rebuilt from it before the adapter is set again.
				files = (ArrayList<FileShare>) msg.obj;
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);

				// A refresh swaps the top of viewStack and titleStack, keeping their depth; a
				// plain load pushes one more level onto both.
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())
						viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())
						titleStack.pop();
					titleStack.push(titleStr);

					// If selection mode survived the refresh, its title is reset to a count of
					// zero, matching the chooseNum that initViews cleared.
					if (isChooseTitle) {
						chooseTitleStr = FileShareActivity.this
								.getString(R.string.document_title_text3);
						chooseNum = 0;
						setChooseTitle(FileShareActivity.this);
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			case Constants.UNSHAREFILEFAILURE: // 显示提示信息
				dimssLoading();
				DialogUtil.showPopupGreenwindow(FileShareActivity.this, (String) msg.obj);
				break;
			case Constants.CREATEFILESHARE: // 分享链接
				FileShare fileShare = (FileShare) msg.obj;
				// The link is http_urlString followed by the token. A password is appended unless
				// it is null or the literal text null.
				String url = Constants.http_urlString + fileShare.getToken();
				if (fileShare.getPassword() != null && !fileShare.getPassword().equals("null")) {
					url += " 访问密码：" + fileShare.getPassword();
				}
				ProgressUtil.dismissProgressDialog();
				ClipboardManager cmb;
				// The link is copied only when share_to is copy; share_to must already be set when
				// this message arrives.
				if (share_to.equals("copy")) {
					cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(url.trim());
					DialogUtil.showPopupGreenwindow(FileShareActivity.this, getString(R.string.share_success));
				} 
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True from onRefresh until the matching result or error message is handled; it decides
	 * whether a loaded list replaces the top level or pushes a new one.
	 */
	private boolean isRefresh;

	/**
	 * Count of ticked rows, kept by hand in onClick and onItemClick; initViews resets it to 0.
	 */
	private int chooseNum = 0;

	// 获得选中文件的分享链接
	private String getFileIdStr(String url) {
		// Starts from url and appends, for each ticked row in list order, a link line, plus a
		// password line if a real password exists. For tokens t1 with no password and t2 with
		// password p, the result is the t1 link, a newline, the t2 link, a newline, then the
		// password label with p and a newline. With nothing ticked, only url is returned.
		StringBuffer fileIdStr = new StringBuffer(url);
		if (checkBoxList.size() > 0) {
			for (int i = 0; i < checkBoxList.size(); i++) {
				CheckBox cb = checkBoxList.get(i);
				if (cb.isChecked()) {
					int index = Integer.parseInt(cb.getTag().toString());
					FileShare file = files.get(index);
					if (file != null) {
						String url2 = Constants.http_urlString + file.getToken() + "\n";
						if(!TextUtils.isEmpty(file.getPassword()) && !file.getPassword().equals("null")){
							url2 += "访问密码：" + file.getPassword() + "\n";
						}
						fileIdStr.append(url2);
					}
				}
			}
		}
		return fileIdStr.toString();
	}

	// 获得选中文件的分享token，以逗号分隔
	private String getFileTokenStr() {
		// Joins the tokens of ticked rows with commas: ticked t1 and t3 build "t1,t3," and the
		// trailing comma is dropped. With nothing ticked the result is empty, which the unshare
		// action treats as no selection.
		StringBuffer fileIdStr = new StringBuffer();
		if (checkBoxList.size() > 0) {
			for (int i = 0; i < checkBoxList.size(); i++) {
				CheckBox cb = checkBoxList.get(i);
				if (cb.isChecked()) {
					int index = Integer.parseInt(cb.getTag().toString());
					FileShare file = files.get(index);
					if (file != null) {
						fileIdStr.append(file.getToken() + ",");
					}
				}
			}
		}
		if (fileIdStr.length() > 0)
			fileIdStr.deleteCharAt(fileIdStr.length() - 1);
		return fileIdStr.toString();
	}

	private List<FileItem> folderList = new ArrayList<FileItem>();

	/**
	 * Restores the normal title bar, whose left and right buttons both route clicks back to
	 * onClick; the final false is passed straight to TitleUtil.
	 */
	public void setTitle(Activity activity) {

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("layoutId", R.layout.common_titlebar);
		paramMap.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewMapList = new ArrayList<Map<String, Object>>();

		Map<String, Object> viewMap1 = new HashMap<String, Object>();
		viewMap1.put("view_id", R.id.common_titlebarleft_btn);
		viewMap1.put("view_text", activity.getString(R.string.app_title_lefttxt2));
		viewMap1.put("view_bg", R.color.transparent);
		viewMap1.put("view_listener", this);
		viewMapList.add(viewMap1);

		Map<String, Object> viewMap2 = new HashMap<String, Object>();
		viewMap2.put("view_id", R.id.common_titlebarcenter_txtv);
		viewMap2.put("view_text", activity.getString(R.string.document_title_lefttx4));
		viewMapList.add(viewMap2);

		Map<String, Object> viewMap3 = new HashMap<String, Object>();
		viewMap3.put("view_id", R.id.common_titlebarright_btn);
		viewMap3.put("view_listener", this);
		viewMapList.add(viewMap3);

		TitleUtil.getTitleUtil().setTitle(activity, paramMap, viewMapList, false);
	}

	/**
	 * Builds the selection-mode title bar. The left button shows chooseTitleStr, which onClick
	 * uses as a toggle between ticking and clearing all rows; the centre fills the choosetitle
	 * format with chooseNum; the right button cancels. Call it after each change to chooseNum or
	 * chooseTitleStr, since the count is only read here.
	 */
	public void setChooseTitle(Activity activity) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("layoutId", R.layout.common_titlebar);
		paramMap.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewMapList = new ArrayList<Map<String, Object>>();

		Map<String, Object> viewMap1 = new HashMap<String, Object>();
		viewMap1.put("view_id", R.id.common_titlebarleft_btn);
		viewMap1.put("view_text", chooseTitleStr);
		viewMap1.put("view_bg", R.color.transparent);
		viewMap1.put("view_listener", this);
		viewMapList.add(viewMap1);

		Map<String, Object> viewMap2 = new HashMap<String, Object>();
		viewMap2.put("view_id", R.id.common_titlebarcenter_txtv);
		viewMap2.put("view_text", String.format(activity.getString(R.string.choosetitle), String.valueOf(chooseNum)));
		viewMapList.add(viewMap2);

		Map<String, Object> viewMap4 = new HashMap<String, Object>();
		viewMap4.put("view_id", R.id.common_titlebarroot_btn);
		viewMapList.add(viewMap4);
		Map<String, Object> viewMap3 = new HashMap<String, Object>();
		viewMap3.put("view_id", R.id.common_titlebarright_btn);
		viewMap3.put("view_text", activity.getString(R.string.choose_cancel));
		viewMap3.put("view_bg", R.color.transparent);
		viewMap3.put("view_listener", this);
		viewMapList.add(viewMap3);

		TitleUtil.getTitleUtil().setTitle(activity, paramMap, viewMapList, false);
	}

	private String mFilePath;

	/**
	 * Shows the action popup at the bottom of the main layout and wires its copy-link and unshare
	 * items to onClick. It runs on every checkbox tap, so the listeners are set again each time.
	 */
	private void showSelectPopupWindows() {
		menuSelect.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
		copy_link = (TextView) menuSelectView.findViewById(R.id.multi_file_copy_link);
		copy_link.setOnClickListener(this);
		unshare_txt = (TextView) menuSelectView.findViewById(R.id.multi_file_unshare);
		unshare_txt.setOnClickListener(this);
	}

	private boolean isShareWithPwd = false;

	/**
	 * Copies a checkbox's ticked state into isShareWithPwd; clicks from other view types are
	 * ignored.
	 */
	private View.OnClickListener generatePwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof CheckBox) {
				if (((CheckBox) v).isChecked()) {
					isShareWithPwd = true;
				} else {
					isShareWithPwd = false;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Title bar buttons, row checkboxes and popup items all arrive here and are dispatched by
		// view id.
		switch (v.getId()) {
		case R.id.iv_file_choose:
			// CompoundButton toggles before it calls the click listener, so isChecked already
			// gives the new state: ticking increments chooseNum and unticking decrements it.
			if (v instanceof CheckBox) {
				chooseImg_visible = true;
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					chooseNum++;
					currentClickFileItemPosition = Integer.parseInt(cb.getTag().toString());
					((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				} else {
					chooseNum--;
					((View) v.getParent()).setBackgroundColor(Color.WHITE);
				}
				// The left label becomes the clear-all text only when every row is ticked, and the
				// tick-all text otherwise. With three rows, ticking the third gives a chooseNum of
				// 3 and the clear-all label.
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();
				isChooseTitle = true;
				setChooseTitle(FileShareActivity.this);
				showSelectPopupWindows();

			}
			break;
		case R.id.common_titlebarleft_layout:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_btn:
			// In selection mode the left button toggles. The tick-all label ticks every row and
			// sets chooseNum to the row count, and the clear-all label unticks all rows and sets
			// it to 0. setChecked doesn't call the click listener, so the count is set here
			// directly.
			if (isChooseTitle) {
				if (chooseTitleStr != null && chooseTitleStr.equals(FileShareActivity.this.getString(R.string.document_title_text3))) {
					for (CheckBox checkBox : checkBoxList) {
						if (!checkBox.isChecked())
							checkBox.setChecked(true);
					}
					chooseNum = checkBoxList.size();
					chooseTitleStr = getString(R.string.document_title_text4);
					setChooseTitle(FileShareActivity.this);
				} else if (chooseTitleStr != null && chooseTitleStr.equals(FileShareActivity.this.getString(R.string.document_title_text4))) {
					for (CheckBox checkBox : checkBoxList) {
						if (checkBox.isChecked())
							checkBox.setChecked(false);
					}
					chooseNum = 0;
					chooseTitleStr = getString(R.string.document_title_text3);
					setChooseTitle(FileShareActivity.this);
				}
			} else {
				// Outside selection mode the left button leaves the screen the same way the back
				// key does in onKeyDown.
				if (mDocumentService != null) {
					if (mDocumentService.mRequestAPI != null)
						mDocumentService.mRequestAPI.setIsRun(false);
				}
				Intent intent = new Intent();
				if (documentFragment != null)
					documentFragment.disposeActivityResult(0, 201, intent);
				finish();
			}
			break;
		case R.id.common_titlebarright_btn:
			// Cancel rebuilds the rows, so every checkbox comes back unticked and hidden, then
			// closes the popup.
			if (isChooseTitle) {
				isChooseTitle = false;
				setTitle(FileShareActivity.this);
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
			}
			break;
		case R.id.multi_file_copy_link:
			// Without network this leaves selection mode through showOperateToast; with no rows
			// ticked it only shows a hint.
			if (NetworkUtil.isAvailable(FileShareActivity.this)) {
				if (chooseNum > 0) {
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// With an empty prefix, getFileIdStr returns only the links of ticked rows,
					// and the clipboard is written only if that text is non-empty.
					String shareUrl = getFileIdStr("");
					if (!TextUtils.isEmpty(shareUrl)) {
						cmb.setText(shareUrl);
						DialogUtil.showPopupGreenwindow(FileShareActivity.this, getString(R.string.share_success));
					}
					TrackingUtil.setTrackCollect("12", "1203205");
				} else {
					Toast.makeText(FileShareActivity.this, FileShareActivity.this.getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		case R.id.multi_file_unshare:
			// Here the empty-token check, not chooseNum, decides whether anything is selected.
			String tokens = getFileTokenStr();
			if (TextUtils.isEmpty(tokens)) {
				Toast.makeText(FileShareActivity.this, FileShareActivity.this.getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
				break;
			}
			ProgressUtil.showProgressDialog(FileShareActivity.this, getString(R.string.share_unshare_linking));
			// Success comes back as UNSHAREFILE, which removes the rows and closes the progress
			// dialog; a failure arrives as NET_ERROR.
			mDocumentService.unShareFile(tokens, this);
			TrackingUtil.setTrackCollect("12", "1203007");
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the message and, if selection mode is on, clears its flags, rebuilds the rows and
	 * closes the popup; it doesn't call setTitle.
	 */
	private void showOperateToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		if (isChooseTitle) {
			isChooseTitle = false;
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
	}

	@Override
	public void onRefresh() {
		// The scroll target is reset so the reloaded list opens at the top.
		currentClickFileItemPosition = 0;
		// Without network the pull indicator is closed at once and no request is made.
		if (!(NetworkUtil.isAvailable(this))) {
			showOperateToast(getString(R.string.network_unable));
			mPullDownView.notifyDidDocumentRefresh();
			return;
		}
		isRefresh = true;
		// With a folder id on parentIdStack, the child list of that folder is requested; otherwise
		// the share list is requested, and it arrives as GETFILESHARES.
		if (parentIdStack != null && parentIdStack.size() > 0) {
			mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
		} else {
			mDocumentService.getFileshares(this);
		}
	}

	@Override
	public void onMore() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows whose root id is file_item react, and outside selection mode a tap does
		// nothing once the network check passes.
		if (view.getId() == R.id.file_item) {
			if (!(NetworkUtil.isAvailable(this))) {
				showOperateToast(getString(R.string.network_unable));
				return;
			}
			if (chooseImg_visible) {
				// A row tap toggles the checkbox by hand and adjusts chooseNum, since setChecked
				// doesn't reach the checkbox's click listener; the label rule is the same as in
				// onClick.
				CheckBox cb = (CheckBox) view.findViewById(R.id.iv_file_choose);
				if (!cb.isChecked()) {
					cb.setChecked(true);
					chooseNum++;
					view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				} else {
					cb.setChecked(false);
					chooseNum--;
					view.setBackgroundColor(Color.WHITE);
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();
				setChooseTitle(FileShareActivity.this);
			}
		}
	}

	@Override
	public void onCallback(Object data, boolean isSuccess, int type) {
		// Each listed success type is forwarded unchanged as a Message, with what set to the type
		// and obj to the data; other success types are dropped. Any failure, whatever its type,
		// becomes NET_ERROR. Forwarded types that mHandler doesn't handle fall to its default
		// case.
		if (mHandler != null) {
			if (isSuccess) {
				Message msg = new Message();
				switch (type) {
				case Constants.GETPRIVACYROOTFOLDER:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETPRIVACYFOLDERCHILD:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETFILEFAVORITES:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.FILEUNFAVORITE:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.CREATEFILESHARE:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETFILESHARES:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				case Constants.UNSHAREFILE:
					msg.obj = data;
					msg.what = type;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			} else {
				mHandler.sendEmptyMessage(NET_ERROR);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key action isn't checked, so in selection mode the first back event, the press, is
		// consumed and leaves the mode. With the mode now off, later back events go to super, so a
		// second press reaches onKeyDown and leaves the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isChooseTitle) {
				isChooseTitle = false;
				setTitle(FileShareActivity.this);
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Releases nothing of its own; a running request is only stopped on the back-key and
		// left-button exit paths.
		super.onDestroy();
	}
}
