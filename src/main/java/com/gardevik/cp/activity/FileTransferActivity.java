/*
 * Shows a screen with two tabs, download and upload, each listing unfinished and finished
 * transfers that are loaded from DocumentDao in onCreate and turned into inflated rows. Each
 * unfinished download row gets a MyListener, which binds a Downloader (made earlier by getProgress
 * and kept in downloaders under the formatted download URL) to its own Handler. That Handler moves
 * the row to the finished list when the reported bytes reach the file length. Each unfinished
 * upload row gets a MyUploadListener, whose Handler starts DocumentService.fileUploading and, on
 * completion, records the result and copies the source file into the download folder. Selection
 * mode (chooseImg_visible, isChooseTitle, chooseNum, chooseNumUpload and the check box lists) is
 * shared by every row listener, the title bar and the delete dialog. A NetChangeReceiver pauses
 * running downloads when the network drops or when only Wi-Fi is allowed and the device is not on
 * Wi-Fi.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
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

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.Downloader;
import com.gardevik.cp.bean.FileItem;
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
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the title bar, the two tab labels and the delete popup button.
 * Its ThreadCallback method is empty.
 */
public class FileTransferActivity extends XieZhuBaseActivity implements OnClickListener, ThreadCallback {
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Created and registered in onCreate and unregistered in onDestroy. Both steps use this field,
     * not the parameters passed in.
     */
    private NetChangeReceiver mNetChangeReceiver;

    private IntentFilter mIntentFilter;

    /**
     * 下载管理栏显示
     */
    private RelativeLayout fileTransferLayout;

    private LinearLayout transferstate_layout;

    private ExpandableListView expandListView;

    private List<Map<String, Object>> mDataList;

    /**
     * SD卡下载路径
     */
    public static final String SD_PATH = FileCache.getCacheDir("document");

    /**下载按钮选中项的布局*/
    private List<RelativeLayout> deleteLayoutList = new ArrayList<RelativeLayout>();

    /**
     * Holds one Downloader per unfinished download, keyed by DOC_DOWNLOAD_URL formatted with the
     * file id. getProgress fills it. MyListener, startDownload, the delete listener, the back
     * handlers and NetChangeReceiver look entries up with the same key, so they all need the same
     * id formatting.
     */
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
    /**
     * Lazily filled by showImageViewListeners, with one ImageView created per path the first time
     * that path is asked for.
     */
    private Map<String, ImageView> imageViews = new HashMap<String, ImageView>();
    /**
     * Items handed over in the "list" intent extra. In onCreate, only those the DAO already knows
     * by download URL are added to the unfinished download rows.
     */
    private List<FileItem> downloadItem = new ArrayList<FileItem>();
    private List<FileItem> uploadItem = new ArrayList<FileItem>();

    /**
     * Replaced in onCreate by the DAO map. Code reads it through the "complete" and "uncomplete"
     * keys.
     */
    Map<String, List<FileItem>> downloadHashMap = new HashMap<String, List<FileItem>>();
    /**
     * Same shape as downloadHashMap, but for uploads. onCreate also replaces it with the DAO
     * result.
     */
    Map<String, List<FileItem>> uploadHashMap = new HashMap<String, List<FileItem>>();

    /**
     * Holds the unfinished download rows. The delete listener compares a row's parent with this
     * layout to decide which counter goes down.
     */
    private LinearLayout rootLayout;

    /**
     * Holds the finished download rows. New finished rows are inserted at child index 1.
     */
    private LinearLayout downloadCompleteLayout;

    /**
     * Holds the unfinished upload rows. Upload completion removes a row from here before the
     * finished row is built.
     */
    private LinearLayout uploadUnCompleteLayout;

    /**
     * Holds the finished upload rows. The delete listener lowers uploadCompleteCount only for rows
     * whose parent is this layout.
     */
    private LinearLayout uploadCompleteLayout;

    /**
     * Header for unfinished downloads. Its text is always rebuilt as the label followed by the
     * count in brackets, e.g. "(3)".
     */
    TextView downloadUnCompleteText;

    TextView downloadCompleteText;

    TextView uploadUnCompleteText;

    TextView uploadCompleteText;

    /**
     * The empty list is replaced in onCreate by the DAO's "complete" entry, which may be null. The
     * count code checks for null.
     */
    List<FileItem> downloadComplete = new ArrayList<FileItem>();

    /**
     * Replaced by the DAO's "uncomplete" entry. Items from the intent are appended to it, and
     * onKeyDown and the back button walk it to pause every downloader.
     */
    List<FileItem> downloadUnComplete = new ArrayList<FileItem>();

    List<FileItem> uploadComplete = new ArrayList<FileItem>();

    List<FileItem> uploadUnComplete = new ArrayList<FileItem>();

    List<UploadInfo> uploadInfoList = new ArrayList<UploadInfo>();

    LayoutInflater inflater;

    /**
     * 下载未完成文件个数
     */
    private int downloadUnCompleteCount;

    /**
     * 下载完成文件个数
     */
    private int downloadCompleteCount;

    /**
     * 上传未完成文件个数
     */
    private int uploadUnCompleteCount;

    /**
     * 上传完成文件个数
     */
    private int uploadCompleteCount;

    /**
     * Download section of the screen. showOrHideBg shows it, or the empty-state layout, when the
     * download tab is active.
     */
    private LinearLayout filetransfer_downloadlay;

    /**
     * Upload section. It is visible only while the upload tab is active and has at least one
     * entry.
     */
    private LinearLayout filetransfer_uploadlay;

    /**
     * Source of the transfer records. Also gives the stored file name that rows prefer over the
     * item's own name when opening a file.
     */
    private DocumentDao documentDao;

    /**
     * 删除的时候fileId
     */
    private String deleteFileId;

    /**
     * 删除的时候布局
     */
    private RelativeLayout deleteLayout;

    /**
     * 上传文本按钮
     */
    private TextView mFileTransferList_upload_textv;

    /**
     * 下载文本按钮
     */
    private TextView mFileTransferList_download_textv;

    /**
     * 删除按钮
     */
    private TextView mDeleteTransform;

    /**
     * 无下载文件的时候显示控制
     */
    private LinearLayout mFileTransferList_emptylayout;

    /**
     * 显示底部选择菜单
     */
    private PopupWindow menuSelect;
    /**
     * Inflated once in onCreate. showSelectPopupWindows looks up the delete button in it again on
     * every call.
     */
    private View menuSelectView;

    /* 是否显示选择框*/
    private boolean chooseImg_visible=false;

    /**
     * 选择图标数量
     */
    private int chooseNum = 0;

    /**区分点击“选取多个”“全选”的实现方式**/
    public boolean isChooseTitle = false;
    /**
     * Holds one of two strings, document_title_text3 or document_title_text4. The left title
     * button compares against it to choose between checking every box and clearing every box.
     */
    private String chooseTitleStr = null;

    /**
     * Holds every download check box, both unfinished and finished. chooseNum is compared with its
     * size, so a title turns to text4 only when every box in this list is checked.
     */
    public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();// checkBox数组来存放多行布局中CheckBox的引用
    /**
     * Check boxes of unfinished download rows that were checked through MyListener. The delete
     * listener deletes the DAO record again for each checked one.
     */
    public ArrayList<CheckBox> deleteDownloadingList = new ArrayList<CheckBox>();

    /**
     * Set from intent extras only when transferType is 1. It counts as one extra unfinished upload
     * and is cleared when any upload finishes.
     */
    private UploadInfo uploadInfo;

    /**点开文件时用来标识点击的是下载还是上传管理栏；0表示下载,1表示上传**/
    private int transferType;

    /**
     * Upload counterpart of chooseNum. It tracks how many boxes in checkBoxUploadList are checked.
     */
    private int chooseNumUpload = 0;
    /**
     * Every upload check box, unfinished and finished. Unfinished boxes are tagged with the upload
     * file path, finished ones with a file id.
     */
    public ArrayList<CheckBox> checkBoxUploadList = new ArrayList<CheckBox>();
    public ArrayList<CheckBox> deleteUploadingList = new ArrayList<CheckBox>();
    /**
     * Upload rows queued for hiding by the delete listener, which also adds rows of checked boxes
     * missing from it.
     */
    private List<RelativeLayout> deleteUploadLayoutList = new ArrayList<RelativeLayout>();

    /**
     * Taken from ActivityManagerUtil. When the screen is left through back or the left title
     * button, it receives disposeActivityResult(0, 201, ...), but only if it is not null.
     */
    private DocumentFragment documentFragment;

    private DocumentService mDocumentService;

    /**
     * 0 marks a long-pressed finished download and 1 a finished upload. The delete listener acts
     * on the single long-pressed row only when this is 0 on the download tab.
     */
    private int deleteType;

    /**
     * 注册网络改变广播
     * @param receiver
     */
    private void registerBroadcastReceiver(NetChangeReceiver receiver) {

        // 创建IntentFilter
        mIntentFilter = new IntentFilter();

        // 添加动作
        mIntentFilter.addAction(NetChangeReceiver.CONNECTIVITY_CHANGE_ACTION);

        // 创建NetChangeReceiver
        mNetChangeReceiver = new NetChangeReceiver();

        // 注册receiver
        registerReceiver(mNetChangeReceiver, mIntentFilter);

    }


