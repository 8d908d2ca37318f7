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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseAdapter;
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
 * List adapter that renders each template field as one form row, choosing the row layout by the
 * field's type. Uploads, components, markups and user selections are kept in per-field maps keyed
 * by the field id.
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private static final String TAG = "FormAdapter";
    /**
     * The Chinese characters are not pattern letters, so SimpleDateFormat copies them through
     * literally around the year, month and day.
     */
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    private static final int FLAG_DEL_ATTACH = 13;

    private CustomDatePicker customDatePicker;

    private String templateId;

    private TemplateBean templateBean;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions picOptions;

    private OkHttpUtils okHttpUtils;

    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();

    private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();

    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();

    private Map<String, Boolean> inputMap = new HashMap<>();

    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    private List<Integer> memberLayoutCount = new ArrayList<>();

    private String path;

    private Context context;

    /**
     * Builds the image options and starts the current-member request at once, so the constants
     * used by getUserInfo must already be set when the adapter is created.
     */
    public FormAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        okHttpUtils = new OkHttpUtils();

        imageLoader = ImageLoader.getInstance();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha. IN_SAMPLE_INT decodes
        // at an integer fraction of full size, so a 4000px image shown at 1000px is decoded with
        // sample size 4.
        avatarOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.newsimg_default)   //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.newsimg_default)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.newsimg_default)  //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)  //设置图片在下载前是否重置，复位
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        picOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.pic_default)   //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.pic_default)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.pic_default)  //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)  //设置图片在下载前是否重置，复位
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        getUserInfo();
    }

    public boolean isUpdate;

    /**
     * Any map missing from the bean is replaced with an empty one, so later lookups by field id
     * need no null check.
     */
    public void setTemplateBean(TemplateBean bean) {
        this.templateBean = bean;
        this.templateId = templateBean._id;
        attachMap = templateBean.UploadData;
        formMap = templateBean.components;
        markupMap = templateBean.MarkupObjData;
        userMap = templateBean.UserSelectObjData;
        refList = templateBean.refValues;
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

    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();

    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();

    /**设置表单可填写字段*/
    private List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();
    private List<TemplateBean.RefValueBean> refList = new ArrayList<>();

    /**从父表单中获取字段，进行展示*/
    private List<TemplateBean.LayoutBean.FieldsBean> totalFields = new ArrayList<>();
    private Map<String, TemplateBean.UserSelectBean> totalUserMap = new HashMap<>();

    /**
     * Supplies the parent form's fields and user selections. getRefValue and getDepUserStr read
     * these to copy parent values into this form.
     */
    public void setTotalLayout(TemplateBean totalBean, List<TemplateBean.LayoutBean.FieldsBean> fieldsBeans) {
        this.totalTemplateBean = totalBean;
        this.totalFields = fieldsBeans;
        totalUserMap = totalTemplateBean.UserSelectObjData;
    }

    private TemplateBean totalTemplateBean;

    public void setWritableList(List<TemplateBean.LayoutBean.FieldsBean> mWritableList) {
        this.writableList = mWritableList;
    }

    public List<TemplateBean.LayoutBean.FieldsBean> getWritableList() {
        return this.writableList;
    }

    /**
     * An empty or null writable list makes every field read-only. Otherwise a field is writable
     * only if its id appears in the list.
     */
    private boolean isWriteable(TemplateBean.LayoutBean.FieldsBean bean) {
        if (bean != null) {
            if (StringUtil.isListEmpty(writableList)) {
                return false;
            } else {
                for (int i = 0; i < writableList.size(); i++) {
                    TemplateBean.LayoutBean.FieldsBean itemBean = writableList.get(i);
                    if (itemBean.id.equals(bean.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies a parent-form value into an Input or TextInput field named as toKey by a ref entry,
     * and only the first matching entry is used. The bean is changed in place and the same object
     * is returned. Without refs or parent fields it is returned unchanged.
     */
    private TemplateBean.LayoutBean.FieldsBean getRefValue(TemplateBean.LayoutBean.FieldsBean bean) {
        if (bean != null) {
            if (StringUtil.isListEmpty(refList)) {
                return bean;
            } else {
                String fromKey = "";
                boolean isExit = false;
                for (int i = 0; i < refList.size(); i++) {
                    TemplateBean.RefValueBean refBean = refList.get(i);
                    if (refBean.toKey.equals(bean.id) && ("Input".equals(bean.type) || "TextInput".equals(bean.type))) {
                        isExit = true;
                        fromKey = refBean.fromKey;
                        break;
                    }
                }
                if (isExit && !StringUtil.isListEmpty(totalFields) && !TextUtils.isEmpty(fromKey)) {
                    for (int i = 0; i < totalFields.size(); i++) {
                        TemplateBean.LayoutBean.FieldsBean itemBean = totalFields.get(i);
                        if (itemBean.id.equals(fromKey)) {
                            String type = itemBean.type;
                            // An Input source is copied even when empty. A TextInput source is
                            // copied only when it has a value, so an empty one leaves the target's
                            // own value.
                            if ("Input".equals(type) || ("TextInput".equals(type) && !StringUtil.isListEmpty(itemBean.value))) {
                                List<Object> value = itemBean.value;
                                bean.value = value;
                            } else if ("Select".equals(type)) {
                                List<Object> value = itemBean.value;
                                List<TemplateBean.LayoutBean.FieldsBean.OptionBean> options = itemBean.option;
                                if (!StringUtil.isListEmpty(options) && !StringUtil.isListEmpty(value)) {
                                    List<Object> mValue = new ArrayList<>();
                                    // The Select value holds the chosen option index as its first
                                    // element. For index "1", the target receives the value of
                                    // options[1].
                                    mValue.add(options.get(Integer.parseInt(value.get(0).toString())).value);
                                    bean.value = mValue;
                                }
                            } else if ("UserSelect".equals(type)) {
                                // A UserSelect source becomes one string of the selected names.
                                String depUserStr = getDepUserStr(itemBean);
                                List<Object> desValue = new ArrayList<>();
                                desValue.add(depUserStr);
                                bean.value = desValue;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Returns "" unless the field is a UserSelect, the parent map is non-empty and the id is set.
     * Users come before departments, and each name is followed by a space: users A, B and
     * department D give "A B D ".
     */
    private String getDepUserStr(TemplateBean.LayoutBean.FieldsBean bean) {
        if ("UserSelect".equals(bean.type)) {
            if (totalUserMap != null && totalUserMap.size() > 0 && !TextUtils.isEmpty(bean.id)) {
                StringBuffer stringBuffer = new StringBuffer();
                Iterator<String> iterator = totalUserMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (bean.id.equals(key)) {
                        TemplateBean.UserSelectBean userSelectBean = totalUserMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> depData = new ArrayList<>();
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> userData = new ArrayList<>();
                        if (userSelectBean != null) {
                            depData = userSelectBean.DepSelectedData;//部门
                            userData = userSelectBean.UserSelectedData;//用户
                            if (!StringUtil.isListEmpty(userData)) {
                                for (int i = 0; i < userData.size(); i++) {
                                    stringBuffer.append(userData.get(i).name + " ");
                                }
                            }
                            if (!StringUtil.isListEmpty(depData)) {
                                for (int i = 0; i < depData.size(); i++) {
                                    stringBuffer.append(depData.get(i).name + " ");
                                }
                            }

                        }
                    }
                }
                return stringBuffer.toString();
            }
        }
        return "";
    }

    /**
     * Sends the whole current text of the row at pos, as a one-element list, on every edit.
     */
    public class MyEditTextChangeListener implements TextWatcher {

        long startTime = -1;
        long currTime = -1;
        int pos;
        EditText view;
        MyRunnable runable;

        private MyEditTextChangeListener(int pos, EditText view) {
            this.pos = pos;
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            LogMgr.e("55555555===33333" + view.isFocusable() + pos);
            if (s != null) {
                List<Object> value = new ArrayList<>();
                value.add(s.toString());
                setEditTextLayout(pos, value);
            }
        }
    }

    /**
     * Asynchronous. The reply is routed to CustomResponse under FLAG_MEMBER_INFO.
     */
    private void getUserInfo() {
        String uri = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}",
                Constants.getWorkspaceId(), Constants.currentUserId);
        new OkHttpUtils().enqueueAsyGet(uri, "case list", new OkHttpCallBack(context, new CustomResponse(FLAG_MEMBER_INFO)), true);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Codes must match the cases in getView. Null items and unrecognised types give -1, which
     * renders the placeholder row. TextInput is caught with Input and shares code 1.
     */
    @Override
    public int getItemViewType(int position) {
        TemplateBean.LayoutBean.FieldsBean bean = getItem(position);
        if (bean != null) {
            String type = bean.type;
            if ("Label".equals(type)) {
                return 0;
            } else if ("Input".equals(type) || "TextInput".equals(type)) {
                return 1;
            } else if ("Radio".equals(type)) {//单选
                return 2;
            } else if ("CheckBox".equals(type)) {//多选
                return 3;
            } else if ("Select".equals(type)) {
                return 4;
            } else if ("Date".equals(type)) {
                return 5;
            } else if ("RangeDate".equals(type)) {
                return 6;
            } else if ("AttachmentPic".equals(type)) {
                return 7;
            } else if ("Attachment".equals(type)) {
                return 8;
            } else if ("Signature".equals(type)) {
                return 9;
            } else if ("LinkForm".equals(type)) {
                return 10;
            } else if ("Markup".equals(type)) {
                return 11;
            } else if ("ApprovalSign".equals(type)) {
                return 12;
            } else if ("DataTable".equals(type)) {
                return 13;
            } else if ("TextInput".equals(type)) {
                return 14;
            } else if ("UserSelect".equals(type)) {
                return 15;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        TemplateBean.LayoutBean.FieldsBean bean = getItem(position);

        switch (itemViewType) {
            case 0://label标签
                view = handlerTextView(view, bean);
                break;
            case 1://输入框
                view = handlerEditText(view, bean, position);
                break;
            case 2://单选框
                view = handlerRadioGroup(view, bean, position);
                break;
            case 3://多选框
                view = handlerCheckBox(view, bean, position);
                break;
            case 4://下拉选择框
                view = handlerSpinner(view, bean, position);
                break;
            case 5://日期选择
                view = handlerDate(view, bean, position);
                break;
            case 6://时间范围选择
                view = handlerDateRange(view, bean, position);
                break;
            case 7://项目照片
                view = handlerPic(view, bean, position);
                break;
            case 8://附件
                view = handlerAttach(view, bean, position);
                break;
            case 9://签名
                view = handlerSign(view, bean, position);
                break;
            case 10://关联父表单
                view = handlerForm(view, bean, position);
                break;
            case 11://图纸标注
                view = handlerMarkup(view, bean, position);
                break;
            case 12://审批签名
                view = handlerApprove(view, bean, position);
                break;
            case 13://子表数据
                view = handlerDataTable(view, bean, position);
                break;
            case 15://成员选择
                view = handlerUserSelect(view, bean, position);
                break;
            case -1:
                view = handlerUnknowView(view);
                break;
        }

        return view;
    }

    /**
     * Only the placeholder layout is inflated, and a recycled view is returned as is.
     */
    private View handlerUnknowView(View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_form_unknowview, null);
        }
        return view;
    }

    /**
     * 当前输入框是否获得焦点
     */
    class FocusChangeListener implements View.OnFocusChangeListener {
        private int pos;

        private boolean isApprove;

        private FocusChangeListener(int pos) {
            this.pos = pos;
        }

        /**
         * Blue border while focused, gray after. This replaces any red required-field background
         * once the user enters the field.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LogMgr.e("55555555===" + hasFocus);
            if (hasFocus) {
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_blue));
            } else {
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
    }

    /**
     * Always inflates a new row and ignores the recycled view, so each EditText carries only the
     * single text watcher added here.
     */
    private View handlerEditText(View view, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        HolderEditView viewHolderEdittext = new HolderEditView();
        view = inflater.inflate(R.layout.item_form_edittext, null);
        viewHolderEdittext.tvLabel = (TextView) view.findViewById(R.id.tv_label);
        viewHolderEdittext.tvRequest = (TextView) view.findViewById(R.id.tv_request);
        viewHolderEdittext.etEdittext = (EditText) view.findViewById(R.id.edittext);

        if (bean != null) {
            // Parent values are resolved before the label and text are filled.
            TemplateBean.LayoutBean.FieldsBean refBean = getRefValue(bean);
            setBaseInfo(refBean, viewHolderEdittext);
            // Whitespace-only values count as empty and show the hint instead.
            if (!StringUtil.isListEmpty(refBean.value) && !TextUtils.isEmpty(refBean.value.get(0).toString().trim())) {
                String text = refBean.value.get(0).toString().trim();
                viewHolderEdittext.etEdittext.setText(text);
                // A field with text is marked as filled.
                inputMap.put(refBean.id, true);
                viewHolderEdittext.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                viewHolderEdittext.etEdittext.setText("");
                if (!TextUtils.isEmpty(bean.placeHolderText)) {
                    viewHolderEdittext.etEdittext.setHint(bean.placeHolderText);
                } else {
                    viewHolderEdittext.etEdittext.setHint("请填写内容");
                }

            }

            // Read-only fields cannot take focus and answer a tap with a toast naming the field.
            if (!isWriteable(bean)) {
                viewHolderEdittext.etEdittext.setFocusable(false);
                viewHolderEdittext.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                viewHolderEdittext.etEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.show(context, bean.title + "不可编辑");
                    }
                });
            } else {
                viewHolderEdittext.etEdittext.setFocusable(true);
                viewHolderEdittext.etEdittext.setFocusableInTouchMode(true);
                viewHolderEdittext.etEdittext.setOnFocusChangeListener(new FocusChangeListener(position));
                // Added after setText above, so filling in the stored value does not report a
                // change back through setEditTextLayout.
                viewHolderEdittext.etEdittext.addTextChangedListener(new MyEditTextChangeListener(position, viewHolderEdittext.etEdittext));

                // A false entry marks the field as flagged and shows a red border. A missing entry
                // is treated as filled and recorded as true.
                if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                    viewHolderEdittext.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    viewHolderEdittext.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    inputMap.put(bean.id, true);
                }
            }
        }


        return view;
    }

    /**
     * Reuses the holder stored in the tag of a recycled row.
     */
    private View handlerTextView(View view, TemplateBean.LayoutBean.FieldsBean bean) {
        HolderTextView viewHolderTextview = new HolderTextView();
        if (view == null) {
            view = inflater.inflate(R.layout.item_form_textview, null);
            viewHolderTextview.tvTextView = (TextView) view.findViewById(R.id.tv_label);
            view.setTag(viewHolderTextview);
        } else {
            viewHolderTextview = (HolderTextView) view.getTag();
        }
        if (bean != null && !StringUtil.isListEmpty(bean.value)) {
            String value = bean.value.get(0).toString().trim();
            viewHolderTextview.tvTextView.setText(value);
        }

        return view;
    }

    private View handlerRadioGroup(View view, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        HolderRadio viewHolderRadio = new HolderRadio();
        if (view == null) {
            view = inflater.inflate(R.layout.item_form_radio, null);
            viewHolderRadio.tvLabel = (TextView) view.findViewById(R.id.tv_label);
            viewHolderRadio.tvRequest = (TextView) view.findViewById(R.id.tv_request);
            viewHolderRadio.radioGroup = (RadioGroup) view.findViewById(R.id.radio);
            view.setTag(viewHolderRadio);
        } else {
            viewHolderRadio = (HolderRadio) view.getTag();
        }
        if (bean != null) {
            setBaseInfo(bean, viewHolderRadio);
            setRadioButton(bean, viewHolderRadio, position);
            // Read-only rows return before the red or gray background is applied.
            if (!isWriteable(bean)) {
                return view;
            }
            // Same rule as the text input: false shows red, and a missing entry is set to true
            // with a gray background.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                viewHolderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                viewHolderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }

        }

        return view;
    }

    private View handlerCheckBox(View view, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        HolderCheckbox viewHolderRadio = new HolderCheckbox();
        if (view == null) {
            view = inflater.inflate(R.layout.item_form_checkbox, null);
            viewHolderRadio.tvLabel = (TextView) view.findViewById(R.id.tv_label);
            viewHolderRadio.tvRequest = (TextView) view.findViewById(R.id.tv_request);
            viewHolderRadio.parentLay = (LinearLayout) view.findViewById(R.id.checkbox);
            view.setTag(viewHolderRadio);
        } else {
            viewHolderRadio = (HolderCheckbox) view.getTag();
        }
        if (bean != null) {
            setBaseInfo(bean, viewHolderRadio);
            setCheckBox(bean, viewHolderRadio, position);
            // Read-only rows return before the red or gray background is applied.
            if (!isWriteable(bean)) {
                return view;
            }
            // A false entry shows a red border around the options. Otherwise the field is recorded
            // as filled.
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                viewHolderRadio.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                viewHolderRadio.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }

        return view;
    }

    final class HolderTextView extends BaseHolderView {
        TextView tvTextView;
    }

    /**
     * 输入框
     */
    class HolderEditView extends BaseHolderView {
        EditText etEdittext;
    }

    final class HolderCheckbox extends BaseHolderView {
        LinearLayout parentLay;
        CheckBox checkBox;
    }


    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }

    private static final int FLAG_GET_SIGN = 10;
    private static final int FLAG_UPLOAD_ATTACH = 11;
    private static final int FLAG_UPDATE_ATTACH = 12;
    private static final int FLAG_UPDATE_USER = 14;
    private static final int FLAG_USER_INFO = 15;
    private static final int FLAG_MEMBER_INFO = 16;

    public static final int FLAG_DRAFT_ATTACH = 20;
    public static final int FLAG_DRAFT_CHILDFORM = 21;//草稿子表单回调数据

    public static final int REQUEST_CODE_USER_SELECT = 16;
    public static final int REQUEST_CODE_SIGN = 15;
    public static final int REQUEST_CODE_DATATABLE = 17;
    public static final int REQUEST_CODE_SPINNER = 18;
    public static final int REQUEST_CODE_SELECT_FILE = 30;
    public static final int REQUEST_CODE_SELECT_SDFILE = 40;

    public Dialog mBottomDialog;

    private int index = -1;
    private String displayName;
    long mill;
}
