/*
 * Renders each field of a form template's layout as one list row and writes the user's input back
 * into that field's value list. setTemplateBean supplies the attachment, child-form, markup and
 * user-selection maps keyed by field id, setWritableList decides which rows accept input, and
 * setTableHead supplies the row labels by position; all three should be set before the list draws.
 * Text goes through setEditTextLayout and choices, dates and signatures through setLayoutValue,
 * while attachments and user selections are changed in the maps and sent to the server, with
 * replies routed through CustomResponse by flag. inputMap is shared between rendering and
 * verifyInput: a failed check stores false, the next bind paints that row red, and filling the
 * field lets its handler store true again.
 */
package com.gardevik.cp.adapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.common.FileListActivity;
import com.gardevik.cp.activity.document.MarkupBrowserActivity;
import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDataTableActivity;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.TemplateBean.AttachmentBean;
import com.gardevik.cp.bean.TemplateBean.ComponentBean;
import com.gardevik.cp.bean.TemplateBean.LayoutBean;
import com.gardevik.cp.bean.TemplateBean.LayoutBean.FieldsBean;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.bean.UserSignatureBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.ListViewWithScrollview;
import com.gardevik.cp.widget.RoundImageView;
import com.gardevik.cp.widget.datepicker.CustomDatePicker;
import com.gardevik.cp.widget.watermask.WaterMaskUtil;
import com.gardevik.cp.widget.watermask.WaterMaskView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;

