/*
 * Lists the form templates of one application, fetched from the server, with a short history of
 * recently opened templates shown above them. onCreate reads the application id, sets up both
 * lists with the same adapter class, loads the stored history, then requests the template list;
 * pulling down sends the request again. Each server response checks the history against the new
 * list before the main list is filled. Tapping an entry in either list moves it to the top of the
 * history, stores it and opens the form details screen for a result, which may close this screen
 * too.
 */
package com.gardevik.cp.activity.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 新建表单
 */
public class TemplateListActivity extends XieZhuBaseActivity {
    /**
     * Request code for the details screen; onActivityResult reacts only to results carrying it.
     */
    final static private int REQUEST_CODE_DETAILS = 10;
    private String applicationId;
    /**
     * Recently opened templates, newest first, trimmed to three by saveFlowList; it can be null
     * after getHistoryList, so later code checks for that.
     */
    private List<TemplateBean> hisList = new ArrayList<TemplateBean>();
    private ListView lvHitory;
    private PullToRefreshListView listview;
    private CustomAdapter adapter;
    private CustomAdapter historyAdapter;
    private LinearLayout layoutHis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_flow_list);

        getIntentData();
        initView();
        initTitle();
        // History is loaded before the request is sent so that the response handler can check it
        // against the fresh list.
        getHistoryList();
        initData(false);
    }

    /**
     * 获取上个页面传过来的数据
     */
    private void getIntentData() {
        applicationId = getIntent().getStringExtra("applicationId");
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(getResources().getString(R.string.case_new));
    }

    private void initView() {
        lvHitory = (ListView) findViewById(R.id.history_listview);
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        layoutHis = (LinearLayout) findViewById(R.id.layout_histroy);
        View empty = initEmptyView(getResources().getString(R.string.flow_no_data));
        listview.setEmptyView(empty);
        adapter = new CustomAdapter(this);
        historyAdapter = new CustomAdapter(this);
        lvHitory.setAdapter(historyAdapter);
        listview.setAdapter(adapter);
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setOnRefreshListener(onRefreshListener);
        listview.setOnItemClickListener(onItemClickListener);
        lvHitory.setOnItemClickListener(hisItemClickListener);
    }

    /**
     * isRefresh is true for a pull-down; the blocking progress dialog is shown only for the first
     * load because the pull-to-refresh header already shows progress. Without a workspace id or an
     * application id no request is sent and the list keeps its empty view.
     */
    private void initData(boolean isRefresh) {
        if (!TextUtils.isEmpty(Constants.getWorkspaceId())) {
            if (!TextUtils.isEmpty(applicationId)) {
                if (!isRefresh)
                    ProgressUtil.showProgressDialog(TemplateListActivity.this, getResources().getString(R.string.dialog_wait));
                String url = MessageFormat.format("https://api.example/form/api/application/{0}/template", new Object[]{applicationId});
                // The answer arrives in customResponse, which ends the refresh and dismisses the
                // dialog on both success and failure.
                okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, customResponse), true);
            }
        }
    }

    /**
     * Reads the history stored under the application id, so each application keeps its own list;
     * the result may be null.
     */
    private void getHistoryList() {
        hisList = (List<TemplateBean>) sp.getList(applicationId);
    }

    /**
     * Moves the template to the front of the history, dropping any earlier entry with the same
     * _id, then keeps the first three. Example: history [A, B, C] and a tap on D gives [D, A, B,
     * C], trimmed to [D, A, B]; a tap on B gives [B, A, C].
     */
    private void saveFlowList(TemplateBean template) {
        if (template == null)
            return;
        if (hisList == null)
            hisList = new ArrayList<TemplateBean>();

        for (TemplateBean temp : hisList) {
            if (!TextUtils.isEmpty(template._id) && template._id.equals(temp._id)) {
                hisList.remove(temp);
                // Breaking right after the removal stops the for-each loop from going on over the
                // changed list.
                break;
            }
        }
        hisList.add(0, template);
        if (hisList.size() > 3) {
            List<TemplateBean> list = new ArrayList<TemplateBean>();
            for (int i = 0; i < 3; i++) {
                list.add(hisList.get(i));
            }
            hisList = list;
        }
        historyAdapter.setData(hisList);
        // The trimmed list is stored under the same key getHistoryList reads.
        if (!StringUtil.isListEmpty(hisList))
            sp.putList(applicationId, hisList);
    }

    /**
     * An empty response leaves both lists as they were.
     */
    private void handlerFlowList(String response) {
        if (TextUtils.isEmpty(response))
            return;
        List<TemplateBean> list = FastJsonUtils.parseJsonToEntityList(response, TemplateBean.class);
        setHisList(list);
        adapter.setData(list);
    }

    /**
     * Replaces each history entry whose _id is in the new list with the server's copy and removes
     * the others, so templates the server no longer returns drop out. Example: history [A, B]
     * against server list [B, C] becomes [B], holding the server's B. An empty server list or a
     * null history resets the history to empty.
     */
    private void setHisList(List<TemplateBean> list) {

        if (!StringUtil.isListEmpty(list) && hisList != null) {
            List<TemplateBean> removeList = new ArrayList<TemplateBean>();
            for (int i = 0; i < hisList.size(); i++) {
                TemplateBean hisItem = hisList.get(i);
                boolean isRemove = false;
                // isRemove ends true only when no element matched; a match resets it and stops the
                // scan.
                for (TemplateBean d : list) {
                    if (d._id.equals(hisItem._id)) {
                        isRemove = false;
                        hisList.set(i, d);
                        break;
                    } else {
                        isRemove = true;
                    }
                }
                if (isRemove) {
                    removeList.add(hisItem);
                }
            }
            // Removal waits until here so the indices used by set stay valid during the loop.
            hisList.removeAll(removeList);
        } else {
            hisList = new ArrayList<TemplateBean>();
        }

        // The history section is hidden whenever no entry is left after the check.
        if (StringUtil.isListEmpty(hisList)) {
            layoutHis.setVisibility(View.GONE);
        } else {
            layoutHis.setVisibility(View.VISIBLE);
            historyAdapter.setData(hisList);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled details screen leaves this one open and skips the base handling.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DETAILS) {
            // Result 11 is passed on to this screen's caller before closing; result 10 only closes
            // it.
            if (11 == resultCode) {
                setResult(11);
                finish();
            }
            if (10 == resultCode) {
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh list counts its header row in position, so one is subtracted to
            // index the adapter's data.
            TemplateBean template = (TemplateBean) adapter.getItem(position - 1);

            if (template == null) {
                return;
            }
            // The history is updated before the details screen starts, so it already holds this
            // choice when the user comes back.
            saveFlowList(template);
            startActivityForResult(new Intent(TemplateListActivity.this, FormDetailsActivity.class).putExtra("template", template).putExtra("applicationId", applicationId), REQUEST_CODE_DETAILS);
            overridePendingTransition(R.anim.rightin, R.anim.anim_no);
            TrackingUtil.setTrackCollect("19", "1900504");

        }
    };
    AdapterView.OnItemClickListener hisItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The plain history list has no header, so position indexes hisList directly.
            if (!StringUtil.isListEmpty(hisList)) {
                TemplateBean template = hisList.get(position);
                saveFlowList(template);
                startActivityForResult(new Intent(TemplateListActivity.this, FormDetailsActivity.class).putExtra("template", template).putExtra("applicationId", applicationId), REQUEST_CODE_DETAILS);
                overridePendingTransition(R.anim.rightin, R.anim.anim_no);
                TrackingUtil.setTrackCollect("19", "1900504");
            }
        }
    };
    /**
     * Only the pull-down direction is used, matching the PULL_FROM_START mode set in initView.
     */
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            initData(true);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }

    };


    // 获取数据的自定义回调
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(TemplateListActivity.this, TemplateListActivity.this.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            String str = "";
            // The data is turned into a string only when it is present and non-empty; otherwise an
            // empty string reaches handlerFlowList, which then does nothing.
            if (body != null && body.getData() != null && !TextUtils.isEmpty(body.getData().toString())) {
                str = body.getData().toString();
            }
            handlerFlowList(str);
        }
    };

    /**
     * Used by both the template list and the history list; each row shows only the template name,
     * with the icon hidden and the divider shown.
     */
    class CustomAdapter extends XieZhuBaseAdapter<TemplateBean> {

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
            View divider;
        }

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused; the holder kept in the tag saves repeated view
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
                holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final TemplateBean data = (TemplateBean) getItem(position);
            if (data != null) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(data.name);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }
}
