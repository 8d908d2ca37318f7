/*
 * Settings screen that shows the user's name, avatar and a Wi-Fi-only switch, and lets the user
 * log out, clear the file cache, open profile, feedback and about pages, and check for and install
 * a newer app version. onCreate wires the views, registers a receiver for download broadcasts and,
 * unless a check already ran in this process, asks the server for the current version. Network and
 * broadcast callbacks pass most of their UI work to mHandler as message codes, and mHandler
 * updates dialogs and views on the main thread. The update path runs checkupdate,
 * getUpdateVersion, onCallback, the MESSAGE_SHOULD_UPDATE dialog, updateListener and
 * startDownload; the download service's broadcasts then drive the progress dialog until
 * DOWNLOAD_DONE installs the apk or DOWNLOAD_FAILURE removes the temp file. Static fields and
 * shared Constants values carry state across instances.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.JsonParse;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.DownloadImageView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ThreadCallback so that the version request in getUpdateVersion can hand its parsed
 * reply to onCallback.
 */
public class SystemSetActivity extends Activity implements OnClickListener,ThreadCallback{
	/**
	 * 悬浮框消息
	 */
	public final static int MESSAGE_NETERROR = 0;
	/**
	 * These codes share mHandler's Message.what space with DOWNLOAD_START to DOWNLOAD_FAILURE (8
	 * to 11), so any new code must not reuse those values.
	 */
	public final static int MESSAGE_SUGGESTION_OK = 1;
	
	public final static int MESSAGE_NEWEST_VERSION = 2;
	public final static int MESSAGE_SHOULD_UPDATE = 3;
	public final static int MESSAGE_UPDATE_SHOW = 4;
	/**
	 * Static, so it outlives this instance; onActivityResult sets it to false after the profile
	 * page returns, and a later onCreate then skips reloading user info. No code in this class
	 * sets it back to true.
	 */
	public static boolean refresh = true;
	public final static int RESULT_UNREFRESH = 1;
	
	/**
	 * all state
	 */
	public final static int STATE_PERSONAL_INFORMATION_PAGE = 0;
	/**
	 * Passed as the "state" extra to SelfInformationActivity to pick which page it shows; this
	 * class sends 0, 4 and 7.
	 */
	public final static int STATE_ABOUT_PAGE = 4;
	public final static int STATE_SETTING_PAGE = 5;
	public final static int STATE_CHANGENAME_PAGE =6;
	public final static int STATE_RESPONSE_PAGE = 7;
	
	/**
	 * 个人的基本信息
	 */
    private TextView mTextViewName;  
    /**
     * Its checked state is stored per user under the key "wifiOnly".
     */
    private ToggleButton mSettingWifiButton;
    private DocumentDao documentDao;
    private AsyncImageLoader asyncSysImageLoader;
    private ImageView unLoginButton;
    LinearLayout mLayoutInformation;
    RequestAPI mRequest;
    private Button mLogout_btn;
    
    
    /**
     * 更新
     */
	private DownloadImageView mDownloadProsses; //下载进度显示
	private Dialog mDialog;
	/**
	 * Set to true by checkupdate before each request; onCallback shows prompts and dismisses the
	 * progress dialog only while it is true, then clears it.
	 */
	boolean shouldupdate;
	MainTabActivity mMainTabActivity;
	Dialog commonDialog;
	private DownloadApkReceiver mDownloadApkReceiver;
	private Handler mHandler;
	/**
	 * Static and false until the first successful version reply in this process; once true,
	 * onCreate no longer checks automatically. A first reply that finds no newer version only sets
	 * this flag, so the automatic check stays silent, while later manual checks show the "newest"
	 * toast.
	 */
	public static boolean checkedUpdate = false;
	/**
	 * Download codes posted by DownloadApkReceiver and handled in initHandler's handleMessage.
	 */
	private final int DOWNLOAD_START = 8;
	private final int DOWNLOAD_PROGRESS = 9;
	private final int DOWNLOAD_DONE = 10;
	private final int DOWNLOAD_FAILURE = 11;
    /**
     * Used for its class when starting the service and in the null check in stopDownload; the stop
     * itself goes through a static method.
     */
    private DownloadApkService mDownloadApkService = new DownloadApkService();
	
