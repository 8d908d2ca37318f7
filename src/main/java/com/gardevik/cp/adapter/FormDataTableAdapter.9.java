package com.gardevik.cp.adapter;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.FileListActivity;
import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.form.FormDataTableActivity;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This adapter binds form field beans to rows. Its inner listeners write user input back through
 * setLayoutValue and setEditTextLayout. Each listener keeps the row position and the field's
 * writable flag from when it was created.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    /**
     * Set to true by accepted edits in the listeners below; nothing in this class sets it back to
     * false.
     */
    private boolean isFieldChanged = false;
    private String templateId;
    private TemplateBean templateBean;
    private int index = -1;
    private Context context;

    /**
     * Extending ViewHolderSign lets approval rows go to setSignView wherever a sign holder is
     * expected.
     */
    class ViewHolderApprove extends ViewHolderSign {
        TextView tvTitleDate;
        TextView tvTitleSign;
        TextView tvTitleEdit;

        EditText etEdittext;
        TextView tvDep;
        TextView tvDate;
        RelativeLayout laySign;
    }


    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivSign;
        ImageView ivDel;
    }

    /**
     * 单选多选
     */

    class RadioClickListener implements View.OnClickListener {
        private int index;
        private int pos;
        private boolean isWritable;
        private TemplateBean.LayoutBean.FieldsBean layout;

        public RadioClickListener(TemplateBean.LayoutBean.FieldsBean layout, int index, int pos, boolean isWritable) {
            this.index = index;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            if ((v instanceof RadioButton)) {
                if (showNotWritable(layout.title, isWritable)) {
                    if (((RadioButton) v).isChecked()) { // 由于单选按钮一旦选中，就不会再被取消
                        List<Object> valueList = new ArrayList<Object>();
                        valueList.clear();
                        // The option is stored as a fresh one-element list, so a new choice
                        // replaces the old one rather than adding to it.
                        valueList.add(index);
                        setLayoutValue(pos, valueList);
                    }
                } else {//不能编写则重置样式
                    // Read-only field: the button state is put back to what layout.value holds.
                    // The early return keeps isFieldChanged unchanged.
                    List<Object> params = layout.value;
                    if (!StringUtil.isListEmpty(params)) {
                        // Matching uses equals on a boxed Integer, so stored entries must be
                        // Integers to match; a Long 2 is not equal to Integer 2.
                        if (params.contains(index)) {
                            ((RadioButton) v).setChecked(true);
                        } else {
                            ((RadioButton) v).setChecked(false);
                        }
                    } else {
                        ((RadioButton) v).setChecked(false);
                    }
                    notifyDataSetChanged();
                    return;//直接重置，不能编写
                }
            }

            if ((v instanceof CheckBox)) {
                if (null != layout) {
                    if (showNotWritable(layout.title, isWritable)) {
                        // When the stored list is non-empty, it is layout.value itself and is
                        // changed in place. Only an empty value gets a new list, which
                        // setLayoutValue then stores.
                        List<Object> list = layout.value;
                        if (StringUtil.isListEmpty(list)) {
                            list = new ArrayList<Object>();
                        }
                        if (((CheckBox) v).isChecked()) {
                            list.add(index);
                        } else {
                            if (list.contains(index)) {
                                // The cast to Integer selects List.remove(Object), which removes
                                // the stored value; passing the int would call remove(int) and
                                // drop whatever sits at that position instead.
                                list.remove((Integer) index);
                            }
                        }
                        setLayoutValue(pos, list);
                    } else {
                        List<Object> list = layout.value;
                        if (!StringUtil.isListEmpty(list)) {
                            if (list.contains(index)) {
                                ((CheckBox) v).setChecked(true);
                            } else {
                                ((CheckBox) v).setChecked(false);
                            }
                        } else {
                            ((CheckBox) v).setChecked(false);
                        }
                        // Returning here keeps a rejected checkbox click from marking the form as
                        // changed.
                        return;
                    }
                }
            }
            // This point is reached after an accepted radio or checkbox edit, and for any other
            // view type.
            isFieldChanged = true;
        }
    }

    /**
     * 输入框
     */
    public class MyEditTextChangeListener implements TextWatcher {

        long startTime = -1;
        long currTime = -1;

        MyRunnable runable;
        int pos;
        EditText view;

        private MyEditTextChangeListener(int pos, EditText view) {
            this.pos = pos;
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            startTime = System.currentTimeMillis();
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        /**
         * Every edit replaces the field value with a one-element list holding the whole current
         * text.
         */
        public void afterTextChanged(Editable s) {
            LogMgr.e("55555555===33333" + view.isFocusable() + pos);

            if (null != s) {
                List<Object> strList = new ArrayList<Object>();
                strList.add(s.toString());
                setEditTextLayout(pos, strList);
            }
            // The flag is set even when the Editable is null.
            isFieldChanged = true;
        }
    }

    class MyRunnable implements Runnable {

        private String str;
        private int pos;
        private EditText view;

        public MyRunnable(int pos, String str, EditText view) {
            this.pos = pos;
            this.str = str;
            this.view = view;
        }

        /**
         * This replaces the field value with a one-element list holding the captured string.
         */
        public void run() {
            List<Object> strList = new ArrayList<Object>();
            strList.add(str);
            setEditTextLayout(pos, strList);
        }

    }

    class FocusChangeListener implements View.OnFocusChangeListener {
        private int pos;
        private boolean isApprove;

        private FocusChangeListener(int pos) {
            this.pos = pos;
        }

        /**
         * The background shows focus: blue while the field has focus, gray after it loses it.
         */
        public void onFocusChange(View v, boolean hasFocus) {
            LogMgr.e("55555555===" + hasFocus);
            if (hasFocus) {
                v.setBackground(context.getResources()
                        .getDrawable(R.drawable.bg_btn_white_blue));
            } else {
                v.setBackground(context.getResources()
                        .getDrawable(R.drawable.bg_btn_white_gray));
            }

        }
    }

    class SpinnerOnItem implements AdapterView.OnItemClickListener {

        private PopupWindow popupWindow;
        //每个item对应下标
        private int pos;
        private TextView tvContent;
        private SelectAdapter myAdapter;

        public SpinnerOnItem(TextView tvContent, int pos, SelectAdapter adapter, PopupWindow popupWindow) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.myAdapter = adapter;
            this.popupWindow = popupWindow;
        }


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long l) {
            // The popup is dismissed before the item is read, so it closes even when the item or
            // text view is null.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            SpinnerBean spinnerBean = myAdapter.getItem(i);
            if (null != spinnerBean && null != tvContent) {
                tvContent.setText(spinnerBean.value);
                List<Object> list = new ArrayList<Object>();
                // The option's index is stored as the value; its display text goes only into the
                // text view.
                list.add(spinnerBean.index);
                setLayoutValue(pos, list);

            }

        }

    }

    /**
     * 图片附件
     */
    class PicListener implements View.OnClickListener {
        int pos;
        TemplateBean.AttachmentBean item;
        private boolean isWritable;
        private TemplateBean.LayoutBean.FieldsBean layout;


        /**
         * This constructor leaves layout null, so its instances must only be attached to the
         * preview and delete views; the two add cases read layout.title and would fail with a null
         * layout.
         */
        private PicListener(int pos, TemplateBean.AttachmentBean item) {
            this.pos = pos;
            this.item = item;
        }

        private PicListener(int pos, TemplateBean.AttachmentBean item, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;

            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    // Without a templateId the form is saved as a draft first, and the attachment
                    // dialog does not open on this click.
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, false, 20);
                        return;
                    }
                    showAttachDialog(pos, true);
                    break;
                case R.id.lay_add_pic://添加文件
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, false, 20);
                        return;
                    }
                    showAttachDialog(pos, false);
                    break;

                case R.id.tv_file_name:
                case R.id.layout_pic://一个选项

                    if (null == item) {
                        return;
                    }

                    if (item.isFolder) {
                        Intent intent = new Intent(context, FileListActivity.class);
                        intent.putExtra("folderId", item.fileId);
                        intent.putExtra("folderName", item.fileName);
                        intent.putExtra("currentSpaceId", item.wsid);
                        context.startActivity(intent);
                    } else {
                        // The placeholders take the instance id, file id, revision id and token in
                        // that order. MessageFormat writes a numeric argument with locale
                        // grouping, so 12345 would appear as "12,345".
                        String phpUrl = "https://forms.example/form/instance/{0}/file/{1}/{2}/preview?access_token={3}";
                        phpUrl = MessageFormat.format(phpUrl, templateBean._id, item.fileId, item.revId, Constants.currentToken);
                        if (!TextUtils.isEmpty(phpUrl)) {
                            ModelBrowser.openInInnerBrower(item.fileId, item.fileName, "", "", phpUrl, context, false);
                        }
                    }
                    break;
                case R.id.iv_check:
                case R.id.iv_del:
                    if (item != null) {
                        setDelAttachMap(item.fileId, pos);
                    }
                    break;

            }
        }
    }

    /**
     * 图纸
     */
    class MarkupItemClick implements AdapterView.OnItemClickListener {
        private MarkupAdapter adapter;

        public MarkupItemClick(MarkupAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter item is used without a null check, so every position must hold a bean.
            TemplateBean.MarkupDetailsBean markupBean = adapter.getItem(position);
            // Only markups of type "doc" open a details screen; taps on other types do nothing.
            if (!TextUtils.isEmpty(markupBean.markupType) && "doc".equals(markupBean.markupType)) {
                String markupId = markupBean.markupId;
                String fileid = markupBean.fileid;
                StringBuffer fileName = new StringBuffer(markupBean.name);
                // The suffix is added unless it is empty or the literal text "null"; for example,
                // name "plan" with suffix "dwg" gives "plan.dwg".
                if (!TextUtils.isEmpty(markupBean.fileSuffix) && !"null".equals(markupBean.fileSuffix)) {
                    fileName.append("." + markupBean.fileSuffix);
                }
                context.startActivity(new Intent(context, MarkupDetailsActivity.class)
                        .putExtra("markupId", markupId)
                        .putExtra("workspaceId", Constants.getWorkspaceId())
                        .putExtra("fileName", fileName.toString())
                        .putExtra("fileId", fileid)
                        .addFlags(0x0000000a));
            }

        }
    }

    /**
     * Taps on attachment list items are ignored.
     */
    class AttachItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    /**
     * 人员选择
     */
    class UserSelectListener implements View.OnClickListener {
        int pos;
        TemplateBean.UserSelectBean.UserSelecteDetails item;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        /**
         * This constructor leaves layout null, so its instances belong only on the iv_check delete
         * view; the lay_add case reads layout.title.
         */
        private UserSelectListener(int pos, TemplateBean.UserSelectBean.UserSelecteDetails item) {
            this.pos = pos;
            this.item = item;
        }

        private UserSelectListener(int pos, TemplateBean.UserSelectBean.UserSelecteDetails item, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A "dep" entry is removed by depid and a "user" entry by id; any other type is
                // ignored.
                case R.id.iv_check://删除已选部门或人员
                    if (item != null) {
                        String type = item.type;
                        if ("dep".equals(type)) {
                            setDelUserMap(item.depid, pos, true);
                        }
                        if ("user".equals(type)) {
                            setDelUserMap(item.id, pos, false);
                        }
                    }
                    break;
                case R.id.lay_add://添加人员
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    // Only the two details activities can pick users; with any other context, a
                    // click on lay_add does nothing.
                    if (context instanceof FormDataTableDetailsActivity) {
                        ((FormDataTableDetailsActivity) context).selectUsers(pos, templateBean, layout, FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((FormDataTableRowDetailsActivity) context).selectUsers(pos, templateBean, layout, FormDataTableAdapter.this);
                    }
                    break;
            }
        }
    }

    /**
     * 自定义点击事件的处理
     */

    class CustomClickListener implements View.OnClickListener {
        int pos;
        TextView tvContent;
        TextView tvStart;
        TextView tvEnd;
        ViewHolderSign viewHolder;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;
        private PopupWindow popupWindow;

        /**
         * This starts as an empty list, so goSpinnerItem gets null only if the four-argument
         * constructor is given null.
         */
        private List<SpinnerBean> values = new ArrayList<SpinnerBean>();

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable, PopupWindow popupWindow) {
            this.layout = layout;
            this.isWritable = isWritable;
            this.popupWindow = popupWindow;
        }

        public CustomClickListener(int pos, TemplateBean.LayoutBean.FieldsBean layouts, boolean isWritable, List<SpinnerBean> values) {
            this.pos = pos;
            this.layout = layouts;
            this.isWritable = isWritable;
            this.values = values;
        }


        public CustomClickListener(TextView tvContent, int pos, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TextView tvStart, TextView tvEnd, int pos, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvStart = tvStart;
            this.tvEnd = tvEnd;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }


        public CustomClickListener(ViewHolderSign viewHolder, int pos, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.viewHolder = viewHolder;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_spinner://选择文本,携带原有数据传递到选择界面，用以再次修改原有勾选
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }

                    // Only the full details activity receives this adapter; the row details
                    // variant is called without it.
                    if (context instanceof FormDataTableDetailsActivity) {
                        ((FormDataTableDetailsActivity) context).goSpinnerItem(pos, values, layout, FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((FormDataTableRowDetailsActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    break;
                case R.id.tv_tip://提示
                    // The tip opens without a write check, and the whole layout bean is sent as an
                    // extra, so the bean must fit an Intent extra overload.
                    context.startActivity(new Intent(context, FormDataTableActivity.class).putExtra("layout", layout));
                    break;
                case R.id.tv_date://时间选择
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDatePicker(tvContent, pos);
                    break;
                case R.id.lay_start:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDateRangePicker(tvStart, tvEnd, true, pos);
                    break;
                case R.id.lay_end:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDateRangePicker(tvStart, tvEnd, false, pos);
                    break;
                case R.id.iv_del:
                    //删除签名
                    setSignView(false, pos, null, viewHolder, false, null);
                    break;
                case R.id.layout_add:
                    //添加签名
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    initProfile(pos, viewHolder, false);
                    break;

            }
        }

    }

    /**
     * 审批流的处理
     */
    class ApproveClickListener implements View.OnClickListener {

        TextView tvContent;
        int pos;
        ViewHolderApprove viewHolder;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        public ApproveClickListener(ViewHolderApprove viewHolder, TextView tvContent, int pos, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_date:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    List<Object> datas = layout.value;
                    // An approval value is reused only when it has at least three entries. For
                    // example, a value with two entries is thrown away and the picker gets an
                    // empty list with room for four.
                    if (StringUtil.isListEmpty(datas) || datas.size() < 3) {
                        datas = new ArrayList<>(4);
                    }
                    showDatePickerApprove(tvContent, pos, datas);
                    break;
                case R.id.iv_del:
                    //删除签名
                    setSignView(false, pos, null, viewHolder, true, viewHolder);
                    break;
                case R.id.layout_add:
                    //添加签名
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    initProfileApprove(pos, viewHolder);
                    break;
            }
        }
    }


    /**
     * 时间控件的展示
     */
    class DateClickListener implements View.OnClickListener {
        TextView tvContent;
        int pos;
        private String title;
        private boolean isWritable;
        private boolean isApprove;
        private String type;

        public DateClickListener(TextView tvContent, int pos, String type, String title, boolean isWritable, boolean isApprove) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.type = type;
            this.title = title;
            this.isWritable = isWritable;
            this.isApprove = isApprove;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_date:
                    if (!showNotWritable(title, isWritable)) {
                        return;
                    }
                    // The type and approval flag are passed through unchanged; the dialog is
                    // chosen by getDateFormatStr.
                    getDateFormatStr(type, tvContent, pos, isApprove);
                    break;
            }
        }
    }

}
