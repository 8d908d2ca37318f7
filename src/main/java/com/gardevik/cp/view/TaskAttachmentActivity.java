/*
 * Lists the attachments of the task whose ID arrives in the launching intent, and opens or
 * downloads them on tap. Results from TaskService come back through onCallback, and download
 * broadcasts come back through DownloadAttachmentReceiver; both are turned into Messages for
 * mHandler, which is the only place that changes the list, the progress layout and the download
 * dialog. A tap on a file already in FileCache opens it directly, with images first loaded into
 * the static Bimp state for ShowPhotoActivity. Otherwise a tap starts DownloadAttachmentService
 * and shows a progress dialog. The fields fileName, downloadUrl and currentItem carry the last
 * tapped row between the tap and the later download broadcasts.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskAttachmentBean;
import com.gardevik.cp.service.DownloadAttachmentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskAttachmentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
	ThreadCallback, PullDownView.OnPullDownListener{
	/**
	 * Backing list shared with the adapter; when a fetch succeeds, both this field and
	 * mAdapter.taskAttachments are pointed at the same new list.
	 */
	private List<TaskAttachmentBean> taskAttachments = new ArrayList<TaskAttachmentBean>();
	private TaskService mTaskService;
	private LayoutInflater inflater;
	private MyListAdapter mAdapter;
	private PullDownView myList;
	private LinearLayout mProgress_layout;
	private DownloadAttachmentService mDownloadAttachmentService = new DownloadAttachmentService();
	private DownloadAttachmentReceiver mDownloadAttachmentReceiver;
	private String taskId ,downloadUrl;
	private Dialog mDialog;
	/**
	 * These message codes share the Message.what space with -1 (request failed) and 101 (refresh
	 * finished) in mHandler.
	 */
	private final int DOWNLOAD_START = 8;
	private final int DOWNLOAD_PROGRESS = 9;
	private final int DOWNLOAD_DONE =10;
	private final int DOWNLOAD_FAILURE =11;
	private DownloadImageView mDownloadProsses;
	/**
	 * Row index of the last tap; DOWNLOAD_DONE uses it to rebuild the cache path of the file just
	 * downloaded.
	 */
	private int currentItem;
	private String fileName;
	/**
	 * Set by onRefresh and cleared when mHandler handles 101; while it is set, further pull-downs
	 * are ignored.
	 */
	private boolean isRefresh;
	private FileCache fileCache=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskattachment);
		// Bimp is static, so selections left over from another screen are cleared before this one
		// can fill it.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear(); 
		Bimp.max=0;
		if(mTaskService == null){
			mTaskService = new TaskService(this);
		}
		fileCache=new FileCache();
		mProgress_layout = (LinearLayout)findViewById(R.id.taskattachment_progress_layout);
		taskId = getIntent().getStringExtra("taskId");
		setTitle(this);
		inflater = LayoutInflater.from(this);
		mAdapter = new MyListAdapter(this, taskAttachments,inflater);
		myList = (PullDownView)findViewById(R.id.attachment_list);
		myList.setOnPullDownListener(this);
		myList.getListView().setFastScrollEnabled(true);
		myList.getListView().setAdapter(mAdapter);
		myList.getListView().setOnItemClickListener(this);
		// Auto-fetch and the footer are turned off, which is why onMore does nothing.
		myList.enableAutoFetchMore(false, 1);
        myList.showFooterView(false);
        myList.notifyDidInfromation();
        myList.requestFocus();
        // Registered before any download can start, so Start/Progress broadcasts are not missed.
        registerDownloadAttachmentReciver();
        if (NetworkUtil.isAvailable(this)) {
			if (Constants.currentLoginState) {
				if(mProgress_layout != null){
					// The spinner covers the list only while there is nothing to show; on the
					// first create the list is always empty here.
					if(mAdapter != null && mAdapter.taskAttachments.size() == 0){
						mProgress_layout.setVisibility(View.VISIBLE);
						myList.setVisibility(View.GONE);
					}else if(mAdapter != null && mAdapter.taskAttachments.size() > 0){
						mProgress_layout.setVisibility(View.GONE);
						myList.setVisibility(View.VISIBLE);
					}
				}
				// Fetching happens only when online and logged in; offline, the empty list is
				// shown instead of the spinner.
				mTaskService.getTaskAttachment(taskId, this);
			}
		} else {
			if(mProgress_layout != null){
				mProgress_layout.setVisibility(View.GONE);
				myList.setVisibility(View.VISIBLE);
			}
		}
	}


	public void setTitle(Activity context) {
        Map<String, Object> titleDatas = new HashMap<String, Object>();
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("view_id", R.id.common_titlebarleft_btn);
        map1.put("view_text", getString(R.string.app_title_lefttxt2));
        map1.put("view_bg", R.color.transparent);
        map1.put("view_listener", this);
        viewDatas.add(map1);
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("view_id", R.id.common_titlebarcenter_txtv);
        map2.put("view_text", getString(R.string.taskattachment_title));
        viewDatas.add(map2);
        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put("view_id", R.id.common_titlebarroot_btn);
        viewDatas.add(map3);
        Map<String, Object> map4 = new HashMap<String, Object>();
        map4.put("view_id", R.id.common_titlebarright_btn);
        viewDatas.add(map4);
        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
    }

	
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// Guards against callbacks that arrive while the handler or adapter is null; such results
		// are dropped.
		if ((mHandler == null) || (mAdapter == null)) {
			return;
		}
		Message msg = new Message();
		if (success) {
			// A success with any callid other than GETTASKATTACHMENT posts nothing, so the spinner
			// stays up.
			switch (callid) {
			case Constants.GETTASKATTACHMENT:
				msg.what = Constants.GETTASKATTACHMENT;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		} else {
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that built the
	 * activity; all view updates go through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				mAdapter.notifyDataSetChanged();
				mProgress_layout.setVisibility(View.GONE);
				myList.setVisibility(View.VISIBLE);
				break;
			case Constants.GETTASKATTACHMENT:
				List<TaskAttachmentBean> result = (List<TaskAttachmentBean>) msg.obj;
				// A null result keeps the previous list but still hides the spinner.
				if(result!=null){
					taskAttachments = result;
					mAdapter.taskAttachments = taskAttachments;
				}
				mAdapter.notifyDataSetChanged();
				mProgress_layout.setVisibility(View.GONE);
				myList.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_START:
				if (mDownloadProsses != null) {
					mDownloadProsses.invalidate();
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProsses != null) {
					mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
				}
				break;
			case DOWNLOAD_DONE:
				if(mDialog!=null){
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// The file is found from currentItem's name and URL, using the same extension rule
				// as getView, so it matches the cache entry the row checks.
				fileName = taskAttachments.get(currentItem).getName();
				// With no dot, lastIndexOf gives -1 and the whole lowercased name becomes the
				// type; "Report.PDF" gives "pdf".
				String typeString = fileName.substring(
						fileName.lastIndexOf(".") + 1, fileName.length())
						.toLowerCase();
				File file=fileCache.getFile(taskAttachments.get(currentItem).getDownloadUrl(), typeString);
				Util.openFile(TaskAttachmentActivity.this,file);
				mAdapter.notifyDataSetChanged();
				break;
			case DOWNLOAD_FAILURE:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// Removes the partial download, using the fileName and downloadUrl fields set by
				// the last tap.
				deleteTempFile(fileName);
				DialogUtil.showDialog(TaskAttachmentActivity.this, 0,
						TaskAttachmentActivity.this.getString(R.string.app_dialog_downloadfailed), 0, null);
				break;
			// Posted by onRefresh; it ends the pull-down indicator when a refresh was in progress.
			case 101:
				if(isRefresh){
					myList.notifyDidInfromationRefresh();
					isRefresh=false;
				}else{
					myList.notifyDidInfromation();
				}
                mAdapter.notifyDataSetChanged();
                break;
			}
		}};
	
	/**
	 * Caches the child views of a recycled row so getView calls findViewById only when it inflates
	 * a row.
	 */
	private class ViewHolder {
		 
	        public ImageView taskattachment_file_icon ;
	        public ImageView file_download_icon ;
	        public TextView taskattachment_tv_file_name ;
	        public TextView taskattachment_tv_file_msg ;
	        public TextView taskattachment_file_time ;
	    }
	
	class MyListAdapter extends BaseAdapter{
		private List<TaskAttachmentBean> taskAttachments = new ArrayList<TaskAttachmentBean>();
		private LayoutInflater inflater;
		private Context context;
		MyListAdapter(Context context,List<TaskAttachmentBean>taskAttachments,LayoutInflater inflater){
			this.inflater = inflater;
			this.context = context;
			
			this.taskAttachments = taskAttachments;
		}
		@Override
		public int getCount() {
			return taskAttachments.size();
		}

		@Override
		public Object getItem(int position) {
			return taskAttachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
 
				convertView = inflater.inflate(R.layout.taskattachment_list_item,parent, false);
 
				holder = new ViewHolder();
				holder.taskattachment_file_icon = (ImageView) convertView.findViewById(R.id.taskattachment_file_icon);
				holder.taskattachment_tv_file_name = (TextView) convertView.findViewById(R.id.taskattachment_tv_file_name);
				holder.taskattachment_tv_file_msg = (TextView) convertView.findViewById(R.id.taskattachment_tv_file_msg);
				holder.taskattachment_file_time = (TextView) convertView.findViewById(R.id.taskattachment_file_time);
				holder.file_download_icon = (ImageView) convertView.findViewById(R.id.file_download_icon);
 
				convertView.setTag(holder);
 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TaskAttachmentBean taskAttachment = taskAttachments.get(position);
			String fileName = taskAttachment.getName();
			String typeString="";
			// typeString stays empty when there is no dot, so the icon lookup and the shortening
			// below treat the file as having no extension.
			if(fileName.lastIndexOf(".")!=-1){
				typeString = fileName.substring(
						fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
			}
			
			holder.taskattachment_file_icon.setImageResource(Util.getFileIcon(typeString));
			// Names over 20 chars are cut. With an extension, 16 minus the extension length chars
			// are kept, then "... ." and the extension: "quarterly_summary_final.docx" gives
			// "quarterly_su... .docx". Without one, the first 20 chars are kept.
			if (fileName.length() > 20) {
				if ("".equals(typeString)) {
					holder.taskattachment_tv_file_name.setText(fileName.substring(0, 20));
				} else {
					String name = fileName.substring(0, 16 - typeString.length())
							+ "... ." + typeString;
					holder.taskattachment_tv_file_name.setText(name);
				}

			} else {
				holder.taskattachment_tv_file_name.setText(fileName);
			}
			// Size and createTime must be decimal strings; Long.parseLong throws
			// NumberFormatException otherwise.
			holder.taskattachment_tv_file_msg.setText(Util.convertFileSize(Long.parseLong(taskAttachment.getSize())));
			// Creator names over 6 chars show their first 5 chars plus "...": "Administrator"
			// becomes "Admin...".
			if(taskAttachment.getCreator().getDisplayName().length()>6){
				holder.taskattachment_file_time.setText(Util.getFileTime(Long.parseLong(taskAttachment.getCreateTime()))+","+taskAttachment.getCreator().getDisplayName().substring(0, 5)+"...");
			}else{
				holder.taskattachment_file_time.setText(Util.getFileTime(Long.parseLong(taskAttachment.getCreateTime()))+","+taskAttachment.getCreator().getDisplayName());
			}
			
			// Unlike typeString, this uses the whole name when there is no dot; it is the cache
			// key form used by onItemClick and DOWNLOAD_DONE.
			String type = fileName.substring(
					fileName.lastIndexOf(".") + 1, fileName.length())
					.toLowerCase();
			File file=fileCache.getFile(taskAttachment.getDownloadUrl(), type);
			// The download marker shows only when a cached copy exists for this URL and type.
			if(file.exists()){
				holder.file_download_icon.setVisibility(View.VISIBLE);
			}else{
				holder.file_download_icon.setVisibility(View.GONE);
			}
			return convertView;
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row is saved in fields so the later download broadcasts can find it.
		currentItem=position;
		fileName = taskAttachments.get(position).getName();
		String type = fileName.
		substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		File file=fileCache.getFile(taskAttachments.get(position).getDownloadUrl(), type);
		if(file.exists()){
			if(type!=null){
				// Substring checks on the lowercased extension decide which files open in the
				// in-app photo viewer.
				if(type.contains("jpg")||type.contains("gif")||type.contains("png")||type.contains("jpeg")||type.contains("bmp")||type.contains("ico")){
					setBmpData(file);
					Intent intent=new Intent(this, ShowPhotoActivity.class);
					intent.putExtra("ID", 0);
					intent.putExtra("type", "taskDetails");
					startActivityForResult(intent, Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
				}else{
					Util.openFile(TaskAttachmentActivity.this,file);
				}
			}
		}else{
			// Saved in a field because deleteTempFile and updateListener read it after this method
			// returns.
			downloadUrl = taskAttachments.get(position).getDownloadUrl();
			startDownload(fileName,downloadUrl);
		}
		
	}
	
	/**
	 * Fills Bimp with just this one image (max 1) for ShowPhotoActivity. Exceptions are printed
	 * and swallowed, so Bimp may stay cleared or only partly filled.
	 */
	private void setBmpData(File file){
		try{
			Bimp.bmp.clear(); 
			Bimp.selectedPaths.clear();
			Bimp.max= 1;
			Bitmap bm=Bimp.revitionImageSize(file.getAbsolutePath());
			Bimp.bmp.add(bm);
			Bimp.selectedPaths.add(file.getAbsolutePath());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void startDownload(String fileName,String url) {
        // The service reads the URL from "url" and the file name from "apkName".
        Intent service = new Intent(this,mDownloadAttachmentService.getClass());
        service.putExtra("url", url);
        service.putExtra("apkName", fileName);
        startService(service);
        showDownloadDialog(this,fileName);
    }
	
	private void showDownloadDialog(Activity context,final String fileName) {
		mDialog = DialogUtil.showDialog(context,context.getLayoutInflater().inflate(R.layout.downloaddialog, null),"");
		// The dialog can't be dismissed by Back; the key listener also consumes the search key, so
		// only the cancel button closes it.
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode ==  KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		Button cancelButton= (Button)mDialog.findViewById(R.id.downloaddialog_cancel);
		// The progress view lives inside the dialog; mHandler updates it through this field until
		// DOWNLOAD_DONE or DOWNLOAD_FAILURE nulls it.
		mDownloadProsses=(DownloadImageView)mDialog.findViewById(R.id.downloaddialog_process);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			     if (mDialog != null) {
				     mDialog.dismiss();
			     }
			     stopDownload(fileName);
			}
		});
	}
	
	private void stopDownload(String fileName) {
		// The progress view is dropped first, so Progress broadcasts that arrive late find
		// mDownloadProsses null and update nothing.
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses=null;
		}
		if (mDownloadAttachmentService != null) {
			mDownloadAttachmentService.stopDownload();
		}
		deleteTempFile(fileName);
		
	}
	
	/**
	 * The path comes from the downloadUrl field, not from fileName, so it points at the entry of
	 * the last started download.
	 */
	public void deleteTempFile(String fileName){
		String type = fileName.
		substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		File dirFile = fileCache.getFile(downloadUrl, type);
		
		if(dirFile.exists()){
			// Deletes the cache entry. If the entry is a directory, its direct children are
			// deleted as well.
			dirFile.delete();
			File[] files = dirFile.listFiles();
			if(files!=null){
				for(File file:files){
					file.delete();
				}
			}
		}
	}

	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.common_titlebarleft_btn:
			finish();
			break;
		default:
			break;
		}
		
	}

	protected void onDestroy() {
		super.onDestroy();
		// Clears the static Bimp state so images from this screen don't reach the next user of
		// Bimp.
		Bimp.bmp.clear(); 
		Bimp.selectedPaths.clear();
		Bimp.max=0;
		if(mDownloadAttachmentReceiver != null){
			unregisterReceiver(mDownloadAttachmentReceiver);
			mDownloadAttachmentReceiver = null;
		}
	}
	
	private void registerDownloadAttachmentReciver() {
        // The null check keeps the receiver from being registered twice; onDestroy nulls it after
        // unregistering.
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
	
	 class DownloadAttachmentReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Message msg = new Message();
				// Maps the four broadcast actions onto handler codes; Progress carries the bytes
				// done and the total in arg1 and arg2.
				if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.Start")) {
					msg.what = DOWNLOAD_START;
		        	mHandler.sendMessage(msg);
				} else if (intent.getAction().equals("com.gardevik.mp.DownloadAttachmentFile.Progress")) {
					msg.what = DOWNLOAD_PROGRESS;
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
	  * Both listeners below dismiss this field, so it must be assigned before either can be
	  * clicked.
	  */
	 Dialog commonDialog;
		View.OnClickListener cancelListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commonDialog.dismiss();
			}
		};
		View.OnClickListener updateListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commonDialog.dismiss();
				// Restarts the download of the last tapped attachment from the saved fileName and
				// downloadUrl fields.
				startDownload(fileName,downloadUrl);
			}
		};

		@Override
		public void onRefresh() {
				if(isRefresh==false){
					isRefresh=true;
					mTaskService.getTaskAttachment(taskId, this);
					// 101 is posted right after the request is issued, so the indicator resets
					// without waiting; the new list arrives later as GETTASKATTACHMENT.
					mHandler.sendEmptyMessage(101);
					}
		}

		@Override
		public void onMore() {
		}
	
}
