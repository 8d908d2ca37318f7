/*
 * Lets the user name and describe a blueprint built from a PDF, then sends it to the server to
 * create a new one or update an existing one. The intent extra "type" picks the mode: in any mode
 * other than "edit", the PDF is read from the document cache or downloaded by DownloadFileService,
 * and its first render is shown as a square preview. Download results arrive as broadcasts and
 * server results arrive through onCallback. Both are turned into messages for mHandler, which runs
 * on the main thread and updates the views. The isCommit and isDownloadDone flags control when a
 * submit may start and whether the cached PDF may be copied.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.MuPDFCore;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.service.BlueprintService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块：  项目详情
 * 功能：  创建蓝图页面
 */
@SuppressLint("NewApi")
public class BlueprintCreateActivity extends Activity implements OnClickListener,ThreadCallback{

	private EditText mName_edt;
	private EditText mDesc_edt;

	/**
	 * Side length in pixels of the square preview and its render: screen width minus 20, so a
	 * 1080-pixel-wide screen gives 1060.
	 */
	private int mWidth;

	private ImageView mImgv;

	/**
	 * Id of the source document. It names the cached PDF "<id>.pdf" and is sent to the server in
	 * both create and edit requests.
	 */
	private String mFileId;
	private String mFileName;

	private BlueprintService mBlueprintService;

	private boolean isCommit;// 是否已提交
	private boolean isDownloadDone;// 是否下载完成

	private LinearLayout mProgress_layout;
	private ImageView mAnimation;
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	private DownloadReceiver mDownloadReceiver;
	/**
	 * Message codes for download results. They share mHandler's switch with
	 * Constants.CREATEBLUEPRINT and Constants.EDITBLUEPRINT, so all four must stay distinct.
	 */
	private final int DOWNLOAD_DONE = 3;
	private final int DOWNLOAD_FAILURE = 4;

	private Dialog mCancelDialog;//功能：取消对话框
	private String mType;//创建create  修改edit

