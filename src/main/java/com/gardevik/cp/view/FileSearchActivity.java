/*
 * Lets the user search documents over the network and open a result. Pressing Enter or tapping the
 * search button calls DocumentService.searchFile, whose ThreadCallback answer is posted to
 * mHandler; the handler stores the returned FileItem list, builds one row view per item and binds
 * them to the list. Tapping a row picks a viewer by file extension, asks the service whether a
 * model can be viewed online, or starts DownloadFileService for the file. Download broadcasts are
 * turned by DownloadDocumentOnlineReceiver into handler messages that drive a progress dialog and
 * then open the file. The files list, the prebuilt views list and the adapter share state, so
 * initViews must run whenever files changes and before the adapter is refreshed.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.R;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the click, item-click, ThreadCallback and pull-down listener, so it
 * passes itself to the views and to DocumentService. The lint warning is suppressed for the
 * anonymous mHandler declared below.
 */
@SuppressLint("HandlerLeak")
public class FileSearchActivity extends Activity implements OnClickListener,OnItemClickListener,ThreadCallback,OnPullDownListener{
	
	/**
	 * Holds its own reference to the result list, which the handler reassigns on each search, and
	 * returns rows from views rather than inflating them.
	 */
	private SearchFileItemAdapter mAdapter;
	private LayoutInflater inflater;
	/**
	 * Prebuilt row views, index-aligned with files; getView returns views.get(position), so this
	 * list must hold as many entries as the adapter's files.
	 */
	public ArrayList<View> views = new ArrayList<View>();
	private PullDownView mPullDownView ;
	private ListView lv_files;
	/**
	 * Starts empty and is replaced by the list object that arrives with each search result.
	 */
	private List<FileItem> files = new ArrayList<FileItem>();
	private LinearLayout mBackLayout;
	private ImageView mDelete_imgv;
	private EditText mSearch_edt;
	private String mQuery_str;
	private TextView mSearch_view;
	private TextView mSearch_result_msg;
	private DocumentService mDocumentService;
	private DocumentDao mDocumentDao;
	private LinearLayout mLoadingLayout;
	
	private DownloadFileService mDownloadFileService = new DownloadFileService();
	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
	private DownloadImageView mDownloadProsses;
	private Dialog mDialog ;
	private ProgressBar mDownloadProgressBar;
	/**
	 * Static holder for the row waiting on the online-viewability answer; the ISCANLOOKUP handler
	 * case reads its id, name and revision number.
	 */
	private static FileItem currentClickFile;
	
