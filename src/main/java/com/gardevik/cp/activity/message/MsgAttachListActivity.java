/*
 * Shows a list of message attachments received through the launching intent, lets the user add
 * cloud files through SelectFileActivity or delete rows with a swipe menu, and hands the list back
 * to the caller when the left title button is pressed. The intent's flags choose the mode:
 * FLAG_CANNOT_ADD_ATTACH makes the list view-only, hiding the add button and the delete menu and
 * showing a download button for files that carry a fileId. Download state is stored in Realm
 * through RealmHelper, keyed by attachment id, so rebinding a row restores its label.
 * DownloadDispatcher callbacks post to a Handler that checks the row's boundId before touching
 * views. Tapping a row opens folders in FileListActivity and files in ModelBrowser.
 */
package com.gardevik.cp.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.common.FileListActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.MessageWidget;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
import com.gardevik.cp.common.http.download.DownloadInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.SwipeMenuCreator;

import io.realm.RealmObject;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgAttachListActivity extends XieZhuBaseActivity {
	
    /**
     * Request code for SelectFileActivity; it shares the value 10 with FLAG_CANNOT_ADD_ATTACH, but
     * the two are compared against different things.
     */
    public static final int REQUEST_CLOUDATTACH = 10;
    
    /**
     * Compared with the launching intent's flags, not with a request code.
     */
    public static final int FLAG_CANNOT_ADD_ATTACH = 10;
    
    private int flag;//标识
	
	/**
	 * Replaced in getIntentData by the list passed in the intent; it may become null there when
	 * that extra is missing, and initView then puts an empty list back.
	 */
	private ArrayList<MessageWidget> mAttachments = new ArrayList<MessageWidget>();
	
	/**
	 * Only forwarded to FileListActivity when a folder row is opened; adding a file uses
	 * Constants.getWorkspaceId() instead.
	 */
	private String currentSpaceId;
	
	private PullToRefreshSwipeMenuListView listview;
	
	private TextView tvNoData;
	
	private AttachItemAdapter adapter;
	
	private int deletePos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before the title and list views are looked up, and the intent
		// must be read before initTitle, which depends on flag and mAttachments.
		init(R.layout.activity_task_attach_list);
		getIntentData();
		initTitle();
		initView();

	}

	private void getIntentData(){
		
		Intent  intent = getIntent();
		if(intent == null)return;
		
		// Intent flags carry the mode here, so FLAG_CANNOT_ADD_ATTACH (10) turns on view-only
		// mode.
		flag = intent.getFlags();
		mAttachments = (ArrayList<MessageWidget>) intent.getSerializableExtra("mAttachments");
		currentSpaceId = intent.getStringExtra("currentSpaceId");
	}

	
	private void initTitle() {
		
		initTitleView(onClickListener);
			// The add button is shown only when the screen is not in view-only mode.
			if(FLAG_CANNOT_ADD_ATTACH != flag)titleRightText.setVisibility(View.VISIBLE);
			// An empty or missing list shows a bare title; otherwise the count is appended, for
			// example three items give "附件(3)".
			if(StringUtil.isListEmpty(mAttachments)){
				titleText.setText("附件");
			}else{
				titleText.setText("附件(" + mAttachments.size() + ")");
			}
			
			// In view-only mode the right text keeps its default visibility and gets no click
			// listener, so nothing can be added.
			if(FLAG_CANNOT_ADD_ATTACH != flag){
				titleRightText.setText(getResources().getString(R.string.task_new_create_joiner));
				titleRightText.setOnClickListener(onClickListener);
			}
		
	}
	
	private void initView(){
		
		listview = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        tvNoData = (TextView) findViewById(R.id.tv_nodate);
        // The no-data text shows only while the adapter is empty.
        listview.setEmptyView(tvNoData);
        adapter = new AttachItemAdapter(MsgAttachListActivity.this);
        // Pull-to-refresh and load-more are both turned off, since the list only holds the
        // attachments passed in or added here.
        listview.setPullRefreshEnable(false);
        listview.setPullLoadEnable(false);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
		// Runs after the adapter is created but before data is set, so setData never gets null
		// when the extra is missing.
		if(mAttachments == null){
			mAttachments = new ArrayList<MessageWidget>();
		}
		adapter.setData(mAttachments);
			initSwipeView();
     
	}
	
	private void initSwipeView(){
		
		// A null creator keeps swipe-to-delete off in view-only mode.
		if(FLAG_CANNOT_ADD_ATTACH == flag){//【暂时不能添加】，查看该工作任务下的附件不要显示删除按钮
			listview.setMenuCreator(null);
		}else{
			
	        // step 1. create a MenuCreator
	        SwipeMenuCreator creator = new SwipeMenuCreator() {

	            @Override
	            public void create(SwipeMenu menu) {
	                // Only one menu item is built, so onMenuItemClick only ever receives index 0.
	                SwipeMenuItem deleteItem = new SwipeMenuItem(
	                		MsgAttachListActivity.this.getApplicationContext());
	                deleteItem.setBackground(R.color.red);
	                // The button is 60dp wide, converted to pixels for the current screen density.
	                deleteItem.setWidth(SystemUtil.dip2px(MsgAttachListActivity.this, 60));
	                deleteItem.setTitle(MsgAttachListActivity.this.getResources().getString(R.string.tasktab_tabbar_title6));
	                deleteItem.setTitleSize(15);
	                deleteItem.setTitleColor(Color.WHITE);
	                menu.addMenuItem(deleteItem);
	            }
	        };
	        // set creator
	        listview.setMenuCreator(creator);

	        // step 2. listener item click event
	        listview.setOnMenuItemClickListener(onMenuItemClickListener);
		}
 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // Returning first also skips reading data, which may be null on cancel.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only a SELECTATTACHMENTRRESULTCODE result from the cloud picker adds an item; other
        // result codes are ignored.
        if(REQUEST_CLOUDATTACH == requestCode){
        	
            if(Constants.SELECTATTACHMENTRRESULTCODE == resultCode){
            	// The selected file comes back as a serialized FileItem; without one, nothing is
            	// added.
            	FileItem selectFileItem = (FileItem) data.getSerializableExtra("selectFileItem");
            	if(null == selectFileItem)return;
            	
            	MessageWidget messageWidget = new MessageWidget();
            	messageWidget.setTitle(selectFileItem.getFileName());
            	// Every attachment added here gets type "2", whether it is a file or a folder.
            	messageWidget.setType("2");
            	// The last path segment of this URL is "/type/preview", so the folder branch of
            	// onItemClick reads the folder id from between "/file/" and "/revisionId/".
            	messageWidget.setUrl(Constants.http_PREVIEW_BASE_URL + Constants.getWorkspaceId() + "/file/" 
            			+ selectFileItem.getId() + "/revisionId/" + selectFileItem.getRevisionNumber() + "/type/preview");
            	// The style JSON drives both getView and onItemClick: a folder gets only extension
            	// "folder", while a file also gets fileId, workspaceId and versionIndex, which
            	// enable the download button in view-only mode and the share browser on tap.
            	messageWidget.setStyle(selectFileItem.isFolder() ? "{\"extension\":\"folder\"}" : "{\"extension\":\"" + selectFileItem.getExtension() + "\", \"fileId\":\"" 
                		+ selectFileItem.getId() + "\", \"workspaceId\":\"" 
                		+ selectFileItem.getWorkspaceId() + "\", \"versionIndex\":\"" + selectFileItem.getRevisionNumber() + "\"}");

            	// The title count comes from the adapter after the add, so two items become
            	// "附件(3)".
            	adapter.addData(messageWidget);
    			titleText.setText("附件(" + adapter.getCount() + ")");
            }
        }
	
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.layout_left:
				// The original intent is reused as the result, with the current list put under the
				// same "mAttachments" key it arrived with.
				Intent data = getIntent();
				data.putExtra("mAttachments", mAttachments);
				MsgAttachListActivity.this.setResult(RESULT_OK, data);
				MsgAttachListActivity.this.finish();
				break;
			case R.id.right_text:
				
				Intent intent = new Intent();
				intent.setClass(MsgAttachListActivity.this, SelectFileActivity.class);
				// The picker gets the global workspace id, not the currentSpaceId read from the
				// intent.
				intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
				MsgAttachListActivity.this.startActivityForResult(intent, REQUEST_CLOUDATTACH);
				
				break;
			}

		}
	};
	
	
    /**
     * 删除附件
     */
	OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {
		
		@Override
		public void onMenuItemClick(int position, com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu menu, int index) {

			// A position with no item ends the callback before anything is removed.
			MessageWidget  mItem = (MessageWidget) adapter.getItem(position);
			if(null == mItem){
				return;
			}
			// Index 0 is the delete button built in initSwipeView; index 1 does nothing and never
			// fires, because only one item exists.
			switch (index) {
            case 0:
            	deletePos = position;
            	adapter.removeData(position);
    			titleText.setText("附件(" + mAttachments.size() + ")");
                break;
            case 1:
                break;
			}
			
		}
	};
	
	
	
	/**
	 * Binds MessageWidget rows and, in view-only mode, drives per-row downloads whose state lives
	 * in Realm and whose progress reaches the UI through MyHandler.
	 */
	class AttachItemAdapter extends XieZhuBaseAdapter<MessageWidget> {

		private Context context;
		/**
		 * Serves every Realm read and write for the adapter's download records.
		 */
		private RealmHelper mRealmHleper;

		public AttachItemAdapter(Context context) {
			this.context = context;
			mRealmHleper = new RealmHelper();
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated once per recycled row and cached in a ViewHolder kept in the
			// view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_attach, null);
				holder.tvFilename = (TextView)convertView.findViewById(R.id.tv_file_name);
				holder.ivFile = (ImageView)convertView.findViewById(R.id.iv_file_icon);
				holder.tvFileMsg = (TextView)convertView.findViewById(R.id.tv_file_msg);
				holder.layoutDownload = (LinearLayout)convertView.findViewById(R.id.layout_download);
				holder.ivDownload = (ImageView)convertView.findViewById(R.id.iv_download);
				holder.tvDownload = (TextView)convertView.findViewById(R.id.tv_download);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.download_progress);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MessageWidget item = (MessageWidget) getItem(position);
			// Set before the null check, so a recycled row bound to a null item loses its old id
			// and drops late download messages meant for a previous item.
			holder.boundId = item == null ? null : item.getId();
			if(item == null){
				return convertView;
			}
			
			// The secondary message line is hidden on every bind.
			holder.tvFileMsg.setVisibility(View.GONE);
			
			if(!TextUtils.isEmpty(item.getTitle())){
				StringBuffer text = new StringBuffer().append(item.getTitle());
				// Long titles wrap over several lines with 1.2x line spacing instead of being cut
				// off.
				holder.tvFilename.setSingleLine(false);
				holder.tvFilename.setLineSpacing(0, 1.2f);
				holder.tvFilename.setText(text);
			}
			
            String style = item.getStyle();
            if (!TextUtils.isEmpty(style)) {
            	try {
                    JSONObject json = new JSONObject(style);
                    // getString throws JSONException when "extension" is missing; the catch below
                    // then leaves the icon and download views as the recycled row had them.
                    if(!TextUtils.isEmpty(json.getString("extension"))){
                        if ("folder".equals(json.getString("extension"))) {
                        	holder.layoutDownload.setVisibility(View.GONE);
                        	//文件夹
                        	holder.ivFile.setImageResource(R.drawable.icon_folder);
                        }else{
                        	//未发送，添加附件的时候，需要把下载按钮隐藏，默认隐藏
                        	if(FLAG_CANNOT_ADD_ATTACH == flag){
                        		// Only files with a non-empty fileId get a download button,
                        		// because the download URL is built from it.
                        		if(json.has("fileId") &&!TextUtils.isEmpty(json.getString("fileId"))){
                        			//当前附件下载状态
                        			int attachment_state = getAttachState(item.getId());
                        			// -1 means the item has no id, or a null record was met while
                        			// searching Realm.
                        			if(-1 == attachment_state){
                        				hideDownloadView(holder);
                        			}else{
                        				showDownloadView(holder, json.getString("workspaceId"), json.getString("fileId"), item.getId(), item.getTitle(), attachment_state);
                        			}
                        			
                        		}else{
                        			hideDownloadView(holder);
                        		}
                        	}else{
                        		//隐藏
                        		hideDownloadView(holder);
                        	}
                        	
                        	String ext = item.getTitle().substring(item.getTitle().lastIndexOf(".")+1, item.getTitle().length()).toLowerCase();
                        	holder.ivFile.setImageResource(Util.getFileIcon(ext));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			}else{
				//如果有后缀名,判断是不是文件夹
				String ext = item.getTitle().substring(item.getTitle().lastIndexOf(".")+1, item.getTitle().length()).toLowerCase();
				// A title with no dot yields the whole lowercased title, so only a title ending in
				// "." gives an empty extension and the folder icon; "report.PDF" gives "pdf".
				if(TextUtils.isEmpty(ext)){
					holder.ivFile.setImageResource(R.drawable.icon_folder);
				}else{
					holder.ivFile.setImageResource(Util.getFileIcon(ext));
				}
			}
			return convertView;
		}
		
		/**
		 * 隐藏下载按钮和进度条
		 * @param holder
		 */
		private void hideDownloadView(ViewHolder holder){
			holder.layoutDownload.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * 
		 * @param workspaceId
		 * @param fileId
		 * @param attachId
		 * @param fileName
		 * @param attachment_state
		 */
		private void showDownloadView(final ViewHolder holder, String workspaceId, final String fileId, String attachId, final String fileName, int attachment_state){
			
			// The bar stays hidden until the first progress message arrives through MyHandler.
			holder.layoutDownload.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			// Only state 3 (finished) shows the open label; states 1, 2 and 4 all show the
			// download label, so tapping such a row starts a new download.
			if(3 == attachment_state){//下载完成
				holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
    			holder.ivDownload.setImageResource(R.drawable.icon_doc_open);
    			holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
			}else{//未下载
				holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_download));
    			holder.ivDownload.setImageResource(R.drawable.icon_doc_download);
    			holder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_blue));
			}
			// A fresh listener is attached on every bind, carrying the state read from Realm at
			// that moment.
			holder.layoutDownload.setOnClickListener(new DownClickListener(holder, workspaceId, fileName, fileId, attachId, attachment_state));
			//设置默认值
			ClipDrawable drawable = new ClipDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_blue)), 
					Gravity.LEFT, ClipDrawable.HORIZONTAL);
			// The blue ColorDrawable is clipped horizontally from the left, so the colored part
			// grows with the bar's progress level.
			holder.progressBar.setProgressDrawable(drawable);
		}
		
		
		
		/**
		 * Called when a download starts, so getAttachState can find the record by attachId before
		 * any callback arrives.
		 */
		private void saveRealmDownload(DownloadInfo info){
			
			mRealmHleper.insertOrUpdate(info);
			
		}
		
		/**
		 * Called from MyHandler on every progress and completion message, even when the row now
		 * shows another item.
		 */
		private void updateRealmDownload(DownloadInfo info){
			
			mRealmHleper.saveOrUpdate(info);
			
		}
		
		/**
		 * Loads every stored DownloadInfo; getAttachState scans the result on each bind.
		 */
		private List<RealmObject> getRealmDownloadList(){
			
			return mRealmHleper.findAll(DownloadInfo.class);
		}
		
		/**
		 * 获取当前下载状态
		 * @param attachId
		 * @return -1，找不到附件id
		 *          1：下载文件
		 * 		 	3：文件加载完成
		 * 			2：文件加载中
		 * 			4：加载失败
		 */
		private int getAttachState(String attachId){
			
			//查询下载数据库
			int attachment_state = 1;
			// The whole table is loaded before attachId is checked.
			List<RealmObject> infoList = this.getRealmDownloadList();
			DownloadInfo info = null;
			// A missing id gives -1, which hides the download view.
			if(TextUtils.isEmpty(attachId)){
				return -1;
			}
			// With no records at all, every attachment starts in state 1, not downloaded.
			if(StringUtil.isListEmpty(infoList)){//默认状态
				return attachment_state;
			}
			// Linear search for the first record whose attachId matches; a null record met first
			// ends the search with -1.
			for (RealmObject bean : infoList ) {
				DownloadInfo tempinfo = (DownloadInfo) bean;
				if(null == tempinfo){
					return -1;
				}
				String bean_fileId = tempinfo.realmGet$attachId();
				// Matching is on the attachment id, not on fileId, despite the local variable's
				// name.
				if(attachId.equals(bean_fileId)){
					info = tempinfo;
					break;
				}
			}
			// No match also means state 1, so the row offers a download.
			if(null == info){
				return attachment_state;
			}
			// Returns the stored state as is, for example 3 after a finished download, which makes
			// the row show the open label.
			return info.realmGet$state();
		}

		/**
		 * 下载
		 */
		class DownClickListener implements View.OnClickListener{

			/**
			 * Holder of the row that was tapped; the same holder goes to DownLoadListener.
			 */
			ViewHolder viewHolder;
			/**下载保存在sd卡的dirPath*/
			String dirPath = Constants.PATH_SCARD_DOC_DOWNLOAD;
			/**下载保存的文件名称 */
			String fileName;
			/**所属工作区id*/
			String wsId;
			/**文件id*/
			String fileId;
			/**
			 * Stored on the bean so the Realm record and MyHandler can match this download to its
			 * row.
			 */
			String attachId;
			/**存储文件的映射*/
			DownloadInfo bean;
			
			/**
			 * Builds the DownloadInfo record once per listener; the same instance goes to
			 * DownLoadListener, is changed by its callbacks and is written to Realm by MyHandler.
			 */
			public DownClickListener(ViewHolder viewHolder, String wsId, String fileName, String fileId, String attachId, int state) { 
				this.viewHolder = viewHolder;
				// The title is reduced to its last path segment, so the file is written directly
				// under dirPath.
				this.fileName = toLocalFileName(fileName);
				this.fileId = fileId;
				this.attachId = attachId;
				this.wsId = wsId;
				// state is the value getAttachState returned when the row was bound.
				this.bean = new DownloadInfo();
				bean.realmSet$path(dirPath);
				bean.realmSet$fileName(this.fileName);
				bean.realmSet$fileId(fileId);
				bean.realmSet$state(state);
				bean.realmSet$attachId(attachId);
			}
			
			/**取附件标题的最后一段作为保存在dirPath下的文件名*/
			private String toLocalFileName(String name) {
				// A null title stays null.
				if (name == null) {
					return null;
				}
				// Backslashes become slashes first, so "a\\b/c.pdf" and "a/b/c.pdf" both give
				// "c.pdf".
				return new File(name.replace('\\', '/')).getName();
			}
			
			@Override
			public void onClick(View v) {
				LogMgr.e("onClickonClickonClickonClick===" + fileName);
				// The action is chosen from the label currently shown, which MyHandler and
				// showDownloadView keep in sync with the download state.
				String text = viewHolder.tvDownload.getText().toString();
				// Both the reload label (after a failure of type -1) and the download label start
				// a download; the downloading label matches neither branch, so tapping during a
				// download does nothing.
				if(context.getResources().getString(R.string.msg_doc_reload).equals(text)
						|| context.getResources().getString(R.string.msg_doc_download).equals(text)){//开始下载
					
					// MessageFormat fills placeholder {0} with the file id and {1} with the
					// current token.
					String url = MessageFormat.format(UrlConfig.MSG_ATTACHMENT_DOWNLOAD_PATH,
							this.fileId,
	                        Constants.currentToken);
					
					// The saved file name and dirPath given here are the same ones the open branch
					// later reads.
					DownloadDispatcher.getInstance().startDownload(this.fileName, dirPath, url, new DownLoadListener(this.viewHolder, this.bean));
					
					//记录下缓存到数据库,用于详情页与list页面同步
					saveRealmDownload(this.bean);
			}
				
				// The open branch opens dirPath/fileName, which exists only if the download
				// finished under that name.
				if(context.getResources().getString(R.string.msg_doc_open).equals(text)){//下载完成，打开
					File file = new File(dirPath, this.fileName);
					Util.openFile(context, file);
				}
			}
			
		}
		
		
		/**
		 * Carries download results to the UI thread: it is created inside DownLoadListener's
		 * constructor, which runs from a click on the main thread, so it uses that thread's
		 * looper.
		 */
		class MyHandler extends Handler{
	        
			ViewHolder viewHolder;
			String attachId;
	        
	        /**
	         * attachId is not a constructor argument; DownLoadListener sets it right after
	         * construction, and until then no message counts as bound.
	         */
	        MyHandler(ViewHolder viewHolder){ 
	        	this.viewHolder = viewHolder;
	        }
	        
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            // A failure callback with a null exception is dropped here, before any toast.
	            Object bean = msg.obj;
	            if (bean == null) {
	                return;
	            }
	            // True only while the holder still shows the attachment this download belongs to;
	            // after the row is recycled, views stay untouched but Realm still gets updated.
	            boolean bound = attachId != null && attachId.equals(viewHolder.boundId);
	            // arg2 carries the message kind, using the same numbers as the stored states: 2
	            // downloading, 3 finished, 4 failed.
	            switch (msg.arg2) {
            	case 2:{//下载中 
            		
            		DownloadInfo info = (DownloadInfo)bean;
            		if(!bound){ updateRealmDownload(info); break; }
            		// arg1 is the raw downloaded value from onDownloading, or 0 from
            		// onCanDownload.
            		int progress = msg.arg1;
                	viewHolder.progressBar.setVisibility(View.VISIBLE);
            		viewHolder.progressBar.setProgress(progress);
            		viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_downloading);
            		viewHolder.tvDownload.setText(context.getString(R.string.msg_doc_downloading));
            		viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            		
            		updateRealmDownload(info);
            		
                    break;
            	}       
            	case 3:{//下载完成
            		
            		DownloadInfo info = (DownloadInfo)bean;
            		// Completion is written to Realm even for an unbound row, so the open label
            		// appears when that item is bound again.
            		if(!bound){ updateRealmDownload(info); break; }
            		viewHolder.progressBar.setVisibility(View.GONE);
            		viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_open);
            		viewHolder.tvDownload.setText(context.getString(R.string.msg_doc_open));
            		viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));

            		updateRealmDownload(info);
            		
                    break;
            	}            
            	// Failures write nothing to Realm, so the stored state stays whatever was saved
            	// earlier.
            	case 4: {//下载失败

            		// The toast below shows whether or not the row is still bound.
            		if(bound) viewHolder.progressBar.setVisibility(View.GONE);
            		Exception ex = (Exception)msg.obj;
            		if(ex != null && !TextUtils.isEmpty(ex.getMessage())){
            			ToastUtils.show(context, ex.getMessage());
            		}else{
            			ToastUtils.show(context, "下载失败");
            		}
            		// Only failure type -1 switches a bound row to the reload label; other types
            		// only hide the bar and leave the label as it was.
            		if(bound && -1 == msg.arg1){
                		viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_reload);
                		viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_reload));
                		viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            		}
            		break;
            	}
	            }
	        }
	    } 
		
		/**
		 * Receives DownloadDispatcher callbacks, updates the shared DownloadInfo bean and forwards
		 * each event to its MyHandler.
		 */
		class DownLoadListener implements DownloadCallback{
			
			/** 任务栏ViewHolder,用于更新任务栏UI*/
			ViewHolder viewHolder;
			/**handler变量 用于线程间的通信 */
			MyHandler mHandler;
			/**下载信息 */
			DownloadInfo bean;
			
			public DownLoadListener(ViewHolder viewHolder, DownloadInfo bean) { 
				this.viewHolder = viewHolder;
				// One handler per download, tied to the holder that was tapped.
				this.mHandler = new MyHandler(viewHolder);
				// Copies the bean's attachId so MyHandler can compare it with the holder's
				// boundId.
				this.mHandler.attachId = bean.realmGet$attachId();
				this.bean = bean;
			}

			@Override
			public void onDownloadSuccess(File file) {
				
				// The bean is marked finished and downloaded before being posted, so MyHandler
				// writes that state to Realm.
				bean.realmSet$state(3);
				bean.realmSet$isDownload(true);
				
				//发送消息handler的arg1,arg2 必须是int类型 一定要初始化
            	Message msg = new Message();
            	// arg1 stays 0; the completion case in MyHandler does not read it.
            	msg.arg2 = 3;
            	msg.obj = bean;
            	mHandler.sendMessage(msg);
			}
			
			@Override
			public void onDownloading(int downloaded, long length) {

				bean.realmSet$state(2);
				// downloaded becomes the progress as it is, and length is not used, so the bar's
				// maximum must match the units of downloaded.
				int realProgress = downloaded;//默认是有长度
				bean.realmSet$progress(realProgress);
				//发送消息handler的arg1,arg2 必须是int类型 一定要初始化
            	Message msg = new Message();
            	msg.arg2 = 2;
            	msg.arg1 = realProgress;
            	msg.obj = bean;
            	mHandler.sendMessage(msg);
				
			}

			/**
			 * No bean change is made; the exception itself becomes msg.obj, and type is passed as
			 * arg1 for MyHandler's -1 check.
			 */
			@Override
			public void onDownloadFailed(int type, Exception e) {
            	Message msg = new Message();
            	msg.arg1 = type;
            	msg.arg2 = 4;
            	msg.obj = e;
            	mHandler.sendMessage(msg);
			}

			@Override
			public void onCanDownload() {
				// Marks the download as running at 0 progress, so the bar shows empty as soon as
				// it starts.
				bean.realmSet$state(2);
				bean.realmSet$progress(0);
				//发送消息handler的arg1,arg2 必须是int类型 一定要初始化
            	Message msg = new Message();
            	msg.arg2 = 2;
            	msg.arg1 = 0;
            	msg.obj = bean;
            	mHandler.sendMessage(msg);
            	
			}

			/**
			 * Pausing sends no message, so the row and the stored state stay unchanged.
			 */
			@Override
			public void onDownloadPause(long out_size, long length) {
				
			}
			
		}
		
		final class ViewHolder {
			TextView tvFilename, tvFileMsg;
			ImageView ivFile, ivDownload;
			LinearLayout layoutDownload;
			TextView tvDownload;
			ProgressBar progressBar;
			/**
			 * Id of the item currently bound to this row, used by MyHandler to ignore messages for
			 * an item that has scrolled away.
			 */
			String boundId;
		}

	}
	
	

    /**
     * 附件
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position is shifted down by one before lookup, so position 1 maps to
			// data item 0; the swipe-menu callback uses its position unshifted.
			MessageWidget item = (MessageWidget) adapter.getItem(position - 1);
            if(item == null || TextUtils.isEmpty(item.getUrl())){
                return;
            }
            
            String style = item.getStyle();
            // Rows with a style JSON are routed by its extension; rows without one are routed by
            // the title's suffix in the else branch.
            if (!TextUtils.isEmpty(style)) {
            	try {
                    JSONObject json = new JSONObject(style);
                    if(!TextUtils.isEmpty(json.getString("extension"))){
                        if ("folder".equals(json.getString("extension"))) {
                            // 文件夹
                        	String folderId = item.getUrl().substring(item.getUrl().lastIndexOf("/") + 1);
                        	if(item.getUrl().endsWith("/type/preview") && item.getUrl().contains("/file/") && item.getUrl().contains("/revisionId/")){
                        		// For preview URLs the id sits between "/file/" (6 characters) and
                        		// "/revisionId/", so ".../file/abc/revisionId/3/type/preview"
                        		// gives "abc".
                        		folderId = item.getUrl().substring(item.getUrl().lastIndexOf("/file/") + 6, item.getUrl().lastIndexOf("/revisionId/"));
                        	}
                            // Folders opened from a style JSON pass FLAG_MSG_ATTACH to FileListActivity.
                            // The no-style branch below passes no flags.
                            Intent intent = new Intent(MsgAttachListActivity.this, FileListActivity.class).setFlags(FileListActivity.FLAG_MSG_ATTACH);
                            intent.putExtra("folderId", folderId);
                            intent.putExtra("folderName", item.getTitle());
                            intent.putExtra("currentSpaceId", currentSpaceId);
                            startActivity(intent);
                        }else{
                            // 文件
                        	String url = "";
                        	// Exactly one leading slash is dropped before the preview base is
                        	// prepended, so "/a/b" and "a/b" give the same URL.
                        	if(item.getUrl().startsWith("/")){
                        		url = Constants.http_FILE_PREVIEW_BASE_URL + item.getUrl().substring(1);
                        	}else{
                        		url = Constants.http_FILE_PREVIEW_BASE_URL + item.getUrl();
                        	}
                        	
                        	// The share-enabled browser needs both fileId and versionIndex;
                        	// workspaceId is read with getString, which throws into the catch
                        	// below if it is missing.
                        	if(json.has("fileId") && !TextUtils.isEmpty(json.getString("fileId")) && json.has("versionIndex") && !TextUtils.isEmpty(json.getString("versionIndex"))){
                        		
                        		String fileId = json.getString("fileId");
                        		String versionIndex = json.getString("versionIndex");
                        		String wsId = json.getString("workspaceId");
                        		ModelBrowser.openInInnerBrowerWithShare(fileId, item.getTitle(), "", versionIndex, url, wsId, MsgAttachListActivity.this, true);
                        	}else{
                        		// Files without those keys open without an id or version, with the
                        		// last flag false.
                        		ModelBrowser.openInInnerBrower("", item.getTitle(), "", "", url, MsgAttachListActivity.this, false);
                        	}
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            	
			}else{
				//判断有没有后缀名字，如果有是文件
				if(item.getTitle().lastIndexOf(".") >= 0 && !TextUtils.isEmpty(item.getTitle().substring(item.getTitle().lastIndexOf(".")+1, item.getTitle().length()).toLowerCase())){
					//文件
					String url = "";
                	// Same leading-slash handling as the styled file branch.
                	if(item.getUrl().startsWith("/")){
                		url = Constants.http_FILE_PREVIEW_BASE_URL + item.getUrl().substring(1);
                	}else{
                		url = Constants.http_FILE_PREVIEW_BASE_URL + item.getUrl();
                	}
                	// Unlike the styled branch, the item's own id is passed as the first argument
                	// here.
                	ModelBrowser.openInInnerBrower(item.getId(), item.getTitle(), "", "", url, MsgAttachListActivity.this, false);
				}else{
					//文件夹
					String folderId = item.getUrl().substring(item.getUrl().lastIndexOf("/") + 1);
	                // No FLAG_MSG_ATTACH is set here, and the folder id is always the last URL
	                // segment.
	                Intent intent = new Intent(MsgAttachListActivity.this, FileListActivity.class);
	                intent.putExtra("folderId", folderId);
	                intent.putExtra("folderName", item.getTitle());
	                intent.putExtra("currentSpaceId", currentSpaceId);
	                startActivity(intent);
				}
                
			}   
		}
	};
    
    
    

}
