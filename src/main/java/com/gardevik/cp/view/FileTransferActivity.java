/*
 * Shows a transfer screen with download and upload tabs, each split into unfinished and finished
 * rows built in onCreate from DocumentDao records and the starting Intent's extras. Each
 * unfinished download row gets a MyListener whose Handler takes state messages from a Downloader
 * held in downloaders, keyed by the formatted download URL. Each unfinished upload row gets a
 * MyUploadListener whose Handler starts DocumentService.fileUploading and reacts to its progress
 * and completion messages. A finished transfer's row is removed, a completed-row layout is
 * inflated in its place, and the section counters are moved. Selection mode links
 * chooseImg_visible, the chooseNum/chooseNumUpload counters and the check box and layout lists to
 * the title bar, bottom popup and delete dialog. NetChangeReceiver, registered in onCreate and
 * unregistered in onDestroy, pauses running downloads when the network drops or only Wi-Fi is
 * allowed.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Downloader;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.LoadInfo;
import com.gardevik.cp.bean.UploadInfo;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.FileItemTransportObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class FileTransferActivity extends Activity implements View.OnClickListener, ThreadCallback {

	/**
	 * Cache directory from FileCache; getProgress prefixes it to the file name to form each
	 * Downloader's local file. Opening and copying files use FileDownloadService.SD_PATH instead.
	 */
	public static final String SD_PATH = FileCache.getCacheDir("document");
	/**
	 * Download rows queued for deletion; the delete handler hides and removes each one, lowering
	 * chooseNum once per entry.
	 */
	private List<RelativeLayout> deleteLayoutList = new ArrayList<RelativeLayout>();
	/**
	 * The four counters shown in parentheses on the section headers. onCreate seeds them from the
	 * record lists, completion handlers move one from unfinished to finished, and the delete
	 * handler lowers them; showOrHideBg reads them to choose the empty view.
	 */
	private int downloadUnCompleteCount;
	private int downloadCompleteCount;
	private int uploadUnCompleteCount;
	private int uploadCompleteCount;
	private LinearLayout rootLayout;
	private LinearLayout downloadCompleteLayout;
	private LinearLayout uploadUnCompleteLayout;
	private LinearLayout uploadCompleteLayout;
	/**
	 * One Downloader per download, keyed by Constants.api_downloadFile formatted with workspace
	 * id, file id and token. getProgress fills it; MyListener, startDownload, the receiver, the
	 * delete handler and back handling all look up the same key, so they must format it
	 * identically.
	 */
	private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	/**
	 * Filled on demand by showImageViewListeners, keyed by download path.
	 */
	private Map<String, ImageView> imageViews = new HashMap<String, ImageView>();
	/**
	 * Items passed in the Intent's "list" extra; onCreate checks each one against DocumentDao
	 * before showing it.
	 */
	private List<FileItem> downloadItem = new ArrayList<FileItem>();
	private List<FileItem> uploadItem = new ArrayList<FileItem>();
	LayoutInflater inflater;
	/**
	 * Replaced in onCreate by DocumentDao maps whose "complete" and "uncomplete" entries become
	 * the four lists below.
	 */
	Map<String, List<FileItem>> downloadHashMap = new HashMap<String, List<FileItem>>();
	Map<String, List<FileItem>> uploadHashMap = new HashMap<String, List<FileItem>>();
	List<FileItem> downloadComplete = new ArrayList<FileItem>();
	List<FileItem> downloadUnComplete = new ArrayList<FileItem>();
	List<FileItem> uploadComplete = new ArrayList<FileItem>();
	List<FileItem> uploadUnComplete = new ArrayList<FileItem>();
	List<UploadInfo> uploadInfoList = new ArrayList<UploadInfo>();
	private DocumentDao documentDao;
	private RelativeLayout fileTransferLayout;
	private ExpandableListView expandListView;
	private List<Map<String, Object>> mDataList;
	private NetChangeReceiver mNetChangeReceiver;
	private IntentFilter mIntentFilter;
	private LinearLayout filetransfer_uploadlay, filetransfer_downloadlay;
	private DocumentService mDocumentService;
	private PopupWindow menuSelect;
	private View menuSelectView;
	/**
	 * True once any check box or row is ticked; while true, a row click toggles its selection
	 * instead of opening the file. The right title button and back in dispatchKeyEvent set it to
	 * false.
	 */
	private boolean chooseImg_visible = false;
	/**
	 * Number of ticked download rows. It is compared to checkBoxList.size() to choose the left
	 * title text and shown in the centre title while transferType is 0.
	 */
	private int chooseNum = 0;
	/**
	 * Set on each selection change; makes the left title button act as select-all/deselect-all and
	 * makes back leave selection mode instead of the screen.
	 */
	public boolean isChooseTitle = false;
	/**
	 * Check boxes of the download rows on screen, unfinished and finished, each tagged with the
	 * file id; select-all walks this list.
	 */
	public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	/**
	 * Ticked check boxes of unfinished download rows; the delete handler uses it to count a row as
	 * unfinished and to pause that row's Downloader.
	 */
	public ArrayList<CheckBox> deleteDownloadingList = new ArrayList<CheckBox>();
	/**
	 * Ticked check boxes of unfinished upload rows; the delete handler skips their rows and
	 * records.
	 */
	public ArrayList<CheckBox> deleteUploadingList = new ArrayList<CheckBox>();
	private TextView mDeleteTransform;
	/**
	 * Row and file id picked by a long press, read by fileDeleteListener; deleteType is 0 for a
	 * download row and 1 for an upload row.
	 */
	private RelativeLayout deleteLayout;
	private String deleteFileId;
	private LinearLayout transferstate_layout;
	Dialog fileDeleteDialog;
	TextView downloadCompleteText;
	TextView downloadUnCompleteText;
	TextView uploadCompleteText;
	TextView uploadUnCompleteText;
	private TextView mFileTransferList_upload_textv;
	private TextView mFileTransferList_download_textv;
	private LinearLayout mFileTransferList_emptylayout;
	/**
	 * Also decides which counter setChooseTitle shows and which branch fileDeleteListener runs.
	 */
	private int transferType;//传输类型 0 下载 1 上传
	/**
	 * Upload passed by the Intent when transferType is 1; onCreate counts it as one more
	 * unfinished upload, and it is set back to null when an upload completes.
	 */
	private UploadInfo uploadInfo;
	private int chooseNumUpload = 0;
	/**
	 * Check boxes of upload rows. Unfinished rows from stored records are tagged with the local
	 * upload path, completed rows with the file id.
	 */
	public ArrayList<CheckBox> checkBoxUploadList = new ArrayList<CheckBox>();
	private List<RelativeLayout> deleteUploadLayoutList = new ArrayList<RelativeLayout>();
	/**
	 * Looked up through ActivityManagerUtil in onCreate; when present it receives RESULT_CANCELED
	 * with request code 201 as the screen is left.
	 */
	private DocumentFragment documentFragment;
	private int deleteType;
	/**
	 * Left title text in selection mode and also the state that the left button reads: equal to
	 * document_title_text3 it ticks every box of the current tab, equal to document_title_text4 it
	 * unticks them.
	 */
	private String chooseTitleStr = null;

	/**
     * 接收网络改变的广播
     */
    public class NetChangeReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Action string of the system connectivity broadcast; registerBroadcastReceiver filters on
    	 * it.
    	 */
    	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (action.equals(CONNECTIVITY_CHANGE_ACTION)) {
    			// Per-user wifiOnly preference; a missing value counts as false.
    			Boolean isChecked = (Boolean) SharedPrefUtil.getState(context,
    					Boolean.class, Constants.currentUsername, "wifiOnly");
    			if (isChecked == null) {
    				isChecked = false;
    			}
    			// Pauses when no network is available, or when the network is not Wi-Fi and
    			// wifiOnly is set. Example: mobile data with wifiOnly true pauses running
    			// downloads; mobile data with wifiOnly false leaves them running.
    			if (!NetworkUtil.isAvailable(context) || 
    					(!NetworkUtil.isWifiNet(context) && isChecked)) {
    				Iterator<String> it = downloaders.keySet().iterator();
    				while (it.hasNext()) {
    					Downloader downloader = downloaders.get(it.next());
    					if (downloader.isdownloading()) {
    						downloader.pause();
    						// Message 4 makes the row's handler show the paused state and set
    						// isReconnection, so the next press restarts with download().
    						Message msg = new Message();
    						msg.what = 4;
    						downloader.mHandler.sendMessage(msg);
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * 注册广播
     * @param netChangeReceiver
     */
	private void registerBroadcastReceiver(NetChangeReceiver netChangeReceiver) {
    	// The new receiver is kept in mNetChangeReceiver, the same instance
    	// unRegisterBroadcastReceiver removes in onDestroy.
    	mIntentFilter = new IntentFilter();  
        mIntentFilter.addAction(NetChangeReceiver.CONNECTIVITY_CHANGE_ACTION); 
        mNetChangeReceiver = new NetChangeReceiver();
        this.registerReceiver(mNetChangeReceiver, mIntentFilter);  
    }
    
	/**
     * 注销广播
     * @param netChangeReceiver
     */
    private void unRegisterBroadcastReceiver(NetChangeReceiver netChangeReceiver) {
    	// Removes the receiver stored by registerBroadcastReceiver; onDestroy is its only caller.
    	this.unregisterReceiver(mNetChangeReceiver);
    }
    
    /**
     * Drives one unfinished download row: its Handler takes messages posted by the Downloader for
     * the row's path, and as a click listener it serves the pause/resume button and the check box.
     * Message codes: -1 start, 0 total length, 1 bytes done, 3 remove row, 4 network pause, 5
     * failure.
     */
    private final class MyListener implements View.OnClickListener {  
    	private Downloader downloader;
        private int progress;
        RelativeLayout relativeLayout;
        private FileItem fileItem;
        TextView textView, pauseTxt;
        TextView progressBar;
        Button pauseButton;
        private String path;
        /**
         * Total size from message 0; message 1 uses it for the done/total text and to detect the
         * end of the download.
         */
        private int fileLen;
        private String name;
        /**
         * Set by message 4; the next button press then calls download() after clearing isPause
         * rather than resumeDownload(), and the flag is cleared.
         */
        private boolean isReconnection;
        private CheckBox checkBox;
        private Handler handler = new Handler(){  
            public void handleMessage(Message msg) {  
                switch (msg.what) {  
                // Starts transfer unless the Downloader is paused, so a download restored in the
                // paused state waits for a button press. Sent by the constructor and after each
                // resume.
                case -1:  
                	try {
                		if (!downloader.isPause) {
                			downloader.download();
                		}
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	break;
                case 0:  
                    fileLen = msg.getData().getInt("fileLen");
                    break;  
                case 1:  
                    int done = msg.getData().getInt("done");  
                    // Each value goes through Util.convertFileSize and the two are joined by a
                    // slash, bytes done first.
                    progressBar.setText(new StringBuilder(String.valueOf(Util.convertFileSize(done))).append("/").append(Util.convertFileSize(fileLen)).toString());
                    // Equality means the download is complete, and the row is swapped for a
                    // completed-row layout in the finished section.
                    if(done == fileLen){  
                    	//隐藏当前下载项布局
                    	relativeLayout.setVisibility(View.GONE);
                    	// If the row was ticked, its selection entries are dropped first, so
                    	// chooseNum and the delete lists no longer hold a removed view.
                    	CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
                    	if (checkBox.isChecked()) {
							chooseNum--;
							deleteDownloadingList.remove(checkBox);
							deleteLayoutList.remove(relativeLayout);
						}
                    	checkBoxList.remove(checkBox);
                    	rootLayout.removeView(relativeLayout);
                    	//重新创建下载完成的布局
                    	final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.filedownloadcomplete, null);
                    	ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferdownload_complete_icon);
                    	fileImageView.setImageResource(Util.getFileIcon(fileItem.getExtension()));
                    	TextView textView = (TextView) relativeLayout.findViewById(R.id.transferdownload_complete_filename);
                    	textView.setText(Util.subStringForName(fileItem.getFullName(), 15));
                    	TextView textViewSize = (TextView) relativeLayout.findViewById(R.id.transfertransfer_complete_state);
                    	textViewSize.setText(Util.convertFileSize(fileItem.getSize()));
                    	checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
                    	checkBox.setTag(fileItem.getId());
                    	// The new box joins checkBoxList, keeping the select-all count equal to
                    	// the download rows on screen.
                    	checkBoxList.add(checkBox);
                    	//下载完成布局事件处理
                    	relativeLayout.setClickable(true);
                    	relativeLayout.setFocusable(true);
                    	// Same tick handling as selectCompleteFile: the box has already toggled,
                    	// ticking adds the row to deleteLayoutList and highlights its grandparent
                    	// view, unticking reverses both.
                    	checkBox.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								chooseImg_visible = true;
								CheckBox checkBox = (CheckBox)v;
								if (checkBox.isChecked()) {
									chooseNum++;
									deleteLayoutList.add(relativeLayout);
									((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
								}else{
									deleteLayoutList.remove(relativeLayout);
									chooseNum--;
									((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
								}
								chooseTitleStr = getString(R.string.document_title_text3);
								if (chooseNum == checkBoxList.size()) {
									chooseTitleStr = getString(R.string.document_title_text4);
								}else if(chooseNum == 0){
									chooseTitleStr = getString(R.string.document_title_text3);
								}
								isChooseTitle = true;
								setChooseTitle(FileTransferActivity.this); 
								showSelectPopupWindows();
							}
						});
                		// Arms the delete dialog for this row alone with deleteType 0; returning
                		// false lets the event continue to other handlers.
                		relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								deleteFileId = fileItem.getId();
								deleteLayout = relativeLayout;
								deleteType = 0;
								showDeleteDialog(FileTransferActivity.this);
								return false;
							}
						});
                        //点击打开已下载完成的文件
                		relativeLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                //文件名修改过时以修改后的名称打开文件
                                transferType = 0;
                                // In selection mode a row click toggles the row's box through
                                // saveSelectedFiles instead of opening the file.
                                if (chooseImg_visible) {
                                    saveSelectedFiles(relativeLayout, v);
                                    return;
                                }
                                String name;
                                // A name stored by DocumentDao takes precedence, so a renamed file
                                // opens under its new name.
                                if (documentDao.getFileItemName(fileItem.getId()) != null){
                                    name = documentDao.getFileItemName(fileItem.getId());
                                }else {
                                    name = fileItem.getFullName();
                                }
								File file = new File(FileDownloadService.SD_PATH.concat(name));
								Util.openFile(FileTransferActivity.this, file);
							}
						});
                		// Index 1 inserts the row after the section's first child, ahead of rows
                		// added earlier at the end.
                		downloadCompleteLayout.addView(relativeLayout, 1);
                		//当前下载任务变为下载完成
                		downloadCompleteText.setText(getString(R.string.file_transfer_download_complete).concat("(").concat(String.valueOf(++downloadCompleteCount)).concat(")"));
                		downloadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(--downloadUnCompleteCount)).concat(")"));
                    }  
                    break;
                case 3:
                	// The progress text's grandparent view is the one removed from rootLayout.
                	rootLayout.removeView((View)progressBar.getParent().getParent());
                	break;
                // Reached from NetChangeReceiver; failure gets "false" here, the same value the
                // pause button passes.
                case 4:
                	//网络不可用或不满足仅WiFi下载时暂停下载任务
                	downloader.pause();
                	pauseButton.setBackgroundResource(R.drawable.icon_play);
                	pauseTxt.setText("暂停中");
                	isReconnection = true;
                	downloader.failure("false");
                	break;
                // Failure sends "true" to failure and shows the retry icon; isReconnection stays
                // unchanged, so if it is false a later press resumes with resumeDownload().
                case 5:
                	//下载失败时暂停下载任务
                	pauseButton.setBackgroundResource(R.drawable.icon_retry);
                	pauseTxt.setText("下载失败");
                	downloader.pause();
                	downloader.failure("true");
                	break;
                default:  
                    break;  
                }  
            }  
        };   
        /**
         * Takes the file name from the text after the last slash of path and the Downloader that
         * getProgress must already have stored under that path; a missing entry would throw here.
         * It points that Downloader's mHandler at this handler and queues message -1 to start.
         */
        public MyListener(TextView progressBar, TextView textView, String path, int progress, RelativeLayout relativeLayout, FileItem fileItem, Button button, TextView pauseTxt, CheckBox checkBox){  
            this.progressBar = progressBar;   
            this.textView = textView;  
            this.path = path;
            this.relativeLayout = relativeLayout;
            this.pauseButton = button;
            this.fileItem = fileItem;
            this.pauseTxt = pauseTxt;
            this.checkBox = checkBox;
            this.name = path.substring(path.lastIndexOf("/") + 1);
            downloader = downloaders.get(path);
            downloader.mHandler = handler;
            handler.sendEmptyMessage(-1);
            // In selection mode a row click flips the check box itself and updates the same lists
            // as the box listener; otherwise it opens the local file.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				//选择模式下切换选中状态，否则打开文件
    				if (chooseImg_visible) {
    					chooseImg_visible = true;
						if (!checkBox.isChecked()) {
							chooseNum++;
							deleteLayoutList.add(relativeLayout);
							deleteDownloadingList.add(checkBox);
							checkBox.setChecked(true);
							v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
						}else{
							deleteLayoutList.remove(relativeLayout);
							deleteDownloadingList.remove(checkBox);
							checkBox.setChecked(false);
							chooseNum--;
							v.setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
						}
						chooseTitleStr = getString(R.string.document_title_text3);
						if (chooseNum == checkBoxList.size()) {
							chooseTitleStr = getString(R.string.document_title_text4);
						}else if(chooseNum == 0){
							chooseTitleStr = getString(R.string.document_title_text3);
						}
						isChooseTitle = true;
					} else {
                        //但凡有文件修改过的名字则以当前文件名打开文件
                        String name;
                        if (documentDao.getFileItemName(fileItem.getId()) != null){
                            name = documentDao.getFileItemName(fileItem.getId());
                        }else {
                            name = fileItem.getFullName();
                        }
						// The file is looked for in FileDownloadService.SD_PATH, not in this
						// class's SD_PATH.
						File file = new File(FileDownloadService.SD_PATH.concat(name));
						Util.openFile(FileTransferActivity.this, file);
					}
    			}
    		});
        }  
        @Override  
        public void onClick(View v) { 
        	// Pause button: when paused, resume by resumeDownload() or, after a network pause, by
        	// clearing isPause and calling download(); then message -1 and the stop icon. When
        	// running, pause, set isPause and show the play icon.
        	if (v.getId() == R.id.transfertransferstate) {
        		pauseButton = (Button)v;
        		if (downloader.isPause) {
        			if (!isReconnection) {
        				downloader.resumeDownload();
					}else {
						downloader.isPause = false;
						downloader.download();
						isReconnection = false;
					}
        			// Message -1 calls download() again only while isPause is false.
        			handler.sendEmptyMessage(-1);
                    pauseTxt.setText("正在下载");
        			pauseButton.setBackgroundResource(R.drawable.icon_stop);
				}else {
					pauseTxt.setText("暂停中");
					downloader.pause();
					downloader.isPause = true;
					// A manual pause reports "false" to failure, as the network pause does.
					downloader.failure("false");
					pauseButton.setBackgroundResource(R.drawable.icon_play);
				}
			} else if(v.getId() == R.id.iv_transform_file_choose){
				chooseImg_visible = true;
				if (checkBox.isChecked()) {
					chooseNum++;
					deleteLayoutList.add(relativeLayout);
					deleteDownloadingList.add(checkBox);
					((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				}else{
					deleteLayoutList.remove(relativeLayout);
					deleteDownloadingList.remove(checkBox);
					chooseNum--;
					((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				// Example: with 4 boxes in checkBoxList, ticking the fourth makes chooseNum 4 and
				// the left title becomes document_title_text4; unticking back to 0 gives
				// document_title_text3.
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				}else if(chooseNum == 0){
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				isChooseTitle = true;
				setChooseTitle(FileTransferActivity.this); 
				showSelectPopupWindows();
			}
        }
    }
	
	/**
	 * Drives one unfinished upload row built either from an UploadInfo passed in the Intent or
	 * from a stored FileItem; each constructor sets just one of the two. Its Handler starts the
	 * upload on -1, shows bytes sent on 1, and on 3 swaps the row for a completed-upload row.
	 */
	private final class MyUploadListener implements View.OnClickListener{
		UploadInfo myUploadInfo;
		FileItem myFileItem;
    	RelativeLayout relativeLayout;
        TextView textView;
        TextView progressBar;
        private String fileId;
        private String fileFullName;
        private String name;
        private CheckBox checkBox;
        
        private Handler handler = new Handler(){
        	
            public void handleMessage(Message msg) {  
                switch (msg.what) {  
                case -1:
                	try {
                		// Only one of myUploadInfo and myFileItem is non-null, so one
                		// fileUploading call is made, with this handler passed in; messages 1 and
                		// 3 below are read from it.
                		if (myUploadInfo != null) {
                			mDocumentService.fileUploading(myUploadInfo.getTargetId(), myUploadInfo.getFileName(), 
                        			myUploadInfo.getFileSize(), myUploadInfo.getFileExtension(), new File(myUploadInfo.getFilePath()), 
                        			FileTransferActivity.this, handler);
						}
                		if (myFileItem != null) {
                			mDocumentService.fileUploading(myFileItem.getUploadTargetId(), myFileItem.getFullName(), 
                        			myFileItem.getSize(), myFileItem.getExtension(), new File(myFileItem.getUploadFilePath()), 
                        			FileTransferActivity.this, handler);
						}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                	break;
                case 1:  
                    int done = msg.getData().getInt("done");  
                    // Only the amount sent is shown; unlike downloads no total is displayed.
                    progressBar.setText(Util.convertFileSize(done));
                    break;  
                case 3:
                	// Completion carries the file id and name, which the new row uses to open the
                	// file and to find it for deletion.
                	fileId = msg.getData().getString("fileId");
                	fileFullName = msg.getData().getString("fileName");
                	//当前上传项布局隐藏
                	relativeLayout.setVisibility(View.GONE);
                	CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
                	// A ticked row first leaves chooseNumUpload and both upload delete lists, as
                	// on the download side.
                	if (checkBox.isChecked()) {
						chooseNumUpload--;
						deleteUploadingList.remove(checkBox);
						deleteUploadLayoutList.remove(relativeLayout);
					}
                	checkBoxUploadList.remove(checkBox);
                	uploadUnCompleteLayout.removeView(relativeLayout);
                	// The UploadInfo branch wires its check box inline with a fileId tag; the
                	// FileItem branch uses selectCompleteFileById with the stored item id.
                	if (myUploadInfo != null) {
                		//重新创建上传完成布局
                    	relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fileuploadcomplete, null);
                    	ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferupload_complete_icon);
                    	fileImageView.setImageResource(Util.getFileIcon(myUploadInfo.getFileExtension()));
                    	TextView textView = (TextView) relativeLayout.findViewById(R.id.transferupload_complete_filename);
                    	textView.setText(Util.subStringForName(myUploadInfo.getFileName(), 15));
                    	TextView textViewSize = (TextView) relativeLayout.findViewById(R.id.transfertransfer_upload_complete_state);
                    	textViewSize.setText(Util.convertFileSize(myUploadInfo.getFileSize()));
                    	//添加当前上传任务到上传完成布局
                    	uploadCompleteLayout.addView(relativeLayout, 1);
                    	uploadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(--uploadUnCompleteCount)).concat(")"));
                    	final CheckBox ckb = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
                    	ckb.setTag(fileId);
                    	checkBoxUploadList.add(ckb);
                    	ckb.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								chooseImg_visible = true;
								if (ckb.isChecked()) {
									chooseNumUpload++;
									deleteUploadLayoutList.add(relativeLayout);
									((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
								}else {
									deleteUploadLayoutList.remove(relativeLayout);
									chooseNumUpload--;
									((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
								}
								chooseTitleStr = getString(R.string.document_title_text3);
								if (chooseNumUpload == checkBoxUploadList.size()) {
									chooseTitleStr = getString(R.string.document_title_text4);
								}else if(chooseNumUpload == 0){
									chooseTitleStr = getString(R.string.document_title_text3);
								}
								isChooseTitle = true;
								setChooseTitle(FileTransferActivity.this); 
								showSelectPopupWindows();
							}
						});
                    	TextView statusView = (TextView) relativeLayout.findViewById(R.id.transfertransferupload_complete_txt);
                    	statusView.setText("上传成功");
                    	//当前上传任务变为上传完成
                    	uploadCompleteText.setText(getString(R.string.file_transfer_upload_complete).concat("(").concat(String.valueOf(++uploadCompleteCount)).concat(")"));
                    	// The source file is copied into FileDownloadService.SD_PATH, the folder
                    	// the completed row's click opens files from.
                    	copyFile(myUploadInfo.getFilePath());
					}
                	if (myFileItem != null) {
                		//重新创建上传完成布局
                    	relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fileuploadcomplete, null);
                    	ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferupload_complete_icon);
                    	fileImageView.setImageResource(Util.getFileIcon(myFileItem.getExtension()));
                    	TextView textView = (TextView) relativeLayout.findViewById(R.id.transferupload_complete_filename);
                    	textView.setText(Util.subStringForName(myFileItem.getFullName(), 15));
                    	TextView textViewSize = (TextView) relativeLayout.findViewById(R.id.transfertransfer_upload_complete_state);
                    	textViewSize.setText(Util.convertFileSize(myFileItem.getSize()));
                    	// Tags the box with the item id and adds it to checkBoxUploadList before
                    	// the row is shown.
                    	selectCompleteFileById(relativeLayout, myFileItem.getId());
                    	//添加当前上传任务到上传完成布局
                    	uploadCompleteLayout.addView(relativeLayout, 1);
                    	uploadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(--uploadUnCompleteCount)).concat(")"));
                    	uploadCompleteText.setText(getString(R.string.file_transfer_upload_complete).concat("(").concat(String.valueOf(++uploadCompleteCount)).concat(")"));
                    	copyFile(myFileItem.getUploadFilePath());
					}
                	// The long press opens the delete dialog only while chooseImg_visible is true,
                	// with deleteType 1.
                	relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (chooseImg_visible) {
								deleteFileId = fileId;
								deleteLayout = relativeLayout;
								deleteType = 1;
								showDeleteDialog(FileTransferActivity.this);
							}
							return false;
						}
					});
                    //选择模式下切换选中状态，否则打开文件
            		relativeLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            transferType = 1;
							if (chooseImg_visible) {
								saveSelectedUploadFiles(relativeLayout, v);
							} else {
                                //但凡有文件修改过的名字则以当前文件名打开文件
                                String name;
                                // A name stored under the file id takes precedence over the name
                                // returned on completion.
                                if (documentDao.getFileItemName(fileId) != null){
                                    name = documentDao.getFileItemName(fileId);
                                }else {
                                    name = fileFullName;
                                }
								File file = new File(FileDownloadService.SD_PATH.concat(name));
								Util.openFile(FileTransferActivity.this, file);
							}
						}
					});
            		uploadInfo = null;//上传完成把该对象置为空，因为该对象只是上传时存在，完成后应该把该对象置为空
                    break;
                default:  
                    break;  
                }  
            }  
        };   
		/**
		 * Upload from the Intent: no check box is passed or wired, and message -1 is queued at
		 * once to start it.
		 */
		public MyUploadListener(TextView progressBar, TextView textView, final RelativeLayout relativeLayout, final UploadInfo uploadInfo){
            this.progressBar = progressBar;   
            this.textView = textView;
            this.relativeLayout = relativeLayout;
            myUploadInfo = uploadInfo;
            handler.sendEmptyMessage(-1);
        }
		/**
		 * Upload restored from a stored record; the check box is kept for onClick and message -1
		 * starts the upload.
		 */
		public MyUploadListener(TextView progressBar, TextView textView, final RelativeLayout relativeLayout, final FileItem fileItem, final CheckBox checkBox){
            this.progressBar = progressBar;   
            this.textView = textView;
            this.relativeLayout = relativeLayout;
            myFileItem = fileItem;
            this.checkBox = checkBox;
            handler.sendEmptyMessage(-1);
        }
		@Override
		public void onClick(View v) {
			// Same tick handling as the download rows, but on chooseNumUpload,
			// deleteUploadLayoutList and deleteUploadingList, compared against checkBoxUploadList.
			if(v.getId() == R.id.iv_transform_file_choose){
				chooseImg_visible = true;
				if (checkBox.isChecked()) {
					chooseNumUpload++;
					deleteUploadLayoutList.add(relativeLayout);
					deleteUploadingList.add(checkBox);
					((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				}else{
					deleteUploadLayoutList.remove(relativeLayout);
					deleteUploadingList.remove(checkBox);
					chooseNumUpload--;
					((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNumUpload == checkBoxUploadList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				}else if(chooseNumUpload == 0){
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				isChooseTitle = true;
				setChooseTitle(FileTransferActivity.this); 
				showSelectPopupWindows();
			}
		}   
    }

	/**
	 * Inflates one unfinished download row and builds its MyListener from the same download URL
	 * used as the downloaders key, so getProgress must have run for the item first. A Downloader
	 * that starts paused shows the retry icon when fileItem.isFailure() is true and the play icon
	 * otherwise.
	 */
	private void createDownload(final FileItem fileItem, int progress) {
		final RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.filedownloaditem, null);
		ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferdownload_icon);
		fileImageView.setImageResource(Util.getFileIcon(fileItem.getExtension()));
		TextView textView = (TextView) relativeLayout.findViewById(R.id.transferdownload_filename);
		textView.setText(Util.subStringForName(fileItem.getFullName(), 15));
		TextView progressTxt = (TextView) relativeLayout.findViewById(R.id.transfertransfer_downloading_state);
		TextView pauseText = (TextView) relativeLayout.findViewById(R.id.transfertransferstate_txt);
		Button button = (Button)relativeLayout.findViewById(R.id.transfertransferstate);
		CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
		checkBox.setTag(fileItem.getId());
		try{
			MyListener listener = new MyListener(progressTxt, textView, String.format(Constants.api_downloadFile, Constants.currentWorkspaceId,
					fileItem.getId(), Constants.currentToken), progress, relativeLayout, fileItem, button, pauseText, checkBox);
			button.setOnClickListener(listener);
			checkBox.setOnClickListener(listener);
			if (listener.downloader.isPause) {
				if (fileItem.isFailure()) {
					button.setBackground(getResources().getDrawable(R.drawable.icon_retry));
					pauseText.setText("下载失败");
				} else {
					button.setBackground(getResources().getDrawable(R.drawable.icon_play));
					pauseText.setText("暂停中");
				}
			}
			// The box and row are added only if building the listener threw no exception; on
			// failure the row is not shown.
			checkBoxList.add(checkBox);
			rootLayout.addView(relativeLayout);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Row for the upload passed in the Intent; its check box is neither tagged nor added to
	 * checkBoxUploadList.
	 */
	private void createUpload(UploadInfo uploadInfo) {
		final RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.fileuploaditem, null);
		ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferupload_icon);
		fileImageView.setImageResource(Util.getFileIcon(uploadInfo.getFileExtension()));
		TextView textView = (TextView) relativeLayout.findViewById(R.id.transferupload_filename);
		textView.setText(Util.subStringForName(uploadInfo.getFileName(), 15));
		TextView progressTxt = (TextView) relativeLayout.findViewById(R.id.transfertransfer_uploading_state);
		try{
			new MyUploadListener(progressTxt, textView, relativeLayout, uploadInfo);
			uploadUnCompleteLayout.addView(relativeLayout);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Row for a stored unfinished upload; its check box is tagged with the local upload path
	 * rather than a file id and joins checkBoxUploadList.
	 */
	private void createUpload(FileItem fileItem) {
		final RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.fileuploaditem, null);
		ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferupload_icon);
		fileImageView.setImageResource(Util.getFileIcon(fileItem.getExtension()));
		TextView textView = (TextView) relativeLayout.findViewById(R.id.transferupload_filename);
		textView.setText(Util.subStringForName(fileItem.getFullName(), 15));
		TextView progressTxt = (TextView) relativeLayout.findViewById(R.id.transfertransfer_uploading_state);
		CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
		try{
			MyUploadListener listener = new MyUploadListener(progressTxt, textView, relativeLayout, fileItem, checkBox);
			checkBox.setOnClickListener(listener);
			checkBox.setTag(fileItem.getUploadFilePath());
			checkBoxUploadList.add(checkBox);
			uploadUnCompleteLayout.addView(relativeLayout);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 弹出底部选择菜单
	 */
	private void showSelectPopupWindows(){
		// Shows the bottom menu anchored to the empty layout and binds its delete entry to this
		// activity's onClick. Called on each selection change by the box listeners.
		menuSelect.showAtLocation(findViewById(R.id.filetransferlist_emptylayout), Gravity.BOTTOM, 0, 0);
		mDeleteTransform= (TextView)menuSelectView.findViewById(R.id.transform_delete);
		mDeleteTransform.setOnClickListener(this);
	}
	/**
	 * 判断文件是否已经在下载列表中
	 * @param fileItem
	 */
	public boolean isContainsDownloadList(FileItem fileItem){
		// Checks DocumentDao for a record under the item's download URL, the same key format as
		// downloaders.
		return documentDao.isHasInfors(String.format(Constants.api_downloadFile, Constants.currentWorkspaceId,
				fileItem.getId(), Constants.currentToken));
	}

	/**
	 * Builds the screen once: service and receiver, Intent extras, section views, DAO records,
	 * completed rows, counters, unfinished rows, tab colours and empty view. Counters are set
	 * after completed rows are laid out and before unfinished rows, and showOrHideBg runs last
	 * because it reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filetransferlist);

		if (mDocumentService == null) {
			mDocumentService = new DocumentService(this);
		}
		registerBroadcastReceiver(mNetChangeReceiver);
		//获取到启动文件传输管理的Activity，该Activity为文档模块的显示文件的界面
		documentFragment = ((DocumentFragment)ActivityManagerUtil.getObject("DocumentFragment"));
		TitleUtil.getTitleUtil().setCommonTitle(this, this.getString(R.string.app_title_lefttxt2),
				this, this.getString(R.string.document_title_lefttxt1), null,
				null, true);

		inflater = LayoutInflater.from(this);
		if (getIntent() != null) {
			// getExtras() is dereferenced directly, so the screen has to be started with extras.
			if(getIntent().getExtras().getSerializable("list") != null){
				FileItemTransportObject fileItemTransportObject = (FileItemTransportObject) getIntent().getExtras().getSerializable("list");
				downloadItem = fileItemTransportObject.getList();
			}
			transferType = getIntent().getExtras().getInt("transferType");
			// transferType 1 builds the pending upload from the fileName, fileSize, filePath,
			// targetId and fileExtension extras.
			if (transferType == 1){
				uploadInfo = new UploadInfo(getIntent().getExtras().getString("fileName"), getIntent().getExtras().getLong("fileSize")
						, getIntent().getExtras().getString("filePath"),
						getIntent().getExtras().getString("targetId"),getIntent().getExtras().getString("fileExtension"));
			}
		}
		//选择后的底部菜单
		menuSelectView = LayoutInflater.from(this).inflate(R.layout.pop_delete_menu, null);
		menuSelect = new PopupWindow(menuSelectView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		rootLayout = (LinearLayout) findViewById(R.id.download_rootLayout);
		downloadCompleteLayout = (LinearLayout) findViewById(R.id.downloadcomplete_rootLayout);
		uploadUnCompleteLayout = (LinearLayout) findViewById(R.id.upload_rootLayout);
		uploadCompleteLayout = (LinearLayout) findViewById(R.id.uploadcomplete_rootLayout);
		downloadUnCompleteText = (TextView)findViewById(R.id.transfer_downloadtext);
		downloadCompleteText = (TextView)findViewById(R.id.transfer_download_completetext);
		uploadUnCompleteText = (TextView)findViewById(R.id.transfer_uploadtext);
		uploadCompleteText = (TextView)findViewById(R.id.transfer_upload_completetext);
		filetransfer_downloadlay = (LinearLayout)findViewById(R.id.filetransfer_downloadlay);
		filetransfer_uploadlay = (LinearLayout)findViewById(R.id.filetransfer_uploadlay);

		documentDao = new DocumentDao(this);
		// downloadUnComplete and both upload lists are used below without null checks, so
		// DocumentDao has to supply both keys.
		downloadHashMap = documentDao.getDownloadInfos();
		downloadComplete = downloadHashMap.get("complete");
		downloadUnComplete = downloadHashMap.get("uncomplete");
		uploadHashMap = documentDao.getUploadInfos();
		uploadComplete = uploadHashMap.get("complete");
		uploadUnComplete = uploadHashMap.get("uncomplete");
		//传入的下载项中已有下载记录的加入未完成列表
		for(FileItem fileitem : downloadItem){
			if (isContainsDownloadList(fileitem)) {
				downloadUnComplete.add(fileitem);
			}
		}
		//将下载完成的文件布局
		if (downloadComplete != null && downloadComplete.size() > 0) {
			for (final FileItem fileItem : downloadComplete) {
				final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.filedownloadcomplete, null);
				ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferdownload_complete_icon);
				fileImageView.setImageResource(Util.getFileIcon(fileItem.getExtension()));
				TextView textView = (TextView) relativeLayout.findViewById(R.id.transferdownload_complete_filename);
				textView.setText(Util.subStringForName(fileItem.getFullName(), 15));
				TextView textViewSize = (TextView) relativeLayout.findViewById(R.id.transfertransfer_complete_state);
				textViewSize.setText(Util.convertFileSize(fileItem.getSize()));
				// Tags the check box with the file id and adds it to checkBoxList before the row
				// is placed.
				selectCompleteFile(relativeLayout, fileItem);

				downloadCompleteLayout.addView(relativeLayout);
				//长按弹出删除对话框
				relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Outside selection mode only; fileDeleteListener then deletes this one
						// row under the same condition.
						if (!chooseImg_visible) {
							deleteFileId = fileItem.getId();
							deleteLayout = relativeLayout;
							deleteType = 0;
                            showDeleteDialog(FileTransferActivity.this);
						}
						return false;
					}
				});
				//选择模式下切换选中状态，否则打开文件，名称修改过则以修改后的名称打开
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chooseImg_visible) {
							saveSelectedFiles(relativeLayout, v);
						} else {
                            String name;
                            if (documentDao.getFileItemName(fileItem.getId()) != null){
                                name = documentDao.getFileItemName(fileItem.getId());
                            }else {
                                name = fileItem.getFullName();
                            }
							File file = new File(FileDownloadService.SD_PATH.concat(name));
							Util.openFile(FileTransferActivity.this, file);
						}
					}
				});
			}
		}
		//将上传完成的文件布局
		if (uploadComplete != null && uploadComplete.size() > 0) {
			for (final FileItem fileItem : uploadComplete) {
				final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fileuploadcomplete, null);
				ImageView fileImageView = (ImageView) relativeLayout.findViewById(R.id.transferupload_complete_icon);
				fileImageView.setImageResource(Util.getFileIcon(fileItem.getExtension()));
				TextView textView = (TextView) relativeLayout.findViewById(R.id.transferupload_complete_filename);
				textView.setText(Util.subStringForName(fileItem.getFullName(), 15));
				TextView textViewSize = (TextView) relativeLayout.findViewById(R.id.transfertransfer_upload_complete_state);
				textViewSize.setText(Util.convertFileSize(fileItem.getSize()));
				selectCompleteFileById(relativeLayout, fileItem.getId());
				uploadCompleteLayout.addView(relativeLayout);
				//选择模式下长按弹出删除对话框
				relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// For completed uploads the long press works only inside selection mode,
						// the reverse of completed downloads.
						if (chooseImg_visible) {
							deleteFileId = fileItem.getId();
							deleteLayout = relativeLayout;
							deleteType = 1;
                            showDeleteDialog(FileTransferActivity.this);
						}
						return false;
					}
				});
				//选择模式下切换选中状态，否则打开文件，名称修改过则以修改后的名称打开
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chooseImg_visible) {
							saveSelectedUploadFiles(relativeLayout, v);
						} else {
                            String name;
                            if (documentDao.getFileItemName(fileItem.getId()) != null){
                                name = documentDao.getFileItemName(fileItem.getId());
                            }else {
                                name = fileItem.getFullName();
                            }
							File file = new File(FileDownloadService.SD_PATH.concat(name));
							Util.openFile(FileTransferActivity.this, file);
						}
					}
				});
			}
		}

		// Null download lists count as zero; the upload lists are read directly.
		downloadCompleteCount = downloadComplete == null ? 0 : downloadComplete.size();
		downloadUnCompleteCount = downloadUnComplete == null ? 0 : downloadUnComplete.size();
		downloadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(downloadUnCompleteCount)).concat(")"));
		downloadCompleteText.setText(getString(R.string.file_transfer_download_complete).concat("(").concat(String.valueOf(downloadCompleteCount)).concat(")"));
		uploadCompleteCount = uploadComplete.size();
		uploadUnCompleteCount = uploadUnComplete.size();
		//正在上传的文件计入未完成数
		if (uploadInfo != null) {
			// Example: two stored unfinished uploads plus one from the Intent give an unfinished
			// count of 3.
			uploadUnCompleteCount += 1;
		}
		uploadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(uploadUnCompleteCount)).concat(")"));
		uploadCompleteText.setText(getString(R.string.file_transfer_upload_complete).concat("(").concat(String.valueOf(uploadCompleteCount)).concat(")"));

		//创建未完成的下载项
		for(FileItem fileItem : downloadUnComplete){
			// getProgress creates and stores the item's Downloader, which createDownload then
			// looks up.
			int progress = getProgress(fileItem);
			createDownload(fileItem, progress);
		}
		//正在上传的文件详情布局
		if (uploadInfo != null) {
			createUpload(uploadInfo);
		}
		for(FileItem fileItem : uploadUnComplete){
			createUpload(fileItem);
		}
		mFileTransferList_download_textv = (TextView) findViewById(R.id.filetransferlist_download_textv);
		mFileTransferList_download_textv.setOnClickListener(this);
		mFileTransferList_upload_textv = (TextView) findViewById(R.id.filetransferlist_upload_textv);
		mFileTransferList_upload_textv.setOnClickListener(this);
		mFileTransferList_emptylayout = (LinearLayout) findViewById(R.id.filetransferlist_emptylayout);

		// Highlights the tab chosen by transferType from the Intent.
		if (transferType == 0) {
			mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.black));
			mFileTransferList_download_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
			mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mFileTransferList_upload_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
		}else {
			mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mFileTransferList_download_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.black));
			mFileTransferList_upload_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
		}

		showOrHideBg();
	}

	/**
	 * Wires the check box of a completed upload row: the tag is the file id read back by the
	 * delete handler. Ticking updates chooseNumUpload, deleteUploadLayoutList, the highlight, the
	 * title and the popup.
	 */
	private void selectCompleteFileById(final RelativeLayout relativeLayout, final String fileItem){
		CheckBox ic_choose = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
		ic_choose.setTag(fileItem);
		checkBoxUploadList.add(ic_choose);
		ic_choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseImg_visible = true;
				CheckBox checkBox = (CheckBox)v;
				if (checkBox.isChecked()) {
					chooseNumUpload++;
					deleteUploadLayoutList.add(relativeLayout);
					((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				}else{
					deleteUploadLayoutList.remove(relativeLayout);
					chooseNumUpload--;
					((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				// Example: with 3 upload boxes, ticking the third makes chooseNumUpload 3 and the
				// left title document_title_text4.
				if (chooseNumUpload == checkBoxUploadList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				}else if(chooseNumUpload == 0){
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				isChooseTitle = true;
				setChooseTitle(FileTransferActivity.this); 
				showSelectPopupWindows();
			}
		});
	}
	/**
	 * Download counterpart of selectCompleteFileById, working on checkBoxList, chooseNum and
	 * deleteLayoutList.
	 */
	private void selectCompleteFile(final RelativeLayout relativeLayout, final FileItem fileItem){
		CheckBox ic_choose = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
		ic_choose.setTag(fileItem.getId());
		checkBoxList.add(ic_choose);
		ic_choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseImg_visible = true;
				CheckBox checkBox = (CheckBox)v;
				if (checkBox.isChecked()) {
					chooseNum++;
					deleteLayoutList.add(relativeLayout);
					((View)v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				}else{
					deleteLayoutList.remove(relativeLayout);
					chooseNum--;
					((View)v.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
				}
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				}else if(chooseNum == 0){
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				isChooseTitle = true;
				setChooseTitle(FileTransferActivity.this); 
				showSelectPopupWindows();
			}
		});
	}
	/**
	 * Row-click form of the tick: a row click does not toggle the box, so this flips it itself. It
	 * redraws the title but does not reopen the popup.
	 */
	private void saveSelectedFiles(RelativeLayout relativeLayout, View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.iv_transform_file_choose);
		if (!checkBox.isChecked()) {
			checkBox.setChecked(true);
			chooseNum++;
			deleteLayoutList.add(relativeLayout);
			v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
		}else{
			checkBox.setChecked(false);
			deleteLayoutList.remove(relativeLayout);
			chooseNum--;
			v.setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
		}
		chooseTitleStr = getString(R.string.document_title_text3);
		if (chooseNum == checkBoxList.size()) {
			chooseTitleStr = getString(R.string.document_title_text4);
		}else if(chooseNum == 0){
			chooseTitleStr = getString(R.string.document_title_text3);
		}
		setChooseTitle(this); 
	}
	/**
	 * Upload counterpart of saveSelectedFiles, on chooseNumUpload, deleteUploadLayoutList and
	 * checkBoxUploadList.
	 */
	private void saveSelectedUploadFiles(RelativeLayout relativeLayout, View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.iv_transform_file_choose);
		if (!checkBox.isChecked()) {
			checkBox.setChecked(true);
			chooseNumUpload++;
			deleteUploadLayoutList.add(relativeLayout);
			v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
		}else{
			checkBox.setChecked(false);
			deleteUploadLayoutList.remove(relativeLayout);
			chooseNumUpload--;
			v.setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
		}
		chooseTitleStr = getString(R.string.document_title_text3);
		if (chooseNumUpload == checkBoxUploadList.size()) {
			chooseTitleStr = getString(R.string.document_title_text4);
		}else if(chooseNumUpload == 0){
			chooseTitleStr = getString(R.string.document_title_text3);
		}
		setChooseTitle(this); 
	}
	/**
	 * Restores the normal title bar: back text on the left with this activity as listener, screen
	 * title in the centre, the right button with no text.
	 */
	public void setTitle(Activity context) {
        Map<String, Object> titleDatas = new HashMap<String, Object>();
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_text", context.getString(R.string.app_title_lefttxt2));
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", this);
        viewDatas.add(leftMap);
        Map<String, Object> centerMap = new HashMap<String, Object>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        centerMap.put("view_text", getString(R.string.document_title_lefttxt1));
        viewDatas.add(centerMap);
        Map<String, Object> rightMap = new HashMap<String, Object>();
        rightMap.put("view_id", R.id.common_titlebarright_btn);
        viewDatas.add(rightMap);
        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
    }
	/**
	 * Selection title bar: chooseTitleStr on the left, the count formatted by R.string.choosetitle
	 * in the centre, cancel text on the right; both side buttons route to onClick.
	 */
	public void setChooseTitle(Activity context) {
        Map<String, Object> titleDatas = new HashMap<String, Object>();
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_text", chooseTitleStr);
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", this);
        viewDatas.add(leftMap);
        Map<String, Object> centerMap = new HashMap<String, Object>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        // Example: on the upload tab with 2 ticked rows, the centre formats "2" from
        // chooseNumUpload, whatever chooseNum holds.
        if (transferType == 0) {
        	centerMap.put("view_text", String.format(context.getString(R.string.choosetitle), String.valueOf(chooseNum)));
		} else {
			centerMap.put("view_text", String.format(context.getString(R.string.choosetitle), String.valueOf(chooseNumUpload)));
		}
        viewDatas.add(centerMap);
        Map<String, Object> rightRoot = new HashMap<String, Object>();
        rightRoot.put("view_id", R.id.common_titlebarroot_btn);
        viewDatas.add(rightRoot);
        Map<String, Object> rightMap = new HashMap<String, Object>();
        rightMap.put("view_id", R.id.common_titlebarright_btn);
        rightMap.put("view_text", context.getString(R.string.choose_cancel));
        rightMap.put("view_bg", R.color.transparent);
        rightMap.put("view_listener", this);
        viewDatas.add(rightMap);
        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
    }
	/**
	 * 判断显示背景布局
	 */
	private void showOrHideBg() {
		// Only the current tab's section is shown; if that tab has no rows both sections hide and
		// the empty layout shows. A pending uploadInfo counts as an upload row.
		if (this.transferType == 0) {
			if (downloadUnCompleteCount == 0 && downloadCompleteCount == 0) {
				filetransfer_downloadlay.setVisibility(View.GONE);
				filetransfer_uploadlay.setVisibility(View.GONE);
				mFileTransferList_emptylayout.setVisibility(View.VISIBLE);
			}else{
				filetransfer_downloadlay.setVisibility(View.VISIBLE);
				filetransfer_uploadlay.setVisibility(View.GONE);
				mFileTransferList_emptylayout.setVisibility(View.GONE);
			}
		} else if(transferType == 1) {
			if (uploadUnCompleteCount == 0 && uploadCompleteCount == 0 && uploadInfo == null) {
				filetransfer_downloadlay.setVisibility(View.GONE);
				filetransfer_uploadlay.setVisibility(View.GONE);
				mFileTransferList_emptylayout.setVisibility(View.VISIBLE);
			}else {
				filetransfer_uploadlay.setVisibility(View.VISIBLE);
				filetransfer_downloadlay.setVisibility(View.GONE);
				mFileTransferList_emptylayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Restarts a download only when it is not already running, reloading its saved state first;
	 * the Downloader must already be in downloaders.
	 */
	public void startDownload(final FileItem fileItem) {
		String path = String.format(Constants.api_downloadFile, Constants.currentWorkspaceId, fileItem.getId(),
				Constants.currentToken);
		Downloader downloader = downloaders.get(path);
		if(!downloader.isdownloading()){
			downloader.getDownloaderInfors();
			downloader.download();
		}
	}
	private void showImageViewListeners(String path){
		// Creates and stores an ImageView for the path the first time; later calls find the stored
		// one.
		ImageView imageView = imageViews.get(path);
		if(imageView == null){
			imageView = new ImageView(this);
			imageViews.put(path, imageView);
		}
	}
	
	/**
	 * Creates the item's Downloader on first call, with one thread, a local file under SD_PATH and
	 * the paused state copied from the item, then returns the completed amount from its saved
	 * info. Later calls reuse the map entry.
	 */
	public int getProgress(FileItem fileItem) {
		String path = String.format(Constants.api_downloadFile, Constants.currentWorkspaceId, fileItem.getId(),
				Constants.currentToken);
		String localfile = new StringBuilder(String.valueOf(SD_PATH)).append(
				fileItem.getFullName()).toString();
		int threadcount = 1;
		Downloader downloader = downloaders.get(path);
		if (downloader == null) {
			downloader = new Downloader(fileItem.getId(), path, localfile,
					fileItem.getFullName(), threadcount, this,
					fileItem.getExtension(), fileItem.getSize());
			downloader.isPause = fileItem.isPause();
			downloaders.put(path, downloader);
		}
		LoadInfo loadInfo = downloader.getDownloaderInfors();
		return loadInfo.getComplete();
	}
	/**
	 * 删除文件的Dialog
	 * @param context
	 */
	private void showDeleteDialog(Activity context) {
		// The dialog is kept in fileDeleteDialog so both of its listeners can dismiss it.
		fileDeleteDialog = DialogUtil.showFileDeleteDialog(this,
				getString(R.string.file_download_dialog_notice), getString(R.string.cancel),
				getString(R.string.tv_file_op_delete), this.fileDeleteDialogCancelListener, this.fileDeleteListener);
	}
	/**
	 * 文件删除按钮的监听事件
	 */
	View.OnClickListener fileDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fileDeleteDialog.dismiss();
			if (transferType == 0) {
				// A long press outside selection mode deletes the single row it was made on.
				if (!chooseImg_visible && deleteType == 0 && deleteLayout != null) {
					documentDao.deleteById(deleteFileId);
					deleteLayout.setVisibility(View.GONE);
					deleteLayout = null;
					// A long-pressed download row is always a completed one, so only the finished
					// counter drops.
					downloadCompleteCount--;
				}
				// Download check box tags are file ids, so records are deleted by id.
				for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						String fileId = checkBox.getTag().toString();
                        //删除选中文件的本地记录
						documentDao.deleteById(fileId);
					}
				}
				// A queued row counts as unfinished when its box is in deleteDownloadingList, else
				// as finished. Example: 1 unfinished and 2 finished rows lower
				// downloadUnCompleteCount by 1, downloadCompleteCount by 2 and chooseNum by 3.
				Iterator<RelativeLayout> iter = deleteLayoutList.iterator();
				while (iter.hasNext()) {
					RelativeLayout layout = iter.next();
					layout.setVisibility(View.GONE);
					chooseNum--;
					if (deleteDownloadingList.contains(layout.findViewById(R.id.iv_transform_file_choose))) {
						downloadUnCompleteCount--;
					} else {
						downloadCompleteCount--;
					}
					TextView select_num_txt = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
					select_num_txt.setText(String.format(
							FileTransferActivity.this.getString(R.string.choosetitle), String.valueOf(chooseNum)));
					// Removing through the iterator empties the list without a
					// ConcurrentModificationException.
					iter.remove();
				}
				//删除选中的下载中项的记录
				for (CheckBox checkBox : deleteDownloadingList) {
					if (checkBox.isChecked()) {
						String fileId = checkBox.getTag().toString();
						documentDao.deleteById(fileId);
						// The deleted download is stopped as well.
						Downloader downloader = downloaders.get(String.format(Constants.api_downloadFile, Constants.currentWorkspaceId,
								fileId, Constants.currentToken));
						downloader.pause();
						downloader.isPause = true;
                    }
				}
				downloadCompleteText.setText(getString(R.string.file_transfer_download_complete).concat("(").concat(String.valueOf(downloadCompleteCount)).concat(")"));
				downloadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(downloadUnCompleteCount)).concat(")"));
			}else {
				// Boxes of unfinished uploads are skipped. For the others, a name stored under the
				// tag means deletion by id; otherwise the tag goes to deleteByFileName.
				for (CheckBox checkBox : checkBoxUploadList) {
					if (checkBox.isChecked() && !deleteUploadingList.contains(checkBox)) {
						String fileId = checkBox.getTag().toString();
						//获取当前文件是否已经由更名情况如果有则根据ID删除否则根据路径名删除
                        if (documentDao.getFileItemName(fileId) != null){
							documentDao.deleteById(fileId);
						}else {
							documentDao.deleteByFileName(fileId);
						}
					}
				}
				Iterator<RelativeLayout> iter = deleteUploadLayoutList.iterator();
				while (iter.hasNext()) {
					RelativeLayout layout = iter.next();
					// Rows of unfinished uploads stay visible and stay in the list.
					if (deleteUploadingList.contains(layout.findViewById(R.id.iv_transform_file_choose))) {
						continue;
					}
					layout.setVisibility(View.GONE);
					chooseNumUpload--;
					uploadCompleteCount--;
					TextView select_num_txt = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
					select_num_txt.setText(String.format(
							FileTransferActivity.this.getString(R.string.choosetitle), String.valueOf(chooseNumUpload)));
					iter.remove();
				}
				for (CheckBox checkBox : deleteUploadingList) {
					if (checkBox.isChecked()) {
                        //表示如果正在上传的不删除处理保持原有状态
                    }
				}
				// Only the finished-upload header changes, since unfinished uploads are never
				// deleted here.
				uploadCompleteText.setText(getString(R.string.file_transfer_upload_complete).concat("(").concat(String.valueOf(uploadCompleteCount)).concat(")"));
			}
			// Re-evaluated because the counters that decide the empty view have changed.
			showOrHideBg();
		}
	};
	/**
	 * 取消删除文件的点击事件
	 */
    View.OnClickListener fileDeleteDialogCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only closes the dialog; selection state and deleteLayout stay as they were.
			fileDeleteDialog.dismiss();
		}
	};

	/**
	 * Back outside selection mode, since dispatchKeyEvent consumes it inside: stops the service
	 * request loop, pauses every unfinished download, reports RESULT_CANCELED with code 201 to the
	 * fragment and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
				mDocumentService.mRequestAPI.setIsRun(false);
			}
			//退出时暂停所有正在下载的文件，无需修改数据库状态
			for(FileItem fileItem : downloadUnComplete){
				Downloader downloader = downloaders.get(String.format(Constants.api_downloadFile, Constants.currentWorkspaceId, fileItem.getId(),
						Constants.currentToken));
				downloader.pause();
			}
			Intent intent = new Intent();
			if (documentFragment != null) {
				documentFragment.disposeActivityResult(Activity.RESULT_CANCELED, 201, intent);
			}
			finish();
			return true;
        }
		return false;
	}

	@Override
	public void onClick(View v) {
		// Handles the title bar buttons, the two tabs and the popup's delete entry.
		switch (v.getId()) {
        case R.id.common_titlebarleft_btn:
            if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
                mDocumentService.mRequestAPI.setIsRun(false);
            }
            if (isChooseTitle) {//获取选择全选取消全选
				// document_title_text3 ticks every box of the current tab and sets its counter to
				// the list size; document_title_text4 unticks them and sets it to 0. The text then
				// flips to the other value.
				if (chooseTitleStr != null
						&& chooseTitleStr.equals(getString(R.string.document_title_text3))) {
					if (transferType == 0) {
						for (CheckBox checkBox : checkBoxList) {
							if (!checkBox.isChecked()) {
								checkBox.setChecked(true);
								((View) checkBox.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
							}
						}
						chooseNum = checkBoxList.size();
					} else {
						for (CheckBox checkBox : checkBoxUploadList) {
							if (!checkBox.isChecked()) {
								checkBox.setChecked(true);
								((View) checkBox.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
							}
						}
						chooseNumUpload = checkBoxUploadList.size();
					}
					
					chooseTitleStr = getString(R.string.document_title_text4);
					setChooseTitle(FileTransferActivity.this);
				} else if (chooseTitleStr != null
						&& chooseTitleStr.equals(getString(R.string.document_title_text4))) {
					if (transferType == 0) {
						for (CheckBox checkBox : checkBoxList) {
							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
								((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
							}
						}
						chooseNum = 0;
					} else {
						for (CheckBox checkBox : checkBoxUploadList) {
							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
								((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
							}
						}
						chooseNumUpload = 0;
					}
					chooseTitleStr = getString(R.string.document_title_text3);
					setChooseTitle(FileTransferActivity.this);
				}
			}else {
				// Outside selection mode the left button leaves the screen the same way as back.
				for(FileItem fileItem : downloadUnComplete){
					Downloader downloader = downloaders.get(String.format(Constants.api_downloadFile, Constants.currentWorkspaceId, fileItem.getId(),
							Constants.currentToken));
					downloader.pause();
				}
                Intent intent = new Intent();
				if (documentFragment != null) {
					documentFragment.disposeActivityResult(Activity.RESULT_CANCELED, 201, intent);
				}
                finish();
            }
            break;
        case R.id.common_titlebarright_btn:
            // Leaves selection mode: flags and both counters reset, popup dismissed, normal title
            // restored and ticked boxes on both tabs cleared.
            if (isChooseTitle) {
            	isChooseTitle = false;
            	chooseImg_visible = false;
            	chooseNum = 0;
            	chooseNumUpload = 0;
            	menuSelect.dismiss();
            	setTitle(FileTransferActivity.this);
            	for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
					}
				}
            	for (CheckBox checkBox : checkBoxUploadList) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
					}
				}
			}
            break;
        case R.id.filetransferlist_download_textv:
        	// Switching tabs keeps any selection; in selection mode the title is redrawn so its
        	// count matches the new tab.
        	transferType = 0;//下载
        	mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.black));
			mFileTransferList_download_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
			mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mFileTransferList_upload_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
            if(this.chooseImg_visible){
            	setChooseTitle(FileTransferActivity.this);
            }
			showOrHideBg();
			break;
        case R.id.filetransferlist_upload_textv:
        	transferType = 1;//上传
			mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
			mFileTransferList_download_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
			mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.black));
			mFileTransferList_upload_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
            if(this.chooseImg_visible){
            	setChooseTitle(FileTransferActivity.this);
            }
			showOrHideBg();
			break;
        case R.id.transform_delete:
        	// The dialog opens only if the current tab has ticked rows; otherwise a toast shows
        	// document_choose_notice.
        	if ((chooseNum > 0 && transferType == 0) || (chooseNumUpload > 0 && transferType == 1)) {
        		showDeleteDialog(FileTransferActivity.this);
			}else{
				Toast.makeText(this, getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
    @Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate.
		if (downloadItem != null) {
			downloadItem.clear();
			mDataList = null;
		}
		unRegisterBroadcastReceiver(mNetChangeReceiver);
		super.onDestroy();
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
	}
	/**
	 * android返回键的拦截问题
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In selection mode back only leaves it, with the same reset as the right title button
		// plus chooseTitleStr set to document_title_text3, and returns true so onKeyDown never
		// sees it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			if (isChooseTitle) {
				isChooseTitle = false;
				chooseImg_visible = false;
				chooseNum = 0;
				chooseNumUpload = 0;
				menuSelect.dismiss();
				setTitle(FileTransferActivity.this);
				chooseTitleStr = getString(R.string.document_title_text3);
				for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
					}
				}
				for (CheckBox checkBox : checkBoxUploadList) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						((View) checkBox.getParent().getParent()).setBackground((getResources().getDrawable(R.drawable.file_transferbg)));
					}
				}
				return true;
			}
		}
			return super.dispatchKeyEvent(event);
	}

	/**
	 *拷贝已上传完成的文件
	 * @param oldPath	文件原来的路径
	 */
	private void copyFile(String oldPath) {
		// An error opening the target goes to the outer catch; errors opening or reading the
		// source are caught by the inner one.
		try {
			// A null target means external storage is not mounted, the path has no "/", or the file
			// already lives in the download folder. In that case nothing is copied.
			String newPath = generatePath(oldPath);
			if (newPath != null) {
				File newfile = null;
				FileOutputStream fos = null;
				newfile = new File(newPath);
				fos = new FileOutputStream(newfile);
				try{
					FileInputStream in = new FileInputStream(oldPath);
					byte[] buff= new byte[1024];
					int length=-1;
					// Each read returns up to 1024 bytes and -1 at end of file. Example: a
					// 2500-byte file takes reads of 1024, 1024 and 452 bytes.
					while((length=in.read(buff))!=-1){
						fos.write(buff,0,length);
					}
					in.close();
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成拷贝到下载目录的目标路径
	 * @param filepath  上传文件原来的路径
	 * @return 目标路径，存储卡不可用或路径无效时为null
	 */
	private String generatePath(String filepath) {
		String path = null;
		// Returns null unless external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (filepath != null && filepath.lastIndexOf("/") != -1){
				String fileName = filepath.substring(filepath.lastIndexOf("/"));   //从最后一个/起截取文件名（含/）
				// Example: "/storage/x/report.pdf" yields "/report.pdf", appended to
				// FileDownloadService.SD_PATH.
				path = FileDownloadService.SD_PATH + fileName;
				// 父目录不存在则创建，目标文件已存在则先删除
				File f=new File(path);
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				// An existing file with the same name is deleted, so the copy replaces it.
				// A source already in the download folder is left as it is.
				if (f.getAbsolutePath().equals(new File(filepath).getAbsolutePath())) {
					path = null;
				} else if (f.exists()) {
					f.delete();
				}
			}
		}
		return path;
	}

}