	/**
	 * The null check makes repeated calls register only one receiver. The filter takes the start,
	 * progress, done and failure actions that onReceive tests for.
	 */
	private void registerDownloadAttachmentReciver(){
		if(mDownloadDocumentOnlineReceiver == null){
			mDownloadDocumentOnlineReceiver= new DownloadDocumentOnlineReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.DownloadFile.Start");
			filter.addAction("com.gardevik.mp.DownloadFile.Progress");
			filter.addAction("com.gardevik.mp.DownloadFile.Done");
			filter.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadDocumentOnlineReceiver,filter);
		}
	}
			 
	/**
	 * Clearing the field after unregistering lets a later register call create a fresh receiver,
	 * and makes a second unregister call do nothing.
	 */
	public void UnRegisterDownloadAttachmentReciver(){
		if(mDownloadDocumentOnlineReceiver != null){
			unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, and setFeatureInt for the
		// custom title only after it, so these steps cannot be reordered.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_search);
		registerDownloadAttachmentReciver();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.search_titlebar);
		initView();
	}
	
	/**
	 * The DAO comes from ActivityManagerUtil by the key "DocumentDao". The adapter starts on the
	 * empty files list, so nothing is shown until the first search result arrives.
	 */
	private void initView(){
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(this);
		}
		if(mAdapter == null){
			mAdapter = new SearchFileItemAdapter(this, files, this); 
		}
		inflater = LayoutInflater.from(this);
		mPullDownView = (PullDownView)findViewById(R.id.searchfile_pull_down_view);
		mPullDownView.notifyDidInfromation();
		mPullDownView.notifyDidRefresh();
		mPullDownView.showFooterView(false);
	    mPullDownView.setOnPullDownListener(this);
		lv_files =  mPullDownView.getListView();
		mBackLayout = (LinearLayout) findViewById(R.id.common_titlebarleft_layout);
		mBackLayout.setOnClickListener(this);
		mDelete_imgv = (ImageView) findViewById(R.id.filesearch_delete_imgv);
		mDelete_imgv.setOnClickListener(this);
		mSearch_edt = (EditText) findViewById(R.id.file_search_edt);
		// When the field is touched it takes focus, the clear icon and a hint about keyword and
		// extension search appear, and the keyboard opens. Returning false lets the EditText still
		// handle the touch itself.
		mSearch_edt.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				mSearch_edt.requestFocus(); 
				mSearch_edt.setFocusable(true); 
				mSearch_edt.setFocusableInTouchMode(true);
				mDelete_imgv.setVisibility(View.VISIBLE);
				mSearch_result_msg.setText("支持关键字和扩展名搜索，如‘doc’");
				showKeyboard(mSearch_edt);
				return false;
			}
		});
		
		// Enter starts a search only while no ProgressUtil dialog is showing. It then drops focus,
		// hides the clear icon and keyboard, and searches only if the network is available.
		// Returning false leaves the key event to the default handling.
		mSearch_edt.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if(keyCode == KeyEvent.KEYCODE_ENTER && !ProgressUtil.isShow()){	
						mSearch_edt.setFocusable(false); 
						mSearch_edt.setFocusableInTouchMode(true);
						mDelete_imgv.setVisibility(View.GONE);
						hideKeyboard(v);
						if(NetworkUtil.isAvailable(FileSearchActivity.this)){
							searchFile();
						}else{
							Toast.makeText(FileSearchActivity.this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
						}
				}
				return false;
			}
		});
		
		mSearch_view = (TextView) findViewById(R.id.do_research_btn);
		mSearch_view.setOnClickListener(this);
		mSearch_result_msg = (TextView) findViewById(R.id.search_result_msg);
		mLoadingLayout = (LinearLayout) findViewById(R.id.search_progress_layout);
	}

	/**
	 * The back area closes the activity and the clear icon empties the field. The search button
	 * goes through the same network check as the Enter key.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_layout:
			finish();
			break;
		case R.id.filesearch_delete_imgv:
			mSearch_edt.setText("");
			break;
		case R.id.do_research_btn:
			hideKeyboard(v);
			if(NetworkUtil.isAvailable(FileSearchActivity.this)){
				searchFile();
			}else{
				Toast.makeText(FileSearchActivity.this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
			}		
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a searching message and the loading layout, which stay until the handler gets a
	 * SEARCHFILE or -1 message. The result arrives later through onCallback.
	 */
	private void searchFile(){
		mQuery_str = mSearch_edt.getText().toString();
		mSearch_result_msg.setText("正在搜索...");
		mLoadingLayout.setVisibility(View.VISIBLE);
		mDocumentService.searchFile(mQuery_str,this);
	}
	
	/**
	 * Calls both showSoftInputFromInputMethod with the window token and showSoftInput on the view
	 * itself to ask for the keyboard.
	 */
	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
	}

	/**
	 * Hides the keyboard only when the InputMethodManager reports itself active.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
		}
	} 
	
	/**
	 * Rebuilds one row per item in the given list, in the same order, so the adapter can return
	 * views.get(position). The checkbox is hidden in every row.
	 */
	private void initViews(List<FileItem> files){
		this.views.clear();
		int i=0;
		for(i=0;i<files.size();i++){
			View view = this.inflater.inflate(R.layout.file_item, null, false);
			CheckBox cb = (CheckBox) view.findViewById(R.id.iv_file_choose);
			cb.setVisibility(View.INVISIBLE);
			ImageView img = (ImageView) view.findViewById(R.id.iv_file_icon);
			TextView tx =(TextView) view.findViewById(R.id.tv_file_name);
			TextView txmsg =(TextView) view.findViewById(R.id.tv_file_msg);
			ImageView mDownloadFileIcon = (ImageView)view.findViewById(R.id.file_download_icon);
			FileItem item = files.get(i);
			// Folders never show the download icon. For a file, DAO type 0 shows the icon only
			// once isDownComplete is true, and type 1 shows it with no completeness check.
			if(!item.isFolder()){
				if(mDocumentDao.getFileItemType(item.getId()) ==0){
					if(mDocumentDao.isDownComplete(item.getId())){//判断下载的文件是否完整
						mDownloadFileIcon.setVisibility(View.VISIBLE);
					}
				}else if(mDocumentDao.getFileItemType(item.getId()) ==1){
					mDownloadFileIcon.setVisibility(View.VISIBLE);
				}
			}
			
			txmsg.setVisibility(View.VISIBLE);
			// A folder row shows its full name and creation date. A file row shows an icon chosen
			// by extension, then the date and formatted size separated by four spaces.
			if(item.isFolder()){
				img.setImageResource(R.drawable.folder);
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())));
				tx.setText(item.getFullName());
			}else{
				img.setImageResource(Util.getFileIcon(item.getExtension()));
				txmsg.setText(Util.getDateString(new Date(item.getCreateTime())).concat("    ").concat(Util.convertFileSize(item.getSize())));
				// The server wraps matched text in a highlight-search span. It is rewritten as a
				// font color tag so that Html.fromHtml colours the matched part of the name.
				String name=item.getName().replace("<span class='highlight-search'>","<font color=\"#5691fd\">").replace("</span>","</font>");
				tx.setText(Html.fromHtml(name));
			}
			
			views.add(view);
		}

	}

	/**
	 * Acts only on row views whose id is file_item, and only when the network is available;
	 * otherwise it shows a network-unavailable toast.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (view.getId()) {
		case R.id.file_item:
			if(NetworkUtil.isAvailable(this)){
				// The highlight span tags are removed so the plain file name is passed on to
				// viewers, downloads and dialogs.
				String name=files.get(position).getName().replace("<span class='highlight-search'>","").replace("</span>","");
				// Extensions are compared ignoring case: dwg goes to ModelBrowser, pdf to
				// MuPDFActivity, the next group to ModelFileActivity, gcl10 only gets a toast, and
				// the long model list first asks the server whether it can be viewed online.
				if(files.get(position).getExtension().equalsIgnoreCase("dwg")){
					Intent intent=new Intent();
					intent.putExtra("fileId", files.get(position).getId());
					intent.putExtra("fileName", name);
					intent.putExtra("revisionNumber", files.get(position).getRevisionNumber());
					intent.setClass(this, ModelBrowser.class);
					startActivity(intent);
				}else if(files.get(position).getExtension().equalsIgnoreCase("pdf")){
					// The download URL is built from the Constants.api_downloadFile format with
					// the current workspace id, the file id and the current token. MuPDFActivity
					// receives it in the bundle together with a BluePrintBean holding the id and
					// the plain name.
					String downlod_url = String
							.format(Constants.api_downloadFile,
									Constants.currentWorkspaceId, files
											.get(position).getId(),
									Constants.currentToken);
					String file_id=files.get(position).getId();
					BluePrintBean blueprint=new BluePrintBean();
					blueprint.setId(file_id);
					blueprint.setName(name);
					Intent intent = new Intent(this,MuPDFActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					Bundle bundle=new Bundle();
					bundle.putSerializable("bluePrint", blueprint);
					bundle.putString("downloadUrl",downlod_url);
					intent.putExtras(bundle);
					startActivity(intent);
					intent.putExtra("horizontalscrolling", false);
				}else if(files.get(position).getExtension().equalsIgnoreCase("GZB4") || files.get(position).getExtension().equalsIgnoreCase("gbq4") 
						|| files.get(position).getExtension().equalsIgnoreCase("gtb4") || files.get(position).getExtension().equalsIgnoreCase("gbg9") || files.get(position).getExtension().equalsIgnoreCase("gpb9")
						|| files.get(position).getExtension().equalsIgnoreCase("gpe9")|| files.get(position).getExtension().equalsIgnoreCase("gbq4")){
					Intent intent=new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("modelId", files.get(position).getId());
					bundle.putString("fileName", files.get(position).getName());
					intent.putExtras(bundle);
					intent.setClass(this, ModelFileActivity.class);
					startActivity(intent);
				}else if(files.get(position).getExtension().equalsIgnoreCase("gcl10")){
					Toast.makeText(this, "暂不支持该模型文件,请下载后再查看！", Toast.LENGTH_SHORT).show();
				}else if(files.get(position).getExtension().equalsIgnoreCase("rvt") || files.get(position).getExtension().equalsIgnoreCase("guc")
						|| files.get(position).getExtension().equalsIgnoreCase("tmt") || files.get(position).getExtension().equalsIgnoreCase("rfa")
						|| files.get(position).getExtension().equalsIgnoreCase("rte") || files.get(position).getExtension().equalsIgnoreCase("ifc")
						|| files.get(position).getExtension().equalsIgnoreCase("nwd") || files.get(position).getExtension().equalsIgnoreCase("dwf")
						|| files.get(position).getExtension().equalsIgnoreCase("fbx") || files.get(position).getExtension().equalsIgnoreCase("3ds")
						|| files.get(position).getExtension().equalsIgnoreCase("dxf") || files.get(position).getExtension().equalsIgnoreCase("model")
						|| files.get(position).getExtension().equalsIgnoreCase("session") || files.get(position).getExtension().equalsIgnoreCase("exp")
						|| files.get(position).getExtension().equalsIgnoreCase("dlv3") || files.get(position).getExtension().equalsIgnoreCase("CATPart")
						|| files.get(position).getExtension().equalsIgnoreCase("CATProduct") || files.get(position).getExtension().equalsIgnoreCase("cgr")
						|| files.get(position).getExtension().equalsIgnoreCase("dgn") || files.get(position).getExtension().equalsIgnoreCase("prp")
						|| files.get(position).getExtension().equalsIgnoreCase("prw") || files.get(position).getExtension().equalsIgnoreCase("prt")
						|| files.get(position).getExtension().equalsIgnoreCase("sldprt") || files.get(position).getExtension().equalsIgnoreCase("asm")
						|| files.get(position).getExtension().equalsIgnoreCase("sldasm") || files.get(position).getExtension().equalsIgnoreCase("ipt")
						|| files.get(position).getExtension().equalsIgnoreCase("nwc") || files.get(position).getExtension().equalsIgnoreCase("iam")
						|| files.get(position).getExtension().equalsIgnoreCase("ipj") || files.get(position).getExtension().equalsIgnoreCase("g")
						|| files.get(position).getExtension().equalsIgnoreCase("neu") || files.get(position).getExtension().equalsIgnoreCase("igs")
						|| files.get(position).getExtension().equalsIgnoreCase("iges") || files.get(position).getExtension().equalsIgnoreCase("stp")
						|| files.get(position).getExtension().equalsIgnoreCase("step") || files.get(position).getExtension().equalsIgnoreCase("stl")
						|| files.get(position).getExtension().equalsIgnoreCase("sat") || files.get(position).getExtension().equalsIgnoreCase("skp")){
					// The row is saved in the static field because the answer comes back later in
					// the handler. The progress dialog is dismissed in the ISCANLOOKUP or -1
					// handler cases.
					currentClickFile = files.get(position);
					ProgressUtil.showProgressDialog(this,"加载中...");
					isCanLookUpOnLine(currentClickFile);
				}else{
					// Any other extension is opened locally if possible. The DAO's stored name is
					// used when it has one, otherwise the plain search name.
					String fileName = name;
					if(mDocumentDao.getFileItemName(files.get(position).getId())!=null)
						fileName = mDocumentDao.getFileItemName(files.get(position).getId());
					
					// fileInDownloadFolder returns null when the name resolves outside the
					// download folder, so such a name is never opened and goes on to the download
					// branch.
					File file = fileInDownloadFolder(fileName.replace("<span class='highlight-search'>","").replace("</span>",""));
					// A local copy opens when the DAO marks the download complete, or when the DAO
					// type is 1 and the file exists on disk.
					if(file != null && mDocumentDao.isDownComplete(files.get(position).getId())){
						Util.openFile(this, file);
					}else if(mDocumentDao.getFileItemType(files.get(position).getId())==1 && file != null && file.exists()){
						Util.openFile(this, file);
					}else{
						// Only files up to 20 MB (1024*1024*20 = 20,971,520 bytes) are downloaded.
						// For example a 25,000,000-byte file gets the download notice toast
						// instead.
						if(files.get(position).getSize()<=1024*1024*20)
							startDownloadOnline(this, String.format(Constants.api_downloadFile,
									Constants.currentWorkspaceId, files
									.get(position).getId(), Constants.currentToken),name,files.get(position).getId(),files.get(position).getSize(),files.get(position).getExtension());
						else
							Toast.makeText(this, getString(R.string.document_download_notice1), Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Asks the service whether the model can be viewed online; the string answer comes back
	 * through onCallback with the ISCANLOOKUP id.
	 */
	private void isCanLookUpOnLine(FileItem file){
		mDocumentService.isCanLookup(file.getId(),this);
	}
	
	/**
	 * Starts DownloadFileService with the URL, name, id, size and extension as extras, then opens
	 * the progress dialog. The service's progress then arrives as broadcasts handled by the
	 * receiver.
	 */
	private void startDownloadOnline(Activity context,String url,String fileName,String fileId,int filesize,String fileExtension){
		Intent service = new Intent(context, mDownloadFileService.getClass());
		service.putExtra("url", url);
		service.putExtra("fullname", fileName);
		service.putExtra("fileid", fileId);
		service.putExtra("fileSize", filesize);
		service.putExtra("fileExtension", fileExtension);
			context.startService(service);
		showDownloadDialogOnline(this,fileName);
	}
	
	/**
	 * The dialog cannot be cancelled with back, so the exit image is the only way to close it.
	 * That image also stops the download and deletes the partial file. The title shows the name
	 * cut by Util.subStringForName with 8.
	 */
	private void showDownloadDialogOnline(Activity context, final String fileName){
		mDialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.downloaddialog_online, null), "scanonline");
		mDialog.setCancelable(false);
		ImageView cancelImg = (ImageView) mDialog.findViewById(R.id.document_quota_title_exit);
		TextView titleName = (TextView) mDialog.findViewById(R.id.document_download_online_title_txtv);
		titleName.setText(Util.subStringForName(fileName,8));
			cancelImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mDialog!=null)
					mDialog.dismiss();
				stopDownload(fileName);
			}
		});
		// Saved so the handler's DOWNLOAD_START and DOWNLOAD_PROGRESS cases can set the maximum
		// and the current position.
		mDownloadProgressBar = (ProgressBar) mDialog.findViewById(R.id.document_download_online_progress);

	}
	
	/**
	 * Deletes the partial file, then interrupts every thread held in DownloadFileService.mThreads.
	 * The try/catch keeps one failing interrupt from stopping the loop, and the static
	 * stopDownload is called afterwards.
	 */
	private void stopDownload(String fileName){
		deleteTempFile(fileName);
		if(DownloadFileService.mThreads != null &&!DownloadFileService.mThreads.isEmpty() ){
			for( Thread thread : DownloadFileService.mThreads.values()){
				try{
					thread.interrupt();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		if(mDownloadProsses != null){
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if(mDownloadFileService!=null)
			DownloadFileService.stopDownload();
	
	}
	
	/**
	 * The file is resolved through fileInDownloadFolder, so names that resolve outside the
	 * download folder are never deleted.
	 */
	public void deleteTempFile(String fileName){
		File file = fileInDownloadFolder(fileName);
		if(file != null && file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Joins the name onto SD_PATH, then compares canonical paths. The file is returned only if it
	 * resolves inside the folder, with an empty SD_PATH meaning the current directory. For example
	 * "a.doc" stays inside and is returned, while "../a.doc" resolves above the folder and gives
	 * null. An IOException also gives null.
	 */
	private static File fileInDownloadFolder(String fileName){
		File file = new File(FileDownloadService.SD_PATH.concat(fileName));
		try{
			String base = new File(FileDownloadService.SD_PATH.length() == 0 ? "." : FileDownloadService.SD_PATH).getCanonicalPath();
			// The trailing separator stops a sibling folder whose name only starts with the base
			// name from passing the prefix test.
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base) ? file : null;
		}catch(IOException e){
			return null;
		}
	}
	
	/**
	 * Message codes for the download broadcasts; the handler also handles -1 for failed callbacks
	 * and the Constants SEARCHFILE and ISCANLOOKUP codes.
	 */
	private final int DOWNLOAD_START = 0x01;
	private final int DOWNLOAD_PROGRESS = 0x02;
	private final int DOWNLOAD_DONE = 0x03;
	private final int DOWNLOAD_FAILURE = 0x04;
	
	/**
	 * Created in a field initializer with no Looper argument, so it binds to the thread that
	 * builds the activity. The receiver and onCallback post messages here, and the views are only
	 * updated inside this handler.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// A failed search or lookup clears both the loading layout and the progress dialog,
			// since either request may have shown one.
			case -1:// request failed
				mLoadingLayout.setVisibility(View.GONE);
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(FileSearchActivity.this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD_START:
				if( mDownloadProgressBar != null){
					mDownloadProgressBar.setMax(msg.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if( mDownloadProgressBar != null){
					mDownloadProgressBar.setProgress(msg.arg1);
				}
				break;
			// After the dialog closes, the row views are rebuilt so the download icon reflects the
			// new DAO state. The list is scrolled back to the top and the downloaded file is
			// opened, if its broadcast name resolves inside the folder.
			case DOWNLOAD_DONE:
				if(mDialog != null){
					mDialog.dismiss();
					mDialog=null;
					mDownloadProsses=null;
				}
				mAdapter.files = files;
				initViews(files);
				lv_files.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(0);
				File file = fileInDownloadFolder((String)msg.obj);
				if(file != null){
					Util.openFile(FileSearchActivity.this, file);
				}
				break;
			// On failure the partial file is deleted, a toast reports that opening failed, and
			// stopDownload interrupts the remaining download threads.
			case DOWNLOAD_FAILURE:
				if( mDialog != null){
					mDialog.dismiss();
					mDialog=null;
					mDownloadProsses=null;
				}
				String fileName = (String) msg.obj;
				deleteTempFile(fileName);
				Toast.makeText(FileSearchActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
				stopDownload(fileName);
				break;
				// Takes the result list as the new files. initViews runs before setAdapter so
				// getView finds a row for each position. An empty result still rebinds the
				// adapter, which clears the old rows and shows a zero count.
				case Constants.SEARCHFILE:// search results
					files=(ArrayList<FileItem>)msg.obj;
					mLoadingLayout.setVisibility(View.GONE);
					if(files.size()>0){
						 mSearch_result_msg.setText("搜索到"+files.size()+"个结果");
						 mAdapter.files = files;
						 initViews(files);
						 lv_files.setAdapter(mAdapter);
						 if (mPullDownView != null)
							 mPullDownView.showFooterView(false);
					     lv_files.setOnItemClickListener(FileSearchActivity.this);
					     lv_files.setDividerHeight(1);
						 mAdapter.notifyDataSetChanged();
						 lv_files.setDivider(getResources().getDrawable(R.drawable.divider));
					 }else{
						 mAdapter.files = files;
						 initViews(files);
						 lv_files.setAdapter(mAdapter);
						 mAdapter.notifyDataSetChanged();
						 mSearch_result_msg.setText("搜索到0个结果");
					 }
					
					break;
				case Constants.ISCANLOOKUP:// isCanLookUpOnLine
					ProgressUtil.dismissProgressDialog();
					// The service answers with the string "true" when the model can be shown; the
					// remembered currentClickFile is then opened in ModelBrowser. Any other answer
					// shows a toast saying the model is too complex for this device.
					if(((String) msg.obj).equals("true")){
						Intent intent=new Intent();
						intent.putExtra("fileId", currentClickFile.getId());
						intent.putExtra("fileName", currentClickFile.getName());
						intent.putExtra("revisionNumber", currentClickFile.getRevisionNumber());
						intent.setClass(FileSearchActivity.this, ModelBrowser.class);
						startActivity(intent);
					}else{
						Toast.makeText(FileSearchActivity.this, "模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	/**
	 * Turns the four download broadcasts into handler messages, passing the size, the position or
	 * the file name in arg1 or obj. Only broadcasts without a "type" extra are forwarded.
	 */
	class DownloadDocumentOnlineReceiver extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Start")){
				
				if(intent.getStringExtra("type") == null){
					msg.what = DOWNLOAD_START;
					msg.arg1 = intent.getIntExtra("fileSize", 0);
					mHandler.sendMessage(msg);
				}
				
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Progress")){
				if(intent.getStringExtra("type") == null){
					msg.what = DOWNLOAD_PROGRESS;
					msg.arg1 = intent.getIntExtra("position", 0);
					mHandler.sendMessage(msg);
				}
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")){
				if(intent.getStringExtra("type") == null){
					msg.what = DOWNLOAD_DONE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
					
				}
				
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")){
				if(intent.getStringExtra("type") == null){
					msg.what = DOWNLOAD_FAILURE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * The context argument is not stored. getView ignores convertView and returns the row prebuilt
	 * by initViews, so the outer views list must match files in size and order.
	 */
	class SearchFileItemAdapter extends BaseAdapter{
		public List<FileItem> files ;
		public OnClickListener listener;
		
		public SearchFileItemAdapter(Context context,List<FileItem> files,android.view.View.OnClickListener listener){
			this.files = files;
			this.listener = listener;
		}
		
		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}

	}

	/**
	 * Results from DocumentService are turned into handler messages here. A success with an id
	 * other than SEARCHFILE or ISCANLOOKUP sends nothing, and any failure sends -1.
	 */
	public void onCallback(Object object, boolean success, int callid) {
		if (mHandler != null && success) {
			Message msg = new Message();
			switch (callid) {
			case Constants.SEARCHFILE:// search results
				msg.obj = object;
				msg.what = callid;
				mHandler.sendMessage(msg);
				
				break;
			case Constants.ISCANLOOKUP:// isCanLookUpOnLine
				msg.obj = object;
				msg.what = callid;
				mHandler.sendMessage(msg);
				break;
			}
		}else if(mHandler != null){// search or isCanLookUpOnLine failed
			mHandler.sendEmptyMessage(-1);
		}
		
	}

	/**
	 * A pull-down refresh only calls notifyDidDocumentRefresh on the view; it does not run the
	 * search again.
	 */
	public void onRefresh() {
		mPullDownView.notifyDidDocumentRefresh();
	}

	public void onMore() {
	}
	
	/**
	 * Stops any running download through the static stopDownload and releases the service object.
	 * The receiver is then unregistered so no broadcast reaches the finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPullDownView = null;
		
		if(mDownloadFileService!=null ){
			DownloadFileService.stopDownload();
			mDownloadFileService.stopSelf();
			mDownloadFileService.onDestroy();
			mDownloadFileService= null;
		}
		UnRegisterDownloadAttachmentReciver();
	}

}
