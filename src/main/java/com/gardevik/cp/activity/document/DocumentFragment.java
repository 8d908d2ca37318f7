/*
 * Shows a workspace's document tree as a pull-to-refresh list and runs the file actions on it:
 * open, download, upload, new folder, rename, delete, move, favorite, make public and share. Each
 * DocumentService call here passes this fragment as the callback, and onCallback forwards every
 * result to mHandler. The handler edits or replaces the static files list, rebuilds the row views
 * with initViews and sets the adapter again. Folder navigation keeps mPage, viewStack, titleStack
 * and parentIdStack in step, so any stored level can be shown again without a request. Selection
 * mode works through the row checkboxes, whose tags are indexes into files, while download
 * progress arrives as broadcasts that DownloadDocumentOnlineReceiver turns into handler messages.
 */
package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.FileCollectActivity;
import com.gardevik.cp.activity.FileMoveActivity;
import com.gardevik.cp.activity.FileSearchActivity;
import com.gardevik.cp.activity.FileShareActivity;
import com.gardevik.cp.activity.FileTransferActivity;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.activity.message.MsgCreateActivity;
import com.gardevik.cp.activity.message.MsgListTypeActivity;
import com.gardevik.cp.activity.task.TaskCreateActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.FileShareRequestBean;
import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.bean.FileTypeEnum;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ImageUtils;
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
import com.gardevik.cp.widget.NotificationButton;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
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
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 首页文件系统
 *
 * Fragment behind the document list. One click handler serves the single-item menu, multi-select
 * mode, folder navigation and the title bar. Folder depth is kept in mPage and three stacks; the
 * current list is the static files.
 */
public class DocumentFragment extends Fragment implements View.OnClickListener,ThreadCallback,AdapterView.OnItemClickListener,PullDownView.OnPullDownListener,AdapterView.OnItemLongClickListener{

	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";

	/**
	 * Share targets stored in PlatFlag by sharePlat. The CREATEFILESSHARE branch tests 4, 1 and 2
	 * in that order and sends every other value, 3 included, to the e-mail chooser.
	 */
	private static final int PLAT_FLAG_EMAIL = 3;
	private static final int PLAT_FLAG_LINK = 4;
	private static final int PLAT_FLAG_QQ = 2;
	private static final int PLAT_FLAG_WECHAT = 1;
	public static final int REQUEST_STATE_CAMERA = 18;
	/**
	 * Values of validDate set by the expiry radio buttons. getFileValid turns 1 and 2 into an
	 * expiry time, while VALID_FOREVER and the unset -1 give no expiry at all.
	 */
	private static final int VALID_FOREVER = 3;
	private static final int VALID_ONE_DAY = 1;
	private static final int VALID_SEVEN_DAY = 2;

	/**
	 * While this is true and parentId is non-null, the first load, a refresh and setTitle treat
	 * the shown folder as opened from the collect page. The left title button and onStop clear
	 * both.
	 */
	public static boolean isFromCollectPage = false;
	/**
	 * Static, so the flag outlives this instance. setUserVisibleHint loads only while it is false
	 * and then sets it true; disposeReloginResource and onDestroy clear it again.
	 */
	public static boolean isGetDocumentList = false; // 是否需要重新获取数据
	/**
	 * True when the privilege string of the root item from GETPRIVACYROOT contains "create".
	 * Upload and new folder at the root level check it, because parentItem is only set inside a
	 * folder.
	 */
	public static boolean isPrivileges = false;
	/**
	 * Static QQ share client, made in onCreate and set to null in onDestroy. The QQ branch of the
	 * share result passes it the share parameters.
	 */
	public static Tencent mTencent;

	private View mRootView;
	/**
	 * Progress view of a download or upload. The done and failure messages set it to null, and
	 * stopDownload and stopUpload invalidate it first.
	 */
	private DownloadImageView mDownloadProsses;
	/**
	 * Folder last opened by openFolder. Inside a folder, its privilege string decides whether
	 * upload and new folder are allowed there.
	 */
	private FileItem parentItem;
	private RequestAPI mRequestAPI;
	/**
	 * Made in onCreate, and again in onResume or setUserVisibleHint whenever it is still null.
	 * Every server request of this fragment goes through it.
	 */
	private DocumentService mDocumentService;
	/**
	 * An empty parentIdStack marks the root folder throughout this class.
	 *
	 * 父级目录的id的堆栈
	 */
	public Stack<String> parentIdStack = new Stack<String>();
	/**
	 * One file list per visited level. The root list sits at index 0, and the list for depth mPage
	 * sits at index mPage.
	 */
	// stack is collection of view layer by layer
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
	/**
	 * Static, so the count carries over to a new instance of this fragment.
	 *
	 * Count of checked boxes. Checkbox clicks change it by one, select-all sets it to
	 * checkBoxList.size() and deselect-all sets it to 0. The multi-item operations run only when
	 * it is above 0.
	 */
	// 勾选的个数
	private static int chooseNum = 0;
	/**
	 * Static flag for selection mode. It is true while the title bar shows the count and the
	 * select-all controls built by setChooseTitle.
	 */
	public static boolean isChooseTitle = false;
	private LinearLayout mDocument_emptylayout;
	/**还没有登入的界面*/
	private LinearLayout mDocument_unloginlayout;
	private LinearLayout mDocument_progress_layout; // ProgressBar存在的布局
	private LinearLayout title_layout;
	/**还没有登录页面中的登录按钮*/
	private Button mDocument_loginButton;
	/**主界面FragmentTabHost*/
	private FragmentTabHost mTabHost;
	private  TextView document_tv;
	private  TextView collect_tv;
	/**
	 * Which list is shown: 0 documents and 1 public files, while tab 2 is the one whose refresh
	 * fetches favorites. It decides the refresh request, which items come back after unfavorite or
	 * unpublish, and the text of the empty list.
	 */
	public int currentPageTag = 0;
	/**
	 * Absolute path of the local file last chosen for upload. When the upload result arrives,
	 * copyFile copies it into the download folder and the field is cleared.
	 */
	private String mFilePath;
	/**
	 * Title of the level being shown. openFolder and the root-list result push it onto titleStack,
	 * and going back restores it from there.
	 */
	private String titleStr = "";
    /**
     * One title per level, parallel to viewStack. openFolder pushes before the child list arrives,
     * so for that time titleStack holds one more entry than viewStack.
     */
    public Stack<String> titleStack = new Stack<String>();
	/**
	 * Constant values, so that mHandler can use them as case labels.
	 */
	private final int SORTSTATE_MAX = 1;
	private final int SORTSTATE_MIN = -1;
	private final int SORTSTATE_EQUALS = 0;
	/**
	 * Folder depth, 0 being the root. It is the index of the current level's entry in viewStack
	 * and titleStack.
	 *
	 * 当前的页数的标志
	 */
	public int mPage = 0;
	// current sort type;
	private int sortType;
	/**
	 * Folders of the root level only. It is rebuilt on root loads and kept in step on create,
	 * delete, rename and move, and FileMoveActivity gets it as the list of move targets.
	 */
	private List<FileItem> folderList = new ArrayList<FileItem>();
	/**
	 * Left title button label in selection mode. It holds either the document_title_text3 or the
	 * document_title_text4 string, and the left-button handler compares it to choose between
	 * ticking every box and clearing them all.
	 */
	private String chooseTitleStr = null;
	/**
	 * Id of the folder whose children were last requested for a multi download. GETCHILDFILES
	 * marks that id as loaded in folderState.
	 */
	private String currentReqestFileId;
	/**
	 * When true, the next list result replaces the top of viewStack, and of titleStack where that
	 * case touches it, instead of pushing a new level. Each list case resets it after use.
	 */
	private boolean isRefresh;
	/**
	 * Online download progress dialog. DOWNLOAD_DONE and DOWNLOAD_FAILURE dismiss it and set it to
	 * null.
	 */
	private Dialog mDialog;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * WeChat client created and registered by regToWx in onCreate. The share result checks that
	 * the app is installed before sending through it.
	 */
	private IWXAPI api;
	/**
	 * Shared through ActivityManagerUtil under the key "UserDao". The workspace expiry and payment
	 * checks read the current workspace record from it.
	 */
	private UserDao mUserDao;

	private Button  mStaff_cancelbutton;
	/**
	 * Bar inside the online download dialog. DOWNLOAD_START sets its maximum from the file size,
	 * and DOWNLOAD_PROGRESS sets its position.
	 */
	private ProgressBar mDownloadProgressBar;
	private ImageView animiImage;
	// 离线
	private TextView  mFileOffline;
    // 多选,删除,分享,下载
    /**多选对话框中的下载按钮*/
    private TextView multi_file_download;
    /**多选对话框中的删除按钮*/
    private TextView multi_file_delete;
    /**多选对话框中的分享按钮*/
    private TextView multi_file_share;
	/**文档页面的根目录的新建文件夹按钮*/
	private RelativeLayout mNewFolderLayout;
	/**文档页面根目录的上传按钮布局*/
	private RelativeLayout mUploadFileLayout;

	private FrameLayout mlv_frameLayout;
	private   ImageView mStaff_head_deleteImageView;
	public   EditText   mStaff_search;
	private RelativeLayout mListLinkLayout;

	/**
	 * A constant like the sort states.
	 *
	 * 网络错误
	 */
	private final int NET_ERROR = -1;


    /**文件列表适配器*/
	private MyFileItemAdapter adapter;
	/**
	 * 文件列表
	 *
	 * Static, so every instance of this fragment shares the list shown.
	 *
	 * Static, so the list outlives this fragment instance and is shared by every instance.
	 *
	 * Static, so every instance shares the list for the current folder.
	 * currentClickFileItemPosition indexes into it, and folder navigation replaces it.
	 *
	 * Static list backing the adapter. It outlives any single fragment instance and is not cleared
	 * in onDestroy.
	 *
	 * Static, so the current list is shared by every instance of this fragment and outlives any
	 * one of them.
	 *
	 * These fields are static, so every instance of this fragment shares the file list, the row
	 * views and the checkboxes.
	 */
	private static List<FileItem> files = new ArrayList<FileItem>();
	/**
	 * 列表的视图
	 *
	 * Shared by all instances. Entry i in views and in checkBoxList belongs to row i of the
	 * current list.
	 */
	public static ArrayList<View> views = new ArrayList<View>();


    /**
     * Static like files and views, so these lists are shared by every instance of this fragment
     * and outlive a recreated one; entries from an earlier instance stay until removed.
     *
     * Static, so every instance shares it. Each tag is the row's position in files.
     *
     * Static list of row checkboxes; its size is used as the total when deciding whether all rows
     * are selected.
     */
    public static ArrayList<CheckBox> checkBoxList=new ArrayList<CheckBox>();
    /**
     * Multi-download depth per folder id: 0 for a ticked folder and one more for each nested level
     * found below it. A depth of 2 stops the walk.
     */
    private Map<String,Integer> selectFiles;
    /**
     * Folder id to whether its children have been fetched during a multi download. The walk
     * finishes when every value is true.
     */
    private Map<String,Boolean> folderState;
    private TextView tv_selectnews;
    private TextView tv_selectall;

    // 操作弹框
    private TextView tv_fileDelete;
    private TextView tv_fileDownload;
    private TextView tv_fileMore;
    private TextView tv_fileMove;
    private TextView tv_fileRename;
    private TextView tv_fileShare;

    private LinearLayout muti_layout;
    private PullDownView mPullDownView;
    private NotificationButton msgButton = null;

    private TextView fileNotioinTextView;
    private LinearLayout fileNotionLayout; //未加载到文件布局

    /**
     * Static; true while selection mode is on. A row tap then toggles the row's checkbox instead
     * of opening the item.
     */
    private static boolean chooseImg_visible = false;
    private UploadFilePopupWindow menuWindow;
    /** 菜单弹出窗口 */
    private PopupWindow menu;
    
    /**
     * Bottom popup shown by a long press. showOperateToast and every exit from selection mode
     * dismiss it.
     */
    private PopupWindow menuSelect;
    /**
     * Pop-up of extra multi-select actions. showMorePopupWindows places it just above the
     * multi-select bar.
     */
    private PopupWindow menuMore;
    /*更多中的view*/
    private View menuMoreView;
    /**
     * ListView inside mPullDownView. Every list rebuild sets the adapter on it again.
     */
    private ListView lv_files;

    private LinearLayout mHeadView;

    /**
     * Scroll position values of the list: first visible index, how many rows are visible, and the
     * total row count.
     */
    // 列表滚动位置
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;


    /**
     * Id of the root folder, taken from GETPRIVACYROOT. Uploads at the root level use it as their
     * target id.
     */
    public static  String rootId="";
    /**
     * Folder to open when coming from the collect page. onStop and the left title button clear it.
     */
    public static  String parentId; // 父目录ID
    /**
     * Index in files of the item that single-item actions work on. A row tap, a checkbox tick or
     * the last ticked box sets it, and list reloads scroll back to it.
     */
    private int currentClickFileItemPosition;
    private static FileItem currentClickFile;
    /**
     * Static; true from picking a file for upload until the upload result arrives. stopUpload,
     * logout and onDestroy clear it as well.
     */
    public static  boolean isDocumentUpload = false;
    /**
     * Static; while it is true, a fresh load shows the progress layout. onDestroy clears it.
     */
    public static boolean isExit = false; // 是否退出系统

    /**
     * Used for its class when building the download service intent, and stopped in onDestroy.
     */
    private DownloadFileService mDownloadFileService = new DownloadFileService();
    /**
     * Files handed to FileTransferActivity for download. Each new single or multi download clears
     * it first.
     */
    private List<FileItem> downloadList = new ArrayList<FileItem>();
    /**
     * Folder ids still to fetch during a multi-download walk. Folders are pushed as they are found
     * and popped one request at a time.
     */
    private Stack<String> fileWaiting = new Stack<String>();
    private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver = null; // 文件下载广播接收器

    /**
     * The download states are constants too (case labels in mHandler).
     */
    /**
     * 下载开始
     */
    private final int DOWNLOAD_START = 1;
    /**
     * 下载进度
     */
    private final int DOWNLOAD_PROGRESS = 2;
    /**
     * 下载完成
     */
    private final int DOWNLOAD_DONE = 3;
    /**
     * 下载失败
     */
    private final int DOWNLOAD_FAILURE = 4;

	// 重命名
	private TextView mFileRenameTxt;
	// 收藏
	private TextView mFileCollectTxt;
	// 发送消息
	private TextView mFileSendMsgTxt;
	// 移动
	private TextView mFileMoveTxt;
	// 更多
	private TextView mFileMultiMoreOpTxt;
	// 创建任务
	private TextView mFileCreateTaskTxt;
	
	private RelativeLayout mSortFileLayout;
    /**空白文件提示页面相关控件*/
    private LinearLayout fileRootEmptyLayout; //根目录为空
    private Button fileNothingRefreshButton;
    private TextView fileRootEmptyTxt;

    private ThreadCallback callback;

    Dialog createFileDialog;
    Dialog fileDeleteDialog;
    Dialog fileDownloadDialog;
    Dialog fileMoreDialog;
    Dialog filePublicDialog;
    Dialog fileRenameDialog;
    Dialog fileShareDialog;
    Dialog setWifiDialog;

    /**
     * How a new public link is sent when FILEPUBLIC returns: 0 by e-mail, 1 by SMS and any other
     * value to the clipboard.
     */
    public int publicStyle;

    private View.OnClickListener mCancelSetWifiClickListener;
    private View.OnClickListener mSetWifiClickListener;
    private View.OnClickListener mCancelUploadListener;
    private View.OnClickListener mGoonUploadListener;
    private View.OnClickListener putListener;
    private View.OnClickListener transferListener;
    private View.OnClickListener offlineListListener;
	private View.OnClickListener listLinkListener;
    private View.OnClickListener shareListener;
	private View.OnClickListener createListener;
	private View.OnClickListener batchListener;
	private View.OnClickListener capacityListener;
	private View.OnClickListener documentListener;
	private View.OnClickListener publicListener;
	private View.OnClickListener generatePwdListener;
	private View.OnClickListener collectListener;
	private View.OnClickListener sortListener;
    private View.OnClickListener sortByNameListener;
    private View.OnClickListener sortByTimeListener;

    /**
     * 分享时的密码标记
     *
     * 是否已分享带密码
     */
    private boolean isShareWithPwd = false;
    /** 是否已分享可下载 */
    private boolean isShareDownload = true;
    /** 是否已分享可转发 */
    private boolean isShareTransform = true;
    /**
     * -1 until an expiry button is picked. Every share result resets it to -1 together with the
     * other share options.
     */
    private int validDate = -1;
    /**
     * 分享平台标记（1微信 2QQ 3邮箱 4粘贴板）
     */
    private int PlatFlag = -1;

