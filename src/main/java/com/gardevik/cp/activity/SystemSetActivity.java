/*
 * Drives the settings screen, which shows the user name and a round-cornered icon, a per-user
 * wifi-only toggle, cache clearing, links to profile, feedback, about and web pages, logout, and
 * an app update check. getUpdateVersion sends an HTTP request and hands its parsed result to
 * onCallback, which updates the shared Constants fields and posts codes to mHandler, where all
 * dialogs and toasts are shown. An update is downloaded by DownloadApkService, whose broadcasts
 * DownloadApkReceiver turns into handler messages that drive the progress dialog and finally the
 * install. initHandler must run before the receiver is registered and before any check starts,
 * because both paths post to mHandler. The static flags refresh and checkedUpdate carry state
 * across instances of this screen.
 */
package com.gardevik.cp.activity;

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

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.activity.document.SimpleWebViewActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.JsonParse;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.PackageUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the click listener for every row and title button, and as the ThreadCallback that
 * receives the update-check result through onCallback.
 */
public class SystemSetActivity extends XieZhuBaseActivity implements OnClickListener, ThreadCallback{

	private TextView mTextViewName;
	/**
	 * Cached icon file inside the image cache directory; setIcon checks whether it exists and
	 * getFileStream reads it.
	 */
	String iconPath = FileCache.getCacheDir("image") + "icon.png";
	/**
	 * Kept as a field so the finally block in getFileStream can close whichever stream the try
	 * opened.
	 */
	private FileInputStream fileInputStream;
	private AsyncImageLoader asyncSysImageLoader;
	/**
	 * Progress view inside the download dialog; it is null whenever no dialog is open, which is
	 * why the handler checks it before each use.
	 */
	private DownloadImageView mDownloadProsses;
	LinearLayout mLayoutInformation;

	MainTabActivity mMainTabActivity;
	RequestAPI mRequest;
	private Button mLogout_btn;
	private ImageView unLoginButton;
	private ToggleButton mSettingWifiButton;

	private DownloadApkReceiver mDownloadApkReceiver;
	private DocumentDao documentDao;


	/**
	 * Page states passed as the "state" extra to SelfInformationActivity so it knows which page to
	 * show.
	 */
	public static final int STATE_ABOUT_PAGE = 4;
	public static final int STATE_PERSONAL_INFORMATION_PAGE = 0;
	public static final int STATE_SETTING_PAGE = 5;
	public static final int STATE_CHANGENAME_PAGE = 6;
	public static final int STATE_RESPONSE_PAGE = 7;
	public static final int RESULT_UNREFRESH = 1;
	/**
	 * Static, so it outlives this instance: onActivityResult sets it false after the profile page
	 * returns, and every later onCreate then skips getUserInformation.
	 */
	public static boolean refresh = true;
	/**
	 * Static; set once a check started by checkupdate has produced a result, so onCreate stops
	 * checking automatically and later manual checks show the "newest" toast.
	 */
	public static boolean checkedUpdate;
	
	/**
	 * Update-check message codes handled by mHandler; 0 to 4 stay clear of the download codes 8 to
	 * 11 below, since both sets share the same switch.
	 */
	public static final int MESSAGE_NETERROR = 0;
	public static final int MESSAGE_SUGGESTION_OK = 1;
	public static final int MESSAGE_NEWEST_VERSION = 2;
	public static final int MESSAGE_SHOULD_UPDATE = 3;
	public static final int MESSAGE_UPDATE_SHOW = 4;
	
	
	private final int DOWNLOAD_START = 8;
	private final int DOWNLOAD_PROGRESS = 9;
	private final int DOWNLOAD_DONE = 10;
	private final int DOWNLOAD_FAILURE = 11;
	private Handler mHandler;
	/**
	 * Download progress dialog; set by showDownloadDialog and cleared by the done or failure
	 * handler.
	 */
	private Dialog mDialog;
	private DownloadApkService mDownloadApkService = new DownloadApkService();
	/**
	 * True from checkupdate until onCallback consumes the answer; only while it is set does
	 * onCallback dismiss the progress dialog and show update or "newest" feedback.
	 */
	boolean shouldupdate;
	
	
	/**
	 * Returns the size of the whole cache directory as text, or null when the directory is missing
	 * or empty, also showing a toast when it is empty. Sizes above 1 MiB are shown in megabytes,
	 * all others in kilobytes: 3145728 bytes gives "3.0M", 2048 gives "2.0K", and exactly 1048576
	 * gives "1024.0K".
	 */
	private String getCacheSize() {
		// 遍历本应用cache里的缓存文件夹
		String cacheDir = FileCache.getCacheDir(null);
		File file = new File(cacheDir);

		if (!file.exists()) {
			return null;
		} else {
			long size = getFileSize(file);
			if (size == 0) {
				DialogUtil.showToast(SystemSetActivity.this,
						getString(R.string.oneself_no_cache), false);
				return null;
			}
			String result = null;
			if (size > 1024 * 1024) {
				result = (float) size / 1024 / 1024 + "M";
			} else {
				result = (float) size / 1024 + "K";
			}
			return result;
		}

	}

