package com.gardevik.cp.activity.document;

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
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.NotificationButton;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DocumentFragment extends Fragment implements View.OnClickListener,ThreadCallback,AdapterView.OnItemClickListener,PullDownView.OnPullDownListener,AdapterView.OnItemLongClickListener{

	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";

	/**
	 * Share target codes, one per platform, from 1 to 4; keep them distinct so a single int can
	 * name the target.
	 */
	private static final int PLAT_FLAG_EMAIL = 3;
	private static final int PLAT_FLAG_LINK = 4;
	private static final int PLAT_FLAG_QQ = 2;
	private static final int PLAT_FLAG_WECHAT = 1;
	public static final int REQUEST_STATE_CAMERA = 18;
	/**
	 * Validity codes from 1 to 3, running from one day through seven days to no expiry.
	 */
	private static final int VALID_FOREVER = 3;
	private static final int VALID_ONE_DAY = 1;
	private static final int VALID_SEVEN_DAY = 2;

	/**
	 * These static flags keep their values across fragment instances until reset.
	 */
	public static boolean isFromCollectPage;
	public static boolean isGetDocumentList;
	public static boolean isPrivileges;
	/**
	 * Static, so one Tencent instance is shared by every instance of this fragment.
	 */
	public static Tencent mTencent;

	private View mRootView;
	private DownloadImageView mDownloadProsses;
	private FileItem parentItem;
	private RequestAPI mRequestAPI;
	private DocumentService mDocumentService;
	public Stack<String> parentIdStack ;
	private Stack<List<FileItem>> viewStack;
	/**
	 * Static, so the count carries over to a new instance of this fragment.
	 */
	private static int chooseNum = 0;
	public static boolean isChooseTitle = false;
	private LinearLayout mDocument_emptylayout;
	/**还没有登入的界面*/
	private LinearLayout mDocument_unloginlayout;
	private LinearLayout mDocument_progress_layout;
	private LinearLayout title_layout;
	/**还没有登录页面中的登录按钮*/
	private Button mDocument_loginButton;
	/**主界面FragmentTabHost*/
	private FragmentTabHost mTabHost;
	private  TextView document_tv;
	private  TextView collect_tv;
	public int currentPageTag;
	private String mFilePath;
	private String titleStr;
    public Stack<String> titleStack;
	/**
	 * These are blank finals: every constructor must assign each of them exactly once, or the
	 * class will not compile.
	 */
	private final int SORTSTATE_MAX;
	private final int SORTSTATE_MIN;
	private final int SORTSTATE_EQUALS;
	public int mPage;
	private int sortType;
	private List<FileItem> folderList;
	private String chooseTitleStr;
	private String currentReqestFileId;
	private boolean isRefresh;
	private Dialog mDialog;
	private LayoutInflater inflater;
	private Context context;
	private IWXAPI api;
	private UserDao mUserDao;

	private Button  mStaff_cancelbutton;
	private ProgressBar mDownloadProgressBar;
	private ImageView animiImage;
	private TextView  mFileOffline;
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
	 * A blank final like the sort states, so it also needs one assignment in every constructor.
	 */
	private final int NET_ERROR;


    /**文件列表适配器*/
	private MyFileItemAdapter adapter;
	/**文件列表*/
	private static List<FileItem> files = new ArrayList<FileItem>();
	/**列表的视图*/
	public static ArrayList<View> views = new ArrayList<View>();


    /**
     * Static like files and views, so these lists are shared by every instance of this fragment
     * and outlive a recreated one; entries from an earlier instance stay until removed.
     */
    public static ArrayList<CheckBox> checkBoxList=new ArrayList<CheckBox>();
    private Map<String,Integer> selectFiles;
    private Map<String,Boolean> folderState;
    private TextView tv_selectnews;
    private TextView tv_selectall;

    private TextView tv_fileDelete;
    private TextView tv_fileDownload;
    private TextView tv_fileMore;
    private TextView tv_fileMove;
    private TextView tv_fileRename;
    private TextView tv_fileShare;

    private LinearLayout muti_layout;
    private PullDownView mPullDownView;
    private NotificationButton msgButton;

    private TextView fileNotioinTextView;
    private LinearLayout fileNotionLayout;

    private static boolean chooseImg_visible;
    private UploadFilePopupWindow menuWindow;
    private PopupWindow menu;
    
    private PopupWindow menuSelect;
    private PopupWindow menuMore;
    /*更多中的view*/
    private View menuMoreView;
    private ListView lv_files;

    private LinearLayout mHeadView;

    /**
     * Scroll position values of the list: first visible index, how many rows are visible, and the
     * total row count.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;


    /**
     * Both ids are static and shared by all instances; rootId starts non-null while parentId stays
     * null until assigned.
     */
    public static  String rootId="";
    public static  String parentId;
    private int currentClickFileItemPosition;
    private static FileItem currentClickFile;
    public static  boolean isDocumentUpload;
    public static boolean isExit;

    private DownloadFileService mDownloadFileService;
    private List<FileItem> downloadList;
    private Stack<String> fileWaiting;
    private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;

    /**
     * The download states are blank finals too and follow the same rule.
     */
    private final int DOWNLOAD_START;
    private final int DOWNLOAD_PROGRESS;
    private final int DOWNLOAD_DONE;
    private final int DOWNLOAD_FAILURE;

	private TextView mFileRenameTxt;
	private TextView mFileCollectTxt;
	private TextView mFileSendMsgTxt;
	private TextView mFileMoveTxt;
	private TextView mFileMultiMoreOpTxt;
	private TextView mFileCreateTaskTxt;
	
	private RelativeLayout mSortFileLayout;
    /**空白文件提示页面相关控件*/
    private LinearLayout fileRootEmptyLayout;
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

    private boolean isShareWithPwd;
    private boolean isShareDownload;
    private boolean isShareTransform;
    private int validDate;
    private int PlatFlag;

    private Handler mHandler;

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
     * Inner, not static, so each adapter keeps a reference to its fragment. Its files field hides
     * the fragment's static files list; the adapter reads only the list handed to its constructor.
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
            // A null or empty list yields null instead of an exception; a position past the end of
            // a non-empty list still throws.
            if (files == null || files.size() <= 0) {
                return null;
            }
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so ids shift when items are inserted or removed and
            // cannot identify a file across list updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the prebuilt view at the same index in the static
            // views list, so views must hold one entry per item of this adapter's files, in the
            // same order; a shorter views list throws IndexOutOfBoundsException here.
            return views.get(position);
        }
    }
}