	/**
	 * Created by OpenFileAsyncTask and released after each render. Reads and writes happen while
	 * holding the activity's monitor, so onDestroy cannot release it in the middle of a render.
	 */
	private MuPDFCore muPDFCore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.blueprintcreate);
		//计算尺寸
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// mWidth must be set before initView, which sizes the image view from it.
		mWidth = dm.widthPixels - 20;

		if(mBlueprintService == null){
			mBlueprintService = new BlueprintService(this);
		}

		registerReciver();

		mFileId = getIntent().getStringExtra("fileId");
		mType = getIntent().getStringExtra("type");
		setTitle();

		mFileName = getIntent().getStringExtra("fileName");
		initView(getIntent().getStringExtra("title"), getIntent().getStringExtra("desc"));

		// Edit mode shows no preview and starts no download; only the name and description are
		// sent.
		if(!"edit".equals(mType)){
			//将pdf下载到文档缓存中并渲染
			String filePath = FileCache.getCacheDir("document") + mFileId + ".pdf";
			File file = new File(filePath);
			// An existing file with zero length counts as missing, so a partial or empty cache
			// entry starts a fresh download.
			if(file.exists() && file.length() > 0){
				isDownloadDone = true;
				//打开pdf
				new OpenFileAsyncTask().execute(filePath);
			}else{
				startDownload(getIntent().getIntExtra("fileSize", 0));//开始后台下载
			}
		}
	}

	/**
	 * 功能：设置title
	 */
	private void setTitle() {
		// Only the exact type "create" gets the create title; every other value, including "edit"
		// or null, gets the other title.
		TitleUtil.getTitleUtil().setCommonTitle(this,
				getString(R.string.app_title_lefttxt2), this,
				"create".equals(mType) ?
						getString(R.string.blueprint_title2) :
							getString(R.string.blueprint_title4),
						getString(R.string.blueprint_text10), this, true);
	}

	private void initView(String title,String desc){
		mName_edt = (EditText)findViewById(R.id.blueprintcreate_name_edt);
		if(title != null){
			mName_edt.setText(title);
		}
		mDesc_edt = (EditText)findViewById(R.id.blueprintcreate_desc_edt);
		if(desc != null){
			mDesc_edt.setText(desc);
		}

		mImgv = (ImageView)findViewById(R.id.blueprintcreate_imgv);
		// Kept hidden until a render succeeds; onPostExecute then shows it.
		mImgv.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mWidth));
		mImgv.setVisibility(View.GONE);

		TextView filenameTxtv = (TextView)findViewById(R.id.blueprintcreate_filename_txtv);
		if("edit".equals(mType)){
			filenameTxtv.setVisibility(View.GONE);
		}else{
			filenameTxtv.setText(getString(R.string.blueprint_text22) + mFileName);
		}

		mProgress_layout = (LinearLayout)findViewById(R.id.blueprintcreate_progress_layout);
		mAnimation = (ImageView)findViewById(R.id.blueprintcreate_animation);
		mEmpty_layout = (LinearLayout)findViewById(R.id.blueprintcreate_empty_layout);
		mEmpty_layout.setVisibility(View.GONE);
		mEmpty_textv = (TextView)findViewById(R.id.blueprintcreate_empty_textv);
		// The progress layout must be visible before startOrStopAnim runs, because that method
		// starts the animation only when the layout is visible.
		if(!"edit".equals(mType)){
			mProgress_layout.setVisibility(View.VISIBLE);
			startOrStopAnim();//开始或结束帧动画
		}
	}

	/**
	 * 功能：空文本
	 */
	private void showEmptyText(){
		// The null checks make late calls after onDestroy, which clears these fields, return
		// without doing anything.
		if(mImgv == null || mProgress_layout == null || mEmpty_layout == null || mEmpty_textv == null){
			return;
		}

		mImgv.setVisibility(View.GONE);
		mProgress_layout.setVisibility(View.GONE);
		mEmpty_layout.setVisibility(View.VISIBLE);
		mEmpty_textv.setText(getString(R.string.blueprintcreate_text6));
	}

	/**
	 * 功能：开始或结束帧动画
	 */
	private void startOrStopAnim(){
		if(mAnimation == null || mProgress_layout == null){
			return;
		}

		AnimationDrawable animi = (AnimationDrawable) mAnimation.getBackground();
		// Stopping before starting makes the frame animation restart even if it is already
		// running. When the progress layout is hidden, the animation is just stopped, so callers
		// change visibility first and call this afterward.
		if(mProgress_layout.getVisibility() == View.VISIBLE) {
			animi.stop();
			animi.start();
		}else{
			animi.stop();
		}
	}

	/**
	 * 功能：隐藏输入法
	 */
	public void hideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		hideKeyboard(v);
		switch(v.getId()){
			case R.id.common_titlebarleft_btn:
				// Outside edit mode, leaving asks for confirmation through a dialog whose confirm
				// button runs rightListener. In edit mode the screen closes at once.
				if(!"edit".equals(mType)){
					mCancelDialog = DialogUtil.showCommonDialog(BlueprintCreateActivity.this, null, getString(R.string.blueprintcreate_text9), null,
							null, null, null, rightListener);
				}else{
					finish();
				}

				break;
			case R.id.common_titlebarright_btn:
				// A name made only of spaces counts as empty after trim. Network availability is
				// checked before a request is started; without a network only a dialog is shown.
				if(mName_edt.getText().toString().trim().length() > 0){
					if(NetworkUtil.isAvailable(this)){
						//调用接口创建或修改蓝图
						if("edit".equals(mType)){
							setFileAttribute(mFileId);
						}else{
							createBlueprint(mFileId);
						}
					}else{
						DialogUtil.showDialog(this, 0, getString(R.string.login_dialog_text1), 0, null);
					}
				}else if(mName_edt.getText().toString().trim().length() == 0){
					DialogUtil.showDialog(this, 0, getString(R.string.blueprint_text11), 0, null);
				}

				break;
		}
	}

	/**
	 * 功能：创建蓝图
	 */
	private synchronized void createBlueprint(String fileId){
		if (isCommit) {// 避免重复点击提交按钮
			return;
		}
		isCommit = true;

		ProgressUtil.showProgressDialog(this, getString(R.string.blueprint_text12));

		// The service receives a list holding one map, whose "json" entry is the body built by
		// getJson.
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", getJson());
		params.add(map);
		mBlueprintService.createBlueprint(fileId, params, this);
	}

	/**
	 * 功能：设置蓝图名称和描述
	 */
	private synchronized void setFileAttribute(String fileId) {
		if (isCommit) {// 避免重复点击提交按钮
			return;
		}
		isCommit = true;

		ProgressUtil.showProgressDialog(this, getString(R.string.blueprintcreate_text5));

		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", getJson());
		params.add(map);
		mBlueprintService.editBlueprint(fileId, params, this);
	}

	/**
	 * 功能：构造json
	 */
	private String getJson(){
		StringBuilder json = new StringBuilder();
		// All spaces are removed, not only the ones at the ends. For example, "Floor plan A"
		// becomes "FloorplanA" before it is escaped by Util.string2Json.
		String name = mName_edt.getText().toString().trim().replace(" ", "");
		name = Util.string2Json(name);
		String desc = mDesc_edt.getText().toString().trim().replace(" ", "");
		desc = Util.string2Json(desc);
		json.append("{\"name\":\"").append(name).append("\"");
		// The description key is left out when the escaped description is empty. An empty name, by
		// contrast, is still written as "name":"".
		if(desc.length() > 0){
			json.append(",\"description\":\"").append(desc).append("\"");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Created as a field, so it is bound to the main thread's looper. Every view update caused by
	 * a broadcast or service callback runs here.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
				case DOWNLOAD_DONE://下载完成
					// The cache file is checked again because a "done" broadcast carries no file
					// id. Only a non-empty file at this activity's path is opened; anything else
					// shows the empty text.
					String filePath = FileCache.getCacheDir("document") + mFileId + ".pdf";
					File file = new File(filePath);
					if(file.exists() && file.length() > 0){
						isDownloadDone = true;
						new OpenFileAsyncTask().execute(filePath);
						break;
					}
					showEmptyText();
					startOrStopAnim();//开始或结束帧动画
					break;
				case DOWNLOAD_FAILURE://下载失败
					showEmptyText();
					startOrStopAnim();//开始或结束帧动画
					break;
				case Constants.CREATEBLUEPRINT://创建蓝图
					// Success is recognised by the result type. Any other non-null object is
					// treated as an error text and shown in a toast.
					if(msg.obj != null && msg.obj instanceof BluePrintBean){
						BluePrintBean bluePrintBean = (BluePrintBean)msg.obj;

						//将本地缓存中的蓝图文件copy成新的一份以“蓝图id.pdf”的形式
						copyFile(FileCache.getCacheDir("document") + mFileId + ".pdf", FileCache.getCacheDir("document") + bluePrintBean.getId() + ".pdf");

						updateUI();

						ProgressUtil.dismissProgressDialog();
						//功能：上传蓝图成功
						Toast.makeText(BlueprintCreateActivity.this, getString(R.string.blueprint_text13), Toast.LENGTH_SHORT).show();

						//跳转到pdf界面查看蓝图
						startPdfUI(bluePrintBean);

						finish();
					}else{
						// isCommit is cleared after both branches, so a failed create can be
						// submitted again.
						ProgressUtil.dismissProgressDialog();
						Toast.makeText(BlueprintCreateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}

					isCommit = false;
					break;
				case Constants.EDITBLUEPRINT://修改蓝图属性
					ProgressUtil.dismissProgressDialog();
					Toast.makeText(BlueprintCreateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					// Success is recognised by comparing the returned text with the
					// blueprintcreate_text3 string. Only then are the lists refreshed and the
					// screen closed; otherwise it stays open so the user can retry.
					if(getString(R.string.blueprintcreate_text3).equals(msg.obj.toString())){
						updateUI();
						finish();
					}

					isCommit = false;
					break;
			}
		}
	};

	@Override
	public void onCallback(Object object, boolean flag, int requestid) {
		// After onDestroy sets mHandler to null, late callbacks are dropped. Request ids other
		// than the two blueprint ones are ignored.
		if(mHandler != null){
			Message msg = new Message();
			// A new Message is built for each call, and sendMessage hands the result from the
			// service's thread to the main thread.
			switch(requestid){
				case Constants.CREATEBLUEPRINT:
					msg.what = Constants.CREATEBLUEPRINT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.EDITBLUEPRINT:
					msg.what = Constants.EDITBLUEPRINT;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
			}
		}
	}

	/**
	 * 功能：复制蓝图文档
	 */
	private void copyFile(String sourcePath,String targetPath){
		File sourceFile = new File(sourcePath);
		// Copies only when isDownloadDone is set (file already cached on open, or the download
		// broadcast for this screen) and the source file is non-empty; otherwise no target file
		// is written.
		if(!isDownloadDone || !sourceFile.exists() || sourceFile.length() == 0){
			return;
		}
		File targetFile = new File(targetPath);

		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;

		try {
			//新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

			//新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			//缓冲数组
			byte[] b = new byte[1024 * 5];
			// Data is copied in 5 KB chunks. read returns -1 at end of stream, and only the len
			// bytes actually read are written each time.
			int len = -1;
			while((len = inBuff.read(b)) != -1){
				outBuff.write(b, 0, len);
			}

			// Any exception is only printed, so a failed copy leaves the target missing or partial
			// while the create flow continues.
			outBuff.flush();//刷新此缓冲的输出流
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(inBuff != null){
				try {
					//关闭流
					inBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(outBuff != null){
				try {
					outBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 功能：跳转到pdf界面查看蓝图
	 */
	private void startPdfUI(BluePrintBean bluePrintBean){
		Intent intent = new Intent(this, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Bundle bundle = new Bundle();

		// The viewer receives the download URL built from the new blueprint id, while the copy
		// made just before caches the PDF under that same id.
		String downloadUrl = String.format(Constants.api_blueprint_download,
				Constants.currentWorkspaceId, bluePrintBean.getId(), Constants.currentToken);

		bundle.putSerializable("bluePrint", bluePrintBean);
		bundle.putString("downloadUrl", downloadUrl);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 功能：刷新项目列表和项目详情列表UI
	 */
	private void updateUI(){
        ((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity")).updateUI(false);
	}

	/**
	 * 功能：下载结果广播接收者
	 */
	class DownloadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			// Only the action is read; extras are ignored. Any broadcast with these actions
			// reaches the handler, and for "done" the handler checks this activity's own cache
			// file.
			if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")){
				msg.what = DOWNLOAD_DONE;
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")){
				msg.what = DOWNLOAD_FAILURE;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 功能：注册广播接收者
	 */
	private void registerReciver(){
		// The null check prevents a second registration; unregisterReceiver below clears the field
		// so this pairing stays balanced.
		if(mDownloadReceiver == null){
			mDownloadReceiver = new DownloadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.DownloadFile.Done");
			filter.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadReceiver, filter);
		}
	}

	/**
	 * 功能：取消注册广播接收者receiver
	 */
	private void unregisterReceiver(){
		if(mDownloadReceiver != null){
			// This no-argument overload calls Activity's unregisterReceiver(BroadcastReceiver), so
			// the two do not recurse.
			unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
	}

	/**
	 * 功能：开始下载
	 */
	private void startDownload(int fileSize){
		//开启服务下载文件
		Intent intent = new Intent(this, DownloadFileService.class);
		// The download URL is built from the current workspace, file id and token in Constants,
		// the same format startPdfUI uses for the new blueprint.
		String url = String.format(Constants.api_blueprint_download, Constants.currentWorkspaceId, mFileId, Constants.currentToken);
		intent.putExtra("url", url);
		// The name must match FileCache's "<id>.pdf" path, which onCreate and the DOWNLOAD_DONE
		// case check. fileSize is 0 when the intent lacks the extra.
		intent.putExtra("fullname", mFileId + ".pdf");
		intent.putExtra("fileid", mFileId);
		intent.putExtra("fileSize", fileSize);
		intent.putExtra("fileExtension", "pdf");
		intent.putExtra("type", "blueprintCreate");
		startService(intent);
	}

	/**
	 * 功能：停止下载
	 */
	private void stopDownload(){
		DownloadFileService.stopDownload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFlag = false;
		// Back is handled like the title bar's left button. Returning true consumes the key, so
		// the default finish does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!"edit".equals(mType)){
				mCancelDialog = DialogUtil.showCommonDialog(BlueprintCreateActivity.this, null, getString(R.string.blueprintcreate_text9), null,
						null, null, null, rightListener);
			}else{
				finish();
			}
			isFlag = true;
		}
		// Keys other than back return false and are not passed to super.
		return isFlag;
	}

	/**
	 * 功能：确定
	 */
	private OnClickListener rightListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Confirm action of the leave dialog: it dismisses the dialog and clears its reference
			// before closing the screen.
			if(mCancelDialog != null){
				mCancelDialog.dismiss();
				mCancelDialog = null;
			}
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// The fields are cleared before anything else, so async results arriving later hit the
		// null checks in the handler, callbacks and views and return early.
		mBlueprintService = null;

		mName_edt = null;
		mDesc_edt = null;
		mHandler = null;
		mFileId = null;
		mProgress_layout = null;
		mAnimation = null;
		mEmpty_layout = null;
		mEmpty_textv = null;

		unregisterReceiver();
		stopDownload();

		isCommit = false;
		isDownloadDone = false;

		// This takes the same lock as doInBackground, so the core is released only when no render
		// is in progress.
		synchronized(BlueprintCreateActivity.this){
			if(muPDFCore != null){
				muPDFCore.onDestroy();
			}
			muPDFCore = null;
		}

		super.onDestroy();
	}

	/**
	 * Opens the PDF off the main thread and renders one square bitmap. The core exists only for
	 * the time of one render.
	 */
	class OpenFileAsyncTask extends AsyncTask<String, String, Bitmap>{
		@Override
		protected Bitmap doInBackground(String... filePath) {
			Bitmap bmp = null;
			if(mImgv != null){
				synchronized(BlueprintCreateActivity.this){
					try{
						bmp = null;
						// Any exception from opening or drawing leaves bmp null, which
						// onPostExecute shows as the empty state.
						muPDFCore = new MuPDFCore(BlueprintCreateActivity.this, filePath[0]);
						mImgv.setImageBitmap(null);
						// The bitmap and the area drawn into it are both mWidth by mWidth starting
						// at 0,0, matching the square layout set in initView.
						bmp = muPDFCore.drawPage(-3, mWidth, mWidth,
								0, 0, mWidth, mWidth);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// All four views are checked because onDestroy may have cleared them while the render
			// was running.
			if(mImgv != null && mProgress_layout != null && mEmpty_layout != null && mEmpty_textv != null){
				if(bmp != null){
					mImgv.setVisibility(View.VISIBLE);
					mImgv.setImageBitmap(bmp);
					mProgress_layout.setVisibility(View.GONE);
					mEmpty_layout.setVisibility(View.GONE);
					startOrStopAnim();//开始或结束帧动画
				}else{
					mImgv.setVisibility(View.GONE);
					mProgress_layout.setVisibility(View.GONE);
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv.setText(getString(R.string.blueprintcreate_text6));
					startOrStopAnim();//开始或结束帧动画
				}
			}
			// The core is released after every render, whatever the result; only the returned
			// bitmap is kept.
			if(muPDFCore != null){
				muPDFCore.onDestroy();
			}
			muPDFCore = null;
		}
	}
}
