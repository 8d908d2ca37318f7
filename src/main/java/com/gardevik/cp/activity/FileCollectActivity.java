/*
 * Shows the user's favorited files in a pull-to-refresh list. The user can browse into folders and
 * preview or download single files. In a checkbox selection mode the user can also remove
 * favorites, share, batch-download or jump to a file's folder. Each server request goes through
 * DocumentService with this activity as ThreadCallback, and onCallback turns every successful
 * reply into a Message for mHandler, which sorts the list into files, rebuilds one row view per
 * item in initViews and keeps viewStack and titleStack in step with the folder depth. Rows are
 * identified by the index stored in each checkbox's tag, so files, views and checkBoxList have to
 * be rebuilt together. Single-file downloads run in DownloadFileService, whose broadcasts reach
 * DownloadDocumentOnlineReceiver and are relayed through mHandler to drive the progress dialog and
 * open the finished file.
 */
package com.gardevik.cp.activity;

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
import android.os.Build;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.FileShareRequestBean;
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
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class FileCollectActivity extends XieZhuBaseActivity implements
		OnClickListener, ThreadCallback, OnPullDownListener,
		AdapterView.OnItemClickListener {

	// Serves rows from the outer class: the count comes from files, but getView ignores
	// convertView and hands back the row already built for that position in views, so views must
	// hold at least getCount entries before the list asks for rows.
	class MyFileItemAdapter extends BaseAdapter {

		/**
		 * The handler replaces this reference with the new list each time a reply arrives; it is
		 * assigned, not copied.
		 */
		public List<FileItem> files;
		/**
		 * initViews attaches this listener to every row checkbox. In onCreate it is the activity
		 * itself, so checkbox taps arrive at onClick under R.id.iv_file_choose.
		 */
		public OnClickListener listener;

		public MyFileItemAdapter(Context context,
				List<FileItem> fileList, OnClickListener listener) {
			this.files = fileList;
			this.listener = listener;
		}

		public int getCount() {
			return this.files.size();
		}

		public Object getItem(int position) {
			return this.files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return FileCollectActivity.this.views.get(position);
		}
	}



	private TextView tv_selectnews;
	private TextView tv_selectall;

	// menu holds the pop_menu layout; menuSelect holds pop_selectmenu, the bar of bulk actions
	// shown while items are selected.
	private PopupWindow menu;
	private PopupWindow menuSelect;

	private View menuSelectView;

	private TextView cancel_collect_txt;
	private TextView download_txt;
	private TextView goto_txt;
	private TextView share_txt;

	private DocumentService mDocumentService;
	private MyFileItemAdapter adapter;
	private LayoutInflater inflater;
	private ListView lv_files;
	public static boolean isExit = false;
	public static boolean isPrivileges;
	public static String rootId = "";
	// Comparator results used by sortData and compareName: MAX puts the left item after the right
	// one, MIN puts it before.
	private final int SORTSTATE_MAX = 1;
	private final int SORTSTATE_MIN = -1;
	private final int SORTSTATE_EQUALS = 0;
	private LinearLayout mDocument_progress_layout;
	private ImageView fileRootImg;
	// True while row checkboxes are shown. initViews reads it to show each checkbox, and
	// onItemClick uses it to toggle a row instead of opening it.
	private boolean chooseImg_visible = false;
	public int publicStyle;
	public int currentPageTag;
	private LinearLayout title_layout;

	// The list currently on screen. Checkbox tags index into it, so it must keep the order
	// initViews built the rows in.
	private List<FileItem> files = new ArrayList<FileItem>();
	// One entry per opened level, holding that level's list; a refresh replaces the top entry
	// instead of pushing another.
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
	// Ids of folders entered from the favorites list. onRefresh reloads the top id, or the
	// favorites when the stack is empty.
	public Stack<String> parentIdStack = new Stack<String>();
	// Folder names kept level by level alongside viewStack; a refresh swaps the top title rather
	// than adding one.
	public Stack<String> titleStack = new Stack<String>();
	// Static so the ISCANLOOKUP reply can read the file whose online preview was requested in
	// onItemClick.
	private static FileItem currentClickFile;
	// Row the list scrolls back to after a reload. A file click or a checkbox check sets it;
	// folder entry and refresh reset it to 0.
	private int currentClickFileItemPosition;
	private FileItem parentItem;

	public int mPage = 0;
	private String titleStr = "";
	// Folders among the current list, refilled on each root-folder reload and trimmed when folders
	// are unfavorited.
	private List<FileItem> folderList = new ArrayList<FileItem>();
	// 选择文件数量
	private int chooseNum = 0;
	// True while the title bar shows the selection title; the back key, the right title button and
	// the cancel entry of the bulk bar all clear it.
	public boolean isChooseTitle = false;

	// Prebuilt row views and their checkboxes, one per entry of files in the same order; initViews
	// clears and refills both together.
	public ArrayList<View> views = new ArrayList<View>();
	public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

	// Holds either document_title_text3 or document_title_text4. The left title button checks
	// which one is showing to decide between checking every box and clearing every box.
	private String chooseTitleStr = null;

	// Sent by onCallback for any failed request, whatever its tag.
	private final int NET_ERROR = -1;

	// 下载文件list
	private List<FileItem> downloadList = new ArrayList<FileItem>();
	// Per batch download: folder id mapped to whether its children have been fetched. The folder
	// walk continues while any value is false.
	private Map<String, Boolean> folderState;
	// Folder id mapped to its depth below the folders the user picked, where a picked folder is 0.
	// The walk uses it to stop at two levels.
	private Map<String, Integer> selectFiles;
	// Folder ids still waiting to be fetched. pop returns the most recently pushed id, so the walk
	// goes depth first.
	private Stack<String> fileWaiting = new Stack<String>();
	// Id of the folder whose children the pending GETCHILDFILES reply belongs to.
	private String currentReqestFileId;

	private ImageView animiImage;

	// Handler codes for broadcasts from the download service, as relayed by
	// DownloadDocumentOnlineReceiver.
	private final int DOWNLOAD_START = 1;
	private final int DOWNLOAD_PROGRESS = 2;
	private final int DOWNLOAD_DONE = 3;
	private final int DOWNLOAD_FAILURE = 4;

	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
	private LinearLayout mDocument_emptylayout;
	private LinearLayout mDocument_unloginlayout;
	public EditText mStaff_search;// 搜索框
	private ImageView mStaff_head_deleteImageView;
	private Button mStaff_cancelbutton;// 取消点击
	private Button mDocument_loginButton;// 点击登录
	// Updated on every scroll by the listener set in onCreate.
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;
	private PullDownView mPullDownView;
	private LinearLayout mHeadView;

	private DocumentFragment documentFragment;
	private View mRootView;
	private ProgressBar mDownloadProgressBar;
	// A directly constructed instance. Its class builds the start intent in startDownloadOnline,
	// and its static members stop transfers.
	private DownloadFileService mDownloadFileService = new DownloadFileService();
	// Set by onRefresh. The next list reply then replaces the top of viewStack and titleStack and
	// ends the pull-down animation, instead of pushing a new level.
	private boolean isRefresh;
	private Dialog mDialog;
	private RequestAPI mRequestAPI;
	// Set to this activity in onCreate and passed to fileUnFavorite, so the unfavorite reply comes
	// back through onCallback.
	private ThreadCallback callback;
	private DocumentDao mDocumentDao;
	private UserDao mUserDao;
	private LinearLayout mDocument_favorite_empty_layout;
	private FrameLayout mlv_frameLayout;
	private DownloadImageView mDownloadProsses;
	private String mFilePath;
	private TextView mCollectCancel;
	private TextView mCollectCancelBack;
	// 分享相关
	private IWXAPI api;
	Dialog fileRenameDialog;// 文件重命名
	Dialog fileMoreDialog;// 更多操作
	Dialog fileDownloadDialog;// 下载
	Dialog fileShareDialog;// 分享
	Dialog filePublicDialog;// 公开
	Dialog fileCancelCollectDialog;// 取消收藏
	Dialog createFileDialog;// 新建文件夹
	Dialog setWifiDialog;//Wifi提示框
	private TextView multi_file_delete;
	private TextView multi_file_move;
	private static final String APP_ID_WEIXIN = "YOUR_WECHAT_APP_ID";
	public static Tencent mTencent;
	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	private TextView tv_fileRename;
	private TextView tv_fileDownload;
	private TextView tv_fileDelete;
	private TextView tv_fileShare;
	private TextView tv_fileMove;
	private TextView tv_fileMore;
	// Share target picked in the share dialog. The CREATEFILESSHARE reply uses it to choose
	// clipboard, WeChat, QQ or mail; PLAT_FLAG_EMAIL falls to the final else branch.
	static final private int PLAT_FLAG_WECHAT = 1;
	static final private int PLAT_FLAG_QQ = 2;
	static final private int PLAT_FLAG_EMAIL = 3;
	static final private int PLAT_FLAG_LINK = 4;
	// Link validity choices from the share dialog's radio group; getFileValid turns them into an
	// expiry time.
	static final private int VALID_ONE_DAY = 1;
	static final private int VALID_SEVEN_DAY = 2;
	static final private int VALID_FOREVER = 3;
	
	// Share options toggled by the dialog's checkboxes. The CREATEFILESSHARE handler case puts
	// them back to these starting values after each reply.
	private boolean isShareWithPwd = false;
	private boolean isShareDownload = true;
	private boolean isShareTransform = true;
	// Stays -1 until a radio button is picked; getFileValid treats -1 like forever and no expiry
	// is sent.
	private int validDate = -1; // 1:一日，2:七日，3:永久
	// Set by sharePlat before the request goes out and read when the reply arrives.
	private int PlatFlag = -1;
	public static boolean isDocumentUpload = false;
	// Built with no looper argument, so it is bound to the thread that creates the activity. Every
	// service reply and download broadcast is therefore applied to the views on that thread, after
	// onCreate has returned.
	private Handler mHandler = new Handler() {

		@SuppressLint({ "ShowToast", "NewApi" })
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Closes the selection popup on every message, progress ticks included, so any reply
			// or download event leaves the bulk-action bar hidden.
			dismissOperateMenu(FileCollectActivity.this);
			switch (message.what) {
			// Clears the loading indicators and, if a pull-down refresh was pending, ends it so
			// the list can be pulled again.
			case NET_ERROR:
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				ProgressUtil.dismissProgressDialog();
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					isRefresh = false;
				}
				Toast.makeText(FileCollectActivity.this,
						getString(R.string.network_info), Toast.LENGTH_LONG)
						.show();
				break;
			// Root-folder listing; obj must be a list of FileItem.
			case Constants.GETPRIVACYROOTFOLDER:
				mDocument_progress_layout.setVisibility(View.GONE);
				title_layout.setVisibility(View.VISIBLE);
				// Sorted in place first. The adapter is then pointed at the new list and rows are
				// rebuilt before setAdapter, so getView has a row for every position.
				files = (ArrayList<FileItem>) message.obj;
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Scrolls back to the row last clicked or checked, which is 0 after a refresh or a
				// folder entry.
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				folderList.clear();
				for (FileItem file : files) {
					if (file.isFolder()) {
						folderList.add(file);
					}
				}
				// A refresh replaces the current level in both stacks and keeps their depth; a
				// first load pushes a new level. In selection mode, initViews has already
				// unchecked everything and zeroed chooseNum, so the title is redrawn for an empty
				// selection.
				if (isRefresh) {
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
						setChooseTitle(FileCollectActivity.this);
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
			// Child-folder listing. titleStack is left alone here because onItemClick pushed the
			// folder's name when the folder was opened.
			case Constants.GETPRIVACYFOLDERCHILD:
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) message.obj;
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty()) {
						viewStack.pop();
					}
					viewStack.push(files);
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
						setChooseTitle(FileCollectActivity.this);
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			// Favorites listing, handled like the root-folder listing.
			case Constants.GETFILEFAVORITES:
				files = (ArrayList<FileItem>) message.obj;
				sortData();
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(currentClickFileItemPosition);
				if (isRefresh) {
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
						setChooseTitle(FileCollectActivity.this);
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
			// obj must be non-null, and only the exact string "success" counts as success. Either
			// way the list is reloaded through onRefresh and the selection title shows a count of
			// zero.
			case Constants.FILEUNFAVORITE:
				String unfavoriteResult = message.obj.toString();
				dimssLoading();
				if (unfavoriteResult != null && "success".equals(unfavoriteResult)) {
					DialogUtil.showPopupGreenwindow(
							FileCollectActivity.this, "取消收藏成功");
				}else {
					DialogUtil.showPopupGreenwindow(
							FileCollectActivity.this, "取消收藏失败");
				}
				onRefresh();
				
				chooseNum = 0;
				setChooseTitle(FileCollectActivity.this);
				break;
			// Children of the folder currentReqestFileId picked for download: subfolders are
			// stacked and walked one request at a time (two levels deep at most), files go into
			// downloadList, and the transfer starts once every folder is fetched.
			case Constants.GETCHILDFILES:
				// Marks the folder just answered as fetched before its subfolders are queued.
				folderState.put(currentReqestFileId, true);
				for (FileItem child : (List<FileItem>) message.obj) {
					if (child.isFolder()) {
						fileWaiting.push(child.getId());
						int depth = 0;
						// Depth trace: picked folder A has depth 0. Its subfolder B is not yet in
						// selectFiles, so B takes A's depth plus one, which is 1. B's subfolder C
						// then gets 2, and that stops the walk with a notice. A subfolder whose
						// own id and parent id are both untracked keeps depth 0.
						if (selectFiles.get(child.getId()) != null) {
							depth = selectFiles.get(child.getId()) + 1;
							selectFiles.put(child.getId(), depth);
						} else if (selectFiles.get(child.getParentId()) != null) {
							depth = selectFiles.get(child.getParentId()) + 1;
							selectFiles.put(child.getId(), depth);
						}
						if (depth >= 2) {
							DialogUtil.showPopupGreenwindow(FileCollectActivity.this,
									"我们只支持两级深度文件夹下载哦!请进去选择文件夹");
							// Returns at once: no later folder is requested and the transfer
							// screen is not opened.
							return;
						}
						folderState.put(child.getId(), false);
					} else {
						downloadList.add(child);
					}
				}
				// A folder still marked unfetched means one more request. Otherwise the batch is
				// either empty, which gives a notice, or it goes on to the transfer checks.
				if (folderState.containsValue(false)) {
					currentReqestFileId = fileWaiting.pop();
					mDocumentService.getChildFiles(FileCollectActivity.this, currentReqestFileId);
				} else if (downloadList.size() == 0) {
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this,
							"此文件夹下没有文件要下载");
				} else {
					toTransforActivity();
				}
				break;
			// obj is the string "true" when the model can be shown on the device. currentClickFile
			// was set in onItemClick before the check was requested.
			case Constants.ISCANLOOKUP:
				ProgressUtil.dismissProgressDialog();
				if (((String) message.obj).equals("true")) {
					Intent intent = new Intent();
					intent.putExtra("fileId", currentClickFile.getId());
					intent.putExtra("fileName", currentClickFile.getName());
					intent.putExtra("revisionNumber",
							currentClickFile.getRevisionNumber());
					intent.setClass(FileCollectActivity.this,
							ModelBrowser.class);
					startActivity(intent);
				} else {
					Toast.makeText(FileCollectActivity.this,
							"模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// The share options are reset before anything else, so the next share dialog starts
			// from the defaults even if this reply carries nothing.
			case Constants.CREATEFILESSHARE:
				isShareWithPwd = false;
				isShareDownload = true;
				isShareTransform = true;
				validDate = -1;
				if(message == null || message.obj ==null){
					return;
				}
				FileShare shareResult = (FileShare) message.obj;
				// The link is http_urlString followed by the share token. A password goes on a new
				// line unless it is null or the literal text "null".
				String shareShareStrUrl = Constants.http_urlString
						+ shareResult.getToken();
				if (shareResult.getPassword() != null
						&& !shareResult.getPassword().equals("null")) {
					shareShareStrUrl += "\n访问密码：" + shareResult.getPassword();
				}
				ProgressUtil.dismissProgressDialog();
				if (PLAT_FLAG_LINK == PlatFlag) {
					// Link mode: the text, password line included, goes to the clipboard.
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
					cmb.setText(shareShareStrUrl);
					DialogUtil.showPopupGreenwindow(FileCollectActivity.this, getString(R.string.share_success));
				} else if (PLAT_FLAG_WECHAT == PlatFlag) {
					// 初始化一个WXTextObject对象
					WXTextObject textObj = new WXTextObject();
					textObj.text = shareShareStrUrl;
					// Nothing is sent when WeChat is not installed; the progress dialog was
					// already closed above.
					if (!api.isWXAppInstalled()) {
						Toast.makeText(FileCollectActivity.this, "您还未安装微信客户端",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// 用WXTextObject对象初始化一个WXMediaMessage对象
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = shareShareStrUrl;

					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
					req.message = msg;
					// Sends the link as a text message to a WeChat chat.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					// 调用api接口发送数据到微信
					api.sendReq(req);
				} else if (PLAT_FLAG_QQ == PlatFlag) {
					// The QQ share rebuilds the link from the token. Here the password goes into
					// the summary, not into the link text.
					FileShare fileShare = (FileShare) message.obj;
					String strUrl = Constants.http_urlString
							+ fileShare.getToken();

					Bundle params = new Bundle();
					params.putString("targetUrl", strUrl);
					params.putString("title", strUrl);
					if (fileShare.getPassword() != null
							&& !fileShare.getPassword()
									.equals("null")) {
						String summary = "访问密码：" + fileShare.getPassword();
						params.putString("summary", summary);
					}
					params.putString("appName", "??我在测试");
					params.putString("site", "协筑" + APP_ID_QQ);
					mTencent.shareToQQ(FileCollectActivity.this, params,
							shareQQIUiListener);

				} else {
					// Mail: opens a chooser with the link as the body. Request code 1001 comes
					// back through onActivityResult, which hands every result to Tencent.
					final Intent mEmailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					mEmailIntent.setType("text/plain");
					mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"来自协筑的分享文件");
					mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareShareStrUrl);
					startActivityForResult(
							Intent.createChooser(mEmailIntent, "请选择邮件发送软件"),
							1001);
				}
				break;
			// arg1 is the file size from the Start broadcast, so the bar runs from 0 to that size.
			// Progress values on the same scale fill it in proportion: 1000 of 4000 shows a
			// quarter.
			case DOWNLOAD_START:// 下载开始，设置进度条最大值
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setMax(message.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:// 下载中，更新进度条
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setProgress(message.arg1);
				}
				break;
			// Rows are rebuilt so the download mark read from the DAO appears, and the list
			// returns to the top. The file is opened only if its name resolves inside the download
			// folder.
			case DOWNLOAD_DONE:// 下载完成，关闭进度框并打开文件
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(0);
				File file = new File(FileDownloadService.SD_PATH
						.concat((String) message.obj));
				if (isInsideDownloadDir(file)) {
					Util.openFile(FileCollectActivity.this, file);
				}
				break;
			// obj is the file name from the failure broadcast. The partial file is removed and
			// every running download thread is interrupted.
			case DOWNLOAD_FAILURE:// 下载失败，关闭进度框，同时通知用户
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}

				// 失败后，删除文件
				String tempName = (String) message.obj;
				deleteTempFile(tempName);
				Toast.makeText(FileCollectActivity.this,
						"打开失败", Toast.LENGTH_SHORT)
						.show();
				stopDownload(tempName);
				break;
			default:
				break;
			}
		}

	};

	// Registers at most once. The four actions are the ones DownloadDocumentOnlineReceiver maps to
	// handler codes; onDestroy undoes the registration.
	private void registerDownloadAttachmentReciver() {
		if (mDownloadDocumentOnlineReceiver == null) {
			mDownloadDocumentOnlineReceiver = new DownloadDocumentOnlineReceiver();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.Start");
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.Progress");
			intentFilter.addAction("com.gardevik.mp.DownloadFile.Done");
			intentFilter
					.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadDocumentOnlineReceiver, intentFilter);
		}
	}

	// Does nothing when no receiver is registered. Clearing the field lets a later register call
	// add it again.
	public void UnRegisterDownloadAttachmentReciver() {
		if (mDownloadDocumentOnlineReceiver != null) {
			unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}

	// The CREATEFILESSHARE handler case checks and sends through the api built here.
	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
		// 将应用的appId注册到微信
		api.registerApp(APP_ID_WEIXIN);
	}

	// Reports the session pause and resume to the analytics agent around the default lifecycle
	// handling.
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	// Everything a reply needs is set up before the favorites request at the end: callback, the
	// WeChat api, the receiver, the DAO, the service and the adapter. The adapter has to exist
	// first because initViews reads adapter.listener.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_collect);
		callback = this;
		regToWx();
		registerDownloadAttachmentReciver();
		mTencent = Tencent.createInstance(APP_ID_QQ, this);
		// The DAO comes from a shared registry; until a download service or the settings screen has
		// registered one, it is made and registered here (opening a file reads it).
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		if (mDocumentDao == null) {
			mDocumentDao = new DocumentDao(this);
			ActivityManagerUtil.putObject("DocumentDao", mDocumentDao);
		}
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(this);
		}
		// May be null; every use below checks for null first.
		documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
		// The activity is passed as listener, so taps on the left title views reach onClick.
		TitleUtil.getTitleUtil().setCommonTitle(
				this,
				getString(R.string.app_title_lefttxt2),
				this,
				getString(R.string.document_title_lefttxt3),
				null, null, true);
		mDocument_progress_layout = (LinearLayout) findViewById(R.id.document_progress_layout);
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);

		mPullDownView = (PullDownView) findViewById(R.id.document_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		lv_files = mPullDownView.getListView();
		// get LayoutInflater
		inflater = LayoutInflater.from(FileCollectActivity.this);

		View contentView = LayoutInflater.from(FileCollectActivity.this)
				.inflate(R.layout.pop_menu, null);
		menuSelectView = LayoutInflater.from(FileCollectActivity.this).inflate(
				R.layout.pop_selectmenu, null);

		// Full width, content height.
		menu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuSelect = new PopupWindow(menuSelectView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		// Focusable, so the back key reaches the key listener on contentView below.
		menu.setFocusable(true);

		// The back key or any touch on the pop_menu content calls dismissOperateMenu, which only
		// closes menuSelect.
		contentView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(FileCollectActivity.this);
					return true;
				}
				return false;
			}
		});

		contentView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(FileCollectActivity.this);
				return true;
			}
		});
		// A newly created activity has an empty viewStack, so the adapter starts on files.
		if (viewStack.size() > 0) {
			adapter = new MyFileItemAdapter(this, viewStack.peek(), this);
		} else {
			adapter = new MyFileItemAdapter(this, files, this);
		}
		// set adapter for listView.
		lv_files.setAdapter(adapter);
		lv_files.setOnItemClickListener(this);
		lv_files.setDividerHeight(1);
		lv_files.setDivider(getResources().getDrawable(R.drawable.divider));
		// onMore is empty, so automatic fetch-more loads nothing here.
		mPullDownView.enableAutoFetchMore(true, 1);
		lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
			// 定义在ListView中滚动处理事件
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// 获取收藏列表
		mDocumentService.getFileFavorites(FileCollectActivity.this);
		// These layouts are looked up after the request is sent. The reply is handled on the
		// handler only after onCreate returns, and by then initViews can toggle them.
		mDocument_favorite_empty_layout = (LinearLayout) findViewById(R.id.document_favorite_emptylayout);
		mlv_frameLayout = (FrameLayout) findViewById(R.id.lv_fileframelay);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets the Tencent SDK deliver QQ share results to shareQQIUiListener.
		Tencent.onActivityResultData(requestCode, resultCode, data, shareQQIUiListener);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Hides both the progress layout and the frame animation.
	public void dimssLoading() {
		mDocument_progress_layout.setVisibility(View.GONE);
		setLoadingFrame(false);
	}

	// Looks the image up on each call. Stopping before starting makes the frame animation restart
	// from its first frame.
	public void setLoadingFrame(boolean isOn) {
		animiImage = (ImageView) findViewById(R.id.document_animation);
		AnimationDrawable background = (AnimationDrawable) animiImage
				.getBackground();
		if (isOn) {
			animiImage.setVisibility(View.VISIBLE);
			background.stop();
			background.start();
		} else {
			animiImage.setVisibility(View.GONE);
			background.stop();
		}
	}

	// Builds one map per workspace with a display title, the workspace itself and whether it is
	// the current one. Names longer than 6 characters are cut to 6 plus "...", so "Riverside Hall"
	// becomes "Rivers...". A null argument falls back to the workspaces stored in UserDao.
	private List<Map<String, Object>> getData(List<Workspace> workspaces) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		mUserDao = new UserDao(this);
		if (workspaces == null) {
			workspaces = mUserDao.getWorkspaces();
		}
		int count = workspaces.size();
		for (int j = 0; j < count; j++) {
			Workspace workspace = workspaces.get(j);
			Map<String, Object> item = new HashMap<String, Object>();
			item
					.put("title",
							workspace.getName().length() > 6 ? workspace
									.getName().subSequence(0, 6) + "..."
									: workspace.getName());
			item.put("workspace", workspace);
			if (workspace.getId().equals(Constants.getWorkspaceId())) {
				item.put("isSelect", true);
			} else {
				item.put("isSelect", false);
			}
			items.add(item);
		}
		return items;
	}

	// Builds a row for every file up front rather than on demand. Each checkbox's tag is the row's
	// index in files, and later lookups parse it back. chooseNum is zeroed because the new
	// checkboxes start unchecked.
	private void initViews(List<FileItem> files) {
		views.clear();
		checkBoxList.clear();
		chooseNum = 0;
		// An empty list hides the list frame and shows the empty-favorites layout.
		if (files.size() == 0) {
			mDocument_favorite_empty_layout.setVisibility(View.VISIBLE);
			mlv_frameLayout.setVisibility(View.GONE);
		} else {
			mlv_frameLayout.setVisibility(View.VISIBLE);
			mDocument_favorite_empty_layout.setVisibility(View.GONE);
		}
		for (int i = 0; i < files.size(); i++) {
			View view = inflater.inflate(R.layout.file_item, null, false);
			CheckBox choose_box = (CheckBox) view.findViewById(R.id.iv_file_choose);
			choose_box.setFocusable(true);
			ImageView file_icon = (ImageView) view.findViewById(R.id.iv_file_icon);
			TextView file_name = (TextView) view.findViewById(R.id.tv_file_name);
			TextView file_msg = (TextView) view.findViewById(R.id.tv_file_msg);
			ImageView file_downloadicon = (ImageView) view.findViewById(R.id.file_download_icon);
			if (chooseImg_visible) {
				choose_box.setVisibility(View.VISIBLE);
				choose_box.setFocusable(true);
			}
			FileItem file = files.get(i);
			file_msg.setVisibility(View.VISIBLE);
			// Download mark for files: with DAO type 0 it shows only when the download is
			// complete; with type 1 it always shows.
			if(!file.isFolder() && mDocumentDao != null){
				if(mDocumentDao.getFileItemType(file.getId()) == 0){
					if(mDocumentDao.isDownComplete(file.getId())) file_downloadicon.setVisibility(View.VISIBLE);
				}else if(mDocumentDao.getFileItemType(file.getId()) == 1){
					file_downloadicon.setVisibility(View.VISIBLE);
				}
			}
			if (file.isFolder()) {
				file_icon.setImageResource(R.drawable.folder);
				file_msg.setText(Util.getDateString(new Date(file.getCreateTime())));
				file_name.setText(file.getFullName());
			} else {
				file_icon.setImageResource(Util.getFileIcon(file.getExtension()));
				// Files show their date and size separated by four spaces; folders show only the
				// date.
				file_msg.setText(Util.getDateString(
						new Date(file.getCreateTime())).concat("    ")
						.concat(Util.convertFileSize(file.getSize())));
				// Names of 16 or more characters are shortened to subStringForName(name, 16), then
				// the name's last three characters, a dot and the extension. For
				// "FoundationDetailsFinal" with extension "dwg", the tail is "nal.dwg".
				if(file.getName().length() >= 16){
					String str = file.getName().substring(file.getName().length()-3);
					file_name.setText(Util.subStringForName(file.getName(), 16).concat(str).concat(".")
							.concat(file.getExtension()));
				}else {
					file_name.setText(file.getFullName());
				}
			}
			// Needs adapter to exist already, which onCreate ensures.
			choose_box.setOnClickListener(adapter.listener);
			choose_box.setTag(i);
			views.add(view);
			checkBoxList.add(choose_box);
		}
	}

	// Folders come before files. Folders compare equal to one another, and Collections.sort is
	// stable, so folders keep the order the server sent. Files are ordered by compareName, and the
	// list is sorted in place.
	public void sortData() {
		if (files.isEmpty()) {
			return;
		}

		// Sets the JDK switch for the legacy merge sort before sorting. compareName returns
		// SORTSTATE_EQUALS for two names starting with the same digit.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");// 修复TimSort忽然报出IllegalArgumentException异常

		Collections.sort(files, new Comparator<FileItem>() {

			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				if (lhs.isFolder() == true && rhs.isFolder() == false) {
					return SORTSTATE_MIN;
				} else if (rhs.isFolder() == true && lhs.isFolder() == false) {
					return SORTSTATE_MAX;
				} else if (rhs.isFolder() == true && lhs.isFolder() == true) {
					return 0;
				} else {
					return compareName(lhs.getName(), rhs.getName());
				}
			}
		});
	}

	/**
	 * 名称排序
	 */
	public int compareName(String name1, String name2) {
		// Compares only the first character, upper-cased. Empty names come first. Two letters
		// compare by character, so "apple" comes before "Banana". A leading digit goes after a
		// leading letter, so "3D site" follows "Zone". Two digits compare numerically, so "10b"
		// comes before "2a" because 1 < 2. After that, a first character accepted by isAllWord
		// goes before one that is not, and anything else counts as equal.
		int result = SORTSTATE_EQUALS;
		if (StringUtil.isEmpty(name1) && StringUtil.isEmpty(name2)) {
			result = SORTSTATE_EQUALS;
		} else if (StringUtil.isEmpty(name1)) {
			result = SORTSTATE_MIN;
		} else if (StringUtil.isEmpty(name2)) {
			result = SORTSTATE_MAX;
		} else {
			String m1 = "";
			String m2 = "";
			try {
				// Upper-casing lets letters of either case compare as one.
				m1 = name1.toUpperCase().substring(0, 1);
				m2 = name2.toUpperCase().substring(0, 1);
			} catch (Exception e) {
			}
			if (StringUtil.isWord(m1) && StringUtil.isWord(m2)) {
				result = m1.compareTo(m2);
			} else if (StringUtil.isNumeric(m1) && StringUtil.isWord(m2)) {
				// 判断是否是数字即可，是数字，就排在字母后面
				result = SORTSTATE_MAX;
			} else if (StringUtil.isNumeric(m2) && StringUtil.isWord(m1)) {
				// 判断是否是数字即可，是数字，就排在字母后面
				result = SORTSTATE_MIN;
			} else if (StringUtil.isNumeric(m1) && StringUtil.isNumeric(m2)) {
				// Each operand is one character, so the parsed values lie between 0 and 9.
				int i1 = Integer.parseInt(m1);
				int i2 = Integer.parseInt(m2);
				if (i1 > i2) {
					result = SORTSTATE_MAX;
				} else if (i1 < i2) {
					result = SORTSTATE_MIN;
				}
			} else if (StringUtil.isAllWord(m1) && !StringUtil.isAllWord(m2)) {
				result = SORTSTATE_MIN;
			} else if (!StringUtil.isAllWord(m1) && StringUtil.isAllWord(m2)) {
				result = SORTSTATE_MAX;
			} else {
				result = 0;
			}
		}
		return result;
	}

	// Restores full window opacity before dismissing. Does nothing when the selection popup is not
	// showing.
	private void dismissOperateMenu(Activity activity) {
		if ((this.menuSelect != null) && (this.menuSelect.isShowing())) {
			WindowManager.LayoutParams attributes = activity
					.getWindow().getAttributes();
			attributes.alpha = 1.0F;
			activity.getWindow().setAttributes(attributes);
			menuSelect.dismiss();
		}
	}

	// Clears the run flag on the service's current request, then reports result code 201 with
	// request code 0 to the document fragment before finishing.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In selection mode, dispatchKeyEvent consumes the back key first, so this branch only
		// runs outside that mode.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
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

	// Successful results are passed on by tag. A failed result is sent to the handler as
	// NET_ERROR. The tags forwarded here must match the handler's cases.
	@Override
	public void onCallback(Object object, boolean result, int tag) {
		// A failed reply is reported only as NET_ERROR and never reaches the tag switch below.
		if (mHandler != null && !result) {
			mHandler.sendEmptyMessage(NET_ERROR);
		}
		if (mHandler != null && result) {
			// A new Message is built for each reply. Tags with no case below are dropped without
			// notice.
			Message message = new Message();
			switch (tag) {
			case Constants.GETPRIVACYROOTFOLDER:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;
			case Constants.GETPRIVACYFOLDERCHILD:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;	
			case Constants.GETCHILDFILES:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;
			case Constants.GETFILEFAVORITES:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;
			case Constants.FILEUNFAVORITE:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;	
			case Constants.ISCANLOOKUP:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;
			case Constants.CREATEFILESSHARE:
				message.obj = object;
				message.what = tag;
				mHandler.sendMessage(message);
				break;
			default:
				break;
			}
		}
	}

	// Appends the ids of checked rows after the given prefix, with commas between them. Trace with
	// prefix "" and checked ids "a1" and "b22": the buffer reads "a1b22"; pos starts at 0, moves
	// past "a1" to 2, and a comma goes in there, giving "a1,b22"; the loop stops before the last
	// id. With nothing checked, the prefix comes back unchanged.
	private String getFileIdStr(String permission) {
		StringBuffer str = new StringBuffer(permission);
		List<String> strIds = new ArrayList<String>();
			FileItem file;
			if (checkBoxList.size() > 0) {
				for (CheckBox box : checkBoxList) {
					if (box.isChecked()) {
						file = files.get(Integer.parseInt(box.getTag()
								.toString()));
						strIds.add(file.getId());
						str.append(file.getId());
					}
				}
			}
			if (strIds.size() > 0) {
				int pos = permission.length();
				for (int i = 0; i < strIds.size() - 1; i++) {
					pos += strIds.get(i).length();
					str.insert(pos, ",");
					pos++;
				}
				permission = str.toString();
			}
		
		return permission;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// A checkbox tap updates the selection count, highlights the row and shows the bulk-action
		// bar. Checking a box also records its index so the list scrolls back to it after a
		// reload.
		case R.id.iv_file_choose:
			if (v instanceof CheckBox) {
				chooseImg_visible = true;
				if (((CheckBox) v).isChecked()) {
					chooseNum++;
					currentClickFileItemPosition = Integer.parseInt(((CheckBox) v)
							.getTag().toString());
					((View) v.getParent())
							.setBackgroundColor(getResources().getColor(
									R.color.file_item_selected));
				} else {
					chooseNum--;
					((View) v.getParent())
							.setBackgroundColor(Color.WHITE);
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				// Equality means every row is checked, for example 5 of 5, and the left title then
				// offers clearing instead of selecting all.
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();
				isChooseTitle = true;
				setChooseTitle(FileCollectActivity.this);
				showSelectPopupWindows();
			}
			break;
		// Both download and share need a network and at least one selected item. Without a
		// network, showOperateToast also leaves selection mode.
		case R.id.multi_file_download: {
			dismissOperateMenu(this);
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					getDownloadList();
				} else {
					Toast.makeText(this,
							getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		}
		case R.id.multi_file_share: {
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					fileShareDialog = DialogUtil.showShareDialog(this,
							shareOnClickListener, radioGroupListener,
							checkBoxListener);
				} else {
					Toast.makeText(this,
							getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		}
		// Rebuilding the rows with chooseImg_visible off hides every checkbox and unchecks it.
		case R.id.multi_file_cancel:
			if (isChooseTitle) {
				isChooseTitle = false;
				chooseImg_visible = false;
				initViews(this.files);
				setTitle(this);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
			}
			break;
		// Confirming this dialog runs fileCollectListener.
		case R.id.multi_file_uncollect:
			if (NetworkUtil.isAvailable(this)) {
				if (chooseNum > 0) {
					fileCancelCollectDialog = DialogUtil.showCommonDialog(
							FileCollectActivity.this,
							getString(R.string.cancel_collect_dialog_info),
							getString(R.string.cancel_collect_dialog_info1),
							"",
							getString(R.string.cancel),
							getString(R.string.document_confirm),
							fileCollectDialogCancelListener, fileCollectListener);
				} else {
					Toast.makeText(this,
							getString(R.string.document_choose_notice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showOperateToast(getString(R.string.network_unable));
			}
			break;
		// Opens the main tab screen at the checked item's parent folder and finishes this screen.
		// It runs once per checked row; the bulk bar hides this entry when more than one item is
		// chosen.
		case R.id.multi_file_goto:
			dismissOperateMenu(this);
			if (checkBoxList.size() > 0) {
				for (CheckBox box : checkBoxList) {
					if (box.isChecked()) {
						FileItem item = files.get(Integer.parseInt(box.getTag().toString()));
						Intent intent = new Intent(this, MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("parentId", item.getParentId());
						bundle.putBoolean("fromcollect", true);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				}
			}
			break;
		// In selection mode the left title button toggles every box: with document_title_text3
		// showing it checks them all, with document_title_text4 showing it clears them. Outside
		// selection mode it leaves the screen the same way onKeyDown does.
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:
			if (isChooseTitle) {
				if (chooseTitleStr != null
						&& chooseTitleStr.equals(getString(R.string.document_title_text3))) {
					for (CheckBox box : checkBoxList) {
						if (!box.isChecked()) {
							box.setChecked(true);
						}
					}
					chooseNum = checkBoxList.size();
					chooseTitleStr = getString(R.string.document_title_text4);
					setChooseTitle(this);
				} else if (chooseTitleStr != null
						&& chooseTitleStr.equals(getString(R.string.document_title_text4))) {
					for (CheckBox box : checkBoxList) {
						if (box.isChecked()) {
							box.setChecked(false);
						}
					}
					chooseNum = 0;
					chooseTitleStr = getString(R.string.document_title_text3);
					setChooseTitle(this);
				}
			} else {
				if(mDocumentService != null && mDocumentService.mRequestAPI != null){
					mDocumentService.mRequestAPI.setIsRun(false);
				}
				Intent intent = new Intent(); 
				if (documentFragment != null) {
					documentFragment.disposeActivityResult(0, 201, intent);
				}
				finish();
			}
			break;
		// Leaves selection mode and rebuilds the rows without checkboxes.
		case R.id.common_titlebarright_btn:
			if (this.isChooseTitle) {
				isChooseTitle = false;
				setTitle(this);
				chooseImg_visible = false;
				initViews(this.files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
			}
			break;
		default:

			break;
		}
	}

	/**
	 * 执行分享
	 */
	private void shareFile() {
		// The request holds the checked ids. It also carries password "true" only when a password
		// was asked for, a privilege list only when download or transfer is on, and an expiry only
		// when getFileValid returns a positive time. It is sent as JSON under the "json" key, and
		// the reply comes back as CREATEFILESSHARE.
		ArrayList<String> fileIds = getFileIdList();
		if (fileIds != null && fileIds.size() > 0) {
			FileShareRequestBean shareRequestBean = new FileShareRequestBean();
			shareRequestBean.fileIdList = fileIds;
			if (isShareWithPwd) {
				shareRequestBean.password = "true";
			}
			if (isShareDownload || isShareTransform) {
				List<String> privilegeList = new ArrayList<String>();
				if (isShareDownload) {
					privilegeList.add("download");
				} 
				if(isShareTransform){
					privilegeList.add("transfer");
				}
				shareRequestBean.privilegeList = privilegeList;
			}
			// Positive only for the one-day and seven-day choices.
			long expireTime = getFileValid();
			if (expireTime > 0) {
				shareRequestBean.expireTime = expireTime + "";
			}
			
			ProgressUtil.showProgressDialog(FileCollectActivity.this, getString(R.string.share_get_linking));
			List<Map<String, String>> httpParams = new ArrayList<Map<String, String>>();
			Map<String, String> params = new HashMap<String, String>();
			params.put("json", FastJsonUtils.toJson(shareRequestBean));
			httpParams.add(params);
			mDocumentService.createFileShare(httpParams,
					Constants.getWorkspaceId(), this);
		}
	}

	/**
	 * 分享方式
	 * 
	 * @param platFlag
	 */
	private void sharePlat(int platFlag) {
		if (NetworkUtil.isAvailable(this)) {
			// The platform is stored before the request goes out, so the reply knows where to
			// deliver the link.
			PlatFlag = platFlag;
			fileShareDialog.dismiss();
			
			shareFile();

		} else {
			showOperateToast(getString(R.string.network_unable));
		}
	}

	/**
	 * 文件有效时间
	 */
	private long getFileValid() {
		// -1 means no validity was chosen or forever was chosen, and then no expiry is sent. One
		// day adds one calendar day to now and seven days adds seven.
		if (validDate < 1 || validDate == VALID_FOREVER) {
			return -1;
		}
		Date date = new Date();
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		if (validDate == VALID_ONE_DAY) {
			c.add(Calendar.DATE, 1);
		}
		if (validDate == VALID_SEVEN_DAY) {
			c.add(Calendar.DATE, 7);
		}
		// shareFile only checks whether the converted time is positive.
		return StringUtil.getTimeByDate(c);
	}

	/**
	 * 获取选中文件的id列表
	 */
	private ArrayList<String> getFileIdList() {
		// Ids of the checked rows, in list order.
		ArrayList<String> fileIdlist = new ArrayList<String>();
			FileItem file;
			if (checkBoxList.size() > 0) {
				for (CheckBox box : checkBoxList) {
					if (box.isChecked()) {
						file = files.get(Integer.parseInt(box.getTag()
								.toString()));
						fileIdlist.add(file.getId());
					}
				}
			}
		return fileIdlist;
	}

	/**
	 * 获取选中文件列表
	 */
	private List<FileItem> getFileItemList() {
		// Checked items in list order; getDownloadList splits them into files and folders.
		List<FileItem> fileItemList = new ArrayList<FileItem>();
		FileItem file;
		if (checkBoxList.size() > 0) {
			for (CheckBox box : checkBoxList) {
				if (box.isChecked()) {
					file = files.get(Integer.parseInt(box.getTag().toString()));
					fileItemList.add(file);
				}
			}
		}
		return fileItemList;
	}

	/**
	 * 跳转至传输界面
	 */
	private void toTransforActivity() {
		// More than 30 files after folders are expanded (31, for example) are refused with a
		// notice. When the user's wifiOnly preference is on and the device is not on Wi-Fi, a
		// confirm dialog comes first. An unset preference counts as false.
		if (downloadList.size() > 30) {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this,
					"同时下载的文件不要超过30个哦！");
		} else {
			Object wifiObj = SharedPrefUtil.getState(FileCollectActivity.this, Boolean.class,
					Constants.currentUsername, "wifiOnly");
			boolean wifiOnly = wifiObj == null ? false : (Boolean) wifiObj;
			if (!NetworkUtil.isWifiNet(FileCollectActivity.this) && wifiOnly) {
				// mCancelSetWifiClickListener goes on to the transfer screen with downloadList;
				// mSetWifiClickListener only closes the dialog.
				setWifiDialog = DialogUtil.showCommonDialog(
						FileCollectActivity.this,
						getString(R.string.reminder),
						"非WiFi环境下将消耗您的流量，是否继续？",
						"", "取消",
						"继续",
						mSetWifiClickListener,
						mCancelSetWifiClickListener);
			} else {
				Intent intent = new Intent();
				intent.setClass(FileCollectActivity.this,
						FileTransferActivity.class);
				// The whole batch travels as one serializable object under "list", with
				// transferType 0.
				FileItemTransportObject transportObject = new FileItemTransportObject(downloadList);
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", transportObject);
				bundle.putInt("transferType", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * 下载操作
	 */
	private void getDownloadList() {
		// Plain files go straight into downloadList. Folders are stacked in fileWaiting, and the
		// last-selected folder's children are requested here; the GETCHILDFILES reply walks the rest.
		if (downloadList != null && downloadList.size() > 0) {
			downloadList.clear();
		}
		// New maps for each batch, so depths and fetch states do not carry over from an earlier
		// download.
		selectFiles = new HashMap<String, Integer>();
		folderState = new HashMap<String, Boolean>();
		List<FileItem> filesList = getFileItemList();
		if (null != filesList) {
			boolean isExistFolder = false;
			for (FileItem item : filesList) {
				if (item.isFolder()) {
					isExistFolder = true;
					selectFiles.put(item.getId(), 0);
					folderState.put(item.getId(), false);
					fileWaiting.push(item.getId());
				} else {
					downloadList.add(item);
				}
			}

			if (!isExistFolder) {
				// With no folder picked, the plain files go straight to the transfer checks.
				toTransforActivity();
			} else {
				// If file f1 and then folders A and B are picked, downloadList holds f1 and B,
				// pushed last, is requested first.
				currentReqestFileId = fileWaiting.pop();
				if (currentReqestFileId != null) {
					mDocumentService.getChildFiles(this, currentReqestFileId);
				}
			}
		}
	}

	/**
	 * @Description:弹出提示
	 */
	private void showOperateToast(String text) {
		// Also leaves selection mode, so a bulk action that cannot run drops the selection.
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		if (this.isChooseTitle) {
			this.isChooseTitle = false;
			this.chooseImg_visible = false;
			initViews(this.files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
	}

	/**
	 * 开启下载线程
	 * 
	 * @param activity
	 * @param requestUrl
	 *            文件下载地址
	 * @param fileName
	 *            文件名称
	 * @param fileId
	 *            文件id
	 * @param fileSize
	 *            文件大小
	 * @param extension
	 *            文件后缀名
	 */
	private void startDownloadOnline(Activity activity, String requestUrl,
			String fileName, String fileId, int fileSize, String extension) {
		// 要下载的模块的url地址
		Intent service = new Intent(activity, mDownloadFileService.getClass());
		// Extras read by the download service for this single file.
		service.putExtra("url", requestUrl);
		service.putExtra("fullname", fileName);
		service.putExtra("fileid", fileId);
		service.putExtra("fileSize", fileSize);
		service.putExtra("fileExtension", extension);
		// On API 26 and later the service is started as a foreground service, which is then
		// expected to call startForeground.
		if (Build.VERSION.SDK_INT >= 26) {
			activity.startForegroundService(service);
		} else {
			activity.startService(service);
		}
		// The dialog is shown in the same call that starts the service, which sets
		// mDownloadProgressBar for the progress messages.
		showDownloadDialogOnline(FileCollectActivity.this, fileName);
	}

	/**
	 * @Description:显示下载对话框
	 */
	private void showDownloadDialogOnline(Activity activity, final String fileName) {

		// Not cancelable, so the close icon is the only way to end it early, and that also stops
		// the download. The title is the file name cut by subStringForName to 8.
		mDialog = DialogUtil.showDialog(
				activity,
				activity.getLayoutInflater().inflate(
						R.layout.downloaddialog_online, null), "scanonline");
		mDialog.setCancelable(false);
		ImageView closeIcon = (ImageView) mDialog
				.findViewById(R.id.document_quota_title_exit);

		TextView title = (TextView) mDialog.findViewById(R.id.document_download_online_title_txtv);
		title.setText(Util.subStringForName(fileName, 8));

		closeIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				stopDownload(fileName);
			}
		});
		mDownloadProgressBar = (ProgressBar) mDialog
				.findViewById(R.id.document_download_online_progress);
	}

	/**
	 * @Description:停止下载
	 */
	private void stopDownload(final String fileName) {
		// Deletes the partial file, interrupts each thread in the service's static thread map,
		// then calls the service's static stop.
		deleteTempFile(fileName);
		if ((DownloadFileService.mThreads != null)
				&& (!DownloadFileService.mThreads.isEmpty())) {
			Iterator<Thread> threads = DownloadFileService.mThreads
					.values().iterator();
			while (true) {
				if (!threads.hasNext())
					break;
				Thread thread = threads.next();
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
	 * @Description:删除下载的临时文件
	 */
	public void deleteTempFile(String fileName) {
		// Deletes only when the file exists and its path stays inside the download folder.
		File file = new File(
				FileDownloadService.SD_PATH.concat(fileName));
		if (isInsideDownloadDir(file) && file.exists()) {
			file.delete();
		}
	}

	/**
	 * 判断文件是否位于下载目录内
	 */
	private static boolean isInsideDownloadDir(File file) {
		// Canonical paths resolve ".." and symbolic links before the check. A separator is added
		// to the base so a sibling folder that shares the prefix fails: base "/sdcard/dl" gives
		// prefix "/sdcard/dl/", so "/sdcard/dl2/a.pdf" is rejected and "/sdcard/dl/a.pdf" passes.
		// A name such as "../x" resolves outside the folder and is rejected, and any IOException
		// counts as outside.
		try {
			String base = new File(FileDownloadService.SD_PATH).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// 显示多选对话框
	private void showSelectPopupWindows() {
		// Anchored at the bottom of the main view, with listeners rebound on every show. The go-to
		// entry is hidden when more than one item is chosen.
		menuSelect.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0,
				0);
		cancel_collect_txt = (TextView) menuSelectView
				.findViewById(R.id.multi_file_uncollect);
		cancel_collect_txt.setOnClickListener(FileCollectActivity.this);
		share_txt = (TextView) menuSelectView
				.findViewById(R.id.multi_file_share);
		share_txt.setOnClickListener(FileCollectActivity.this);
		download_txt = (TextView) menuSelectView
				.findViewById(R.id.multi_file_download);
		download_txt.setOnClickListener(FileCollectActivity.this);
		goto_txt = (TextView) menuSelectView.findViewById(R.id.multi_file_goto);
		goto_txt.setOnClickListener(FileCollectActivity.this);

		if (chooseNum > 1) {
			goto_txt.setVisibility(View.GONE);
		} else {
			goto_txt.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * 查询模型是否可在线预览
	 */
	private void isCanLookUpOnLine(FileItem file) {
		// The answer arrives as ISCANLOOKUP.
		mDocumentService.isCanLookup(file.getId(), FileCollectActivity.this);
	}

	@Override
	public void onRefresh() {
		// Resets the scroll target and sets isRefresh, so the reply replaces the top stack
		// entries. Inside an opened folder the top parent id is reloaded; at the top level the
		// favorites are. Offline, the pull-down animation is ended here because no reply will
		// come.
		currentClickFileItemPosition = 0;
		if (NetworkUtil.isAvailable(this)) {
			isRefresh = true;
			if (parentIdStack != null && parentIdStack.size() > 0) {
				mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
			} else {
				mDocumentService.getFileFavorites(FileCollectActivity.this);
			}
		} else {
			this.showOperateToast(getString(R.string.network_unable));
			mPullDownView.notifyDidDocumentRefresh();
		}
	}

	@Override
	public void onMore() {
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only taps on file_item rows are handled, and each one needs a network.
		if (view.getId() == R.id.file_item) {
			if (NetworkUtil.isAvailable(FileCollectActivity.this)) {
				if (!this.chooseImg_visible) {
					// Opening a folder pushes its id and name before the request goes out, so
					// onRefresh and the GETPRIVACYFOLDERCHILD case work on the new level. The
					// reply then pushes the folder's list onto viewStack.
					if (files.get(position).isFolder()) {
						currentClickFileItemPosition = 0;
						parentIdStack.push(files.get(position).getId());
						mDocument_progress_layout.setVisibility(View.VISIBLE);
						dimssLoading();
						ProgressUtil.showProgressDialog(this, "加载中...");
						mDocumentService.getPrivacyFolderChild(files.get(position).getId(), FileCollectActivity.this);// 列表加载
						parentItem = files.get(position);
						mPage++;
						titleStr = files.get(position).getName();
						titleStack.push(titleStr);
					} else {
						currentClickFileItemPosition = position;
						// Files are routed by extension, ignoring case. dwg goes to ModelBrowser;
						// pdf goes to the PDF viewer; one group opens in ModelFileActivity; gcl10
						// is refused; a long list of model formats goes through an online-preview
						// check; anything else is opened locally or downloaded.
						if (files.get(position).getExtension().equalsIgnoreCase("dwg")) {
							Intent dwgintent = new Intent();
							dwgintent.putExtra("fileId",files.get(position).getId());
							dwgintent.putExtra("fileName",files.get(position).getName());
							dwgintent.putExtra("revisionNumber", files.get(position).getRevisionNumber());
							dwgintent.setClass(FileCollectActivity.this, ModelBrowser.class);
							startActivity(dwgintent);
						}else if (files.get(position).getExtension().equalsIgnoreCase("pdf")) {
							//----------单个pdf查看----------
							String url = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_PATH, files.get(position).getId(), Constants.currentToken);
							String fileKey = files.get(position).getId();
							BluePrintBean blueprintClicked = new BluePrintBean();
							blueprintClicked.setId(fileKey);
							blueprintClicked.setName(files.get(position).getName());
							
							// The PDF viewer receives the blueprint bean and a URL built from
							// DOC_DOWNLOAD_PATH with the file id and the current token.
							Intent pdfIntent = new Intent(FileCollectActivity.this, MuPDFActivity.class);
							pdfIntent.setAction(Intent.ACTION_VIEW);
							Bundle bundle = new Bundle();
							bundle.putSerializable("bluePrint", blueprintClicked);
							bundle.putString("downloadUrl", url);
							pdfIntent.putExtras(bundle);
							pdfIntent.putExtra("horizontalscrolling", false);
							startActivity(pdfIntent);
						}else if(files.get(position).getExtension().equalsIgnoreCase("GZB4") || files.get(position).getExtension().equalsIgnoreCase("gbq4") || 
								files.get(position).getExtension().equalsIgnoreCase("gtb4") || files.get(position).getExtension().equalsIgnoreCase("gbg9") || 
								files.get(position).getExtension().equalsIgnoreCase("gpb9") || files.get(position).getExtension().equalsIgnoreCase("gpe9") || 
								files.get(position).getExtension().equalsIgnoreCase("gbq4")){
							// These extensions open by model id and name in ModelFileActivity,
							// with no preview check.
							Intent intent = new Intent();	
				            Bundle bundle = new Bundle();
							bundle.putString("modelId", files.get(position).getId());
							bundle.putString("fileName", files.get(position).getName());
							intent.putExtras(bundle);
							intent.setClass(FileCollectActivity.this,ModelFileActivity.class);
							startActivity(intent);
						} else if (files.get(position).getExtension().equalsIgnoreCase("gcl10")) {
							Toast.makeText(this, "暂不支持该模型文件,请下载后再查看！",
									Toast.LENGTH_SHORT).show();
						}  else if (files.get(position).getExtension().equalsIgnoreCase("rvt")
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
							// Stored statically so the ISCANLOOKUP reply can build the
							// ModelBrowser intent; that reply also closes the progress dialog.
							currentClickFile = files.get(position);
							ProgressUtil.showProgressDialog(this, "加载中...");
							isCanLookUpOnLine(currentClickFile);
						} else{
							// The name recorded in the DAO, when there is one, locates the local
							// copy; otherwise the file's full name is used.
							String fullName = mDocumentDao.getFileItemName(files.get(position).getId()) != null ? mDocumentDao.getFileItemName(files.get(position).getId()) : files.get(position).getFullName();
							File target = new File(FileDownloadService.SD_PATH.concat(fullName));
							// Opens locally when the DAO marks the download complete, or when the
							// DAO type is 1 and the file exists. Otherwise the file is downloaded,
							// provided its size is within the limit and its privileges contain
							// "download".
							if(mDocumentDao.isDownComplete(files.get(position).getId())) { // 判断是否已经下载
								Util.openFile(this, target);
							}else if(mDocumentDao.getFileItemType(files.get(position).getId()) == 1 && target.exists()){
								Util.openFile(this, target);
							}else{
								if (files.get(position).getSize() > 20971520) {
									this.showOperateToast(getString(R.string.document_download_notice1));
								} else {
									if(files.get(position).getPrivileges().contains("download")){
										startDownloadOnline(this,MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL,files.get(position).getId()),
												files.get(position).getFullName(), files.get(position).getId(),
												files.get(position).getSize(),files.get(position).getExtension());
									}else {
										this.showOperateToast("你没有下载权限！");
									}
								}
							}
						}
					}
					// Logged for every handled tap outside selection mode, whether or not anything
					// opened.
					TrackingUtil.setTrackCollect("12", "1202403");// 埋点统计
				} else {
					// In selection mode a row tap toggles its checkbox directly. setChecked does
					// not fire the checkbox's click listener, so the count and title updates are
					// repeated here.
					CheckBox box = (CheckBox) view.findViewById(R.id.iv_file_choose);
					if (!box.isChecked()) {
						box.setChecked(true);
						chooseNum++;
						view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
					} else {
						box.setChecked(false);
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
		}
	}

	// Builds the normal title bar: the left button text, the fixed center text, and a right button
	// wired to this activity's onClick.
	public void setTitle(Activity activity) {
		Map<String, Object> layout = new HashMap<String, Object>();
		layout.put("layoutId", R.layout.common_titlebar);
		layout.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewMaps = new ArrayList<Map<String, Object>>();
		Map<String, Object> left_btn = new HashMap<String, Object>();
		left_btn.put("view_id", R.id.common_titlebarleft_btn);
		left_btn.put("view_text", activity.getString(R.string.app_title_lefttxt2));
		left_btn.put("view_bg", R.color.transparent);
		left_btn.put("view_listener", this);
		viewMaps.add(left_btn);
		Map<String, Object> center_btn = new HashMap<String, Object>();
		center_btn.put("view_id", R.id.common_titlebarcenter_txtv);
		center_btn.put("view_text", activity.getString(R.string.document_title_lefttxt3));
		viewMaps.add(center_btn);
		Map<String, Object> right_txtv = new HashMap<String, Object>();
		right_txtv.put("view_id", R.id.common_titlebarright_btn);
		right_txtv.put("view_listener", this);
		viewMaps.add(right_txtv);
		TitleUtil.getTitleUtil().setTitle(activity, layout, viewMaps,
				false);
	}

	// Builds the selection title. The left button shows chooseTitleStr, and the center fills the
	// choosetitle string with chooseNum, so 3 selected puts "3" into it. The right button shows
	// choose_cancel and leaves selection mode through onClick.
	public void setChooseTitle(Activity activity) {
		Map<String, Object> layout = new HashMap<String, Object>();
		layout.put("layoutId", R.layout.common_titlebar);
		layout.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewMaps = new ArrayList<Map<String, Object>>();
		Map<String, Object> left_btn = new HashMap<String, Object>();
		left_btn.put("view_id", R.id.common_titlebarleft_btn);
		left_btn.put("view_text", chooseTitleStr);
		left_btn.put("view_bg", R.color.transparent);
		left_btn.put("view_listener", this);
		viewMaps.add(left_btn);

		Map<String, Object> center_btn = new HashMap<String, Object>();
		center_btn.put("view_id", R.id.common_titlebarcenter_txtv);
		center_btn.put("view_text", String.format(activity.getString(R.string.choosetitle), String.valueOf(chooseNum)));
		viewMaps.add(center_btn);

		Map<String, Object> root_btn = new HashMap<String, Object>();
		root_btn.put("view_id", R.id.common_titlebarroot_btn);
		viewMaps.add(root_btn);

		Map<String, Object> right_btn = new HashMap<String, Object>();
		right_btn.put("view_id", R.id.common_titlebarright_btn);
		right_btn.put("view_text", activity.getString(R.string.choose_cancel));
		right_btn.put("view_bg", R.color.transparent);
		right_btn.put("view_listener", this);
		viewMaps.add(right_btn);
		TitleUtil.getTitleUtil().setTitle(activity, layout, viewMaps, false);

	}

	// Sends the comma-joined checked ids to fileUnFavorite with the activity as callback. Checked
	// folders are removed from folderList at once; the list itself is rebuilt only when the
	// FILEUNFAVORITE reply triggers a refresh.
	private OnClickListener fileCollectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			fileCancelCollectDialog.dismiss();
			dimssLoading();
			//取消收藏，刷新页面
			//文件id列表
			String fileIds = "";
			
			// Ids are read before any reload, while the checkbox tags still match files.
			fileIds = getFileIdStr(fileIds);
			mDocumentService.fileUnFavorite(fileIds, FileCollectActivity.this.callback);
			
			//列表取消后更新folderList
			if (checkBoxList.size() > 0) {
				for (CheckBox box : checkBoxList) {
					if (box.isChecked()) {
						FileItem item = files.get(Integer.parseInt(box.getTag().toString()));
						if(item.isFolder()){
							folderList.remove(item);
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

//----------------------------------------分享弹出框的监听事件------------------------------------------------
	OnClickListener shareOnClickListener = new OnClickListener() {

		// Each entry records its platform and starts the share request through sharePlat.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lay_wechat:
				sharePlat(PLAT_FLAG_WECHAT);
				break;
			case R.id.lay_qq:
				sharePlat(PLAT_FLAG_QQ);
				break;
			case R.id.lay_email:
				sharePlat(PLAT_FLAG_EMAIL);
				break;
			case R.id.lay_link:
				sharePlat(PLAT_FLAG_LINK);
				break;
			default:
				break;

			}
		}
	};

	RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Sets the validity read by getFileValid; any other id leaves it unchanged.
			switch (checkedId) {
			case R.id.rb_oneday:
				validDate = VALID_ONE_DAY;
				break;
			case R.id.rb_sevenday:
				validDate = VALID_SEVEN_DAY;
				break;
			case R.id.rb_forever:
				validDate = VALID_FOREVER;
				break;
			default:
				break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Each box copies its checked state into one share option that shareFile reads.
			switch (buttonView.getId()) {
			case R.id.cb_pwd:
				if(isChecked){
					isShareWithPwd = true;
				}else {
					isShareWithPwd = false;
				}
				break;
			case R.id.cb_download:
				if(isChecked){
					isShareDownload = true;
				}else {
					isShareDownload = false;
				}
				break;
			case R.id.cb_trans:
				if(isChecked){
					isShareTransform = true;
				}else {
					isShareTransform = false;
				}
				break;
			default:
				break;
			}
		}

	};
	
	// Closes the mobile-data warning and opens the transfer screen with the whole downloadList, as
	// toTransforActivity does on Wi-Fi.
	private OnClickListener mCancelSetWifiClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setWifiDialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(FileCollectActivity.this,
					FileTransferActivity.class);
			FileItemTransportObject transportObject = new FileItemTransportObject(downloadList);
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", transportObject);
			bundle.putInt("transferType", 0);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	// Only closes the warning; no transfer starts.
	private OnClickListener mSetWifiClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setWifiDialog.dismiss();
		}
	};


	// Reports the outcome of a QQ share with a popup; results reach it through onActivityResult.
	private IUiListener shareQQIUiListener = new IUiListener() {

		@Override
		public void onComplete(Object response) {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享已完成");
			System.out.println("分享已完成");
		}

		@Override
		public void onError(UiError e) {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享出错");
		}

		@Override
		public void onCancel() {
			DialogUtil.showPopupGreenwindow(FileCollectActivity.this, "分享已取消");
			System.out.println("分享已取消");
		}
	};

	// Appends the current time in milliseconds to the type, so each WeChat request gets its own
	// transaction: "text" at 12345 ms gives "text12345".
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	// Relays download-service broadcasts to mHandler as DOWNLOAD_* messages. Broadcasts that carry
	// a "type" extra are ignored, so only untyped ones drive this screen's dialog.
	class DownloadDocumentOnlineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Message msg = new Message();
			if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Start")) {
				if (intent
						.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_START;
					// A missing size or position extra becomes 0.
					msg.arg1 = intent.getIntExtra(
							"fileSize", 0);
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Progress")) {
				if (intent
						.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_PROGRESS;
					msg.arg1 = intent.getIntExtra("position", 0);
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Done")) {
				if (intent
						.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_DONE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.failure")) {// 失败讯息
				if (intent
						.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_FAILURE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	// Stops downloads through the service's static stop, calls stopSelf and onDestroy on the
	// locally held instance, then unregisters the receiver.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDownloadFileService != null){
			DownloadFileService.stopDownload();
			mDownloadFileService.stopSelf();
			mDownloadFileService.onDestroy();
			mDownloadFileService = null;
		}
		UnRegisterDownloadAttachmentReciver();
	}
	
	// In selection mode the back key's first event leaves the mode and is consumed, and the
	// matching release then goes on to the default handling. Outside selection mode the back key
	// reaches onKeyDown, which closes the screen.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (this.isChooseTitle) {
				this.isChooseTitle = false;
				setTitle(this);
				this.chooseImg_visible = false;
				initViews(this.files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
