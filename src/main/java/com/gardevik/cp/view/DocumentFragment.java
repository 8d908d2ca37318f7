/*
 * Declares the state of an Android support-library Fragment that shows a list of file items, plus
 * an inner adapter that feeds that list to a ListView. The adapter takes its row count from the
 * list it was built with, but it returns rows from the static views list, so the two lists must
 * stay the same length and in the same order. The static fields are shared by every instance of
 * the class in the process: the file and view lists, the check boxes, the clicked item and the
 * boolean flags. The dialogs, listeners and stacks belong to one instance. The class implements
 * the click, item-click, long-click, pull-down and thread-callback interfaces, so one object can
 * serve as each of those listeners.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The annotation only turns off the lint NewApi and ResourceAsColor checks for the whole class. It
 * has no effect at run time.
 */
@SuppressLint({"NewApi", "ResourceAsColor"})
public class DocumentFragment extends Fragment implements View.OnClickListener, ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {
    private View mRootView;
    public static boolean isDocumentUpload = false;// 上传标签
    // Because this field is static, the id keeps its value across fragment instances until some
    // code assigns it again.
    public static String rootId = "";// 资料顶层节点的id

    public static boolean isPrivileges = false;// 当前用户是否拥有可设置文件的公开或私有的权限

    private Map<String, Boolean> folderState;// 筛选条件状态
    private Map<String, Integer> selectFiles;// 已选择文件

    // These finals are assigned where they are declared, so no constructor sets them.
    private final int SORTSTATE_MAX = 1;
    // The values 1, -1 and 0 follow the sign convention of Comparator.compare results: greater,
    // smaller and equal.
    private final int SORTSTATE_MIN = -1;
    private final int SORTSTATE_EQUALS = 0;

     private String currentReqestFileId;

    public int currentPageTag;// 当前请求页面

    private String mFilePath;
    private boolean isRefresh;

    private int mFirstVisibleItem, mVisibleItemCount;

    public static boolean isExit = false;

    // 第一层目录时顶部左上角按钮
    private ImageView fileRootImg;

    private String titleStr;
    private String chooseTitleStr;
    private FileItem parentItem;
    // Stack is last-in first-out, so the list pushed most recently is the first one returned by
    // pop.
    private Stack<List<FileItem>> viewStack; // 用于保存文档层级目录
    private List<FileItem> folderList;

    // 无网络时
    private LinearLayout fileNotionLayout;
    private Button fileNothingRefreshButton;
    // Assigned where it is declared, so no constructor sets it.
    private final int NET_ERROR = -1;

    // This is static, so at most one clicked item is remembered for all instances together. It
    // stays null until something assigns it.
    private static FileItem currentClickFile = null;


    Dialog fileMoreDialog;
    private TextView tv_fileDelete;
    private TextView tv_fileRename;
    private TextView tv_fileMove;
    private TextView tv_fileShare;
    private TextView tv_fileMore;
    private TextView tv_fileDownload;

    Dialog fileDeleteDialog;
    Dialog createFileDialog;
    Dialog fileRenameDialog;
    Dialog fileDownloadDialog;
    Dialog fileShareDialog;
    Dialog setWifiDialog;
    Dialog filePublicDialog;
    private Dialog mDialog;

    // Adapter whose row count comes from its own list, while its rows come from
    // DocumentFragment.views. Position n in one list must match position n in the other.
    class MyFileItemAdapter extends BaseAdapter {

        public View.OnClickListener listener;
        public List<FileItem> files;

        /**
         * The context argument is not stored. The list is kept by reference, so later changes to
         * the caller's list change getCount, but the ListView only redraws after
         * notifyDataSetChanged.
         */
        public MyFileItemAdapter(Context context, List<FileItem> fileItems, View.OnClickListener listener) {
            super();
            files = fileItems;
            this.listener = listener;
        }



        @Override
        public int getCount() {
            // The count comes from files, but getView reads views. If views holds fewer entries
            // than files, asking for a missing row throws IndexOutOfBoundsException.
            return files.size();
        }



        @Override
        public Object getItem(int position) {

            return files.get(position);
        }



        @Override
        public long getItemId(int position) {
            // The id is just the position, so an item's id changes whenever items are inserted,
            // removed or re-sorted ahead of it.
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The row is the prebuilt view at the same index, and convertView is never reused. For
            // example, with three files, positions 0, 1 and 2 return views.get(0), views.get(1)
            // and views.get(2) exactly as those views were last set up.
            return DocumentFragment.views.get(position);
        }

    }

    private MyFileItemAdapter adapter;

    // 用PullDownView来替代ListView来实现下拉刷新功能、

    private PullDownView mPullDownView;
    private ListView lv_files;

    private int mTotalItemCount;

    private Button mStaff_cancelbutton;
    private ImageView mStaff_head_deleteImageView;
    public EditText mStaff_search;