    /**
     * Holds verDesc from the server reply, shown as detail text in the update dialog; it keeps its
     * old value when a reply has no verDesc.
     */
    String versionText = "";//版本信息
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Reuses the DocumentDao stored in the ActivityManagerUtil registry, creating and storing
		// one on first use so that later screens share the same instance.
		documentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		if (documentDao == null) {
			documentDao = new DocumentDao(this);
			ActivityManagerUtil.putObject("DocumentDao", documentDao);
		}
		
		setContentView(R.layout.systemset);
		setTitle();
	    if (asyncSysImageLoader == null) {
	    	asyncSysImageLoader = new AsyncImageLoader();
		}
	    //个人基本信息领域布局
	    mTextViewName = (TextView) findViewById(R.id.oneself_setting_username);
	    // Names longer than 13 characters are cut to their first 13 plus "...", so a 20-character
	    // name shows 13 characters and the ellipsis.
	    mTextViewName.setText(getNameString().length() > 13 ? getNameString().substring(0, 13)+ "..." : getNameString());
	    unLoginButton =(ImageView) findViewById(R.id.oneself_setting_loginbutton);
        unLoginButton.setOnClickListener(this);
	    mSettingWifiButton = (ToggleButton) findViewById(R.id.onself_setting_wifi);
        // A null result means the switch was never saved for this user, which is treated as off.
        Object obj = SharedPrefUtil.getState(SystemSetActivity.this, Boolean.class, Constants.currentUsername, "wifiOnly");
        boolean isChecked = false;
        if(obj != null){
        	isChecked = (Boolean) obj;
        }
	    mSettingWifiButton.setBackground(isChecked ? this.getResources().getDrawable(R.drawable.icon_sw_on) : this.getResources().getDrawable(R.drawable.icon_sw_off));
	    mSettingWifiButton.setChecked(isChecked);
        mSettingWifiButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Setting the same state again does not fire this listener a second time, because
				// CompoundButton notifies only on a real change.
				mSettingWifiButton.setChecked(isChecked);
				mSettingWifiButton.setBackground(isChecked ? getResources().getDrawable(R.drawable.icon_sw_on) : getResources().getDrawable(R.drawable.icon_sw_off));
				SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "wifiOnly", isChecked);
			}
		});//仅wifi开关
		mLayoutInformation = (LinearLayout)findViewById(R.id.self_information_layout);
		mLayoutInformation.setOnClickListener(this);//个人信息
		
		LinearLayout clearcache = (LinearLayout)findViewById(R.id.setting_clearcache_layout);
		//清除缓存
		clearcache.setOnClickListener(this);
		LinearLayout responseAct = (LinearLayout)findViewById(R.id.setting_response_layout);
		//意见反馈
		responseAct.setOnClickListener(this);
		LinearLayout checkupdate = (LinearLayout)findViewById(R.id.setting_checkupdate_layout);
		//版本更新
		checkupdate.setOnClickListener(this);
		LinearLayout about = (LinearLayout)findViewById(R.id.setting_about_layout);
		//关于
		about.setOnClickListener(this);
		
		// Zero means no version is known yet; the installed version name is parsed as a float, so
		// it must be a plain decimal such as "2.1".
		if(Constants.NEWEST_VERSION == 0){
			Constants.NEWEST_VERSION = Float.parseFloat(NetworkUtil.getVersionName(this));
		}
		TextView tv = (TextView) findViewById(R.id.onself_setting_receintversion);
		tv.setText("V " + Constants.NEWEST_VERSION);
		// NEWESTVERSION is true after a check found the installed version current, so the update
		// badge stays hidden.
		if(Constants.NEWESTVERSION){
			findViewById(R.id.onself_setting_update).setVisibility(View.GONE);
		}
		
		mLogout_btn = (Button)findViewById(R.id.logout_btn);
		mLogout_btn.setOnClickListener(this);//退出系统
		
		setLoginState();
		// The handler has to exist before the receiver is registered and before checkupdate runs,
		// because both post messages to mHandler.
		initHandler();//初始化消息管理,更新所用
		registerDownloadApkReciver();
		setIcon();
		
		if(!checkedUpdate){
			checkupdate();
		}
		// When logged in and refresh is still true, user info is reloaded through the
		// MainTabActivity taken from the registry, which must already be registered there.
		if(Constants.currentLoginState){
			
			if(mMainTabActivity == null){
				mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			}
			if(refresh){
				mMainTabActivity.getUserInformation();
			}
		}
	}
	/**
	 * The receiver is registered on the application context, so onDestroy unregisters it on that
	 * same context; the null check prevents a second registration.
	 */
	private void registerDownloadApkReciver() {
		if(mDownloadApkReceiver == null){
			mDownloadApkReceiver = new DownloadApkReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.AppFragment.Start");
			filter.addAction("com.gardevik.mp.AppFragment.Progress");
			filter.addAction("com.gardevik.mp.AppFragment.Done");
			filter.addAction("com.gardevik.mp.AppFragment.failure");
			getApplicationContext().registerReceiver(mDownloadApkReceiver, filter);
		}
	}
	/**
	 * Re-reads the login state and avatar each time the screen comes back to the foreground, so
	 * changes made on other screens show up.
	 */
	@Override
    public void onResume() {
        super.onResume();
        setLoginState();
        setIcon();
    }

	/**
	 * 检查版本更新
	 */
	public void checkupdate(){
		// Marks the coming reply as one that may show prompts and dismiss the progress dialog in
		// onCallback.
		shouldupdate = true;
		getUpdateVersion();
	}
	
	/**
	 * Sends a GET with no parameters to SERVER_ADDRESS; a successful body goes through JsonParse
	 * to onCallback with result true, while a parse exception or an HTTP failure sends the
	 * net_error string with result false. The outer catch covers only exceptions thrown while the
	 * request is being issued.
	 */
	public void getUpdateVersion(){
		String urlString = Constants.SERVER_ADDRESS;
		StringBuffer url = new StringBuffer();
		url.append(urlString);
		AsyncHttpClient httpClient=new AsyncHttpClient();
		RequestParams param=new RequestParams();
		try {
			httpClient.get(url.toString(), param, new AsyncHttpResponseHandler(){
				public void onStart(){
					super.onStart();
				}
				public void onSuccess(String content){
					super.onSuccess(content);
					try{
						Log.d("", "update = " + content);
						Object object = JsonParse.getJsonParse().parse(content, Constants.GETUPDATEVERISON);
						onCallback(object, true, Constants.GETUPDATEVERISON);
					}catch(Exception e){
						onCallback(getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
					}
				}
				public void onFailure(Throwable error, String message){
					super.onFailure(error, message);
					onCallback(getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置标题栏
	 * @param context
	 */
	public void setTitle(Activity context){
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String,Object>>();
		Map <String,Object> viewData1 = new HashMap<String, Object>();
		viewData1.put("view_id", R.id.common_titlebarleft_btn);
		viewDatas.add(viewData1);
		Map <String,Object> viewData2 = new HashMap<String, Object>();
		viewData2.put("view_id", R.id.common_titlebarcenter_txtv);
		viewData2.put("view_text", context.getString(R.string.system_title));
		viewDatas.add(viewData2);
		
		Map <String,Object> viewData3 = new HashMap<String, Object>();
		viewData3.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(viewData3);
		
		Map <String,Object> viewData4 = new HashMap<String, Object>();
		viewData4.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(viewData4);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}
	
	private void setTitle(){
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, getString(R.string.system_title), null, null, true);
	}
	
	
	/**
	 * 退出
	 */
	public void loginOut(){
		
		//workspaceName1,  workspaceId , 工作区隐式恢复为默认
        if (Constants.defaultWordSpaceId!= null && !"".equals(Constants.defaultWordSpaceId)) {
        	
            // When a default workspace id is set, the user's saved workspace id, name, creator id
            // and default id are blanked, so the next session starts from the default workspace.
            SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceId", "");
            SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceName", "");
            SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceCreatorId", "");
            SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "defaultworkspaceId", "");
		}
        // The login flag and loginTime are cleared before LoginActivity opens; MainTabActivity is
        // read from the registry and finished after this activity, so it must be registered there.
        Constants.currentLoginState = false;
        SharedPrefUtil.remove(SystemSetActivity.this, "loginTime");
        MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
        Intent intent = new Intent(this, LoginActivity.class);
        this.startActivity(intent);
        finish();
        mainTabActivity.finish();
	}
	
	/**
	 * 退出清空文件
	 */
	OnClickListener exitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 清空文件列表
			if (ActivityManagerUtil.getObject("DocumentFragment") != null) {
				// When a DocumentFragment is registered, it is marked as exiting and releases its
				// resources before logout.
				DocumentFragment documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
				documentFragment.isExit=true;
				documentFragment.disposeReloginResource();
			}
			// The confirmation dialog is dismissed before loginOut finishes this activity.
			if (commonDialog != null) {
				commonDialog.dismiss();
			}
			loginOut();
		}
	};
	
	@Override
	public void onClick(View v) {//返回键
		// Some branches compare view ids and others compare against the stored view fields
		// mLayoutInformation and unLoginButton.
		if(v.getId() == R.id.common_titlebarleft_btn){
			finish();
		}
		//退出系统
		else if (v.getId() == R.id.logout_btn) {
			// Cancel only dismisses the dialog; OK runs exitListener.
			commonDialog = DialogUtil.showCommonDialog(this, this.getString(R.string.reminder), this.getString(R.string.exit_confirm), null, this.getString(R.string.cancel),
					this.getString(R.string.ok), cancelListener, exitListener);
		}
		//个人信息
		else if (v.equals(mLayoutInformation)) {
			// The profile page opens only when logged in and uses request code 1, so
			// onActivityResult can clear refresh; this activity is registered under
			// "OneselfFragment" before the launch.
			if(Constants.currentLoginState){
				Intent intent = new Intent();
				intent.setClass(SystemSetActivity.this, SelfInformationActivity.class);
				intent.putExtra("state", STATE_PERSONAL_INFORMATION_PAGE);
				ActivityManagerUtil.putObject("OneselfFragment", SystemSetActivity.this);
				startActivityForResult(intent, 1);}
		}
		//登录
		else if(v.equals(unLoginButton)){
			// Login is handed to MainTabActivity.startLoginUI; nothing happens when it is not
			// registered.
			if(ActivityManagerUtil.getObject("MainTabActivity") != null){
            	MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
            	mainTabActivity.startLoginUI();
            }
		}
		//清除缓存
		else if (v.getId() == R.id.setting_clearcache_layout) {
			// getCacheSize returns null when the cache folder is missing or empty (the empty case
			// also shows a toast); otherwise it returns a size text such as "1.5M" that is put
			// into the confirmation string.
			String memory = getCacheSize();
			
			if(memory == null){
				commonDialog = DialogUtil.showDialog(this, 0, getString(R.string.oneself_no_cache), 
						0, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clearing the field after dismissing keeps the later dialog code from
						// seeing this finished dialog.
						commonDialog.dismiss();
						commonDialog = null;
						
					}
				});
			}else{
				String text = getString(R.string.oneself_clearcache_confirm);
				text = String.format(text, memory);
				commonDialog = DialogUtil.showCommonDialog(this, this.getString(R.string.reminder), text, null, this.getString(R.string.cancel),
						this.getString(R.string.ok), cancelListener, clearCacheListener);
			}
		}
		//意见反馈
		else if(v.getId() == R.id.setting_response_layout){
			Intent intent = new Intent();
			intent.setClass(SystemSetActivity.this, SelfInformationActivity.class);
			intent.putExtra("state", STATE_RESPONSE_PAGE);
			ActivityManagerUtil.putObject("OneselfFragment", SystemSetActivity.this);
			startActivity(intent);
		}
		//版本更新
		else if(v.getId() == R.id.setting_checkupdate_layout){
			// The progress dialog can be cancelled; onCallback dismisses it when a reply arrives,
			// and the handler dismisses it on a network error.
			ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
			ProgressUtil.setCancelable();
			checkupdate();
		}
		//关于
		else if(v.getId() == R.id.setting_about_layout){
			Intent intent = new Intent();
			intent.setClass(SystemSetActivity.this, SelfInformationActivity.class);
			intent.putExtra("state", STATE_ABOUT_PAGE);
			ActivityManagerUtil.putObject("OneselfFragment", SystemSetActivity.this);
			startActivity(intent);
		}
		
		
	}
	
	/**
	 * Adds up file lengths recursively; f must be a readable folder because the result of
	 * listFiles is walked directly. A folder with a 1000-byte file and a subfolder holding 24
	 * bytes gives 1024.
	 */
	public long getFileSize(File f){   
	    long size = 0;   
	    File files[]=f.listFiles();   
	    for (File c : files){   
	    	if(c.isDirectory()){
	    		size+=getFileSize(c); 
	    	}else{
	    		size+=c.length();    
	    	} 
	    }   
	    return size;   
	}
	
	/**
	 * Request code 1 is the profile page; any result code stops the user-info reload on a later
	 * onCreate.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			refresh = false;
			break;

		default:
			break;
		}
		
	}

	/**
	 * 关闭对话框
	 */
	OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the logout, clear-cache and update dialogs; it dismisses whichever dialog
			// commonDialog holds at that moment.
			commonDialog.dismiss();

		}
	};
	
	/**
	 * 清除缓存确认
	 */
	OnClickListener clearCacheListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			commonDialog.dismiss();
			clearcache();
		}
	};

	
	@Override
	public void onDestroy() {
		// Unregisters on the same application context used for registration; nulling the field
		// lets a later registration go ahead.
		if(mDownloadApkReceiver != null){
			getApplicationContext().unregisterReceiver(mDownloadApkReceiver);
			mDownloadApkReceiver = null;
		}
		super.onDestroy();
	}
	

	// 获取用户的昵称username
	public String getNameString(){
		// Reads the user's fullname; a missing value gives an empty string.
		Object nameObj = SharedPrefUtil.getState(SystemSetActivity.this, String.class, Constants.currentUsername, "fullname");
		return nameObj != null ? nameObj.toString() : "";
	}


	// 重新填充基本信息
	public void setNameString(){
		// Unlike onCreate and setLoginState, this sets the full name without the 13-character cut.
		String nameString = getNameString();
		mTextViewName.setText(nameString);
	}
	
	/**
	 * 清除缓存
	 */
	private void clearcache(){
		//清一次缓存
		documentDao.deleteAll();
		// Document records are deleted first whatever the folder holds. The size is measured
		// before the files are deleted so the toast reports what was removed: above 1048576 bytes
		// it shows megabytes (3145728 gives "3.0M"), otherwise kilobytes (512000 gives "500.0K",
		// and exactly 1048576 gives "1024.0K").
		String filepath = FileCache.getCacheDir(null);//缓存文件路径
		File f = new File(filepath);
		long size = 0;
		String text=getString(R.string.oneself_clearcache_result);
		if(!f.exists()){
			DialogUtil.showToast(this, getString(R.string.oneself_no_cache), false);
		}else{
			size = getFileSize(f);
			if(size == 0){
				DialogUtil.showToast(this, getString(R.string.oneself_no_cache), false);
			}else{
				if(size > 1024 * 1024){
					float csize = size / 1024f / 1024f;
					text = String.format(text, csize + "M");
					DialogUtil.showToast(this, text, false);
				}else{
					float csize = size / 1024f;
					text = String.format(text, csize + "K");
					DialogUtil.showToast(this, text, false);
				}
				deleteAllFiles(f);
			}
		}
		
	}
		
	/**
	 * Uses the same megabyte and kilobyte thresholds as clearcache but returns the text instead of
	 * showing it; a missing or empty folder gives null.
	 */
	private String getCacheSize(){
		String filepath = FileCache.getCacheDir(null);//缓存文件路径
		File f = new File(filepath);
		long size = 0;
		String text = null;
		if(f.exists()){
			//文件存在
			size = getFileSize(f);
			if(size == 0){
				//无缓存
				DialogUtil.showToast(this, getString(R.string.oneself_no_cache), false);
			}else{
				//有文件
				if(size > 1024 * 1024){
					float csize = size / 1024f / 1024f;
					text = csize+"M";
				}else{
					float csize = size / 1024f;
					text = csize+"K";
				}
			}
		}
		
		return text;
	}
	
	/**
	 * 删除所有缓存文件夹和文件
	 * @param f
	 */
	private void deleteAllFiles(File f){
		// A plain file is deleted directly. For a folder, the contents of each subfolder are
		// removed recursively, then the subfolder, and finally f itself, because File.delete does
		// not remove a folder that still has entries.
		if(f.isFile()){
			f.delete();
			return;
		}
		File files[] = f.listFiles();
		for(File file : files){
			if(file.isDirectory()){
				File fs[] = file.listFiles();
				for(File file2 : fs){
					deleteAllFiles(file2);
				}
			}
			file.delete();
		}
		f.delete();
	}

	/**
	 * 
	 * 设置联网状态
	 */
	public void setLoginState() {
		// When logged in, it shows the logout button and the shortened name and hides the login
		// button; both branches refresh the avatar.
		if (Constants.currentLoginState) {// 联网状态
			mLogout_btn.setVisibility(View.VISIBLE);
			mTextViewName.setText(getNameString().length() > 13 ? getNameString().substring(0, 13)+ "..." : getNameString());
			unLoginButton.setVisibility(View.GONE);
			setIcon();
		}
		else {
			mLogout_btn.setVisibility(View.GONE);
			setIcon();
		}
	}
	
	/**
	 * The folder path and "icon.png" are joined with no separator, so getCacheDir must return a
	 * path that ends with one.
	 */
	String iconPath = FileCache.getCacheDir("image")+"icon.png";
	//设置用户头像
	private void setIcon() {
		File file = new File(iconPath);
		ImageView imageview = (ImageView) findViewById(R.id.oneself_icons);
		asyncSysImageLoader.setRoundCornerDip(5);
		asyncSysImageLoader.setPaintColor("#bebebe");
		asyncSysImageLoader.setOutSidePaintColor("#bebebe");
		if (imageview != null) {
			if (file.exists() == false) {// 文件不存在
				imageview.setImageBitmap(asyncSysImageLoader.getRoundCornerImage(BitmapFactory
						.decodeResource(getResources(), R.drawable.app_item_default)));
			} else {
				imageview.setImageBitmap(asyncSysImageLoader.getRoundCornerImage(BitmapFactory
						.decodeFile(iconPath)));// 文件存在
				setIconAsyncTask(imageview);
			}
		}
	
	}
	
	
	/**
	 * doInBackground reads and decodes the icon off the main thread; onPostExecute runs on the
	 * main thread, clears the background and sets the rounded bitmap, and a null result leaves the
	 * current image as it is.
	 */
	public void setIconAsyncTask(final ImageView imageview) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap result = null;
				byte[] buff = getFileStream(iconPath);
				if (buff != null && buff.length != 0) {
					result = BitmapFactory.decodeByteArray(buff, 0, buff.length);
				}

				return result;
			}

			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null && imageview != null) {
					imageview.setBackgroundDrawable(null);
					imageview.setImageBitmap(asyncSysImageLoader.getRoundCornerImage(result));
				}
			}

		}.execute();
	}
    
	private FileInputStream fileStream ;
	
	
	/**
	 * Reads the whole file in 1024-byte chunks; a missing file shows a toast and returns null, and
	 * an IO error also returns null. The stream kept in the field is closed in finally.
	 */
	private byte[] getFileStream(String path){
		byte []buff = null;
		File imgFile = new File(path);
		if (imgFile.exists() == false) {
			// 文件不存在
			DialogUtil.showToast(this, getString(R.string.oneself_icon_null), false);
		} else {
			try {
				fileStream = new FileInputStream(imgFile);
				byte[] bufferBytes = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int length = 0;
				while((length = fileStream.read(bufferBytes)) != -1){
					baos.write(bufferBytes, 0, length);
				}
				baos.flush();
				baos.close();
				buff = baos.toByteArray();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
			}
		}
		
		return buff;
	}
	
	
	/**
	 * Posts the code and text to mHandler, which must already exist; onCreate calls initHandler
	 * before anything can reach this method.
	 */
	private void sendMessage(int what,String data){
		Message message = new Message();
		message.what = what;
		message.obj = data;
		mHandler.sendMessage(message);
	}
	@Override
	public void onCallback(Object object, boolean result, int callID) {
		//异步获取信息，历史
		if(result){
			// With result true the object is the parsed reply map; a nonzero status is reported
			// with the map's string form as the toast text.
			Map map = (Map)object;
			if(Integer.parseInt(map.get("status").toString()) != 0){
				sendMessage(MESSAGE_NETERROR,object.toString());
			}else{
            	switch (callID) {
				case Constants.GETUPDATEVERISON://更新提示
					String version = map.get("version").toString();
					float verison = Float.parseFloat(version);
					float receintVerison = Float.parseFloat(NetworkUtil.getVersionName(this));
					// Versions are compared as floats: installed 1.2 and server "1.3" store 1.3 as
					// NEWEST_VERSION, set the flags and show the update badge; an equal or lower
					// server version marks the app as current.
					if(receintVerison < verison){
						Constants.NEWEST_VERSION = verison;
                        Constants.NEWESTVERSION = false;
                        Constants.CHECK_UPDATE = true;
                        sendMessage(MESSAGE_UPDATE_SHOW, "");
					}else{
						Constants.NEWESTVERSION = true;
                        Constants.NEWEST_VERSION = Float.parseFloat(NetworkUtil.getVersionName(this));
					}
					if(shouldupdate == true){
						if(mMainTabActivity == null){
							mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
						}
						if(ProgressUtil.isShow()){
							ProgressUtil.dismissProgressDialog();
						}
						shouldupdate = false;
						
						// Only a newer version reads verAppUrl and verDesc (each kept unchanged
						// when empty) and opens the update dialog; otherwise the first reply sets
						// checkedUpdate silently and later replies show the "newest" toast.
						if(receintVerison < verison){
							if(!checkedUpdate){
								checkedUpdate = true;
							}
	                        Log.d("", "verAppUrl = " + map.get("verAppUrl"));
	                        if(map.get("verAppUrl") != null && !map.get("verAppUrl").equals("")){
	                        	Constants.updateUrl = map.get("verAppUrl").toString();
	                        }
	                        if(map.get("verDesc") != null && !map.get("verDesc").equals("")){
	                        	versionText = map.get("verDesc").toString();
	                        }
	                        sendMessage(MESSAGE_SHOULD_UPDATE,"");
					    }else{
					    	if(!checkedUpdate){
					    		checkedUpdate = true;
					    	}else{
					    		sendMessage(MESSAGE_NEWEST_VERSION,"");
					    	}
					    }
					}
					break;
				default:
					break;
				}
			}
		}else{
			// With result false the object is the error string that getUpdateVersion passed in.
			sendMessage(MESSAGE_NETERROR,object.toString());
		}
	}
	
	/**
	 * Created on the main thread in onCreate, so handleMessage runs there and may touch views and
	 * dialogs.
	 */
	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWNLOAD_START:
					if(mDownloadProsses != null){
						mDownloadProsses.invalidate();
					}
					break;
					
				case DOWNLOAD_PROGRESS:
					
					if(mDownloadProsses != null){
						// arg1 and arg2 carry the broadcast's position and totalSize, each 0 when
						// the extra is missing.
						mDownloadProsses.refleshProcess(msg.arg1,msg.arg2);
					}
					break;
					
				case DOWNLOAD_DONE:
					// Drops the dialog and progress view, then installs the file in msg.obj, which
					// DownloadApkReceiver has already matched against the expected download path.
					if(mDialog != null){
						mDialog.dismiss();
						mDialog = null;
						mDownloadProsses = null;
					}
					//安装应用
					ActivityManagerUtil.installApk(SystemSetActivity.this, new File((String) msg.obj));
					break;
					
			    case DOWNLOAD_FAILURE:
				    if(mDialog != null){
					    mDialog.dismiss();
					    mDialog = null;
					    mDownloadProsses = null;
				    }
				    // Removes the partial download before showing the failure dialog.
				    deleteTempFile();
				    DialogUtil.showDialog(SystemSetActivity.this, 0,getString(R.string.app_dialog_downloadfailed), 0, null);
				    break;
				case MESSAGE_NETERROR://提示网络错误
		        	if(ProgressUtil.isShow()){
		        		ProgressUtil.dismissProgressDialog();
		        	}
		        	// msg.obj holds either the net_error string or the string form of a reply map
		        	// whose status was nonzero.
		        	DialogUtil.showToast(SystemSetActivity.this, msg.obj.toString(), false);
					break;
				case MESSAGE_SHOULD_UPDATE:
					String text = getString(R.string.oneself_found_newversion);
		    		// The new version number goes into the format string and versionText is the
		    		// detail text; the first button runs cancelListener and the second runs
		    		// updateListener.
		    		text = String.format(text, String.valueOf(Constants.NEWEST_VERSION));
		    		commonDialog = DialogUtil.showCommonDialog(SystemSetActivity.this, getString(R.string.reminder), text, versionText, getString(R.string.oneself_update_next), getString(R.string.oneself_update_at_once), cancelListener, updateListener);
					break;
				case MESSAGE_NEWEST_VERSION:
					DialogUtil.showToast(SystemSetActivity.this, getString(R.string.oneself_newest),false);
					break;
				case MESSAGE_SUGGESTION_OK:
					DialogUtil.showToast(SystemSetActivity.this, getString(R.string.oneself_submit_ok), false);
					break;
					
				case MESSAGE_UPDATE_SHOW:
					findViewById(R.id.onself_setting_update).setVisibility(View.VISIBLE);
					TextView tv = (TextView) findViewById(R.id.onself_setting_receintversion);
					tv.setText("V " + Constants.NEWEST_VERSION);
					break;
					
				default:
					break;
				}
			}
		};
	}
	
	
	OnClickListener updateListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Constants.updateUrl comes from the last reply's verAppUrl and keeps its previous
			// value when a reply had none.
			commonDialog.dismiss();
			Log.d("", "updateurl = " + Constants.updateUrl);
			startDownload(Constants.updateUrl);
		}
	};
	
	/**
	 * Starts DownloadApkService with the URL and the fixed apk name, then shows the progress
	 * dialog; the service's four broadcasts report progress from then on.
	 */
	private void startDownload(String apkUrl){
		Intent intent = new Intent(SystemSetActivity.this,mDownloadApkService.getClass());
		intent.putExtra("url", apkUrl);
		intent.putExtra("apkName", "GCP.apk");
		startService(intent);
		showDownloadDialog(SystemSetActivity.this);
	}
	
	private void showDownloadDialog(Activity activity){
	    // The dialog cannot be cancelled with back, and the key listener consumes the search key,
	    // so the Cancel button is the way to close it.
	    mDialog = DialogUtil.showDialog(activity, activity.getLayoutInflater().inflate(R.layout.downloaddialog, null), "");
	    mDialog.setCancelable(false);
	    mDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if(keyCode == KeyEvent.KEYCODE_SEARCH){  
					return true;  
		        }else{  
		            return false;  
		        }
			}
		});
	    
	    Button cancel = (Button)mDialog.findViewById(R.id.downloaddialog_cancel);
	    // The handler keeps updating this view until a done, failure or cancel step clears it.
	    mDownloadProsses = (DownloadImageView)mDialog.findViewById(R.id.downloaddialog_process);
	    cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDialog != null){
					mDialog.dismiss();
				}
				stopDownload();
			}
		});
	}
	
	/**
	 * 取消下载,清空Dialog和服务中的内容
	 */
	private void stopDownload(){
		// Clears the progress view, stops the download through the service's static method and
		// removes the partial file.
		if(mDownloadProsses != null){
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if(mDownloadApkService != null){ 
			DownloadApkService.stopDownload();
		}
		deleteTempFile();
	}
	
	/**
	 * 删除临时文件
	 */
	public void deleteTempFile(){
		// The temp path is the download folder plus the fixed apk name; a plain file there is
		// deleted, and if the path still exists as a folder its entries are deleted.
		String parpath = FileCache.getCacheDir("download");
		String filepath = parpath + "GCP.apk";
		File parentFile = new File(filepath);
		if(parentFile.isFile()){
			parentFile.delete();
		}
		if(parentFile.exists()){
			File []childsFile = parentFile.listFiles();
			if(childsFile == null)
			{ 
			    return; 
			}else{
				for(File file : childsFile){
					file.delete();
				}
			}
		}
	}
	
	/**
	 * 判断安装包路径是否为本应用下载目录中的安装包
	 */
	private boolean isDownloadedApkPath(String apkPath){
		// Null input or an IO error gives false. Both paths are made canonical before comparing,
		// so forms with ".." or linked folders that resolve to the expected download file still
		// match.
		if(apkPath == null){
			return false;
		}
		try {
			File apkFile = new File(apkPath).getCanonicalFile();
			File expected = new File(FileCache.getCacheDir("download") + "GCP.apk").getCanonicalFile();
			return apkFile.equals(expected);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Turns each of the four download broadcasts into a new Message for mHandler; broadcasts with
	 * any other action are ignored.
	 */
	class DownloadApkReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			//开始下载
			if(intent.getAction().equals("com.gardevik.mp.AppFragment.Start")){
				msg.what = DOWNLOAD_START;
				mHandler.sendMessage(msg);
			}
			//开始下载进度
			else if(intent.getAction().equals("com.gardevik.mp.AppFragment.Progress")){
				msg.what = DOWNLOAD_PROGRESS;
				// position and totalSize fall back to 0 when the service omits them.
				msg.arg1 = intent.getIntExtra("position", 0);
				msg.arg2 = intent.getIntExtra("totalSize", 0);
				mHandler.sendMessage(msg);
			}
			//下载完成
			else if(intent.getAction().equals("com.gardevik.mp.AppFragment.Done")){
				String apkPath = intent.getStringExtra("apkPath");
				// A done broadcast whose apkPath is not the expected download file is dropped, so
				// the handler installs only that file.
				if(!isDownloadedApkPath(apkPath)){
					return;
				}
				msg.what = DOWNLOAD_DONE;
				msg.obj = apkPath;
				mHandler.sendMessage(msg);
			}
			//下载失败
			else if(intent.getAction().equals("com.gardevik.mp.AppFragment.failure")){
				msg.what = DOWNLOAD_FAILURE;
				mHandler.sendMessage(msg);
			}
			
		}
		
	}
}
