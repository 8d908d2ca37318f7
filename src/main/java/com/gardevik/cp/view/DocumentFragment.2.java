/*
 * Runs the cloud-document list screen: it browses the user's root folder, subfolders, public files
 * and favourites, and it starts uploads, downloads, folder creation, renames, deletes, favourite
 * and public changes, share links and model previews. Click listeners check network state and
 * permissions, then call DocumentService with this fragment as the callback. mHandler then applies
 * each result by `msg.what` to the shared static `files` list, rebuilds the adapter and ListView,
 * and keeps `viewStack`, `titleStack` and `folderList` in step. The single-item listeners and
 * result cases expect `currentClickFileItemPosition` to index the chosen item in `files`. An empty
 * `parentIdStack` means the user is at the root, and there `isPrivileges` decides upload and
 * create rights instead of `parentItem`.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 文件列表页面，处理上传、下载、删除、重命名、新建文件夹与分享等操作。
 */
@SuppressLint({"NewApi", "ResourceAsColor"})
public class DocumentFragment extends Fragment implements View.OnClickListener,
        ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener,
        AdapterView.OnItemLongClickListener {
    // Message code for a failed request. mHandler closes every progress indicator, unlocks the
    // loading frame and shows a long network toast.
    private final int NET_ERROR = -1;
    private DownloadFileService mDownloadFileService = new DownloadFileService();
    private PullDownView mPullDownView;
    // Bottom bar used in multi-select mode. After a successful delete or rename it is hidden and
    // `mTabHost` is shown again.
    private LinearLayout muti_layout;
    // Placeholder shown in place of the list whenever `files` is empty after a handler message.
    private LinearLayout mDocument_emptylayout;
    // Header row. It is made visible when the root folder loads and hidden when a subfolder's
    // children load.
    private LinearLayout title_layout;
    // Container of the file list. It is shown or hidden opposite to `mDocument_emptylayout` at the
    // end of every handler message.
    private FrameLayout mlv_frameLayout;
    // Tab label for "my documents". `documentListener` colours it blue with the pressed
    // background, and `publicListener` resets it to black.
    private TextView document_tv;
    private TextView collect_tv;
    // Inline loading area. It is shown while delete, create or rename requests run, and hidden
    // when list results or errors arrive.
    private LinearLayout mDocument_progress_layout;
    // Image shown for an empty list only at top level (`mPage == 0`) on the "my documents" tab
    // (`currentPageTag == 0`).
    private ImageView fileRootImg;
    // Text notice layout shown for an empty list in every case except the empty root of "my
    // documents".
    private LinearLayout fileNotionLayout;
    // Receives a page-specific message: no files, no public files or no favourites, chosen by
    // `currentPageTag` 0, 1 or 2.
    private TextView fileNotioinTextView;
    // Static upload-in-progress flag. It is cleared when either upload-success message arrives.
    public static boolean isDocumentUpload = false;
    // Adapter backing `lv_files`. Each result case reassigns `adapter.files` and sets the adapter
    // on the list again before notifying.
    private MyFileItemAdapter adapter;
    // Static record of the last opened file. The model-preview result reads its id, name and
    // revision number when it starts `ModelBrowser`.
    private static FileItem currentClickFile;
    // Static upload and create right for the root level. In subfolders, the `"create"` entry of
    // `parentItem.getPrivileges()` is checked instead.
    public static boolean isPrivileges = false;
    private ListView lv_files;
    // Index into `files` of the item that the single-item actions act on. It is also used to
    // restore the list scroll position after reloads and edits.
    private int currentClickFileItemPosition;
    // 显示顶级文件夹目录还是打开的文件夹
    public int mPage = 0;
    // 当前页（我的或分享或收藏）
    public int currentPageTag;
    // Title pushed on `titleStack` whenever the root, public or favourites list loads.
    private String titleStr = "";
    // Chooses how a public link is sent once `FILEPUBLIC` returns: 0 opens email, 1 opens a text
    // message, and any other value copies the link to the clipboard.
    public int publicStyle;

    // 当前列表中的文件夹
    private List<FileItem> folderList = new ArrayList<FileItem>();
    // Static switch for selection mode. `batchListener` sets it to true before rebuilding the list
    // through `initViews`.
    private static boolean chooseImg_visible = false;
    // Tab bar swapped with `muti_layout`. The delete and rename results make it visible again.
    private FragmentTabHost mTabHost;
    // Context used for the per-user `"wifiOnly"` preference and to obtain the clipboard service.
    private Context context;
    // WeChat API handle. The share result checks `isWXAppInstalled()` before sending a text
    // message through it.
    private IWXAPI api;

    // Download dialog. When a download finishes or fails it is dismissed and set to null, together
    // with `mDownloadProsses`.
    private Dialog mDialog;
    // Local path of the file being uploaded. After an upload succeeds it is passed to `copyFile`
    // and then cleared.
    private String mFilePath;
    private DownloadImageView mDownloadProsses;
    // Files handed to `FileTransferActivity` for download. A single download clears it first, and
    // the batch folder walk in `GETCHILDFILES` fills it.
    private List<FileItem> downloadList = new ArrayList<FileItem>();
    // 下载消息
    private final int DOWNLOAD_START = 1;
    // Progress message. `arg1` carries the value given to `mDownloadProgressBar.setProgress`.
    private final int DOWNLOAD_PROGRESS = 2;
    // Completion message. `obj` holds the file name, which is appended to
    // `FileDownloadService.SD_PATH` to open the downloaded file.
    private final int DOWNLOAD_DONE = 3;
    // Failure message. `obj` holds the file name, whose temp file is deleted and whose download is
    // stopped.
    private final int DOWNLOAD_FAILURE = 4;

    // Optional progress bar. `DOWNLOAD_START` sets its maximum from `arg1`, and both download
    // cases skip it while it is null.
    private ProgressBar mDownloadProgressBar = null;

    // Performs every network request. Each call is given `DocumentFragment.this` as its
    // ThreadCallback.
    private DocumentService mDocumentService;
    // 标题
    private String chooseTitleStr = null;
    // Static count shown in the selection title. It is reset to 0 when a list is refreshed while
    // selection mode is on.
    private static int chooseNum = 0;
    // Static flag for selection mode. After a pull refresh of any list, it makes the handler
    // restore the selection title with a count of zero.
    public static boolean isChooseTitle = false;
    // 下拉是否刷新
    private boolean isRefresh;

    // 分享是否带密码
    private boolean isShareWithPwd = false;

    // 复选框
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

    // 存放当前文件列表
    private static List<FileItem> files = new ArrayList<FileItem>();

    // Static QQ SDK handle used to send share links through `shareToQQ`.
    public static Tencent mTencent;

    // 排序
    private final int SORTSTATE_MAX = 1;
    // Comparison result constants: -1 for less, and 1 or 0 on the neighbouring lines for greater
    // and equal.
    private final int SORTSTATE_MIN = -1;
    private final int SORTSTATE_EQUALS = 0;

    // 记录当前需要请求的id
    private String currentReqestFileId;
    // 存储各层级的文件列表
    private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
    // 存储各层级的父文件夹id
    public Stack<String> parentIdStack = new Stack<String>();
    // 存储当前标题(根据页面和层级)
    public Stack<String> titleStack = new Stack<String>();
    // 批量操作选中的文件id及其所在层级
    private Map<String, Integer> selectFiles;
    // Batch-download bookkeeping that maps each folder id to whether its children have arrived.
    // `GETCHILDFILES` marks entries true and requests the next false one.
    private Map<String, Boolean> folderState;

    // 等待请求的文件夹集合
    private Stack<String> fileWaiting = new Stack<String>();

    // The folder currently opened. Below the root, upload and create are allowed only when its
    // privileges string contains `"create"`.
    private FileItem parentItem;

    // Shared confirmation dialog for using mobile data. Each of the four listeners below dismisses
    // it first.
    Dialog setWifiDialog;
    // Proceed branch of the mobile-data prompt for downloads. It dismisses the dialog, wraps
    // `downloadList` in a FileItemTransportObject under `"list"` and opens FileTransferActivity
    // with `transferType` 0.
    private View.OnClickListener mCancelSetWifiClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setWifiDialog.dismiss();
            Intent downloadItent = new Intent();
            downloadItent.setClass(getActivity(), FileTransferActivity.class);
            FileItemTransportObject myTrans = new FileItemTransportObject(downloadList);
            Bundle downloadBundle = new Bundle();
            downloadBundle.putSerializable("list", myTrans);
            downloadBundle.putInt("transferType", 0);
            downloadItent.putExtras(downloadBundle);
            getActivity().startActivity(downloadItent);
        }
    };

    // Dismisses the mobile-data prompt without starting anything.
    private View.OnClickListener mSetWifiClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setWifiDialog.dismiss();
        }
    };
    // Cancel branch of the mobile-data prompt for uploads. It only closes the dialog.
    private View.OnClickListener mCancelUploadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setWifiDialog.dismiss();
        }
    };

    // Continue branch of the mobile-data prompt for uploads. It closes the dialog and opens the
    // upload picker.
    private View.OnClickListener mGoonUploadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setWifiDialog.dismiss();
            showUploadFile(getActivity());
        }
    };


    // Upload entry from the menu. It requires a network, then an upload right, then either Wi-Fi
    // or the `"wifiOnly"` setting switched off; otherwise it asks before uploading over mobile
    // data.
    private OnClickListener putListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogUtil.dismissPopupWindow(getActivity());
            if (NetworkUtil.isAvailable(getActivity())) {
                boolean isChecked;
                // The preference is stored per `Constants.currentUsername`. A null result, meaning
                // the setting was never stored, is treated as false.
                Object isCheckedObj = SharedPrefUtil.getState(context, Boolean.class, Constants.currentUsername, "wifiOnly");
                if (isCheckedObj == null) {
                    isChecked = false;
                } else {
                    isChecked = (boolean) isCheckedObj;
                }

                // An empty `parentIdStack` means the root list, where the static `isPrivileges`
                // decides the upload right.
                if (parentIdStack != null && parentIdStack.size() == 0) {
                    if (isPrivileges) {
                        // On Wi-Fi, or when `"wifiOnly"` is off, the picker opens at once. For
                        // example, on mobile data with `"wifiOnly"` true, the confirmation dialog
                        // appears instead.
                        if (NetworkUtil.isWifiNet(getActivity()) || !isChecked) {
                            showUploadFile(getActivity());
                        } else {
                            setWifiDialog = DialogUtil.showCommonDialog(getActivity(), getString(R.string.reminder), "非WiFi环境下将消耗您的流量，是否继续？", "",
                                    "取消", "继续", mCancelUploadListener, mGoonUploadListener);
                        }
                    } else {
                        showOperateToast("你没有上传权限！");
                    }
                } else {
                    // Inside a folder the right comes from `parentItem`. A null `parentItem` or a
                    // privileges string without `"create"` shows the no-permission toast.
                    if (parentItem != null
                            && parentItem.getPrivileges().contains("create")) {
                        if (NetworkUtil.isWifiNet(getActivity()) || !isChecked) {
                            showUploadFile(getActivity());
                        } else {
                            setWifiDialog = DialogUtil.showCommonDialog(getActivity(), getString(R.string.reminder), "非WiFi环境下将消耗您的流量，是否继续？", "",
                                    "取消", "继续", mCancelUploadListener, mGoonUploadListener);
                        }
                    } else {
                        showOperateToast("你没有上传权限！");
                    }
                }
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Opens the transfer screen with `transferType` 0 and no file list, to show transfers that
    // already exist.
    private OnClickListener transferListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            Intent downloadItent = new Intent();
            downloadItent.setClass(getActivity(), FileTransferActivity.class);
            Bundle downloadBundle = new Bundle();
            downloadBundle.putInt("transferType", 0);
            downloadItent.putExtras(downloadBundle);
            getActivity().startActivity(downloadItent);
        }
    };

    // Closes the menu and opens the share-management screen.
    private OnClickListener shareListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            Intent fileShareIntent = new Intent();
            fileShareIntent.setClass(getActivity(), FileShareActivity.class);
            getActivity().startActivity(fileShareIntent);
        }
    };

    // Closes the menu and opens the favourites screen.
    private OnClickListener collectListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            Intent fileCollectIntent = new Intent();
            fileCollectIntent.setClass(getActivity(), FileCollectActivity.class);
            getActivity().startActivity(fileCollectIntent);
        }
    };


    // Shows a two-item drop-down. The labels map by position to `sortByNameListener` and
    // `sortByTimeListener`.
    private OnClickListener sortListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            DialogUtil.showDropDownWindow(getActivity(), v,
                    R.layout.dropdown_dialog,
                    new String[]{
                            getActivity()
                                    .getString(R.string.sortwin_title_text1),
                            getActivity()
                                    .getString(R.string.sortwin_title_text2)},
                    new OnClickListener[]{sortByNameListener, sortByTimeListener},
                    2, 0);
        }
    };

    // Sorts `files` in place by type 0, the name option, then rebinds the adapter and list so the
    // new order shows.
    private OnClickListener sortByNameListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            sortDataByType(0);
            adapter.files = files;
            initViews(files);
            lv_files.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }
    };

    // Same steps as the name sort, but with sort type 1, the time option.
    private OnClickListener sortByTimeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            sortDataByType(1);
            adapter.files = files;
            initViews(files);
            lv_files.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    };


    // New-folder entry. It uses the same network and permission rules as upload: `isPrivileges` at
    // the root, and `parentItem`'s `"create"` below it.
    private OnClickListener createListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            if (NetworkUtil.isAvailable(getActivity())) {
                if (parentIdStack != null && parentIdStack.size() == 0) {
                    if (isPrivileges) {
                        createFileDialog = DialogUtil.showCreateFileDialog(
                                getActivity(),
                                getString(R.string.createfolder_dialog_title),
                                getString(R.string.cancel),
                                getString(R.string.createfolder_dialog_info_sure),
                                createFileDialogCancelListener, createFileListener);
                        // The name field is made focusable in both modes and given focus, so
                        // `setKeyboardFocus` can bring up the keyboard on it.
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .setFocusable(true);
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .setFocusableInTouchMode(true);
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .requestFocus();
                        setKeyboardFocus((EditText) createFileDialog
                                .findViewById(R.id.createfiledialog_editetext));
                    } else {
                        showOperateToast("你没有创建权限！");
                    }
                } else {
                    if (parentItem != null
                            && parentItem.getPrivileges().contains("create")) {
                        // Subfolder branch. It builds the same dialog, focus and keyboard setup as
                        // the root branch.
                        createFileDialog = DialogUtil.showCreateFileDialog(
                                getActivity(),
                                getString(R.string.createfolder_dialog_title),
                                getString(R.string.cancel),
                                getString(R.string.createfolder_dialog_info_sure),
                                createFileDialogCancelListener, createFileListener);
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .setFocusable(true);
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .setFocusableInTouchMode(true);
                        createFileDialog
                                .findViewById(R.id.createfiledialog_editetext)
                                .requestFocus();
                        setKeyboardFocus((EditText) createFileDialog
                                .findViewById(R.id.createfiledialog_editetext));
                    } else {
                        showOperateToast("你没有创建权限！");
                    }
                }
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Enters selection mode only with a network. It shows the selection controls through
    // `initViews` and sets the selection title.
    private OnClickListener batchListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            if (NetworkUtil.isAvailable(getActivity())) {
                chooseImg_visible = true;
                initViews(files);
                adapter.notifyDataSetChanged();
                chooseTitleStr = getString(R.string.document_title_text3);
                isChooseTitle = true;
                setChooseTitle(getActivity());
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Requests the storage quota. `GETQUOTA` in mHandler shows the result.
    private OnClickListener capacityListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(getActivity());
            if (NetworkUtil.isAvailable(getActivity())) {
                mDocumentService.getDocumentQuota(DocumentFragment.this);
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Switches to "my documents" (`currentPageTag` 0). `isRefresh` is set so the root result
    // replaces the top of `viewStack` and `titleStack` instead of pushing a new level.
    private OnClickListener documentListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            document_tv.setTextColor(Color.parseColor("#2980b9"));
            document_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
            collect_tv.setTextColor(getResources().getColor(R.color.black));
            collect_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);

            DialogUtil.dismissPopupWindow(getActivity());
            ProgressUtil.showProgressDialog(getActivity(), "加载中...");
            isRefresh = true;
            currentPageTag = 0;
            mDocumentService.getPrivacyRootFolder(DocumentFragment.this);
        }
    };

    // Switches to public files (`currentPageTag` 1). Both tab labels are reset to the default
    // style, and the result again replaces the stack tops.
    private OnClickListener publicListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            document_tv.setTextColor(getResources().getColor(R.color.black));
            document_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
            collect_tv.setTextColor(getResources().getColor(R.color.black));
            collect_tv.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
            DialogUtil.dismissPopupWindow(getActivity());
            ProgressUtil.showProgressDialog(getActivity(), "加载中...");
            isRefresh = true;
            currentPageTag = 1;
            mDocumentService.getPublicFiles(DocumentFragment.this);
        }
    };

    /**
     * 切换分享链接是否带访问密码
     */
    private OnClickListener generatePwdListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only a CheckBox source changes the flag, which copies the box's checked state. Any
            // other view leaves it as it was.
            if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    isShareWithPwd = true;
                } else {
                    isShareWithPwd = false;
                }
            }
        }
    };

    // Share by copying the link. It closes the share dialog, shows a progress dialog and requests
    // a share for the ids from `getFileIdStr("")`, optionally with a password. `share_to` tells
    // the `CREATEFILESHARE` case what to do with the link.
    private OnClickListener copyLinkListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NetworkUtil
                    .isAvailable(DocumentFragment.this.getActivity())) {
                fileShareDialog.dismiss();
                ProgressUtil.showProgressDialog(
                        DocumentFragment.this.getActivity(),
                        getString(R.string.share_get_linking));
                mDocumentService.shareFile(getFileIdStr(""),
                        isShareWithPwd, DocumentFragment.this);
                share_to = "copy";
            } else {
                DocumentFragment.this
                        .showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Same share request as copying, but the returned link goes to a WeChat chat.
    private OnClickListener weixinListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NetworkUtil
                    .isAvailable(DocumentFragment.this.getActivity())) {
                fileShareDialog.dismiss();
                ProgressUtil.showProgressDialog(
                        DocumentFragment.this.getActivity(),
                        getString(R.string.share_get_linking));
                mDocumentService.shareFile(getFileIdStr(""),
                        isShareWithPwd, DocumentFragment.this);
                share_to = "wechat";
            } else {
                DocumentFragment.this
                        .showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Same share request, with the result sent through the QQ SDK.
    private OnClickListener qqListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NetworkUtil
                    .isAvailable(DocumentFragment.this.getActivity())) {
                fileShareDialog.dismiss();
                ProgressUtil.showProgressDialog(
                        DocumentFragment.this.getActivity(),
                        getString(R.string.share_get_linking));
                mDocumentService.shareFile(getFileIdStr(""),
                        isShareWithPwd, DocumentFragment.this);
                share_to = "qq";
            } else {
                DocumentFragment.this
                        .showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Same share request, with the result sent through an email chooser.
    private OnClickListener emailListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NetworkUtil
                    .isAvailable(DocumentFragment.this.getActivity())) {
                fileShareDialog.dismiss();
                ProgressUtil.showProgressDialog(
                        DocumentFragment.this.getActivity(),
                        getString(R.string.share_get_linking));
                mDocumentService.shareFile(getFileIdStr(""),
                        isShareWithPwd, DocumentFragment.this);
                share_to = "email";
            } else {
                DocumentFragment.this
                        .showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Delivery target of the next share result: `"copy"`, `"wechat"` or `"qq"`. Any other value,
    // including `"email"`, takes the email branch.
    private String share_to;

    OnClickListener fileDeleteDialogCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            fileDeleteDialog.dismiss();
        }
    };

    // Confirmation dialog used for both the single delete and the batch delete.
    Dialog fileDeleteDialog;

    OnClickListener createFileDialogCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            createFileDialog.dismiss();
        }
    };

    // New-folder name dialog. `createFileListener` reads its `createfiledialog_editetext` field.
    Dialog createFileDialog;

    OnClickListener fileRenameDialogCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            fileRenameDialog.dismiss();
        }
    };

    // Rename dialog. `fileRenameListener` reads its `filerenamedialog_editetext` field.
    Dialog fileRenameDialog;

    OnClickListener fileDownloadDialogCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            fileDownloadDialog.dismiss();
        }
    };

    Dialog fileDownloadDialog;
    Dialog fileShareDialog;

    /**
     * 删除单文件事件
     */
    OnClickListener deleteFileListener = new View.OnClickListener() {
        // Unlike the batch delete, this runs without a network check.
        public void onClick(View v) {
            fileDeleteDialog.dismiss();
            mDocument_progress_layout.setVisibility(View.VISIBLE);
            setLoadingFrame(true);
            // Sends the single item's id through `getFileIdStr` and locks the screen with the
            // loading frame until the `DELETEFILE` result arrives.
            mDocumentService
                    .deleteFile(
                            getFileIdStr(files.get(currentClickFileItemPosition)
                                    .getId()),
                            DocumentFragment.this);
            // At top level the folder is removed from `folderList` as soon as the request is sent,
            // before the server answers.
            if (mPage == 0 && files.get(currentClickFileItemPosition).isFolder()) {
                folderList.remove(files.get(currentClickFileItemPosition));
            }
        }
    };

    // Batch delete of every checked item. The dialog is dismissed before the network check, so
    // without a network only a toast remains.
    OnClickListener deleteMultiFileListener = new View.OnClickListener() {
        public void onClick(View v) {
            fileDeleteDialog.dismiss();
            if (NetworkUtil.isAvailable(getActivity())) {
                mDocument_progress_layout.setVisibility(View.VISIBLE);
                setLoadingFrame(true);
                mDocumentService.deleteFile(getFileIdStr(""),
                        DocumentFragment.this);
                if (mPage == 0 && checkBoxList.size() > 0) {
                    for (CheckBox checkBox : checkBoxList) {
                        if (checkBox.isChecked()) {
                            // Each CheckBox's tag holds its row's position in `files` as a string.
                            // Parsing it gives the item to drop from `folderList`.
                            FileItem fileItem = files.get(Integer
                                    .parseInt(checkBox.getTag().toString()));
                            if (fileItem.isFolder()) {
                                folderList.remove(fileItem);
                            }
                        }
                    }
                }
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    /**
     * 创建文件夹事件
     */
    OnClickListener createFileListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // The new name must not match an existing folder's name exactly, with case
                // counted. Only folders are compared, so a file of the same name does not block
                // it.
                EditText xinjianEt = (EditText) createFileDialog
                        .findViewById(R.id.createfiledialog_editetext);
                for (FileItem fileItem : files) {
                    if (fileItem.isFolder()
                            && fileItem.getName().equals(
                            xinjianEt.getText().toString())) {
                        showOperateToast(getString(R.string.createfolder_dialog_info1));
                        return;
                    }
                }
                // Rejects names containing any of / * \ < > | " : ? or ;. For example, `a:b` shows
                // the invalid-character toast and keeps the dialog open.
                if (xinjianEt.getText().toString().indexOf('/') != -1
                        || xinjianEt.getText().toString().indexOf('*') != -1
                        || xinjianEt.getText().toString().indexOf('\\') != -1
                        || xinjianEt.getText().toString().indexOf('<') != -1
                        || xinjianEt.getText().toString().indexOf('>') != -1
                        || xinjianEt.getText().toString().indexOf('|') != -1
                        || xinjianEt.getText().toString().indexOf('\"') != -1
                        || xinjianEt.getText().toString().indexOf(':') != -1
                        || xinjianEt.getText().toString().indexOf('?') != -1
                        || xinjianEt.getText().toString().indexOf(';') != -1) {
                    showOperateToast(getString(R.string.createfolder_dialog_info2));
                } else {
                    createFileDialog.dismiss();
                    mDocument_progress_layout.setVisibility(View.VISIBLE);
                    setLoadingFrame(true);
                    // At the root the parent id is empty; otherwise it is the id on top of
                    // `parentIdStack`. The name is URL-encoded as UTF-8 before it is sent.
                    if (parentIdStack != null && parentIdStack.size() == 0) {
                        mDocumentService
                                .createFolder(
                                        "",
                                        URLEncoder.encode(xinjianEt.getText()
                                                .toString(), "UTF-8"),
                                        DocumentFragment.this);
                    } else {
                        mDocumentService
                                .createFolder(
                                        parentIdStack.peek(),
                                        URLEncoder.encode(xinjianEt.getText()
                                                .toString(), "UTF-8"),
                                        DocumentFragment.this);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this catch only logs.
                e.printStackTrace();
            }

        }
    };

    OnClickListener fileRenameListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (NetworkUtil.isAvailable(getActivity())) {
                // Builds the full new name. A folder uses the typed text as is, and a file gets
                // its old extension appended, so typing `report` for a `pdf` file gives
                // `report.pdf`.
                EditText et = (EditText) fileRenameDialog
                        .findViewById(R.id.filerenamedialog_editetext);
                String reName = null;
                if (files.get(currentClickFileItemPosition).isFolder()) {
                    reName = et.getText().toString();
                } else {
                    reName = et
                            .getText()
                            .toString()
                            .concat(".")
                            .concat(files.get(currentClickFileItemPosition)
                                    .getExtension());
                }
                // Rejects the name if another item already has that full name. The item being
                // renamed is skipped by reference, so keeping its own name passes.
                for (FileItem fileItem : files) {
                    if (fileItem.getFullName() != null
                            && fileItem.getFullName().equals(reName)) {
                        if (fileItem != files.get(currentClickFileItemPosition)) {
                            showOperateToast(getString(R.string.rename_dialog_info));
                            return;
                        }
                    }
                }
                // The character check applies only to the typed text, never to the appended
                // extension.
                if (et.getText().toString().indexOf('/') != -1
                        || et.getText().toString().indexOf('*') != -1
                        || et.getText().toString().indexOf('\\') != -1
                        || et.getText().toString().indexOf('<') != -1
                        || et.getText().toString().indexOf('>') != -1
                        || et.getText().toString().indexOf('|') != -1
                        || et.getText().toString().indexOf('\"') != -1
                        || et.getText().toString().indexOf(':') != -1
                        || et.getText().toString().indexOf('?') != -1
                        || et.getText().toString().indexOf(';') != -1) {
                    showOperateToast(getString(R.string.rename_dialog_info1));
                } else {
                    // Whitespace-only input is rejected even for files. For example, `"  "` fails
                    // although the full name would be `"  .pdf"`.
                    if (reName != null && et.getText().toString().trim().equals("")) {
                        showOperateToast(getString(R.string.rename_dialog_info2));
                    } else {
                        fileRenameDialog.dismiss();
                        try {
                            mDocument_progress_layout.setVisibility(View.VISIBLE);
                            setLoadingFrame(true);
                            // The item's id and the encoded full name go to the server.
                            // `FILERENAME` then swaps in the returned item.
                            mDocumentService.fileRename(files
                                            .get(currentClickFileItemPosition).getId(),
                                    URLEncoder.encode(reName, "UTF-8"),
                                    DocumentFragment.this);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                showOperateToast(getString(R.string.network_unable));
            }
        }
    };

    // Starts a single-file download through FileTransferActivity after a 20 MB size check.
    OnClickListener fileDownloadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            fileDownloadDialog.dismiss();
            Intent downloadItent = new Intent();
            downloadItent.setClass(getActivity(), FileTransferActivity.class);
            // Cleared so the transfer screen receives only the current item.
            if (downloadList != null && downloadList.size() > 0) {
                downloadList.clear();
            }
            // 单个文件下载上限 20MB
            if (files.get(currentClickFileItemPosition).getSize() > 20 * 1024 * 1024) {
                // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. For example, a 21,000,000-byte
                // file only shows the notice and nothing is started.
                showOperateToast(getString(R.string.document_download_notice1));
            } else {
                // Exactly one item is sent, wrapped in FileItemTransportObject under `"list"`,
                // with `transferType` 0.
                downloadList.add(files.get(currentClickFileItemPosition));
                FileItemTransportObject myTrans = new FileItemTransportObject(
                        downloadList);
                Bundle downloadBundle = new Bundle();
                downloadBundle.putSerializable("list", myTrans);
                downloadBundle.putInt("transferType", 0);
                downloadItent.putExtras(downloadBundle);
                getActivity().startActivity(downloadItent);
            }
        }
    };

    // Reports the outcome of a QQ share as a green popup: completed, cancelled or error.
    private IUiListener shareQQIUiListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {

            DialogUtil.showPopupGreenwindow(
                    DocumentFragment.this.getActivity(), "分享已完成");
        }

        @Override
        public void onCancel() {
            DialogUtil.showPopupGreenwindow(
                    DocumentFragment.this.getActivity(), "分享已取消");
        }

        @Override
        public void onError(UiError error) {

            DialogUtil.showPopupGreenwindow(
                    DocumentFragment.this.getActivity(), "分享出错");
        }
    };


    // Applies the result of every request on the main thread, keyed by `msg.what`. Each branch
    // updates `files` and then the list, the stacks and the progress views.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before every message, so any open operation menu closes whatever the result.
            dismissOperateMenu(getActivity());
            switch (msg.what) {
                // 上传成功
                case Constants.UPLOADINGFILE:
                    // Upload into a folder succeeded. The item in `obj` is appended to the end of
                    // `files`, and the top of `viewStack` is replaced so this level keeps the new
                    // item.
                    isDocumentUpload = false;
                    mDownloadProsses = null;
                    copyFile(mFilePath);
                    mFilePath = null;
                    files.add((FileItem) msg.obj);
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Popping before pushing keeps the stack depth unchanged; only the list stored
                    // for the current level is swapped.
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    showOperateToast(getString(R.string.upload_success));
                    break;
                // 上传成功
                case Constants.UPLOADINGROOTFILE:
                    // Upload at the root succeeded. The steps are the same as for a folder upload.
                    isDocumentUpload = false;
                    mDownloadProsses = null;
                    copyFile(mFilePath);
                    mFilePath = null;
                    files.add((FileItem) msg.obj);
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    showOperateToast(getString(R.string.upload_success));
                    break;
                // 删除文件结果
                case Constants.DELETEFILE:
                    // `obj` is a map whose `"result"` value must equal `"success"`, ignoring case,
                    // for anything to be removed.
                    HashMap<String, String> hashMap = (HashMap<String, String>) msg.obj;
                    dimssLoading();
                    ArrayList<FileItem> deletList = new ArrayList<FileItem>();
                    if (hashMap.get("result") != null && hashMap.get("result").toString().equalsIgnoreCase("success")) {
                        // The set of items to remove comes from the checked checkboxes, whose tags
                        // index into `files`.
                        if (checkBoxList.size() > 0) {
                            for (CheckBox checkBox : checkBoxList) {
                                if (checkBox.isChecked()) {
                                    int index = Integer.parseInt(checkBox.getTag().toString());
                                    deletList.add(files.get(index));
                                }
                            }
                        }
                        // The iterator's own `remove` allows deleting while looping, and the inner
                        // `break` stops at the first id match.
                        Iterator<FileItem> iter = files.iterator();
                        while (iter.hasNext()) {
                            FileItem item = iter.next();
                            for (FileItem item1 : deletList) {
                                if (item1.getId().equals(item.getId())) {
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                        adapter.files = files;
                        initViews(files);
                        lv_files.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(files);
                        // Leaves selection mode's bottom bar only when both views exist.
                        if (muti_layout != null && mTabHost != null) {
                            mTabHost.setVisibility(View.VISIBLE);
                            muti_layout.setVisibility(View.GONE);
                        }
                        showOperateToast(getString(R.string.delete_file_success));
                    } else {
                        showOperateToast(getString(R.string.delete_file_failure));
                    }
                    break;
                // 重命名文件成功
                case Constants.FILERENAME:
                    // In selection mode the last checked box's tag becomes the position. For
                    // example, with boxes tagged 2 and 5 checked, position 5 is replaced.
                    if (checkBoxList.size() > 0) {
                        for (CheckBox checkBox : checkBoxList) {
                            if (checkBox.isChecked()) {
                                currentClickFileItemPosition = Integer.valueOf(checkBox.getTag().toString());
                            }
                        }
                    }
                    // The returned item replaces the old one at the same index, so the list order
                    // is kept.
                    files.remove(currentClickFileItemPosition);
                    files.add(currentClickFileItemPosition, (FileItem) msg.obj);
                    adapter.files = files;
                    // At top level `folderList` is rebuilt from `files` so it holds the renamed
                    // folder.
                    if (mPage == 0) {
                        folderList.clear();
                    }
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder() && mPage == 0) {
                            folderList.add(fileItem);
                        }
                    }
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    if (muti_layout != null) {
                        mTabHost.setVisibility(View.VISIBLE);
                        muti_layout.setVisibility(View.GONE);
                    }
                    viewStack.push(files);
                    dimssLoading();
                    showOperateToast(getString(R.string.rename_success));

                    // Refreshes the title after the rename, since the list and stacks have
                    // changed.
                    setTitle(getActivity());
                    break;
                // 新建文件夹成功
                case Constants.CREATEFOLDER:
                    // The new folder is inserted at index 0 so it appears first, and at top level
                    // it is also added to `folderList`.
                    if (mPage == 0) {
                        folderList.add((FileItem) msg.obj);
                    }
                    files.add(0, (FileItem) msg.obj);
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    dimssLoading();
                    showOperateToast(getString(R.string.create_success));
                    break;
                //获取首页数据
                case Constants.GETPRIVACYROOTFOLDER:
                    // Root list loaded. `files` is replaced by the returned list, sorted, rebound,
                    // and `folderList` is rebuilt from all of its folders.
                    mDocument_progress_layout.setVisibility(View.GONE);
                    title_layout.setVisibility(View.VISIBLE);
                    files = (ArrayList<FileItem>) msg.obj;
                    sortData();
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    folderList.clear();
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder()) {
                            folderList.add(fileItem);
                        }
                    }
                    // A refresh swaps the tops of `viewStack` and `titleStack`; a first load
                    // pushes a new level. For example, from empty stacks a load leaves depth 1,
                    // and a pull refresh afterwards still leaves depth 1.
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(files);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        titleStack.push(titleStr);
                        // In selection mode the title is reset with a count of 0, since the
                        // reloaded list has nothing checked.
                        if (isChooseTitle == true) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                            chooseNum = 0;
                            setChooseTitle(getActivity());
                        }
                        isRefresh = false;
                    } else {
                        viewStack.push(files);
                        titleStack.push(titleStr);
                        mPullDownView.notifyDidDocument();
                    }
                    dimssLoading();
                    ProgressUtil.dismissProgressDialog();
                    break;
                case Constants.GETPRIVACYFOLDERCHILD:
                    // Folder contents loaded. The header is hidden, and only `viewStack` changes
                    // here; `titleStack` and `folderList` are left as they are.
                    mDocument_progress_layout.setVisibility(View.GONE);
                    title_layout.setVisibility(View.GONE);
                    files = (ArrayList<FileItem>) msg.obj;
                    sortData();
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(files);
                        if (isChooseTitle == true) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                            chooseNum = 0;
                            setChooseTitle(getActivity());
                        }
                        isRefresh = false;
                    } else {
                        viewStack.push(files);
                    }
                    ProgressUtil.dismissProgressDialog();
                    dimssLoading();
                    break;
                case Constants.GETFILEFAVORITES:
                    // Favourites loaded. The stack handling matches the root case, and `setTitle`
                    // runs on both the refresh and the push path.
                    mDocument_progress_layout.setVisibility(View.GONE);
                    files = (ArrayList<FileItem>) msg.obj;
                    sortData();
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(files);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        titleStack.push(titleStr);
                        if (isChooseTitle == true) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                            chooseNum = 0;
                            setChooseTitle(getActivity());
                        }
                        isRefresh = false;
                        setTitle(getActivity());
                    } else {
                        viewStack.push(files);
                        titleStack.push(titleStr);
                        mPullDownView.notifyDidDocument();
                        setTitle(getActivity());
                    }
                    ProgressUtil.dismissProgressDialog();
                    dimssLoading();
                    break;
                case Constants.FILEUNFAVORITE:
                    // Unfavourite result. The item is removed, and the updated copy is put back
                    // only on the "my documents" (0) and public (1) pages, so on favourites (2) it
                    // disappears and later rows move up one.
                    files.remove(currentClickFileItemPosition);
                    if (currentPageTag == 0 || currentPageTag == 1){
                        files.add(currentClickFileItemPosition, (FileItem) msg.obj);
                    }
                    adapter.files = files;
                    if (mPage == 0) {
                        folderList.clear();
                    }
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder() && mPage == 0) {
                            folderList.add(fileItem);
                        }
                    }
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    dimssLoading();
                    break;

                // 收藏结果
                case Constants.FILEFAVORITE:
                    // Favourite result. A non-empty returned list counts as success; null or empty
                    // shows the failure popup.
                    List<FileItem> list = (List<FileItem>) msg.obj;
                    dimssLoading();
                    if (list != null && list.size() > 0) {
                        DialogUtil.showPopupGreenwindow(DocumentFragment.this.getActivity(),
                                getString(R.string.tv_file_op_collect_success));
                    } else {
                        DialogUtil.showPopupGreenwindow(DocumentFragment.this.getActivity(),
                                getString(R.string.tv_file_op_collect_fail));
                    }
                    break;

                case Constants.FILEUNPUBLIC:
                    // Unpublish result. The updated item is put back only on pages 0 and 2, so on
                    // the public page (1) it is dropped.
                    files.remove(currentClickFileItemPosition);
                    if (currentPageTag == 0 || currentPageTag == 2) {
                        files.add(currentClickFileItemPosition, (FileItem) msg.obj);
                    }
                    adapter.files = files;
                    if (mPage == 0) {
                        folderList.clear();
                    }
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder() && mPage == 0) {
                            folderList.add(fileItem);
                        }
                    }
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    dimssLoading();
                    break;
                // 获取公开链接后发送
                case Constants.FILEPUBLIC:
                    // Publish result. The returned item, which carries the public URL, replaces
                    // the old one before `publicStyle` picks email, text message or clipboard.
                    files.remove(currentClickFileItemPosition);
                    files.add(currentClickFileItemPosition, (FileItem) msg.obj);
                    adapter.files = files;
                    if (mPage == 0) {
                        folderList.clear();
                    }
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder() && mPage == 0) {
                            folderList.add(fileItem);
                        }
                    }
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    dimssLoading();
                    if (publicStyle == 0) {
                        // 邮件
                        publicByEmail(files.get(currentClickFileItemPosition).getPublicURL());
                    } else if (publicStyle == 1) {
                        // 短信
                        publicByMessage(files.get(currentClickFileItemPosition).getPublicURL());
                    } else {
                        // 粘贴板
                        publicClipboard(files.get(currentClickFileItemPosition).getPublicURL(), getActivity());
                    }
                    break;
                case Constants.GETPUBLICFILES:
                    // Public list loaded. The stack and title handling is the same as for
                    // favourites.
                    mDocument_progress_layout.setVisibility(View.GONE);
                    files = (ArrayList<FileItem>) msg.obj;
                    sortData();
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(files);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        titleStack.push(titleStr);
                        if (isChooseTitle == true) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                            chooseNum = 0;
                            setChooseTitle(getActivity());
                        }
                        isRefresh = false;
                        setTitle(getActivity());
                    } else {
                        viewStack.push(files);
                        titleStack.push(titleStr);
                        mPullDownView.notifyDidDocument();
                        setTitle(getActivity());
                    }
                    dimssLoading();

                    ProgressUtil.dismissProgressDialog();
                    ProgressUtil.dismissProgressDialog();
                    break;

                // 网络异常
                case NET_ERROR:
                    // Clears the progress dialog, inline loader and loading frame so the screen
                    // becomes usable again.
                    ProgressUtil.dismissProgressDialog();
                    mDocument_progress_layout.setVisibility(View.GONE);
                    setLoadingFrame(false);
                    Toast.makeText(getActivity(),
                            getString(R.string.network_info), Toast.LENGTH_LONG)
                            .show();
                    break;
                // 获取网盘容量信息
                case Constants.GETQUOTA:
                    // `quota` and `used` are parsed as longs from map strings. Each is converted
                    // with `Util.convertFileProgress` and read back as a float to compute the
                    // percentage.
                    HashMap<String, String> hashMapQuota = (HashMap<String, String>) msg.obj;
                    long quota = Long.parseLong(hashMapQuota.get("quota").toString());
                    String maxProgress = Util.convertFileProgress(quota);
                    long used = Long.parseLong(hashMapQuota.get("used").toString());
                    // Percentage = converted used × 100 / converted quota. For example, converted
                    // values 2 and 10 give 2 × 100 / 10 = 20.
                    float progress = (Float.parseFloat(Util.convertFileProgress(used)) * 100) / Float.parseFloat(maxProgress);
                    DialogUtil.showDocumentQuota(DocumentFragment.this.getActivity(),
                            progress, used, quota,
                            getString(R.string.quota));
                    break;
                // 分享链接获取成功
                case Constants.CREATEFILESHARE:
                    // The link is `Constants.http_urlString` followed by the token. The password
                    // is added on a new line unless it is null or the literal text `"null"`.
                    FileShare share = (FileShare) msg.obj;
                    String share_url = Constants.http_urlString + share.getToken();
                    if (share.getPassword() != null
                            && !share.getPassword().equals("null")) {
                        share_url += "\n "
                                + "访问密码：" + share.getPassword();
                    }
                    ProgressUtil.dismissProgressDialog();
                    // `share_to` selects the delivery path; the progress dialog has already been
                    // closed.
                    if (share_to.equals("copy")) {
                        ClipboardManager cmb = (ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(share_url);
                        DialogUtil.showPopupGreenwindow(
                                DocumentFragment.this.getActivity(),
                                getString(R.string.share_success));
                    } else if (share_to.equals("wechat")) {
                        // The early `return` also skips the empty-list update after the switch.
                        if (!api.isWXAppInstalled()) {
                            Toast.makeText(
                                    DocumentFragment.this.getActivity(),
                                    "您还未安装微信客户端", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        // 初始化一个WXTextObject对象
                        WXTextObject textObj = new WXTextObject();
                        // The link travels as plain text, used for both the text object and the
                        // description, and is sent to a chat session.
                        textObj.text = share_url;
                        // 用WXTextObject对象初始化一个WXMediaMessage对象
                        WXMediaMessage msg2 = new WXMediaMessage();
                        msg2.mediaObject = textObj;
                        // 发送文本类型的消息时，title字段不起作用
                        msg2.description = share_url;
                        // 构造一个Req
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                        req.message = msg2;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        // 调用api接口发送数据到微信
                        api.sendReq(req);
                    } else if (share_to.equals("qq")) {

                        // The QQ bundle is rebuilt from the token. The password, if present, goes
                        // in `"summary"` rather than in the title or URL.
                        FileShare share_qq = (FileShare) msg.obj;
                        String share_qq_url = Constants.http_urlString + share_qq.getToken();
                        Bundle bundle = new Bundle();
                        bundle.putString("targetUrl",
                                share_qq_url);
                        bundle.putString("title",
                                share_qq_url);
                        if (share_qq.getPassword() != null
                                && !share_qq.getPassword().equals("null")) {
                            bundle.putString("summary",
                                    "访问密码：" + share_qq.getPassword());
                        }
                        bundle.putString("appName",
                                "??我在测试");
                        bundle.putString("site",
                                "示例云盘YOUR_QQ_APP_ID");
                        mTencent.shareToQQ(DocumentFragment.this.getActivity(),
                                bundle, shareQQIUiListener);
                    } else {
                        // Opens a chooser for any app handling an `ACTION_SEND` with the link as
                        // body, under request code 1001.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        //设置类型
                        email.setType("plain/text");

                        //邮件标题
                        String emailSubject = "来自示例云盘的分享文件";
                        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                        //邮件内容
                        email.putExtra(Intent.EXTRA_TEXT, share_url);

                        //调用系统的邮件系统
                        startActivityForResult(
                                Intent.createChooser(email, "请选择邮件发送软件"), 1001);
                    }
                    break;
                // 获取子文件夹内容（批量下载）
                case Constants.GETCHILDFILES:
                    // One step of the batch folder walk. The folder just fetched is marked done;
                    // its subfolders are queued with a depth and its files go into `downloadList`.
                    List<FileItem> child_list = (List<FileItem>) msg.obj;
                    boolean is_all_back = true;
                    folderState.put(currentReqestFileId, true);
                    for (FileItem file : child_list) {
                        if (file.isFolder()) {
                            fileWaiting.push(file.getId());
                            int folderStage = 0;
                            // Depth is the folder's own stored level + 1, or else its parent's +
                            // 1. For example, if a selected folder is stored at 0, its child
                            // folder gets 1 and a grandchild gets 2, which stops the walk with a
                            // popup.
                            if (selectFiles.get(file.getId()) != null) {
                                folderStage = selectFiles.get(file.getId()) + 1;
                                selectFiles.put(file.getId(), folderStage);

                            } else if(selectFiles.get(file.getParentId())!=null) {
                                folderStage = selectFiles.get(file.getParentId()) + 1;
                                selectFiles.put(file.getId(), folderStage);
                            }
                            if (folderStage >= 2) {
                                DialogUtil.showPopupGreenwindow(DocumentFragment.this.getActivity(), "我们只支持两级深度文件夹下载哦!请进去选择文件夹");
                                // Returning here leaves the walk unfinished and skips the
                                // empty-list update after the switch.
                                return;
                            }
                            folderState.put(file.getId(), false);
                        } else {
                            downloadList.add(file);
                        }
                    }

                    // Finds any folder still not fetched, pops the next waiting id and requests
                    // its children. Only one request is in flight at a time.
                    Iterator<Map.Entry<String, Boolean>> it = folderState.entrySet().iterator();
                    while (it.hasNext()) {
                        if (!it.next().getValue()) {
                            is_all_back = false;
                            currentReqestFileId = fileWaiting.pop();
                            if (currentReqestFileId != null) {
                                mDocumentService.getChildFiles(DocumentFragment.this, currentReqestFileId);
                            }
                            break;
                        }
                    }

                    // When every folder has reported, an empty `downloadList` shows a notice;
                    // otherwise the collected files go to the transfer screen.
                    if (is_all_back) {
                        if (downloadList.size() == 0) {
                            DialogUtil.showPopupGreenwindow(DocumentFragment.this.getActivity(), "此文件夹下没有文件要下载");
                            return;
                        }
                        toTransforActivity();
                    }
                    break;
                // 获取模型信息
                case Constants.ISCANLOOKUP:
                    // Preview check. Only the exact string `"true"` opens ModelBrowser with the
                    // static `currentClickFile`'s id, name and revision; any other value shows the
                    // too-complex notice.
                    ProgressUtil.dismissProgressDialog();
                    String result = (String) msg.obj;
                    if (result.equals("true")) {
                        Intent intent = new Intent();
                        intent.putExtra("fileId", currentClickFile.getId());
                        intent.putExtra("fileName", currentClickFile.getName());
                        intent.putExtra("revisionNumber", currentClickFile.getRevisionNumber());
                        intent.setClass(getActivity(), ModelBrowser.class);
                        startActivity(intent);
                    }else{
                        showOperateToast("模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看");
                    }
                    break;
                case Constants.GETPRIVACYROOTFOLDERERROR:
                    // Root load failed. The handler only clears the progress views, with no toast
                    // and no change to the list.
                    ProgressUtil.dismissProgressDialog();
                    mDocument_progress_layout.setVisibility(View.GONE);
                    setLoadingFrame(false);

                    break;
                // The maximum is set only if a progress bar is attached.
                case DOWNLOAD_START:
                    if (mDownloadProgressBar != null) {
                        mDownloadProgressBar.setMax(msg.arg1);
                    }
                    break;
                case DOWNLOAD_PROGRESS:
                    if (mDownloadProgressBar != null) {
                        mDownloadProgressBar.setProgress(msg.arg1);
                    }
                    break;
                case DOWNLOAD_DONE:
                    // Closes the download dialog, reloads the current view, restores the scroll
                    // position and opens the file at `SD_PATH` plus the name in `obj`.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    refreshCurrentView();
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                    File file = new File(FileDownloadService.SD_PATH.concat((String) msg.obj));
                    Util.openFile(
                            DocumentFragment.this.getActivity(), file);
                    break;
                case DOWNLOAD_FAILURE:
                    // Closes the dialog, removes the partial file and cancels the download for
                    // that name before showing the failure toast.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    String strFileName = (String) msg.obj;
                    deleteTempFile(strFileName);
                    showOperateToast("打开失败");
                    stopDownload(strFileName);
                    break;
                default:
                    break;
            }
            // Runs after every message that does not return early, and chooses between the list
            // and the empty placeholder from the size of `files`.
            if (files.size() > 0) {
                mDocument_emptylayout.setVisibility(View.GONE);
                mlv_frameLayout.setVisibility(View.VISIBLE);
            } else {
                mDocument_emptylayout.setVisibility(View.VISIBLE);
                // Only the empty root of "my documents" shows the image; every other empty list
                // shows a text notice for its page.
                if (mPage == 0 && currentPageTag == 0) {
                    fileRootImg.setVisibility(View.VISIBLE);
                    fileNotionLayout.setVisibility(View.GONE);
                } else {
                    fileRootImg.setVisibility(View.GONE);
                    fileNotionLayout.setVisibility(View.VISIBLE);
                    if (currentPageTag == 0) {
                        fileNotioinTextView.setText(getActivity().getString(R.string.document_file_null));
                    } else if (currentPageTag == 1) {
                        fileNotioinTextView.setText(getActivity().getString(R.string.document_public_null));
                    } else if (currentPageTag == 2) {
                        fileNotioinTextView.setText(getActivity().getString(R.string.document_favorite_null));
                    }
                }
                mlv_frameLayout.setVisibility(View.GONE);
            }
        }
    };

    // Android recreates fragments through a public no-argument constructor, so this one must stay.
    public DocumentFragment() {

    }

}
