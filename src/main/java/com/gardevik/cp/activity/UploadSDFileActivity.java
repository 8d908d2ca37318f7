/*
 * Lets the user browse external storage one folder at a time and pick a file, either to start an
 * upload screen or to hand the chosen path back to the calling screen. The current folder path is
 * kept in the path TextView, and the parallel items and paths lists let a list position be turned
 * back into a file. Upload broadcasts and service callbacks both reach the UI only as Messages on
 * mHandler. When an upload succeeds through onCallback, the chosen file is copied into the
 * document cache folder before the screen finishes.
 */
package com.gardevik.cp.activity;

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

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FileAdapter;
import com.gardevik.cp.util.FileComparator;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.BounceListView;
import com.gardevik.cp.widget.DownloadImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：UploadSDFileActivity
 * 浏览SD卡上的文件：选择文件进行上传，或将所选文件路径返回给调用方
 */
public class UploadSDFileActivity extends ListActivity implements View.OnClickListener, ThreadCallback {
    private Context context;
    private TextView path;
    private BounceListView fileList;
    private Dialog mDialog;
    ArrayList<File> search_files;//搜索出来的文件
    /**
     * Appended after the external storage directory in generatePath, so the cached copy lands
     * under external storage plus this segment.
     */
    private final String DOC_CACHE_PATH = FileCache.getCacheDir("document");
    
