/*
 * Lists documents kept for offline reading, loaded from Realm as DocOfflineInfo rows ordered by
 * createTime, and, when started in download mode with a list of FileItem, fetches each file's
 * server package. Each file not yet downloaded is first asked about with a GET; an answer with a
 * download URL hands the package to DownloadDispatcher for download and unzip, while a "not found"
 * or empty error leads to a PUT that asks the server to create it. Download and unzip callbacks
 * post messages to MyHandler, which finds the row again by fileId, refreshes it in the adapter and
 * writes it back to Realm. downloadList is the shared list behind the adapter and every duplicate
 * check. Checkboxes fill selectMap, whose entries the bottom bar deletes, and tapping a row opens
 * the unzipped index.html through a local web address in WebviewLocalActivity.
 */
package com.gardevik.cp.activity.document;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.common.WebviewLocalActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DocOffineBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.MessageWidget;
import com.gardevik.cp.common.http.HttpRequest;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpCallBack;
import com.gardevik.cp.common.http.IOkHttpResponseErrorMsg;
import com.gardevik.cp.common.http.OkHttpCallBackErrorMsg;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.common.webserver.WebServer;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;

import io.realm.RealmObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocOfflineListActivity extends XieZhuBaseActivity {

    /**
     * Request code matched in onActivityResult together with
     * Constants.SELECTATTACHMENTRRESULTCODE.
     */
    public static final int REQUEST_CLOUDATTACH = 10;
    /**
     * Static, so it lives across instances: getView appends the checkbox of every newly inflated
     * row, and onDestroy empties it.
     */
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
    //权限
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Request code for the storage permission request; the location request uses 1, and
     * onRequestPermissionsResult tells them apart by these values.
     */
    private static int REQUEST_CODE_PRE = 10;
    /**
     * Replaced by the intent's fileList in download mode; otherwise it stays empty and
     * initOfflineInfo returns at once.
     */
    private List<FileItem> files = new ArrayList<FileItem>();
    private CustomAdapter adapter;
    private PullToRefreshSwipeMenuListView listview;
    private String currentSpaceId;

    /**
     * Set when a row checkbox is clicked and cleared by the right title button; it picks the title
     * layout and, when false, getView unchecks recycled checkboxes.
     */
    private boolean isChooseMode;
    /**
     * Set by the left title button while choosing; while true, setAdapterCheckbox forces every
     * bound checkbox to checked.
     */
    private boolean isAllChooseMode;
    private LinearLayout layoutBottom;
    private boolean isDownloadMode;
    private int flag;
    /**
     * Flags stored in CustomResponse to route a reply: 10 for the package info GET, 11 for the
     * package creation PUT.
     */
    public static final int HTTP_FLAG_DOENLOAD_INFO = 10;
    public static final int HTTP_FLAG_CREATE_DATA = 11;
    /**
     * Counts finished CustomResponse callbacks, success or failure; the progress dialog is
     * dismissed when it reaches downloadFileCount. It counts callbacks, not files: with two files
     * where the second info GET fails, the count reaches 2 and closes the dialog, and that file's
     * creation PUT later brings it to 3.
     */
    private int downloadCount;
    /**
     * Size of the intent's file list in download mode, 0 otherwise.
     */
    private int downloadFileCount;
    /**
     * Rows read from Realm plus items added as server answers arrive; the adapter is handed this
     * same list each time it is refreshed.
     */
    List<RealmObject> downloadList = new ArrayList<RealmObject>();

    private RealmHelper mRealmHleper;

    private WebServer server;

    private int deletePos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: intent data must be read before the title and the file loop, the
        // adapter must exist before getRealmDownloadList fills it, and the saved list must be
        // loaded before initOfflineInfo compares against it.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_task_attach_list);
        mRealmHleper = new RealmHelper();
        getIntentData();
        initTitle();
        initView();
        // Loads saved rows so that files already known are reused instead of added again.
        getRealmDownloadList();
        server = new WebServer();

        // Starts the per-file server requests; does nothing outside download mode because files is
        // empty.
        initOfflineInfo();
        checkPremission();
        startServer();

    }

    private void initTitle() {
        if (isChooseMode) {
            initChooseTitle();
        } else {
            initCommonTitle();
        }

    }

    /**
     * Reads mode, workspace and file list from the launching intent.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        isDownloadMode = intent.getBooleanExtra("isDownloadMode", false);
        currentSpaceId = intent.getStringExtra("currentSpaceId");
        if (TextUtils.isEmpty(currentSpaceId)) {
            // Falls back to the current workspace when no id was passed; this id is later stored
            // on each item as workspaceId.
            currentSpaceId = Constants.getWorkspaceId();
        }
        if (isDownloadMode) {
            // Download mode expects a fileList extra holding FileItem objects; its size becomes
            // the target count for dismissing the progress dialog.
            files = (List<FileItem>) intent.getSerializableExtra("fileList");
            downloadFileCount = files.size();
        }
    }

    private void startServer() {
        // Passes 5000 and false to WebServer.start; an IOException is only logged, so the list
        // still works but local pages cannot be served.
        try {
            server.start(5000, false);
        } catch (IOException ioe) {
            Log.w("Httpd", "The server could not start.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server started in onCreate and drops the static checkbox references.
        server.stop();
        checkBoxList.clear();
    }

    /**
     * Normal title: back text with the left arrow, no right button.
     */
    private void initCommonTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(this.getResources().getText(R.string.back));
        titleLeftImage.setVisibility(View.VISIBLE);
        titleText.setText(this.getResources().getString(R.string.txt_offline_list));
        titleRightText.setVisibility(View.GONE);
    }

    /**
     * Choose-mode title: the left text becomes "select all" and the right button cancels choosing.
     */
    private void initChooseTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(this.getResources().getText(R.string.title_text_allcheck));
        titleLeftImage.setVisibility(View.GONE);
        titleText.setText(this.getResources().getString(R.string.txt_offline_list));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(this.getResources().getString(R.string.cancel));
        titleRightText.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Handles the three clickable areas: cancel choosing, delete the selected rows, and
            // back or select-all.
            switch (v.getId()) {
                case R.id.right_text:
                    // Cancel resets both choose flags and the selection, then redraws the rows and
                    // title and hides the bottom bar.
                    isChooseMode = false;
                    isAllChooseMode = false;
                    adapter.notifyDataSetChanged();
                    selectMap.clear();
                    initTitle();
                    handlerBottomView();
                    break;
                case R.id.layout_bottom:
                    // The bottom bar is only visible while selectMap has entries, so this deletes
                    // the current selection.
                    deleteRealmObj();
                    break;
                case R.id.layout_left:
                    // Outside choose mode the left item closes the screen; in choose mode it
                    // selects every DocOfflineInfo row, keyed by its index, and shows the delete
                    // bar.
                    if (!isChooseMode) {
                        finish();
                    } else {
                        isAllChooseMode = true;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            RealmObject item = adapter.getItem(i);
                            if (item instanceof DocOfflineInfo) {
                                ((DocOfflineInfo) item).isSelect = true;
                                ((DocOfflineInfo) item).position = i;
                                selectMap.put(i, (DocOfflineInfo) item);
                            }
                        }
                        handlerBottomView();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binds the list, an empty-state text and the bottom bar; clicks on the bottom bar go through
     * onClickListener.
     */
    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        TextView emptyTextView = (TextView) findViewById(R.id.tv_nodate);
        emptyTextView.setText(getResources()
                .getString(R.string.nodata_offline));
        listview.setEmptyView(emptyTextView);
        adapter = new CustomAdapter(this);
        // Pull-to-refresh and load-more are both disabled, so the list only changes through
        // setData, updateData and removeData calls in this class.
        listview.setPullRefreshEnable(false);
        listview.setPullLoadEnable(false);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(onItemClickListener);
        layoutBottom.setOnClickListener(onClickListener);
    }

    /**
     * 获取下载的数据
     */
    private void getRealmDownloadList() {
        // Rows sorted by createTime; saveRealmDownload stamps that field with the current time on
        // each save.
        downloadList = mRealmHleper.findAllOrder(DocOfflineInfo.class, "createTime");
        // In download mode the adapter is not filled here; it receives the list once
        // initOfflineInfo finds a saved file or a server reply arrives.
        if (!isDownloadMode) {
            adapter.setData(downloadList);
        }
        // Hides the bottom bar, since nothing is selected yet.
        handlerBottomView();
    }


    /**
     * 处理文件
     */
    private void initOfflineInfo() {
        // Nothing to do outside download mode or with an empty file list.
        if (StringUtil.isListEmpty(files)) return;
        // downloadCount is 0 at this point, so the loop runs whenever files is non-empty.
        if (!StringUtil.isListEmpty(files) && downloadCount < files.size()) {
            // For each file, reuses the saved Realm row with the same fileId when there is one,
            // else builds a new DocOfflineInfo with id and name. Only items whose isDownload is
            // false trigger a request; for example with saved-and-downloaded A and new B, only B
            // is asked about.
            for (FileItem item : files) {
                String fileId = item.getId();
                boolean isHasFile = false;
                if (null == downloadList)
                    downloadList = new ArrayList<RealmObject>();
                DocOfflineInfo info = new DocOfflineInfo();
                for (RealmObject obj : downloadList) {
                    // A file with an empty id never matches; its new item keeps an empty fileId
                    // and getDataBagInfo returns without a request.
                    if (TextUtils.isEmpty(fileId)) {
                        continue;
                    }
                    DocOfflineInfo savedInfo = (DocOfflineInfo) obj;
                    if (fileId.equals(savedInfo.realmGet$fileId())) {
                        isHasFile = true;
                        // Shows the saved list as soon as one requested file is already known.
                        adapter.setData(downloadList);
                        info = savedInfo;
                        break;
                    }
                }

                if (!isHasFile) {
                    info.realmSet$fileId(item.getId());
                    info.realmSet$fileName(item.getFileName());
                }

                if (!info.realmGet$isDownload()) {
                    getDataBagInfo(info);
                }
            }
        }

    }


    /**
     * Single-file variant of the loop above: returns after showing the list when the fileId is
     * already in downloadList, otherwise requests package info for a new item.
     */
    private void getFileDataInfo(FileItem item) {
        if (item == null) return;

        String fileId = item.getId();
        boolean isHasFile = false;
        if (null == downloadList)
            downloadList = new ArrayList<RealmObject>();
        for (RealmObject obj : downloadList) {
            if (!TextUtils.isEmpty(fileId) && fileId.equals(((DocOfflineInfo) obj).realmGet$fileId())) {
                isHasFile = true;
                adapter.setData(downloadList);
                break;
            }
        }
        if (isHasFile) return;

        DocOfflineInfo info = new DocOfflineInfo();
        info.realmSet$fileId(item.getId());
        info.realmSet$fileName(item.getFileName());
        getDataBagInfo(info);
    }

    /**
     * 数据包信息
     */
    private void getDataBagInfo(DocOfflineInfo item) {
        // Items with an empty fileId are dropped silently, without dialog or request.
        String fileId = item.realmGet$fileId();
        if (TextUtils.isEmpty(fileId)) return;
        // One dialog covers all pending requests; it is only shown when none is already visible.
        if (!ProgressUtil.isShow()) {
            ProgressUtil.showProgressDialog(this,
                    getResources().getString(R.string.dialog_wait));
        }
        // MessageFormat fills {0} with the workspace id from Constants and {1} with the fileId;
        // the reply reaches CustomResponse with HTTP_FLAG_DOENLOAD_INFO.
        String url = MessageFormat.format(UrlConfig.DOC_OFFLINE_INFO, Constants.getWorkspaceId(), fileId);
        okHttpUtils.enqueueAsyGetErrorMsg(url, "msgType",
                new OkHttpCallBackErrorMsg(this, new CustomResponse(HTTP_FLAG_DOENLOAD_INFO, item)), true, false);
    }

    /**
     * 生成数据包
     */
    private void createDataBag(DocOfflineInfo item) {
        // Asks the server to build the package: same URL as the info request, sent as a PUT with
        // an empty body, answered through HTTP_FLAG_CREATE_DATA.
        String fileId = item.realmGet$fileId();
        if (TextUtils.isEmpty(fileId)) return;
        if (!ProgressUtil.isShow()) {
            ProgressUtil.showProgressDialog(this,
                    getResources().getString(R.string.dialog_producing));
        }
        String url = MessageFormat.format(UrlConfig.DOC_OFFLINE_INFO, Constants.getWorkspaceId(), fileId);
        okHttpUtils.enqueueAsyPutErrorMsg(url, "", "msgType",
                new OkHttpCallBackErrorMsg(this, new CustomResponse(HTTP_FLAG_CREATE_DATA, item)), true, false);
    }

    /**
     * 数据信息
     */
    private void handlerDataBagInfo(HttpResponseBody resp, DocOfflineInfo item) {

        // onResponseSuccess has already returned on null or empty data, so getData is non-null
        // here.
        String dataStr = resp.getData().toString();
        if (TextUtils.isEmpty(dataStr) || null == item) return;

        // A body that FastJson cannot map to DocOffineBean ends handling without any UI change.
        DocOffineBean bean = FastJsonUtils.fromJson(dataStr, DocOffineBean.class);
        if (null == bean) return;

        // Download path: the package is ready and has a URL.
        if ("success".equals(bean.status) && !TextUtils.isEmpty(bean.downloadUrl)) {

            //判断本地是否有此文件 没有则更新 有则不变
            if (!isHasFile(item.realmGet$fileId())
                    && !"500".equals(resp.getCode())) {
                item.realmSet$stateDataBag(2);
                item.realmSet$isHasDataBag(true);
                saveRealmDownload(item);
            }

            final String downloadUrl = bean.downloadUrl;
            if (!TextUtils.isEmpty(downloadUrl)) {

                // Fills in everything the download and later the row click need: URL, target
                // folder, unzip folder, workspace and user.
                String path = Constants.PATH_SCARD_DOC_OFFLINE;
                item.realmSet$url(downloadUrl);
                item.realmSet$path(path);
                item.realmSet$unZipPath(Constants.PATH_SCARD_DOC_OFFLINE_UNZIP);
                item.realmSet$workspaceId(currentSpaceId);
                item.realmSet$userId(Constants.currentUserId);
                // unZipFileName is the last URL path segment without its extension and query.
                // Example: a URL ending in "/pkg/abc123.zip?sig=x" splits on "?" to
                // ".../pkg/abc123.zip", then the text between the last "/" and the last "." gives
                // "abc123".
                String filePath = downloadUrl;
                String[] params = downloadUrl.split("\\?");
                if (params.length >= 1) {
                    filePath = params[0];
                }
                item.realmSet$unZipFileName(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
                // Added only once, so a file reloaded from Realm does not get a second row.
                if (!isHasFile(item.realmGet$fileId()))
                    downloadList.add(item);
                adapter.setData(downloadList);
                int pos = -1;
                LogMgr.e("==============" + item.realmGet$unZipFileName());
                // Finds the row of this file after the list was refreshed, and passes its index to
                // the listeners. The handler looks the row up again by fileId for each message,
                // and ignores progress, completion and unzip messages when no row matches.
                for (int i = 0; i < adapter.getCount(); i++) {
                    DocOfflineInfo offilineInfo = (DocOfflineInfo) adapter.getItem(i);
                    if (null != offilineInfo && offilineInfo.realmGet$fileId().equals(item.realmGet$fileId())) {
                        pos = i;
                        break;
                    }
                }

                // Starts the download into path; UnzipListener receives unzip completion and
                // DownLoadListener receives progress, success and failure.
                DownloadDispatcher.getInstance().startDownload(item.realmGet$fileName(), path, downloadUrl, 0, Constants.PATH_SCARD_DOC_OFFLINE_UNZIP, true, new UnzipListener(item, pos), new DownLoadListener(item, pos));

            } else {
                downloadList.add(item);
                adapter.setData(downloadList);
            }

        } else {
            //判断本地是否有此文件 没有则更新 有则不变
            if (!isHasFile(item.realmGet$fileId())
                    && !"500".equals(resp.getCode())) {
                if ("processing".equals(bean.status)) {
                    item.realmSet$stateDataBag(1);
                }
                if ("failed".equals(bean.status)) {

                    item.realmSet$stateDataBag(3);
                }
                item.realmSet$isHasDataBag(false);
                downloadList.add(0, item);
                adapter.setData(downloadList);
                saveRealmDownload(item);
            }
            // Shows the server's message when present, else a fixed Chinese notice.
            if (!TextUtils.isEmpty(resp.getMessage())) {
                ToastUtils.show(this, resp.getMessage());
            } else {
                ToastUtils.show(this, "数据包生成中");
            }
            adapter.setData(downloadList);

        }

    }

    /**
     * Receives unzip events for one item; only onDone acts, marking the item unzipped and posting
     * event 7 so the handler refreshes and stores the row.
     */
    class UnzipListener implements FileUtil.UnzipProgress {
        /**
         * A no-argument Handler binds to the Looper of the thread that creates this listener, so
         * onDone may be called from any thread and the update still runs there.
         */
        MyHandler mHandler = new MyHandler();
        DocOfflineInfo bean;
        private int pos;

        public UnzipListener(DocOfflineInfo bean, int pos) {
            this.bean = bean;
            this.pos = pos;
        }

        @Override
        public void onError(String msg) {

        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onDone() {
            bean.realmSet$isUnzip(true);

            Message msg = new Message();
            msg.arg2 = 7;
            msg.obj = bean;
            // what carries the index known at start; MyHandler ignores it and looks the row up
            // again by fileId.
            msg.what = pos;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Handles the reply to the package creation PUT.
     */
    private void handlerDataBag(HttpResponseBody resp, DocOfflineInfo item) {
        String dataStr = resp.getData().toString();
        if (TextUtils.isEmpty(dataStr) || null == item) return;

        DocOffineBean bean = FastJsonUtils.fromJson(dataStr, DocOffineBean.class);
        if (null == bean) return;

        // The server message, if any, is always shown first.
        if (!TextUtils.isEmpty(resp.getMessage()))
            ToastUtils.show(this, resp.getMessage());

        // Maps status to stateDataBag: "processing" 1, "success" 2, "failed" 3; any other status
        // keeps the state set before the request (0 when it came from handlerBagInfoError).
        if ("processing".equals(bean.status)) {
            item.realmSet$stateDataBag(1);
            item.realmSet$isHasDataBag(false);
        }

        if ("success".equals(bean.status)) {
            item.realmSet$stateDataBag(2);
            item.realmSet$isHasDataBag(true);
        }
        if ("failed".equals(bean.status)) {
            item.realmSet$stateDataBag(3);
            item.realmSet$isHasDataBag(false);
        }
        // Appends and saves the item whatever the status was.
        downloadList.add(item);
        adapter.setData(downloadList);
        saveRealmDownload(item);

    }

    /**
     * An info GET failed; isBagError is false for an empty message or one containing "not found",
     * meaning no package exists yet.
     */
    private void handlerBagInfoError(String msg, DocOfflineInfo item) {
        if (!isBagError(msg)) {
            // Resets the package state to 0 and asks the server to create it; the creation reply
            // comes back through handlerDataBag or handlerDataBagError.
            item.realmSet$stateDataBag(0);
            item.realmSet$isHasDataBag(false);
            createDataBag(item);

        } else {
            // Any other error only redraws the list.
            adapter.setData(downloadList);
        }
    }

    /**
     * A creation PUT failed; for a missing package the item is still recorded so it appears in the
     * list.
     */
    private void handlerDataBagError(String msg, DocOfflineInfo item) {
        if (!isBagError(msg)) {
            if (null == downloadList)
                downloadList = new ArrayList<RealmObject>();
            // Adds a state-0 row at the top and saves it only when the list is empty or lacks this
            // fileId, so retries do not duplicate rows.
            if (StringUtil.isListEmpty(downloadList) || !isHasFile(item.realmGet$fileId())) {
                item.realmSet$stateDataBag(0);
                item.realmSet$isHasDataBag(false);

                downloadList.add(0, item);
                adapter.setData(downloadList);
                saveRealmDownload(item);
            }
            // The notice is shown even when the row already existed.
            ToastUtils.show(this, "数据包生成中");
        } else {
            adapter.setData(downloadList);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored before any extras are read.
        if (resultCode == RESULT_CANCELED) return;
        // Builds a MessageWidget for the chosen file: a preview URL from workspace, file id and
        // revision, and a style JSON string that for folders holds only the extension "folder".
        if (requestCode == REQUEST_CLOUDATTACH && Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
            FileItem fileItem = (FileItem) data.getSerializableExtra("selectFileItem");
            if (null != fileItem) {
                MessageWidget widget = new MessageWidget();
                widget.setTitle(fileItem.getFileName());
                widget.setType("2");
                widget.setUrl(Constants.http_PREVIEW_BASE_URL + Constants.getWorkspaceId() + "/file/"
                        + fileItem.getId() + "/revisionId/" + fileItem.getRevisionNumber() + "/type/preview");
                widget.setStyle(fileItem.isFolder() ? "{\"extension\":\"folder\"}"
                        : "{\"extension\":\"" + fileItem.getExtension() + "\", \"fileId\":\""
                        + fileItem.getId() + "\", \"workspaceId\":\"" + fileItem.getWorkspaceId()
                        + "\", \"versionIndex\":\"" + fileItem.getRevisionNumber() + "\"}");
                // The title shows the current adapter row count.
                titleText.setText("附件(" + adapter.getCount() + ")");
            }
        }
    }

    /**
     * Rows are RealmObject values that are cast to DocOfflineInfo when drawn.
     */
    class CustomAdapter extends XieZhuBaseAdapter<RealmObject> {

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;

        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view = null;

            // Standard holder reuse: views are looked up once per inflated row and kept in the
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.item_doc_offline, null);

                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.tvSize = (TextView) view.findViewById(R.id.tv_file_size);
                holder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);
                holder.layoutDownload = (LinearLayout) view.findViewById(R.id.layout_download);
                holder.ivDownload = (ImageView) view.findViewById(R.id.iv_download);
                holder.tvDownload = (TextView) view.findViewById(R.id.tv_download);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_choose);
                view.setTag(holder);
                // Every newly inflated row's checkbox is also kept in the static checkBoxList.
                checkBoxList.add(holder.checkBox);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final DocOfflineInfo bean = (DocOfflineInfo) getItem(position);

            if (null != bean) {
                holder.tvSize.setVisibility(View.GONE);
                holder.ivDownload.setVisibility(View.GONE);
                String fileName = bean.realmGet$fileName();
                // Extension is everything after the last dot, lowercased, for the icon lookup;
                // "Report.PDF" gives "pdf", and a name with no dot yields the whole name
                // lowercased.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                holder.ivFile.setImageResource(Util.getFileIcon(extension));
                holder.tvFilename.setText(bean.realmGet$fileName());
                // Outside choose mode a recycled checkbox is cleared before setAdapterCheckbox
                // applies the real state.
                if (!isChooseMode) {
                    holder.checkBox.setChecked(false);
                }

                handlerDownloadState(bean, holder);


                // Installs this row's checked listener and then sets its state from selectMap.
                setAdapterCheckbox(holder.checkBox, bean, position);
                // The checkbox listener has no bean; only its cb_choose branch runs, which
                // switches into choose mode.
                holder.checkBox.setOnClickListener(new AdapterClickListener());
                holder.layoutDownload.setOnClickListener(new AdapterClickListener(bean, holder, position));
            }


            return view;
        }

        /**
         * 处理没有文件处理状态
         */
        private void handlerNotHasBag(DocOfflineInfo bean, ViewHolder holder) {
            // Shows the package state label from getBagState in light gray.
            int stateDataBag = bean.realmGet$stateDataBag();
            holder.tvDownload.setText(bean.getBagState());
            holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));

        }

        /**
         * 处理下载进度
         */
        private void handlerDownloadState(DocOfflineInfo bean, ViewHolder holder) {

            // Label text comes from getDownloadState; the state codes set by DownLoadListener are
            // 2 downloading, 3 done and 4 failed, and the switch also handles 1 and 6.
            int stateDownload = bean.realmGet$downloadState();
            holder.tvDownload.setText(bean.getDownloadState());
            holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            switch (stateDownload) {
                case 1:
                    holder.tvSize.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.tvSize.setVisibility(View.GONE);
                    break;
                case 2:
                    // Downloading: the bar shows the stored progress value.
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(bean.realmGet$progress());
                    holder.tvSize.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.progressBar.setVisibility(View.GONE);
                    // Done: the file size is shown only when the downloaded file exists at
                    // path/fileName, measured with available() on a freshly opened stream that the
                    // finally block closes.
                    if (bean.realmGet$isDownload()) {
                        File file = new File(bean.realmGet$path(), bean
                                .realmGet$fileName());
                        if (file.exists()) {
                            String size = null;
                            try {
                                FileInputStream fis = new FileInputStream(file);
                                try {
                                    LogMgr.e("size==" + fis.available());
                                    size = getPrintSize(fis.available());
                                } finally {
                                    fis.close();
                                }
                                holder.tvSize.setVisibility(View.VISIBLE);
                                LogMgr.e("size==" + size);
                                holder.tvSize.setText(size);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            holder.tvSize.setVisibility(View.GONE);
                        }
                    }
                    // An unzipped package gets a green label; until then the size is hidden again
                    // and the label stays gray.
                    if (bean.realmGet$isUnzip()) {
                        holder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_green));
                    } else {
                        holder.tvSize.setVisibility(View.GONE);
                        holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                    }
                    break;
                case 4:
                    holder.tvSize.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.tvSize.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(bean.realmGet$progress());
                    break;
                default:
            }
        }

        /**
         * Integer steps of 1024 with truncation. 500 gives "500B", 2048 gives "2KB", 5,500,000
         * goes to 5371 KB then 5 MB and prints "5.0MB". For GB the MB count is scaled by 100
         * first: 1536 MB gives 150, printed "1.50GB".
         */
        public String getPrintSize(long size) {
            // 如果字节数少于1024，则直接以B为单位
            if (size < 1024) {
                return String.valueOf(size) + "B";
            } else {
                size = size / 1024;
            }
            // 如果原字节数除于1024之后，少于1024，则可以直接以KB作为单位
            if (size < 1024) {
                return String.valueOf(size) + "KB";
            } else {
                size = size / 1024;
            }
            if (size < 1024) {
                size = size * 100;
                return String.valueOf((size / 100)) + "." + String.valueOf((size % 100)) + "MB";
            } else {
                // 否则如果要以GB为单位的，先除于1024再作同样的处理
                size = size * 100 / 1024;
                // Pads the hundredths with a zero, so 3072 MB gives 300 and prints "3.00GB".
                return String.valueOf((size / 100)) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100)) + "GB";
            }
        }

        private void hideDownloadView(ViewHolder holder) {
            holder.layoutDownload.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        /**
         * State 3 shows an open label and icon in gray, anything else a blue download label; the
         * click goes to a DownClickListener built from these values.
         */
        private void showDownloadView(ViewHolder holder, String wsId, String fileId, String attachId, String fileName, int stateDownload) {
            holder.layoutDownload.setVisibility(View.VISIBLE);
            if (3 == stateDownload) {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_open);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            } else {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_download));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_download);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            holder.layoutDownload.setOnClickListener(new DownClickListener(holder, wsId, fileName, fileId, attachId, stateDownload));
            // Gravity.LEFT with HORIZONTAL makes the blue fill grow from the left as
            // progress rises.
            ClipDrawable drawable = new ClipDrawable(new ColorDrawable(context.getResources()
                    .getColor(R.color.common_blue)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            holder.progressBar.setProgressDrawable(drawable);
        }

        /**
         * Returns the first row with this fileId, or null for an empty id, an empty list or no
         * match.
         */
        private DocOfflineInfo getAttachInfo(String fileId) {
            if (TextUtils.isEmpty(fileId)) return null;
            if (StringUtil.isListEmpty(downloadList)) return null;
            for (RealmObject obj : downloadList) {
                DocOfflineInfo info = (DocOfflineInfo) obj;
                if (fileId.equals(info.realmGet$fileId())) {
                    return info;
                }
            }
            return null;
        }

        /**
         * Returns -1 for an empty id or when a null entry is reached before a match, 1 when the
         * list is empty or has no match, else the row's stored downloadState.
         */
        private int getAttachState(String fileId) {
            if (TextUtils.isEmpty(fileId)) return -1;
            if (StringUtil.isListEmpty(downloadList)) return 1;
            DocOfflineInfo attachInfo = null;
            for (RealmObject obj : downloadList) {
                DocOfflineInfo info = (DocOfflineInfo) obj;
                if (null == info) return -1;
                if (fileId.equals(info.realmGet$fileId())) {
                    attachInfo = info;
                    break;
                }
            }
            if (null == attachInfo) return 1;
            return attachInfo.realmGet$downloadState();
        }


        /**
         * The no-argument form serves the checkbox; the three-argument form carries the row for
         * the download area.
         */
        class AdapterClickListener implements android.view.View.OnClickListener {

            private DocOfflineInfo bean;
            private ViewHolder viewHolder;
            private int pos;

            public AdapterClickListener() {

            }

            public AdapterClickListener(DocOfflineInfo bean, ViewHolder viewHolder, int pos) {
                this.bean = bean;
                this.viewHolder = viewHolder;
                this.pos = pos;
            }

            @Override
            public void onClick(View v) {

                int id = v.getId();
                switch (id) {
                    case R.id.cb_choose:
                        if (v instanceof CheckBox) {
                            isChooseMode = true;
                            initTitle();
                        }

                        break;
                    case R.id.layout_download:
                        // Acts only while the row shows the literal download label. Without a
                        // stored URL it asks the server for package info again; otherwise it
                        // restarts the download with the stored path, URL and unzip folder.
                        if ("下载".equals(viewHolder.tvDownload.getText().toString().trim())) {
                            if (TextUtils.isEmpty(bean.realmGet$url())) {
                                getDataBagInfo(bean);
                            } else {
                                DownloadDispatcher.getInstance().startDownload(bean.realmGet$fileName(), bean.realmGet$path(), bean.realmGet$url(), 0, bean.realmGet$unZipPath(), true, new UnzipListener(bean, pos), new DownLoadListener(bean, pos));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        }

        /**
         * Updates one row's views directly from messages: event 2 shows progress and a downloading
         * label, 3 switches to open, 4 toasts the exception text or a fixed message and, for arg1
         * -1, shows a reload label.
         */
        class MyHandler extends Handler {
            ViewHolder viewHolder;

            MyHandler(ViewHolder holder) {
                viewHolder = holder;
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object obj = msg.obj;
                if (obj == null) {
                    return;
                }


                switch (msg.arg2) {
                    case 1:
                        break;
                    case 2://下载中

                        // Progress events also persist the item through updateRealmDownload.
                        DocOfflineInfo bean = (DocOfflineInfo) obj;
                        int progress = msg.arg1;

                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setProgress(progress);
                        viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_downloading);
                        viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_downloading));
                        viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        updateRealmDownload(bean);
                        break;

                    case 3:
                        DocOfflineInfo item = (DocOfflineInfo) obj;
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_open);
                        viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
                        viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        updateRealmDownload(item);

                        break;
                    case 4:
                        viewHolder.progressBar.setVisibility(View.GONE);
                        Exception e = (Exception) msg.obj;
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            ToastUtils.show(context, e.getMessage());
                        } else {
                            ToastUtils.show(context, "下载失败");
                        }
                        if (-1 == msg.arg1) {
                            viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_reload);
                            viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_reload));
                            viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        }
                        break;
                    case 6:
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Builds a DocOfflineInfo in PATH_SCARD_DOC_DOWNLOAD for one row and acts on the label
         * shown when clicked.
         */
        class DownClickListener implements android.view.View.OnClickListener {
            String dirPath = Constants.PATH_SCARD_DOC_DOWNLOAD;
            ViewHolder viewHolder;
            String fileName = "";
            String fileId = "";
            String wsId = "";
            String attachId = "";
            DocOfflineInfo bean;

            public DownClickListener(ViewHolder holder, String wsId, String fileName, String fileId, String attachId, int stateDownload) {
                viewHolder = holder;
                this.fileName = fileName;
                this.fileId = fileId;
                this.attachId = attachId;
                this.wsId = wsId;
                bean = new DocOfflineInfo();
                bean.realmSet$path(dirPath);
                bean.realmSet$fileName(fileName);
                bean.realmSet$fileId(fileId);
                bean.realmSet$downloadState(stateDownload);
                // This second assignment replaces the first, so the stored fileId is attachId.
                bean.realmSet$fileId(attachId);

            }

            @Override
            public void onClick(View v) {
                LogMgr.e("onClickonClickonClickonClick===" + fileName);
                String text = viewHolder.tvDownload.getText().toString();
                // With a reload or download label the prepared item is saved to Realm, which also
                // stamps createTime.
                if (context.getResources().getString(
                        R.string.msg_doc_reload).equals(text)
                        || context.getResources().getString(
                        R.string.msg_doc_download).equals(text)) {
                    String url = MessageFormat
                            .format(UrlConfig.DOC_DOWNLOAD_PATH, fileId,
                                    Constants.currentToken);
                    saveRealmDownload(bean);
                }

                // With the open label the file in dirPath under fileName is passed to
                // Util.openFile.
                if (context.getResources().getString(
                        R.string.msg_doc_open).equals(text)) {
                    File file = new File(dirPath, fileName);
                    Util.openFile(context, file);
                }
            }
        }


        final class ViewHolder {
            ImageView ivFile, ivDownload;
            TextView tvFilename, tvSize, tvDownload;
            LinearLayout layoutDownload;
            CheckBox checkBox;
            ProgressBar progressBar;
        }
    }


    /**
     * Selected rows keyed by their list position when checked; deletion uses each value's fileId,
     * and putting an existing key again does not add a second entry.
     */
    private Map<Integer, DocOfflineInfo> selectMap = new HashMap<>();


    /**
     * One instance per request; flag picks which handler gets the reply and item is the file it
     * concerns.
     */
    class CustomResponse implements IOkHttpResponseErrorMsg {
        private int flag;
        private DocOfflineInfo item;

        public CustomResponse(int flag, DocOfflineInfo item) {
            this.flag = flag;
            this.item = item;
        }

        @Override
        public void onResponseFailed(String msg) {
            // Counted before routing, so every callback counts toward closing the dialog.
            downloadCount++;
            if (downloadCount == downloadFileCount)
                ProgressUtil.dismissProgressDialog();
            switch (flag) {
                case HTTP_FLAG_DOENLOAD_INFO:
                    handlerBagInfoError(msg, item);
                    break;
                case HTTP_FLAG_CREATE_DATA:
                    handlerDataBagError(msg, item);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onResponseSuccess(HttpResponseBody resp) {
            // Counted even when the body turns out to be empty below.
            downloadCount++;
            if (downloadCount == downloadFileCount)
                ProgressUtil.dismissProgressDialog();

            LogMgr.d("******onResponseSuccess");
            // An empty reply is dropped after counting, leaving the item without a row.
            if (resp == null || resp.getData() == null
                    || TextUtils.isEmpty(resp.getData().toString())) {
                return;
            }
            LogMgr.d("response==obj==" + resp.getData().toString());
            switch (flag) {
                case HTTP_FLAG_DOENLOAD_INFO:
                    handlerDataBagInfo(resp, item);
                    break;

                case HTTP_FLAG_CREATE_DATA:
                    handlerDataBag(resp, item);
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Alternative callback that moves OkHttp results onto this Handler's thread through
     * sendMessage; arg1 carries the outcome code and obj the error text or response.
     */
    public class MyOkHttpCallBack extends Handler implements IOkHttpCallBack {
        public static final int HTTP_FAILED = -1;
        public static final int HTTP_NO_WIFI = 0;
        public static final int HTTP_RESPONSE_FAILED = 2;
        public static final int HTTP_RESPONSE_SUCCESS = 1;
        private Context context;
        private DocOfflineInfo offlineFile;
        private int flag;

        public MyOkHttpCallBack(Context context, DocOfflineInfo offlineFile, int flag) {
            this.context = context;
            this.offlineFile = offlineFile;
            this.flag = flag;
        }

        @Override
        public void onFailure(HttpRequest request, IOException e) {
            Message msg = new Message();
            msg.arg1 = HTTP_FAILED;
            msg.obj = e.getMessage();
            sendMessage(msg);
        }

        @Override
        public void onResponse(HttpResponseBody resp) throws IOException {
            if (resp == null) return;
            Message msg = new Message();
            LogMgr.d("get code http response==success");
            msg.arg1 = HTTP_RESPONSE_SUCCESS;
            msg.obj = resp;
            sendMessage(msg);
        }

        /**
         * No-network events carry arg1 0, which matches neither branch in handleMessage and so
         * only closes the dialog.
         */
        @Override
        public void onNoWifi() {
            Message msg = new Message();
            msg.arg1 = HTTP_NO_WIFI;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is closed on every message, before the outcome is checked.
            ProgressUtil.dismissProgressDialog();
            if (msg == null) return;
            if (HTTP_FAILED == msg.arg1) {
                // For a missing package, adds a state-0 placeholder at the top when the file is
                // new, then always asks the server to create it.
                if (!isBagError(msg.obj.toString())) {
                    if (null == downloadList)
                        downloadList = new ArrayList<RealmObject>();
                    if (StringUtil.isListEmpty(downloadList) || !isHasFile(offlineFile.realmGet$fileId())) {
                        downloadCount++;
                        offlineFile.realmSet$stateDataBag(0);
                        offlineFile.realmSet$isHasDataBag(false);
                        downloadList.add(0, offlineFile);
                        adapter.setData(downloadList);
                    }
                    createDataBag(offlineFile);
                    ToastUtils.show(DocOfflineListActivity.this, "数据包生成中");
                } else {
                    adapter.setData(downloadList);
                }
            }
            // A successful reply with non-empty data is handled like an info GET response.
            if (HTTP_RESPONSE_SUCCESS == msg.arg1) {
                Object obj = msg.obj;
                LogMgr.d("response===" + obj.toString());
                if (obj != null && obj instanceof HttpResponseBody) {
                    HttpResponseBody resp = (HttpResponseBody) obj;
                    if (downloadCount == downloadFileCount)
                        ProgressUtil.dismissProgressDialog();
                    LogMgr.d("******onResponseSuccess");
                    if (resp != null && resp.getData() != null
                            && !TextUtils.isEmpty(resp.getData().toString())) {
                        handlerDataBagInfo(resp, offlineFile);
                    }
                }
            }
        }
    }


    /**
     * Keeps bean.isSelect, bean.position and selectMap in step with the checkbox, and shows or
     * hides the delete bar on every change.
     */
    private void setAdapterCheckbox(final CheckBox checkBox, final DocOfflineInfo bean, final int position) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bean.isSelect = isChecked;
                bean.position = position;
                if (isChecked) {
                    if (!selectMap.containsKey(position)) {
                        selectMap.put(position, bean);
                    }
                } else {
                    if (selectMap.containsKey(position)) {
                        selectMap.remove(position);
                    }
                }
                handlerBottomView();
            }


        });

        // setChecked only notifies on a change, so unchecking first makes the listener run with
        // true even on a recycled box that was already checked.
        if (isAllChooseMode) {
            checkBox.setChecked(false);
            checkBox.setChecked(true);
            return;
        }
        // Otherwise the box is checked when any selected value has the same non-empty fileId, so
        // the check follows the file rather than the recycled view.
        boolean isContains = false;
        if (null != selectMap && selectMap.size() > 0) {
            Iterator<Integer> iter = selectMap.keySet().iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                DocOfflineInfo offlineInfo = selectMap.get(key);
                if (!TextUtils.isEmpty(offlineInfo.realmGet$fileId()) && !TextUtils.isEmpty(bean.realmGet$fileId())
                        && offlineInfo.realmGet$fileId().equals(bean.realmGet$fileId())) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                checkBox.setChecked(true);
            } else {
                // Unchecking a checked box fires the listener above, which removes this position
                // from selectMap.
                checkBox.setChecked(false);
            }
        } else {
            checkBox.setChecked(false);
        }

    }

    /**
     * The delete bar is visible only while at least one row is selected.
     */
    private void handlerBottomView() {
        if (null != selectMap && selectMap.size() > 0) {
            layoutBottom.setVisibility(View.VISIBLE);
        } else {
            layoutBottom.setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position is shifted down by one before indexing the adapter.
            DocOfflineInfo bean = (DocOfflineInfo) adapter.getItem(position - 1);
            // Opens a row only after handlerDataBagInfo has set both the unzip folder and the
            // unzipped name.
            if (null != bean && !TextUtils.isEmpty(bean.realmGet$unZipPath()) && !TextUtils.isEmpty(bean.realmGet$unZipFileName())) {
                // Local address on port 8080 followed by unZipPath, unZipFileName and
                // "/index.html"; the two fields are joined with no separator, so unZipPath must
                // end with one.
                String url = "http://127.0.0.1:8080" + bean.realmGet$unZipPath() + bean.realmGet$unZipFileName() + "/index.html";
                LogMgr.e("==========" + url);
                DocOfflineListActivity.this.startActivity(new Intent(
                        DocOfflineListActivity.this, WebviewLocalActivity.class)
                        .putExtra("title", bean.realmGet$fileName()).putExtra("mUrl", url));
            }


        }
    };

    /**
     * Stamps createTime with the current time before insertOrUpdate, so the row sorts by its last
     * save in getRealmDownloadList.
     */
    private void saveRealmDownload(DocOfflineInfo bean) {
        if (bean != null) {
            bean.realmSet$createTime(System.currentTimeMillis());
        }
        mRealmHleper.insertOrUpdate(bean);
    }

    /**
     * Stores progress and completion without touching createTime, so the row keeps its sort place.
     */
    private void updateRealmDownload(DocOfflineInfo bean) {
        mRealmHleper.saveOrUpdate(bean);
    }

    /**
     * Messages carry an event code in arg2 (2 progress, 3 done, 4 failed, 7 unzipped) and a
     * progress value or error code in arg1. The row is looked up by fileId when a message arrives,
     * and events 2, 3 and 7 are dropped when no row matches (pos < 0).
     */
    class MyHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object obj = msg.obj;
            if (obj == null) {
                return;
            }
            // The event code sits in arg2; arg1 is only set on failure.
            int eventCode = msg.arg2;
            // Looked up on every message, since rows can move between posting and delivery.
            int pos = findRow((DocOfflineInfo) obj);
            DocOfflineInfo bean = (DocOfflineInfo) obj;

            switch (eventCode) {
                case 1:
                    break;
                case 2://下载中
                    if (pos < 0 || null == bean) return;
                    adapter.updateData(pos, bean);
                    updateRealmDownload(bean);
                    break;
                case 3://下载完成
                    if (pos < 0 || null == bean) return;
                    adapter.updateData(pos, bean);
                    updateRealmDownload(bean);
                    break;
                // The failure toast is shown even when no row matches.
                case 4://下载失败
                    if (pos >= 0 && null != bean) {
                        adapter.updateData(pos, bean);
                    }
                    ToastUtils.show(DocOfflineListActivity.this, "下载失败");

                    break;
                case 6:
                    break;
                case 7://解压完成
                    if (pos < 0 || null == bean) return;
                    adapter.updateData(pos, bean);
                    updateRealmDownload(bean);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first index whose fileId equals the bean's, or -1; TextUtils.equals also treats
     * two null ids as equal.
     */
    private int findRow(DocOfflineInfo bean) {
        for (int i = 0; i < adapter.getCount(); i++) {
            DocOfflineInfo info = (DocOfflineInfo) adapter.getItem(i);
            if (null != info && null != bean && TextUtils.equals(info.realmGet$fileId(), bean.realmGet$fileId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes download state into the shared item, then posts it to MyHandler: 2 with progress
     * while starting or downloading, 3 on success with isDownload set, 4 on failure with the error
     * code in arg1.
     */
    class DownLoadListener implements DownloadCallback {
        MyHandler mHandler = new MyHandler();
        final DocOfflineInfo bean;
        private final int pos;

        public DownLoadListener(DocOfflineInfo bean, int pos) {
            this.bean = bean;
            this.pos = pos;
        }

        /**
         * Pausing changes nothing on the item or screen.
         */
        @Override
        public void onDownloadPause(long downloaded, long total) {

        }

        @Override
        public void onDownloadSuccess(File file) {
            LogMgr.e("onDownloadSuccessonDownloadSuccess====");
            bean.realmSet$downloadState(3);
            bean.realmSet$isDownload(true);

            Message msg = new Message();
            msg.arg2 = 3;
            msg.obj = bean;
            msg.what = pos;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDownloading(int progress, long total) {
            LogMgr.e("onDownloadingonDownloading====" + pos);
            bean.realmSet$downloadState(2);
            bean.realmSet$progress(progress);
            Message msg = new Message();
            msg.arg2 = 2;
            msg.obj = bean;
            msg.what = pos;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDownloadFailed(int code, Exception e) {
            bean.realmSet$downloadState(4);
            Message msg = new Message();
            msg.arg1 = code;
            msg.arg2 = 4;
            msg.obj = bean;
            msg.what = pos;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCanDownload() {
            // A download that may start is shown as downloading from 0.
            bean.realmSet$downloadState(2);
            bean.realmSet$progress(0);
            Message msg = new Message();
            msg.arg2 = 2;
            msg.obj = bean;
            msg.what = pos;
            mHandler.sendMessage(msg);
        }
    }


    /**
     * Deletes each selected file from Realm by fileId. Only a successful delete removes the row
     * from the adapter and the key from selectMap; entries whose delete fails stay selected.
     */
    private void deleteRealmObj() {
        if (null == selectMap || selectMap.size() <= 0) return;
        Iterator<Integer> iter = selectMap.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            DocOfflineInfo offlineInfo = selectMap.get(key);

            boolean deleteById = mRealmHleper.deleteById(DocOfflineInfo.class, "fileId", offlineInfo.realmGet$fileId());
            LogMgr.e("deleteRealmObj==" + deleteById + "==" + offlineInfo.realmGet$fileId());
            if (deleteById) {
                adapter.removeData(offlineInfo);
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping over the map.
                iter.remove();
                handlerBottomView();
            }
        }
    }

    /**
     * Storage and location are requested separately, with codes REQUEST_CODE_PRE and 1. Location
     * is asked for only when both fine and coarse are denied, and only after the storage answer
     * when storage had to be asked for.
     */
    private void checkPremission() {
        // Below Android 6.0 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否拥有权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_PRE);
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * Requests both location permissions only when neither fine nor coarse is granted.
     */
    private void requestLocationPermission() {
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage answer: each denied permission is toasted by name, then location is checked.
        if (requestCode == REQUEST_CODE_PRE) {

            for (int i = 0; i < permissions.length; i++) {
                // A missing grant result is treated as denied.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(this, "您没有授权" + permissions[i]);
                }
            }
            requestLocationPermission();
        }

        // Location answer: only toasts the denied permissions.
        if (requestCode == 1) {

            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(this, "您没有授权" + permissions[i]);
                }
            }
        }

    }

    /**
     * True for a non-empty message that lacks "not found"; "file not found" and "" give false,
     * meaning the package is missing, while "timeout" gives true.
     */
    private boolean isBagError(String msg) {
        return !TextUtils.isEmpty(msg) && !msg.contains("not found");
    }

    /**
     * True when any row in downloadList has this fileId; false for an empty or null list.
     */
    private boolean isHasFile(String fileId) {
        if (StringUtil.isListEmpty(downloadList)) return false;
        for (RealmObject realObj : downloadList) {
            if (((DocOfflineInfo) realObj).realmGet$fileId().equals(fileId)) {
                return true;
            }
        }
        return false;
    }

}
