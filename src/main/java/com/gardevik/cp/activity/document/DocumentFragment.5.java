package com.gardevik.cp.activity.document;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.gardevik.cp.activity.FileMoveActivity;
import com.gardevik.cp.activity.FileSearchActivity;
import com.gardevik.cp.activity.FileTransferActivity;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.activity.message.MsgCreateActivity;
import com.gardevik.cp.activity.message.MsgListTypeActivity;
import com.gardevik.cp.activity.task.TaskCreateActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Fragment behind the document list. One click handler serves the single-item menu, multi-select
 * mode, folder navigation and the title bar. Folder depth is kept in mPage and three stacks; the
 * current list is the static files.
 */
public class DocumentFragment extends Fragment implements View.OnClickListener, ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {

    /**
     * Static, so every instance shares the list for the current folder.
     * currentClickFileItemPosition indexes into it, and folder navigation replaces it.
     */
    private static List<FileItem> files = new ArrayList<FileItem>();
    private static boolean chooseImg_visible;
    /**
     * Count of checked boxes. Checkbox clicks change it by one, select-all sets it to
     * checkBoxList.size() and deselect-all sets it to 0. The multi-item operations run only when
     * it is above 0.
     */
    private static int chooseNum = 0;

    public static boolean isFromCollectPage = false;
    public static String parentId;

    private LinearLayout muti_layout;

    public static boolean isChooseTitle = false;
    private LinearLayout mDocument_emptylayout;
    private FrameLayout mlv_frameLayout;
    private FragmentTabHost mTabHost;

    /**
     * Folder depth, 0 being the root. It is the index of the current level's entry in viewStack
     * and titleStack.
     */
    public int mPage = 0;
    private boolean isRefresh;
    private String titleStr;
    /**
     * One file list per visited level. The root list sits at index 0, and the list for depth mPage
     * sits at index mPage.
     */
    private Stack<List<FileItem>> viewStack;
    public Stack<String> parentIdStack;
    public Stack<String> titleStack;
    private List<FileItem> folderList;
    private PopupWindow menuSelect;

    Dialog fileShareDialog;

    private String chooseTitleStr;
    private List<FileItem> downloadList;
    private DocumentService mDocumentService;
    private LinearLayout fileRootEmptyLayout;
    private LinearLayout fileNotionLayout;

    Dialog fileRenameDialog;
    Dialog fileMoreDialog;

    private ListView lv_files;
    /**
     * Index into files of the item a single-item operation acts on. Checking a checkbox sets it
     * from the box's tag, and so do the rename-selected and select paths.
     */
    private int currentClickFileItemPosition;
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

    private MyFileItemAdapter adapter;
    private LinearLayout title_layout;
    Dialog fileDeleteDialog;
    Dialog filePublicDialog;
    public int publicStyle;