    /**
     * Absolute path of the file picked last; set in onListItemClick and read by the success branch
     * of mHandler, which copies it before clearing it.
     */
    private String mFilePath;
    /**
     * These what codes share mHandler with Constants.UPLOADINGROOTFILE and UPLOADINGFILE, so the
     * switch there depends on all of them being different.
     */
    private final int UPLOAD_START = 0;
    private final int UPLOAD_PROGRESS = 1;
    private final int UPLOAD_DONE = 2;
    private final int UPLOAD_FAILURE = 3;
    /**
     * When true, picking a file returns its path with setResult instead of opening the transfer
     * screen.
     */
    private boolean isResultActivity;
    private String targetUploadFileId;//文档模块上传文件所属父节点ID
	private Handler mHandler;
	private DownloadImageView mDownloadProsses;
	private DocumentService mDocumentService;
	private UploadFileReceiver mUploadFileReceiver;
	private int clickPos;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_layout);
        if(mDocumentService == null){
        	mDocumentService = new DocumentService(UploadSDFileActivity.this);
        }
        if(this.getIntent() != null) {
        	Bundle bundle = this.getIntent().getExtras();
        	// getExtras() is used without a null check, so the launching Intent is expected to
        	// carry extras.
        	targetUploadFileId = bundle.getString("targetId");
        	isResultActivity = getIntent().getBooleanExtra("isResultActivity", false);
            // -1 when absent; it is passed back unchanged as "pos" so the caller can tell which of
            // its entries asked for the file.
            clickPos = getIntent().getIntExtra("pos", -1);
        }
        setTitle(this);
        
        context = this;
        // The TextView has to be found before getFileDir, because getFileDir writes the folder
        // path into it.
        path = (TextView)findViewById(R.id.file_textview01);
        fileList = ((BounceListView)findViewById(android.R.id.list));
        // root is set by a field initializer, which runs when the object is built, so it already
        // has a value here even though it is declared further down.
        getFileDir(root);
        
        registerUploadFileReciver();
    }
	
	private void registerUploadFileReciver() {
		if (mUploadFileReceiver == null) {
			mUploadFileReceiver = new UploadFileReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.UploadFile.Start");
			filter.addAction("com.gardevik.mp.UploadFile.Progress");
			filter.addAction("com.gardevik.mp.UploadFile.failure");
			filter.addAction("com.gardevik.mp.UploadFile.Done");
			// Registered on the application context, so onDestroy must unregister from that same
			// context.
			getApplicationContext().registerReceiver(mUploadFileReceiver, filter);
		}
	}

	/**
	 * Describes the shared title bar as maps for TitleUtil: the left button routes clicks to
	 * onClick, and the root and right entries carry only their view ids.
	 */
	public void setTitle(Activity act){
    	Map<String,Object> layoutMap = new HashMap<String,Object>();
    	layoutMap.put("layoutId", R.layout.common_titlebar);
    	layoutMap.put("parent_id", R.id.common_titlebar_layout);
    	
    	List<Map<String,Object>> lists=new ArrayList<Map<String,Object>>();
    	//设置左侧
    	Map<String,Object> leftMap=new HashMap<String,Object>();
    	leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		lists.add(leftMap);
    	//设置中间
		Map<String,Object> titleMap = new HashMap<String,Object>();
		titleMap.put("view_id", R.id.common_titlebarcenter_txtv);
		titleMap.put("view_text", "SD卡文件");
		lists.add(titleMap);
		Map<String,Object> rootMap = new HashMap<String,Object>();
		rootMap.put("view_id", R.id.common_titlebarroot_btn);
    	lists.add(rootMap);
    	Map<String,Object> rightMap = new HashMap<String,Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		lists.add(rightMap);
		
    	TitleUtil.getTitleUtil().setTitle(act, layoutMap, lists, false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.common_titlebarleft_btn:
			case R.id.common_titlebarleft_imgv:
			case R.id.common_titlebarleft_layout:
				// Does the same as the back key in onKeyDown: it finishes at the storage root and
				// otherwise drops the last path segment.
				if (path.getText().toString().equals(root)) {
		            this.finish();
		        } else {
		            String filePath = path.getText().toString();
		            getFileDir(filePath.substring(0, filePath.lastIndexOf("/")));
		        }
				break;
		}
		
				
	}
	private String root = Environment.getExternalStorageDirectory().getPath();
	private ArrayList<String> paths = null;
	private ArrayList<String> items = null;

	/**
	 * Lists one folder: names starting with "." are skipped, folders come before files, and each
	 * group is sorted in File's natural order. items and paths are filled at matching indexes, so
	 * list position i maps to paths.get(i). A folder that cannot be listed gives a null array,
	 * which is treated as empty.
	 */
	public void getFileDir(String filePath) {
		File f = new File(filePath);
		paths = new ArrayList<String>();
		items = new ArrayList<String>();
		path.setText(filePath);
		ArrayList<File> directorys = new ArrayList<File>();
		ArrayList<File> pfiles = new ArrayList<File>();
		File[] files = f.listFiles();
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				directorys.add(file);
			} else {
				pfiles.add(file);
			}
		}
		Collections.sort(directorys);
		Collections.sort(pfiles);
		ArrayList<File> resultFiles = Util.combineArrayList(directorys, pfiles);
		for (int i = 0; i < resultFiles.size(); i++) {
			File file = resultFiles.get(i);
			items.add(file.getName());
			paths.add(file.getPath());
		}
		setListAdapter(new FileAdapter(UploadSDFileActivity.this, items, paths));
	}

	/**
	 * Builds the cache path from the text after the last "/", including the slash. For example,
	 * "/x/report.pdf" becomes external storage + DOC_CACHE_PATH + "/report.pdf". It returns null
	 * when storage is not mounted, the input is null or the input has no "/". Any older file with
	 * that name is deleted so the copy starts fresh.
	 */
	private String generatePath(String filePath) {
		String newPath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (filePath != null) {
				int _index = filePath.lastIndexOf("/");
				if (_index != -1) {
					String tempString = filePath.substring(_index);
					newPath = Environment.getExternalStorageDirectory() + DOC_CACHE_PATH + tempString;
					File mFile = new File(newPath);
					if (!mFile.getParentFile().exists()) {
						mFile.getParentFile().mkdirs();
					}
					if (mFile.exists()) {
						mFile.delete();
					}
				}
			}
		}
		return newPath;
	}

	/**
	 * Copies in 1024-byte chunks. If the source cannot be opened, that FileNotFoundException is an
	 * IOException, so the inner catch handles it and deletes the new empty target. If the target
	 * cannot be created, the outer catch handles it.
	 */
	private void copyFile(String filePath) {
		try {
			String newFilePath = generatePath(filePath);
			if (newFilePath != null) {
				FileOutputStream fos = new FileOutputStream(new File(newFilePath));
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(filePath);
					int i;
					byte[] bt = new byte[1024];
					while ((i = fis.read(bt)) != -1) {
						fos.write(bt, 0, i);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					new File(newFilePath).delete();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCallback(Object result, boolean isSuccess, int reqID) {
		if (mHandler != null && isSuccess) {
			Message msg = new Message();
			switch (reqID) {
			case Constants.UPLOADINGROOTFILE:
				msg.obj = result;
				msg.what = reqID;
				mHandler.sendMessage(msg);
				break;
			case Constants.UPLOADINGFILE:
				msg.obj = result;
				msg.what = reqID;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Like getFileDir, but it lists a list that is already given, such as search results, and
	 * sorts it with FileComparator. It does not skip names that start with ".".
	 */
	public void setFileList(ArrayList<File> files,String currentPath) {
		path.setText(currentPath);
		ArrayList<File> directorys = new ArrayList<File>();
		ArrayList<File> pfiles = new ArrayList<File>();
		paths = new ArrayList<String>();
		items = new ArrayList<String>();
		
		Iterator<File> item = files.iterator();
		while (item.hasNext()) {
			File file = item.next();
			if (file.isDirectory()) {
				directorys.add(file);
			} else {
				pfiles.add(file);
			}
		}
		FileComparator comparator = new FileComparator();
		Collections.sort(directorys, comparator);
		Collections.sort(pfiles, comparator);
		ArrayList<File> resultFiles = Util.combineArrayList(directorys, pfiles);
		for (int i = 0; i < resultFiles.size(); i++) {
			File file = resultFiles.get(i);
			items.add(file.getName());
			paths.add(file.getPath());
		}
		setListAdapter(new FileAdapter(context, items, paths));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes paths, which was built at the same indexes as the adapter's items.
		File file = new File(paths.get(position));
		if (!file.canRead()) {
			return;
		}
		if (file.isDirectory()) {// 文件夹
			getFileDir(paths.get(position));
		} else {
			mFilePath = file.getAbsolutePath();//保存（上传）文件路径
			long fileSize = file.length();
			// Closes any upload dialog still showing before the file is acted on.
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				
			}
			// Zero-length files are refused with a popup and go no further.
			if (fileSize == 0l) {
				DialogUtil.showPopupGreenwindow(UploadSDFileActivity.this, "上传的文件大小为0字节，不允许上传");
				return;
			} else {
				if(!isResultActivity){//进入文件上传
					goDocTransfer(file);
				}else{//将文件路径返回给调用方
					// Reuses the launching Intent, so its original extras are returned along with
					// filePath and pos.
					Intent intent = this.getIntent();
					intent.putExtra("filePath", file.getAbsolutePath());
					intent.putExtra("pos", clickPos);
					setResult(Activity.RESULT_OK, intent);
					this.finish();
				}
			}
		}
	}

	private void goDocTransfer(File file) {
		String fileName = file.getName();
		// When the name has no ".", lastIndexOf gives -1 and +1 gives 0, so the whole name is
		// used: "report.pdf" gives "pdf" and "README" gives "README".
		String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
		long fileSize = file.length();
		Intent intent = new Intent();
		intent.setClass(UploadSDFileActivity.this, FileTransferActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("transferType", 1);
		bundle.putString("fileName", fileName);
		bundle.putLong("fileSize", fileSize);
		bundle.putString("filePath", mFilePath);
		bundle.putString("fileExtension", fileExtension);
		if(targetUploadFileId != null && !targetUploadFileId.equals("")){//根据上传文件的父节点判断
			bundle.putString("targetId", targetUploadFileId);
		}else{
			// A null or empty target id falls back to the document module's root node.
			bundle.putString("targetId", DocumentFragment.rootId);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing here means pressing back on the transfer screen does not return to this
		// browser.
		finish();
	}
	
	/**
	 * The dialog cannot be cancelled with back, and the key listener also consumes the search key,
	 * so only the Cancel button closes it. Cancel dismisses the dialog and tells the request to
	 * stop.
	 */
	private void showUploadDialog(Activity activity) {
		mDialog = DialogUtil.showDialog(activity, activity.getLayoutInflater().inflate(R.layout.downloaddialog, null), "");
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					ret = true;
				}
				return ret;
			}
		});
		TextView mtext = (TextView) mDialog.findViewById(R.id.downloaddialog_msg);
		mtext.setText("正在上传,请稍候...");
		Button mCancel = (Button) mDialog.findViewById(R.id.downloaddialog_cancel);
		mDownloadProsses = (DownloadImageView) mDialog.findViewById(R.id.downloaddialog_process);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				stopDownload();
			}
		});
	}
	
	private void stopDownload() {
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if(mDocumentService != null && mDocumentService.mRequestAPI != null){
			// Clears the run flag of the service's request object so the running transfer loop can
			// stop.
			mDocumentService.mRequestAPI.setIsRun(false);
		}
	}

	public void refresh() {
		getFileDir(path.getText().toString());
	}

	/**
	 * For the back key it goes up one folder, or finishes at the root; it always returns true, so
	 * the default back handling never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (path.getText().toString().equals(root)) {
				finish();
			} else {
				String filepath = path.getText().toString();
				getFileDir(filepath.substring(0, filepath.lastIndexOf("/")));
			}
			return true;
		}
		return false;
	}
    
	@Override
	protected void onDestroy() {
		if(mUploadFileReceiver != null){
			// Must match the application-context registration in registerUploadFileReciver; the
			// receiver would otherwise stay registered after this screen is gone.
			getApplicationContext().unregisterReceiver(mUploadFileReceiver);
			mUploadFileReceiver = null;
		}
		path = null;
		fileList = null;
		paths = null;
		items = null;
		search_files = null;
		context = null;
		mFilePath = null;
		super.onDestroy();
	}

	public void toast(int resourceId) {
		Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	@SuppressWarnings("unused")
	private int fileCounts = 0;
	/**
	 * 根据文件路径递归累计文件的个数
	 */
	public int getFileCounts(String filePath) {
		File f = new File(filePath);
		File[] files = f.listFiles();
		fileCounts += files.length;
		for(File file : files){
			if(file.isDirectory()){
				getFileCounts(file.getPath());
			}
		}
		return 0;
	}
	
	/**
	 * Turns the four upload broadcast actions into mHandler messages, so all UI changes happen on
	 * the handler's thread.
	 */
	class UploadFileReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent.getAction().equals("com.gardevik.mp.UploadFile.Start")) {
				msg.what = UPLOAD_START;
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.mp.UploadFile.Progress")) {
				msg.what = UPLOAD_PROGRESS;
				msg.arg1 = intent.getIntExtra("position", 0);
				// The progress values default to 0 when the broadcast leaves them out.
				msg.arg2 = intent.getIntExtra("totalSize", 0);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.mp.UploadFile.Done")) {
				msg.what = UPLOAD_DONE;
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.mp.UploadFile.failure")) {
				msg.what = UPLOAD_FAILURE;
				// isCancel is carried in obj so the handler can skip the error dialog when the
				// user cancelled.
				msg.obj = intent.getBooleanExtra("isCancel",false);
				mHandler.sendMessage(msg);
			}
		}

	}
	{
		// Created in an instance initializer during construction, on the thread that builds the
		// Activity, so handleMessage runs on that thread's looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case UPLOAD_START:
						if (mDownloadProsses != null) {
							mDownloadProsses.invalidate();
						}
						break;
					case UPLOAD_PROGRESS:
						if (mDownloadProsses != null) {
							mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
						}
						break;
					case UPLOAD_DONE:
						if (mDialog != null) {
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
						// The failure dialog is shown only when obj is "false", meaning the upload
						// failed and the user did not cancel.
						if (msg.obj!=null && !Boolean.parseBoolean(msg.obj.toString())) {//上传失败且非用户取消
							//弹出上传失败提示
							DialogUtil.showDialog(UploadSDFileActivity.this, 0, getString(R.string.document_dialog_text1), 0, null);
						}
						break;
					case Constants.UPLOADINGROOTFILE:
					case Constants.UPLOADINGFILE:
						Intent resultIntent = new Intent();
						FileItem doc = (FileItem) msg.obj;
						Bundle bundle = new Bundle();
						bundle.putSerializable("fileItem", doc);
						resultIntent.putExtras(bundle);
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
						mDownloadProsses = null;
						// mFilePath must still hold the chosen file here; it is copied into the
						// document cache and only cleared after that.
						copyFile(mFilePath);
						mFilePath = null;
						// Result code 201, with the uploaded FileItem under "fileItem", is what
						// the caller receives after a successful upload.
						setResult(201, resultIntent);
						UploadSDFileActivity.this.finish();
						break;
					default:
						break;
				}
			}
		};
	}
}
