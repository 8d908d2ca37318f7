/*
 * Shows the data rows of a DataTable form field as a list and lets the user open, add and delete
 * rows through detail screens. The layout and template arrive as intent extras, and getFormList
 * splits layout.rows: the children of row 0 become the table header, and each later row becomes a
 * RowBean numbered by its index. Adding a row first fetches one server id per header field.
 * handlerIds then clones the first data row, gives its fields fresh ids and empty values,
 * registers them with the workflow stages and LinkForm components, and opens the row editor.
 * Editor results update rowList, layout.rows and templateBean, and finish always hands
 * templateBean and layout back with RESULT_OK.
 */
package com.gardevik.cp.activity.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.RowBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.CloneObjectUtil;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 表格（datatable）布局类型界面
 */
public class FormDataTableActivity extends XieZhuBaseActivity {

    /**
     * Request codes for the add-row editor, the all-rows details screen and the single-row editor.
     * REQUEST_CODE_ADD is also compared with the launching intent's flags in getFormList and in
     * the row click listener.
     */
    private static final int REQUEST_CODE_ADD = 10;
    private static final int REQUEST_CODE_DETAILS = 11;
    private static final int REQUEST_CODE_ROW_DETAILS = 12;

    private PullToRefreshListView listview;

    private CustomAdapter adapter;
    private ListView refreshListview;

