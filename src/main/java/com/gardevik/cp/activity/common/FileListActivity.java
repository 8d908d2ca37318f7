/*
 * Shows the children of one workspace folder in a pull-to-refresh list. DocumentService loads them
 * and delivers JSON to mHandler, which reads the "children" array into the adapter. Tapping a
 * folder opens another instance of this screen with the same intent-flag mode; tapping a file
 * opens its online preview. In message-attach mode, file rows get a download/open control whose
 * state comes from DownloadInfo records kept through RealmHelper. Downloads run through
 * DownloadDispatcher, and per-download handlers update the row and persist progress, touching the
 * row only while its recycled holder still shows that file.
 */
package com.gardevik.cp.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
import com.gardevik.cp.common.http.download.DownloadInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.realm.RealmObject;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class FileListActivity extends Activity {

    /**
     * Mode values compared against the launching Intent's raw flags value stored in the flag
     * field, not against Android's FLAG_ACTIVITY constants.
     */
    public static final int FLAG_TASK_ATTACH = 10;
    public static final int FLAG_MSG_ATTACH = 11;

    private PullToRefreshListView listView;
    private LinearLayout mEmptylayout;

    private MsgFileItemAdapter adapter;

    private String folderId;
    private String folderName;
    private String currentSpaceId;

    private DocumentService mDocService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title feature must be requested before setContentView, otherwise the window
        // refuses it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_file_list);
        // The adapter must exist before data arrives, and the intent fields must be read before
        // setTitle and initData use folderName and folderId.
        initViews();
        getIntentData();
        setTitle();
        initData(false);
    }


    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        mEmptylayout = (LinearLayout) findViewById(R.id.emptylayout);
        // When the adapter is empty, the list shows mEmptylayout instead.
        listView.setEmptyView(mEmptylayout);

        adapter = new MsgFileItemAdapter(this);
        listView.setAdapter(adapter);

        // Only pull-down fires a refresh, so the empty onPullUpToRefresh is never reached in this
        // mode.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(onItemListener);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        folderId = intent.getStringExtra("folderId");
        folderName = intent.getStringExtra("folderName");
        currentSpaceId = intent.getStringExtra("currentSpaceId");
        // Without an intent, flag keeps its default 0, which matches neither attach mode, so files
        // open with sharing and rows show date and size.
        flag = intent.getFlags();
    }

    /**
     * isRefresh is true when a pull gesture triggered the load; the gesture's own spinner then
     * replaces the modal progress dialog.
     */
    private void initData(boolean isRefresh) {
        mDocService = new DocumentService(this);
        // With no folder id nothing is requested, so the list stays empty.
        if (TextUtils.isEmpty(folderId))
            return;
        if (!isRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        // The result arrives asynchronously on mHandler, which also ends the pull-to-refresh
        // animation.
        mDocService.getFolderChild(currentSpaceId, folderId, mHandler);
    }

    PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            initData(true);
        }

        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        }
    };

    /**
     * Builds the layout and view descriptions TitleUtil expects as maps: a transparent left button
     * wired to onClickListener that closes the screen, and the folder name as the centre text.
     */
    private void setTitle() {
        Map<String, Object> titleFrame = new HashMap<String, Object>();
        titleFrame.put("layoutId", R.layout.common_titlebar);
        titleFrame.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewMsgList = new ArrayList<Map<String, Object>>();
        Map<String, Object> view1 = new HashMap<String, Object>();
        view1.put("view_id", R.id.common_titlebarleft_btn);
        view1.put("view_text", getString(R.string.app_title_lefttxt2));
        view1.put("view_bg", R.color.transparent);
        view1.put("view_listener", onClickListener);
        viewMsgList.add(view1);

        Map<String, Object> view2 = new HashMap<String, Object>();
        view2.put("view_id", R.id.common_titlebarcenter_txtv);
        view2.put("view_text", folderName);
        viewMsgList.add(view2);
        TitleUtil.getTitleUtil().setTitle(this, titleFrame, viewMsgList, true);
    }

    /**
     * Folder taps go one level deeper in a new activity, while file taps open the item in the
     * in-app browser.
     */
    AdapterView.OnItemClickListener onItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh list counts its header row at position 0, so list position 1 is
            // adapter item 0.
            FileItem item = (FileItem) adapter.getItem(position - 1);
            if (item == null)
                return;
            if (item.isFolder()) {
                // Passing the current flag on keeps the attach mode when browsing into subfolders,
                // because getIntentData reads it back with getFlags.
                Intent intent = new Intent(FileListActivity.this, FileListActivity.class).setFlags(flag);
                intent.putExtra("folderId", item.getId());
                intent.putExtra("folderName", item.getFileName());
                intent.putExtra("currentSpaceId", item.getWorkspaceId());
                startActivity(intent);
            } else {
                // The preview URL is the preview template formatted with the item id as argument
                // {0}; only task-attach mode opens it without the share option and workspace id.
                if (FLAG_TASK_ATTACH == flag) {
                    ModelBrowser.openInInnerBrower(item.getId(), item.getFileName(), item.getModelId(), "", MessageFormat.format(
                            Constants.OnlinePreviewUrl.normal_online_preview_url, item.getId()), FileListActivity.this, true);
                } else {
                    ModelBrowser.openInInnerBrowerWithShare(item.getId(), item.getFileName(), item.getModelId(), "",
                            MessageFormat.format(Constants.OnlinePreviewUrl.normal_online_preview_url, item.getId()),
                            item.getWorkspaceId(), FileListActivity.this, true);
                }
            }
        }
    };

    /**
     * Any of the three left title-bar ids closes this screen.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                case R.id.common_titlebarleft_layout:
                    finish();
                    break;
            }
        }
    };

    /**
     * Inside onCallback, flag is the success parameter and shadows the activity's mode field. Only
     * successful GETPRIVACYFOLDERCHILD results are forwarded, as a message with what set to the
     * request code and obj set to the result.
     */
    ThreadCallback callback = new ThreadCallback() {
        @Override
        public void onCallback(Object result, boolean flag, int requestCode) {
            if (mHandler != null && flag) {
                Message msg = new Message();
                switch (requestCode) {
                    case Constants.GETPRIVACYFOLDERCHILD:
                        msg.obj = result;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                }
            }
        }
    };


    /**
     * Launch mode from Intent.getFlags, FLAG_TASK_ATTACH or FLAG_MSG_ATTACH, which decides preview
     * sharing and whether file rows show download controls.
     */
    private int flag;

    /**
     * Handles the DocumentService results for this screen on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs for every message, success or error, so a pending pull gesture always stops
            // spinning.
            listView.onRefreshComplete();
            super.handleMessage(msg);
            switch (msg.what) {
                // What -1 signals a failed request: an error dialog appears only when a payload
                // came with it, while the progress dialog is always closed and a toast is always
                // shown.
                case -1:
                    if (msg.obj != null)
                        DialogUtil.showDialog(FileListActivity.this, 0, getString(R.string.request_error), 0,
                                null);
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(FileListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    finish();
                    break;
                // Expects JSON shaped like {"children":[...FileItem...]}. A missing "children" key
                // leaves the adapter's current data unchanged.
                case Constants.GETFOLDERCHILD:
                    ProgressUtil.dismissProgressDialog();
                    String strJson = msg.obj.toString();
                    if (!TextUtils.isEmpty(strJson)) {
                        Map<String, List<FileItem>> mlist = new Gson().fromJson(strJson, new TypeToken<Map<String, List<FileItem>>>() {
                        }.getType());
                        List<FileItem> files = new ArrayList<>();
                        List<FileItem> docs = mlist.get("children");
                        if (docs != null) {
                            adapter.setData(docs);
                        }
                    }
                    break;
            }

        }

    };

    /**
     * 排序
     */
    public void sortData(List<FileItem> list) {
        // Sorts in place: folders before files, and within the same kind by compareName. An empty
        // list returns at once.
        if (list.isEmpty())
            return;
        // Asks for the legacy merge sort through a system property. The property is process-wide
        // and stays set after this method returns.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem newItem, FileItem oldItem) {
                // Only a mixed folder/file pair is decided here; pairs of the same kind always
                // fall through to compareName.
                if (newItem.isFolder() && !oldItem.isFolder())
                    return -1;
                else if (oldItem.isFolder() && !newItem.isFolder())
                    return 1;
                else if (oldItem.isFolder() && newItem.isFolder()) {
                    return compareName(newItem.getName(), oldItem.getName());
                } else {
                    return compareName(newItem.getName(), oldItem.getName());
                }
            }
        });
    }

    /**
     * 比较名字
     */
    public int compareName(String newName, String oldName) {
        // Empty names sort first: empty versus "a" gives -1, and two empty names are equal.
        if (StringUtil.isEmpty(newName) && StringUtil.isEmpty(oldName)) {
            return 0;
        } else if (StringUtil.isEmpty(newName)) {
            return -1;
        } else if (StringUtil.isEmpty(oldName)) {
            return 1;
        }
        // Only the first character of each name, upper-cased, takes part, so "Apple" and "Avocado"
        // compare as 0.
        String str1 = "";
        String str2 = "";
        // Both names are non-empty here; if the substring still fails, the string stays "" and is
        // classified like that below.
        try {
            str1 = newName.toUpperCase().substring(0, 1);
            str2 = oldName.toUpperCase().substring(0, 1);
        } catch (Exception e) {
        }
        // With both first characters passing isWord, plain string order applies:
        // "A".compareTo("C") gives -2.
        if (StringUtil.isWord(str1) && StringUtil.isWord(str2)) {
            return str1.compareTo(str2);
        } else if (StringUtil.isNumeric(str1) && StringUtil.isWord(str2)) {
            // A numeric first character sorts before a word first character, in either argument
            // order.
            return -1;
        } else if (StringUtil.isNumeric(str2) && StringUtil.isWord(str1)) {
            return 1;
        } else if (StringUtil.isNumeric(str1) && StringUtil.isNumeric(str2)) {
            // Two single numeric characters compare by value: "7" against "3" gives 1.
            return Integer.valueOf(str1).compareTo(Integer.valueOf(str2));
        } else {
            // When only one side passes isAllWord, that side sorts first.
            if (StringUtil.isAllWord(str1) && !(StringUtil.isAllWord(str2))) {
                return -1;
            } else if (!(StringUtil.isAllWord(str1)) && StringUtil.isAllWord(str2)) {
                return 1;
            } else {
                // Pinyin comparison runs only when neither character passes any of the three
                // StringUtil checks. Every other combination that gets here counts as equal.
                if (!StringUtil.isAllWord(str1) && !StringUtil.isNumeric(str1) && !StringUtil.isWord(str1)
                        && !StringUtil.isAllWord(str2) && !StringUtil.isNumeric(str2) && !StringUtil.isWord(str2)) {
                    // Lower-case pinyin without tone marks, writing ü as v, so the comparison
                    // depends only on letters.
                    HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
                    format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
                    format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
                    format.setVCharType(HanyuPinyinVCharType.WITH_V);
                    String pinyin1 = "";
                    String pinyin2 = "";
                    // If conversion throws, both strings may stay "" and compare equal. If only
                    // the second fails, the first side sorts after it.
                    try {
                        pinyin1 = PinyinHelper.toHanyuPinyinString(str1, format, "");
                        pinyin2 = PinyinHelper.toHanyuPinyinString(str2, format, "");
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        e.printStackTrace();
                    }
                    return pinyin1.compareToIgnoreCase(pinyin2);
                } else {
                    return 0;
                }
            }
        }

    }

    /**
     * Binds FileItem rows and, in message-attach mode, runs each file's download control. The
     * outer flag field decides which row layout applies.
     */
    class MsgFileItemAdapter extends XieZhuBaseAdapter<FileItem> {

        private Context context;
        /**
         * Gives access to the stored DownloadInfo records that hold each attachment's download
         * state.
         */
        private RealmHelper mRealmHleper = new RealmHelper();

        public MsgFileItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder from the view tag, so every branch below must
            // set each view it depends on.
            if (convertView == null) {
                holder = new ViewHolder();

                // Inflated without a parent; the list attaches the returned view itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_attach, null);
                holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                holder.tvFileMsg = (TextView) convertView.findViewById(R.id.tv_file_msg);
                holder.layoutDownload = (LinearLayout) convertView.findViewById(R.id.layout_download);
                holder.ivDownload = (ImageView) convertView.findViewById(R.id.iv_download);
                holder.tvDownload = (TextView) convertView.findViewById(R.id.tv_download);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            // Records which item this recycled row now shows. MyHandler compares it with its
            // download's id before touching the row.
            holder.boundId = item == null ? null : item.getId();
            if (item != null) {
                if (item.isFolder()) {
                    holder.layoutDownload.setVisibility(View.GONE);
                    holder.ivFile.setImageResource(R.drawable.icon_folder);
                    holder.tvFilename.setText(item.getFileName());
                    // In message-attach mode, folders show only their name; otherwise the creation
                    // date appears under it.
                    if (FLAG_MSG_ATTACH == flag) {
                        holder.tvFileMsg.setVisibility(View.GONE);
                    } else {
                        holder.tvFileMsg.setVisibility(View.VISIBLE);
                        holder.tvFileMsg.setText(Util.getDateString(new Date(item.getCreateTime())));
                    }
                } else {
                    // The extension is refreshed before use. With an empty extension, the icon is
                    // not set and keeps whatever the view showed before.
                    Util.resetFileExtension(item);
                    if (!TextUtils.isEmpty(item.getExtension())) {
                        holder.ivFile.setImageResource(Util.getFileIcon(item.getExtension()));
                    }

                    // Long names are shortened to subStringForName's result plus the name's last
                    // three characters and the extension. For "abcdefghijklmnopq" (17 characters),
                    // the kept tail is "opq".
                    if (item.getName().length() >= 16) {
                        String exten = item.getName().substring(item.getName().length() - 3);
                        holder.tvFilename.setText(Util.subStringForName(item.getName(), 16) + exten + "." + item.getExtension());
                    } else {
                        holder.tvFilename.setText(item.getFullName());
                    }

                    // Download controls appear only in message-attach mode for items with an id;
                    // the date and size line is hidden there.
                    if (FLAG_MSG_ATTACH == flag && !TextUtils.isEmpty(item.getId())) {
                        holder.tvFileMsg.setVisibility(View.GONE);
                        // -1 hides the control; any other state, including 1 when there is no
                        // record, shows it.
                        int state = getAttachState(item.getId());
                        if (-1 == state) {
                            hideDownloadView(holder);
                        } else {
                            showDownloadView(holder, item.getWorkspaceId(), item.getId(), item.getId(),
                                    item.getFileName(), state);
                        }
                    } else {
                        hideDownloadView(holder);
                        holder.tvFileMsg.setVisibility(View.VISIBLE);
                        // Date, four spaces, then the formatted size.
                        holder.tvFileMsg.setText(
                                Util.getDateString(new Date(item.getCreateTime())) + "    " + Util.convertFileSize(item.getSize()));
                    }

                }
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the data changes.
            return position;
        }

        /**
         * Both parts are hidden because a recycled row may still show another file's control or
         * progress.
         */
        private void hideDownloadView(ViewHolder holder) {
            holder.layoutDownload.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        /**
         * States other than 3, including 2 for a download recorded as in progress, show the
         * download label in blue. The click listener later dispatches on that label text.
         */
        private void showDownloadView(ViewHolder holder, String wsId, String fileId, String attachId,
                                      String fileName, int state) {
            holder.layoutDownload.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            // 3: already downloaded
            if (3 == state) {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_open);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            } else {
                holder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_download));
                holder.ivDownload.setImageResource(R.drawable.icon_doc_download);
                holder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            // A new listener is attached on every bind, so it captures this item's ids and its
            // state at bind time.
            holder.layoutDownload.setOnClickListener(new DownClickListener(holder, wsId, fileName, fileId, attachId, state));

            // The bar fills with a blue colour clipped horizontally from the left; the progress
            // bar sets the clip level from its progress.
            ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.common_blue));
            ClipDrawable clipDrawable = new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            holder.progressBar.setProgressDrawable(clipDrawable);
        }

        /**
         * Called once a download is dispatched; later callbacks update the same bean through
         * updateRealmDownload.
         */
        private void saveRealmDownload(DownloadInfo bean) {
            mRealmHleper.insertOrUpdate(bean);
        }

        private void updateRealmDownload(DownloadInfo bean) {
            mRealmHleper.saveOrUpdate(bean);
        }

        private List<RealmObject> getRealmDownloadList() {
            return mRealmHleper.findAll(DownloadInfo.class);
        }

        /**
         * Loads every DownloadInfo record and scans for the first with a matching attachId; this
         * runs on each file row bind in attach mode. Results: -1 for an empty id or a null record
         * met before the match, 1 when there is no record or no match, otherwise the stored state.
         */
        private int getAttachState(String attachId) {
            List<RealmObject> infos = getRealmDownloadList();
            if (TextUtils.isEmpty(attachId))
                return -1;

            if (StringUtil.isListEmpty(infos)) {
                return 1;
            }
            DownloadInfo infoDB = null;
            // Records are checked in list order; the first record whose attachId matches wins.
            for (RealmObject db : infos) {
                DownloadInfo info = (DownloadInfo) db;
                if (info == null) {
                    return -1;
                }
                if (attachId.equals(info.realmGet$attachId())) {
                    infoDB = info;
                    break;
                }
            }
            if (infoDB == null) {
                return 1;
            }
            return infoDB.realmGet$state();
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
            TextView tvFileMsg;

            LinearLayout layoutDownload;
            ImageView ivDownload;
            TextView tvDownload;
            ProgressBar progressBar;
            /**
             * Id of the item this holder was last bound to; null for a null item.
             */
            String boundId;
        }

        /**
         * Holds one row's file data and a DownloadInfo built at bind time, and acts on the row's
         * current label text.
         */
        class DownClickListener implements View.OnClickListener {

            ViewHolder viewHolder;
            String fileName;
            String fileId;
            String attachId;
            String wsId;
            DownloadInfo bean;
            /**
             * Download folder used for both saving and opening, so the opened path is
             * dirPath/fileName.
             */
            String dirPath = Constants.PATH_SCARD_DOC_DOWNLOAD;

            public DownClickListener(ViewHolder viewHolder, String wsId, String fileName, String fileId,
                                     String attachId, int state) {
                this.viewHolder = viewHolder;
                this.fileName = fileName;
                this.fileId = fileId;
                this.attachId = attachId;
                this.wsId = wsId;
                // The bean stays in memory until a click saves it. Its state is the one read when
                // the row was bound.
                bean = new DownloadInfo();
                bean.realmSet$path(dirPath);
                bean.realmSet$fileName(fileName);
                bean.realmSet$fileId(fileId);
                bean.realmSet$state(state);
                bean.realmSet$attachId(attachId);
            }

            @Override
            public void onClick(View v) {
                // The action follows the visible label, so the "downloading" label set by
                // MyHandler makes clicks do nothing until a result changes it.
                String btnStr = viewHolder.tvDownload.getText().toString();
                if (context.getResources().getString(R.string.msg_doc_reload).equals(btnStr)
                        || context.getResources().getString(R.string.msg_doc_download).equals(btnStr)) {
                    // The URL template takes the file id as {0} and the current session token as
                    // {1}.
                    String url = MessageFormat.format(UrlConfig.DOC_DOWNLOAD_PATH, fileId, Constants.currentToken);
                    DownloadDispatcher.getInstance().startDownload(fileName, dirPath, url, new DownLoadListener(viewHolder, bean));
                    // The record is saved right after dispatch, so a rebound row finds it through
                    // getAttachState even before the first progress callback.
                    saveRealmDownload(bean);
                }
                // Opens the previously downloaded file by name from the download folder.
                if (context.getResources().getString(R.string.msg_doc_open).equals(btnStr)) {
                    File file = new File(dirPath, fileName);
                    Util.openFile(context, file);
                }
            }
        }

        /**
         * Turns DownloadDispatcher callbacks into messages for MyHandler. arg2 carries the outcome
         * code (2 progress, 3 success, 4 failure) and obj carries the bean or exception.
         */
        class DownLoadListener implements DownloadCallback {

            ViewHolder viewHolder;
            MyHandler mHandler;
            DownloadInfo bean;

            public DownLoadListener(ViewHolder viewHolder, DownloadInfo bean) {
                this.viewHolder = viewHolder;
                // The Handler binds to the looper of the creating thread; the listener is built in
                // onClick, so messages are handled on the main thread.
                this.mHandler = new MyHandler(viewHolder);
                this.mHandler.attachId = bean.realmGet$attachId();
                this.bean = bean;
            }

            /**
             * Marks the record as downloading at progress 0 before any bytes arrive.
             */
            @Override
            public void onCanDownload() {
                bean.realmSet$state(2);
                bean.realmSet$progress(0);
                Message msg = new Message();
                msg.arg2 = 2;
                msg.arg1 = 0;
                msg.obj = bean;
                mHandler.sendMessage(msg);
            }

            @Override
            // 该方法会回调多次
            public void onDownloading(int progress, long size) {
                // Mutates the shared bean and posts it; MyHandler persists it, so the stored
                // progress follows the latest message handled.
                bean.realmSet$state(2);
                bean.realmSet$progress(progress);
                Message msg = new Message();
                msg.arg2 = 2;
                msg.arg1 = progress;
                msg.obj = bean;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadSuccess(File file) {
                // State 3 is what getAttachState later returns to show the open label.
                bean.realmSet$state(3);
                bean.realmSet$isDownload(true);
                Message msg = new Message();
                msg.arg2 = 3;
                msg.obj = bean;
                mHandler.sendMessage(msg);
            }

            /**
             * Pausing posts nothing, so the row and the stored record keep their last progress
             * values.
             */
            @Override
            public void onDownloadPause(long startPosition, long endPosition) {
            }

            /**
             * The bean's state is not changed or persisted here. A null exception makes MyHandler
             * return early, with no toast and no row change.
             */
            @Override
            public void onDownloadFailed(int errCode, Exception exception) {
                Message msg = new Message();
                msg.arg1 = errCode;
                msg.arg2 = 4;
                msg.obj = exception;
                mHandler.sendMessage(msg);
            }

        }

        /**
         * Applies download messages for one attachment on the main thread. It updates the row only
         * while the holder still shows that attachment, but persists progress and success either
         * way.
         */
        class MyHandler extends Handler {

            ViewHolder viewHolder;

            /**
             * The attachment this handler reports on; it is set by DownLoadListener after
             * construction.
             */
            String attachId;

            MyHandler(ViewHolder viewHolder) {
                this.viewHolder = viewHolder;
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj == null)
                    return;
                // False when the row was recycled for another item, or its item is null, since the
                // download began.
                boolean bound = attachId != null && attachId.equals(viewHolder.boundId);
                switch (msg.arg2) {
                    case 2:
                        DownloadInfo infoProgress = (DownloadInfo) msg.obj;
                        int progress = msg.arg1;
                        // A recycled row is left alone; only the stored record advances.
                        if (!bound) {
                            updateRealmDownload(infoProgress);
                            break;
                        }
                        // Shows the bar with the reported progress and a grey "downloading" label,
                        // which also makes further clicks do nothing.
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setProgress(progress);
                        viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_downloading);
                        viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_downloading));
                        viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        updateRealmDownload(infoProgress);
                        break;
                    // On success the row switches to the open label, so the next click opens the
                    // file.
                    case 3:
                        LogMgr.e("progressprogress==onDownloadSuccess===");
                        DownloadInfo infoSuccess = (DownloadInfo) msg.obj;
                        if (!bound) {
                            updateRealmDownload(infoSuccess);
                            break;
                        }
                        viewHolder.progressBar.setVisibility(View.GONE);

                        viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_open);
                        viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_open));
                        viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        updateRealmDownload(infoSuccess);
                        break;
                    // The toast appears even when the row was recycled, because it does not depend
                    // on the holder.
                    case 4:
                        if (bound)
                            viewHolder.progressBar.setVisibility(View.GONE);
                        Exception exception = (Exception) msg.obj;
                        // The exception's own message is preferred; the fixed text is used only
                        // when that message is empty.
                        if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                            ToastUtils.show(context, exception.getMessage());
                        } else {
                            ToastUtils.show(context, "下载失败");
                        }
                        // Only error code -1 offers a reload label, which onClick treats like
                        // download; other codes leave the label unchanged.
                        if (bound && -1 == msg.arg1) {
                            viewHolder.ivDownload.setImageResource(R.drawable.icon_doc_reload);
                            viewHolder.tvDownload.setText(context.getResources().getString(R.string.msg_doc_reload));
                            viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
