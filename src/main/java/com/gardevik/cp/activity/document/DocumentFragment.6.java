package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.FileTransferActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShareRequestBean;
import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.bean.FileTypeEnum;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.tauth.Tencent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DocumentFragment extends Fragment implements View.OnClickListener,ThreadCallback,AdapterView.OnItemClickListener,PullDownView.OnPullDownListener,AdapterView.OnItemLongClickListener{

    private DocumentService mDocumentService;

    private ProgressBar mDownloadProgressBar;
    private DownloadImageView mDownloadProsses;
    private Dialog mDialog;

    private Context context;

    private View mRootView;

    private TextView mFileCreateTaskTxt;

    private PopupWindow menuMore;
    private PopupWindow menuSelect;
    private View menuMoreView;

    private int currentClickFileItemPosition;

    public static boolean isExit = false;

    /** 菜单弹出窗口 */
    private PopupWindow menu;

    public static boolean isFromCollectPage=false;

    private UploadFilePopupWindow menuWindow;

    public static String parentId;

    public static boolean isGetDocumentList = false;
    public int mPage = 0;
    public static boolean isChooseTitle = false;

    public static boolean isDocumentUpload =false;

    private List<FileItem> downloadList;
    public  Stack<String> titleStack;

    private Stack<String> fileWaiting;
    private String currentReqestFileId;

    Dialog fileShareDialog;
    Dialog setWifiDialog;

    private Map<String, Integer> selectFiles;

    private Map<String, Boolean> folderState;

    private  String titleStr;
    public Stack<String> parentIdStack;

    private  String chooseTitleStr;

    private LinearLayout mDocument_progress_layout;

    private ListView lv_files;

    private FileItem parentItem;

    private DownloadFileService mDownloadFileService;
    /** 是否已分享带密码 */
    private boolean isShareWithPwd;
    /** 是否已分享可下载 */
    private boolean isShareDownload;
    /** 是否已分享可转发 */
    private boolean isShareTransform;

    private MyFileItemAdapter adapter;

    public static Tencent mTencent;

    /**
     * Static list of row checkboxes; its size is used as the total when deciding whether all rows
     * are selected.
     */
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

    private int PlatFlag;

    private void toTransforActivity(){
        // Up to 30 items are allowed; the 31st aborts the whole batch with a popup and nothing is
        // handed over.
        if(downloadList.size()>30){
            DialogUtil.showPopupGreenwindow(getActivity(),
                    "同时下载的文件不要超过30个哦！");
            return;
        }

        Object wifiObj = SharedPrefUtil.getState(context, Boolean.class,
                Constants.currentUsername, "wifiOnly");

        // No stored preference counts as false, so a user who never set it is not warned about
        // mobile data.
        boolean setWifiFlag = (wifiObj == null ? false : (Boolean) wifiObj);
        // The confirmation dialog appears only when off WiFi and the user's "wifiOnly" flag is
        // true. The transfer screen is not opened from here in that case.
        if(!NetworkUtil.isWifiNet(getActivity()) && setWifiFlag){
            setWifiDialog = DialogUtil.showCommonDialog(getActivity(), getString(R.string.reminder),"非WiFi环境下将消耗您的流量，是否继续？","", "取消", "继续"
                    ,mSetWifiClickListener, mCancelSetWifiClickListener);

            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), FileTransferActivity.class);

        FileItemTransportObject transportObject = new FileItemTransportObject(downloadList);
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", transportObject);

        bundle.putInt("transferType", 0);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    private View.OnClickListener mSetWifiClickListener;

    private View.OnClickListener mCancelSetWifiClickListener;


    /**
     * Rebuilds the download batch from the current selection. A plain-file selection goes straight
     * to the transfer screen, while a folder selection first asks the service for that folder's
     * children.
     */
    private void getDownloadList(){
        if(downloadList != null && downloadList.size() > 0){
            downloadList.clear();
        }
        // Both maps are replaced on every call, so state from an earlier batch never carries over.
        selectFiles = new HashMap<String, Integer>();
        folderState = new HashMap<String, Boolean>();
        boolean containedFolder = false;
        List<FileItem> choosenFileList = getFileItemList();
        if(choosenFileList != null){
            for (FileItem fileItem : choosenFileList) {
                // Any single item without the "download" privilege aborts the batch. In that case
                // neither the transfer nor the tracking call below runs.
                if (!fileItem.getPrivileges().contains("download")) {
                    showOperateToast("你没有下载权限！");
                    return;
                }
                // Folders are not added to downloadList. Each gets a selectFiles entry of 0 and a
                // folderState entry of false, and its id is queued on fileWaiting for a child-file
                // request.
                if (fileItem.isFolder()) {// 如果是文件夹
                    containedFolder = true;
                    selectFiles.put(fileItem.getId(), 0);
                    folderState.put(fileItem.getId(), false);

                    fileWaiting.push(fileItem.getId());
                } else {
                    downloadList.add(fileItem);
                }
            }

            if (!containedFolder) {
                toTransforActivity();
            }else{
                // pop() cannot hit an empty stack here, because containedFolder is only set right
                // after a push. One folder is requested now, and any further folder ids stay on
                // fileWaiting.
                currentReqestFileId = fileWaiting.pop();
                if(currentReqestFileId!=null){
                    mDocumentService.getChildFiles(this, currentReqestFileId);
                }
            }
        }
        TrackingUtil.setTrackCollect("12","1201206");
    }

    public static Dialog showFileMoreOperateDialog(
            Activity activity,
            String filerename_txt,
            String filecollect_txt,
            String filemove_txt,
            View.OnClickListener clicker) {
        Dialog dialog = DialogUtil.showDialog(activity,
                activity.getLayoutInflater().inflate(R.layout.file_more_dialog, null),
                "");
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_rename = (TextView) dialog.findViewById(R.id.file_rename);
        if (filerename_txt != null) {
            txt_rename.setText(filerename_txt);
        }
        LinearLayout layout_rename = (LinearLayout) dialog.findViewById(R.id.file_renamelay);
        layout_rename.setOnClickListener(clicker);
        TextView txt_collect = (TextView) dialog.findViewById(R.id.file_collect);
        if (filecollect_txt != null) {

            txt_collect.setText(filecollect_txt);
        }
        LinearLayout layout_collect = (LinearLayout) dialog.findViewById(R.id.file_collectlay);
        layout_collect.setOnClickListener(clicker);
        return dialog;
    }

    public static Dialog showFilePublicDialog(
            Activity activity,
            String email_txt,
            String sms_txt,
            String copy_txt,
            View.OnClickListener clicker) {
        Dialog dialog = DialogUtil.showDialog(activity,
                activity.getLayoutInflater().inflate(R.layout.file_public_dialog, null),
                "");
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_email = (TextView) dialog.findViewById(R.id.file_public_email);
        if (email_txt != null) {
            txt_email.setText(email_txt);
        }
        LinearLayout layout_rename = (LinearLayout) dialog.findViewById(R.id.file_public_emaillay);
        layout_rename.setOnClickListener(clicker);
        TextView txt_sms = (TextView) dialog.findViewById(R.id.file_public_sms);
        if (sms_txt != null) {

            txt_sms.setText(sms_txt);
        }
        LinearLayout layout_sms = (LinearLayout) dialog.findViewById(R.id.file_public_smslay);
        layout_sms.setOnClickListener(clicker);

        TextView txt_copy = (TextView) dialog.findViewById(R.id.file_public_copy);
        if (copy_txt != null) {
            txt_copy.setText(copy_txt);
        }
        LinearLayout layout_copy = (LinearLayout) dialog.findViewById(R.id.file_public_copylay);
        layout_copy.setOnClickListener(clicker);
        return dialog;
    }

    private void startDownloadOnline(Activity activity,
                                     String url,String pathname,String fileId,int fileSize,String fildeExtension) {
        // The target class is read from mDownloadFileService, so that field must be non-null here.
        Intent mIntent = new Intent(activity, mDownloadFileService.getClass());
        mIntent.putExtra("url", url);
        mIntent.putExtra("fullname", pathname);
        mIntent.putExtra("fileid", fileId);
        mIntent.putExtra("fileSize", fileSize);
        mIntent.putExtra("fileExtension", fildeExtension);
        // From API 26 a background app must start the service with startForegroundService. That
        // service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT>=26){
            activity.startForegroundService(mIntent);
        }else {
            activity.startService(mIntent);
        }
        showDownloadDialogOnline(getActivity(), pathname);
    }

    private void showDownloadDialogOnline(Activity activity,final String fileName) {
        mDialog = DialogUtil.showDialog(
                activity,
                activity.getLayoutInflater().inflate(
                        R.layout.downloaddialog_online, null), "scanonline");

        // The dialog cannot be dismissed with back. The exit icon is the only way out, and it also
        // stops the download.
        mDialog.setCancelable(false);
        // 返回
        ImageView mImgExit = (ImageView) mDialog
                .findViewById(R.id.document_quota_title_exit);
        TextView txt = (TextView)mDialog.findViewById(R.id.document_download_online_title_txtv);
        txt.setText(Util.subStringForName(fileName, 8));
        mImgExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                stopDownload(fileName);
            }
        });
        mDownloadProgressBar = (ProgressBar) mDialog.findViewById(R.id.document_download_online_progress);
    }

    /**
     * 停止下载
     */
    private void stopDownload(final String fileName){

        // The partial file is deleted before the worker threads are interrupted.
        deleteTempFile(fileName);
        if(DownloadFileService.mThreads != null && !DownloadFileService.mThreads.isEmpty()){
            for(Thread t:DownloadFileService.mThreads.values()){

                // interrupt() can throw, for example a SecurityException. Catching per thread lets
                // the remaining threads still be interrupted.
                try{
                    t.interrupt();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
        if(mDownloadProsses != null){
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }

        if(mDownloadFileService != null){
            // The static stopDownload is only called while this fragment holds a service
            // reference.
            DownloadFileService.stopDownload();
        }
    }

    private void stopUpload(){
        isDocumentUpload = false;
        if(mDownloadProsses != null){
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        if(mDocumentService != null && mDocumentService.mRequestAPI != null){
            // Clearing isRun on the request API stops the upload loop. isDocumentUpload is reset
            // first so other screens see no upload in progress.
            mDocumentService.mRequestAPI.setIsRun(false);
        }
    }

    /**
     * 显示菜单弹出窗口
     */
    private void showMorePopupWindows(View parent){

        View lay_view = getActivity().findViewById(R.id.multi_layout);
        int[] location = new int[2];

        TextView txt_rename = (TextView) menuMoreView.findViewById(R.id.file_rename_op);
        View line_txt_rename = menuMoreView.findViewById(R.id.file_rename_op_below);

        TextView txt_sendmsg = (TextView)menuMoreView.findViewById(R.id.file_op_send_msg);

        View line_txt_below_sendmsg = menuMoreView.findViewById(R.id.file_op_send_msg_below);

        TextView txt_offline = (TextView)menuMoreView.findViewById(R.id.file_offline_op);
        View line_txt_below_collect = menuMoreView.findViewById(R.id.file_collect_op_below);


        //判断是否只有一个文件,是,显示重命名按钮,否,隐藏
        if(chooseNum>1){
            txt_rename.setVisibility(View.GONE);
            line_txt_rename.setVisibility(View.GONE);
        }
        else{
            txt_rename.setVisibility(View.VISIBLE);
            line_txt_rename.setVisibility(View.VISIBLE);
        }
        //取选中的项
        if(getSelectedFiles()!=null&&getSelectedFiles().size()>0){
            mFileCreateTaskTxt.setVisibility(View.VISIBLE);
            txt_sendmsg.setVisibility(View.VISIBLE);
            line_txt_below_sendmsg.setVisibility(View.VISIBLE);
        }else {
            mFileCreateTaskTxt.setVisibility(View.GONE);
            txt_sendmsg.setVisibility(View.GONE);
            line_txt_below_sendmsg.setVisibility(View.GONE);
        }


        List<FileItem> selectedFile = getSelectedFiles();
        // Offline is offered only for a non-empty selection that Util.isCanOffline accepts.
        if(!StringUtil.isListEmpty(selectedFile)&&Util.isCanOffline(selectedFile))
        {
            txt_offline.setVisibility(View.VISIBLE);
            line_txt_below_collect.setVisibility(View.VISIBLE);
        }else
        {
            txt_offline.setVisibility(View.GONE);
            line_txt_below_collect.setVisibility(View.GONE);
        }

        // Measuring with UNSPECIFIED gives the popup's natural height before it is shown. That
        // height is needed to place it above multi_layout.
        menuMoreView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        lay_view.getLocationOnScreen(location);

        // Places the popup's bottom edge 1 px above the top of multi_layout. Example: layout top
        // at y=1800 and popup height 400 gives y=1399.
        menuMore.showAtLocation(lay_view, Gravity.NO_GRAVITY,
                location[0], location[1]
                        - menuMore.getContentView().getMeasuredHeight()
                        - 1);
    }

    /**
     * Static list backing the adapter. It outlives any single fragment instance and is not cleared
     * in onDestroy.
     */
    private static List<FileItem> files = new ArrayList<FileItem>();

    private void showSelectPopupWindows(){
        menuSelect.showAtLocation(getActivity().findViewById(R.id.main),
                Gravity.BOTTOM, 0, 0);
    }

    /**
     * Selection mode flag and count are static for the same reason, so they persist across
     * fragment recreation.
     */
    private static boolean chooseImg_visible;
    private static int chooseNum = 0;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Only rows whose view id is file_item enter selection mode. Without network nothing
        // changes.
        if(view.getId() != R.id.file_item){
            return false;
        }
        if (NetworkUtil.isAvailable(getActivity())) {
            chooseImg_visible = true;
            initViews(files);
            adapter.notifyDataSetChanged();

            showSelectPopupWindows();
            chooseTitleStr = getString(R.string.document_title_text3);
            isChooseTitle = true;
            setChooseTitle(getActivity());
        }
        // Returning false leaves the long press unconsumed, so the list can still deliver an item
        // click on release. Because chooseImg_visible is already true by then, that click takes
        // the selection branch.
        return false;
    }
    private void isCanLookUpOnLine(FileItem item){
        mDocumentService.isCanLookup(item.getId(),this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtil.isAvailable(getActivity())) {
            showOperateToast(getString(R.string.network_unable));
            return;
        }
        if (view.getId() != R.id.file_item) {
            return;
        }
        // position indexes files directly, so the list must not have header rows that shift
        // positions.
        if (!chooseImg_visible) {// 点击下级目录
            if(files.get(position).isFolder()){
                openFolder(position);
            }else{
                currentClickFileItemPosition = position;
                FileSuffixEnum fileType =FileSuffixEnum.getBySuffix(files.get(position).getExtension());

                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_MODEL_FILE);
                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_OFFICE_FILE);
                FileTypeEnum.isSelf(fileType.getFileTypeMark(), FileTypeEnum.FT_IMAGE_FILE);
                openFileInInnerBrowser(position, fileType);
                TrackingUtil.setTrackCollect("12","1201005");
            }
        } else {// 已出现选择框
            CheckBox chekcBox_Choose = (CheckBox) view.findViewById(R.id.iv_file_choose);
            if (!chekcBox_Choose.isChecked()) {
                chekcBox_Choose.setChecked(true);
                // chooseNum follows the checkbox state: +1 on check, -1 on uncheck. It is static,
                // so it is shared by every instance of this fragment.
                chooseNum++;
                view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
            } else {
                chekcBox_Choose.setChecked(false);
                chooseNum--;
                view.setBackgroundColor(Color.WHITE);
            }
            chooseTitleStr = getString(R.string.document_title_text3);
            // checkBoxList.size() is taken as the total row count. When every row is checked the
            // title switches to text4, otherwise it stays text3.
            if (chooseNum == checkBoxList.size()) {
                chooseTitleStr = getString(R.string.document_title_text4);
            }
            else if (chooseNum == 0) {
                chooseTitleStr = getString(R.string.document_title_text3);
            }

            adapter.notifyDataSetChanged();
            setChooseTitle(getActivity());
        }
    }


    private void openFileInInnerBrowser(int position,FileSuffixEnum fileType){

        Intent intent = new Intent();

        String onlineUrl="";
        String fileId = files.get(position).getId();
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", files.get(position).getFullName());
        intent.putExtra("revisionNumber", files.get(position).getRevisionNumber());
        intent.putExtra("modelId",files.get(position).getModelId());
        onlineUrl = fileType.getOnlinePreviewUrl(fileId);


        intent.putExtra("url", onlineUrl);
        intent.putExtra("isShowRightIcon",true);
        intent.setClass(getActivity(), ModelBrowser.class);
        startActivity(intent);
    }
    /**
     * 打开文件夹
     */
    private void openFolder(int position){
        currentClickFileItemPosition = position;
        // parentIdStack, titleStack and mPage grow together on each folder opened, so they must be
        // popped together when going back.
        parentIdStack.push(files.get(position).getId());
        mDocument_progress_layout.setVisibility(View.VISIBLE);

        // Any existing loading dialog is dismissed before a new one is shown, so progress dialogs
        // do not stack.
        dimssLoading();
        ProgressUtil.showProgressDialog(getActivity(), "加载中...");

        mDocumentService.getPrivacyFolderChild(files.get(position).getId(), this);
        parentItem = files.get(position);
        mPage++;
        titleStr = files.get(position).getName();

        titleStack.push(titleStr);
        isChooseTitle = false;
        setTitle(getActivity());
        // Opening a folder always leaves selection mode.
        chooseImg_visible = false;
    }

    private void sharePlat(int platFlag) {
        if (NetworkUtil.isAvailable(getActivity())) {// 有网络
            PlatFlag  = platFlag;
            fileShareDialog.dismiss();
            shareFile();
        } else {// 没网络
            showOperateToast(getString(R.string.network_unable));
        }
    }


    /**
     * 分享文件
     */
    private void shareFile() {
        ArrayList<String> fileIdList = getFileIdList();
        if(fileIdList == null || fileIdList.size() <= 0){
            return;
        }
        FileShareRequestBean fileShareRequestBean = new FileShareRequestBean();
        fileShareRequestBean.fileIdList = fileIdList;
        // 设置密码
        if (isShareWithPwd) {
            // The password field carries the literal string "true" as a flag, not an actual
            // password.
            fileShareRequestBean.password = "true";
        }
        // 设置权限
        if (isShareDownload || isShareTransform) {
            List<String> privilegeList = new ArrayList<String>();
            if (isShareDownload) {
                privilegeList.add("download");
            }
            if (isShareTransform) {
                privilegeList.add("transfer");
            }
            fileShareRequestBean.privilegeList = privilegeList;
        }
        // 设置有效期
        long fileValid = getFileValid();
        // A non-positive validity leaves expireTime unset.
        if (fileValid > 0) {
            fileShareRequestBean.expireTime = "" + fileValid;
        }
        // 显示进度条
        ProgressUtil.showProgressDialog(getActivity(), getString(R.string.share_get_linking));

        // The request body is one map whose "json" key holds the serialized bean, wrapped in a
        // single-element list.
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> param = new HashMap<String, String>();
        param.put("json", FastJsonUtils.toJson(fileShareRequestBean));

        params.add(param);
        mDocumentService.createFileShare(params,Constants.getWorkspaceId(),this);

    }

    @Override
    public void onDestroy() {
        // All download threads are interrupted and the service is stopped, because they would
        // otherwise outlive the fragment.
        if (DownloadFileService.mThreads != null
                && !DownloadFileService.mThreads.isEmpty()) {
            for (Thread t : DownloadFileService.mThreads.values()) {

                try {
                    t.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        if(mDownloadFileService != null){
            DownloadFileService.stopDownload();
            mDownloadFileService.stopSelf();
            mDownloadFileService.onDestroy();
            mDownloadFileService = null;
        }
        mDownloadProsses = null;
        mRootView = null;
        menu = null;
        menuSelect = null;

        menuWindow = null;
        // Static flags outlive the instance, so they are reset here to avoid leaking state into
        // the next fragment.
        isGetDocumentList = false;
        isDocumentUpload = false;
        isExit = false;
        mTencent = null;

        UnRegisterDownloadAttachmentReciver();
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The service is created lazily on first resume and reused after that.
        if(mDocumentService == null)
            mDocumentService = new DocumentService(getActivity());
        super.onResume();
    }

    @Override
    public void onStop() {
        // These statics are cleared whenever the fragment stops, so a later visit starts from the
        // root, not the collect page.
        isFromCollectPage = false;
        parentId = null;
        super.onStop();
    }

    /**
     * Sends a synthetic tap (down then up at 0,0) 100 ms later, so the field takes focus after
     * layout. The Handler uses the calling thread's looper, so this must be called on the main
     * thread.
     */
    static private void setKeyboardFocus(final EditText primaryTextField) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }


    public void refreshCurrentView(){
        // The adapter is re-pointed at the shared static list and reattached to the list view.
        // This redraws rows from files as they are now.
        adapter.files =files;
        initViews(files);
        lv_files.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }
}
