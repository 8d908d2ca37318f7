package com.gardevik.cp.activity.document;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.common.webserver.WebServer;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.realm.RealmObject;

/**
 * 3D列表
 */
public class ViewPoint3DListActivity extends XieZhuBaseActivity {

    /**
     * Request code checked in onActivityResult. It shares the value 0x0A with VP_LIST, but the two
     * are compared in different places and never against each other.
     */
    public static final int REQUEST_CLOUDATTACH = 0x0A;

    /**
     * Flag given to CustomResponse so that onResponseSuccess parses the body as the viewpoint
     * list.
     */
    public static final int VP_LIST = 0x0A;

    private PullToRefreshListView listview;

    private LinearLayout layoutBottom;


    /**
     * True while rows can be ticked. It decides which title bar initTitle builds and whether
     * getView clears each checkbox.
     */
    private boolean isChooseMode;

    /**
     * Set by the select-all title button. While true, setAdapterCheckbox ticks every row it binds,
     * and the cancel button resets it.
     */
    private boolean isAllChooseMode;

    /**
     * Selected rows keyed by adapter position. Checkbox listeners and select-all add to it, cancel
     * and deleteRealmObj empty it, and its size decides whether the bottom bar is shown.
     */
    private Map<Integer, DocOfflineInfo> selectMap = new HashMap<Integer, DocOfflineInfo>();

    /**
     * Workspace id for the list URL. It falls back to Constants.getWorkspaceId() when the intent
     * carries none.
     */
    private String currentSpaceId;

    /**
     * File whose viewpoints are listed. When it is empty, initData sends no request and the list
     * stays on its empty view.
     */
    private String fileId;

    private CustomAdapter adapter;

    /**
     * Local HTTP server created in onCreate and stopped in onDestroy.
     */
    private WebServer server;

    /**
     * Static, so it is shared by every instance of this activity and is only emptied in onDestroy.
     */
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();//用于管理多选框


    /**
     * init must set the layout before initView looks up views, and getIntentData must run before
     * initData, which needs fileId and currentSpaceId.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_doc_vp_3d_list);
        getIntentData();
        initTitle();
        initView();
        initData(false);
        // 离线数据包由本地服务 127.0.0.1:8080 提供
        server = new WebServer();
        startServer();
    }

    /**
     * A start failure only logs a warning, so the list still loads.
     */
    private void startServer() {
        try {
            server.start(5000, false);
        } catch (IOException e) {
            Log.w("Httpd", "The server could not start.");
        }
    }

    /**
     * Stops the server and empties the static checkbox list so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        if (server != null) {
            server.stop();
        }
        checkBoxList.clear();
        super.onDestroy();
    }

    /**
     * limit set to true skips the wait dialog. Every shown caller passes false. The space id and
     * file id fill the two placeholders of DOC_VIEWPOINT_3D_LIST in that order.
     */
    private void initData(boolean limit) {
        if (TextUtils.isEmpty(this.fileId)) return;

        if (!limit) {
            ProgressUtil.showProgressDialog(this, this.getResources().getString(R.string.dialog_wait));
        }
        String urlGet3DList = MessageFormat.format(UrlConfig.DOC_VIEWPOINT_3D_LIST, this.currentSpaceId, this.fileId);
        okHttpUtils.enqueueAsyGet(urlGet3DList, "list",
                new OkHttpCallBack(this, new CustomResponse(VP_LIST)), true);
    }


