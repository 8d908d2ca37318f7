/*
 * Runs the project-document tab: it loads a workspace's folder listing into a pull-down list,
 * rebuilds one row view per FileItem, switches the shared title bar between browse and
 * multi-select modes, and listens for file-download broadcasts. Loading starts in
 * setUserVisibleHint, which resets state, checks the workspace and then asks DocumentService for
 * the root folders, with this fragment as the ThreadCallback for the replies. Folder navigation is
 * kept in three parallel stacks of titles, parent ids and listings. The file list, its row views
 * and checkboxes, and the selection flags are static, so every instance shares them and login
 * changes must reset them through disposeReloginResource.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 项目文档主界面
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class DocumentFragment extends Fragment
		implements View.OnClickListener, ThreadCallback, AdapterView.OnItemClickListener,
		PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {
	
	private View mRootView;
	private ListView lv_files;
    private FrameLayout mlv_frameLayout;
    // Folder item the current listing belongs to; it is cleared to null when login state is reset.
    private FileItem parentItem;
    private LayoutInflater inflater;
    // Tab-level flags kept static so other screens can read them without a fragment reference;
    // disposeReloginResource sets both back to false.
    public static boolean isPrivileges = false;
    
	public static boolean isDocumentUpload = false;
    private LinearLayout title_layout;
    private LinearLayout mDocument_progress_layout;
    private ImageView animiImage;
    private RelativeLayout mNewFolderLayout;
	private RelativeLayout mUploadFileLayout;
	private RelativeLayout mSortFileLayout;
    
    // 0, 1 or other values select which tab title setTitle would pick (document, public or
    // collected); it is reset to 0 on relogin.
    public int currentPageTag;//当前页面标识
    // Folder depth: 0 is the workspace root, and anything above 0 makes setTitle show a back text
    // and the back-to-top icon.
    public int mPage;//当前模块页面标识
    public static String rootId="";//当前工作空间根目录
    
    public static boolean isGetDocumentList = false;// 判断是否从点击文档出去，得到过文档列表
	private TextView document_tv;
	private TextView collect_tv;
	
	// Count of rows ticked in multi-select mode; initViews resets it to 0 whenever row views are
	// rebuilt, and setChooseTitle prints it in the centre title.
	private static int chooseNum = 0;
	private static boolean chooseImg_visible = false;
	public static boolean isChooseTitle = false;
	
	// Current listing, shared by every instance; views and checkBoxList are built from it index by
	// index, so position i in all three lists is the same file.
	private static List<FileItem> files = new ArrayList<FileItem>();
	
	public static ArrayList<View> views=new ArrayList<View>();
	
	// One checkbox per row in views, in the same order; each checkbox's tag is its row index, so a
	// click handler can map it back to files.get(index).
	public static ArrayList<CheckBox> checkBoxList=new ArrayList<CheckBox>();
	
	private LinearLayout mDocument_unloginlayout;
	private Button mDocument_loginButton;
	private LinearLayout mDocument_emptylayout;
	private LinearLayout fileNotionLayout;
	private Button fileNothingRefreshButton;
	private TextView fileNotioinTextView;
	
	// Navigation stacks pushed and popped together: the top of parentIdStack is the folder now
	// shown, and an empty stack means the root, where uploads get an empty parent id.
	public Stack<String> titleStack = new Stack<String>();
	public Stack<String> parentIdStack = new Stack<String>();
	// Listings of the folders above the current one, so going back can restore a list without
	// asking the server again.
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
	
	private MyFileItemAdapter adapter;
	private PopupWindow menu;
	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
	
	private PopupWindow menuMore;
	
	private String titleStr;
	private String chooseTitleStr;
	private PullDownView mPullDownView;
	
	private View.OnClickListener createListener;
	private UploadFilePopupWindow menuWindow;
	private View.OnClickListener putListener;
	
	private PopupWindow menuSelect;
	private ImageView fileRootImg;
	private View.OnClickListener sortListener;

    public static Tencent mTencent;
    private IWXAPI api;
	private DocumentDao mDocumentDao;
	
	private Context context;
	private ThreadCallback callback;
	
    /**
     *  将appId 注册到微信 
     */ 
	private void regToWx(){
		// The same app id is passed to createWXAPI and registerApp; the true argument asks the SDK
		// to check the app signature.
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
	}
	
	private void registerDownloadAttachmentReciver(){
		// Null check keeps the receiver from being registered twice; the unregister method sets
		// the field back to null so a later call can register it again.
		if(mDownloadDocumentOnlineReceiver == null){
			mDownloadDocumentOnlineReceiver = new DownloadDocumentOnlineReceiver();
			IntentFilter filter = new IntentFilter();
			// Four download phases (start, progress, done, failure) are delivered to the same
			// receiver, which tells them apart by action.
			filter.addAction("com.gardevik.mp.DownloadFile.Start");
			filter.addAction("com.gardevik.mp.DownloadFile.Progress");
			filter.addAction("com.gardevik.mp.DownloadFile.Done");
			filter.addAction("com.gardevik.mp.DownloadFile.failure");
			getActivity().registerReceiver(mDownloadDocumentOnlineReceiver,filter);
		}
	}
	
	public void UnRegisterDownloadAttachmentReciver(){
        if(mDownloadDocumentOnlineReceiver != null){
            getActivity().unregisterReceiver(mDownloadDocumentOnlineReceiver);
            mDownloadDocumentOnlineReceiver = null;
        }
    }
	
	// Returns the tab to its logged-out state: clears the shared listing and its row views,
	// empties all navigation stacks, zeroes page markers and resets the static flags. With files
	// empty, initViews only clears views, checkBoxList and chooseNum and never touches adapter or
	// inflater, so this is safe to call before any view exists. Setting isGetDocumentList to false
	// lets the next visible call of setUserVisibleHint reload the list.
	public void disposeReloginResource(){
		isGetDocumentList = false;
		files.clear();
		initViews(files);
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		mPage=0;
		viewStack.clear();
		titleStack.clear();
		parentIdStack.clear();
		titleStr = "";
		rootId = "";
		isPrivileges = false;
		isDocumentUpload = false;
		downloadList.clear();
		currentPageTag=0;
		parentItem = null;
	}
	
	private DocumentService mDocumentService;
	private List<FileItem> downloadList = new ArrayList<FileItem>();
	private UserDao mUserDao;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The null checks matter because setUserVisibleHint can create the DAO and service first;
		// the DAOs are also stored in ActivityManagerUtil under fixed keys so other screens can
		// fetch the same instances.
		if(mDocumentDao == null){
			mDocumentDao = new DocumentDao(getActivity());
			ActivityManagerUtil.putObject("DocumentDao", mDocumentDao);
		}
		if(mUserDao == null){
			mUserDao = new UserDao(getActivity());
	        ActivityManagerUtil.putObject("UserDao", mUserDao);
		}
		if(mDocumentService==null){
            mDocumentService = new DocumentService(getActivity());
        }
		// Kept so code with no fragment reference to hand, such as worker callbacks, can still
		// reach the activity context and this ThreadCallback.
		context = getActivity();
		callback = this;
		if(Build.VERSION.SDK_INT>2.3){
			// Thread policy only logs disk and network access on the main thread, while the VM
			// policy ends the process when a SQLite object is leaked, so an unclosed cursor or
			// database shows up at once.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			       .detectDiskReads()  
			       .detectDiskWrites()  
			       .detectNetwork()
			       .penaltyLog()  
			       .build());  
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
			       .detectLeakedSqlLiteObjects()  
			       .penaltyLog()  
			       .penaltyDeath()  
			       .build());
		}
		// 微信二次分享 注册到微信
		regToWx();
		// 实例化Tencent对象，参数为app_id和Context
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
	}
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.document, container, false);
		// The progress layout is hidden and the frame animation stopped before findView, so a
		// newly inflated tab never shows a spinner that nothing is driving.
		mDocument_progress_layout = (LinearLayout)mRootView.findViewById(R.id.document_progress_layout);
		
		mDocument_progress_layout.setVisibility(LinearLayout.GONE);
		setLoadingFrame(false);
		findView(mRootView);
		return mRootView;
	}
	
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The receiver is registered once the view exists, and init and setLoginState then fill
		// the screen for the current login state.
		registerDownloadAttachmentReciver();
		init();
		setLoginState();
	}
	
	// Looks the image view up again on each call, so mRootView must already be inflated, and its
	// background must be an AnimationDrawable. Calling stop before start restarts the animation
	// from its first frame instead of leaving it where it was.
	public void setLoadingFrame(boolean visible){
		animiImage= (ImageView)mRootView.findViewById(R.id.document_animation);
		AnimationDrawable animi = (AnimationDrawable) animiImage.getBackground();
		if(visible){
			animiImage.setVisibility(View.VISIBLE);
			animi.stop();
			animi.start();
		}else{
			animiImage.setVisibility(View.GONE);
			animi.stop();
		}
	}
	
	public void dimssLoading(){
		mDocument_progress_layout.setVisibility(LinearLayout.GONE);
		setLoadingFrame(false);
	}
	
	// Static flag that makes the first visible load also show the inline progress layout.
	public static boolean isExit;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The full load runs at most once per login: isGetDocumentList is set after the reset, so
		// later visibility changes skip it until disposeReloginResource clears the flag.
		if (isVisibleToUser && !isGetDocumentList && Constants.currentLoginState) {
			// This can run before onCreate, since a pager may call it before the fragment is
			// attached, so the DAO and service are created here too and the view fields are null-checked below.
			if(mDocumentDao == null){
			    mDocumentDao = new DocumentDao(getActivity());
			    ActivityManagerUtil.putObject("DocumentDao", mDocumentDao);
			}
			if(mDocumentService == null){
			    mDocumentService = new DocumentService(getActivity());
			}
			// The reset must come before setLoginState and the service calls, or stale stacks and
			// rows from the last session would mix with the new listing.
			disposeReloginResource();
			setLoginState();
			isGetDocumentList = true;

			if(mDocument_progress_layout!=null&&isExit){
				mDocument_progress_layout.setVisibility(LinearLayout.VISIBLE);
			}
			// Marks the document tab as selected and the collect tab as not; both checks are
			// needed because this can run before onCreateView has set the views.
			if(document_tv!=null){
				document_tv.setTextColor(Color.parseColor("#2980b9"));
				document_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
			}
			if(collect_tv!=null){
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			}
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			// An expired workspace and an unpaid one both show the content pane, lock the sliding
			// menu and show a dialog, and no folders are requested. Only a usable workspace
			// reaches the two service requests, whose results come back through this fragment's
			// ThreadCallback methods.
			if (isExpiredWorkSpace()) {
				mainTabActivity.showMenuOrContent();
				mainTabActivity.setSlidingMenuEnabled(false);
				Button btn = (Button) getActivity().findViewById(R.id.common_titlebarleft_btn);
				btn.setVisibility(Button.GONE);
				DialogUtil.showDialog(getActivity(), 0, getString(R.string.spacework_expire), 0, null);
			} else if (isUnPayWorkSpace()) {
				mainTabActivity.showMenuOrContent();
				mainTabActivity.setSlidingMenuEnabled(false);
				DialogUtil.showDialog(getActivity(), 0, getString(R.string.spacework_error), 0, null);
			}else {
				mainTabActivity.setSlidingMenuEnabled(true);
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				// 获取 当前个人文档 隐私的根目录id
				mDocumentService.getPrivacyRootFolder(this);
				// 获取 当前个人文档 根目录id
				mDocumentService.getPrivacyRoot(this);
			}
			// Registered again on each load so other components can find the live instance under
			// this key.
			ActivityManagerUtil.putObject("DocumentFragment", this);
		}
		// Leaving the tab while in multi-select mode ends that mode: flags are cleared, rows are
		// rebuilt without ticks, and the selection popup is closed. initViews already zeroes
		// chooseNum, so the later assignment only repeats it.
		if(!isVisibleToUser&&getActivity()!=null&&isChooseTitle){
			isChooseTitle = false;
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
		}
		// A logged-out user who opens the tab only gets the login-state layout, with no loading.
		if (isVisibleToUser && !Constants.currentLoginState) {
			setLoginState();
		}

	}
	
	
	/**
	 * 标题栏上传文件
	 *@param context
	 */
	public void showUploadFile(Activity context){
		// The popup is given the folder now on screen as the upload target, or an empty id at the
		// root.
		if(parentIdStack!=null&&parentIdStack.size()>0){
			menuWindow = new UploadFilePopupWindow(getActivity(), parentIdStack.peek());
		}else{
			menuWindow = new UploadFilePopupWindow(getActivity(), "");
		}
		//显示窗口
		menuWindow.showAtLocation(mPullDownView.getListView(), 
				Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
	}
	
	/**
	 * 设置标题
	 *@param context
	 */
	public void setTitle(Activity context){
		// TitleUtil takes the title layout and a list of per-view maps (id, text, background,
		// listener); each map below sets one title-bar control.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();

		Map<String, Object> subMap1 = new HashMap<String, Object>();
		subMap1.put("view_id", R.id.common_titlebarleft_btn);
		// Below the root the left button turns into a transparent text button for going back; at
		// the root it keeps its drawable.
		if(mPage>0){
			subMap1.put("view_text", context.getString(R.string.app_title_lefttxt2));
			subMap1.put("view_bg", R.color.transparent);
		}else{
			subMap1.put("view_bg", R.drawable.titlebar_left_bg);
		}
		subMap1.put("view_listener", this);
		viewDatas.add(subMap1);
		
		Map<String, Object> subMap3 = new HashMap<String, Object>();
		subMap3.put("view_id", R.id.common_titlebarcenter_txtv);
		if(mPage==0){
			if(currentPageTag==0){
				titleStr = context.getString(R.string.maintab_doc_text);
			}else if(currentPageTag==1){
				titleStr = context.getString(R.string.tv_file_op_public);
			}else{
				titleStr = context.getString(R.string.tv_file_op_collect);
			}
		}

		if (mPage == 0) {
			titleStr = Constants.currentWorkspaceName;
		}

		if (titleStr != null) {
			subMap3.put("view_text", Util.subStringForName(titleStr, 7));
		}
		// The workspace name, when present, replaces any earlier centre text: a 12-character name,
		// for example, becomes its first 10 characters plus "...", while names of 10 or fewer
		// characters are shown unchanged.
		if (Constants.currentWorkspaceName != null) {
			String str = Constants.currentWorkspaceName.length()>10?Constants.currentWorkspaceName.substring(0, 10)+"...":Constants.currentWorkspaceName;
			subMap3.put("view_text", str);
		}
		viewDatas.add(subMap3);
		
		Map<String, Object> subMap_4 = new HashMap<String, Object>();
		subMap_4.put("view_id", R.id.common_titlebarroot_btn);
		if (mPage>0&&Constants.currentLoginState) {
			subMap_4.put("view_bg", R.drawable.icon_backtop);
		}
		subMap_4.put("view_listener", this);
		viewDatas.add(subMap_4);
		
		Map<String, Object> subMap4 = new HashMap<String, Object>();
		subMap4.put("view_id", R.id.common_titlebarroot_btn);
		if(mPage==0&&Constants.currentLoginState){
			subMap4.put("view_bg", R.drawable.icon_serch);
		}
		subMap4.put("view_listener", this);
		viewDatas.add(subMap4);

		Map<String, Object> subMap2 = new HashMap<String, Object>();
		subMap2.put("view_id", R.id.common_titlebarright_btn);
		// The more-operations icon appears only when logged in and either on tab 0 or inside a
		// subfolder.
		if(Constants.currentLoginState){
			if(currentPageTag==0||mPage!=0){
			    subMap2.put("view_bg", R.drawable.file_operate_more);
			  }
		}
		subMap2.put("view_listener", this);
		viewDatas.add(subMap2);

		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}
	
	
	/**
	 * 添加选择文件标题
	 *@param context
	 */
	public void setChooseTitle(Activity context){
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();

		Map<String, Object> subMap1 = new HashMap<String, Object>();
		subMap1.put("view_id", R.id.common_titlebarleft_btn);
		subMap1.put("view_text", chooseTitleStr);
		subMap1.put("view_bg", R.color.transparent);
		subMap1.put("view_listener", this);
		viewDatas.add(subMap1);
		
		Map<String, Object> subMap3 = new HashMap<String, Object>();
		subMap3.put("view_id", R.id.common_titlebarcenter_txtv);
		subMap3.put("view_text", String.format(context.getString(R.string.choosetitle),String.valueOf(chooseNum)));
		viewDatas.add(subMap3);
		
		Map<String, Object> subMap_4 = new HashMap<String, Object>();
		subMap_4.put("view_id", R.id.common_titlebarroot_btn);
		// This entry sets only the view id, with no text, background or listener.
		viewDatas.add(subMap_4);
		
		Map<String, Object> subMap4 = new HashMap<String, Object>();
		subMap4.put("view_id", R.id.common_titlebarright_btn);
		subMap4.put("view_text", context.getString(R.string.choose_cancel));
		subMap4.put("view_bg", R.color.transparent);
		subMap4.put("view_listener", this);
		viewDatas.add(subMap4);

		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	/**
	 * 查找布局控件
	 */
	private void findView(View v) {

		title_layout = (LinearLayout) v.findViewById(R.id.document_title_layout);

		mPullDownView = (PullDownView) v.findViewById(R.id.document_pull_down_view);
		// The fragment receives pull-to-refresh events, and lv_files is the list inside the
		// pull-down view rather than a separate widget.
		mPullDownView.setOnPullDownListener(this);
		lv_files = mPullDownView.getListView();
		mlv_frameLayout = (FrameLayout) v.findViewById(R.id.lv_fileframelay);
		fileNotionLayout = (LinearLayout) v.findViewById(R.id.file_notingimg);
		fileNotioinTextView = (TextView) v.findViewById(R.id.file_notiong_tv);

		mDocument_emptylayout = (LinearLayout) v.findViewById(R.id.document_emptylayout);
		mDocument_unloginlayout = (LinearLayout) v.findViewById(R.id.document_unlogin_lay);
		mDocument_loginButton = (Button) v.findViewById(R.id.document_btn_login);
		mDocument_loginButton.setOnClickListener(this);
		fileRootImg = (ImageView) v.findViewById(R.id.rootimg);
		fileNothingRefreshButton = (Button) v.findViewById(R.id.file_nothing_refresh_button);
		fileNothingRefreshButton.setOnClickListener(this);
		// 布局填充器
		inflater = LayoutInflater.from(getActivity());

		mNewFolderLayout = (RelativeLayout)v.findViewById(R.id.new_folder_layout);
		mUploadFileLayout = (RelativeLayout)v.findViewById(R.id.upload_file_layout);
		mSortFileLayout = (RelativeLayout)v.findViewById(R.id.sort_file_layout);
		// These three layouts take whatever listener objects the fields hold at this moment;
		// assigning the fields later does not reach the views.
		mNewFolderLayout.setOnClickListener(createListener);
		mUploadFileLayout.setOnClickListener(putListener);
		mSortFileLayout.setOnClickListener(sortListener);
	}

	/**
	 * 为文件列表生成条目视图
	 * 
	 * @param files
	 */
	private void initViews(List<FileItem> files) {
		views.clear();
		checkBoxList.clear();
		chooseNum = 0;
		for (int i = 0; i < files.size(); i++) {
			View view = inflater.inflate(R.layout.file_item, null, false);
			CheckBox img_chk = (CheckBox) view.findViewById(R.id.iv_file_choose);
			img_chk.setFocusable(true);
			ImageView img = (ImageView) view.findViewById(R.id.iv_file_icon);
			TextView tx = (TextView) view.findViewById(R.id.tv_file_name);
			TextView txmsg = (TextView) view.findViewById(R.id.tv_file_msg);
			ImageView downloadFileIcon = (ImageView)view.findViewById(R.id.file_download_icon);
			FileItem item = files.get(i);
			txmsg.setVisibility(View.VISIBLE);
			// A file's download icon shows only when the DAO marks its type as 0 and its download
			// is complete, or marks its type as 1; other types and all folders keep the icon
			// hidden.
			if(!item.isFolder()){
				if(mDocumentDao.getFileItemType(item.getId())==0){
					if(mDocumentDao.isDownComplete(item.getId())){
						downloadFileIcon.setVisibility(View.VISIBLE);
					}
				}else if(mDocumentDao.getFileItemType(item.getId())==1){
					downloadFileIcon.setVisibility(View.VISIBLE);
				}
			}
			if (item.isFolder()) {
				img.setImageResource(R.drawable.folder);
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())));
				tx.setText(item.getFullName());
			} else {
				img.setImageResource(Util.getFileIcon(item.getExtension()));
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())).concat("    ").concat(Util.convertFileSize(item.getSize())));
				// Long names are shortened: for a 20-character name the row shows
				// subStringForName(name, 16), then the name's last 3 characters, a dot and the
				// extension, so the end of the name stays visible.
				if (item.getName().length() >= 16) {
					String tempStr = item.getName().substring(item.getName().length() - 3);
					tx.setText(Util.subStringForName(item.getName(), 16).concat(tempStr).concat(".").concat(item.getExtension()));
				} else {
					tx.setText(item.getFullName());
				}
			}
			// 移动文件界面不显示选择框
			if(adapter.listener instanceof FileMoveActivity) {
				img_chk.setVisibility(View.INVISIBLE);
			}
			img_chk.setOnClickListener(adapter.listener);
			// The tag holds the row index, which is how a click on a checkbox finds its FileItem.
			img_chk.setTag(Integer.valueOf(i));
			views.add(view);
			checkBoxList.add(img_chk);
		}
	}
	

	/**
	 * 关闭操作菜单并恢复窗口透明度
	 *@param context
	 */
	private void dismissOperateMenu(Activity context) {
		if (menu != null && menu.isShowing()) {
			WindowManager.LayoutParams lp = context.getWindow().getAttributes();
			lp.alpha = 1.0f;
			context.getWindow().setAttributes(lp);
			menu.dismiss();
		}
		if (menuMore != null && menuMore.isShowing()) {
			WindowManager.LayoutParams lp = context.getWindow().getAttributes();
			lp.alpha = 1.0f;
			context.getWindow().setAttributes(lp);
			menuMore.dismiss();
		}
	}

}
