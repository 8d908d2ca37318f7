/*
 * Shows one task's details and lets the user edit them. onCreate wires the pull-down layout, two
 * grids, the attachment list and the click targets, then takes the task id, group and group id
 * from static fields of TaskTabActivity and requests the group's phases. onRefresh sends the
 * detail, attachment, member and action requests. Replies come back through onCallback, which
 * wraps each in a Message for mHandler, so all view updates run in handleMessage. Edits, member
 * changes, uploads, deletions and downloads follow the same request-then-message path. Shared
 * counters decide when the progress dialog closes and when the pull-down finishes, and the static
 * Bimp lists carry images to and from the photo screens.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.view.R;
import com.gardevik.cp.activity.LoginActivity;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskAttachmentBean;
import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UploadingImagesDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.DownloadAttachmentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.DipUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownLinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ThreadCallback so TaskService and UserService replies arrive in onCallback, and
 * AdapterListeners so CommonAdapter calls listeners() while binding rows. The click, item,
 * long-click, scroll and pull-down interfaces supply the callbacks that drive the screen. Most
 * state lives in fields that the handler and the listeners share.
 */
public class TaskDetailsActivity extends Activity implements ThreadCallback,OnClickListener,AdapterListeners,OnScrollListener,
		OnItemClickListener,PullDownLinearLayout.OnPullDownListener,OnItemLongClickListener{
	
	private CommonAdapter mAdapter;// 文件列表适配器
	private CommonAdapter mDialogAdapter;// 弹出列表适配器
	/**
	 * Adapter for the member grid. Its dataList comes from getMemeberData, with executors first
	 * and observers after, and is rebuilt whole after every member change rather than edited in
	 * place.
	 */
	private CommonAdapter mExecutorAdapter;
	private LayoutInflater inflater;// 布局填充器
	private ImageView mHeadimg_imgv;
	private TextView mCreatorName_txtv;
	private TextView mCreatorDept_txtv;
	private TextView mCreatedate_txtv;
	private TextView mDesc_txtv;
	private TextView mEnddate_txtv;
	private TextView mStartdate_txtv;
	private TextView mPeriod_txtv;
	private ImageView mLevel_imgv;
	private TextView mLevel_txtv;
	private ImageView mIsopen_imgv;
	private TextView mIsopen_txtv;
	private TextView mExecutor_txtv;
	private TextView mAttachment_txtv;
	private ImageView mAddPhotoImg;
	//附加文件
	private ImageView mAddFileImg;
	private ImageView mAddExecutorImg;
	private View mAttachmentArr;
	
	private PullDownLinearLayout mPullDownLayout;
	private TaskService mTaskService;
	/**
	 * mHeadimgImageLoader draws the creator avatar with default settings, and mAsyncImageLoader
	 * draws member heads in the member grid. onCreate creates all three loaders and sets the last
	 * two to setDeleteCache(false) and setRound(false).
	 */
	private AsyncImageLoader mAsyncImageLoader, mHeadimgImageLoader, mAttachmentImageLoader;
	private FileCache mFileCache;
	private Dialog mDialog;// 下载界面弹出框

	/**
	 * This is the list first handed to MyListAdapter. Once attachments arrive, the handler points
	 * the adapter at the fetched list instead, so from then on this field and the adapter's list
	 * are different objects.
	 */
	private List<TaskAttachmentBean> mAttachmentLists = new ArrayList<TaskAttachmentBean>();// 附件列表
	private PopupWindows myPopupWindows;// 往任务底部放图片等的Popupwindow

	/**
	 * Phase list fetched for the group. getDialogData reads it only when mTaskGroup is null.
	 */
	private List<Period> mTaskGroupPeriods = new ArrayList<Period>();
	/**
	 * Reset to zero in onCreate, after each completed pair of replies and in onDestroy.
	 */
	private int replyCount = 0;
	/**
	 * The instance supplies the service class when a download starts and receives stopDownload
	 * when the user cancels.
	 */
	private DownloadAttachmentService mDownloadAttachmentService = new DownloadAttachmentService();// 下载任务
	private DownloadAttachmentReceiver mDownloadAttachmentReceiver;
	/**
	 * Progress view inside the download dialog. It is non-null only while that dialog is open, so
	 * progress messages that arrive after the dialog closes pass the null checks untouched.
	 */
	private DownloadImageView mDownloadProsses; // 下载进度条
	/**
	 * Row of mAttachmentAdapter whose view button was tapped last. The download done and failure
	 * messages read the attachment at this row, so it must still index the same file when the
	 * download ends.
	 */
	private int currentItem;// 当前条的序号
	/**
	 * Handler codes for the download broadcasts. They share mHandler's switch with the Constants
	 * codes, and a duplicate case label would not compile.
	 */
	private final int DOWNLOAD_START = 8;// 下载开始
	private final int DOWNLOAD_PROGRESS = 9;// 下载中
	private final int DOWNLOAD_DONE = 10;// 下载完成,打开文件
	private final int DOWNLOAD_FAILURE = 11;// 下载失败
	//用户数据的读取
	private UserDao mUserDao;
	//上传或者下载的时候路径
	private String path = "";
	private LinearLayout taskdetails_linearlayout;
	private GridView mGridView;
	private String mTaskGroupId;
	private String mTaskId;
	private TaskGroup mTaskGroup;
	private TaskDetails mTaskDetails;
	/**
	 * Group members from the GETMEMBER reply. listeners() matches member ids against this list to
	 * find head images, and both chooser screens receive it as the candidate list.
	 */
	private ArrayList<User> mUsers;
	
	//是否长按
	private boolean isLongClick = false;
	//删除成员的专用List
	private List<User> mDeleteList;
	/**
	 * Set by onRefresh so that further pulls are ignored until a reply clears it. A TaskDetails
	 * reply, the member list or any failure clears it.
	 */
	private boolean mIsRefresh;
	/**
	 * mDeleteNum counts the delete replies received and mDeleteTotalNum the delete requests sent
	 * in the current batch. Both are reset at the start of each batch.
	 */
	private int mDeleteNum;
	private int mDeleteTotalNum;
	/**
	 * Counts executor and observer replies. The end of handleMessage compares it with mTotalNum to
	 * close the progress dialog.
	 */
	private int mNum;//任务执行完毕次数
	/**
	 * Incremented once per executor, observer or image-upload request. onRefresh and
	 * onActivityResult zero it before a new batch starts.
	 */
	private int mTotalNum;//任务总数
	private GridView mGridViewUser;//成员执行者的GridView
	/**
	 * Id of the attachment chosen for deletion. It is set when a row's delete text is tapped and
	 * read when the confirm button fires.
	 */
	private String deletedFileId;
	/**
	 * URL of the last download started. deleteTempFile builds the cache path from this field, so
	 * the path names the current download rather than the row passed in.
	 */
	private String downloadUrl;
	private ListView mAttachmentList;
	private MyListAdapter mAttachmentAdapter;
	/**
	 * Paths waiting to upload. addsendNewTaskUploadingImage sends the last entry and the upload
	 * reply removes it, so the list empties from the end.
	 */
	private List<String> pathlist;
	private Dialog commonDialog;
	/**
	 * False until the first onResume, and false again after onStop finds the app in the
	 * background. onResume checks the network only while it is false.
	 */
	private boolean isActive;
	
	/**
	 * The null check makes the receiver register only once, for the four download actions. These
	 * action strings must match the ones compared in DownloadAttachmentReceiver.
	 */
	private void registerDownloadAttachmentReciver() {
        if (mDownloadAttachmentReceiver == null) {
            mDownloadAttachmentReceiver = new DownloadAttachmentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardevik.mp.DownloadAttachmentFile.Start");
            filter.addAction("com.gardevik.mp.DownloadAttachmentFile.Progress");
            filter.addAction("com.gardevik.mp.DownloadAttachmentFile.Done");
            filter.addAction("com.gardevik.mp.DownloadAttachmentFile.failure");
            registerReceiver(mDownloadAttachmentReceiver, filter);
        }
    } 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskdetails);
		ActivityManagerUtil.putObject("TaskDetailsActivity", this);
		// The Bimp lists are static and shared with the photo and image-picker screens, so they
		// are emptied here to drop entries left from an earlier task.
		Bimp.bmp.clear();
		Bimp.selectedPaths.clear();
		Bimp.max=0;
		
		// Registered before any download can start, so the receiver is in place for the first
		// start and progress broadcasts.
		registerDownloadAttachmentReciver();
	
		// The UserDao is shared through ActivityManagerUtil's registry. The first screen that
		// needs it creates and stores it, and later screens reuse that instance.
		Object obj = ActivityManagerUtil.getObject("UserDao");
		if(obj==null){
			mUserDao = new UserDao(this);
			ActivityManagerUtil.putObject("UserDao", mUserDao);
		}else{
			mUserDao = (UserDao)obj;
		}
		// On a new activity these fields are still null, so each check creates its object here.
		if (mHeadimgImageLoader == null) {
			mHeadimgImageLoader = new AsyncImageLoader();
		}
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setDeleteCache(false);
			mAsyncImageLoader.setRound(false);
		}
		if (mAttachmentImageLoader == null) {
			mAttachmentImageLoader = new AsyncImageLoader();
			mAttachmentImageLoader.setDeleteCache(false);
			mAttachmentImageLoader.setRound(false);
		}
		if (mFileCache == null) {
			mFileCache = new FileCache();
		}
		if(mUserService == null){
			mUserService = new UserService(this);
		}
		replyCount = 0;
		if(mTaskService == null){
			mTaskService = new TaskService(this);
		}
		if(mUploadingImagesDao==null){
			mUploadingImagesDao = new UploadingImagesDao(this);
		}
		inflater = LayoutInflater.from(this);
		mPullDownLayout = (PullDownLinearLayout)super.findViewById(R.id.taskdetails_PullDownLayout);
		// setContentView on the pull-down layout inflates the scrolling child and returns it.
		// Every view below is looked up in that child, not in the activity layout.
		View view =mPullDownLayout.setContentView(R.layout.taskdetails_child);
		mPullDownLayout.setEmptyText(getString(R.string.taskdetails_text14));
		mPullDownLayout.setOnPullDownListener(this);
		mHeadimg_imgv = (ImageView)view.findViewById(R.id.taskdetails_headimg_imgv);
		mCreatorName_txtv = (TextView)view.findViewById(R.id.taskdetails_creatorname_txtv);
		mCreatorDept_txtv = (TextView)view.findViewById(R.id.taskdetails_creatordept_txtv);
		mCreatedate_txtv = (TextView)view.findViewById(R.id.taskdetails_createdate_txtv);
		mDesc_txtv = (TextView)view.findViewById(R.id.taskdetails_desc_txtv);
		// Must run after inflater is set, because MyListAdapter receives it. The photo grid,
		// member grid and attachment list start empty and fill when replies arrive.
		initImgList(view);
		RelativeLayout startdate_layout = (RelativeLayout) view.findViewById(R.id.taskdetails_startdate_layout);
		startdate_layout.setOnClickListener(this);
		//最迟结束时间
		mEnddate_txtv = (TextView)view.findViewById(R.id.taskdetails_enddate_txtv);
		//最迟开始时间
		mStartdate_txtv = (TextView)view.findViewById(R.id.taskdetails_startdate_txtv);
		// These text views carry the click listeners that onClick's two date cases match by id.
		mStartdate_txtv.setOnClickListener(this);
		mEnddate_txtv.setOnClickListener(this);
		//阶段
		mPeriod_txtv = (TextView)view.findViewById(R.id.img_left_cource_txt);
		//重要程度
		mLevel_imgv = (ImageView)view.findViewById(R.id.img_left_level);
		mLevel_txtv = (TextView)view.findViewById(R.id.img_left_level_txt);
		//是否公开
		mIsopen_imgv = (ImageView)view.findViewById(R.id.img_left_public);
		mIsopen_txtv = (TextView)view.findViewById(R.id.img_left_public_txt);
		RelativeLayout executor_layout = (RelativeLayout)view.findViewById(R.id.taskdetails_executor_layout);
		executor_layout.setOnClickListener(this);
		//执行者
		mExecutor_txtv = (TextView)view.findViewById(R.id.taskdetails_executor_txtv);
		RelativeLayout img_left_cource_layout = (RelativeLayout)view.findViewById(R.id.img_left_cource_layout);
		img_left_cource_layout.setOnClickListener(this);
		RelativeLayout img_left_level_layout = (RelativeLayout)view.findViewById(R.id.img_left_level_layout);
		img_left_level_layout.setOnClickListener(this);
		RelativeLayout img_left_public_layout = (RelativeLayout)view.findViewById(R.id.img_left_public_layout);
		img_left_public_layout.setOnClickListener(this);
		//增加照片图片
		mAddPhotoImg = (ImageView)view.findViewById(R.id.taskdetails_arr_attachment);
		//增加附加文件
		mAddFileImg = (ImageView)view.findViewById(R.id.taskdetails_add_attachment_img);
		//点击增加照片
		mAddPhotoImg.setOnClickListener(this);
		//点击增加文件
		mAddFileImg.setOnClickListener(this);
		//增加执行者
		mAddExecutorImg = (ImageView)view.findViewById(R.id.taskdetails_arr_executor);
		// Opens the executor/observer drop-down through onClick.
		mAddExecutorImg.setOnClickListener(this);
		//附件列表
		mAttachment_txtv = (TextView)view.findViewById(R.id.taskdetails_attachment_txtv);
		// Looks up the same id as mAddPhotoImg, so both fields refer to one view. Its visibility
		// decides whether a tap on the attachment row opens TaskAttachmentActivity, and a
		// successful upload makes it visible.
		mAttachmentArr = view.findViewById(R.id.taskdetails_arr_attachment);
		taskdetails_linearlayout = (LinearLayout)view.findViewById(R.id.taskdetails_linearlayout);
		taskdetails_linearlayout.setVisibility(View.VISIBLE);
		// These values come from static fields on TaskTabActivity, so the tab host must set them
		// before this activity is created.
		mTaskId = TaskTabActivity.taskId;
		mTaskGroup = TaskTabActivity.taskGroup;
		mTaskGroupId = TaskTabActivity.taskGroupId;
		// The phase list is requested only here, so pulling down again does not fetch it again.
		getTaskGroupPhase(mTaskGroupId);
		// Starts the first load through the pull-down layout, which was registered above with this
		// activity as its listener.
		mPullDownLayout.execute();
	}
	
	/**
	 * Each adapter starts empty: getData gets a null list, getMemeberData finds mTaskDetails null,
	 * and mAttachmentLists has no items. The photo grid gets item-click handling here, while the
	 * member grid gets only long-click; onItemLongClick adds the member grid's click listener
	 * later.
	 */
	private void initImgList(View view){
		mAdapter = new CommonAdapter(this, R.layout.taskdetails_list_item,
				getViewIds(), getData(false,null));
		mAdapter.setAdapterListeners(this);
		mGridView = (GridView) view.findViewById(R.id.taskdetails_gridview);
		mGridView.setFastScrollEnabled(true);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		
		mExecutorAdapter = new CommonAdapter(this, R.layout.task_executors_list_item,
				getMemberViewIds(), getMemeberData(null));
		mExecutorAdapter.setAdapterListeners(this);
		mGridViewUser = (GridView) view.findViewById(R.id.task_executor_gridview);
	    mGridViewUser.setOnItemLongClickListener(this);
	    mGridViewUser.setFastScrollEnabled(true);
	    mGridViewUser.setAdapter(mExecutorAdapter);
	    
	    //附件列表
		mAttachmentAdapter = new MyListAdapter(this, mAttachmentLists, inflater);
		mAttachmentList = (ListView)view.findViewById(R.id.task_attachment_list);
		mAttachmentList.setDivider(getResources().getDrawable(R.drawable.divider));
		mAttachmentList.setDividerHeight(1);
		mAttachmentList.setFastScrollEnabled(true);
		mAttachmentList.setAdapter(mAttachmentAdapter);
		mAttachmentList.requestFocus();
	}
	
	/**
	 * CommonAdapter fills its ViewCache in the order of this list. Keep it in step with the item
	 * layout and with any code that reads views by index.
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.taskdetails_item_failure);
		viewIds.add(R.id.taskdetails_item_imgv);
		return viewIds;
	}
	
	/**
	 * onItemClick reads getTextView(0) for the name and getImageView(1) for the delete mark, and
	 * listeners() loads the head into getImageView(0). Reordering these ids changes which views
	 * those calls return.
	 */
	private List<Integer> getMemberViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.task_excutor_img);
		viewIds.add(R.id.task_excutor_name);
		viewIds.add(R.id.task_delete_excutor_img);
		return viewIds;
	}

	/**
	 * Ignores its argument and reads mTaskDetails, returning an empty list while details are not
	 * loaded. Each row holds a default head drawable, a display title and the User. Executor names
	 * longer than 6 characters show their first 5 characters plus "...", so a 9-character name
	 * shows 5 characters and the ellipsis.
	 */
	private List<Map<String, Object>> getMemeberData(List<User> users) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		List<User> executors = mTaskDetails== null ? null : mTaskDetails.getExecutorList();
		int len = executors == null ? 0 : executors.size();
		for (int i = 0; i < len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			User user = executors.get(i);
			map.put("headimg", R.drawable.newsimg_default);
			String name;
			if (user.getDisplayName().length()>6) {
				name = new StringBuilder(user.getDisplayName().substring(0,5)).append("...").toString();
						
			}else{
				name = user.getDisplayName();
			}
			map.put("title", name);
			map.put("user", user);
			dataList.add(map);
		}
		// Observer rows follow the executor rows. Names longer than 6 characters are cut to their
		// first 3 plus "...", and then an HTML-coloured "(观察)" suffix is added. onItemClick looks
		// for that marker text to tell an observer from an executor.
		List<User> observers = mTaskDetails== null ? null : mTaskDetails.getObserverList();
		int s = observers == null ? 0 : observers.size();
		for (int i = 0; i < s; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			User user = observers.get(i);
			map.put("headimg", R.drawable.newsimg_default);
			String name;
			if (user.getDisplayName().length()>6) {
				name = new StringBuilder(user.getDisplayName().substring(0,3)).append("...").toString();
						
			}else{
				name = user.getDisplayName();
			}
			map.put("title", new StringBuilder(name).append("<font color=\"")
	        		.append("#2c71fe").append("\">")
	        		.append("(观察)").append("</font>").toString());
			map.put("user", user);
			dataList.add(map);
		}
		return dataList;
	}
	
	/**
	 * Builds photo-grid rows from attachments. Only indices 0 to 8 are examined, so one call
	 * yields at most nine rows, and non-image entries in that range still use up a slot. The
	 * extension after the last dot is lower-cased and kept if it contains an image suffix:
	 * "Photo.JPG" gives "jpg" and is kept, while "notes.pdf" is skipped. A null name or a name
	 * with no dot is also skipped. isFailure marks rows that show the failure overlay.
	 */
	private List<Map<String, Object>> getData(boolean isFailure,List<TaskAttachmentBean> attachmentBeans) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		if(attachmentBeans!=null){
			int len = attachmentBeans.size();
			for(int i=0;i<len;i++){
				if(i<9){
					TaskAttachmentBean attachmentBean = attachmentBeans.get(i);
					String file;
					if(attachmentBean.getName()==null||attachmentBean.getName().lastIndexOf(".")==-1)
						continue;
					file = attachmentBean.getName().substring(attachmentBean.getName().lastIndexOf(".")+1, attachmentBean.getName().length()).toLowerCase();
					if(file.contains("jpg") || file.contains("gif") || file.contains("png")
							 || file.contains("jpeg")|| file.contains("bmp")|| file.contains("ico")){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("headimg", R.drawable.task_att_default);
						map.put("failure", R.drawable.uploadimg_failure_bg);
						map.put("isFailure", isFailure);
						map.put("attachmentBean", attachmentBean);
						dataList.add(map);
					}else{
						continue;
					}
				}else{
					break;
				}
			}
			return dataList;
		}
		return dataList;
	}
	
	/**
	 * The reply arrives as GETTASKGROUPPHASE and replaces mTaskGroupPeriods.
	 */
	private void getTaskGroupPhase(String taskGroupId) {
		mTaskService.getTaskGroupPhase(taskGroupId, this);
	}
	
	private UserService mUserService;

	/**
	 * isActive is cleared only when the whole app leaves the foreground. Moving between this app's
	 * own screens does not trigger the network check in onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(!Util.isAppOnForeground(this)){
			isActive = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first resume and on each return from the background. With no network, a
		// dialog offers only re-login. Its button disposes DocumentFragment's relogin resources if
		// that fragment is registered, closes the dialog and calls loginOut.
		if(!isActive){
			isActive = true;
			if(!Util.isNetworkAvailable(this)){
				commonDialog = DialogUtil.showDialog(this, 0, getString(R.string.neterrorlogin), 0,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(ActivityManagerUtil.getObject("DocumentFragment")!=null){
							DocumentFragment documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
							documentFragment.isExit = true;
							documentFragment.disposeReloginResource();
						}
						if(commonDialog!=null){
							commonDialog.dismiss();
						}
						loginOut();
					}
				});
			}
		}
	}
	
	/**
	 * Forgets the saved password and login time and marks the session logged out. When a default
	 * workspace id is set, it also clears the four workspace entries for the current user. It then
	 * opens LoginActivity and finishes both this activity and MainTabActivity. MainTabActivity
	 * must be registered in ActivityManagerUtil, since its finish is called without a null check.
	 */
	public void loginOut(){
		SharedPrefUtil.remove(getApplicationContext(), "password");
		if(Constants.defaultWordSpaceId!=null&&!"".equals(Constants.defaultWordSpaceId)){
			SharedPrefUtil.saveState(this, Constants.currentUsername,"workspaceId","");
			SharedPrefUtil.saveState(this, Constants.currentUsername,"workspaceName","");
			SharedPrefUtil.saveState(this, Constants.currentUsername,"workspaceCreatorId","");
			SharedPrefUtil.saveState(this, Constants.currentUsername,"defaultworkspaceId","");
		}
		Constants.currentLoginState = false;
		SharedPrefUtil.remove(this, "loginTime");
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
		mainTabActivity.finish();
	}
	
	private void getTaskDetails(String taskId){
		mTaskService.getTaskDetails(taskId, this);
	}
	
	private void getTaskActions(String taskId){
		mTaskService.getTaskActions(taskId, this);
	}
	
	private void getTaskAttachment(String taskId){
		mTaskService.getTaskAttachment(taskId, this);
	}
	
	private void getMember(){
		mUserService.getMember(this);
	}
	
	/**
	 * Shows the progress dialog only when none is already showing and the list has users, so an
	 * empty add or delete list leaves the screen as it is.
	 */
	private void showProgress(List<User> users){
		if(!ProgressUtil.isShow()&&users.size()>0){
			ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
		}
	}
	
	/**
	 * All new executors go in a single request built by getJson, so mTotalNum rises by one however
	 * many users are added. The reply arrives as ADDTASKEXECUTOR.
	 */
	private void addTaskExecutor(String taskId,List<User> users){
		showProgress(users);
		if(users.size()>0){
			mTotalNum++;
			mTaskService.addTaskExecutor(taskId, getJson(users), this);
		}
	}
	
	/**
	 * Sends one request per user, so removing three executors raises both mTotalNum and
	 * mDeleteTotalNum by three. mDeleteList keeps the batch for the reply handler and is left
	 * unchanged when the list is empty.
	 */
	private void deleteTaskExecutor(String taskId,List<User> users){
		showProgress(users);
		int len = users.size();
		if(len>0){
			mDeleteList = users;
		}
		mDeleteNum = 0;
		mDeleteTotalNum = 0;
		for(int i=0;i<len;i++){
			mTotalNum++;
			mDeleteTotalNum++;
			mTaskService.deleteTaskExecutor(taskId, users.get(i).getId(), this);
		}
	}
	
	/**
	 * Same pattern as addTaskExecutor: one request for all new observers, counted once, with the
	 * reply arriving as ADDTASKOBSERVER.
	 */
	private void addTaskObserver(String taskId,List<User> users){
		showProgress(users);
		if(users.size()>0){
			mTotalNum++;
			mTaskService.addTaskObserver(taskId, getJson(users), this);
		}
	}
	
	/**
	 * Sends one request per removed observer, each counted in mTotalNum and mDeleteTotalNum.
	 * Replies arrive as DELETETASKOBSERVER.
	 */
	private void deleteTaskObserver(String taskId,List<User> users){
		showProgress(users);
		int len = users.size();
		if(len>0){
			mDeleteList = users;
		}
		mDeleteNum = 0;
		mDeleteTotalNum = 0;
		for(int i=0;i<len;i++){
			mTotalNum++;
			mDeleteTotalNum++;
			mTaskService.deleteTaskObserver(taskId, users.get(i).getId(), this);
		}
	}
	
	/**
	 * Builds a JSON array of userId objects and wraps it as the "json" parameter. Users with ids a
	 * and b give [{"userId":"a"},{"userId":"b"}]: each object ends with a comma, and deleteCharAt
	 * drops the last one. Callers pass only non-empty lists, and this relies on that, because with
	 * no users deleteCharAt would remove the opening bracket.
	 */
	private List<Map<String,String>> getJson(List<User> users){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(User user : users){
			sb.append("{");
			sb.append("\"userId\":\"").append(user.getId()).append("\"");
			sb.append("},");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", sb.toString());
		params.add(map);
		return params;
	}
	
	/**
	 * Shows a progress dialog and sends the action. The EXECUTORTASKACTION reply closes the
	 * dialog, shows the server text and starts a full refresh.
	 */
	public void executorTaskAction(String groupId,String taskId,String taskActionId,String actioOpResult,String actionId){
		ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
		mTaskService.executorTaskAction(groupId, taskId, taskActionId, actioOpResult, actionId, this);
	}
	
	/**
	 * 获得任务执行操作
	 */
	public List<TaskAction> getTaskAction(){
		return mTaskDetails != null ? mTaskDetails.getActionList() : null;
	}

	/**
	 * Every case needs the loaded task, so clicks that come before the details reply are ignored.
	 */
	@Override
	public void onClick(View v) {
		if(mTaskDetails == null){
			return;
		}
		switch(v.getId()){
		case R.id.img_left_cource_layout:
			showDialog("phase",v);
			break;
		case R.id.img_left_level_layout:
			showDialog("priority",v);
			break;
		case R.id.img_left_public_layout:
			showDialog("isPrivacy",v);
			break;
		case R.id.taskdetails_startdate_txtv:
			showStartDateDialog();
			break;
		case R.id.taskdetails_enddate_txtv:
			showDateDialog();
			break;
		case R.id.taskdetails_arr_executor:
			// Any drop-down already open from DialogUtil is closed first. The new one has two
			// entries, wired to addExecutorListener and addObservorListener.
			DialogUtil.dismissPopupWindow(this);
			DialogUtil.showDropDownWindow(this, v, R.layout.dropdown_dialog_shadow, new String[]{
					getString(R.string.taskdetails_text5),getString(R.string.taskdetails_text6),
				},new View.OnClickListener[]{addExecutorListener,addObservorListener},2,0);
			break;
		case R.id.taskdetails_attachment_layout://查看附件
			// The arrow becomes visible after an upload succeeds. While it is hidden, the tap does
			// nothing.
			if(mAttachmentArr.getVisibility()==View.VISIBLE){
				Intent intent = new Intent();
				intent.putExtra("taskId", mTaskId);
				intent.setClass(this, TaskAttachmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.taskdetails_arr_attachment://增加附件
			// PopupWindows shows itself in its constructor. The field keeps a reference so
			// onDestroy can dismiss it.
			myPopupWindows = new PopupWindows(TaskDetailsActivity.this, v);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Registered on the member grid only by onItemLongClick, so it fires only after a long press.
	 * A delete starts only when the long-press flag is set and this cell's delete mark is visible.
	 * The "(观察)" marker in the name decides between the observer and executor delete calls, and
	 * the batch counters are set for one expected reply. The flag is cleared after any click, so a
	 * later plain tap does not delete.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View convertView, int position, long id) {
			//相应长按的关闭按钮的delete事件
			ViewCache viewCache = (ViewCache) convertView.getTag();
			TextView text  = viewCache.getTextView(0);
			ImageView img = viewCache.getImageView(1);
			if(isLongClick&&img.getVisibility()==View.VISIBLE){
				User user = (User) mExecutorAdapter.dataList.get(position).get("user");
				mDeleteList = new ArrayList<User>();
				mDeleteList.add(user);
				mDeleteNum = 0;
				mDeleteTotalNum = 1;
				if(text.getText().toString().contains("观察")){//删除观察者
					mTaskService.deleteTaskObserver(mTaskId, user.getId(), this);
				}else{//删除执行者
					mTaskService.deleteTaskExecutor(mTaskId, user.getId(), this);
				}
			}
			isLongClick = false;
	}

	/**
	 * Shows the delete mark on the pressed cell and attaches the click listener that performs the
	 * delete. Returning true consumes the long press, so no click fires for the same touch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View convertView, int position,//增加人员的监听器
			long id) {
			isLongClick = true;
			ViewCache viewCache = (ViewCache) convertView.getTag();
			ImageView img = viewCache.getImageView(1);
			img.setVisibility(View.VISIBLE);
			mGridViewUser.setOnItemClickListener(this);
		return true;
	}
	
	/**
	 * Returns the live lists from mTaskDetails, cast to ArrayList so they can be passed as
	 * Serializable extras; the cast requires TaskDetails to hold ArrayList instances. Any other
	 * type gives a new empty list.
	 */
	private ArrayList<User> getSelectUsers(int type){
		ArrayList<User> executorList ;
		switch(type){
		case Constants.EXECUTORS_RESULTCODE://执行者
			executorList = (ArrayList<User>) mTaskDetails.getExecutorList();
			break;
		case Constants.PARTER_RESULTCODE://观察者
			executorList = (ArrayList<User>) mTaskDetails.getObserverList();
			break;
		default:
			executorList = new ArrayList<User>();
			break;
		}
		return executorList;
	}
	
	/**
	 * The chooser receives the current executors as preselected users and mUsers as candidates.
	 * Its result, under EXECUTORS_RESULTCODE, is handled by onActivityResult here.
	 */
	OnClickListener addExecutorListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(TaskDetailsActivity.this, ExecutorChoiceAcitivity.class);
			intent.putExtra("selectList", getSelectUsers(Constants.EXECUTORS_RESULTCODE));
			intent.putExtra("executors",mUsers);
			intent.putExtra("resultCode", Constants.EXECUTORS_RESULTCODE);
			startActivityForResult(intent, Constants.EXECUTORS_RESULTCODE);
		}
	};
	/**
	 * Like the executor chooser, except it preselects the observers and also passes the current
	 * executors as existList.
	 */
	OnClickListener addObservorListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(TaskDetailsActivity.this, ExecutorChoiceAcitivity.class);
			intent.putExtra("selectList", getSelectUsers(Constants.PARTER_RESULTCODE));
			intent.putExtra("existList", getSelectUsers(Constants.EXECUTORS_RESULTCODE));
			intent.putExtra("executors",mUsers);
			intent.putExtra("resultCode", Constants.PARTER_RESULTCODE);
			startActivityForResult(intent, Constants.PARTER_RESULTCODE);
		}
	};
	
	/**
	 * Sends a one-field update as the "json" parameter. The EDITTASK reply closes the progress
	 * dialog and merges the returned task into the screen.
	 */
	private void editTask(String key,Object value){
		ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", getJson(key,value));
		params.add(map);
		mTaskService.editTask(mTaskId, params, this);
	}
	
	/**
	 * String values are quoted and other values are written as they are. ("phaseId", "p7") gives
	 * {"phaseId":"p7"}, while ("priority", 2) gives {"priority":2}; privacy sends 1 or 0.
	 */
	private String getJson(String key,Object value){
		String json;
		if(value instanceof String){
			json = new StringBuilder("{\"").append(key).append("\":\"").append(value)
					.append("\"}").toString();
		}else{
			json = new StringBuilder("{\"").append(key).append("\":").append(value)
					.append("}").toString();
		}
		return json;
	}
	
	/**
	 * Opens a date dialog preset to the task's start day, or to today when no start is set. On OK,
	 * the chosen day is built as year-month-day text and checked, in order, against the creation
	 * day, the end day and today. The first rule that fails shows its message and nothing is sent;
	 * if all pass, effectiveTime is edited.
	 */
	private void showStartDateDialog(){
		final Dialog dialog = DialogUtil.showDialog(this,getLayoutInflater().inflate(R.layout.taskdate,null),"other");
		dialog.setCanceledOnTouchOutside(true);
		TextView title_txtv = (TextView) dialog.findViewById(R.id.taskdetails_text1);
		title_txtv.setText(R.string.taskdetails_starttime);
		ImageView title_exit = (ImageView)dialog.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
		// A start time of "0" means unset, as it does elsewhere on this screen.
		if(mTaskDetails.getStartTime() == null||"0".equals(mTaskDetails.getStartTime())){//如果开始时间不存在则显示当前时间
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),null);
		}else{
			long time = Long.parseLong(mTaskDetails.getStartTime());
			// DatePicker months start at 0, so the formatted month is lowered by one here and
			// raised by one when read back. A start in month 03 presets index 2.
			datePicker.init(Integer.parseInt(Util.getDateString(time, "yyyy")), 
					Integer.parseInt(Util.getDateString(time, "MM"))-1, Integer.parseInt(Util.getDateString(time, "dd")), null);
		}
		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				// Month index 2 becomes 3, giving text such as year-3-14, which
				// Util.getTimeForDateStr turns into a time for the comparisons below.
				int month = datePicker.getMonth()+1;
				String effectiveTimeStr = new StringBuilder().append(datePicker.getYear())
						.append("-").append(month).append("-").append(datePicker.getDayOfMonth()).toString();
				long effectiveTime = Util.getTimeForDateStr(effectiveTimeStr);
				// Each bound is formatted to yyyy-MM-dd and parsed back, so the comparisons are by
				// day: a start on the creation day passes even if the task was created later that
				// day. An unset ("0") creation or end time skips its rule.
				if(!"0".equals(mTaskDetails.getCreateTime())&&
						effectiveTime < Util.getTimeForDateStr(Util.getDateString(Long.parseLong(mTaskDetails.getCreateTime()), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text11), 0,null);
				}else if(!"0".equals(mTaskDetails.getEndTime())&&
						effectiveTime > Util.getTimeForDateStr(Util.getDateString(Long.parseLong(mTaskDetails.getEndTime()), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text16), 0,null);

				}else if(effectiveTime < Util.getTimeForDateStr(Util.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text12), 0,null);
				}else{
					editTask("effectiveTime",effectiveTimeStr);
				}
			}
		});
	}
	
	/**
	 * Same dialog for the end day. The chosen day must not be before the creation day, the start
	 * day or today. Unset times skip their rule, and a pass sends expireTime.
	 */
	private void showDateDialog(){
		final Dialog dialog = DialogUtil.showDialog(this,getLayoutInflater().inflate(R.layout.taskdate,null),"other");
		dialog.setCanceledOnTouchOutside(true);
		ImageView title_exit = (ImageView)dialog.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
		if(mTaskDetails.getEndTime() == null||"0".equals(mTaskDetails.getEndTime())){//如果结束时间不存在则显示当前时间
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),null);
		}else{
			long time = Long.parseLong(mTaskDetails.getEndTime());
			datePicker.init(Integer.parseInt(Util.getDateString(time, "yyyy")), 
					Integer.parseInt(Util.getDateString(time, "MM"))-1, Integer.parseInt(Util.getDateString(time, "dd")), null);
		}
		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				int month = datePicker.getMonth()+1;
				String expireTimeStr = new StringBuilder().append(datePicker.getYear())
						.append("-").append(month).append("-").append(datePicker.getDayOfMonth()).toString();
				long expireTime = Util.getTimeForDateStr(expireTimeStr);
				if(!"0".equals(mTaskDetails.getCreateTime())&&
						expireTime < Util.getTimeForDateStr(Util.getDateString(Long.parseLong(mTaskDetails.getCreateTime()), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text13), 0,null);
				}else if(!"0".equals(mTaskDetails.getStartTime())&&
						expireTime < Util.getTimeForDateStr(Util.getDateString(Long.parseLong(mTaskDetails.getStartTime()), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text14), 0,null);
				}else if(expireTime < Util.getTimeForDateStr(Util.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0,
							getString(R.string.task_text15), 0,null);
				}else{
					editTask("expireTime",expireTimeStr);
				}
			}
		});
	}
	
	/**
	 * The window behind is dimmed to half opacity while the list shows, and made opaque again
	 * when it closes. Touching the content or pressing back dismisses it.
	 */
	public void showDropDownWindow(final Activity context, View view, final String type, View parent) {
        // The dim is applied to the window of the activity passed in, and the dismiss listener
        // undoes it, so every way of closing the popup restores full opacity.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();  
        lp.alpha = 0.5f;  
        context.getWindow().setAttributes(lp);  
        final PopupWindow mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives the back key handled below.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();
				lp.alpha = 1f;
				context.getWindow().setAttributes(lp);
			}
		});
        ListView listView = (ListView) view.findViewById(R.id.taskphase_listview);
        // The adapter is stored in mDialogAdapter so the item listener reads the same rows it was
        // built from.
        mDialogAdapter = new CommonAdapter(this, R.layout.taskphase_list_item, getDialogViewIds(),
        		getDialogData(type));
		listView.setAdapter(mDialogAdapter);
		OnItemClickListener onItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView,
					int position, long id) {
				mPopupWindow.dismiss();
				// For phases, choosing the first phase while the task shows the last one counts as
				// a restart: the target id is kept and a dialog asks for a reason before anything
				// is sent. With phases A, B and C and the task on C, choosing A opens that dialog
				// and choosing B edits phaseId at once. The check compares names with the text in
				// mPeriod_txtv.
				if(type.equals("phase")){
					String first_phase = ((Period)(mDialogAdapter.dataList.get(0).get("period"))).getName();
					String edit_phase = ((Period)(mDialogAdapter.dataList.get(position).get("period"))).getName();
					String last_phase = ((Period)(mDialogAdapter.dataList.get(mDialogAdapter.dataList.size()-1).get("period"))).getName();
					if(mPeriod_txtv.getText()!=null && mPeriod_txtv.getText().toString().equals(last_phase) && edit_phase.equals(first_phase)) {
						//弹出重启任务框
						toDoChangePhaseId = ((Period)(mDialogAdapter.dataList.get(position).get("period"))).getId();
						restartTaskDialog = DialogUtil.showRestartTaskDialog(TaskDetailsActivity.this,
								getString(R.string.task_restart_msg),
								getString(R.string.cancel),
								getString(R.string.ok),
								restartCancelListener, restartListener);
					} else {
						editTask("phaseId",((Period)(mDialogAdapter.dataList.get(position).get("period"))).getId());
					}
				}else if(type.equals("priority")){
					String title = mDialogAdapter.dataList.get(position).get("title").toString();
					Integer priority = 1;
					if(getString(R.string.taskdetails_text11).equals(title)){//非常急
						priority = 1;
					}else if(getString(R.string.taskdetails_text12).equals(title)){//急
						priority = 2;
					}else{//不急
						priority = 3;
					}
					editTask("priority",priority);
				}else if(type.equals("isPrivacy")){
					// The row's isPrivacy flag is read from the map as text and sent as 1 for
					// private or 0 for public.
					boolean isPrivacy = Boolean.parseBoolean(mDialogAdapter.dataList.get(position).get("isPrivacy").toString());
					editTask("privacy",isPrivacy?1:0);
				}
			}
		};
		listView.setOnItemClickListener(onItemClickListener);
		// A touch that reaches the popup's root view closes the popup and is consumed.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPopupWindow.dismiss();
				return true;
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		// The popup opens anchored below the tapped row.
		mPopupWindow.showAsDropDown(parent);
	}
	
	/**
	 * 调用不同的dialog
	 */
	private void showDialog(String type,View view){
		// A fresh layout is inflated on each call, so no two popups share views.
		showDropDownWindow(this, getLayoutInflater().inflate(R.layout.taskphase,null),type,view);
	}
	
	private List<Integer> getDialogViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.taskphase_item_txtv);
		return viewIds;
	}
	
	/**
	 * Rows depend on type. Phases come from mTaskGroup when it is set and from the fetched
	 * mTaskGroupPeriods otherwise, leaving out the "全部" entry. Priority gives three fixed titles,
	 * and privacy gives two titles with false and true flags. An unknown type gives an empty list.
	 */
	private List<Map<String, Object>> getDialogData(String type) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		if(type.equals("phase")){//加载阶段
			List<Period> periods;
			if(mTaskGroup == null){
				periods = mTaskGroupPeriods;
			}else{
				periods = mTaskGroup.getPeriods();
			}
			int len = periods.size();
			for(int i = 0; i < len; i++){
				Map<String, Object> map = new HashMap<String, Object>();
				Period period = periods.get(i);
				if(!"全部".equals(period.getName())){//不显示"全部"选项
					map.put("title", period.getName());
					map.put("period", period);
					dataList.add(map);
				}
			}
			return dataList;
		}else if(type.equals("priority")){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.taskdetails_text11));
			dataList.add(map);
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.taskdetails_text12));
			dataList.add(map1);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("title", getString(R.string.taskdetails_text13));
			dataList.add(map2);
		}else if(type.equals("isPrivacy")){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.taskdetails_text8));
			map.put("isPrivacy", false);
			dataList.add(map);
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.taskdetails_text9));
			map1.put("isPrivacy", true);
			dataList.add(map1);
		}
		return dataList;
	}
	
	private void setBmpData() {
		try {
			Bimp.bmp.clear();
			Bimp.selectedPaths.clear();
			Bimp.max = 0;
			FileCache fileCache = new FileCache();
			for (Map<String, Object> map : mAdapter.dataList) {
				TaskAttachmentBean attachment = (TaskAttachmentBean) map.get("attachmentBean");
				if (attachment == null||attachment.getName()==null||attachment.getName().lastIndexOf(".")==-1)
					continue;
				String file = attachment.getName().substring(attachment.getName().lastIndexOf(".") + 1,
						attachment.getName().length()).toLowerCase();
				if (attachment.getLocalPath() != null
						&& new File(attachment.getLocalPath()).length() > 0) {
					Bimp.max += 1;
					Bitmap bm = Bimp.revitionImageSize(attachment.getLocalPath());
					Bimp.bmp.add(bm);
					Bimp.selectedPaths.add(attachment.getLocalPath());
				} else {
					if (attachment.getDownloadUrl() != null
							&& fileCache.getFile(attachment.getDownloadUrl(),
									file).length() > 0) {
						Bimp.max += 1;
						File f = fileCache.getFile(attachment.getDownloadUrl(), file);
						Bitmap bm = Bimp.revitionImageSize(f.getAbsolutePath());
						Bimp.bmp.add(bm);
						Bimp.selectedPaths.add(f.getAbsolutePath());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignored while a refresh is running. The counters are zeroed and four requests go out, for
	 * details, attachments, members and actions. Replies may arrive in any order, and the handler
	 * waits for both details and attachments before finishing the pull-down.
	 */
	@Override
	public void onRefresh() {
		if(mIsRefresh)return;
		mIsRefresh = true;
		mNum = 0;
		mTotalNum = 0;
		getTaskDetails(mTaskId);//获得当前任务的详细信息
		getTaskAttachment(mTaskId);
		getMember();
		getTaskActions(mTaskId);
	}
	
	/**
	 * Created along with the activity object, so it handles messages on the thread that built the
	 * activity. onCallback posts every service reply here. Once onDestroy has cleared mAdapter,
	 * every message is dropped and late replies leave the released views alone.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (mAdapter == null) {
				return;
			}
			switch (msg.what) {
			case -1://从服务器获得数据失败
				// The error dialog and failed pull-down state appear only when the failure carries
				// an object; the progress dialog closes either way, and a later pull refreshes again.
				if(msg.obj!=null){
					DialogUtil.showDialog(TaskDetailsActivity.this, 0, getString(R.string.request_error), 0, null);
					mPullDownLayout.done(true);
				}
				mIsRefresh = false;
				ProgressUtil.dismissProgressDialog();
				break;
			case DOWNLOAD_START:
				// START redraws the progress view.
				if (mDownloadProsses != null) {
					mDownloadProsses.invalidate();
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProsses != null) {
					// arg1 carries the broadcast's position and arg2 its total size; both are 0
					// when the extra is missing.
					mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
				}
				break;
			case DOWNLOAD_DONE: {//下载完成,打开文件
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// The bean is found again by currentItem, and the file by the same URL and
				// extension rule that lookUpAttachment uses, so this is the cache file that method
				// checks.
				TaskAttachmentBean bean = (TaskAttachmentBean) mAttachmentAdapter.getItem(currentItem);
				String fileName = bean.getName();
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
				File file = mFileCache.getFile(bean.getDownloadUrl(), ext);
				Util.openFile(TaskDetailsActivity.this, file);
				mAttachmentAdapter.notifyDataSetChanged();
				break;
			}
			case DOWNLOAD_FAILURE: {//下载失败
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				TaskAttachmentBean bean = (TaskAttachmentBean) mAttachmentAdapter.getItem(currentItem);
				String fileName = bean.getName();
				// Removes the partial file through deleteTempFile, which finds it by downloadUrl,
				// before the failure dialog shows.
				deleteTempFile(fileName);
				DialogUtil.showDialog(TaskDetailsActivity.this, 0, getString(R.string.app_dialog_downloadfailed), 0, null);
				break;
			}
			case Constants.GETTASKATTACHMENT://任务附件
				List<TaskAttachmentBean> attachments = (List<TaskAttachmentBean>) msg.obj;
				// When the list is null, the photo grid keeps its old rows and the attachment list
				// keeps its old list. The failed uploads below are still appended.
				if(attachments!=null){
					mAdapter.dataList = getData(false, attachments);
					mAttachmentAdapter.taskAttachments = attachments;
				}
				//构造当前任务在本地数据库中没上传成功的图片
				List<TaskAttachmentBean> uploadingImages = mUploadingImagesDao.getUploadImages(mTaskId);
				// Images stored locally as not yet uploaded for this task are appended after the
				// server rows, with isFailure true, so the grid can hold more than nine rows.
				if(uploadingImages!=null&&uploadingImages.size()>0){
					mAdapter.dataList.addAll(getData(true,uploadingImages));
				}
				mAdapter.notifyDataSetChanged();
				//附件列表
				mAttachmentAdapter.notifyDataSetChanged();
				// The list is sized to its full content: each row is measured unconstrained, the
				// heights are summed, and one divider is added between each pair. Three rows of 60
				// px with a 1 px divider give 180 + 2 = 182.
				int totalHeight = 0;
				for (int m = 0; m < mAttachmentAdapter.getCount(); m++) { 
				   View listItem = mAttachmentAdapter.getView(m, null, mAttachmentList);
				   listItem.measure(0, 0);
				   //统计所有子项的总高度 
				   totalHeight += listItem.getMeasuredHeight();  
				}
				//获取listview的布局参数 
				ViewGroup.LayoutParams params = mAttachmentList.getLayoutParams();
				params.height = totalHeight+ (mAttachmentList.getDividerHeight() * (mAttachmentAdapter.getCount() - 1));
				mAttachmentList.setLayoutParams(params);
				// This reply is one of the two that replyCount waits for.
				replyCount++;
				break;
			case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES://图片上传
				// Uploads run one at a time. The finished path is dropped from the end of pathlist
				// and the next one, if any, is sent before this reply's result is shown.
				ProgressUtil.dismissProgressDialog();
				//第一张图片上传成功后，删除集合的最后一张图片路径，再重新发一张出去
				if(!pathlist.isEmpty()){
					pathlist.remove(pathlist.size()-1);
					addsendNewTaskUploadingImage(mTaskId);
				}
				// A TaskAttachmentBean means success: the count rises by one, the row is added to
				// the attachment list and the attachment arrow becomes visible. A Map means
				// failure, and its position entry marks that photo-grid row as failed.
				if(msg.obj!=null&&msg.obj instanceof TaskAttachmentBean){
					mTaskDetails.setAttachmentCount(mTaskDetails.getAttachmentCount()+1);
					mAttachment_txtv.setText(new StringBuilder().append(mTaskDetails.getAttachmentCount()).toString());
					mAttachmentArr.setVisibility(View.VISIBLE);
					mAttachmentAdapter.taskAttachments.add((TaskAttachmentBean) msg.obj);
					Toast.makeText(TaskDetailsActivity.this, getString(R.string.uploading_image_success), Toast.LENGTH_SHORT).show();
				}else if(msg.obj!=null && msg.obj instanceof Map){
					Toast.makeText(TaskDetailsActivity.this, getString(R.string.uploading_image_fail), Toast.LENGTH_SHORT).show();
					Map<String,String> map = (HashMap<String, String>) msg.obj;
					mAdapter.dataList.get(Integer.parseInt(map.get("position").toString())).put("isFailure", true);
				}
				mAttachmentAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
				// Same full-content sizing as in the attachment reply, since a row may have been
				// added.
				int totalHeight1 = 0;
				for (int m = 0; m < mAttachmentAdapter.getCount(); m++) { 
				   View listItem = mAttachmentAdapter.getView(m, null, mAttachmentList);
				   listItem.measure(0, 0);
				   //统计所有子项的总高度 
				   totalHeight1 += listItem.getMeasuredHeight();  
				}
				//获取listview的布局参数 
				ViewGroup.LayoutParams params1 = mAttachmentList.getLayoutParams();
				params1.height = totalHeight1 + (mAttachmentList.getDividerHeight() * (mAttachmentAdapter.getCount() - 1));
				mAttachmentList.setLayoutParams(params1);
				break;
			case Constants.GETTASKGROUPPHASE://任务组阶段
				// Replaces the list that getDialogData reads when the task group is unknown.
				mTaskGroupPeriods = (List<Period>)msg.obj;
				break;
			case Constants.GETTASKDETAILS://获取任务详情
				// Any object that is not a TaskDetails is treated as a message from the server and
				// shown as a toast. Only a TaskDetails counts toward replyCount.
				if(msg.obj instanceof TaskDetails){
					mTaskDetails = (TaskDetails) msg.obj;
					if(mTaskDetails!=null){
						// Member rows are rebuilt from the new details. The height loop measures
						// one cell per step of 4, so 9 members measure cells 0, 4 and 8, giving
						// three rows; it then adds 30 px and sets 10 px margins. The same block is
						// repeated after each member change below.
						mExecutorAdapter.dataList = getMemeberData(null);
						mExecutorAdapter.notifyDataSetChanged();
						
						int totalHeight2 = 0;
						for (int m = 0; m < mExecutorAdapter.getCount();m+=4) { 
						   View listItem = mExecutorAdapter.getView(m, null, mGridViewUser);
						   listItem.measure(0, 0);
						   //统计所有子项的总高度 
						   totalHeight2 += listItem.getMeasuredHeight();  
						}
						//获取布局参数 
						ViewGroup.LayoutParams params2 = mGridViewUser.getLayoutParams();
						params2.height = totalHeight2+30;
						// 设置margin 
						MarginLayoutParams mlp = (MarginLayoutParams)params2;
						mlp.setMargins(10,10,10,10);//以像素为单位,这里设置上下左右边距均为10px
						mGridViewUser.setLayoutParams(params2);
						// The tab host's title state follows whether the task has any actions.
						TaskTabActivity taskTabActivity = (TaskTabActivity) ActivityManagerUtil.getObject("TaskTabActivity");
						if(taskTabActivity!=null && mTaskDetails!=null && mTaskDetails.getActionList()!=null && mTaskDetails.getActionList().size()>0){
							taskTabActivity.setTitle(true, false);
						}else if(taskTabActivity!=null){
							taskTabActivity.setTitle(false, false);
						}
						// The creator avatar URL is built from the creator id.
						mHeadimgImageLoader.displayImage(mHeadimg_imgv, 
								new StringBuilder("https://account.example/avatar/show/").append(mTaskDetails.getCreator().getId()).append("/120").toString(), false);
						// Creator names over 16 characters show 15 plus "...", task-set names over
						// 6 show 5 plus "...", and descriptions over 100 show the first 100 plus
						// "...". A null description leaves the old text in place.
						if(mTaskDetails.getCreator().getDisplayName().length()>16){
							mCreatorName_txtv.setText(new StringBuilder(mTaskDetails.getCreator().getDisplayName().substring(0,15)).append("...").toString());
						}else{
							mCreatorName_txtv.setText(mTaskDetails.getCreator().getDisplayName());
						}
						if(mTaskDetails.getTaskSetName().length()>6){
							mCreatorDept_txtv.setText(new StringBuilder(mTaskDetails.getTaskSetName().substring(0,5)).append("...").toString());
						}else{
							mCreatorDept_txtv.setText(mTaskDetails.getTaskSetName());
						}
						// Times arrive as numeric text. "0" shows the not-set text, and any other
						// value is parsed and formatted by Util.getDateString.
						if("0".equals(mTaskDetails.getCreateTime())){
							mCreatedate_txtv.setText(getString(R.string.taskdetails_text10));
						}else{
							mCreatedate_txtv.setText(Util.getDateString(Long.parseLong(mTaskDetails.getCreateTime()), "MM-dd HH:mm:ss"));
						}
						if(mTaskDetails.getDesc() != null && mTaskDetails.getDesc().length()>100){//描述信息过长时截断
							mDesc_txtv.setText(new StringBuilder(mTaskDetails.getDesc().substring(0,100)).append("...").toString());
						}else if(mTaskDetails.getDesc() != null && mTaskDetails.getDesc().length()<=100){
							mDesc_txtv.setText(mTaskDetails.getDesc());
						}
						if("0".equals(mTaskDetails.getEndTime())){
							mEnddate_txtv.setText(getString(R.string.taskdetails_text10));
						}else{
							mEnddate_txtv.setText(Html.fromHtml("<font color=\"#ff0000\">" +
									Util.getDateString(Long.parseLong(mTaskDetails.getEndTime()), "yyyy-MM-dd") + "</font>"));
						}
						if("0".equals(mTaskDetails.getStartTime())){
							mStartdate_txtv.setText(getString(R.string.taskdetails_text10));
						}else{
							mStartdate_txtv.setText(Util.getDateString(Long.parseLong(mTaskDetails.getStartTime()), "yyyy-MM-dd"));
						}
						mPeriod_txtv.setText(mTaskDetails.getPhaseName());
						// Priority "1" gets the level_3 drawable and red text, and "2" gets
						// level_2. Any other value, including null, gets level_1.
						if ("1".equals(mTaskDetails.getPriority())) {
							mLevel_imgv.setBackgroundResource(R.drawable.level_3);
							mLevel_txtv.setText(Html.fromHtml("<font color=\"#ff0000\">"+getString(R.string.taskdetails_text11)+"</font>"));
						}else if("2".equals(mTaskDetails.getPriority())){
							mLevel_imgv.setBackgroundResource(R.drawable.level_2);
							mLevel_txtv.setText(getString(R.string.taskdetails_text12));
						}else{
							mLevel_imgv.setBackgroundResource(R.drawable.level_1);
							mLevel_txtv.setText(getString(R.string.taskdetails_text13));
						}
						mIsopen_imgv.setBackgroundResource(mTaskDetails.isPrivacy()?R.drawable.icon_privacy:R.drawable.icon_public);
						mIsopen_txtv.setText(mTaskDetails.isPrivacy()?getString(R.string.taskdetails_text9):getString(R.string.taskdetails_text8));
						//执行者
						setTextView(mTaskDetails.getExecutorList(),mExecutor_txtv);
						mAttachment_txtv.setText(new StringBuilder().append(mTaskDetails.getAttachmentCount()).toString());
						// An attachment count of 0 replaces the number with the not-set text.
						if(mTaskDetails.getAttachmentCount() == 0){
							mAttachment_txtv.setText(getString(R.string.taskdetails_text10));
						}
						// The refresh flag is cleared here even if the attachment or member
						// replies are still pending.
						mIsRefresh = false;
					}
					replyCount++;
				}else{
					//返回的是提示信息
					Toast.makeText(TaskDetailsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.GETTASKACTIONS://任务操作
				// Applied only when the reply is a list and the tab host is registered. The
				// actions are stored on the task when details exist, and the tab host's action
				// button is shown when there is at least one action.
				TaskTabActivity taskTabActivity = (TaskTabActivity) ActivityManagerUtil.getObject("TaskTabActivity");
				if(msg.obj!=null&&msg.obj instanceof ArrayList&&taskTabActivity!=null){
					List<TaskAction> taskActions = (List<TaskAction>) msg.obj;
					if(mTaskDetails!=null)
						mTaskDetails.setActionList(taskActions);
					if(taskActions.size()>0){
						taskTabActivity.setAction(true);
					}else{
						taskTabActivity.setAction(false);
					}
				}
				break;
			case Constants.ADDTASKEXECUTOR://添加执行者
				// Each executor or observer reply is counted, so the check at the end of
				// handleMessage can close the progress dialog once every request in the batch has
				// answered.
				mNum++;
				if(msg.obj!=null && msg.obj instanceof ArrayList){
					// The returned users are appended to the executors and then removed from the
					// observers, so a user who becomes an executor drops out of the observer list.
					mTaskDetails.getExecutorList().addAll((ArrayList<User>)msg.obj);
					setTextView(mTaskDetails.getExecutorList(),mExecutor_txtv);
					deleteList(mTaskDetails.getObserverList(),mTaskDetails.getExecutorList());
					mExecutorAdapter.dataList = getMemeberData(null);
					mExecutorAdapter.notifyDataSetChanged();
					
					int totalHeight2 = 0;
					for (int m = 0; m < mExecutorAdapter.getCount();m+=4) { 
					   View listItem = mExecutorAdapter.getView(m, null, mGridViewUser);
					   listItem.measure(0, 0);
					   //统计所有子项的总高度 
					   totalHeight2 += listItem.getMeasuredHeight();  
					}
					//获取布局参数 
					ViewGroup.LayoutParams params2 = mGridViewUser.getLayoutParams();
					params2.height = totalHeight2+30;
					// 设置margin 
					MarginLayoutParams mlp = (MarginLayoutParams)params2;
					mlp.setMargins(10,10,10,10);//以像素为单位,这里设置上下左右边距均为10px
					mGridViewUser.setLayoutParams(params2);
				}
				break;
			case Constants.ADDTASKOBSERVER://添加观察者
				mNum++;
				if(msg.obj!=null && msg.obj instanceof ArrayList){
					mTaskDetails.getObserverList().addAll((ArrayList<User>)msg.obj);
				}
				mExecutorAdapter.dataList = getMemeberData(null);
				mExecutorAdapter.notifyDataSetChanged();
				break;
			case Constants.DELETETASKEXECUTOR://删除执行者
				mNum++;
				mDeleteNum ++;
				// Only a "success" reply with a batch pending changes the list. Both branches
				// remove every user in mDeleteList from the executors and then clear it. The
				// executor text is rewritten only when this reply is the last one the batch
				// expects.
				if(msg.obj!=null && "success".equals(msg.obj) && mDeleteList != null){
					if(mDeleteNum == mDeleteTotalNum){
						deleteList(mTaskDetails.getExecutorList(),mDeleteList);
						mDeleteList = null;
						setTextView(mTaskDetails.getExecutorList(),mExecutor_txtv);
					}else{
						deleteList(mTaskDetails.getExecutorList(),mDeleteList);
						mDeleteList = null;
					}
				}
				mExecutorAdapter.dataList = getMemeberData(null);
				mExecutorAdapter.notifyDataSetChanged();
				
				int totalHeight2 = 0;
				for (int m = 0; m < mExecutorAdapter.getCount();m+=4) { 
				   View listItem = mExecutorAdapter.getView(m, null, mGridViewUser);
				   listItem.measure(0, 0);
				   //统计所有子项的总高度 
				   totalHeight2 += listItem.getMeasuredHeight();  
				}
				//获取布局参数 
				ViewGroup.LayoutParams params2 = mGridViewUser.getLayoutParams();
				params2.height = totalHeight2+30;
				// 设置margin 
				MarginLayoutParams mlp = (MarginLayoutParams)params2;
				mlp.setMargins(10,10,10,10);//以像素为单位,这里设置上下左右边距均为10px
				mGridViewUser.setLayoutParams(params2);
				break;
			case Constants.DELETETASKOBSERVER://删除观察者
				mNum++;
				mDeleteNum ++;
				// Same as the executor case, but against the observer list. No text view lists
				// observers, so only the grid is rebuilt.
				if(msg.obj!=null && "success".equals(msg.obj) && mDeleteList != null){
					if(mDeleteNum == mDeleteTotalNum){
						deleteList(mTaskDetails.getObserverList(),mDeleteList);
						mDeleteList = null;
					}else{
						deleteList(mTaskDetails.getObserverList(),mDeleteList);
						mDeleteList = null;
					}
				}
				mExecutorAdapter.dataList = getMemeberData(null);
				mExecutorAdapter.notifyDataSetChanged();
				break;
			case Constants.EDITTASK: {//编辑任务结果
				// The progress dialog opened by editTask closes on any reply.
				ProgressUtil.dismissProgressDialog();
				if(msg.obj instanceof TaskDetails){
					Toast.makeText(TaskDetailsActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
					TaskDetails editedTask = (TaskDetails) msg.obj;
					// Start, end, phase, priority and privacy are all copied from the returned
					// task, whichever field was edited, so the screen shows the server's values.
					mTaskDetails.setStartTime(editedTask.getStartTime());
					mTaskDetails.setEndTime(editedTask.getEndTime());
					
					if("0".equals(mTaskDetails.getEndTime())){
						mEnddate_txtv.setText(getString(R.string.taskdetails_text10));
					}else{
						mEnddate_txtv.setText(Html.fromHtml("<font color=\"#ff0000\">" +
								Util.getDateString(Long.parseLong(editedTask.getEndTime()), "yyyy-MM-dd") + "</font>"));
					}
					if("0".equals(mTaskDetails.getStartTime())){
						mStartdate_txtv.setText(getString(R.string.taskdetails_text10));
					}else{
						mStartdate_txtv.setText(Util.getDateString(Long.parseLong(mTaskDetails.getStartTime()), "yyyy-MM-dd"));
					}
					mTaskDetails.setPhaseId(editedTask.getPhaseId());
					mTaskDetails.setPhaseName(editedTask.getPhaseName());
					mPeriod_txtv.setText(editedTask.getPhaseName());
					mTaskDetails.setPriority(editedTask.getPriority());
					//重要程度
					if("1".equals(editedTask.getPriority())){
						mLevel_imgv.setBackgroundResource(R.drawable.level_3);
						mLevel_txtv.setText(Html.fromHtml("<font color=\"#ff0000\">"+getString(R.string.taskdetails_text11)+"</font>"));
					}else if("2".equals(editedTask.getPriority())){
						mLevel_imgv.setBackgroundResource(R.drawable.level_2);
						mLevel_txtv.setText(getString(R.string.taskdetails_text12));
					}else{
						mLevel_imgv.setBackgroundResource(R.drawable.level_1);
						mLevel_txtv.setText(getString(R.string.taskdetails_text13));
					}
					mTaskDetails.setPrivacy(editedTask.isPrivacy());
					mIsopen_imgv.setBackgroundResource(mTaskDetails.isPrivacy()?R.drawable.icon_privacy:R.drawable.icon_public);
					mIsopen_txtv.setText(editedTask.isPrivacy()?getString(R.string.taskdetails_text9):getString(R.string.taskdetails_text8));
					
					mExecutorAdapter.dataList = getMemeberData(null);
					mExecutorAdapter.notifyDataSetChanged();
					
					int totalHeight5 = 0;
					for (int m = 0; m < mExecutorAdapter.getCount();m+=4) { 
					   View listItem = mExecutorAdapter.getView(m, null, mGridViewUser);
					   listItem.measure(0, 0);
					   //统计所有子项的总高度 
					   totalHeight5 += listItem.getMeasuredHeight();  
					}
					//获取布局参数 
					ViewGroup.LayoutParams params5 = mGridViewUser.getLayoutParams();
					params5.height = totalHeight5+30;
					// 设置margin 
					MarginLayoutParams mlp5 = (MarginLayoutParams)params5;
					mlp5.setMargins(10,10,10,10);//以像素为单位,这里设置上下左右边距均为10px
					mGridViewUser.setLayoutParams(params5);
					
					//告诉服务器重启任务
					if(restartReason!=null&&!"".equals(restartReason.trim())){
						// After a restart edit, the reason entered in the restart dialog is sent
						// as a task comment after passing through Util.string2Json. Clearing it
						// afterwards stops later edits from sending it again.
						sendTaskComment(Util.string2Json("重启任务，原因：" +  restartReason));
					}
					restartReason = "";
					
				}else{
					Toast.makeText(TaskDetailsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case Constants.EXECUTORTASKACTION:
				ProgressUtil.dismissProgressDialog();
				// Shows the server text and then reloads all four parts through onRefresh.
				Toast.makeText(TaskDetailsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				onRefresh();
				break;
			case Constants.DELETETASKATTACHMENT://删除附件
				String result = msg.obj.toString();
				// A successful delete reloads the attachment list. Any other reply text is shown
				// as a toast.
				if("success".equals(result)){
					getTaskAttachment(mTaskId);
				}else{
					Toast.makeText(TaskDetailsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.GETMEMBER://获取任务组成员
				// A null reply gives an empty member list. The rows are rebuilt so listeners() can
				// now match heads to members.
				ArrayList<User> users = msg.obj != null ? (ArrayList<User>)msg.obj : new ArrayList<User>();
				mUsers = users;
				mExecutorAdapter.dataList = getMemeberData(null);
				mExecutorAdapter.notifyDataSetChanged();
				
				int totalHeight4 = 0;
				for (int m = 0; m < mExecutorAdapter.getCount();m+=4) { 
				   View listItem = mExecutorAdapter.getView(m, null, mGridViewUser);
				   listItem.measure(0, 0);
				   //统计所有子项的总高度 
				   totalHeight4 += listItem.getMeasuredHeight();  
				}
				//获取布局参数 
				ViewGroup.LayoutParams params4 = mGridViewUser.getLayoutParams();
				params4.height = totalHeight4;
				params4.height = totalHeight4+30;
				// 设置margin 
				MarginLayoutParams mlp2 = (MarginLayoutParams)params4;
				mlp2.setMargins(10,10,10,10);//以像素为单位,这里设置上下左右边距均为10px
				mGridViewUser.setLayoutParams(params4);
				mIsRefresh = false;
				break;
			default:
				break;
			}
			// replyCount counts the two replies needed before layout: task details (10000035) and
			// attachments (10000046). Only when both have arrived is the photo grid sized and the
			// pull-down finished. The counter then restarts for the next refresh.
			if(replyCount==2){
				replyCount = 0;
				// The photo grid's height follows its row count: 1 to 4 rows get 80 dp, 5 to 8 get
				// 155 dp and 9 to 12 get 230 dp. For example, 6 rows give 155 dp, while 0 rows or
				// more than 12 leave the height unchanged.
				int num =mAdapter.dataList.size();
				if(num>0&&num<=4){
					mGridView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, DipUtil.dip2px(
									TaskDetailsActivity.this, 80f)));
				}else if(num>4&&num<=8){
					mGridView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, DipUtil.dip2px(
									TaskDetailsActivity.this, 155f)));
				}else if(num>8&&num<=12){
					mGridView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, DipUtil.dip2px(
									TaskDetailsActivity.this, 230f)));
				}
				// The pull-down finishes with true when no details have loaded and with false once
				// they have.
				if(mTaskDetails ==null 
						){
					mPullDownLayout.done(true);
				}else if(mTaskDetails !=null){
					mPullDownLayout.done(false);
				}
			}
			// The progress dialog closes when nothing was counted, or when every counted request
			// has answered. Adding two executors and removing one counts 1 + 1 = 2 requests, so
			// the dialog closes on the second reply. A String "success" or a list then shows the
			// success toast, and any other text is shown as it is.
			if(mNum == 0&&mTotalNum==0){
				ProgressUtil.dismissProgressDialog();
			}
			if(mNum != 0 && mTotalNum != 0 &&mNum==mTotalNum){
				ProgressUtil.dismissProgressDialog();
				if(msg.obj!=null && msg.obj instanceof String){
					if("success".equals(msg.obj)){
						Toast.makeText(TaskDetailsActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TaskDetailsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				}else if(msg.obj!=null && msg.obj instanceof ArrayList){
					Toast.makeText(TaskDetailsActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Joins display names with a full-width comma and drops the trailing one. Text longer than 10
	 * characters shows its first 10 plus "...": names of 6 and 5 characters join to 12 characters
	 * and show 10 plus the ellipsis. An empty list shows the not-set text.
	 */
	private void setTextView(List<User> users,TextView textView) {
		StringBuilder sb = new StringBuilder();
		for(User user : users){
			sb.append(new StringBuilder(String.valueOf(user.getDisplayName())).append("，").toString());
		}
		if(sb.length()>0){
			sb = sb.deleteCharAt(sb.length()-1);
		}
		if(sb.length()>10){
			textView.setText(new StringBuilder(sb.toString().substring(0,10)).append("...").toString());
		}else{
			textView.setText(sb.toString());
		}
		if(users==null||users.size()==0){
			textView.setText(getString(R.string.taskdetails_text10));
		}
	}

	/**
	 * Each reply is wrapped in a Message and posted to mHandler, so view work runs on the
	 * handler's thread. A success with a listed callid keeps that callid as what, and other
	 * successful callids are dropped. Every failure becomes what -1 with the reply object,
	 * whatever the callid.
	 */
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		if (mHandler != null) {
			Message msg = new Message();
			if (success) {
				switch (callid) {
				case Constants.GETMEMBER:
					msg.what = Constants.GETMEMBER;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKDETAILS:
					msg.what = Constants.GETTASKDETAILS;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.SENDTASKCOMMENT:
					// SENDTASKCOMMENT has no case in handleMessage, so its reply reaches only the
					// shared checks at the end.
					msg.what = Constants.SENDTASKCOMMENT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.EDITTASK:
					msg.what = Constants.EDITTASK;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKATTACHMENT:
					msg.what = Constants.GETTASKATTACHMENT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.ADDTASKEXECUTOR:
					msg.what = Constants.ADDTASKEXECUTOR;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.DELETETASKEXECUTOR:
					msg.what = Constants.DELETETASKEXECUTOR;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.ADDTASKOBSERVER:
					msg.what = Constants.ADDTASKOBSERVER;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.DELETETASKOBSERVER:
					msg.what = Constants.DELETETASKOBSERVER;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.EXECUTORTASKACTION:
					msg.what = Constants.EXECUTORTASKACTION;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
					msg.what = Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKGROUPPHASE:
					msg.what = Constants.GETTASKGROUPPHASE;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.DELETETASKATTACHMENT:
					msg.what = Constants.DELETETASKATTACHMENT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETTASKACTIONS:
					msg.what = Constants.GETTASKACTIONS;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			} else {
				msg.what = -1;
				msg.obj = object;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * CommonAdapter calls this while binding a row. For rows with more than one image view, image
	 * 1 is hidden. The member at this position in mExecutorAdapter is then looked up in mUsers by
	 * id, and if found, image 0 is loaded from that member's image URL with mBusy as the last
	 * argument. Until mUsers loads, the default head stays.
	 */
	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		if (viewCache.getImageViewsSize() > 1) {
			viewCache.getImageView(1).setVisibility(View.GONE);
			User user = (User) mExecutorAdapter.dataList.get(position).get("user");
			if(mUsers==null)return;
			for(int i=0;i<mUsers.size();i++){
				User mUser = mUsers.get(i);
				if(mUser.getId().equals(user.getId())){
					mAsyncImageLoader.setRound(false);
					if (! mBusy) {
						mAsyncImageLoader.displayImage(viewCache.getImageView(0), mUser.getImageUrl(), false);
					} else {
						mAsyncImageLoader.displayImage(viewCache.getImageView(0), mUser.getImageUrl(), true);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Drops this screen from the registry, releases views and loaders, dismisses the attachment
	 * popup and resets the shared Bimp lists and the counters. Clearing mAdapter also makes
	 * mHandler ignore any replies that arrive later.
	 */
	@Override
	protected void onDestroy() {
		ActivityManagerUtil.remove("TaskDetailsActivity");
		replyCount = 0;
		mHeadimg_imgv = null;
		mCreatorName_txtv = null;
		mCreatedate_txtv = null;
		mDesc_txtv = null;
		mEnddate_txtv = null;
		mStartdate_txtv = null;
		mPeriod_txtv = null;
		mLevel_txtv = null;
		mIsopen_txtv = null;
		mExecutor_txtv = null;
		mAttachment_txtv = null;
		mTaskService = null;
		if (mAdapter != null) {
			mAdapter.onDestroy();
			mAdapter = null;
		}
		if (mHeadimgImageLoader != null) {
			mHeadimgImageLoader.clearCache();
			mHeadimgImageLoader = null;
		}
		if (mAttachmentImageLoader != null) {
			mAttachmentImageLoader.clearCache();
			mAttachmentImageLoader = null;
		}
		if (myPopupWindows != null) {
			myPopupWindows.dismiss();
			myPopupWindows.setFocusable(false);
			myPopupWindows = null;
		}
		mFileCache = null;
		mTaskGroup = null;
		mTaskDetails = null;
		mDialogAdapter = null;
		mUsers = null;
		mDeleteList = null;
		mBusy = false;
		Bimp.bmp.clear();
		Bimp.selectedPaths.clear();
		Bimp.max = 0;
		mNum =0;
		mTotalNum = 0;
		mDeleteNum = 0;
		mDeleteTotalNum = 0;
		isActive = false;
		commonDialog = null;
		mPullDownLayout = null;
		super.onDestroy();
	}

	/**
	 * Lists every attachment, images and other files alike, with a view action and a delete action
	 * on each row. The handler replaces or appends to taskAttachments directly and then calls
	 * notifyDataSetChanged.
	 */
	class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<TaskAttachmentBean> taskAttachments = new ArrayList<TaskAttachmentBean>();

		MyListAdapter(Context context, List<TaskAttachmentBean> taskAttachments,
				LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
			this.taskAttachments = taskAttachments;
		}

		public int getCount() {
			return taskAttachments.size();
		}

		public Object getItem(int position) {
			return taskAttachments.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused through the ViewHolder tag. Listeners are set on every bind, so a
			// reused row acts on its current attachment.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.task_attachment_list_item, parent, false);
				holder = new ViewHolder();
				holder.taskattachment_tv_file_name = (TextView) convertView
						.findViewById(R.id.task_attach_name);
				holder.taskattachment_lookup = (TextView) convertView
						.findViewById(R.id.task_attach_look);
				holder.taskattachment_delete = (TextView) convertView
						.findViewById(R.id.task_attach_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TaskAttachmentBean taskAttachment = taskAttachments.get(position);
			String fileName = taskAttachment.getName();
			// A name without a dot keeps an empty extension.
			String end = "";
			if(fileName.lastIndexOf(".")!=-1)
				end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
			// Names over 20 characters are shortened. Without an extension, the first 20
			// characters are shown. With one, the first 16 minus the extension length are shown,
			// then "... ." and the extension. A 25-character name ending in "docx" shows its first
			// 12 characters, "... ." and "docx".
			if(fileName.length()>20){
				if("".equals(end)){
					holder.taskattachment_tv_file_name.setText(fileName.substring(0,20));
				}else{
					holder.taskattachment_tv_file_name.setText(new StringBuilder(fileName.substring(0,16-end.length()))
						.append("... .").append(end).toString());
				}
			}else{
				holder.taskattachment_tv_file_name.setText(fileName);
			}
			holder.taskattachment_lookup
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The row is stored so the download reply can find this attachment
							// again.
							currentItem = position;
							lookUpAttachment(taskAttachment);
						}
					});
			holder.taskattachment_delete
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The confirm dialog's delete button sends this id.
							deletedFileId = taskAttachment.getId();
							fileDeleteDialog = DialogUtil
									.showCommonDialog(
											TaskDetailsActivity.this,
											getString(R.string.delete_dialog_title),
											getString(R.string.delete_dialog_info1),
											getString(R.string.delete_dialog_info2),
											getString(R.string.cancel),
											getString(R.string.document_confirm),
											fileDeleteDialogCancelListener,
											deleteMultiFileListener);
						}
					});

			return convertView;
		}
	}
	
	private class ViewHolder {
		// 文件名称
		public TextView taskattachment_tv_file_name;
		// 查看
		public TextView taskattachment_lookup;
		// 删除
		public TextView taskattachment_delete;
	}
	
	private Dialog fileDeleteDialog;
	/**
	 * Both listeners act on fileDeleteDialog, which is set when a row's delete text is tapped.
	 */
	View.OnClickListener fileDeleteDialogCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			fileDeleteDialog.dismiss();
		}
	};
	
	/**
	 * Closes the dialog, then deletes only when the network is available. On success, the
	 * DELETETASKATTACHMENT reply reloads the list.
	 */
	View.OnClickListener deleteMultiFileListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 调用接口删除一个文件
			fileDeleteDialog.dismiss();
			if (NetworkUtil.isAvailable(TaskDetailsActivity.this)) {
				mTaskService.deleteTaskAttachment(mTaskGroupId,mTaskId,deletedFileId,TaskDetailsActivity.this);
			} else {
				Toast.makeText(TaskDetailsActivity.this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The cached file, found by download URL and extension, counts as complete only when its
	 * length as text equals the attachment's size. With size "2048", a 2048-byte file opens at
	 * once and a 1000-byte one is downloaded again. Images open in ShowPhotoActivity through the
	 * Bimp lists, and other files open through Util.openFile.
	 */
	private void lookUpAttachment(TaskAttachmentBean attachmentBean) {
		String fileName = attachmentBean.getName();
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		File file = mFileCache.getFile(attachmentBean.getDownloadUrl(), ext);
		if (file.exists() && String.valueOf(file.length()).equals(attachmentBean.getSize())) {
			if (ext != null) {
				if (ext.contains("jpg") || ext.contains("gif") || ext.contains("png") 
							||ext.contains("jpeg") || ext.contains("bmp") || ext.contains("ico")) {
					setBmpData(file);
					Intent intent = new Intent(this, ShowPhotoActivity.class);
					intent.putExtra("ID", 0);
					intent.putExtra("type", "taskDetails");
					startActivityForResult(intent, Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
				} else {
					Util.openFile(this, file);
				}
			}
		} else {
			// downloadUrl is set before the download starts so that deleteTempFile can locate this
			// file.
			downloadUrl = attachmentBean.getDownloadUrl();
			startDownload(fileName, downloadUrl);
		}
	}
	
	/**
	 * The service receives the URL and file name as extras. The progress dialog opens straight
	 * after and is updated from the broadcasts that DownloadAttachmentReceiver handles.
	 */
	private void startDownload(String fileName, String url) {
		final String apkName = fileName;
		Intent service = new Intent(this, mDownloadAttachmentService.getClass());
		service.putExtra("url", url);
		service.putExtra("apkName", fileName);
		startService(service);
		showDownloadDialog(this, apkName);
	}
	
	/**
	 * Called from the dialog's cancel button. It clears the progress view, asks the service to
	 * stop and removes the partial file.
	 */
	private void stopDownload(String fileName) {
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate(); // 清空进度画面
			mDownloadProsses = null;
		}
		if (mDownloadAttachmentService != null) {
			mDownloadAttachmentService.stopDownload();
		}
		deleteTempFile(fileName);
	}
	
	/**
	 * The path comes from downloadUrl and the extension of fileName, so it is the file of the last
	 * download started. If that file exists it is deleted. listFiles returns null for anything
	 * that is not a directory, so the loop runs only for a directory.
	 */
	public void deleteTempFile(String fileName) {
		String filepath = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();// 扩展名
		File beforeFile = mFileCache.getFile(downloadUrl, filepath);
		if (beforeFile.exists()) {
			beforeFile.delete();
			if (beforeFile.isFile()) {
				beforeFile.delete();
			}
			File[] files = beforeFile.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Turns each download broadcast into a handler message. It is registered for exactly these
	 * four actions in registerDownloadAttachmentReciver.
	 */
	class DownloadAttachmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.Start")) {
                msg.what = DOWNLOAD_START;
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.Progress")) {
                msg.what = DOWNLOAD_PROGRESS;
                // Missing extras read as 0.
                msg.arg1 = intent.getIntExtra("position", 0);
                msg.arg2 = intent.getIntExtra("totalSize", 0);
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.Done")) {
                msg.what = DOWNLOAD_DONE;
                msg.obj = intent.getStringExtra("apkPath");
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.failure")) {
                msg.what = DOWNLOAD_FAILURE;
                mHandler.sendMessage(msg);
            }
        }
    }
	
	/**
	 * The dialog cannot be cancelled with back or an outside tap; only the cancel button closes it
	 * early, and that also stops the download. mDownloadProsses points into this dialog, so
	 * progress messages draw into it.
	 */
	private void showDownloadDialog(Activity context, final String fileName) {
		mDialog = DialogUtil.showDialog(context, context.getLayoutInflater()
				.inflate(R.layout.downloaddialog, null), "");
		mDialog.setCancelable(false);
		Button cancelButton = (Button) mDialog
				.findViewById(R.id.downloaddialog_cancel);
		mDownloadProsses = (DownloadImageView) mDialog
				.findViewById(R.id.downloaddialog_process);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				stopDownload(fileName);
			}
		});
	}
	
	/**
	 * Puts one image into the shared Bimp lists with max set to 1. ShowPhotoActivity is opened
	 * with ID 0, the index of that image. Errors while loading the bitmap are printed and
	 * swallowed.
	 */
	private void setBmpData(File file) {
		try {
			Bimp.bmp.clear();
			Bimp.selectedPaths.clear();
			Bimp.max = 1;
			Bitmap bm = Bimp.revitionImageSize(file.getAbsolutePath());
			Bimp.bmp.add(bm);
			Bimp.selectedPaths.add(file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加附件的弹出窗口
	 */
	class PopupWindows extends PopupWindow {
		
		/**
		 * Shows itself full-size at the bottom of the parent as soon as it is built, with fade and
		 * slide-in animations. Camera and album picks start their activities through
		 * TaskTabActivity. The SD-file choice starts TaskAddSDFileActivity from this activity with
		 * request code 1, and only when storage is present. Every choice closes the popup.
		 */
		public PopupWindows(Context mContext, View parent) {
			super(parent);
			View view = RelativeLayout.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_bottom_in_2));
			setWidth(LayoutParams.FILL_PARENT);  
	        setHeight(LayoutParams.FILL_PARENT); 
	        setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			setFocusable(true);
			update();
			Button cameraBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			Button allBtn = (Button) view.findViewById(R.id.item_popupwindows_all);
			cameraBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photo();
					dismiss();
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addNewTaskImage();
					dismiss();
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			allBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(Util.sdCardIsExsit()){
						Intent intent = new Intent();
						intent.setClass(TaskDetailsActivity.this, TaskAddSDFileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("targetId", mTaskId);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
					dismiss();
				}
			});

		}
	}
	
	/**
	 * Started from TaskTabActivity, which must be registered, so that activity receives the
	 * result.
	 */
	private void addNewTaskImage(){
		Intent intent = new Intent();
		intent.setClass(this, TaskAddImageActivity.class);
		((TaskTabActivity)ActivityManagerUtil.getObject("TaskTabActivity")).startActivityForResult(intent, Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE);
	}
	
	/**
	 * Needs mounted external storage; otherwise a toast asks the user to check the SD card. An
	 * empty file named after the current millisecond count with a .jpeg suffix is created in the
	 * image cache, and its path is kept in path. The camera writes to it through EXTRA_OUTPUT, and
	 * the TAKE_PICTURE case reads path back.
	 */
	private void photo() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("xx", "SD card is not avaiable/writeable right now.");
			DialogUtil.showToast(this, "请检查SD卡");
			return;
		}
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(FileCache.getCacheDir("image"),
				new StringBuilder(String.valueOf(String.valueOf(System
						.currentTimeMillis()))).append(".jpeg").toString());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();// 创建文件失败
			}
		}
		path = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		((TaskTabActivity)ActivityManagerUtil.getObject("TaskTabActivity")).startActivityForResult(openCameraIntent, Constants.TAKE_PICTURE);
	}
	
	/**
	 * Wraps the text as {"content":"..."} inside a "json" parameter. The reply comes back as
	 * SENDTASKCOMMENT.
	 */
	private void sendTaskComment(String content){
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		String json = new StringBuilder("{\"").append("content").append("\":\"").append(content)
				.append("\"}").toString();
		map.put("json", json);
		params.add(map);
		mTaskService.sendTaskComment(mTaskId, params, this);
	}
	
	//任务图片的上传
	private void addsendNewTaskUploadingImage(String taskId){
		// Sends only the last path in pathlist. The upload reply removes it and calls this method
		// again, so n paths take n round trips, last to first. If reading the size throws, the
		// request goes out without size and position. mTotalNum counts each upload.
		if (!pathlist.isEmpty()) {
			Map<String, String> params = new HashMap<String, String>();
			File file = new File(pathlist.get(pathlist.size()-1));
			params.put("fileName",file.getName());
			Log.e("taskNew", "图片名称"+params.get("fileName"));
			Log.e("taskNew", "图片地址"+file.getPath());
			long size;
			try {
				size = FileUtil.getFileSizes(file);
				params.put("position", "0");
				params.put("size",new StringBuilder().append(size).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("taskNew", "图片大小"+params.get("size"));
			mTotalNum ++;
			new TaskService(this).sendNewTaskUploadingImages(taskId, file,params,TaskDetailsActivity.this);
		}
	}
	
	/**
	 * Local store of images whose upload did not finish. The attachment reply shows them as failed
	 * rows.
	 */
	private UploadingImagesDao mUploadingImagesDao;
	/**
	 * Reason typed in the restart dialog. The next successful EDITTASK reply sends it as a comment
	 * and then clears it.
	 */
	private String restartReason;
	/**
	 * Phase id chosen for a restart, kept while the reason dialog is open.
	 */
	private String toDoChangePhaseId;
	private Dialog restartTaskDialog;
	
	/**
	 * Takes two arguments, so it does not override Activity's three-argument callback and runs
	 * only when called directly. resultCode selects the branch. data must not be null, since its
	 * extra is read before the switch.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		ArrayList<User> checkedList = (ArrayList<User>) data
				.getSerializableExtra("checkedExecutor");
		// The counters are reset so the progress dialog tracks only the requests of this batch.
		mNum = 0;
		mTotalNum = 0;
		DialogUtil.dismissPopupWindow(this);
		switch (resultCode) {
		// The adds go out before the deletes. Both lists come from comparing ids with the current
		// list.
		case Constants.EXECUTORS_RESULTCODE://选择执行者
			addTaskExecutor(mTaskId, getAddList(mTaskDetails.getExecutorList(), checkedList));
			deleteTaskExecutor(mTaskId, getDeleteList(mTaskDetails.getExecutorList(), checkedList));
			break;
		case Constants.PARTER_RESULTCODE://选择观察者
			addTaskObserver(mTaskId,getAddList(mTaskDetails.getObserverList(), checkedList));
			deleteTaskObserver(mTaskId,getDeleteList(mTaskDetails.getObserverList(), checkedList));
			break;
		case Constants.TAKE_PICTURE://拍照
			// Earlier photos were uploaded already, so only the new photo's path is held and sent.
			Bimp.selectedPaths.clear();
			if (Bimp.selectedPaths.size() < 9) {
				Bimp.selectedPaths.add(path);
			}
			// Each path is rebuilt in the image cache with a .jpeg suffix, using the part between
			// the last '/' and the last '.': ".../123.jpeg" becomes the cache dir followed by
			// "123.jpeg".
			pathlist = new ArrayList<String>();
			for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
				String baseName = Bimp.selectedPaths.get(i).substring(
						Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
						Bimp.selectedPaths.get(i).lastIndexOf("."));
				pathlist.add(new StringBuilder(String.valueOf(FileCache.getCacheDir("image"))).append(baseName)
						.append(".jpeg").toString());
			}
			if (!pathlist.isEmpty()) {
				addsendNewTaskUploadingImage(mTaskId);
			}
			break;
		case Constants.NEW_TASK_ADD_IMAGE_RESULTCODE://选择图片
			pathlist = new ArrayList<String>();
			for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
				String baseName = Bimp.selectedPaths.get(i).substring(
						Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
						Bimp.selectedPaths.get(i).lastIndexOf("."));
				pathlist.add(Bimp.selectedPaths.get(i));
			}
			if (!pathlist.isEmpty()) {
				addsendNewTaskUploadingImage(mTaskId);
			}
			break;
		case Constants.TASK_ADD_SD_FILE:
				String path = data.getStringExtra("filePath");
				pathlist = new ArrayList<String>();
				// An empty or null path sends nothing.
				if(!"".equals(path) && path != null){
					pathlist.add(path);
					addsendNewTaskUploadingImage(mTaskId);
				}
			break;
		}
	}
	
	/**
	 * Returns the users in srcList whose id is not in checkedList. With current ids 1, 2 and 3 and
	 * checked ids 2 and 4, this gives 1 and 3, while getAddList gives 4.
	 */
	private List<User> getDeleteList(List<User> srcList,List<User> checkedList){
		List<User> deleteList = new ArrayList<User>();
		for(User src : srcList){
			boolean isExist = false;
			for(User checked : checkedList){
				if(src.getId().equals(checked.getId())){//执行者已经存在在checked集合中
					isExist = true;
					break;
				}
			}
			if(!isExist){//执行者不在checked集合中，则表示为删除项
				deleteList.add(src);
			}
		}
		return deleteList;
	}
	
	/**
	 * The reverse of getDeleteList: it returns the checked users whose id is not yet in srcList,
	 * in checked order.
	 */
	private List<User> getAddList(List<User> srcList,List<User> checkedList){
		List<User> addList = new ArrayList<User>();
		for(User checked : checkedList){
			boolean isExist = false;
			for(User src : srcList){
				if(checked.getId().equals(src.getId())){//表示已经存在查询的集合了
					isExist = true;
					break;
				}
			}
			if(!isExist){//checkedId不在集合中，为新添加
				addList.add(checked);
			}
		}
		return addList;
	}

	/**
	 * For each entry in resultList, removes the first user in srcList with the same id. The break
	 * right after remove stops the for-each before its iterator runs again on the changed list,
	 * which would throw ConcurrentModificationException.
	 */
	private void deleteList(List<User> srcList,List<User> resultList){
		if(resultList != null && resultList.size()>0){
			for(User result : resultList){//删除清单的大小
				for(User src : srcList){
					if(result.getId().equals(src.getId())){//保存要减去的结果
						srcList.remove(src);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private boolean mBusy = false;//列表是否在快速滑动
	
	/**
	 * mBusy is true only while the list flings, and listeners() passes it to the image loader. The
	 * photo grid is redrawn on every state change.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Closing this dialog sends nothing, so the phase stays as it was.
	 */
	View.OnClickListener restartCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			restartTaskDialog.dismiss();
		}
	};
	
	/**
	 * With network, the typed reason is kept, the dialog closes and the stored phase id is sent.
	 * The reason goes out as a comment only once that edit succeeds. Offline, a toast shows and
	 * the dialog stays open.
	 */
	View.OnClickListener restartListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(NetworkUtil.isAvailable(TaskDetailsActivity.this)) {
				EditText et = (EditText) restartTaskDialog.findViewById(R.id.restarttaskdialog_editetext);
				restartReason = et.getText().toString();
				restartTaskDialog.dismiss();
				editTask("phaseId",toDoChangePhaseId);
			} else {
				Toast.makeText(TaskDetailsActivity.this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
			}
		}
	};

}
