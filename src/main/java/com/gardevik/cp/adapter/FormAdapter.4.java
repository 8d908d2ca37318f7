package com.gardevik.cp.adapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter over the form's fields. formMap and userMap are keyed by field id. inputMap records per
 * field id whether the field counts as filled (true) or is flagged as missing (false).
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {
    private Context context;
    private TemplateBean templateBean;
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();
    private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * Presence and value both matter: a missing key is treated like true, while an explicit false
     * turns the user-select add area red.
     */
    private Map<String, Boolean> inputMap = new HashMap<>();
    private LayoutInflater inflater;
    private String templateId;

    public boolean isUpdate; //是否更新数据
    public Dialog mBottomDialog;


	    /**
	     * Binds a user/department selection field. The row view is reused through its tag holder,
	     * but a fresh UserSelectAdapter is built on every bind, so a recycled row never keeps
	     * another field's selections.
	     */
	    private View handlerUserSelect(View convertView, final TemplateBean.LayoutBean.FieldsBean dt, final int position) {
        ViewHolderAttach holder = null;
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
        if (dt != null) {
            setBaseInfo(dt, holder);
            boolean isWriteAble = isWriteable(dt);
            holder.tvText.setText(context.getResources().getString(R.string.form_add_txt));
            UserSelectAdapter selectAdapter = new UserSelectAdapter(context, position);
            holder.listview.setAdapter(selectAdapter);
            //添加数据
            String fieldId = dt.id;
            if (userMap != null && userMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
                // Scans the keys for the one equal to the field id and stops at the first match,
                // so it behaves like a lookup by fieldId.
                for (String id : userMap.keySet()) {
                    if (fieldId.equals(id)) {
                        TemplateBean.UserSelectBean selectBean = userMap.get(id);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> list = new ArrayList<>();
                        if (selectBean != null) {
                            // Departments are added before users, so the merged list shows
                            // departments first.
                            List<TemplateBean.UserSelectBean.UserSelecteDetails> depList = selectBean.DepSelectedData;
                            List<TemplateBean.UserSelectBean.UserSelecteDetails> userList = selectBean.UserSelectedData;
                            int count = 0;
                            if (!StringUtil.isListEmpty(depList)) {
                                list.addAll(depList);
                                count = count + depList.size();
                            }
                            if (!StringUtil.isListEmpty(userList)) {
                                list.addAll(userList);
                                count = count + userList.size();
                            }
                            // The field is marked filled only when the merged list has at least
                            // one entry.
                            if (count > 0) {
                                inputMap.put(dt.id, true);
                                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                            }
                        }
                        // Runs even when the stored bean is null, leaving the adapter with an
                        // empty list.
                        selectAdapter.setData(list);
                        break;
                    }
                }
            }

            // With no entries the add area is always shown, gray if writable and disabled-gray if
            // not. With entries, the add area is hidden on read-only fields.
            List<TemplateBean.UserSelectBean.UserSelecteDetails> listData = selectAdapter.getData();
            if (StringUtil.isListEmpty(listData)) {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                if (isWriteAble) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            } else {
                if (isWriteAble) {
                    holder.layoutAdd.setVisibility(View.VISIBLE);
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setVisibility(View.GONE);
                }
            }
            // The listener is attached in both cases and receives the writability flag.
            holder.layoutAdd.setOnClickListener(new UserSelectListener(position, null, dt, isWriteAble));
            selectAdapter.setIsWritable(isWriteAble);
            if (isWriteAble) {
                // An explicit false in inputMap wins and paints the add area red. Otherwise the
                // field is recorded as true here, whether or not it has selections.
                if (inputMap.containsKey(dt.id) && !inputMap.get(dt.id)) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(dt.id, true);
                    if (isWriteAble) {
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    } else {
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }
                }
            }
        }
        return convertView;
    }
  
    /**
     * required == 1 shows the required marker and hideTitle == 1 hides the label. dt.title must be
     * non-null because it is trimmed.
     */
    private void setBaseInfo(TemplateBean.LayoutBean.FieldsBean dt, BaseHolderView holder) {
        if (1 == dt.required) {
            holder.tvRequest.setVisibility(View.VISIBLE);
        } else {
            holder.tvRequest.setVisibility(View.GONE);
        }
        if (1 == dt.hideTitle) {
            holder.tvLabel.setVisibility(View.GONE);
        } else {
            holder.tvLabel.setVisibility(View.VISIBLE);
            // A blank title leaves the label's previous text in place, which on a recycled row is
            // the last field's title.
            if (!TextUtils.isEmpty(dt.title.trim())) {
                holder.tvLabel.setText(dt.title.trim());
            }
        }
    }
  
    class BaseHolderView {
        TextView tvLabel;
        TextView tvRequest;
        TextView tvTitleEdit;
        TextView tvTitleDate;
        TextView tvTitleSign;
    }

    /**
     * Rebuilds the options on every bind, so the group is cleared first. Each option adds a button
     * followed by a divider, so the group holds twice as many children as options. listRadio keeps
     * only the buttons, so its indices match option indices.
     */
    private void setRadioButton(TemplateBean.LayoutBean.FieldsBean dt, HolderRadio holderRadio, int position) {
        holderRadio.radioGroup.removeAllViews();
        if (!StringUtil.isListEmpty(dt.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = dt.option;
            List<RadioButton> listRadio = new ArrayList<>();
            for (int i = 0; i < optionData.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean option = optionData.get(i);
                // 这里通过LayoutInflater来加载一个xml的布局文件作为一个View对象

                RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.layout_form_radio_btn, null);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                radioButton.setLayoutParams(layoutParams);
                radioButton.setText(option.value);
                holderRadio.radioGroup.addView(radioButton);
                listRadio.add(radioButton);
                // 添加单选按钮之间的分割线
                View line = new View(context);
                // The divider is 0.6dp tall, converted to pixels for the current density.
                RadioGroup.LayoutParams lineParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(context, 0.6f));
                line.setLayoutParams(lineParams);
                line.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
                holderRadio.radioGroup.addView(line);

                // Writability depends only on dt, so every option gets the same result.
                boolean writeable = isWriteable(dt);
                radioButton.setOnClickListener(new RadioClickListener(dt, i, position, writeable));
                if (writeable) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector);
                    //这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector_disable);
                    //这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                }
            }
            // Any stored value marks the field filled. Only the first entry is used, as an option
            // index: ["2"] checks the third button. A non-numeric entry checks nothing, and an
            // index past the last option throws IndexOutOfBoundsException.
            if (!StringUtil.isListEmpty(dt.value)) {
                inputMap.put(dt.id, true);
                holderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String str = dt.value.get(0).toString();
                if (StringUtil.isNumeric(str)) {
                    int ii = Integer.parseInt(str);
                    ((RadioButton) listRadio.get(ii)).setChecked(true);
                }
            }
        }
    }

    /**
     * Same clear-and-rebuild as the radio group, but without dividers, so listBox indices match
     * option indices. The click listener type is shared with radios.
     */
    private void setCheckBox(TemplateBean.LayoutBean.FieldsBean dt, HolderCheckbox holderCheckbox, int position) {
        holderCheckbox.parentLay.removeAllViews();
        if (!StringUtil.isListEmpty(dt.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = dt.option;
            List<CheckBox> listBox = new ArrayList<>();
            for (int i = 0; i < optionData.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean option = optionData.get(i);
                View layout = LayoutInflater.from(context).inflate(R.layout.layout_form_checkbox, null);
                CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
                checkBox.setText(option.value);
                holderCheckbox.parentLay.addView(layout);
                listBox.add(checkBox);
                boolean writeable = isWriteable(dt);
                checkBox.setOnClickListener(new RadioClickListener(dt, i, position, writeable));
                if (writeable) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac);
                    //这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac_disable);
                    //这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                }
            }
            // Every numeric entry is an option index to check: ["0","2"] checks the first and
            // third boxes. An index past the last option throws.
            if (!StringUtil.isListEmpty(dt.value)) {
                inputMap.put(dt.id, true);
                holderCheckbox.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                List<Object> listStr = dt.value;
                for (Object str : listStr) {
                    if (StringUtil.isNumeric(str.toString())) {
                        int ii = Integer.parseInt(str.toString());
                        listBox.get(ii).setChecked(true);
                    }
                }
            }

        }
    }

    /**
     * Builds one SpinnerBean per option, with index equal to its position. The first value entry
     * selects the shown label, and an empty value shows the placeholder text. With no options the
     * list is empty and tvSelect is left untouched.
     */
    private List<SpinnerBean> setSpinner(TemplateBean.LayoutBean.FieldsBean dt, final ViewHolderSpinner holderSpinner, final int position, SelectAdapter selectAdapter) {
        final List<SpinnerBean> mListBean = new ArrayList<>();
        if (!StringUtil.isListEmpty(dt.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = dt.option;
            for (int i = 0; i < optionData.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean option = optionData.get(i);
                SpinnerBean bean = new SpinnerBean();
                bean.index = i;
                bean.value = option.value;
                mListBean.add(bean);
            }

            if (!StringUtil.isListEmpty(dt.value)) {
                inputMap.put(dt.id, true);
                holderSpinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String str = dt.value.get(0).toString();
                if (StringUtil.isNumeric(str)) {
                    int ii = Integer.parseInt(str);
                    SpinnerBean bean = mListBean.get(ii);
                    holderSpinner.tvSelect.setText(bean.value);
                }
            } else {
                holderSpinner.tvSelect.setText("请选择");
            }
        }
        return mListBean;
    }

    private void setDateHint(String format, TemplateBean.LayoutBean.FieldsBean dt, ViewHolderDate holderDate) {
        if (dt != null) {
            // Only the first value entry is shown, trimmed. An empty value passes "" so that only
            // the hint appears.
            setDateShow(format, !StringUtil.isListEmpty(dt.value) ? dt.value.get(0).toString().trim() : "", holderDate.tvDate);
        }
    }

    /**
     * format picks the hint and pattern: "ymdhm" adds time, "ymdw" adds the weekday, "ymdhmw" adds
     * both, and anything else shows the date only. dateStr is parsed as a long only when numeric.
     */
    private void setDateShow(String format, String dateStr, TextView viewText) {
        String dateHint = "年-月-日";
        String dateShow = "";
        if ("ymdhm".equals(format)) {
            dateHint = "年-月-日 时:分";
            if (!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                dateShow = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd HH:mm");
            }
        } else if ("ymdw".equals(format)) {
            dateHint = "年-月-日(星期X)";
            if (!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                dateShow = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd (EEEE)");
            }
        } else if ("ymdhmw".equals(format)) {
            dateHint = "年-月-日 时:分(星期X)";
            if (!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                dateShow = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd HH:mm (EEEE)");
            }
        } else {
            if (!TextUtils.isEmpty(dateStr) && StringUtil.isNumeric(dateStr)) {
                dateShow = DateUtil.getDateString(Long.parseLong(dateStr), "yyyy-MM-dd");
            }
        }

        viewText.setHint(dateHint);
        // Text is set only when something was formatted, so an empty date leaves whatever text the
        // view already had.
        if (!TextUtils.isEmpty(dateShow)) {
            viewText.setText(dateShow);
        }
    }

    /**
     * Returns true when writable. Otherwise it shows "<title>不可编辑" and returns false.
     */
    private boolean showNotWritable(String title, boolean isWritable) {
        if (!isWritable) {
            ToastUtils.show(context, title + "不可编辑");
            return false;
        }
        return true;
    }

    private void saveDraftNotPublish(int position, boolean complexform, int count) {
        // Does nothing unless the adapter's context is a FormDetailsActivity.
        if (context instanceof FormDetailsActivity) {
            ((FormDetailsActivity) context).saveDraftNotPublish(false, position, complexform, count);
        }
    }

    /**
     * Replaces the field's value, using an empty list for null, sets isUpdate and goes through
     * updateData.
     */
    private void setLayoutValue(int position, List<Object> value) {
        isUpdate = true;
        allLayouts = getData();
        if (position >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (value == null) {
                value = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean dt = allLayouts.get(position);
            if (dt != null) {
                dt.value = value;
                updateData(position, dt);
            }
        }
    }

    /**
     * Like setLayoutValue, but writes straight into data without updateData and without setting
     * isUpdate.
     */
    private void setEditTextLayout(int position, List<Object> value){
        allLayouts = getData();
        if (position >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (value == null) {
                value = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean dt = allLayouts.get(position);
            if (dt != null) {
                dt.value = value;
                data.set(position, dt);
            }
        }
    }

    final class ViewHolderSpinner extends BaseHolderView {
        RelativeLayout spinner;
        TextView tvSelect;
    }

    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }

    final class HolderCheckbox extends BaseHolderView {
        LinearLayout parentLay;
        CheckBox checkBox;
    }

    final class ViewHolderDate extends BaseHolderView {
        TextView tvDate;
    }

    final class ViewHolderAttach extends BaseHolderView {
        ListViewWithScrollview listview;
        LinearLayout layoutAdd;
        TextView tvText;
    }

    /**
     * Restores the normal gray spinner background whenever the dropdown closes.
     */
    class OnDismissListener implements PopupWindow.OnDismissListener {
        private ViewHolderSpinner viewHolder;

        OnDismissListener(ViewHolderSpinner viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onDismiss() {
            viewHolder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
        }
    }

    private void showSpinnerDialog(View view, final PopupWindow popupWindow) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * The popup is created focusable and full width. The spinner's click listener gets it together
     * with the writability flag.
     */
    private void initSpinnerPupupWindow(TemplateBean.LayoutBean.FieldsBean dt, ViewHolderSpinner holderSpinner, List<SpinnerBean> mListBean, final int position, final SelectAdapter selectAdapter) {
        /**下拉框代码**/
        View contentView = inflater.inflate(R.layout.dialog_spinner_dropdown, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listView = (ListView) contentView.findViewById(R.id.listview);
        listView.setAdapter(selectAdapter);
        // The options are handed to the adapter after it is attached to the list.
        selectAdapter.setData(mListBean);

        listView.setOnItemClickListener(new SpinnerOnItem(holderSpinner.tvSelect, position, selectAdapter, popupWindow));

        boolean isWritable = isWriteable(dt);
        holderSpinner.spinner.setOnClickListener(new CustomClickListener(dt, isWritable, popupWindow));
        //触摸其他地方也能收回下拉框
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed after dismissing.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        popupWindow.setOnDismissListener(new OnDismissListener(holderSpinner));

    }

    /**
     * isShow offers four sources. Without it, only camera and gallery are offered. The context
     * must be a XieZhuBaseActivity, or the casts throw ClassCastException.
     */
    public void showAttachDialog(int position, boolean isShow) {
        if (isShow) {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(position), context.getResources().getString(R.string.oneself_take_photo), context.getResources().getString(R.string.oneself_from_gallery), context.getResources().getString(R.string.oneself_from_cloud), context.getResources().getString(R.string.oneself_from_file), null);
        } else {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(position), context.getResources().getString(R.string.oneself_take_photo), context.getResources().getString(R.string.oneself_from_gallery), null, null, null);
        }
        // Read only after initImgDialog has run on the activity.
        mBottomDialog = ((XieZhuBaseActivity) context).mBottomDialog;
        mBottomDialog.show();
    }

    /**
     * Opens the sub-form linked to this field. It needs a component with both id and name in
     * formMap, and templateBean must be non-null. getData() must return a Serializable list, or
     * the cast throws.
     */
    public void goChildForm(int pos) {
        TemplateBean.LayoutBean.FieldsBean dt = getItem(pos);
        if (dt == null) {
            return;
        }
        String fieldId = dt.id;
        TemplateBean.ComponentBean bean = null;
        if (formMap != null && formMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            for (String id : formMap.keySet()) {
                if (fieldId.equals(id)) {
                    bean = formMap.get(id);
                    break;
                }
            }
        }
        if (bean != null && !TextUtils.isEmpty(bean.id) && !TextUtils.isEmpty(bean.name)) {
            String formId = bean.id;
            String formName = bean.name;
            Intent intent = new Intent(context, FormComponentActivity.class).putExtra("formId", formId)
                    .putExtra("formName", formName).putExtra("template", templateBean)
                    .putExtra("totalLayout", (Serializable) getData());
            // Flags are 10 when templateId is empty and 0 otherwise.
            if (TextUtils.isEmpty(templateId)) {
                intent.setFlags(10);
            } else {
                intent.setFlags(0);
            }

            /**模板已经下架或者没有权限，也可以查看*/
            if (2 != templateBean.state && !TextUtils.isEmpty(templateId) && isWriteable(dt)) {
                intent.putExtra("isCanSave", true);
            } else {
                intent.putExtra("isCanSave", false);
            }
            //草稿
            //如果当前的子表单来自于没发布的字表单或者是草稿里的子表单，则不支持保存能力。
            if (TextUtils.isEmpty(templateBean._id) || TemplateBean.isDraft(templateBean.state)) {
                intent.putExtra("isFromChildFormAndDraft", true);
            }
            context.startActivity(intent);
        }
    }
}