/**
 * Rows for one form field, keyed by the field's type; each item is one field of the template
 * layout.
 *
 * Binds one form field per row, with one handler per field type. Each handler keeps its view
 * holder in the row's tag and casts it back on reuse. A recycled view passed to a handler must
 * have been inflated by that same handler, or the cast throws ClassCastException.
 *
 * Adapter for form field rows. Builds markup, approve and data table rows
 * and wires their click, touch and text listeners.
 *
 * 表单：新建、编辑、查看
 *
 * 子表单数据录入adapter
 *
 * Adapter for the rows of a form template; it also keeps per-field attachment and user selections
 * that are pushed into the template when one is set.
 *
 * Adapter for the fields of a TemplateBean layout. Each field type has its own holder class, and
 * the inner adapters fill the lists and grids inside those rows.
 *
 * This adapter binds form field beans to rows. Its inner listeners write user input back through
 * setLayoutValue and setEditTextLayout. Each listener keeps the row position and the field's
 * writable flag from when it was created.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    /**
     * 选择器
     *
     * Spinner
     */
    final class ViewHolderSpinner extends BaseHolderView {
        /**
         * Clickable container of a Select row; its background carries the gray, red or disabled
         * state, and its click reaches the option chooser through CustomClickListener.
         */
        RelativeLayout spinner;
        /**
         * Shows the chosen option's text, or the "请选择" prompt when the field has options but no
         * value; setSpinner fills it.
         */
        TextView tvSelect;
    }

    /**
     * CheckBox
     */
    final class HolderCheckbox extends BaseHolderView{
        CheckBox checkBox;
        /**
         * Container that setCheckBox empties and refills with one inflated checkbox layout per
         * option on every bind, so options from a recycled row do not stay behind.
         */
        LinearLayout parentLay;
    }

    /**单选
     *
     *
     * RadioButton
     */
    final class HolderRadio extends BaseHolderView {
        /**
         * setRadioButton clears this group on every bind and adds one button plus one divider view
         * per option, so its child count is twice the option count.
         */
        RadioGroup radioGroup;
    }

    /**
     * TextView
     */
    final class HolderTextView extends BaseHolderView{
        /**
         * Bound to the layout's tv_label view, which shows the field's first value; the header
         * label goes to tv_label_view instead.
         */
        TextView tvTextView;
    }

    /**
     * EditText
     */
    class HolderEditView extends BaseHolderView{
        /**
         * Holds the field's text; handlerEditText builds it afresh on every bind, so listeners
         * from an earlier bind never reach it.
         */
        EditText etEdittext;
    }

    /**
     * Copies each edit into the field's value as a one-element list and flags the form as changed.
     * The row index is fixed when the watcher is built, which stays correct because edit rows are
     * rebuilt on every getView.
     *
     * 输入框
     */
    public class MyEditTextChangeListener implements TextWatcher {
        MyRunnable runable;
        long startTime = -1, currTime = -1;
        int pos;
        EditText view;
        /**
         * pos is the adapter position of the row and must still be a valid index into getData when
         * the watcher fires; view is the EditText the watcher was added to.
         */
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
            LogMgr.e("55555555===33333"+view.isFocusable()+pos);
            // Every edit replaces the field's value with a one-element list holding the whole
            // current text, so an edit from "ab" to "abc" leaves the value as ["abc"], never an
            // appended piece.
            if(s!=null){
                List<Object> newList = new ArrayList<>();
                String value = s.toString();
                newList.add(value);
                // setEditTextLayout stores the value without setting isUpdate or calling
                // updateData, so typing does not take the path that setLayoutValue uses for the
                // other field types.
                setEditTextLayout(pos, newList);
            }
            // Read through isFieldChanged(); nothing in this class clears it once set.
            isFieldChanged = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Attached only to writable edit rows; it only colors the view and neither keeps nor writes
     * any text.
     */
    class FocusChangeListener implements View.OnFocusChangeListener {
        private boolean isApprove;
        private int pos;
        private FocusChangeListener(int pos) {
            this.pos=pos;
        }
        /**
         * Losing focus always sets the gray background, replacing whatever background the row had
         * before, including the red one chosen in handlerEditText.
         *
         * The background shows focus: blue while the field has focus, gray after it loses it.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            LogMgr.e("55555555==="+hasFocus);
            if (hasFocus) {
                // Gaining focus replaces any red error background with the blue focus one, so a
                // highlighted field loses its red mark as soon as the user enters it.
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_blue));
            }else{
                v.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
    }

    /**
     * Request flags handed to CustomResponse; onResponseSuccess switches on them, so each flag in
     * this group must stay distinct. FLAG_DRAFT_ATTACH and FLAG_DRAFT_CHILDFORM equal the literals
     * 20 and 21 that PicListener and handlerForm pass to saveDraftNotPublish.
     */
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
     * Same pattern as the literal "yyyy年-MM月-dd日" used by the date pickers and the range row's
     * texts, which DateUtil.getDataLong parses back; the shown format and the parse format have to
     * stay in step.
     */
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    public static final int REQUEST_CODE_SELECT_FILE = 30;
    /**
     * Request code for the storage file picker started from AccachOnClickListener; the field
     * position travels in its "pos" extra.
     */
    public static final int REQUEST_CODE_SELECT_SDFILE = 40;
    public static final int REQUEST_CODE_SIGN = 15;
    /**
     * Each show method replaces this with a new picker, so only the most recently opened picker is
     * held.
     */
    private CustomDatePicker customDatePicker;
    /**
     * Filled asynchronously from the member-info reply requested in the constructor; it stays null
     * until that reply arrives, and attachments added before then carry a null userName.
     */
    private String displayName;
    /**
     * Set to true by setLayoutValue on every value change made through it, which excludes text
     * typed into edit and approval rows; nothing in this class sets it back to false.
     */
    public boolean isUpdate;
    /**
     * 底部dialog
     */
    public Dialog mBottomDialog;
    long mill;
    /**
     * Path of the file being processed: set by the activityResult methods, replaced by the saved
     * watermarked copy in waterMaskImage, then read by uploadingImage. A second pick before an
     * upload starts overwrites it.
     */
    private String path;
    /**
     * Set by setTemplateBean; goChildForm, the file preview in PicListener and the server updates
     * read it, and goChildForm requires it to be set.
     */
    private TemplateBean templateBean;
    /**
     * 模板id
     *
     * A non-empty value makes saveDraftNotPublish do nothing.
     */
    private String templateId;
    /**
     * Refreshed from getData() at the start of each method that uses it, so each use sees what
     * getData returns at that moment.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();
    /**
     * 附加控件
     */
    // 以下3个参数用于验证输入
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();
    /**
     * 子表单控件
     */

    private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();
    /**
     * Markups per field id; replaced by setTemplateBean, read by handlerMarkup to build the list
     * and by verifyMarkup to decide whether a required markup field is filled. Nothing in this
     * class adds markups.
     */
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();
    /**
     * 人员选择数据map
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * 字段id对应是否已填写
     *
     * Maps a field id to whether the field counts as filled in. Only an entry that is explicitly
     * false paints missing parts red, and rendering here only ever stores true.
     *
     * 必填项为空提示
     *
     * Holds false for each field id that failed a check.
     *
     * Keyed by field id. A false value marks that picture field for the red add-button background;
     * PictureAdapter records true for fields it sees without an entry.
     */
    private Map<String, Boolean> inputMap = new HashMap<String, Boolean>();// 记录未完成输入的字段
    /**
     * Fields the current user may edit; isWriteable matches rows against it by id. An empty list
     * makes every row read-only.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();
    /**
     * 表头列表
     */
    private List<TemplateBean.LayoutBean.FieldsBean> tableHeadList = new ArrayList<>();
    /**
     * Only text edits and radio or checkbox clicks set it; date, select, attachment, signature and
     * user-selection changes leave it as it was.
     */
    private boolean isFieldChanged = false;//表单字段是否改变过
    /**
     * Position of the approval row whose comment box was last touched; handlerApprove gives focus
     * and a text watcher only to the row at this position, and -1 means none.
     */
    private int index = -1; // 前一次点击edt的pos
    AdapterView.OnItemClickListener picItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    /**
     * Replaced with the current user's department ancestors by setUserDepInfo; its last entry
     * becomes the approval row's department.
     */
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    /**
     * 上下文
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared client for the sign, department, upload, update and delete requests; the
     * constructor's member-info request builds its own instance.
     */
    private OkHttpUtils okHttpUtils;
    /**
     * Shared image loader instance; the two option sets below control its placeholders and
     * caching.
     */
    private ImageLoader imageLoader;
    /**
     * Used only for user avatars in UserSelectAdapter; picOptions covers picture thumbnails,
     * signatures and markup images.
     */
    private DisplayImageOptions avatarOptions;// 头像options
    // 普通
    private DisplayImageOptions picOptions;//图片参数

    /**
     * The context is later cast to several activity types (XieZhuBaseActivity for the attachment
     * dialog, XieZhuMapBaseActivity for watermarking, Activity for results), so those features
     * need a host activity of the matching kind.
     */
    public FormDataTableAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        okHttpUtils = new OkHttpUtils();
        imageLoader = ImageLoader.getInstance();
        // Both option sets decode as RGB_565, two bytes per pixel instead of four, cache in memory
        // and on disk, and reset a recycled ImageView before loading, so an old picture does not
        // flash in a reused cell.
        avatarOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.newsimg_default)
                .showImageForEmptyUri(R.drawable.newsimg_default).showImageOnFail(R.drawable.newsimg_default)
                .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        picOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_default)
                .showImageForEmptyUri(R.drawable.pic_default).showImageOnFail(R.drawable.pic_default)
                .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // Fires the member-info request at construction; handlerUserInfo later stores the display
        // name that new attachments are stamped with.
        getUserInfo();
    }

    /**
     * The adapter adopts the template's maps themselves, so entries added later through
     * setAddAttachMap or setAddUserMap land in the template's own maps. templateBean must not be
     * null.
     */
    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
        templateId = templateBean._id;
        attachMap = templateBean.UploadData;
        formMap = templateBean.components;
        markupMap = templateBean.MarkupObjData;
        userMap = templateBean.UserSelectObjData;
        // Where the template's map is null a new one is created, and the template only sees it
        // once a later add or delete assigns it back to UploadData or UserSelectObjData.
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
     * Stored by reference, so later changes to the caller's list change which rows are writable on
     * the next bind.
     */
    public void setWritableList(List<TemplateBean.LayoutBean.FieldsBean> writableList) {
        this.writableList = writableList;
    }

    // A field is writable when its id appears in the writable list
    private boolean isWriteable(TemplateBean.LayoutBean.FieldsBean bean) {
        // Matching is by id with equals over the whole list; handlers call this several times per
        // bind, and radio and checkbox rows once per option. A null bean or an empty list gives
        // false.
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

    /**
     * Asks for the current member's basic info in the workspace; the reply reaches handlerUserInfo
     * through FLAG_MEMBER_INFO.
     */
    private void getUserInfo() {
        String url = MessageFormat.format("https://workspace.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}",
                Constants.getWorkspaceId(), Constants.currentUserId);
        new OkHttpUtils().enqueueAsyGet(url, "case list", new OkHttpCallBack(context, new CustomResponse(FLAG_MEMBER_INFO)), true);
    }

    /**
     * setBaseInfo reads tableHeadList.get(position), so when this list is non-empty it needs an
     * entry for every adapter position, in the same order as the rows.
     */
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
        // Example: a field of type "Signature" maps to 9 and is drawn by handlerSign; a null item
        // or an unlisted type maps to -1 and gets the placeholder row.
        TemplateBean.LayoutBean.FieldsBean item = getItem(position);
        if (item != null) {
            String type = item.type;
            if ("Label".equals(type)) {
                return 0;
            }
            // Both "Input" and "TextInput" skip this block and map to 1, the plain edit row.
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
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle placeholder
        // rows into other types.
        int itemViewType = getItemViewType(position);
        TemplateBean.LayoutBean.FieldsBean item = getItem(position);
        switch (itemViewType) {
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
            // Any type without a case here returns convertView exactly as received.
            default:
                break;
        }
        return convertView;
    }

    private View handlerUnknowView(View view) {
        // A recycled view is reused as is, since the placeholder row shows no field data.
        return view == null ? inflater.inflate(R.layout.item_form_unknowview, null) : view;
    }

    // Edit rows are always inflated anew so that text watchers are not shared between rows
    private View handlerEditText(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        // The convertView argument is ignored and no tag is set: each bind inflates a new row,
        // holder and EditText.
        HolderEditView holder = new HolderEditView();
        View itemView = inflater.inflate(R.layout.item_form_edittext, null);
        holder.tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
        holder.tvRequest = (TextView) itemView.findViewById(R.id.tv_request);
        holder.etEdittext = (EditText) itemView.findViewById(R.id.edittext);
        if (bean != null) {
            setBaseInfo(i, bean, holder);
            // A value counts only when its first entry is non-blank after trimming; the trimmed
            // text is shown, so surrounding spaces also leave the value once the user edits it.
            if (!StringUtil.isListEmpty(bean.value) && !TextUtils.isEmpty(bean.value.get(0).toString().trim())) {
                String text = bean.value.get(0).toString().trim();
                // This setText runs before the text watcher is added further down, so filling the
                // row does not write the value back or mark the form changed.
                holder.etEdittext.setText(text);
                inputMap.put(bean.id, true);
                holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                // An empty or blank value shows the field's placeholder text, or a default prompt
                // when the template gives none.
                holder.etEdittext.setText("");
                if (!TextUtils.isEmpty(bean.placeHolderText)) {
                    holder.etEdittext.setHint(bean.placeHolderText);
                } else {
                    holder.etEdittext.setHint("请填写内容");
                }
            }
            // Read-only rows get no focus listener and no text watcher, so nothing typed can reach
            // the value; a tap only shows a toast.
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
                // A false entry comes from verifyInput. When the row has a value the branch above
                // has already stored true, so a field filled after a failed check is drawn gray on
                // its next bind rather than red.
                if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                    holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(bean.id, true);
                    holder.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }
                holder.etEdittext.setOnFocusChangeListener(new FocusChangeListener(i));
                // Both listeners go onto a freshly inflated EditText, so watchers never pile up on
                // one view across binds.
                holder.etEdittext.addTextChangedListener(new MyEditTextChangeListener(i, holder.etEdittext));
            }
        }
        return itemView;
    }

    private View handlerTextView(View view, TemplateBean.LayoutBean.FieldsBean bean, int i) {
        // Label rows reuse a recycled row through its tag; they carry no listeners, so reuse
        // leaves none behind.
        HolderTextView holder;
        View itemView;
        if (view == null) {
            holder = new HolderTextView();
            itemView = inflater.inflate(R.layout.item_form_textview, null);
            holder.tvTextView = (TextView) itemView.findViewById(R.id.tv_label);
            holder.tvLabel = (TextView) itemView.findViewById(R.id.tv_label_view);
            itemView.setTag(holder);
        } else {
            holder = (HolderTextView) view.getTag();
            itemView = view;
        }
        // HolderTextView never binds tvRequest, so label rows use this variant, which touches only
        // the label.
        setBaseInfoTextView(i, bean, holder);
        // An empty value clears the text view.
        if (bean != null && !StringUtil.isListEmpty(bean.value)) {
            String text = bean.value.get(0).toString().trim();
            holder.tvTextView.setText(text);
        } else {
            holder.tvTextView.setText("");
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
            radio = (HolderRadio) view.getTag();
            itemView = view;
        }
        if (bean != null) {
            // setBaseInfo handles the required marker and header label; setRadioButton then
            // rebuilds the buttons and, with a value, marks the field filled.
            setBaseInfo(i, bean, radio);
            setRadioButton(bean, radio, i);
            // Read-only rows stop here and skip the red or gray marking, keeping the background
            // setRadioButton or the recycled row left.
            if (!isWriteable(bean)) {
                return itemView;
            }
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
            // setCheckBox rebuilds the options and checks the stored indices; read-only rows then
            // skip the red or gray marking below.
            setCheckBox(bean, checkbox, i);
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
            // setSpinner builds one SpinnerBean per option, sets the shown text and, with a value,
            // marks the field filled; the returned list goes to the click listener.
            List<SpinnerBean> list = setSpinner(bean, spinner, i, new SelectAdapter(context));
            boolean writeable = isWriteable(bean);
            // The listener acts on the lay_spinner id: it checks writability and hands the option
            // list to the hosting activity's goSpinnerItem, which does the choosing.
            spinner.spinner.setOnClickListener(new CustomClickListener(i, bean, writeable, list));
            // Read-only rows end here with the disabled background and skip the red marking.
            if (!writeable) {
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                return itemView;
            }
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id).booleanValue()) {
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                spinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return itemView;
    }

    /**
     * Like every holder here, it relies on the base holder for the label and request views that
     * setBaseInfo fills.
     *
     * 附件
     *
     * Attach
     */
    final class ViewHolderAttach extends BaseHolderView {
        /**
         * 添加
         */
        LinearLayout layoutAdd;
        TextView tvText;
        /**
         * 附件列表
         */
        ListViewWithScrollview listview;
    }

    /**
     * Pic
     */
    final class ViewHolderPic extends BaseHolderView {
        GridViewWithScrollview gridview;
    }

    /**
     * 日期
     *
     * Date
     */
    final class ViewHolderDate extends BaseHolderView {
        TextView tvDate;
    }

    /**
     * DateRange
     */
    final class ViewHolderDateRange extends BaseHolderView {
        TextView tvDateStart, tvDateEnd;
        LinearLayout layStart, layEnd;
    }

    /**
     * Sign Holder 基类
     */
    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivSign, ivDel;

        public ViewHolderSign() {
            super();
        }
    }

    // 普通表格单元格
    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView;// 表格内文字提示
    }

    class AttachItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    /**
     * 日期点击事件
     *
     * 时间控件的展示
     */
    class DateClickListener implements OnClickListener {
        TextView tvContent;// 需要显示日期的textview控件；
        int pos;
        private String type;// 日期格式类型
        private String title;// field title
        private boolean isWritable;// 字段是否可编辑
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
            switch (v.getId()) {
                case R.id.tv_date:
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
        // The holder comes from the tag on reuse; the date text, hint, background and click
        // listener are all set again below for the current field.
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
            // The format comes from WebSettings.dateType: "ymdhm", "ymdw" and "ymdhmw" add time
            // and/or weekday, and any other or missing value gives a plain year-month-day date.
            if (websetObject != null && websetObject.containsKey("dateType") && !TextUtils.isEmpty(websetObject.get("dateType").toString())) {
                type = websetObject.get("dateType").toString();
            } else {
                type = "";
            }
            // Shows the first value as a date in the chosen format, or clears the text so the
            // format hint shows.
            setDateHint(type, bean, holder);
            boolean isWritable = isWriteable(bean);
            if (!isWritable) {
                holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
            } else {
                holder.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
            // Any non-empty value marks the field filled, even one that is not numeric and so
            // shows no date.
            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
            }
            // The listener opens a picker only for the tv_date id and only when writable;
            // otherwise it shows the not-editable toast.
            holder.tvDate.setOnClickListener(new DateClickListener(holder.tvDate, pos, type, bean.title, isWritable, false));

            if (!isWritable) {
                // 不可写时不再标红
                return convertView;
            }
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
        // The holder comes from the tag on reuse; both texts, both backgrounds and both listeners
        // are set again below.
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
            // one or three values leaves the field unmarked and the texts empty.
            holder.tvDateStart.setText("");
            holder.tvDateEnd.setText("");
            if (!StringUtil.isListEmpty(bean.value) && bean.value.size() == 2) {
                inputMap.put(bean.id, true);
                holder.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                holder.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String strStart = bean.value.get(0).toString().trim();
                String strEnd = bean.value.get(1).toString().trim();
                // Both ends must be numeric before parsing, so Long.parseLong never sees text. If
                // either end is not numeric, both texts stay empty.
                if (StringUtil.isNumeric(strStart) && StringUtil.isNumeric(strEnd)) {
                    // 设置文字
                    long longStart = Long.parseLong(strStart);
                    long longEnd = Long.parseLong(strEnd);
                    holder.tvDateStart.setText(DateUtil.getDateString(longStart, "yyyy\u5e74-MM\u6708-dd\u65e5"));
                    holder.tvDateEnd.setText(DateUtil.getDateString(longEnd, "yyyy\u5e74-MM\u6708-dd\u65e5"));
                }
            }
            // Both halves get a listener holding both text views; the clicked view's id, lay_start
            // or lay_end, decides which end the picker sets.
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
        // Each bind creates a new PictureAdapter for this field, carrying the row position so its
        // add and delete clicks find the field.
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
            // Finds the attachment list stored under this field's id; with no match the empty list
            // is kept, and a stored null is replaced just below.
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
            if (attachmentList == null) {
                attachmentList = new ArrayList<>();
            }
            // Set before setData so the cells drawn for the new data use the right flag.
            pictureAdapter.isWritable(isWritable);

            // With attachments the field counts as filled and the add cell loses any highlight;
            // without them, inputMap decides inside PictureAdapter whether the add cell turns red.
            if (!StringUtil.isListEmpty(attachmentList)) {
                pictureAdapter.isHasAttach(true);
                inputMap.put(bean.id, true);
                pictureAdapter.setHignLight(false);
            }
            // The grid shows these attachments plus one extra add cell; see
            // PictureAdapter.getCount.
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
            // A new list adapter per bind, holding the row position for its delete clicks.
            AttachAdapter adapter = new AttachAdapter(context, pos);
            holder.listview.setAdapter(adapter);
            holder.listview.setOnItemClickListener(new AttachItemClick());
            String id = bean.id;
            // Only a non-empty list marks the field filled; the matching list, even empty or null,
            // becomes the adapter's data.
            if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(id)) {
                Iterator<String> keys = attachMap.keySet().iterator();
                while (keys.hasNext()) {
                    String fieldId = keys.next();
                    if (id.equals(fieldId)) {
                        List<TemplateBean.AttachmentBean> list = attachMap.get(fieldId);
                        if (!StringUtil.isListEmpty(list)) {
                            inputMap.put(bean.id, true);
                            holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                        }
                        adapter.setData(list);
                        break;
                    }
                }
            }
            // Without attachments the add row is always shown, disabled when read-only; with
            // attachments it is shown only on writable rows, so a read-only field shows just its
            // files.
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
            // The add row's click, when writable and the form already has an id, opens the full
            // source dialog through PicListener's lay_add branch.
            holder.layoutAdd.setOnClickListener(new PicListener(pos, null, bean, isWritable));
            // Controls whether each file line shows its delete icon.
            adapter.setIsWritable(isWritable);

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
            // An empty value shows only the add button; its click goes to CustomClickListener's
            // layout_add branch, which fetches the current user's signature.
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
                // With a signature, the delete icon appears only on writable rows.
                if (!isWritable) {
                    holder.ivDel.setVisibility(View.GONE);
                } else {
                    holder.ivDel.setVisibility(View.VISIBLE);
                    holder.ivDel.setOnClickListener(new FormDataTableAdapter.CustomClickListener(holder, pos, bean, isWritable));
                }
                inputMap.put(bean.id, true);
                // setSignature turns the stored value into a signature bean, hides the add button
                // and loads the signature image; if parsing gives nothing it shows the add button
                // again.
                setSignature(bean, holder, pos);
            }
            // For a filled signature true was stored just above, so this usually only sets the
            // background of a hidden add button.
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
            // The value text set here is always replaced below, by the component name or by the
            // not-chosen text.
            if (!StringUtil.isListEmpty(bean.value)  && !TextUtils.isEmpty(bean.value.get(0).toString().trim())) {
                String valueName = bean.value.get(0).toString().trim();
                holder.tvTextView.setText(valueName);
            }
            // This color is likewise replaced below: gray when no component is found, blue
            // otherwise.
            boolean isWritable = isWriteable(bean);
            if (!isWritable) {
                holder.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
            } else {
                holder.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            ComponentBean component = null;
            String id = bean.id;
            // Looks up the child-form component stored under this field's id, skipping null
            // entries.
            if (formMap != null && formMap.size() > 0 && !TextUtils.isEmpty(id)) {
                Iterator<String> keys = formMap.keySet().iterator();
                while (keys.hasNext()) {
                    String fieldId = keys.next();
                    if (id.equals(fieldId)) {
                        if (formMap.get(fieldId) != null) {
                            component = formMap.get(fieldId);
                            break;
                        }
                    }
                }
            }

            // Without a component that has both an id and a name, the row shows the "not chosen"
            // text in gray and has its click listener removed.
            if ((null == component) || TextUtils.isEmpty(component.id) || TextUtils.isEmpty(component.name)) {
                holder.tvTextView.setOnClickListener(null);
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
                    // Without a template id the form is first saved as a draft, with the row
                    // position as request code and value 21; the child form is not opened on this
                    // click.
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, false, 21);
                        return;
                    }
                    // goChildForm repeats the component lookup and decides whether the child form
                    // may be saved.
                    goChildForm(pos);
                }
            });
        }

        return convertView;
    }

    // 批注字段
    final class HolderMarkup extends BaseHolderView {
        /**
         * Shows the field's markups; hidden when the field has none.
         */
        ListView listView;
        /**
         * Always visible; its background carries the gray, disabled or red state.
         */
        TextView tvTip; // 批注文字提示
    }

    // 审批字段
    /**
     * Approval rows reuse the signature image, add and delete views, and add date, text and
     * department views on top.
     *
     * Holds the approval row views on top of the sign views it inherits.
     *
     * ViewHolderApprove
     *
     * Extending ViewHolderSign lets approval rows go to setSignView wherever a sign holder is
     * expected.
     */
    class ViewHolderApprove extends ViewHolderSign {
        /**
         * Comment text; a watcher writes it back only while this row is the focus index.
         */
        EditText etEdittext;
        /**
         * Signing date; its click opens the date-and-time picker for value[2].
         */
        TextView tvDate;
        /**
         * Department name, taken from value[3], or from the user's department ancestors after
         * signing.
         */
        TextView tvDep; // 部门
        /**
         * Wraps the signature image and add button; hidden together with the sign title when
         * hideSign is set.
         */
        RelativeLayout laySign;
        /**
         * Optional titles for the comment, signature and date parts, taken from
         * SubControlSettings.
         */
        TextView tvTitleEdit;
        TextView tvTitleSign;
        TextView tvTitleDate;

        ViewHolderApprove() {
            super();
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

            // Collects Doc markups first, then Model markups, for display in one list.
            List<TemplateBean.MarkupDetailsBean> list = new ArrayList<TemplateBean.MarkupDetailsBean>(); // 存放批注数据
            List<TemplateBean.MarkupDetailsBean> MarkupModelArr;
            List<TemplateBean.MarkupDetailsBean> MarkupDocArr;
            boolean isMarkupEmpty = false; // 批注数据是否不为空
            // A null MarkupBean stored under the id counts as no markups.
            if (markupMap != null && markupMap.size() > 0 && !TextUtils.isEmpty(fieldguid)) {
                for (String key : markupMap.keySet()) {
                    if (fieldguid.equals(key)) {
                        TemplateBean.MarkupBean markupBean = markupMap.get(key);
                        if (markupBean != null) {
                            MarkupModelArr = markupBean.MarkupModelArr;
                            MarkupDocArr = markupBean.MarkupDocArr;
                            if (!StringUtil.isListEmpty(MarkupDocArr)) {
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

            // Without markups the list is hidden and only the tip's background shows the field's
            // state.
            if (!isMarkupEmpty) { // 批注无数据
                holderMarkup.listView.setVisibility(View.GONE);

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
                // Any markup marks the field filled; the list gets a new adapter and click handler
                // on every bind.
                inputMap.put(layoutBean.id, true);
                holderMarkup.listView.setVisibility(View.VISIBLE);
                MarkupAdapter adapter = new MarkupAdapter(context, pos);
                holderMarkup.listView.setAdapter(adapter);
                adapter.setData(list);
                // Item clicks open details only for doc markups; see MarkupItemClick.
                holderMarkup.listView.setOnItemClickListener(new MarkupItemClick(adapter));
            }
        }

        return convertView;
    }

    /**
     * 处理 审批字段
     */
    private View handlerApprove(View convertView, TemplateBean.LayoutBean.FieldsBean layoutBean, final int pos) {
        // Like edit rows, approval rows ignore convertView and inflate anew, so a text watcher
        // added to a focused row's EditText never follows that view to another field.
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
            // The value is read in place: [0] comment text, [1] signature or false, [2] signing
            // time in milliseconds, [3] optional department object with id and name. Fewer than
            // three entries show the empty add state below.
            List<Object> valueArr = layoutBean.value;
            if (!StringUtil.isListEmpty(valueArr) && valueArr.size() >= 3) {
                String editText = valueArr.get(0).toString(); // 文字
                LogMgr.e("=====***editText" + editText + "===pos==" + pos);
                Object sign = valueArr.get(1); // 签名
                // An empty or non-numeric date becomes 0, which every later date > 0 check treats
                // as unset. For example, "abc" gives 0.
                long date = !TextUtils.isEmpty(valueArr.get(2).toString()) && StringUtil.isNumeric(valueArr.get(2).toString()) ? Long.parseLong(valueArr.get(2).toString()) : 0;
                // value[3] is optional; a list of exactly three entries has no department.
                Object obj = valueArr.size() >= 4 ? valueArr.get(3) : null;
                String dep = "";
                if (obj != null) {
                    try {
                        // The department is parsed with org.json from its string form; if it has
                        // no name key, get throws, the exception is caught and dep stays empty.
                        org.json.JSONObject depObject = new org.json.JSONObject(obj.toString());
                        if (!TextUtils.isEmpty(depObject.get("name").toString())) {
                            dep = depObject.get("name").toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This setText runs before any watcher is added, so showing the stored text does
                // not write it back.
                if (TextUtils.isEmpty(editText)) {
                    holderApprove.etEdittext.setText("");
                } else {
                    holderApprove.etEdittext.setText(editText);
                }

                JSONObject webSettings = layoutBean.WebSettings != null ? layoutBean.WebSettings : new JSONObject();
                // A hide flag counts only when it is present and is true or parses to 1.0. So "1"
                // and "1.0" hide, while "0" or an absent key shows. Missing web settings count as
                // empty.
                boolean hideDate = isHideFlag(webSettings, "hideDate");
                boolean hideSign = isHideFlag(webSettings, "hideSign");
                // The department is also hidden whenever the signature is hidden, and when the
                // hideDep key is absent altogether.
                boolean hideDep = isHideFlag(webSettings, "hideDep") || hideSign || !webSettings.containsKey("hideDep");
                boolean hideIdea = isHideFlag(webSettings, "hideIdea");
                if (hideIdea) {
                    holderApprove.etEdittext.setVisibility(View.GONE);
                } else {
                    holderApprove.etEdittext.setVisibility(View.VISIBLE);
                }


                // Each per-part title shows only when its show flag is true and its text is
                // non-empty.
                JSONObject subControlSettings = null;
                if (webSettings.containsKey("SubControlSettings") && !TextUtils.isEmpty(webSettings.getString("SubControlSettings"))) {
                    subControlSettings = webSettings.getJSONObject("SubControlSettings");
                }
                if (subControlSettings != null && subControlSettings.containsKey("showCommentsTitle") && subControlSettings.getBoolean("showCommentsTitle") && subControlSettings.containsKey("commentsTitle") && !TextUtils.isEmpty(subControlSettings.getString("commentsTitle"))) {
                    holderApprove.tvTitleEdit.setVisibility(View.VISIBLE);
                    holderApprove.tvTitleEdit.setText(subControlSettings.getString("commentsTitle"));

                } else {
                    holderApprove.tvTitleEdit.setVisibility(View.GONE);
                }

                // Equivalent to testing hideDate.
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
                    // The date always shows as year-month-day hour:minute here; a date of 0 passes
                    // an empty string, which clears the text and leaves the hint.
                    setDateShow("ymdhm", date > 0 ? date + "" : "", holderApprove.tvDate);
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


                    // A null or the string "false" means unsigned and shows the add button; any
                    // other value is serialized to JSON and parsed back as a signature bean by
                    // setApproveSignature.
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

                // The department line shows only when not hidden and a non-empty name other than
                // "false" was parsed.
                if (1 == (hideDep ? 1 : 0) || obj == null || TextUtils.isEmpty(dep) || "false".equals(dep)) {
                    holderApprove.tvDep.setVisibility(View.GONE);
                } else {
                    holderApprove.tvDep.setVisibility(View.VISIBLE);
                    holderApprove.tvDep.setText(dep);
                }

                // Read-only rows block typing and show a toast on tap; writable rows still need
                // the touch-and-focus step below before typing is saved.
                if (!isWritable) { // 不可编辑
                    holderApprove.etEdittext.setFocusable(false);
                    holderApprove.etEdittext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.show(context, layoutBean.title + "不可编辑");
                        }
                    });
                }

                // These four cases mark the field filled: the comment text is always required, and
                // the date and signature only when shown. Example: hideDate true and hideSign
                // false need text plus a signature other than "false". None of them stores false.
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

                // After a failed check each part is colored on its own: an empty text, a date of 0
                // or less, or a missing signature turns red, and the rest stay gray.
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
                    // Otherwise all three parts take the normal gray, or the disabled look on
                    // read-only rows.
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

                // With no approval data the texts are cleared and only the add button is offered;
                // signing later fills [1], [2] and [3] only in a value that already has three
                // entries.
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
                    // On finger up the row becomes the focus index and the whole list is asked to
                    // redraw, so this row is rebuilt with focus and a watcher. Returning false
                    // lets the EditText handle the touch too.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        index = pos;
                        notifyDataSetChanged();
                        LogMgr.e("***====touch index=" + index);
                    }
                    return false;
                }
            });

            // The date click goes through DateClickListener with isApprove true, which opens a
            // date-and-time picker and writes value[2] in place.
            holderApprove.tvDate.setOnClickListener(new DateClickListener(holderApprove.tvDate, pos, "ymdhm", layoutBean.title, isWritable, true));

            LogMgr.e("***====index==" + index + "pos==" + pos);
            // Only the row at the focus index takes focus, puts the cursor at the end and gets a
            // watcher; other approval rows show their text but save nothing typed.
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
                        // index is checked again because another row may have been touched after
                        // this watcher was added.
                        if (layoutBean == null || index != pos) {
                            return;
                        }
                        List<Object> valueArr = layoutBean.value;
                        // A value missing or shorter than three entries is swapped for an empty
                        // list, which the next check rejects, so typing is stored only in a value
                        // already in approval shape.
                        if (StringUtil.isListEmpty(valueArr) || valueArr.size() < 3) {
                            valueArr = new ArrayList<Object>(4);
                        }
                        if (StringUtil.isListEmpty(valueArr) || valueArr.size() < 3) {
                            return;
                        }
                        String editText = holderApprove.etEdittext.getText().toString();
                        LogMgr.e("=====***editable.toString()==" + editText + "==pos==" + pos);
                        // Writes the text into value[0] of the field's own list, leaving
                        // signature, date and department as they are. Example: ["", false, 0]
                        // after typing "ok" becomes ["ok", false, 0].
                        valueArr.set(0, editText);
                        // Stored through setEditTextLayout, which leaves isUpdate unchanged.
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
            holderForm = (ViewHolderForm) convertView.getTag();
        }

        if (layoutBean != null) {
            setBaseInfo(pos, layoutBean, holderForm);

            boolean isWritable = isWriteable(layoutBean);
            // Data-table rows show only the label and a tip; the tip's click passes the field bean
            // to FormDataTableActivity, whether or not the field is writable.
            holderForm.tvTextView.setOnClickListener(new CustomClickListener(layoutBean, isWritable));

            String fieldguid = layoutBean.id;
        }

        return convertView;
    }

    /**
     * view基类
     *
     * Holder 基类
     */
    class BaseHolderView {
        /*类型*/
        TextView tvLabel;
        /*是否必填*/
        TextView tvRequest;
    }

    /**
     * 人员选择
     */
    private View handlerUserSelect(View convertView, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        // User-select rows reuse the attachment row layout and holder; the add text is relabeled
        // and the list shows the chosen departments and users.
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

            boolean writeable = isWriteable(bean);
            holder.tvText.setText(context.getResources().getString(R.string.form_add_txt));
            //初始化适配器
            UserSelectAdapter userSelectAdapter = new UserSelectAdapter(context, position);
            holder.listview.setAdapter(userSelectAdapter);
            //设置选中的人员或者部门信息
            String id = bean.id;
            // Departments are listed before users; both count toward the filled mark.
            if(userMap != null && userMap.size()>0 && TextUtils.isEmpty(id)==false){
                //选择部门或者个人
                for (String key : userMap.keySet()){
                    if(id.equals(key)){
                        TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> selectedData = new ArrayList<>();
                        if(userSelectBean!=null){
                            List<TemplateBean.UserSelectBean.UserSelecteDetails>  DepSelectedData = userSelectBean.DepSelectedData;
                            List<TemplateBean.UserSelectBean.UserSelecteDetails>  UserSelectedData = userSelectBean.UserSelectedData;
                            int dataSize = 0;
                            if(!StringUtil.isListEmpty(DepSelectedData)){
                                selectedData.addAll(DepSelectedData);
                                dataSize=dataSize+DepSelectedData.size();
                            }
                            if(!StringUtil.isListEmpty(UserSelectedData)){
                                selectedData.addAll(UserSelectedData);
                                dataSize=dataSize+UserSelectedData.size();
                            }
                            if(dataSize>0){
                                inputMap.put(bean.id,true);
                                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                            }
                        }
                        userSelectAdapter.setData(selectedData);
                        break;
                    }
                }
            }

            // Same add-button rules as attachment rows: always shown when empty, and shown when
            // filled only on writable rows.
            if(StringUtil.isListEmpty(userSelectAdapter.getData())){
                holder.layoutAdd.setVisibility(View.VISIBLE);
                //判断是否可编辑
                if(writeable){
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }else{
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                }
            }else{
                if(writeable){
                    holder.layoutAdd.setVisibility(View.VISIBLE);
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                }else{
                    holder.layoutAdd.setVisibility(View.GONE);
                }
            }

            // The add click checks writability and asks the hosting details activity to pick users
            // for this position.
            holder.layoutAdd.setOnClickListener(new UserSelectListener(position,null,bean,writeable));

            userSelectAdapter.setIsWritable(writeable);
            // Read-only rows skip the red or gray marking.
            if(writeable){
                if(inputMap.containsKey(bean.id) && !inputMap.get(bean.id)){
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                }else{
                    inputMap.put(bean.id,true);
                    if(writeable){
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
        // Only a required value of exactly 1 shows the marker.
        if (1 == bean.required) {
            holder.tvRequest.setVisibility(View.VISIBLE);
        } else {
            holder.tvRequest.setVisibility(View.GONE);
        }

        // The label text is the first value of the header entry at the same position; when that is
        // empty the label keeps whatever text the layout or the recycled row already had.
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
        if (position >= 0 && !StringUtil.isListEmpty(tableHeadList) && !StringUtil.isListEmpty(tableHeadList.get(position).value)
                && !TextUtils.isEmpty(tableHeadList.get(position).value.get(0).toString())) {
            holder.tvLabel.setVisibility(View.VISIBLE);
            holder.tvLabel.setText(tableHeadList.get(position).value.get(0).toString());
        }
    }
    /*************************滚轮事件 start*****************************************************************/

    /**
     * 选择框
     */
    class OnDismissListener implements PopupWindow.OnDismissListener{
        private ViewHolderSpinner viewHolder;

        OnDismissListener(ViewHolderSpinner viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * Resets the spinner background to gray whenever the popup closes, including after a pick.
         */
        @Override public void onDismiss() {
            viewHolder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
        }
    }
    /*************************滚轮事件 end*****************************************************************/

    /*************************单选事件 start*****************************************************************/
    private void setRadioButton(TemplateBean.LayoutBean.FieldsBean bean, HolderRadio holder, int position) {
        // All views are removed first, so rebinding a recycled row never keeps options or check
        // state from another field.
        holder.radioGroup.removeAllViews();
        if (!StringUtil.isListEmpty(bean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            List<RadioButton> radioButtons = new ArrayList<>();
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.layout_form_radio_btn, null);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                radioButton.setText(optionBean.value);
                holder.radioGroup.addView(radioButton);
                radioButtons.add(radioButton);

                //分割线
                View view = new View(context);
                // A divider of 0.6 dp converted to pixels follows each button inside the group.
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(context, 0.6f));
                view.setLayoutParams(params);
                view.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
                holder.radioGroup.addView(view);

                // Writability is the same for every option; it picks the enabled or disabled
                // selector icon and is handed to each button's listener.
                boolean writeable = isWriteable(bean);
                radioButton.setOnClickListener(new RadioClickListener(bean, i, position, writeable));

                if (writeable) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_radio_selector_disable);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    radioButton.setCompoundDrawables(null, null, drawable, null);
                }
            }

            // Only the first value counts for a radio field, and a numeric entry is the option
            // index. Example: value ["2"] or [2] checks the third button. The index must be below
            // the option count.
            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String key = bean.value.get(0).toString();
                if (StringUtil.isNumeric(key)) {
                    int index = Integer.parseInt(key);
                    // setChecked does not fire the button's OnClickListener, so restoring the
                    // selection writes nothing back.
                    RadioButton radioButton = radioButtons.get(index);
                    radioButton.setChecked(true);
                }
            }
        }
    }
    /*************************单选事件 end*****************************************************************/

    /*************************多选事件 start*****************************************************************/
    private void setCheckBox(TemplateBean.LayoutBean.FieldsBean bean, HolderCheckbox holder, int position) {
        holder.parentLay.removeAllViews();
        if (!StringUtil.isListEmpty(bean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            List<CheckBox> checkBoxes = new ArrayList<>();
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                // Each option inflates its own layout; the checkbox inside it gets the listener
                // and the check state.
                View layoutView = LayoutInflater.from(context).inflate(R.layout.layout_form_checkbox, null);
                CheckBox checkBox = (CheckBox) layoutView.findViewById(R.id.checkbox);
                checkBox.setText(optionBean.value);
                holder.parentLay.addView(layoutView);
                checkBoxes.add(checkBox);

                boolean writeable = isWriteable(bean);
                checkBox.setOnClickListener(new RadioClickListener(bean, i, position, writeable));

                if (writeable) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.bg_checkbox_selector_reac_disable);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    checkBox.setCompoundDrawables(null, null, drawable, null);
                }
            }

            // Every numeric entry is an option index to check. Example: value [0, 2] checks the
            // first and third boxes; non-numeric entries are skipped.
            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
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
        // With no options the shown text is left as the row had it and an empty list is returned.
        if (!StringUtil.isListEmpty(bean.option)) {

            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> option = bean.option;
            for (int i = 0; i < option.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean optionBean = option.get(i);
                SpinnerBean spinnerBean = new SpinnerBean();
                // index keeps the option's position, which is what a pick stores as the field
                // value.
                spinnerBean.index = i;
                spinnerBean.value = optionBean.value;
                spinnerBeens.add(spinnerBean);
            }

            if (!StringUtil.isListEmpty(bean.value)) {
                inputMap.put(bean.id, true);
                holder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                // The first value is the chosen option's index. Example: value [1] shows the
                // second option's text.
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
            // Only the first value is shown, trimmed; an empty value shows the hint.
            String dateValue = !StringUtil.isListEmpty(bean.value) ? bean.value.get(0).toString().trim() : "";
            setDateShow(dateType, dateValue, holder.tvDate);
        }
    }

    /**
     * 按日期格式类型显示日期
     */
    private void setDateShow(String dateType, String dateValue, TextView textView) {
        // Example: type "ymdw" with a numeric value formats it as "yyyy-MM-dd (EEEE)" with the
        // weekday name and sets the weekday hint; an unknown type formats as "yyyy-MM-dd". "ymdhm"
        // keeps the default hint with hour and minute.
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
        // An empty or non-numeric value clears the text, so the hint shows.
        if (!TextUtils.isEmpty(dateStr)) {
            textView.setText(dateStr);
        } else {
            textView.setText("");
        }
    }

    /**
     * whethercustom true offers four sources in the activity's bottom dialog, false only the first
     * two; either way the context must be an XieZhuBaseActivity.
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
        // The activity builds the dialog in initImgDialog; it is kept here, and closeBottomDialog
        // dismisses it after a choice.
        mBottomDialog = ((XieZhuBaseActivity) context).mBottomDialog;
        mBottomDialog.show();
    }

    /**
     * Returns isWritable unchanged and shows a "not editable" toast naming the field when it is false.
     */
    private boolean showNotWritable(String title, boolean isWritable) {
        if (isWritable == false) {
            ToastUtils.show(context, title + "不可编辑");
            return false;
        }
        return true;
    }

    private boolean isHideFlag(JSONObject settings, String key) {
        // settings must not be null; handlerApprove passes an empty object when the field has no
        // web settings.
        Object flag = settings.get(key);
        if (flag instanceof Boolean) {
            return (Boolean) flag;
        }
        // A non-Boolean flag is compared as a number: 1 or "1.0" hides, 2 or "0" shows, and a
        // string such as "true" fails to parse and counts as not hidden.
        try {
            return flag != null && 1.0 == Float.parseFloat(flag.toString());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void saveDraftNotPublish(int requestCode, boolean saveDraft, boolean clear_update, int value) {
        // A draft is saved only while there is no template id yet. The detail activity also
        // receives this adapter.
        if (!TextUtils.isEmpty(templateId)) return;
        // requestCode and value are handed unchanged to whichever details activity hosts the
        // adapter; with any other host nothing happens.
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
     * Write path for non-text input: sets isUpdate, replaces the field's value with the given list
     * and passes the bean to updateData. listposition must be below the list size; a null list
     * becomes empty.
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
     * Write path for typed text: replaces the value and sets the bean into data directly; unlike
     * setLayoutValue it neither sets isUpdate nor calls updateData.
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
        final PopupWindow pupupWindow =  new PopupWindow(pupupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listview = (ListView) pupupView.findViewById(R.id.listview);
        listview.setAdapter(selectAdapter);
        selectAdapter.setData(spinnerBeens);

        listview.setOnItemClickListener(new SpinnerOnItem(holder.tvSelect,position,selectAdapter,pupupWindow));
        boolean writeable = isWriteable(bean);
        holder.spinner.setOnClickListener(new CustomClickListener(bean,writeable,pupupWindow));
        pupupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(pupupWindow != null && pupupWindow.isShowing()){
                    pupupWindow.dismiss();
                }
                return false;
            }
        });

        pupupWindow.setOnDismissListener(new OnDismissListener(holder));
    }

	/**
	 * Opens the child form for the row at position. The component stored under the field id must
	 * have both an id and a name, otherwise nothing happens.
	 */
	public void goChildForm(int position) {
		TemplateBean.LayoutBean.FieldsBean itemBean = getItem(position);
		if (itemBean == null) {
			return;
		}
		String layoutId = itemBean.id;
		TemplateBean.ComponentBean childFormBean = null;
		if (formMap != null && formMap.size() > 0 && !TextUtils.isEmpty(layoutId)) {
			Set<String> formIdSet = formMap.keySet();
			for (String formId : formIdSet) {
				if (layoutId.equals(formId)) {
					childFormBean = formMap.get(formId);
					if (childFormBean == null) {
						return;
					}
					break;
				}
			}
		}
		if (childFormBean == null || TextUtils.isEmpty(childFormBean.id)
				|| TextUtils.isEmpty(childFormBean.name)) {
			return;
		}
		String id = childFormBean.id;
		String formName = childFormBean.name;

		Intent intent = new Intent(context, FormComponentActivity.class)
				.putExtra("formId", id)
				.putExtra("formName", formName)
				.putExtra("template", templateBean);
		if (TextUtils.isEmpty(templateId)) {
			intent.setFlags(10);
		} else {
			intent.setFlags(0);
		}
		// Saving is allowed only when the template's state is not 2, it already has an id and this
		// field is writable.
		if (2 != templateBean.state && !TextUtils.isEmpty(templateId) && isWriteable(itemBean)) {
			intent.putExtra("isCanSave", true);
		} else {
			intent.putExtra("isCanSave", false);
		}
		// A template with no id or in a draft state also tells the child form it was opened from a
		// draft.
		if (TextUtils.isEmpty(templateBean._id) || TemplateBean.isDraft(templateBean.state)) {
			intent.putExtra("isFromChildFormAndDraft", true);
		}
		context.startActivity(intent);
	}

	/**
	 * currentUser lands in CustomResponse's isApprove; the caller in this class passes false, so
	 * the reply goes to setSign for a plain signature row.
	 */
	public void initProfile(int position, ViewHolderSign viewHolder, boolean currentUser) {
		Resources res = context.getResources();
		ProgressUtil.showProgressDialog(context, res.getString(R.string.dialog_wait));
		String getUrl = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
		getUrl = MessageFormat.format(getUrl, Constants.getWorkspaceId(), Constants.currentUserId);
		// viewHolder's static type ViewHolderSign selects the CustomResponse constructor that
		// keeps it as the sign holder.
		CustomResponse response = new CustomResponse(FLAG_GET_SIGN, position, viewHolder, currentUser);
		String type = "user profile";
		okHttpUtils.enqueueAsyGet(getUrl, type, new OkHttpCallBack(context, response), true);
	}

	/**
	 * Same request as initProfile, but the reply is routed to setSignApprove.
	 */
	public void initProfileApprove(int position, ViewHolderApprove viewHolder) {
		Resources res = context.getResources();
		ProgressUtil.showProgressDialog(context, res.getString(R.string.dialog_wait));
		String getUrl = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
		getUrl = MessageFormat.format(getUrl, Constants.getWorkspaceId(), Constants.currentUserId);
		// Passing a ViewHolderApprove selects the constructor that stores it as viewHolderApprove,
		// and isApprove true sends the reply to setSignApprove.
		CustomResponse response = new CustomResponse(FLAG_GET_SIGN, position, viewHolder, true);
		String type = "user profile";
		okHttpUtils.enqueueAsyGet(getUrl, type, new OkHttpCallBack(context, response), true);
	}

	/**
	 * 显示时间选择控件
	 */
	private void showDatePicker(final TextView tvContent, final int position) {
		// Date-only picker limited to the years 2000 to 2500. A valid pick shows the date as
		// "yyyy年-MM月-dd日" and stores the field value as a one-element list of milliseconds.
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					long pickedTime = Util.getTimeForDateStr(time);
					String newDate = DateUtil.getDateString(pickedTime, "yyyy年-MM月-dd日");
					tvContent.setText(newDate);
					List<Object> tempList = new ArrayList<>();
					tempList.add(pickedTime);
					setLayoutValue(position, tempList);
				}
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00"); // 可选日期范围
		customDatePicker.showSpecificTime(false); // 不显示时和分
		customDatePicker.setIsLoop(false); // 不允许循环滚动
		// The picker starts at the date already shown when it parses in the same format, otherwise
		// at today.
		String time = tvContent.getText().toString();
		DateFormat format = new SimpleDateFormat("yyyy年-MM月-dd日", Locale.CHINA);
		String currentDateStr = format.format(new Date());
		StringBuffer sb = new StringBuffer(currentDateStr);
		if (TextUtils.isEmpty(time)) {
			sb = new StringBuffer(currentDateStr);
		} else {
			if (Util.isValidDateFormat(time, "yyyy年-MM月-dd日")) {
				sb = new StringBuffer(time);
			} else {
				sb = new StringBuffer(currentDateStr);
			}
		}
		customDatePicker.show(sb.toString(), "yyyy年-MM月-dd日");
	}

	private void showDatePickerApprove(final TextView tvContent, final int position, final List<Object> tempList) {
		// Approval variant: needs a value of at least three entries and writes the picked
		// milliseconds into value[2] of that same list; a shorter value opens nothing.
		if (StringUtil.isListEmpty(tempList) || tempList.size() < 3) {
			return;
		}
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					long pickedTime = Util.getTimeForDateStr(time);
					String newDate = DateUtil.getDateString(pickedTime, "yyyy年-MM月-dd日");
					tvContent.setText(newDate);
					tempList.set(2, pickedTime);
					setLayoutValue(position, tempList);
				}
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00"); // 可选日期范围
		customDatePicker.showSpecificTime(false); // 不显示时和分
		customDatePicker.setIsLoop(false); // 不允许循环滚动
		String time = tvContent.getText().toString();
		DateFormat format = new SimpleDateFormat("yyyy年-MM月-dd日", Locale.CHINA);
		String currentDateStr = format.format(new Date());
		StringBuffer sb = new StringBuffer(currentDateStr);
		if (TextUtils.isEmpty(time)) {
			sb = new StringBuffer(currentDateStr);
		} else {
			if (Util.isValidDateFormat(time, "yyyy年-MM月-dd日")) {
				sb = new StringBuffer(time);
			} else {
				sb = new StringBuffer(currentDateStr);
			}
		}
		customDatePicker.show(sb.toString(), "yyyy年-MM月-dd日");
	}

	/**
	 * 显示时间范围选择控件
	 */
	private void showDateRangePicker(final TextView tvStart, final TextView tvEnd,
			final boolean isStart, final int position) {
		// Range picker for one end at a time. Picking an end while the other is empty fills that
		// one a day (86,400,000 ms) away; the stored value is always a two-element list [start,
		// end] in milliseconds.
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (!Util.isValidDate(time)) {
					return;
				}
				long currentSelectDay = Util.getTimeForDateStr(time);
				long startDay = 0;
				long endDay = 0;
				if (isStart) {
					String newStartDateStr = DateUtil.getDateString(currentSelectDay, "yyyy年-MM月-dd日");
					tvStart.setText(newStartDateStr);
					String endDateStr = tvEnd.getText().toString();
					if (!TextUtils.isEmpty(endDateStr)) {
						endDay = DateUtil.getDataLong(endDateStr, "yyyy年-MM月-dd日");
						startDay = currentSelectDay;
					} else {
						startDay = currentSelectDay;
						endDay = startDay + 24 * 60 * 60 * 1000L;
						String newEndDateStr = DateUtil.getDateString(endDay, "yyyy年-MM月-dd日");
						tvEnd.setText(newEndDateStr);
					}
				} else {
					String newEndDateStr = DateUtil.getDateString(currentSelectDay, "yyyy年-MM月-dd日");
					tvEnd.setText(newEndDateStr);
					String startDateStr = tvStart.getText().toString();
					if (!TextUtils.isEmpty(startDateStr)) {
						startDay = DateUtil.getDataLong(startDateStr, "yyyy年-MM月-dd日");
						endDay = currentSelectDay;
					} else {
						startDay = currentSelectDay - 24 * 60 * 60 * 1000L;
						endDay = currentSelectDay;
						String newStartDateStr = DateUtil.getDateString(startDay, "yyyy年-MM月-dd日");
						tvStart.setText(newStartDateStr);
					}
				}
				// An inverted or equal range shows a toast and moves the other end one day from
				// the picked day. Example: end shown as the 5th and start picked as the 7th give
				// start the 7th and end the 8th.
				if (startDay >= endDay) {
					ToastUtils.show(context, context.getResources().getString(R.string.tip_date_range));
					if (isStart) {
						endDay = currentSelectDay + 24 * 60 * 60 * 1000L;
						String newEndDateStr = DateUtil.getDateString(endDay, "yyyy年-MM月-dd日");
						tvEnd.setText(newEndDateStr);
					} else {
						startDay = currentSelectDay - 24 * 60 * 60 * 1000L;
						String newStartDateStr = DateUtil.getDateString(startDay, "yyyy年-MM月-dd日");
						tvStart.setText(newStartDateStr);
					}
				}
				List<Object> tempList = new ArrayList<>();
				tempList.add(startDay);
				tempList.add(endDay);
				setLayoutValue(position, tempList);
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00"); // 可选日期范围
		customDatePicker.showSpecificTime(false); // 不显示时和分
		customDatePicker.setIsLoop(false); // 不允许循环滚动
		// The picker opens on the tapped end's shown date when it parses, otherwise on today.
		String time = "";
		if (isStart) {
			time = tvStart.getText().toString();
		} else {
			time = tvEnd.getText().toString();
		}
		DateFormat format = new SimpleDateFormat("yyyy年-MM月-dd日", Locale.CHINA);
		String currentDateStr = format.format(new Date());
		StringBuffer sb = new StringBuffer(currentDateStr);
		if (TextUtils.isEmpty(time)) {
			sb = new StringBuffer(currentDateStr);
		} else {
			if (Util.isValidDateFormat(time, "yyyy年-MM月-dd日")) {
				sb = new StringBuffer(time);
			} else {
				sb = new StringBuffer(currentDateStr);
			}
		}
		customDatePicker.show(sb.toString(), "yyyy年-MM月-dd日");
	}

	/**
	 * 获取日期格式
	 */
	private void getDateFormatStr(String format, final TextView tvContent, final int position,
			final boolean isAproval) {
		// Maps the field's date type to the picker mode: "ymdhm" and "ymdhmw" pick date and time,
		// anything else date only. The picker format never includes the weekday; setDateShow adds
		// it when the row is drawn from the value again.
		boolean showSpecificTime = false;
		String dateFormat = "yyyy-MM-dd";
		if ("ymdhm".equals(format)) {
			showSpecificTime = true;
			dateFormat = "yyyy-MM-dd HH:mm";
		} else if ("ymdw".equals(format)) {
			showSpecificTime = false;
			dateFormat = "yyyy-MM-dd";
		} else if ("ymdhmw".equals(format)) {
			showSpecificTime = true;
			dateFormat = "yyyy-MM-dd HH:mm";
		}
		showDatePickerWithHour(showSpecificTime, dateFormat, tvContent, position, isAproval);
	}

	/**
	 * Opens a picker with or without time; a valid pick is parsed with the same format, shown as
	 * text and stored in milliseconds.
	 */
	private void showDatePickerWithHour(final boolean showSpecificTime, final String dateFormat, final TextView tvContent, final int position, final boolean isAproval) {
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					long pickedTime = Util.getTimeForDateStr(time, dateFormat);
					String newDate = DateUtil.getDateString(pickedTime, dateFormat);
					tvContent.setText(newDate);
					// Approval rows write value[2] in place, and only when the field's value
					// already has three entries; other rows store a one-element list.
					if (isAproval) {
						allLayouts = getData();
						if (!StringUtil.isListEmpty(allLayouts) && allLayouts.get(position) != null && allLayouts.get(position).value.size() >= 3) {
							List<Object> tempList = allLayouts.get(position).value;
							tempList.set(2, pickedTime);
							setLayoutValue(position, tempList);
						}
					} else {
						List<Object> list = new ArrayList<>();
						list.add(pickedTime);
						setLayoutValue(position, list);
					}
				}
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00");
		if (showSpecificTime) {
			customDatePicker.showSpecificTime(true);
		} else {
			customDatePicker.showSpecificTime(false);
		}
		customDatePicker.setIsLoop(false);
		String time = tvContent.getText().toString();
		DateFormat format = new SimpleDateFormat(dateFormat, Locale.CHINA);
		String currentDateStr = format.format(new Date());
		StringBuffer sb = null;
		// The starting point is the shown text when it is valid in this format, otherwise the
		// current time; approval dates match because setDateShow shows them in the same
		// "yyyy-MM-dd HH:mm" pattern.
		if (TextUtils.isEmpty(time)) {
			sb = new StringBuffer(currentDateStr);
		} else {
			if (Util.isValidDateFormat(time, dateFormat)) {
				sb = new StringBuffer(time);
			} else {
				sb = new StringBuffer(currentDateStr);
			}
		}
		customDatePicker.show(sb.toString(), dateFormat);
	}

	/**
	 * 签名字段处理
	 */
	private void setSignature(TemplateBean.LayoutBean.FieldsBean fieldsBean,
			ViewHolderSign viewHolder, int position) {
		// Does nothing for a null bean, an empty value or a null first entry.
		if (fieldsBean == null || StringUtil.isListEmpty(fieldsBean.value)
				|| fieldsBean.value.get(0) == null) {
			return;
		}
		// The first value is serialized to JSON so the second overload can parse it as a
		// UserSignatureBean, whether it was stored as a bean or as parsed JSON.
		String info = FastJsonUtils.toJson(fieldsBean.value.get(0));
		boolean isWriteAble = isWriteable(fieldsBean);
		CustomClickListener listener = new CustomClickListener(viewHolder, position, fieldsBean,
				isWriteAble);
		setSignature(fieldsBean, info, viewHolder, position, listener);
	}

	/**
	 * 签名字段处理
	 */
	private void setSignature(TemplateBean.LayoutBean.FieldsBean fieldsBean, String info,
			ViewHolderSign viewHolder, int position, View.OnClickListener listener) {
		if (fieldsBean == null || TextUtils.isEmpty(info) || TextUtils.isEmpty(info)) {
			return;
		}
		// A parsed bean shows the signature image fetched by its workspace and user id with the
		// current token; a null result falls back to the add button with the given listener.
		UserSignatureBean bean = FastJsonUtils.fromJson(info, UserSignatureBean.class);
		boolean isWriteAble = isWriteable(fieldsBean);
		if (bean != null) {
			viewHolder.layoutAdd.setVisibility(View.GONE);
			viewHolder.ivSign.setVisibility(View.VISIBLE);
			if (!isWriteAble) {
				viewHolder.ivDel.setVisibility(View.GONE);
			} else {
				viewHolder.ivDel.setVisibility(View.VISIBLE);
				viewHolder.ivDel.setOnClickListener(listener);
			}
			String wsId = bean.wsId;
			String userId = bean.userId;
			String url = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}";
			url = MessageFormat.format(url, wsId, Constants.currentToken, userId);
			imageLoader.displayImage(url, viewHolder.ivSign, picOptions);
		} else {
			viewHolder.layoutAdd.setVisibility(View.VISIBLE);
			viewHolder.ivSign.setVisibility(View.GONE);
			viewHolder.ivDel.setVisibility(View.GONE);
			viewHolder.layoutAdd.setOnClickListener(listener);
		}
	}

	/**
	 * 签名字段处理
	 */
	private void setApproveSignature(TemplateBean.LayoutBean.FieldsBean fieldsBean, String info,
			ViewHolderApprove viewHolder, int position, View.OnClickListener listener) {
		if (fieldsBean == null || TextUtils.isEmpty(info) || TextUtils.isEmpty(info)) {
			return;
		}
		// Same handling as setSignature, bound to the approval holder.
		UserSignatureBean bean = FastJsonUtils.fromJson(info, UserSignatureBean.class);
		boolean isWriteAble = isWriteable(fieldsBean);
		if (bean != null) {
			viewHolder.layoutAdd.setVisibility(View.GONE);
			viewHolder.ivSign.setVisibility(View.VISIBLE);
			if (!isWriteAble) {
				viewHolder.ivDel.setVisibility(View.GONE);
			} else {
				viewHolder.ivDel.setVisibility(View.VISIBLE);
				viewHolder.ivDel.setOnClickListener(listener);
			}
			String wsId = bean.wsId;
			String userId = bean.userId;
			String url = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}";
			url = MessageFormat.format(url, wsId, Constants.currentToken, userId);
			imageLoader.displayImage(url, viewHolder.ivSign, picOptions);
		} else {
			viewHolder.layoutAdd.setVisibility(View.VISIBLE);
			viewHolder.ivSign.setVisibility(View.GONE);
			viewHolder.ivDel.setVisibility(View.GONE);
			viewHolder.layoutAdd.setOnClickListener(listener);
		}
	}

	/**
	 * Handles the sign-info reply for a signature row. With a stored signature name the signature
	 * is applied; without one the row is reset, a toast asks the user to set a signature, and the
	 * hosting details activity is asked to add one.
	 */
	private void setSign(String content, int position, ViewHolderSign viewHolder, boolean isCurrentUserSign, ViewHolderApprove holderApprove) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		UserSignatureBean bean = FastJsonUtils.fromJson(content, UserSignatureBean.class);
		if (bean != null) {
			if (bean.hasSignName) {
				setSignView(true, position, bean, viewHolder, isCurrentUserSign, holderApprove);
			} else {
				//本人签名 更新签名状态
				setSignView(false, position, null, viewHolder, isCurrentUserSign, holderApprove);
				ToastUtils.show(context, "您还没设置签名，请先设置签名");
				if (context instanceof FormDataTableDetailsActivity) {
					//原子表单主表
					((FormDataTableDetailsActivity) context).addSignature(position, viewHolder, this);
				}
				if (context instanceof FormDataTableRowDetailsActivity) {
					//原子表单子表
					((FormDataTableRowDetailsActivity) context).addSignature(position, viewHolder);
				}
			}
		}
	}

	/**
	 * Approval variant: with a signature it shows date and department, requests the department,
	 * then applies the signature; without one it hides them and hands off to addSignature on the
	 * host.
	 */
	private void setSignApprove(String content, int position, ViewHolderApprove viewHolder) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		UserSignatureBean bean = FastJsonUtils.fromJson(content, UserSignatureBean.class);
		if (bean != null) {
			if (bean.hasSignName) {
				viewHolder.tvDate.setVisibility(View.VISIBLE);
				viewHolder.tvDep.setVisibility(View.VISIBLE);
				// The department request is asynchronous; setUserDepInfo fills the department line
				// and value[3] when it returns.
				getUserDepInfo(position, viewHolder);
				setSignView(true, position, bean, null, true, viewHolder);
			} else {
				viewHolder.tvDate.setVisibility(View.GONE);
				viewHolder.tvDep.setVisibility(View.GONE);
				//本人签名 更新签名状态
				setSignView(false, position, null, null, true, viewHolder);
				ToastUtils.show(context, "您还没设置签名，请先设置签名");
				if (context instanceof FormDataTableDetailsActivity) {
					//原子表单主表
					((FormDataTableDetailsActivity) context).addSignature(position, viewHolder, this);
				}
				if (context instanceof FormDataTableRowDetailsActivity) {
					//原子表单子表
					((FormDataTableRowDetailsActivity) context).addSignature(position, viewHolder);
				}
			}
		}
	}

    /**
     * Stored as value[1] of an approval row or as the single value of a signature row; it names
     * the current workspace and user and the signature's revision.
     */
    public static class SignBean implements Serializable {
        public String wsId;
        public String userId;
        public String revisionId;
    }

    /**
     * isAdd with a bean applies the current user's signature; otherwise it clears it. isApprove
     * with a non-null approval holder picks the approval handling, other calls use holderSign.
     * index must be a valid position.
     */
    public void setSignView(boolean isAdd, int index, UserSignatureBean bean, ViewHolderSign holderSign, boolean isApprove, ViewHolderApprove holderApprove) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(index);
        if (isAdd && null != bean) {
            SignBean signBean = new SignBean();
            signBean.wsId = Constants.getWorkspaceId();
            signBean.userId = Constants.currentUserId;
            signBean.revisionId = bean.revisionId;
            if (isApprove && null != holderApprove) {
                // Sets value[1] only when the value already has three entries.
                setApproveSign(index, signBean);

                String urlSign = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                        Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                imageLoader.displayImage(urlSign, holderApprove.ivSign, picOptions);
                // The signing time is now: shown as "yyyy年-MM月-dd日" and stored in value[2] as
                // milliseconds, so signing also dates the approval.
                long time = System.currentTimeMillis();
                String date = DateUtil.getDateString(time, "yyyy年-MM月-dd日");
                holderApprove.tvDate.setText(date);

                // value[2] 为签批日期
                List<Object> list = itemBean.value;
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    list.set(2, time);
                    setLayoutValue(index, list);
                }
            } else {
                // A signature row's value becomes [SignBean]; with a null holder nothing changes.
                if (null != holderSign) {
                    holderSign.ivSign.setVisibility(View.VISIBLE);
                    holderSign.ivDel.setVisibility(View.VISIBLE);
                    holderSign.layoutAdd.setVisibility(View.GONE);

                    String urlSign = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                            Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                    imageLoader.displayImage(urlSign, holderSign.ivSign, picOptions);
                    List<Object> list = new ArrayList<>();
                    list.add(signBean);
                    setLayoutValue(index, list);
                }
            }

        } else {
            if (isApprove && null != holderApprove) {
                holderApprove.ivSign.setVisibility(View.GONE);
                holderApprove.ivDel.setVisibility(View.GONE);
                holderApprove.tvDate.setVisibility(View.GONE);
                holderApprove.layoutAdd.setVisibility(View.VISIBLE);
                setApproveSign(index, null);
                // Clears the department to an object whose id and name are the Boolean false,
                // which verifyApproveInput treats as no department.
                setApproveDep(index, false, false);
                List<Object> list = itemBean.value;
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    // A date of 0 reads as unset wherever dates are checked with > 0.
                    list.set(2, 0);
                    setLayoutValue(index, list);
                }

            } else {
                holderSign.ivSign.setVisibility(View.GONE);
                holderSign.ivDel.setVisibility(View.GONE);
                holderSign.layoutAdd.setVisibility(View.VISIBLE);
                // Clearing a signature row leaves an empty value, which verifyInput reports as
                // missing for a required field.
                setLayoutValue(index, new ArrayList<Object>());
            }
        }

    }

    /**
     * 附件 AttachmentPic
     */
    public void setAddAttachMap(TemplateBean.AttachmentBean bean, int index) {
        // Appends the uploaded attachment to this field's list, stamps it with the current user,
        // stores the list under the field id and, when a template is set, sends the updated
        // UploadData to the server.
        if (null == bean || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        boolean isHasAttach = isHasAttach(itemBean);
        String fieldId = itemBean.id;
        List<TemplateBean.AttachmentBean> beanList = new ArrayList<>();
        if (isHasAttach) {
            // getAttachs returns the list held in the map, so adding to it changes the stored list
            // itself.
            beanList = getAttachs(fieldId);
        }
        if (null == beanList) {
            beanList = new ArrayList<>();
        }
        bean.userId = Constants.currentUserId;
        bean.userName = displayName;
        beanList.add(bean);
        // Putting the list back also covers a field that had no list yet.
        attachMap.put(fieldId, beanList);
        if (null == templateBean) {
            return;
        }
        templateBean.UploadData = attachMap;
        // The reply flag FLAG_UPDATE_ATTACH leads to notifyDataSetChanged, which redraws the row
        // with the new attachment.
        UpdateAttachToCase(index);
    }

    /**
     * Removes the attachment whose fileId equals xzAttachId from the stored list, then sends the
     * updated UploadData when a template is set.
     */
    private void setDelAttachMap(String xzAttachId, int index) {
        if (TextUtils.isEmpty(xzAttachId) || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        boolean isHasAttach = isHasAttach(itemBean);
        String fieldId = itemBean.id;
        if (isHasAttach && !StringUtil.isListEmpty(getAttachs(fieldId))) {
            List<TemplateBean.AttachmentBean> beanList = getAttachs(fieldId);
            // Only the first match is removed.
            for (TemplateBean.AttachmentBean attachmentBean : beanList) {
                if (xzAttachId.equals(attachmentBean.fileId)) {
                    beanList.remove(attachmentBean);
                    break;
                }
            }
        }
        if (null == templateBean) {
            return;
        }
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(index);
    }

    /**
     * 选人 UserSelect
     *
     * @param isDep 部门还是人
     */
    public void setAddUserMap(TemplateBean.UserSelectBean.UserSelecteDetails dataEntity, int index, boolean isDep) {
        // Adds a department or user to the field's selection, creating the bean and lists as
        // needed, stores it under the field id and, when a template is set, sends the updated
        // selection.
        if (null == dataEntity || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        String fieldId = itemBean.id;
        TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldId);
        if (null == userSelectBean) {
            userSelectBean = new TemplateBean.UserSelectBean();
        }
        List<TemplateBean.UserSelectBean.UserSelecteDetails> depList = userSelectBean.DepSelectedData;
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userList = userSelectBean.UserSelectedData;
        if (null == depList) {
            depList = new ArrayList<>();

        }
        if (null == userList) {
            userList = new ArrayList<>();
        }

        if (isDep) {
            depList.add(dataEntity);
        } else {
            userList.add(dataEntity);
        }
        userSelectBean.DepSelectedData = depList;
        userSelectBean.UserSelectedData = userList;

        userMap.put(fieldId, userSelectBean);
        if (null == templateBean) {
            return;
        }
        templateBean.UserSelectObjData = userMap;
        UpdateUserSelectToCase(index);
    }

    /**
     * Removes a selected department, matched by depid, or user, matched by id. Without a template
     * id the list is just redrawn; with one, the change is sent and its reply redraws.
     */
    private void setDelUserMap(String userId, int index, boolean isDep) {
        if (TextUtils.isEmpty(userId) || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        boolean isHasSel = isHasUserSelect(itemBean);
        if (isHasSel && null != getUserBean(itemBean.id)) {
            TemplateBean.UserSelectBean userSelectBean = getUserBean(itemBean.id);
            List<TemplateBean.UserSelectBean.UserSelecteDetails> depList = userSelectBean.DepSelectedData;
            List<TemplateBean.UserSelectBean.UserSelecteDetails> userList = userSelectBean.UserSelectedData;

            if (isDep && !StringUtil.isListEmpty(depList)) {
                for (TemplateBean.UserSelectBean.UserSelecteDetails dataEntity : depList) {
                    if (userId.equals(dataEntity.depid)) {
                        depList.remove(dataEntity);
                        break;
                    }
                }
            }
            if (!isDep && !StringUtil.isListEmpty(userList)) {
                for (TemplateBean.UserSelectBean.UserSelecteDetails dataEntity : userList) {
                    if (userId.equals(dataEntity.id)) {
                        userList.remove(dataEntity);
                        break;
                    }
                }
            }
        }

        if (null == templateBean) {
            return;
        }
        templateBean.UserSelectObjData = userMap;
        if (TextUtils.isEmpty(templateId)) {
            notifyDataSetChanged();
        } else {
            UpdateUserSelectToCase(index);
        }
    }

    // value[1] 为签名，未签名时为 false
    private void setApproveSign(int index, SignBean bean) {
        // value[1] is set only when the value already has three entries; a null bean stores the
        // Boolean false.
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(index);
        if (null == itemBean) {
            return;
        }
        List<Object> list = itemBean.value;
        if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
            if (null == bean) {
                list.set(1, false);
            } else {
                list.set(1, bean);
            }
            setLayoutValue(index, list);
        }

    }

    // value[3] 为部门信息，没有时追加
    private void setApproveDep(int index, Object id, Object name) {
        // Writes the department as an object with id and name into value[3]. Example: [text, sign,
        // date] becomes [text, sign, date, {id, name}]; in a longer list the entry at index 3 is
        // replaced.
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(index);
        if (null == itemBean) {
            return;
        }
        List<Object> list = itemBean.value;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
            if (list.size() == 3) {
                list.add(3, jsonObject);
            }
            if (list.size() >= 4) {
                list.set(3, jsonObject);
            }
            setLayoutValue(index, list);
        }
    }

    /**
     * 根据用户id获取用户部门信息
     */
    public void getUserDepInfo(int index, ViewHolderApprove holder) {
        // Requests the current user's member record with department ancestors; the reply reaches
        // setUserDepInfo through FLAG_USER_INFO together with the approval holder.
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String url = MessageFormat.format("https://api.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true",
                Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(FLAG_USER_INFO, index, holder, true);
        okHttpUtils.enqueueAsyGet(url, "user profile", new OkHttpCallBack(context, response), true);
    }

    private void setUserDepInfo(String userInfo, int index, ViewHolderApprove holder) {
        if (TextUtils.isEmpty(userInfo)) {
            return;
        }
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(userInfo);
            // The reply must hold a "member" string; a missing key makes getString throw, which is
            // caught below.
            if (TextUtils.isEmpty(jsonObject.getString("member"))) {
                return;
            }
            UserBean bean = FastJsonUtils.fromJson(jsonObject.getString("member"), UserBean.class);
            if (null == bean) {
                return;
            }
            if (StringUtil.isListEmpty(bean.getDepartmentAncestors())) {
                return;
            }
            depList = bean.getDepartmentAncestors();
            // The last ancestor is taken as the department. Example: ancestors [company, division,
            // team] give team.
            UserBean.DepartmentAncestorsBean depBean = depList.get(depList.size() - 1);
            if (null != depBean) {
                holder.tvDep.setVisibility(View.VISIBLE);
                holder.tvDep.setText(depBean.getName());
                setApproveDep(index, depBean.getId(), depBean.getName());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is a list of users; the first one's display name is kept for stamping attachments.
     */
    private void handlerUserInfo(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        List<UserBean> beanList = FastJsonUtils.parseJsonToEntityList(content, UserBean.class);
        if (StringUtil.isListEmpty(beanList)) {
            return;
        }
        UserBean bean = beanList.get(0);
        if (null != bean) {
            displayName = bean.getDisplayName();
        }
    }

    private void closeBottomDialog() {
        if (null != mBottomDialog) {
            mBottomDialog.dismiss();
        }
    }

    /**
     * Camera result: the photo is watermarked before upload.
     */
    public void activityResultPhoto(int index, String path) {
        this.path = path;
        if (TextUtils.isEmpty(this.path)) {
            return;
        }
        waterMaskImage(index);
    }

    /**
     * 处理关联相册返回值
     */
    public void activityResultChoosePic(Intent data, int index) {
        // Gallery result: the path is resolved from the returned intent, then the picture is
        // watermarked and uploaded.
        path = PictureUtil.choosePicPath(context, data);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        waterMaskImage(index);
    }

    /**
     * Files chosen from storage are uploaded as they are, without a watermark.
     */
    public void activityResultSelectSDFile(String path, int index) {
        this.path = path;
        if (TextUtils.isEmpty(this.path)) {
            return;
        }
        uploadingImage(index);
    }

    public boolean isFieldChanged() {
        return isFieldChanged;
    }

    /**
     * 处理图片，加水印后保存并上传
     */
    private void waterMaskImage(int index) {
        if (TextUtils.isEmpty(this.path)) {
            return;
        }
        Bitmap bitmap = null;
        try {
            // The source file is decoded in full into memory before scaling.
            FileInputStream inputStream = new FileInputStream(this.path);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            int paintWidth = bitmap.getWidth();
            int paintHeight = bitmap.getHeight();
            // Text and icon sizes come from the mean of the width and height after scaling to
            // screen width, so they match the bitmap they are drawn on. For example, a 4000x3000
            // photo on a 1080-wide screen gives avg 945.
            int avg = (int) ((paintWidth + paintHeight) / 2f * SystemUtil.getScreenWidth(context) / paintWidth);
            // With the example avg of 945, time and location text get about 42.5, the workspace
            // name about 56.7 and the location icon about 113.4.
            double fixAvg = avg * 0.045;
            double textFixAvg = avg * 0.06;
            double locationFixAvg = avg * 0.12;

            // The photo is scaled to screen width keeping its aspect ratio, since scaleY works out
            // equal to scale. Example: 4000x3000 on a 1080-wide screen uses 0.27 and gives
            // 1080x810.
            float picWidth = SystemUtil.getScreenWidth(context);
            float scale = picWidth / paintWidth;
            float picHeight = paintHeight;
            float picScaleHeight = scale * picHeight;
            float scaleY = picScaleHeight / picHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scaleY);

            Bitmap targetBitmap = Bitmap.createBitmap(bitmap, 0, 0, paintWidth, paintHeight, matrix, true);
            if (targetBitmap != null) {
                // 获取当前时间
                long currentTime = System.currentTimeMillis();
                String sDate = DateUtil.getDateString(currentTime, "yyyyMMdd HH:mm:ss");

                // Location comes from the hosting map activity, whose location updates were
                // started when the picture or photo was requested; an empty location shows no
                // location text.
                String location = ((XieZhuMapBaseActivity) context).locationStr;
                String workspaName = Constants.currentWorkspaceName;
                WaterMaskView waterMask = new WaterMaskView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                waterMask.setLayoutParams(params);
                waterMask.setWorkspceName(workspaName, (float) textFixAvg);
                waterMask.setTimeText(sDate, (float) fixAvg);
                if (TextUtils.isEmpty(location)) {
                    waterMask.setLocationText("", (float) fixAvg);
                    waterMask.setLocationImg(-1, (int) locationFixAvg);
                } else {
                    waterMask.setLocationText(location, (float) fixAvg);
                    waterMask.setLocationImg(R.drawable.icon_location, (int) locationFixAvg);
                }
                Bitmap waterMaskBitmap = WaterMaskUtil.convertViewToBitmap(waterMask);

                // The watermark bitmap is drawn at the bottom right of the scaled photo.
                targetBitmap = WaterMaskUtil.createWaterMaskRightBottom(context, targetBitmap, waterMaskBitmap, 0, 0);

                // Each save is named by the current milliseconds, under the app's watermask image
                // folder.
                String photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator + "watermask"
                        + File.separator + System.currentTimeMillis() + ".jpg";

                // path now points to the watermarked copy, so the upload sends that file; location
                // updates are stopped afterwards.
                path = PictureUtil.savePhoto(context, targetBitmap, photoPath);
                ((XieZhuMapBaseActivity) context).stopLocation();

                uploadingImage(index);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the file at path to the file endpoint of the instance named by templateId. Nothing
     * is sent when the file is missing or empty, since File.length() returns 0 then.
     */
    private void uploadingImage(final int index) {
        if (TextUtils.isEmpty(this.path)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        File file = new File(this.path);
        map.put("fileName", file.getName());
        long fileLen = 0;
        try {
            fileLen = file.length();
            map.put("position", "0");
            map.put("size", fileLen + "");
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (fileLen > 0) {
            ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
            String url = MessageFormat.format("https://app.example/form/api/instance/{0}/file", templateId);
            // The reply carries the new attachment, which FLAG_UPLOAD_ATTACH passes to
            // setAddAttachMap for the field at index.
            CustomResponse response = new CustomResponse(FLAG_UPLOAD_ATTACH, index);
            okHttpUtils.uploadCommonFile(url, file, "", fileLen, new OkHttpCallBack(context, response));

        }
    }

    /**
     * On failure it stores false for the red mark and names the field in a toast.
     */
    private boolean verifyAttachInput(TemplateBean.LayoutBean.FieldsBean itemBean) {
        boolean result = isHasAttach(itemBean);
        if (!result) {
            inputMap.put(itemBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + itemBean.title);
        }

        return result;
    }

    /**
     * Checks fields in order and stops at the first missing one: the check names it in a toast
     * and, except for markups, stores false for it, then the list redraws so the row turns red.
     * Example: A filled and B empty give a toast for B only.
     */
    public boolean verifyInput() {
        allLayouts = getData();
        boolean result = true;
        if (StringUtil.isListEmpty(allLayouts)) {
            return result;
        }
        for (int i = 0; i < allLayouts.size(); i++) {
            TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(i);
            String type = itemBean.type;
            boolean isSelect = isWriteable(itemBean);

            // Read-only, optional and Label fields are never checked.
            if (isSelect && !"Label".equals(type) && 1 == itemBean.required) {

                if ("Attachment".equals(type) || "AttachmentPic".equals(type)) {
                    result = verifyAttachInput(itemBean);
                } else if ("RangeDate".equals(type)) {
                    result = verifyDateRangeInput(itemBean);
                } else if ("Markup".equals(type)) {
                    result = verifyMarkup(itemBean);
                } else if ("ApprovalSign".equals(type)) {
                    result = verifyApproveInput(itemBean);
                } else {
                    TemplateBean.LayoutBean.FieldsBean bean = allLayouts.get(i);
                    // A value counts as empty when the list is empty or holds a single blank
                    // entry. A user select counts as empty when userMap holds no selection for it.
                    if ("UserSelect".equals(type) ? !isHasUserSelect(bean) : (StringUtil.isListEmpty(bean.value) || (bean.value.size() == 1 && TextUtils.isEmpty(bean.value.get(0).toString())))) {
                        ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + bean.title);
                        inputMap.put(itemBean.id, false);
                        result = false;
                    }
                }
            }
            // Returning on the first failure leaves later fields unchecked, so only one toast
            // appears per attempt.
            if (!result) {
                notifyDataSetChanged();
                return result;
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 17;
    }

    /**
     * 是否有附件
     */
    private boolean isHasAttach(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        boolean isHasAttach = false;
        String fieldId = fieldsBean.id;
        // True only when a non-empty list is stored under this field's id.
        if (null != attachMap && attachMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = attachMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    if (!StringUtil.isListEmpty(attachMap.get(key))) {
                        isHasAttach = true;
                        break;
                    }
                }
            }
        }
        return isHasAttach;

    }

    /**
     * 是否有用户选择
     */
    private boolean isHasUserSelect(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        // True only when the stored bean holds at least one department or user.
        boolean isHasUserSelect = false;
        String fieldId = fieldsBean.id;
        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = userMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    if (null != userMap.get(key)) {
                        TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> depInfos = userSelectBean.DepSelectedData;
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> userInfos = userSelectBean.UserSelectedData;
                        int count = 0;
                        if (!StringUtil.isListEmpty(depInfos)) {
                            count += depInfos.size();
                        }
                        if (!StringUtil.isListEmpty(userInfos)) {
                            count += userInfos.size();
                        }
                        if (count > 0) {
                            isHasUserSelect = true;
                            break;
                        }

                    }
                }
            }
        }
        return isHasUserSelect;

    }

    private boolean verifyDateRangeInput(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        // Needs at least two entries; the entries are not checked as dates here.
        if (StringUtil.isListEmpty(fieldsBean.value) || 2 > fieldsBean.value.size()) {
            inputMap.put(fieldsBean.id, false);
            ToastUtils.show(context,context.getResources().getString(R.string.tip_input) + fieldsBean.title);
            return false;
        }
        return true;
    }

    /**
     * Nothing in this adapter adds markups, so a required empty markup field only gets a toast
     * pointing to the web page, and no entry is stored in inputMap.
     */
    private boolean verifyMarkup(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        boolean allowOprate = false;
        String fieldId = fieldsBean.id;

        List<TemplateBean.MarkupDetailsBean> allMarkupModels = new ArrayList<TemplateBean.MarkupDetailsBean>();
        if (null != markupMap && markupMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = markupMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    TemplateBean.MarkupBean model = markupMap.get(key);
                    if (null != model) {
                        List<TemplateBean.MarkupDetailsBean> MarkupModels = model.MarkupModelArr;
                        List<TemplateBean.MarkupDetailsBean> MarkupDocs = model.MarkupDocArr;
                        if (!StringUtil.isListEmpty(MarkupDocs)) {
                            allMarkupModels.addAll(MarkupDocs);
                        }
                        if (!StringUtil.isListEmpty(MarkupModels)) {
                            allMarkupModels.addAll(MarkupModels);
                        }
                        allowOprate = !StringUtil.isListEmpty(allMarkupModels);
                        break;

                    }
                }
            }
        }
        if (!allowOprate) {
            ToastUtils.show(context,fieldsBean.title + "未填写，请至网页端填写");
        }
        return allowOprate;

    }

    /**
     * Checks comment, signature, date and department in that order, skipping hidden parts; after
     * one part fails the later ones are not examined. Example: text "ok", a signature, a shown
     * date and value[2] of 0 fail at the date.
     */
    private boolean verifyApproveInput(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        List<Object> value = fieldsBean.value;
        boolean hideIdea = fieldsBean.getBooleanOfWebSettings("hideIdea");
        boolean hideSign = fieldsBean.getBooleanOfWebSettings("hideSign");
        boolean hideDate = fieldsBean.getBooleanOfWebSettings("hideDate");
        boolean hideDep = fieldsBean.getBooleanOfWebSettings("hideDep") || hideSign;
        boolean isFilled = true;
        // The comment is needed unless hideIdea is set; a missing or blank first value fails.
        if (hideIdea || (!hideIdea && !StringUtil.isEmpty(StringUtil.isListEmpty(value) ? "" : value.get(0).toString())))// 审批
        {
            isFilled = true; // 有填意见或者允许不填
        } else {
            isFilled = false;
        }
        if (isFilled && !hideSign) {
            // A signature is any value[1] other than null or the text "false".
            Object signValue = (null != value && value.size() > 1) ? value.get(1) : null;
            boolean hasSign = null != signValue && !"false".equalsIgnoreCase(signValue.toString());

            if (hasSign && isFilled) {
                isFilled = true;
            } else {
                isFilled = false;
            }
        }

        if (isFilled && !hideDate) {
            // A date needs a numeric value[2] above 0.
            boolean hasDate = null != value && value.size() > 2 && !TextUtils.isEmpty(value.get(2).toString())
                    && StringUtil.isNumeric(value.get(2).toString()) && Long.parseLong(value.get(2).toString()) > 0;

            if (hasDate && isFilled) {
                isFilled = true;
            } else {
                isFilled = false;
            }
        }

        if (isFilled && !hideDep) {
            boolean hasDep = false;
            try {
                // value[3] must be a fastjson JSONObject whose id is not "false"; anything else,
                // or a missing entry, counts as no department.
                if (null != value && value.size() > 3) {
                    hasDep = !"false".equals(((JSONObject) value.get(3)).get("id").toString());
                }
            } catch (Exception e) {
                hasDep = false;
            }
            if (hasDep && isFilled) {
                isFilled = true;
            } else {
                isFilled = false;
            }
        }
        // A failed approval check stores false so the row's parts are painted red on the next
        // bind, and names the field in a toast.
        if (!isFilled) {
            inputMap.put(fieldsBean.id, false);
            ToastUtils.show(context,context.getResources().getString(R.string.tip_input) + fieldsBean.title);
        }
        return isFilled;

    }

    /**
     * Returns the list stored in attachMap for the id itself, a new empty list when there is none,
     * and null when null is stored.
     */
    private List<TemplateBean.AttachmentBean> getAttachs(String fieldId) {
        List<TemplateBean.AttachmentBean> attachs = new ArrayList<TemplateBean.AttachmentBean>();
        if (null != attachMap && attachMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = attachMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    attachs = attachMap.get(key);
                    break;
                }
            }
        }
        return attachs;
    }

    /**
     * Returns the stored selection bean for the id, or null when the id has none.
     */
    private TemplateBean.UserSelectBean getUserBean(String fieldId) {
        List<TemplateBean.UserSelectBean.UserSelecteDetails> selectDetails = new ArrayList<TemplateBean.UserSelectBean.UserSelecteDetails>();
        if (null != userMap && userMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = userMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                    if (null != userSelectBean && !StringUtil.isListEmpty(userSelectBean.DepSelectedData)) {
                        selectDetails.addAll(userSelectBean.DepSelectedData);
                    }
                    if (null != userSelectBean && !StringUtil.isListEmpty(userSelectBean.UserSelectedData)) {
                        selectDetails.addAll(userSelectBean.UserSelectedData);
                    }
                    return userSelectBean;
                }
            }
        }
        return null;
    }

    /**
     * 更新测墨和文档到case
     */
    private void UpdateAttachToCase(int pos) {
        // 显示Dialog
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));

        // Only _id and UploadData are serialized, so the PUT carries the attachments and the
        // template id but not the rest of the template.
        SimplePropertyPreFilter ft = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UploadData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, ft);

        String url;
        // Component forms go to the component endpoint, all other hosts to the instance endpoint.
        if (context instanceof FormComponentActivity)
            url = "https://forms.example/form/api/instance/component";
        else
            url = "https://forms.example/form/api/instance";
        // The reply flag FLAG_UPDATE_ATTACH redraws the list.
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_UPDATE_ATTACH, pos)), true);
    }

    /**
     * 更新用户选择到case
     */
    private void UpdateUserSelectToCase(int pos) {
        // 显示Dialog
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));

        // Same as the attachment update, but only _id and UserSelectObjData are sent and the reply
        // uses FLAG_UPDATE_USER.
        SimplePropertyPreFilter ft = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, ft);

        String url;
        if (context instanceof FormComponentActivity)
            url = "https://forms.example/form/api/instance/component";
        else
            url = "https://forms.example/form/api/instance";

        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_UPDATE_USER, pos)), true);
    }

    /**
     * 删除附件
     */
    private void delAttach(String fileId, int pos) {
        // Needs both a file id and a template id; a successful reply removes the file locally
        // through setDelAttachMap.
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(templateId)) {
            return;
        }

        // 显示Dialog
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_delete));

        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file/{1}", templateId, fileId);
        String params = "";
        okHttpUtils.enqueueAsyDelete(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_DEL_ATTACH, pos, fileId)), true);
    }

    /**
     * Handles the bottom dialog's choices for the field at pos; each branch closes the dialog
     * first, then asks the hosting activity for a picture, a file or a photo.
     */
    class AccachOnClickListener implements android.view.View.OnClickListener {
        private int pos;

        public AccachOnClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_zero:
                    closeBottomDialog();
                    // Location is started before a picture or photo is requested, so
                    // waterMaskImage can stamp it; waterMaskImage stops it after saving.
                    if (context instanceof FormDataTableDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDataTableDetailsActivity) context).choosePic(pos,FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDataTableRowDetailsActivity) context).choosePic(pos);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormComponentActivity) context).choosePic(pos);
                    }
                    break;
                case R.id.tv_first:
                    closeBottomDialog();
                    if (context instanceof FormDataTableDetailsActivity) {
                        ((FormDataTableDetailsActivity) context).selectFile(pos,FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((FormDataTableRowDetailsActivity) context).selectFile(pos);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).selectFile(pos);
                    }
                    break;
                case R.id.tv_second:
                    closeBottomDialog();
                    // Storage browsing opens only when an SD card is present; the activity is
                    // started for REQUEST_CODE_SELECT_SDFILE with the field position in the "pos"
                    // extra.
                    if (Util.sdCardIsExsit()) {
                        Intent intent = new Intent();
                        intent.setClass(context, UploadSDFileActivity.class).putExtra("isResultActivity", true).putExtra("pos", pos);

                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SELECT_SDFILE);

                    }
                    break;
                case R.id.tv_forth:
                    closeBottomDialog();
                    if (context instanceof FormDataTableDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDataTableDetailsActivity) context).tokePhoto(pos,FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDataTableRowDetailsActivity) context).tokePhoto(pos);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormComponentActivity) context).tokePhoto(pos);
                    }
                    break;
                case R.id.dialog_bottom_list_cancel:
                    closeBottomDialog();
                    break;
            }
        }
    }

    /**
     * Carries the request's flag and the context the reply needs (position, holders, file id);
     * each constructor fills the fields one flag uses.
     */
    class CustomResponse implements IOkHttpResponse {

        private XieZhuBaseAdapter adapter;

        private int flag;
        private int pos;
        private ViewHolderSign viewHolderSign;
        ViewHolderApprove viewHolderApprove;
        private String fileId;
        private boolean isApprove;
        private boolean isTopDep;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, int pos) {
            this.flag = flag;
            this.pos = pos;
        }

        public CustomResponse(int flag, int pos, boolean isTopDep) {
            this.flag = flag;
            this.pos = pos;
            this.isTopDep = isTopDep;
        }

        /**
         * The two holder overloads differ by parameter type, so the caller's static holder type
         * chooses which holder field is filled.
         */
        public CustomResponse(int flag, int pos, ViewHolderSign viewHolderSign, boolean isApprove) {
            this.flag = flag;
            this.pos = pos;
            this.viewHolderSign = viewHolderSign;
            this.isApprove = isApprove;
        }

        public CustomResponse(int flag, int pos, ViewHolderApprove viewHolderApprove, boolean isApprove) {
            this.flag = flag;
            this.pos = pos;
            this.viewHolderApprove = viewHolderApprove;
            this.isApprove = isApprove;
        }

        public CustomResponse(int flag, int pos, String fileId) {
            this.flag = flag;
            this.pos = pos;
            this.fileId = fileId;
        }

        /**
         * Any failure dismisses the progress dialog and shows the generic failure toast, whatever
         * the flag.
         */
        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(context, context.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            LogMgr.d("******onResponseSuccess");
            // data is the reply's payload as text, or empty when the body or payload is missing.
            String data = (null == httpResponseBody || null == httpResponseBody.getData() || TextUtils.isEmpty(httpResponseBody.getData().toString()))
                    ? "" : httpResponseBody.getData().toString();
            switch (flag) {
                // A successful delete removes the file locally and sends the updated UploadData.
                case FLAG_DEL_ATTACH:
                    setDelAttachMap(fileId, pos);
                    break;
                case FLAG_UPLOAD_ATTACH:
                    // An upload reply without data changes nothing.
                    if (TextUtils.isEmpty(data))
                        return;

                    // The attachment is stamped here and again, with the same values, in
                    // setAddAttachMap.
                    TemplateBean.AttachmentBean attachBean = FastJsonUtils.fromJson(data, TemplateBean.AttachmentBean.class);
                    attachBean.userId = Constants.currentUserId;
                    attachBean.userName = displayName;
                    setAddAttachMap(attachBean, pos);
                    break;
                // Both update replies only redraw, so rows rebuild from the maps already changed
                // locally.
                case FLAG_UPDATE_ATTACH:
                case FLAG_UPDATE_USER:
                    notifyDataSetChanged();
                    break;
                // isApprove picks approval or plain signature handling; see initProfile and
                // initProfileApprove.
                case FLAG_GET_SIGN:
                    if (isApprove)
                        setSignApprove(data, pos, viewHolderApprove);
                    else
                        setSign(data, pos, viewHolderSign, isApprove, null);
                    break;
                case FLAG_USER_INFO:
                    setUserDepInfo(data, pos, viewHolderApprove);
                    break;
                case FLAG_MEMBER_INFO:
                    handlerUserInfo(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 选择框
     */
    class SelectAdapter extends XieZhuBaseAdapter<SpinnerBean> {
        private Context context;
        private int flag = -1;

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public SelectAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Option rows hide the file icon and center the option text.
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final SpinnerBean bean = (SpinnerBean) getItem(position);
            if (bean != null) {
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(bean.value);
                holder.tvFilename.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.CENTER_HORIZONTAL);
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }
    }

    /**
     * 图片
     */
    public class PictureAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Position of the form row; handed to every PicListener so add and delete reach the right
         * field.
         */
        private int layoutPos;
        /**
         * When false, the add cell of a writable field takes the plain gray background; when true
         * the background is left as the cell had it.
         */
        private boolean isHignLight;
        private boolean isWritable = true;
        /**
         * With isWritable false and this true, the add cell is hidden.
         */
        private boolean isHasAttach;

        private TemplateBean.LayoutBean.FieldsBean layout;

        public void setHignLight(boolean isHignLight) {
            this.isHignLight = isHignLight;
            notifyDataSetChanged();
        }

        public void isWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public void isHasAttach(boolean isHasAttach) {
            this.isHasAttach = isHasAttach;
        }

        public PictureAdapter(Context context, int layoutPos, TemplateBean
                .LayoutBean.FieldsBean layout) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.layoutPos = layoutPos;
            this.layout = layout;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            private RelativeLayout layPic;
            private RoundImageView image;
            private ImageView ivDel;
            private LinearLayout layAdd;

        }

        // 末尾多出一格作为添加按钮
        @Override
        public int getCount() {
            // The count is one above the base adapter's, and the last position is the add cell.
            // Example: with two attachments positions 0 and 1 are pictures and position 2 adds.
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                // Unlike the outer rows, the cell is inflated against its parent with attachToRoot
                // false, so the grid's layout params apply.
                convertView = inflater.inflate(R.layout.item_form_picture_item, parent, false);
                holder = new ViewHolder();
                holder.image = (RoundImageView) convertView.findViewById(R.id.iv_pic);
                holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
                holder.layAdd = (LinearLayout) convertView.findViewById(R.id.lay_add_pic);
                holder.layPic = (RelativeLayout) convertView.findViewById(R.id.layout_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == getCount() - 1) {
                holder.layAdd.setVisibility(View.VISIBLE);
                holder.layPic.setVisibility(View.GONE);

                // Read-only with attachments hides the add cell; read-only without attachments
                // shows it disabled, and its click only shows the not-editable toast.
                if (!isWritable && isHasAttach) {//无权，且有附件
                    holder.layAdd.setVisibility(View.GONE);
                } else {
                    holder.layAdd.setVisibility(View.VISIBLE);
                    if (!isWritable) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_gray_disable));
                    } else if (!isHignLight) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_white_gray));
                    }
                }
                // The add cell's click checks writability, saves a draft first when there is no
                // template id, and otherwise offers only the first two sources.
                holder.layAdd.setOnClickListener(new PicListener(layoutPos, null, layout,
                        isWritable));
                if (isWritable) {
                    // Writable add cells turn red after a failed check and gray otherwise.
                    if (inputMap.containsKey(layout.id) && !inputMap.get(layout.id)) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_white_red));
                    } else {
                        inputMap.put(layout.id, true);
                        if (!isWritable) {
                            holder.layAdd.setBackground(context.getResources().getDrawable(R
                                    .drawable.bg_btn_gray_disable));
                        } else {
                            holder.layAdd.setBackground(context.getResources().getDrawable(R
                                    .drawable.bg_btn_white_gray));
                        }
                    }
                }
            } else {

                final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);

                if (bean != null) {
                    holder.layAdd.setVisibility(View.GONE);
                    holder.layPic.setVisibility(View.VISIBLE);

                    // Thumbnails are fetched by workspace and file id with the current token.
                    String url = MessageFormat.format("https://app.example/form/api/thumbnail/{0}/{1}?access_token={2}",
                            Constants.getWorkspaceId(), bean.fileId, Constants.currentToken);
                    imageLoader.displayImage(url, holder.image, picOptions);
                    // Tapping a picture opens it, as a file list when it is a folder; the delete
                    // icon removes it from the field.
                    holder.layPic.setOnClickListener(new PicListener(layoutPos, bean));

                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * 附件
     */
    class AttachAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private int layoutPos;
        private boolean isWritable;

        public void setIsWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public AttachAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout
                        .item_common_layout_small_icon, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivIcon = (ImageView) view.findViewById(R.id.iv_file_icon);
                holder.ivDel = (ImageView) view.findViewById(R.id.iv_check);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            /* 设置文件名 */
            final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
            if (bean != null) {
                String fileName = bean.fileName;//文件名
                if (!TextUtils.isEmpty(fileName)) {
                    holder.tvFilename.setText(bean.fileName.trim());
                    holder.tvFilename.setOnClickListener(new PicListener(layoutPos, bean));
                    // Folders get the folder icon; files get an icon chosen by their lower-cased
                    // suffix.
                    if (bean.isFolder) {
                        holder.ivIcon.setImageResource(R.drawable.icon_folder);
                    } else {
                        // The suffix is the text after the last dot. Example: "Report.PDF" gives
                        // "pdf"; a name without a dot gives the whole name.
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
                                fileName.length());
                        suffix = suffix.toLowerCase();
                        //获取文件后缀,通过后缀 设置文件图片
                        holder.ivIcon.setImageResource(Util.getFileIcon(suffix));
                    }
                    // On writable rows the iv_check view serves as the delete button.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivIcon;
            ImageView ivDel;
        }
    }

    /**
     * 选人控件
     */
    class UserSelectAdapter extends XieZhuBaseAdapter<TemplateBean.UserSelectBean
            .UserSelecteDetails> {
        private Context context;
        private int layoutPos;
        private boolean isWritable;

        public UserSelectAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        public void setIsWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is inflated anew, so the corner settings and icon from an earlier person
            // never carry over.
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout
                    .item_common_layout_small_icon, null);
            holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
            holder.ivIcon = (RoundImageView) view.findViewById(R.id.iv_file_icon);
            holder.ivDel = (ImageView) view.findViewById(R.id.iv_check);
            view.setTag(holder);

            final TemplateBean.UserSelectBean.UserSelecteDetails bean = (TemplateBean.UserSelectBean
                    .UserSelecteDetails) getItem(position);
            if (bean != null) {
                String nameString = bean.name;//名称
                if (!TextUtils.isEmpty(nameString)) {
                    holder.tvFilename.setText(nameString);
                    String typpe = bean.type;//类型
                    // Users get a rounded avatar fetched from the avatar base address followed by
                    // the user id and "/48"; departments and other types get the group icon with
                    // square corners.
                    if ("user".equals(typpe)) {
                        holder.ivIcon.setRectAdius(45, 45);
                        String url = Constants.http_AVATAR_BASE_URL + bean.id + "/48";
                        imageLoader.displayImage(url, holder.ivIcon, avatarOptions);
                    } else {
                        holder.ivIcon.setRectAdius(0, 0);
                        holder.ivIcon.setImageBitmap(null);
                        holder.ivIcon.setImageResource(R.drawable.icon_member_group);
                    }
                    // Delete goes through UserSelectListener's iv_check branch, which removes the
                    // department or user by its type.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new UserSelectListener(layoutPos, bean));
                    }
                }
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            RoundImageView ivIcon;
            ImageView ivDel;
        }
    }

    /**
     * 批注列表
     */
    class MarkupAdapter extends XieZhuBaseAdapter<TemplateBean.MarkupDetailsBean> {
        private Context context;
        private int layoutPos;

        public MarkupAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_form_markup_listview,
                        null);
                //titleicon
                holder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvFile = (TextView) view.findViewById(R.id.tv_file);
                holder.tvCreater = (TextView) view.findViewById(R.id.tv_creater);
                holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                holder.layScan = (LinearLayout) view.findViewById(R.id.lay_scan);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final TemplateBean.MarkupDetailsBean bean = (TemplateBean.MarkupDetailsBean) getItem(position);
            if (bean != null) {
                // The markup's title is the main text; the file name line shows only when a name
                // is present.
                String name = bean.name;
                holder.tvContent.setText(bean.title);
                if (!TextUtils.isEmpty(name)) {
                    holder.tvFile.setVisibility(View.VISIBLE);
                    holder.tvFile.setText(name);
                } else {
                    holder.tvFile.setVisibility(View.GONE);
                }

                // Doc markups show a screenshot and a scan button; all others show a model picture
                // built from UrlConfig.MARKUP_MODEL_PIC with the attachment id.
                String imgUrl = null;
                //如果是图纸、文档、快照
                if (!TextUtils.isEmpty(bean.markupType) && "doc".equals(bean.markupType)) {
                    imgUrl = Constants.http_MARKUP_PIC + Constants.getWorkspaceId() + "/markups/" +
                            bean
                                    .markupId + "/screenshot?access_token=" + Constants
                            .currentToken;
                    holder.layScan.setVisibility(View.VISIBLE);
                    holder.layScan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scanMarkup(bean);
                        }
                    });
                } else {
                    imgUrl = MessageFormat.format(UrlConfig.MARKUP_MODEL_PIC, Constants
                            .getWorkspaceId(), bean.attachmentid, Constants.currentToken);
                    holder.layScan.setVisibility(View.GONE);
                }
                // 不输出 access_token
                LogMgr.e(imgUrl.split("\\?")[0]);
                imageLoader.displayImage(imgUrl, holder.ivIcon, picOptions);
                holder.tvCreater.setText(bean.creatorName);
                holder.tvTime.setText(bean.createTime);
            }
            return view;
        }

        final class ViewHolder {
            ImageView ivIcon;
            TextView tvContent;
            TextView tvFile;
            TextView tvCreater;
            TextView tvTime;
            LinearLayout layScan;
        }

        /**
         * Opens a doc markup in the markup browser. File id, markup id, a revision of 0 or more,
         * the workspace and the suffix are all required.
         */
        private void scanMarkup(TemplateBean.MarkupDetailsBean fieldData) {
            String markid = fieldData.markupId;
            String fileid = fieldData.fileid;
            int rev = fieldData.rev;
            String fileSuffix = fieldData.fileSuffix;
            // Example: name "plan" and suffix "pdf" give "plan.pdf".
            String fileName = fieldData.name + "." + fileSuffix;
            if (!TextUtils.isEmpty(fileid) && !TextUtils.isEmpty(markid) && rev >= 0 && !TextUtils
                    .isEmpty
                            (Constants.getWorkspaceId()) && !TextUtils.isEmpty(fileSuffix)) {
                String mUrl;

                // PDF files use their own address and add the URL-encoded file name; other types
                // use the common markup address.
                if (!"pdf".equalsIgnoreCase(fileSuffix)) { //非pdf文件
                    mUrl = UrlConfig.MARKUP_FILE_COMMON + "fileid=" +
                            fileid + "&wsid=" + Constants.getWorkspaceId() + "&markid=" + markid +
                            "&rev=" + rev;
                } else { //如果是pdf
                    if (TextUtils.isEmpty(fileName)) {
                        return;
                    }
                    mUrl = UrlConfig.MARKUP_FILE_PDF + "fileid=" + fileid + "&wsid=" + Constants
                            .getWorkspaceId() + "&markid=" + markid + "&rev=" + rev + "&fileName=" +
                            Uri.encode(fileName);
                }
                if (!TextUtils.isEmpty(mUrl)) {
                    LogMgr.e("===" + mUrl);
                    context.startActivity(new Intent(context, MarkupBrowserActivity.class)
                            .putExtra("mUrl", mUrl).putExtra("fileName", fileName));
                }
            }
        }
    }

    /**
     * 单选多选
     */

    class RadioClickListener implements View.OnClickListener {
        /**
         * Option index this listener writes; pos is the form row.
         */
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
            // Radio path: a writable click stores the option index as the only value. Example:
            // tapping the third button stores [2].
            if ((v instanceof RadioButton)) {
                if (showNotWritable(layout.title, isWritable)) {
                    if (((RadioButton) v).isChecked()) { // 由于单选按钮一旦选中，就不会再被取消
                        List<Object> valueList = new ArrayList<Object>();
                        valueList.clear();
                        valueList.add(index);
                        setLayoutValue(pos, valueList);
                    }
                } else {//不能编写则重置样式
                    // Read-only: the button's check state is restored from the value and the list
                    // is asked to redraw.
                    List<Object> params = layout.value;
                    if (!StringUtil.isListEmpty(params)) {
                        // contains compares with equals, so only a stored Integer equal to the
                        // index restores the check.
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

            // Checkbox path: a writable click adds or removes this option's index and stores the
            // list.
            if ((v instanceof CheckBox)) {
                if (null != layout) {
                    if (showNotWritable(layout.title, isWritable)) {
                        // A non-empty value list is the field's own list and is changed in place.
                        // Example: [0] plus a click on the third box becomes [0, 2].
                        List<Object> list = layout.value;
                        if (StringUtil.isListEmpty(list)) {
                            list = new ArrayList<Object>();
                        }
                        if (((CheckBox) v).isChecked()) {
                            list.add(index);
                        } else {
                            // Stored entries may be numbers or numeric strings, so they are
                            // compared by text and every entry equal to index is removed.
                            Iterator<Object> iterator = list.iterator();
                            while (iterator.hasNext()) {
                                if (String.valueOf(index).equals(String.valueOf(iterator.next()))) {
                                    iterator.remove();
                                }
                            }
                        }
                        setLayoutValue(pos, list);
                    } else {
                        // Read-only: restores the box from the value and returns without marking
                        // the form changed.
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
                        return;
                    }
                }
            }
            // Reached after writable radio and checkbox clicks.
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

        public void run() {
            List<Object> strList = new ArrayList<Object>();
            strList.add(str);
            setEditTextLayout(pos, strList);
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
            // The popup is closed first; the picked option's index, not its text, becomes the
            // field value.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            SpinnerBean spinnerBean = myAdapter.getItem(i);
            if (null != spinnerBean && null != tvContent) {
                tvContent.setText(spinnerBean.value);
                List<Object> list = new ArrayList<Object>();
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
         * Item-only form for pictures and file lines; layout stays null, so it serves views whose
         * branches do not read the field.
         */
        private PicListener(int pos, TemplateBean.AttachmentBean item) {
            this.pos = pos;
            this.item = item;
        }

        /**
         * Form for add buttons, which need the field title and writability.
         */
        private PicListener(int pos, TemplateBean.AttachmentBean item, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;

            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // lay_add is the attachment row's add button and offers all four sources;
                // lay_add_pic is the picture grid's add cell and offers two.
                case R.id.lay_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    // Upload addresses are built from templateId, so without one a draft save with
                    // value 20 is requested instead of opening the dialog.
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

                    // Folders open the file list in the folder's workspace; files open an in-app
                    // preview addressed by template id, file id and revision.
                    if (item.isFolder) {
                        Intent intent = new Intent(context, FileListActivity.class);
                        intent.putExtra("folderId", item.fileId);
                        intent.putExtra("folderName", item.fileName);
                        intent.putExtra("currentSpaceId", item.wsid);
                        context.startActivity(intent);
                    } else {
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
                        // Removing edits the field's list and sends the updated UploadData.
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

            // Only doc markups open details; the file name is the name plus "." and the suffix,
            // unless the suffix is empty or the text "null".
            TemplateBean.MarkupDetailsBean markupBean = adapter.getItem(position);
            if (!TextUtils.isEmpty(markupBean.markupType) && "doc".equals(markupBean.markupType)) {
                String markupId = markupBean.markupId;
                String fileid = markupBean.fileid;
                StringBuffer fileName = new StringBuffer(markupBean.name);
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
     * 人员选择
     */
    class UserSelectListener implements View.OnClickListener {
        int pos;
        TemplateBean.UserSelectBean.UserSelecteDetails item;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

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
                // The item's type picks the key: "dep" removes by depid, "user" by id, and other
                // types do nothing.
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
                // Adding is handed to the host activity's selectUsers, which receives the template
                // and the field.
                case R.id.lay_add://添加人员
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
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
        /**
         * Each constructor fills only the fields one row type uses; onClick switches on the
         * clicked view's id, so a listener acts only for the id of the view it was set on.
         */
        int pos;
        TextView tvContent;
        TextView tvStart;
        TextView tvEnd;
        ViewHolderSign viewHolder;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;
        private PopupWindow popupWindow;

        /**
         * Select rows pass the option list built by setSpinner; other forms keep this empty list.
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

                    if (context instanceof FormDataTableDetailsActivity) {
                        ((FormDataTableDetailsActivity) context).goSpinnerItem(pos, values, layout, FormDataTableAdapter.this);
                    }
                    if (context instanceof FormDataTableRowDetailsActivity) {
                        ((FormDataTableRowDetailsActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    break;
                // Data-table tip: opens the table screen for this field without checking
                // writability.
                case R.id.tv_tip://提示
                    context.startActivity(new Intent(context, FormDataTableActivity.class).putExtra("layout", layout));
                    break;
                // Opens the date-only picker for tvContent after the writability check.
                case R.id.tv_date://时间选择
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDatePicker(tvContent, pos);
                    break;
                // Both range ends open the range picker; the id decides which end the pick sets.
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
                // Removes the signature without a writability check; the delete icon is shown only
                // on writable rows.
                case R.id.iv_del:
                    //删除签名
                    setSignView(false, pos, null, viewHolder, false, null);
                    break;
                // Fetches the current user's signature info; the reply either applies the
                // signature or asks the host to create one.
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
                // The approval value must already hold its three parts for a picker to open.
                case R.id.tv_date:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    List<Object> datas = layout.value;
                    // A new ArrayList(4) has size 0, so a value shorter than three entries leads
                    // to no picker at all.
                    if (StringUtil.isListEmpty(datas) || datas.size() < 3) {
                        datas = new ArrayList<>(4);
                    }
                    showDatePickerApprove(tvContent, pos, datas);
                    break;
                // Clears signature, department and date; see setSignView.
                case R.id.iv_del:
                    //删除签名
                    setSignView(false, pos, null, viewHolder, true, viewHolder);
                    break;
                // Fetches the signature and, through setSignApprove, the department.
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
}