    View.OnClickListener fileDownloadListener;
    View.OnClickListener createFileListener;
    View.OnClickListener deleteFileListener;
    View.OnClickListener deleteMultiFileListener;
    View.OnClickListener shareOnClickListener;
    RadioGroup.OnCheckedChangeListener radioGroupListener;
    CompoundButton.OnCheckedChangeListener checkBoxListener;
    View.OnClickListener fileRenameListener;
    View.OnClickListener fileDeleteDialogCancelListener;
    View.OnClickListener fileRenameDialogCancelListener;
    View.OnClickListener fileDownloadDialogCancelListener;
    View.OnClickListener createFileDialogCancelListener;

    private IUiListener shareQQIUiListener;

	/**
	 * Made in a field initializer, so it is bound to the Looper of the thread that builds the
	 * fragment. onCallback and the download receiver send every result here, so all view changes
	 * happen on that thread. Each message ends with the empty-list update at the bottom of this
	 * method.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes any open single or more menu first, whatever kind of message arrived.
			dismissOperateMenu(getActivity());
			switch (msg.what) {
			// onCallback turns every failed request into NET_ERROR. Only the loading indicators
			// are removed and a notice shown; the current list stays as it is.
			case NET_ERROR:// 网络错误
				ProgressUtil.dismissProgressDialog();
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				Toast.makeText(getActivity(),
						getString(R.string.network_info), Toast.LENGTH_LONG).show();
				break;
			// One step of the multi-download folder walk that getDownloadList starts. Example: a
			// ticked folder A has depth 0; its subfolder B finds A's id and gets depth 1; a folder
			// C inside B then gets depth 2, and the walk stops with a message. Files are therefore
			// gathered at most from A and from folders directly inside it.
			case Constants.GETCHILDFILES:// 逐级获取待下载文件夹中的文件
				List<FileItem> childFiles = (List<FileItem>) msg.obj;
				// The folder just fetched is marked loaded before its children are scanned.
				folderState.put(currentReqestFileId, true);
				for (FileItem mFileItem : childFiles) {
					if (mFileItem.isFolder()) {
						// Each subfolder is queued and marked as not yet loaded, while plain files
						// go straight into downloadList.
						fileWaiting.push(mFileItem.getId());
						int depth;
						// Depth comes from the folder's own entry when present, otherwise from its
						// parent's entry plus one. A folder with neither entry gets 0 and is not
						// recorded.
						if (selectFiles.get(mFileItem.getId()) != null) {
							depth = selectFiles.get(mFileItem.getId()) + 1;
							selectFiles.put(mFileItem.getId(), depth);
						} else if (selectFiles.get(mFileItem.getParentId()) != null) {
							depth = selectFiles.get(mFileItem.getParentId()) + 1;
							selectFiles.put(mFileItem.getId(), depth);
						} else {
							depth = 0;
						}
						if (depth >= 2) {
							DialogUtil.showPopupGreenwindow(getActivity(),
									"我们只支持两级深度文件夹下载哦!请进去选择文件夹");
							return;
						}
						folderState.put(mFileItem.getId(), false);
						continue;
					}
					downloadList.add(mFileItem);
				}
				// 还有未获取的文件夹时继续请求，否则开始下载
				boolean allLoaded = true;
				// The loop only tests whether some folder is still unloaded. The id requested next
				// is whatever sits on top of fileWaiting, and only one request goes out per
				// message.
				for (Map.Entry<String, Boolean> entry : folderState.entrySet()) {
					if (entry.getValue()) {
						continue;
					}
					currentReqestFileId = fileWaiting.pop();
					if (currentReqestFileId != null) {
						mDocumentService.getChildFiles(DocumentFragment.this,
								currentReqestFileId);
					}
					allLoaded = false;
					break;
				}
				// Once every folder is fetched, an empty downloadList ends with a message;
				// otherwise toTransforActivity applies the 30-file limit and the Wi-Fi check.
				if (allLoaded) {
					if (downloadList.size() == 0) {
						DialogUtil.showPopupGreenwindow(getActivity(),
								"此文件夹下没有文件要下载");
						return;
					}
					toTransforActivity();
				}
				break;
			// The result is compared with the text "true". A match opens ModelBrowser for
			// currentClickFile, and any other answer shows the too-complex notice.
			case Constants.ISCANLOOKUP:
				ProgressUtil.dismissProgressDialog();
				if(((String) msg.obj).equals("true")){
					Intent intent = new Intent();
					intent.putExtra("fileId", currentClickFile.getId());
					intent.putExtra("fileName", currentClickFile.getName());
					intent.putExtra("revisionNumber", currentClickFile.getRevisionNumber());
					intent.setClass(getActivity(),ModelBrowser.class);
					// 跳转
					startActivity(intent);
				}else{
					showOperateToast("模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看");
				}
				break;
			// A failed root load only hides the loading indicators.
			case Constants.GETPRIVACYROOTFOLDERERROR:
				ProgressUtil.dismissProgressDialog();
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				break;
			// arg1 carries the file size from the Start broadcast and becomes the bar's maximum;
			// in the Progress message arg1 is the position.
			case DOWNLOAD_START://下载开始
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setMax(msg.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setProgress(msg.arg1);
				}
				break;
			// obj is the file name from the Done broadcast. After the dialog closes and the rows
			// are redrawn, the file at FileDownloadService.SD_PATH plus that name is opened with
			// Util.openFile.
			case DOWNLOAD_DONE:

				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				refreshCurrentView();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				//此处直接打开文件
				File afile = new File(FileDownloadService.SD_PATH.concat((String) msg.obj));
				Util.openFile(getActivity(), afile);
				break;
			// The partial file is deleted here, and stopDownload deletes it again and interrupts
			// the download threads.
			case DOWNLOAD_FAILURE:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				String filePath = (String) msg.obj;
				deleteTempFile(filePath);
				showOperateToast("打开失败");
				stopDownload(filePath);
				break;
			// The root folder item: its id becomes rootId, and isPrivileges records whether its
			// privilege string contains "create".
			case Constants.GETPRIVACYROOT:// 根目录：上传、新建时用它的id和权限
				rootId = ((FileItem) msg.obj).getId();
				isPrivileges = ((FileItem) msg.obj).getPrivileges().contains("create");
				break;
			// Root list. The title layout is made visible here and hidden in the child-folder
			// case, and the list is sorted by name (type 0) before the rows are rebuilt. On a
			// refresh the tops of viewStack and titleStack are replaced, so the depth stays the
			// same; otherwise the list is pushed as a new level. In selection mode the count
			// returns to 0, because initViews made fresh unchecked boxes.
			case Constants.GETPRIVACYROOTFOLDER:
				mDocument_progress_layout.setVisibility(View.GONE);
				title_layout.setVisibility(View.VISIBLE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				// adapter.files, views and checkBoxList must describe the same list. getView
				// returns views.get(position) for every position below adapter.files.size(), so
				// initViews has to run after every change to files.
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				// folderList is rebuilt from this root list, as the move targets.
				folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder())
						folderList.add(mFileItem);
				}
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())titleStack.pop();
					titleStack.push(titleStr);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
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
			// Child list of a folder. It is rebuilt like the root list, but the title layout is
			// hidden and titleStack is left alone, because openFolder already pushed the folder's
			// name.
			case Constants.GETPRIVACYFOLDERCHILD:
				mDocument_progress_layout.setVisibility(View.GONE);
				title_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			// The server result counts as success only when the map has a "result" value equal to
			// "success", ignoring case.
			case Constants.DELETEFILE:// 删除
				boolean deleteResult = ((HashMap<String, Object>) msg.obj)
						.get("result") != null
						&& ((HashMap<String, Object>) msg.obj).get("result")
								.toString().equalsIgnoreCase("success");
				dimssLoading();
				if (deleteResult) {
					// Items to drop are found through the ticked checkboxes, each tag being an
					// index into files, and are then removed from files by id.
					ArrayList<FileItem> temList = new ArrayList<FileItem>();
					if (checkBoxList.size() > 0) {
						int position;
						for (CheckBox name : checkBoxList) {
							if (name.isChecked()) {
								position = Integer.parseInt(name.getTag()
										.toString());
								temList.add(files.get(position));
							}
						}
					}
					// Removal goes through the iterator, so the list can shrink while it is being
					// walked.
					Iterator<FileItem> it = files.iterator();
					while (it.hasNext()) {
						FileItem file = it.next();
						for (FileItem element : temList) {
							if (element.getId().equals(file.getId())) {
								it.remove();
								break;
							}
						}
					}
					adapter.files = files;
					initViews(files);
					adapter.notifyDataSetChanged();
					// The current level's entry in viewStack is replaced with the edited list.
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					// Leaves selection mode: the tab bar comes back and the multi-select bar
					// hides.
					if(muti_layout!=null && mTabHost!=null){
						mTabHost.setVisibility(View.VISIBLE);
						muti_layout.setVisibility(View.GONE);
					}
					showOperateToast(getString(R.string.delete_file_success));
					isChooseTitle = false;
					setTitle(getActivity());
				} else
					showOperateToast(getString(R.string.delete_file_failure));
				break;
			// obj is the renamed item. If any box is ticked, the last ticked index replaces
			// currentClickFileItemPosition before the old entry is swapped for the new one at that
			// same index.
			case Constants.FILERENAME:// 重命名
				if (checkBoxList.size() > 0) {
					for (CheckBox name : checkBoxList) {
						if (name.isChecked()) {
							currentClickFileItemPosition = Integer.valueOf(name.getTag().toString());
						}
					}
				}
				files.remove(currentClickFileItemPosition);
				files.add(currentClickFileItemPosition,
						(FileItem) msg.obj);
				// Only a name sort is redone after a rename; under the time sort the item keeps
				// its place.
				if (sortType == 0) {
					sortDataByType(0);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				if(muti_layout!=null){
				mTabHost.setVisibility(View.VISIBLE);
				muti_layout.setVisibility(View.GONE);
				}
				viewStack.push(files);
				dimssLoading();
				showOperateToast(getString(R.string.rename_success));
				setTitle(getActivity());
				break;
			// The new folder goes to index 0, at the top of the list, and into folderList when the
			// root is shown.
			case Constants.CREATEFOLDER:// 新建文件夹
				if (mPage == 0) {
					folderList.add((FileItem) msg.obj);
				}
				files.add(0, (FileItem) msg.obj);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				showOperateToast(getString(R.string.create_success));
				break;
			// Both upload results land here. The uploaded local file is copied into the download
			// folder, and the new item is appended at the end without re-sorting.
			case Constants.UPLOADINGROOTFILE:// 上传完成
			case Constants.UPLOADINGFILE:
				isDocumentUpload = false;
				mDownloadProsses = null;
				copyFile(mFilePath);
				mFilePath = null;
				files.add((FileItem) msg.obj);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				showOperateToast(getString(R.string.upload_success));
				break;
			// Both byte counts pass through Util.convertFileProgress and are parsed back as
			// floats; the percentage is used divided by total, times 100. The raw counts also go
			// to the quota dialog.
			case Constants.GETQUOTA:// 容量
				HashMap<String,Object> mHashMap=(HashMap<String,Object>)msg.obj;
				long fileTotal = Long.parseLong(mHashMap.get("quota").toString());
				String tempTotal = Util.convertFileProgress(fileTotal);
				long fileUserd = Long.parseLong(mHashMap.get("used").toString());
				float pro = Float.parseFloat(Util.convertFileProgress(fileUserd))*100/Float.parseFloat(tempTotal);
				
				DialogUtil.showDocumentQuota(getActivity(),pro,fileUserd,fileTotal,getString(R.string.quota));
				break;
			// A favorite result only shows a confirmation; the rows are not rebuilt.
			case Constants.FILEFAVORITE:// 收藏
				dimssLoading();
				DialogUtil.showPopupGreenwindow(getActivity(),getString(R.string.tv_file_op_collect_success));
				break;
			// Favorites list. It uses the same replace-or-push handling of viewStack and
			// titleStack as the root list, and then updates the title bar.
			case Constants.GETFILEFAVORITES:
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())
						viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())
						titleStack.pop();
					titleStack.push(titleStr);
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
						setChooseTitle(getActivity());
					}
					isRefresh = false;
					setTitle(getActivity());
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
					setTitle(getActivity());
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			// The old entry is removed, and the updated item is put back only on tabs 0 and 1. On
			// tab 2, whose refresh fetches favorites, the item drops out of the list.
			case Constants.FILEUNFAVORITE:
				files.remove(currentClickFileItemPosition);
				if ((currentPageTag == 0 || currentPageTag==1)){
					files.add(currentClickFileItemPosition,
							(FileItem) msg.obj);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				break;
			// The updated item carries the public URL, which is then sent in the way recorded in
			// publicStyle.
			case Constants.FILEPUBLIC:// 公开链接
				files.remove(currentClickFileItemPosition);
				files.add(currentClickFileItemPosition,
						(FileItem) msg.obj);
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				if (publicStyle == 0) {
					publicByEmail(files.get(currentClickFileItemPosition).getPublicURL());
				} else if (publicStyle == 1) {
					publicByMessage(files.get(currentClickFileItemPosition).getPublicURL());
				} else {
					publicClipboard(files.get(currentClickFileItemPosition).getPublicURL(), getActivity());
				}
				break;
			// Like unfavorite, but the item is put back only on tabs 0 and 2. On tab 1, the public
			// files list, it disappears.
			case Constants.FILEUNPUBLIC:
				files.remove(currentClickFileItemPosition);
				if ((currentPageTag == 0 || currentPageTag==2)){
					files.add(currentClickFileItemPosition,
							(FileItem) msg.obj);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				break;
			// Public files list, handled like the root list, with replace on refresh and push
			// otherwise.
			case Constants.GETPUBLICFILES:
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())titleStack.pop();
					titleStack.push(titleStr);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
					}
					isRefresh = false;
					setTitle(getActivity());
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
					setTitle(getActivity());
				}
				dimssLoading();
				ProgressUtil.dismissProgressDialog();
				ProgressUtil.dismissProgressDialog();
				break;
			// The share options go back to their defaults before anything else. The next share
			// dialog therefore starts with no password, download and transfer allowed, and no
			// expiry.
			case Constants.CREATEFILESSHARE:// 分享
				isShareWithPwd = false;
				isShareDownload = true;
				isShareTransform = true;
				validDate = -1;
				if (msg == null || msg.obj == null) {
					return;
				}
				FileShare fileshareInfo = (FileShare) msg.obj;
				// The link is the share base URL plus the token. A password other than null or the
				// text "null" is appended on a new line.
				String url = Constants.http_urlString + fileshareInfo.getToken();
				if (fileshareInfo.getPassword() != null
						&& !fileshareInfo.getPassword().equals("null")) {
					url += "\n 访问密码：" + fileshareInfo.getPassword();
				}
				ProgressUtil.dismissProgressDialog();
				// PlatFlag, set by sharePlat, picks where the link goes.
				if (PLAT_FLAG_LINK == PlatFlag) { // 链接
					ClipboardManager clip = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(url);
					DialogUtil.showPopupGreenwindow(getActivity(),getString(R.string.share_success));
				} else if (PLAT_FLAG_WECHAT == PlatFlag) { // 微信
					// Without the WeChat app the method returns early, before the empty-state
					// update.
					if (!api.isWXAppInstalled()) {
						Toast.makeText(getActivity(), "您还未安装微信客户端",
								Toast.LENGTH_SHORT).show();
						return;
					}
					WXTextObject textObj = new WXTextObject();
					textObj.text = url;
					WXMediaMessage msg1 = new WXMediaMessage();
					msg1.mediaObject = textObj;
					msg1.description = url;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction id is "text" followed by the current milliseconds; see
					// buildTransaction.
					req.transaction = buildTransaction("text");
					req.message = msg1;
					// WXSceneSession sends the text to a chat session.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} else if (PLAT_FLAG_QQ == PlatFlag) { // 手机QQ
					// The QQ branch builds the same link again from msg.obj and passes it as
					// target URL, title and summary.
					FileShare fileshareInfo_1 = (FileShare) msg.obj;
					String url_1 = Constants.http_urlString + fileshareInfo_1.getToken();
					if (fileshareInfo_1.getPassword() != null
							&& !fileshareInfo_1.getPassword().equals("null")) {
						url_1 += "\n 访问密码：" + fileshareInfo_1.getPassword();
					}
					Bundle params = new Bundle();
					params.putString("targetUrl", url_1);
					params.putString("title", url_1);
					params.putString("summary", url_1);
					params.putString("appName", "??我在测试");
					params.putString("site", "协筑YOUR_QQ_APP_ID");
					mTencent.shareToQQ(getActivity(), params, shareQQIUiListener);

				} else { // 邮箱
					// E-mail branch: a plain-text send chooser with request code 1001, whose
					// answer onActivityResult turns into a message.
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"来自协筑的分享文件");
					i.putExtra(android.content.Intent.EXTRA_TEXT, url);
					startActivityForResult(
							Intent.createChooser(i, "请选择邮件发送软件"), 1001);
				}
				break;
			default:
				break;
			}
			// Empty-state update after every message. A non-empty files shows the list; an empty
			// one shows the root prompt only at depth 0 on tab 0, and otherwise a text chosen by
			// tab.
			if(files.size()>0){
				mDocument_emptylayout.setVisibility(View.GONE);
				mlv_frameLayout.setVisibility(View.VISIBLE);
			}else{
				mDocument_emptylayout.setVisibility(View.VISIBLE);
				if (mPage == 0&&currentPageTag==0) {// 显示根目录清单
					fileRootEmptyLayout.setVisibility(View.VISIBLE);
					fileNotionLayout.setVisibility(View.GONE);
				} else {
					fileRootEmptyLayout.setVisibility(View.GONE);
					fileNotionLayout.setVisibility(View.VISIBLE);
					if(currentPageTag == 0){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_file_null));
					}else if(currentPageTag == 1){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_public_null));
					}else if(currentPageTag == 2){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_favorite_null));
					}
				}
				mlv_frameLayout.setVisibility(View.GONE);
			}

		}
	};


	/**
	 * Builds every click and check listener up front. They read fields such as adapter, files,
	 * lv_files and the dialogs only when they fire, which is after onCreateView and init have set
	 * those fields.
	 */
	public DocumentFragment() {
		// In toTransforActivity this is the second handler given to the Wi-Fi dialog. It closes
		// the dialog and still opens FileTransferActivity with downloadList and transfer type 0.
		mCancelSetWifiClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				FileItemTransportObject fito = new FileItemTransportObject(
						downloadList);
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", fito);
				bundle.putInt("transferType", 0);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}
		};
		// The first handler of that dialog only closes it, so nothing is downloaded.
		mSetWifiClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
			}
		};
		// Handlers of the upload Wi-Fi dialog: this one only closes it, and the next closes it and
		// opens the upload popup.
		mCancelUploadListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
			}
		};
		mGoonUploadListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
				showUploadFile(getActivity());
			}
		};
		// Upload entry. The wifiOnly setting is read per user, and a missing value counts as
		// false. At the root the permission comes from isPrivileges, and inside a folder from
		// parentItem's "create" privilege. Off Wi-Fi with wifiOnly set, a confirm dialog comes
		// first.
		putListener=new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				Object wifiObject = SharedPrefUtil.getState(context,
						Boolean.class, Constants.currentUsername, "wifiOnly");
				boolean wifiOnly = false;
				if (wifiObject == null)
					wifiOnly = false;
				else
					wifiOnly = (Boolean) wifiObject;
				if (parentIdStack != null && parentIdStack.size() == 0) {
					if(isPrivileges){
					if (!NetworkUtil.isWifiNet(getActivity()) && wifiOnly)
						setWifiDialog = DialogUtil.showCommonDialog(
								getActivity(), getString(R.string.reminder),
								"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续",
								mCancelUploadListener, mGoonUploadListener);
					else
						showUploadFile(getActivity());
					}else{
						showOperateToast("你没有上传权限！");
					}

				} else {

					if (parentItem != null
							&& parentItem.getPrivileges().contains("create")) {
						if (!NetworkUtil.isWifiNet(getActivity()) && wifiOnly)
							setWifiDialog = DialogUtil.showCommonDialog(
									getActivity(),
									getString(R.string.reminder),
									"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续",
									mCancelUploadListener, mGoonUploadListener);
						else
							showUploadFile(getActivity());

					} else {
						showOperateToast("你没有上传权限！");
					}

				}
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		// Opens the transfer list with transferType 0 and no files.
		transferListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("transferType", 0);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);

			}
		};

		offlineListListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				startActivity(new Intent(getActivity(),
						OfflineListActivity.class));

			}
		};

		shareListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileShareActivity.class);
				getActivity().startActivity(intent);
				TrackingUtil.setTrackCollect("12", "1202903");

			}
		};

		collectListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileCollectActivity.class);
				getActivity().startActivity(intent);
				TrackingUtil.setTrackCollect("12", "1202303");

			}
		};

		// Drop-down with five entries. Icons, labels and listeners are matched by index, so the
		// three arrays must keep the same order and length.
		listLinkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.showPopupWindow(getActivity(), v, new int[] {
						R.drawable.icon_collection_list,
						R.drawable.icon_share_list,R.drawable.icon_transmit_list,
						R.drawable.icon_offline_gray, R.drawable.icon_capacity_list },
						new String[] { getActivity().getString(R.string.document_popwin_collect),
								getActivity().getString(R.string.document_popwin_share),
								getActivity().getString(R.string.document_popwin_transfer),
								getActivity().getString(R.string.document_popwin_offline),
								getActivity().getString(R.string.quota)},
						new OnClickListener[] { collectListener, shareListener,transferListener,
								offlineListListener, capacityListener }, 2, 0);

			}
		};

		// The sort drop-down pairs its two labels with sortByNameListener and sortByTimeListener
		// by index.
		sortListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				DialogUtil.showDropDownWindow(getActivity(), v,
						R.layout.dropdown_dialog, new String[] { 
								getActivity().getString(R.string.sortwin_title_text1),
								getActivity().getString(R.string.sortwin_title_text2) },
						new OnClickListener[] { sortByNameListener,
								sortByTimeListener }, 2, 0);
			}
		};

		// Sorts the current list in place by name, folders first, and rebuilds the rows. When
		// files is the list at the top of viewStack, as after a load, the stored level changes
		// with it.
		sortByNameListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				TrackingUtil.setTrackCollect("12", "1200509");
			}
		};

		// Same as the name sort, but by creation time with the newest first.
		sortByTimeListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				sortDataByType(1);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				TrackingUtil.setTrackCollect("12", "1200510");

			}
		};

		// New folder, with the same permission rule as upload: isPrivileges at the root and
		// parentItem's "create" inside a folder. The name field is made focusable and focused, and
		// setKeyboardFocus taps it 100 ms later.
		createListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				if (parentIdStack != null && parentIdStack.size() == 0) {
					if(isPrivileges){
					createFileDialog = DialogUtil.showCreateFileDialog(
							getActivity(),
							getString(R.string.createfolder_dialog_title),
							getString(R.string.cancel),
							getString(R.string.createfolder_dialog_info_sure),
							createFileDialogCancelListener, createFileListener);
					// 把光标指向EditText
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext).setFocusable(true);
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext)
							.setFocusableInTouchMode(true);
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext).requestFocus();
					setKeyboardFocus((EditText) createFileDialog
							.findViewById(R.id.createfiledialog_editetext));
					}else{
						showOperateToast("你没有创建权限！");
					}
				} else {
					if (parentItem != null
							&& parentItem.getPrivileges().contains("create")) {
						createFileDialog = DialogUtil.showCreateFileDialog(
								getActivity(),
								getString(R.string.createfolder_dialog_title),
								getString(R.string.cancel),
								getString(R.string.createfolder_dialog_info_sure),
								createFileDialogCancelListener,
								createFileListener);
						// 把光标指向EditText
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext).setFocusable(
								true);
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext)
								.setFocusableInTouchMode(true);
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext).requestFocus();
						setKeyboardFocus((EditText) createFileDialog
								.findViewById(R.id.createfiledialog_editetext));
					} else {
						showOperateToast("你没有创建权限！");
					}

				}
				TrackingUtil.setTrackCollect("12", "1200204");
			}else{
				showOperateToast(getString(R.string.network_unable));
			}
			}
		};

		// Enters selection mode. The rows are rebuilt with fresh unchecked boxes, and the title
		// shows the select-all label with a count of 0.
		batchListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				chooseImg_visible = true;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseTitleStr = getString(R.string.document_title_text3);
				isChooseTitle = true;
				setChooseTitle(getActivity());
				}else{showOperateToast(getString(R.string.network_unable));}
			}
		};

		// Asks the server for the quota; the GETQUOTA message then shows the dialog.
		capacityListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				mDocumentService.getDocumentQuota(DocumentFragment.this);
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		// Switches to the document tab. It highlights the document label, sets tab 0 and reloads
		// the root as a refresh, so the top of viewStack is replaced rather than a level added.
		documentListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				document_tv.setTextColor(Color.parseColor("#2980b9"));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
				.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				DialogUtil.dismissPopupWindow(getActivity());
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				isRefresh = true;
				currentPageTag=0;
				mDocumentService.getPrivacyRootFolder(DocumentFragment.this);

			}
		};

		// Switches to tab 1 and reloads the public files as a refresh.
		publicListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				document_tv.setTextColor(getResources().getColor(R.color.black));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				DialogUtil.dismissPopupWindow(getActivity());
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				isRefresh = true;
				currentPageTag=1;
				mDocumentService.getPublicFiles(DocumentFragment.this);
			}
		};

		// Copies a checkbox's state into isShareWithPwd; any other view is ignored.
		generatePwdListener = new OnClickListener() {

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

		// Tap on a share target. sharePlat stores the flag, closes the dialog and sends the share
		// request.
		shareOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 根据id判断用户点击了哪一项
				int id = v.getId();
				switch (id) {
				case R.id.lay_wechat: // 微信
					sharePlat(PLAT_FLAG_WECHAT);
					TrackingUtil.setTrackCollect("12", "1201306");
					break;
				case R.id.lay_qq: // 手机QQ
					sharePlat(PLAT_FLAG_QQ);
					TrackingUtil.setTrackCollect("12", "1201307");
					break;
				case R.id.lay_email: // 邮箱
					sharePlat(PLAT_FLAG_EMAIL);
					TrackingUtil.setTrackCollect("12", "1201308");
					break;
				case R.id.lay_link: // 链接
					sharePlat(PLAT_FLAG_LINK);
					TrackingUtil.setTrackCollect("12", "1201309");
					break;
				default:
					break;
				}
			}
		};
		
		// Expiry choice. It stores one of the VALID_ values in validDate for getFileValid.
		radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_oneday: // 一天
					validDate = VALID_ONE_DAY;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				case R.id.rb_sevenday: // 七天
					validDate = VALID_SEVEN_DAY;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				case R.id.rb_forever: // 永久
					validDate = VALID_FOREVER;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				default:
					break;
				}
			}
		};
		
		// Share option boxes. Download and transfer start true and become the privilege list of
		// the request; the password box sets isShareWithPwd.
		checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int id = buttonView.getId();
				switch (id) {
				case R.id.cb_download: // 下载
					if (isChecked) {
						isShareDownload = true;
					} else {
						isShareDownload = false;
						TrackingUtil.setTrackCollect("12", "1203403");
					}
					break;
				case R.id.cb_trans: // 协同
					if (isChecked) {
						isShareTransform = true;
					} else {
						isShareTransform = false;
						TrackingUtil.setTrackCollect("12", "1203503");
					}
					break;
				case R.id.cb_pwd:
					if (isChecked) {
						isShareWithPwd = true;
						TrackingUtil.setTrackCollect("12", "1203703");
					} else {
						isShareWithPwd = false;
					}
					break;
				default:
					break;
				}

			}
		};
		
		// Cancel handlers for the delete, create, rename and download dialogs; each one only
		// dismisses its own dialog.
		fileDeleteDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileDeleteDialog.dismiss();
			}
		};

		createFileDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				createFileDialog.dismiss();
			}
		};

		fileRenameDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileRenameDialog.dismiss();
			}
		};

		fileDownloadDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileDownloadDialog.dismiss();
			}
		};
		
		// Single delete. The request id comes from getFileIdStr, with this item's id as the
		// starting text; with no box ticked the result is just that id. A root folder leaves
		// folderList at once, but files changes only when DELETEFILE returns.
		deleteFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				fileDeleteDialog.dismiss();
				mDocument_progress_layout.setVisibility(View.VISIBLE);
				setLoadingFrame(true);
				mDocumentService.deleteFile(
						getFileIdStr(
								files.get(currentClickFileItemPosition)
										.getId(), false),
						DocumentFragment.this);
				if (mPage == 0
						&& files.get(currentClickFileItemPosition)
								.isFolder())
					folderList
							.remove(files.get(currentClickFileItemPosition));
				TrackingUtil.setTrackCollect("12", "1201806");

			}
		};
		// Multi delete. Every ticked id goes, comma-separated, in one request, and ticked root
		// folders leave folderList at once.
		deleteMultiFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				fileDeleteDialog.dismiss();
				if(NetworkUtil.isAvailable(getActivity())){
				mDocument_progress_layout.setVisibility(View.VISIBLE);
				setLoadingFrame(true);
				mDocumentService.deleteFile(getFileIdStr("", false),
						DocumentFragment.this);
				if (mPage == 0 && checkBoxList.size() > 0) {
					for (CheckBox name : checkBoxList) {
						if (name.isChecked()) {
							FileItem fo = files.get(Integer.parseInt(name.getTag().toString()));
							if (fo.isFolder()){
								folderList
								.remove(fo);
								}
						}
					}
				}
				}else{showOperateToast(getString(R.string.network_unable));}
			}
		};

		// Checks run in order: first a folder of the same name at this level, then any of ten
		// forbidden characters. Only after both pass does the dialog close and the request go out,
		// with the name URL-encoded as UTF-8.
		createFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					EditText editext = (EditText) createFileDialog
							.findViewById(R.id.createfiledialog_editetext);
					// 判断是否有重名的文件夹

					for (FileItem mFileItem : files) {
						if (mFileItem.isFolder()
								&& mFileItem.getName().equals(
										editext.getText().toString())) {
							showOperateToast(getString(R.string.createfolder_dialog_info1));
							return;
						}

					}

					// 判断是否存在不合法字符
					if (editext.getText().toString().indexOf('/') != -1
							|| editext.getText().toString().indexOf('*') != -1
							|| editext.getText().toString().indexOf('\\') != -1
							|| editext.getText().toString().indexOf('<') != -1
							|| editext.getText().toString().indexOf('>') != -1
							|| editext.getText().toString().indexOf('|') != -1
							|| editext.getText().toString().indexOf('"') != -1
							|| editext.getText().toString().indexOf(':') != -1
							|| editext.getText().toString().indexOf('?') != -1
							|| editext.getText().toString().indexOf(';') != -1) {
						showOperateToast(getString(R.string.createfolder_dialog_info2));
						return;
					}

					createFileDialog.dismiss();
					mDocument_progress_layout.setVisibility(View.VISIBLE);
					setLoadingFrame(true);
					// An empty parent id asks for the new folder at the root.
					if (parentIdStack != null && parentIdStack.size() == 0) {
						mDocumentService.createFolder("", URLEncoder.encode(
								editext.getText().toString(), "UTF-8"),
								DocumentFragment.this);
					} else {
						mDocumentService.createFolder(
								parentIdStack.peek(),
								URLEncoder.encode(editext.getText().toString(),
										"UTF-8"), DocumentFragment.this);
					}
					TrackingUtil.setTrackCollect("12", "1200205");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};

		// For a file, the typed text gets the old extension back: typing "plan" for a file whose
		// extension is "doc" gives "plan.doc". That full name must not match any other item's full
		// name at this level, though matching the item itself is allowed.
		fileRenameListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(NetworkUtil.isAvailable(getActivity())){
					String newName = null;
					EditText editText = (EditText) fileRenameDialog
							.findViewById(R.id.filerenamedialog_editetext);

					if (files.get(currentClickFileItemPosition).isFolder()) { // 文件夹的情况
						newName = editText.getText().toString();
					} else { // 文件
						newName = editText.getText().toString().concat(".")
								.concat(files.get(currentClickFileItemPosition).getExtension());
					}

					// 判断是否有重名的文件或文件夹
					for (FileItem mFileItem : files) {
						if (mFileItem.getFullName() != null
								&& mFileItem.getFullName().equals(newName)) {
							if (mFileItem != files.get(currentClickFileItemPosition)) {
								showOperateToast(getString(R.string.rename_dialog_info));
								return;
							}
						}
					}

					// 判断是否存在不合法字符
					if (editText.getText().toString().indexOf('/') != -1
							|| editText.getText().toString().indexOf('*') != -1
							|| editText.getText().toString().indexOf('\\') != -1
							|| editText.getText().toString().indexOf('<') != -1
							|| editText.getText().toString().indexOf('>') != -1
							|| editText.getText().toString().indexOf('|') != -1
							|| editText.getText().toString().indexOf('"') != -1
							|| editText.getText().toString().indexOf(':') != -1
							|| editText.getText().toString().indexOf('?') != -1
							|| editText.getText().toString().indexOf(';') != -1) {
						showOperateToast(getString(R.string.rename_dialog_info1));
						return;
					}

					// 判断是否为空
					if (newName != null) {
						if (editText.getText().toString().trim().equals("")) {
							showOperateToast(getString(R.string.rename_dialog_info2));
							return;
						}
					}

					fileRenameDialog.dismiss();

					try {
						mDocument_progress_layout.setVisibility(View.VISIBLE);
						setLoadingFrame(true);
						// The new name is URL-encoded as UTF-8, and FILERENAME swaps the reply
						// into the list.
						mDocumentService.fileRename(files.get(currentClickFileItemPosition).getId(),
										URLEncoder.encode(newName, "UTF-8"),
										DocumentFragment.this);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					TrackingUtil.setTrackCollect("12", "1201404");
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		// The limit is 1024 * 1024 * 20 = 20,971,520 bytes, and a larger file only gets a notice.
		// Otherwise downloadList holds just this item and goes to FileTransferActivity with
		// transfer type 0.
		fileDownloadListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果超过20M，提示用户不让用户拥有权限下载
				fileDownloadDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				if (downloadList != null && downloadList.size() > 0)
					downloadList.clear();
				if (files.get(
						currentClickFileItemPosition).getSize() > 1024 * 1024 * 20) {
					showOperateToast(getString(R.string.document_download_notice1));
				} else {
					downloadList
							.add(files
									.get(currentClickFileItemPosition));
					FileItemTransportObject fito = new FileItemTransportObject(
							downloadList);
					Bundle bundle = new Bundle();
					bundle.putSerializable("list", fito);
					bundle.putInt("transferType", 0);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				}
			}
		};
		
		// Outcome of a QQ share: cancel, complete and error each show a short message.
		shareQQIUiListener = new IUiListener() { 
		       @Override
	            public void onCancel() {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享已取消");
	            }
	 
	            @Override
	            public void onComplete(Object response) {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享已完成");
	 
	            }
	 
	            @Override
	            public void onError(UiError e) {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享出错");
	            }
	        };

	}

	/**
	 * Creates the WeChat API object and registers the app with it before any share uses api.
	 */
	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(getActivity(),
				"YOUR_WX_APP_ID", true);
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WX_APP_ID");
	}

	/**
	 * Registers one receiver for the four download broadcasts on the host activity. The null check
	 * keeps a second call from registering it again.
	 */
	private void registerDownloadAttachmentReciver() {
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

	/**
	 * Unregisters through getActivity(), so it must run while the fragment is still attached to
	 * the activity that registered it; onDestroy calls it before super.onDestroy.
	 */
	public void UnRegisterDownloadAttachmentReciver() {
		if (mDownloadDocumentOnlineReceiver != null) {
			getActivity().unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}

	/**
	 * Puts navigation back to an empty root. The static files list is cleared and the rows
	 * rebuilt, all three stacks emptied, depth set to 0 and tab to 0. It runs before login and
	 * before each fresh load.
	 */
	public void disposeReloginResource() {
		isGetDocumentList = false;
		files.clear();
		initViews(files);
		// With files just cleared, initViews runs no loop and so never reads adapter, while
		// adapter itself may still be null before init.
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

	/**
	 * Makes the DAO and the service once, keeps the context, registers with WeChat and creates the
	 * QQ client.
	 */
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

		if (Build.VERSION.SDK_INT > 2.3) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		regToWx();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());

	}

	/**
	 * setLoadingFrame reads mRootView, so the layout is inflated and stored before it runs.
	 * findView then wires up listeners already built in the constructor.
	 */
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

	/**
	 * The receiver is registered first. init then builds the popups and the adapter and looks up
	 * views in the host activity, so those views must exist when this runs.
	 */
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
		// The animation is the background of document_animation. Stopping before starting makes it
		// replay from its first frame.
		animiImage = (ImageView) mRootView.findViewById(R.id.document_animation);
		AnimationDrawable frameAnim = (AnimationDrawable) animiImage.getBackground();
		if (isShown) {
			animiImage.setVisibility(View.VISIBLE);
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
		// Fresh load of one folder for another page. It resets to an empty root, blocks an expired
		// or unpaid workspace with a dialog, and otherwise fetches parentId's children. The reply
		// is not a refresh, so it is pushed as level 0 of viewStack.
		if (Constants.currentLoginState == true) {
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

			// Expired workspace: the content is shown, the side menu locked and the left title
			// button hidden before the notice.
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
		// Loads once per session, when shown while logged in and not yet loaded. From the collect
		// page with a parentId it fetches that folder as a refresh; otherwise, when a workspace id
		// exists, it asks for both the root list and the root item.
		super.setUserVisibleHint(isVisibleToUser);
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
		// Hiding the fragment in selection mode leaves that mode, so the list reappears in normal
		// mode.
		if (!isVisibleToUser && getActivity() != null && isChooseTitle) { // 隐藏的时候
			isChooseTitle = false;
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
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
		// The popup gets the current folder's id, or an empty id at the root, and is shown centred
		// over the list.
		if (parentIdStack != null && parentIdStack.size() > 0) {
			menuWindow = new UploadFilePopupWindow(getActivity(),
					parentIdStack.peek());
		} else {
			menuWindow = new UploadFilePopupWindow(getActivity(), "");
		}

		menuWindow.showAtLocation(mPullDownView.getListView(),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Builds one property map per title bar view and hands the list to TitleUtil. The left button
	 * shows the side-menu icon at the root, unless a collect-page folder is open, and a back label
	 * otherwise. The root button map is added twice, once with the back-to-top icon above depth 0
	 * and once with the search icon at depth 0.
	 */
	public void setTitle(Activity activity) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("layoutId", R.layout.common_titlebar);
		parameter.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewProperty = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view_id", R.id.common_titlebarleft_btn);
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
		// At depth 0 the workspace name replaces the tab title chosen just above.
		if (mPage == 0) {
			titleStr = Constants.currentWorkspaceName;
		}
		if (titleStr != null) {
			map.put("view_text", Util.subStringForName(titleStr, 7));
		}
		// A non-null workspace name is the centre text at every depth, cut to 10 characters plus
		// "..."; a 12-character name keeps its first 10. titleStr, through
		// Util.subStringForName(titleStr, 7), shows only when the name is null.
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
		// The message button icon appears when logged in, either on the document tab or inside a
		// folder.
		if (Constants.currentLoginState
				&& (currentPageTag == 0 || mPage != 0)) {
			map.put("view_bg", R.drawable.icon_message_list);
		}
		map.put("view_listener", this);
		viewProperty.add(map);

		TitleUtil.getTitleUtil().setTitle(activity, parameter, viewProperty, false);

		msgButton = (NotificationButton) activity
				.findViewById(R.id.common_titlebarmsg_btn);

	}

	/**
	 * Title bar for selection mode. The left button shows chooseTitleStr, the centre the count
	 * chooseNum placed into the choosetitle format string, and the right button the cancel label;
	 * both the root and the message maps carry nothing but an id.
	 */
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

    /**
     * 绑定控件
     *
     * @param view
     */
    private void findView(View view) {
    	// Binds the fragment's own views and attaches the constructor-built listeners to the new
    	// folder, upload, sort and list-link areas. The login and refresh buttons go to onClick.
    	title_layout = (LinearLayout) view.findViewById(R.id.document_title_layout);

    	mPullDownView = (PullDownView) view.findViewById(R.id.document_pull_down_view);
        mPullDownView.setOnPullDownListener(this);

        lv_files = mPullDownView.getListView();

        // 展示区域
        mlv_frameLayout = (FrameLayout) view.findViewById(R.id.lv_fileframelay);
        fileNotionLayout = (LinearLayout) view.findViewById(R.id.file_notingimg);
        fileNotioinTextView = (TextView) view.findViewById(R.id.file_notiong_tv);

        mDocument_emptylayout = (LinearLayout) view.findViewById(R.id.document_emptylayout);
        mDocument_unloginlayout = (LinearLayout) view.findViewById(R.id.document_unlogin_lay);
        mDocument_loginButton = (Button)view. findViewById(R.id.document_btn_login);
        mDocument_loginButton.setOnClickListener(this);

        fileRootEmptyLayout = (LinearLayout) view.findViewById(R.id.file_noting_root);
        fileRootEmptyTxt = (TextView) view.findViewById(R.id.file_noting_root_txt);
		// The root-empty prompt is built from HTML font tags, so its two action words show in bold
		// italics.
		Spanned sp = Html
				.fromHtml("<font color='#666666' size='34px'>"
						+ "请 "
						+ "</font><font color='#666666' size='34px' ><b><i>"
						+ "创建目录"
						+ "</i></b></font><font color='#666666' size='34px'>"
						+ " 或"
						+ "  </font></font><font color='#666666' size='34px'><b><i>"
						+ "上传文件" + "</i></b>");
        fileRootEmptyTxt.setText(sp);

        fileNothingRefreshButton = (Button) view.findViewById(R.id.file_nothing_refresh_button);

        fileNothingRefreshButton.setOnClickListener(this);
        inflater = LayoutInflater.from(getActivity());

    	mNewFolderLayout = (RelativeLayout) view.findViewById(R.id.new_folder_layout);
    	mUploadFileLayout = (RelativeLayout) view.findViewById(R.id.upload_file_layout);
    	mSortFileLayout = (RelativeLayout) view.findViewById(R.id.sort_file_layout);
    	mListLinkLayout = (RelativeLayout) view.findViewById(R.id.list_new_file_layout);

        mNewFolderLayout.setOnClickListener(createListener);
        mUploadFileLayout.setOnClickListener(putListener);

        mSortFileLayout.setOnClickListener(sortListener);


        mListLinkLayout.setOnClickListener(listLinkListener);

    }

    /**
     * Builds one row view per item ahead of time, because the adapter's getView returns
     * views.get(position). views and checkBoxList are cleared and refilled in list order, with
     * each checkbox tagged by its index, so a tag is a valid index into files only while files is
     * the list passed here. chooseNum goes back to 0, since every new box starts unchecked.
     */
    private void initViews(List<FileItem> list) {
    	 views.clear();
    	 checkBoxList.clear();
    	 chooseNum = 0;
    	 for (int i = 0; i < list.size(); i++) {
    		 // inflater is set in findView, so a non-empty list needs onCreateView to have run.
    		 View view = inflater.inflate(R.layout.file_item, null, false);
    		 CheckBox checkbox = (CheckBox) view.findViewById(R.id.iv_file_choose);
    		 checkbox.setFocusable(true);
    		 ImageView iv_logo = (ImageView) view.findViewById(R.id.iv_file_icon);
    		 TextView tv_name = (TextView) view.findViewById(R.id.tv_file_name);
             TextView tv_size = (TextView) view.findViewById(R.id.tv_file_msg);
    		 ImageView iv_download = (ImageView) view.findViewById(R.id.file_download_icon);

    		 FileItem item = list.get(i);

    		 tv_size.setVisibility(View.VISIBLE);

             // 根据文件类型选择图标
             if (item.isFolder()) {
                 // Folders show only their creation date. Files show the date, four spaces and the
                 // size, with the name cut in the middle when it is too long.
                 iv_logo.setImageResource(R.drawable.folder);
                 tv_size.setText(Util.getDateString(new Date(item
                         .getCreateTime())));
                 tv_name.setText(item.getFullName());
             } else {
                 iv_logo.setImageResource(Util.getFileIcon(item
                         .getExtension()));
                 String str = Util.getDateString(new Date(item
                         .getCreateTime())).concat("    ").concat(
                         Util.convertFileSize(item.getSize()));
                 tv_size.setText(str);
                 tv_name.setSingleLine(true);
                 tv_name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                 tv_name.setText(item.getFullName());
             }
             // When the adapter's listener is a FileMoveActivity, the checkbox is hidden but keeps
             // its space, since INVISIBLE is used rather than GONE.
             if (adapter.listener instanceof FileMoveActivity) {
            	 checkbox.setVisibility(View.INVISIBLE);
             }
			 // Checkbox taps go to adapter.listener, which init sets to this fragment, so they
			 // reach onClick under R.id.iv_file_choose.
			 checkbox.setOnClickListener(adapter.listener);
			 checkbox.setTag(i);
             views.add(view);
             checkBoxList.add(checkbox);
		 }
    }

    /**
     * 关闭上下文操作菜单
     */
    private void dismissOperateMenu(Activity context) {
        // Closes the single-item menu and the more menu when they are showing, each time putting
        // the window alpha back to 1.
        if (menu != null && menu.isShowing()) {
            WindowManager.LayoutParams params = context.getWindow()
                    .getAttributes();
            params.alpha = 1f;
            context.getWindow().setAttributes(params);
            menu.dismiss();
        }
        if (menuMore != null && menuMore.isShowing()) {
            WindowManager.LayoutParams params = context.getWindow()
                    .getAttributes();
            params.alpha = 1f;
            context.getWindow().setAttributes(params);
            menuMore.dismiss();
        }
    }

	/**
	 * Inflates the three popups, finds the multi-select buttons in the host activity's layout, and
	 * builds the adapter. It uses the top of viewStack when a level is stored and files otherwise.
	 * Both popups close on Back or on a touch of their root view.
	 */
	private void init() {
        // 初始化弹框
		View pop_menu = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu, null);
		View pop_menu_select = LayoutInflater.from(getActivity()).inflate(R.layout.pop_selectmenu, null);

		menuMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_more_menu, null);

		// 文件更多操作
		tv_fileMore = (TextView) pop_menu.findViewById(R.id.file_more);
		tv_fileMore.setOnClickListener(this);
		// 下载
		tv_fileDownload = (TextView) pop_menu.findViewById(R.id.file_download);
		tv_fileDownload.setOnClickListener(this);
		// 删除
		tv_fileDelete = (TextView) pop_menu.findViewById(R.id.file_delete);
		tv_fileDelete.setOnClickListener(this);
		// 移动
		tv_fileMove = (TextView) pop_menu.findViewById(R.id.file_move);
		tv_fileMove.setOnClickListener(this);

		// 初始化弹框：参数分别是：视图，宽，高
		menu = new PopupWindow(pop_menu, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuSelect = new PopupWindow(pop_menu_select, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		multi_file_delete = (TextView) getActivity().findViewById(
				R.id.multi_file_delete);
		multi_file_delete.setOnClickListener(this);

		multi_file_share = (TextView) getActivity().findViewById(
				R.id.multi_file_share);
		multi_file_share.setOnClickListener(this);

		multi_file_download = (TextView) getActivity().findViewById(
				R.id.multi_file_download);
		multi_file_download.setOnClickListener(this);

        // Measured once with unspecified size; showMorePopupWindows measures it again before
        // placing it.
        menuMoreView.measure(0, 0);

		menuMore = new PopupWindow(menuMoreView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mFileMultiMoreOpTxt = (TextView) getActivity().findViewById(
				R.id.multi_more_op);
		mFileMultiMoreOpTxt.setOnClickListener(this);

		mFileMoveTxt = (TextView) menuMoreView.findViewById(R.id.file_move_op);
		mFileMoveTxt.setOnClickListener(this);

		mFileRenameTxt = (TextView) menuMoreView
				.findViewById(R.id.file_rename_op);
		mFileRenameTxt.setOnClickListener(this);

		mFileCollectTxt = (TextView) menuMoreView
				.findViewById(R.id.file_collect_op);
		mFileCollectTxt.setOnClickListener(this);

		mFileSendMsgTxt = (TextView) menuMoreView
				.findViewById(R.id.file_op_send_msg);
		mFileSendMsgTxt.setOnClickListener(this);

		mFileCreateTaskTxt = (TextView) menuMoreView
				.findViewById(R.id.file_op_create_task);
		mFileCreateTaskTxt.setOnClickListener(this);

		mFileOffline = (TextView) menuMoreView.findViewById(R.id.file_offline_op);
		mFileOffline.setOnClickListener(this);
		// 单个文件的菜单（pop_menu）不显示，它的“更多”（重命名、公开）放在多选的更多菜单里
		menuMoreView.findViewById(R.id.file_more).setOnClickListener(this);

		menuMoreView.setFocusable(true);
		menuMoreView.setFocusableInTouchMode(true);
		menuMore.setFocusable(true);

        // 返回键关闭菜单
		menuMoreView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(getActivity());
					return true;
				}
				return false;
			}
		});
        // 菜单的背景touch事件
		menuMoreView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch that reaches the menu's root view closes the menu and is consumed.
				dismissOperateMenu(getActivity());
				return true;
			}
		});

		pop_menu.setFocusable(true);
		pop_menu.setFocusableInTouchMode(true);
		menu.setFocusable(true);

        // 返回键关闭菜单
		pop_menu.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(getActivity());
					return true;
				}
				return false;
			}
		});

        // 菜单的背景touch事件
		pop_menu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(getActivity());
				return true;
			}
		});


		// When a level is stored, the adapter starts on that list rather than on files.
		if (viewStack.size() > 0) {
			adapter = new MyFileItemAdapter(getActivity(), viewStack.peek(), this);
		} else {
			adapter = new MyFileItemAdapter(getActivity(), files, this);
		}

        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(this);
        lv_files.setOnItemLongClickListener(this);

        lv_files.setDividerHeight(1);
        lv_files.setDivider(getActivity().getResources().getDrawable(R.drawable.divider));
		mPullDownView.enableAutoFetchMore(true, 1);
		// Scroll position values are only recorded here.
		lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });

        // 导航标签
		mTabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
		muti_layout = (LinearLayout) getActivity().findViewById(R.id.multi_layout);

	}

    /**
     * 调出软键盘
     *
     * @param v
     */
    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
        imm.showSoftInput(v, 0);

    }

    /**
     * 隐藏软键盘
     *
     * @param v
     */
    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method reports that it is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * One handler for the popups, dialogs, row checkboxes, title bar and multi-select bar,
     * dispatched on view id. Single-item cases act on files.get(currentClickFileItemPosition),
     * while multi-item cases need chooseNum above 0 and read the ticked checkboxes.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Public row of the more dialog. Only a public URL that is exactly "" counts as not
            // yet public and opens the e-mail, SMS or copy choice; any other value, null included,
            // asks to unpublish.
            case R.id.file_publiclay:
                fileMoreDialog.dismiss();
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("public")) {
                        showOperateToast("你没有公开权限！");
                        return;
                    }
                    if (files.get(currentClickFileItemPosition).getPublicURL() != null  && files.get(currentClickFileItemPosition).getPublicURL().equals("")) {
                        filePublicDialog = showFilePublicDialog(getActivity(),
                                getString(R.string.file_public_email), getString(R.string.file_public_sms),
                                getString(R.string.file_public_copy), this);
                    } else {
                        mDocumentService.fileUnPublic(files.get(currentClickFileItemPosition).getId(), this);
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            // Each choice records publicStyle and then requests a public link; FILEPUBLIC sends
            // the link accordingly.
            case R.id.file_public_emaillay:
                filePublicDialog.dismiss();
                publicStyle = 0;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);
                break;
            case R.id.file_public_smslay:
                filePublicDialog.dismiss();
                publicStyle = 1;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);
                break;
            case R.id.file_public_copylay:
                filePublicDialog.dismiss();
                publicStyle = 2;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);

                break;

            // Rename from the more dialog needs the "update" privilege. The field starts with the
            // current name, with the cursor at its end.
            case R.id.file_renamelay:
                fileMoreDialog.dismiss();
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                        fileRenameDialog = DialogUtil.showFileRenameDialog(getActivity(),
                                getString(R.string.tv_file_op_rename),
                                getString(R.string.cancel),
                                getString(R.string.document_confirm),
                                fileRenameDialogCancelListener,
                                fileRenameListener);
                        EditText text = (EditText) fileRenameDialog.findViewById(R.id.filerenamedialog_editetext);
                        text.setText(files.get(currentClickFileItemPosition).getName());
                        text.setSelection(text.length());
                    } else {
                        showOperateToast("你没有aaaaaaaa权限！");
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;

            // Rename from the multi-select more menu, which acts on the last ticked box.
            case R.id.file_rename_op:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        // the last checked box decides which file is renamed
                        for (CheckBox cb : checkBoxList) {
                            if (cb.isChecked()) {
                                currentClickFileItemPosition = Integer.valueOf(cb.getTag().toString());
                            }
                        }
                        if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                            fileRenameDialog = DialogUtil.showFileRenameDialog(getActivity(),
                                    getString(R.string.tv_file_op_rename),
                                    getString(R.string.cancel),
                                    getString(R.string.document_confirm),
                                    fileRenameDialogCancelListener,
                                    fileRenameListener);
                            EditText text = (EditText) fileRenameDialog.findViewById(R.id.filerenamedialog_editetext);
                            text.setText(files.get(currentClickFileItemPosition).getName());
                            text.setSelection(text.length());
                        } else {
                            showOperateToast("你没有修改权限！");
                        }
                    } else {

                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            // The more dialog's labels follow the item: an unfavorite label for a favorite, and
            // the public label only when the URL is "", the same test the public row uses.
            case R.id.file_more:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    String collectStr = files.get(currentClickFileItemPosition)
                            .isFavorite() ? "取消收藏"
                            : getString(R.string.tv_file_op_collect);

                    String publicStr = files.get(currentClickFileItemPosition).getPublicURL() != null && files.get(currentClickFileItemPosition).getPublicURL().equals("") ? getString(R.string.tv_file_op_public) : "取消公开";

                    fileMoreDialog = showFileMoreOperateDialog(getActivity(),
                            getString(R.string.tv_file_op_rename),
                            collectStr, publicStr,
                            this);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            // Favorites every ticked item in one request, with the ids joined by commas.
            case R.id.file_collect_op:
                dismissOperateMenu(getActivity());
                if (chooseNum > 0) {
                    String idStr = getFileIdStr("", false);
                    mDocumentService.fileFavorite(idStr,
                            this);
                    TrackingUtil.setTrackCollect("12", "1201505");
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            // Delete needs the "delete" privilege and a confirmation; deleteFileListener sends the
            // request.
            case R.id.file_delete:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("delete")) {
                        showOperateToast("你没有删除权限！");
                        return;
                    }
                    fileDeleteDialog = DialogUtil.showCommonDialog(
                            getActivity(), getString(R.string.delete_dialog_title),
                            getString(R.string.delete_dialog_info1), getString(R.string.delete_dialog_info2), getString(R.string.cancel), getString(R.string.tv_file_op_delete),
                            fileDeleteDialogCancelListener, deleteFileListener);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;

            // Single download. It needs "download", rejects folders and anything larger than 20 *
            // 1024 * 1024 bytes, and sends the one item to FileTransferActivity.
            case R.id.file_download:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("download")) {
                        showOperateToast("你没有下载权限！");
                        return;
                    }
                    if (files.get(currentClickFileItemPosition).isFolder()) {
                        showOperateToast(getString(R.string.document_download_notice));
                        break;
                    }
                    if (files.get(currentClickFileItemPosition).getSize() > 20 * 1024 * 1024) {
                        showOperateToast(getString(R.string.document_download_notice1));
                        break;
                    }
                    Intent fileTransferIntent = new Intent();
                    fileTransferIntent.setClass(getActivity(), FileTransferActivity.class);

                    if (downloadList != null && downloadList.size() > 0) {
                        downloadList.clear();
                    }
                    downloadList.add(files.get(currentClickFileItemPosition));
                    FileItemTransportObject downloadListTransportObject = new FileItemTransportObject(
                            downloadList);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("list", downloadListTransportObject);
                    // 0代表下载文件；
                    bundle.putInt("transferType", 0);
                    fileTransferIntent.putExtras(bundle);
                    getActivity().startActivity(fileTransferIntent);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            // Move needs "update". FileMoveActivity gets the root folders, whether the current
            // level is the root, and the item id, and its answer returns through onActivityResult
            // with request code 0.
            case R.id.file_move:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                        Intent fileMoveIntent = new Intent();
                        fileMoveIntent.setClass(getActivity(), FileMoveActivity.class);
                        FileItemTransportObject folders = new FileItemTransportObject(
                                folderList);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("list", folders);
                        bundle.putBoolean("isRoot", mPage == 0);
                        bundle.putString("moveIds", files.get(currentClickFileItemPosition).getId());
                        fileMoveIntent.putExtras(bundle);
                        startActivityForResult(fileMoveIntent, 0);
                    } else {
                        showOperateToast("你没有移动权限！");
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            // Multi move. The first getFileIdStr call, with flag true, only checks that every
            // ticked item has "delete", returning "" after a notice if one lacks it; the second
            // call builds the comma-separated ids.
            case R.id.file_move_op:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        if (TextUtils.isEmpty(getFileIdStr("", true))) {
                            return;
                        }
                        Intent fileMoveIntent2 = new Intent();
                        fileMoveIntent2.setClass(getActivity(), FileMoveActivity.class);
                        FileItemTransportObject folders2 = new FileItemTransportObject(
                                folderList);
                        Bundle bundle2 = new Bundle();
                        bundle2.putSerializable("list", folders2);
                        bundle2.putString("moveIds", getFileIdStr("", false));
                        bundle2.putBoolean("isRoot", mPage == 0);
                        fileMoveIntent2.putExtras(bundle2);
                        startActivityForResult(fileMoveIntent2, 0);
                        TrackingUtil.setTrackCollect("12", "1202105");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            // Opens the offline list in download mode only when at least one item is ticked.
            case R.id.file_offline_op: {
                dismissOperateMenu(getActivity());
                List<FileItem> multiFiles = getSelectedFiles();
                if (!StringUtil.isListEmpty(multiFiles)) {
                    startActivity(new Intent(getActivity(), OfflineListActivity.class)
                            .putExtra("fileList", (Serializable) multiFiles).putExtra("isDownloadMode", true));

                }
                break;
            }
            // Sends the ticked files to a new message; no count is checked here, so the list may
            // be empty.
            case R.id.file_op_send_msg: {
                dismissOperateMenu(getActivity());
                List<FileItem> multiFiles3 = getSelectedFiles();
                Intent msgIntent = new Intent();
                msgIntent.setClass(getActivity(), MsgCreateActivity.class).setFlags(MsgCreateActivity.FLAG_CREATE_MSG_DOC);
                msgIntent.putExtra("selectedFiles", (Serializable) multiFiles3);
                startActivity(msgIntent);
                TrackingUtil.setTrackCollect("12", "1201905");
                break;
            }
            // Attaches the ticked files to a new task through a FileItemTransportObject.
            case R.id.file_op_create_task: {
                dismissOperateMenu(getActivity());
                List<FileItem> multiFiles2 = getSelectedFiles();
                Intent taskCreateIntent = new Intent();
                taskCreateIntent.setClass(getActivity(), TaskCreateActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("uploadFiles", new FileItemTransportObject(multiFiles2));
                taskCreateIntent.putExtras(bundle2).setFlags(TaskCreateActivity.FLAG_CREATE_DOC_TASK);
                startActivity(taskCreateIntent);
                TrackingUtil.setTrackCollect("12", "1201606");
                break;
            }
            // A row checkbox tap. Example with three rows and two ticked: ticking the third makes
            // chooseNum 3, equal to checkBoxList.size(), so the left label becomes
            // document_title_text4, and unticking back to 0 gives document_title_text3. The tab
            // bar then hides and the multi-select bar shows.
            case R.id.iv_file_choose:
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
                    chooseTitleStr = getString(R.string.document_title_text3);
                    if (chooseNum == checkBoxList.size()) {
                        chooseTitleStr = getString(R.string.document_title_text4);
                    } else if (chooseNum == 0) {
                        chooseTitleStr = getString(R.string.document_title_text3);
                    }
                    adapter.notifyDataSetChanged();
                    isChooseTitle = true;
                    setChooseTitle(getActivity());
                    mTabHost.setVisibility(View.GONE);
                    muti_layout.setVisibility(View.VISIBLE);

                }
                break;
            // Left title button, handled in order. It leaves a collect-page folder by reloading
            // the root, opens the side menu at the root outside selection mode, ticks or clears
            // every box in selection mode, and otherwise goes up one level.
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                dismissOperateMenu(getActivity());
                if (isFromCollectPage) {
                    isFromCollectPage = false;
                    parentId = null;
                    isRefresh = true;
                    setTitle(getActivity());
                    mDocumentService.getPrivacyRoot(this);
                    mDocumentService.getPrivacyRootFolder(this);
                    break;
                }

                if (mPage == 0 && !isChooseTitle) {
                    final MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
                            .getObject("MainTabActivity");
                    activity.showMenuOrContent();
                    if (muti_layout != null) {
                        mTabHost.setVisibility(View.VISIBLE);
                        muti_layout.setVisibility(View.GONE);
                    }
                    TrackingUtil.setTrackCollect("10", "1001905");
                } else {
                    if (isChooseTitle) {
                        // toggles between selecting all and deselecting all
                        if (chooseTitleStr != null && chooseTitleStr.equals(getActivity().getString(R.string.document_title_text3))) {
                            for (CheckBox cb : checkBoxList) {
                                if (!cb.isChecked()) {
                                    cb.setChecked(true);
                                    ((View) cb.getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                }
                            }
                            // chooseNum is set directly, because setChecked does not go through
                            // the click listener that counts ticks.
                            chooseNum = checkBoxList.size();
                            chooseTitleStr = getActivity().getString(R.string.document_title_text4);
                            setChooseTitle(getActivity());
                        } else if (chooseTitleStr != null && chooseTitleStr.equals(getActivity().getString(R.string.document_title_text4))) {
                            for (CheckBox cb : checkBoxList) {
                                if (cb.isChecked()) {
                                    cb.setChecked(false);
                                    ((View) cb.getParent()).setBackgroundColor(Color.WHITE);
                                }
                            }
                            chooseNum = 0;
                            chooseTitleStr = getActivity().getString(R.string.document_title_text3);
                            setChooseTitle(getActivity());
                        }

                        return;
                    }
                    // Going up. With viewStack holding root, A and B at depth 2, mPage becomes 1,
                    // files becomes A's list and the pop removes B's; parentIdStack and titleStack
                    // drop their tops the same way.
                    if (mPage > 0) {
                        title_layout.setVisibility(View.GONE);
                        mPage--;
                        files = viewStack.elementAt(mPage);

                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        if (!parentIdStack.isEmpty()) {
                            parentIdStack.pop();
                        }

                        adapter.files = files;
                        initViews(files);
                        lv_files.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        titleStr = titleStack.elementAt(mPage);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        setTitle(getActivity());
                    }

                    if (mPage == 0) {
                        title_layout.setVisibility(View.VISIBLE);
                    }
                    // Empty-state layouts for the level now shown; at the root the title layout
                    // hides as well when the list is empty.
                    if (files.size() > 0) {
                        mDocument_emptylayout.setVisibility(View.GONE);
                        mlv_frameLayout.setVisibility(View.VISIBLE);
                    } else {
                        mDocument_emptylayout.setVisibility(View.VISIBLE);

                        if (mPage == 0) {
                            fileRootEmptyLayout.setVisibility(View.VISIBLE);
                            fileNotionLayout.setVisibility(View.GONE);
                            title_layout.setVisibility(View.GONE);
                        } else {
                            fileRootEmptyLayout.setVisibility(View.GONE);
                            fileNotionLayout.setVisibility(View.VISIBLE);
                        }
                        mlv_frameLayout.setVisibility(View.GONE);
                    }

                }
                break;
            // Right title button. It cancels selection mode, rebuilding the rows with unchecked
            // boxes, or else opens a four-entry list popup whose arrays are matched by index.
            case R.id.common_titlebarright_btn:
                if (isChooseTitle) {
                    isChooseTitle = false;
                    setTitle(getActivity());
                    chooseImg_visible = false;
                    initViews(files);
                    adapter.notifyDataSetChanged();
                    chooseNum = 0;
                    menuSelect.dismiss();
                    mTabHost.setVisibility(View.VISIBLE);
                    muti_layout.setVisibility(View.GONE);
                } else {
                    DialogUtil.showPopupWindow(getActivity(), v, new int[]{
                                    R.drawable.icon_collection_list, R.drawable.icon_share_list,
                                    R.drawable.icon_transmit_list, R.drawable.icon_offline},
                            new String[]{getActivity().getString(R.string.document_popwin_collect),
                                    getActivity().getString(R.string.document_popwin_share),
                                    getActivity().getString(R.string.document_popwin_transfer),
                                    getActivity().getString(R.string.document_popwin_offline)},
                            new View.OnClickListener[]{collectListener, shareListener, transferListener,
                                    offlineListListener}, 2, 0);
                }
                break;
            case R.id.common_titlebarroot_btn: {
                // back to the root level, then open the search page
                mPage = 0;
                if (viewStack.size() > 0) {
                    files = viewStack.elementAt(0);
                }
                viewStack.clear();
                viewStack.add(files);
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                titleStr = titleStack.elementAt(0);
                parentIdStack.clear();
                titleStack.clear();
                titleStack.add(titleStr);
                setTitle(getActivity());
                if (files.size() > 0) {
                    mDocument_emptylayout.setVisibility(View.GONE);
                    mlv_frameLayout.setVisibility(View.VISIBLE);
                    title_layout.setVisibility(View.VISIBLE);
                } else {
                    title_layout.setVisibility(View.GONE);
                    mDocument_emptylayout.setVisibility(View.VISIBLE);
                    if (mPage == 0) {
                        fileRootEmptyLayout.setVisibility(View.VISIBLE);
                        fileNotionLayout.setVisibility(View.GONE);
                    } else {
                        fileRootEmptyLayout.setVisibility(View.GONE);
                        fileNotionLayout.setVisibility(View.VISIBLE);
                    }
                    mlv_frameLayout.setVisibility(View.GONE);
                }
                Intent searchIntent = new Intent();
                searchIntent.setClass(getActivity(), FileSearchActivity.class);
                startActivity(searchIntent);
                break;
            }
            case R.id.common_titlebarmsg_btn: {
                Intent msgIntent = new Intent();
                msgIntent.setClass(getActivity(), MsgListTypeActivity.class);
                startActivity(msgIntent);
                TrackingUtil.setTrackCollect("10", "1002502");
                break;
            }
            // Centre drop-down for documents, public files and favorites; its favorites entry
            // opens FileCollectActivity through collectListener.
            case R.id.common_titlebarcentermore_btn:
                DialogUtil.showPopupWindow(getActivity(), v, new int[]{
                                R.drawable.popwin_document, R.drawable.popwin_public,
                                R.drawable.popwin_collect},
                        new String[]{getActivity().getString(R.string.maintab_doc_text),
                                getActivity().getString(R.string.tv_file_op_public), getActivity().getString(R.string.tv_file_op_collect)},
                        new View.OnClickListener[]{documentListener, publicListener, collectListener}, 1, 0);
                break;
            // The login button clears the fragment state before the login screen opens.
            case R.id.document_btn_login: {
                final MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
                        .getObject("MainTabActivity");
                if (activity != null) {
                    disposeReloginResource();
                    activity.startLoginUI();
                }
                break;
            }
            case R.id.file_nothing_refresh_button:
                onRefresh();
                break;
            // Multi download starts the folder walk in getDownloadList.
            case R.id.multi_file_download:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        getDownloadList();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            // Share needs a tick. The privilege check reads the item at
            // currentClickFileItemPosition, the last row ticked by a checkbox tap.
            case R.id.multi_file_share:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        if (!files.get(currentClickFileItemPosition).getPrivileges().contains("download")) {
                            showOperateToast("你没有分享权限！");
                        } else {
                            fileShareDialog = DialogUtil.showShareDialog(getActivity(),
                                    shareOnClickListener, radioGroupListener, checkBoxListener);
                        }
                        TrackingUtil.setTrackCollect("12", "1201305");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            case R.id.multi_file_delete:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        if (!files.get(currentClickFileItemPosition).getPrivileges().contains("delete")) {
                            showOperateToast("你没有删除权限！");
                            return;
                        }
                        fileDeleteDialog = DialogUtil.showCommonDialog(
                                getActivity(), getString(R.string.delete_dialog_title),
                                getString(R.string.delete_dialog_info1), getString(R.string.delete_dialog_info2), getString(R.string.cancel), getString(R.string.document_confirm),
                                fileDeleteDialogCancelListener, deleteMultiFileListener);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;
            case R.id.multi_more_op:
                showMorePopupWindows(v);
                break;
            default:
                break;
        }
    }

    /**
     * Last step before a download. More than 30 files is refused, and with wifiOnly set and no
     * Wi-Fi a confirm dialog comes first; otherwise downloadList goes to FileTransferActivity with
     * transfer type 0.
     */
    private void toTransforActivity(){
        if(downloadList.size()>30){
            DialogUtil.showPopupGreenwindow(getActivity(),
                    "同时下载的文件不要超过30个哦！");
            return;
        }

        Object wifiObj = SharedPrefUtil.getState(context, Boolean.class,
                Constants.currentUsername, "wifiOnly");

        // A missing wifiOnly setting counts as false.
        boolean setWifiFlag = (wifiObj == null ? false : (Boolean) wifiObj);
        if(!NetworkUtil.isWifiNet(getActivity()) && setWifiFlag){
            setWifiDialog = DialogUtil.showCommonDialog(getActivity(), getString(R.string.reminder),"非WiFi环境下将消耗您的流量，是否继续？","", "取消", "继续"
                    ,mSetWifiClickListener, mCancelSetWifiClickListener);

            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), FileTransferActivity.class);

        FileItemTransportObject transportObject = new FileItemTransportObject(downloadList);
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", transportObject);

        bundle.putInt("transferType", 0);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Starts a multi download. Ticked files go straight to downloadList, while ticked folders get
     * depth 0, are marked unloaded and are queued. Without folders the transfer opens at once;
     * with folders the top queued id is requested and GETCHILDFILES continues the walk. The first
     * item lacking "download" stops everything with a notice.
     */
    private void getDownloadList(){
        if(downloadList != null && downloadList.size() > 0){
            downloadList.clear();
        }
        // Fresh maps each time, so an earlier walk leaves no depths or states behind.
        selectFiles = new HashMap<String, Integer>();
        folderState = new HashMap<String, Boolean>();
        boolean containedFolder = false;
        List<FileItem> choosenFileList = getFileItemList();
        if(choosenFileList != null){
            for (FileItem fileItem : choosenFileList) {
                if (!fileItem.getPrivileges().contains("download")) {
                    showOperateToast("你没有下载权限！");
                    return;
                }
                if (fileItem.isFolder()) {// 如果是文件夹
                    containedFolder = true;
                    selectFiles.put(fileItem.getId(), 0);
                    folderState.put(fileItem.getId(), false);

                    fileWaiting.push(fileItem.getId());
                } else {
                    downloadList.add(fileItem);
                }
            }

            if (!containedFolder) {
                toTransforActivity();
            }else{
                currentReqestFileId = fileWaiting.pop();
                if(currentReqestFileId!=null){
                    mDocumentService.getChildFiles(this, currentReqestFileId);
                }
            }
        }
        TrackingUtil.setTrackCollect("12","1201206");
    }

    /**
     * Static helper. Any of the three labels may be null to keep the layout text, and the third
     * labels the public row. All three rows share one click handler, which tells them apart by
     * view id.
     */
    public static Dialog showFileMoreOperateDialog(
            Activity activity,
            String filerename_txt,
            String filecollect_txt,
            String filemove_txt,
            View.OnClickListener clicker) {
        Dialog dialog = DialogUtil.showDialog(activity,
                activity.getLayoutInflater().inflate(R.layout.file_more_dialog, null),
                "");
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_rename = (TextView) dialog.findViewById(R.id.file_rename);
        if (filerename_txt != null) {
            txt_rename.setText(filerename_txt);
        }
        LinearLayout layout_rename = (LinearLayout) dialog.findViewById(R.id.file_renamelay);
        layout_rename.setOnClickListener(clicker);
        TextView txt_collect = (TextView) dialog.findViewById(R.id.file_collect);
        if (filecollect_txt != null) {

            txt_collect.setText(filecollect_txt);
        }
        LinearLayout layout_collect = (LinearLayout) dialog.findViewById(R.id.file_collectlay);
        layout_collect.setOnClickListener(clicker);
        TextView txt_public = (TextView) dialog.findViewById(R.id.file_public);
        if (filemove_txt != null) {
            txt_public.setText(filemove_txt);
        }
        LinearLayout layout_public = (LinearLayout) dialog.findViewById(R.id.file_publiclay);
        layout_public.setOnClickListener(clicker);
        return dialog;
    }

    /**
     * Same pattern as the more dialog, for the e-mail, SMS and copy rows.
     */
    public static Dialog showFilePublicDialog(
            Activity activity,
            String email_txt,
            String sms_txt,
            String copy_txt,
            View.OnClickListener clicker) {
        Dialog dialog = DialogUtil.showDialog(activity,
                activity.getLayoutInflater().inflate(R.layout.file_public_dialog, null),
                "");
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_email = (TextView) dialog.findViewById(R.id.file_public_email);
        if (email_txt != null) {
            txt_email.setText(email_txt);
        }
        LinearLayout layout_rename = (LinearLayout) dialog.findViewById(R.id.file_public_emaillay);
        layout_rename.setOnClickListener(clicker);
        TextView txt_sms = (TextView) dialog.findViewById(R.id.file_public_sms);
        if (sms_txt != null) {

            txt_sms.setText(sms_txt);
        }
        LinearLayout layout_sms = (LinearLayout) dialog.findViewById(R.id.file_public_smslay);
        layout_sms.setOnClickListener(clicker);

        TextView txt_copy = (TextView) dialog.findViewById(R.id.file_public_copy);
        if (copy_txt != null) {
            txt_copy.setText(copy_txt);
        }
        LinearLayout layout_copy = (LinearLayout) dialog.findViewById(R.id.file_public_copylay);
        layout_copy.setOnClickListener(clicker);
        return dialog;
    }

    /**
     * Starts DownloadFileService with the file details, using startForegroundService from API 26
     * on. Progress returns as broadcasts into mHandler, which drives the dialog opened here.
     */
    private void startDownloadOnline(Activity activity,
                                     String url,String pathname,String fileId,int fileSize,String fildeExtension) {
        Intent mIntent = new Intent(activity, mDownloadFileService.getClass());
        mIntent.putExtra("url", url);
        mIntent.putExtra("fullname", pathname);
        mIntent.putExtra("fileid", fileId);
        mIntent.putExtra("fileSize", fileSize);
        mIntent.putExtra("fileExtension", fildeExtension);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            activity.startForegroundService(mIntent);
        }else {
            activity.startService(mIntent);
        }
        showDownloadDialogOnline(getActivity(), pathname);
    }

    /**
     * Not cancellable, so only the exit image closes it, and that also stops the download. The
     * title is cut by Util.subStringForName(fileName, 8).
     */
    private void showDownloadDialogOnline(Activity activity,final String fileName) {
        mDialog = DialogUtil.showDialog(
                activity,
                activity.getLayoutInflater().inflate(
                        R.layout.downloaddialog_online, null), "scanonline");

        mDialog.setCancelable(false);
        // 返回
        ImageView mImgExit = (ImageView) mDialog
                .findViewById(R.id.document_quota_title_exit);
        TextView txt = (TextView)mDialog.findViewById(R.id.document_download_online_title_txtv);
        txt.setText(Util.subStringForName(fileName, 8));
        mImgExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                stopDownload(fileName);
            }
        });
        mDownloadProgressBar = (ProgressBar) mDialog.findViewById(R.id.document_download_online_progress);
    }

    /**
     * 停止下载
     */
    private void stopDownload(final String fileName){

        // Deletes the partial file under SD_PATH, interrupts every thread in
        // DownloadFileService.mThreads, clears the progress view and calls the service's static
        // stop.
        deleteTempFile(fileName);
        if(DownloadFileService.mThreads != null && !DownloadFileService.mThreads.isEmpty()){
            for(Thread t:DownloadFileService.mThreads.values()){

                try{
                    t.interrupt();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
        if(mDownloadProsses != null){
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }

        if(mDownloadFileService != null){
            DownloadFileService.stopDownload();
        }
    }

    /**
     * Clears the upload flag and tells the current request object to stop running.
     */
    private void stopUpload(){
        isDocumentUpload = false;
        if(mDownloadProsses != null){
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        if(mDocumentService != null && mDocumentService.mRequestAPI != null){
            mDocumentService.mRequestAPI.setIsRun(false);
        }
    }

    /**
     * 显示菜单弹出窗口
     */
    private void showMorePopupWindows(View parent){

        // Rename shows only for a single ticked item; message and task rows only when something is
        // ticked; offline only when Util.isCanOffline accepts the ticked list. The menu is
        // measured and then placed with its bottom 1 pixel above the multi-select bar: with the
        // bar's top at y 1700 and a 400-pixel menu, y is 1700 - 400 - 1 = 1299.
        View lay_view = getActivity().findViewById(R.id.multi_layout);
        int[] location = new int[2];

        TextView txt_rename = (TextView) menuMoreView.findViewById(R.id.file_rename_op);
        View line_txt_rename = menuMoreView.findViewById(R.id.file_rename_op_below);

        TextView txt_sendmsg = (TextView)menuMoreView.findViewById(R.id.file_op_send_msg);

        View line_txt_below_sendmsg = menuMoreView.findViewById(R.id.file_op_send_msg_below);

        TextView txt_offline = (TextView)menuMoreView.findViewById(R.id.file_offline_op);
        View line_txt_below_collect = menuMoreView.findViewById(R.id.file_collect_op_below);


        //判断是否只有一个文件,是,显示重命名按钮,否,隐藏
        if(chooseNum>1){
            txt_rename.setVisibility(View.GONE);
            line_txt_rename.setVisibility(View.GONE);
        }
        else{
            txt_rename.setVisibility(View.VISIBLE);
            line_txt_rename.setVisibility(View.VISIBLE);
        }
        //取选中的项
        if(getSelectedFiles()!=null&&getSelectedFiles().size()>0){
            mFileCreateTaskTxt.setVisibility(View.VISIBLE);
            txt_sendmsg.setVisibility(View.VISIBLE);
            line_txt_below_sendmsg.setVisibility(View.VISIBLE);
        }else {
            mFileCreateTaskTxt.setVisibility(View.GONE);
            txt_sendmsg.setVisibility(View.GONE);
            line_txt_below_sendmsg.setVisibility(View.GONE);
        }


        List<FileItem> selectedFile = getSelectedFiles();
        if(!StringUtil.isListEmpty(selectedFile)&&Util.isCanOffline(selectedFile))
        {
            txt_offline.setVisibility(View.VISIBLE);
            line_txt_below_collect.setVisibility(View.VISIBLE);
        }else
        {
            txt_offline.setVisibility(View.GONE);
            line_txt_below_collect.setVisibility(View.GONE);
        }

        menuMoreView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        lay_view.getLocationOnScreen(location);

        menuMore.showAtLocation(lay_view, Gravity.NO_GRAVITY,
                location[0], location[1]
                        - menuMore.getContentView().getMeasuredHeight()
                        - 1);
    }

    /**
     * Shown at the bottom of the activity's main view.
     */
    private void showSelectPopupWindows(){
        menuSelect.showAtLocation((View) getActivity().findViewById(R.id.main),
                Gravity.BOTTOM, 0, 0);
    }

    /**
     * A long press on a file row, when online, enters selection mode with fresh unchecked boxes
     * and the bottom select popup. It returns false in every case.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if(view.getId() != R.id.file_item){
            return false;
        }
        if (NetworkUtil.isAvailable(getActivity())) {
            chooseImg_visible = true;
            initViews(files);
            adapter.notifyDataSetChanged();

            showSelectPopupWindows();
            chooseTitleStr = getString(R.string.document_title_text3);
            isChooseTitle = true;
            setChooseTitle(getActivity());
        }
        return false;
    }

    private void isCanLookUpOnLine(FileItem item){
        mDocumentService.isCanLookup(item.getId(),this);
    }

    /**
     * Network is checked first, then that the tap hit a file row. Outside selection mode a folder
     * opens and a file goes to the in-app browser; in selection mode the row's checkbox flips,
     * with the same count and label rules as a direct checkbox tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtil.isAvailable(getActivity())) {
            showOperateToast(getString(R.string.network_unable));
            return;
        }
        if (view.getId() != R.id.file_item) {
            return;
        }
        if (!chooseImg_visible) {// 点击下级目录
            if(files.get(position).isFolder()){
                openFolder(position);
            }else{
                currentClickFileItemPosition = position;
                FileSuffixEnum fileType =FileSuffixEnum.getBySuffix(files.get(position).getExtension());

                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_MODEL_FILE);
                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_OFFICE_FILE);
                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_IMAGE_FILE);
                openFileInInnerBrowser(position, fileType);
                TrackingUtil.setTrackCollect("12","1201005");
            }
        } else {// 已出现选择框
            CheckBox chekcBox_Choose = (CheckBox) view.findViewById(R.id.iv_file_choose);
            if (!chekcBox_Choose.isChecked()) {
                chekcBox_Choose.setChecked(true);
                chooseNum++;
                view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
            } else {
                chekcBox_Choose.setChecked(false);
                chooseNum--;
                view.setBackgroundColor(Color.WHITE);
            }
            chooseTitleStr = getString(R.string.document_title_text3);
            if (chooseNum == checkBoxList.size()) {
                chooseTitleStr = getString(R.string.document_title_text4);
            }
            else if (chooseNum == 0) {
                chooseTitleStr = getString(R.string.document_title_text3);
            }

            adapter.notifyDataSetChanged();
            setChooseTitle(getActivity());
        }
    }

    /**
     * ModelBrowser gets the id, full name, revision, model id and the preview URL that the file's
     * suffix type builds from the id.
     */
    private void openFileInInnerBrowser(int position,FileSuffixEnum fileType){

        Intent intent = new Intent();

        String onlineUrl="";
        String fileId = files.get(position).getId();
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", files.get(position).getFullName());
        intent.putExtra("revisionNumber", files.get(position).getRevisionNumber());
        intent.putExtra("modelId",files.get(position).getModelId());
        onlineUrl = fileType.getOnlinePreviewUrl(fileId);


        intent.putExtra("url", onlineUrl);
        intent.putExtra("isShowRightIcon",true);
        intent.setClass(getActivity(), ModelBrowser.class);
        startActivity(intent);
    }

    /**
     * 打开文件夹
     */
    private void openFolder(int position){
        // Pushes the folder id and asks for its children, then sets parentItem, raises mPage and
        // pushes the title. The child list joins viewStack only when GETPRIVACYFOLDERCHILD
        // arrives, so until then titleStack holds one more entry than viewStack.
        currentClickFileItemPosition = position;
        parentIdStack.push(files.get(position).getId());
        mDocument_progress_layout.setVisibility(View.VISIBLE);

        dimssLoading();
        ProgressUtil.showProgressDialog(getActivity(), "加载中...");

        mDocumentService.getPrivacyFolderChild(files.get(position).getId(), this);
        parentItem = files.get(position);
        mPage++;
        titleStr = files.get(position).getName();

        titleStack.push(titleStr);
        isChooseTitle = false;
        setTitle(getActivity());
        chooseImg_visible = false;
    }

    /**
     * Needs a network. The flag is stored for the CREATEFILESSHARE reply, and nothing is sent
     * offline.
     */
    private void sharePlat(int platFlag) {
        if (NetworkUtil.isAvailable(getActivity())) {// 有网络
            PlatFlag  = platFlag;
            fileShareDialog.dismiss();
            shareFile();
        } else {// 没网络
            showOperateToast(getString(R.string.network_unable));
        }
    }

    /**
     * 分享文件
     */
    private void shareFile() {
        // Builds the share request from the ticked ids, ending at once when nothing is ticked. The
        // password is set to "true" when its box was ticked, the privileges hold download and
        // transfer as ticked, and an expiry is added only when getFileValid gives a positive time.
        // The bean goes as JSON in a single "json" parameter, with the current workspace id.
        ArrayList<String> fileIdList = getFileIdList();
        if(fileIdList == null || fileIdList.size() <= 0){
            return;
        }
        FileShareRequestBean fileShareRequestBean = new FileShareRequestBean();
        fileShareRequestBean.fileIdList = fileIdList;
        // 设置密码
        if (isShareWithPwd) {
            fileShareRequestBean.password = "true";
        }
        // 设置权限
        if (isShareDownload || isShareTransform) {
            List<String> privilegeList = new ArrayList<String>();
            if (isShareDownload) {
                privilegeList.add("download");
            }
            if (isShareTransform) {
                privilegeList.add("transfer");
            }
            fileShareRequestBean.privilegeList = privilegeList;
        }
        // 设置有效期
        long fileValid = getFileValid();
        if (fileValid > 0) {
            fileShareRequestBean.expireTime = "" + fileValid;
        }
        // 显示进度条
        ProgressUtil.showProgressDialog(getActivity(), getString(R.string.share_get_linking));

        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> param = new HashMap<String, String>();
        param.put("json", FastJsonUtils.toJson(fileShareRequestBean));

        params.add(param);
        mDocumentService.createFileShare(params,Constants.getWorkspaceId(),this);

    }

    /**
     * Interrupts the download threads, stops the service object, drops views and menus, resets the
     * static flags and unregisters the receiver before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (DownloadFileService.mThreads != null
                && !DownloadFileService.mThreads.isEmpty()) {
            for (Thread t : DownloadFileService.mThreads.values()) {

                try {
                    t.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        if(mDownloadFileService != null){
            DownloadFileService.stopDownload();
            mDownloadFileService.stopSelf();
            mDownloadFileService.onDestroy();
            mDownloadFileService = null;
        }
        mDownloadProsses = null;
        mRootView = null;
        menu = null;
        menuSelect = null;

        menuWindow = null;
        isGetDocumentList = false;
        isDocumentUpload = false;
        isExit = false;
        mTencent = null;

        UnRegisterDownloadAttachmentReciver();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Recreates the service if it was cleared.
     */
    @Override
    public void onResume() {
        if(mDocumentService == null)
            mDocumentService = new DocumentService(getActivity());
        super.onResume();
    }

    /**
     * Leaving the screen forgets the collect-page folder, so a later load starts from the root.
     */
    @Override
    public void onStop() {
        isFromCollectPage = false;
        parentId = null;
        super.onStop();
    }

    /**
     * After 100 ms it sends a synthetic touch down and then up at (0, 0) of the field, as a user
     * tap would; the caller has already given the field focus.
     */
    static private void setKeyboardFocus(final EditText primaryTextField) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

    /**
     * Rebuilds the rows from files and sets the adapter again; DOWNLOAD_DONE uses it before
     * opening the file.
     */
    public void refreshCurrentView(){
        adapter.files =files;
        initViews(files);
        lv_files.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * The target is SD_PATH plus the part of the source path from its last "/": "/x/y/photo.jpg"
     * gives SD_PATH + "/photo.jpg". The folder is created and any older file there deleted. It
     * returns null when external storage is not mounted or the path has no "/".
     */
    private String generatePath(String URL) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (URL != null
                    && URL.lastIndexOf("/") != -1) {
                final String sdRoot = FileDownloadService.SD_PATH;
                String fileName = URL.substring(URL.lastIndexOf("/"));
                File file = new File(sdRoot + fileName);
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                if (file.exists()) {
                    file.delete();
                }
                return sdRoot + fileName;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies in 1024-byte chunks. A null target ends without copying, and both streams are closed
     * in finally, each in its own try, so one failed close does not skip the other.
     */
    private void copyFile(String uri) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            String targetFile = generatePath(uri);
            if (targetFile == null)
                return;
            fos = new FileOutputStream(new File(targetFile));
            fis = new FileInputStream(uri);
            byte[] buffer = new byte[1024];

            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }

    }

    /**
     * 删除临时存储的数据
     */
    public void deleteTempFile(String name) {
        // The path is SD_PATH with the name appended directly.
        File file = new File(FileDownloadService.SD_PATH.concat(name));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A success with a listed code is posted to mHandler, with obj and what = requestCode; other
     * codes are dropped. Any failure becomes NET_ERROR, whatever the code.
     */
    @Override
    public void onCallback(Object obj, boolean result, int requestCode) {
        if (null != mHandler) {
            if (result) {
                Message msg = new Message();
                switch (requestCode) {

                    case Constants.GETPRIVACYROOT:
                    case Constants.GETPRIVACYROOTFOLDER:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETPRIVACYFOLDERCHILD:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.DELETEFILE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.FILERENAME:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.CREATEFOLDER:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.UPLOADINGROOTFILE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.UPLOADINGFILE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETQUOTA:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.FILEFAVORITE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETFILEFAVORITES:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.FILEUNFAVORITE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.FILEPUBLIC:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.FILEUNPUBLIC:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETPUBLICFILES:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETCHILDFILES:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETCHILDFILESFAILURE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.ISCANLOOKUP:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.GETPRIVACYROOTFOLDERERROR:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case Constants.CREATEFILESSHARE:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                }
            } else {
                mHandler.sendEmptyMessage(NET_ERROR);
            }
        }
    }

    /**
     * Handles every result. The branches are separate ifs, so one result can match several.
     * resultCode selects 200 to 203 from child screens, while requestCode selects 0, 1,
     * REQUEST_QQ_SHARE and REQUEST_STATE_CAMERA. The empty-state layouts are updated at the end in
     * every case.
     */
    public void disposeActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 200) {//表示移动文件夹或者文件成功之后返回文档
            if (null != muti_layout) {
                mTabHost.setVisibility(View.VISIBLE);
                muti_layout.setVisibility(View.GONE);
            }
            FileItemTransportObject obj = (FileItemTransportObject) data.getExtras().getSerializable("list");//相应需要移动的文件夹或者文件
            FileItemTransportObject newFolderObj = (FileItemTransportObject) data.getExtras().getSerializable("newfolder");
            // createindex holds the "mPage" extra and is the level whose list receives the moved
            // items. index holds the "createindex" extra and is the level that receives
            // newFolderObj's folders.
            int createindex = data.getExtras().getInt("mPage");
            int index = data.getExtras().getInt("createindex");
            if (null != obj) {
                if (mPage == 0) folderList.clear();
                ArrayList<FileItem> copyList = new ArrayList<>();
                ArrayList<String> pushList = new ArrayList<>();
                ArrayList<FileItem> levelList = null;
                // When the user is deeper than that level, its stored list gets the moved items:
                // folders at the front, files at the end, and root folders also into folderList.
                // For example, at depth 2 with createindex 0, the root list in viewStack is edited
                // and the current list is not.
                if (mPage > createindex) {//在返回的这一层不是源文档所在的层级,需将目录添加到源文档所在的层级中
                    levelList = (ArrayList<FileItem>) viewStack.get(createindex);
                }
                for (FileItem pushItem : obj.getList()) {
                    pushList.add(pushItem.getId());
                    if (mPage > createindex) {
                        if (pushItem.isFolder()) {
                            levelList.add(0, pushItem);
                        } else {
                            levelList.add(pushItem);
                        }
                        if (createindex == 0 && pushItem.isFolder()) {
                            folderList.add(pushItem);
                        }
                    }
                }
                if (mPage > createindex) {
                    viewStack.removeElementAt(createindex);
                    viewStack.insertElementAt(levelList, createindex);
                }
                // The current list keeps every item whose id is not among the moved ones; at the
                // root its folders rebuild folderList.
                for (int i = 0; i < files.size(); i++) {//将选择的文档进行过滤
                    FileItem item = files.get(i);
                    if (!pushList.contains(item.getId())) {
                        if (mPage == 0 && item.isFolder()) {
                            folderList.add(item);
                        }
                        copyList.add(item);
                    }
                }
                ArrayList<FileItem> star = new ArrayList<>();
                // Here star holds only that level's folders, and contains() on FileItem decides
                // whether a folder in "newfolder" is already listed. newFolderObj must be non-null
                // whenever mPage is at least index.
                if (mPage > index) {//在返回的这一层不是源文档所在的层级,需将目录添加到源文档所在的层级中
                    levelList = (ArrayList<FileItem>) viewStack.get(index);
                    for (FileItem item : levelList) {
                        if (item.isFolder()) {
                            star.add(item);
                        }
                    }
                    for (FileItem item1 : newFolderObj.getList()) {
                        if (!star.contains(item1)) {
                            levelList.add(0, item1);
                            if (index == 0) {
                                folderList.add(item1);
                            }
                        }
                    }
                    viewStack.removeElementAt(index);
                    viewStack.insertElementAt(levelList, index);
                }
                // At the new-folder level itself, folders not already in files go to the front of
                // the new list.
                if (mPage == index) {//在返回这一层所在的层级是源网文档所在的层级，将newFolderObj的数据添加到集合中
                    for (FileItem item : files) {
                        star.add(item);
                    }
                    for (FileItem item1 : newFolderObj.getList()) {
                        if (!star.contains(item1)) {
                            copyList.add(0, item1);
                            if (index == 0) {
                                folderList.add(item1);
                            }
                        }
                    }
                }
                // The filtered list replaces files and the top of viewStack, and onRefresh then
                // reloads the level from the server.
                files = copyList;
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                viewStack.push(files);
                dismissOperateMenu(getActivity());
                dimssLoading();
                showOperateToast(getString(R.string.move_success));
                onRefresh();

            }
        }
        // 201 reloads the current level as a refresh, by tab and depth, as onRefresh does.
        if (resultCode == 201) {
            isRefresh = true;
            switch (currentPageTag) {
                case 0:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getPrivacyRootFolder(DocumentFragment.this);
                    }
                    break;
                case 1:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getPublicFiles(DocumentFragment.this);
                    }
                    break;
                case 2:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getFileFavorites(DocumentFragment.this);
                    }
                    break;
            }
        }
        // 202 brings folders created in the move screen. At the current level they go to the front
        // of files unless an equal folder is already there, and at a shallower stored level the
        // same happens to that level's list.
        if (resultCode == 202 && data != null) {
            FileItemTransportObject obj = (FileItemTransportObject) data.getExtras().getSerializable("list");
            int createindex = data.getExtras().getInt("mPage");
            ArrayList<FileItem> levelList;
            ArrayList<FileItem> copyList = new ArrayList<>();
            if (mPage == createindex) {
                for (FileItem item : files) {
                    if (item.isFolder()) {
                        copyList.add(item);
                    }
                }
                for (FileItem item1 : obj.getList()) {
                    if (!copyList.contains(item1)) {
                        files.add(0, item1);
                        if (mPage == 0) {
                            folderList.add(item1);
                        }
                    }
                }
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                viewStack.push(files);
            }
            if (mPage > createindex) {
                levelList = (ArrayList<FileItem>) viewStack.get(createindex);
                for (FileItem item : levelList) {
                    if (item.isFolder()) {
                        copyList.add(item);
                    }
                }
                for (FileItem item1 : obj.getList()) {
                    if (!copyList.contains(item1)) {
                        levelList.add(0, item1);
                        if (createindex == 0) {
                            folderList.add(item1);
                        }
                    }
                }
                viewStack.removeElementAt(createindex);
                viewStack.insertElementAt(levelList, createindex);
            }
        }
        // Request 0 is a picked file to upload. A content URI is turned into a path through the
        // "_data" column, and a file URI is used when it ends in jpg, jpeg, png, bmp or gif.
        // Failing both, the image is decoded through MediaStore and saved by ImageUtils. The move
        // screen also uses request code 0, and a result with no data URI leaves uri and file null,
        // so nothing is uploaded.
        if (requestCode == 0 && data != null) {
            isDocumentUpload = true;
            Uri uri = data.getData();
            File file = null;
            String[] proj = {"_data"};
            if (uri != null && uri.toString().startsWith("content:/")) {
                Cursor actualimagecursor = getActivity().managedQuery(uri, proj, null, null, null);
                if (null != actualimagecursor) {
                    try {
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow("_data");
                        String img_path = "";
                        actualimagecursor.moveToFirst();
                        img_path = actualimagecursor.getString(actual_image_column_index);
                        file = new File(img_path);
                        if (file.exists() && null != img_path &&
                                img_path.indexOf(".") != -1 &&
                                ("jpg".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "jpeg".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "png".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "bmp".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "gif".equals(img_path.substring(img_path.lastIndexOf(".") + 1)))) {
                            file = new File(img_path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (uri != null && uri.toString().startsWith("file://")) {
                String path = uri.getPath();
                if (null != path &&
                        path.indexOf(".") != -1 &&
                        ("jpg".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "jpeg".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "png".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "bmp".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "gif".equals(path.substring(path.lastIndexOf(".") + 1)))) {
                    file = new File(path);
                }
            }
            if (null != uri && null == file) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = ImageUtils.saveAlumeBitmap(bitmap);
            }
            if (null != file) {
                String fileName = file.getName();
                // The extension is the text after the last dot; a name with no dot gives the whole
                // name.
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                mFilePath = file.getAbsolutePath();
                long fileSize = file.length();

                if (fileSize > 0) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), FileTransferActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("transferType", 1);
                    bundle.putString("fileName", fileName);
                    bundle.putLong("fileSize", fileSize);
                    bundle.putString("filePath", mFilePath);
                    bundle.putString("fileExtension", fileExtension);
                    if (parentIdStack != null && parentIdStack.size() == 0) {
                        bundle.putString("targetId", rootId);
                    } else {
                        bundle.putString("targetId", parentIdStack.peek());
                    }
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                }
            }
        }
        // Request 1: the camera's "data" bitmap is saved as a JPEG at quality 100 in the "photos"
        // cache folder, named from the current time with the yyyyMMddssSSS pattern, then uploaded
        // like a picked file. The bitmap is recycled afterwards.
        if (requestCode == 1 && data != null) {
            isDocumentUpload = true;
            Bundle bundle = data.getExtras();
            Bitmap bitmap = null;
            if (bundle != null) {
                bitmap = (Bitmap) bundle.get("data");
            }
            FileOutputStream fos = null;
            File f = null;
            try {
                String path = FileCache.getCacheDir("photos");
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddssSSS");
                String date = sDateFormat.format(new java.util.Date());
                String imagePath = date + ".jpg";
                f = new File(path, imagePath);
                fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            if (null != f) {
                String fileName = f.getName();
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                mFilePath = f.getAbsolutePath();
                long fileSize = f.length();

                if (fileSize > 0) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), FileTransferActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("transferType", 1);
                    mBundle.putString("fileName", fileName);
                    mBundle.putLong("fileSize", fileSize);
                    mBundle.putString("filePath", mFilePath);
                    mBundle.putString("fileExtension", fileExtension);
                    if (parentIdStack != null && parentIdStack.size() == 0) {
                        mBundle.putString("targetId", rootId);
                    } else {
                        mBundle.putString("targetId", parentIdStack.peek());
                    }
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                }
            }
        }
        // QQ share results go back to the QQ SDK, together with the share listener.
        if (requestCode == Constants.REQUEST_QQ_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareQQIUiListener);
        }

        // 203 rebuilds the rows from files.
        if (resultCode == 203 && data != null) {
            adapter.files = files;
            initViews(files);
            lv_files.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // The refresh is delayed 3000 ms and runs on the main thread through mHandler.
        if (requestCode == REQUEST_STATE_CAMERA && Activity.RESULT_OK == resultCode) {
            long delay = 3000;//单位毫秒。milliseconds.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, delay);
        }

        if (files.size() > 0) {
            mDocument_emptylayout.setVisibility(View.GONE);
            mlv_frameLayout.setVisibility(View.VISIBLE);
        } else {
            mDocument_emptylayout.setVisibility(View.VISIBLE);
            if (mPage == 0) {
                fileRootEmptyLayout.setVisibility(View.VISIBLE);
                fileNotionLayout.setVisibility(View.GONE);
            } else {
                fileRootEmptyLayout.setVisibility(View.GONE);
                fileNotionLayout.setVisibility(View.VISIBLE);

            }
            mlv_frameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for a running service whose class name equals className exactly; an empty service list
     * gives false.
     */
    public boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * The collectors below walk checkBoxList in row order and read files at each ticked tag, so
     * the boxes must come from initViews run on the current files.
     */
    private List<FileItem> getSelectedFiles() {
        List<FileItem> selectFileList = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    selectFileList.add(files.get(Integer.parseInt(cb.getTag().toString()))); //存放被选中的文件
                }
            }
        }
        return selectFileList;
    }

    private ArrayList<String> getFileIdList() {
        ArrayList<String> chooseFilesId = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    String id = files.get(Integer.parseInt(cb.getTag().toString())).getId();
                    chooseFilesId.add(id);
                }
            }
        }
        return chooseFilesId;
    }

    /**
     * Returns chooseIds followed by the ticked ids. With flag true, the first ticked item lacking
     * "delete" returns "" after a notice. With no checkbox at all, chooseIds comes back unchanged.
     */
    private String getFileIdStr(String chooseIds, boolean flag) {
        StringBuffer chooseFilesId = new StringBuffer(chooseIds);
        ArrayList<String> sFileId = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    FileItem item = files.get(Integer.parseInt(cb.getTag().toString()));
                    if (flag && !item.getPrivileges().contains("delete") ) {
                        showOperateToast("你没有移动权限！");
                        return "";
                    }
                    sFileId.add(item.getId());
                    String id = item.getId();
                    chooseFilesId.append(id);
                }
            }

            // Ids are appended with no separator, then a comma is inserted after each id except
            // the last, at an offset counted from the id lengths. For example, with chooseIds ""
            // and ids "a1" and "b2", the buffer goes from "a1b2" to "a1,b2".
            int index = chooseIds.length();
            for (int i = 0; i < sFileId.size() - 1; i++) {
                index += sFileId.get(i).length();
                String temp = ",";
                chooseFilesId.insert(index, temp);
                index += temp.length();
            }
            chooseIds = chooseFilesId.toString();
        }
        return chooseIds;
    }

    /**
     * 文件有效期
     *
     * @return date
     */
    private long getFileValid() {
        // validDate below 1 or VALID_FOREVER means no expiry and returns -1. A value of 1 gives
        // now plus one day and 2 gives now plus seven days. Any other value falls through and
        // returns the current time.
        if (validDate < 1 || validDate == VALID_FOREVER) {
            return -1;
        }
        Date now = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(now);
        if (validDate == VALID_ONE_DAY) {
            gc.add(Calendar.DATE, 1);
        }

        if (validDate == VALID_SEVEN_DAY) {
            gc.add(Calendar.DATE, 7);
        }
        return StringUtil.getTimeByDate(gc);
    }

    private List<FileItem> getFileItemList() {
        List<FileItem> itemsList = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    itemsList.add(files.get(Integer.parseInt(cb.getTag().toString())));
                }
            }
        }
        return itemsList;
    }

    /**
     * Also closes the select popup, so every notice from an action ends the long-press popup.
     */
    private void showOperateToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        menuSelect.dismiss();
    }

    /* sort data by type and time*/
    public void sortDataByType(final int type) {
        // Sorts files in place with folders before files. Type 0 orders by name through
        // StringUtil.compareName2, and any other type by creation time with the newest first.
        // sortType keeps the choice, so a rename re-sorts only under the name order.
        sortType = type;
        if (!StringUtil.isListEmpty(files)) {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(files, new Comparator<FileItem>() {
                public int compare(FileItem o1, FileItem o2) {
                    if (o1.isFolder() && !o2.isFolder()) {
                        return -1;
                    } else if (o2.isFolder() && !o1.isFolder()) {
                        return 1;
                    } else if (o2.isFolder() && o1.isFolder()) {
                        return compareFile(o1, o2, type);
                    } else
                        return compareFile(o1, o2, type);
                }
            });
        }
    }

    /* sort data by name */
    public void sortData() {
        // Name order through compareName, with folders first.
        if (!files.isEmpty()) {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(files, new Comparator<FileItem>() {
                public int compare(FileItem o1, FileItem o2) {
                    if (o1.isFolder() && !o2.isFolder()) {
                        return -1;
                    } else if (o2.isFolder() && !o1.isFolder()) {
                        return 1;
                    } else if (o2.isFolder() && o1.isFolder()) {
                        return compareName(o1.getName(), o2.getName());
                    } else {
                        return compareName(o1.getName(), o2.getName());
                    }
                }
            });
        }
    }

    /**
     * 对两个文件对象按照文件名和创建时间进行排序
     */
    public int compareFile(FileItem item1, FileItem item2, int type) {
        // Type 0 compares names; any other type compares creation times.
        if (type == 0) {
            return StringUtil.compareName2(item1.getName(), item2.getName());
        } else {
            return compareTime(item1.getCreateTime(), item2.getCreateTime());
        }
    }

    /**
     * 比较两个时间的先后，先after
     */
    public int compareTime(long time1, long time2) {
        //将时间转换为Date对象
        Date d1 = new Date(time1);
        Date d2 = new Date(time2);
        int i = 0;
        // Descending: 5000 against 3000 gives -1, so the later time sorts first, and equal times
        // give 0.
        if (d1.getTime() > d2.getTime()) {
            i = -1;//time1在time2前
        } else if (d1.getTime() < d2.getTime()) {
            i = 1;//time1在time2后
        } else {
            i = 0;//time1和time2同时
        }
        return i;
    }

    /**
     * 比较两个字符串(文件名)首字符的大小
     * <ul>
     * <li> 两个中文字符比较,输出大小</li>
     * </ul>
     */
    public int compareName(String name1, String name2) {
        // Compares only the first character, upper-cased. Two characters that StringUtil.isWord
        // accepts compare as strings, so "a" against "B" becomes "A" against "B" and gives -1. A
        // digit sorts before a word character, two digits compare as numbers, and two characters
        // that are neither digit nor word nor all-word compare by toneless lowercase pinyin. Any
        // other mix counts as equal, and an empty name sorts before a non-empty one.
        if (StringUtil.isEmpty(name1) && StringUtil.isEmpty(name2))
            return 0;
        if (StringUtil.isEmpty(name1))
            return -1;
        if (StringUtil.isEmpty(name2))
            return 1;
        String strChar1 = "";
        String strChar2 = "";
        try {
            strChar1 = name1.toUpperCase().substring(0, 1);
            strChar2 = name2.toUpperCase().substring(0, 1);
        } catch (Exception e) {
        }
        if (StringUtil.isWord(strChar1) && StringUtil.isWord(strChar2)) {
            return strChar1.compareTo(strChar2);
        } else if (StringUtil.isNumeric(strChar1) && StringUtil.isWord(strChar2)) {
            return -1;
        } else if (StringUtil.isNumeric(strChar2) && StringUtil.isWord(strChar1)) {
            return 1;
        } else if (StringUtil.isNumeric(strChar1) && StringUtil.isNumeric(strChar2)) {
            if (Integer.parseInt(strChar1) > Integer.parseInt(strChar2)) {
                return 1;
            }
            return Integer.parseInt(strChar1) < Integer.parseInt(strChar2) ? -1 : 0;
        } else if (!StringUtil.isAllWord(strChar1) && !StringUtil.isNumeric(strChar1) && !StringUtil.isWord(strChar1)
                && !StringUtil.isAllWord(strChar2) && !StringUtil.isNumeric(strChar2) && !StringUtil.isWord(strChar2)) {//中文
            int common = 0;
            HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();
            // 输出设置，大小写，音标方式等
            hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            hanYuPinOutputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
            String pinyin1 = "";
            String pinyin2 = "";
            try {
                pinyin1 = PinyinHelper.toHanyuPinyinString(strChar1, hanYuPinOutputFormat, "");
                pinyin2 = PinyinHelper.toHanyuPinyinString(strChar2, hanYuPinOutputFormat, "");
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }

            common = pinyin1.compareToIgnoreCase(pinyin2);

            return common;
        } else {
            return 0;
        }
    }

    /**
     * Logged in, it shows the list and empty layouts. Logged out, it shows the login prompt and,
     * when levels are stored, returns to the root list as the root button does.
     */
    public void setLoginState() {
        if (Constants.currentLoginState) {
            if (mlv_frameLayout != null)
                mlv_frameLayout.setVisibility(View.VISIBLE);
            if (mDocument_emptylayout != null)
                mDocument_emptylayout.setVisibility(View.VISIBLE);
            if (mDocument_unloginlayout != null)
                mDocument_unloginlayout.setVisibility(View.GONE);
        } else {
            if (mlv_frameLayout != null)
                mlv_frameLayout.setVisibility(View.GONE);
            if (mDocument_emptylayout != null)
                mDocument_emptylayout.setVisibility(View.GONE);
            if (mDocument_unloginlayout != null)
                mDocument_unloginlayout.setVisibility(View.VISIBLE);
            // back to the root level of the file list
            if ((viewStack != null && viewStack.size() > 0) && (titleStack != null && titleStack.size() > 0)) {
                mPage = 0;
                files = viewStack.elementAt(0);
                viewStack.clear();
                viewStack.add(files);
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                //关于标题信息
                titleStr = titleStack.elementAt(0);
                titleStack.clear();
                parentIdStack.clear();
                setTitle(getActivity());
                isDocumentUpload = false;
            }
        }
    }

    /**
     * Reloads the current level as a refresh, so the reply replaces the top of viewStack.
     * currentClickFileItemPosition is set to 0 first, so the reply scrolls to the top. The request
     * depends on the tab and on whether a folder is open; on tab 0 a collect-page folder reloads
     * parentId.
     */
    @Override
    public void onRefresh() {

        currentClickFileItemPosition = 0;

        if (NetworkUtil.isAvailable(getActivity())) {
            isRefresh = true;
            switch (currentPageTag) {
                case 0:
                    if (isFromCollectPage) {
                        if (parentId != null) {
                            mDocumentService.getPrivacyFolderChild(parentId, this);
                            break;
                        }
                    }

                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getPrivacyRootFolder(this);
                    }

                    break;
                case 1:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getPublicFiles(this);
                    }
                    break;
                case 2:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getFileFavorites(this);
                    }
                    break;
            }
        } else {
            // Offline, the pull-down is told the refresh has ended, so it stops waiting for a
            // reply.
            showOperateToast(getString(R.string.network_unable));
            mPullDownView.notifyDidDocumentRefresh();
        }

    }

    @Override
    public void onMore() {
    }

    /**
     * disposeActivityResult runs first for every result; request 1001 is the e-mail share chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        disposeActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                // A cancelled result shows the unshare message; any other code shows success.
                if (resultCode == Activity.RESULT_CANCELED) {
                    DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.unshare));
                } else {
                    DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.errcode_success));
                }

                break;
        }
    }

    /**
     * Opens an SMS composer with the link as its body.
     */
    public void publicByMessage(String url) {
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", url);
        startActivity(it);
    }

    /**
     * Opens a chooser for a mail composer, with the link as its text and a fixed CC address.
     */
    public void publicByEmail(String url) {
        String email = "user@mail.example";
        Uri uri = Uri.parse("mailto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_CC, new String[]{email});
        it.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(it, "请选择邮件类应用"));
    }

    /**
     * Puts the link, trimmed, on the clipboard.
     */
    public void publicClipboard(String url, Context mContext) {
        ClipboardManager cm = (ClipboardManager) mContext.
                getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        cm.setText(url.trim());
    }

    /**
     * 处理手机返回键
     */
    public void disposeBackOperate() {
        // Back key. It closes the menus, then leaves selection mode if that is on; otherwise,
        // below the root, it goes up one level exactly as the left title button does. At the root
        // outside selection mode nothing more happens.
        dismissOperateMenu(getActivity());
        if (mPage == 0) {
            if (isChooseTitle) {
                isChooseTitle = false;
                setTitle(getActivity());
                chooseImg_visible = false;
                initViews(files);
                adapter.notifyDataSetChanged();
                chooseNum = 0;
                menuSelect.dismiss();

                mTabHost.setVisibility(View.VISIBLE);
                muti_layout.setVisibility(View.GONE);
            }
        } else {
            if (isChooseTitle) {
                isChooseTitle = false;
                setTitle(getActivity());
                chooseImg_visible = false;
                initViews(files);
                adapter.notifyDataSetChanged();
                chooseNum = 0;
                menuSelect.dismiss();
                mTabHost.setVisibility(View.VISIBLE);

                muti_layout.setVisibility(View.GONE);
            } else if (mPage > 0) {
                title_layout.setVisibility(View.GONE);

                mPage = mPage - 1;
                files = viewStack.elementAt(mPage);
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                if (!parentIdStack.isEmpty()) {
                    parentIdStack.pop();
                }

                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                titleStr = titleStack.elementAt(mPage);
                if (!titleStack.isEmpty()) {
                    titleStack.pop();
                }
                setTitle(getActivity());
            }
            if (mPage == 0) {
                title_layout.setVisibility(View.VISIBLE);
            }
            if (files.size() > 0) {
                mDocument_emptylayout.setVisibility(View.GONE);
                mlv_frameLayout.setVisibility(View.VISIBLE);
            } else {
                //如果当前是根目录下显示根目录下文件空
                mDocument_emptylayout.setVisibility(View.VISIBLE);
                if (mPage == 0) {
                    fileRootEmptyLayout.setVisibility(View.VISIBLE);
                    fileNotionLayout.setVisibility(View.GONE);
                    title_layout.setVisibility(View.GONE);
                } else {
                    fileRootEmptyLayout.setVisibility(View.GONE);
                    fileNotionLayout.setVisibility(View.VISIBLE);
                }
                mlv_frameLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The type followed by the current milliseconds: "text" at 12345 ms gives "text12345". A null
     * type gives the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * True when any "/"-separated part is exactly "..": "a/../b" and "../x" are true, "a..b" is
     * false, and null is false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /*
    判断工作空间是否过期。
     */
    public boolean isExpiredWorkSpace() {
        // Reads the current workspace record; a missing id, DAO or record counts as not expired.
        Workspace ws = null;
        if (Constants.getWorkspaceId() != null && mUserDao != null) {
            ws = mUserDao.getWorkSpaceById(Constants.getWorkspaceId());
        }
        if (ws != null) {
            return ws.getIsExpired();
        } else {
            return false;
        }
    }

    /**
     * Unpaid means not expired with status "3"; a missing record counts as not unpaid.
     */
    public boolean isUnPayWorkSpace() {
        Workspace ws = null;
        if (Constants.getWorkspaceId() != null && mUserDao != null) {
            ws = mUserDao.getWorkSpaceById(Constants.getWorkspaceId());
        }
        if (ws != null) {
            if (!ws.getIsExpired() && ws.getStatus().equals("3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapter over prebuilt rows. getView ignores convertView and returns views.get(position), so
     * rows are never recycled and views needs an entry for every position below files.size().
     */
    class MyFileItemAdapter extends BaseAdapter {
        public List<FileItem> files;
        public View.OnClickListener listener;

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
            // Returns null for an empty or null list.
            if (files == null || files.size() <= 0) {
                return null;
            }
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

    /**
     * Turns the four download broadcasts into DOWNLOAD_ messages on mHandler. Broadcasts that
     * carry a "type" extra are ignored. Done and failure broadcasts whose file name has a ".."
     * segment are dropped, because the handler appends that name to SD_PATH to open or delete the
     * file.
     */
    public class DownloadDocumentOnlineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = new Message();
            if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Start")) {

                if (intent.getStringExtra("type") == null) {
                    message.what = DOWNLOAD_START;
                    // fileSize and position default to 0 when missing.
                    message.arg1 = intent.getIntExtra("fileSize", 0);
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Progress")) {
                if (intent.getStringExtra("type") == null) {
                    message.what = DOWNLOAD_PROGRESS;
                    message.arg1 = intent.getIntExtra("position", 0);
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")) {
                if (intent.getStringExtra("type") == null
                        && !hasParentSegment(intent.getStringExtra("fileName"))) {
                    message.what = DOWNLOAD_DONE;
                    message.obj = intent.getStringExtra("fileName");
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")) {
                if (intent.getStringExtra("type") == null
                        && !hasParentSegment(intent.getStringExtra("fileName"))) {
                    message.what = DOWNLOAD_FAILURE;
                    message.obj = intent.getStringExtra("fileName");
                    mHandler.sendMessage(message);
                }
            }
        }
    }
}
