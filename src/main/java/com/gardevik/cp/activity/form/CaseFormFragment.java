/*
 * Shows a case's form in a pull-to-refresh list whose header holds the template name and deadline.
 * setTemplateBean flattens the layout's fields, expanding Table cells into their child fields, and
 * filters them by the readable and writable field ids of the workflow stage whose id equals
 * currentStage. It then hands the results to FormAdapter. Writable fields reach the adapter only
 * when the current user is an assignee of that stage with operation code 0, which also sets
 * isAssigner. Pulling down asks a hosting CaseDetailActivity to reload, and the attach, select and
 * signature methods forward picked results to the adapter by list position. setTemplateBean needs
 * the header views and adapter built in onViewCreated.
 */
package com.gardevik.cp.activity.form;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.FormAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CaseFormFragment extends Fragment {

    /**
     * Created in initView, so it is null until the view exists; every forwarding method below
     * depends on it.
     */
    public FormAdapter adapter;
    private PullToRefreshListView listview;
    private TextView TvDesc, tvEndDate;
    private TemplateBean templateBean;
    private View mRet, headView;
    private OkHttpUtils okHttpUtils;// 请求工具类
    private ListView refreshListview;
    /**
     * Starts as true and is overwritten only by setWritableList, and only when a stage matching
     * currentStage exists and currentStage is above zero.
     */
    public boolean isAssigner = true;
    private List<TemplateBean.LayoutBean.FieldsBean> readableList = new ArrayList<>();
    /**
     * Writable field ids of the current stage, set by setLayoutList and read again later by
     * hasEditableApprove; it is left as it was when no stage matches.
     */
    List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writeFiles = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRet = inflater.inflate(R.layout.fragment_form_case_form, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        okHttpUtils = new OkHttpUtils();
    }

    private void initView() {
        // The header is inflated without a parent because it is attached as a list header, so it
        // scrolls together with the form fields.
        headView = View.inflate(getActivity(), R.layout.layout_form_temp_head, null);
        listview = (PullToRefreshListView) mRet.findViewById(R.id.listview);
        TvDesc = (TextView) headView.findViewById(R.id.et_desc);
        tvEndDate = (TextView) headView.findViewById(R.id.tv_date);
        refreshListview = listview.getRefreshableView();
        // The header goes on the inner ListView before the adapter is set further down, the order
        // that older ListView versions require for header views.
        refreshListview.addHeaderView(headView);

        adapter = new FormAdapter(getActivity());
        TvDesc.setBackground(null);
        TvDesc.setMinLines(1);
        // Eight dp of vertical padding is converted to pixels for the current screen density.
        TvDesc.setPadding(0, SystemUtil.dip2px(getActivity(),8),0,SystemUtil.dip2px(getActivity(),8));
        tvEndDate.setBackground(null);
        tvEndDate.setPadding(0, SystemUtil.dip2px(getActivity(),8),0,SystemUtil.dip2px(getActivity(),8));
        TvDesc.setEnabled(false);
        // Only pulling from the top is enabled, which is why onPullUpToRefresh does nothing.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setOnRefreshListener(onRefreshListener);
        listview.setAdapter(adapter);
    }

    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Refresh is delegated only when the host is a CaseDetailActivity; under any other
            // host the pull does nothing.
            if (getActivity() != null && getActivity() instanceof CaseDetailActivity) {
                CaseDetailActivity activity = (CaseDetailActivity) getActivity();
                activity.initData(true,listview);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        }
    };


    /**
     * Rebuilds the header and all adapter lists from the new template, so it must run after
     * onViewCreated.
     */
    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
        setLayoutList();
    }
    public void updateLayout(TemplateBean.LayoutBean.FieldsBean field, int position){
        adapter.updateData(position, field);
    }

    /**
     * Builds three lists: layoutList holds every non-Table field plus every child of every Table
     * cell, showList holds the readable ones, and OperList holds the writable ones. A field with
     * type Text and id Text_12 counts as readable when the stage's readableFields contain id 12.
     */
    private void setLayoutList() {
        // 添加readable可读取字段，进行过滤
        List<TemplateBean.LayoutBean.FieldsBean> showList = new ArrayList<>();
        List<TemplateBean.LayoutBean.FieldsBean> OperList = new ArrayList<>();
        List<TemplateBean.LayoutBean.FieldsBean> layoutList = new ArrayList<>();
        // 表单的Name
        if (templateBean != null) {
            TvDesc.setText(templateBean.name);
            // A deadline of zero or less shows the data_null string instead of a date.
            if (templateBean.deadline > 0) {
                tvEndDate.setText(DateUtil.getDateString(templateBean.deadline, "yyyy-MM-dd"));
            } else {
                tvEndDate.setText(getResources().getString(R.string.data_null));
            }
            adapter.setTemplateBean(templateBean);
        }
        // Without layout fields all three lists stay empty, so the adapter receives an empty list.
        if (templateBean != null && templateBean.layout != null && !StringUtil.isListEmpty(templateBean.layout.fields)) {
            long currentStage = templateBean.currentStage;
            List<TemplateBean.LayoutBean.FieldsBean> fields = templateBean.layout.fields;
            List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> readFields = null;
            TemplateBean.WorkflowBean.StagesBean stagesBean = null;
            // Takes the first stage whose id equals currentStage. If none matches, readFields
            // stays null and isOperable returns false for every field, so only DataTable fields
            // get shown.
            if (templateBean.workflow != null && !StringUtil.isListEmpty(templateBean.workflow.stages)) {
                for (TemplateBean.WorkflowBean.StagesBean stages : templateBean.workflow.stages) {
                    if (currentStage != stages.id) {
                        continue;
                    }
                    stagesBean = stages;
                    break;
                }
            }
            if (stagesBean != null) {
                readFields = stagesBean.readableFields;
                writeFiles = stagesBean.writableFields;
            }

            for (TemplateBean.LayoutBean.FieldsBean bean : fields) {
                // Table fields themselves are never listed; only the fields inside their cells
                // are.
                if (!"Table".equals(bean.type)) {
                    layoutList.add(bean);

                    // Top-level DataTable fields are shown whatever the readable permissions say.
                    if (isOperable(bean, readFields) || "DataTable".equals(bean.type)) {
                        showList.add(bean);
                    }
                    if (isOperable(bean, writeFiles)) {
                        OperList.add(bean);
                    }
                } else {
                    if (StringUtil.isListEmpty(bean.rows)) {// 表格：展开各单元格中的子字段
                        continue;
                    }
                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean row : bean.rows) {
                        List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = row.cols;
                        if (StringUtil.isListEmpty(cols)) {
                            continue;
                        }
                        for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                            List<TemplateBean.LayoutBean.FieldsBean> fieldList = col.children;
                            if (StringUtil.isListEmpty(fieldList)) {
                                continue;
                            }
                            // All cell children go into layoutList, but unlike top-level fields a
                            // DataTable child still needs a readable permission to be shown.
                            layoutList.addAll(fieldList);
                            for (TemplateBean.LayoutBean.FieldsBean field : fieldList){
                                if ( isOperable(field, readFields) ) {
                                    showList.add(field);
                                }
                                if (isOperable(field, writeFiles) ) {
                                    OperList.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        // In state 2 every field is shown and the readable filter is ignored; the writable list is
        // still applied below in both cases.
        if (templateBean != null && 2 == templateBean.state) {
            adapter.setData(layoutList);
        } else {
            adapter.setData(showList);
        }
        setWritableList(OperList);
    }

    /**
     * Returns true only when the adapter's shown data and writable list are both non-empty and
     * some shown ApprovalSign field is in writeFiles. A user who is not an assignee has an empty
     * writable list, so this returns false for them.
     */
    public boolean hasEditableApprove() {
        List<TemplateBean.LayoutBean.FieldsBean> originaList = adapter.getData();
        List<TemplateBean.LayoutBean.FieldsBean> editList = adapter.getWritableList();
        if(!StringUtil.isListEmpty(originaList) && !StringUtil.isListEmpty(editList)){
            List<TemplateBean.LayoutBean.FieldsBean> approveList = new ArrayList<>();
            for(TemplateBean.LayoutBean.FieldsBean bean : originaList){
                if("ApprovalSign".equals(bean.type) && isOperable(bean, writeFiles)){
                    approveList.add(bean);
                }
            }
            if(!StringUtil.isListEmpty(approveList)){
                return true;
            }
        }
        return false;
    }

    /**
     * Strips the field's type and an underscore from its id and looks the rest up among the
     * permission ids; for example, type Sign with id Sign_7 is matched as 7. An id that lacks the
     * type prefix, an empty permission list or a null field yields false.
     */
    private boolean isOperable(TemplateBean.LayoutBean.FieldsBean bean, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> operaFieldsBeen) {
        if (!StringUtil.isListEmpty(operaFieldsBeen) && bean != null) {
            List<String> permissionIds = new ArrayList<>();
            for(TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean fieldsBean : operaFieldsBeen){
                permissionIds.add(fieldsBean.id);
            }
            String id = bean.id;
            if(!TextUtils.isEmpty(id) && id.contains(bean.type + "_")){
                id = id.replace(bean.type + "_","");
                if(permissionIds.contains(id)){
                    return true;
                }
            }
        }
        return false;
    }

    private void setReadableList(List<TemplateBean.LayoutBean.FieldsBean> layoutList) {
        // 添加readable可读取字段，进行过滤
        long currentStage = templateBean.currentStage;

        if (templateBean != null && templateBean.workflow != null && !StringUtil.isListEmpty(templateBean.workflow.stages) &&  0 < currentStage) {
            List<TemplateBean.LayoutBean.FieldsBean> showList = new ArrayList<>();
            for (TemplateBean.WorkflowBean.StagesBean stages : templateBean.workflow.stages) {
                if (currentStage != stages.id) {
                    continue;
                }
                List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> readableFields = stages.readableFields;
                if (!StringUtil.isListEmpty(readableFields)) {
                    List<String> propertyIds = new ArrayList<>();
                    for(TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean field:readableFields){
                        propertyIds.add(field.id);
                    }
                    for (TemplateBean.LayoutBean.FieldsBean field : layoutList) {
                        String id = field.id;
                        if(!TextUtils.isEmpty(id) && id.contains(field.type + "_")){
                            id = id.replace(field.type + "_","");
                            if(propertyIds.contains(id)){
                                showList.add(field);
                            }
                        }
                    }
                }
                break;
            }
            adapter.setData(showList);
        } else {
            adapter.setData(layoutList);
        }
    }

    /**
     * currentStage defaults to 0 when there is no template, which skips the whole branch. In that
     * case, or when no stage matches, both the adapter's writable list and isAssigner keep their
     * earlier values.
     */
    private void setWritableList(List<TemplateBean.LayoutBean.FieldsBean> layoutList) {
        // 添加Writable可写入字段，进行过滤
        long currentStage = templateBean != null ? templateBean.currentStage : 0;
        if (templateBean != null && templateBean.workflow != null && !StringUtil.isListEmpty(templateBean.workflow.stages) &&  0 < currentStage) {
            for (TemplateBean.WorkflowBean.StagesBean stages : templateBean.workflow.stages) {
                if (currentStage != stages.id) {
                    continue;
                }

                // A user who is not an assignee gets an empty writable list, so no field can be
                // edited.
                if (!isAssigner(stages)) {
                    isAssigner = false;
                    adapter.setWritableList(new ArrayList<TemplateBean.LayoutBean.FieldsBean>());
                }else {
                    isAssigner = true;
                    adapter.setWritableList(layoutList);
                }
                break;
            }
        }
    }

    /**
     * True only when the stage lists the logged-in user's id with operation code 0; an empty
     * assignee list or an empty user id gives false.
     */
    private boolean isAssigner(TemplateBean.WorkflowBean.StagesBean stagesBean) {
        String onlineId = Constants.currentUserId;
        List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees = stagesBean.assignees;
        if (!StringUtil.isListEmpty(assignees) && !TextUtils.isEmpty(onlineId)) {
            for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assigneesBean : assignees) {
                if (onlineId.equals(assigneesBean.id) && assigneesBean.operationCode == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The photo path is forwarded to the adapter, where pos identifies the form row.
     */
    public void attachPhoto(String photoPath, int pos) {
        adapter.activityResultPhoto(pos, photoPath);
    }

    public void selectFile(TemplateBean.AttachmentBean attachment, int pos) {
        adapter.setAddAttachMap(attachment, pos);
    }

    public void attachChoosePic(Intent intent, int pos) {
        adapter.activityResultChoosePic(intent, pos);
    }

    /**
     * Reads the filePath and pos extras; pos defaults to -1, so a result lacking a position or a
     * path is ignored.
     */
    public void attachChooseSDFile(Intent data) {
        String filePath = data.getStringExtra("filePath");
        int position = data.getIntExtra("pos", -1);
        if (!TextUtils.isEmpty(filePath) && position >= 0) {
            adapter.activityResultSelectSDFile(filePath,position);

        }
    }

    /**
     * Passes false as the third argument of initProfile for the given row and its sign view
     * holder.
     */
    public void addSignature(int position, FormAdapter.ViewHolderSign holderSign) {
        adapter.initProfile(position,holderSign,false);
    }
}