	/**
	 * Clears the document records first, whatever the files hold, then measures the cache so the
	 * toast reports what is about to be freed, and only after that deletes the files.
	 */
	private void clearcache() {
		documentDao.deleteAll();
		
		String cacheDir = FileCache.getCacheDir(null);
		File file = new File(cacheDir);

		String clearcachemessage = getString(R.string.oneself_clearcache_result);
		if (!file.exists()) {
			DialogUtil.showToast(SystemSetActivity.this,
					getString(R.string.oneself_no_cache), false);
		} else {
			long size = getFileSize(file);
			if (size == 0) {
				DialogUtil.showToast(SystemSetActivity.this,
						getString(R.string.oneself_no_cache), false);
				return;
			}
			if (size > 1024 * 1024) {
				DialogUtil.showToast(SystemSetActivity.this,
						String.format(clearcachemessage, (float) size / 1024 / 1024 + "M"), false);
			} else {
				DialogUtil.showToast(SystemSetActivity.this,
						String.format(clearcachemessage, (float) size / 1024 + "K"), false);
			}
			deleteAllFiles(file);
		}
	}

	/**
	 * Deletes files depth-first and the root last, because File.delete removes a directory only
	 * when it is empty; the cache directory itself is removed too.
	 */
	private void deleteAllFiles(File root) {
		if (root.isFile())
		{
			root.delete();
			return;
		}
		
		File files[] = root.listFiles();

		for (File f : files) {
			if (f.isDirectory()) { // 判断是否为文件夹
				File[] fs = f.listFiles();
				for (File sf : fs) {
					deleteAllFiles(sf);
				}
			}
			f.delete();
		}
		root.delete();

	}

	/**
	 * Sums file lengths recursively, and directories add their own recursive total: a folder with
	 * a 100-byte file and a subfolder holding a 50-byte file gives 150.
	 */
	public long getFileSize(File f)// 取得文件夹大小
	{
		long size = 0;
		File flist[] = f.listFiles();
		for (File ff : flist) {
			if (ff.isDirectory())
				size = size + getFileSize(ff);
			else
				size = size + ff.length();
		}
		return size;
	}

