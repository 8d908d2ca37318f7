/*
 * Lets the user browse external storage from /sdcard and pick a file to upload. Each listing skips
 * dot-named entries and sorts directories and files separately before showing them. The back key
 * and the left title button climb one directory, or finish the activity at the root. A readable,
 * non-empty file is handed to FileTransferActivity with its name, size, path, extension and target
 * folder id. Upload broadcasts and successful upload callbacks both feed mHandler, which drives
 * the progress dialog. On a finished upload the handler copies the chosen file (mFilePath) into
 * the document cache, returns the FileItem with result code 201 and finishes.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FileAdapter;
import com.gardevik.cp.util.FileComparator;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.BounceListView;
import com.gardevik.cp.widget.DownloadImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传sd卡文件
 * 
 */
public class UploadSDFileActivity extends ListActivity implements View.OnClickListener, ThreadCallback{
	/**
	 * Cache subdirectory that generatePath places between the external storage root and the file
	 * name.
	 */
	private final String DOC_CACHE_PATH = FileCache.getCacheDir("document");
	/**
	 * Codes sent by UploadFileReceiver to mHandler. They share one switch with
	 * Constants.UPLOADINGROOTFILE and UPLOADINGFILE, so all six values must differ.
	 */
	private final int UPLOAD_START = 0x00;
	private final int UPLOAD_PROGRESS = 0x01;
	private final int UPLOAD_DONE = 0x02;
	private final int UPLOAD_FAILURE = 0x03;

	private Context context;
	/**
	 * Shows the current directory. Its text is what onClick, onKeyDown and refresh read to
	 * navigate, so it must always hold the listed path.
	 */
	private TextView path;
	/**
	 * Compared as a string with the path text; reaching it makes back finish the activity instead
	 * of climbing.
	 */
	private String root = "/sdcard";

	private BounceListView fileList;
	/**
	 * paths and items are parallel lists rebuilt on every listing; a ListView position indexes
	 * paths directly in onListItemClick.
	 */
	private ArrayList<String> paths = null;
	private ArrayList<String> items = null;
	private UploadFileReceiver mUploadFileReceiver;

	ArrayList<File> search_files;
	private int fileCounts = 0;
	
	/**
	 * Folder id from the "targetId" extra; when null or empty, uploads go to
	 * DocumentFragment.rootId instead.
	 */
	private String targetUploadFileId;
	
