/*
 * Shows offline document data packages as a selectable list and drives getting them. Records
 * stored in Realm are loaded first. Then, for each file given through setParams, the server is
 * asked for its package, asked to build one when none exists, and a ready package is downloaded
 * and unzipped. CustomResponse routes every server reply to a handler that updates the shared
 * downloadList, the adapter and Realm, while download and unzip callbacks reach MyHandler as
 * messages that write progress into the matching row. Choose mode lives in the host
 * OfflineListActivity's flags, and selectMap holds the checked records that the bottom bar
 * deletes; setParams must run before onViewCreated, since requests start there only for files
 * already set.
 */
package com.gardevik.cp.activity.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DocOffineBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponseErrorMsg;
import com.gardevik.cp.common.http.OkHttpCallBackErrorMsg;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
import com.gardevik.cp.common.realm.RealmHelper;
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
import java.util.Set;

/**
 * Suppresses lint's SD card path warning for the whole class; every folder used for zips and
 * unpacked packages is read from Constants path fields.
 */
@SuppressLint("SdCardPath")
public class DocOfflineListFragment extends Fragment {

    private View mRet;
    private PullToRefreshSwipeMenuListView listview;
    private LinearLayout layoutBottom;
    private int flag;
    /**
     * Tag for the GET that asks for a package's download info; CustomResponse sends its result to
     * handlerDataBagInfo or handlerBagInfoError.
     */
    public static final int HTTP_FLAG_DOENLOAD_INFO = 10;
    /**
     * Tag for the PUT that asks the server to build a package; CustomResponse sends its result to
     * handlerDataBag or handlerDataBagError.
     */
    public static final int HTTP_FLAG_CREATE_DATA = 11;
    public static final int REQUEST_CLOUDATTACH = 10;
    /**
     * Workspace id written into each record whose package download starts.
     */
    private String currentSpaceId;
    /**
     * Files to prepare offline, replaced by setParams; while the list is empty initOfflineInfo
     * sends nothing.
     */
    private List<FileItem> files = new ArrayList<>();
    /**
     * Count of info and create replies received, successes and failures alike; when it equals
     * downloadFileCount the shared wait dialog is closed.
     */
    private int downloadCount;
    /**
     * Number of files given in download mode; it stays 0 when setParams is called outside download
     * mode or with null files.
     */
    private int downloadFileCount;
    /**
     * Records the list shows. It is loaded from Realm in createTime order and grown in place as
     * packages are found or created, and isHasFile scans it so a file id never gets a second row.
     */
    List<RealmObject> downloadList = new ArrayList<>();
    private int deletePos = -1;
    /**
     * Every row check box the adapter has bound, held statically and emptied in onDestroyView so
     * it does not keep views of a destroyed layout.
     */
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<>();

