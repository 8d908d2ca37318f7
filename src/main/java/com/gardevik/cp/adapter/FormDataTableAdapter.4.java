package com.gardevik.cp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.ListViewWithScrollview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单：新建、编辑、查看
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    /**
     * Set to true only by setLayoutValue; setEditTextLayout leaves it alone.
     */
    public boolean isUpdate;

    /**
     * 人员选择数据map
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();

    /**
     * 必填项为空提示
     */
    private Map<String, Boolean> inputMap = new HashMap<>();

    /**
     * An empty value makes saveDraftNotPublish do nothing.
     */
    private String templateId;

    /**
     * 表头列表
     */
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();

    /**
     * 底部dialog
     */
    public Dialog mBottomDialog;

    private Context context;
    private LayoutInflater inflater;

    /**
     * view基类
     */
    class BaseHolderView {
        /*类型*/
        TextView tvLabel;
        /*是否必填*/
        TextView tvRequest;
    }
    /**
     * 附件
     */
    final class ViewHolderAttach extends BaseHolderView{
        /**
         * 附件列表
         */
        ListViewWithScrollview listview;
        /**
         * 添加
         */
        LinearLayout layoutAdd;

        TextView tvText;

    }

    /**
     * 日期
     */
    final class ViewHolderDate extends BaseHolderView{
        TextView tvDate;
    }

    /**
     * 选择器
     */
    final class ViewHolderSpinner extends BaseHolderView{
       RelativeLayout spinner;
       TextView tvSelect;
    }

    /**单选
     *
     */
    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }
    final class HolderCheckbox extends BaseHolderView {
        LinearLayout parentLay;
        CheckBox checkBox;
    }

    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();

    /**
     * 人员选择
     */
    private View handlerUserSelect(View convertView, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        ViewHolderAttach holder;
        if (convertView == null) {
            holder = new ViewHolderAttach();
            convertView = inflater.inflate(R.layout.item_form_attach, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.listview = (ListViewWithScrollview) convertView.findViewById(R.id.list_attach);
            holder.layoutAdd = (LinearLayout) convertView.findViewById(R.id.lay_add);

            holder.tvText = (TextView) convertView.findViewById(R.id.tv_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderAttach) convertView.getTag();
        }
        if (bean != null) {

            setBaseInfo(position, bean, holder);

            // Writability decides the add button's visibility and background, and whether the list
            // can be edited.
            boolean b = isWriteable(bean);
            holder.tvText.setText(context.getResources().getString(R.string.form_add_txt));
            //初始化适配器
            UserSelectAdapter userSelectAdapter = new UserSelectAdapter(context, position);
            holder.listview.setAdapter(userSelectAdapter);
            //设置选中的人员或者部门信息
            String id = bean.id;
            // This looks up the entry whose key equals bean.id and stops at the first match. The
            // list holds departments first, then users.
            if(userMap != null && userMap.size()>0 && TextUtils.isEmpty(id)==false){
                //选择部门或者个人
                for (String key : userMap.keySet()){
                    if(id.equals(key)){
                        TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> otherData = new ArrayList<>();
                        if(userSelectBean!=null){
                            List<TemplateBean.UserSelectBean.UserSelecteDetails>  DepSelectedData = userSelectBean.DepSelectedData;
                            List<TemplateBean.UserSelectBean.UserSelecteDetails>  UserSelectedData = userSelectBean.UserSelectedData;
                            int dataSize = 0;
                            if(!StringUtil.isListEmpty(DepSelectedData)){
                                otherData.addAll(DepSelectedData);
                                dataSize=dataSize+DepSelectedData.size();
                            }
                            if(!StringUtil.isListEmpty(UserSelectedData)){
                                otherData.addAll(UserSelectedData);
                                dataSize=dataSize+UserSelectedData.size();
                            }
                            // inputMap is marked filled only when at least one department or user
                            // is selected.
                            if(dataSize>0){
                                inputMap.put(bean.id,true);
                                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                            }
                        }
                        // Runs even when the map entry is null, leaving the list empty.
                        userSelectAdapter.setData(otherData);
                        break;
                    }
                }
            }

            // With nothing selected, the add button always shows, greyed out when read-only. With
            // a selection, a read-only field hides the button entirely.
            if(StringUtil.isListEmpty(userSelectAdapter.getData())){
                holder.layoutAdd.setVisibility(View.VISIBLE);
                //判断是否可编辑
                if(b){
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }else{
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            }else{
                if(b){
                    holder.layoutAdd.setVisibility(View.VISIBLE);
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }else{
                    holder.layoutAdd.setVisibility(View.GONE);
                }
            }

            holder.layoutAdd.setOnClickListener(new UserSelectListener(position,null,bean,b));

            userSelectAdapter.setIsWritable(b);
            if(b){
                // A false entry in inputMap marks a required field flagged as empty and turns the
                // add button red. Any other state is recorded as true with the normal background.
                if(inputMap.containsKey(bean.id) && !inputMap.get(bean.id)){
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                }else{
                    inputMap.put(bean.id,true);
                    if(b){
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }else{
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }

                }
            }
        }
        return convertView;
    }

    /**
     * 设置基本信息
     */
    private void setBaseInfo(int position, TemplateBean.LayoutBean.FieldsBean bean, BaseHolderView holder) {
        // Only a required value of exactly 1 shows the required marker.
        if (1 == bean.required) {
            holder.tvRequest.setVisibility(View.VISIBLE);
        } else {
            holder.tvRequest.setVisibility(View.GONE);
        }

        // The label text comes from tableHeadList at the same position, not from bean, so
        // tableHeadList must have at least position + 1 entries. When the check fails, the label's
        // text and visibility are left as they were.
        if (position>=0 && !StringUtil.isListEmpty(tableHeadList) && !StringUtil.isListEmpty(tableHeadList.get(position).value)
                && !TextUtils.isEmpty(tableHeadList.get(position).value.get(0).toString())){
            holder.tvLabel.setVisibility(View.VISIBLE);
            holder.tvLabel.setText(tableHeadList.get(position).value.get(0).toString());
        }
    }

    /**
     * 设置基本信息
     */
    private void setBaseInfoTextView(int position, TemplateBean.LayoutBean.FieldsBean bean, BaseHolderView holder) {
        // Same label rule as setBaseInfo, without the required marker.
        if (position >= 0 && !StringUtil.isListEmpty(tableHeadList) && !StringUtil.isListEmpty(tableHeadList.get(position).value)
                && !TextUtils.isEmpty(tableHeadList.get(position).value.get(0).toString())) {
            holder.tvLabel.setVisibility(View.VISIBLE);
            holder.tvLabel.setText(tableHeadList.get(position).value.get(0).toString());
        }
    }
    /*************************滚轮事件 start*****************************************************************/

    class OnDismissListener implements PopupWindow.OnDismissListener{
        private ViewHolderSpinner viewHolder;

        OnDismissListener(ViewHolderSpinner viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * Resets the spinner to its idle background after the dropdown closes.
         */
        @Override public void onDismiss() {
            viewHolder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
        }
    }
    /*************************滚轮事件 end*****************************************************************/

    /*************************单选事件 start*****************************************************************/
    private void setRadioButton(TemplateBean.LayoutBean.FieldsBean bean, HolderRadio holder, int position) {
        // The holder is recycled, so old buttons and dividers are cleared before rebuilding.
        holder.radioGroup.removeAllViews();
        if (!StringUtil.isListEmpty(bean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            List<RadioButton> radioButtons = new ArrayList<>();
            // Each option adds a button followed by a divider, so the group's children alternate
            // button, divider.
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.layout_form_radio_btn, null);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                radioButton.setText(optionBean.value);
                holder.radioGroup.addView(radioButton);
                radioButtons.add(radioButton);

                //分割线
                View view = new View(context);
                // The divider is 0.6 dp high, converted to pixels for this screen.
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(context, 0.6f));
                view.setLayoutParams(params);
                view.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
                holder.radioGroup.addView(view);

                // Computed per option, but it depends only on bean, so it is the same for every
                // button.
                boolean b = isWriteable(bean);
                radioButton.setOnClickListener(new RadioClickListener(bean, i, position, b));

                if (b) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector);
                    // setCompoundDrawables uses the drawable's bounds as given, so they must be
                    // set first or the icon does not appear.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector_disable);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                }
            }

            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                // The first entry of value holds the chosen option's index as a string, e.g. "2"
                // checks the third button. Non-numeric keys are ignored, and the index must be
                // less than option.size().
                String key = bean.value.get(0).toString();
                if (StringUtil.isNumeric(key)) {
                    int index = Integer.parseInt(key);
                    RadioButton radioButton = radioButtons.get(index);
                    radioButton.setChecked(true);
                }
            }
        }
    }
    /*************************单选事件 end*****************************************************************/

    /*************************多选事件 start*****************************************************************/
    private void setCheckBox(TemplateBean.LayoutBean.FieldsBean bean, HolderCheckbox holder, int position) {
        // The holder is recycled, so earlier checkbox rows are removed before rebuilding.
        holder.parentLay.removeAllViews();
        if (!StringUtil.isListEmpty(bean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            List<CheckBox> checkBoxes = new ArrayList<>();
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                View layoutView = LayoutInflater.from(context).inflate(R.layout.layout_form_checkbox, null);
                CheckBox checkBox = (CheckBox) layoutView.findViewById(R.id.checkbox);
                checkBox.setText(optionBean.value);
                holder.parentLay.addView(layoutView);
                checkBoxes.add(checkBox);

                boolean b = isWriteable(bean);
                checkBox.setOnClickListener(new RadioClickListener(bean, i, position, b));

                if (b) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac_disable);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                }
            }

            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                // Every entry of value is an option index, e.g. ["0","2"] checks the first and
                // third boxes. Each index must be less than option.size().
                for (Object v : bean.value) {
                    String key = v.toString();
                    if (StringUtil.isNumeric(key)) {
                        int index = Integer.parseInt(key);
                        CheckBox checkBox = checkBoxes.get(index);
                        checkBox.setChecked(true);
                    }
                }
            }
        }
    }
    /*************************多选事件 end*****************************************************************/

    /*************************选择器事件 start*****************************************************************/
    private List<SpinnerBean> setSpinner(TemplateBean.LayoutBean.FieldsBean bean, ViewHolderSpinner holder, int position, SelectAdapter selectAdapter) {
        //初始化数据
        List<SpinnerBean> spinnerBeens = new ArrayList<>();
        if (!StringUtil.isListEmpty(bean.option)) {

            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                SpinnerBean spinnerBean = new SpinnerBean();
                spinnerBean.index = i;
                spinnerBean.value = optionBean.value;
                spinnerBeens.add(spinnerBean);
            }

            // The first entry of value is the selected option index. With no value, the prompt
            // text is shown. When option is empty, tvSelect is not touched and an empty list is
            // returned.
            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String key = bean.value.get(0).toString();
                if (StringUtil.isNumeric(key)) {
                    int index = Integer.parseInt(key);
                    SpinnerBean spinnerBean = spinnerBeens.get(index);
                    holder.tvSelect.setText(spinnerBean.value);
                }
            } else {
                holder.tvSelect.setText("请选择");
            }
        }
        return spinnerBeens;
    }

    /**
     * 设置日期提示和已选日期
     */
    private void setDateHint(String dateType, TemplateBean.LayoutBean.FieldsBean bean, ViewHolderDate holder) {
        if (bean != null) {
            // value[0] is trimmed; it is formatted only if it is numeric, otherwise only the hint
            // shows.
            String dateValue = !StringUtil.isListEmpty(bean.value) ? bean.value.get(0).toString().trim() : "";
            setDateShow(dateType, dateValue, holder.tvDate);
        }
    }

    /**
     * 按日期格式类型显示日期
     */
    private void setDateShow(String dateType, String dateValue, TextView textView) {
        // The defaults cover "ymdhm". Other known types replace the hint, and any unknown type
        // falls back to a date-only format.
        String dateStr = "";
        String hint = "年-月-日 时:分";
        if ("ymdhm".equals(dateType)) {
            if (!TextUtils.isEmpty(dateValue) && StringUtil.isNumeric(dateValue)) {
                dateStr = DateUtil.getDateString(Long.parseLong(dateValue), "yyyy-MM-dd HH:mm");
            }
        } else if ("ymdw".equals(dateType)) {
            if (!TextUtils.isEmpty(dateValue) && StringUtil.isNumeric(dateValue)) {
                dateStr = DateUtil.getDateString(Long.parseLong(dateValue), "yyyy-MM-dd (EEEE)");
            }
            hint = "年-月-日(星期X)";
        } else if ("ymdhmw".equals(dateType)) {
            if (!TextUtils.isEmpty(dateValue) && StringUtil.isNumeric(dateValue)) {
                dateStr = DateUtil.getDateString(Long.parseLong(dateValue), "yyyy-MM-dd HH:mm (EEEE)");
            }
            hint = "年-月-日 时:分(星期X)";
        } else {
            if (!TextUtils.isEmpty(dateValue) && StringUtil.isNumeric(dateValue)) {
                dateStr = DateUtil.getDateString(Long.parseLong(dateValue), "yyyy-MM-dd");
            }
            hint = "年-月-日";
        }
        textView.setHint(hint);
        // An empty or non-numeric value leaves the text unchanged, so the hint shows only while
        // the text is empty.
        if (!TextUtils.isEmpty(dateStr)) {
            textView.setText(dateStr);
        }
    }

    /**
     * With whethercustom, four sources are offered: photo, gallery, cloud and file. Otherwise only
     * photo and gallery are offered. context must be a XieZhuBaseActivity.
     */
    public void showAttachDialog(int pos, boolean whethercustom) {
        if (whethercustom) {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(pos),
                    context.getResources().getString(R.string.oneself_take_photo),
                    context.getResources().getString(R.string.oneself_from_gallery),
                    context.getResources().getString(R.string.oneself_from_cloud),
                    context.getResources().getString(R.string.oneself_from_file),
                    null);
        } else {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(pos),
                    context.getResources().getString(R.string.oneself_take_photo),
                    context.getResources().getString(R.string.oneself_from_gallery),
                    null,
                    null,
                    null);
        }
        // Read after initImgDialog, which fills the activity's mBottomDialog; reading it earlier
        // would get a stale or null dialog.
        mBottomDialog = ((XieZhuBaseActivity) context).mBottomDialog;
        mBottomDialog.show();
    }

    /**
     * Returns b unchanged and shows a "not editable" toast naming the field when it is false.
     */
    private boolean showNotWritable(String title, boolean b) {
        if (b == false) {
            ToastUtils.show(context, title + "不可编辑");
            return false;
        }
        return true;
    }

    private void saveDraftNotPublish(int requestCode, boolean saveDraft, boolean clear_update, int value) {
        // Without a template id nothing is saved. The detail activity also receives this adapter.
        if (TextUtils.isEmpty(templateId)) return;
        if (context instanceof FormDataTableRowDetailsActivity) {
            FormDataTableRowDetailsActivity formAddActivity = (FormDataTableRowDetailsActivity) context;
            formAddActivity.saveDraftNotPublish(requestCode, saveDraft, clear_update, true, value);
        }
        if (context instanceof FormDataTableDetailsActivity) {
            FormDataTableDetailsActivity formDataTableDetailsActivity = (FormDataTableDetailsActivity) context;
            formDataTableDetailsActivity.saveDraftNotPublish(requestCode, saveDraft, this, clear_update, true, value);
        }
    }

    /**
     * Marks the form as changed and goes through updateData. A null strArray is replaced by an
     * empty list, so a field's value is never null after this call. Only the lower bound of
     * listposition is checked.
     */
    private void setLayoutValue(int listposition, List<Object> strArray) {
        isUpdate = true;
        allLayouts = getData();
        if (listposition >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (strArray == null) {
                strArray = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(listposition);
            if (fieldsBean != null && strArray != null) {
                fieldsBean.value = strArray;
                updateData(listposition, fieldsBean);
            }
        }
    }

    /**
     * Unlike setLayoutValue, this writes straight into data. It neither sets isUpdate nor calls
     * updateData.
     */
    private void setEditTextLayout(int listposition, List<Object> strArray) {
        allLayouts = getData();
        if (listposition >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (strArray == null) {
                strArray = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(listposition);
            if (fieldsBean != null) {
                fieldsBean.value = strArray;
                data.set(listposition, fieldsBean);
            }
        }
    }

    private void showSpinnerDialog(View v, PopupWindow pw){
        if(pw!=null){
            pw.showAsDropDown(v,0,0);
        }
    }

    private void initSpinnerPupupWindow(TemplateBean.LayoutBean.FieldsBean bean, ViewHolderSpinner holder, List<SpinnerBean> spinnerBeens, int position, SelectAdapter selectAdapter) {
        final View pupupView = inflater.inflate(R.layout.dialog_spinner_dropdown, null);
        // The popup is focusable, as wide as the screen and as tall as its content.
        final PopupWindow pupupWindow =  new PopupWindow(pupupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listview = (ListView) pupupView.findViewById(R.id.listview);
        listview.setAdapter(selectAdapter);
        // The list is filled after the adapter is attached to the ListView.
        selectAdapter.setData(spinnerBeens);

        // Picking an item updates tvSelect and receives the popup so it can close it.
        listview.setOnItemClickListener(new SpinnerOnItem(holder.tvSelect,position,selectAdapter,pupupWindow));
        boolean b = isWriteable(bean);
        holder.spinner.setOnClickListener(new CustomClickListener(bean,b,pupupWindow));
        // Any touch on the popup's content dismisses it. Returning false lets the touch continue
        // to the views underneath.
        pupupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(pupupWindow != null && pupupWindow.isShowing()){
                    pupupWindow.dismiss();
                }
                return false;
            }
        });

        // Restores the spinner's grey background whenever the popup closes, by any means.
        pupupWindow.setOnDismissListener(new OnDismissListener(holder));
    }

}