    /**
     * Replaces the adapter data with twenty rows named imgimgimg0.jpg to imgimgimg19.jpg, with ids
     * 0000 to 00019.
     */
    private void demoData() {
        List<DocOfflineInfo> documents = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            DocOfflineInfo bean = new DocOfflineInfo();
            bean.realmSet$fileName("imgimgimg" + i + ".jpg");
            bean.realmSet$fileId("000" + i);
            documents.add(bean);
        }
        adapter.setData(documents);
    }

    /**
     * Called again whenever isChooseMode changes, so the title bar swaps between the back layout
     * and the select-all/cancel layout.
     */
    private void initTitle() {
        if (this.isChooseMode) {
            this.initChooseTitle();
        } else {
            this.initCommonTitle();
        }
    }


    /**
     * A null or empty currentSpaceId extra is replaced by the global workspace id, while fileId is
     * kept exactly as it arrives.
     */
    private void getIntentData() {
        Intent intent = this.getIntent();
        this.currentSpaceId = intent.getStringExtra("currentSpaceId");
        this.fileId = intent.getStringExtra("fileId");
        if (TextUtils.isEmpty(this.currentSpaceId)) {
            this.currentSpaceId = Constants.getWorkspaceId();
        }
    }

    /**
     * The left button shows back with its icon, and the right text is hidden. The shared
     * onClickListener then treats a left click as finish.
     */
    private void initCommonTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(this.getResources().getText(R.string.back));
        titleLeftImage.setVisibility(View.VISIBLE);
        titleText.setText(this.getResources().getString(R.string.viewpoint_3D));
        titleRightText.setVisibility(View.GONE);
    }

    /**
     * The left button becomes select-all without its icon, and the right text becomes cancel. Both
     * are handled by onClickListener's isChooseMode and right_text branches.
     */
    private void initChooseTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(this.getResources().getText(R.string.title_text_allcheck));
        titleLeftImage.setVisibility(View.GONE);
        titleText.setText(this.getResources().getString(R.string.viewpoint_3D));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.cancel));
        titleRightText.setOnClickListener(onClickListener);
    }

    /**
     * Mode.BOTH enables pull gestures at both ends. The empty view shows the no-viewpoint text
     * when the adapter has no rows.
     */
    private void initView() {
        this.listview = findViewById(R.id.listview);
        this.layoutBottom = findViewById(R.id.layout_bottom);
        this.layoutBottom.setOnClickListener(onClickListener);

        TextView tvNodate = findViewById(R.id.tv_nodate);
        tvNodate.setText(this.getResources().getString(R.string.nodata_vp));
        this.listview.setEmptyView(tvNodate);

        adapter = new CustomAdapter(this);
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        listview.setOnRefreshListener(refreshListener);
    }

    //TODO 可能不用
    private void handlerDataBagInfo(HttpResponseBody response, DocOfflineInfo bean) {
        String objStr = response.getData().toString();
        if (!TextUtils.isEmpty(objStr) && bean != null) {
            DocOffineBean taskOffineBean = FastJsonUtils.fromJson(objStr, DocOffineBean.class);
        }
    }

    /**
     * Updates the given bean's package state from the response body and shows the server message,
     * if there is one, as a toast.
     */
    private void handlerDataBag(HttpResponseBody response, DocOfflineInfo bean) {
        String objStr = response.getData().toString();
        if (!TextUtils.isEmpty(objStr) && bean != null) {
            DocOffineBean taskOffineBean = FastJsonUtils.fromJson(objStr, DocOffineBean.class);
            if (null != taskOffineBean) {
                if (!TextUtils.isEmpty(response.getMessage())) {
                    ToastUtils.show(ViewPoint3DListActivity.this, response.getMessage());
                }
                //processing  success failed
                if ("processing".equals(taskOffineBean.status)) {
                    // Status maps to stateDataBag: processing gives 1, success gives 2 and failed
                    // gives 3. isHasDataBag is true only for success, and any other status leaves
                    // both fields untouched.
                    bean.realmSet$stateDataBag(1);
                    bean.realmSet$isHasDataBag(false);
                }
                if ("success".equals(taskOffineBean.status)) {
                    bean.realmSet$stateDataBag(2);
                    bean.realmSet$isHasDataBag(true);
                }
                if ("failed".equals(taskOffineBean.status)) {
                    bean.realmSet$stateDataBag(3);
                    bean.realmSet$isHasDataBag(false);
                }
            }
        }
    }

    /**
     * Binds DocOfflineInfo rows to item_doc_offline views. The item id is simply the position.
     */
    class CustomAdapter extends XieZhuBaseAdapter<DocOfflineInfo> {

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the ViewHolder stored in the tag of a recycled view. Size and download
            // widgets are always hidden for these rows.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_doc_offline, null);

                holder.tvFilename = convertView.findViewById(R.id.tv_file_name);
                holder.tvSize = convertView.findViewById(R.id.tv_file_size);
                holder.ivFile = convertView.findViewById(R.id.iv_file_icon);
                holder.layoutDownload = convertView.findViewById(R.id.layout_download);
                holder.ivDownload = convertView.findViewById(R.id.iv_download);
                holder.tvDownload = convertView.findViewById(R.id.tv_download);
                holder.progressBar = convertView.findViewById(R.id.download_progress);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_choose);
                // This runs only when a row view is inflated, so each CheckBox is added once.
                checkBoxList.add(holder.checkBox);  //将实例化的CheckBox加入到集合中

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final DocOfflineInfo bean = (DocOfflineInfo) getItem(position);
            if (bean != null) {
                holder.tvSize.setVisibility(View.GONE);
                holder.layoutDownload.setVisibility(View.GONE);
                holder.checkBox.setButtonDrawable(R.drawable.bg_checkbox_selector_reac);

                String fileName = bean.realmGet$fileName();
                // The extension is the text after the last dot, lowercased. "Model.IFC" gives
                // "ifc", and a name without a dot gives the whole name lowercased, because
                // lastIndexOf returns -1 and the substring starts at 0.
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                holder.ivFile.setImageResource(Util.getFileIcon(ext));
                holder.tvFilename.setText(bean.realmGet$fileName());

                // Outside choose mode the box is cleared before the listener for this row is
                // attached.
                if (!ViewPoint3DListActivity.this.isChooseMode) {
                    holder.checkBox.setChecked(false);
                }

                // Attaches this row's listener and then sets the box state from select-all or from
                // selectMap.
                setAdapterCheckbox(holder.checkBox, bean, position);

                // A checkbox click switches the screen into choose mode. The row-specific listener
                // goes on layoutDownload.
                holder.checkBox.setOnClickListener(new AdapterClickListener());
                holder.layoutDownload.setOnClickListener(new AdapterClickListener(bean, holder, position));
            }

            return convertView;
        }

        /**
         * Caches the row's views so a recycled row skips findViewById.
         */
        final class ViewHolder {

            CheckBox checkBox;

            ImageView ivFile;

            TextView tvFilename;

            TextView tvSize;       //数据包大小

            LinearLayout layoutDownload;

            TextView tvDownload;   //数据包的下载状态

            ImageView ivDownload;

            ProgressBar progressBar;
        }

        /**
         * The no-argument form serves the checkbox. The other form carries the row bean, holder
         * and position.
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


            /**
             * Only cb_choose acts: it sets isChooseMode and rebuilds the title. Any other view id
             * falls through the switch with no effect.
             */
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cb_choose:
                        if (v instanceof CheckBox) {
                            isChooseMode = true;
                            initTitle();
                        }
                        break;
                }

            }
        }
    }

    /**
     * The listener is attached before any setChecked call below, so those calls update
     * bean.isSelect, selectMap and the bottom bar for this row.
     */
    private void setAdapterCheckbox(final CheckBox checkBox, final DocOfflineInfo bean, final int position) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
                bean.isSelect = ischeck;
                bean.position = position;
                if (ischeck) {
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
        // Unchecking first makes the following setChecked(true) a real change. The listener
        // therefore fires and adds the row even when the recycled box was already ticked.
        if (isAllChooseMode) {  //全选
            checkBox.setChecked(false);
            checkBox.setChecked(true);
        } else {
            // Otherwise the box is ticked only if a selected bean has the same non-empty fileId.
            // For example, if "0003" was selected at another position, a row with fileId "0003"
            // shows ticked.
            if (selectMap != null && selectMap.size() > 0) {
                boolean isFind = false;
                Iterator<Integer> iterator = selectMap.keySet().iterator();
                while (iterator.hasNext()) {  //以前复选
                    Integer key = iterator.next();
                    DocOfflineInfo selectBean = selectMap.get(key);
                    // Rows with an empty fileId never match, so they end up unchecked and the
                    // listener removes their position.
                    if (!TextUtils.isEmpty(selectBean.realmGet$fileId()) && !TextUtils.isEmpty(bean.realmGet$fileId())) {
                        if (selectBean.realmGet$fileId().equals(bean.realmGet$fileId())) {    //如果找到相同的id
                            isFind = true;    //标记已经找到
                            break;   //停止循环
                        }
                    }
                }
                if (isFind) {  //找到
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
     * The bottom delete bar is visible exactly when at least one row is selected.
     */
    private void handlerBottomView() {
        if (selectMap != null && selectMap.size() > 0) {
            layoutBottom.setVisibility(View.VISIBLE);
        } else {
            layoutBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Passes each selected bean to adapter.removeData and drops it from selectMap through the
     * iterator, which avoids a ConcurrentModificationException.
     */
    private void deleteRealmObj() {
        if (selectMap != null && selectMap.size() > 0) {
            Iterator<Integer> iterator = selectMap.keySet().iterator();
            while (iterator.hasNext()) {
                Integer key = iterator.next();
                DocOfflineInfo selectBean = selectMap.get(key);
                adapter.removeData(selectBean);
                // Once the last entry is removed the map is empty, so the handlerBottomView call
                // hides the bar.
                iterator.remove();
                handlerBottomView();
            }
        }
    }

    /**
     * The flag chosen at construction picks how the body is handled. The only case shown is
     * VP_LIST.
     */
    class CustomResponse implements IOkHttpResponse {

        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            // The dialog is dismissed before the null and empty checks, so it closes even when the
            // body is ignored.
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            if (null == responseBody) return;
            if (responseBody.getData() == null || TextUtils.isEmpty(responseBody.getData().toString())) {
                return;
            }

            LogMgr.d("response==obj==" + responseBody.getData().toString());

            switch (flag) {
                case VP_LIST:
                    // 三维视点按文件 id 对应离线数据包：已下载解压的带上本地解压路径，点击即离线打开
                    List<DocOfflineInfo> list = FastJsonUtils.parseJsonToEntityList(responseBody.getData().toString(), DocOfflineInfo.class);
                    if (list != null) {
                        // For every saved record that is unzipped, any list item with the same
                        // fileId copies its unZipPath and unZipFileName. Items without a match
                        // keep no local path and ignore clicks.
                        for (RealmObject realmObject : new RealmHelper().findAll(DocOfflineInfo.class)) {
                            DocOfflineInfo saved = (DocOfflineInfo) realmObject;
                            for (DocOfflineInfo item : list) {
                                // The null check on the saved fileId runs before equals. An item
                                // whose fileId is null never matches.
                                if (saved.realmGet$isUnzip() && saved.realmGet$fileId() != null && saved.realmGet$fileId().equals(item.realmGet$fileId())) {
                                    item.realmSet$unZipPath(saved.realmGet$unZipPath());
                                    item.realmSet$unZipFileName(saved.realmGet$unZipFileName());
                                }
                            }
                        }
                        adapter.setData(list);
                    }
                    break;

            }
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            ToastUtils.show(ViewPoint3DListActivity.this, ViewPoint3DListActivity.this.getResources().getString(R.string.taskdetails_text16));
        }

    }


    /**
     * A cancelled result returns before the requestCode check.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only the cloud-attachment request with SELECTATTACHMENTRRESULTCODE and a non-null
        // selectFileItem reaches the widget-building code.
        if (requestCode == REQUEST_CLOUDATTACH) {
            if (Constants.SELECTATTACHMENTRRESULTCODE == resultCode) {
                FileItem fileItem = (FileItem) data.getSerializableExtra("selectFileItem");
                if (fileItem != null) {
                    MessageWidget messageWidget = new MessageWidget();
                    messageWidget.setTitle(fileItem.getFileName());
                    messageWidget.setType("2");
                    messageWidget.setUrl(Constants.http_PREVIEW_BASE_URL + Constants.getWorkspaceId() + "/file/" + fileItem.getId() + "/revisionId/"
                            + fileItem.getRevisionNumber() + "/type/preview");
                    if (fileItem.isFolder()) {
                        messageWidget.setStyle("{\"extension\":\"folder\"}");
                    } else {
                        messageWidget.setStyle("{\"extension\":\"" + fileItem.getExtension() + "\", \"fileId\":\"" + fileItem.getId() + "\", \"workspaceId\":\""
                                + fileItem.getWorkspaceId() + "\", \"versionIndex\":\"" + fileItem.getRevisionNumber() + "\"}");
                    }
                    // Sets the title to the attachment label with the adapter's current row count
                    // in parentheses.
                    this.titleText.setText("\u9644\u4ef6(" + adapter.getCount() + ")");
                }

            }
        }
    }


    /**
     * One listener serves the title's left and right buttons and the bottom bar, and branches on
     * the view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // In choose mode the left button selects all, and outside it the button closes the
                // screen. Select-all also sets isAllChooseMode so rows bound later are ticked by
                // setAdapterCheckbox.
                case R.id.layout_left:
                    if (isChooseMode) { //当前是多选模式
                        isAllChooseMode = true; //全选模式
                        for (int i = 0; i < adapter.getCount(); i++) {
                            DocOfflineInfo item = (DocOfflineInfo) adapter.getItem(i);
                            if (item != null) {
                                item.isSelect = true;
                                item.position = i;
                                selectMap.put(i, item);
                            }
                        }
                        handlerBottomView();
                        adapter.notifyDataSetChanged();
                    } else {
                        finish();
                    }

                    break;
                // Resets both modes, empties the selection, restores the normal title and hides
                // the bottom bar.
                case R.id.right_text: //取消
                    isChooseMode = false;
                    isAllChooseMode = false;
                    // The redraw this requests happens on a later layout pass, so selectMap is
                    // already cleared when getView runs.
                    adapter.notifyDataSetChanged();
                    selectMap.clear();
                    initTitle();
                    handlerBottomView();
                    break;
                // Removes the selected rows from the list.
                case R.id.layout_bottom:
                    deleteRealmObj();
                    break;
            }
        }
    };

    /**
     * Opens an unpacked viewpoint package through the local server in WebviewLocalActivity, titled
     * with the file name.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // PullToRefreshListView counts its header row in the position, so one is subtracted to
            // get the adapter index.
            DocOfflineInfo bean = (DocOfflineInfo) adapter.getItem(position - 1);

            // Only rows that received both unzip fields from a saved record open anything.
            if (bean != null && !TextUtils.isEmpty(bean.realmGet$unZipPath()) && !TextUtils.isEmpty(bean.realmGet$unZipFileName())) {
                String url = "http://127.0.0.1:8080" + bean.realmGet$unZipPath() + bean.realmGet$unZipFileName() + "/index.html";
                LogMgr.e("==========" + url);
                ViewPoint3DListActivity.this.startActivity(new Intent(ViewPoint3DListActivity.this, WebviewLocalActivity.class)
                        .putExtra("title", bean.realmGet$fileName()).putExtra("mUrl", url));

            }


        }
    };

    /**
     * Receives the pull-down and pull-up gestures that Mode.BOTH enables on the list.
     */
    PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }
    };

}