    private TemplateBean.LayoutBean.FieldsBean layout;
    private TemplateBean templateBean;
    /**
     * Holds only the data rows. The header row at layout.rows index 0 never appears here, so the
     * first entry has rowNum 1.
     */
    private List<RowBean> rowList = new ArrayList<RowBean>();
    /**
     * Fields taken from the children of every column of layout.rows index 0. Its size sets how
     * many ids getLayoutIds asks for, and its first field's value labels each list item.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();

    // 是否是从子表单草稿箱页面进入
    private boolean isFromChildFormAndDraft;
    // 是否是从子表单页面进入
    private boolean isFromChild;
    // 是否是新建/填写，不能保存不能新建行/修改行
    private boolean isCanSave;
    /**
     * Read from the "clickPos" extra with a default of -1, and only forwarded to the detail
     * screens.
     */
    private int layoutPos;
    /**
     * Number of the row last opened from the list. It stays -1 until a row is clicked, and
     * resultRowDetails ignores results while it is -1.
     */
    private int rowNum = -1;
    /**
     * Holds the launching intent's flags. They are reapplied to most launched screens, and a value
     * equal to REQUEST_CODE_ADD marks rows as member updates.
     */
    private int flag;
    private View bottomView;
    private TextView tvBottom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_datatable);

        // Order matters: getIntentData fills templateBean and rowList, and initView reads both
        // when it binds the adapter and decides whether the add button shows.
        getIntentData();
        initView();
        initTitle();
    }

    private void getIntentData() {
        Intent intent =getIntent();
        layout = (TemplateBean.LayoutBean.FieldsBean) intent.getSerializableExtra("layout");
        templateBean = (TemplateBean) intent.getSerializableExtra("templateBean");
        isFromChild = intent.getBooleanExtra("isFromChild", false);
        isFromChildFormAndDraft = intent.getBooleanExtra("isFromChildFormAndDraft", false);
        // Defaults to true, so a caller that passes no value gets an editable table.
        isCanSave = intent.getBooleanExtra("isCanSave", true);
        layoutPos = intent.getIntExtra("clickPos",-1);
        flag = intent.getFlags();

        // rowList is built here, before initView binds it to the adapter.
        getFormList();
    }

    private void initTitle() {
        initTitleView(onClickListener);

        if(layout != null && !TextUtils.isEmpty(layout.title)) {
            titleText.setText(layout.title);
        }
        // The right-hand title button opens FormDataTableDetailsActivity through the shared
        // onClickListener.
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.form_open));
        rlTitleRight.setOnClickListener(onClickListener);
    }

    private void initView() {
       // This footer is added below the list. The add button tvBottom is looked up from the
       // activity layout, not from this footer.
       bottomView = View.inflate(this, R.layout.layout_form_temp_bottom,null);

        listview = (PullToRefreshListView) findViewById(R.id.listview);
        tvBottom = (TextView) findViewById(R.id.tv_bottom);

        refreshListview = listview.getRefreshableView();
        refreshListview.addFooterView(bottomView);
        adapter = new CustomAdapter(this);
        listview.setMode(PullToRefreshBase.Mode.DISABLED);

        listview.setAdapter(adapter);
        adapter.setData(rowList);
        // The add-row button shows only when the template state is not 2 and isCanSave is true.
        // Otherwise rows can still be opened but not added.
        if(2 != templateBean.state && isCanSave ){
            tvBottom.setVisibility(View.VISIBLE);
            tvBottom.setOnClickListener(onClickListener);
        }else {
            tvBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Runs for the back button and any other finish. The caller therefore always receives
        // RESULT_OK with the current templateBean under "template" and layout under "layout",
        // including rows added or deleted here.
        Intent intent = getIntent();
        intent.putExtra("template", templateBean);
        intent.putExtra("layout", layout);

        setResult(RESULT_OK, intent);
        super.finish();
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles the add button, the back button and the right title button; these three ids
            // are the only cases.
            switch (v.getId()) {
                case R.id.tv_bottom:
                    getLayoutIds();
                    // Disabled until the id request has completed, so repeated taps do not fetch
                    // several id batches.
                    tvBottom.setClickable(false);
                    break;
                case R.id.layout_left:
                    finish();
                    break;
                case R.id.layout_right:
                    // Hands the whole current row list and header to the details screen.
                    // onActivityResult replaces rowList, templateBean and layout with what that
                    // screen returns.
                    startActivityForResult(new Intent(FormDataTableActivity.this, FormDataTableDetailsActivity.class)
                            .putExtra("layout", layout)
                            .putExtra("templateBean", templateBean)
                            .putExtra("rowList", (Serializable) adapter.getData())
                            .putExtra("tableHeadList", (Serializable) tableHeadList)
                            .putExtra("layoutPos", layoutPos)
                            .putExtra("isFromChildFormAndDraft", isFromChildFormAndDraft)
                            .putExtra("isFromChild", isFromChild)
                            .setFlags(flag)
                            .putExtra("isCanSave", isCanSave),
                            REQUEST_CODE_DETAILS);
                    break;
            }
        }
    };

    /**
     * Asks the server for tableHeadList.size() ids, one per header field, so a three-column table
     * sends n=3. The reply goes to customResponse.
     */
    private void getLayoutIds() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));

        String url = MessageFormat.format("https://forms.example/form/api/uuid?n={0}", tableHeadList.size());

        OkHttpUtils okHttpUtils1 = new OkHttpUtils();
        okHttpUtils1.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, customResponse), true);
    }

    /**
     * Callback for the id request. Both outcomes re-enable the add button and close the progress
     * dialog before anything else.
     */
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            tvBottom.setClickable(true);
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            // On failure no row is created; the user only sees a short toast.
            Toast.makeText(FormDataTableActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            tvBottom.setClickable(true);
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            // Only a non-empty data payload reaches handlerIds. An empty reply closes the dialog
            // and does nothing more.
            if (null != body && null != body.getData() && !TextUtils.isEmpty(body.getData().toString())) {
                String data = body.getData().toString();
                handlerIds(data);
            }
        }
    };

      // 1. 获取模板状态，阶段id数据集合，记录当前步骤stageId
    long currStateId = 0;
    /**
     * The stage list and current stage id are filled by getWritableList at the start of every
     * handlerIds call, then read while the new row's fields are registered.
     */
    List<TemplateBean.WorkflowBean.StagesBean> states = null;

    /**
     * Builds tableHeadList and rowList from the layout; any layout that is not a DataTable leaves
     * both empty. For rows [header, A, B], the header's children become tableHeadList, and A and B
     * become RowBeans numbered 1 and 2.
     */
    private void getFormList() {

        if(layout != null && "DataTable".equals(layout.type)) {

            if(!StringUtil.isListEmpty(layout.rows)) {
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean> rows = layout.rows;

                for(int i = 0; i < rows.size(); i++) {
                    RowBean rowBean = new RowBean();
                    TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = rows.get(i);

                    List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;
                    // A row with no columns is skipped entirely, so it adds neither header fields
                    // nor a RowBean.
                    if(!StringUtil.isListEmpty(cols)) {

                        for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                            List<TemplateBean.LayoutBean.FieldsBean> children = col.children;

                            // Only row 0 feeds the header; its children from every column are
                            // appended in column order.
                            if(i == 0) {
                                if(!StringUtil.isListEmpty(children)) {
                                    tableHeadList.addAll(children);
                                }
                            }
                        }

                        if(i > 0) {
                            rowBean.rowNum = i;
                            rowBean.rowsBean = rowsBean;
                            // When the intent flags equal REQUEST_CODE_ADD, every loaded row is
                            // flagged isMemberUpdate.
                            if(REQUEST_CODE_ADD == flag) {
                                rowBean.isMemberUpdate = true;
                            }
                            rowList.add(rowBean);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the server ids into a new row and opens the row editor for it. Nothing happens when no
     * ids came back or there is no existing data row to copy, because the first entry of rowList
     * serves as the template.
     */
    private void handlerIds(String data) {


        List<String> ids = FastJsonUtils.parseJsonToEntityList(data, String.class);

        if(StringUtil.isListEmpty(ids) || layout == null || StringUtil.isListEmpty(layout.rows) ||
                StringUtil.isListEmpty(rowList)) {
            return;
        }

        // Loads states and currStateId, which the field loop below needs.
        getWritableList();

        // 一. 新建行时，获取第一行作为模板
        RowBean itemRowBean = rowList.get(0);

        // The fields edited below belong to the copy returned by CloneObjectUtil, not to the row
        // taken from the list.
        RowBean rowBean = CloneObjectUtil.cloneObjectFormJson(itemRowBean, RowBean.class);
        // The new row takes the size of layout.rows as its number, which is also its index in
        // layout.rows once appended.
        rowBean.rowNum = layout.rows.size();
        TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = rowBean.rowsBean;
        List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> cols = rowsBean.cols;

        if (!StringUtil.isListEmpty(cols)) {
            // Gathers the fields of all columns in column order; the j-th field later takes the
            // j-th id.
            List<TemplateBean.LayoutBean.FieldsBean> children = new ArrayList<>();

            // 2. 获取第一行的控件集合
            for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean col : cols) {
                children.addAll(col.children);
            }

            // 3. 给每一项控件设置id、dataId、value
            if(!StringUtil.isListEmpty(children) && children.size() <= ids.size()) {
                for (int j = 0; j < children.size(); j++) {
                    TemplateBean.LayoutBean.FieldsBean fieldsBean = children.get(j);

                    String fieldId = fieldsBean.id;
                    // Keeps the prefix up to and including the first underscore and appends the
                    // new id, so "Input_abc" with id "xyz" becomes "Input_xyz". Without an
                    // underscore, indexOf gives -1, the prefix is empty, and the id becomes just
                    // "xyz".
                    String subId = fieldId.substring(0, fieldId.indexOf("_") + 1) + ids.get(j);
                    String dataId = templateBean.getDataId(fieldsBean.type) + "_" + ids.get(j);

                    fieldsBean.dataId = dataId;
                    fieldsBean.id = subId;

                    // Every field except Label starts with an empty value list. ApprovalSign gets
                    // the three-element list ["", false, 0] instead.
                    List<Object> value = new ArrayList<>();
                    if ("ApprovalSign".equals(fieldsBean.type)) {
                        value.add("");
                        value.add(false);
                        value.add(0);
                    }

                    if (!"Label".equals(fieldsBean.type)) {
                        fieldsBean.value = value;
                    }
                    // 保存templateBean中的关联system的option
                    if ("LinkForm".equals(fieldsBean.type)) {
                        // The LinkForm's component settings are stored under the old field id.
                        // They are copied under the new id so the new field finds the same
                        // settings; only the first matching key is copied.
                        if (null != templateBean.components && templateBean.components.size() > 0) {

                            Map<String, TemplateBean.ComponentBean> components = templateBean.components;
                            Iterator<String> iterator = components.keySet().iterator();
                            String key;

                            while (iterator.hasNext()) {
                                key = iterator.next();
                                if (null != components.get(key) && fieldId.equals(key)) {
                                    components.put(subId, components.get(key));
                                    break;
                                }
                            }
                        }
                    }

                    // 4. 根据当前步骤id设置可读可写字段id的集合 阶段id不为空且集合不为空，才添加
                    if (0 < currStateId && !StringUtil.isListEmpty(states)) {
                        // The stage entry uses the bare server id, without the type prefix,
                        // matching how isOperable strips the prefix when comparing.
                        TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean bean = new TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean();
                        bean.id = ids.get(j);
                        bean.type = fieldsBean.type;
                        // Every stage is updated, not just the current one. The new id joins a
                        // stage's readable or writable list when the template field is listed
                        // there, and TextInput fields join both lists regardless.
                        for (TemplateBean.WorkflowBean.StagesBean state : states) {

                            List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> readableFields, writableFields;
                            readableFields = state.readableFields;
                            writableFields = state.writableFields;

                            if (null == readableFields) {
                                readableFields = new ArrayList<>();
                            }
                            if (null == writableFields) {
                                writableFields = new ArrayList<>();
                            }

                            if (isOperable(fieldId, fieldsBean.type, readableFields) || "TextInput".equals(fieldsBean.type)) {
                                // isContain keeps the same id from being listed twice. A list that
                                // was null is stored back on the stage only once an entry is added
                                // to it.
                                if (!isContain(bean.id, readableFields) && !TextUtils.isEmpty(bean.id)) {
                                    readableFields.add(bean);
                                    state.readableFields = readableFields;
                                }
                            }
                            if (isOperable(fieldId, fieldsBean.type, writableFields) || "TextInput".equals(fieldsBean.type)) {
                                if (!isContain(bean.id, writableFields) && !TextUtils.isEmpty(bean.id)) {
                                    writableFields.add(bean);
                                    state.writableFields = writableFields;
                                }
                            }
                        }
                    }
                }
            }
            // 三. 设置新行对应的rowsBean
            rowBean.rowsBean = rowsBean;

            // 四. 将新建的行字段值记录在page里面（跳转页面）
            rowBean.isMemberUpdate = false;

            // The editor returns the finished row under REQUEST_CODE_ADD. Only then does
            // resultAddRow append it to rowList and layout.rows, so cancelling leaves the table
            // unchanged.
            startActivityForResult(new Intent(FormDataTableActivity.this, FormDataTableRowDetailsActivity.class)
                                .putExtra("rowBean", rowBean)
                                .putExtra("layout", layout)
                                .putExtra("tableHeadList", (Serializable) tableHeadList)
                                .putExtra("templateBean",templateBean)
                                .putExtra("isAdd",true)
                                .putExtra("layoutPos", layoutPos)
                                .putExtra("isFromChildFormAndDraft", isFromChildFormAndDraft)
                                .putExtra("isFromChild", isFromChild)
                                .setFlags(flag)
                                .putExtra("isCanSave", isCanSave),
                    REQUEST_CODE_ADD);
            tvBottom.setClickable(true);
        }
    }

    /**
     * Linear search by id; an empty id or an empty list returns false.
     */
    private boolean isContain(String id, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> writableFields) {
        if(TextUtils.isEmpty(id) || StringUtil.isListEmpty(writableFields)) {
            return false;
        }
        for(TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean bean : writableFields) {
            if(id.equals(bean.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the stage the new fields are registered against: templateBean.currentStage when
     * positive, otherwise the id of the first workflow stage. With no workflow, states is null and
     * handlerIds skips stage registration.
     */
    private void getWritableList() {
        // 1. 获取模板状态，阶段id数据集合，记录当前步骤stageId
        states = null == templateBean.workflow ? null : templateBean.workflow.stages;
        currStateId = templateBean.currentStage;
        if (0 >= currStateId && !StringUtil.isListEmpty(states)) {
            currStateId = states.get(0).id;
        }
        // 查找当前阶段
        if (0 < currStateId && !StringUtil.isListEmpty(states)) {
            for (TemplateBean.WorkflowBean.StagesBean temp : states) {
                if (currStateId == temp.id) {
                    break;
                }
            }
        }
    }

    /**
     * True when fieldId has the form "<type>_<id>" and the bare id appears in operaFields. For
     * example, fieldId "Select_k1" with type "Select" looks for "k1". An empty list gives false.
     */
    private boolean isOperable(String fieldId, String type, List<TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean> operaFields) {
        // 1. 获取当前阶段的可读可写字段id集合
        if (StringUtil.isListEmpty(operaFields)) {
            return false;
        }

        List<String> ids = new ArrayList<>();

        for (TemplateBean.WorkflowBean.StagesBean.OperaFieldsBean field : operaFields) {
            ids.add(field.id);
        }
        return !TextUtils.isEmpty(fieldId) && fieldId.contains(type + "_")
                && ids.contains(fieldId.replace(type + "_", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Each request code acts only on its expected result code; all other results are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                if(RESULT_OK == resultCode) {
                    resultAddRow(data);
                }
                break;
            case REQUEST_CODE_DETAILS:
                if(RESULT_OK == resultCode) {
                    // The details screen returns the complete row list and template, which replace
                    // the local copies. The layout is read from the "layoutBean" key.
                    rowList = (List<RowBean>) data.getSerializableExtra("rowList");
                    templateBean  = (TemplateBean) data.getSerializableExtra("templateBean");
                    layout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layoutBean");
                    adapter.setData(rowList);
                }
                break;
            case REQUEST_CODE_ROW_DETAILS:
                // A deletion result carries the row number. Row 0 is the header and -1 means the
                // number is missing, so only positive numbers are deleted.
                if(FormDataTableRowDetailsActivity.RESULT_DEL_ROW == resultCode && null != data) {
                    int rowNum = data.getIntExtra("rowNum", -1);
                    if(rowNum > 0) {
                        resultDelRow(rowNum);
                    }
                }
               if(RESULT_OK == resultCode) {
                    resultRowDetails(data);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The new row comes back under the "layout" key and the layout under "layoutBean". The row is
     * shown in the list, and its rowsBean is appended to layout.rows, marked with isAddTr, at the
     * index handlerIds gave as rowNum.
     */
    private void resultAddRow(Intent data) {
        RowBean rowBean = (RowBean) data.getSerializableExtra("layout");
        templateBean = (TemplateBean) data.getSerializableExtra("templateBean");
        layout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layoutBean");

        if(null != rowBean) {
            rowList.add(rowBean);
            adapter.notifyDataSetChanged();
        }
        // If the editor returns no layout, the row is listed but layout.rows is not extended.
        if(null != layout && null != rowBean && null != rowBean.rowsBean) {
            TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean = rowBean.rowsBean;
            JSONObject object = new JSONObject();
            object.put("isAddTr", true);
            rowsBean.isAddTr = true;
            rowsBean.WebSettings= object;
            layout.rows.add(rowsBean);
        }
    }

    /**
     * Replaces the row whose number equals the one recorded when it was clicked. The template and
     * layout returned by the editor replace the local ones even when no row matches.
     */
    private void resultRowDetails(Intent data) {
        RowBean rowBean = (RowBean) data.getSerializableExtra("layout");
        templateBean = (TemplateBean) data.getSerializableExtra("templateBean");
        layout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layoutBean");

        if(null != rowBean && rowNum > -1) {
            for(int i = 0; i < rowList.size(); i++) {
                if(rowNum == rowList.get(i).rowNum) {
                    rowList.set(i, rowBean);

                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        }

    }

    /**
     * The rowNum parameter shadows the field of the same name.
     */
    private void resultDelRow(int rowNum) {
        if(!StringUtil.isListEmpty(rowList)) {
            for (RowBean rowBean : rowList) {
                if (rowNum == rowBean.rowNum) {
                    adapter.removeData(rowBean);
                    // Removes by index in layout.rows, relying on the row number matching that
                    // index as set in getFormList and handlerIds; later rows are renumbered to
                    // keep that match.
                    layout.rows.remove(rowBean.rowNum);
                    // Deleting row 2 from rows 1 to 4 turns rows 3 and 4 into 2 and 3.
                    for (RowBean other : rowList) {
                        if (other.rowNum > rowNum) {
                            other.rowNum--;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Stopping here ends the outer loop right after the list was changed.
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard before the activity is torn down.
        hiddenInputMethod();
        super.onDestroy();
    }

    /**
     * Caches the item views so recycled rows skip findViewById.
     */
    final class ViewHolder {
        TextView tvRow;
        TextView tvName;
        TextView tvContent;
        LinearLayout layClose;
    }

    /**
     * Summarizes a row by the formatted value of the first field in its first column; any missing
     * level yields "".
     */
    private String getShowContent(RowBean bean) {
        String content = "";
        if(null != bean && null != bean.rowsBean && !StringUtil.isListEmpty(bean.rowsBean.cols) &&
                !StringUtil.isListEmpty(bean.rowsBean.cols.get(0).children) &&
                null != bean.rowsBean.cols.get(0).children.get(0)) {
            TemplateBean.LayoutBean.FieldsBean fieldsBean = bean.rowsBean.cols.get(0).children.get(0);

            return getValue(fieldsBean);
        }
        return content;
    }

    /**
     * Formats a field's stored value by its type. An unknown type, an empty type or an empty value
     * list gives "".
     */
    private String getValue(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        String fieldType = fieldsBean.type;
        List<Object> values = fieldsBean.value;
        String content = "";

        if (!TextUtils.isEmpty(fieldType) && !StringUtil.isListEmpty(values)) {
            // Label, Input and TextInput show their first value, trimmed.
            if ("Label".equals(fieldType)) {
                content = values.get(0).toString().trim();
            }
            else if ("Input".equals(fieldType) || "TextInput".equals(fieldType)) {
                content = values.get(0).toString().trim();
            }
            else if ("Radio".equals(fieldType)) {
                // Radio stores the chosen option's index as text, so "1" shows the value of the
                // second option. Select below works the same way.
                String optionPos = values.get(0).toString();

                if (StringUtil.isNumeric(optionPos) && !StringUtil.isListEmpty(fieldsBean.option)) {
                    int opPos = Integer.parseInt(optionPos);
                    List<TemplateBean.LayoutBean.FieldsBean.OptionBean> options = fieldsBean.option;

                    if (options.get(opPos) != null) {
                        content = options.get(opPos).value;
                    }
                }
            }
            else if ("CheckBox".equals(fieldType)) {
                List<TemplateBean.LayoutBean.FieldsBean.OptionBean> options = fieldsBean.option;
                // CheckBox stores several option indexes, and their values are joined with commas,
                // with none after the last. Values ["0","2"] with options a, b, c give "a,c".
                for (int i = 0; i < values.size(); i++) {
                    Object object = values.get(i);

                    if (StringUtil.isNumeric(object.toString())) {
                        int opPos = Integer.parseInt(object.toString());

                        if (options.get(opPos) != null) {
                            content = i == values.size() -1 ?  content + options.get(opPos).value :
                                    content + options.get(opPos).value + ",";
                        }
                    }
                }
            }
            else if ("Select".equals(fieldType)) {
                String optionPos = values.get(0).toString();

                if (StringUtil.isNumeric(optionPos) && !StringUtil.isListEmpty(fieldsBean.option)) {
                    int opPos = Integer.parseInt(optionPos);
                    List<TemplateBean.LayoutBean.FieldsBean.OptionBean> options = fieldsBean.option;

                    if (options.get(opPos) != null) {
                        content = options.get(opPos).value;
                    }
                }
            }
            else if ("Date".equals(fieldType)) {
                // The dateType comes from WebSettings; when it is absent or empty, the default
                // format is used.
                String dateStr = values.get(0).toString().trim();

                JSONObject webSetting = fieldsBean.WebSettings;
                String dateType = "";

                if (null != webSetting && webSetting.containsKey("dateType")
                        && !TextUtils.isEmpty(webSetting.get("dateType").toString())) {
                    dateType = webSetting.get("dateType").toString();
                }
                content = getDateValue(dateType, dateStr);
            }
            else if ("RangeDate".equals(fieldType) && values.size() == 2) {
                // RangeDate needs exactly two numeric values and shows both dates joined by " 到 ".
                String firDate = values.get(0).toString().trim();
                String endDate = values.get(1).toString().trim();

                if(StringUtil.isNumeric(firDate) && StringUtil.isNumeric(endDate)) {
                    long firTime = Long.parseLong(firDate);
                    long endTime = Long.parseLong(endDate);
                    content = DateUtil.getDateString(firTime, "yyyy-MM-dd") + " 到 " + DateUtil.getDateString(endTime, "yyyy-MM-dd");
                }
            }
        }
        return content;
    }

    /**
     * Picks the pattern from dateType: ymdhm adds the time, ymdw the weekday, and ymdhmw both; any
     * other value gives the date only. A non-numeric or empty dateStr gives "".
     */
    private String getDateValue(String dateType, String dateStr) {
        String value= "";
        if("ymdhm".equals(dateType)) {
            if(!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                value = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd HH:mm");
            }
        } else if("ymdw".equals(dateType)) {
            if(!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                value = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd (EEEE)");
            }
        } else if("ymdhmw".equals(dateType)) {
            if(!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                value = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd HH:mm (EEEE)");
            }
        } else {
            // 默认使用 yyyy-MM-dd
            if(!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                value = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd");
            }
        }
        return value;
    }

    /**
     * List adapter for rowList. Each item shows the row number, the first header field's value as
     * a label, and a summary of the row.
     */
    class CustomAdapter extends XieZhuBaseAdapter<RowBean> {
        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts the rows held in the base adapter's data list.
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (null == convertView) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_form_datatable_simple, null);
                holder.tvRow = (TextView) convertView.findViewById(R.id.tv_row);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.layClose= (LinearLayout) convertView.findViewById(R.id.lay_details);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RowBean rowBean = (RowBean) getItem(position);
            if (null != rowBean) {
                // Shows, for example, "第3行" for rowNum 3. Numbers follow layout.rows indexes, so
                // the first data row reads 1.
                holder.tvRow.setText("第" + rowBean.rowNum + "行");

                // The label is set only when the first header field has a non-empty first value.
                if(!StringUtil.isListEmpty(tableHeadList) &&
                        !StringUtil.isListEmpty(tableHeadList.get(0).value)&& !TextUtils.isEmpty(tableHeadList.get(0).value.get(0).toString())) {
                    holder.tvName.setText(tableHeadList.get(0).value.get(0).toString());
                }
                String content = getShowContent(rowBean);
                holder.tvContent.setText(content);

                // A new listener is created on each bind so that it refers to the row now shown at
                // this position.
                holder.layClose.setOnClickListener(new CustomClickListener(rowBean));

            }

            return convertView;

        }

        /**
         * Opens the single-row editor for the row it was created with.
         */
        class CustomClickListener implements View.OnClickListener {
            private RowBean bean;
            public CustomClickListener(RowBean bean) {
                this.bean = bean;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.lay_details:
                        if(REQUEST_CODE_ADD == flag) {
                            bean.isMemberUpdate = true;
                        }
                        // Recorded so resultRowDetails knows which list entry to replace. It is
                        // also sent to the editor, which returns it when the row is deleted.
                        rowNum = bean.rowNum;
                        startActivityForResult(new Intent(FormDataTableActivity.this, FormDataTableRowDetailsActivity.class)
                                        .putExtra("rowBean", bean)
                                        .putExtra("layout", layout)
                                        .putExtra("tableHeadList", (Serializable) tableHeadList)
                                        .putExtra("templateBean",templateBean)
                                        .putExtra("isFromChild",isFromChild)
                                        .putExtra("isFromChildFormAndDraft",isFromChildFormAndDraft)
                                        .putExtra("layoutPos", layoutPos)
                                        .putExtra("rowNum",rowNum)
                                        .putExtra("isCanSave", isCanSave),
                                REQUEST_CODE_ROW_DETAILS);
                        break;
                }
            }
        }


    }

}
