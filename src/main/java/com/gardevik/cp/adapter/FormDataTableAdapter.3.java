package com.gardevik.cp.adapter;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Adapter for form field rows. Builds markup, approve and data table rows
 * and wires their click, touch and text listeners.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<String, TemplateBean.MarkupBean>();
    /**
     * Maps a field id to whether the field counts as filled in. Only an entry that is explicitly
     * false paints missing parts red, and rendering here only ever stores true.
     */
    private Map<String, Boolean> inputMap = new HashMap<String, Boolean>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * -1 means no approve text box has been tapped yet.
     */
    private int index = -1; // 前一次点击edt的pos


    // 批注字段
    final class HolderMarkup extends BaseHolderView {
        ListView listView;
        TextView tvTip; // 批注文字提示
    }

    // 审批字段
    class ViewHolderApprove extends ViewHolderSign {
        EditText etEdittext;
        TextView tvDate;
        TextView tvDep; // 部门
        RelativeLayout laySign;
        TextView tvTitleEdit;
        TextView tvTitleSign;
        TextView tvTitleDate;
    }

    // 普通表格单元格
    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView; // 表格内文字提示
    }


    /**
     * 日期 点击事件
     */
    class DateClickListener implements View.OnClickListener {
        TextView tvContent; // 需要显示日期的textview控件；
        int pos;
        private String type; // 日期格式类型
        private String title; // field title
        private boolean isWritable; // 字段是否可编辑
        private boolean isApprove;

        public DateClickListener(TextView tvContent, int pos, String type, String title, boolean isWritable, boolean isApprove) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.type = type;
            this.title = title;
            this.isWritable = isWritable;
            this.isApprove = isApprove;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_date:

                    // Read-only fields stop here. Nothing is picked unless showNotWritable returns
                    // true.
                    if (!showNotWritable(title, isWritable)) {
                        return;
                    }
                    getDateFormatStr(type, tvContent, pos, isApprove);
                    break;
            }
        }
    }


    /**
     * 处理 批注字段
     */
    private View handlerMarkup(View convertView, TemplateBean.LayoutBean.FieldsBean layoutBean, final int pos) {
        HolderMarkup holderMarkup;

        if (convertView == null) {
            holderMarkup = new HolderMarkup();
            convertView = inflater.inflate(R.layout.item_form_markup, null);
            holderMarkup.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holderMarkup.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holderMarkup.listView = (ListView) convertView.findViewById(R.id.listview);
            holderMarkup.tvTip = (TextView) convertView.findViewById(R.id.tv_tip);
            convertView.setTag(holderMarkup);
        } else {
            // The recycled view's tag must be a HolderMarkup, so only views made by this method
            // may be passed back in.
            holderMarkup = (HolderMarkup) convertView.getTag();
        }

        if (layoutBean != null) {
            setBaseInfo(pos, layoutBean, holderMarkup);
            boolean isWritable = isWriteable(layoutBean);
            if (isWritable) {
                holderMarkup.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                holderMarkup.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
            }
            String fieldguid = layoutBean.id;

            List<TemplateBean.MarkupDetailsBean> list = new ArrayList<TemplateBean.MarkupDetailsBean>(); // 存放批注数据
            List<TemplateBean.MarkupDetailsBean> MarkupModelArr;
            List<TemplateBean.MarkupDetailsBean> MarkupDocArr;
            boolean isMarkupEmpty = false; // 批注数据是否不为空
            if (markupMap != null && markupMap.size() > 0 && !TextUtils.isEmpty(fieldguid)) {
                // This acts as a lookup by field id. The first matching non-null bean ends the
                // search.
                for (String key : markupMap.keySet()) {
                    if (fieldguid.equals(key)) {
                        TemplateBean.MarkupBean markupBean = markupMap.get(key);
                        if (markupBean != null) {
                            MarkupModelArr = markupBean.MarkupModelArr;
                            MarkupDocArr = markupBean.MarkupDocArr;
                            if (!StringUtil.isListEmpty(MarkupDocArr)) {
                                // Document markups come before model markups in the list shown.
                                list.addAll(MarkupDocArr);
                            }
                            if (!StringUtil.isListEmpty(MarkupModelArr)) {
                                list.addAll(MarkupModelArr);
                            }
                            isMarkupEmpty = !StringUtil.isListEmpty(list);
                            break;
                        }
                    }
                }
            }

            if (!isMarkupEmpty) { // 批注无数据
                holderMarkup.listView.setVisibility(View.GONE);

                // A missing key counts as filled and is recorded as true. Later binds stay
                // unmarked unless a false is stored for this id.
                if (inputMap.containsKey(layoutBean.id) && !inputMap.get(layoutBean.id)) { // 为false
                    holderMarkup.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(layoutBean.id, true);
                    if (isWritable) {
                        holderMarkup.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    } else {
                        holderMarkup.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }
                }

            } else { //批注不空
                inputMap.put(layoutBean.id, true);
                holderMarkup.listView.setVisibility(View.VISIBLE);
                // A new adapter is created on every bind, so the list never keeps rows from the
                // field this view showed before.
                MarkupAdapter adapter = new MarkupAdapter(context, pos);
                holderMarkup.listView.setAdapter(adapter);
                adapter.setData(list);
                holderMarkup.listView.setOnItemClickListener(new MarkupItemClick(adapter));
            }
        }

        return convertView;
    }



    /**
     * 处理 审批字段
     */
    private View handlerApprove(View convertView, TemplateBean.LayoutBean.FieldsBean layoutBean, final int pos) {
        // The row is inflated anew on every call and convertView is ignored. So the TextWatcher
        // added below never piles up on a recycled EditText, and read-only settings never carry
        // over to another field.
        ViewHolderApprove holderApprove = new ViewHolderApprove();
        convertView = inflater.inflate(R.layout.item_form_approve, null);
        holderApprove.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
        holderApprove.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
        holderApprove.etEdittext = (EditText) convertView.findViewById(R.id.edittext);
        holderApprove.layoutAdd = (LinearLayout) convertView.findViewById(R.id.layout_add);
        holderApprove.ivSign = (ImageView) convertView.findViewById(R.id.iv_sign);
        holderApprove.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
        holderApprove.tvDep = (TextView) convertView.findViewById(R.id.tv_dep);
        holderApprove.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
        holderApprove.laySign = (RelativeLayout) convertView.findViewById(R.id.lay_sign);
        holderApprove.tvTitleEdit = (TextView) convertView.findViewById(R.id.tv_title_edittext);
        holderApprove.tvTitleSign = (TextView) convertView.findViewById(R.id.tv_title_sign);
        holderApprove.tvTitleDate = (TextView) convertView.findViewById(R.id.tv_title_date);

        if (layoutBean != null) {
            setBaseInfo(pos, layoutBean, holderApprove);
            boolean isWritable = isWriteable(layoutBean);
            List<Object> valueArr = layoutBean.value;
            // Layout of value: 0 is the comment text, 1 the signature, 2 the date as a number and
            // 3 an optional department JSON with a name. Fewer than three entries counts as no
            // approval yet and shows the add button.
            if (!StringUtil.isListEmpty(valueArr) && valueArr.size() >= 3) {
                String editText = valueArr.get(0).toString(); // 文字
                LogMgr.e("=====***editText" + editText + "===pos==" + pos);
                Object sign = valueArr.get(1); // 签名
                // A non-numeric date becomes 0, which every later date > 0 check treats as unset.
                // For example, "abc" gives 0.
                long date = StringUtil.isNumeric(valueArr.get(2).toString()) ? Long.parseLong(valueArr.get(2).toString()) : 0;
                Object obj = valueArr.size() >= 4 ? valueArr.get(3) : null;
                String dep = "";
                if (obj != null) {
                    try {
                        // A missing name key throws JSONException, which is caught and leaves dep
                        // empty.
                        org.json.JSONObject jsonObject1 = new org.json.JSONObject(obj.toString());
                        if (!TextUtils.isEmpty(jsonObject1.get("name").toString())) {
                            dep = jsonObject1.get("name").toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(editText)) {
                    holderApprove.etEdittext.setText("");
                } else {
                    holderApprove.etEdittext.setText(editText);
                }

                JSONObject jsonObjectS = layoutBean.WebSettings;
                // A hide flag counts only when it is present and parses to 1.0. So "1" and "1.0"
                // hide, while "0" or an absent key shows. WebSettings must be non-null and each
                // present flag must parse as a number, or this throws.
                boolean hideDate = jsonObjectS.containsKey("hideDate") && 1.0 == Float.parseFloat(jsonObjectS.get("hideDate").toString());
                boolean hideSign = jsonObjectS.containsKey("hideSign") && 1.0 == Float.parseFloat(jsonObjectS.get("hideSign").toString());
                // The department is hidden when hideDep is 1, when the signature is hidden or when
                // hideDep is absent. It shows only for an explicit non-1 hideDep with the
                // signature visible.
                boolean hideDep = jsonObjectS.containsKey("hideDep") && 1.0 == Float.parseFloat(jsonObjectS.get("hideDep").toString()) || hideSign || !jsonObjectS.containsKey("hideDep");
                boolean hideIdea = jsonObjectS.containsKey("hideIdea") && 1.0 == Float.parseFloat(jsonObjectS.get("hideIdea").toString());
                if (hideIdea) {
                    holderApprove.etEdittext.setVisibility(View.GONE);
                } else {
                    holderApprove.etEdittext.setVisibility(View.VISIBLE);
                }


                JSONObject subControlSettings = null;
                if (jsonObjectS.containsKey("SubControlSettings") && !TextUtils.isEmpty(jsonObjectS.getString("SubControlSettings"))) {
                    subControlSettings = jsonObjectS.getJSONObject("SubControlSettings");
                }
                // Each caption shows only when its show flag is true and its text is non-empty.
                // The date and signature captions follow the same rule.
                if (subControlSettings != null && subControlSettings.containsKey("showCommentsTitle") && subControlSettings.getBoolean("showCommentsTitle") && subControlSettings.containsKey("commentsTitle") && !TextUtils.isEmpty(subControlSettings.getString("commentsTitle"))) {
                    holderApprove.tvTitleEdit.setVisibility(View.VISIBLE);
                    holderApprove.tvTitleEdit.setText(subControlSettings.getString("commentsTitle"));

                } else {
                    holderApprove.tvTitleEdit.setVisibility(View.GONE);
                }

                if (1 == (hideDate ? 1 : 0)) {
                    holderApprove.tvDate.setVisibility(View.GONE);
                    holderApprove.tvTitleDate.setVisibility(View.GONE);
                } else {
                    holderApprove.tvDate.setVisibility(View.VISIBLE);
                    if (subControlSettings != null && subControlSettings.containsKey("showDateTitle") && subControlSettings.getBoolean("showDateTitle") && subControlSettings.containsKey("dateTitle") && !TextUtils.isEmpty(subControlSettings.getString("dateTitle"))) {
                        holderApprove.tvTitleDate.setVisibility(View.VISIBLE);
                        holderApprove.tvTitleDate.setText(subControlSettings.getString("dateTitle"));
                    } else {
                        holderApprove.tvTitleDate.setVisibility(View.GONE);
                    }
                    setDateShow("ymdhm", date + "", holderApprove.tvDate);
                }

                if (1 == (hideSign ? 1 : 0)) {
                    holderApprove.laySign.setVisibility(View.GONE);
                    holderApprove.tvTitleSign.setVisibility(View.GONE);
                } else {
                    holderApprove.laySign.setVisibility(View.VISIBLE);

                    if (subControlSettings != null && subControlSettings.containsKey("showSignTitle") && subControlSettings.getBoolean("showSignTitle") && subControlSettings.containsKey("signTitle") && !TextUtils.isEmpty(subControlSettings.getString("signTitle"))) {
                        holderApprove.tvTitleSign.setVisibility(View.VISIBLE);
                        holderApprove.tvTitleSign.setText(subControlSettings.getString("signTitle"));
                    } else {
                        holderApprove.tvTitleSign.setVisibility(View.GONE);
                    }


                    // A null signature or the string "false" means nothing is signed, so the add
                    // button takes the place of the signature image.
                    if (sign == null || "false".equals(sign)) {
                        holderApprove.layoutAdd.setVisibility(View.VISIBLE);
                        holderApprove.ivSign.setVisibility(View.GONE);
                        holderApprove.ivDel.setVisibility(View.GONE);
                        holderApprove.layoutAdd.setOnClickListener(new ApproveClickListener(holderApprove, holderApprove.tvDate, pos, layoutBean, isWritable));
                    } else {
                        View.OnClickListener approveClickListener = new ApproveClickListener(holderApprove, holderApprove.tvDate, pos, layoutBean, isWritable);
                        setApproveSignature(layoutBean, FastJsonUtils.toJson(sign), holderApprove, pos, approveClickListener);
                    }
                }

                // The department is also hidden when there is no fourth value entry, or when its
                // name is empty or the text "false".
                if (1 == (hideDep ? 1 : 0) || obj == null || TextUtils.isEmpty(dep) || "false".equals(dep)) {
                    holderApprove.tvDep.setVisibility(View.GONE);
                } else {
                    holderApprove.tvDep.setVisibility(View.VISIBLE);
                    holderApprove.tvDep.setText(dep);
                }

                // Writable fields need no branch that restores focus or clears the click listener,
                // because the views were just inflated.
                if (!isWritable) { // 不可编辑
                    holderApprove.etEdittext.setFocusable(false);
                    holderApprove.etEdittext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.show(context, layoutBean.title + "不可编辑");
                        }
                    });
                }

                // The four cases below cover every hideDate and hideSign combination. Comment text
                // is required in all of them. A signature other than "false" and a positive date
                // are required only when shown. They only ever store true, so a field already
                // counted as filled is never set back to false here.
                if (1 == (hideDate ? 1 : 0) && 1 == (hideSign ? 1 : 0) && !TextUtils.isEmpty(editText)) { //日期、 签名都 隐藏
                    inputMap.put(layoutBean.id, true);
                }

                if (1 == (hideDate ? 1 : 0) && 1 != (hideSign ? 1 : 0) && !TextUtils.isEmpty(editText) && sign != null && !"false".equalsIgnoreCase(sign.toString())) { // 日期隐藏
                    inputMap.put(layoutBean.id, true);
                }

                if (1 != (hideDate ? 1 : 0) && 1 == (hideSign ? 1 : 0) && !TextUtils.isEmpty(editText) && date > 0) { // 签名 隐藏
                    inputMap.put(layoutBean.id, true);
                }

                if (1 != (hideDate ? 1 : 0) && 1 != (hideSign ? 1 : 0) && !TextUtils.isEmpty(editText) && sign != null && !"false".equalsIgnoreCase(sign.toString()) && date > 0) { //全不隐藏
                    inputMap.put(layoutBean.id, true);
                }

                // An explicit false marks each missing part red on its own and leaves the parts
                // that are present gray.
                if (inputMap.containsKey(layoutBean.id) && !inputMap.get(layoutBean.id)) { // 为false
                    if (TextUtils.isEmpty(editText)) {
                        holderApprove.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holderApprove.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                    if (date <= 0) {
                        holderApprove.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holderApprove.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                    if (sign == null || TextUtils.isEmpty(sign.toString()) || "false".equalsIgnoreCase(sign.toString())) {
                        holderApprove.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holderApprove.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                } else {
                    inputMap.put(layoutBean.id, true);
                    if (isWritable) {
                        holderApprove.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        holderApprove.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        holderApprove.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    } else {
                        holderApprove.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        holderApprove.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        holderApprove.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }
                }
            } else { // 无审批数据， 显示加号添加

                holderApprove.etEdittext.setText("");
                holderApprove.tvDate.setText("");
                holderApprove.layoutAdd.setVisibility(View.VISIBLE);
                holderApprove.ivSign.setVisibility(View.GONE);
                holderApprove.ivDel.setVisibility(View.GONE);
                holderApprove.layoutAdd.setOnClickListener(new ApproveClickListener(holderApprove, holderApprove.tvDate, pos, layoutBean, isWritable));
            }
            holderApprove.etEdittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On ACTION_UP the tapped row becomes index and every row is rebound, so that
                    // row alone gets focus and the watcher below. Returning false keeps the normal
                    // EditText touch handling, such as cursor placement.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        index = pos;
                        notifyDataSetChanged();
                        LogMgr.e("***====touch index=" + index);
                    }
                    return false;
                }
            });

            holderApprove.tvDate.setOnClickListener(new DateClickListener(holderApprove.tvDate, pos, "ymdhm", layoutBean.title, isWritable, true));

            LogMgr.e("***====index==" + index + "pos==" + pos);
            // Only the row matching index requests focus, gets the cursor at the end of its text
            // and listens for edits. While index is -1 no row does.
            if (index == pos) {
                holderApprove.etEdittext.requestFocus();
                holderApprove.etEdittext.setSelection(holderApprove.etEdittext.getText().length());
                holderApprove.etEdittext.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every bind of the focused row adds another watcher to a fresh EditText.
                        // The index check stops a watcher from writing once a different row has
                        // been tapped.
                        if (layoutBean == null || index != pos) {
                            return;
                        }
                        List<Object> valueArr = layoutBean.value;
                        // A replacement list of capacity 4 is still empty, so the next check
                        // returns. Typed text is written back only when value already holds at
                        // least three entries.
                        if (StringUtil.isListEmpty(valueArr) || valueArr.size() < 3) {
                            valueArr = new ArrayList<Object>(4);
                        }
                        if (StringUtil.isListEmpty(valueArr) || valueArr.size() < 3) {
                            return;
                        }
                        String editText = holderApprove.etEdittext.getText().toString();
                        LogMgr.e("=====***editable.toString()==" + editText + "==pos==" + pos);
                        // valueArr is the same list object as layoutBean.value here, so the typed
                        // text lands in the bean itself before setEditTextLayout runs.
                        valueArr.set(0, editText);
                        setEditTextLayout(pos, valueArr);
                    }
                });
            }
        }

        return convertView;
    }


    /**
     * 处理 表格行
     */
    private View handlerDataTable(View convertView, TemplateBean.LayoutBean.FieldsBean layoutBean, final int pos) {
        ViewHolderForm holderForm;

        if (convertView == null) {
            holderForm = new ViewHolderForm();
            convertView = inflater.inflate(R.layout.item_form_datatable, null);
            holderForm.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holderForm.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holderForm.tvTextView = (TextView) convertView.findViewById(R.id.tv_tip);
            convertView.setTag(holderForm);
        } else {
            // The recycled view's tag must be a ViewHolderForm, so only views made by this method
            // may be passed back in.
            holderForm = (ViewHolderForm) convertView.getTag();
        }

        if (layoutBean != null) {
            setBaseInfo(pos, layoutBean, holderForm);

            boolean isWritable = isWriteable(layoutBean);
            // Setting the listener again on each bind keeps a recycled cell from acting on the
            // field it showed before.
            holderForm.tvTextView.setOnClickListener(new CustomClickListener(layoutBean, isWritable));

            String fieldguid = layoutBean.id;
        }

        return convertView;
    }



}
