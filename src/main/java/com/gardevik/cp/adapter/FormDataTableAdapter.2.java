package com.gardevik.cp.adapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.TemplateBean.AttachmentBean;
import com.gardevik.cp.bean.TemplateBean.ComponentBean;
import com.gardevik.cp.bean.TemplateBean.LayoutBean;
import com.gardevik.cp.bean.TemplateBean.LayoutBean.FieldsBean;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.ListViewWithScrollview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds one form field per row, with one handler per field type. Each handler keeps its view
 * holder in the row's tag and casts it back on reuse. A recycled view passed to a handler must
 * have been inflated by that same handler, or the cast throws ClassCastException.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<LayoutBean.FieldsBean> {

    /**
     * 上下文
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * 模板id
     */
    private String templateId;

    /**
     * 附加控件
     */
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();

    /**
     * 子表单控件
     */

    private Map<String, ComponentBean> formMap = new HashMap<>();

    /**
     * 字段id对应是否已填写
     */
    private Map<String, Boolean> inputMap = new HashMap<>();


    /**
     * Like every holder here, it relies on the base holder for the label and request views that
     * setBaseInfo fills.
     */
    final class ViewHolderAttach extends BaseHolderView {
        LinearLayout layoutAdd;
        TextView tvText;
        ListViewWithScrollview listview;
    }

    final class ViewHolderPic extends BaseHolderView {
        GridViewWithScrollview gridview;
    }

    final class ViewHolderDate extends BaseHolderView {
        TextView tvDate;
    }

    final class ViewHolderDateRange extends BaseHolderView {
        TextView tvDateStart, tvDateEnd;
        LinearLayout layStart, layEnd;
    }

    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivSign, ivDel;
    }

    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView;
    }


    class AttachItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

    }

    /**
     * 日期点击事件
     */
    class DateClickListener implements OnClickListener {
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

        /**
         * Only clicks on the tv_date view are handled. Clicks from any other view id do nothing.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_date:
                    // For a read-only field, showNotWritable returns false and the picker is not
                    // opened.
                    if (!showNotWritable(title, isWritable)) break;
                    getDateFormatStr(type, tvContent, pos, isApprove);
                    break;
            }
        }
    }


    /**
     * 日期类型
     */
    private View handlerDate(View convertView, FieldsBean bean, int pos) {
        FormDataTableAdapter.ViewHolderDate holder = null;
        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderDate();
            convertView = inflater.inflate(R.layout.item_form_date, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderDate) convertView.getTag();
        }
        if (bean != null) {
            setBaseInfo(pos, bean, holder);
            final String type;
            JSONObject websetObject = bean.WebSettings;
            // A missing or empty "dateType" yields "", and that empty type is passed on to the
            // hint and the picker.
            if (websetObject != null && websetObject.containsKey("dateType") && !TextUtils.isEmpty(websetObject.get("dateType").toString())) {
                type = websetObject.get("dateType").toString();
            } else {
                type = "";
            }
            setDateHint(type, bean, holder);
            boolean isWritable = isWriteable(bean);
            if (!isWritable) {
                holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
            } else {
                holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
            // Any non-empty value marks the field filled, so the red check below cannot fire for
            // it.
            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
            }
            holder.tvDate.setOnClickListener(new DateClickListener(holder.tvDate, pos, type, bean.title, isWritable, false));

            // Read-only fields return before the red check, so a false entry never turns them red.
            if (!isWritable) {
                // 不可写时不再标红
                return convertView;
            }
            // Red marks only a field whose entry is explicitly false. A field with no entry yet is
            // recorded as filled here, so later binds skip the red state until something stores
            // false for this id.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                if (!isWritable) {
                    holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                } else {
                    holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }
            }
        }


        return convertView;
    }


    /**
     * 日期范围类型
     */
    private View handlerDateRange(View convertView, FieldsBean bean, int pos) {
        FormDataTableAdapter.ViewHolderDateRange holder = null;
        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderDateRange();
            convertView = inflater.inflate(R.layout.item_form_date_range, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.layStart = (LinearLayout) convertView.findViewById(R.id.lay_start);
            holder.layEnd = (LinearLayout) convertView.findViewById(R.id.lay_end);
            holder.tvDateStart = (TextView) convertView.findViewById(R.id.tv_start);
            holder.tvDateEnd = (TextView) convertView.findViewById(R.id.tv_end);
            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderDateRange) convertView.getTag();
        }
        if (bean != null) {
            setBaseInfo(pos, bean, holder);
            final boolean isWritable = isWriteable(bean);
            if (!isWritable) {
                holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
            } else {
                holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
            // The range counts as filled only with exactly two values, start then end. A list of
            // one or three values leaves the field unmarked and the texts untouched.
            if (!StringUtil.isListEmpty(bean.value) && bean.value.size() == 2) {
                inputMap.put(bean.id, true);
                holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String strStart = bean.value.get(0).toString().trim();
                String strEnd = bean.value.get(1).toString().trim();
                // Both ends must be numeric before parsing, so Long.parseLong never sees text. If
                // either end is not numeric, both texts keep what they held before.
                if (StringUtil.isNumeric(strStart) && StringUtil.isNumeric(strEnd)) {
                    // 设置文字
                    long longStart = Long.parseLong(strStart);
                    long longEnd = Long.parseLong(strEnd);
                    holder.tvDateStart.setText(DateUtil.getDateString(longStart, "yyyy\u5e74-MM\u6708-dd\u65e5"));
                    holder.tvDateEnd.setText(DateUtil.getDateString(longEnd, "yyyy\u5e74-MM\u6708-dd\u65e5"));
                }
            }
            // Both listeners get both text views, so a pick on either end can update the start and
            // the end together.
            holder.layStart.setOnClickListener(new CustomClickListener(holder.tvDateStart, holder.tvDateEnd, pos, bean, isWritable));
            holder.layEnd.setOnClickListener(new CustomClickListener(holder.tvDateStart, holder.tvDateEnd, pos, bean, isWritable));

            if (!isWritable) {
                // 不可写时不再标红
                return convertView;
            }
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                if (!isWritable) {
                    holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                } else {
                    holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }
            }
        }

        return convertView;
    }

    /**
     * 图片类型
     */
    private View handlerPic(View convertView, FieldsBean bean, int pos) {
        FormDataTableAdapter.ViewHolderPic holder = null;
        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderPic();
            convertView = inflater.inflate(R.layout.item_form_picture, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.gridview = (GridViewWithScrollview) convertView.findViewById(R.id.gv_pics);
            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderPic) convertView.getTag();
        }
        if (bean != null) {
            setBaseInfo(pos, bean, holder);

            PictureAdapter pictureAdapter = new PictureAdapter(context, pos, bean);
            holder.gridview.setAdapter(pictureAdapter);

            String fieldId = bean.id;
            List<AttachmentBean> attachmentList = new ArrayList<>();
            // The attachments are found by matching the field id against the map keys. With no
            // match, an empty map or an empty id, the list stays empty.
            if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
                Iterator<String> iterator = attachMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String fieldIdTemp = iterator.next();
                    if (fieldId.equals(fieldIdTemp)) {
                        attachmentList = attachMap.get(fieldIdTemp);
                        break;
                    }
                }
            }

            boolean isWritable = isWriteable(bean);
            // A key can map to null, so null is replaced with an empty list before setData.
            if (attachmentList == null) {
                attachmentList = new ArrayList<>();
            }
            pictureAdapter.isWritable(isWritable);

            // Pictures only ever set the field as filled and clear the highlight here. An empty
            // list changes neither, and this handler never sets red itself.
            if (!StringUtil.isListEmpty(attachmentList)) {
                pictureAdapter.isHasAttach(true);
                inputMap.put(bean.id, true);
                pictureAdapter.setHignLight(false);
            }
            pictureAdapter.setData(attachmentList);
        }
        return convertView;
    }

    /**
     * 附件类型
     */
    private View handlerAttach(View convertView, FieldsBean bean, int pos) {
        FormDataTableAdapter.ViewHolderAttach holder = null;

        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderAttach();
            convertView = inflater.inflate(R.layout.item_form_attach, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.listview = (ListViewWithScrollview) convertView.findViewById(R.id.list_attach);
            holder.layoutAdd = (LinearLayout) convertView.findViewById(R.id.lay_add);
            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderAttach) convertView.getTag();
        }
        if (bean != null) {
            setBaseInfo(pos, bean, holder);
            boolean isWritable = isWriteable(bean);
            AttachAdapter adapter = new AttachAdapter(context, pos);
            holder.listview.setAdapter(adapter);
            holder.listview.setOnItemClickListener(new AttachItemClick());
            String id = bean.id;
            if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(id)) {
                Iterator<String> keys = attachMap.keySet().iterator();
                while (keys.hasNext()) {
                    String fieldId = keys.next();
                    if (id.equals(fieldId)) {
                        List<TemplateBean.AttachmentBean> list = attachMap.get(fieldId);
                        // The field counts as filled only when the list has entries. An empty or
                        // null list is still passed to setData, so the adapter sees it.
                        if (!StringUtil.isListEmpty(list)) {
                            inputMap.put(bean.id, true);
                            holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        }
                        adapter.setData(list);
                        break;
                    }
                }
            }
            // With no attachments, the add area is always shown, gray when read-only. With
            // attachments, it is hidden only for read-only fields.
            if (StringUtil.isListEmpty(adapter.getData())) {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                if (isWritable) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            } else {
                if (isWritable) {
                    holder.layoutAdd.setVisibility(View.VISIBLE);
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setVisibility(View.GONE);
                }
            }
            holder.layoutAdd.setOnClickListener(new PicListener(pos, null, bean, isWritable));
            adapter.setIsWritable(isWritable);

            // Returns before the red check, as in the date handlers, so read-only fields are never
            // marked red.
            if (!isWritable) {
                return convertView;
            }
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                if (isWritable) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            }
        }

        return convertView;
    }

    /**
     * 签名类型
     */
    private View handlerSign(View convertView, FieldsBean bean, int pos) {
        FormDataTableAdapter.ViewHolderSign holder = null;
        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderSign();
            convertView = inflater.inflate(R.layout.item_form_signature, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.layoutAdd = (LinearLayout) convertView.findViewById(R.id.layout_add);
            holder.ivSign = (ImageView) convertView.findViewById(R.id.iv_sign);
            holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderSign) convertView.getTag();
        }


        if (bean != null) {
            setBaseInfo(pos, bean, holder);

            boolean isWritable = isWriteable(bean);
            // An empty value shows only the add area and wires it for signing. The delete icon
            // stays hidden.
            if (StringUtil.isListEmpty(bean.value)) {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(new FormDataTableAdapter.CustomClickListener(holder, pos, bean, isWritable));

                if (isWritable) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            } else {
                // The delete icon is offered and wired only when the field is writable. A stored
                // value marks the field filled in either case.
                if (!isWritable) {
                    holder.ivDel.setVisibility(View.GONE);
                } else {
                    holder.ivDel.setVisibility(View.VISIBLE);
                    holder.ivDel.setOnClickListener(new FormDataTableAdapter.CustomClickListener(holder, pos, bean, isWritable));
                }
                inputMap.put(bean.id, true);
                setSignature(bean, holder, pos);
            }
            // Unlike the date, range and attachment handlers, this has no early return for
            // read-only fields, so a false entry paints the add area red even when the field is
            // not writable.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                if (isWritable) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                } else {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            }
        }

        return convertView;
    }

    /**
     * 子表单类型
     */
    private View handlerForm(View convertView, final FieldsBean bean, final  int pos) {
        FormDataTableAdapter.ViewHolderForm holder = null;
        if (convertView == null) {
            holder = new FormDataTableAdapter.ViewHolderForm();
            convertView = inflater.inflate(R.layout.item_form_childform, null);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tvRequest = (TextView) convertView.findViewById(R.id.tv_request);
            holder.tvTextView = (TextView) convertView.findViewById(R.id.tv_form);

            convertView.setTag(holder);
        } else {
            holder = (FormDataTableAdapter.ViewHolderForm) convertView.getTag();
        }

        if (bean != null) {
            setBaseInfo(pos, bean, holder);
            // The text set here is replaced below, either by the component name or by the "not
            // chosen" string.
            if (!StringUtil.isListEmpty(bean.value)  && !TextUtils.isEmpty(bean.value.get(0).toString().trim())) {
                String valueName = bean.value.get(0).toString().trim();
                holder.tvTextView.setText(valueName);
            }
            boolean isWritable = isWriteable(bean);
            if (!isWritable) {
                holder.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            } else {
                holder.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            ComponentBean component = null;
            String id = bean.id;
            if (formMap != null && formMap.size() > 0 && !TextUtils.isEmpty(id)) {
                Iterator<String> keys = formMap.keySet().iterator();
                while (keys.hasNext()) {
                    String fieldId = keys.next();
                    if (id.equals(fieldId)) {
                        // Keys mapped to null are skipped, so the scan keeps looking and component
                        // stays null if no usable entry exists.
                        if (formMap.get(fieldId) != null) {
                            component = formMap.get(fieldId);
                            break;
                        }
                    }
                }
            }

            // Without a component that has both an id and a name, the row shows the "not chosen"
            // text in gray and gets no new click listener.
            if ((null == component) || TextUtils.isEmpty(component.id) || TextUtils.isEmpty(component.name)) {
                holder.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
                holder.tvTextView.setText(context.getResources().getString(R.string.not_choose));
                return convertView;
            }

            String formId = component.id;
            String name = component.name;
            holder.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
            holder.tvTextView.setText(name);

            holder.tvTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no template id, the form is saved as a draft through
                    // saveDraftNotPublish instead of opening the child form.
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, false, 21);
                        return;
                    }
                    goChildForm(pos);
                }
            });
        }

        return convertView;
    }
}
