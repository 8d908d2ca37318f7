/*
 * Shows a paged, filterable list of markups for one file and opens each markup's details or a
 * browser view. onCreate reads the intent extras through initData and sends the first page
 * request, then the version and creator lookups. Each network reply arrives on a Handler, which
 * parses the JSON and fills either the list adapter or one of the filter lists. Three header
 * layouts open one shared popup backed by SelectAdapter, and picking an entry stores that filter
 * value and reloads from page one. The paging state (pageNum, isLoadMore, isLastPage, dataCount)
 * is shared by the pull-to-refresh listener, MsgHandler and refershData, so a reload must reset it
 * before it requests.
 */
package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.MarkupBean;
import com.gardevik.cp.service.MarkupService;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupListActivity extends XieZhuBaseActivity {
    private PullToRefreshListView listview;
    private MarkupTypeAdapter adapter;
    private TextView tvNoData;
    private LinearLayout layVersion, layCreater, layState;
    private TextView tvVersion, tvCreater, tvState;
    private ImageView ivVersion, ivCreater, ivState;

    private MsgHandler mHandler;
    private MarkupService service;
    private SelectAdapter selectAdapter;
    private MarkupBean bean;

    /**
     * Read again from the launching intent on every initData call, so they always match the extras
     * this screen was started with.
     */
    private String fileId, modelId, revId, fileName;
    /**
     * True while the pending list request is for a following page. handlerMarkupList then appends
     * instead of replacing, and MsgHandler rolls pageNum back if that request fails.
     */
    private boolean isLoadMore;
    /**
     * Set by initData when the file name's extension is pdf. It picks the PDF base URL in
     * scanMarkup.
     */
    private boolean isPdf;
    /**
     * One-based page index sent with each list request. It is raised before a load-more request
     * and lowered again when that request fails.
     */
    private int pageNum = 1;
    /**
     * Total row count reported by the server. handlerMarkupList compares it with the adapter's row
     * count to detect the last page.
     */
    private int dataCount = 0;
    /**
     * Rows per request. With a total of 12, the pages hold 5, 5 and 2 rows, and after page 3 the
     * adapter holds 12 >= 12 rows, so isLastPage becomes true.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * Filter values sent with every list request, where an empty string leaves that filter out.
     * state starts at "0", the same value getStates gives the open entry.
     */
    private String version = "", createrId = "", state = "0";
    /**
     * When true, a pull-up sends no request and only shows the last-page toast.
     */
    private boolean isLastPage = false;

    /**
     * The drop-down currently built. showDropdown replaces it on each call, and closeDialog
     * dismisses it.
     */
    private PopupWindow mPopupWindow;
    private static final int MARKUP_LIST = 10;
    /**
     * Request code for the details screen. onActivityResult also compares the result code against
     * it.
     */
    private static final int REQUEST_CODDE_DETAILS = 10;

    /**
     * Option lists for the three drop-downs. Both server-filled lists and the local state list
     * start with an "all" entry whose value is null.
     */
    private List<TypeBean> versions = new ArrayList<TypeBean>();
    private List<TypeBean> creaters = new ArrayList<TypeBean>();
    private List<TypeBean> states = new ArrayList<TypeBean>();
    /**
     * Set once a version or creator reply has been handled, even an empty one. The tap handlers
     * request again while the matching list is empty.
     */
    private boolean isLoadVersion = false, isLoadCreater = false;
    /**
     * Stored in selectAdapter when a popup opens, so the single item listener knows which filter
     * the chosen entry belongs to.
     */
    private static final int SELECT_FLAG_VERSION = 10;
    private static final int SELECT_FLAG_CREATER = 11;
    private static final int SELECT_FLAG_STATE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_markup_list);
        initView();
        setTitle(this);

        // The handler and service must exist before initData, because initData passes mHandler to
        // service.getMarkupList.
        mHandler = new MsgHandler();
        service = new MarkupService(this);
        selectAdapter = new SelectAdapter(this);

        // Non-silent, so a progress dialog shows for the first page. It also sets fileId, which
        // the two lookups below need or they return without sending a request.
        initData(false);
        getVersions();
        getCreaters();

        // Built locally with no request, so the state drop-down can open at once.
        getStates();
        setUmengStatistical("MarkupList");
    }

    /**
     * Builds the parameter maps TitleUtil reads. The left view gets onClickListener, whose
     * title-bar cases call finish, and the centre view shows the markup title.
     */
    public void setTitle(Activity act) {
        // titlebar控件的组成：
        Map<String, Object> expandparam = new HashMap<String, Object>();
        expandparam.put("layoutId", R.layout.common_titlebar); // 添加标题栏，layout默认id为：common_titlebar
        expandparam.put("parent_id", R.id.common_titlebar_layout); // 用于添加的标题栏的父layout的id
        List<Map<String, Object>> view = new ArrayList<Map<String, Object>>();
        // 添加标题栏左边按钮/文字
        Map<String, Object> elemap = new HashMap<String, Object>();
        elemap.put("view_id", R.id.common_titlebarleft_btn); // 左边按钮/文字布局id
        elemap.put("view_text", this.getString(R.string.app_title_lefttxt2)); // 左边文字
        elemap.put("view_bg", R.color.transparent); // 左边文字背景
        elemap.put("view_listener", onClickListener); // 左边文字的单击事件
        view.add(elemap);
        // 添加标题栏居中控件TextView
        Map<String, Object> elemap1 = new HashMap<String, Object>();
        elemap1.put("view_id", R.id.common_titlebarcenter_txtv); // 中间布局id
        elemap1.put("view_text", this.getString(R.string.markup_title)); // 中间文字
        view.add(elemap1);
        TitleUtil.getTitleUtil().setTitle(act, expandparam, view, true);
    }

    /**
     * In this file, only the title bar's left view is given this listener; the header layouts are
     * given onTouchListener in initView. Its filter cases mirror the touch listener's.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_version:
                    // Opens the popup only after a reply has filled the list. Otherwise it sends
                    // the request again, and the reply fills the list without opening anything, so
                    // the user must tap again.
                    if (isLoadVersion && !StringUtil.isListEmpty(versions)) {
                        showDropdown(SELECT_FLAG_VERSION);
                    } else {
                        getVersions();
                    }
                    break;
                case R.id.lay_creater:
                    if (isLoadCreater && !StringUtil.isListEmpty(creaters)) {
                        showDropdown(SELECT_FLAG_CREATER);
                    } else {
                        getCreaters();
                    }
                    break;
                case R.id.lay_state:
                    // The state list is built locally, so no loaded flag is needed, only a
                    // non-empty check.
                    if (!StringUtil.isListEmpty(states)) {
                        showDropdown(SELECT_FLAG_STATE);
                    } else {
                        getStates();
                    }
                    break;
                case R.id.common_titlebarleft_layout:
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                    finish();
                    break;
            }
        }
    };

    /**
     * Attached to the three header layouts in initView, so it, not onClickListener, is what opens
     * the filter drop-downs.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the down event of a gesture reaches this switch, so one touch acts once.
            // showDropdown closes a popup that is already showing before it opens another.
            // Returning false leaves the event unconsumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
            switch (v.getId()) {
                case R.id.lay_version:
                    if (isLoadVersion && !StringUtil.isListEmpty(versions)) {
                        showDropdown(SELECT_FLAG_VERSION);
                    } else {
                        getVersions();
                    }
                    break;
                case R.id.lay_creater:
                    if (isLoadCreater && !StringUtil.isListEmpty(creaters)) {
                        showDropdown(SELECT_FLAG_CREATER);
                    } else {
                        getCreaters();
                    }
                    break;
                case R.id.lay_state:
                    if (!StringUtil.isListEmpty(states)) {
                        showDropdown(SELECT_FLAG_STATE);
                    } else {
                        getStates();
                    }
                    break;
            }
            return false;
        }
    };
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions from the pull-to-refresh list count its header row before the data, so
            // position 1 maps to adapter item 0.
            MarkupBean.MarkupDetailsBean bean = (MarkupBean.MarkupDetailsBean) adapter.getItem(position - 1);
            if (bean == null) return;

            // Started for a result under REQUEST_CODDE_DETAILS so that onActivityResult can reload
            // the list when the details screen reports a change.
            startActivityForResult(new Intent(MarkupListActivity.this, MarkupDetailsActivity.class)
                    .putExtra("markup", bean)
                    .putExtra("fileId", fileId)
                    .putExtra("fileName", fileName)
                    .putExtra("modelId", modelId)
                    .putExtra("revId", revId)
                    .putExtra("workspaceId", bean), REQUEST_CODDE_DETAILS);
        }
    };
    AdapterView.OnItemClickListener selectItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the popup and resets all arrows before reading the choice. The adapter still
            // holds the flag set when the popup opened.
            closeDialog();
            TypeBean typeBean = (TypeBean) selectAdapter.getItem(position);
            if (typeBean == null) return;

            switch (selectAdapter.getFlag()) {
                case SELECT_FLAG_VERSION:
                    if (!TextUtils.isEmpty(typeBean.key)) {
                        tvVersion.setText(typeBean.key);
                    }
                    // An entry without a value clears the filter. The "all" entry has a null
                    // value, so choosing it sets version to "" and the next request is unfiltered
                    // by version.
                    if (TextUtils.isEmpty(typeBean.value)) {
                        version = "";
                    } else {
                        version = typeBean.value;
                    }
                    // Restarts at page one with the new filter and replaces the rows when the
                    // reply arrives.
                    refershData();
                    TrackingUtil.setTrackCollect("12", "1205204");

                    break;
                case SELECT_FLAG_CREATER:
                    if (!TextUtils.isEmpty(typeBean.key)) {
                        tvCreater.setText(typeBean.key);
                    }
                    if (TextUtils.isEmpty(typeBean.value)) {
                        createrId = "";
                    } else {
                        createrId = typeBean.value;
                    }
                    refershData();
                    TrackingUtil.setTrackCollect("12", "1205205");

                    break;
                case SELECT_FLAG_STATE:
                    if (!TextUtils.isEmpty(typeBean.key)) {
                        tvState.setText(typeBean.key);
                    }
                    if (TextUtils.isEmpty(typeBean.value)) {
                        state = "";
                    } else {
                        state = typeBean.value;
                    }
                    refershData();
                    TrackingUtil.setTrackCollect("12", "1205206");

                    break;
            }

        }
    };
    /**
     * Runs when the popup is dismissed by any path, such as a tap outside, so the arrow icons
     * return to the down state.
     */
    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            closeDialog();

        }
    };
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Pull-down always reloads page one with the current filters.
            refershData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            if (!isLastPage) {
                // isLoadMore is set before the request so the reply is appended. If page 2 fails,
                // MsgHandler lowers pageNum back to 1, and the next pull-up asks for page 2 again.
                isLoadMore = true;
                pageNum++;
                initData(true);
            } else {
                // No request is sent here, so no handler reply will end the refresh. This runnable
                // calls onRefreshComplete itself, one second later, along with the last-page
                // toast.
                listview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MarkupListActivity.this, MarkupListActivity.this.getResources().getString(R.string.toast_last_page));
                        listview.onRefreshComplete();
                    }
                }, 1000);
            }
        }
    };

    private void initView() {
        initListView();
        layVersion = (LinearLayout) findViewById(R.id.lay_version);
        layCreater = (LinearLayout) findViewById(R.id.lay_creater);
        layState = (LinearLayout) findViewById(R.id.lay_state);

        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvCreater = (TextView) findViewById(R.id.tv_creater);
        tvState = (TextView) findViewById(R.id.tv_state);

        ivVersion = (ImageView) findViewById(R.id.iv_version);
        ivCreater = (ImageView) findViewById(R.id.iv_creater);
        ivState = (ImageView) findViewById(R.id.iv_state);

        // The header layouts use a touch listener, which is why the down-only check inside onTouch
        // decides how often a tap acts.
        layVersion.setOnTouchListener(onTouchListener);
        layCreater.setOnTouchListener(onTouchListener);
        layState.setOnTouchListener(onTouchListener);

    }

    private void initListView() {
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvNoData = (TextView) findViewById(R.id.tv_nodate);
        // tvNoData shows whenever the adapter holds no rows, including before the first reply.
        listview.setEmptyView(tvNoData);
        adapter = new MarkupTypeAdapter(MarkupListActivity.this);
        // BOTH turns on pull-down (reload) and pull-up (next page), which onRefreshListener tells
        // apart.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
        listview.setOnItemClickListener(onItemClickListener);
    }

    /**
     * silent is false only for the first load. Refreshes and page loads rely on the pull indicator
     * instead of the progress dialog.
     */
    private void initData(boolean silent) {
        fileId = getIntent().getStringExtra("fileId");
        fileName = getIntent().getStringExtra("fileName");
        modelId = getIntent().getStringExtra("modelId");
        revId = getIntent().getStringExtra("revId");

        if (!TextUtils.isEmpty(fileName)) {
            // Takes the text after the last dot, so "plan.PDF" gives "pdf". A name with no dot
            // gives lastIndexOf -1, so the whole name is compared.
            String type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
            if ("pdf".equalsIgnoreCase(type)) {
                isPdf = true;
            }
        }
        // Without a file id, no request is sent and no reply reaches mHandler.
        if (TextUtils.isEmpty(fileId)) return;
        if (!silent) {
            ProgressUtil.showProgressDialog(MarkupListActivity.this, MarkupListActivity.this.getResources().getString(R.string.dialog_wait));
        }
        // Every filter goes with each page request, so a filter change must restart at page one to
        // keep pages consistent.
        service.getMarkupList(Constants.getWorkspaceId(),
                fileId, pageNum, PAGE_SIZE, version, createrId, state, mHandler);
    }

    private void getVersions() {
        if (TextUtils.isEmpty(fileId)) return;
        // A new VersionHandler per call sends the reply to handlerVersions.
        service.getMarkupVersions(Constants.getWorkspaceId(), fileId, new VersionHandler());
    }

    private void getCreaters() {
        if (TextUtils.isEmpty(fileId)) return;
        service.getMarkupCreaters(Constants.getWorkspaceId(), fileId, new CreaterHandler());
    }

    /**
     * Closes any open popup first, then builds a new one for the flag, with the three branches
     * matching disjoint flag values. The flag is stored before the popup is shown, so
     * selectItemClickListener reads the right filter. The -40 y offset shifts the popup up onto
     * its anchor, and the chosen filter's arrow turns up while the other two turn down.
     */
    private void showDropdown(int selectFlag) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            closeDialog();
        }
        if (SELECT_FLAG_VERSION == selectFlag) {
            selectAdapter.setFlag(SELECT_FLAG_VERSION);
            // The background drawable differs per filter (left, middle, right) to match where the
            // anchor layout sits.
            mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layVersion, R.drawable.bg_arrow_left,
                    selectAdapter, selectItemClickListener);
            selectAdapter.setData(versions);
            mPopupWindow.showAsDropDown(layVersion, 0, -40);

            mPopupWindow.setOnDismissListener(onDismissListener);
            ivVersion.setImageResource(R.drawable.icon_drop_up);
            ivCreater.setImageResource(R.drawable.icon_drop_down);
            ivState.setImageResource(R.drawable.icon_drop_down);
        }
        if (SELECT_FLAG_CREATER == selectFlag) {
            selectAdapter.setFlag(SELECT_FLAG_CREATER);
            mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layCreater, R.drawable.bg_arrow_middle,
                    selectAdapter, selectItemClickListener);
            selectAdapter.setData(creaters);
            mPopupWindow.showAsDropDown(layCreater, 0, -40);

            mPopupWindow.setOnDismissListener(onDismissListener);
            ivCreater.setImageResource(R.drawable.icon_drop_up);
            ivVersion.setImageResource(R.drawable.icon_drop_down);
            ivState.setImageResource(R.drawable.icon_drop_down);
        }

        if (SELECT_FLAG_STATE == selectFlag) {
            selectAdapter.setFlag(SELECT_FLAG_STATE);
            mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layState, R.drawable.bg_arrow_right,
                    selectAdapter, selectItemClickListener);
            selectAdapter.setData(states);
            mPopupWindow.showAsDropDown(layState, 0, -40);

            mPopupWindow.setOnDismissListener(onDismissListener);
            ivState.setImageResource(R.drawable.icon_drop_up);
            ivVersion.setImageResource(R.drawable.icon_drop_down);
            ivCreater.setImageResource(R.drawable.icon_drop_down);
        }

    }

    /**
     * Called both before a selection is handled and from onDismiss, so the arrows are reset
     * whichever way the popup closes.
     */
    private void closeDialog() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        ivCreater.setImageResource(R.drawable.icon_drop_down);
        ivVersion.setImageResource(R.drawable.icon_drop_down);
        ivState.setImageResource(R.drawable.icon_drop_down);
    }

    /**
     * Resets all paging state before a silent request. Because isLoadMore is false,
     * handlerMarkupList replaces the rows instead of appending.
     */
    private void refershData() {
        pageNum = 1;
        isLoadMore = false;
        isLastPage = false;
        initData(true);
    }

    /**
     * Parses the page, stores the server total, then appends or replaces rows by isLoadMore. With
     * a total of 7, page 1 brings 5 rows (5 < 7, more to load) and page 2 brings 2 rows (7 >= 7,
     * last page).
     */
    private void handlerMarkupList(String xmlDate) {
        if (TextUtils.isEmpty(xmlDate)) return;

        MarkupBean bean = FastJsonUtils.fromJson(xmlDate, MarkupBean.class);
        if (bean == null) return;
        dataCount = bean.getTotal();

        List<MarkupBean.MarkupDetailsBean> beans = bean.getList();
        if (beans != null) {
            if (isLoadMore) {
                adapter.addData(beans);
            } else {
                adapter.setData(beans);
            }
            // An empty page marks the end at once, whatever the reported total.
            if (beans.size() == 0) {
                isLastPage = true;
                return;
            }
        }

        // Also reached when the reply has no list, in which case the check uses the rows the
        // adapter already holds.
        if (adapter.getCount() >= dataCount) {
            isLastPage = true;
        } else {
            isLastPage = false;
        }
    }

    private void handlerVersions(String xmlDate) {
        // Marked loaded and cleared before parsing, so a failed or empty reply leaves an empty
        // list, and the next tap on the layout requests again.
        isLoadVersion = true;
        versions.clear();
        if (TextUtils.isEmpty(xmlDate)) {
            layVersion.setVisibility(View.GONE);
            return;
        }

        try {
            JSONObject obj = new JSONObject(xmlDate);
            // org.json's getString throws JSONException when the key is missing, and the catch
            // below then hides the version layout.
            String listJson = obj.getString("versions");
            if (TextUtils.isEmpty(listJson)) return;
            List<TypeBean> list = FastJsonUtils.parseJsonToEntityList(listJson, TypeBean.class);

            if (!StringUtil.isListEmpty(list)) {
                // A leading entry with a fixed label and no value. Selecting it clears the version
                // filter.
                TypeBean allBean = new TypeBean();
                allBean.key = "\u6240\u6709\u7248\u672c";
                versions.add(allBean);
                versions.addAll(list);
            } else {
                layVersion.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            layVersion.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * Clears first, so calling it again rebuilds the same three entries instead of adding
     * duplicates. The first entry has no value (no filter), and the other two send "0" and "1".
     */
    private void getStates() {
        states.clear();

        TypeBean allBean = new TypeBean();
        allBean.key = MarkupListActivity.this.getResources().getString(R.string.mu_state_all);
        states.add(allBean);

        TypeBean openBean = new TypeBean();
        openBean.key = MarkupListActivity.this.getResources().getString(R.string.mu_state_open);
        openBean.value = "0";
        states.add(openBean);

        TypeBean closeBean = new TypeBean();
        closeBean.key = MarkupListActivity.this.getResources().getString(R.string.mu_state_close);
        closeBean.value = "1";
        states.add(closeBean);

    }

    /**
     * Works like handlerVersions for the "creators" key, except it never hides the creator layout
     * on empty or failed replies.
     */
    private void handlerCreaters(String xmlDate) {
        isLoadCreater = true;
        creaters.clear();
        if (TextUtils.isEmpty(xmlDate)) return;

        try {
            JSONObject obj = new JSONObject(xmlDate);
            String listJson = obj.getString("creators");
            if (TextUtils.isEmpty(listJson)) return;
            List<TypeBean> list = FastJsonUtils.parseJsonToEntityList(listJson, TypeBean.class);

            if (!StringUtil.isListEmpty(list)) {
                TypeBean allBean = new TypeBean();
                allBean.key = "\u6240\u6709\u521b\u5efa\u4eba";
                creaters.add(allBean);
                creaters.addAll(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled details screen never triggers a reload.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // The details screen must finish with a result code equal to REQUEST_CODDE_DETAILS (10) to
        // trigger a reload. The reload keeps the filters and restarts from page 1 with the rows
        // replaced.
        if (requestCode == REQUEST_CODDE_DETAILS && REQUEST_CODDE_DETAILS == resultCode) {
            refershData();
        }
    }

    /**
     * Binds markup rows with the view-holder pattern. Each row shows the revision, creator, time,
     * comment count, description and a screenshot, and its scan area opens the markup in a
     * browser.
     */
    class MarkupTypeAdapter extends XieZhuBaseAdapter<MarkupBean.MarkupDetailsBean> {

        private Context context;

        public MarkupTypeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so the child views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_markup_listview, null);
                viewHolder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_icon);
                viewHolder.tvVersion = (TextView) convertView
                        .findViewById(R.id.tv_version);
                viewHolder.tvUser = (TextView) convertView
                        .findViewById(R.id.tv_user);
                viewHolder.tvContent = (TextView) convertView
                        .findViewById(R.id.tv_content);
                viewHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tv_time);
                viewHolder.tvCommentNum = (TextView) convertView
                        .findViewById(R.id.tv_comment);
                viewHolder.layoutScan = (LinearLayout) convertView
                        .findViewById(R.id.layout_scan);
                viewHolder.layoutComment = (LinearLayout) convertView
                        .findViewById(R.id.layout_comment);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MarkupBean.MarkupDetailsBean bean = (MarkupBean.MarkupDetailsBean) getItem(position);
            // A null item returns the row as it is, so a recycled row would still show its
            // previous content.
            if (bean == null) return convertView;

            // The revision number is prefixed with "V", so a revision of 3 shows as "V3".
            viewHolder.tvVersion.setText("V" + bean.getRev());

            viewHolder.tvUser.setText(bean.getCreatorName());
            viewHolder.tvTime.setText(bean.getCreateTime());
            viewHolder.tvCommentNum.setText(bean.getCommentNum() + "");
            viewHolder.tvContent.setText(bean.getDescription());
            // A new listener per bind captures this row's markup id, so a recycled row opens the
            // markup it currently shows.
            viewHolder.layoutScan.setOnClickListener(new OnClick(bean.getMarkupId()));

            // Built on every bind from the workspace id, the markup id and the token current at
            // that moment.
            String logoUri = Constants.http_MARKUP_PIC + Constants.getWorkspaceId() + "/markups/" + bean.getMarkupId()
                    + "/screenshot?access_token=" + Constants.currentToken;
            imageLoader.displayImage(logoUri, viewHolder.ivIcon, MarkupListActivity.this.picOptions);

            return convertView;
        }

        /**
         * Requires the file, markup, revision and workspace ids, and returns silently if any is
         * empty. Non-PDF files use the common base URL, while PDF files use the PDF base URL plus
         * the encoded file name. The URL and file name go to MarkupBrowserActivity.
         */
        private void scanMarkup(String markId) {
            if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(markId)
                    || TextUtils.isEmpty(revId) || TextUtils.isEmpty(Constants.getWorkspaceId()))
                return;

            String url = "";
            if (!isPdf) {
                url = Constants.http_MARKUP_FILE_COMMON
                        + "fileid=" + fileId
                        + "&wsid=" + Constants.getWorkspaceId()
                        + "&markid=" + markId
                        + "&rev=" + revId;
            } else {
                if (TextUtils.isEmpty(fileName)) return;
                url = Constants.http_MARKUP_FILE_PDF
                        + "fileid=" + fileId
                        + "&wsid=" + Constants.getWorkspaceId()
                        + "&markid=" + markId
                        + "&rev=" + revId
                        + "&fileName=" + Uri.encode(fileName);
            }
            if (!TextUtils.isEmpty(url)) {
                startActivity(new Intent(context, MarkupBrowserActivity.class)
                        .putExtra("mUrl", url)
                        .putExtra("fileName", fileName));

            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            ImageView ivIcon;
            TextView tvVersion;
            TextView tvUser;
            TextView tvContent;
            TextView tvTime;
            TextView tvCommentNum;

            LinearLayout layoutScan;
            LinearLayout layoutComment;
        }

        /**
         * Holds one row's markup id and acts only on clicks from the scan layout.
         */
        class OnClick implements View.OnClickListener {
            private String markupId;

            public OnClick(String markupId) {
                this.markupId = markupId;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_scan:
                        scanMarkup(markupId);
                        TrackingUtil.setTrackCollect("12", "1205302");
                        break;
                }
            }
        }
    }

    /**
     * One instance serves all three drop-downs. showDropdown swaps in the list and sets flag,
     * which stays -1 until the first popup opens.
     */
    class SelectAdapter extends XieZhuBaseAdapter<TypeBean> {
        private Context context;
        private int flag = -1;

        public SelectAdapter(Context context) {
            this.context = context;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_common_layout, null);
                viewHolder.tvFilename = (TextView) convertView
                        .findViewById(R.id.tv_file_name);
                viewHolder.ivFile = (ImageView) convertView
                        .findViewById(R.id.iv_file_icon);
                convertView.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            TypeBean bean = (TypeBean) getItem(position);
            if (bean == null) return convertView;

            // Option rows reuse a shared layout but show only the label, so the icon is hidden on
            // every bind.
            viewHolder.ivFile.setVisibility(View.GONE);
            viewHolder.tvFilename.setText(bean.key);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }
    }

    /**
     * key is the label shown in the drop-down and value is the filter value sent with requests. A
     * null or empty value means no filter. The server-filled entries come from JSON parsing into
     * these public fields.
     */
    static class TypeBean implements Serializable {
        public String key;
        public String value;

    }

    /**
     * Ends the pull indicator on every message. On success it dismisses the progress dialog and
     * hands the reply to handlerVersions. On -1 it shows an error dialog when the message carries
     * an object, then a toast, and other message codes only end the indicator.
     */
    class VersionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            listview.onRefreshComplete();
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.COMMONMETHOD:// 成功
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null) {
                        String responseData = msg.obj.toString();
                        Log.i("CP", "xmlData ======================= " + responseData);
                        handlerVersions(responseData);
                    }
                    break;
                case -1:// 失败
                    if (msg.obj != null) {
                        DialogUtil
                                .showDialog(
                                        MarkupListActivity.this,
                                        0,
                                        MarkupListActivity.this
                                                .getString(R.string.request_error),
                                        0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(MarkupListActivity.this,
                            MarkupListActivity.this.getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Same flow as VersionHandler, but the reply goes to handlerCreaters.
     */
    class CreaterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            listview.onRefreshComplete();
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.COMMONMETHOD:// 成功
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null) {
                        String responseData = msg.obj.toString();
                        Log.i("CP", "xmlData ======================= " + responseData);
                        handlerCreaters(responseData);
                    }
                    break;
                case -1:// 失败
                    if (msg.obj != null) {
                        DialogUtil
                                .showDialog(
                                        MarkupListActivity.this,
                                        0,
                                        MarkupListActivity.this
                                                .getString(R.string.request_error),
                                        0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(MarkupListActivity.this,
                            MarkupListActivity.this.getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Handles replies to list requests for both first loads and following pages. On failure it
     * shows the same dialog and toast as the lookup handlers, and also lowers pageNum when the
     * failed request was a load-more.
     */
    class MsgHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Called before the switch, so both pull directions end whether the request succeeded
            // or failed.
            listview.onRefreshComplete();
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.COMMONMETHOD:// 成功
                    ProgressUtil.dismissProgressDialog();
                    if (msg.obj != null) {
                        String responseData = msg.obj.toString();
                        Log.i("CP", "xmlData ======================= " + responseData);
                        handlerMarkupList(responseData);
                    }
                    break;
                case -1:// 失败
                    if (msg.obj != null) {
                        DialogUtil
                                .showDialog(
                                        MarkupListActivity.this,
                                        0,
                                        MarkupListActivity.this
                                                .getString(R.string.request_error), 0,
                                        null);
                    }
                    if (isLoadMore) {
                        pageNum--;
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(MarkupListActivity.this,
                            MarkupListActivity.this.getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
