/*
 * Shows a paged, filterable list of form instances for one application, fetched from a search
 * endpoint and shown in a pull-to-refresh list. onCreate reads the application id, name and create
 * permission from the intent, builds the views, fires the first search and requests the template
 * list that feeds the flow filter. Two dropdowns share one SelectAdapter, whose flag says whether
 * the state list or the flow list is open; picking an entry sets the state or flow field and
 * reloads from page zero. Each network reply goes to a CustomResponse tagged with a request flag,
 * which routes the body to the list or flow handler, while pageIndex, isLoadMore and isLastPage
 * carry paging state between calls. Detail and create screens report back through onActivityResult
 * so a row can be removed or the list reloaded.
 */
package com.gardevik.cp.activity.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CaseListActivity extends XieZhuBaseActivity {

    /**
     * Request tags passed to CustomResponse so one callback class can tell the template-list reply
     * from the instance-search reply; they share numbers with the request codes below but are only
     * compared against CustomResponse.flag.
     */
    private static final int FLAG_GET_FORM_LIST = 11;
    private static final int FLAG_GET_LIST = 10;

    /**
     * 表单详情
     */
    public static final int REQUEST_CODDE_DETAILS = 10;
    /**
     * 创建表单
     */
    public static final int REQUEST_CODDE_CREATE = 11;
    /**
     * Result codes expected back from the detail and create screens: DEL removes the tapped row
     * locally, REFRESH reloads from the first page.
     */
    public static final int RESULT_CODE_DEL = 10;
    public static final int RESULT_CODE_REFRESH = 11;

    /**
     * Values stored in SelectAdapter's flag to say which dropdown is open, and so which list and
     * which highlight position apply.
     */
    private static final int SELECT_FLAG_STATE = 10;
    private static final int SELECT_FLAG_FLOW = 11;

    private String applicationId;// 表单管理Id
    private String applicationName;
    /**
     * Sent as pageSize on every search; pages are fetched by pageIndex, which starts at 0.
     */
    public static final int PAGR_SIZE = 20;

    private PullToRefreshListView listview;
    private LinearLayout layFlow, layState;
    private TextView tvState, tvFlow;
    private ImageView ivFlow, ivState;
    private View viewTrans;

    private CustomAdapter adapter;
    private SelectAdapter selectAdapter;
    private PopupWindow mPopupWindow;
    private boolean isLoadMore;//是否是上滑加载
    /**
     * Adapter index of the last tapped row, kept so a delete result can remove that row; stays -1
     * until a row is tapped.
     */
    private int clickPos = -1;

    /**
     * Template id filter; an empty string means no templateId is sent, which is what the leading
     * "all" flow entry selects.
     */
    private String flow = "";
    /**
     * Current state filter sent with the search; it starts at 1, the value of the not-approved
     * entry in getStates, and -1 means no filterType is sent at all.
     */
    private int state = 1;
    private boolean canPublish = true;//是否可以创建
    private List<TypeBean> states = new ArrayList<>();
    private List<TypeBean> flows = new ArrayList<>();
    private List<TemplateBean> flowList = new ArrayList<>();
    /**
     * Set once any template-list reply arrives, even an empty one; the flow tab uses it to decide
     * between opening the dropdown and fetching again.
     */
    private boolean isLoadFlow = false;

    public int pageIndex = 0;
    /**
     * Set when a page comes back empty, which stops pull-up loading until a refresh clears it.
     */
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, and the intent read before initTitle and the
        // requests, because those read applicationName, canPublish and applicationId.
        init(R.layout.activity_form_case_list);
        getIntentData();
        initView();
        initTitle();

        selectAdapter = new SelectAdapter(this);
        // The first load passes false so a blocking progress dialog shows; the flow request runs
        // in parallel and the state list is built locally.
        initData(false);
        getFlows();
        getStates();
    }

    private void getIntentData() {
        Intent intent = this.getIntent();
        applicationId = intent.getStringExtra("applicationId");
        applicationName = intent.getStringExtra("applicationName");
        // Creation is allowed unless the caller passes canPublish false.
        canPublish = intent.getBooleanExtra("canPublish", true);
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(applicationName);

        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.document_popwin_create));
        // When creation is not allowed the create label stays visible but grey and the right title
        // area takes no clicks.
        if (canPublish) {
            rlTitleRight.setOnClickListener(onClickListener);
        } else {
            titleRightText.setTextColor(getResources().getColor(R.color.text_color_gray));
            rlTitleRight.setClickable(false);
        }
    }

    private void initView() {
        initListView();
        layFlow = (LinearLayout) findViewById(R.id.lay_flow);
        layState = (LinearLayout) findViewById(R.id.lay_state);
        tvState = (TextView) findViewById(R.id.tv_state);
        tvFlow = (TextView) findViewById(R.id.tv_flow);
        ivFlow = (ImageView) findViewById(R.id.iv_flow);
        ivState = (ImageView) findViewById(R.id.iv_state);
        viewTrans = findViewById(R.id.view_transparent);

        // Touch listeners rather than click listeners, so the dropdown opens on the finger going
        // down.
        layFlow.setOnTouchListener(onTouchListener);
        layState.setOnTouchListener(onTouchListener);
    }

    private void initListView() {
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        // The empty view appears while the adapter has no rows, e.g. when a filter returns
        // nothing.
        View view = initEmptyView(getResources().getString(R.string.case_no_data));
        listview.setEmptyView(view);

        adapter = new CustomAdapter(this);
        // Mode BOTH enables pull-down refresh and pull-up paging, both handled by
        // onRefreshListener.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
        listview.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Builds the search body from the current filters and page and posts it; isOnline true means a
     * pull gesture triggered it, so the refresh indicator stands in for the progress dialog.
     */
    private void initData(boolean isOnline) {
        // Without a workspace id no request is sent at all.
        if (TextUtils.isEmpty(Constants.getWorkspaceId())) {
            return;
        }
        if (!isOnline) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }
        JSONObject jobj = new JSONObject();
        // A state that TemplateBean.isDraft accepts is sent as state together with the current
        // user as author; any other non-negative state is sent as filterType, and -1 sends
        // neither.
        if (TemplateBean.isDraft(state)) {
            jobj.put("state", state);
            jobj.put("authorId", Constants.currentUserId);

        } else {
            if (state >= 0) {
                jobj.put("filterType", state);
            }
        }
        if (!TextUtils.isEmpty(flow)) {
            jobj.put("templateId", flow);
        }
        if (!TextUtils.isEmpty(applicationId)) {
            jobj.put("applicationId", applicationId);
        }
        jobj.put("pageSize", PAGR_SIZE);
        // pageIndex is whatever refershData or the pull-up handler left it at; e.g. the second
        // pull-up after a refresh sends 2.
        jobj.put("pageIndex", pageIndex);
        jobj.put("workspaceId", Constants.getWorkspaceId());

        // The reply is routed through CustomResponse tagged FLAG_GET_LIST, which calls handlerList
        // on success.
        okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance/search", jobj.toString(), "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_LIST)), true);
    }

    /**
     * Resets paging to page 0 and clears the load-more and last-page flags before reloading, so
     * the reply replaces the adapter's rows instead of appending; every filter change and every
     * refresh result goes through here.
     */
    private void refershData() {
        pageIndex = 0;
        isLoadMore = false;
        isLastPage = false;
        initData(true);
    }

    /**
     * 获取表单流程列表
     */
    private void getFlows() {
        if (TextUtils.isEmpty(Constants.getWorkspaceId())) {
            return;
        }
        // The application id becomes the path segment of the template-list request; the reply is
        // tagged FLAG_GET_FORM_LIST and handled by handlerFlows.
        String url = MessageFormat.format("https://forms.example/form/api/application/{0}/template", applicationId);
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_FORM_LIST)), true);
    }

    /**
     * Rebuilds the fixed state filter list; each entry pairs a display label with the numeric
     * value that selectItemClickListener parses into state.
     */
    private void getStates() {
        states.clear();
        TypeBean stateAll = new TypeBean();
        stateAll.key = getResources().getString(R.string.case_state_all);
        stateAll.value = "16";
        states.add(stateAll);

        TypeBean stateNotApprove = new TypeBean();
        stateNotApprove.key = getResources().getString(R.string.case_state_not_approve);
        stateNotApprove.value = "1";
        states.add(stateNotApprove);

        TypeBean stateApprove = new TypeBean();
        stateApprove.key = getResources().getString(R.string.case_state_approve);
        stateApprove.value = "2";
        states.add(stateApprove);

        TypeBean stateFinished = new TypeBean();
        stateFinished.key = getResources().getString(R.string.case_state_finished);
        stateFinished.value = "32";
        states.add(stateFinished);

        TypeBean stateStopped = new TypeBean();
        stateStopped.key = getResources().getString(R.string.case_state_stopped);
        stateStopped.value = "48";
        states.add(stateStopped);

        TypeBean stateSelfStart = new TypeBean();
        stateSelfStart.key = getResources().getString(R.string.case_state_self_start);
        stateSelfStart.value = "4";
        states.add(stateSelfStart);

        TypeBean stateSelfCopy = new TypeBean();
        stateSelfCopy.key = getResources().getString(R.string.case_state_self_copy);
        stateSelfCopy.value = "8";
        states.add(stateSelfCopy);

        // The draft entry's value is what initData later checks with TemplateBean.isDraft to
        // switch to the author-scoped query.
        TypeBean stateDraft = new TypeBean();
        stateDraft.key = getResources().getString(R.string.case_state_draft);
        stateDraft.value = "0";
        states.add(stateDraft);
    }

    /**
     * Opens the state or flow dropdown under its tab, closing any open one first, so only one
     * popup exists at a time and mPopupWindow always refers to the visible one.
     */
    private void showDropdown(int flag) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            closeDialog();
        }
        if (SELECT_FLAG_STATE == flag) {
            // The shared adapter's flag is set before its data so rows drawn for the new list use
            // the matching highlight position.
            selectAdapter.setFlag(SELECT_FLAG_STATE);
            mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layState,
                    R.drawable.bg_arrow_left_second, selectAdapter, selectItemClickListener);
            selectAdapter.setData(states);
            // The transparent overlay is shown while the popup is open and hidden again in
            // closeDialog.
            viewTrans.setVisibility(View.VISIBLE);
            mPopupWindow.showAsDropDown(layState, 0, -40);
            // Dismissing by touching outside also runs closeDialog, which resets both arrows and
            // the overlay.
            mPopupWindow.setOnDismissListener(onDismissListener);
            // Only the opened tab's arrow points up; the other is reset in case it was left up.
            ivState.setImageResource(R.drawable.icon_drop_up);
            ivFlow.setImageResource(R.drawable.icon_drop_down);
        }
        if (SELECT_FLAG_FLOW == flag) {
            selectAdapter.setFlag(SELECT_FLAG_FLOW);
            mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layFlow,
                    R.drawable.bg_arrow_right_second, selectAdapter, selectItemClickListener);
            selectAdapter.setData(flows);
            viewTrans.setVisibility(View.VISIBLE);
            mPopupWindow.showAsDropDown(layFlow, 0, -40);
            mPopupWindow.setOnDismissListener(onDismissListener);
            ivFlow.setImageResource(R.drawable.icon_drop_up);
            ivState.setImageResource(R.drawable.icon_drop_down);
        }
    }

    /**
     * Dismisses the popup if one exists and restores both arrows and the overlay; reached both
     * from explicit closes and from the dismiss listener.
     */
    private void closeDialog() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        ivFlow.setImageResource(R.drawable.icon_drop_down);
        ivState.setImageResource(R.drawable.icon_drop_down);
        viewTrans.setVisibility(View.GONE);
    }

    /**
     * Parses a page of instances and either appends it (pull-up paging) or replaces the list; an
     * empty result string returns before touching the adapter or the last-page flag.
     */
    private void handlerList(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        List<TemplateBean> data = FastJsonUtils.parseJsonToEntityList(result, TemplateBean.class);
        if (isLoadMore) {
            adapter.addData(data);
        } else {
            adapter.setData(data);
        }
        // A null or empty page marks the end, so the next pull-up shows the last-page toast
        // instead of asking for more.
        if (data == null || data.size() == 0) {
            isLastPage = true;
        }
    }

    /**
     * Clears the flow entries and marks flows as loaded before checking the body, so an empty
     * reply leaves an empty flow list that the next tap on the flow tab will fetch again.
     */
    private void handlerFlows(String result) {
        isLoadFlow = true;
        flows.clear();
        if (TextUtils.isEmpty(result)) {
            return;
        }
        flowList = FastJsonUtils.parseJsonToEntityList(result, TemplateBean.class);
        convertFlowList(flowList);
    }

    /**
     * Builds the flow dropdown entries: a leading "all" entry with a null value, then one entry
     * per template with its name as label and its _id as value; an empty template list adds
     * nothing, not even "all".
     */
    private void convertFlowList(List<TemplateBean> list) {
        if (StringUtil.isListEmpty(list)) {
            return;
        }

        TypeBean bean0 = new TypeBean();
        bean0.key = getResources().getString(R.string.form_flow_all);
        flows.add(bean0);
        for (TemplateBean templateBean : list) {
            TypeBean bean = new TypeBean();
            bean.key = templateBean.name;
            bean.value = templateBean._id;
            flows.add(bean);
        }
    }


    /**
     * 顶部标签点击事件。
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is handled so one touch opens one dropdown; returning false leaves
            // the event unconsumed for the view's normal handling.
            if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
            switch (v.getId()) {

                case R.id.lay_flow:
                    // If templates have not arrived or came back empty, the tap only re-requests
                    // them; the dropdown opens on a later tap once flows has entries.
                    if (isLoadFlow && !StringUtil.isListEmpty(flows)) {
                        showDropdown(SELECT_FLAG_FLOW);
                    } else {
                        getFlows();
                    }
                    break;

                case R.id.lay_state:
                    // The state list is filled in onCreate, so this branch only rebuilds it if it
                    // was ever empty, and that tap does not open the dropdown.
                    if (StringUtil.isListEmpty(states)) {
                        getStates();
                    } else {
                        showDropdown(SELECT_FLAG_STATE);
                    }

                    break;
            }
            return false;
        }
    };

    /**
     * 右上角点击事件，创建文档
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.layout_right:

                    // Opens the template picker for this application; REQUEST_CODE_CREATE lets
                    // onActivityResult reload the list when it returns REFRESH.
                    Intent intent = new Intent(CaseListActivity.this, TemplateListActivity.class)
                            .putExtra("applicationId", applicationId);

                    startActivityForResult(intent, REQUEST_CODDE_CREATE);
                    overridePendingTransition(R.anim.bottomin, R.anim.anim_no);

                    break;

            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position counts one extra leading row, so one is subtracted to get the
            // adapter index; the same index is saved for a later delete result.
            TemplateBean bean = (TemplateBean) adapter.getItem(position - 1);
            clickPos = position - 1;
            if (bean == null) {
                return;
            }
            // 判断是否显示编辑按钮
            if (TemplateBean.isDraft(bean.state)) {
                // Drafts open FormDetailsActivity with the whole bean; both branches use the
                // detail request code, so a delete or refresh result is handled the same way.
                startActivityForResult(new Intent(CaseListActivity.this, FormDetailsActivity.class).putExtra("template", bean).addFlags(REQUEST_CODDE_DETAILS), REQUEST_CODDE_DETAILS);

            } else {
                // The viewer counts as creator only when both ids are non-empty and equal, e.g.
                // authorId "u1" with currentUserId "u1"; an empty id on either side gives false.
                boolean isCreater = false;
                String authorId = bean.authorId;
                if (!TextUtils.isEmpty(authorId) && !TextUtils.isEmpty(Constants.currentUserId)
                        && authorId.equals(Constants.currentUserId)) {
                    isCreater = true;
                } else {
                    isCreater = false;
                }
                startActivityForResult(new Intent(CaseListActivity.this, CaseDetailActivity.class).putExtra("bean", bean).putExtra("isCreater", isCreater), REQUEST_CODDE_DETAILS);

            }
        }
    };

    AdapterView.OnItemClickListener selectItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup is closed before reading the choice so arrows and overlay reset even if
            // the entry turns out null.
            closeDialog();

            TypeBean bean = (TypeBean) selectAdapter.getItem(position);
            if (bean == null) {
                return;
            }
            // The shared adapter's flag, set when the dropdown opened, tells which filter the
            // tapped position belongs to.
            int flag = selectAdapter.getFlag();
            switch (flag) {
                case SELECT_FLAG_FLOW:
                    // The tab label, blue colour and remembered highlight change only for entries
                    // with a label; the filter value is applied regardless.
                    if (!TextUtils.isEmpty(bean.key)) {
                        tvFlow.setText(bean.key);
                        tvFlow.setTextColor(getResources().getColor(R.color.common_blue));
                        tvState.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
                        selectAdapter.setFlowSelectPos(position);
                    }
                    // A null or empty value, as on the leading "all" entry, clears the template
                    // filter.
                    if (TextUtils.isEmpty(bean.value)) {
                        flow = "";
                    } else {
                        flow = bean.value;
                    }
                    refershData();
                    break;

                case SELECT_FLAG_STATE:
                    if (!TextUtils.isEmpty(bean.key)) {
                        tvState.setText(bean.key);
                        tvState.setTextColor(getResources().getColor(R.color.common_blue));
                        tvFlow.setTextColor(getResources().getColor(R.color.text_color_gray_dark));

                        selectAdapter.setStateSelectPos(position);
                    }
                    // An empty value gives -1, which makes initData send no state filter;
                    // otherwise the string is parsed, e.g. "32" gives state 32 and is sent as
                    // filterType unless isDraft accepts it.
                    if (TextUtils.isEmpty(bean.value)) {
                        state = -1;
                    } else {
                        state = Integer.parseInt(bean.value);
                    }
                    refershData();
                    break;
            }
        }
    };

    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            closeDialog();
        }
    };

    /**
     * Pull-down always reloads page 0; pull-up asks for the next page unless the last one came
     * back empty.
     */
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            refershData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            if (!isLastPage) {
                isLoadMore = true;
                // pageIndex is advanced before the request; onResponseFailed steps it back if this
                // load-more call fails, so a retry asks for the same page.
                pageIndex++;
                initData(true);

            } else {
                // On the last page the toast and the end of the refresh animation are posted with
                // a delay rather than run at once, so the indicator is stopped after the pull
                // gesture has begun refreshing.
                listview.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.show(CaseListActivity.this, getResources().getString(R.string.toast_last_page));
                        listview.onRefreshComplete();
                    }
                }, 1000);
            }
        }
    };

    /**
     * Callback for both request kinds; flag picks the handler on success and decides whether a
     * failed call must undo the page increment.
     */
    class CustomResponse implements IOkHttpResponse {

        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // The refresh indicator and progress dialog are cleared on every failure so neither is
            // left spinning.
            listview.onRefreshComplete();
            // Only a failed load-more on the instance list rolls back; e.g. pageIndex 3 after a
            // failed pull-up goes back to 2, while a failed refresh at 0 stays at 0.
            if (FLAG_GET_LIST == flag && isLoadMore && pageIndex > 0) {
                pageIndex--;
            }
            // 关闭等待框
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(CaseListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            listview.onRefreshComplete();
            // 关闭等待框
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");

            // A null response or null data becomes an empty string, which both handlers treat as
            // having nothing to show.
            String result = "";
            if (response != null && response.getData() != null) {
                result = response.getData().toString();
            }
            switch (flag) {
                case FLAG_GET_FORM_LIST:
                    handlerFlows(result);
                    break;

                case FLAG_GET_LIST:
                    handlerList(result);
                    break;
            }

        }

    }

    /**
     * 列表
     */
    class CustomAdapter extends XieZhuBaseAdapter<TemplateBean> {

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View mconvertView, ViewGroup parent) {
            ViewHolder holder = null;
            View convertView = mconvertView;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_form_case_list, null);
                holder.tvUser = (TextView) convertView.findViewById(R.id.tv_user);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
                holder.tvState = (TextView) convertView.findViewById(R.id.btn_state);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.layoutProgress = (LinearLayout) convertView.findViewById(R.id.lay_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TemplateBean bean = (TemplateBean) getItem(position);
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.authorName)) {
                    holder.tvUser.setText(bean.authorName + "发起");
                }
                // A deadline of 0 or less hides the time field; otherwise the timestamp is
                // formatted as a date with a deadline suffix.
                if (bean.deadline > 0) {
                    holder.tvTime.setVisibility(View.VISIBLE);
                    holder.tvTime.setText(DateUtil.getDateString(bean.deadline, "yyyy-MM-dd") + " 截止");
                } else {
                    holder.tvTime.setVisibility(View.GONE);
                }
                holder.tvContent.setText(bean.name);
                setCaseState(bean, holder);

            }
            return convertView;
        }

        /**
         * 设置表单实例状态
         */
        private void setCaseState(TemplateBean bean, ViewHolder holder) {
            if (bean == null) {
                return;
            }
            if (TemplateBean.isDraft(bean.state)) { // 草稿
                holder.layoutProgress.setVisibility(View.GONE);
                holder.tvState.setVisibility(View.VISIBLE);
                holder.tvState.setText(context.getResources().getString(R.string.case_state_draft));
                holder.tvState.setBackgroundResource(R.drawable.bg_btn_white_gray);
            } else if (2 == bean.state) { // 已通过
                holder.layoutProgress.setVisibility(View.GONE);
                holder.tvState.setVisibility(View.VISIBLE);
                holder.tvState.setText(context.getResources().getString(R.string.case_state_finish));
                holder.tvState.setBackgroundResource(R.drawable.bg_btn_gray_light);
            } else if (16 == bean.state) { // 已终止
                holder.layoutProgress.setVisibility(View.GONE);
                holder.tvState.setVisibility(View.VISIBLE);
                holder.tvState.setText(context.getResources().getString(R.string.case_state_stopped));
                holder.tvState.setBackgroundResource(R.drawable.bg_btn_gray_light);
            } else { // 审批中
                holder.layoutProgress.setVisibility(View.VISIBLE);
                holder.tvState.setVisibility(View.GONE);
                setStateProceed(bean, holder);

            }
        }

        /**
         * 设置状态进度条
         */
        private void setStateProceed(TemplateBean bean, ViewHolder holder) {
            if (bean.workflow == null || StringUtil.isListEmpty(bean.workflow.stages)) {

                return;
            }
            List<TemplateBean.WorkflowBean.StagesBean> stageList = bean.workflow.stages;
            long currentStage = bean.currentStage;
            // Stays -1 when no stage id matches currentStage, in which case the percentage stays
            // 0.
            int currentPos = -1;
            for (int i = 0; i < stageList.size(); i++) {
                if (stageList.get(i).id == currentStage) {
                    currentPos = i;
                    break;
                }
            }
            int progress = 0;
            // E.g. 5 stages with the current one at index 3: max is 3 and progress is 100 * 2 / 3
            // = 66 by integer division; a current stage at index 0 leaves progress 0 and the bar
            // untouched.
            int max = stageList.size() - 2;// 总结果 开始和结束阶段不算
            if (currentPos > 0 && max > 0) {
                progress = 100 * (currentPos - 1) / max;
                holder.progressBar.setProgress(progress);
            }

            // With exactly two stages there are no middle stages, so the bar and the percent are
            // both set to 0.
            if (max == 0) {
                holder.progressBar.setProgress(0);
                progress = 0;
            }
            // An expired instance shows the overdue text in orange in place of the percent, and
            // its bar switches to the orange drawable.
            if (bean.expired) {
                holder.tvProgress.setText(context.getResources().getString(R.string.overdue_txt)); // 超期
                holder.tvProgress.setTextColor(context.getResources().getColor(R.color.common_orange));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_progress_orange));

            } else {
                holder.tvProgress.setText(progress + "%");
                holder.tvProgress.setTextColor(context.getResources().getColor(R.color.common_blue));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_progress_blue));
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            TextView tvUser;
            TextView tvContent;
            TextView tvTime;
            TextView tvProgress;
            ProgressBar progressBar;
            TextView tvState;
            LinearLayout layoutProgress;
        }

    }

    /**
     * 弹出框适配器
     */
    class SelectAdapter extends XieZhuBaseAdapter<TypeBean> {

        private Context context;
        private int flag = -1;
        /**
         * Both positions stay -1 until a choice is made, so no row is highlighted at first.
         */
        private int selectStatePos = -1;
        private int selectFlowPos = -1;

        public SelectAdapter(Context context) {
            this.context = context;
        }

        public void setStateSelectPos(int pos) {
            this.selectStatePos = pos;
        }

        public void setFlowSelectPos(int pos) {
            this.selectFlowPos = pos;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return this.flag;
        }

        @Override
        public View getView(int position, View mconvertView, ViewGroup parent) {
            ViewHolder holder = null;
            View convertView = mconvertView;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);

                holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TypeBean bean = (TypeBean) getItem(position);
            if (bean != null) {
                // The icon is always hidden; the row shows only the label, blue for the remembered
                // selection of the open dropdown and grey otherwise.
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(bean.key);
                if (SELECT_FLAG_STATE == selectAdapter.getFlag()) {
                    if (selectStatePos == position) {
                        holder.tvFilename.setTextColor(getResources().getColor(R.color.common_blue));
                    } else {
                        holder.tvFilename.setTextColor(getResources().getColor(R.color.text_color_gray_common));
                    }
                }
                if (SELECT_FLAG_FLOW == selectAdapter.getFlag()) {
                    if (selectFlowPos == position) {
                        holder.tvFilename.setTextColor(getResources().getColor(R.color.common_blue));
                    } else {
                        holder.tvFilename.setTextColor(getResources().getColor(R.color.text_color_gray_common));
                    }
                }

            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            ImageView ivFile;
            TextView tvFilename;
        }
    }

    /**
     * One dropdown entry: key is the label shown, value is the filter sent as a string, parsed to
     * int for states and used as the template id for flows.
     */
    static class TypeBean implements Serializable {
        public String key;
        public String value;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODDE_DETAILS:

                // A delete result drops the tapped row locally without a new request; clickPos
                // below 0 means no row was tapped.
                if (RESULT_CODE_DEL == resultCode) { // 执行删除
                    if (clickPos >= 0) {
                        adapter.removeData(clickPos);
                    }
                }
                if (RESULT_CODE_REFRESH == resultCode) { // 刷新列表
                    // This reloads from the first page, keeping the current filters.
                    refershData();
                }

                break;

            case REQUEST_CODDE_CREATE:
                // After creating a form the list reloads from page 0 with the current filters.
                if (RESULT_CODE_REFRESH == resultCode) { // 刷新列表
                    refershData();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Only delegates; any open popup or pending request is left to the base class.
        super.onDestroy();
    }
}
