/*
 * Lists the files and folders returned by getFileFavorites in a pull-to-refresh list. Files open
 * by extension, folder rows open the folder, and a multi-select mode lets the user unfavorite,
 * share or batch-download the checked rows. Requests go through DocumentService with this activity
 * as the ThreadCallback; onCallback wraps each result in a Message for mHandler, which updates
 * files, the prebuilt row views and the navigation stacks on the main thread. Single-file
 * downloads run in DownloadFileService and report back by broadcast to
 * DownloadDocumentOnlineReceiver, which also forwards into mHandler. Rows are built eagerly by
 * initViews, so each change to files must be followed by initViews before the adapter is notified.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.R;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.MixComparatorUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 我的收藏界面
 */
@SuppressLint("NewApi")
public class FileCollectActivity extends Activity implements OnClickListener, ThreadCallback, OnPullDownListener,
		OnItemClickListener {

	// 全局变量
	public static boolean isDocumentUpload = false; // 文档上传的标志
	/**
	 * Static fields live on the class, so their values outlast any single instance of this screen
	 * and are shared with every other class that reads them.
	 */
	public static String rootId = ""; // 当前菜单项的根目录id
	public static boolean isPrivileges = false; // 是否具有管理员权限
	public static boolean isExit = false; // 文档是否退出
	/**
	 * Set in onItemClick just before the isCanLookup request and read back when the ISCANLOOKUP
	 * answer arrives, so the handler can pass that file's id, name and revision number to
	 * ModelBrowser.
	 */
	private static FileItem currentClickFile; // 点击在线浏览时的文件项
	/**
	 * Return values of both comparators: SORTSTATE_MIN puts the first argument earlier,
	 * SORTSTATE_MAX puts it later, SORTSTATE_EQUALS keeps their relative order.
	 */
	private final int SORTSTATE_MAX = 1; // 大于
	private final int SORTSTATE_MIN = -1; // 小于
	private final int SORTSTATE_EQUALS = 0; // 相等

	private LayoutInflater inflater; // 获取xml的对象
	private ListView lv_files; // 展示文件的列表
	/**
	 * Its getView hands back rows from views, so the adapter shows correct rows only once
	 * initViews has rebuilt views for the current files.
	 */
	private MyFileItemAdapter adapter; // 展示的文件适配器
	/**
	 * Turned on by the first checkbox tap; while it is true, initViews shows every checkbox and a
	 * row tap toggles selection instead of opening the file.
	 */
	private boolean chooseImg_visible = false; // 选择图标是否显示
	/**
	 * Maps a folder id to its depth below a folder the user checked: checked folders are 0 and
	 * their subfolders 1. getDownloadList rebuilds it and each GETCHILDFILES answer extends it.
	 */
	private Map<String, Integer> selectFiles; // 选择的id和所在父目录id集合
	private View menuSelectView; // 多选时弹出的菜单视图
	// 保存当前界面的所有文件列表集合
	private List<FileItem> files = new ArrayList<FileItem>();
	private PopupWindow menuSelect; // 选择的时候显示的PopupWindow
	private DocumentService mDocumentService; // 文档的服务类对象
	/**
	 * Row the list scrolls back to after each reload; set by a file or checkbox tap, reset to 0
	 * when a folder is opened or a refresh starts.
	 */
	private int currentClickFileItemPosition;// 当前点击的条目的位置
	/**
	 * One list per level shown: a normal load pushes, a pull-to-refresh replaces the top entry, so
	 * refreshing never deepens the stack.
	 */
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>(); // 保存每一级的文件列表
	public int publicStyle;
	// 保存菜单项父目录的id
	public Stack<String> parentIdStack = new Stack<String>();
	// 保存菜单的路径

	public Stack<String> titleStack = new Stack<String>();
	public int currentPageTag;
	private FileItem parentItem; // 父目录项
	/**
	 * Incremented each time a folder row is opened.
	 */
	public int mPage = 0;
	/**
	 * Recreated in every onCreate; the QQ share in mHandler and the result forwarding in
	 * onActivityResult both go through this one instance.
	 */
	public static Tencent mTencent; // QQ第三方接口对象
	/**
	 * Name of the folder last opened from the list; the favorites and root-folder handlers push it
	 * onto titleStack, and a refresh swaps it in for the top entry.
	 */
	private String titleStr = "";
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;
	Dialog fileShareDialog;
	private PopupWindow menu;
	/**
	 * Set by onRefresh and cleared by the next list response, which then replaces the top of
	 * viewStack and titleStack rather than pushing.
	 */
	private boolean isRefresh; // 是否刷新
	Dialog fileCancelCollectDialog;
	private Dialog mDialog;
	private LinearLayout mHeadView;
	/** 自定义下拉刷新列表view */
	private PullDownView mPullDownView;
	private ImageView animiImage;

	private FrameLayout mlv_frameLayout;
	private LinearLayout mDocument_progress_layout;
	private LinearLayout mDocument_favorite_empty_layout;
	private LinearLayout mDocument_unloginlayout;
	private Button mDocument_loginButton;
	private UserDao mUserDao;
	private DocumentDao mDocumentDao;
	private LinearLayout mDocument_emptylayout;
	private ImageView mStaff_head_deleteImageView;
	private Button mStaff_cancelbutton;
	public EditText mStaff_search;
	private String mFilePath;
	private TextView mCollectCancel;
	private TextView mCollectCancelBack;

	/** 多选菜单项 **/
	private TextView goto_txt;
	private TextView download_txt;

	private List<FileItem> folderList = new ArrayList<FileItem>(); // 数据源里文件夹集合
	/**
	 * The tap handlers keep it equal to the number of checked boxes; initViews sets it to 0
	 * because the checkboxes it creates start unchecked.
	 */
	private int chooseNum = 0; // 选择文件的个数
	/**
	 * True while the title bar shows the selection title; back, the right title button and
	 * showOperateToast read it to leave selection mode.
	 */
	public boolean isChooseTitle = false; // 是否选择了title
	/**
	 * One prebuilt row view per index of files, filled by initViews and returned as-is by the
	 * adapter.
	 */
	public ArrayList<View> views = new ArrayList<View>(); // 保存子项的view
	/**
	 * Parallel to views: the box at index i has tag i, which getFileIdStr, getFileItemList and the
	 * goto action turn back into files.get(i).
	 */
	public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>(); // 多选框列表
	/**
	 * Left title button label, which also serves as state: document_title_text3 means the next tap
	 * checks every box, document_title_text4 means it clears them.
	 */
	private String chooseTitleStr = null; // 多选时标题左侧按钮显示的字符串
	private TextView cancel_collect_txt; // 取消收藏
	private TextView share_txt; // 分享
	private RequestAPI mRequestAPI;
	private View mRootView; // 根View
	/**
	 * Sent by onCallback for every unsuccessful request, whatever its callid.
	 */
	private final int NET_ERROR = -1; // 网络错误

	/**
	 * 下载进度视图
	 */
	private DownloadImageView mDownloadProsses;
	private ProgressBar mDownloadProgressBar;

	/**
	 * Used for its class when the download service is started, and torn down in onDestroy.
	 */
	private DownloadFileService mDownloadFileService = new DownloadFileService(); // 下载服务
	/**
	 * Files queued for a batch download: the checked files plus every file found inside checked
	 * folders, down to the depth limit.
	 */
	private List<FileItem> downloadList = new ArrayList<FileItem>(); // 下载文件集合
	/**
	 * Folder ids whose children still have to be requested; they are popped one at a time, so only
	 * one getChildFiles request runs at once.
	 */
	private Stack<String> fileWaiting = new Stack<String>(); // 保存所选文件夹的id集合
	private UploadFilePopupWindow menuWindow;

	Dialog fileDownloadDialog;
	private TextView tv_fileDownload;
	Dialog filePublicDialog;
	Dialog fileMoreDialog;
	// 显示更多菜单
	private TextView tv_fileMore;
	// 显示删除菜单
	private TextView tv_fileDelete;
	private TextView tv_fileRename;
	private TextView tv_fileShare;
	private ImageView fileRootImg;
	// 下载广播接收器
	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;

	private LinearLayout title_layout;
	// 分享方式
	private String share_to;
	/**
	 * Taken from the ActivityManagerUtil registry and may be null; when present it receives
	 * request 0 with result 201 as this screen closes.
	 */
	private DocumentFragment documentFragment;
	private TextView multi_file_move;
	private TextView multi_file_delete;
	private TextView tv_fileMove;
	Dialog fileRenameDialog;
	Dialog createFileDialog;
	private TextView tv_selectall;
	private TextView tv_selectnews;

	/**
	 * Follows the password checkbox in the share dialog through generatePwdListener and is passed
	 * to every shareFile request.
	 */
	private boolean isShareWithPwd = false;
	// 微信分享
	private IWXAPI api;
	private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";

	// 定义接口回调对象
	private ThreadCallback callback;

	/**
	 * Message codes for download broadcasts; mHandler handles them alongside the Constants request
	 * codes that onCallback forwards.
	 */
	private final int DOWNLOAD_START = 1;
	private final int DOWNLOAD_PROGRESS = 2;
	private final int DOWNLOAD_DONE = 3;
	private final int DOWNLOAD_FAILURE = 4;

	// 处理请求回调和下载广播的消息
	private Handler mHandler = new Handler() {
		// The no-argument Handler constructor runs while the activity is being constructed, so the
		// handler binds to that thread's looper; every case here runs on the main thread, one
		// message at a time.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message, including download progress, first closes the multi-select popup.
			dismissOperateMenu(FileCollectActivity.this);
			switch (msg.what) {
			// 网络错误
			case NET_ERROR:
				// Clears every loading indicator so the screen is not left spinning after a failed
				// request.
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(FileCollectActivity.this, getString(R.string.network_info), Toast.LENGTH_LONG).show();
				break;
			// 文件列表返回
			case Constants.GETFILEFAVORITES:
				files = (ArrayList<FileItem>) msg.obj;
				// Sorting comes before initViews because the row views and checkbox tags are built
				// in the order of files. setAdapter is called again so the list drops any rows it
				// still holds from the old views.
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Scrolls back to the remembered row, which is 0 after a refresh or a folder
				// change.
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				// A refresh swaps the top of viewStack and titleStack for the new data; a first
				// load pushes. For example, favorites loaded and then refreshed twice still leave
				// one entry on each stack.
				if (isRefresh) {
					// 通知程序下拉刷新结束
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty()) {
						viewStack.pop();
					}
					viewStack.push(files);
					if (!titleStack.isEmpty()) {
						titleStack.pop();
					}
					titleStack.push(titleStr);
					// In selection mode the label goes back to document_title_text3 and the count
					// to 0, matching the unchecked boxes initViews just made.
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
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
			// 取消收藏结果
			case Constants.FILEUNFAVORITE:
				String result = msg.obj.toString();
				dimssLoading();
				// Only the exact answer "success" counts; any other string shows the failure
				// popup, and both paths reload the list.
				if (result != null && "success".equals(result)) {
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "取消收藏成功");
				} else {
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "取消收藏失败");
				}
				// onRefresh sets isRefresh, so the reload replaces the top stack entries and the
				// unfavorited items drop out of the list.
				onRefresh();
				chooseNum = 0;
				setChooseTitle(FileCollectActivity.this);
				break;
			// 逐级获取待下载文件夹中的文件，全部获取后开始下载
			case Constants.GETCHILDFILES:
				// Marks the folder whose children just arrived as fetched, before its subfolders
				// are queued as unfetched.
				folderState.put(currentReqestFileId, true);
				for (FileItem child : (List<FileItem>) msg.obj) {
					if (child.isFolder()) {
						fileWaiting.push(child.getId());
						// Depth worked through selectFiles: a checked folder A is 0, its subfolder
						// B finds A as parent and gets 1, and B's subfolder C finds B and gets 2,
						// which stops the batch. A child whose parent is not in selectFiles keeps
						// depth 0 and is not recorded.
						int depth = 0;
						if (selectFiles.get(child.getId()) != null) {
							depth = selectFiles.get(child.getId()) + 1;
							selectFiles.put(child.getId(), depth);
						} else if (selectFiles.get(child.getParentId()) != null) {
							depth = selectFiles.get(child.getParentId()) + 1;
							selectFiles.put(child.getId(), depth);
						}
						// Returning here ends the walk: no further getChildFiles request is sent
						// and the transfer screen is not opened for this batch.
						if (depth >= 2) {
							DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "我们只支持两级深度文件夹下载哦!请进去选择文件夹");
							return;
						}
						folderState.put(child.getId(), false);
					} else {
						downloadList.add(child);
					}
				}
				// A folder still marked false has not been fetched, so the next id is popped and
				// requested. Its answer comes back to this case, which makes the walk sequential
				// until every folder is true.
				if (folderState.containsValue(false)) {
					currentReqestFileId = fileWaiting.pop();
					mDocumentService.getChildFiles(FileCollectActivity.this, currentReqestFileId);
				} else if (downloadList.size() == 0) {
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "此文件夹下没有文件要下载");
				} else {
					toTransforActivity();
				}
				break;
			// 是否可以在线浏览
			case Constants.ISCANLOOKUP:
				ProgressUtil.dismissProgressDialog();
				String result_msg = (String) msg.obj;
				// The server answer is compared with the string "true"; anything else shows the
				// too-complex notice instead of opening ModelBrowser.
				if (result_msg.equals("true")) {
					Intent intent = new Intent();
					intent.putExtra("fileId", currentClickFile.getId());
					intent.putExtra("fileName", currentClickFile.getName());
					intent.putExtra("revisionNumber", currentClickFile.getRevisionNumber());
					intent.setClass(FileCollectActivity.this, ModelBrowser.class);
					startActivity(intent);
				} else {
					Toast.makeText(FileCollectActivity.this, "模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// 分享
			case Constants.CREATEFILESHARE:
				FileShare share = (FileShare) msg.obj;
				// The link is http_urlString plus the share token, and a password other than null
				// or the text "null" is added on a new line. For example, token abc with password
				// p1 gives http_urlString + "abc", a line break, then 访问密码：p1.
				String share_url = Constants.http_urlString + share.getToken();
				if (share.getPassword() == null || share.getPassword().equals("null")) {
				} else {
					share_url += "\n" + "访问密码：" + share.getPassword();
				}
				ProgressUtil.dismissProgressDialog();
				// share_to is assigned right after shareFile in the tapped listener. This handler
				// runs on the same main thread, so the answer cannot be handled before that
				// onClick returns, and share_to is already set here.
				if (share_to.equals("copy")) {
					// 获取剪贴板管理器：
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// 放入字符串
					cmb.setText(share_url);
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this, getString(R.string.share_success));
				} else if (share_to.equals("wechat")) {
					WXTextObject textObj = new WXTextObject();
					textObj.text = share_url;
					// WeChat must be installed for sendReq; otherwise only a toast is shown.
					if (api.isWXAppInstalled()) {
						WXMediaMessage message = new WXMediaMessage();
						message.mediaObject = textObj;
						message.description = share_url;
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("text");
						req.message = message;
						// WXSceneSession sends the text to a WeChat chat rather than to the
						// timeline.
						req.scene = SendMessageToWX.Req.WXSceneSession;
						api.sendReq(req);
					} else {
						Toast.makeText(FileCollectActivity.this, "您还未安装微信客户端", 0).show();
					}
				} else if (share_to.equals("qq")) {
					// QQ gets the bare link as both target and title; any password travels in the
					// summary instead of inside the link text.
					FileShare share_qq = (FileShare) msg.obj;
					String share_qq_url = Constants.http_urlString + share_qq.getToken();
					Bundle bundle = new Bundle();
					bundle.putString("targetUrl", share_qq_url);
					bundle.putString("title", share_qq_url);
					if (share_qq.getPassword() == null || share_qq.getPassword().equals("null")) {
					} else {
						bundle.putString("summary", "访问密码：" + share_qq.getPassword());
					}
					bundle.putString("appName", "??我在测试");
					bundle.putString("site", "示例网盘YOUR_QQ_APP_ID");
					mTencent.shareToQQ(FileCollectActivity.this, bundle, shareQQIUiListener);
				} else {
					// Any other share_to value, which the email listener sets to "email", opens
					// the system chooser with a plain-text mail intent.
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					// 设置邮件格式
					email.setType("text/plain");
					String emailSubject = "来自示例网盘的分享文件";
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					email.putExtra(android.content.Intent.EXTRA_TEXT, share_url);
					// 调用系统的邮件系统
					startActivityForResult(Intent.createChooser(email, "请选择邮件发送软件"), 1001);
				}
				break;
			// 文件列表返回
			case Constants.GETPRIVACYROOTFOLDER:
				// Same list handling as the favorites case, plus showing the title bar and
				// rebuilding folderList from the folders in the new list.
				mDocument_progress_layout.setVisibility(View.GONE);
				title_layout.setVisibility(View.VISIBLE);
				files = (ArrayList<FileItem>) msg.obj;
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				folderList.clear();
				for (FileItem fileItem : files) {
					if (fileItem.isFolder()) {
						folderList.add(fileItem);
					}
				}
				if (isRefresh) {
					// 通知程序下拉刷新结束
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty()) {
						viewStack.pop();
					}
					viewStack.push(files);
					if (!titleStack.isEmpty()) {
						titleStack.pop();
					}
					titleStack.push(titleStr);
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
				}
				dimssLoading();
				ProgressUtil.dismissProgressDialog();
				break;
			// 文件列表返回
			case Constants.GETPRIVACYFOLDERCHILD:
				// Only viewStack changes here; onItemClick already pushed the folder's title onto
				// titleStack when the folder was opened.
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				if (isRefresh) {
					// 通知程序下拉刷新结束
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty()) {
						viewStack.pop();
					}
					viewStack.push(files);
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			// 下载
			case DOWNLOAD_START:
				// The maximum is the fileSize broadcast at start, and later DOWNLOAD_PROGRESS
				// positions fill the bar against it. The null check covers broadcasts that arrive
				// when no download dialog has been shown.
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setMax(msg.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setProgress(msg.arg1);
				}
				break;

			// 下载完成，页面重新刷新
			case DOWNLOAD_DONE:
				// Clearing the dialog references makes a later download build a new dialog.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// Rebuilding the rows makes initViews read the download state from DocumentDao
				// again, so the downloaded icon can appear.
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(0);
				// A name that resolves outside the download directory gives null, so nothing is
				// opened.
				File file = resolveDownloadFile((String) msg.obj);
				if (file != null) {
					Util.openFile(FileCollectActivity.this, file);
				}
				break;
			// 下载失败，删除已经下载的缓存
			case DOWNLOAD_FAILURE:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				String fileName = (String) msg.obj;
				// The partial file is removed, and stopDownload then interrupts the download
				// threads so nothing writes to it again.
				deleteTempFile(fileName);
				Toast.makeText(FileCollectActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
				stopDownload(fileName);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Receives the outcome of shareToQQ, including results that come back through
	 * onActivityResult.
	 */
	private IUiListener shareQQIUiListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享已完成");
			System.out.println("分享已完成");
		}

		@Override
		public void onCancel() {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享已取消");
			System.out.println("分享已取消");
		}

		@Override
		public void onError(UiError arg0) {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享出错");
		}

	};

	/**
	 * 注册下载文件事件接收器
	 *
	 */
	private void registerDownloadAttachmentReciver() {
		// The null check keeps a second call from registering the receiver twice; onCreate
		// registers it and onDestroy unregisters it.
		if (mDownloadDocumentOnlineReceiver == null) {
			mDownloadDocumentOnlineReceiver = new DownloadDocumentOnlineReceiver();
			IntentFilter filter = new IntentFilter();
			// These action strings must match the ones DownloadDocumentOnlineReceiver compares
			// against and the ones the download service broadcasts.
			filter.addAction("com.gardevik.mp.DownloadFile.Start");
			filter.addAction("com.gardevik.mp.DownloadFile.Progress");
			filter.addAction("com.gardevik.mp.DownloadFile.Done");
			filter.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadDocumentOnlineReceiver, filter);
		}
	}

	/**
	 * 注销文档下载广播接收器
	 *
	 */
	public void UnRegisterDownloadAttachmentReciver() {
		// Setting the field to null makes a second call do nothing, which matters because
		// unregistering a receiver that is not registered throws.
		if (mDownloadDocumentOnlineReceiver != null) {
			unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}

	private void regToWx() {
		// The api object made here is used by the WeChat branch of the CREATEFILESHARE case.
		api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
		api.registerApp(APP_ID_WEIXIN);

	}

	@Override
	public void onPause() {
		// Pause and resume are reported to MobclickAgent for its session statistics.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * Set-up order matters: callback, receiver and service exist before any request, and the
	 * adapter exists before the first response, because initViews reads adapter.listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_collect);
		// 设置回调对象
		callback = this;
		// 向微信注册
		regToWx();
		// 注册下载广播
		registerDownloadAttachmentReciver();
		// QQ分享
		mTencent = Tencent.createInstance(APP_ID_QQ, this);
		// 获取文档数据库操作对象
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		// 请求服务
		if (mDocumentService == null) {
			// Created only once; onKeyDown and the left title button later reach its mRequestAPI
			// to stop running requests.
			mDocumentService = new DocumentService(this);
		}
		documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
		// Sets up the normal title bar, with this activity handling its button taps.
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this,
				getString(R.string.document_title_lefttxt3), null, null, true);
		// 列表加载框
		mDocument_progress_layout = (LinearLayout) findViewById(R.id.document_progress_layout);
		mDocument_progress_layout.setVisibility(View.GONE);
		// The animation frame starts hidden; the list response or an error hides these indicators
		// again.
		setLoadingFrame(false);
		// 展示列表
		mPullDownView = (PullDownView) this.findViewById(R.id.document_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		lv_files = mPullDownView.getListView();
		// 获取xml的对象
		inflater = LayoutInflater.from(this);
		// menuSelect, built from pop_selectmenu, is the popup that holds the multi-select actions,
		// and showSelectPopupWindows wires its buttons.
		View menuView = LayoutInflater.from(this).inflate(R.layout.pop_menu, null);
		menuSelectView = LayoutInflater.from(this).inflate(R.layout.pop_selectmenu, null);
		menu = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuSelect = new PopupWindow(menuSelectView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuView.setFocusable(true);
		menuView.setFocusableInTouchMode(true);
		menu.setFocusable(true);
		// Back on the menu view, or any touch on it, closes the multi-select popup through
		// dismissOperateMenu.
		menuView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(FileCollectActivity.this);
					result = true;
				}
				return result;
			}

		});
		menuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(FileCollectActivity.this);
				return true;
			}
		});
		// 设置文件列表适配器
		if (viewStack.size() > 0) {
			// viewStack is always empty when a new instance is created, so the else branch runs
			// and the adapter starts with the empty files list until the first response fills it.
			adapter = new MyFileItemAdapter(this, viewStack.peek(), this);
		} else {
			adapter = new MyFileItemAdapter(this, files, this);
		}
		// Row taps go to onItemClick; checkbox taps go to onClick through adapter.listener.
		lv_files.setAdapter(adapter);
		lv_files.setOnItemClickListener(this);
		lv_files.setDividerHeight(1);
		// 设置下拉刷新的分割线
		lv_files.setDivider(getResources().getDrawable(R.drawable.divider));
		// 设置可以自动获取更多
		mPullDownView.enableAutoFetchMore(true, 1);
		// 记录列表的滚动位置
		lv_files.setOnScrollListener(new OnScrollListener() {
			// Only onScroll records anything; it keeps the three scroll values in fields.
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
			}
		});
		// 获取我的收藏文件目录
		mDocumentService.getFileFavorites(this);
		// These views are looked up after the request starts. That works because the answer
		// reaches mHandler only after onCreate has returned.
		mDocument_favorite_empty_layout = (LinearLayout) findViewById(R.id.document_favorite_emptylayout);
		mlv_frameLayout = (FrameLayout) findViewById(R.id.lv_fileframelay);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tencent needs every activity result so that a QQ share started from this screen can
		// report back to shareQQIUiListener.
		Tencent.onActivityResultData(requestCode, resultCode, data, shareQQIUiListener);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void dimssLoading() {
		// Hides both the list progress layout and the animation frame.
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);
	}

	public void setLoadingFrame(boolean show) {
		animiImage = (ImageView) findViewById(R.id.document_animation);
		// The ImageView's background must be an AnimationDrawable, or this cast fails.
		AnimationDrawable animi = (AnimationDrawable) animiImage.getBackground();
		if (show) {
			animiImage.setVisibility(View.VISIBLE);
			// Stopping before starting restarts the animation from its first frame, since start
			// has no effect while it is already running.
			animi.stop();
			animi.start();
		} else {
			animiImage.setVisibility(View.GONE);
			animi.stop();
		}
	}

	// 获取工作空间数据
	private List<Map<String, Object>> getData(List<Workspace> workspaces1) {
		// Builds one map per workspace holding a short title, the Workspace itself and whether it
		// is the current one. When no list is passed, the workspaces come from UserDao.
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		mUserDao = new UserDao(this);
		List<Workspace> workspaces;
		if (workspaces1 == null) {
			workspaces = mUserDao.getWorkspaces();
		} else {
			workspaces = workspaces1;
		}
		int len = workspaces.size();
		for (int i = 0; i < len; i++) {
			Workspace workspace = workspaces.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			// Names longer than 6 characters are cut to 6 characters plus "...", so the
			// 12-character name ProjectAlpha becomes Projec...
			map.put("title", workspace.getName().length() > 6 ? workspace.getName().subSequence(0, 6) + "..." : workspace
					.getName());
			map.put("workspace", workspace);
			if (workspace.getId().equals(Constants.currentWorkspaceId)) {
				map.put("isSelect", true);
			} else {
				map.put("isSelect", false);
			}
			dataList.add(map);
		}
		return dataList;
	}

	// 根据返回的文件对象初始化文件列表
	private void initViews(List<FileItem> files) {
		// Throws away all rows and checkboxes and builds fresh ones for the given list, so every
		// selection is lost and chooseNum restarts at 0.
		views.clear();
		checkBoxList.clear();
		/** 重新选择的时候,重置选择为0 **/
		chooseNum = 0;
		// An empty list swaps the list frame for the empty-favorites layout.
		if (files.size() == 0) {
			mDocument_favorite_empty_layout.setVisibility(View.VISIBLE);
			mlv_frameLayout.setVisibility(View.GONE);
		} else {
			mlv_frameLayout.setVisibility(View.VISIBLE);
			mDocument_favorite_empty_layout.setVisibility(View.GONE);
		}
		for (int i = 0; i < files.size(); i++) {
			// Every row is inflated up front with no view recycling, so the work grows with the
			// length of the list.
			View view = inflater.inflate(R.layout.file_item, null, false);
			CheckBox fileChooseCheckBox = (CheckBox) view.findViewById(R.id.iv_file_choose);
			// 设置多选框可获取焦点
			fileChooseCheckBox.setFocusable(true);
			ImageView img = (ImageView) view.findViewById(R.id.iv_file_icon);
			TextView tx = (TextView) view.findViewById(R.id.tv_file_name);
			TextView txmsg = (TextView) view.findViewById(R.id.tv_file_msg);
			ImageView downloadFileIcon = (ImageView) view.findViewById(R.id.file_download_icon);
			// In selection mode the new boxes are shown, but unchecked.
			if (chooseImg_visible) {
				fileChooseCheckBox.setVisibility(View.VISIBLE);
				fileChooseCheckBox.setFocusable(true);
			}
			FileItem item = files.get(i);
			txmsg.setVisibility(View.VISIBLE);
			// 设置显示是否已经下载
			if (!item.isFolder()) {
				// A file shows the downloaded icon when DocumentDao reports type 0 with a complete
				// download, or type 1 whether or not it is complete; folders never show it.
				if (mDocumentDao.getFileItemType(item.getId()) == 0) {
					if (mDocumentDao.isDownComplete(item.getId())) {
						downloadFileIcon.setVisibility(View.VISIBLE);
					}
				} else if (mDocumentDao.getFileItemType(item.getId()) == 1) {
					downloadFileIcon.setVisibility(View.VISIBLE);
				}
			}
			if (item.isFolder()) {
				img.setImageResource(R.drawable.folder);
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())));
				tx.setText(item.getFullName());
			} else {
				img.setImageResource(Util.getFileIcon(item.getExtension()));
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())).concat("    ").concat(
						Util.convertFileSize(item.getSize())));
				// 长文件名截断显示，保留末尾三个字符和后缀
				if (item.getName().length() >= 16) {
					// Names of 16 or more characters are shown as subStringForName(name, 16), then
					// the name's last 3 characters, a dot and the extension, so a 20-character
					// name still shows its last 3 characters.
					String tempStr = item.getName().substring(item.getName().length() - 3);
					tx.setText(Util.subStringForName(item.getName(), 16).concat(tempStr).concat(".")
							.concat(item.getExtension()));
				} else {
					tx.setText(item.getFullName());
				}
			}
			// adapter.listener is this activity, so a box tap arrives at onClick under
			// R.id.iv_file_choose.
			fileChooseCheckBox.setOnClickListener(adapter.listener);
			// The tag is the index into files, and every action on checked rows reads it back.
			fileChooseCheckBox.setTag(i);
			views.add(view);
			checkBoxList.add(fileChooseCheckBox);
		}
	}

	// 数组的排列方式
	public void sortData() {
		// Sorts files in place: folders ahead of files, folders left in their existing order,
		// files ordered by compareName.
		if (!files.isEmpty()) {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(files, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem f1, FileItem f2) {
					// Two folders compare as equal, and Collections.sort is stable, so folders
					// keep the order they had in the response.
					if (f1.isFolder() && !f2.isFolder()) {
						return SORTSTATE_MIN;
					} else if (f2.isFolder() && !f1.isFolder()) {
						return SORTSTATE_MAX;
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
	 * 自定义文件名比较
	 * 
	 * @param o1
	 * @param o2
	 * @return int
	 */
	public int compareName(String o1, String o2) {
		// Looks only at the first character of each name, upper-cased, and empty names sort first.
		// When no branch matches, the pair counts as equal.
		int retVal = SORTSTATE_EQUALS;
		// Two empty names are equal; when only one name is empty, it sorts before the other.
		if (!(MixComparatorUtil.isEmpty(o1) && MixComparatorUtil.isEmpty(o2))) {
			if (MixComparatorUtil.isEmpty(o1)) {
				retVal = SORTSTATE_MIN;
			} else if (MixComparatorUtil.isEmpty(o2)) {
				retVal = SORTSTATE_MAX;
			} else {
				String str1 = "", str2 = "";
				try {
					str1 = o1.toUpperCase().substring(0, 1);
					str2 = o2.toUpperCase().substring(0, 1);
				} catch (Exception e) {
				}
				// When isWord accepts both first characters, they compare by String.compareTo. For
				// example, "apple" against "Banana" compares "A" with "B", a negative value, so
				// apple comes first.
				if (MixComparatorUtil.isWord(str1) && MixComparatorUtil.isWord(str2)) {
					retVal = str1.compareTo(str2);
				} else if (MixComparatorUtil.isNumeric(str1) && MixComparatorUtil.isWord(str2)) {
					// A name whose first character isNumeric accepts sorts after one whose first
					// character isWord accepts.
					retVal = SORTSTATE_MAX;
				} else if (MixComparatorUtil.isNumeric(str2) && MixComparatorUtil.isWord(str1)) {
					retVal = SORTSTATE_MIN;
				} else if (MixComparatorUtil.isNumeric(str1) && MixComparatorUtil.isNumeric(str2)) {
					// Two numeric first characters compare as one-digit numbers. For example, "7b"
					// against "12a" compares 7 with 1, so "7b" sorts after "12a".
					retVal = Integer.parseInt(str1) > Integer.parseInt(str2) ? SORTSTATE_MAX
							: (Integer.parseInt(str1) < Integer.parseInt(str2) ? SORTSTATE_MIN : SORTSTATE_EQUALS);
				} else if (MixComparatorUtil.isAllWord(str1) && !MixComparatorUtil.isAllWord(str2)) {
					// Next isAllWord decides: a name whose first character passes it sorts before
					// one whose first character does not.
					retVal = SORTSTATE_MIN;
				} else if (!MixComparatorUtil.isAllWord(str1) && MixComparatorUtil.isAllWord(str2)) {
					retVal = SORTSTATE_MAX;
				}
			}

		}
		return retVal;
	}

	/**
	 * Besides dismissing menuSelect, sets the window alpha back to fully opaque; nothing happens
	 * when the popup is not showing.
	 */
	private void dismissOperateMenu(Activity context) {
		if (menuSelect != null && menuSelect.isShowing()) {
			WindowManager.LayoutParams lp = context.getWindow().getAttributes();
			lp.alpha = 1.0f;
			context.getWindow().setAttributes(lp);
			menuSelect.dismiss();
		}
	}

	/**
	 * Back reaches here only when dispatchKeyEvent passes it on, that is, outside selection mode.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
				// Stops the running request loop before the activity finishes.
				mDocumentService.mRequestAPI.setIsRun(false);
			}
			Intent intent = new Intent();
			if (null != documentFragment) {
				// Reports request code 0 with result 201 to the document fragment, the same report
				// the left title button sends.
				documentFragment.disposeActivityResult(0, 201, intent);
			}
			finish();
			return true;
		}
		return false;
	}

	/**
	 * 回调接口，当数据返回时，会调用此方法
	 * <p>
	 * callid表示是哪个请求的数据，object为返回的数据
	 * <p>
	 * success true表示请求数据成功，false表示请求数据失败
	 */
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// May be called from the request thread, so it only wraps the result in a Message, and all
		// UI work happens in mHandler. A successful callid not listed here is dropped.
		if (mHandler != null && success) {
			Message message = new Message();
			switch (callid) {
			case Constants.GETPRIVACYROOTFOLDER:
				message.obj = object;
				message.what = Constants.GETPRIVACYROOTFOLDER;
				mHandler.sendMessage(message);
				break;
			case Constants.GETPRIVACYFOLDERCHILD:
				message.obj = object;
				message.what = Constants.GETPRIVACYFOLDERCHILD;
				mHandler.sendMessage(message);
				break;
			case Constants.GETFILEFAVORITES:
				message.obj = object;
				message.what = Constants.GETFILEFAVORITES;
				mHandler.sendMessage(message);
				break;
			// 待下载文件夹的子文件
			case Constants.GETCHILDFILES:
				message.obj = object;
				message.what = Constants.GETCHILDFILES;
				mHandler.sendMessage(message);
				break;
			// 取消收藏
			case Constants.FILEUNFAVORITE:
				message.obj = object;
				message.what = Constants.FILEUNFAVORITE;
				mHandler.sendMessage(message);
				break;
			// 分享
			case Constants.CREATEFILESHARE:
				message.obj = object;
				message.what = Constants.CREATEFILESHARE;
				mHandler.sendMessage(message);
				break;
			// 是否可以在线浏览
			case Constants.ISCANLOOKUP:
				message.obj = object;
				message.what = Constants.ISCANLOOKUP;
				mHandler.sendMessage(message);
				break;
			default:
				break;
			}
		} else if (mHandler != null) {
			// Every failed request, whatever it was, ends in the same network error toast.
			mHandler.sendEmptyMessage(NET_ERROR);
		}
	}

	/**
	 * 
	 * @Title: getFileIdStr
	 * @Description: 多个选中文件id拼接，以逗号分割
	 * @param fileItemId 拼接的起始字符串
	 * @return String 返回类型
	 */
	private String getFileIdStr(String fileItemId) {
		// Starts from fileItemId, appends the ids of checked rows in list order, then inserts
		// commas between the ids. With no checkboxes, or none checked, it returns fileItemId
		// unchanged.
		StringBuffer fileItemIds = new StringBuffer(fileItemId);
		ArrayList<String> list = new ArrayList<String>();

		if (checkBoxList.size() > 0) {
			// 遍历当前复选框，并把其选中的文件id用循环拼接在一起
			for (CheckBox checkBox : checkBoxList) {
				if (checkBox.isChecked()) {
					FileItem fileItem = files.get(Integer.parseInt(checkBox.getTag().toString()));
					list.add(fileItem.getId());
					fileItemIds.append(fileItem.getId());
				}
			}
			// A comma goes after each id except the last, counted from the end of the prefix.
			// Example: with an empty prefix and checked ids a1, b22 and c3, the buffer is a1b22c3;
			// offset 2 gives a1,b22c3 and offset 6 gives a1,b22,c3. A non-empty prefix joins the
			// first id with no comma.
			int offset = fileItemId.length();
			for (int i = 0; i < list.size() - 1; i++) {
				offset += list.get(i).length();
				fileItemIds.insert(offset, ",");
				offset++;
			}
			fileItemId = fileItemIds.toString();
		}
		return fileItemId;
	}

	/** 所有按键事件 **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// title的左侧按钮
		case R.id.common_titlebarleft_btn:
			// In selection mode the left button flips between checking every box and clearing them
			// all, and chooseTitleStr tells which of the two to do.
			if (isChooseTitle) {
				if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text3))) {
					for (CheckBox checkBox : checkBoxList) {
						if (!checkBox.isChecked()) {
							checkBox.setChecked(true);
						}
					}
					// After every box is checked, the count equals the number of rows and the
					// label switches to document_title_text4.
					chooseNum = checkBoxList.size();
					chooseTitleStr = getString(R.string.document_title_text4);
					setChooseTitle(this);
				} else if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text4))) {
					for (CheckBox checkBox : checkBoxList) {
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
						}
					}
					chooseNum = 0;
					chooseTitleStr = getString(R.string.document_title_text3);
					setChooseTitle(this);
				}
			} else {
				// Outside selection mode the left button leaves the screen the same way as back:
				// it stops requests, reports to the fragment and finishes.
				if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
					mDocumentService.mRequestAPI.setIsRun(false);
				}
				Intent intent = new Intent();
				if (null != documentFragment) {
					documentFragment.disposeActivityResult(0, 201, intent);
				}
				finish();
			}
			break;
		// title的右侧按钮
		case R.id.common_titlebarright_btn:
			// The right title button leaves selection mode: normal title, hidden boxes, fresh
			// unchecked rows and a closed popup.
			if (isChooseTitle) {
				isChooseTitle = false;
				setTitle(this);
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
			}
			break;
		// 多选框添加与取消多选框事件
		case R.id.iv_file_choose:
			// A box tap enters selection mode, changes chooseNum by one and tints the row; the
			// label then shows document_title_text4 only when every row is checked.
			if (v instanceof CheckBox) {
				chooseImg_visible = true; // 选择标志设置为true
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					chooseNum++;
					currentClickFileItemPosition = Integer.parseInt(checkBox.getTag().toString());
					((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				} else {
					chooseNum--;
					((View) v.getParent()).setBackgroundColor(Color.WHITE);
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				// Example: with 5 rows, checking the fifth box makes chooseNum 5, equal to the
				// list size, so the label becomes document_title_text4.
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();
				isChooseTitle = true;
				setChooseTitle(this);
				showSelectPopupWindows();
			}
			break;

		// 多选批量下载
		case R.id.multi_file_download:
			dismissOperateMenu(this);
			// A batch download needs a network and at least one checked row; getDownloadList then
			// gathers the files.
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					getDownloadList();
				} else {
					Toast.makeText(FileCollectActivity.this, getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		// 多选批量分享
		case R.id.multi_file_share:
			// Apart from the password checkbox, each target button in the share dialog requests
			// one link for the checked rows and records where the link should go.
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					fileShareDialog = DialogUtil.showShareDialog(this, getString(R.string.cancel), weixinListener,
							qqListener, emailListener, copyLinkListener, generatePwdListener);
				} else {
					Toast.makeText(FileCollectActivity.this, getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		// 多选返回
		case R.id.multi_file_cancel:
			// Leaves selection mode the same way as the right title button.
			if (isChooseTitle) {
				isChooseTitle = false;
				chooseImg_visible = false;
				initViews(files);
				setTitle(this);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
			}
			break;
		// 多选跳转
		case R.id.multi_file_goto:
			// Opens MainTabActivity at the parent folder of a checked item, with fromcollect set,
			// and finishes this screen.
			dismissOperateMenu(this);
			if (checkBoxList.size() > 0) {
				// 跳转到选中文件所在的目录
				for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						FileItem fileItem = files.get(Integer.parseInt(checkBox.getTag().toString()));
						Intent intent = new Intent(FileCollectActivity.this, MainTabActivity.class);
						Bundle fileBundle = new Bundle();
						fileBundle.putString("parentId", fileItem.getParentId());
						fileBundle.putBoolean("fromcollect", true);
						intent.putExtras(fileBundle);
						startActivity(intent);
						finish();
					}
				}
			}

			break;
		// 多选取消收藏
		case R.id.multi_file_uncollect:
			// Asks for confirmation first: fileCollectListener sends the unfavorite request, and
			// fileCollectDialogCancelListener only closes the dialog.
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					fileCancelCollectDialog = DialogUtil.showCommonDialog(FileCollectActivity.this,
							getString(R.string.cancel_collect_dialog_info),
							getString(R.string.cancel_collect_dialog_info1), "", getString(R.string.cancel),
							getString(R.string.document_confirm), fileCollectDialogCancelListener, fileCollectListener);
				} else {
					Toast.makeText(FileCollectActivity.this, getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		default:
			break;
		}

	}

	/***
	 * 获取选中的文件
	 * 
	 * @return List<FileItem>
	 */
	private List<FileItem> getFileItemList() {
		// Returns the FileItems of the checked rows in list order, or an empty list when nothing
		// is checked.
		List<FileItem> list = new ArrayList<FileItem>();
		if (checkBoxList.size() > 0) {
			// 遍历当前复选框，收集选中的文件
			for (CheckBox checkBox : checkBoxList) {
				if (checkBox.isChecked()) {
					FileItem fileItem = files.get(Integer.parseInt(checkBox.getTag().toString()));
					list.add(fileItem);
				}
			}
		}
		return list;
	}

	/**
	 * 跳转到下载画面
	 */
	private void toTransforActivity() {
		// 提示下载的文件不要超过30个
		if (downloadList.size() > 30) {
			// A batch of 31 or more files only gets this popup, and nothing is downloaded.
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "同时下载的文件不要超过30个哦！");
		} else {
			// The wifiOnly setting is stored per username, and a missing value counts as off.
			Object isCheckedObj = SharedPrefUtil.getState(this, Boolean.class, Constants.currentUsername, "wifiOnly");
			boolean isChecked;
			if (isCheckedObj == null) {
				isChecked = false;
			} else {
				isChecked = (Boolean) isCheckedObj;
			}
			// Off Wi-Fi with wifiOnly on, the user is asked first; mCancelSetWifiClickListener,
			// one of the two dialog listeners, starts the same transfer as the else branch.
			if (!NetworkUtil.isWifiNet(this) && isChecked) {
				/** 显示设置Wifi对话框 **/
				setWifiDialog = DialogUtil.showCommonDialog(this, this.getString(R.string.reminder),
						"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续", mSetWifiClickListener, mCancelSetWifiClickListener);
			} else {
				// FileTransferActivity receives downloadList wrapped in FileItemTransportObject,
				// with transferType 0 marking a download.
				Intent downloadItent = new Intent();
				downloadItent.setClass(FileCollectActivity.this, FileTransferActivity.class);
				FileItemTransportObject myTrans = new FileItemTransportObject(downloadList);
				Bundle downloadBundle = new Bundle();
				downloadBundle.putSerializable("list", myTrans);
				downloadBundle.putInt("transferType", 0); // 表示下载
				downloadItent.putExtras(downloadBundle);
				startActivity(downloadItent);
			}
		}
	}

	/**
	 * 下载列表
	 */
	private void getDownloadList() {
		// Starts a batch: checked files go straight into downloadList, while checked folders get
		// depth 0, are marked unfetched and are queued. With no folders the transfer starts at
		// once; otherwise the first folder's children are requested and mHandler's GETCHILDFILES
		// case continues.
		if (downloadList != null && downloadList.size() > 0) {
			downloadList.clear();
		}
		// Fresh maps for each batch keep the depths and fetch states of an earlier batch out of
		// this one.
		selectFiles = new HashMap<String, Integer>();
		folderState = new HashMap<String, Boolean>();
		boolean hasFolder = false;
		List<FileItem> file_list = getFileItemList();
		if (file_list != null) {
			for (FileItem fileItem : file_list) {
				if (fileItem.isFolder()) {
					hasFolder = true;
					selectFiles.put(fileItem.getId(), 0);
					folderState.put(fileItem.getId(), false);
					fileWaiting.push(fileItem.getId());
				} else {
					downloadList.add(fileItem);
				}
			}
			if (!hasFolder) {
				toTransforActivity();
			} else {
				// hasFolder means at least one id was pushed, so this pop has something to take.
				currentReqestFileId = fileWaiting.pop();
				if (currentReqestFileId != null) {
					mDocumentService.getChildFiles(this, currentReqestFileId);
				}
			}
		}
	}

	/**
	 * The folder whose children were requested last; the GETCHILDFILES case marks it as fetched.
	 */
	private String currentReqestFileId;

	// 提示信息并退出多选状态
	private void showOperateToast(String toastMessage) {
		// Used for errors: shows the toast and, in selection mode, leaves it the same way the
		// cancel button does.
		Toast.makeText(FileCollectActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
		if (isChooseTitle) {
			isChooseTitle = false;
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
	}

	/** 所选文件夹的请求状态 **/
	private Map<String, Boolean> folderState;

	/** 非WiFi环境下载提示对话框 **/
	Dialog setWifiDialog;

	/**
	 * Starts DownloadFileService with the file's url, name, id, size and extension, then shows the
	 * progress dialog; progress comes back as broadcasts to DownloadDocumentOnlineReceiver.
	 */
	private void startDownloadOnline(Activity context, String url, String fileName, String fileId, int fileSize,
			String fileExtension) {
		// The Intent targets the service class taken from the held DownloadFileService instance.
		Intent service = new Intent(context, mDownloadFileService.getClass());
		service.putExtra("url", url);
		service.putExtra("fullname", fileName);
		service.putExtra("fileid", fileId);
		service.putExtra("fileSize", fileSize);
		service.putExtra("fileExtension", fileExtension);
		context.startService(service);
		showDownloadDialogOnline(this, fileName);
	}

	/** 文件在线下载的对话框 **/
	private void showDownloadDialogOnline(Activity context, final String fileName) {
		// Not cancelable, so back cannot hide it; only the exit icon or a done or failed broadcast
		// closes it.
		mDialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.downloaddialog_online,
				null), "scanonline");
		mDialog.setCancelable(false);
		ImageView cancelImg = (ImageView) mDialog.findViewById(R.id.document_quota_title_exit);
		TextView titleName = (TextView) mDialog.findViewById(R.id.document_download_online_title_txtv);
		// The title shows the name passed through subStringForName with length 8.
		titleName.setText(Util.subStringForName(fileName, 8));
		cancelImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				// Closing through the exit icon also removes the partial file and stops the
				// download threads.
				stopDownload(fileName);
			}

		});
		// Kept in a field so the DOWNLOAD_START and DOWNLOAD_PROGRESS cases can update it.
		mDownloadProgressBar = (ProgressBar) mDialog.findViewById(R.id.document_download_online_progress);
	}

	/**
	 * 
	 * @Title: stopDownload
	 * @Description: 停止下载
	 * @param fileName 文件名
	 * @return void 返回类型
	 */
	private void stopDownload(String fileName) {
		// Deletes the partial file, interrupts every thread in DownloadFileService.mThreads,
		// clears the progress view and asks the service to stop.
		deleteTempFile(fileName);
		// 停止下载线程，否则会删除文件后，线程还写文件
		if (DownloadFileService.mThreads != null && !DownloadFileService.mThreads.isEmpty()) {
			for (Thread thread : DownloadFileService.mThreads.values()) {
				try {
					thread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if (mDownloadFileService != null) {
			DownloadFileService.stopDownload();
		}
	}

	/**
	 * 
	 * @Title: deleteTempFile
	 * @Description: 删除临时文件
	 * @param fileName 文件名
	 * @return void 返回类型
	 */
	public void deleteTempFile(String fileName) {
		// Deletes only files that resolve inside the download directory.
		File file = resolveDownloadFile(fileName);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * 获取下载目录下的文件，不在下载目录内时返回null
	 */
	private File resolveDownloadFile(String fileName) {
		// Resolves fileName against FileDownloadService.SD_PATH and rejects it unless its
		// canonical path stays inside that directory; a null name or an IOException also gives
		// null.
		if (fileName == null) {
			return null;
		}
		File file = new File(FileDownloadService.SD_PATH.concat(fileName));
		try {
			String basePath = new File(FileDownloadService.SD_PATH).getCanonicalPath();
			// The trailing separator keeps a sibling directory with a shared prefix from passing.
			// With base /sdcard/dl, the prefix /sdcard/dl/ rejects /sdcard/dl2/a.pdf, and a name
			// such as ../a.pdf resolves outside the base and is rejected as well.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!file.getCanonicalPath().startsWith(prefix)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	/**
	 * 
	 * @Title: showSelectPopupWindows
	 * @Description: 多选时弹出的菜单
	 * @return void 返回类型
	 */
	private void showSelectPopupWindows() {
		// Shows the popup at the bottom of R.id.main and rebinds the uncollect, share and download
		// buttons to onClick on each call.
		menuSelect.showAtLocation(this.findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
		cancel_collect_txt = ((TextView) menuSelectView.findViewById(R.id.multi_file_uncollect));
		cancel_collect_txt.setOnClickListener(this);
		share_txt = ((TextView) menuSelectView.findViewById(R.id.multi_file_share));
		share_txt.setOnClickListener(this);
		download_txt = ((TextView) menuSelectView.findViewById(R.id.multi_file_download));
		download_txt.setOnClickListener(this);
		goto_txt = ((TextView) menuSelectView.findViewById(R.id.multi_file_goto));
		if (chooseNum > 1) {
			goto_txt.setVisibility(View.GONE);
		} else {
			goto_txt.setVisibility(View.GONE);
		}
	}

	/** 判断文件是否可以浏览 **/
	private void isCanLookUpOnLine(FileItem file) {
		// The answer arrives as ISCANLOOKUP and is matched with currentClickFile.
		mDocumentService.isCanLookup(file.getId(), this);
	}

	@Override
	public void onRefresh() {
		// Refreshes the level on screen: the folder on top of parentIdStack, or the favorites when
		// no folder has been entered. Offline it only shows a toast and ends the pull animation.
		currentClickFileItemPosition = 0;
		if (NetworkUtil.isAvailable(this)) {
			isRefresh = true;
			if (parentIdStack != null && parentIdStack.size() > 0) {
				mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
			} else {
				mDocumentService.getFileFavorites(this);
			}
		} else {
			showOperateToast(getString(R.string.network_unable));
			mPullDownView.notifyDidDocumentRefresh();
		}
	}

	@Override
	public void onMore() {

	}

	// 列表上的item点击监听事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only taps on rows whose root view has the id file_item are handled.
		switch (view.getId()) {
		case R.id.file_item:
			if (NetworkUtil.isAvailable(this)) {
				// Outside selection mode a file opens by its extension and a folder row opens that
				// folder; in selection mode the tap toggles the row's box.
				if (!chooseImg_visible) {
					if (!files.get(position).isFolder()) {
						currentClickFileItemPosition = position;
						// 首先判断是不是dwg文件
						if (files.get(position).getExtension().equalsIgnoreCase("dwg")) {
							// dwg files go straight to ModelBrowser with no server check.
							Intent intent = new Intent();
							intent.putExtra("fileId", files.get(position).getId());
							intent.putExtra("fileName", files.get(position).getName());
							intent.putExtra("revisionNumber", files.get(position).getRevisionNumber());
							intent.setClass(this, ModelBrowser.class);
							startActivity(intent);
						}
						// 在线浏览pdf文档
						else if (files.get(position).getExtension().equalsIgnoreCase("pdf")) {
							// PDFs open in MuPDFActivity, which gets a download URL built from the
							// current workspace, the file id and the token, plus the file's id and
							// name.
							String downlod_url = String.format(Constants.api_downloadFile, Constants.currentWorkspaceId,
									files.get(position).getId(), Constants.currentToken);
							String file_id = files.get(position).getId();
							BluePrintBean blueprint = new BluePrintBean();
							blueprint.setId(file_id);
							blueprint.setName(files.get(position).getName());
							Intent intent = new Intent(this, MuPDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							Bundle bundle = new Bundle();
							bundle.putSerializable("bluePrint", blueprint);
							bundle.putString("downloadUrl", downlod_url);
							intent.putExtras(bundle);
							// 取消在线浏览的横向滚动功能
							intent.putExtra("horizontalscrolling", false);
							startActivity(intent);
						}
						else if (files.get(position).getExtension().equalsIgnoreCase("GZB4")
								|| files.get(position).getExtension().equalsIgnoreCase("gbq4")
								|| files.get(position).getExtension().equalsIgnoreCase("gtb4")
								|| files.get(position).getExtension().equalsIgnoreCase("gbg9")
								|| files.get(position).getExtension().equalsIgnoreCase("gpb9")
								|| files.get(position).getExtension().equalsIgnoreCase("gpe9")
								|| files.get(position).getExtension().equalsIgnoreCase("gbq4")) {
							// These model extensions open in ModelFileActivity, with the file id
							// passed as modelId.
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("modelId", files.get(position).getId());
							bundle.putString("fileName", files.get(position).getName());
							intent.putExtras(bundle);
							intent.setClass(this, ModelFileActivity.class);
							startActivity(intent);
						} else if (files.get(position).getExtension().equalsIgnoreCase("gcl10")) {
							// gcl10 files are not opened; only a notice is shown.
							Toast.makeText(this, "暂不支持该模型文件,请下载后再查看！", Toast.LENGTH_SHORT).show();
						}
						// 再判断是不是需要查询能否在线浏览的模型格式
						else if (files.get(position).getExtension().equalsIgnoreCase("rvt")
								|| files.get(position).getExtension().equalsIgnoreCase("guc")
								|| files.get(position).getExtension().equalsIgnoreCase("tmt")
								|| files.get(position).getExtension().equalsIgnoreCase("rfa")
								|| files.get(position).getExtension().equalsIgnoreCase("rte")
								|| files.get(position).getExtension().equalsIgnoreCase("ifc")
								|| files.get(position).getExtension().equalsIgnoreCase("nwd")
								|| files.get(position).getExtension().equalsIgnoreCase("dwf")
								|| files.get(position).getExtension().equalsIgnoreCase("fbx")
								|| files.get(position).getExtension().equalsIgnoreCase("3ds")
								|| files.get(position).getExtension().equalsIgnoreCase("dxf")
								|| files.get(position).getExtension().equalsIgnoreCase("model")
								|| files.get(position).getExtension().equalsIgnoreCase("session")
								|| files.get(position).getExtension().equalsIgnoreCase("exp")
								|| files.get(position).getExtension().equalsIgnoreCase("dlv3")
								|| files.get(position).getExtension().equalsIgnoreCase("CATPart")
								|| files.get(position).getExtension().equalsIgnoreCase("CATProduct")
								|| files.get(position).getExtension().equalsIgnoreCase("cgr")
								|| files.get(position).getExtension().equalsIgnoreCase("dgn")
								|| files.get(position).getExtension().equalsIgnoreCase("prp")
								|| files.get(position).getExtension().equalsIgnoreCase("prw")
								|| files.get(position).getExtension().equalsIgnoreCase("prt")
								|| files.get(position).getExtension().equalsIgnoreCase("sldprt")
								|| files.get(position).getExtension().equalsIgnoreCase("asm")
								|| files.get(position).getExtension().equalsIgnoreCase("sldasm")
								|| files.get(position).getExtension().equalsIgnoreCase("ipt")
								|| files.get(position).getExtension().equalsIgnoreCase("nwc")
								|| files.get(position).getExtension().equalsIgnoreCase("iam")
								|| files.get(position).getExtension().equalsIgnoreCase("ipj")
								|| files.get(position).getExtension().equalsIgnoreCase("g")
								|| files.get(position).getExtension().equalsIgnoreCase("neu")
								|| files.get(position).getExtension().equalsIgnoreCase("igs")
								|| files.get(position).getExtension().equalsIgnoreCase("iges")
								|| files.get(position).getExtension().equalsIgnoreCase("stp")
								|| files.get(position).getExtension().equalsIgnoreCase("step")
								|| files.get(position).getExtension().equalsIgnoreCase("stl")
								|| files.get(position).getExtension().equalsIgnoreCase("sat")
								|| files.get(position).getExtension().equalsIgnoreCase("skp")) {
							// For these formats the server decides whether online viewing is
							// possible; a progress dialog stays up until the ISCANLOOKUP answer
							// arrives.
							currentClickFile = files.get(position);
							ProgressUtil.showProgressDialog(FileCollectActivity.this, "加载中...");
							isCanLookUpOnLine(currentClickFile);
						} else {
							// Any other extension is opened from local storage or downloaded; the
							// local name comes from DocumentDao when it has one, otherwise from
							// the full name.
							String fileName = "";
							if (mDocumentDao.getFileItemName(files.get(position).getId()) != null) {
								fileName = mDocumentDao.getFileItemName(files.get(position).getId());
							} else {
								fileName = files.get(position).getFullName();
							}
							File file = new File(FileDownloadService.SD_PATH.concat(fileName));
							// A finished download opens directly; with type 1 the file opens if it
							// is present, and otherwise both paths download it.
							if (mDocumentDao.isDownComplete(files.get(position).getId())) {
								Util.openFile(this, file);
							} else {
								if (mDocumentDao.getFileItemType(files.get(position).getId()) == 1) {
									if (file.exists()) {
										Util.openFile(this, file);
									} else {
										// 文件在线下载的最大尺寸
										if (files.get(position).getSize() > 20 * 1024 * 1024) {
											showOperateToast(getString(R.string.document_download_notice1));
										} else {
											if (files.get(position).getPrivileges().contains("download")) {
												startDownloadOnline(
														this,
														String.format(Constants.api_downloadFile,
																Constants.currentWorkspaceId,
																files.get(position).getId(), Constants.currentToken),
														files.get(position).getFullName(), files.get(position).getId(),
														files.get(position).getSize(), files.get(position).getExtension());
											} else {
												showOperateToast("你没有下载权限！");
											}
										}
									}
								} else {
									// Online download is capped at 20 * 1024 * 1024 = 20,971,520
									// bytes; larger files only get a notice, and a file needs the
									// download privilege before a download starts.
									if (files.get(position).getSize() > 20 * 1024 * 1024) {
										showOperateToast(getString(R.string.document_download_notice1));
									} else {
										if (files.get(position).getPrivileges().contains("download")) {
											startDownloadOnline(
													this,
													String.format(Constants.api_downloadFile,
															Constants.currentWorkspaceId, files.get(position).getId(),
															Constants.currentToken), files.get(position).getFullName(),
													files.get(position).getId(), files.get(position).getSize(),
													files.get(position).getExtension());
										} else {
											showOperateToast("你没有下载权限！");
										}
									}
								}
							}
						}
					} else {
						// Opening a folder: its id goes onto parentIdStack so onRefresh reloads
						// it, its name goes onto titleStack, and the list resets to row 0 while
						// getPrivacyFolderChild runs.
						currentClickFileItemPosition = 0;
						parentIdStack.push(files.get(position).getId());
						mDocument_progress_layout.setVisibility(View.VISIBLE);
						this.dimssLoading();
						ProgressUtil.showProgressDialog(this, "加载中...");
						mDocumentService.getPrivacyFolderChild(files.get(position).getId(), this);
						parentItem = files.get(position);
						mPage++;
						// 改变转换的title
						titleStr = files.get(position).getName();
						titleStack.push(titleStr);
					}
				} else {
					// The tap toggles the row's checkbox and tint and keeps chooseNum in step,
					// then updates the label and title the same way the checkbox path in onClick
					// does.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.iv_file_choose);
					if (!checkBox.isChecked()) {
						checkBox.setChecked(true);
						chooseNum++;
						view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
					} else {
						checkBox.setChecked(false);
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
					setChooseTitle(this);
					showSelectPopupWindows();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化Title标题
	 * 
	 * @param context
	 *            内容Activity
	 * @return void
	 */

	public void setTitle(Activity context) {
		// Normal title: back label on the left, screen title in the centre and a right button with
		// no text; both buttons report to onClick.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", context.getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);

		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		centerMap.put("view_text", context.getString(R.string.document_title_lefttxt3));
		viewDatas.add(centerMap);

		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		rightMap.put("view_listener", this);
		viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	/**
	 * 设置选择标题
	 * 
	 * @param context
	 * @return void
	 */
	public void setChooseTitle(Activity context) {
		// Selection title: chooseTitleStr on the left, the count in the centre, an extra root
		// button entry, and a cancel button on the right.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", chooseTitleStr);
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);

		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		// The count fills the choosetitle format, so with 3 rows checked the format gets "3".
		centerMap.put("view_text", String.format(context.getString(R.string.choosetitle), String.valueOf(chooseNum)));
		viewDatas.add(centerMap);

		// 添加选择时的图标
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		rightMap.put("view_text", context.getString(R.string.choose_cancel));
		rightMap.put("view_bg", R.color.transparent);
		rightMap.put("view_listener", this);
		viewDatas.add(rightMap);

		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	// 用于微信分享，生成请求的transaction标识
	private String buildTransaction(final String type) {
		// The type followed by the current time in milliseconds, such as "text" plus the
		// millisecond count; with a null type only the time is used.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/** 确认取消收藏 **/
	private OnClickListener fileCollectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sends one unfavorite request for all checked ids joined by commas; the answer
			// arrives as FILEUNFAVORITE and triggers a reload.
			fileCancelCollectDialog.dismiss();
			dimssLoading();
			mDocumentService.fileUnFavorite(getFileIdStr(""), callback);
			if (checkBoxList.size() > 0) {
				for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						FileItem fileItem = files.get(Integer.parseInt(checkBox.getTag().toString()));
						// 取消收藏的文件夹从文件夹集合中移除
						if (fileItem.isFolder()) {
							// Checked folders leave folderList right away, before the server
							// answers.
							folderList.remove(fileItem);
						}
					}
				}
			}
		}

	};
	private OnClickListener fileCollectDialogCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			fileCancelCollectDialog.dismiss();
		}

	};

	// 检测以生成分享链接的是否选择需要输入密码
	private OnClickListener generatePwdListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only a CheckBox view changes the flag, which then follows its checked state.
			if (v instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					isShareWithPwd = true;
				} else {
					isShareWithPwd = false;
				}
			}
		}
	};

	// 复制链接分享

	private OnClickListener copyLinkListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each share listener takes the same steps: close the dialog, show progress, request
			// one link for the checked ids, then record the target in share_to for the
			// CREATEFILESHARE case.
			if (NetworkUtil.isAvailable(FileCollectActivity.this)) {
				fileShareDialog.dismiss();

				ProgressUtil.showProgressDialog(FileCollectActivity.this, getString(R.string.share_get_linking));
				mDocumentService.shareFile(getFileIdStr(""), isShareWithPwd, FileCollectActivity.this);
				share_to = "copy";
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
		}
	};
	// 微信分享的点击弹出获取链接
	private OnClickListener weixinListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (NetworkUtil.isAvailable(FileCollectActivity.this)) {
				fileShareDialog.dismiss();

				ProgressUtil.showProgressDialog(FileCollectActivity.this, getString(R.string.share_get_linking));
				mDocumentService.shareFile(getFileIdStr(""), isShareWithPwd, FileCollectActivity.this);
				share_to = "wechat";
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
		}
	};
	// QQ分享的点击弹出获取链接
	private OnClickListener qqListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (NetworkUtil.isAvailable(FileCollectActivity.this)) {
				fileShareDialog.dismiss();
				ProgressUtil.showProgressDialog(FileCollectActivity.this, getString(R.string.share_get_linking));
				mDocumentService.shareFile(getFileIdStr(""), isShareWithPwd, FileCollectActivity.this);
				share_to = "qq";
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
		}
	};
	// 邮件分享的点击弹出获取链接
	private OnClickListener emailListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (NetworkUtil.isAvailable(FileCollectActivity.this)) {
				fileShareDialog.dismiss();
				ProgressUtil.showProgressDialog(FileCollectActivity.this, getString(R.string.share_get_linking));
				mDocumentService.shareFile(getFileIdStr(""), isShareWithPwd, FileCollectActivity.this);
				share_to = "email";
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
		}
	};

	private OnClickListener mCancelSetWifiClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Starts the transfer with the current downloadList, the same steps as the direct path
			// in toTransforActivity.
			setWifiDialog.dismiss();
			Intent downloadItent = new Intent();
			downloadItent.setClass(FileCollectActivity.this, FileTransferActivity.class);
			FileItemTransportObject myTrans = new FileItemTransportObject(downloadList);
			Bundle downloadBundle = new Bundle();
			downloadBundle.putSerializable("list", myTrans);
			downloadBundle.putInt("transferType", 0); // 表示下载
			downloadItent.putExtras(downloadBundle);
			startActivity(downloadItent);
		}
	};

	private OnClickListener mSetWifiClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Only closes the dialog; nothing is downloaded.
			setWifiDialog.dismiss();
		}
	};

	/**
	 * Serves the prebuilt rows from the activity's views list; its files field only supplies the
	 * count and the items, and getView ignores convertView.
	 */
	class MyFileItemAdapter extends BaseAdapter {

		public View.OnClickListener listener; // 点击多选框事件
		public List<FileItem> files;

		public MyFileItemAdapter(Context context, List<FileItem> files, View.OnClickListener listener) {
			this.files = files;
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

		// 获得条目视图
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the row initViews made for this position, so views must hold at least
			// getCount entries.
			return views.get(position);
		}

	}

	/**
	 * 停止下载并注销文件下载广播接收者
	 *
	 */
	@Override
	protected void onDestroy() {
		// Stops any download, stops and tears down the held service instance, then unregisters the
		// receiver that onCreate registered.
		super.onDestroy();
		if (mDownloadFileService != null) {
			DownloadFileService.stopDownload();
			mDownloadFileService.stopSelf();
			mDownloadFileService.onDestroy();
			mDownloadFileService = null;
		}
		UnRegisterDownloadAttachmentReciver();
	}

	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In selection mode, back only leaves selection mode and is consumed here, so onKeyDown
		// never sees it; otherwise the key goes on to normal handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isChooseTitle) {
				isChooseTitle = false;
				setTitle(this);
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				return true; // 表示我们接管了返回键
			}
		}
		// 其他情况交给Activity处理
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 文档在线下载广播接收器
	 *
	 */
	class DownloadDocumentOnlineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns each download broadcast into a new Message for mHandler, one per broadcast.
			Message msg = new Message();

			if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Start")) {
				// Broadcasts that carry a type extra are ignored; only those without one are
				// forwarded.
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_START;
					msg.arg1 = intent.getIntExtra("fileSize", 0);
					mHandler.sendMessage(msg);
				}
			}
			if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Progress")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_PROGRESS;
					msg.arg1 = intent.getIntExtra("position", 0);
					mHandler.sendMessage(msg);
				}
			}
			if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_DONE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}
			if (intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_FAILURE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}
		}

	}

}
