/*
 * A file picker screen that lets the user browse one workspace's folders and return a chosen file
 * to the caller. Folder lists are requested from DocumentService with this activity as the
 * callback; onCallback turns each result into a message, and mHandler rebuilds the row views and
 * list on the UI thread. Navigation depth lives in mPage, with viewStack, parentIdStack and
 * titleStack growing when a folder is opened and shrinking on back. Tapping a file puts it into
 * the launching intent, sets the result and finishes.
 */
package com.gardevik.cp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Acts as its own click, callback, pull-down and item-click listener, so every list load and
 * navigation step goes through the methods below.
 */
public class SelectFileActivity extends XieZhuBaseActivity implements
        View.OnClickListener, ThreadCallback, PullDownView.OnPullDownListener,
        AdapterView.OnItemClickListener {
    /**
     * Pre-inflated row views, one per entry of the shown list and in the same order. The adapter's
     * getView returns views.get(position), so this must be rebuilt with initViews(list) before the
     * adapter is reattached to a new list.
     */
    private ArrayList<View> views = new ArrayList<View>();
    /**
     * Folders of the last root list only; the child-folder result does not touch it.
     */
    private List<FileItem> folderList = new ArrayList<FileItem>();// 文件夹列表
    private UserService mUserService;
    private ImageView mMsgLeftImg;
    private TextView mMsgLeftTxt;
    private TextView mMsgRightTxt;
    private Spinner msgSpaceSpinner;
    private TextView mMsgCententerTxt;
    /**
     * Spinner names and workspace ids are parallel lists filled together by getworkspaces, so a
     * spinner position indexes both.
     */
    private final ArrayList<String> msgSpaceNameItems = new ArrayList<String>();
    private final ArrayList<String> msgSpaceIdItems = new ArrayList<String>();
    /**
     * Workspace id to name, used to show the fixed workspace's name in the title bar.
     */
    private final HashMap<String, String> msgSpaceHash = new HashMap<String, String>();

    private LinearLayout mDocumentEmptylayout;
    /**
     * When true, the next loaded list replaces the top of the stacks instead of being pushed as a
     * new level, and the flag is cleared.
     */
    private boolean isRefresh;

    private PullDownView mPullDownView;
    private ListView lv_files;
    private MsgFileItemAdapter adapter;
    private List<FileItem> files = new ArrayList<FileItem>(); // 文件列表；
    private DocumentService mDocumentService;

    // 当前文件路径栈
    private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
    /**
     * Ids of the opened folders, one per level below the root, pushed in onItemClick and popped on
     * back.
     */
    public Stack<String> parentIdStack = new Stack<String>();
    /**
     * Titles by depth: the root title at index 0, then each opened folder's name. setTitle shows
     * the top entry.
     */
    public Stack<String> titleStack = new Stack<String>();
    /**
     * Current depth: 0 at a workspace root, incremented when a folder is opened and decremented on
     * back.
     */
    public int mPage = 0;
    private String currentSpaceId;
    private DocumentDao mDocumentDao;
    private UserDao mUserDao;
    private String titleStr = "";
    /**
     * Scroll position restored with setSelection after a list arrives, so the view returns near
     * the tapped row.
     */
    private int currentClickFileItemPosition; // 当前点击的文件项
    private FileItem parentItem; // 父目录
    /**
     * 接收线程处理结果的消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.GETPRIVACYROOTFOLDER: {
                    // A root list that comes back after a folder was opened (the root asked for
                    // again on going back to the top) is stale: that folder's own list follows.
                    if (mPage > 0) {
                        break;
                    }
                    // 获取文件夹内文件的回调消息处理
                    ArrayList<FileItem> files = (ArrayList<FileItem>) msg.obj;
                    // Builds a new list without the application-data folder and makes it the
                    // current list before the empty-view check and sort, which both read the
                    // field.
                    SelectFileActivity.this.files = removeApplicationFolder(files);
                    if (SelectFileActivity.this.files.size() <= 0) {
                        mDocumentEmptylayout.setVisibility(View.VISIBLE);
                    } else {
                        mDocumentEmptylayout.setVisibility(View.GONE);
                    }
                    // Sorts the files field in place, so the adapter and viewStack below receive
                    // the already-ordered list.
                    sortData();

                    // The adapter shares the same list object as the files field and the top of
                    // viewStack, so an in-place change shows in all three.
                    adapter.files = SelectFileActivity.this.files;

                    // Rows must be inflated before setAdapter, because getView only hands out
                    // entries of views and would go out of range on a longer list.
                    SelectFileActivity.this.initViews(SelectFileActivity.this.files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    folderList.clear();
                    for (FileItem file : SelectFileActivity.this.files) {
                        if (file.isFolder()) {
                            folderList.add(file);
                        }
                    }
                    // Refresh path: the top list and title are swapped for the new ones so depth
                    // does not grow.
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(SelectFileActivity.this.files);
                        if (!titleStack.isEmpty()) {
                            titleStack.pop();
                        }
                        titleStack.push(titleStr);
                        isRefresh = false;
                    } else {
                        // At the top a root list is level 0: the root asked for again on coming
                        // back to it, or another space's root, replaces what the stacks hold.
                        if (mPage == 0) {
                            viewStack.clear();
                            titleStack.clear();
                        }
                        viewStack.push(SelectFileActivity.this.files);
                        titleStack.push(titleStr);
                        mPullDownView.notifyDidDocument();
                    }
                    // Closes the loading dialog shown by the spinner selection; harmless when no
                    // dialog was shown.
                    ProgressUtil.dismissProgressDialog();
                    break;
                }
                // A child-folder list, requested by onItemClick after it already pushed mPage, the
                // folder id and the title; here only the list is added, so the stacks line up
                // again.
                case Constants.GETPRIVACYFOLDERCHILD: {
                    // Unlike the root case, the list is used as delivered, with no folder filtered
                    // out.
                    SelectFileActivity.this.files = (ArrayList<FileItem>) msg.obj;
                    if (SelectFileActivity.this.files.size() <= 0) {
                        mDocumentEmptylayout.setVisibility(View.VISIBLE);
                    } else {
                        mDocumentEmptylayout.setVisibility(View.GONE);
                    }
                    sortData();

                    adapter.files = SelectFileActivity.this.files;

                    SelectFileActivity.this.initViews(SelectFileActivity.this.files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mPullDownView.getListView().setSelection(
                            currentClickFileItemPosition);
                    if (isRefresh) {
                        mPullDownView.notifyDidDocumentRefresh();
                        if (!viewStack.isEmpty()) {
                            viewStack.pop();
                        }
                        viewStack.push(SelectFileActivity.this.files);
                        isRefresh = false;
                    } else {
                        viewStack.push(SelectFileActivity.this.files);
                    }
                    // With mPage above 0 this shows the folder name just pushed by onItemClick.
                    setTitle();
                    ProgressUtil.dismissProgressDialog();
                    break;
                }
                // A failed load: the dialog goes, and a folder that onItemClick entered but whose
                // list never came is left again, so mPage and the stacks keep matching viewStack.
                case -1: {
                    // Example: opening a folder from the root sets mPage to 1 while viewStack
                    // still holds only the root, so 1 == 1 and the open is undone. A failed root
                    // load at mPage 0 changes nothing but the dialog.
                    if (mPage > 0 && mPage == viewStack.size()) {
                        mPage--;
                        parentIdStack.pop();
                        titleStack.pop();
                    }
                    ProgressUtil.dismissProgressDialog();
                    break;
                }
            }
        }
    };

    /**
     * Services and DAOs are created first because getworkspaces and the initial loads below use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.select_file);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.msg_titlebar_select);
        if (mUserService == null) {
            mUserService = new UserService(this);
        }
        if (mDocumentService == null) {
            mDocumentService = new DocumentService(this);
        }
        if (mUserDao == null) {
            mUserDao = new UserDao(this);
        }
        if (mDocumentDao == null) {
            mDocumentDao = new DocumentDao(this);
        }
        Intent intent = getIntent();
        // A non-empty id fixes the workspace; a missing or empty one lets the user pick from the
        // spinner.
        currentSpaceId = intent.getStringExtra("currentSpaceId");

        mMsgCententerTxt = (TextView) findViewById(R.id.msg_titlebarcenter_txt);
        msgSpaceSpinner = (Spinner) findViewById(R.id.msg_titlebarcenter_spinner);

        msgSpaceSpinner.setBackgroundResource(R.drawable.msg_spinner_bg);
        msgSpaceSpinner.setPopupBackgroundResource(R.drawable.popwin_dialog_bg);

        // 获取空间的集合。
        getworkspaces();
        if (currentSpaceId != null && !"".equals(currentSpaceId)) {
            mMsgCententerTxt.setVisibility(View.VISIBLE);
            msgSpaceSpinner.setVisibility(View.GONE);
            mMsgCententerTxt.setText(msgSpaceHash.get(currentSpaceId));

            // Both requests report back through onCallback; only the message types handled in
            // mHandler change the screen.
            mDocumentService.getPrivacyRootFolder(currentSpaceId, this);
            mDocumentService.getPrivacyRoot(currentSpaceId, this);
        } else {
            mMsgCententerTxt.setVisibility(View.GONE);
            msgSpaceSpinner.setVisibility(View.VISIBLE);
        }

        // Backed by msgSpaceNameItems, so a selected position also indexes msgSpaceIdItems.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, R.layout.message_spinner, msgSpaceNameItems);
        arrayAdapter
                .setDropDownViewResource(R.layout.top_spinner_item);
        msgSpaceSpinner.setAdapter(arrayAdapter);

        msgSpaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Switching workspace loads that workspace's root; since mPage is then normally 0,
                // the handler clears the old stacks when the new root arrives.
                currentSpaceId = msgSpaceIdItems.get(position);

                ProgressUtil.showProgressDialog(SelectFileActivity.this,
                        "加载中...");
                mDocumentService.getPrivacyRootFolder(currentSpaceId,
                        SelectFileActivity.this);
                mDocumentService.getPrivacyRoot(currentSpaceId,
                        SelectFileActivity.this);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initViews() must run before init(), which uses lv_files and mPullDownView found there.
        initViews();
        init();
    }

    /**
     * Fills the spinner lists and the id-to-name map from the stored workspaces. add(i, ...)
     * appends because each list starts empty and grows by one per step; a repeated id keeps the
     * last name in the map but appears twice in the lists.
     */
    private void getworkspaces() {
        List<Workspace> lworkspaces = mUserDao.getWorkspaces();
        for (int i = 0; i < lworkspaces.size(); i++) {
            String mspacename = lworkspaces.get(i).getName();
            String mspaceid = lworkspaces.get(i).getId();
            msgSpaceNameItems.add(i, mspacename);
            msgSpaceIdItems.add(i, mspaceid);
            msgSpaceHash.put(mspaceid, mspacename);
        }
    }

    private void initViews() {
        mMsgLeftImg = (ImageView) findViewById(R.id.msg_titlebarleft_imgv);
        mMsgLeftImg.setOnClickListener(this);
        mMsgLeftTxt = (TextView) findViewById(R.id.msg_titlebarleft_btn);
        mMsgLeftTxt.setOnClickListener(this);
        mMsgRightTxt = (TextView) findViewById(R.id.msg_titlebarright_btn);
        // The right title-bar button is hidden, as this screen has no action there.
        mMsgRightTxt.setVisibility(View.GONE);

        mPullDownView = (PullDownView) findViewById(R.id.document_pull_down_select);
        mPullDownView.notifyDidInfromation();
        mPullDownView.notifyDidRefresh();
        mPullDownView.setOnPullDownListener(this);
        // Item clicks and the adapter are set on the list owned by the pull-down view.
        lv_files = mPullDownView.getListView();

        // 显示信息
        mDocumentEmptylayout = (LinearLayout) findViewById(R.id.document_emptylayout);
    }

    /**
     * Sets up the list adapter and list behaviour. At creation viewStack is empty, so the adapter
     * starts on the empty files list until the first load arrives.
     */
    private void init() {
        if (viewStack.size() > 0) {
            adapter = new MsgFileItemAdapter(this, viewStack.peek(), this);
        } else {
            adapter = new MsgFileItemAdapter(this, files, this);
        }
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(this);
        lv_files.setDividerHeight(1);
        lv_files.setDivider(this.getResources().getDrawable(R.drawable.divider));
        // Auto fetch-more is enabled, but onMore does nothing, so no further pages are requested.
        mPullDownView.enableAutoFetchMore(true, 1);
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 视图单击事件的处理
     */
    public void onClick(View view) {
        // The text button steps up one folder level, or closes at the root; the image button
        // always closes.
        switch (view.getId()) {
            case R.id.msg_titlebarleft_btn:
                if (mPage == 0) {
                    finish();
                } else {
                    mPage--;
                    // After the decrement, index mPage is the parent's list; it is read before the
                    // pop. Example: at depth 2 viewStack is [root, A, B]; mPage becomes 1, files
                    // becomes A and B is popped.
                    files = viewStack.elementAt(mPage);
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    if (!parentIdStack.isEmpty()) {
                        parentIdStack.pop();
                    }
                    adapter.files = files;
                    SelectFileActivity.this.initViews(SelectFileActivity.this.files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Same pattern for titles: the parent's title is read at the new depth, then
                    // the child's title is removed, leaving the parent's title on top.
                    titleStr = titleStack.elementAt(mPage);
                    if (!titleStack.isEmpty()) {
                        titleStack.pop();
                    }
                    if (files.size() <= 0) {
                        mDocumentEmptylayout.setVisibility(View.VISIBLE);
                    } else {
                        mDocumentEmptylayout.setVisibility(View.GONE);
                    }
                    // Back at mPage 0 this also requests the root again when the workspace is
                    // fixed.
                    setTitle();
                }
                break;
            case R.id.msg_titlebarleft_imgv:
                finish();
                break;
        }
    }

    @Override
    public void onCallback(Object obj, boolean success, int what) {
        if (mHandler == null) {
            return;
        }
        // Successful results are forwarded with their list; a failed call (DocumentService reports
        // it as -1) posts -1, for which the handler dismisses the progress dialog.
        if (success) {
            // Successful results of any other type are not forwarded.
            Message msg = new Message();
            switch (what) {
                case Constants.GETPRIVACYROOTFOLDER:
                    /** 获取文件夹目录 */
                    msg.obj = obj;
                    msg.what = what;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETPRIVACYFOLDERCHILD:
                    /** 获取文件目录 */
                    msg.obj = obj;
                    msg.what = what;
                    mHandler.sendMessage(msg);
                    break;
            }
        } else {
            mHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * 去除应用数据这个目录。
     */
    private List<FileItem> removeApplicationFolder(List<FileItem> list) {
        List<FileItem> result = new ArrayList<FileItem>();

        if (StringUtil.isListEmpty(list)) {
            return result;
        }

        for (FileItem fileItem : list) {
            if (fileItem.isFolder()
                    && "应用数据".equals(fileItem.getFileName())) {
            } else {
                result.add(fileItem);
            }
        }
        return result;
    }

    /**
     * 文件排序
     *
     */
    public void sortData() {
        if (files.isEmpty()) {
            return;
        }
        // 文件夹在前面，文件在后面；同类之间按名字排列
        // 使用旧版的归并排序
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Collections.sort is stable, so items that compareName rates equal, such as two names
        // with the same first letter, keep the order the server sent.
        Collections.sort(files, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem item1, FileItem item2) {
                int result = 0;
                // Folder against file returns -1 and file against folder returns 1, so folders
                // always come first; two items of the same kind fall through to the name
                // comparison.
                result = (item1.isFolder() && !item2.isFolder()) ? 1 : 0;
                if (result == 1) { // 文件夹在前面的处理。
                    return -1;
                }
                result = (item2.isFolder() && !item1.isFolder()) ? 1 : 0;
                if (result == 1) { // 文件夹在前面的处理。
                    return 1;
                }

                result = (item2.isFolder() && item1.isFolder()) ? 1 : 0;
                if (result == 1) { // 对于文件夹类型之间的文件进行处理。
                    return compareName(item1.getName(), item2.getName());
                } else { // 对于文件类型之间的文件进行处理
                    return compareName(item1.getName(), item2.getName());
                }
            }
        });
    }

    /**
     * 根据不同的排序选项来进行排序
     * <p/>
     * sortType == 0 按照名字排列，其他按照日期排列
     */
    public int compareFile(FileItem item1, FileItem item2, int sortType) {
        if (sortType == 0) {
            return compareName(item1.getName(), item2.getName());
        } else {
            return compareTime(item1.getCreateTime(), item2.getCreateTime());
        }
    }

    /**
     * Sorts larger timestamps first; example: 2000 against 1000 gives -1. The Date wrappers return
     * the same longs, so this equals comparing the raw values.
     */
    public int compareTime(long item1, long item2) {
        Date date1 = new Date(item1);
        Date date2 = new Date(item2);
        if (date1.getTime() > date2.getTime()) {
            return -1;
        } else if (date1.getTime() < date2.getTime()) {
            return 1;
        }
        return 0;
    }

    /**
     * 对于两个名字进行排序，只比较首字
     *
     * @return item1 在前，返回值-1；item2在前，返回值 1
     */
    public int compareName(String item1, String item2) {

        String string1 = "";
        String string2 = "";
        if (StringUtil.isEmpty(item1) && StringUtil.isEmpty(item2)) {
            return 0;
        } else if (StringUtil.isEmpty(item1)) {
            return -1;
        } else if (StringUtil.isEmpty(item2)) {
            return 1;
        }

        try {
            // Only the first character, upper-cased, takes part; example: "apple" and "Banana"
            // compare as "A" against "B", giving -1.
            string1 = item1.toUpperCase().substring(0, 1);
            string2 = item2.toUpperCase().substring(0, 1);
        } catch (Exception e) {
        }

        // Order of checks: two StringUtil.isWord characters compare by code point; a numeric one
        // goes before a word one; two numeric ones compare by value; then isAllWord decides; only
        // characters matching none of the checks reach pinyin.
        if (StringUtil.isWord(string1) && StringUtil.isWord(string2)) {
            // 英文和英文之间的比较。
            return string1.compareTo(string2);
        } else if (StringUtil.isNumeric(string1) && StringUtil.isWord(string2)) {
            // 数字和英文之间的比较
            return -1;
        } else if (StringUtil.isNumeric(string2) && StringUtil.isWord(string1)) {
            return 1;
        } else if (StringUtil.isNumeric(string1) && StringUtil.isNumeric(string2)) {
            // 数字和数字之间的比较
            if (Integer.parseInt(string1) > Integer.parseInt(string2)) {
                return 1;
            }
            // Example: "3" against "7" gives -1, and equal digits give 0.
            return Integer.parseInt(string1) < Integer.parseInt(string2) ? -1 : 0;
        } else if (StringUtil.isAllWord(string1) && !StringUtil.isAllWord(string2)) {
            return -1;
        } else if (!StringUtil.isAllWord(string1) && StringUtil.isAllWord(string2)) {
            return 1;
        }
        if (!StringUtil.isAllWord(string1) && !StringUtil.isNumeric(string1)
                && !StringUtil.isWord(string1) && !StringUtil.isAllWord(string2)
                && !StringUtil.isNumeric(string2) && !StringUtil.isWord(string2)) {

            // 按照拼音来进行排序

            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            format.setVCharType(HanyuPinyinVCharType.WITH_V);

            String pinyin1 = "";
            String pinyin2 = "";
            try {
                pinyin1 = PinyinHelper.toHanyuPinyinString(string1, format, "");
                pinyin2 = PinyinHelper.toHanyuPinyinString(string2, format, "");
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // If the format is rejected both strings stay empty and the names compare equal.
            return pinyin1.compareToIgnoreCase(pinyin2);
        }
        // Any mix of categories not matched above counts as equal.
        return 0;
    }

    /**
     * Shows the current folder name below the root, or restores the root title and cancel text at
     * the top. At the top with a fixed workspace it also requests the root lists again, which is
     * why the handler guards against late root results.
     */
    private void setTitle() {
        if (mPage > 0) {
            msgSpaceSpinner.setVisibility(View.GONE);
            mMsgCententerTxt.setVisibility(View.VISIBLE);
            // Titles over 12 characters are cut; example: a 15-character name shows its first 11
            // characters followed by "..".
            if (titleStack.peek().toString().length() > 12) {
                mMsgCententerTxt.setText(titleStack.peek().toString()
                        .substring(0, 11)
                        + "..");
            } else {
                mMsgCententerTxt.setText(titleStack.peek());
            }
            mMsgLeftTxt.setText(getResources().getString(
                    R.string.app_title_lefttxt2));
        } else {

            if (currentSpaceId != null && !"".equals(currentSpaceId)) {
                mMsgCententerTxt.setVisibility(View.VISIBLE);
                msgSpaceSpinner.setVisibility(View.GONE);
                mMsgCententerTxt.setText(msgSpaceHash.get(currentSpaceId));

                mDocumentService.getPrivacyRootFolder(currentSpaceId, this);
                mDocumentService.getPrivacyRoot(currentSpaceId,
                        SelectFileActivity.this);
            } else {
                mMsgCententerTxt.setVisibility(View.GONE);
                msgSpaceSpinner.setVisibility(View.VISIBLE);
            }
            mMsgLeftTxt.setText(getResources().getString(R.string.cancel));
        }
    }

    /**
     * Serves the current file list for counts and items, but returns views pre-built by initViews
     * instead of inflating rows, and ignores convertView.
     */
    class MsgFileItemAdapter extends BaseAdapter {
        public View.OnClickListener listener;
        public List<FileItem> files;

        public MsgFileItemAdapter(Context context, List<FileItem> files,
                                  View.OnClickListener listener) {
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
            // Requires views to hold at least getCount() entries in the order of files.
            return views.get(position);
        }
    }

    /**
     * Inflates a fresh row for every item and fills icon, name and date text; files also get their
     * size, and folders show their full name with no shortening.
     */
    private void initViews(List<FileItem> files) {
        views.clear();
        for (int i = 0; i < files.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.file_item,
                    null, false);
            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.iv_file_choose);
            checkBox.setFocusable(true);
            ImageView icon = (ImageView) view.findViewById(R.id.iv_file_icon);
            TextView name = (TextView) view.findViewById(R.id.tv_file_name);
            TextView msg = (TextView) view.findViewById(R.id.tv_file_msg);
            ImageView download = (ImageView) view
                    .findViewById(R.id.file_download_icon);
            FileItem fileItem = files.get(i);
            msg.setVisibility(View.VISIBLE);
            if (!fileItem.isFolder()) {
                // The download icon is shown according to the stored record type from DocumentDao
                // and, for type 0, whether the download has completed; folders never show it.
                if (mDocumentDao.getFileItemType(fileItem.getId()) == 0) {
                    if (mDocumentDao.isDownComplete(fileItem.getId())) {
                        download.setVisibility(View.VISIBLE);
                    }
                } else if (mDocumentDao.getFileItemType(fileItem.getId()) == 1) {
                    download.setVisibility(View.VISIBLE);
                }
            }
            if (fileItem.isFolder()) {
                icon.setImageResource(R.drawable.folder);
                msg.setText(Util.getDateString(new Date(fileItem
                        .getCreateTime())));
                name.setText(fileItem.getFullName());
            } else {
                icon.setImageResource(Util.getFileIcon(fileItem.getExtension()));
                msg.setText(Util
                        .getDateString(new Date(fileItem.getCreateTime()))
                        .concat("    ")
                        .concat(Util.convertFileSize(fileItem.getSize())));
                // Names of 16 or more characters are shortened by Util.subStringForName, then the
                // last three characters and the extension are appended so the ending stays
                // visible.
                if (fileItem.getName().length() >= 16) {
                    String lastStr;
                    lastStr = fileItem.getName().substring(
                            fileItem.getName().length() - 3);
                    name.setText(Util.subStringForName(fileItem.getName(), 16)
                            .concat(lastStr).concat(".")
                            .concat(fileItem.getExtension()));
                } else {
                    name.setText(fileItem.getFullName());
                }
            }
            // INVISIBLE keeps the checkbox's layout space, so rows line up while selection is by
            // tap only.
            checkBox.setVisibility(View.INVISIBLE);
            views.add(view);
        }
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        mPullDownView.notifyDidRefresh();
    }

    @Override
    public void onMore() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (files.get(position).isFolder()) { // 文件夹
            if (NetworkUtil.isAvailable(SelectFileActivity.this)) {
                // Depth and the folder id are pushed before the request. If the load fails, the -1
                // message undoes these pushes.
                mPage++;
                currentClickFileItemPosition = position;
                parentIdStack.push(files.get(position).getId());
                ProgressUtil.showProgressDialog(this, "加载中...");
                mDocumentService.getPrivacyFolderChild(currentSpaceId, files
                        .get(position).getId(), this);
                parentItem = files.get(position);
                titleStr = files.get(position).getName();
                // Pushed after the request call; since onCallback only posts messages, the handler
                // cannot run before this push.
                titleStack.push(titleStr);
            } else {
                Toast.makeText(
                        SelectFileActivity.this,
                        SelectFileActivity.this.getString(R.string.network_unable),
                        Toast.LENGTH_SHORT).show();
            }
        } else { // 文件
            // The selection is added to the launching intent, so any extras the caller sent are
            // returned with it.
            Intent intent = getIntent();
            intent.putExtra("selectFileItem", files.get(position));
            intent.putExtra("currentSpaceId", currentSpaceId);
            int resultCode = intent.getExtras() == null ? 0 : intent
                    .getExtras().getInt("resultCode");
            if (intent.getExtras() != null) {
                intent.getExtras().get("activity");
            }
            // When the caller's resultCode extra equals ADDATTACHMENTRESULTCODE no result is set,
            // and the caller sees the default cancelled result.
            if (resultCode != Constants.ADDATTACHMENTRESULTCODE) {
                this.setResult(Constants.SELECTATTACHMENTRRESULTCODE, // 结果码
                        intent);
            }
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is always consumed here; its down event mirrors the title-bar text button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (mPage == 0) {
                finish();
            } else {
                mPage--;
                // Mirrors the title-bar text button: the parent list is read at the new depth
                // before the child list is popped.
                files = viewStack.elementAt(mPage);
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                if (!parentIdStack.isEmpty()) {
                    parentIdStack.pop();
                }
                adapter.files = files;
                SelectFileActivity.this.initViews(SelectFileActivity.this.files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The parent's title is read before the child's title is popped, so setTitle shows
                // the parent's name.
                titleStr = titleStack.elementAt(mPage);

                if (!titleStack.isEmpty()) {
                    titleStack.pop();
                }
                if (files.size() <= 0) {
                    mDocumentEmptylayout.setVisibility(View.VISIBLE);
                } else {
                    mDocumentEmptylayout.setVisibility(View.GONE);
                }
                setTitle();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