    /**
     * In download mode getRealmDownloadList does not hand the stored records to the adapter, so
     * rows appear as the requested files' replies arrive.
     */
    private boolean isDownloadMode;
    private RealmHelper mRealmHleper;

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    // Left title button: in choose mode it sets the activity's all-choose flag and
                    // redraws, so setAdapterCheckbox checks every bound row; outside choose mode
                    // it closes the activity.
                    boolean isChooseMode = ((OfflineListActivity) getActivity()).isChooseMode;
                    if (isChooseMode) {
                        ((OfflineListActivity) getActivity()).isAllChooseMode = true;
                        adapter.notifyDataSetChanged();
                    } else {
                        getActivity().finish();
                    }
                    break;
                // The bottom bar deletes whatever is in selectMap.
                case R.id.layout_bottom:
                    deleteRealmObj();
                    break;
                // Right title text leaves choose mode: both activity flags are reset, the redraw
                // unchecks each row because isChooseMode is now false, the selection is dropped
                // and the delete bar hidden.
                case R.id.right_text:
                    ((OfflineListActivity) getActivity()).isChooseMode = false;
                    ((OfflineListActivity) getActivity()).isAllChooseMode = false;
                    adapter.notifyDataSetChanged();
                    selectMap.clear();
                    ((OfflineListActivity) getActivity()).initTitle();
                    handlerBottomView();
                    break;
                default:
                    break;
            }

        }
    };

    private OkHttpUtils okHttpUtils;
    private CustomAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        checkBoxList.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRet = inflater.inflate(R.layout.activity_task_attach_list, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRealmHleper = new RealmHelper();
        okHttpUtils = new OkHttpUtils();
        // Order matters: the adapter must exist before the Realm records are loaded into it, and
        // initOfflineInfo compares the requested files with that loaded list.
        initView();
        getRealmDownloadList();
        initOfflineInfo();
    }

    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) mRet.findViewById(R.id.listview);
        layoutBottom = (LinearLayout) mRet.findViewById(R.id.layout_bottom);
        TextView emptyView = (TextView) mRet.findViewById(R.id.tv_nodate);
        emptyView.setText(getResources().getString(R.string.nodata_offline));
        listview.setEmptyView(emptyView);

        // Pull-to-refresh and load-more are both off, so the list changes only through the
        // setData, updateData and removeData calls in this class.
        adapter = new CustomAdapter(getActivity());
        listview.setPullRefreshEnable(false);
        listview.setPullLoadEnable(false);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        layoutBottom.setOnClickListener(onClickListener);

    }

    private void getRealmDownloadList() {
        // Replaces downloadList with every stored DocOfflineInfo ordered by createTime, which
        // saveRealmDownload stamps on each insert.
        downloadList = mRealmHleper.findAllOrder(DocOfflineInfo.class, "createTime");
        if (!isDownloadMode) {
            adapter.setData(downloadList);
        }

        handlerBottomView();
    }

    public void setParams(boolean isDownloadMode, String currentSpaceId, List<FileItem> files) {
        // Only stores the arguments; no request is made here, so calling this after the view
        // exists starts nothing by itself.
        this.isDownloadMode = isDownloadMode;
        this.currentSpaceId = currentSpaceId;
        this.files = files;
        if (isDownloadMode && files != null) {
            downloadFileCount = files.size();
        }

    }

    /**
     * 改变编辑状态
     *
     * @param isCanceClickMode
     */
    public void setChooseMode(boolean isCanceClickMode, boolean isAmount) {
        // When isAmount is false the selection is cleared and the list redrawn before anything
        // else.
        if (!isAmount) {
            adapter.notifyDataSetChanged();
            selectMap.clear();
            handlerBottomView();
        }
        // isCanceClickMode selects every record: each row is flagged, given its adapter index, and
        // stored in selectMap under that index, so three rows give keys 0, 1 and 2.
        if (isCanceClickMode) {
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
    }

    /**
     * 区分是否为新数据包，并存数据库
     */
    private void initOfflineInfo() {
        if (StringUtil.isListEmpty(files)) {
            return;
        }

        // Requests go out only while fewer replies than files have arrived, so once two files have
        // both answered, a later call sends nothing again.
        if (!StringUtil.isListEmpty(files) && downloadCount < files.size()) {
            for (FileItem fileItem : files) {
                String fileId = fileItem.getId();
                boolean isContain = false;
                if (downloadList == null) {
                    downloadList = new ArrayList<>();
                }
                // Starts as a fresh record and is swapped for the stored one when a file id
                // matches, so later updates land on the Realm record already in the list.
                DocOfflineInfo docOffineBean = new DocOfflineInfo();
                for (RealmObject realmObject : downloadList) {
                    if (TextUtils.isEmpty(fileId)) {
                        continue;
                    }
                    DocOfflineInfo offlineFile = (DocOfflineInfo) realmObject;
                    if (fileId.equals(offlineFile.realmGet$fileId())) {
                        isContain = true;
                        adapter.setData(downloadList);
                        docOffineBean = offlineFile;
                        break;
                    }
                }
                // A new record gets the file's id and name; a matched one keeps all its stored
                // fields.
                if (!isContain) {
                    docOffineBean.realmSet$fileId(fileItem.getId());
                    docOffineBean.realmSet$fileName(fileItem.getFileName());
                }
                // Files whose package is already downloaded make no request.
                if (!docOffineBean.realmGet$isDownload()) {
                    getDataBagInfo(docOffineBean);
                }
            }
        }
    }


    /**
     * Looks up one file by id in downloadList; a listed file only refreshes the adapter, while an
     * unlisted one gets a new record and an info request.
     */
    private void getFileDataInfo(FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        String fileId = fileItem.getId();
        boolean isContain = false;
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        }
        for (RealmObject realmObject : downloadList) {
            DocOfflineInfo offlineFile = (DocOfflineInfo) realmObject;
            if (!TextUtils.isEmpty(fileId) && fileId.equals(offlineFile.realmGet$fileId())) {
                isContain = true;
                adapter.setData(downloadList);
                break;
            }
        }
        if (!isContain) {
            DocOfflineInfo docOffineBean = new DocOfflineInfo();
            docOffineBean.realmSet$fileId(fileItem.getId());
            docOffineBean.realmSet$fileName(fileItem.getFileName());
            getDataBagInfo(docOffineBean);
        }
    }

    /**
     * 获取离线数据包URL
     *
     * @param bean
     */
    private void getDataBagInfo(DocOfflineInfo bean) {
        String fileId = bean.realmGet$fileId();
        // A record without a file id sends no request and so never adds to downloadCount.
        if (TextUtils.isEmpty(fileId)) {
            return;
        }
        // Only one wait dialog is opened; later requests reuse it until the reply count closes it.
        if (!ProgressUtil.isShow()) {
            ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_wait));
        }

        // The endpoint template is filled with the current workspace id and the file id;
        // createDataBag uses the same address with PUT.
        String getOfflineUrl = MessageFormat.format(UrlConfig.DOC_OFFLINE_INFO, Constants.getWorkspaceId(), fileId);
        // The record travels inside CustomResponse, so the reply is applied to this same object
        // rather than looked up again.
        okHttpUtils.enqueueAsyGetErrorMsg(getOfflineUrl, "msgType", new OkHttpCallBackErrorMsg(getActivity(), new CustomResponse(HTTP_FLAG_DOENLOAD_INFO, bean)), true, false);
    }

    /**
     * 生产数据包请求
     *
     * @param bean
     */
    private void createDataBag(DocOfflineInfo bean) {
        String fileId = bean.realmGet$fileId();
        if (TextUtils.isEmpty(fileId)) {
            return;
        }
        // Shows the producing message instead of the wait message, unless a dialog is already up.
        if (!ProgressUtil.isShow()) {
            ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_producing));
        }

        String createOfflineUrl = MessageFormat.format(UrlConfig.DOC_OFFLINE_INFO, Constants.getWorkspaceId(), fileId);
        // PUT with an empty body asks the server to build the package for this file id.
        okHttpUtils.enqueueAsyPutErrorMsg(createOfflineUrl, "", "msgType", new OkHttpCallBackErrorMsg(getActivity(), new CustomResponse(HTTP_FLAG_CREATE_DATA, bean)), true, false);
    }

    /**
     * Pairs a request tag with the record it concerns, so one callback type serves both the info
     * and the create requests.
     */
    class CustomResponse implements IOkHttpResponseErrorMsg {
        private int flag;
        private DocOfflineInfo offlineFile;

        public CustomResponse(int flag, DocOfflineInfo offlineFile) {
            this.flag = flag;
            this.offlineFile = offlineFile;
        }

        @Override
        public void onResponseFailed(String str) {
            // Failures count toward downloadCount like successes, so the dialog still closes once
            // every file has answered.
            downloadCount++;
            if (downloadCount == downloadFileCount) {
                ProgressUtil.dismissProgressDialog();
            }
            switch (flag) {
                case HTTP_FLAG_CREATE_DATA:
                    handlerDataBagError(str, offlineFile);
                    break;
                case HTTP_FLAG_DOENLOAD_INFO:
                    //下载信息错误
                    handlerBagInfoError(str, offlineFile);
                    break;
            }
        }

        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            downloadCount++;
            if (downloadCount == downloadFileCount) {
                ProgressUtil.dismissProgressDialog();
            }
            LogMgr.d("******onResponseSuccess");
            // A success whose data is missing or has empty text only counts toward downloadCount
            // and changes nothing else.
            if (response != null && response.getData() != null && !TextUtils.isEmpty(response.getData().toString())) {
                String dataBag = response.getData().toString();
                LogMgr.d("response==obj==" + dataBag);
                switch (flag) {
                    case HTTP_FLAG_CREATE_DATA:
                        handlerDataBag(response, offlineFile);
                        break;
                    case HTTP_FLAG_DOENLOAD_INFO:
                        handlerDataBagInfo(response, offlineFile);
                        break;
                }
            }
        }
    }

    /**
     * 处理离线数据包的下载地址等信息
     *
     * @param response
     */
    private void handlerDataBagInfo(HttpResponseBody response, DocOfflineInfo offlineFile) {
        String data = response.getData().toString();
        if (!TextUtils.isEmpty(data) && offlineFile != null) {
            // The data text is parsed into a DocOffineBean whose status picks the path: success
            // with a download URL starts a download, any other status stores a pending or failed
            // state.
            DocOffineBean docOffineBean = FastJsonUtils.fromJson(data, DocOffineBean.class);
            if (docOffineBean != null) {
                if ("success".equals(docOffineBean.status) && !TextUtils.isEmpty(docOffineBean.downloadUrl)) {
                    //如果未下载才存入列表，不然会重复添加
                    if (!isHasFile(offlineFile.realmGet$fileId())) {
                        // The record is stored with state 2 and the has-package flag only when it
                        // is not listed yet and the response code is not the string 500.
                        if(!"500".equals(response.getCode())){
                            offlineFile.realmSet$stateDataBag(2);
                            offlineFile.realmSet$isHasDataBag(true);
                            saveRealmDownload(offlineFile);
                        }
                    }
                    String downloadUrl = docOffineBean.downloadUrl;
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        // The record is filled with the zip folder, the unpack folder, and the
                        // workspace and user ids before the download starts.
                        offlineFile.realmSet$url(downloadUrl);
                        offlineFile.realmSet$path(Constants.PATH_SCARD_DOC_OFFLINE);
                        offlineFile.realmSet$unZipPath(Constants.PATH_SCARD_DOC_OFFLINE_UNZIP);
                        offlineFile.realmSet$workspaceId(currentSpaceId);
                        offlineFile.realmSet$userId(Constants.currentUserId);
                        //线上数据包是带参数
                        String[] split = downloadUrl.split("\\?");
                        int length = split.length;
                        String noReqUrl = downloadUrl;
                        if (length >= 1) {
                            noReqUrl = split[0];
                        }

                        // The unpack folder name is the text between the last slash and the last
                        // dot, so a/b/doc1.zip?t=1 gives doc1.
                        int slashIndex = noReqUrl.lastIndexOf("/");
                        int dotIndex = noReqUrl.lastIndexOf(".");
                        String unZipFileName = noReqUrl.substring(slashIndex + 1, dotIndex);
                        offlineFile.realmSet$unZipFileName(unZipFileName);

                        // 已在列表中的记录不再添加，不然会重复显示
                        if (!isHasFile(offlineFile.realmGet$fileId())) {
                            downloadList.add(offlineFile);
                        }
                        adapter.setData(downloadList);
                        // pos is the record's adapter index at this moment, or -1 if no row has
                        // its file id.
                        int pos = -1;
                        LogMgr.e("==============" + unZipFileName);
                        for (int i2 = 0; i2 < adapter.getCount(); i2++) {
                            DocOfflineInfo offlineInfo = (DocOfflineInfo) adapter.getItem(i2);
                            if (offlineInfo != null) {
                                String fileId = offlineInfo.realmGet$fileId();
                                if (fileId.equals(offlineFile.realmGet$fileId())) {
                                    pos = i2;
                                    break;
                                }
                            }
                        }
                        // The zip is saved under PATH_SCARD_DOC_OFFLINE and unpacked into
                        // PATH_SCARD_DOC_OFFLINE_UNZIP. MyHandler finds the row to update by fileId
                        // when each message arrives.
                        DownloadDispatcher.getInstance().startDownload(offlineFile.realmGet$fileName(), Constants.PATH_SCARD_DOC_OFFLINE,
                                downloadUrl, 0, Constants.PATH_SCARD_DOC_OFFLINE_UNZIP, true, new UnzipListener(offlineFile, pos), new DownLoadListener(offlineFile, pos));
                    } else {
                        downloadList.add(offlineFile);
                        adapter.setData(downloadList);
                    }
                } else {
                    //这个是要保存下来的，不然状态会被覆盖
                    //第一次点击创建数据包的时候
                    if (!isHasFile(offlineFile.realmGet$fileId())) {
                        if(!"500".equals(response.getCode())){
                            // Status processing maps to state 1 and failed to state 3; any other
                            // status leaves the state unchanged.
                            if ("processing".equals(docOffineBean.status)) {
                                offlineFile.realmSet$stateDataBag(1);
                            }
                            if ("failed".equals(docOffineBean.status)) {
                                offlineFile.realmSet$stateDataBag(3);
                            }
                            offlineFile.realmSet$isHasDataBag(false);
                            // A new pending record goes to the top of the list and is saved, so
                            // its state survives later loads.
                            downloadList.add(0, offlineFile);
                            adapter.setData(downloadList);
                            saveRealmDownload(offlineFile);
                        }
                    }
                    // The server's message is shown when present, otherwise a fixed producing
                    // notice.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        ToastUtils.show(getActivity(), response.getMessage());
                    } else {
                        ToastUtils.show(getActivity(), "数据包生成中");
                    }
                    adapter.setData(downloadList);
                }
            }
        }
    }

    /**
     * 生产DataBag
     *
     * @param response
     */
    private void handlerDataBag(HttpResponseBody response, DocOfflineInfo offlineFile) {
        String data = response.getData().toString();
        if (!TextUtils.isEmpty(data) && offlineFile != null) {
            DocOffineBean docOffineBean = FastJsonUtils.fromJson(data, DocOffineBean.class);
            if (docOffineBean != null) {
                if (!TextUtils.isEmpty(response.getMessage())) {
                    ToastUtils.show(getActivity(), response.getMessage());
                }

                // Maps the create status onto the record: processing is 1, success is 2, failed is
                // 3, and only success marks the package as present.
                if ("processing".equals(docOffineBean.status)) {
                    offlineFile.realmSet$stateDataBag(1);
                    offlineFile.realmSet$isHasDataBag(false);
                }
                if ("success".equals(docOffineBean.status)) {
                    offlineFile.realmSet$stateDataBag(2);
                    offlineFile.realmSet$isHasDataBag(true);
                }
                if ("failed".equals(docOffineBean.status)) {
                    offlineFile.realmSet$stateDataBag(3);
                    offlineFile.realmSet$isHasDataBag(false);
                }

                // The record is added only if no listed record has its file id, then saved, which
                // restamps createTime.
                if (!isHasFile(offlineFile.realmGet$fileId())) {
                    downloadList.add(offlineFile);
                }
                adapter.setData(downloadList);
                saveRealmDownload(offlineFile);
            }
        }
    }

    /**
     * 处理获取信息错误
     *
     * @param str
     */

    private void handlerBagInfoError(String str, DocOfflineInfo offlineFile) {
        // An empty error or one containing not found means no package exists yet, so the record is
        // reset to state 0 and a create request is sent; any other error only refreshes the list.
        if (!isBagError(str)) {
            offlineFile.realmSet$stateDataBag(0);
            offlineFile.realmSet$isHasDataBag(false);
            createDataBag(offlineFile);
        } else {
            adapter.setData(downloadList);
        }
    }

    /**
     * 处理数据包生产错误
     *
     * @param str
     */
    private void handlerDataBagError(String str, DocOfflineInfo offlineFile) {
        // Same test as handlerBagInfoError: for an empty or not found error the record goes to the
        // top with state 0, is saved, and a producing notice is shown; other errors only refresh.
        if (!isBagError(str)) {
            if (downloadList == null) {
                downloadList = new ArrayList<>();
            }

            //如果未下载才存入列表，不然会重复添加
            if (StringUtil.isListEmpty(downloadList) || !isHasFile(offlineFile.realmGet$fileId())) {
                offlineFile.realmSet$stateDataBag(0);
                offlineFile.realmSet$isHasDataBag(false);
                downloadList.add(0, offlineFile);
                adapter.setData(downloadList);
                saveRealmDownload(offlineFile);
            }

            ToastUtils.show(getActivity(), "数据包生成中");
        } else {
            adapter.setData(downloadList);
        }

    }

    /**
     * Binds DocOfflineInfo records to rows showing an icon, the name, a status label, the size, a
     * progress bar and a check box.
     */
    class CustomAdapter extends XieZhuBaseAdapter<RealmObject> {
        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @SuppressLint("SdCardPath")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Views are looked up once per new row and cached in a ViewHolder on its tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_doc_offline, null);

                holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.tvSize = (TextView) convertView.findViewById(R.id.tv_file_size);
                holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                holder.layoutDownload = (LinearLayout) convertView.findViewById(R.id.layout_download);
                holder.ivDownload = (ImageView) convertView.findViewById(R.id.iv_download);
                holder.tvDownload = (TextView) convertView.findViewById(R.id.tv_download);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_choose);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each check box is recorded once, however often its row is rebound.
            if (!checkBoxList.contains(holder.checkBox)) {
                checkBoxList.add(holder.checkBox);
            }

            final DocOfflineInfo bean = (DocOfflineInfo) getItem(position);
            // A null item returns the row untouched, so a recycled row keeps its earlier content.
            if (bean == null) {
                return convertView;
            }

            // Size and action icon start hidden on every bind; handlerDownloadState shows the size
            // only for finished downloads.
            holder.tvSize.setVisibility(View.GONE);
            holder.ivDownload.setVisibility(View.GONE);

            String fileName = bean.realmGet$fileName();
            // The extension is the text after the last dot, lowercased, so Report.PDF gives pdf;
            // without a dot lastIndexOf gives -1 and the whole name is used.
            int idx = fileName.lastIndexOf(".");
            String extension = fileName.substring(idx + 1, fileName.length()).toLowerCase();// 取到扩展名

            holder.ivFile.setImageResource(Util.getFileIcon(extension));
            holder.tvFilename.setText(bean.realmGet$fileName());
            boolean isChooseMode = ((OfflineListActivity) getActivity()).isChooseMode;
            if (!isChooseMode) {
                holder.checkBox.setChecked(false);
            }

            handlerDownloadState(bean, holder);
            setAdapterCheckbox(holder.checkBox, bean, position);
            holder.checkBox.setOnClickListener(new AdapterClickListener());
            // The download area's listener reads the label text at click time, so the label
            // handlerDownloadState wrote decides whether a click starts a download.
            holder.layoutDownload.setOnClickListener(new AdapterClickListener(bean, holder, position));

            return convertView;
        }

        /**
         * 没有离线包的情况
         *
         * @param bean
         * @param holder
         */
        private void handlerNotHasBag(DocOfflineInfo bean, ViewHolder holder) {
            int stateDataBag = bean.realmGet$stateDataBag();
            // The label comes from the record's package state and is always drawn in light gray.
            holder.tvDownload.setText(bean.getBagState());
            holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
        }

        /**
         * 处理下载状态
         *
         * @param bean
         * @param holder
         */
        private void handlerDownloadState(DocOfflineInfo bean, ViewHolder holder) {
            int downloadState = bean.realmGet$downloadState();
            // The label comes from getDownloadState in gray. The switch then adjusts progress bar,
            // size and color: 2 and 6 show progress, 3 shows the size and turns green once
            // unzipped, 1 and 4 hide both, and other values change nothing.
            holder.tvDownload.setText(bean.getDownloadState());
            holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            switch (downloadState) {
                case 1:
                    holder.tvSize.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.tvSize.setVisibility(View.GONE);
                    break;
                case 2: //下载中
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(bean.realmGet$progress());
                    holder.tvSize.setVisibility(View.GONE);
                    break;
                case 3://下载完成
                    holder.progressBar.setVisibility(View.GONE);
                    // The size is shown only when the record is marked downloaded and the zip
                    // still exists at its path under its file name.
                    if (bean.realmGet$isDownload()) {
                        File file = new File(bean.realmGet$path(), bean.realmGet$fileName());
                        if (file.exists()) {
                            try {
                                // The byte count comes from available() on a freshly opened
                                // stream, closed in finally even if that call throws; an
                                // IOException leaves the size view as it was.
                                FileInputStream in = new FileInputStream(file);
                                int available;
                                try {
                                    available = in.available();
                                } finally {
                                    in.close();
                                }
                                LogMgr.e("size==" + available);
                                String size = getPrintSize(available);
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
                    // Green marks a package that has also been unpacked; a downloaded but still
                    // packed one hides the size again.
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
            }
        }

        /**
         * 格式化文件大小
         *
         * @param size
         * @return
         */
        public String getPrintSize(long size) {
            // 如果字节数少于1024，则直接以B为单位；
            if (size < 1024) {
                // Under 1024 bytes the raw count is returned, so 512 gives 512B.
                return String.valueOf(size) + "B";
            } else {
                //如果字节数少于1048576，则以KB为单位
                size = size / 1024;
            }
            // Each step divides by 1024 with whole numbers, so 1536 bytes gives 1536 / 1024 = 1,
            // printed as 1KB.
            if (size < 1024) {
                return String.valueOf(size) + "KB";
            } else {
                size = size / 1024;
            }
            //如果字节数少于1073741824，则以MB为单位
            if (size < 1024) {
                size = size * 100;
                return String.valueOf((size / 100)) + "."
                        + String.valueOf((size % 100)) + "MB";
            } else {
                //否则，则以GB为单位
                size = size * 100 / 1024;
                // Gigabytes keep two decimals from the megabyte count times 100 over 1024, padded
                // with a zero below ten: 1536 MB gives 150, printed as 1.50GB; 1100 MB gives 107,
                // printed as 1.07GB.
                return String.valueOf((size / 100)) + "."
                        + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100)) + "GB";
            }
        }

        private void hideDownloadView(ViewHolder holder) {
            // Hides the action area and its progress bar together.
            holder.layoutDownload.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        private void showDownloadView(ViewHolder holder, String taskId, String spaceId, String fileId, String fileName, int downloadStatus) {
            holder.layoutDownload.setVisibility(View.VISIBLE);
            // Status 3 shows the open label and icon in gray; any other status shows the download
            // label in blue.
            if (3 == downloadStatus) {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_open);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            } else {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_download));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_download);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            // A fresh listener is installed on each call, carrying the values its click will need.
            holder.layoutDownload.setOnClickListener(new DownClickListener(holder, taskId, fileName, spaceId, fileId, downloadStatus));

            // The progress bar gets a blue fill clipped from the left edge, so its level reads as
            // a horizontal bar.
            ClipDrawable d = new ClipDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_blue)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            holder.progressBar.setProgressDrawable(d);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever rows are inserted or removed.
            return position;
        }

        /**
         * Acts on the label shown at click time: a download or reload label saves a record, and
         * the open label opens the file from the document download folder.
         */
        class DownClickListener implements View.OnClickListener {
            ViewHolder viewHolder;
            DocOfflineInfo bean;
            String wsId;
            String fileName;
            /**
             * Each record made here points at the document download folder, not the offline
             * package folder.
             */
            String dirPath = Constants.PATH_SCARD_DOC_DOWNLOAD;
            String fileId;
            String attachId;

            public DownClickListener(ViewHolder holder, String wsId, String fileName, String fileId, String attachId, int downloadStatus) {
                this.viewHolder = holder;
                this.fileName = fileName;
                this.fileId = fileId;
                this.attachId = attachId;
                this.wsId = wsId;
                this.bean = new DocOfflineInfo();
                this.bean.realmSet$path(dirPath);
                this.bean.realmSet$fileName(fileName);
                this.bean.realmSet$fileId(fileId);
                this.bean.realmSet$downloadState(downloadStatus);
                bean.realmSet$fileId(attachId);
            }

            @Override
            public void onClick(View v) {
                LogMgr.e("onClickonClickonClickonClick===" + fileName);
                String replaceText = viewHolder.tvDownload.getText().toString();
                if (context.getResources().getString(R.string.msg_doc_reload).equals(replaceText) ||
                        context.getResources().getString(R.string.msg_doc_download).equals(replaceText)) {

                    String url = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_PATH, fileId, Constants.currentToken);
                    saveRealmDownload(bean);
                }

                if (context.getResources().getString(R.string.msg_doc_open).equals(replaceText)) {
                    File file = new File(dirPath, fileName);
                    Util.openFile(context, file);
                }
            }
        }

        /**
         * Row views cached on each row's tag.
         */
        final class ViewHolder {
            TextView tvFilename;
            TextView tvSize;
            ImageView ivFile;
            LinearLayout layoutDownload;
            ImageView ivDownload;
            TextView tvDownload;
            ProgressBar progressBar;
            CheckBox checkBox;
        }

        /**
         * One class serves both row controls; the no-argument form is used for the check box,
         * whose case needs no record.
         */
        class AdapterClickListener implements View.OnClickListener {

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
                switch (v.getId()) {
                    case R.id.layout_download:
                        // Only the exact download label starts work; any other label makes the
                        // click do nothing.
                        String oper = viewHolder.tvDownload.getText().toString().trim();
                        if ("下载".equals(oper)) {
                            //下载
                            //获取新数据包下载
                            if (TextUtils.isEmpty(bean.realmGet$url())) {
                                getDataBagInfo(bean);
                            } else {
                                DownloadDispatcher.getInstance().startDownload(bean.realmGet$fileName(), bean.realmGet$path(), bean.realmGet$url(), 0, bean.realmGet$unZipPath(), true, new UnzipListener(bean, pos), new DownLoadListener(bean, pos));
                            }
                        }
                        break;
                    case R.id.cb_choose:
                        // Touching a check box enters choose mode, retitles the activity and shows
                        // the delete bar.
                        if (v instanceof CheckBox) {
                            ((OfflineListActivity) getActivity()).isChooseMode = true;
                            ((OfflineListActivity) getActivity()).initTitle();
                            handlerBottomView();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setAdapterCheckbox(CheckBox checkBox, final DocOfflineInfo bean, final int position) {

        // The listener is attached before the state is set below, so those setChecked calls also
        // run it and keep selectMap in step with the box.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The record remembers its flag and index; selectMap is keyed by list index, so
                // each position holds at most one entry.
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

        // In all-choose mode the box is cleared and then checked, which forces a change event, so
        // the row enters selectMap even if the box was already checked.
        boolean isAllChecked = ((OfflineListActivity) getActivity()).isAllChooseMode;
        if (isAllChecked) {
            checkBox.setChecked(false);
            checkBox.setChecked(true);
        } else {
            // Otherwise the box shows whether any selected record has this row's file id; a row
            // whose file id is empty is never shown checked.
            if (selectMap != null && selectMap.size() > 0) {
                boolean isSelect = false;
                Set<Integer> keySet = selectMap.keySet();
                for (Integer key : keySet) {
                    DocOfflineInfo fileBean = selectMap.get(key);
                    if (!TextUtils.isEmpty(fileBean.realmGet$fileId()) && !TextUtils.isEmpty(bean.realmGet$fileId()) && fileBean.realmGet$fileId().equals(bean.realmGet$fileId())) {
                        isSelect = true;
                        break;
                    }
                }
                if (isSelect) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                checkBox.setChecked(false);
            }
        }

    }

    /**
     * Selected records keyed by adapter index, filled by row check boxes and setChooseMode,
     * emptied by the right title action and by successful deletes.
     */
    private Map<Integer, DocOfflineInfo> selectMap = new HashMap<>();

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
            // The list position is one higher than the adapter index, so position 1 reads item 0.
            DocOfflineInfo item = (DocOfflineInfo) adapter.getItem(posi - 1);
            // Only records with both an unpack folder and a folder name open; the page is that
            // package's index.html, requested over a loopback HTTP address built from those two
            // fields.
            if (item != null && !TextUtils.isEmpty(item.realmGet$unZipPath()) && !TextUtils.isEmpty(item.realmGet$unZipFileName())) {
                String noReqUrl = "http://127.0.0.1:8080" + item.realmGet$unZipPath() + item.realmGet$unZipFileName() + "/index.html";
                LogMgr.e("==========" + noReqUrl);
                startActivity(new Intent(getActivity(), WebviewLocalActivity.class).putExtra("title", item.realmGet$fileName()).putExtra("mUrl", noReqUrl));
            }
        }
    };

    /**
     * Turns download callbacks into messages: arg2 is the event code (2 progress, 3 done, 4
     * failed), obj the record, what the position, and arg1 the error code on failure.
     */
    class DownLoadListener implements DownloadCallback {
        final DocOfflineInfo bean;
        private final int pos;
        /**
         * A no-argument Handler binds to the looper of the thread that builds this listener, so
         * handleMessage runs on that thread.
         */
        MyHandler mHandler = new MyHandler();

        public DownLoadListener(DocOfflineInfo bean, int pos) {
            this.bean = bean;
            this.pos = pos;
        }

        @Override
        public void onDownloadSuccess(File file) {
            LogMgr.e("onDownloadSuccessonDownloadSuccess====");
            // The record is changed before the message is queued, so the handler only has to
            // redraw and store it.
            bean.realmSet$downloadState(3);
            bean.realmSet$isDownload(true);
            Message message = new Message();
            message.arg2 = 3;
            message.obj = bean;
            message.what = pos;
            mHandler.sendMessage(message);
        }

        @Override
        public void onDownloading(int progress, long total) {
            LogMgr.e("onDownloadingonDownloading====" + pos);
            bean.realmSet$downloadState(2);
            bean.realmSet$progress(progress);
            Message message = new Message();
            message.arg2 = 2;
            message.obj = bean;
            message.what = pos;
            mHandler.sendMessage(message);
        }

        /**
         * Pause is ignored, leaving the last shown state.
         */
        @Override
        public void onDownloadPause(long finished, long length) {

        }

        @Override
        public void onDownloadFailed(int errorCode, Exception e) {
            Message message = new Message();
            bean.realmSet$downloadState(4);
            message.arg1 = errorCode;
            message.arg2 = 4;
            message.obj = bean;
            message.what = pos;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCanDownload() {
            // Permission to start resets progress to 0 under the downloading state.
            bean.realmSet$downloadState(2);
            bean.realmSet$progress(0);
            Message message = new Message();
            message.arg2 = 2;
            message.obj = bean;
            message.what = pos;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Only completion is reported: it marks the record unpacked and queues event 7, while progress
     * and errors are ignored.
     */
    class UnzipListener implements FileUtil.UnzipProgress {
        DocOfflineInfo bean;
        private int pos;
        MyHandler mHandler = new MyHandler();

        public UnzipListener(DocOfflineInfo bean, int pos) {
            this.bean = bean;
            this.pos = pos;
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(String errorMsg) {

        }

        @Override
        public void onDone() {
            bean.realmSet$isUnzip(true);
            Message message = new Message();
            message.arg2 = 7;
            message.obj = bean;
            message.what = pos;
            mHandler.sendMessage(message);
        }
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object object = msg.obj;
            if (object == null) {
                return;
            }
            int eventCode = msg.arg2;
            // The row is found again by file id instead of using what, because inserts at the top
            // and deletions move rows after the listener was made; a negative what skips the
            // update.
            int index = msg.what >= 0 ? findAdapterPos((DocOfflineInfo) object) : -1;
            DocOfflineInfo bean = (DocOfflineInfo) object;
            // Progress (2), completion (3) and unzip (7) redraw the row and write the record to
            // Realm; failure (4) redraws without saving and shows a toast.
            switch (eventCode) {
                case 2:
                    if (index >= 0 && bean != null) {
                        adapter.updateData(index, bean);
                        updateRealmDownload(bean);
                    }
                    break;
                case 3:
                    if (index >= 0 && bean != null) {
                        adapter.updateData(index, bean);
                        updateRealmDownload(bean);
                    }
                    break;
                case 4:
                    //下载失败
                    if (index >= 0 && bean != null) {
                        adapter.updateData(index, bean);
                    }
                    ToastUtils.show(getActivity(), "下载失败");
                    break;
                case 7:
                    if (index >= 0 && bean != null) {
                        adapter.updateData(index, bean);
                        updateRealmDownload(bean);
                    }
                    break;
            }
        }
    }

    //保存到记录到Realm
    private void saveRealmDownload(DocOfflineInfo bean) {
        // createTime is stamped on every insert, which sets the record's place in the createTime
        // order used when the list is loaded.
        if (bean != null) {
            bean.realmSet$createTime(System.currentTimeMillis());
        }
        mRealmHleper.insertOrUpdate(bean);
    }

    //保存到记录到Realm
    private void updateRealmDownload(DocOfflineInfo bean) {
        // Unlike saveRealmDownload it leaves createTime alone, so progress updates do not move the
        // record.
        mRealmHleper.saveOrUpdate(bean);
    }

    /*
     * 删除选中项
     */
    private void deleteRealmObj() {
        // Each selected record is deleted by file id; the explicit iterator lets the current key
        // be removed during the loop, and keys whose Realm delete fails stay selected.
        if (selectMap != null && selectMap.size() > 0) {
            Set<Integer> keySet = selectMap.keySet();
            for (Iterator<Integer> iterator = keySet.iterator(); iterator.hasNext(); ) {
                Integer key = iterator.next();
                DocOfflineInfo fileBean = selectMap.get(key);
                boolean result = mRealmHleper.deleteById(DocOfflineInfo.class, "fileId", fileBean.realmGet$fileId());
                LogMgr.e("deleteRealmObj==" + result + "==" + fileBean.realmGet$fileId());
                if (result) {
                    adapter.removeData(fileBean);
                    iterator.remove();
                    handlerBottomView();
                }
            }
        }
    }

    /**
     * 处理底部相关按钮
     */
    private void handlerBottomView() {
        // The delete bar follows the activity's choose-mode flag.
        boolean isChooseMode = ((OfflineListActivity) getActivity()).isChooseMode;
        if (isChooseMode) {
            layoutBottom.setVisibility(View.VISIBLE);
        } else {
            layoutBottom.setVisibility(View.GONE);
        }
    }

    /***
     * 返回生成数据的相关提示，如果为true，不用往下走了
     *
     * @return
     */

    private boolean isBagError(String str) {

        // True means stop: a non-empty error that does not mention not found, such as a timeout
        // text; an empty text, or one such as file not found, returns false so a package gets
        // created.
        return !TextUtils.isEmpty(str)
                && !str.contains("not found");
    }

    /**
     * 是否已经下载过
     *
     * @param fileId
     * @return
     */
    private boolean isHasFile(String fileId) {
        // A null or empty list has nothing to match; otherwise a linear scan compares file ids.
        if (StringUtil.isListEmpty(downloadList)) {
            return false;
        }

        for (RealmObject realmObject : downloadList) {
            DocOfflineInfo offlineFile = (DocOfflineInfo) realmObject;
            if (offlineFile.realmGet$fileId().equals(fileId)) {
                return true;
            }
        }
        return false;
    }

    private int findAdapterPos(DocOfflineInfo bean) {
        // Returns the first adapter index whose record has this file id, or -1 when the id is null
        // or no row matches.
        String fileId = bean.realmGet$fileId();
        for (int i = 0; i < adapter.getCount(); i++) {
            DocOfflineInfo info = (DocOfflineInfo) adapter.getItem(i);
            if (info != null && fileId != null && fileId.equals(info.realmGet$fileId())) {
                return i;
            }
        }
        return -1;
    }

}