    /**
     * 注销网络改变广播
     * @param receiver
     */
    private void unRegisterBroadcastReceiver(NetChangeReceiver receiver) {
        // Uses the field, not the parameter. Unregistering a receiver that was never registered
        // throws IllegalArgumentException, so this depends on onCreate having registered it.
        unregisterReceiver(mNetChangeReceiver);
    }


    /**
     * 动态加载下载item
     * @param item
     * @param defaultProgress
     */
    private void createDownload(FileItem item, int defaultProgress) {
        // Inflated with no parent. The row is attached to rootLayout only after its listener is
        // built without error.
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.filedownloaditem, null);
        ImageView icon = (ImageView) relativeLayout
                .findViewById(R.id.transferdownload_icon);
        icon.setImageResource(Util.getFileIcon(item.getExtension()));
        TextView filename = (TextView) relativeLayout
                .findViewById(R.id.transferdownload_filename);
        // The display name is shortened by Util.subStringForName with a limit of 15. The full name
        // stays on the FileItem for opening the file.
        filename.setText(Util.subStringForName(item.getFullName(), 15));
        TextView progressBar = (TextView) relativeLayout
                .findViewById(R.id.transfertransfer_downloading_state);
        TextView transfertransferstate_txt = (TextView) relativeLayout.findViewById(R.id.transfertransferstate_txt);
        Button pauseButton = (Button) relativeLayout
                .findViewById(R.id.transfertransferstate);
        CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
        // The tag is the file id. The delete listener turns it back into both the DAO key and the
        // downloaders key.
        checkBox.setTag(item.getId());
        try {
            // The MyListener constructor reads downloaders.get(url), so getProgress must have
            // created this item's Downloader first. The constructor also sends message -1, which
            // starts the download unless it is paused. defaultProgress is passed in but not stored
            // by the constructor.
            MyListener listerner = new MyListener(progressBar, filename,
                    MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, item.getId()), defaultProgress,
                    relativeLayout, item, pauseButton, transfertransferstate_txt, checkBox);
            pauseButton.setOnClickListener(listerner);
            checkBox.setOnClickListener(listerner);
            // Only paused rows change from the layout's default look. A paused item marked as
            // failed gets the retry icon; any other paused item gets the play icon.
            if (listerner.downloader.isPause) {
                if (item.isFailure()) {
                    pauseButton.setBackground(getResources().getDrawable(R.drawable.icon_retry));
                    transfertransferstate_txt.setText("下载失败");
                } else {
                    pauseButton.setBackground(getResources().getDrawable(R.drawable.icon_play));
                    transfertransferstate_txt.setText("暂停中");
                }
            }
            // The box is registered before the row is added. If anything above throws, the row is
            // neither shown nor counted in checkBoxList.
            checkBoxList.add(checkBox);
            rootLayout.addView(relativeLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 动态加载上传软件item
     * @param info
     */
    private void createUpload(UploadInfo info) {
        // Rows for a brand-new upload are built without check box wiring, so they cannot be
        // selected until the upload finishes.
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.fileuploaditem, null);
        ImageView icon = (ImageView) relativeLayout
                .findViewById(R.id.transferupload_icon);
        icon.setImageResource(Util.getFileIcon(info.getFileExtension()));
        TextView filename = (TextView) relativeLayout
                .findViewById(R.id.transferupload_filename);
        filename.setText(Util.subStringForName(info.getFileName(), 15));
        TextView progressBar = (TextView) relativeLayout
                .findViewById(R.id.transfertransfer_uploading_state);
        try {
            // The listener is kept only for its side effect. Its constructor sends message -1,
            // whose handler calls DocumentService.fileUploading with this UploadInfo.
            MyUploadListener listerner = new MyUploadListener(progressBar, filename,
                    relativeLayout, info);
            // If construction throws, the upload is not started and the row is not added.
            // uploadUnCompleteCount was already raised by one in onCreate.
            uploadUnCompleteLayout.addView(relativeLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 动态加载文件item
     * @param item
     */
    private void createUpload(FileItem item) {
        // Builds a row for an upload recorded earlier by the DAO. Like the UploadInfo overload,
        // building it restarts the upload.
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.fileuploaditem, null);
        ImageView icon = (ImageView) relativeLayout
                .findViewById(R.id.transferupload_icon);
        icon.setImageResource(Util.getFileIcon(item.getExtension()));
        TextView filename = (TextView) relativeLayout
                .findViewById(R.id.transferupload_filename);
        filename.setText(Util.subStringForName(item.getFullName(), 15));
        TextView progressBar = (TextView) relativeLayout
                .findViewById(R.id.transfertransfer_uploading_state);
        CheckBox checkBox = (CheckBox) relativeLayout
                .findViewById(R.id.iv_transform_file_choose);
        try {
            // The same listener handles the check box click and, through its Handler, drives the
            // upload to completion.
            MyUploadListener listerner = new MyUploadListener(progressBar,
                    filename, relativeLayout, item, checkBox);
            checkBox.setOnClickListener(listerner);
            // The tag is the local upload path, not a file id. The delete listener falls back to
            // deleteByFileName when getFileItemName finds nothing for the tag.
            checkBox.setTag(item.getUploadFilePath());
            checkBoxUploadList.add(checkBox);
            uploadUnCompleteLayout.addView(relativeLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示底部删除菜单
     */
    private void showSelectPopupWindows() {
        // The popup is anchored at the bottom, using the empty-state layout only as its window
        // anchor. Calling this while the popup is already showing reopens it.
        menuSelect.showAtLocation((View) findViewById(R.id.filetransferlist_emptylayout), Gravity.BOTTOM, 0, 0);

        // The delete button is looked up and given this activity as listener on each call. Its
        // clicks arrive in onClick under transform_delete.
        mDeleteTransform = (TextView) menuSelectView.findViewById(R.id.transform_delete);
        mDeleteTransform.setOnClickListener(this);
    }


    /**
     * 判断是否存在下载列表的方法
     *
     * @param item
     * @return
     */
    public boolean isContainsDownloadList(FileItem item) {
        // Checks the DAO by the same formatted URL that keys downloaders.
        return documentDao.isHasInfors(MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL,item.getId()));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView. Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.filetransferlist);

        // Kept if already present. The upload handlers and the back logic read
        // mDocumentService.mRequestAPI.
        if(mDocumentService == null){
            mDocumentService = new DocumentService(this);
        }

        int sdkInt = Build.VERSION.SDK_INT;

        //注册网络改变广播
        registerBroadcastReceiver(mNetChangeReceiver);
        //获得fragment
        documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");

        // Sets up the normal title bar. setTitle rebuilds the same look when selection mode ends.
        TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this,
                getString(R.string.document_title_lefttxt1), null, null, true);
        inflater = LayoutInflater.from(this);
        if (getIntent() != null) {
            // This code expects getIntent().getExtras() to be non-null. The "list" extra is
            // optional and holds a FileItemTransportObject.
            if (getIntent().getExtras().getSerializable("list") != null) {
                downloadItem = ((FileItemTransportObject) getIntent()
                        .getExtras().getSerializable("list")).getList();
            }
            // A missing extra gives 0, so the download tab is the default. Only 1 selects the
            // upload tab and reads a new upload from the extras.
            transferType = getIntent().getExtras().getInt("transferType");
            if (transferType == 1) {
                // fileSize is read as long here but is cast to int when saved and when the
                // finished record is built.
                uploadInfo = new UploadInfo(
                        getIntent().getExtras().getString("fileName"),
                        getIntent().getExtras().getLong("fileSize"),
                        getIntent().getExtras().getString("filePath"),
                        getIntent().getExtras().getString("targetId"),
                        getIntent().getExtras().getString("fileExtension"));
            }
        }

        menuSelectView = LayoutInflater.from(this).inflate(R.layout.pop_delete_menu, null);
        // The popup fills the width and wraps its height. It is shown and dismissed many times,
        // not rebuilt.
        menuSelect = new PopupWindow(menuSelectView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

        rootLayout = (LinearLayout) findViewById(R.id.download_rootLayout);
        downloadCompleteLayout = (LinearLayout) findViewById(R.id.downloadcomplete_rootLayout);
        uploadUnCompleteLayout = (LinearLayout) findViewById(R.id.upload_rootLayout);
        uploadCompleteLayout = (LinearLayout) findViewById(R.id.uploadcomplete_rootLayout);

        downloadUnCompleteText = (TextView) findViewById(R.id.transfer_downloadtext);
        downloadCompleteText = (TextView) findViewById(R.id.transfer_download_completetext);
        uploadUnCompleteText = (TextView) findViewById(R.id.transfer_uploadtext);
        uploadCompleteText = (TextView) findViewById(R.id.transfer_upload_completetext);

        filetransfer_downloadlay = (LinearLayout) findViewById(R.id.filetransfer_downloadlay);
        filetransfer_uploadlay = (LinearLayout) findViewById(R.id.filetransfer_uploadlay);

        documentDao = new DocumentDao(this);
        // Replaces the field maps and lists with DAO results. The code then reads the "complete"
        // and "uncomplete" keys, and the upload pair is used without a null check.
        downloadHashMap = documentDao.getDownloadInfos();
        downloadComplete = downloadHashMap.get("complete");
        downloadUnComplete = downloadHashMap.get("uncomplete");
        //上传列表
        uploadHashMap = documentDao.getUploadInfos();
        uploadComplete = uploadHashMap.get("complete");
        uploadUnComplete = uploadHashMap.get("uncomplete");

        // Intent items get rows only when the DAO already has their URL. Other items from the list
        // are skipped.
        for (FileItem item : downloadItem) {
            if(isContainsDownloadList(item)){
                downloadUnComplete.add(item);
            }
        }

        // Builds one finished download row per stored record. Each row's check box is registered
        // through selectCompleteFile.
        if (downloadComplete != null && downloadComplete.size() > 0) {
            for (final FileItem fileItem : downloadComplete) {
                final RelativeLayout relativeLayout = (RelativeLayout) inflater
                        .inflate(R.layout.filedownloadcomplete, null);
                ImageView transferdownload_complete_icon = (ImageView) relativeLayout
                        .findViewById(R.id.transferdownload_complete_icon);
                transferdownload_complete_icon.setImageResource(Util
                        .getFileIcon(fileItem.getExtension()));
                TextView transferdownload_complete_filename = (TextView) relativeLayout
                        .findViewById(R.id.transferdownload_complete_filename);
                transferdownload_complete_filename.setText(Util.subStringForName(fileItem.getFullName(), 15));
                TextView transferdownload_complete_txt = (TextView) relativeLayout
                        .findViewById(R.id.transfertransfer_complete_state);
                transferdownload_complete_txt.setText(Util.convertFileSize(fileItem.getSize()));

                //复选框选项
                selectCompleteFile(relativeLayout, fileItem);

                downloadCompleteLayout.addView(relativeLayout);
                // Outside selection mode, a long press stores this row, its id and deleteType 0
                // for the delete listener, then opens the dialog. Inside selection mode the long
                // press does nothing here.
                relativeLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!chooseImg_visible) {
                            deleteFileId = fileItem.getId();
                            deleteLayout = relativeLayout;
                            deleteType = 0;
                            showDeleteDialog(FileTransferActivity.this);
                        }
                        return false;
                    }
                });
                // In selection mode a tap toggles the row's box. Otherwise it opens the file from
                // FileDownloadService.SD_PATH, preferring the name stored in the DAO over the
                // item's own name.
                relativeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chooseImg_visible) {
                            saveSelectedFiles(relativeLayout, v);
                        } else {
                            String fileFullName = documentDao.getFileItemName(fileItem.getId()) != null ? documentDao
                                    .getFileItemName(fileItem.getId()) : fileItem
                                    .getFullName();
                            File file = new File(FileDownloadService.SD_PATH
                                    .concat(fileFullName));
                            Util.openFile(FileTransferActivity.this, file);
                        }
                    }
                });
            }
        }
        // Builds one finished upload row per stored record. Its box is tagged with the record id
        // through selectCompleteFileById.
        if (uploadComplete != null && uploadComplete.size() > 0) {
            for (final FileItem item : uploadComplete) {
                final RelativeLayout relativeLayout = (RelativeLayout) inflater
                        .inflate(R.layout.fileuploadcomplete, null);
                ImageView transferupload_complete_icon = (ImageView) relativeLayout
                        .findViewById(R.id.transferupload_complete_icon);
                transferupload_complete_icon.setImageResource(Util
                        .getFileIcon(item.getExtension()));
                TextView transferupload_complete_filename = (TextView) relativeLayout
                        .findViewById(R.id.transferupload_complete_filename);
                transferupload_complete_filename.setText(Util.subStringForName(item.getFullName(), 15));
                TextView transferupload_complete_txt = (TextView) relativeLayout
                        .findViewById(R.id.transfertransfer_upload_complete_state);
                transferupload_complete_txt.setText(Util.convertFileSize(item.getSize()));

                //复选框选项
                selectCompleteFileById(relativeLayout, item.getId());

                uploadCompleteLayout.addView(relativeLayout);
                // Unlike the finished download rows, here the delete dialog opens only while
                // selection mode is on.
                relativeLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (chooseImg_visible) {
                        deleteFileId = item.getId();
                        deleteLayout = relativeLayout;
                        deleteType = 1;
                        showDeleteDialog(FileTransferActivity.this);
                        }
                        return false;
                    }
                });
                relativeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chooseImg_visible) {
                            saveSelectedUploadFiles(relativeLayout, v);
                        } else {

                            // Opens the file from the download folder. copyFile places a copy
                            // there when an upload finishes in this screen.
                            String fileFullName = (documentDao
                                    .getFileItemName(item.getId()) != null ? documentDao
                                    .getFileItemName(item.getId()) : item
                                    .getFullName());
                            File file = new File(FileDownloadService.SD_PATH
                                    .concat(fileFullName));
                            Util.openFile(FileTransferActivity.this, file);
                        }
                    }
                });
            }
        }
        // Download counts treat a null list as 0. The upload counts below call size() without a
        // null check.
        downloadCompleteCount = (downloadComplete == null ? 0 : downloadComplete
                .size());
        downloadUnCompleteCount = (downloadUnComplete != null ? downloadUnComplete
                .size() : 0);
        downloadUnCompleteText.setText(getString(
                R.string.file_transfer_uncomplete).concat("(")
                .concat(String.valueOf(downloadUnCompleteCount))
                .concat(")"));
        downloadCompleteText.setText(getString(
                R.string.file_transfer_download_complete).concat("(")
                .concat(String.valueOf(downloadCompleteCount))
                .concat(")"));

        // Counted from the DAO lists before the new upload is saved, which is why a pending
        // uploadInfo adds one. For example, 2 stored uploads plus a new one shows "(3)".
        uploadCompleteCount = uploadComplete.size();
        uploadUnCompleteCount = uploadUnComplete.size();
        if (uploadInfo != null) {
            uploadUnCompleteCount = uploadUnCompleteCount + 1;
        }
        uploadUnCompleteText.setText(getString(
                R.string.file_transfer_uncomplete).concat("(")
                .concat(String.valueOf(uploadUnCompleteCount))
                .concat(")"));
        uploadCompleteText.setText(getString(
                R.string.file_transfer_upload_complete).concat("(")
                .concat(String.valueOf(uploadCompleteCount))
                .concat(")"));

        // getProgress must run before createDownload for each item, because it creates the
        // Downloader that MyListener looks up.
        for (FileItem item : downloadUnComplete) {
            int defaultProgress = getProgress(item);
            createDownload(item, defaultProgress);
        }
        if (uploadInfo != null) {
            // The new upload is recorded before its row is built. The long file size is cast to
            // int, so sizes past Integer.MAX_VALUE wrap.
            documentDao.saveUploadFile(1, uploadInfo.getFileName(), 0, uploadInfo.getFilePath(), uploadInfo.getTargetId(), uploadInfo.getFileExtension(), (int) uploadInfo.getFileSize());
            createUpload(uploadInfo);
        }

        // Each stored unfinished upload gets a row, and the row's listener starts uploading it
        // again through message -1.
        for (FileItem item : uploadUnComplete) {
            createUpload(item);
        }

        mFileTransferList_download_textv = (TextView) findViewById(R.id.filetransferlist_download_textv);
        mFileTransferList_download_textv.setOnClickListener(this);
        mFileTransferList_upload_textv = (TextView) findViewById(R.id.filetransferlist_upload_textv);
        mFileTransferList_upload_textv.setOnClickListener(this);

        mFileTransferList_emptylayout = (LinearLayout) findViewById(R.id.filetransferlist_emptylayout);

        // Highlights the tab label that matches transferType. The same styling is repeated in
        // onClick when the tabs are tapped.
        if (transferType == 0) {
            mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.black));
            mFileTransferList_download_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
            mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
            mFileTransferList_upload_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
        } else {
            mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
            mFileTransferList_download_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
            mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.black));
            mFileTransferList_upload_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
        }

        //判断是否显示无下载文件
        showOrHideBg();
    }


    /**
     * 选中复选框
     * @param relativeLayout
     * @param id
     */
    private void selectCompleteFileById(RelativeLayout relativeLayout, String id) {
        // Wires the check box of a finished upload row. The id tag lets the delete listener find
        // the record.
        CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
        checkBox.setTag(id);
        // Adding the box here raises the total that chooseNumUpload is compared with. That changes
        // when the title switches to the select-all text.
        checkBoxUploadList.add(checkBox);
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on any box turns selection mode on. Rows then toggle instead of opening,
                // and a long press on a finished download is ignored.
                chooseImg_visible = true;
                // A CheckBox toggles itself before its click listener runs, so isChecked() here is
                // the new state.
                if (((CheckBox) v).isChecked()) {
                    ++chooseNumUpload;
                    // The box's grandparent is the row. It is tinted to show the selection and
                    // restored to file_transferbg when unchecked.
                    deleteUploadLayoutList.add(relativeLayout);
                    ((View) v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                } else {
                    deleteUploadLayoutList.remove(relativeLayout);
                    --chooseNumUpload;
                    ((View) v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
                // The title becomes text4 only when every upload box is checked. For example, 3 of
                // 3 checked gives text4, and 2 of 3 or 0 of 3 gives text3.
                chooseTitleStr = getString(R.string.document_title_text3);
                if (chooseNumUpload == checkBoxUploadList.size()) {
                    chooseTitleStr = getString(R.string.document_title_text4);
                } else if (chooseNumUpload == 0) {
                    chooseTitleStr = getString(R.string.document_title_text3);
                }
                isChooseTitle = true;
                // Redraws the title bar with the count for the active tab, then shows the delete
                // popup.
                setChooseTitle(FileTransferActivity.this);
                showSelectPopupWindows();
            }
        });
    }

    /**
     * 选中复选框
     * @param relativeLayout
     * @param fileItem
     */
    private void selectCompleteFile(final RelativeLayout relativeLayout, final FileItem fileItem) {
        // Download counterpart of selectCompleteFileById. It uses checkBoxList, chooseNum and
        // deleteLayoutList.
        CheckBox checkBox = (CheckBox)relativeLayout.findViewById(R.id.iv_transform_file_choose);
        checkBox.setTag(fileItem.getId());
        checkBoxList.add(checkBox);
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImg_visible = true;
                // The box has already flipped when this runs. Checking adds the row to
                // deleteLayoutList and unchecking removes it.
                if (((CheckBox)v).isChecked()) {
                    ++chooseNum;
                    deleteLayoutList.add(relativeLayout);
                    ((View) (v.getParent().getParent())).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                }else{
                    deleteLayoutList.remove(relativeLayout);
                    --chooseNum;
                    ((View)v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
                // With 4 download boxes and all 4 checked, the left button reads text4. Any other
                // count leaves text3.
                chooseTitleStr = getString(R.string.document_title_text3);
                if(chooseNum == checkBoxList.size()){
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
     * 保存文件选中的方法
     *
     * @param relativeLayout
     * @param v
     */
    private void saveSelectedFiles(final RelativeLayout relativeLayout, final View v) {
        // Called from a row tap while selection mode is on. The box is toggled by code here,
        // unlike a direct tap on the box.
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.iv_transform_file_choose);
        if(!checkBox.isChecked()){
            checkBox.setChecked(true);
            ++chooseNum;
            deleteLayoutList.add(relativeLayout);
            // Here v is the tapped row itself, so the tint goes on v. The box listeners instead
            // tint the box's grandparent.
            v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
        }else{
            checkBox.setChecked(false);
            deleteLayoutList.remove(relativeLayout);
            --chooseNum;
            v.setBackground(getResources().getDrawable(R.drawable.file_transferbg));
        }
        chooseTitleStr = getString(R.string.document_title_text3);
        if(chooseNum == checkBoxList.size()){
            chooseTitleStr = getString(R.string.document_title_text4);
        }else if(chooseNum == 0){
            chooseTitleStr = getString(R.string.document_title_text3);
        }
        // Selection mode is already on, so the popup is not reopened and isChooseTitle is left as
        // it is.
        setChooseTitle(FileTransferActivity.this);
    }

    /**
     * 保存上传软件选中的方法
     *
     * @param relativeLayout
     * @param v
     */
    private void saveSelectedUploadFiles(final RelativeLayout relativeLayout, final View v) {
        // Upload counterpart of saveSelectedFiles. It updates chooseNumUpload and
        // deleteUploadLayoutList.
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.iv_transform_file_choose);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            ++chooseNumUpload;
            deleteUploadLayoutList.add(relativeLayout);
            v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
        } else {
            checkBox.setChecked(false);
            deleteUploadLayoutList.remove(relativeLayout);
            --chooseNumUpload;
            v.setBackground(getResources().getDrawable(R.drawable.file_transferbg));
        }
        chooseTitleStr = getString(R.string.document_title_text3);
        if (chooseNumUpload == checkBoxUploadList.size()) {
            chooseTitleStr = getString(R.string.document_title_text4);
        } else if (chooseNumUpload == 0) {
            chooseTitleStr = getString(R.string.document_title_text3);
        }
        setChooseTitle(FileTransferActivity.this);
    }

    /*
     * 设置标题title
     */
    public void setTitle(Activity activity) {
        // Builds the normal title. The layout and parent ids and the per-view maps (id, text,
        // background, listener) are handed to TitleUtil.setTitle.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("layoutId", R.layout.common_titlebar);
        paramsMap.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
        // 左边
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_text", activity.getString(R.string.app_title_lefttxt2));
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", this);
        paramsList.add(leftMap);

        // 中部
        Map<String, Object> cenerMap = new HashMap<String, Object>();
        cenerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        cenerMap.put("view_text", getString(R.string.document_title_lefttxt1));
        paramsList.add(cenerMap);

        // 右部
        Map<String, Object> rightMap = new HashMap<String, Object>();
        // The right button entry carries only its id, with no text or listener. In selection mode,
        // setChooseTitle fills it with the cancel button.
        rightMap.put("view_id", R.id.common_titlebarright_btn);
        paramsList.add(rightMap);
        TitleUtil.getTitleUtil().setTitle(activity, paramsMap, paramsList,
                false);

    }

    /**
     * 选择编辑
     */
    public void setChooseTitle(Activity activity){
        // Rebuilds the title for selection mode. The left text comes from chooseTitleStr and the
        // right button cancels selection.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("layoutId", R.layout.common_titlebar);
        paramsMap.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();

        // 左边
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_text", chooseTitleStr);
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", this);
        paramsList.add(leftMap);

        // 中部
        Map<String, Object> cenerMap = new HashMap<String, Object>();
        cenerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        // The centre shows the count for the active tab. For example, with transferType 1 and 2
        // upload boxes checked, choosetitle is formatted with "2".
        if (transferType == 0) {
            cenerMap.put("view_text", String.format(activity.getString(R.string.choosetitle), String.valueOf(chooseNum)));
        } else {
            cenerMap.put("view_text", String.format(activity.getString(R.string.choosetitle), String.valueOf(chooseNumUpload)));
        }

        paramsList.add(cenerMap);

        // An entry with only the root button id is passed along with the left, centre and right
        // entries.
        Map<String, Object> rootMap = new HashMap<String, Object>();
        rootMap.put("view_id", R.id.common_titlebarroot_btn);
        paramsList.add(rootMap);

        Map<String, Object> rightMap = new HashMap<String, Object>();
        rightMap.put("view_id", R.id.common_titlebarright_btn);
        rightMap.put("view_text", activity.getString(R.string.choose_cancel));
        rightMap.put("view_bg", R.color.transparent);
        rightMap.put("view_listener", this);
        paramsList.add(rightMap);
        TitleUtil.getTitleUtil().setTitle(activity, paramsMap, paramsList,
                false);
    }

    /**
     * 判断是否显示一行无下载
     */
    private void showOrHideBg() {
        // On the download tab, zero unfinished and zero finished shows the empty layout; otherwise
        // only the download section is shown.
        if (transferType == 0) {
            if(downloadUnCompleteCount == 0 && downloadCompleteCount ==0){
                    filetransfer_downloadlay.setVisibility(View.GONE);
                    filetransfer_uploadlay.setVisibility(View.GONE);
                    mFileTransferList_emptylayout.setVisibility(View.VISIBLE);
            }else {
                filetransfer_downloadlay.setVisibility(View.VISIBLE);
                filetransfer_uploadlay.setVisibility(View.GONE);
                mFileTransferList_emptylayout.setVisibility(View.GONE);
            }
        } else if (transferType == 1) {
            // The upload tab also checks uploadInfo, so a pending new upload keeps the section
            // visible even when both counts are 0.
            if(uploadUnCompleteCount == 0 && uploadCompleteCount==0 && uploadInfo == null){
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
     * 开始下载
     *
     * @param item
     */
    public void startDownload(FileItem item) {
        // This method expects a Downloader to be registered for the item already. It returns early
        // if that download is running; otherwise it reloads the stored info and starts.
        String path = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, item.getId());
        Downloader downloader = downloaders.get(path);
        if (downloader.isdownloading())
            return;
        downloader.getDownloaderInfors();
        downloader.download();
    }


    /// 为路径缓存一个ImageView
    private void showImageViewListeners(String path) {
        // Creates and stores an ImageView the first time a path is seen. Later calls for that path
        // change nothing.
        ImageView imageView = imageViews.get(path);
        if (imageView == null) {
            imageView = new ImageView(this);
            imageViews.put(path, imageView);
        }
    }


    /**
     * 获取文件的下载进度
     *
     * @param item
     * @return
     */
    public int getProgress(FileItem item) {

        // The key here must match the one MyListener and the delete listener build from the same
        // id.
        String path = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL,item.getId());


        // The local target is this activity's SD_PATH plus the full name. Opening files elsewhere
        // uses FileDownloadService.SD_PATH.
        String localPath = SD_PATH + item.getFullName();
        Downloader downloader = downloaders.get(path);
        // A Downloader is created once per URL. Calling this again for the same item reuses it and
        // keeps its current pause state.
        if (downloader == null) {
            downloader = new Downloader(item.getId(), path, localPath, item.getFullName(), 1, this,item.getExtension(),item.getSize());
            // Copies the stored pause flag before any download starts, so a paused item stays
            // paused when MyListener sends message -1.
            downloader.isPause = item.isPause();
            downloaders.put(path, downloader);
        }
        // Returns the completed amount from the Downloader's stored info. createDownload passes it
        // along as the default progress.
        return downloader.getDownloaderInfors().getComplete();
    }

    /**
     * Ties one unfinished download row to its Downloader. It handles the pause button and check
     * box clicks, and its Handler reacts to messages from the download.
     */
    private final class MyListener implements OnClickListener {
        private Downloader downloader;
        private TextView progressBar;
        private TextView textView;
        private String path;
        /**
         * Starts at 0 and is set by message 0. Completion is detected by comparing message-1 byte
         * counts with this value.
         */
        private int fileLen;
        private Button pauseButton;
        private String name;
        private RelativeLayout relativeLayout;
        private FileItem fileItem;
        //是否是断网恢复
        private boolean isReconnection = false;
        private TextView pauseTxt;//暂停中，正在下载文字显示
        private CheckBox checkBox;
        /**
         * Declared but not assigned by the constructor.
         */
        private int progress;


        public MyListener(TextView progressBar, TextView textView, String path, int progress, RelativeLayout relativeLayout, FileItem fileItem, Button pauseButton,
                          TextView pauseTxt, CheckBox checkBox) {
            this.progressBar = progressBar;
            this.textView = textView;
            this.path = path;
            this.relativeLayout = relativeLayout;
            this.pauseButton = pauseButton;
            this.fileItem = fileItem;
            this.pauseTxt = pauseTxt;
            this.checkBox = checkBox;
            // The last path segment of the URL, taken after the final '/'.
            this.name = path.substring(path.lastIndexOf("/") + 1);
            this.downloader = downloaders.get(path);
            // Field initialisers run before the constructor body, so handler already exists here.
            // The Downloader posts its progress and status to this handler.
            downloader.mHandler = handler;
            // Message -1 starts the download through handleMessage unless the Downloader is
            // paused.
            handler.sendEmptyMessage(-1);

            //点击任务列表的时候，判断是否显示复选框
            relativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a row tap toggles the box and also tracks it in
                    // deleteDownloadingList. Outside selection mode it opens the file.
                    if (chooseImg_visible) {
                        chooseImg_visible = true;
                        if (!checkBox.isChecked()) {
                            ++chooseNum;
                            deleteLayoutList.add(relativeLayout);
                            deleteDownloadingList.add(checkBox);
                            checkBox.setChecked(true);
                            v.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                        } else {
                            deleteLayoutList.remove(relativeLayout);
                            deleteDownloadingList.remove(checkBox);
                            checkBox.setChecked(false);
                            --chooseNum;
                            v.setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                        }
                        chooseTitleStr = getString(R.string.document_title_text3);
                        // Same title rule as the box listeners. For example, 5 of 5 download boxes
                        // checked gives text4.
                        if (chooseNum == checkBoxList.size()) {
                            chooseTitleStr = getString(R.string.document_title_text4);
                        } else if (chooseNum == 0) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                        }
                        isChooseTitle = true;
                        setChooseTitle(FileTransferActivity.this);
                    } else {
                        // The DAO name wins over the item name when the DAO has one. The lookup is
                        // made twice.
                        String fileFullName = (documentDao
                                .getFileItemName(fileItem.getId()) != null ? documentDao
                                .getFileItemName(fileItem.getId()) : fileItem
                                .getFullName());
                        File file = new File(FileDownloadService.SD_PATH
                                .concat(fileFullName));
                        Util.openFile(FileTransferActivity.this, file);
                    }
                }
            });

        }

        // 通过Handler更新下载项的进度和状态
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes handled: 1 progress, 0 file length, 3 remove the row, 4 network pause, 5
                // failure, -1 start.
                switch (msg.what) {
                    // 更新进度
                    case 1:
                        // "done" is the byte count so far. It is shown as done/total via
                        // Util.convertFileSize.
                        int len = msg.getData().getInt("done");
                        progressBar.setText(Util.convertFileSize(len) + "/"
                                + Util.convertFileSize(fileLen));
                        // Equality with fileLen marks the end. For example, with fileLen 2048 a
                        // done of 2048 moves the row, while 2047 only updates the text.
                        if (len == fileLen) {
                            // Before the row leaves, its box is dropped from the selection state,
                            // so chooseNum and the lists no longer count it.
                            relativeLayout.setVisibility(View.GONE);
                            CheckBox ck = (CheckBox)relativeLayout.findViewById(R.id.iv_transform_file_choose);
                            if (ck.isChecked()) {
                                --chooseNum;
                                deleteDownloadingList.remove(ck);
                                deleteLayoutList.remove(relativeLayout);
                            }
                            checkBoxList.remove(ck);
                            rootLayout.removeView(relativeLayout);
                            // Builds a finished row in place of the unfinished one. It repeats the
                            // wiring that onCreate gives stored finished downloads.
                            final RelativeLayout relativeLayout1 = (RelativeLayout) inflater
                                    .inflate(R.layout.filedownloadcomplete, null);
                            ImageView transferdownload_complete_icon = (ImageView) relativeLayout1
                                    .findViewById(R.id.transferdownload_complete_icon);
                            transferdownload_complete_icon.setImageResource(Util
                                    .getFileIcon(fileItem.getExtension()));
                            TextView transferdownload_complete_filename = (TextView) relativeLayout1
                                    .findViewById(R.id.transferdownload_complete_filename);
                            transferdownload_complete_filename.setText(Util.subStringForName(fileItem.getFullName(), 15));
                            TextView transferdownload_complete_txt = (TextView) relativeLayout1
                                    .findViewById(R.id.transfertransfer_complete_state);
                            transferdownload_complete_txt.setText(Util.convertFileSize(fileItem.getSize()));

                            CheckBox ck1 = (CheckBox) relativeLayout1.findViewById(R.id.iv_transform_file_choose);
                            // Tagged with the file id like other finished download boxes, so the
                            // delete listener finds the DAO record.
                            ck1.setTag(fileItem.getId());
                            checkBoxList.add(ck1);
                            relativeLayout1.setClickable(true);
                            relativeLayout1.setFocusable(true);
                            ck1.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chooseImg_visible = true;
                                    if (((CheckBox) v).isChecked()) {
                                        ++chooseNum;
                                        deleteLayoutList.add(relativeLayout1);
                                        ((View) (v.getParent().getParent())).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                    } else {
                                        deleteLayoutList.remove(relativeLayout1);
                                        --chooseNum;
                                        ((View) v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                                    }
                                    chooseTitleStr = getString(R.string.document_title_text3);
                                    if (chooseNum == checkBoxList.size()) {
                                        chooseTitleStr = getString(R.string.document_title_text4);
                                    } else if (chooseNum == 0) {
                                        chooseTitleStr = getString(R.string.document_title_text3);
                                    }
                                    isChooseTitle = true;
                                    setChooseTitle(FileTransferActivity.this);
                                    showSelectPopupWindows();
                                }
                            });

                            // This long press has no selection-mode check, so it opens the delete
                            // dialog in either mode.
                            relativeLayout1.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    deleteFileId = fileItem.getId();
                                    deleteLayout = relativeLayout1;
                                    deleteType = 0;
                                    showDeleteDialog(FileTransferActivity.this);
                                    return false;
                                }
                            });
                            // A tap forces transferType to 0 so the title count and delete
                            // listener act on downloads.
                            relativeLayout1.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    transferType = 0;
                                    if (chooseImg_visible) {
                                        saveSelectedFiles(relativeLayout1, v);
                                        return;
                                    }
                                    String fileFullName = (documentDao
                                            .getFileItemName(fileItem.getId()) != null ? documentDao
                                            .getFileItemName(fileItem.getId()) : fileItem
                                            .getFullName());
                                    File file = new File(FileDownloadService.SD_PATH
                                            .concat(fileFullName));
                                    Util.openFile(FileTransferActivity.this, file);
                                }
                            });
                            // Index 1 places the row after the layout's first child, so the layout
                            // must already hold at least one child.
                            downloadCompleteLayout.addView(relativeLayout1, 1);
                            // Moves one count from unfinished to finished and rewrites both
                            // headers. For example, unfinished 3 and finished 5 become 2 and 6.
                            ++downloadCompleteCount;
                            --downloadUnCompleteCount;
                            downloadCompleteText.setText(getString(
                                    R.string.file_transfer_download_complete)
                                    .concat("(")
                                    .concat(String.valueOf(downloadCompleteCount))
                                    .concat(")"));
                            downloadUnCompleteText.setText(getString(
                                    R.string.file_transfer_uncomplete).concat(
                                    "(").concat(
                                    String.valueOf((downloadUnCompleteCount)))
                                    .concat(")"));
                        }
                        break;
                    // 获取文件长度
                    case 0:
                        // Sent before the progress messages. Until it arrives, fileLen stays 0.
                        fileLen = msg.getData().getInt("fileLen");
                        break;
                    // 移除下载项
                    case 3:
                        // progressBar's grandparent is the row, so this removes the whole row from
                        // rootLayout.
                        rootLayout.removeView((View) progressBar.getParent()
                                .getParent());
                        break;
                    // 暂停下载
                    case 4:
                        // Sent by NetChangeReceiver. isReconnection makes the next tap on the
                        // button call download() instead of resumeDownload().
                        downloader.pause();
                        pauseButton.setBackgroundResource(R.drawable.icon_play);
                        pauseTxt.setText("暂停中");
                        isReconnection = true;
                        downloader.failure("false");
                        break;
                    // 下载失败
                    case 5:
                        // Failure shows the retry icon and records the flag as "true". A pause
                        // records "false".
                        pauseButton.setBackgroundResource(R.drawable.icon_retry);
                        pauseTxt.setText("下载失败");
                        downloader.pause();
                        downloader.failure("true");
                        break;
                    // 初始化
                    case -1: {
                        // Does nothing for a paused Downloader. Exceptions from download() are
                        // printed and not passed on.
                        try {
                            // 暂停状态下不自动下载
                            if (!downloader.isPause) {
                                downloader.download();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        };

        @Override
        public void onClick(View v) {
            // The pause button toggles. Paused downloads restart or resume and show the stop icon;
            // running ones pause and show the play icon.
            if (v.getId() == R.id.transfertransferstate) {
                pauseButton = (Button) v;
                if (downloader.isPause) {
                    // After a network pause, the pause flag is cleared and download() is called
                    // directly instead of resumeDownload().
                    if (isReconnection) {
                        downloader.isPause = false;
                        downloader.download();
                        isReconnection = false;
                    } else {
                        downloader.resumeDownload();
                    }
                    handler.sendEmptyMessage(-1);
                    pauseTxt.setText("正在下载");
                    pauseButton.setBackgroundResource(R.drawable.icon_stop);
                } else {
                    pauseTxt.setText("暂停中");
                    downloader.pause();
                    // The flag is set here as well as by pause(), so the next tap on the button
                    // takes the resume path.
                    downloader.isPause = true;
                    downloader.failure("false");
                    pauseButton.setBackgroundResource(R.drawable.icon_play);
                }
            }else if(v.getId() == R.id.iv_transform_file_choose) {
                // Called for the box itself. By now the CheckBox has already flipped, so
                // isChecked() gives the new state.
                chooseImg_visible = true;
                if (checkBox.isChecked()) {
                    ++chooseNum;
                    deleteLayoutList.add(relativeLayout);
                    deleteDownloadingList.add(checkBox);
                    ((View)(v.getParent().getParent())).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                }else{
                    deleteLayoutList.remove(relativeLayout);
                    deleteDownloadingList.remove(checkBox);
                    --chooseNum;
                    ((View)v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
                chooseTitleStr = getString(R.string.document_title_text3);
                if(chooseNum == checkBoxList.size()){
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
     * Ties one unfinished upload row to DocumentService.fileUploading. On completion it rebuilds
     * the row as finished and copies the source into the download folder.
     */
    private final class MyUploadListener implements OnClickListener {
        private TextView progressBar;
        private TextView textView;
        private RelativeLayout relativeLayout;
        private FileItem myFileItem;
        private UploadInfo myUploadInfo;
        /**
         * Server file id from the completion message. It is used for the DAO update and for later
         * open and delete actions.
         */
        private String fileId;
        private String fileFullName;
        private CheckBox checkBox;
        private String name;


        /**
         * Used for a new upload from the intent. No check box is kept, so onClick's box path is
         * not reached for this row.
         */
        public MyUploadListener(TextView progressBar, TextView textView,
                                RelativeLayout relativeLayout, UploadInfo myUploadInfo) {
            this.progressBar = progressBar;
            this.textView = textView;
            this.relativeLayout = relativeLayout;
            this.myUploadInfo = myUploadInfo;
            // Message -1 starts the upload through handleMessage. The handler already exists
            // because field initialisers run before this body.
            handler.sendEmptyMessage(-1);
        }


        /**
         * Used for uploads the DAO recorded earlier. The box given here is the one onClick reads.
         */
        public MyUploadListener(TextView progressBar, TextView textView,
                                RelativeLayout relativeLayout, FileItem myFileItem, CheckBox checkBox) {

            this.progressBar = progressBar;
            this.textView = textView;
            this.relativeLayout = relativeLayout;
            this.myFileItem = myFileItem;
            this.checkBox = checkBox;
            handler.sendEmptyMessage(-1);
        }


        // 通过Handler更新上传项的进度和状态
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes handled: 1 progress, 3 completion, -1 start.
                switch (msg.what) {
                    // 更新进度
                    case 1:
                        int len = msg.getData().getInt("done");
                        // Only the uploaded byte count is shown; no total is shown.
                        progressBar.setText(Util.convertFileSize(len));
                        break;
                    // 上传完成
                    case 3:
                        // Read from the completion message. fileFullName becomes the fallback name
                        // when the finished row is opened.
                        fileId = msg.getData().getString("fileId");
                        fileFullName = msg.getData().getString("fileName");
                        // Records the finished upload under its server id. The FileItem is built
                        // from whichever source this listener was made with.
                        documentDao.updateUploadFile(myUploadInfo != null
                                ? new FileItem(myUploadInfo.getFileName(), fileId, myUploadInfo.getFileExtension(), (int) myUploadInfo.getFileSize())
                                : new FileItem(myFileItem.getFullName(), fileId, myFileItem.getExtension(), myFileItem.getSize()));
                        relativeLayout.setVisibility(View.GONE);
                        // The unfinished row's box is removed from the upload selection state
                        // before the row is taken out.
                        CheckBox ck = (CheckBox)relativeLayout.findViewById(R.id.iv_transform_file_choose);
                        if (ck.isChecked()) {
                            --chooseNumUpload;
                            deleteUploadingList.remove(ck);
                            deleteUploadLayoutList.remove(relativeLayout);
                        }
                        checkBoxUploadList.remove(ck);
                        uploadUnCompleteLayout.removeView(relativeLayout);
                        if (myUploadInfo != null) {
                            // Reassigns the relativeLayout field to the new finished row.
                            // Listeners added later read the field and so act on the new row.
                            relativeLayout = (RelativeLayout) inflater
                                    .inflate(R.layout.fileuploadcomplete, null);
                            ImageView transferupload_complete_icon = (ImageView) relativeLayout
                                    .findViewById(R.id.transferupload_complete_icon);
                            transferupload_complete_icon.setImageResource(Util
                                    .getFileIcon(myUploadInfo.getFileExtension()));
                            TextView transferupload_complete_filename = (TextView) relativeLayout
                                    .findViewById(R.id.transferupload_complete_filename);
                            transferupload_complete_filename.setText(Util.subStringForName(myUploadInfo.getFileName(), 15));
                            TextView transferupload_complete_txt = (TextView) relativeLayout
                                    .findViewById(R.id.transfertransfer_upload_complete_state);
                            transferupload_complete_txt.setText(Util.convertFileSize(myUploadInfo
                                    .getFileSize()));
                            // Inserted at index 1, as for finished downloads. The counts move from
                            // unfinished to finished.
                            uploadCompleteLayout.addView(relativeLayout, 1);
                            --uploadUnCompleteCount;
                            uploadUnCompleteText.setText(getString(
                                    R.string.file_transfer_uncomplete).concat(
                                    "(").concat(String.valueOf(uploadUnCompleteCount))
                                    .concat(")"));
                            CheckBox ck1 = (CheckBox) relativeLayout.findViewById(R.id.iv_transform_file_choose);
                            // Tagged with the server id, so deleting it calls deleteById.
                            ck1.setTag(fileId);
                            checkBoxUploadList.add(ck1);

                            ck1.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chooseImg_visible = true;
                                    if (ck1.isChecked()) {
                                        ++chooseNumUpload;
                                        deleteUploadLayoutList.add(relativeLayout);
                                        ((View) (v.getParent().getParent())).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                    } else {
                                        deleteUploadLayoutList.remove(relativeLayout);
                                        --chooseNumUpload;
                                        ((View) v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                                    }
                                    chooseTitleStr = getString(R.string.document_title_text3);
                                    if (chooseNumUpload == checkBoxUploadList.size()) {
                                        chooseTitleStr = getString(R.string.document_title_text4);
                                    } else if (chooseNumUpload == 0) {
                                        chooseTitleStr = getString(R.string.document_title_text3);
                                    }
                                    isChooseTitle = true;
                                    setChooseTitle(FileTransferActivity.this);
                                    showSelectPopupWindows();
                                }
                            });

                            //显示上传成功
                            TextView txt = (TextView) relativeLayout.findViewById(R.id.transfertransferupload_complete_txt);
                            // Marks the new row as uploaded in this session. Rows loaded in
                            // onCreate do not set this text.
                            txt.setText("上传成功");

                            ++uploadCompleteCount;
                            uploadCompleteText.setText(getString(
                                    R.string.file_transfer_upload_complete)
                                    .concat("(")
                                    .concat(String.valueOf(uploadCompleteCount))
                                    .concat(")"));
                            // Copies the source into the download folder so tapping the finished
                            // row can open it from there.
                            copyFile(myUploadInfo.getFilePath());
                        }
                        // For stored uploads, the box is wired by selectCompleteFileById and
                        // tagged with the item's own id.
                        if (myFileItem != null) {
                            relativeLayout = (RelativeLayout) getOuterActivity().inflater
                                    .inflate(R.layout.fileuploadcomplete, null);
                            ImageView iv = (ImageView) relativeLayout
                                    .findViewById(R.id.transferupload_complete_icon);
                            iv.setImageResource(Util
                                    .getFileIcon(myFileItem.getExtension()));
                            TextView transferupload_complete_filename = (TextView) relativeLayout
                                    .findViewById(R.id.transferupload_complete_filename);
                            transferupload_complete_filename.setText(Util.subStringForName(
                                    myFileItem.getFullName(), 15));
                            TextView transferupload_complete_txt = (TextView) relativeLayout
                                    .findViewById(R.id.transfertransfer_upload_complete_state);
                            transferupload_complete_txt.setText(Util.convertFileSize(myFileItem
                                    .getSize()));
                            //已完成复选框选择
                            selectCompleteFileById(relativeLayout, myFileItem.getId());

                            uploadCompleteLayout.addView(relativeLayout, 1);
                            --uploadUnCompleteCount;
                            uploadUnCompleteText.setText(getString(
                                    R.string.file_transfer_uncomplete).concat(
                                    "(").concat(String.valueOf(uploadUnCompleteCount))
                                    .concat(")"));
                            ++uploadCompleteCount;
                            uploadCompleteText.setText(getString(
                                    R.string.file_transfer_upload_complete)
                                    .concat("(")
                                    .concat(String.valueOf(uploadCompleteCount))
                                    .concat(")"));
                            copyFile(myFileItem.getUploadFilePath());
                        }
                        // Clearing this lets showOrHideBg show the empty state once the counts
                        // reach 0.
                        uploadInfo = null;
                        // Long press opens the dialog only in selection mode. The dialog keeps
                        // fileId as the id to delete.
                        relativeLayout
                                .setOnLongClickListener(new OnLongClickListener() {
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
                        // A tap switches transferType to 1. In selection mode it toggles the row;
                        // otherwise it opens the file by DAO name or by the name from the message.
                        relativeLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                transferType = 1;
                                if (chooseImg_visible) {
                                    saveSelectedUploadFiles(relativeLayout, v);
                                } else {
                                    String fileFullName1 = documentDao
                                            .getFileItemName(fileId) != null ? documentDao
                                            .getFileItemName(fileId) : fileFullName;
                                    File file = new File(FileDownloadService.SD_PATH
                                            .concat(fileFullName1));
                                    Util.openFile(FileTransferActivity.this, file);
                                }
                            }
                        });
                        break;
                    // 初始化
                    case -1: {
                        try {
                            if (myUploadInfo != null) {
                                mDocumentService.fileUploading(
                                        myUploadInfo.getTargetId(),
                                        myUploadInfo.getFileName(),
                                        myUploadInfo.getFileSize(),
                                        myUploadInfo.getFileExtension(),
                                        new File(myUploadInfo.getFilePath()),
                                        FileTransferActivity.this, handler);
                            }
                            if (myFileItem != null) {
                                mDocumentService.fileUploading(
                                        myFileItem.getUploadTargetId(),
                                        myFileItem.getFullName(),
                                        myFileItem.getSize(),
                                        myFileItem.getExtension(), new File(myFileItem
                                                .getUploadFilePath()), FileTransferActivity.this, handler);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        };

        @Override
        public void onClick(View v) {
            // Only box clicks are handled; the box has already flipped when this runs.
            if (v.getId() == R.id.iv_transform_file_choose) {
                chooseImg_visible = true;
                if (checkBox.isChecked()) {
                    ++chooseNumUpload;
                    deleteUploadLayoutList.add(relativeLayout);
                    deleteUploadingList.add(checkBox);
                    ((View) v.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                } else {
                    deleteUploadLayoutList.remove(relativeLayout);
                    deleteUploadingList.remove(checkBox);
                    --chooseNumUpload;
                    ((View) v.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
                chooseTitleStr = getString(R.string.document_title_text3);
                if (chooseNumUpload == checkBoxUploadList.size()) {
                    chooseTitleStr = getString(R.string.document_title_text4);
                } else if (chooseNumUpload == 0) {
                    chooseTitleStr = getString(R.string.document_title_text3);
                }
                isChooseTitle = true;
                setChooseTitle(FileTransferActivity.this);
                showSelectPopupWindows();
            }
        }

        /**
         * Gives the Handler code an explicit reference to the enclosing activity.
         */
        final FileTransferActivity getOuterActivity() {
            return FileTransferActivity.this;
        }

    }

    // 删除确认对话框
    Dialog fileDeleteDialog;
    // 取消
    OnClickListener fileDeleteDialogCancelListener = new OnClickListener() {
        // Only closes the dialog. Selection and the stored delete target are left unchanged.
        @Override
        public void onClick(View v) {
            fileDeleteDialog.dismiss();
        }
    };

    /**
     * 确认删除选中的文件
     */
    OnClickListener fileDeleteListener = new OnClickListener() {
        // What gets deleted is decided by the checked boxes and transferType, so only the tab
        // being shown is touched; a long press outside selection mode deletes its own row.
        @Override
        public void onClick(View v) {
            // On the download tab, a long-pressed finished row is deleted only when selection mode
            // is off.
            fileDeleteDialog.dismiss();
            if (transferType == 0) {
                if (!chooseImg_visible && deleteType == 0 && deleteLayout != null) {
                    documentDao.deleteById(deleteFileId);
                    deleteLayout.setVisibility(View.GONE);
                    deleteLayout = null;
                    --downloadCompleteCount;
                }
                for (CheckBox cb : checkBoxList) {
                    if (cb.isChecked()) {
                        // Finished download boxes and unfinished ones both carry the file id as
                        // their tag.
                        String fileId = cb.getTag().toString();
                        documentDao.deleteById(fileId);
                        // A download still running is stopped, or its end would list it again.
                        Downloader downloader = downloaders.get(MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, fileId));
                        if (downloader != null) {
                            downloader.pause();
                        }
                        // The box's grandparent is its row. Rows checked through select-all are
                        // added here because that path does not fill deleteLayoutList.
                        View row = (View) cb.getParent().getParent();
                        if (row instanceof RelativeLayout && row.getVisibility() != View.GONE
                                && !deleteLayoutList.contains(row)) {
                            deleteLayoutList.add((RelativeLayout) row);
                        }
                    }
                }
                // Each queued row is hidden, not removed. For example, one unfinished and two
                // finished rows lower the unfinished count by 1 and the finished count by 2.
                Iterator<RelativeLayout> it = deleteLayoutList.iterator();
                while (it.hasNext()) {
                    RelativeLayout relativeLayout = it.next();
                    relativeLayout.setVisibility(View.GONE);
                    --chooseNum;
                    if (relativeLayout.getParent() == rootLayout) {
                        --downloadUnCompleteCount;
                    } else {
                        --downloadCompleteCount;
                    }
                    // The centre title is updated on each pass, so it ends at the final chooseNum.
                    TextView cenerTitle = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
                    cenerTitle.setText(String.format(getString(R.string.choosetitle), String.valueOf(chooseNum)));
                    // Empties the list as it goes, so the next deletion starts from an empty
                    // queue.
                    it.remove();
                }

                // Deletes the DAO record for each checked unfinished box tracked through
                // MyListener.
                for (CheckBox cb : deleteDownloadingList) {
                    if (cb.isChecked()) {
                        String fileId = cb.getTag().toString();
                        documentDao.deleteById(fileId);
                    }
                }
                downloadCompleteText.setText(getString(R.string.file_transfer_download_complete).concat("(").concat(String.valueOf(downloadCompleteCount)).concat(")"));
                downloadUnCompleteText.setText(getString(R.string.file_transfer_uncomplete).concat("(").concat(String.valueOf(downloadUnCompleteCount)).concat(")"));
            } else {
                // A tag may be a server id or a local path. When getFileItemName finds no name for
                // the tag, it is removed with deleteByFileName.
                for (CheckBox cb : checkBoxUploadList) {
                    if (cb.isChecked()) {
                        String fileId = cb.getTag().toString();
                        if (documentDao.getFileItemName(fileId) != null) {
                            documentDao.deleteById(fileId);
                        } else {
                            documentDao.deleteByFileName(fileId);
                        }
                        View row = (View) cb.getParent().getParent();
                        if (row instanceof RelativeLayout && row.getVisibility() != View.GONE
                                && !deleteUploadLayoutList.contains(row)) {
                            deleteUploadLayoutList.add((RelativeLayout) row);
                        }
                    }
                }

                // Rows are hidden and chooseNumUpload falls by one for each row.
                Iterator<RelativeLayout> it = deleteUploadLayoutList.iterator();
                while (it.hasNext()) {
                    RelativeLayout relativeLayout = it.next();
                    relativeLayout.setVisibility(View.GONE);
                    --chooseNumUpload;
                    // A row still uploading keeps its count; the upload goes on and lowers it when done.
                    if (relativeLayout.getParent() == uploadCompleteLayout) {
                        --uploadCompleteCount;
                    }
                    TextView cenerTitle = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
                    cenerTitle.setText(String.format(getString(R.string.choosetitle), String.valueOf(chooseNumUpload)));
                    it.remove();
                }

                for (CheckBox cb : deleteUploadingList) {
                    cb.isChecked();
                }
                uploadCompleteText.setText(getString(R.string.file_transfer_upload_complete).concat("(").concat(String.valueOf(uploadCompleteCount)).concat(")"));
            }
            // Rechecks the counts so an emptied tab shows the empty layout.
            showOrHideBg();
        }
    };


    /**
     * 显示删除对话框
     */
    private void showDeleteDialog(Activity activity) {
        // One dialog serves both tabs. The confirm listener decides what to delete from
        // transferType and the selection state.
        fileDeleteDialog = DialogUtil.showFileDeleteDialog(this,
                getString(R.string.file_download_dialog_notice),
                getString(R.string.cancel),
                getString(R.string.tv_file_op_delete),
                fileDeleteDialogCancelListener, fileDeleteListener);
    }


    /**
     * 键盘点击事件
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // dispatchKeyEvent consumes back while selection mode is on, so this runs only outside it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //停止请求
            if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
                mDocumentService.mRequestAPI.setIsRun(false);
            }
            // Each item here got its Downloader from getProgress in onCreate. Completed items stay
            // in the list, so pausing covers them as well.
            for (FileItem item : downloadUnComplete) {
                Downloader dl = downloaders.get(MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL,item.getId()));
                dl.pause();
            }
            Intent intent = new Intent();
            if(documentFragment != null){

                // Sends request code 0 and result code 201 to the fragment before closing.
                documentFragment.disposeActivityResult(0,201, intent);
            }

            finish();
            // Returning true stops the default back handling; finish() has already closed the
            // screen.
            return true;
        }
        return false;
    }


    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Covers the title buttons, the tab labels and the popup's delete button.
        switch (v.getId()) {
            //返回或左边全选/取消全选事件
            case R.id.common_titlebarleft_layout:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_btn:
                // Stops running service requests on any left-button press, including taps that
                // only toggle selection.
                if(mDocumentService != null && mDocumentService.mRequestAPI != null){
                    mDocumentService.mRequestAPI.setIsRun(false);
                }
                if (isChooseTitle) {
                    // With text3 showing, every box in the active tab is checked and the count is
                    // set to the list size. For example, 4 boxes gives chooseNum 4.
                    if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text3))) {
                        if (transferType == 0) {
                            for (CheckBox cb : checkBoxList) {
                                if (!cb.isChecked()) {
                                    cb.setChecked(true);
                                    ((View) (cb.getParent().getParent())).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                }
                            }
                            chooseNum = checkBoxList.size();
                        } else {
                            for (CheckBox cb : checkBoxUploadList) {
                                if (!cb.isChecked()) {
                                    cb.setChecked(true);
                                    ((View) cb.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                }
                            }
                            chooseNumUpload = checkBoxUploadList.size();
                        }
                        chooseTitleStr = getString(R.string.document_title_text4);
                        setChooseTitle(FileTransferActivity.this);
                        break;
                    }
                    // With text4 showing, every box in the active tab is unchecked and the count
                    // is reset to 0.
                    if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text4))) {
                        if (transferType == 0) {
                            for (CheckBox cb : checkBoxList) {
                                if (cb.isChecked()) {
                                    cb.setChecked(false);
                                    ((View) cb.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                                }
                            }
                            chooseNum = 0;
                        } else {
                            for (CheckBox cb : checkBoxUploadList) {
                                if (cb.isChecked()) {
                                    cb.setChecked(false);
                                    ((View) cb.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                                }
                            }
                            chooseNumUpload = 0;
                        }
                        chooseTitleStr = getString(R.string.document_title_text3);
                        setChooseTitle(FileTransferActivity.this);
                    }
                    break;
                }
                // Outside selection mode the left button leaves the screen. Like back, it first
                // pauses every unfinished download.
                for (FileItem item : downloadUnComplete) {
                    downloaders.get(MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, item.getId())).pause();
                }
                Intent intent = new Intent();
                if(documentFragment != null){
                        documentFragment.disposeActivityResult(0, 201, intent);
                }
                finish();
                break;

            //右上角取消事件
            case R.id.common_titlebarright_btn:
                // Cancel clears selection for both tabs, hides the popup and restores the normal
                // title.
                if (isChooseTitle) {
                    isChooseTitle = false;
                    chooseImg_visible = false;
                    chooseNum = 0;
                    chooseNumUpload = 0;
                    menuSelect.dismiss();
                    setTitle(this);
                    for (CheckBox cb : checkBoxList) {
                        if (cb.isChecked()) {
                            cb.setChecked(false);
                            ((View)cb.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                        }
                    }
                    for (CheckBox cb : checkBoxUploadList) {
                        if (cb.isChecked()) {
                            cb.setChecked(false);
                            ((View) cb.getParent().getParent()).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                        }
                    }
                }
                break;

            //下载按钮
            case R.id.filetransferlist_download_textv:
                // Switches to downloads. If selection mode is on, the title count is redrawn for
                // the new tab.
                transferType = 0;
                mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.black));
                mFileTransferList_download_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
                mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
                mFileTransferList_upload_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
                if (chooseImg_visible) {
                    setChooseTitle(FileTransferActivity.this);
                }
                showOrHideBg();
                break;

            //上传按钮
            case R.id.filetransferlist_upload_textv:
                // Switches to uploads, with the same title and visibility refresh as the download
                // tab.
                transferType = 1;
                mFileTransferList_download_textv.setTextColor(getResources().getColor(R.color.common_tip_txt));
                mFileTransferList_download_textv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
                mFileTransferList_upload_textv.setTextColor(getResources().getColor(R.color.black));
                mFileTransferList_upload_textv.setBackgroundResource(R.drawable.transform_titletxtv_bg_pressed);
                if (chooseImg_visible) {
                    setChooseTitle(FileTransferActivity.this);
                }
                showOrHideBg();
                break;


            //批量删除
            case R.id.transform_delete:
                // && binds tighter than ||, so this reads as a download tab with chooseNum above
                // 0, or an upload tab with chooseNumUpload above 0.
                if (chooseNum > 0 && transferType == 0 || chooseNumUpload > 0 && transferType == 1) {
                    showDeleteDialog(FileTransferActivity.this);
                } else {
                    Toast.makeText(FileTransferActivity.this, getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
                }
                break;


            default:
                break;
        }

    }


    /**
     * 线程回调，此处不做处理
     *
     * @param result
     * @param success
     * @param tag
     */
    @Override
    public void onCallback(Object result, boolean success, int tag) {

    }

    /**
     * Permission results are received and left unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onDestroy() {
        // Drops the intent items and the data list reference before unregistering the receiver.
        if (downloadItem != null) {
            downloadItem.clear();
            mDataList = null;
        }
        //注销网络广播
        unRegisterBroadcastReceiver(mNetChangeReceiver);
        // The receiver is unregistered first, so no broadcast reaches it after teardown starts.
        super.onDestroy();
    }


    /**
     * Copies filePath to the path from generatePath with a 1 KB buffer. A null path (storage not
     * mounted, no '/' in filePath, or filePath already in the download folder) skips the copy.
     */
    private void copyFile(String filePath) {
        // 写入到flash
        try {
            // A null result means no copy is made and no file is opened.
            String path = generatePath(filePath);
            if (path != null) {
                // The target is opened before the source. If the source cannot be read, the
                // IOException is caught inside and the empty target is deleted.
                FileOutputStream fileOutputStream = new FileOutputStream(
                        new File(path));
                FileInputStream fis = null;
                boolean copied = false;
                try {
                    fis = new FileInputStream(filePath);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = fis.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    copied = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An empty or partial target is deleted whenever the copy did not finish.
                    if (!copied) {
                        new File(path).delete();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the target path in the download folder for a source path, or null when the copy
     * should be skipped.
     */
    private String generatePath(String filePath) {
        String path = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 路径不为空，且路径中存在“/”
            if (filePath != null && filePath.lastIndexOf("/") != -1) {
                // The name keeps its leading '/'. For example, "/sdcard/a/b.pdf" gives "/b.pdf",
                // and the target becomes SD_PATH plus "/b.pdf".
                String filename = filePath
                        .substring(filePath.lastIndexOf("/"));
                path = FileDownloadService.SD_PATH + filename;
                File file = new File(path);
                // The download folder is created on demand before any file is written.
                if (!file.getParentFile().exists()) {
                    // 不存在父文件夹,则创建文件夹
                    file.getParentFile().mkdirs();
                }
                // A source already in the download folder is left as it is. An older file with the
                // same name is deleted so the copy replaces it.
                if (file.getAbsolutePath().equals(new File(filePath).getAbsolutePath())) {
                    return null;
                }
                // Deleting an existing target here means the copy starts from an empty file.
                if (file.exists()) {
                    // 如果文件存在，则删除文件
                    file.delete();
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return path;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back in selection mode only ends selection. It is consumed here, so onKeyDown never sees
        // this press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isChooseTitle) {
            isChooseTitle = false;
            chooseImg_visible = false;
            chooseNum = 0;
            chooseNumUpload = 0;
            menuSelect.dismiss();
            setTitle(this);
            // Resetting to text3 makes the next left-button tap in selection mode check every box.
            chooseTitleStr = getString(R.string.document_title_text3);
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    cb.setChecked(false);
                    ((View)(cb.getParent().getParent())).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
            }
            for (CheckBox cb : checkBoxUploadList) {
                if (cb.isChecked()) {
                    cb.setChecked(false);
                    ((View) (cb.getParent().getParent())).setBackground(getResources().getDrawable(R.drawable.file_transferbg));
                }
            }
            // Returning true keeps this key event from reaching the activity's usual back
            // handling.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    //监听网络改变内部广播
    public class NetChangeReceiver extends BroadcastReceiver {
        /**
         * The platform connectivity broadcast action. The filter in onCreate registers for it.
         */
        public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(CONNECTIVITY_CHANGE_ACTION)){
                // Reads the user's wifiOnly preference under the current username. A missing value
                // counts as false.
                Object state = SharedPrefUtil.getState(context, Boolean.class, Constants.currentUsername,"wifiOnly");
                boolean    wifiOnly = false;
                if(state != null){
                    wifiOnly = (Boolean)state;
                }
                boolean isAvailable = NetworkUtil.isAvailable(context);
                // Pauses when there is no network, or when wifiOnly is set and the network is not
                // Wi-Fi. For example, mobile data with wifiOnly true pauses, and mobile data with
                // wifiOnly false does not.
                if(!isAvailable || (!NetworkUtil.isWifiNet(context) && wifiOnly)){
                    for(String url : downloaders.keySet()){
                        Downloader dl = downloaders.get(url);
                        // Only running downloads are paused. Already paused ones are left
                        // unchanged.
                        if(dl.isdownloading()){
                            dl.pause();
                            //通过发消息的方式是为了更新视图
                            Message msg = new Message();
                            msg.what = 4;
                            // Message 4 goes to the row's MyListener handler. It updates the
                            // button and text and marks the download as a network pause.
                            dl.mHandler.sendMessage(msg);
                        }
                    }
                }

            }
        }

    }


}
