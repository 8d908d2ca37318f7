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
 * Adapter that builds one row per template field. markupMap maps a field id to its markups.
 * inputMap records whether each field counts as filled. index is the approve row whose opinion box
 * holds focus, with -1 meaning none.
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    // 批注+批注单元列表
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();

    // 字段是否填写
    private Map<String, Boolean> inputMap = new HashMap<>();

    // 意见的焦点
    private int index = -1;

    private Context context;

    private LayoutInflater inflater;

    final class HolderMarkup extends BaseHolderView {
        ListView listView;
        TextView tvTip; // 提示
    }

    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView; // 文字显示
    }

    /**
     * The signature views come from ViewHolderSign. This class adds the opinion box, the signature
     * area, the department and the date.
     */
    class ViewHolderApprove extends ViewHolderSign {
        EditText etEdittext;
        RelativeLayout laySign;
        TextView tvDep;
        TextView tvDate;
    }

    /**
     * 日期点击事件
     */
    class DateClickListener implements View.OnClickListener {
        TextView tvContent;
        int pos;
        private String type;
        private String title;
        private boolean isWritable;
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
        public void onClick(View v) {
            // Only clicks on the date view are handled. Nothing happens when showNotWritable
            // returns false.
            if (v.getId() == R.id.tv_date) {
                if (!showNotWritable(title, isWritable)) {
                    return;
                }
                getDateFormatStr(type, tvContent, pos, isApprove);
            }
        }
    }


    /**
     * 批注
     */
    private View handlerMarkup(View convertView, TemplateBean.LayoutBean.FieldsBean bean, int pos) {
        HolderMarkup holder;
        if (convertView == null) {
            holder = new HolderMarkup();
            // Views are inflated without a parent, and the holder is cached in the tag for reuse.
            convertView = inflater.inflate(R.layout.item_form_markup, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.listView = (ListView) convertView.findViewById(R.id.listview);
            holder.tvTip = (TextView) convertView.findViewById(R.id.tv_tip);
            convertView.setTag(holder);
        } else {
            holder = (HolderMarkup) convertView.getTag();
        }

        if (bean != null) {
            setBaseInfo(bean, holder);

            boolean isWritable = isWriteable(bean);

            if (isWritable) {
                // This background can be overridden below by the red or gray state from inputMap.
                holder.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                holder.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
            }

            String value = bean.id;
            List<TemplateBean.MarkupDetailsBean> mList = new ArrayList<>();
            // 合并批注和批注单元，最后判断list是否为空
            boolean isHaved = false;

            // 批注类型
            if (markupMap != null && markupMap.size() > 0 && !TextUtils.isEmpty(value)) {
                // The first key equal to the field id wins, and the loop breaks.
                for (String key : markupMap.keySet()) {
                    if (value.equals(key)) {
                        // 当前查询的item的批注存在的情况下
                        TemplateBean.MarkupBean markupBean = markupMap.get(key);
                        if (markupBean != null) {
                            List<TemplateBean.MarkupDetailsBean> MarkupModelArr = markupBean.MarkupModelArr;
                            List<TemplateBean.MarkupDetailsBean> MarkupDocArr = markupBean.MarkupDocArr;
                            // Document markups are added before model markups, so they come first
                            // in the merged list.
                            if (!StringUtil.isListEmpty(MarkupDocArr)) {
                                mList.addAll(MarkupDocArr);
                            }
                            if (!StringUtil.isListEmpty(MarkupModelArr)) {
                                mList.addAll(MarkupModelArr);
                            }

                            // A markup entry with both lists empty counts as no markup, and the
                            // list view is hidden.
                            isHaved = (!StringUtil.isListEmpty(mList));
                        }
                        break;
                    }
                }
            }

            if (!isHaved) {
                holder.listView.setVisibility(View.GONE);

                // Red is shown only when inputMap holds false for this id. An absent id is
                // recorded as true here, so only an explicit false keeps the warning.
                if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                    holder.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(bean.id, true);

                    if (isWritable) {
                        holder.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    } else {
                        holder.tvTip.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }
                }

            } else {
                inputMap.put(bean.id, true);
                holder.listView.setVisibility(View.VISIBLE);
                MarkupAdapter adapter = new MarkupAdapter(context, pos);
                holder.listView.setAdapter(adapter);
                adapter.setData(mList);
                holder.listView.setOnItemClickListener(new MarkupItemClick(adapter));
            }
        }
        return convertView;
    }

    /**
     * 审批
     */
    private View handlerApprove(View convertView, final TemplateBean.LayoutBean.FieldsBean bean, final int pos) {
        // A new view and holder are built on every call and convertView is ignored, so the focus
        // state and the TextWatcher added below always belong to a fresh EditText and never pile
        // up across rebinds.
        final ViewHolderApprove holder = new ViewHolderApprove();
        convertView = inflater.inflate(R.layout.item_form_approve, null);
        holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
        holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
        holder.etEdittext = (EditText) convertView.findViewById(R.id.edittext);
        holder.layoutAdd = (LinearLayout) convertView.findViewById(R.id.layout_add);
        holder.ivSign = (ImageView) convertView.findViewById(R.id.iv_sign);
        holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
        holder.tvDep = (TextView) convertView.findViewById(R.id.tv_dep);
        holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
        holder.laySign = (RelativeLayout) convertView.findViewById(R.id.lay_sign);

        holder.tvTitleEdit = (TextView) convertView.findViewById(R.id.tv_title_edittext);
        holder.tvTitleSign = (TextView) convertView.findViewById(R.id.tv_title_sign);
        holder.tvTitleDate = (TextView) convertView.findViewById(R.id.tv_title_date);

        if (bean != null) {
            setBaseInfo(bean, holder);

            boolean isWritable = isWriteable(bean);

            // value: 意见、签字、日期、部门
            List<Object> value = bean.value;
            // The value layout is [opinion, signature, date, optional department]. Fewer than
            // three entries falls through to the empty reset branch.
            if (!StringUtil.isListEmpty(value) && value != null && value.size() >= 3) {
                // 审批意见
                String editText = value.get(0).toString();
                LogMgr.e("=====***editText" + editText + "===pos==" + pos);

                // 签字
                Object signPath = value.get(1);
                // 日期
                long createDate = 0;
                // A non-numeric date leaves createDate at 0. Every check below treats a value of 0
                // or less as no date.
                if (StringUtil.isNumeric(value.get(2).toString())) {
                    createDate = Long.parseLong(value.get(2).toString());
                }

                // 部门
                Object DepartmentInfo = null;

                if (value.size() >= 4) {
                    DepartmentInfo = value.get(3);
                }

                // WebSettings is dereferenced without a null check, so approve fields that have
                // values must carry it.
                JSONObject WebSettings = bean.WebSettings;
                // 隐藏签字控件时不显示部门，hideDep 可配置，未配置时不显示
                int hideDate = -1;
                // Flags are compared through Float.parseFloat, so "1", "1.0" and 1 all count as
                // set. A non-numeric value throws NumberFormatException.
                if (WebSettings.containsKey("hideDate") && 1 == Float.parseFloat(WebSettings.get("hideDate").toString())) {
                    hideDate = 1;
                }

                int hideSign = -1;
                if (WebSettings.containsKey("hideSign") && 1 == Float.parseFloat(WebSettings.get("hideSign").toString())) {
                    hideSign = 1;
                }

                int hideDep = -1;
                // The department is hidden when hideDep is 1 or the signature is hidden. The next
                // check also hides it when the key is absent. For example, hideDep = 0 with
                // hideSign absent shows it; no hideDep key hides it.
                if ((WebSettings.containsKey("hideDep") && 1 == Float.parseFloat(WebSettings.get("hideDep").toString())) || 1 == hideSign) {
                    hideDep = 1;
                }
                if (!WebSettings.containsKey("hideDep")) {
                    hideDep = 1;
                }
                // Hiding the opinion box does not relax the completeness checks below, which still
                // require a non-empty opinion.
                if (WebSettings.containsKey("hideIdea") && 1 == Float.parseFloat(WebSettings.get("hideIdea").toString())) {
                    holder.etEdittext.setVisibility(View.GONE);
                } else {
                    holder.etEdittext.setVisibility(View.VISIBLE);
                }

                String name = "";
                if (DepartmentInfo != null) {
                    try {

                        // The department entry is read as JSON text. A missing "name" or non-JSON
                        // text throws JSONException, which is caught, and name stays "", so the
                        // department stays hidden.
                        org.json.JSONObject object = new org.json.JSONObject(DepartmentInfo.toString());
                        if (!TextUtils.isEmpty(object.get("name").toString())) {
                            name = object.get("name").toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(editText)) {
                    holder.etEdittext.setText("");
                } else {
                    holder.etEdittext.setText(editText);
                }

                JSONObject SubControlSettings = null;
                // SubControlSettings is a JSON string nested inside WebSettings and is parsed
                // separately.
                if (WebSettings.containsKey("SubControlSettings") && !TextUtils.isEmpty(WebSettings.getString("SubControlSettings"))) {
                    SubControlSettings = JSONObject.parseObject(WebSettings.getString("SubControlSettings"));
                }

                // A sub-control title appears only when its show flag is true and its title text
                // is non-empty. The date and signature titles follow the same rule.
                if (SubControlSettings != null && SubControlSettings.containsKey("showCommentsTitle") && SubControlSettings.getBoolean("showCommentsTitle")) {
                    if (SubControlSettings.containsKey("commentsTitle") && !TextUtils.isEmpty(SubControlSettings.getString("commentsTitle"))) {
                        holder.tvTitleEdit.setVisibility(View.VISIBLE);
                        holder.tvTitleEdit.setText(SubControlSettings.getString("commentsTitle"));
                    } else {
                        holder.tvTitleEdit.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvTitleEdit.setVisibility(View.GONE);
                }

                // 日期显示
                if (1 == hideDate) {
                    holder.tvDate.setVisibility(View.GONE);
                    holder.tvTitleDate.setVisibility(View.GONE);
                } else {
                    holder.tvDate.setVisibility(View.VISIBLE);

                    if (SubControlSettings != null && SubControlSettings.containsKey("showDateTitle") && SubControlSettings.getBoolean("showDateTitle")) {
                        if (SubControlSettings.containsKey("dateTitle") && !TextUtils.isEmpty(SubControlSettings.getString("dateTitle"))) {
                            holder.tvTitleDate.setVisibility(View.VISIBLE);
                            holder.tvTitleDate.setText(SubControlSettings.getString("dateTitle"));
                        } else {
                            holder.tvTitleDate.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tvTitleDate.setVisibility(View.GONE);
                    }

                    // An unset date is passed as "0".
                    setDateShow("ymdhm", createDate + "", holder.tvDate);
                }

                // 部门显示
                if (1 == hideDep || DepartmentInfo == null || TextUtils.isEmpty(name) || "false".equals(name)) {
                    holder.tvDep.setVisibility(View.GONE);
                } else {
                    holder.tvDep.setVisibility(View.VISIBLE);
                    holder.tvDep.setText(name);
                }

                // 签字显示
                if (1 == hideSign) {
                    holder.laySign.setVisibility(View.GONE);
                    holder.tvTitleSign.setVisibility(View.GONE);
                } else {
                    holder.laySign.setVisibility(View.VISIBLE);

                    if (SubControlSettings != null && SubControlSettings.containsKey("showSignTitle") && SubControlSettings.getBoolean("showSignTitle")) {
                        if (SubControlSettings.containsKey("signTitle") && !TextUtils.isEmpty(SubControlSettings.getString("signTitle"))) {
                            holder.tvTitleSign.setVisibility(View.VISIBLE);
                            holder.tvTitleSign.setText(SubControlSettings.getString("signTitle"));
                        } else {
                            holder.tvTitleSign.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tvTitleSign.setVisibility(View.GONE);
                    }

                    // 已有签字
                    if (signPath != null && !"false".equals(signPath)) {
                        ApproveClickListener addSignLisntener = new ApproveClickListener(holder, pos, bean, isWritable);
                        // The signature is serialized to JSON before it is displayed.
                        setApproveSignature(bean, FastJsonUtils.toJson(signPath), holder, pos, addSignLisntener);
                    } else {
                        holder.layoutAdd.setVisibility(View.VISIBLE);
                        holder.ivSign.setVisibility(View.GONE);
                        holder.ivDel.setVisibility(View.GONE);
                        holder.layoutAdd.setOnClickListener(new ApproveClickListener(holder, pos, bean, isWritable));
                    }
                }

                // A read-only opinion box cannot take focus. Tapping it shows a toast naming the
                // field.
                if (!isWritable) {
                    holder.etEdittext.setFocusable(false);
                    holder.etEdittext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.show(context, bean.title + "不可编辑");
                        }
                    });
                }

                // 未隐藏的子控件都已填写时视为已填写
                if (1 == hideDate && 1 == hideSign && !TextUtils.isEmpty(editText)) {
                    inputMap.put(bean.id, true);
                }

                if (1 == hideDate && 1 != hideSign) {
                    if (!TextUtils.isEmpty(editText) && signPath != null && !"false".equalsIgnoreCase(signPath.toString())) {
                        inputMap.put(bean.id, true);
                    }
                }
                if (1 != hideDate && 1 == hideSign) {
                    if (!TextUtils.isEmpty(editText) && createDate > 0) {
                        inputMap.put(bean.id, true);
                    }
                }
                if (1 != hideDate && 1 != hideSign) {
                    if (!TextUtils.isEmpty(editText) && signPath != null && !"false".equalsIgnoreCase(signPath.toString()) && createDate > 0) {
                        inputMap.put(bean.id, true);
                    }
                }

                // Only an explicit false already in inputMap marks missing parts red. Otherwise
                // the else branch records true, so a field with no entry counts as filled after
                // its first render.
                if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {

                    if (TextUtils.isEmpty(editText)) {
                        holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                    if (createDate <= 0) {
                        holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                    // A signature that is null, empty or "false" in any case is highlighted red.
                    if (signPath == null || TextUtils.isEmpty(signPath.toString()) || "false".equalsIgnoreCase(signPath.toString())) {
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    } else {
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }
                } else {
                    inputMap.put(bean.id, true);

                    if (isWritable) {
                        holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    } else {
                        holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    }
                }


            } else {
                // With fewer than three values the row is reset to an empty opinion, an empty date
                // and the add-signature button. inputMap is left untouched.
                holder.etEdittext.setText("");
                holder.tvDate.setText("");
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.tvDep.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(new ApproveClickListener(holder, pos, bean, isWritable));
            }

            // On ACTION_UP this row becomes the focused one, and the whole list is refreshed so
            // that the rebind at the index == pos check gives it focus. Returning false lets the
            // EditText still handle the touch itself.
            holder.etEdittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = pos;
                        notifyDataSetChanged();
                        LogMgr.e("***====touch index=" + index);
                    }
                    return false;
                }
            });

            // Approve dates use the "ymdhm" format and pass isApprove as true.
            holder.tvDate.setOnClickListener(new DateClickListener(holder.tvDate, pos, "ymdhm", bean.title, isWritable, true));

            LogMgr.e("***====index==" + index + "pos==" + pos);
            // Only the focused row gets focus, the cursor at the end of its text, and a write-back
            // watcher.
            if (index == pos) {
                holder.etEdittext.requestFocus();
                holder.etEdittext.setSelection(holder.etEdittext.getText().length());
                holder.etEdittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        if (bean != null) {
                            // The watcher stays on this EditText after another row takes focus, so
                            // edits are written back only while this row is still the focused one.
                            if (index == pos) {
                                List<Object> value = bean.value;
                                if (!StringUtil.isListEmpty(value) && value != null && value.size() >= 3) {
                                    // The typed opinion is stored in slot 0 of bean.value, so
                                    // later rebinds, which read value.get(0), show the current
                                    // text.
                                    value.set(0, holder.etEdittext.getText().toString());
                                    setEditTextLayout(pos, value);
                                }
                            }
                        }
                    }
                });

            }
        }

        return convertView;
    }

    /**
     * 自定义控件
     */
    private View handlerDataTable(View convertView, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        ViewHolderForm holder;
        if (convertView == null) {
            holder = new ViewHolderForm();
            convertView = inflater.inflate(R.layout.item_form_datatable, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.tvTextView = (TextView) convertView.findViewById(R.id.tv_tip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderForm) convertView.getTag();
        }

        if (bean != null) {
            setBaseInfo(bean, holder);

            boolean isWritable = isWriteable(bean);

            // A new listener is set on every bind, replacing the one left on a reused view.
            holder.tvTextView.setOnClickListener(new CustomClickListener(bean, position, isWritable));

            // Same rule as markups: only an explicit false shows red. There is no disabled
            // background for this control.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.tvTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                holder.tvTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return convertView;
    }

}
