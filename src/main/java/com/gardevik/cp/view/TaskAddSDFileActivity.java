/*
 * Browses the device's local storage one directory at a time, starting at a fixed root, and
 * returns a picked file's details to the task screens. Each listing rebuilds the parallel items
 * and paths lists behind the adapter, and a row click looks its path up by position. Choosing a
 * file either hands a bundle straight to a registered TaskDetailsActivity instance or sets it as
 * this activity's result, and then finishes. Upload broadcasts and ThreadCallback results are
 * turned into messages for mHandler, which updates a progress dialog. On a successful upload,
 * mHandler copies the file into the document cache and returns the FileItem with result code 201.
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
import com.gardevik.cp.util.ActivityManagerUtil;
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
 * 本地文件浏览
 */
public class TaskAddSDFileActivity extends ListActivity implements
        View.OnClickListener, ThreadCallback {

    //文档缓存目录
    private final String DOC_CACHE_PATH = FileCache.getCacheDir("document");
    /**
     * Text holds the directory currently shown; onClick, onKeyDown and refresh read it back to
     * navigate, so it is the only record of where the user is.
     */
    private TextView path;
    private Context context;
    private BounceListView fileList;
    private Dialog mDialog;
    /**
     * Absolute path of the picked file; the upload-success cases in mHandler pass it to copyFile
     * before clearing it.
     */
    private String mFilePath;
    private DownloadImageView mDownloadProsses;
    private UploadFileReceiver mUploadFileReceiver;
    private DocumentService mDocumentService;
    /**
     * Taken from the "targetId" extra in onCreate.
     */
    private String targetUploadFileId;
    /**
     * Message codes posted by UploadFileReceiver; they share one switch with
     * Constants.UPLOADINGROOTFILE and Constants.UPLOADINGFILE, which would not compile if any
     * value coincided.
     */
    private final int UPLOAD_START = 0;
    private final int UPLOAD_PROGRESS = 1;
    private final int UPLOAD_DONE = 2;
    private final int UPLOAD_FAILURE = 3;

    /**
     * 根目录路径
     */
    private String root = "/sdcard";
    ArrayList<File> search_files;

    /**
     * 当前访问目录的文件路径
     */
    private ArrayList<String> paths = null;

    /**
     * 当前访问目录的文件名字
     */
    private ArrayList<String> items = null;

    // 文件总个数
    private int fileCounts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_layout);
        if (mDocumentService == null) {
            mDocumentService = new DocumentService(this);
        }
        if (getIntent() != null) {
            // getExtras() is read on any non-null intent, so the starting intent is expected to
            // carry extras.
            targetUploadFileId = getIntent().getExtras().getString(
                    "targetId");
        }
        setTitle(this);
        context = this;
        // path must be bound before getFileDir(root) runs, because getFileDir writes the directory
        // into it.
        path = (TextView) findViewById(R.id.file_textview01);
        fileList = (BounceListView) findViewById(android.R.id.list);
        // 设置为默认目录
        // 获取当前访问目录的文件列表
        getFileDir(root);
        // Registered on the application context, so onDestroy must unregister it from that same
        // context.
        registerUploadFileReciver();
    }

    /**
     * 注册一个 UploadFileReceiver
     */
    private void registerUploadFileReciver() {
        // The null check keeps one receiver per activity instance even if this is called again.
        if (mUploadFileReceiver == null) {
            mUploadFileReceiver = new UploadFileReceiver();
            IntentFilter filter = new IntentFilter();
            // Each action here matches a branch in UploadFileReceiver; the comparison there is
            // exact and case-sensitive, so the strings must stay identical in both places.
            filter.addAction("com.gardevik.mp.UploadFile.Start");
            filter.addAction("com.gardevik.mp.UploadFile.Progress");
            filter.addAction("com.gardevik.mp.UploadFile.failure");
            filter.addAction("com.gardevik.mp.UploadFile.Done");
            getApplicationContext().registerReceiver(mUploadFileReceiver,
                    filter);
        }

    }

    /**
     * 设置Title
     */
    public void setTitle(Activity context) {

        // TitleUtil receives a layout descriptor plus one map per title view, keyed by "view_id",
        // "view_text", "view_bg" and "view_listener". Only the left button is given this as its
        // listener, which is how its clicks reach onClick.
        Map<String, Object> titleDatas = new HashMap<String, Object>();
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarleft_btn);
        map.put("view_text", getString(R.string.app_title_lefttxt2));
        map.put("view_bg", R.color.transparent);
        map.put("view_listener", this);
        viewDatas.add(map);

        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarcenter_txtv);
        map.put("view_text", "SD卡文件");
        viewDatas.add(map);

        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarroot_btn);
        viewDatas.add(map);

        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarright_btn);
        viewDatas.add(map);
        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);

    }

    /**
     * At root the left button closes the screen; anywhere else it moves up one level, the same as
     * the back key in onKeyDown.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_titlebarleft_btn:
                if (path.getText().toString().equals(root)) {
                    finish();
                } else {
                    String tPath = path.getText().toString();
                    // Cuts at the last slash, e.g. "/sdcard/Download/pics" becomes
                    // "/sdcard/Download".
                    String pPath = tPath.substring(0, tPath.lastIndexOf("/"));
                    getFileDir(pPath);
                }
                break;

            default:
                break;

        }
    }

    /**
     * 获取当前目录所有文件
     *
     * @param filePath
     */
    public void getFileDir(String filePath) {
        // Lists one directory and replaces the adapter. Dot-prefixed names are skipped.
        // Directories and files are sorted separately by File's natural path ordering and then
        // joined by Util.combineArrayList.
        File file = new File(filePath);

        // Fresh lists on every call; onListItemClick indexes paths by row position, so items and
        // paths must be filled in the same order the adapter shows them.
        paths = new ArrayList<String>();
        items = new ArrayList<String>();
        path.setText(filePath);

        //首先获取目录中所有的文件
        File[] files = file.listFiles();
        // listFiles returns null for a non-directory or an unreadable directory; an empty array
        // makes that show as an empty list instead of failing.
        if (files == null) {
            files = new File[0];
        }

        //将所有文件存入list中
        ArrayList<File> dirList = new ArrayList<File>();
        ArrayList<File> fileList = new ArrayList<File>();
        for (File f : files) {
            if (!f.getName().startsWith(".")) {
                if (f.isDirectory()) {
                    dirList.add(f);
                } else {
                    fileList.add(f);
                }
            }
        }
        Collections.sort(dirList);
        Collections.sort(fileList);
        ArrayList<File> list = Util.combineArrayList(dirList, fileList);

        for (int i = 0; i < list.size(); i++) {
            File f = list.get(i);
            items.add(f.getName());
            paths.add(f.getPath());
        }

        // A new adapter is set each time rather than updating the old one, so the list always
        // reflects the just-built items and paths.
        setListAdapter(new FileAdapter(this, items, paths));
    }

    /**
     * 生成文件在缓存目录中的路径，存储卡不可用时返回null
     */
    private String generatePath(String filepath) {

        // Yields null when external storage is not mounted or the path has no slash. Otherwise it
        // keeps the name from the last slash onward. For example, "/sdcard/a/report.pdf" gives
        // "/report.pdf", which is appended to the storage directory and DOC_CACHE_PATH.
        String s = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (filepath != null && filepath.lastIndexOf("/") != -1) {
                String fileName = filepath.substring(filepath.lastIndexOf("/"));
                s = Environment.getExternalStorageDirectory() + DOC_CACHE_PATH
                        + fileName;
                File f = new File(s);
                // Creates the cache directory on first use so the FileOutputStream in copyFile can
                // open the target.
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                // Removes an earlier copy with the same name, so a new copy replaces it.
                if (f.exists()) {
                    f.delete();
                }

            }
        }
        return s;
    }

    /**
     * 复制文件方法
     *
     * @param oldPath
     */
    private void copyFile(String oldPath) {

        // Does nothing when generatePath returns null. Opening the source happens inside the inner
        // try, so a missing source is caught there and the just-created target is deleted. Only
        // failure to open the target reaches the outer FileNotFoundException handler.
        try {
            String newPath = generatePath(oldPath);
            if (newPath != null) {
                FileOutputStream out = new FileOutputStream(new File(newPath));
                FileInputStream in = null;
                try {
                    in = new FileInputStream(oldPath);

                    byte[] buffer = new byte[1024];

                    int len;

                    // read returns -1 at end of stream; only len bytes are written because the
                    // last chunk may be short, e.g. 2500 bytes copy as 1024, 1024 and 452.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    new File(newPath).delete();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The output is closed in finally whether or not the copy succeeded, after the
                    // input stream.
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * Only successful results for the two upload call ids are forwarded; failures and other ids
     * are dropped. mHandler is built during activity construction, so its messages run on the
     * looper of the thread that created the activity rather than on the caller's thread.
     */
    @Override
    public void onCallback(Object object, boolean success, int callid) {
        if (mHandler != null && success) {
            Message message = new Message();
            switch (callid) {
                case Constants.UPLOADINGROOTFILE:
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                case Constants.UPLOADINGFILE:
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新列表
     *
     * @param files
     * @param filePath
     */
    public void setFileList(ArrayList<File> files, String filePath) {
        // 显示当前目录
        path.setText(filePath);
        // 将所有文件存入list中
        ArrayList<File> dirList = new ArrayList<File>();
        // Builds the same kind of rows as getFileDir, but from a caller-supplied list. It keeps
        // dot-named entries and orders both groups with FileComparator instead of File's natural
        // ordering.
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

        // 对文件进行排序
        Comparator<File> comp = new FileComparator();
        Collections.sort(dirList, comp);

        //对文件进行排序
        Collections.sort(fileList, comp);
        ArrayList<File> list = Util.combineArrayList(dirList, fileList);

        for (int i = 0; i < list.size(); i++) {
            File f = list.get(i);
            items.add(f.getName());
            paths.add(f.getPath());
        }
        setListAdapter(new FileAdapter(context, items, paths));
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // Unreadable entries are ignored, and directories are opened in place; only a readable
        // file ends the screen.
        File file = new File(paths.get(position));
        if (file.canRead()) {
            if (file.isDirectory()) {
                getFileDir(paths.get(position));
            } else {
                mFilePath = file.getAbsolutePath();
                String fileName = file.getName();
                // Takes the text after the last dot, e.g. "notes.txt" gives "txt". A name without
                // a dot yields lastIndexOf -1 + 1 = 0, so the whole name is used.
                String fileExtension = fileName.substring(fileName
                        .lastIndexOf(".") + 1);
                long size = file.length();
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                Intent uploadItent = new Intent();
                uploadItent.setClass(TaskAddSDFileActivity.this,
                        TaskDetailsActivity.class);
                Bundle uploadBundle = new Bundle();
                uploadBundle.putInt("transferType", 1);
                uploadBundle.putString("fileName", fileName);
                uploadBundle.putLong("fileSize", size);
                uploadBundle.putString("filePath", mFilePath);
                uploadBundle.putString("fileExtension", fileExtension);
                uploadItent.putExtras(uploadBundle);
                // If ActivityManagerUtil holds a TaskDetailsActivity, the bundle is delivered by
                // calling its two-argument onActivityResult directly. That is that class's own
                // method, not the framework callback.
                TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) ActivityManagerUtil
                        .getObject("TaskDetailsActivity");
                if (taskDetailsActivity != null) {
                    taskDetailsActivity.onActivityResult(
                            Constants.TASK_ADD_SD_FILE,
                            uploadItent);
                } else {
                    // Without that instance, the same five extras become this activity's result,
                    // with TASK_ADD_SD_FILE as the result code. The class set on the intent does
                    // not start anything here.
                    Intent createIntent = new Intent();
                    createIntent.setClass(TaskAddSDFileActivity.this,
                            TaskNewCreateActivity.class);
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("transferType", 1);
                    newBundle.putString("fileName", fileName);
                    newBundle.putLong("fileSize", size);
                    newBundle.putString("filePath", mFilePath);
                    newBundle.putString("fileExtension", fileExtension);
                    createIntent.putExtras(newBundle);
                    setResult(
                            Constants.TASK_ADD_SD_FILE,
                            createIntent);
                }
                finish();
            }
        }
    }

    /**
     * 显示上传进度对话框
     */
    private void showUploadDialog(Activity context) {
        // Builds a non-cancelable progress dialog and binds mDownloadProsses to its progress view,
        // which mHandler then updates. The cancel button dismisses it and stops the transfer.
        mDialog = DialogUtil.showDialog(context, context.getLayoutInflater()
                .inflate(R.layout.downloaddialog, null), "");
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes only the search key; other keys are passed on, and back
                // cannot close the dialog because of setCancelable(false).
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        ((TextView) mDialog.findViewById(R.id.downloaddialog_msg))
                .setText("正在上传,请稍候...");
        Button cancelButton = (Button) mDialog
                .findViewById(R.id.downloaddialog_cancel);
        mDownloadProsses = (DownloadImageView) mDialog
                .findViewById(R.id.downloaddialog_process);
        cancelButton.setOnClickListener(new View.OnClickListener() {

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
     * Clearing mDownloadProsses makes later progress messages no-ops through mHandler's null
     * checks. Setting the request API's run flag to false asks the transfer to stop.
     */
    private void stopDownload() {
        if (mDownloadProsses != null) {
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        if (mDocumentService != null && mDocumentService.mRequestAPI != null) {
            mDocumentService.mRequestAPI.setIsRun(false);
        }
    }

    /**
     * 刷新当前目录内的文件列表
     */
    public void refresh() {
        // Re-reads the directory shown in path, picking up files added or removed since the last
        // listing.
        getFileDir(path.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes up one level or finishes at root. Only this key returns true; every other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (path.getText().toString().equals(root)) {
                finish();
            } else {
                String tPath = path.getText().toString();
                String pPath = tPath.substring(0, tPath.lastIndexOf("/"));
                getFileDir(pPath);
            }
            result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the application context the receiver was registered on, then drops
        // references held by the activity.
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
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    public void toast(String mess) {
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }

    /**
     * 将path目录下所有文件的个数累加到fileCounts
     *
     * @param path 目录
     */
    public int getFileCounts(String path) {

        // Recursively adds the number of entries in path and in every subdirectory to fileCounts.
        // The method always returns 0, so callers must read fileCounts, which is never reset here.
        // For example, a directory with 3 entries, one of them a subdirectory with 2, adds 5.
        File file = new File(path);
        // 首先获取目录中所有的文件
        File[] files = file.listFiles();
        fileCounts = fileCounts + files.length;
        for (File f : files) {
            if (f.isDirectory()) {
                getFileCounts(f.getPath());
            }
        }
        return 0;
    }

    /**
     * Runs all UI work for upload events. START redraws the progress view, PROGRESS passes
     * position and total to it, and DONE and FAILURE clear the dialog state.
     */
    private Handler mHandler = new Handler() {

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
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                    mDownloadProsses = null;
                    mFilePath = null;
                    // msg.obj carries the boxed isCancel flag from the receiver: Boolean.FALSE
                    // prints as "false" and parses to false, so the error dialog appears only when
                    // the failure was not a user cancel.
                    if (msg.obj != null
                            && !Boolean.parseBoolean(msg.obj.toString())) {
                        DialogUtil
                                .showDialog(
                                        TaskAddSDFileActivity.this,
                                        0,
                                        getString(R.string.document_dialog_text1),
                                        0, null);
                    }
                    break;

                // copyFile must run before mFilePath is cleared because it reads that field. The
                // uploaded FileItem is then returned as a serializable extra with result code 201.
                case Constants.UPLOADINGROOTFILE:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    mDownloadProsses = null;
                    copyFile(mFilePath);
                    mFilePath = null;
                    Intent intent = new Intent();
                    FileItem fileItem = (FileItem) msg.obj;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fileItem", fileItem);
                    intent.putExtras(bundle);
                    setResult(201, intent);
                    finish();
                    break;
                case Constants.UPLOADINGFILE:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    mDownloadProsses = null;
                    copyFile(mFilePath);
                    mFilePath = null;
                    Intent newIntent = new Intent();
                    FileItem newFileItem = (FileItem) msg.obj;
                    Bundle newBundle = new Bundle();
                    newBundle.putSerializable("fileItem", newFileItem);
                    newIntent.putExtras(newBundle);
                    setResult(201, newIntent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Converts upload broadcasts into mHandler messages. Missing "position" and "totalSize" extras
     * become 0, and a missing "isCancel" becomes false.
     */
    class UploadFileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            if (intent.getAction().equals("com.gardevik.mp.UploadFile.Start")) {
                msg.what = UPLOAD_START;
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals(
                    "com.gardevik.mp.UploadFile.Progress")) {
                msg.what = UPLOAD_PROGRESS;
                msg.arg1 = intent.getIntExtra("position", 0);
                msg.arg2 = intent.getIntExtra("totalSize", 0);
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.gardevik.mp.UploadFile.Done")) {
                msg.what = UPLOAD_DONE;
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals(
                    "com.gardevik.mp.UploadFile.failure")) {
                msg.what = UPLOAD_FAILURE;
                msg.obj = intent.getBooleanExtra("isCancel", false);
                mHandler.sendMessage(msg);
            }
        }
    }
}