    private Context context;

    private DocumentDao mDocumentDao;
    private ThreadCallback callback;
    private RequestAPI mRequestAPI;
    private UserDao mUserDao;

    private RelativeLayout mUploadFileLayout;
    private RelativeLayout mNewFolderLayout;
    private RelativeLayout mSortFileLayout;

    private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
    // This list is created once when the class loads and is shared by all instances. Clearing it
    // in one place empties it everywhere.
    private static List<FileItem> files = new ArrayList<FileItem>();

    private static boolean chooseImg_visible = false;

    private String share_to;
    private boolean isShareWithPwd;

    private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";

    public static Tencent mTencent;

    private static int chooseNum = 0;

    // 我的资料,当前资料,编辑状态下标题
    public static boolean isChooseTitle = false;

    private FragmentTabHost mTabHost;

    // 资料文件是否已经获取过列表
    public static boolean isGetDocumentList = false;
    // 请求头
    private FrameLayout mlv_frameLayout;
    private LinearLayout mHeadView;
    private LinearLayout title_layout;
    private LinearLayout muti_layout;
    private TextView document_tv;
    private TextView collect_tv;
    private TextView multi_file_share;
    private TextView multi_file_delete;
    private TextView multi_file_download;
    // 登录后资料
    private LinearLayout mDocument_progress_layout;
    private ImageView animiImage; // 动画

    private Button mDocument_loginButton;
    private LinearLayout mDocument_emptylayout;
    private LinearLayout mDocument_unloginlayout;
    private ProgressBar mDownloadProgressBar;
    private LayoutInflater inflater;

    private DocumentService mDocumentService;

    // The adapter's getView reads from this shared list by position, so rows must be added in the
    // same order as the file items they show.
    public static ArrayList<View> views = new ArrayList<>();

    private TextView tv_selectall, tv_selectnews;

    // This list is static, like views, so check boxes added by one instance stay in it for every
    // other instance until it is cleared.
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

    /**
     * 文档转换下载
     */
    private DownloadFileService mDownloadFileService;
    // Declared without an initializer, so it is null until something assigns it.
    private List<FileItem> downloadList;
    // Assigned where they are declared, with distinct values, so no constructor sets them.
    private final int DOWNLOAD_START = 1;
    private final int DOWNLOAD_PROGRESS = 2;
    private final int DOWNLOAD_DONE = 3;
    private final int DOWNLOAD_FAILURE = 4;
    private DownloadImageView mDownloadProsses;
    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
    private IWXAPI api;
    private TextView fileNotioinTextView;

    private TextView mFileCollectTxt;
    private TextView mFileMoveTxt;
    private TextView mFileRenameTxt;
    private TextView mFileMultiMoreOpTxt;

    private PopupWindow menuMore;

    private PopupWindow menu;
    private PopupWindow menuSelect;
    private View menuMoreView;

    private UploadFilePopupWindow menuWindow;

    private Handler mHandler;

    // As with the other Stack fields, pop returns the string pushed last.
    private Stack<String> fileWaiting;

    public Stack<String> parentIdStack;
    public Stack<String> titleStack;
    public int publicStyle;
    public int mPage;

    private int currentClickFileItemPosition;

    // None of these listener fields has an initializer, so each one is null until it is assigned.
    // Passing one to setOnClickListener before that leaves the view with no click handler.
    private View.OnClickListener mCancelSetWifiClickListener;
    private View.OnClickListener mSetWifiClickListener;
    private View.OnClickListener mCancelUploadListener;
    private View.OnClickListener mGoonUploadListener;
    private View.OnClickListener putListener;
    private View.OnClickListener transferListener;
    private View.OnClickListener shareListener;
    private View.OnClickListener collectListener;
    private View.OnClickListener sortListener;
    private View.OnClickListener sortByNameListener;
    private View.OnClickListener sortByTimeListener;
    private View.OnClickListener createListener;
    private View.OnClickListener batchListener;
    private View.OnClickListener capacityListener;
    private View.OnClickListener documentListener;
    private View.OnClickListener publicListener;
    private View.OnClickListener generatePwdListener;
    private View.OnClickListener copyLinkListener;
    private View.OnClickListener weixinListener;
    private View.OnClickListener qqListener;
    private View.OnClickListener emailListener;
    View.OnClickListener fileDeleteDialogCancelListener;
    View.OnClickListener createFileDialogCancelListener;
    View.OnClickListener fileRenameDialogCancelListener;
    View.OnClickListener fileDownloadDialogCancelListener;
    View.OnClickListener deleteFileListener;
    View.OnClickListener deleteMultiFileListener;
    View.OnClickListener createFileListener;
    View.OnClickListener fileRenameListener;
    View.OnClickListener fileDownloadListener;
    // This field is declared without a value, so it is null until it is assigned.
    private IUiListener shareQQIUiListener;
}
