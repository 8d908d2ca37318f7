package com.gardevik.cp.adapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.datepicker.CustomDatePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows for one form field, keyed by the field's type; each item is one field of the template
 * layout.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    final class ViewHolderSpinner extends BaseHolderView {
        RelativeLayout spinner;
        TextView tvSelect;
    }

    final class HolderCheckbox extends BaseHolderView{
        CheckBox checkBox;
        LinearLayout parentLay;
    }

    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }

    final class HolderTextView extends BaseHolderView{
        TextView tvTextView;
    }

    class HolderEditView extends BaseHolderView{
        EditText etEdittext;
    }

    /**
     * Copies each edit into the field's value as a one-element list and flags the form as changed.
     * The row index is fixed when the watcher is built, which stays correct because edit rows are
     * rebuilt on every getView.
     */
    public class MyEditTextChangeListener implements TextWatcher {
        MyRunnable runable;
        long startTime = -1, currTime = -1;
        int pos;
        EditText view;
        private MyEditTextChangeListener(int pos,EditText view){
            this.pos=pos;
            this.view=view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            startTime = System.currentTimeMillis();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // View.isFocusable() reflects whether the row is writable, since read-only rows call
            // setFocusable(false).
            LogMgr.e("55555555===33333"+view.isFocusable()+pos);
            if(s!=null){
                List<Object> newList = new ArrayList<>();
                String value = s.toString();
                newList.add(value);
                setEditTextLayout(pos, newList);
            }
            // Set even when the Editable is null, so any edit event counts as a change.
            isFieldChanged = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    class FocusChangeListener implements View.OnFocusChangeListener {
        private boolean isApprove;
        private int pos;
        private FocusChangeListener(int pos) {
            this.pos=pos;
        }
        /**
         * Losing focus always sets the gray background, replacing whatever background the row had
         * before, including the red one chosen in handlerEditText.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            LogMgr.e("55555555==="+hasFocus);
            if (hasFocus) {
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_blue));
            }else{
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }

    }

    private static final int FLAG_DEL_ATTACH = 13;
    public static final int FLAG_DRAFT_ATTACH = 20;
    public static final int FLAG_DRAFT_CHILDFORM = 21;
    private static final int FLAG_GET_SIGN = 10;
    private static final int FLAG_MEMBER_INFO = 18;
    private static final int FLAG_UPDATE_ATTACH = 12;
    private static final int FLAG_UPDATE_USER = 16;
    private static final int FLAG_UPLOAD_ATTACH = 11;
    private static final int FLAG_USER_INFO = 17;
    /**
     * The Chinese characters are not ASCII letters, so SimpleDateFormat copies them literally
     * between the year, month and day numbers.
     */
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    public static final int REQUEST_CODE_SELECT_FILE = 30;
    public static final int REQUEST_CODE_SELECT_SDFILE = 40;
    public static final int REQUEST_CODE_SIGN = 15;
    private CustomDatePicker customDatePicker;
    private String displayName;
    public boolean isUpdate;
    public Dialog mBottomDialog;
    long mill;
    private String path;
    private TemplateBean templateBean;
    private String templateId;
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();
    private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    private Map<String, Boolean> inputMap = new HashMap<>();
    private List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();
    private boolean isFieldChanged = false;
    private int index = -1;
    AdapterView.OnItemClickListener picItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private OkHttpUtils okHttpUtils;
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions picOptions;

    /**
     * Starts a network request for the current member while the adapter is being built, so
     * Constants must already hold the workspace and user ids.
     */
    public FormDataTableAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        okHttpUtils = new OkHttpUtils();
        imageLoader = ImageLoader.getInstance();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha. The two
        // option sets differ only in their placeholder drawable.
        avatarOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.newsimg_default)
                .showImageForEmptyUri(R.drawable.newsimg_default).showImageOnFail(R.drawable.newsimg_default)
                .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        picOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_default)
                .showImageForEmptyUri(R.drawable.pic_default).showImageOnFail(R.drawable.pic_default)
                .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        getUserInfo();
    }

    /**
     * templateBean must not be null. Missing maps are replaced with empty ones so that later
     * lookups by field id need no null checks.
     */
    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
        templateId = templateBean._id;
        attachMap = templateBean.UploadData;
        formMap = templateBean.components;
        markupMap = templateBean.MarkupObjData;
        userMap = templateBean.UserSelectObjData;
        if (attachMap == null) {
            attachMap = new HashMap<>();
        }
        if (formMap == null) {
            formMap = new HashMap<>();
        }
        if (markupMap == null) {
            markupMap = new HashMap<>();
        }
        if (userMap == null) {
            userMap = new HashMap<>();
        }
    }

    /**
     * Stored as given. A null or empty list makes every field read-only.
     */
    public void setWritableList(List<TemplateBean.LayoutBean.FieldsBean> writableList) {
        this.writableList = writableList;
    }

    // A field is writable when its id appears in the writable list
    private boolean isWriteable(TemplateBean.LayoutBean.FieldsBean bean) {
        // Linear scan on every bind. Every entry in the list must have a non-null id, or equals
        // throws.
        if (bean != null && !StringUtil.isListEmpty(writableList)) {
            Iterator<TemplateBean.LayoutBean.FieldsBean> iterator = writableList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().id.equals(bean.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getUserInfo() {
        // If either argument is a Number, MessageFormat inserts locale grouping, so 12345 becomes
        // "12,345" in the query string.
        String url = MessageFormat.format("https://workspace.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}",
                Constants.getWorkspaceId(), Constants.currentUserId);
        // The reply is routed by FLAG_MEMBER_INFO to CustomResponse.
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(context, new CustomResponse(FLAG_MEMBER_INFO)), true);
    }

    public void setTableHead(List<TemplateBean.LayoutBean.FieldsBean> tableHeadList) {
        this.tableHeadList = tableHeadList;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    // Maps the field type to the row view type; -1 for unknown types
    @Override
    public int getItemViewType(int position) {
        TemplateBean.LayoutBean.FieldsBean item = getItem(position);
        if (item != null) {
            String type = item.type;
            // "Input" and "TextInput" both map to 1, the edit-text row. Any other string and a
            // null item map to -1.
            if ("Label".equals(type)) {
                return 0;
            }
            if (!"Input".equals(type) && !"TextInput".equals(type)) {
                if ("Radio".equals(type)) {
                    return 2;
                }
                if ("CheckBox".equals(type)) {
                    return 3;
                }
                if ("Select".equals(type)) {
                    return 4;
                }
                if ("Date".equals(type)) {
                    return 5;
                }
                if ("RangeDate".equals(type)) {
                    return 6;
                }
                if ("AttachmentPic".equals(type)) {
                    return 7;
                }
                if ("Attachment".equals(type)) {
                    return 8;
                }
                if ("Signature".equals(type)) {
                    return 9;
                }
                if ("LinkForm".equals(type)) {
                    return 10;
                }
                if ("Markup".equals(type)) {
                    return 11;
                }
                if ("ApprovalSign".equals(type)) {
                    return 12;
                }
                if ("DataTable".equals(type)) {
                    return 13;
                }
                if ("TextInput".equals(type)) {
                    return 14;
                }
                if ("UserSelect".equals(type)) {
                    return 15;
                }
                return -1;
            }
            return 1;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        TemplateBean.LayoutBean.FieldsBean item = getItem(position);
        switch (itemViewType) {
            // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle these
            // rows, and convertView is normally null here.
            case -1:
                convertView = handlerUnknowView(convertView);
                break;
            case 0:
                convertView = handlerTextView(convertView, item, position);
                break;
            case 1:
                convertView = handlerEditText(convertView, item, position);
                break;
            case 2:
                convertView = handlerRadioGroup(convertView, item, position);
                break;
            case 3:
                convertView = handlerCheckBox(convertView, item, position);
                break;
            case 4:
                convertView = handlerSpinner(convertView, item, position);
                break;
            case 5:
                convertView = handlerDate(convertView, item, position);
                break;
            case 6:
                convertView = handlerDateRange(convertView, item, position);
                break;
            case 7:
                convertView = handlerPic(convertView, item, position);
                break;
            case 8:
                convertView = handlerAttach(convertView, item, position);
                break;
            case 9:
                convertView = handlerSign(convertView, item, position);
                break;
            case 10:
                convertView = handlerForm(convertView, item, position);
                break;
            case 11:
                convertView = handlerMarkup(convertView, item, position);
                break;
            case 12:
                convertView = handlerApprove(convertView, item, position);
                break;
            case 13:
                convertView = handlerDataTable(convertView, item, position);
                break;
            case 15:
                convertView = handlerUserSelect(convertView, item, position);
                break;
            // Types without a case, such as date or attachment rows, return convertView exactly as
            // it was passed in.
            default:
                break;
        }
        return convertView;
    }

    /**
     * Reuses any view passed in. It carries no holder and needs no binding.
     */
    private View handlerUnknowView(View view) {
        return view == null ? inflater.inflate(R.layout.item_form_unknowview, null) : view;
    }

    // Edit rows are always inflated anew so that text watchers are not shared between rows
    private View handlerEditText(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        HolderEditView holder = new HolderEditView();
        View itemView = inflater.inflate(R.layout.item_form_edittext, null);
        holder.tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
        holder.tvRequest = (TextView) itemView.findViewById(R.id.tv_request);
        holder.etEdittext = (EditText) itemView.findViewById(R.id.edittext);
        if (bean != null) {
            setBaseInfo(i, bean, holder);
            // Whitespace-only text counts as empty and shows the hint instead. A null first
            // element would throw on toString.
            if (!StringUtil.isListEmpty(bean.value) && !TextUtils.isEmpty(bean.value.get(0).toString().trim())) {
                String text = bean.value.get(0).toString().trim();
                holder.etEdittext.setText(text);
                // A row with text is recorded as filled, whether or not it is writable.
                inputMap.put(bean.id, true);
                holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                holder.etEdittext.setText("");
                if (!TextUtils.isEmpty(bean.placeHolderText)) {
                    holder.etEdittext.setHint(bean.placeHolderText);
                } else {
                    holder.etEdittext.setHint("请填写内容");
                }
            }
            // Read-only rows keep a click listener, but no watcher or focus listener, so taps only
            // show a toast and no edit reaches the field value.
            if (!isWriteable(bean)) {
                holder.etEdittext.setFocusable(false);
                holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                holder.etEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.show(context, "输入框不可编辑");
                    }
                });
            } else {
                holder.etEdittext.setFocusable(true);
                // Only an explicit false entry keeps the red outline. A missing entry or a true
                // entry is recorded as true and drawn gray.
                if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                    holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(bean.id, true);
                    holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }
                holder.etEdittext.setOnFocusChangeListener(new FocusChangeListener(i));
                holder.etEdittext.addTextChangedListener(new MyEditTextChangeListener(i, holder.etEdittext));
            }
        }
        return itemView;
    }

    /**
     * The cast to HolderTextView in the else branch assumes convertView came from this same
     * handler. This holds only if recycling is keyed by getItemViewType.
     */
    private View handlerTextView(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        HolderTextView holder;
        View itemView;
        if (view == null) {
            holder = new HolderTextView();
            itemView = inflater.inflate(R.layout.item_form_textview, null);
            // In this layout the value is shown in tv_label and the caption in tv_label_view, the
            // reverse of the other row layouts.
            holder.tvTextView = (TextView) itemView.findViewById(R.id.tv_label);
            holder.tvLabel = (TextView) itemView.findViewById(R.id.tv_label_view);
            itemView.setTag(holder);
        } else {
            holder = (HolderTextView) view.getTag();
            itemView = view;
        }
        setBaseInfoTextView(i, bean, holder);
        // An empty value leaves the text view untouched.
        if (bean != null && !StringUtil.isListEmpty(bean.value)) {
            String text = bean.value.get(0).toString().trim();
            holder.tvTextView.setText(text);
        }
        return itemView;
    }

    private View handlerRadioGroup(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        HolderRadio radio;
        View itemView;
        if (view == null) {
            radio = new HolderRadio();
            itemView = inflater.inflate(R.layout.item_form_radio, null);
            radio.tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
            radio.tvRequest = (TextView) itemView.findViewById(R.id.tv_request);
            radio.radioGroup = (RadioGroup) itemView.findViewById(R.id.radio);
            itemView.setTag(radio);
        } else {
            // The cast assumes a recycled view of this same type, which holds only if recycling is
            // keyed by getItemViewType.
            radio = (HolderRadio) view.getTag();
            itemView = view;
        }
        if (bean != null) {
            setBaseInfo(i, bean, radio);
            setRadioButton(bean, radio, i);
            // Read-only radio rows return before any background is set and are not recorded in
            // inputMap.
            if (!isWriteable(bean)) {
                return itemView;
            }
            // Same rule as the edit row: an explicit false keeps the red outline, otherwise the
            // field is recorded as true.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                radio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                radio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return itemView;
    }

    private View handlerCheckBox(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        HolderCheckbox checkbox;
        View itemView;
        if (view == null) {
            checkbox = new HolderCheckbox();
            itemView = inflater.inflate(R.layout.item_form_checkbox, null);
            checkbox.tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
            checkbox.tvRequest = (TextView) itemView.findViewById(R.id.tv_request);
            checkbox.parentLay = (LinearLayout) itemView.findViewById(R.id.checkbox);
            itemView.setTag(checkbox);
        } else {
            checkbox = (HolderCheckbox) view.getTag();
            itemView = view;
        }
        if (bean != null) {
            setBaseInfo(i, bean, checkbox);
            setCheckBox(bean, checkbox, i);
            // Read-only checkbox rows return before any background is set and are not recorded in
            // inputMap.
            if (!isWriteable(bean)) {
                return itemView;
            }
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                checkbox.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                checkbox.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return itemView;
    }

    private View handlerSpinner(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        ViewHolderSpinner spinner;
        View itemView;
        if (view == null) {
            spinner = new ViewHolderSpinner();
            itemView = inflater.inflate(R.layout.item_form_spinner, null);
            spinner.tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
            spinner.tvRequest = (TextView) itemView.findViewById(R.id.tv_request);
            spinner.spinner = (RelativeLayout) itemView.findViewById(R.id.lay_spinner);
            spinner.tvSelect = (TextView) itemView.findViewById(R.id.tv_spinner);
            itemView.setTag(spinner);
        } else {
            spinner = (ViewHolderSpinner) view.getTag();
            itemView = view;
        }
        if (bean != null) {
            setBaseInfo(i, bean, spinner);
            // A fresh SelectAdapter is built on every bind. The returned options are handed to the
            // click listener.
            List<SpinnerBean> list = setSpinner(bean, spinner, i, new SelectAdapter(context));
            boolean writeable = isWriteable(bean);
            // The listener is attached even for read-only fields. It receives the writeable flag,
            // so a click on a read-only field is handled by the listener rather than being
            // ignored.
            spinner.spinner.setOnClickListener(new CustomClickListener(i, bean, writeable, list));
            if (!writeable) {
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                return itemView;
            }
            // An explicit false in inputMap keeps the red outline. Any other state is recorded as
            // true and drawn gray.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return itemView;
    }
}