    private View.OnClickListener transferListener;
    private View.OnClickListener offlineListListener;
    private View.OnClickListener shareListener;
    private View.OnClickListener collectListener;
    private View.OnClickListener documentListener;
    View.OnClickListener shareOnClickListener;
    RadioGroup.OnCheckedChangeListener radioGroupListener;
    CompoundButton.OnCheckedChangeListener checkBoxListener;
    View.OnClickListener fileDeleteDialogCancelListener;
    View.OnClickListener fileRenameDialogCancelListener;
    View.OnClickListener deleteFileListener;
    View.OnClickListener deleteMultiFileListener;
    View.OnClickListener fileRenameListener;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.file_publiclay:
                fileMoreDialog.dismiss();
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("public")) {
                        showOperateToast("你没有公开权限！");
                        return;
                    }
                    // A non-null but empty public URL means the file is not public yet, so the
                    // channel dialog opens. Any other value, null included, sends an unpublish
                    // request instead. For example "" opens the dialog, while null or "x"
                    // unpublishes.
                    if (files.get(currentClickFileItemPosition).getPublicURL() != null  && files.get(currentClickFileItemPosition).getPublicURL().equals("")) {
                        filePublicDialog = showFilePublicDialog(getActivity(),
                                getString(R.string.file_public_email), getString(R.string.file_public_sms),
                                getString(R.string.file_public_copy), this);
                    } else {
                        mDocumentService.fileUnPublic(files.get(currentClickFileItemPosition).getId(), this);
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            case R.id.file_public_emaillay:
                filePublicDialog.dismiss();
                // publicStyle records the chosen channel before the request starts: 0 for email, 1
                // for SMS, 2 for copy.
                publicStyle = 0;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);
                break;
            case R.id.file_public_smslay:
                filePublicDialog.dismiss();
                publicStyle = 1;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);
                break;
            case R.id.file_public_copylay:
                filePublicDialog.dismiss();
                publicStyle = 2;
                mDocumentService.publicFile(files.get(currentClickFileItemPosition).getId(), this);

                break;

            case R.id.file_renamelay:
                fileMoreDialog.dismiss();
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                        // The rename dialog needs the update privilege. Its edit field is looked
                        // up inside the returned dialog and prefilled with the current name.
                        fileRenameDialog = DialogUtil.showFileRenameDialog(getActivity(),
                                getString(R.string.tv_file_op_rename),
                                getString(R.string.cancel),
                                getString(R.string.document_confirm),
                                fileRenameDialogCancelListener,
                                fileRenameListener);
                        EditText text = (EditText) fileRenameDialog.findViewById(R.id.filerenamedialog_editetext);
                        text.setText(files.get(currentClickFileItemPosition).getName());
                        // The cursor goes after the last character, so typing extends the existing
                        // name.
                        text.setSelection(text.length());
                    } else {
                        showOperateToast("你没有aaaaaaaa权限！");
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;

            case R.id.file_rename_op:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        // the last checked box decides which file is renamed
                        for (CheckBox cb : checkBoxList) {
                            if (cb.isChecked()) {
                                // Checkbox tags hold the item position as text. A tag that is not
                                // numeric throws NumberFormatException here.
                                currentClickFileItemPosition = Integer.valueOf(cb.getTag().toString());
                            }
                        }
                        if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                            fileRenameDialog = DialogUtil.showFileRenameDialog(getActivity(),
                                    getString(R.string.tv_file_op_rename),
                                    getString(R.string.cancel),
                                    getString(R.string.document_confirm),
                                    fileRenameDialogCancelListener,
                                    fileRenameListener);
                            EditText text = (EditText) fileRenameDialog.findViewById(R.id.filerenamedialog_editetext);
                            text.setText(files.get(currentClickFileItemPosition).getName());
                            text.setSelection(text.length());
                        } else {
                            showOperateToast("你没有修改权限！");
                        }
                    } else {

                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            case R.id.file_more:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    String collectStr = files.get(currentClickFileItemPosition)
                            .isFavorite() ? "取消收藏"
                            : getString(R.string.tv_file_op_collect);

                    // Uses the same rule as the public entry: the label offers publishing only
                    // when the URL is the empty string, and otherwise offers to cancel publishing.
                    String publicStr = files.get(currentClickFileItemPosition).getPublicURL() != null && files.get(currentClickFileItemPosition).getPublicURL().equals("") ? getString(R.string.tv_file_op_public) : "取消公开";

                    fileMoreDialog = showFileMoreOperateDialog(getActivity(),
                            getString(R.string.tv_file_op_rename),
                            collectStr, publicStr,
                            this);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            case R.id.file_collect_op:
                dismissOperateMenu(getActivity());
                if (chooseNum > 0) {
                    String idStr = getFileIdStr("", false);
                    mDocumentService.fileFavorite(idStr,
                            this);
                    TrackingUtil.setTrackCollect("12", "1201505");
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.file_delete:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("delete")) {
                        showOperateToast("你没有删除权限！");
                        return;
                    }
                    fileDeleteDialog = DialogUtil.showCommonDialog(
                            getActivity(), getString(R.string.delete_dialog_title),
                            getString(R.string.delete_dialog_info1), getString(R.string.delete_dialog_info2), getString(R.string.cancel), getString(R.string.tv_file_op_delete),
                            fileDeleteDialogCancelListener, deleteFileListener);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;

            case R.id.file_download:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (!files.get(currentClickFileItemPosition).getPrivileges().contains("download")) {
                        showOperateToast("你没有下载权限！");
                        return;
                    }
                    // Folders are refused before the size check. Both refusals use break, so
                    // nothing is started.
                    if (files.get(currentClickFileItemPosition).isFolder()) {
                        showOperateToast(getString(R.string.document_download_notice));
                        break;
                    }
                    // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. A file of 20,971,521 bytes
                    // gets the notice, while exactly 20 MB is allowed.
                    if (files.get(currentClickFileItemPosition).getSize() > 20 * 1024 * 1024) {
                        showOperateToast(getString(R.string.document_download_notice1));
                        break;
                    }
                    Intent fileTransferIntent = new Intent();
                    fileTransferIntent.setClass(getActivity(), FileTransferActivity.class);

                    // downloadList is reused between clicks. Clearing it first means the transfer
                    // screen receives exactly the one item added next.
                    if (downloadList != null && downloadList.size() > 0) {
                        downloadList.clear();
                    }
                    downloadList.add(files.get(currentClickFileItemPosition));
                    FileItemTransportObject downloadListTransportObject = new FileItemTransportObject(
                            downloadList);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("list", downloadListTransportObject);
                    // 0代表下载文件；
                    bundle.putInt("transferType", 0);
                    fileTransferIntent.putExtras(bundle);
                    getActivity().startActivity(fileTransferIntent);
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            case R.id.file_move:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (files.get(currentClickFileItemPosition).getPrivileges().contains("update")) {
                        Intent fileMoveIntent = new Intent();
                        fileMoveIntent.setClass(getActivity(), FileMoveActivity.class);
                        FileItemTransportObject folders = new FileItemTransportObject(
                                folderList);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("list", folders);
                        // isRoot is true only when the list shown is the root level (mPage 0).
                        bundle.putBoolean("isRoot", mPage == 0);
                        bundle.putString("moveIds", files.get(currentClickFileItemPosition).getId());
                        fileMoveIntent.putExtras(bundle);
                        // The move screen is started for a result with request code 0.
                        startActivityForResult(fileMoveIntent, 0);
                    } else {
                        showOperateToast("你没有移动权限！");
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;

            case R.id.file_move_op:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        // When the selection yields an empty id string, nothing opens. The menu
                        // has already been dismissed at this point.
                        if (TextUtils.isEmpty(getFileIdStr("", true))) {
                            return;
                        }
                        Intent fileMoveIntent2 = new Intent();
                        fileMoveIntent2.setClass(getActivity(), FileMoveActivity.class);
                        FileItemTransportObject folders2 = new FileItemTransportObject(
                                folderList);
                        Bundle bundle2 = new Bundle();
                        bundle2.putSerializable("list", folders2);
                        bundle2.putString("moveIds", getFileIdStr("", false));
                        bundle2.putBoolean("isRoot", mPage == 0);
                        fileMoveIntent2.putExtras(bundle2);
                        startActivityForResult(fileMoveIntent2, 0);
                        TrackingUtil.setTrackCollect("12", "1202105");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            case R.id.file_offline_op: {
                dismissOperateMenu(getActivity());
                List<FileItem> multiFiles = getSelectedFiles();
                // Offline download opens only for a non-empty selection. An empty one is ignored
                // without a toast.
                if (!StringUtil.isListEmpty(multiFiles)) {
                    startActivity(new Intent(getActivity(), OfflineListActivity.class)
                            .putExtra("fileList", (Serializable) multiFiles).putExtra("isDownloadMode", true));

                }
                break;
            }
            case R.id.file_op_send_msg: {
                dismissOperateMenu(getActivity());
                // Unlike the other multi-item entries, sending a message and creating a task check
                // neither the network nor chooseNum.
                List<FileItem> multiFiles3 = getSelectedFiles();
                Intent msgIntent = new Intent();
                msgIntent.setClass(getActivity(), MsgCreateActivity.class).setFlags(12);
                msgIntent.putExtra("selectedFiles", (Serializable) multiFiles3);
                startActivity(msgIntent);
                TrackingUtil.setTrackCollect("12", "1201905");
                break;
            }
            case R.id.file_op_create_task: {
                dismissOperateMenu(getActivity());
                List<FileItem> multiFiles2 = getSelectedFiles();
                Intent taskCreateIntent = new Intent();
                taskCreateIntent.setClass(getActivity(), TaskCreateActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("uploadFiles", new FileItemTransportObject(multiFiles2));
                taskCreateIntent.putExtras(bundle2).setFlags(11);
                startActivity(taskCreateIntent);
                TrackingUtil.setTrackCollect("12", "1201606");
                break;
            }
            case R.id.iv_file_choose:
                // Only a CheckBox is handled. Its tag carries the item position used below.
                if (v instanceof CheckBox) {
                    chooseImg_visible = true;
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        chooseNum++;
                        // Checking a box makes that item current. Unchecking leaves
                        // currentClickFileItemPosition unchanged.
                        currentClickFileItemPosition = Integer.parseInt(cb.getTag().toString());
                        ((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                    } else {
                        chooseNum--;
                        ((View) v.getParent()).setBackgroundColor(Color.WHITE);
                    }
                    // The title defaults to text3 and switches to text4 once every box is checked.
                    // With 3 boxes, chooseNum 3 gives text4, while 1 or 0 give text3.
                    chooseTitleStr = getString(R.string.document_title_text3);
                    if (chooseNum == checkBoxList.size()) {
                        chooseTitleStr = getString(R.string.document_title_text4);
                    } else if (chooseNum == 0) {
                        chooseTitleStr = getString(R.string.document_title_text3);
                    }
                    adapter.notifyDataSetChanged();
                    isChooseTitle = true;
                    setChooseTitle(getActivity());
                    // Choose mode hides the tab bar and shows the multi-operation bar in its
                    // place.
                    mTabHost.setVisibility(View.GONE);
                    muti_layout.setVisibility(View.VISIBLE);

                }
                break;
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                dismissOperateMenu(getActivity());
                // Coming from the collect page, the left button resets to the privacy root and
                // reloads its files and folders. The break skips the stack navigation below.
                if (isFromCollectPage) {
                    isFromCollectPage = false;
                    parentId = null;
                    isRefresh = true;
                    setTitle(getActivity());
                    mDocumentService.getPrivacyRoot(this);
                    mDocumentService.getPrivacyRootFolder(this);
                    break;
                }

                if (mPage == 0 && !isChooseTitle) {
                    // The main activity is taken from the ActivityManagerUtil registry under the
                    // key "MainTabActivity".
                    final MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
                            .getObject("MainTabActivity");
                    activity.showMenuOrContent();
                    if (muti_layout != null) {
                        mTabHost.setVisibility(View.VISIBLE);
                        muti_layout.setVisibility(View.GONE);
                    }
                    TrackingUtil.setTrackCollect("10", "1001905");
                } else {
                    // In choose mode the left button acts as the select-all toggle. The return
                    // keeps folder navigation from running.
                    if (isChooseTitle) {
                        // toggles between selecting all and deselecting all
                        if (chooseTitleStr != null && chooseTitleStr.equals(getActivity().getString(R.string.document_title_text3))) {
                            for (CheckBox cb : checkBoxList) {
                                if (!cb.isChecked()) {
                                    cb.setChecked(true);
                                    ((View) cb.getParent()).setBackgroundColor(getResources().getColor(R.color.file_item_selected));
                                }
                            }
                            // Every box is now checked, so the count is set directly instead of
                            // being incremented per box.
                            chooseNum = checkBoxList.size();
                            chooseTitleStr = getActivity().getString(R.string.document_title_text4);
                            setChooseTitle(getActivity());
                        } else if (chooseTitleStr != null && chooseTitleStr.equals(getActivity().getString(R.string.document_title_text4))) {
                            for (CheckBox cb : checkBoxList) {
                                if (cb.isChecked()) {
                                    cb.setChecked(false);
                                    ((View) cb.getParent()).setBackgroundColor(Color.WHITE);
                                }
                            }
                            chooseNum = 0;
                            chooseTitleStr = getActivity().getString(R.string.document_title_text3);
                            setChooseTitle(getActivity());
                        }

                        return;
                    }
                    // Going up one level decrements mPage, shows viewStack.elementAt(mPage), then
                    // pops the top. For example, with viewStack [root, A, B] at depth 2, mPage
                    // becomes 1, A is shown, and the stack becomes [root, A]. titleStack is
                    // handled the same way.
                    if (mPage > 0) {
                        title_layout.setVisibility(View.GONE);
                        mPage--;
                        files = viewStack.elementAt(mPage);

                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        if (!parentIdStack.isEmpty()) {
                            parentIdStack.pop();
                        }

                        // The adapter is pointed at the parent list and set on the ListView again,
                        // so the rows rebuild from it.
                        adapter.files = files;
                        initViews(files);
                        lv_files.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        titleStr = titleStack.elementAt(mPage);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        setTitle(getActivity());
                    }

                    if (mPage == 0) {
                        title_layout.setVisibility(View.VISIBLE);
                    }
                    // Empty-state rules: at the root an empty list shows fileRootEmptyLayout and
                    // hides the title bar, while deeper levels show fileNotionLayout. A non-empty
                    // list shows the list frame.
                    if (files.size() > 0) {
                        mDocument_emptylayout.setVisibility(View.GONE);
                        mlv_frameLayout.setVisibility(View.VISIBLE);
                    } else {
                        mDocument_emptylayout.setVisibility(View.VISIBLE);

                        if (mPage == 0) {
                            fileRootEmptyLayout.setVisibility(View.VISIBLE);
                            fileNotionLayout.setVisibility(View.GONE);
                            title_layout.setVisibility(View.GONE);
                        } else {
                            fileRootEmptyLayout.setVisibility(View.GONE);
                            fileNotionLayout.setVisibility(View.VISIBLE);
                        }
                        mlv_frameLayout.setVisibility(View.GONE);
                    }

                }
                break;
            case R.id.common_titlebarright_btn:
                // In choose mode the right button leaves it. It resets the flags and the count,
                // rebuilds the rows and restores the tab bar. Otherwise it opens the popup.
                if (isChooseTitle) {
                    isChooseTitle = false;
                    setTitle(getActivity());
                    chooseImg_visible = false;
                    initViews(files);
                    adapter.notifyDataSetChanged();
                    chooseNum = 0;
                    menuSelect.dismiss();
                    mTabHost.setVisibility(View.VISIBLE);
                    muti_layout.setVisibility(View.GONE);
                } else {
                    // The icon, label and listener arrays are matched by index. They must keep the
                    // same length and order, four entries here.
                    DialogUtil.showPopupWindow(getActivity(), v, new int[]{
                                    R.drawable.icon_collection_list, R.drawable.icon_share_list,
                                    R.drawable.icon_transmit_list, R.drawable.icon_offline},
                            new String[]{getActivity().getString(R.string.document_popwin_collect),
                                    getActivity().getString(R.string.document_popwin_share),
                                    getActivity().getString(R.string.document_popwin_transfer),
                                    getActivity().getString(R.string.document_popwin_offline)},
                            new View.OnClickListener[]{collectListener, shareListener, transferListener,
                                    offlineListListener}, 2, 0);
                }
                break;
            case R.id.common_titlebarroot_btn: {
                // back to the root level, then open the search page
                mPage = 0;
                if (viewStack.size() > 0) {
                    // If viewStack is empty, the current files become the root list. Afterwards
                    // viewStack holds only that list and titleStack only the root title.
                    files = viewStack.elementAt(0);
                }
                viewStack.clear();
                viewStack.add(files);
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // elementAt(0) needs at least one entry in titleStack. parentIdStack is emptied
                // because the root has no parent id.
                titleStr = titleStack.elementAt(0);
                parentIdStack.clear();
                titleStack.clear();
                titleStack.add(titleStr);
                setTitle(getActivity());
                if (files.size() > 0) {
                    mDocument_emptylayout.setVisibility(View.GONE);
                    mlv_frameLayout.setVisibility(View.VISIBLE);
                    title_layout.setVisibility(View.VISIBLE);
                } else {
                    title_layout.setVisibility(View.GONE);
                    mDocument_emptylayout.setVisibility(View.VISIBLE);
                    if (mPage == 0) {
                        fileRootEmptyLayout.setVisibility(View.VISIBLE);
                        fileNotionLayout.setVisibility(View.GONE);
                    } else {
                        fileRootEmptyLayout.setVisibility(View.GONE);
                        fileNotionLayout.setVisibility(View.VISIBLE);
                    }
                    mlv_frameLayout.setVisibility(View.GONE);
                }
                Intent searchIntent = new Intent();
                searchIntent.setClass(getActivity(), FileSearchActivity.class);
                startActivity(searchIntent);
                break;
            }
            case R.id.common_titlebarmsg_btn: {
                Intent msgIntent = new Intent();
                msgIntent.setClass(getActivity(), MsgListTypeActivity.class);
                startActivity(msgIntent);
                TrackingUtil.setTrackCollect("10", "1002502");
                break;
            }
            case R.id.common_titlebarcentermore_btn:
                // Three entries, again matched by index across the icon, label and listener
                // arrays.
                DialogUtil.showPopupWindow(getActivity(), v, new int[]{
                                R.drawable.popwin_document, R.drawable.popwin_public,
                                R.drawable.popwin_collect},
                        new String[]{getActivity().getString(R.string.maintab_doc_text),
                                getActivity().getString(R.string.tv_file_op_public), getActivity().getString(R.string.tv_file_op_collect)},
                        new View.OnClickListener[]{documentListener, shareListener, collectListener}, 1, 0);
                break;
            case R.id.document_btn_login: {
                final MainTabActivity activity = (MainTabActivity) ActivityManagerUtil
                        .getObject("MainTabActivity");
                // The login screen opens only when the main activity is registered. Relogin
                // resources are released before it starts.
                if (activity != null) {
                    disposeReloginResource();
                    activity.startLoginUI();
                }
                break;
            }
            case R.id.file_nothing_refresh_button:
                onRefresh();
                break;
            case R.id.multi_file_download:
                dismissOperateMenu(getActivity());
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        getDownloadList();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            case R.id.multi_file_share:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        // The privilege is read from the item at currentClickFileItemPosition,
                        // which is the box most recently checked, not from each selected item.
                        if (!files.get(currentClickFileItemPosition).getPrivileges().contains("download")) {
                            showOperateToast("你没有分享权限！");
                        } else {
                            fileShareDialog = DialogUtil.showShareDialog(getActivity(),
                                    shareOnClickListener, radioGroupListener, checkBoxListener);
                        }
                        // The tracking call runs whether or not the privilege check let the share
                        // dialog open.
                        TrackingUtil.setTrackCollect("12", "1201305");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }
                break;
            case R.id.multi_file_delete:
                if (NetworkUtil.isAvailable(getActivity())) {
                    if (chooseNum > 0) {
                        dismissOperateMenu(getActivity());
                        // The same single-item privilege rule applies to multi-delete. The return
                        // skips the confirm dialog.
                        if (!files.get(currentClickFileItemPosition).getPrivileges().contains("delete")) {
                            showOperateToast("你没有删除权限！");
                            return;
                        }
                        fileDeleteDialog = DialogUtil.showCommonDialog(
                                getActivity(), getString(R.string.delete_dialog_title),
                                getString(R.string.delete_dialog_info1), getString(R.string.delete_dialog_info2), getString(R.string.cancel), getString(R.string.document_confirm),
                                fileDeleteDialogCancelListener, deleteMultiFileListener);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.document_choose_notice), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    showOperateToast(getString(R.string.network_unable));
                }

                break;
            case R.id.multi_more_op:
                showMorePopupWindows(v);
                break;
            default:
                break;
        }
    }

}
