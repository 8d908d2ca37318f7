/*
 * Shows the list of the user's shared files and lets the user select several of them to copy their
 * links or cancel their sharing. onCreate asks DocumentService for the shares. Each service result
 * reaches onCallback and is posted to mHandler, which replaces files, rebuilds the row views with
 * initViews and resets the list. Selection state is shared by the click handlers, the title bar
 * and the bottom popup: files, views and checkBoxList stay index-aligned, and chooseNum,
 * isChooseTitle and chooseImg_visible track selection mode. Because the adapter returns prebuilt
 * rows, initViews must run after every change to files and before notifyDataSetChanged.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.R;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 文件分享页面
 *
 */
@SuppressLint("NewApi")
public class FileShareActivity extends Activity implements View.OnClickListener,
        ThreadCallback, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
    public static boolean isDocumentUpload = false;
    public static boolean isExit = false;
    public static String rootId = "";
    public static boolean isGetDocumentList = false;
    public static boolean isPrivileges = false;

    /**
     * Passed both to WXAPIFactory.createWXAPI and to registerApp in regToWx.
     */
    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
    private PopupWindow menu, menuSelect;
    private View menuSelectView;
    Dialog fileDownloadDialog, fileCancelCollectDialog, fileShareDialog,
            fileMoreDialog, fileRenameDialog, filePublicDialog,
            createFileDialog;
    private View mRootView;
    private LinearLayout title_layout, mDocument_progress_layout;
    private ImageView animiImage;
    private LayoutInflater inflater;
    /**
     * Row index of the last checkbox checked; the list scrolls back to it after each reload.
     * onRefresh resets it to 0.
     */
    private int currentClickFileItemPosition;
    public EditText mStaff_search;
    private Button mStaff_cancelbutton;
    private LinearLayout mDocument_favorite_empty_layout,
            mDocument_emptylayout, mDocument_unloginlayout;
    private ImageView mStaff_head_deleteImageView;
    private Button mDocument_loginButton;

    private RequestAPI mRequestAPI;
    private TextView mCollectCancel, mCollectCancelBack;
    private ProgressBar mDownloadProgressBar;
    private FileItem parentItem;
    public int publicStyle;
    /**
     * The three scroll values below are written by the list's scroll listener in onCreate.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    public int currentPageTag;
    private FrameLayout mlv_frameLayout;
    private TextView tv_fileDelete, tv_fileDownload, tv_fileShare,
            tv_fileMove, tv_fileRename, tv_fileMore;
    private TextView tv_selectnews, tv_selectall, multi_file_delete,
            multi_file_move, copy_link, unshare_txt;
    private ImageView fileRootImg;
    private ListView lv_files;
    private Dialog mDialog;
    private MyFileShareItemAdapter adapter;
    private DocumentService mDocumentService;
    private DocumentFragment documentFragment;
    private final int SORTSTATE_MAX = 1;
    private final int SORTSTATE_MIN = -1;
    private final int SORTSTATE_EQUALS = 0;
    /**
     * Decides whether a GETFILESHARES result replaces the top of viewStack and titleStack or
     * pushes a new level, and whether the pull-down view is told a refresh finished.
     */
    private boolean isRefresh;//是否是下拉刷新请求
    private DocumentDao mDocumentDao;
    private UserDao mUserDao;
    private boolean chooseImg_visible = false;
    private DocumentFragment.DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
    private UploadFilePopupWindow menuWindow;
    private ThreadCallback callback;
    private LinearLayout mHeadView;
    private TextView file_notiong_tv;
    private DownloadImageView mDownloadProsses;
    private String mFilePath;
    private String share_to;
    /**
     * Current share list. The adapter's own list is re-pointed to it after each reload, and
     * checkbox tags index into it.
     */
    private List<FileShare> files = new ArrayList<FileShare>();
    private IWXAPI api;
    /**
     * Each level pushes its share list here; a refresh or an unshare replaces the top entry
     * instead of adding one.
     */
    private Stack<List<FileShare>> viewStack = new Stack<List<FileShare>>();
    /**
     * When non-empty, onRefresh reloads the folder whose id is on top rather than the share list.
     */
    public Stack<String> parentIdStack = new Stack<String>();
    public Stack<String> titleStack = new Stack<String>();
    public int mPage = 0;
    private String titleStr = "";
    private List<FileItem> folderList = new ArrayList<FileItem>();//记录文件夹
    /**
     * Number of checked rows. Programmatic setChecked calls do not fire click listeners, so every
     * path that checks or clears boxes must also set this count by hand.
     */
    private int chooseNum = 0;//选择的文件或文件夹的个数
    public boolean isChooseTitle = false;//是否多选文件夹或文件
    /**
     * Row views built by initViews, one per entry in files and in the same order; the adapter's
     * getView returns these directly.
     */
    public ArrayList<View> views = new ArrayList<View>();//记录FileItemView
    /**
     * Parallel to views. Each checkbox's tag is its index in files.
     */
    public ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();//记录checkbox对象
    private PullDownView mPullDownView;
    /**
     * Holds one of two labels for the left title button, document_title_text3 or
     * document_title_text4. onClick compares against it to decide between selecting all and
     * clearing all.
     */
    private String chooseTitleStr = null;
    /**
     * Message id used for every failed callback; it cannot collide with the Constants ids handled
     * in mHandler only if those are not -1.
     */
    private final int NET_ERROR = -1;
    private DownloadFileService mDownloadFileService = new DownloadFileService();

    //是否带密码分享
    private boolean isShareWithPwd = false;

    /**
     * Creates the WeChat API object and registers the app id with it; api is not read anywhere
     * else in this class.
     */
    private void regToWx() {
        api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
        api.registerApp(APP_ID_WEIXIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.file_collect);
        callback = this;
        regToWx();
        mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
        if (mDocumentService == null) {
            mDocumentService = new DocumentService(FileShareActivity.this);
        }
        documentFragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
        TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, getString(R.string.document_title_lefttx4), null, null, true);
        mDocument_progress_layout = (LinearLayout) findViewById(R.id.document_progress_layout);
        mDocument_progress_layout.setVisibility(View.GONE);
        // Also stops the loading animation, so the screen starts with no loading indicator until a
        // request shows one.
        setLoadingFrame(false);
        mPullDownView = (PullDownView) findViewById(R.id.document_pull_down_view);
        mPullDownView.setOnPullDownListener(this);
        lv_files = mPullDownView.getListView();
        inflater = LayoutInflater.from(this);
        View menuView = LayoutInflater.from(this).inflate(R.layout.pop_menu, null); // 引入窗口配置文件
        menuSelectView = LayoutInflater.from(this).inflate(R.layout.pop_share_menu, null);
        // 创建PopupWindow对象
        menu = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        menuSelect = new PopupWindow(menuSelectView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The operation menu view takes focus so that its key listener below receives Back
        // presses.
        menuView.setFocusable(true);
        menuView.setFocusableInTouchMode(true);
        menu.setFocusable(true);

        //弹出框点击时 消失
        menuView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissOperateMenu(FileShareActivity.this);
                    return true;
                }
                return false;
            }
        });

        menuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissOperateMenu(FileShareActivity.this);
                return true;
            }
        });
        // viewStack is a fresh field at this point and so is empty, which makes the adapter start
        // on the empty files list.
        if (viewStack.size() > 0) {
            adapter = new MyFileShareItemAdapter(FileShareActivity.this, viewStack.peek(), this);
        } else {
            adapter = new MyFileShareItemAdapter(FileShareActivity.this, files, this);
        }


        // The adapter must exist before any result arrives, because initViews gives each checkbox
        // adapter.listener.
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(this);
        lv_files.setDividerHeight(1);
        lv_files.setDivider(getResources().getDrawable(R.drawable.divider));

        mPullDownView.enableAutoFetchMore(true, 1);
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });

        // The result comes back through a posted message, so the empty-state layout and frame
        // lookups below finish before initViews uses them.
        mDocumentService.getFileshares(FileShareActivity.this);
        mDocument_favorite_empty_layout = (LinearLayout) findViewById(R.id.document_favorite_emptylayout);
        file_notiong_tv = (TextView) findViewById(R.id.file_notiong_tv);
        file_notiong_tv.setText(getString(R.string.document_share_null));
        mlv_frameLayout = (FrameLayout) findViewById(R.id.lv_fileframelay);
    }

    /**
     * Hides both the progress layout and the animation frame; mHandler calls it after each
     * successful load or unshare.
     */
    public void dimssLoading() {
        mDocument_progress_layout.setVisibility(View.GONE);
        setLoadingFrame(false);
    }

    public void setLoadingFrame(boolean show) {

        // Looked up again on each call. The view's background must be an AnimationDrawable or the
        // cast fails.
        animiImage = (ImageView) findViewById(R.id.document_animation);

        AnimationDrawable animi = (AnimationDrawable) animiImage.getBackground();

        if (show) {
            animiImage.setVisibility(View.VISIBLE);
            // Stopping before starting makes the animation restart from its first frame if it was
            // already running.
            animi.stop();
            animi.start();
        } else {
            animiImage.setVisibility(View.GONE);
            animi.stop();
        }
    }

    /**
     * 得到工作空间信息
     */
    private List<Map<String, Object>> getData(List<Workspace> workspaces1) {
        List<Map<String, Object>> dataList
                = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        List<Workspace> workspaces;
        mUserDao = new UserDao(this);
        // A null argument loads the workspaces from UserDao instead.
        if (workspaces1 == null) {
            workspaces = mUserDao.getWorkspaces();
        } else {
            workspaces = workspaces1;
        }

        int len = workspaces.size();
        for (int i = 0; i < len; i++) {
            Workspace workspace = workspaces.get(i);
            map = new HashMap<String, Object>();
            map.put("title", (workspace.getName().length() > 6 ? workspace.getName().subSequence(0, 6) + "..." : workspace.getName()));
            map.put("workspace", workspace);
            if (workspace.getId().equals(Constants.currentWorkspaceId)) {
                map.put("isSelect", true);
            } else {
                map.put("isSelect", false);
            }
            dataList.add(map);
        }
        return dataList;
    }

    /**
     * Rebuilds views and checkBoxList from files and resets chooseNum to 0, so every box starts
     * unchecked. An empty list shows the empty-state layout instead of the list frame.
     */
    private void initViews(List<FileShare> files) {
        views.clear();
        checkBoxList.clear();
        chooseNum = 0;
        if (files.size() == 0) {
            mDocument_favorite_empty_layout.setVisibility(View.VISIBLE);
            mlv_frameLayout.setVisibility(View.GONE);
        } else {
            mlv_frameLayout.setVisibility(View.VISIBLE);
            mDocument_favorite_empty_layout.setVisibility(View.GONE);
        }
        for (int i = 0; i < files.size(); i++) {
            View view = inflater.inflate(R.layout.file_item, null, false);
            CheckBox fileChooseCheckBox = ((CheckBox) view
                    .findViewById(R.id.iv_file_choose));
            fileChooseCheckBox.setFocusable(true);
            ImageView view1 = ((ImageView) view.findViewById(R.id.iv_file_icon));
            TextView tx = ((TextView) view.findViewById(R.id.tv_file_name));
            TextView txmsg = ((TextView) view.findViewById(R.id.tv_file_msg));
            ImageView view2 = ((ImageView) view
                    .findViewById(R.id.file_download_icon));
            // In selection mode the rebuilt boxes are shown at once; otherwise they keep the
            // layout's own visibility.
            if (chooseImg_visible) {
                fileChooseCheckBox.setVisibility(View.VISIBLE);
                fileChooseCheckBox.setFocusable(true);
            }

            FileShare item = files.get(i);

            txmsg.setVisibility(View.VISIBLE);

            tx.setText(item.getTitle());
            // Clicks on a box go to this activity's onClick, under the id iv_file_choose. The tag
            // gives the row's index for later lookups in files.
            fileChooseCheckBox.setOnClickListener(adapter.listener);
            fileChooseCheckBox.setTag(i);
            views.add(view);
            checkBoxList.add(fileChooseCheckBox);
        }
    }

    /**
     * 关闭菜单
     *
     * @param context
     */
    private void dismissOperateMenu(Activity context) {
        // Does nothing unless the selection popup is showing. When it is, it restores full window
        // opacity and then closes the popup.
        if (menuSelect != null && menuSelect.isShowing()) {
            WindowManager.LayoutParams lp = context.getWindow().getAttributes();
            lp.alpha = 1f;
            context.getWindow().setAttributes(lp);
            menuSelect.dismiss();
        }
    }

    /**
     * Back presses made in selection mode are consumed by dispatchKeyEvent first, so this only
     * sees Back outside selection mode. It stops the running request, reports result code 201 to
     * DocumentFragment, and finishes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDocumentService != null) {
                if (mDocumentService.mRequestAPI != null) {
                    mDocumentService.mRequestAPI.setIsRun(false);
                }
            }
            Intent intent = new Intent();
            if (documentFragment != null) {
                documentFragment.disposeActivityResult(0, 201, intent);
            }
            this.finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Successful results with a listed id are posted; any other id is dropped and failures are
     * posted as NET_ERROR. Posting hands the object to mHandler, so view work happens on the
     * thread that owns it.
     */
    @Override
    public void onCallback(Object object, boolean success, int callid) {
        // A result that arrives while mHandler is null is dropped.
        if (mHandler == null) return;
        if (success) {
            Message message = new Message();
            switch (callid) {
                case Constants.GETPRIVACYROOTFOLDER: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.GETPRIVACYFOLDERCHILD: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.GETFILEFAVORITES: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.FILEUNFAVORITE: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.CREATEFILESHARE: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.GETFILESHARES: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                case Constants.UNSHAREFILE: {
                    message.obj = object;
                    message.what = callid;
                    mHandler.sendMessage(message);
                    break;
                }
                default:
                    break;
            }
        } else {
            // callid is not passed on for failures, so every failed request gets the same
            // NET_ERROR handling, including ending a pending pull-down refresh.
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    /**
     * 获取文件id串
     *
     * @param fileItemId
     * @return
     */
    private String getFileIdStr(String fileItemId) {
        StringBuffer fileItemIds = new StringBuffer(fileItemId);
        ArrayList<String> list = new ArrayList<String>();
        if (checkBoxList.size() > 0) {
            for (CheckBox checkBox : checkBoxList) {
                if (checkBox.isChecked()) {
                    // The checkbox tag is the row's index in files, so files must not have changed
                    // since initViews last ran.
                    FileShare fileItem = files.get(Integer
                            .parseInt(checkBox.getTag().toString()));
                    list.add(fileItem.getToken());
                    fileItemIds.append(fileItem.getToken());
                }
            }
            // Tokens were appended back to back; this inserts a comma after each but the last.
            // Example with prefix "" and tokens "ab", "cd", "ef": "abcdef" becomes "ab,cdef", then
            // "ab,cd,ef". Each position is counted from the prefix's and the earlier tokens'
            // lengths, with one more for each comma already inserted.
            int index = fileItemId.length();
            for (int i = 0; i < list.size() - 1; i++) {
                index += list.get(i).length();
                fileItemIds.insert(index++, ",");
            }
            return fileItemIds.toString();
        } else {
            return fileItemId;
        }
    }


    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            // The left title button has two roles. In selection mode it toggles between select-all
            // and clear-all, chosen by the current label. Outside selection mode it behaves like
            // Back in onKeyDown.
            case R.id.common_titlebarleft_btn: {
                if (isChooseTitle) {
                    //点击全选按钮
                    if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text3))) {
                        for (CheckBox checkBox : checkBoxList) {
                            if (!checkBox.isChecked()) {
                                checkBox.setChecked(true);
                            }
                        }
                        //重新定义选择个数
                        chooseNum = checkBoxList.size();
                        //重新设置 chooseTitleStr 和 title
                        chooseTitleStr = getString(R.string.document_title_text4);
                        setChooseTitle(this);
                    }
                    //点击了取消全选
                    else if (chooseTitleStr != null && chooseTitleStr.equals(getString(R.string.document_title_text4))) {
                        for (CheckBox checkBox : checkBoxList) {
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);
                            }
                        }
                        //重新定义选择个数
                        chooseNum = 0;
                        //重新设置 chooseTitleStr 和 title
                        chooseTitleStr = getString(R.string.document_title_text3);
                        setChooseTitle(this);
                    }
                } else {
                    if (mDocumentService != null) {
                        if (mDocumentService.mRequestAPI != null) {
                            mDocumentService.mRequestAPI.setIsRun(false);
                        }
                    }
                    Intent intent = new Intent();
                    if (documentFragment != null) {
                        documentFragment.disposeActivityResult(0, 201, intent);
                    }
                    this.finish();
                }
                break;
            }
            // Leaves selection mode: restores the normal title, rebuilds the rows with their boxes
            // hidden and unchecked, and closes the popup.
            case R.id.common_titlebarright_btn: {
                if (isChooseTitle) {
                    //全选取消
                    isChooseTitle = false;
                    setTitle(this);
                    chooseImg_visible = false;
                    initViews(files);
                    adapter.notifyDataSetChanged();
                    chooseNum = 0;
                    menuSelect.dismiss();
                }
                break;
            }
            // Both the row's checkbox and a row click in selection mode arrive here. The first
            // checked box turns on selection mode and shows the popup.
            case R.id.iv_file_choose:
                if (paramView instanceof CheckBox) {
                    chooseImg_visible = true;
                    CheckBox checkBox = (CheckBox) paramView;
                    if (checkBox.isChecked()) {
                        chooseNum++;
                        currentClickFileItemPosition = Integer.parseInt(checkBox.getTag().toString());
                        ((View) paramView.getParent()).setBackgroundColor(this.getResources().getColor(R.color.file_item_selected));
                    } else {
                        chooseNum--;
                        ((View) paramView.getParent()).setBackgroundColor(0xffffffff);
                    }
                    chooseTitleStr = getString(R.string.document_title_text3);
                    // The label offers clear-all only when every row is checked. For example, with
                    // 3 rows and chooseNum 3 it becomes document_title_text4; with 2 it stays
                    // document_title_text3.
                    if (chooseNum == checkBoxList.size()) {
                        chooseTitleStr = getString(R.string.document_title_text4);
                    } else if (chooseNum == 0) {
                        chooseTitleStr = getString(R.string.document_title_text3);
                    }
                    adapter.notifyDataSetChanged();
                    isChooseTitle = true;
                    setChooseTitle(this);
                    showSelectPopupWindows();
                }
                break;
            // Copies one link per selected share to the clipboard: each token gets
            // Constants.http_urlString in front and ";" after, joined together. Tokens "ab" and
            // "cd" become URL+"ab;"+URL+"cd;".
            case R.id.multi_file_copy_link: {
                if (NetworkUtil.isAvailable(this)) {
                    if (chooseNum > 0) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        String share_url = "";
                        String[] str = getFileIdStr("").split(",");
                        for (String url : str) {
                            url = Constants.http_urlString + url + ";";
                            share_url = share_url + url;
                        }
                        cmb.setText(share_url);

                        DialogUtil.showPopupGreenwindow(FileShareActivity.this, getString(R.string.share_success));
                    } else {
                        Toast.makeText(this, this.getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showOperateToast(this.getString(R.string.network_unable));
                }
            }
            break;

            // Sends the comma-joined tokens of the checked rows to unShareFile. The result arrives
            // as UNSHAREFILE in mHandler, which removes the matching rows.
            case R.id.multi_file_unshare: {
                if (!NetworkUtil.isAvailable(this)) {
                    showOperateToast(this.getString(R.string.network_unable));
                } else if (chooseNum > 0) {
                    String share_url = getFileIdStr("");
                    ProgressUtil.showProgressDialog(this, getString(R.string.share_unshare_linking));
                    mDocumentService.unShareFile(share_url, this);
                } else {
                    Toast.makeText(this, this.getString(R.string.document_choose_notice), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the toast and, if selection mode is on, leaves it, so a network failure also clears
     * the current selection.
     */
    private void showOperateToast(String toastMessage) {
        Toast.makeText(FileShareActivity.this, toastMessage, Toast.LENGTH_SHORT)
                .show();
        if (isChooseTitle) {
            isChooseTitle = false;
            chooseImg_visible = false;
            initViews(files);
            adapter.notifyDataSetChanged();
            chooseNum = 0;
            menuSelect.dismiss();
        }
    }

    /**
     * The listeners are attached every time the popup is shown; both route back to onClick through
     * the item ids.
     */
    private void showSelectPopupWindows() {
        menuSelect.showAtLocation(this.findViewById(R.id.main),
                Gravity.BOTTOM, 0, 0);
        //复制链接
        copy_link = (TextView) menuSelectView.findViewById(R.id.multi_file_copy_link);
        copy_link.setOnClickListener(this);
        //取消分享
        unshare_txt = (TextView) menuSelectView.findViewById(R.id.multi_file_unshare);
        unshare_txt.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        currentClickFileItemPosition = 0;
        if (NetworkUtil.isAvailable(FileShareActivity.this)) {
            isRefresh = true;
            if (parentIdStack != null && parentIdStack.size() > 0) {
                mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), FileShareActivity.this);
            } else {
                mDocumentService.getFileshares(FileShareActivity.this);
            }

        } else {
            showOperateToast(FileShareActivity.this
                    .getString(R.string.network_unable));
            // With no network, no request is sent, so the pull-down view is told here that the
            // refresh has ended.
            mPullDownView.notifyDidDocumentRefresh();
        }
    }

    @Override
    public void onMore() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Uses the clicked view itself, not position, so a header row added by PullDownView does
        // not shift which row is toggled.
        switch (view.getId()) {

            case R.id.file_item: {
                if (NetworkUtil.isAvailable(FileShareActivity.this)) {
                    if (chooseImg_visible) {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.iv_file_choose);
                        if (!checkBox.isChecked()) {
                            checkBox.setChecked(true);
                            chooseNum++;
                            view.setBackgroundColor(this.getResources().getColor(R.color.file_item_selected));

                        } else {
                            checkBox.setChecked(false);
                            chooseNum--;
                            view.setBackgroundColor(0xffffffff);
                        }

                        chooseTitleStr = getString(R.string.document_title_text3);
                        if (chooseNum == checkBoxList.size()) {
                            chooseTitleStr = getString(R.string.document_title_text4);
                        } else if (chooseNum == 0) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                        }
                        adapter.notifyDataSetChanged();
                        setChooseTitle(this);
                    }
                } else {
                    showOperateToast(FileShareActivity.this.getString(R.string.network_unable));
                }
            }
            break;
            default:
                break;
        }
    }


    /**
     * 设置标题栏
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
        centerMap.put("view_text", context.getString(R.string.document_title_lefttx4));
        viewDatas.add(centerMap);

        Map<String, Object> rightMap = new HashMap<String, Object>();
        rightMap.put("view_id", R.id.common_titlebarright_btn);
        rightMap.put("view_listener", this);
        viewDatas.add(rightMap);

        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
    }

    /**
     * Builds the selection-mode title bar: chooseTitleStr on the left, the choosetitle format
     * string filled with chooseNum in the centre, and a cancel button on the right. It must be
     * called again whenever chooseNum or chooseTitleStr changes.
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
        centerMap.put("view_text", String.format(context.getString(R.string.choosetitle), String.valueOf(chooseNum)));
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
     * In selection mode, Back only leaves selection mode and is consumed here, so the activity
     * does not finish. Any other key, or Back outside selection mode, takes the normal dispatch
     * path.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isChooseTitle) {
            isChooseTitle = false;
            setTitle(this);
            chooseImg_visible = false;
            initViews(files);
            adapter.notifyDataSetChanged();
            chooseNum = 0;
            menuSelect.dismiss();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * 文件列表adapter
     *
     */
    class MyFileShareItemAdapter extends BaseAdapter {

        public List<FileShare> files;
        public View.OnClickListener listener;

        public MyFileShareItemAdapter(Context context, List<FileShare> files, View.OnClickListener listener) {
            this.files = files;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored. The row comes from views, so views must have at least as
            // many entries as files.
            return views.get(position);
        }

    }

    /**
     * Runs all view updates for service results. It is created with the activity, so it handles
     * messages on the thread the activity was created on.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message, success or failure, first closes the selection popup.
            dismissOperateMenu(FileShareActivity.this);
            switch (msg.what) {
                case NET_ERROR: {
                    mDocument_progress_layout.setVisibility(View.GONE);
                    setLoadingFrame(false);
                    ProgressUtil.dismissProgressDialog();
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        isRefresh = false;
                    }
                    Toast.makeText(FileShareActivity.this, getString(R.string.network_info), Toast.LENGTH_LONG).show();
                }
                break;
                // 分享列表
                case Constants.GETFILESHARES: {
                    // The cast requires the service to return an ArrayList of FileShare.
                    files = (ArrayList<FileShare>) msg.obj;
                    adapter.files = files;

                    initViews(files);

                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);

                    // A refresh replaces the current level on both stacks; a first load pushes a
                    // new level instead. Because initViews has just cleared every box, a refresh
                    // in selection mode also resets the count and the label.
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


                        if (isChooseTitle) {
                            chooseTitleStr = getString(R.string.document_title_text3);
                            chooseNum = 0;
                            setChooseTitle(FileShareActivity.this);
                        }

                        isRefresh = false;
                    } else {
                        viewStack.push(files);
                        titleStack.push(titleStr);
                        mPullDownView.notifyDidDocument();
                    }

                    ProgressUtil.dismissProgressDialog();
                    dimssLoading();
                }
                break;

                // 文件分享
                case Constants.CREATEFILESHARE: {
                    com.gardevik.cp.bean.FileShare thisShare = (FileShare) msg.obj;
                    String share_url = Constants.http_urlString + thisShare.getToken();
                    // The password is appended only if it is non-null and not the literal text
                    // "null".
                    if (thisShare.getPassword() != null && !thisShare.getPassword().equals("null")) {
                        share_url = share_url + " " + "访问密码：" + thisShare.getPassword();
                    }
                    ProgressUtil.dismissProgressDialog();
                    // share_to is assigned after shareFile returns in copyLinkListener. The result
                    // only reaches this code through a posted message, so the assignment always
                    // happens before it is read here.
                    if (share_to.equals("copy")) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(share_url.trim());

                        DialogUtil.showPopupGreenwindow(FileShareActivity.this, getString(R.string.share_success));
                    }

                    break;
                }
                // 取消分享
                case Constants.UNSHAREFILE: {
                    // For each share returned, the first entry in files with the same token is
                    // removed. Files with tokens a, b, c and a result of b leave a, c.
                    List<FileShare> unshare_list = (List<FileShare>) msg.obj;
                    Iterator<FileShare> iterator = unshare_list.iterator();
                    while (iterator.hasNext()) {
                        FileShare fileShare = iterator.next();
                        Iterator<FileShare> iter = files.iterator();
                        while (iter.hasNext()) {
                            FileShare file = iter.next();
                            if (file.getToken().equals(fileShare.getToken())) {
                                iter.remove();
                                break;
                            }
                        }
                    }

                    adapter.files = files;

                    initViews(files);

                    // Unsharing always ends selection mode. Since initViews has just rebuilt the
                    // rows with boxes hidden and chooseNum at 0, the normal title is restored.
                    isChooseTitle = false;
                    chooseImg_visible = false;
                    setTitle(FileShareActivity.this);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);

                    // The current level's entry on viewStack is replaced with the shortened list.
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);

                    ProgressUtil.dismissProgressDialog();
                    dimssLoading();

                    DialogUtil.showPopupGreenwindow(FileShareActivity.this, getString(R.string.tv_file_op_uncollect_success));
                    break;
                }
                // msg.obj must be a String here; it is shown as the message.
                case Constants.UNSHAREFILEFAILURE: {
                    dimssLoading();
                    DialogUtil.showPopupGreenwindow(FileShareActivity.this, (String) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Mirrors the password checkbox into isShareWithPwd, which the next copy-link share request
     * reads.
     */
    private View.OnClickListener generatePwdListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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
    /**
     * Requests a share for the checked rows with the current password choice. The resulting link
     * is copied to the clipboard in mHandler under CREATEFILESHARE.
     */
    private View.OnClickListener copyLinkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NetworkUtil.isAvailable(FileShareActivity.this)) {
                fileShareDialog.dismiss();
                ProgressUtil.showProgressDialog(FileShareActivity.this, getString(R.string.share_get_linking));
                mDocumentService.shareFile(getFileIdStr(""), isShareWithPwd, FileShareActivity.this);
                share_to = "copy";
            } else {
                showOperateToast(FileShareActivity.this.getString(R.string.network_unable));
            }
        }
    };
}