	private DocumentService mDocumentService;
	private Dialog mDialog;
	private DownloadImageView mDownloadProsses;
	/**
	 * Absolute path of the chosen file: set in onListItemClick, passed to copyFile by the handler,
	 * then cleared after done, failure or copy.
	 */
	private String mFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);
		if(mDocumentService == null){
			mDocumentService = new DocumentService(this);
		}
		if(getIntent() != null){
			targetUploadFileId = getIntent().getExtras().getString("targetId");
		}
		
		setTitle(this);
		context = this;
		path = (TextView) findViewById(R.id.file_textview01);
		fileList = (BounceListView) findViewById(android.R.id.list);
		getFileDir(root);
		// Registered on the application context, so onDestroy must unregister from that same
		// context.
		registerUploadFileReciver();
	}
	
	private void registerUploadFileReciver(){
		if (mUploadFileReceiver == null) {
			mUploadFileReceiver = new UploadFileReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.UploadFile.Start");
			filter.addAction("com.gardevik.mp.UploadFile.Progress");
			filter.addAction("com.gardevik.mp.UploadFile.failure");
			filter.addAction("com.gardevik.mp.UploadFile.Done");
			getApplicationContext().registerReceiver(mUploadFileReceiver, filter);
		}
	}

	/**
	 * Builds the config maps TitleUtil needs. The left button gets text and this activity as click
	 * listener, the center gets the title, and the root and right buttons get only their ids.
	 */
	public void setTitle(Activity context) {
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		// 左按钮
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		// title
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		centerMap.put("view_text", "SD卡文件");
		viewDatas.add(centerMap);
		// root button
		Map<String, Object> rightRoot = new HashMap<>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);
		// right button
		Map<String, Object> rightMap = new HashMap<>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			// Same navigation as the back key in onKeyDown.
			if ((path.getText().toString()).equals(root)) {
				finish();
			} else {
				String tPath = path.getText().toString();
				// Cuts at the last slash, e.g. "/sdcard/Download/docs" becomes "/sdcard/Download".
				// The root check above stops before "/sdcard" would be cut.
				String pPath = tPath.substring(0, tPath.lastIndexOf("/"));
				getFileDir(pPath);
			}
			break;
		}
	}

	/**
	 * Lists filePath into paths and items and installs a new FileAdapter. Directories and files
	 * are sorted separately and passed to Util.combineArrayList with dirList first.
	 */
	public void getFileDir(String filePath) {
		File file = new File(filePath);
		paths = new ArrayList<String>();
		items = new ArrayList<String>();
		path.setText(filePath);

		ArrayList<File> dirList = new ArrayList<File>();
		ArrayList<File> fileList = new ArrayList<File>();
		File[] files = file.listFiles();
		// listFiles returns null for a missing, unreadable or non-directory path; an empty array
		// then yields an empty list.
		if (files == null) {
			files = new File[0];
		}
		for (File f : files) {
			// 去除隐藏文件
			if (!f.getName().startsWith(".")) {
				if (f.isDirectory())
					dirList.add(f);
				else
					fileList.add(f);
			}
		}
		// File's natural order compares pathnames, which on Android's Unix file system is
		// case-sensitive, so "B.txt" sorts before "a.txt".
		Collections.sort(dirList);
		Collections.sort(fileList);
		ArrayList<File> list = Util.combineArrayList(dirList, fileList);

		for (int i = 0; i < list.size(); i++) {
			File f = list.get(i);
			items.add(f.getName());
			paths.add(f.getPath());
		}

		FileAdapter adapter = new FileAdapter(UploadSDFileActivity.this, items, paths);
		setListAdapter(adapter);
	}
	
	/**
	 * 生成路径
	 */
	private String generatePath(String filepath){
		String path = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& filepath!=null
				&& filepath.lastIndexOf("/")!=-1) {
			// Keeps the leading slash, e.g. "/sdcard/docs/a.pdf" gives "/a.pdf", so no separator
			// is needed in the concatenation below.
			String fileName = filepath.substring(filepath.lastIndexOf("/"));
			path = Environment.getExternalStorageDirectory() + DOC_CACHE_PATH + fileName;
			File outputFile = new File(path);
			if(!outputFile.getParentFile().exists()){
				outputFile.getParentFile().mkdirs();
			}
			if(outputFile.exists()){
				outputFile.delete();
			}
		}
		return path;
	}

	/**
	 * 复制文件
	 */
	private void copyFile(String oldPath) {
		try {
			int byteread = 0;
			
			String newPath = generatePath(oldPath);
			if(newPath == null){
				return;
			}
			
			// A missing source fails inside the inner try, since FileNotFoundException is an
			// IOException, and the finally still closes fs; the outer catch only sees failure to
			// create the output.
			FileOutputStream fs = new FileOutputStream(new File(newPath)); 
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(oldPath); // 读入原文件
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		if(mHandler == null || !success){
			return;
		}
		
		Message msg = new Message();
		switch (callid) {
		case Constants.UPLOADINGROOTFILE:
			msg.obj = object;
			msg.what = callid;
			mHandler.sendMessage(msg);
			break;
		case Constants.UPLOADINGFILE:
			msg.obj = object;
			msg.what = callid;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created with the no-argument constructor during construction, so it handles messages on the
	 * looper of the thread that built the activity.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPLOAD_START:
				if(mDownloadProsses!=null){
					mDownloadProsses.invalidate();
				}
				break;
			case UPLOAD_PROGRESS:
				if(mDownloadProsses!=null){
					// arg1 is the transferred position and arg2 the total size from the progress
					// broadcast, both defaulting to 0.
					mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
				}
				break;
			case UPLOAD_DONE:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				mDialog = null;
				mDownloadProsses = null;
				mFilePath = null;
				break;
			case UPLOAD_FAILURE:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				mDialog = null;
				mDownloadProsses = null;
				mFilePath = null;
				// The error dialog shows only when "isCancel" was false; a user cancel sends true
				// and fails silently.
				if(msg.obj!= null &&  !Boolean.parseBoolean(msg.obj.toString())){
					DialogUtil.showDialog(UploadSDFileActivity.this, 0, getString(R.string.document_dialog_text1), 0, null);
				}
				break;
			// The file is copied into the cache before mFilePath is cleared; the FileItem then
			// goes back as result code 201 and the activity finishes.
			case Constants.UPLOADINGROOTFILE:
				if(mDialog != null){
					mDialog.dismiss();
					mDialog = null;
				}
				
				mDownloadProsses = null;
				copyFile(mFilePath);
				mFilePath = null;
				Intent resultIntent = new Intent();
				FileItem item = (FileItem)msg.obj;
				Bundle reboudle = new Bundle();
				reboudle.putSerializable("fileItem",item);
				resultIntent.putExtras(reboudle);
				setResult(201, resultIntent);
				finish();
				break;
			case Constants.UPLOADINGFILE:
				if(mDialog != null){
					mDialog.dismiss();
					mDialog = null;
				}
				mDownloadProsses = null;
				copyFile(mFilePath);
				mFilePath = null;
				Intent reResultIntent = new Intent();
				FileItem reFileItem = (FileItem)msg.obj;
				Bundle reReboudle = new Bundle();
				reReboudle.putSerializable("fileItem",reFileItem);
				reResultIntent.putExtras(reReboudle);
				setResult(201, reResultIntent);
				finish();
				break;
			}
		}
		
	};

	/**
	 * Shows a given file list under filePath. Unlike getFileDir it keeps hidden entries and orders
	 * with FileComparator.
	 */
	public void setFileList(ArrayList<File> files, String filePath) {
		path.setText(filePath);

		ArrayList<File> dirList = new ArrayList<File>();
		ArrayList<File> fileList = new ArrayList<File>();

		paths = new ArrayList<String>();
		items = new ArrayList<String>();

		for (File f : files) {
			if (f.isDirectory()) {
				dirList.add(f);
			} else {
				fileList.add(f);
			}
		}

		Comparator<File> comp = new FileComparator();
		Collections.sort(dirList, comp);
		Collections.sort(fileList, comp);

		ArrayList<File> list = Util.combineArrayList(dirList, fileList);

		for (int i = 0; i < list.size(); i++) {
			File f = list.get(i);
			items.add(f.getName());
			paths.add(f.getPath());
		}

		FileAdapter adapter = new FileAdapter(context, items, paths);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// paths and the adapter come from the same loop, so position maps straight to an entry.
		File file = new File(paths.get(position));
		// Unreadable entries are ignored with no feedback.
		if (file.canRead())
			if (file.isDirectory()) {
				getFileDir(paths.get(position));
			} else {  //进行上传操作
				mFilePath = file.getAbsolutePath();
				String fileName;
				fileName = file.getName();
				// Text after the last dot: "a.tar.gz" gives "gz". A name without a dot gives
				// lastIndexOf -1, so +1 starts at 0 and "README" yields "README".
				String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
				long size = file.length();
				if(mDialog!=null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				// Zero-byte files are refused with a popup; only non-empty files reach
				// FileTransferActivity.
				if(size == 0){
					DialogUtil.showPopupGreenwindow(this, "上传的文件大小为0字节，不允许上传");
				}else{
					Intent uploadItent = new Intent();
					uploadItent.setClass(this, FileTransferActivity.class);
					Bundle uploadBundle = new Bundle();
					uploadBundle.putInt("transferType", 1);
					uploadBundle.putString("fileName", fileName);
					uploadBundle.putLong("fileSize", size);
					uploadBundle.putString("filePath", mFilePath);
					uploadBundle.putString("fileExtension", fileExtension);
					if(targetUploadFileId != null && !targetUploadFileId.equals("")){
						uploadBundle.putString("targetId", targetUploadFileId);
					}else{
						uploadBundle.putString("targetId", DocumentFragment.rootId);
					}
					uploadItent.putExtras(uploadBundle);
					startActivity(uploadItent);
					// Finishing here removes the picker from the back stack once the transfer
					// screen starts.
					finish();
				}
			}
	}
	
	/**
	 * Shows a non-cancelable progress dialog that swallows the search key. It keeps its
	 * DownloadImageView in mDownloadProsses for the handler's progress updates; the cancel button
	 * dismisses it and calls stopDownload.
	 */
	private void showUploadDialog(Activity context){
		View view = context.getLayoutInflater().inflate(R.layout.downloaddialog, null);
		mDialog = DialogUtil.showDialog(context, view, "");
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
		TextView title = (TextView) mDialog.findViewById(R.id.downloaddialog_msg);
		title.setText("正在上传,请稍候...");
		final Button cancelButton = (Button)mDialog.findViewById(R.id.downloaddialog_cancel);
		mDownloadProsses = (DownloadImageView)mDialog.findViewById(R.id.downloaddialog_process);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mDialog!=null){
					mDialog.dismiss();
				}
				stopDownload();
			}
		});
	}
	
	/**
	 * Drops the progress view and clears the run flag on the service's request API.
	 */
	private void stopDownload(){
		if(mDownloadProsses!=null){
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if(mDocumentService!=null && mDocumentService.mRequestAPI!=null){
			mDocumentService.mRequestAPI.setIsRun(false);
		}
	}

	/**
	 * Re-lists the directory currently shown in the path text.
	 */
	public void refresh() {
		String nPath = path.getText().toString();
		getFileDir(nPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 点击了手机上 的返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((path.getText().toString()).equals(root)) {
				finish();
			} else {
				String tPath = path.getText().toString();
				String pPath = tPath.substring(0, tPath.lastIndexOf("/"));
				getFileDir(pPath);
			}
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		if (mUploadFileReceiver != null) {
			getApplicationContext().unregisterReceiver(mUploadFileReceiver);
			mUploadFileReceiver = null;
		}
		
		this.path = null;
		this.fileList = null;
		this.paths = null;
		this.items = null;
		this.search_files = null;
		this.context = null;
		this.mFilePath = null;
		super.onDestroy();
	}

	public void toast(int resId) {
		Toast.makeText(UploadSDFileActivity.this, resId, Toast.LENGTH_LONG).show();
	}

	public void toast(String mess) {
		Toast.makeText(UploadSDFileActivity.this, mess, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Adds the entry count of path, and recursively of each subdirectory, to the fileCounts field;
	 * the total is read from that field, not from the return value.
	 */
	public int getFileCounts(String path){
		File file = new File(path);
		File[] files = file.listFiles();
		fileCounts+=files.length;
		for (File f : files) {
			if (f.isDirectory()) {
				getFileCounts(f.getPath());
			}
		}
		return 0;
	}
	
	/**
	 * Maps the four upload actions to handler codes. Progress carries the "position" and
	 * "totalSize" extras; failure carries "isCancel", defaulting to false.
	 */
	class UploadFileReceiver extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if(intent.getAction().equals("com.gardevik.mp.UploadFile.Start")){				
				msg.what = UPLOAD_START;
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.mp.UploadFile.Progress")){
				msg.what = UPLOAD_PROGRESS;
				msg.arg1 = intent.getIntExtra("position", 0);
				msg.arg2 = intent.getIntExtra("totalSize", 0);
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.mp.UploadFile.Done")){
				msg.what = UPLOAD_DONE;
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.mp.UploadFile.failure")){
				msg.what = UPLOAD_FAILURE;
				msg.obj = intent.getBooleanExtra("isCancel", false);
				mHandler.sendMessage(msg);
			}
		}	
	}
}