	/**
	 * The loader's rounding (5 dip, grey paint) is set before the null check so it is configured
	 * on every call. With no cached icon the default drawable is shown rounded; otherwise the file
	 * is decoded right away and then reloaded in the background by setIconAsyncTask. It runs from
	 * onCreate, onResume and setLoginState.
	 */
	private void setIcon() {
		File file = new File(iconPath);

		ImageView iconView = (ImageView) findViewById(R.id.oneself_icons);
		asyncSysImageLoader.setRoundCornerDip(5);
		asyncSysImageLoader.setPaintColor("#bebebe");
		asyncSysImageLoader.setOutSidePaintColor("#bebebe");

		if (iconView == null) {
			return;
		}

		if (!file.exists()) {
			Bitmap bMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.app_item_default);
			Bitmap roundIcon = asyncSysImageLoader.getRoundCornerImage(bMap);
			iconView.setImageBitmap(roundIcon);

		} else {
			Bitmap bMap = BitmapFactory.decodeFile(iconPath);
			Bitmap roundIcon = asyncSysImageLoader.getRoundCornerImage(bMap);
			iconView.setImageBitmap(roundIcon);
			setIconAsyncTask(iconView);
		}

	}

	/**
	 * doInBackground reads the icon bytes off the main thread; onPostExecute runs on the main
	 * thread and replaces the image only when the decode returned a bitmap, clearing the
	 * background first.
	 */
	public void setIconAsyncTask(final ImageView imageview){
		AsyncTask<String, Void, Bitmap> loadIconTask = new AsyncTask<String, Void, Bitmap>() {

			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null && imageview != null) {
					imageview.setBackgroundDrawable(null);
					imageview.setImageBitmap(asyncSysImageLoader
							.getRoundCornerImage(result));
				}
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				byte[] bs = getFileStream(iconPath);
				if (bs != null && bs.length != 0) {
					return BitmapFactory.decodeByteArray(bs, 0,
							bs.length);
				}
				return null;
			}

		};
		loadIconTask.execute();
	}

	/**
	 * Reads the whole file in 1024-byte chunks into memory and returns the bytes. It returns null,
	 * after a toast, when the file is missing, and null after an I/O error; the stream is closed
	 * in finally on every path.
	 */
	private byte[] getFileStream(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			DialogUtil.showToast(SystemSetActivity.this,
					getString(R.string.oneself_icon_null), false);
			return null;
		}
		try {
			fileInputStream = new FileInputStream(file);
			
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len;
			
			while ((len = fileInputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			
			bos.flush();
			bos.close();
			
			return bos.toByteArray();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}


	/**
	 * Wraps a code and a string into a Message so that the work is done by mHandler, which
	 * requires initHandler to have run.
	 */
	private void sendMessage(int tag, String obj) {
		Message message = new Message();
		message.what = tag;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	private void initHandler() {
		// A Handler built with no Looper argument is bound to the thread that creates it, here the
		// main thread in onCreate, so every case below may touch views.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

                // Also dismisses the progress dialog of a manual check, so a failed request does
                // not leave it spinning.
                case MESSAGE_NETERROR:
                	if(ProgressUtil.isShow()){
                		ProgressUtil.dismissProgressDialog();
                	}
                	
                	DialogUtil.showToast(SystemSetActivity.this, msg.obj.toString(), false);
                	break;
            
            case MESSAGE_SUGGESTION_OK:
            	DialogUtil.showToast(SystemSetActivity.this,
						getString(R.string.oneself_submit_ok), false);
            	break;
            case MESSAGE_NEWEST_VERSION:
            	DialogUtil.showToast(SystemSetActivity.this,
						getString(R.string.oneself_newest), false);
            	break;
            // Shows the new version and versionText; "update at once" leads to updateListener and
            // "next time" to cancelListener.
            case MESSAGE_SHOULD_UPDATE:
            	String string = String.format(getString(R.string.oneself_found_newversion), 
						String.valueOf(Constants.NEWEST_VERSION));
				commonDialog = DialogUtil.showCommonDialog(SystemSetActivity.this,
						getString(R.string.reminder), string, versionText,
						getString(R.string.oneself_update_next),
						getString(R.string.oneself_update_at_once), cancelListener, updateListener);
            	break;
            
            // Reveals the update row and its version label, which onCreate hides when
            // Constants.NEWESTVERSION is true.
            case MESSAGE_UPDATE_SHOW:
            	findViewById(R.id.onself_setting_update).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.onself_setting_receintversion))
						.setText("V " + Constants.NEWEST_VERSION);
				break;
				
                case DOWNLOAD_START:
                	if (mDownloadProsses != null) {
    					mDownloadProsses.invalidate();
    				}
					break;
                // arg1 and arg2 carry the position and total size copied from the Progress
                // broadcast.
                case DOWNLOAD_PROGRESS:
                	if (mDownloadProsses != null) {
                		mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
    				}
					break;
				// The path in obj already passed isDownloadedApk in the receiver before it reached
				// this point.
				case DOWNLOAD_DONE:
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
						mDownloadProsses = null;
					}
					// installNewAPK
					String apkPath = (String) msg.obj;
					ActivityManagerUtil.installApk(SystemSetActivity.this, new File(apkPath));
					break;
				// The partial APK is deleted before the alert so that no broken file is left for a
				// later install.
				case DOWNLOAD_FAILURE:
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
						mDownloadProsses = null;
					}
					deleteTempFile();
					// show alert
					DialogUtil.showDialog(SystemSetActivity.this, 0,
							getString(R.string.app_dialog_downloadfailed), 0,
							null);

					break;
				
				default:
					break;
				}

			}

		};

	}


	/**
	 * Sets the common title bar with a left label and the settings title, and routes its clicks to
	 * onClick.
	 */
	private void setTitle() {
		
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, 
				getString(R.string.system_title), null, null, true);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Shares a single DocumentDao through the ActivityManagerUtil registry, creating and
		// registering it only on first use.
		documentDao = (DocumentDao)  ActivityManagerUtil.getObject("DocumentDao");
        if (documentDao == null) {
            documentDao = new DocumentDao(this);
            ActivityManagerUtil.putObject("DocumentDao", documentDao);
        }
		setContentView(R.layout.systemset);
		setTitle();

		if(asyncSysImageLoader == null){
			asyncSysImageLoader = new AsyncImageLoader();
		}

		mTextViewName = (TextView) findViewById(R.id.oneself_setting_username);
		// Names longer than 13 characters are cut to 13 and given "...": a 15-character name shows
		// its first 13 characters plus the dots.
		if(getNameString().length() >13){
			mTextViewName.setText(getNameString().substring(0,13) +"...");
		}else{
			mTextViewName.setText(getNameString());
		}
		
		unLoginButton = (ImageView) findViewById(R.id.oneself_setting_loginbutton);
		unLoginButton.setOnClickListener(this);

		mSettingWifiButton = (ToggleButton) findViewById(R.id.onself_setting_wifi);
		// 修改wifibutton显示状态
		Object obj = SharedPrefUtil.getState(
				SystemSetActivity.this, Boolean.class, Constants.currentUsername, "wifiOnly");
		
		boolean wifi = false;
		if (obj != null) {
			wifi = ((Boolean) obj).booleanValue();
		}
		mSettingWifiButton.setBackground(getResources().getDrawable(wifi ? R.drawable.icon_sw_on : R.drawable.icon_sw_off)); 
		mSettingWifiButton.setChecked(wifi);
		mSettingWifiButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// Each change is saved at once under the current user's key, and the switch
					// drawable is updated to match.
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSettingWifiButton.setChecked(isChecked);
						mSettingWifiButton.setBackground(getResources().getDrawable(isChecked ? R.drawable.icon_sw_on : R.drawable.icon_sw_off));
						SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "wifiOnly",
								isChecked);
					}
				});

		mLayoutInformation = (LinearLayout) findViewById(R.id.self_information_layout);
		mLayoutInformation.setOnClickListener(this);

		LinearLayout clearcacheLayout = (LinearLayout) findViewById(R.id.setting_clearcache_layout);
		clearcacheLayout.setOnClickListener(this);
		
		LinearLayout mLl_agrement = (LinearLayout) findViewById(R.id.ll_agrement);
		mLl_agrement.setOnClickListener(this);
		LinearLayout mLl_privacy = (LinearLayout) findViewById(R.id.ll_privacy);
		mLl_privacy.setOnClickListener(this);
		

		LinearLayout responseLayout = (LinearLayout) findViewById(R.id.setting_response_layout);
		responseLayout.setOnClickListener(this);

		LinearLayout checkupdateLayout = (LinearLayout) findViewById(R.id.setting_checkupdate_layout);
		checkupdateLayout.setOnClickListener(this);

		LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.setting_about_layout);
		aboutLayout.setOnClickListener(this);

		// While the stored newest version equals the "0.0" string, the installed version name is
		// shown in its place.
		if("0.0".equals(Constants.NEWEST_VERSION)){
			Constants.NEWEST_VERSION = PackageUtil.getVersionName(this);
		}
		((TextView) findViewById(R.id.onself_setting_receintversion))
				.setText("V " + Constants.NEWEST_VERSION);
		if (Constants.NEWESTVERSION) {
			findViewById(R.id.onself_setting_update).setVisibility(View.GONE);
		}

		mLogout_btn = (Button)findViewById(R.id.logout_btn);
		mLogout_btn.setOnClickListener(this);
		setLoginState();

		// Must precede registerDownloadApkReciver and checkupdate, because both post to mHandler.
		initHandler();

		registerDownloadApkReciver();
		setIcon();
		
		if(!checkedUpdate){
			checkupdate();
		}
		
		// Fetches user details through MainTabActivity only while logged in and while refresh is
		// still true.
		if(Constants.currentLoginState){
			//get userInforMation
			if(mMainTabActivity == null){
				mMainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			}
			if(refresh){
				mMainTabActivity.getUserInformation();
			}
		}

	}

	
	// 注册广播
	private void registerDownloadApkReciver() {
		// Registered on the application context once, guarded by the null check, and unregistered
		// in onDestroy; the four actions map to the four download message codes.
		if (mDownloadApkReceiver == null) {
			mDownloadApkReceiver = new DownloadApkReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.gardevik.mp.AppFragment.Start");
			intentFilter.addAction("com.gardevik.mp.AppFragment.Progress");
			intentFilter.addAction("com.gardevik.mp.AppFragment.Done");
			intentFilter.addAction("com.gardevik.mp.AppFragment.failure");
			getApplicationContext().registerReceiver(mDownloadApkReceiver,
					intentFilter);
		}
	}


	@Override
	public void onResume() {
		// Refreshes login-dependent views and the icon each time the screen returns to the front.
		super.onResume();
		setLoginState();
		setIcon();
	}
	/**
	 * Sets the flag before sending the request so that onCallback knows this check should give
	 * feedback.
	 */
	public void checkupdate(){
		shouldupdate = true;
		getUpdateVersion();
	}
	/**
	 * Sends a GET with no parameters to the redirected server address. Every outcome reaches
	 * onCallback with GETUPDATEVERISON: a parsed map with true, or the net_error string with false
	 * when the body is not JSON, parsing fails or the request fails.
	 */
	public void getUpdateVersion(){
	
		String address = Constants.SERVER_ADDRESS;
		StringBuffer url = new StringBuffer().append(address);
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		try {
			client.get(UrlConfig.redirect(url.toString()), rp,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							JSONObject datajson;
							try {
								// The Gson check rejects non-JSON text before the org.json parsing
								// below is tried.
								if(isJson(content) == false){ //如果返回不是json字符串则直接显示"网络不给力"
									onCallback(getString(R.string.net_error),false,
											Constants.GETUPDATEVERISON);
									return;
								}
								JSONTokener jParser = new JSONTokener(content);
						        // 解析失败时抛出异常，捕获后直接显示"网络不给力"
						         if (jParser.more()) 
						        { 	
						             Object object = jParser.nextValue();
						           if (object != null) 
						   		 	{
						        	JSONObject contentjson = (JSONObject) object;
						           if (contentjson != null) {
								// getJSONObject throws JSONException when "data" is missing, and
								// the catch below turns that into a network error.
								datajson = contentjson.getJSONObject("data");
								if (datajson != null) {
									Object item = JsonParse.getJsonParse().parse(
											datajson.toString(), Constants.GETUPDATEVERISON);
									onCallback(item, true, Constants.GETUPDATEVERISON);
								}
						           }
						         }
						   		else {
										onCallback(getString(R.string.net_error),false,
												Constants.GETUPDATEVERISON);
									}
						         }
							} catch (JSONException e) {
								onCallback(getString(R.string.net_error),false,
										Constants.GETUPDATEVERISON);
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							onCallback(getString(R.string.net_error),false,
									Constants.GETUPDATEVERISON);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when Gson parses the text without a JsonParseException; the parsed element
	 * itself is not kept.
	 */
	private boolean isJson(String content) {
		JsonParser jsonParser = new JsonParser();  
		try{  
			JsonElement jsonElement = jsonParser.parse(content);
			return true;
		}  
		catch(JsonParseException jsonParseException)
		{
			return false;
		}
	}

	/**
	 * Builds the descriptor that TitleUtil.setTitle consumes: a parent layout and container id,
	 * then four widget entries, of which only the centre one carries text.
	 */
	public void setTitle(Activity activity) {
		Map<String, Object> parentView = new HashMap<String, Object>();
		parentView.put("layoutId", R.layout.common_titlebar);
		parentView.put("parent_id", R.id.common_titlebar_layout); // 使用customize
																	// Layout才需要此参数。
		List<Map<String, Object>> widgetList = new ArrayList<Map<String, Object>>();

		Map<String, Object> widgetMap = new HashMap<String, Object>();
		widgetMap.put("view_id", R.id.common_titlebarleft_btn);
		widgetList.add(widgetMap);

		widgetMap = new HashMap<String, Object>();
		widgetMap.put("view_id", R.id.common_titlebarcenter_txtv);
		widgetMap.put("view_text",
				activity.getString(R.string.system_title));
		widgetList.add(widgetMap);

		widgetMap = new HashMap<String, Object>();
		widgetMap.put("view_id", R.id.common_titlebarroot_btn);
		widgetList.add(widgetMap);

		widgetMap = new HashMap<String, Object>();
		widgetMap.put("view_id", R.id.common_titlebarright_btn);
		widgetList.add(widgetMap);

		TitleUtil.getTitleUtil().setTitle(activity, parentView, widgetList, false);

	}

	/**
	 * The four workspace keys are blanked only when a default workspace id is set. The login flag
	 * is cleared and loginTime removed, the login screen is started, and then this screen and the
	 * main tab screen are finished.
	 */
	public void loginOut(){
		//退出登录时清除工作空间信息
		if(Constants.defaultWordSpaceId != null && ! "".equals(Constants.defaultWordSpaceId)){
			SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceId", "");
			SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceName", "");
			SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "workspaceCreatorId", "");
			SharedPrefUtil.saveState(SystemSetActivity.this, Constants.currentUsername, "defaultworkspaceId", "");
		}
		
		
		Constants.currentLoginState = false;
		SharedPrefUtil.remove(SystemSetActivity.this, "loginTime");
		MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		startActivity(new Intent(SystemSetActivity.this, LoginActivity.class));
		finish();
		mainTabActivity.finish();
	}
	Dialog commonDialog;
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_titlebarleft_btn
				|| v.getId() == R.id.common_titlebarleft_layout
				|| v.getId() == R.id.common_titlebarleft_imgv) {
			finish();
		} else if (v.getId() == R.id.logout_btn) {

			// Logging out always asks first; only exitListener actually logs out.
			commonDialog = DialogUtil.showCommonDialog(SystemSetActivity.this,
					getString(R.string.reminder), getString(R.string.exit_confirm),null,
					getString(R.string.cancel), getString(R.string.ok),
					cancelListener, exitListener);

		} else if (v.equals(mLayoutInformation)) {
			// Ignored while logged out. Request code 1 makes onActivityResult clear refresh, and
			// registering this screen as "OneselfFragment" lets the opened page reach it.
			if( ! Constants.currentLoginState){
				return;
			}
			Intent intent = new Intent();
			intent.setClass(SystemSetActivity.this,
					SelfInformationActivity.class);
			intent.putExtra("state", STATE_PERSONAL_INFORMATION_PAGE);
			ActivityManagerUtil.putObject("OneselfFragment", this);
			startActivityForResult(intent, 1);

		} else if (v.equals(unLoginButton)) {
			if(ActivityManagerUtil.getObject("MainTabActivity") != null){
				((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity")).startLoginUI();
			}

		} else if (v.getId() == R.id.setting_clearcache_layout) {
			// An empty cache shows both a toast from getCacheSize and this dialog; otherwise the
			// confirm dialog shows the size, and clearCacheListener does the work.
			String cachesize = getCacheSize();
			if (cachesize == null) {
				commonDialog = DialogUtil.showDialog(SystemSetActivity.this,
						0, getString(R.string.oneself_no_cache), 0,new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								commonDialog.dismiss();
								commonDialog = null;
							}
						});
				return;
			}

			String content = String.format(
					getString(R.string.oneself_clearcache_confirm), cachesize);
			commonDialog = DialogUtil.showCommonDialog(SystemSetActivity.this,
					getString(R.string.reminder), content,null,
					getString(R.string.cancel), getString(R.string.ok),
					cancelListener, clearCacheListener);
		} else if (v.getId() == R.id.ll_agrement) {//用户协议
			// The web page is opened with its URL and title passed as extras.
			startActivity(new Intent(getApplicationContext(), SimpleWebViewActivity.class).putExtra("url", "https://docs.example/yun/latest/portal/relevant/page/agreement/CHS/APP/index.html").putExtra("title","用户协议"));
		} else if (v.getId() == R.id.ll_privacy) {//隐私条款
			startActivity(new Intent(getApplicationContext(), SimpleWebViewActivity.class).putExtra("url", "https://docs.example/yun/latest/portal/relevant/page/privacy/CHS/APP/index.html").putExtra("title","隐私条款"));
		} else if (v.getId() == R.id.setting_response_layout) {

			Intent intent = new Intent();
			intent.setClass(SystemSetActivity.this,
					SelfInformationActivity.class);
			intent.putExtra("state", STATE_RESPONSE_PAGE);
			ActivityManagerUtil.putObject("OneselfFragment", this);
			startActivity(intent);
		} else if (v.getId() == R.id.setting_checkupdate_layout) {
			// A manual check shows a cancelable progress dialog that onCallback or the
			// network-error handler later dismisses.
			ProgressUtil.showProgressDialog(SystemSetActivity.this,
					getString(R.string.request_wait));
			ProgressUtil.setCancelable();
			checkupdate();
		} else if (v.getId() == R.id.setting_about_layout) {
			Intent intent = new Intent();
			intent.setClass(SystemSetActivity.this,
					SelfInformationActivity.class);
			intent.putExtra("state", STATE_ABOUT_PAGE);
			ActivityManagerUtil.putObject("OneselfFragment", this);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			
			refresh = false;
			
			break;
		case Constants.ACTIVITY_REQUEST_CODE_INSTALL:
			if (resultCode == RESULT_OK) {
				startDownload(Constants.updateUrl);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters from the same application context that was used to register.
		if (mDownloadApkReceiver != null) {
			getApplicationContext().unregisterReceiver(mDownloadApkReceiver);
			mDownloadApkReceiver = null;
		}

		super.onDestroy();
	}

	public String getNameString() {
		// Returns "" instead of null so that callers can call length() and substring without a
		// check.
		Object username = SharedPrefUtil.getState(
				this, String.class, Constants.currentUsername,
				"fullname");
		return username != null?username.toString():"";
	}

	public void setNameString() {
		mTextViewName.setText(getNameString());
	}

	/**
	 * Both branches refresh the icon. Logging in shows the logout button and the trimmed name and
	 * hides the login image; logged out, only the logout button is hidden.
	 */
	public void setLoginState() {

		if (Constants.currentLoginState) {
			mLogout_btn.setVisibility(View.VISIBLE);
			if(getNameString().length() >13){
				mTextViewName.setText(getNameString().substring(0,13) +"...");
			}else{
				mTextViewName.setText(getNameString());
			}
			
			unLoginButton.setVisibility(View.GONE);
			setIcon();
		} else
		{
			mLogout_btn.setVisibility(View.GONE);
		
			setIcon();
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCallback(Object obj, boolean status, int requestCode) {
		// With status false, obj is the error string. With true it is a map whose "status" must
		// parse as 0, and anything else is sent as a network error with the map's text.
		if (status) {
			Map<String, Object> map = (Map<String, Object>) obj;

			if (Integer.parseInt(map.get("status").toString()) != 0) {
				sendMessage(MESSAGE_NETERROR, obj.toString());
			} else {
				if (requestCode == Constants.GETUPDATEVERISON) {
					String newversion = map.get("version").toString();
					// This local shadows the field: it holds the compare result, while
					// this.shouldupdate below is the field set by checkupdate.
					boolean shouldupdate = PackageUtil.isNeedUpgrade(
							newversion,
							PackageUtil.getVersionName(SystemSetActivity.this));
					// A newer version is stored in Constants and the update row is revealed,
					// whether or not this check gives feedback.
					if (shouldupdate) {
						
						Constants.NEWEST_VERSION = newversion;
						Constants.NEWESTVERSION = false;
						Constants.CHECK_UPDATE = true;
						sendMessage(MESSAGE_UPDATE_SHOW, "");
						
					} else {
						Constants.NEWESTVERSION = true;
						Constants.NEWEST_VERSION = PackageUtil
								.getVersionName(SystemSetActivity.this);
					}
					// Feedback happens only for checks begun by checkupdate. At startup a newer
					// version sets checkedUpdate and shows the dialog, an equal one only sets
					// checkedUpdate silently, and a later manual check with no update shows the
					// "newest" toast.
					if(this.shouldupdate){
						if(mMainTabActivity == null){
							mMainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
						}
						if(ProgressUtil.isShow()){
	                		ProgressUtil.dismissProgressDialog();
	                	}
						this.shouldupdate = false;
						if (shouldupdate) {
							if(!checkedUpdate){
								checkedUpdate = true;
							}
							Log.d("","verAppUrl = "+map.get("verAppUrl"));
							// The URL and description are replaced only by non-empty values, so
							// earlier ones remain otherwise.
							if(map.get("verAppUrl") != null && !map.get("verAppUrl").equals("")){
								Constants.updateUrl = map.get("verAppUrl").toString();
							}
							if(map.get("verDesc") != null && !map.get("verDesc").equals("")){
								versionText = map.get("verDesc").toString();
							}

							sendMessage(MESSAGE_SHOULD_UPDATE, "");
							
							
						}else{
							if(!checkedUpdate){
								checkedUpdate = true;
								
							}else{
								sendMessage(MESSAGE_NEWEST_VERSION, "");
							}
						}
					}
				}
			}
		} else {
			sendMessage(MESSAGE_NETERROR, obj.toString());
		}
	}

	/**
	 * Update description shown in the update dialog; it stays empty until a response carries a
	 * non-empty "verDesc".
	 */
	String versionText = "";
	/**
	 * Downloads straight away when install permission is present; otherwise it requests
	 * permission, and onActivityResult starts the download on success.
	 */
	OnClickListener updateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			commonDialog.dismiss();
			Log.d("","updateurl = " + Constants.updateUrl);
			if (ActivityManagerUtil.hasInstallPermission(SystemSetActivity.this)) {
				startDownload(Constants.updateUrl);
			}else{
				ActivityManagerUtil.requestInstallPermission(SystemSetActivity.this, Constants.ACTIVITY_REQUEST_CODE_INSTALL);
			}
			
			
		}
	};
	/**
	 * Shared by all confirm dialogs; it dismisses whichever dialog commonDialog currently holds.
	 */
	OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			commonDialog.dismiss();
		}
	};
	/**
	 * Dismisses the confirm dialog and then deletes the cache and document records through
	 * clearcache.
	 */
	OnClickListener clearCacheListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			commonDialog.dismiss();
			clearcache();
		}
	};
	/**
	 * When a DocumentFragment is registered, its static exit flag is set and its resources are
	 * released before logout; a tracking event is recorded afterwards.
	 */
	OnClickListener exitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ActivityManagerUtil
					.getObject("DocumentFragment") != null) {
				DocumentFragment documentFragment = (DocumentFragment) ActivityManagerUtil
						.getObject("DocumentFragment");
				DocumentFragment.isExit = true;
				documentFragment.disposeReloginResource();
			}
			if(commonDialog != null){
				commonDialog.dismiss();
			}
			loginOut();
			TrackingUtil.setTrackCollect("10", "1002403");
		}
	};

	@Override
	public boolean useForegroundService() {
		return  false;
	}
	// download apk method
	class DownloadApkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent.getAction().equals("com.gardevik.mp.AppFragment.Start")) {
				msg.what = DOWNLOAD_START;
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.gardevik.mp.AppFragment.Progress")) {
				msg.what = DOWNLOAD_PROGRESS;
				msg.arg1 = intent.getIntExtra("position", 0);
				msg.arg2 = intent.getIntExtra("totalSize", 0);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.gardevik.mp.AppFragment.Done")) {
				String apkPath = intent.getStringExtra("apkPath");
				if (!isDownloadedApk(apkPath)) {
					return;
				}
				msg.what = DOWNLOAD_DONE;
				msg.obj = apkPath;
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.gardevik.mp.AppFragment.failure")) {
				msg.what = DOWNLOAD_FAILURE;
				mHandler.sendMessage(msg);
			}
		}
	}

	

	/**
	 * Accepts the path only when its canonical form equals the canonical form of the expected APK
	 * in the download cache, so other spellings of that same file also match. A null path or an
	 * IOException gives false, and the Done broadcast is dropped.
	 */
	private boolean isDownloadedApk(String apkPath) {
		if (apkPath == null) {
			return false;
		}
		try {
			File expected = new File(FileCache.getCacheDir("download") + "GCP" + ".apk");
			return new File(apkPath).getCanonicalPath().equals(expected.getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The APK name passed here matches the path that isDownloadedApk expects and deleteTempFile
	 * removes; the progress dialog opens right after the service starts.
	 */
	private void startDownload(String appDownLoadUrl) {

		Intent intent = new Intent(SystemSetActivity.this,
				mDownloadApkService.getClass());
		intent.putExtra("url", appDownLoadUrl);
		intent.putExtra("apkName", "GCP" + ".apk");
		startService(intent);
		showDownloadDialog(SystemSetActivity.this);
	}

	// show download progress dialog
	private void showDownloadDialog(Activity mActivity) {

		// The dialog ignores back and outside taps, and its key listener consumes the search key;
		// only the cancel button closes it, which also stops the download. mDownloadProsses is
		// kept so that the handler can update the progress.
		View tmpview = mActivity.getLayoutInflater().inflate(
				R.layout.downloaddialog, null);
		mDialog = DialogUtil.showDialog(mActivity, tmpview, "");
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});

		Button mDowmloadCancel = (Button) mDialog
				.findViewById(R.id.downloaddialog_cancel);

		mDownloadProsses = (DownloadImageView) mDialog
				.findViewById(R.id.downloaddialog_process);

		mDowmloadCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				stopDownload();
			}
		});

	}

	/**
	 * Clears the progress view, stops the service's download through its static method, and
	 * removes the partial file.
	 */
	private void stopDownload() {
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}

		if (mDownloadApkService != null) {
			DownloadApkService.stopDownload();
		}
		deleteTempFile();

	}

	/**
	 * Removes the APK at the fixed download path; if that path is a directory, its direct children
	 * are deleted first, because delete needs an empty directory, and for a plain file listFiles
	 * returns null so the loop is skipped.
	 */
	public void deleteTempFile() {
		File file = null;
		
		String path = FileCache.getCacheDir("download") + "GCP"
				+ ".apk";
		file = new File(path);

		if (file.exists()) {
			File files[] = file.listFiles();
			if (files != null) {
				for (File file2 : files) {
					file2.delete();
				}
			}
			file.delete();
		}
	}
	

}
