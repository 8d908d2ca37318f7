/*
 * Renders a form template's fields as list rows and collects what the user enters. getItemViewType
 * maps each field's type string to a row kind, and getView sends the row to a handler that binds
 * the value, sets writability from writableList and paints each input gray, disabled gray or red
 * from inputMap. Taps go through listener classes keyed by view id. Those listeners either write
 * the new value back into the field with setLayoutValue or setEditTextLayout, or forward to
 * whichever detail activity hosts the adapter, found by instanceof checks on context. Attachments
 * and user selections live in per-field maps that are pushed to the server with a PUT, and
 * signature, department and upload calls come back through CustomResponse, which picks a handler
 * by its flag. verifyInput walks the fields, writes false into inputMap for the first one that
 * fails and refreshes the list so that rows show red.
 */
package com.gardevik.cp.adapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.bean.UserSignatureBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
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
 * List adapter that renders each template field as one form row, choosing the row layout by the
 * field's type. Uploads, components, markups and user selections are kept in per-field maps keyed
 * by the field id.
 *
 * Adapter that builds one row per template field. markupMap maps a field id to its markups.
 * inputMap records whether each field counts as filled. index is the approve row whose opinion box
 * holds focus, with -1 meaning none.
 *
 * Adapter over the form's fields. formMap and userMap are keyed by field id. inputMap records per
 * field id whether the field counts as filled (true) or is flagged as missing (false).
 *
 * 表单详情的适配器，动态显示表单中的元素
 *
 * 表单控件适配器
 *
 * Adapter over template fields. Attachments, markups and user selections are kept per field id in
 * the maps below, and the verify methods read them.
 *
 * Adapter over the form template's field rows. Clicks that need a host screen are forwarded only
 * when the context is a FormDetailsActivity, CaseDetailActivity or FormComponentActivity; with any
 * other context those clicks do nothing.
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private static final String TAG = "FormAdapter";
    private static final String FORMAT_DATE = "yyyy年-MM月-dd日";
    /**
     * Flag carried by CustomResponse that routes a successful delete-attachment reply to
     * setDelAttachMap. It shares its number space with the FLAG_ constants declared further down,
     * and all of them must stay distinct, because onResponseSuccess chooses its branch by this
     * value alone.
     */
    private static final int FLAG_DEL_ATTACH = 13;

    /**
     * Holds the most recently built picker. Each show method replaces it with a new instance, so
     * only the last picker opened is referenced here.
     */
    private CustomDatePicker customDatePicker;

    /**
     * Id of the bound form instance, copied from the template in setTemplateBean. While it is
     * empty, attachment and child-form taps ask the host to save a draft instead of opening
     * anything, delAttach returns at once, and setDelUserMap only refreshes locally without
     * pushing. Uploads and deletes address the server by this id.
     */
    private String templateId;

    /**
     * Source of the per-field maps and the object that UpdateAttachToCase and
     * UpdateUserSelectToCase serialize. It is also passed whole to the child form screen and to
     * the host's user picker.
     */
    private TemplateBean templateBean;

    private LayoutInflater inflater;

    /**
     * 图片加载
     */
    private ImageLoader imageLoader;
    /**
     * Options for avatars in the user-select list. picOptions below serves signatures, markup
     * images and picture thumbnails. The two sets differ only in their placeholder drawable: both
     * cache in memory and on disc, decode as RGB_565 and subsample by powers of two.
     */
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions picOptions;

    /**
     * Shared client for the signature, department, upload, update and delete requests. getUserInfo
     * builds its own client instead of using this one.
     */
    private OkHttpUtils okHttpUtils;

    /**
     * Attachments per field, keyed by the field's id. The picture and attachment rows read from
     * this map.
     */
    //--用于验证每个控件的输入属性
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();//存储所有的附件

    /**
     * Child-form component per field id. handlerForm reads it to show the linked form's name, and
     * goChildForm reads it to find the id and name to open. A key that maps to null counts as
     * absent in both places.
     */
    private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();

    /**
     * Each entry holds separate department and user lists. setAddUserMap and setDelUserMap edit
     * these lists in place and then assign the whole map back to the template before pushing it.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();//用户选择器的数据

    /**
     * Per field id, false means the field is flagged for missing input and shows a red background.
     * Binding sets a field to true once it holds a value.
     *
     * Presence and value both matter: a missing key is treated like true, while an explicit false
     * turns the user-select add area red.
     *
     * Field id to the result of its last verification. Each failed check writes false here.
     *
     * This maps a field id to whether its add tile shows the normal background (true) or the red
     * one (false).
     */
    // 字段是否填写
    private Map<String, Boolean> inputMap = new HashMap<>();

    /**
     * Department ancestors of the current user from the last department reply. setUserDepInfo
     * replaces it and treats its last entry as the user's own department.
     */
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();
    private List<Integer> memberLayoutCount = new ArrayList<>();

    /**
     * Local file that is waiting to be uploaded. The activityResult methods set it, waterMaskImage
     * replaces it with the path of the watermarked copy, and uploadingImage reads it. Because one
     * field is shared, only one file can be in flight at a time.
     */
    private String path;

    /**
     * Host screen. Some actions cast it to XieZhuBaseActivity, XieZhuMapBaseActivity or Activity
     * without a check, while others test it against FormDetailsActivity, CaseDetailActivity and
     * FormComponentActivity and do nothing for any other host.
     */
    private Context context;

    /**
     * Prepares the inflater, the HTTP client and the two image option sets, then asks for the
     * current user's basic info. displayName, which is stamped on new attachments, stays null
     * until that reply arrives.
     */
    public FormAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        okHttpUtils = new OkHttpUtils();

        imageLoader = ImageLoader.getInstance();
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
        // Started from the constructor, so the name request is already in flight before any row is
        // bound or any upload begins.
        getUserInfo();
    }

    /**
     * Turned on by setLayoutValue whenever a picker, option or signature changes a value. Text
     * typed into inputs goes through setEditTextLayout, which leaves it unchanged. The adapter
     * never turns it back off.
     */
    public boolean isUpdate;//是否更新数据

    /**
     * Adopts the template's maps by reference, so later edits through the add and delete methods
     * change the objects the template holds. A map that is null is replaced by a new empty map,
     * which is linked back to the template only when an add or delete assigns it. The template
     * must not be null, because its id is read first.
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

    // 批注+批注单元列表
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();//存储所有的文件圈阅

    /**
     * Re-read from getData at the start of each method that writes values, so it points at the
     * adapter's current list rather than at an older snapshot.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();

    /**设置表单可填写字段*/
    private List<TemplateBean.LayoutBean.FieldsBean> writableList = new ArrayList<>();
    /**
     * Reference links in which toKey names a text field of this form and fromKey names the field
     * of the other form whose value it shows. getRefValue reads them.
     */
    private List<TemplateBean.RefValueBean> refList = new ArrayList<>();

    /**从父表单中获取字段，进行展示*/
    private List<TemplateBean.LayoutBean.FieldsBean> totalFields = new ArrayList<>();
    /**
     * User selections of the other template, set in setTotalLayout. getDepUserStr reads it when a
     * reference points at a user-select field.
     */
    private Map<String, TemplateBean.UserSelectBean> totalUserMap = new HashMap<>();

    /**
     * Supplies the other form's fields and user selections for getRefValue. totalBean must not be
     * null, since its user map is read at once.
     */
    public void setTotalLayout(TemplateBean totalBean, List<TemplateBean.LayoutBean.FieldsBean> fieldsBeans) {
        this.totalTemplateBean = totalBean;
        this.totalFields = fieldsBeans;
        totalUserMap = totalTemplateBean.UserSelectObjData;
    }

    private TemplateBean totalTemplateBean;

    /**
     * Kept by reference. Rows pick up a change in writability only when they are next bound.
     */
    public void setWritableList(List<TemplateBean.LayoutBean.FieldsBean> mWritableList) {
        this.writableList = mWritableList;
    }

    public List<TemplateBean.LayoutBean.FieldsBean> getWritableList() {
        return this.writableList;
    }

    /**
     * Searches writableList for an entry with the same id, so each call walks the list and the
     * handlers call it several times per row. A null bean or an empty list gives false, which
     * makes the field read-only. Example: a list with ids a and b and a bean with id b returns
     * true at the second entry.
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
     * Fills an Input or TextInput field from the other form when a reference targets it, and the
     * first matching reference wins. The source field's type decides what is copied: an Input
     * value as it is, a TextInput value only when it is not empty, a Select as the text of its
     * stored option, and a UserSelect as the joined names. The bean itself is changed and
     * returned, so the copied value stays in the data list.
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
                            if ("Input".equals(type) || ("TextInput".equals(type) && !StringUtil.isListEmpty(itemBean.value))) {
                                List<Object> value = itemBean.value;
                                bean.value = value;
                            } else if ("Select".equals(type)) {
                                List<Object> value = itemBean.value;
                                List<TemplateBean.LayoutBean.FieldsBean.OptionBean> options = itemBean.option;
                                if (!StringUtil.isListEmpty(options) && !StringUtil.isListEmpty(value)) {
                                    List<Object> mValue = new ArrayList<>();
                                    // Converts the stored option index into the option's text.
                                    // Example: source value "2" with options A, B and C yields the
                                    // one-entry list C. The index is parsed with Integer.parseInt
                                    // and used directly as a list position.
                                    mValue.add(options.get(Integer.parseInt(value.get(0).toString())).value);
                                    bean.value = mValue;
                                }
                            } else if ("UserSelect".equals(type)) {
                                String depUserStr = getDepUserStr(itemBean);
                                List<Object> desValue = new ArrayList<>();
                                desValue.add(depUserStr);
                                bean.value = desValue;
                            }
                            // Stops at the first field whose id equals fromKey. A source of any
                            // other type leaves the target's value as it was.
                            break;
                        }
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Builds the text shown for a referenced user-select field: user names first, then department
     * names, each followed by a space. Example: users u1 and u2 and department d1 give "u1 u2 d1
     * ". It returns an empty string for other types, a blank id or an empty map.
     */
    private String getDepUserStr(TemplateBean.LayoutBean.FieldsBean bean) {
        if ("UserSelect".equals(bean.type)) {
            if (totalUserMap != null && totalUserMap.size() > 0 && !TextUtils.isEmpty(bean.id)) {
                StringBuffer stringBuffer = new StringBuffer();
                // Walks every key instead of calling get. At most one key can equal the id, so the
                // result is the same as a direct lookup.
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
     * Watcher attached to writable text inputs. It writes each change straight into the row's
     * field value through setEditTextLayout, which does not notify the list. Typing therefore does
     * not rebind rows, and the box does not lose focus.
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
            // Each change stores a new one-entry list holding the whole text, replacing the
            // previous value. An emptied box stores a single empty string, which verifyInput
            // counts as not filled.
            if (s != null) {
                List<Object> value = new ArrayList<>();
                value.add(s.toString());
                setEditTextLayout(pos, value);
            }
        }
    }

    /**
     * Requests basic info for the current member in the current workspace. The FLAG_MEMBER_INFO
     * reply goes to handlerUserInfo, which keeps the display name.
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
     * Returns the row kind that getView switches on. Input and TextInput both map to 1. A null
     * item or an unlisted type gives -1, which getView renders as an empty placeholder row.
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

    /**
     * Passes the recycled view to the chosen handler. The handlers that reuse it cast its tag to
     * their own holder class, so they depend on the list handing back only views of the same kind.
     * The text input and approval handlers ignore it and inflate a new row on every call.
     */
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
     * A recycled view is returned as it is. A new placeholder is inflated only when none is given.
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
        /**
         * Switches a text box between the blue focused background and the gray one. inputMap is
         * not consulted, so a box shown red for missing input turns gray as soon as it gains or
         * loses focus.
         */
        private int pos;

        private boolean isApprove;

        private FocusChangeListener(int pos) {
            this.pos = pos;
        }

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
     * Always inflates a new row and holder. Each bind therefore attaches its watcher and focus
     * listener to a new EditText, and watchers never build up on a reused box.
     */
    private View handlerEditText(View view, TemplateBean.LayoutBean.FieldsBean bean, int position) {
        HolderEditView viewHolderEdittext = new HolderEditView();
        view = inflater.inflate(R.layout.item_form_edittext, null);
        viewHolderEdittext.tvLabel = (TextView) view.findViewById(R.id.tv_label);
        viewHolderEdittext.tvRequest = (TextView) view.findViewById(R.id.tv_request);
        viewHolderEdittext.etEdittext = (EditText) view.findViewById(R.id.edittext);

        if (bean != null) {
            // A writable field that already has a value keeps it. Any other field may take its
            // value from the other form through getRefValue. Example: a read-only field linked to
            // a Select in the other form shows that option's text.
            TemplateBean.LayoutBean.FieldsBean refBean = isWriteable(bean) && !StringUtil.isListEmpty(bean.value) ? bean : getRefValue(bean);
            setBaseInfo(refBean, viewHolderEdittext);
            if (!StringUtil.isListEmpty(refBean.value) && !TextUtils.isEmpty(refBean.value.get(0).toString().trim())) {
                String text = refBean.value.get(0).toString().trim();
                viewHolderEdittext.etEdittext.setText(text);
                // A value that is not blank marks the field filled and shows gray. The red check
                // further down then sees true and keeps the box gray.
                inputMap.put(refBean.id, true);
                viewHolderEdittext.etEdittext.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            } else {
                viewHolderEdittext.etEdittext.setText("");
                // The template's own placeholder text is preferred, and the built-in prompt is
                // used only when the template gives none.
                if (!TextUtils.isEmpty(bean.placeHolderText)) {
                    viewHolderEdittext.etEdittext.setHint(bean.placeHolderText);
                } else {
                    viewHolderEdittext.etEdittext.setHint("请填写内容");
                }

            }

            // Read-only boxes cannot take focus and show a toast when tapped. They get no watcher,
            // so they never write back, even when getRefValue filled them.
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
                // Focus highlighting and the write-back watcher are attached only to writable
                // boxes.
                viewHolderEdittext.etEdittext.setFocusable(true);
                viewHolderEdittext.etEdittext.setFocusableInTouchMode(true);
                viewHolderEdittext.etEdittext.setOnFocusChangeListener(new FocusChangeListener(position));
                viewHolderEdittext.etEdittext.addTextChangedListener(new MyEditTextChangeListener(position, viewHolderEdittext.etEdittext));

                // Red survives only while the field is still empty, because a filled value was
                // already recorded as true above. An empty field without a failed check is
                // recorded as true here.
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
     * Label rows show the first value entry trimmed, or nothing. Unlike input rows, they reuse a
     * recycled view through its tag.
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
        } else {
            viewHolderTextview.tvTextView.setText("");
        }

        return view;
    }

    /**
     * setRadioButton rebuilds the option buttons before the colors are decided. Read-only rows
     * return before the validation colors, so only writable groups can turn red or be marked
     * filled here.
     */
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
            if (!isWriteable(bean)) {
                return view;
            }
            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                viewHolderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                viewHolderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }

        }

        return view;
    }

    /**
     * Same flow as the radio row, using setCheckBox. Read-only rows return before the validation
     * colors.
     */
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
            if (!isWriteable(bean)) {
                return view;
            }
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

    /**
     * Flags carried by CustomResponse. Each one selects a branch in onResponseSuccess, and each
     * must differ from the others, including FLAG_DEL_ATTACH above.
     */
    private static final int FLAG_GET_SIGN = 10;
    private static final int FLAG_UPLOAD_ATTACH = 11;
    private static final int FLAG_UPDATE_ATTACH = 12;
    private static final int FLAG_UPDATE_USER = 14;
    private static final int FLAG_USER_INFO = 15;
    private static final int FLAG_MEMBER_INFO = 16;

    /**
     * Same number that PicListener passes as the count to saveDraftNotPublish when an attachment
     * or picture tile is tapped before the form has an id.
     */
    public static final int FLAG_DRAFT_ATTACH = 20;
    /**
     * handlerForm passes the literal 21, which equals this value, when a child form is tapped
     * before the form has an id.
     */
    public static final int FLAG_DRAFT_CHILDFORM = 21;//草稿子表单回调数据

    /**
     * Request codes for results that host screens route back. Of these, only
     * REQUEST_CODE_SELECT_SDFILE is started from this adapter, by the SD-card entry of the
     * attachment dialog.
     */
    public static final int REQUEST_CODE_USER_SELECT = 16;
    public static final int REQUEST_CODE_SIGN = 15;
    public static final int REQUEST_CODE_DATATABLE = 17;
    public static final int REQUEST_CODE_SPINNER = 18;
    public static final int REQUEST_CODE_SELECT_FILE = 30;
    public static final int REQUEST_CODE_SELECT_SDFILE = 40;

    /**
     * The host activity's bottom dialog, captured by showAttachDialog so that closeBottomDialog
     * can dismiss it after the user chooses a source.
     */
    public Dialog mBottomDialog;

    // 意见的焦点
    private int index = -1;
    /**
     * Current user's display name, filled by handlerUserInfo. New attachments take it as userName,
     * so attachments added before the reply carry null.
     */
    private String displayName;
    long mill;

	final class ViewHolderSpinner extends BaseHolderView {
		RelativeLayout spinner;//下拉框
		TextView tvSelect;
	}

	final class ViewHolderForm extends BaseHolderView {
		TextView tvTextView;// 文字显示
	}

	final class ViewHolderDateRange extends BaseHolderView {
		TextView tvDateStart;//开始日期
		TextView tvDateEnd;//结束日期
		LinearLayout layStart;
		LinearLayout layEnd;
	}

	final class ViewHolderDate extends BaseHolderView {
		TextView tvDate;
	}

	/**
	 * Shared by attachment rows and user-select rows, which inflate the same layout. tvText is
	 * looked up only for user-select rows.
	 */
	final class ViewHolderAttach extends BaseHolderView {
		ListViewWithScrollview listview;
		LinearLayout layoutAdd;
		TextView tvText;//上传附件
	}

	final class ViewHolderPic extends BaseHolderView {
		GridViewWithScrollview gridview;
	}

	/**
	 * Row taps in the attachment list do nothing. Opening, downloading and deleting are wired to
	 * each row's own views in AttachAdapter.
	 */
	class AttachItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	}

	public class ViewHolderSign extends BaseHolderView {
		ImageView ivSign;
		ImageView ivDel;
		LinearLayout layoutAdd;
	}

	/**
	 * 日期点击事件
	 */
	class DateClickListener implements View.OnClickListener {
		/**
		 * Handles taps on a date box. A read-only field only shows a toast. Otherwise
		 * getDateFormatStr opens a picker in the format named by type. isApprove sends the picked
		 * time into the date slot of an approval value instead of replacing the whole value.
		 */
		int pos;
		TextView tvContent;
		private boolean isWritable;
		private String type;
		private boolean isApprove;
		private String title;

		public DateClickListener(TextView tvContent, int pos, String dateType, String title, boolean writeable, boolean isApprove) {
			this.tvContent = tvContent;
			this.pos = pos;
			this.type = dateType;
			this.title = title;
			this.isWritable = writeable;
			this.isApprove = isApprove;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_date:
					if (!showNotWritable(title, isWritable)) {
						return;
					}
					getDateFormatStr(type, tvContent, pos, isApprove);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the option list with setSpinner and gives it to the click listener, which forwards to
	 * the host's spinner screen. No dropdown is shown from this path.
	 */
	private View handlerSpinner(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderSpinner holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderSpinner();
			view = inflater.inflate(R.layout.item_form_spinner, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.spinner = (RelativeLayout) view.findViewById(R.id.lay_spinner);
			holderView.tvSelect = (TextView) view.findViewById(R.id.tv_spinner);
			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderSpinner) convertView.getTag();
		}
		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		SelectAdapter adapter = new SelectAdapter(context);
		List<SpinnerBean> list = setSpinner(item, holderView, position, adapter);
		final boolean isWritable = isWriteable(item);

		holderView.spinner.setOnClickListener(new CustomClickListener(position, item, isWritable, list));

		// A read-only spinner gets the disabled background and skips the validation colors. A
		// writable one turns red only while inputMap holds an explicit false for it.
		if (!isWritable) {
			holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
		} else {
			if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
				holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
			} else {
				inputMap.put(item.id, true);
				holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			}
		}
		return view;
	}

	/**
	 * The dateType in WebSettings decides both how the value is shown, through setDateShow, and
	 * which picker opens, through getDateFormatStr. An absent or empty setting shows and picks a
	 * plain day.
	 */
	private View handlerDate(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderDate holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderDate();
			view = inflater.inflate(R.layout.item_form_date, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.tvDate = (TextView) view.findViewById(R.id.tv_date);

			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderDate) convertView.getTag();
		}
		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);

		JSONObject webSettings = item.WebSettings;
		String dateType = "";
		if (webSettings != null && webSettings.containsKey("dateType") && !TextUtils.isEmpty(webSettings.get("dateType").toString())) {
			dateType = webSettings.get("dateType").toString();
		}

		setDateHint(dateType, item, holderView);

		final boolean isWritable = isWriteable(item);
		if (!isWritable) {
			holderView.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
		} else {
			holderView.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
		}

		// Any stored value marks the field filled before the red check below. A date row can
		// therefore show red only while it has no value.
		if (!StringUtil.isListEmpty(item.value)) {
			inputMap.put(item.id, true);
		}

		// Not an approval, so a picked time replaces the value with a one-entry list holding the
		// milliseconds.
		holderView.tvDate.setOnClickListener(new DateClickListener(holderView.tvDate, position, dateType, item.title, isWritable, false));

		if (!isWritable) {

		} else {
			if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
				holderView.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
			} else {
				inputMap.put(item.id, true);
				if (!isWritable) {
					holderView.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
				} else {
					holderView.tvDate.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
				}
			}
		}
		return view;
	}

	/**
	 * Both halves open showDateRangePicker through CustomClickListener. The picked pair is stored
	 * as start and end milliseconds.
	 */
	private View handlerDateRange(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderDateRange holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderDateRange();
			view = inflater.inflate(R.layout.item_form_date_range, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.layStart = (LinearLayout) view.findViewById(R.id.lay_start);
			holderView.layEnd = (LinearLayout) view.findViewById(R.id.lay_end);
			holderView.tvDateStart = (TextView) view.findViewById(R.id.tv_start);
			holderView.tvDateEnd = (TextView) view.findViewById(R.id.tv_end);
			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderDateRange) convertView.getTag();
		}
		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		final boolean isWritable = isWriteable(item);
		if (!isWritable) {
			holderView.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
			holderView.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
		} else {
			holderView.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			holderView.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
		}

		// The value is used only when it holds exactly two entries, start then end. Any other size
		// leaves the texts empty.
		holderView.tvDateStart.setText("");
		holderView.tvDateEnd.setText("");
		// A stored pair marks the field filled. Entries that are not numeric leave both texts
		// empty, but the field still counts as filled.
		if (!StringUtil.isListEmpty(item.value) && item.value.size() == 2) {
			inputMap.put(item.id, true);
			String startStr = item.value.get(0).toString().trim();
			String endStr = item.value.get(1).toString().trim();

			if (StringUtil.isNumeric(startStr) && StringUtil.isNumeric(endStr)) {
				long startMillis = Long.parseLong(startStr);
				long endMillis = Long.parseLong(endStr);
				holderView.tvDateStart.setText(DateUtil.getDateString(startMillis, "yyyy\u5e74-MM\u6708-dd\u65e5"));
				holderView.tvDateEnd.setText(DateUtil.getDateString(endMillis, "yyyy\u5e74-MM\u6708-dd\u65e5"));
			}
		}

		holderView.layStart.setOnClickListener(new CustomClickListener(holderView.tvDateStart, holderView.tvDateEnd, position, item, isWritable));
		holderView.layEnd.setOnClickListener(new CustomClickListener(holderView.tvDateStart, holderView.tvDateEnd, position, item, isWritable));

		if (!isWritable) {

		} else {
			if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
				holderView.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
				holderView.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
			} else {
				inputMap.put(item.id, true);
				if (!isWritable) {
					holderView.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
					holderView.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
				} else {
					holderView.layStart.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
					holderView.layEnd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
				}
			}
		}
		return view;
	}

	/**
	 * Shows the field's uploaded pictures in a grid through a new PictureAdapter. The trailing add
	 * tile and its red state are decided inside PictureAdapter.getView, using the writability and
	 * attachment flags set here.
	 */
	private View handlerPic(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderPic holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderPic();
			view = inflater.inflate(R.layout.item_form_picture, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.gridview = (GridViewWithScrollview) view.findViewById(R.id.gv_pics);
			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderPic) convertView.getTag();
		}
		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);

		PictureAdapter adaper = new PictureAdapter(context, position, item);
		holderView.gridview.setAdapter(adaper);

		String key = item.id;
		List<TemplateBean.AttachmentBean> list = new ArrayList<>();
		if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(key)) {
			Set<String> sets = attachMap.keySet();
			for (String str : sets) {
				if (key.equals(str)) {
					List<TemplateBean.AttachmentBean> attachBeans = attachMap.get(str);
					list = attachBeans;
					break;
				}
			}
		}

		final boolean isWritable = isWriteable(item);
		// A map entry can hold null, so the list is replaced by an empty one before the adapter
		// sees it.
		if (list == null) {
			list = new ArrayList<>();
		}

		adaper.isWritable(isWritable);

		// The attachment flag stays false when there are no pictures. A read-only field without
		// pictures therefore still shows a disabled add tile, while a read-only field with
		// pictures shows none.
		if (!StringUtil.isListEmpty(list)) {
			adaper.isHasAttach(true);
			inputMap.put(item.id, true);
			adaper.setHignLight(false);
		}
		adaper.setData(list);
		return view;
	}

	/**
	 * Lists the field's attachments through AttachAdapter. The add area stays visible when the
	 * field is writable or has nothing attached, and a read-only field with attachments hides it.
	 * Tapping the add area opens the four-source dialog through PicListener, or saves a draft
	 * first when the form has no id.
	 */
	private View handlerAttach(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {

		ViewHolderAttach holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderAttach();
			view = inflater.inflate(R.layout.item_form_attach, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.listview = (ListViewWithScrollview) view.findViewById(R.id.list_attach);
			holderView.layoutAdd = (LinearLayout) view.findViewById(R.id.lay_add);

			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderAttach) convertView.getTag();
		}

		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		final boolean isWritable = isWriteable(item);

		AttachAdapter attachesAdapter = new AttachAdapter(context, position);
		holderView.listview.setAdapter(attachesAdapter);
		holderView.listview.setOnItemClickListener(new AttachItemClick());


		String key = item.id;
		if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(key)) {
			Set<String> sets = attachMap.keySet();
			for (String str : sets) {
				if (key.equals(str)) {
					List<TemplateBean.AttachmentBean> attachBeans = attachMap.get(str);
					if (!StringUtil.isListEmpty(attachBeans)) {
						inputMap.put(item.id, true);
						if (isWritable) {
							holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
						} else {
							holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
						}
					}
					attachesAdapter.setData(attachBeans);
					break;
				}
			}
		}
		if (StringUtil.isListEmpty(attachesAdapter.getData())) {
			holderView.layoutAdd.setVisibility(View.VISIBLE);
			if (isWritable) {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			} else {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
			}
		} else {
			if (isWritable) {
				holderView.layoutAdd.setVisibility(View.VISIBLE);
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			} else {
				holderView.layoutAdd.setVisibility(View.GONE);
			}
		}
		// The listener carries no attachment item, so the add area's view id picks the branch that
		// opens the dialog with all four sources.
		holderView.layoutAdd.setOnClickListener(new PicListener(position, null, item, isWritable));

		attachesAdapter.setIsWritable(isWritable);

		if (!isWritable) {

		} else {
			if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
			} else {
				inputMap.put(item.id, true);
				if (isWritable) {
					holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
				} else {
					holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
				}
			}
		}

		return view;

	}

	/**
	 * With no value, the add area shows and starts a signature lookup when tapped. With a value,
	 * setSignature shows the image, plus a delete icon for writable fields. Unlike most rows, the
	 * red check at the end runs whether or not the field is writable.
	 */
	private View handlerSign(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderSign holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderSign();
			view = inflater.inflate(R.layout.item_form_signature, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.layoutAdd = (LinearLayout) view.findViewById(R.id.layout_add);
			holderView.ivSign = (ImageView) view.findViewById(R.id.iv_sign);
			holderView.ivDel = (ImageView) view.findViewById(R.id.iv_del);

			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderSign) convertView.getTag();
		}

		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		final boolean isWritable = isWriteable(item);

		if (StringUtil.isListEmpty(item.value)) {
			holderView.layoutAdd.setVisibility(View.VISIBLE);
			holderView.ivSign.setVisibility(View.GONE);
			holderView.ivDel.setVisibility(View.GONE);
			// The view id decides the action: layout_add fetches the user's signature info, and
			// iv_del clears the stored value.
			holderView.layoutAdd.setOnClickListener(new CustomClickListener(holderView, position, item, isWritable));
			if (isWritable) {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			} else {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
			}
		} else {

			if (!isWritable) {
				holderView.ivDel.setVisibility(View.GONE);
			} else {
				holderView.ivDel.setVisibility(View.VISIBLE);
				holderView.ivDel.setOnClickListener(new CustomClickListener(holderView, position, item, isWritable));
			}
			inputMap.put(item.id, true);
			setSignature(item, holderView, position);
		}

		// The add area is hidden once a signature shows, so this background matters only while the
		// row is empty.
		if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
			holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
		} else {
			inputMap.put(item.id, true);
			if (isWritable) {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			} else {
				holderView.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));

			}
		}
		return view;
	}

	/**
	 * Shows the name of the linked child form from formMap and opens that form on tap. Without a
	 * template id, the tap first asks FormDetailsActivity to save a draft with count 21. Under any
	 * other host that tap does nothing.
	 */
	private View handlerForm(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {

		ViewHolderForm holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderForm();
			view = inflater.inflate(R.layout.item_form_childform, null);
			holderView.tvLabel = (TextView) view.findViewById(R.id.tv_label);
			holderView.tvRequest = (TextView) view.findViewById(R.id.tv_request);
			holderView.tvTextView = (TextView) view.findViewById(R.id.tv_form);

			view.setTag(holderView);
		} else {
			view = convertView;
			holderView = (ViewHolderForm) convertView.getTag();
		}

		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		final int pos = position;
		// The stored text is shown first, but it is replaced below by either the component's name
		// or the not-chosen text.
		if (!StringUtil.isListEmpty(item.value)) {
			if (!TextUtils.isEmpty(item.value.get(0).toString().trim())) {
				String templName = item.value.get(0).toString().trim();
				holderView.tvTextView.setText(templName);
			}
		}
		if (!isWriteable(item)) {
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
		} else {
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
		}


		String key = item.id;

		TemplateBean.ComponentBean value = null;

		// Only a component that is not null counts. A key that maps to null leaves value null, and
		// the row shows as not chosen.
		if (formMap != null && formMap.size() > 0 && !TextUtils.isEmpty(key)) {
			Set<String> sets = formMap.keySet();
			for (String str : sets) {
				if (key.equals(str) && formMap.get(str) != null) {
					TemplateBean.ComponentBean componentBean = formMap.get(str);
					value = componentBean;
					break;
				}
			}
		}

		// Both an id and a name are required before the row becomes a link. goChildForm checks the
		// same pair again before opening anything.
		if (value != null && !TextUtils.isEmpty(value.id) && !TextUtils.isEmpty(value.name)) {
			final String templateid = value.id;
			final String templateName = value.name;
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
			holderView.tvTextView.setText(templateName);
			holderView.tvTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// without a template id the draft is saved first, request code 21
					if (TextUtils.isEmpty(templateId)) {
						saveDraftNotPublish(pos, false, 21);
					} else {
						goChildForm(pos);
					}
				}
			});
		} else {
			// With no usable component the row always reads as not chosen, overriding any text set
			// from item.value, and its click listener is removed.
			holderView.tvTextView.setOnClickListener(null);
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
			holderView.tvTextView.setText(context.getResources().getString(R.string.not_choose));
		}
		return view;
	}

    final class HolderMarkup extends BaseHolderView {
        ListView listView;
        TextView tvTip; // 提示
    }

    /**
     * The signature views come from ViewHolderSign. This class adds the opinion box, the signature
     * area, the department and the date.
     *
     * Adds the department text, date text, signature container and an edit box for approval
     * fields.
     *
     * Extends ViewHolderSign so approval rows reuse the signature views and the sign callbacks.
     *
     * Approve rows reuse the sign holder's image, delete and add views and add department,
     * signature and date views.
     *
     * Reuses the add, sign-image and delete views of the sign holder and adds an edit box, a date
     * and a department line for approval fields.
     */
    class ViewHolderApprove extends ViewHolderSign {
        //编辑
        EditText etEdittext;//签名
        /**
         * Container holding the signature image and add area. handlerApprove hides it as a whole
         * when hideSign is set.
         */
        RelativeLayout laySign;
        TextView tvDep;//部门
        TextView tvDate;//日期
    }

    /**
     * 批注
     */
    private View handlerMarkup(View convertView, TemplateBean.LayoutBean.FieldsBean bean, int pos) {
        // Merges this field's document markups, then its model markups, into one list. With none,
        // the list is hidden and only the tip area shows, turning red after a failed check. With
        // some, the field is marked filled and a MarkupAdapter lists them. Markups are only shown
        // here and cannot be added from this row.
        HolderMarkup holder;
        if (convertView == null) {
            holder = new HolderMarkup();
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
                for (String key : markupMap.keySet()) {
                    if (value.equals(key)) {
                        // 当前查询的item的批注存在的情况下
                        TemplateBean.MarkupBean markupBean = markupMap.get(key);
                        if (markupBean != null) {
                            List<TemplateBean.MarkupDetailsBean> MarkupModelArr = markupBean.MarkupModelArr;
                            List<TemplateBean.MarkupDetailsBean> MarkupDocArr = markupBean.MarkupDocArr;
                            if (!StringUtil.isListEmpty(MarkupDocArr)) {
                                mList.addAll(MarkupDocArr);
                            }
                            if (!StringUtil.isListEmpty(MarkupModelArr)) {
                                mList.addAll(MarkupModelArr);
                            }

                            isHaved = (!StringUtil.isListEmpty(mList));
                        }
                        break;
                    }
                }
            }

            // An entry that exists but holds two empty arrays counts the same as no entry.
            if (!isHaved) {
                holder.listView.setVisibility(View.GONE);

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
        // Approval values are positional: slot 0 is the opinion text, slot 1 the signature object
        // or false, slot 2 the date in milliseconds, and an optional slot 3 a department object
        // with id and name. A value with fewer than three entries shows an empty row whose only
        // action is adding a signature. The row is inflated again on every call, so the focus
        // index below decides which box gets a watcher.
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
            // Example: opinion "ok", a signature object and "12345" take this branch. A value
            // holding only "ok" falls to the empty layout at the end.
            if (!StringUtil.isListEmpty(value) && value != null && value.size() >= 3) {
                // 审批意见
                String editText = value.get(0).toString();
                LogMgr.e("=====***editText" + editText + "===pos==" + pos);

                // 签字
                Object signPath = value.get(1);
                // 日期
                long createDate = 0;
                // An empty or non-numeric date leaves createDate at 0. Every check below treats a
                // value of 0 or less as no date.
                if (!TextUtils.isEmpty(value.get(2).toString()) && StringUtil.isNumeric(value.get(2).toString())) {
                    // Slot 2 can come back as a number or a numeric string, and both parse here.
                    createDate = Long.parseLong(value.get(2).toString());
                }

                // 部门
                Object DepartmentInfo = null;

                // A three-slot value has no department yet. setApproveDep appends one later.
                if (value.size() >= 4) {
                    DepartmentInfo = value.get(3);
                }

                // A missing WebSettings is read as an empty one.
                JSONObject WebSettings = bean.WebSettings != null ? bean.WebSettings : new JSONObject();
                // 隐藏签字控件时不显示部门，hideDep 可配置，未配置时不显示
                int hideDate = -1;
                // Flags are read through getBooleanOfWebSettings, so true, "1", "1.0" and 1 all
                // count as set, and a non-numeric value counts as not set.
                if (bean.getBooleanOfWebSettings("hideDate")) {
                    hideDate = 1;
                }

                // hideSign hides the signature container and its title and takes the signature out
                // of the completeness check.
                int hideSign = -1;
                if (bean.getBooleanOfWebSettings("hideSign")) {
                    hideSign = 1;
                }

                // The department is hidden whenever the signature is hidden, and also when
                // WebSettings has no hideDep key at all. It shows only when the key exists but is
                // not set and the signature is visible. Example: hideDep set to 0 without hideSign
                // shows the department, while empty settings hide it.
                int hideDep = -1;
                if (bean.getBooleanOfWebSettings("hideDep") || 1 == hideSign) {
                    hideDep = 1;
                }
                if (!WebSettings.containsKey("hideDep")) {
                    hideDep = 1;
                }
                if (bean.getBooleanOfWebSettings("hideIdea")) {
                    holder.etEdittext.setVisibility(View.GONE);
                } else {
                    holder.etEdittext.setVisibility(View.VISIBLE);
                }

                String name = "";
                // The department's text is parsed with org.json. A parse error or a missing name
                // is caught and leaves name empty, which hides the department line.
                if (DepartmentInfo != null) {
                    try {

                        org.json.JSONObject object = new org.json.JSONObject(DepartmentInfo.toString());
                        if (!TextUtils.isEmpty(object.get("name").toString())) {
                            name = object.get("name").toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Restores the saved opinion text. The value list itself is changed only by the
                // watcher added further down.
                if (TextUtils.isEmpty(editText)) {
                    holder.etEdittext.setText("");
                } else {
                    holder.etEdittext.setText(editText);
                }

                // SubControlSettings is stored as a JSON string inside WebSettings and parsed with
                // fastjson. Each title for opinion, date and signature needs its show flag to be
                // true and a non-empty title text. Otherwise its title view is hidden.
                JSONObject SubControlSettings = null;
                if (WebSettings.containsKey("SubControlSettings") && !TextUtils.isEmpty(WebSettings.getString("SubControlSettings"))) {
                    SubControlSettings = JSONObject.parseObject(WebSettings.getString("SubControlSettings"));
                }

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

                    // An unset date is passed as an empty string, so only the hint shows.
                    setDateShow("ymdhm", createDate > 0 ? createDate + "" : "", holder.tvDate);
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
                        // Only the string false counts as no signature in this test. The object is
                        // turned back into JSON so that setApproveSignature can parse it as
                        // UserSignatureBean, and if it does not parse, the add area returns.
                        ApproveClickListener addSignLisntener = new ApproveClickListener(holder, pos, bean, isWritable);
                        setApproveSignature(bean, FastJsonUtils.toJson(signPath), holder, pos, addSignLisntener);
                    } else {
                        holder.layoutAdd.setVisibility(View.VISIBLE);
                        holder.ivSign.setVisibility(View.GONE);
                        holder.ivDel.setVisibility(View.GONE);
                        holder.layoutAdd.setOnClickListener(new ApproveClickListener(holder, pos, bean, isWritable));
                    }
                }

                // Read-only opinion boxes cannot take focus and show a toast when tapped. The
                // signature and date listeners check writability themselves.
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

                // These four cases together cover every combination of hideDate and hideSign, and
                // each only ever sets true. hideIdea and the department are not consulted, so each
                // case needs opinion text. Example: date shown, signature hidden, opinion "ok" and
                // date 12345 mark the field filled.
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

                // After a failed check, each part is colored on its own: an empty opinion, a date
                // of zero or less, or a null, empty or false signature turns only that part red.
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
                holder.etEdittext.setText("");
                holder.tvDate.setText("");
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.tvDep.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(new ApproveClickListener(holder, pos, bean, isWritable));
            }

            // On touch-up, records this row as the focused approval row and rebinds the list. Rows
            // are rebuilt on every bind, so the rebind is what attaches the watcher below to the
            // new box. Returning false lets the EditText still handle the touch.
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

            // A date picked here goes into slot 2 of the existing value, keeping the opinion and
            // the signature.
            holder.tvDate.setOnClickListener(new DateClickListener(holder.tvDate, pos, "ymdhm", bean.title, isWritable, true));

            LogMgr.e("***====index==" + index + "pos==" + pos);
            // Only the focused row gets a watcher. It writes back only while index still equals
            // this position and the value has at least three slots, replacing the opinion in slot
            // 0 without notifying the list.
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
                            if (index == pos) {
                                List<Object> value = bean.value;
                                if (!StringUtil.isListEmpty(value) && value != null && value.size() >= 3) {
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
        // Tapping the tip opens the host's data-table screen through goDataTable. The tv_tip
        // branch does not check writability, so read-only tables open as well. Required children
        // are checked in verifyDateTable.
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

            holder.tvTextView.setOnClickListener(new CustomClickListener(bean, position, isWritable));

            if (inputMap.containsKey(bean.id) && !inputMap.get(bean.id)) {
                holder.tvTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
            } else {
                inputMap.put(bean.id, true);
                holder.tvTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
        return convertView;
    }

	    /**
	     * Reuses the attachment row layout. Departments are listed before users, and any entry
	     * marks the field filled. The add area opens the host's user picker, and each entry's
	     * delete icon removes it through setDelUserMap.
	     */
	    private View handlerUserSelect(View convertView, final TemplateBean.LayoutBean.FieldsBean fieldsBean, final int position) {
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
        if (fieldsBean != null) {
            setBaseInfo(fieldsBean, holder);
            boolean isWriteAble = isWriteable(fieldsBean);
            holder.tvText.setText(context.getResources().getString(R.string.form_add_txt));
            // A new adapter per bind, carrying this row's position so that delete taps know which
            // field to change.
            UserSelectAdapter selectAdapter = new UserSelectAdapter(context, position);
            holder.listview.setAdapter(selectAdapter);
            //添加数据
            String fieldId = fieldsBean.id;
            if (userMap != null && userMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
                for (String id : userMap.keySet()) {
                    if (fieldId.equals(id)) {
                        TemplateBean.UserSelectBean selectBean = userMap.get(id);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> list = new ArrayList<>();
                        if (selectBean != null) {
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
                            // Only a selection with at least one entry marks the field filled. An
                            // entry with two empty lists leaves inputMap as it was.
                            if (count > 0) {
                                inputMap.put(fieldsBean.id, true);
                                holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                            }
                        }
                        selectAdapter.setData(list);
                        break;
                    }
                }
            }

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
            // The listener carries the field and its writability, so a read-only tap only shows
            // the not-editable toast.
            holder.layoutAdd.setOnClickListener(new UserSelectListener(position, null, fieldsBean, isWriteAble));
            selectAdapter.setIsWritable(isWriteAble);
            if (isWriteAble) {
                if (inputMap.containsKey(fieldsBean.id) && !inputMap.get(fieldsBean.id)) {
                    holder.layoutAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                } else {
                    inputMap.put(fieldsBean.id, true);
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
     * required == 1 shows the required marker and hideTitle == 1 hides the label. fieldsBean.title must be
     * non-null because it is trimmed.
     */
    private void setBaseInfo(TemplateBean.LayoutBean.FieldsBean fieldsBean, BaseHolderView holder) {
        if (1 == fieldsBean.required) {
            holder.tvRequest.setVisibility(View.VISIBLE);
        } else {
            holder.tvRequest.setVisibility(View.GONE);
        }
        if (1 == fieldsBean.hideTitle) {
            holder.tvLabel.setVisibility(View.GONE);
        } else {
            holder.tvLabel.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(fieldsBean.title.trim())) {
                holder.tvLabel.setText(fieldsBean.title.trim());
            }
        }
    }

    /**
     * Label and required-marker views that every holder fills through setBaseInfo. The three title
     * views are looked up only for approval rows.
     */
    class BaseHolderView {
        TextView tvLabel;
        TextView tvRequest;
        TextView tvTitleEdit;
        TextView tvTitleDate;
        TextView tvTitleSign;
    }

    private void setRadioButton(TemplateBean.LayoutBean.FieldsBean fieldsBean, HolderRadio holderRadio, int position) {
        // Clears the group and adds one button and one divider per option on every bind, so the
        // group holds twice as many children as there are options. Buttons are also kept in their
        // own list, so a stored option index maps to the right button regardless of the dividers.
        holderRadio.radioGroup.removeAllViews();
        if (!StringUtil.isListEmpty(fieldsBean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = fieldsBean.option;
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
                RadioGroup.LayoutParams lineParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(context, 0.6f));
                line.setLayoutParams(lineParams);
                line.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
                holderRadio.radioGroup.addView(line);

                // Writability depends only on fieldsBean, so every option gets the same result.
                boolean writeable = isWriteable(fieldsBean);
                // The listener carries the option's position i, and that position is what gets
                // stored when the button is chosen.
                radioButton.setOnClickListener(new RadioClickListener(fieldsBean, i, position, writeable));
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
            // A stored value is an option position. Example: "1" checks the second button. A value
            // that is not numeric marks the field filled but checks nothing.
            if (!StringUtil.isListEmpty(fieldsBean.value)) {
                inputMap.put(fieldsBean.id, true);
                holderRadio.radioGroup.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String str = fieldsBean.value.get(0).toString();
                if (StringUtil.isNumeric(str)) {
                    int optionIndex = Integer.parseInt(str);
                    ((RadioButton) listRadio.get(optionIndex)).setChecked(true);
                }
            }
        }
    }

    private void setCheckBox(TemplateBean.LayoutBean.FieldsBean fieldsBean, HolderCheckbox holderCheckbox, int position) {
        // Each option is inflated in its own small layout and added to parentLay, which is cleared
        // first so that rebinding does not duplicate options.
        holderCheckbox.parentLay.removeAllViews();
        if (!StringUtil.isListEmpty(fieldsBean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = fieldsBean.option;
            List<CheckBox> listBox = new ArrayList<>();
            for (int i = 0; i < optionData.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean option = optionData.get(i);
                View layout = LayoutInflater.from(context).inflate(R.layout.layout_form_checkbox, null);
                CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
                checkBox.setText(option.value);
                holderCheckbox.parentLay.addView(layout);
                listBox.add(checkBox);
                boolean writeable = isWriteable(fieldsBean);
                checkBox.setOnClickListener(new RadioClickListener(fieldsBean, i, position, writeable));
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
            // The value is a list of option positions, and each numeric entry checks that box.
            // Example: 0 and "2" check the first and third boxes.
            if (!StringUtil.isListEmpty(fieldsBean.value)) {
                inputMap.put(fieldsBean.id, true);
                holderCheckbox.parentLay.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                List<Object> listStr = fieldsBean.value;
                for (Object str : listStr) {
                    if (StringUtil.isNumeric(str.toString())) {
                        int optionIndex = Integer.parseInt(str.toString());
                        listBox.get(optionIndex).setChecked(true);
                    }
                }
            }

        }
    }

    private List<SpinnerBean> setSpinner(TemplateBean.LayoutBean.FieldsBean fieldsBean, final ViewHolderSpinner holderSpinner, final int position, SelectAdapter selectAdapter) {
        // Returns one SpinnerBean per option, holding its position and text. The host's spinner
        // screen receives this list, and SpinnerOnItem stores the chosen bean's position.
        final List<SpinnerBean> mListBean = new ArrayList<>();
        if (!StringUtil.isListEmpty(fieldsBean.option)) {
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionData = fieldsBean.option;
            for (int i = 0; i < optionData.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.OptionBean option = optionData.get(i);
                SpinnerBean bean = new SpinnerBean();
                bean.index = i;
                bean.value = option.value;
                mListBean.add(bean);
            }

            // Example: value "1" shows the second option's text. Without a value the placeholder
            // prompt shows. A field with no options leaves the text as it was.
            if (!StringUtil.isListEmpty(fieldsBean.value)) {
                inputMap.put(fieldsBean.id, true);
                holderSpinner.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                String str = fieldsBean.value.get(0).toString();
                if (StringUtil.isNumeric(str)) {
                    int optionIndex = Integer.parseInt(str);
                    SpinnerBean bean = mListBean.get(optionIndex);
                    holderSpinner.tvSelect.setText(bean.value);
                }
            } else {
                holderSpinner.tvSelect.setText("请选择");
            }
        }
        return mListBean;
    }

    private void setDateHint(String format, TemplateBean.LayoutBean.FieldsBean fieldsBean, ViewHolderDate holderDate) {
        if (fieldsBean != null) {
            setDateShow(format, !StringUtil.isListEmpty(fieldsBean.value) ? fieldsBean.value.get(0).toString().trim() : "", holderDate.tvDate);
        }
    }

    /**
     * The format picks both the hint and the display pattern: ymdhm adds hours and minutes, ymdw
     * adds the weekday, ymdhmw adds both, and anything else shows only the day. dateStr must be
     * milliseconds as digits. Anything else leaves the text empty, so the hint shows.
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
        // An empty or unformattable date clears the text, so the hint shows.
        if (!TextUtils.isEmpty(dateShow)) {
            viewText.setText(dateShow);
        } else {
            viewText.setText("");
        }
    }

    /**
     * Returns true when the field may be edited. Otherwise it toasts the field's title with a
     * not-editable notice and returns false, and every caller then returns at once.
     */
    private boolean showNotWritable(String title, boolean isWritable) {
        if (!isWritable) {
            ToastUtils.show(context, title + "不可编辑");
            return false;
        }
        return true;
    }

    /**
     * Only FormDetailsActivity is asked to save a draft, and under any other host nothing happens.
     * position, complexform and count are passed through unchanged. Callers use count 20 for
     * attachment and picture taps and 21 for child-form taps.
     */
    private void saveDraftNotPublish(int position, boolean complexform, int count) {
        if (context instanceof FormDetailsActivity) {
            ((FormDetailsActivity) context).saveDraftNotPublish(false, position, complexform, count);
        }
    }

    /**
     * Replaces the value of the field at position, sets isUpdate and passes the field to
     * updateData. A null value becomes an empty list, so a cleared field stores an empty list
     * rather than null. A negative position or an empty data list is ignored.
     */
    private void setLayoutValue(int position, List<Object> value) {
        isUpdate = true;
        allLayouts = getData();
        if (position >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (value == null) {
                value = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
            if (fieldsBean != null) {
                fieldsBean.value = value;
                updateData(position, fieldsBean);
            }
        }
    }

    /**
     * Writes the value like setLayoutValue but sets the data entry directly, without updateData
     * and without touching isUpdate. Typing therefore never rebinds rows, which would rebuild the
     * focused EditText.
     */
    private void setEditTextLayout(int position, List<Object> value){
        allLayouts = getData();
        if (position >= 0 && !StringUtil.isListEmpty(allLayouts)) {
            if (value == null) {
                value = new ArrayList<>();
            }
            TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
            if (fieldsBean != null) {
                fieldsBean.value = value;
                data.set(position, fieldsBean);
            }
        }
    }

    /**
     * Restores the normal gray spinner background whenever the dropdown closes.
     *
     * When the popup closes, the spinner returns to its normal background.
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

    /**
     * Shows the popup under the anchor with no offset. A null popup is ignored.
     */
    private void showSpinnerDialog(View view, final PopupWindow popupWindow) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * Builds a focusable dropdown as wide as the screen that lists the options. Choosing an item
     * stores its position through SpinnerOnItem, any touch on the content dismisses it, and
     * dismissal restores the gray background. The spinner's click listener is replaced by one that
     * carries this popup.
     */
    private void initSpinnerPupupWindow(TemplateBean.LayoutBean.FieldsBean fieldsBean, ViewHolderSpinner holderSpinner, List<SpinnerBean> mListBean, final int position, final SelectAdapter selectAdapter) {
        /**下拉框代码**/
        View contentView = inflater.inflate(R.layout.dialog_spinner_dropdown, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listView = (ListView) contentView.findViewById(R.id.listview);
        listView.setAdapter(selectAdapter);
        selectAdapter.setData(mListBean);

        listView.setOnItemClickListener(new SpinnerOnItem(holderSpinner.tvSelect, position, selectAdapter, popupWindow));

        boolean isWritable = isWriteable(fieldsBean);
        holderSpinner.spinner.setOnClickListener(new CustomClickListener(fieldsBean, isWritable, popupWindow));
        //触摸其他地方也能收回下拉框
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        popupWindow.setOnDismissListener(new OnDismissListener(holderSpinner));

    }

    public void showAttachDialog(int position, boolean isShow) {
        // isShow true offers photo, gallery, cloud and file entries, while false keeps only photo
        // and gallery. Entries passed as null are left out by initImgDialog. Taps come back to
        // AccachOnClickListener with this row's position.
        if (isShow) {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(position), context.getResources().getString(R.string.oneself_take_photo), context.getResources().getString(R.string.oneself_from_gallery), context.getResources().getString(R.string.oneself_from_cloud), context.getResources().getString(R.string.oneself_from_file), null);
        } else {
            ((XieZhuBaseActivity) context).initImgDialog(new AccachOnClickListener(position), context.getResources().getString(R.string.oneself_take_photo), context.getResources().getString(R.string.oneself_from_gallery), null, null, null);
        }
        // The dialog belongs to the host activity. The context must be an XieZhuBaseActivity for
        // the casts above and this read to work.
        mBottomDialog = ((XieZhuBaseActivity) context).mBottomDialog;
        mBottomDialog.show();
    }

    public void goChildForm(int pos) {
        // Opens the child form only when formMap holds a component with both an id and a name for
        // this field. Otherwise the tap does nothing.
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(pos);
        if (fieldsBean == null) {
            return;
        }
        String fieldId = fieldsBean.id;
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
            // The whole field list travels as totalLayout, cast to Serializable so that the
            // Serializable overload of putExtra is chosen, together with this template and the
            // child form's id and name.
            Intent intent = new Intent(context, FormComponentActivity.class).putExtra("formId", formId)
                    .putExtra("formName", formName).putExtra("template", templateBean)
                    .putExtra("totalLayout", (Serializable) getData());
            // The intent flags are 10 when the template has no id and 0 when it has one.
            if (TextUtils.isEmpty(templateId)) {
                intent.setFlags(10);
            } else {
                intent.setFlags(0);
            }

            /**模板已经下架或者没有权限，也可以查看*/
            if (2 != templateBean.state && !TextUtils.isEmpty(templateId) && isWriteable(fieldsBean)) {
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

    private void showDatePicker(final TextView tv, final int pos) {
        // Day-only picker. A valid pick is shown in the day pattern and stored as a one-entry list
        // holding the milliseconds. Strings that Util rejects as dates are ignored.
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (Util.isValidDate(time)) {
                    long start = Util.getTimeForDateStr(time);
                    String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                    tv.setText(startTime);
                    List tempTime = new ArrayList();
                    tempTime.add(start);
                    setLayoutValue(pos, tempTime);
                }
            }
        }, "2000-01-01 00:00", "2500-12-31 00:00");
        customDatePicker.showSpecificTime(false); // 不显示时和分
        customDatePicker.setIsLoop(false); // 不允许循环滚动
        // The picker opens on the box's current text when that text matches the day pattern, and
        // on today's date otherwise, for example when the box is empty.
        String currentTime = tv.getText().toString();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy\u5e74-MM\u6708-dd\u65e5", Locale.CHINA);
        String date = sDateFormat.format(new Date());
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(currentTime)) {
            sb.append(date);
        } else {
            if (Util.isValidDateFormat(currentTime, "yyyy\u5e74-MM\u6708-dd\u65e5")) {
                sb.append(currentTime);
            } else {
                sb.append(date);
            }
        }
        customDatePicker.show(sb.toString(), "yyyy\u5e74-MM\u6708-dd\u65e5");
    }

    private void showDatePickerWithHour(boolean isWithHour, final String format, final TextView tv, final int pos, final boolean isApprove) {
        // Picker used by date rows and by approval dates. The picked string is parsed with format
        // and formatted again with the same pattern, so the box shows exactly that pattern.
        // Approvals get the milliseconds in slot 2 of their existing value, keeping the opinion
        // and signature. Other rows get a new one-entry list.
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (com.gardevik.cp.util.Util.isValidDate(time)) {
                    long start = com.gardevik.cp.util.Util.getTimeForDateStr(time, format);
                    String startTime = DateUtil.getDateString(start, format);
                    tv.setText(startTime);
                    if (isApprove){
                        allLayouts = getData();
                        // An approval value with fewer than three slots is left unchanged,
                        // although the box already shows the new time.
                        if (StringUtil.isListEmpty(allLayouts) || allLayouts.get(pos) == null || allLayouts.get(pos).value.size() < 3) {
                            return;
                        }
                        // 审批字段的值中第 3 项为日期
                        List<Object> value = allLayouts.get(pos).value;
                        value.set(2,start);
                        setLayoutValue(pos, value);
                    }else {
                        List tempTime = new ArrayList();
                        tempTime.add(start);
                        setLayoutValue(pos, tempTime);
                    }

                }
            }
        }, "2000-01-01 00:00", "2500-12-31 00:00");
        // Hours and minutes are shown only for the hour formats chosen by getDateFormatStr.
        if (isWithHour) {
            customDatePicker.showSpecificTime(true); // 显示时和分
        }else {
            customDatePicker.showSpecificTime(false); // 不显示时和分
        }
        customDatePicker.setIsLoop(false); // 不允许循环滚动
        // The picker starts from the box's text when it matches format, and from the current time
        // otherwise.
        String currentTime = tv.getText().toString();
        SimpleDateFormat sDateFormat = new SimpleDateFormat(format, Locale.CHINA);
        String date = sDateFormat.format(new Date());
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(currentTime)) {
            sb.append(date);
        } else {
            if (com.gardevik.cp.util.Util.isValidDateFormat(currentTime, format)) {
                sb.append(currentTime);
            } else {
                sb.append(date);
            }
        }
        customDatePicker.show(sb.toString(), format);
    }

    private void showDateRangePicker(final TextView tvStart, final TextView tvEnd, final boolean isStart, final int pos) {
        // Picking one end fills the other when it is empty, one day away: a start with no end sets
        // the end one day later, and an end with no start sets the start one day earlier. If start
        // is then at or after end, a toast shows and the other end is reset one day from the
        // picked one. Example: end shown as day 10 and start picked as day 12 give start 12 and
        // end 13.
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (com.gardevik.cp.util.Util.isValidDate(time)) {
                    long pickedTime = com.gardevik.cp.util.Util.getTimeForDateStr(time);
                    long start = 0;
                    long end = 0;
                    if (isStart){
                        start = pickedTime;
                        String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        tvStart.setText(startTime);
                        String tempEndTime = tvEnd.getText().toString();
                        if (!TextUtils.isEmpty(tempEndTime)){
                            end = DateUtil.getDataLong(tempEndTime, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        }else {
                            // One day is 86,400,000 milliseconds, which fits in an int before it
                            // is widened to long.
                            end = pickedTime + 24 * 60 * 60 *1000;
                            String endTime = DateUtil.getDateString(end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvEnd.setText(endTime);
                        }
                    }else {
                        end = pickedTime;
                        String endTime = DateUtil.getDateString( end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        tvEnd.setText(endTime);
                        String tempStartTime = tvStart.getText().toString();
                        if (!TextUtils.isEmpty(tempStartTime)){
                            start = DateUtil.getDataLong(tempStartTime, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        }else {
                            start = pickedTime - 24 * 60 * 60 *1000;
                            String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvStart.setText(startTime);
                        }
                    }
                    // Equal ends also count as invalid, so a range always spans at least one day
                    // after this correction.
                    if (start >= end){
                        ToastUtils.show(context, context.getResources().getString(R.string.tip_date_range));
                        if (isStart){
                            end = pickedTime + 24 * 60 * 60 *1000;
                            String endTime = DateUtil.getDateString(end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvEnd.setText(endTime);
                        }else {
                            start = pickedTime - 24 * 60 * 60 *1000;
                            String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvStart.setText(startTime);
                        }
                    }
                    List<Object> tempTime = new ArrayList<>();
                    tempTime.add(start);
                    tempTime.add(end);
                    setLayoutValue(pos, tempTime);
                }
            }
        }, "2000-01-01 00:00", "2500-12-31 00:00");
        customDatePicker.showSpecificTime(false); // 不显示时和分

        customDatePicker.setIsLoop(false); // 不允许循环滚动
        // The picker opens on whichever end was tapped, if its text is a valid day, and on today's
        // date otherwise.
        String currentTime = "";
        if (isStart){
            currentTime = tvStart.getText().toString();
        }else {
            currentTime = tvEnd.getText().toString();
        }

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy\u5e74-MM\u6708-dd\u65e5", Locale.CHINA);
        String date = sDateFormat.format(new Date());
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(currentTime)) {
            sb.append(date);
        } else {
            if (com.gardevik.cp.util.Util.isValidDateFormat(currentTime, "yyyy\u5e74-MM\u6708-dd\u65e5")) {
                sb.append(currentTime);
            } else {
                sb.append(date);
            }
        }
        customDatePicker.show(sb.toString(), "yyyy\u5e74-MM\u6708-dd\u65e5");
    }

    public void initProfileApprove(final int pos, final ViewHolderApprove holder){
        // Fetches the current user's signature info behind a progress dialog. isApprove is true
        // here, so the FLAG_GET_SIGN reply goes to setSignApprove.
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(FLAG_GET_SIGN,pos,holder,true);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

    private void showDatePickerApprove(final TextView tv, final int pos, final List<Object> tempValue) {
            // Day-only picker that writes the picked milliseconds into slot 2 of tempValue, which
            // is the field's own value list, then stores that list. A value with fewer than three
            // slots returns before any picker opens.
            if (StringUtil.isListEmpty(tempValue) || tempValue.size() < 3) {
                return;
            }
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (com.gardevik.cp.util.Util.isValidDate(time)) {
                    long start = com.gardevik.cp.util.Util.getTimeForDateStr(time);
                    String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                    tv.setText(startTime);
                    tempValue.set(2,start);
                    setLayoutValue(pos, tempValue);
                }
            }
        }, "2000-01-01 00:00", "2500-12-31 00:00");
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false); // 不允许循环滚动
        String currentTime = tv.getText().toString();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy\u5e74-MM\u6708-dd\u65e5", Locale.CHINA);
        String date = sDateFormat.format(new Date());
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(currentTime)) {
            sb.append(date);
        } else {
            if (com.gardevik.cp.util.Util.isValidDateFormat(currentTime, "yyyy\u5e74-MM\u6708-dd\u65e5")) {
                sb.append(currentTime);
            } else {
                sb.append(date);
            }
        }
        customDatePicker.show(sb.toString(), "yyyy\u5e74-MM\u6708-dd\u65e5");
    }

    private void getDateFormatStr(String pattern, TextView tv, int pos, boolean isApprove) {
        // ymdhm and ymdhmw open a picker with hours using the pattern yyyy-MM-dd HH:mm. Any other
        // pattern, ymdw included, opens a day picker using yyyy-MM-dd. The weekday never appears
        // in the picker, only in setDateShow.
        String format = "yyyy-MM-dd";
        boolean isWithHour = false;
        if ("ymdhm".equals(pattern) || !"ymdw".equals(pattern) && "ymdhmw".equals(pattern)){
            isWithHour = true;
            format = "yyyy-MM-dd HH:mm";
        }
        showDatePickerWithHour(isWithHour, format, tv, pos, isApprove);
    }

    public void getUserDepInfo(final int position,final ViewHolderApprove holder){
        // Fetches the current member with department roles and ancestors. FLAG_USER_INFO sends the
        // reply to setUserDepInfo, which shows the department and stores it in slot 3.
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://gateway.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(FLAG_USER_INFO,position,holder,true);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

    private void setSignature(TemplateBean.LayoutBean.FieldsBean bean, final ViewHolderSign holder, final int pos) {
        // Turns the first value entry back into JSON for the overload below. Its listener clears
        // the signature from iv_del and fetches signature info from layout_add.
        if (bean != null && !StringUtil.isListEmpty(bean.value) && bean.value.get(0) != null) {
            String imageUrl = FastJsonUtils.toJson(bean.value.get(0));
            boolean isDeletable = isWriteable(bean);
            CustomClickListener listener = new CustomClickListener(holder, pos, bean, isDeletable);
            setSignature(bean, imageUrl, holder, pos, listener);
        }
    }

    private void setSignature(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderSign holder, int pos, View.OnClickListener listener) {
        // If the JSON parses as UserSignatureBean, the add area is hidden and the signer's image
        // is loaded by workspace and user id with the current token. If it does not parse, the add
        // area returns with the same listener.
        if (bean != null && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imageUrl)) {
            UserSignatureBean signatureBean = FastJsonUtils.fromJson(imageUrl, UserSignatureBean.class);
            boolean isDeleteable = isWriteable(bean);
            if (signatureBean != null) {
                holder.layoutAdd.setVisibility(View.GONE);
                holder.ivSign.setVisibility(View.VISIBLE);

                if (!isDeleteable){
                    holder.ivDel.setVisibility(View.GONE);
                }else {
                    holder.ivDel.setVisibility(View.VISIBLE);
                    holder.ivDel.setOnClickListener(listener);
                }
                String wsId = signatureBean.wsId;
                String userId = signatureBean.userId;
                String mCacheUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}";
                mCacheUrl = MessageFormat.format(mCacheUrl, wsId, Constants.currentToken, userId);
                imageLoader.displayImage(mCacheUrl, holder.ivSign, picOptions);
            } else {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(listener);
            }
        }
    }

    private void setApproveSignature(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderApprove holder, int pos, View.OnClickListener listener) {
        // Same display logic as setSignature, but typed for approval holders. Delete is offered
        // only when the field is writable.
        if (bean != null && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imageUrl)) {
            UserSignatureBean signatureBean = FastJsonUtils.fromJson(imageUrl, UserSignatureBean.class);
            boolean isDeleteable = isWriteable(bean);
            if (signatureBean != null) {

                holder.layoutAdd.setVisibility(View.GONE);
                holder.ivSign.setVisibility(View.VISIBLE);

                if (!isDeleteable){
                    holder.ivDel.setVisibility(View.GONE);
                }else {
                    holder.ivDel.setVisibility(View.VISIBLE);
                    holder.ivDel.setOnClickListener(listener);
                }
                String wsId = signatureBean.wsId;
                String userId = signatureBean.userId;
                String mCacheUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}";
                mCacheUrl = MessageFormat.format(mCacheUrl, wsId, Constants.currentToken, userId);
                imageLoader.displayImage(mCacheUrl, holder.ivSign, picOptions);
            } else {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(listener);
            }
        }
    }

    private void setSignatureApprove(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderApprove holder, int pos, View.OnClickListener listener) {
        // Body matches setApproveSignature line for line.
        if (bean != null && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imageUrl)) {
            UserSignatureBean signatureBean = FastJsonUtils.fromJson(imageUrl, UserSignatureBean.class);
            boolean isDeleteable = isWriteable(bean);
            if (signatureBean != null) {

                holder.layoutAdd.setVisibility(View.GONE);
                holder.ivSign.setVisibility(View.VISIBLE);
                if (!isDeleteable){
                    holder.ivDel.setVisibility(View.GONE);
                }else {
                    holder.ivDel.setVisibility(View.VISIBLE);
                    holder.ivDel.setOnClickListener(listener);
                }
                String wsId = signatureBean.wsId;
                String userId = signatureBean.userId;
                String mCacheUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}";
                mCacheUrl = MessageFormat.format(mCacheUrl, wsId, Constants.currentToken, userId);
                imageLoader.displayImage(mCacheUrl, holder.ivSign, picOptions);
            } else {
                holder.layoutAdd.setVisibility(View.VISIBLE);
                holder.ivSign.setVisibility(View.GONE);
                holder.ivDel.setVisibility(View.GONE);
                holder.layoutAdd.setOnClickListener(listener);
            }
        }
    }

    private void setSign(String json, int pos, ViewHolderSign holder, boolean editable, ViewHolderApprove holderApprove) {
        // Handles the signature-info reply for plain signature rows. An empty reply does nothing.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        UserSignatureBean userSignatureBean = FastJsonUtils.fromJson(json, UserSignatureBean.class);
        if (userSignatureBean != null) {
            // With a saved signature the value is stored through setSignView. Without one the
            // value is cleared, a toast asks the user to set a signature, and the host is asked to
            // add one for this row.
            if (userSignatureBean.hasSignName) {
                setSignView(true, pos, userSignatureBean, holder, editable, holderApprove);
            } else {
                setSignView(false, pos, null, holder, editable, holderApprove);
                ToastUtils.show(context, "您还没设置签名，请先设置签名");
                if (context instanceof FormDetailsActivity){
                    ((FormDetailsActivity) context).addSignature(pos, holder);
                }
                if (context instanceof CaseDetailActivity){
                    ((CaseDetailActivity) context).addSignature(pos, holder);
                }
                if (context instanceof FormComponentActivity){
                    ((FormComponentActivity) context).addSignature(pos, holder);
                }
            }
        }
    }

    private void setSignApprove(String json, int pos, ViewHolderApprove holder) {
        // Handles the reply for approval rows. A saved signature also shows the date and
        // department lines and starts getUserDepInfo, so the department fills in later, after the
        // signature and date are stored.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        UserSignatureBean userSignatureBean = FastJsonUtils.fromJson(json, UserSignatureBean.class);
        if (userSignatureBean != null) {
            if (userSignatureBean.hasSignName) {
                holder.tvDate.setVisibility(View.VISIBLE);
                holder.tvDep.setVisibility(View.VISIBLE);
                getUserDepInfo(pos, holder);
                setSignView(true, pos, userSignatureBean, null, true, holder);
            } else {
                holder.tvDep.setVisibility(View.GONE);
                setSignView(false, pos, null, null, true, holder);
                ToastUtils.show(context, "您还没设置签名，请先设置签名");
                if (context instanceof FormDetailsActivity){
                    ((FormDetailsActivity) context).addSignature(pos, holder);
                }
                if (context instanceof CaseDetailActivity){
                    ((CaseDetailActivity) context).addSignature(pos, holder);
                }
                if (context instanceof FormComponentActivity){
                    ((FormComponentActivity) context).addSignature(pos, holder);
                }
            }
        }
    }

    /**
     * Fetches signature info for a plain signature row. editable is passed on to CustomResponse as
     * isApprove, and the layout_add path passes false, so the reply goes to setSign.
     */
    public void initProfile(final int pos, final ViewHolderSign holder, final boolean editable) {

        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(FLAG_GET_SIGN,pos,holder,editable);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

    /**
     * 签名
     **/
    public void setSignView(boolean isCanOperator, int position, UserSignatureBean userSignatureBean, ViewHolderSign signHolder, boolean isApproval, ViewHolderApprove approvalHolder) {
        // Writes or clears a signature in the value. Plain rows store a one-entry list holding a
        // SignBean, or an empty list. Approval rows keep their list and set slot 1 to the SignBean
        // or false and slot 2 to the current time or 0. A clear also sets the department's id and
        // name to false. The SignBean always names the current user and workspace, and only its
        // revisionId comes from the reply.
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        Boolean isSign = false;
        // A clear with no approval holder uses signHolder, so plain rows must pass a holder here.
        if (!isCanOperator || userSignatureBean == null) {
            if (isApproval && approvalHolder != null) {
                approvalHolder.ivSign.setVisibility(View.GONE);
                approvalHolder.ivDel.setVisibility(View.GONE);
                approvalHolder.tvDate.setVisibility(View.GONE);
                approvalHolder.layoutAdd.setVisibility(View.VISIBLE);
                setApproveSign(position, null);
                setApproveDep(position, isSign, isSign);
                List<Object> list = fieldsBean.value;
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    list.set(2, 0);
                    setLayoutValue(position, list);
                }
            } else {
                signHolder.ivSign.setVisibility(View.GONE);
                signHolder.ivDel.setVisibility(View.GONE);
                signHolder.layoutAdd.setVisibility(View.VISIBLE);
                setLayoutValue(position, new ArrayList<>());
            }
        } else {
            // The stored reference holds only workspace, user and revision. The image is fetched
            // again from these ids when the row is bound.
            SignBean signBeanTmp = new SignBean();
            signBeanTmp.wsId = Constants.getWorkspaceId();
            signBeanTmp.userId = Constants.currentUserId;
            signBeanTmp.revisionId = userSignatureBean.revisionId;
            if (isApproval && approvalHolder != null) {
                setApproveSign(position, signBeanTmp);
                String signUrl = MessageFormat.format("https://collab.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                        Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                imageLoader.displayImage(signUrl, approvalHolder.ivSign, picOptions);
                // Signing stamps the current time into slot 2, so a newly signed approval is dated
                // even if the user never opens the date picker.
                long time = System.currentTimeMillis();
                String dateStr = DateUtil.getDateString(time, "yyyy年-MM月-dd日");
                approvalHolder.tvDate.setText(dateStr);
                List<Object> list = fieldsBean.value;
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    list.set(2, time);
                    setLayoutValue(position, list);
                }
            } else if (signHolder != null) {
                signHolder.ivSign.setVisibility(View.VISIBLE);
                signHolder.ivDel.setVisibility(View.VISIBLE);
                signHolder.layoutAdd.setVisibility(View.GONE);
                String signUrl = MessageFormat.format("https://collab.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                        Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                imageLoader.displayImage(signUrl, signHolder.ivSign, picOptions);
                List<Object> signList = new ArrayList<>();
                signList.add(signBeanTmp);
                setLayoutValue(position, signList);
            }
        }
    }

    /**
     * Changes only values with at least three slots. false marks no signature, which
     * handlerApprove and verifyApproveInput both read as missing.
     */
    private void setApproveSign(int position, SignBean sign) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        if (fieldsBean != null) {
            List<Object> list = fieldsBean.value;
            if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                if (sign == null) {
                    list.set(1, false);
                } else {
                    list.set(1, sign);
                }
                setLayoutValue(position, list);
            }
        }
    }

    /**
     * Stores an id and name object in slot 3, appending it when the value has exactly three slots
     * and overwriting it when there are more. Example: a value with opinion, sign and 12345 gains
     * a fourth entry holding the department.
     */
    private void setApproveDep(int position, Object id, Object name) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        if (fieldsBean != null) {
            List<Object> list = fieldsBean.value;
            JSONObject depJsonObj = new JSONObject();
            depJsonObj.put("id", id);
            depJsonObj.put("name", name);
            if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                // After the append the size is four, so the set below runs too and writes the same
                // object again.
                if (list.size() == 3) {
                    list.add(3, depJsonObj);
                }
                if (list.size() >= 4) {
                    list.set(3, depJsonObj);
                }
                setLayoutValue(position, list);
            }
        }
    }

    /**
     * Body matches setApproveDep: it writes an id and name object into slot 3.
     */
    private void setApproveTime(int position, Object id, Object name) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        if (fieldsBean != null) {
            List<Object> list = fieldsBean.value;
            JSONObject depJsonObj = new JSONObject();
            depJsonObj.put("id", id);
            depJsonObj.put("name", name);
            if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                if (list.size() == 3) {
                    list.add(3, depJsonObj);
                }
                if (list.size() >= 4) {
                    list.set(3, depJsonObj);
                }
                setLayoutValue(position, list);
            }
        }
    }

    //签名对应实体
    public static class SignBean implements Serializable {
        /**
         * Signature reference stored in plain and approval signature values, serializable so that
         * it can travel with field lists in intents.
         */
        public String wsId;
        public String userId;
        public String revisionId;
    }

    /**
     * 附件
     **/
    public void setAddAttachMap(TemplateBean.AttachmentBean bean, int position) {
        // Appends the attachment to this field's list, stamping the current user, then pushes
        // UploadData to the server. The list refreshes when that update succeeds. Without a
        // template bean the map changes only locally.
        if (bean == null || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasAttach = isHasAttach(fieldsBean);
        String fieldId = fieldsBean.id;
        // getAttachs returns the map's own list, so appending to it already changes the map, and
        // the put below also covers a field that had no entry.
        List<TemplateBean.AttachmentBean> attachBeanList = new ArrayList<>();
        if (hasAttach) {
            attachBeanList = getAttachs(fieldId);
        }
        if (attachBeanList == null) {
            attachBeanList = new ArrayList<>();
        }
        bean.userId = Constants.currentUserId;
        bean.userName = displayName;
        attachBeanList.add(bean);
        attachMap.put(fieldId, attachBeanList);
        if (templateBean == null) {
            return;
        }
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(position);
    }

    private void setDelAttachMap(String fileId, int position) {
        // Removes the first attachment with this fileId from the field's list in place, then
        // pushes UploadData. Delete icons call it directly, and so does the FLAG_DEL_ATTACH reply.
        if (TextUtils.isEmpty(fileId) || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasAttach = isHasAttach(fieldsBean);
        String fieldId = fieldsBean.id;
        if (hasAttach && !StringUtil.isListEmpty(getAttachs(fieldId))) {
            List<TemplateBean.AttachmentBean> attachBeanList = getAttachs(fieldId);
            for (TemplateBean.AttachmentBean attachmentBean : attachBeanList) {
                String repoID = attachmentBean.fileId;
                if (fileId.equals(repoID)) {
                    // Breaking right after remove ends the loop before the iterator's next step,
                    // which would otherwise throw ConcurrentModificationException.
                    attachBeanList.remove(attachmentBean);
                    break;
                }
            }
        }
        if (templateBean == null) {
            return;
        }
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(position);
    }

    /**
     * 选人控件
     **/
    public void setAddUserMap(TemplateBean.UserSelectBean.UserSelecteDetails bean, int position, boolean isDep) {
        // Adds a department or a user to this field's selection, creating the selection and either
        // list when they are missing, then pushes UserSelectObjData. Entries are not compared, so
        // adding the same person twice lists them twice.
        if (bean == null || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        String fieldId = fieldsBean.id;
        TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldId);
        if (userSelectBean == null) {
            userSelectBean = new TemplateBean.UserSelectBean();
        }
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanDepList = userSelectBean.DepSelectedData;
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanUserList = userSelectBean.UserSelectedData;
        if (userSelectBeanDepList == null) {
            userSelectBeanDepList = new ArrayList<>();
        }
        if (userSelectBeanUserList == null) {
            userSelectBeanUserList = new ArrayList<>();
        }
        if (isDep) {
            userSelectBeanDepList.add(bean);
        } else {
            userSelectBeanUserList.add(bean);
        }
        userSelectBean.DepSelectedData = userSelectBeanDepList;
        userSelectBean.UserSelectedData = userSelectBeanUserList;
        userMap.put(fieldId, userSelectBean);

        if (templateBean == null) {
            return;
        }
        templateBean.UserSelectObjData = userMap;
        UpdateUserSelectToCase(position);
    }

    private void setDelUserMap(String selectId, int position, boolean isDep) {
        // Departments match by depid and users by id, and the first match is removed in place.
        // Without a template id the change stays local and the list only refreshes. With one it is
        // pushed, and the list refreshes when the update succeeds.
        if (TextUtils.isEmpty(selectId) || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasUserSelect = isHasUserSelect(fieldsBean);
        if (hasUserSelect && getUserBean(fieldsBean.id) != null) {
            TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldsBean.id);
            List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanDepList = userSelectBean.DepSelectedData;
            List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanUserList = userSelectBean.UserSelectedData;
            // Removal stops at the first match, so the loop is left before the iterator can detect
            // the change.
            if (isDep && !StringUtil.isListEmpty(userSelectBeanDepList)) {
                for (TemplateBean.UserSelectBean.UserSelecteDetails bean : userSelectBeanDepList) {
                    String tmpSelectId = bean.depid;
                    if (selectId.equals(tmpSelectId)) {
                        userSelectBeanDepList.remove(bean);
                        break;
                    }
                }
            }
            if (!isDep && !StringUtil.isListEmpty(userSelectBeanUserList)) {
                for (TemplateBean.UserSelectBean.UserSelecteDetails bean : userSelectBeanUserList) {
                    String tmpSelectId = bean.id;
                    if (selectId.equals(tmpSelectId)) {
                        userSelectBeanUserList.remove(bean);
                        break;
                    }
                }
            }
        }
        if (templateBean == null) {
            return;
        }
        templateBean.UserSelectObjData = userMap;
        if (TextUtils.isEmpty(templateId)) {
            notifyDataSetChanged();
        } else {
            UpdateUserSelectToCase(position);
        }
    }

    /**
     * 添加签名的部门
     **/
    private void setUserDepInfo(String appInfoJson, int position, ViewHolderApprove approvalHolder) {
        // Reads the member object from the reply and takes the last department ancestor as the
        // user's own department. It shows that name and stores the id and name in slot 3. Example:
        // ancestors A then B give B. JSON errors are caught and leave the row unchanged.
        if (TextUtils.isEmpty(appInfoJson)) {
            return;
        }
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(appInfoJson);
            String userInfo = jsonObject.getString("member");
            if (TextUtils.isEmpty(userInfo)) {
                return;
            }
            UserBean userBean = FastJsonUtils.fromJson(userInfo, UserBean.class);
            if (userBean != null && !StringUtil.isListEmpty(userBean.getDepartmentAncestors())) {
                depList = userBean.getDepartmentAncestors();
                UserBean.DepartmentAncestorsBean depBean = depList.get(depList.size() - 1);
                if (depBean != null) {
                    approvalHolder.tvDep.setVisibility(View.VISIBLE);
                    approvalHolder.tvDep.setText(depBean.getName());
                    setApproveDep(position, depBean.getId(), depBean.getName());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取名字
     **/
    private void handlerUserInfo(String json) {
        // The reply is a list of users. Only the first user's display name is kept, and an empty
        // list leaves displayName unchanged.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        List userList = FastJsonUtils.parseJsonToEntityList(json, UserBean.class);
        if (!StringUtil.isListEmpty(userList)) {
            UserBean userBean = (UserBean) userList.get(0);
            if (userBean != null) {
                displayName = userBean.getDisplayName();
            }
        }
    }

    private void closeBottomDialog() {
        if (mBottomDialog != null) {
            mBottomDialog.dismiss();
        }
    }

    /**
     * Camera and gallery results are watermarked before upload. Files from the SD-card screen go
     * straight to uploadingImage unchanged.
     */
    public void activityResultPhoto(int position, String filePath) {
        path = filePath;
        if (!TextUtils.isEmpty(path)) {
            waterMaskImage(position);
        }
    }

    public void activityResultChoosePic(Intent data, int position) {
        path = PictureUtil.choosePicPath(context, data);
        if (!TextUtils.isEmpty(path)) {
            waterMaskImage(position);
        }
    }

    public void activityResultSelectSDFile(String filePath, int position) {
        path = filePath;
        if (!TextUtils.isEmpty(path)) {
            uploadingImage(position);
        }
    }

    /**
     * Requires context to be an XieZhuMapBaseActivity, because it reads the location and stops
     * location updates there. A missing file shows a failure toast and nothing is uploaded; an
     * undecodable file uploads nothing.
     */
    private void waterMaskImage(int position) {
        // The stream is closed in finally even when decoding fails. A file that does not decode
        // returns before any upload.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            FileInputStream inputStream = new FileInputStream(path);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap == null) {
                return;
            }
            // 根据图片大小，动态改变水印的大小，
            // 这里大小为图片按屏幕宽度缩放后宽和高的均值，与绘制水印的位图一致
            int width = bitmap.getWidth(), height = bitmap.getHeight(), bgWidht = (int) ((width + height) / 2f * SystemUtil.getScreenWidth(context) / width);
            float markTextSize = (float) (bgWidht * 0.045);
            float workSpaceNameSize = (float) (bgWidht * 0.06);
            int locationIconSize = (int) (bgWidht * 0.12);

            //进行一次缩放
            Matrix matrix = new Matrix();
            float width_n = SystemUtil.getScreenWidth(context);
            // Both axes use the same factor, so the aspect ratio is kept. Example: 1080 over 2000
            // gives 0.54, turning 2000 by 1000 into 1080 by 540.
            float scale_n = width_n / width;//为防止缩小过度，只按宽度等比例缩小
            float scaleY = (scale_n * height) / height;
            matrix.postScale(scale_n, scaleY);
            Bitmap bgBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            if (bgBitmap != null) {
                // 需要处理的文字内容
                String time = DateUtil.getDateString(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss");
                // Location comes from the host map activity and may still be empty. An empty
                // location shows no location text and passes -1 as the icon.
                String location = ((XieZhuMapBaseActivity) context).locationStr;
                String workSpaceName = Constants.currentWorkspaceName;

                WaterMaskView waterMaskView = new WaterMaskView(context);
                waterMaskView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                waterMaskView.setWorkspceName(workSpaceName, workSpaceNameSize);
                waterMaskView.setTimeText(time, markTextSize);
                if (TextUtils.isEmpty(location)) {
                    waterMaskView.setLocationText("", markTextSize);
                    waterMaskView.setLocationImg(-1, locationIconSize);
                } else {
                    waterMaskView.setLocationText(location, markTextSize);
                    waterMaskView.setLocationImg(R.drawable.icon_location, locationIconSize);
                }

                // 先创建水印
                Bitmap waterBitmap = WaterMaskUtil.convertViewToBitmap(waterMaskView);
                // 边距水印生成
                Bitmap waterMapConvert = WaterMaskUtil.createWaterMaskRightBottom(context, bgBitmap, waterBitmap, 0, 0);

                //创建保存路径
                String waterMarkPath = Constants.PATH_SCARD_BASE + "img" + File.separator + "watermask" + File.separator + System.currentTimeMillis() + ".jpg";

                // path now points at the saved watermarked copy, which is the file uploadingImage
                // sends.
                path = PictureUtil.savePhoto(context, waterMapConvert, waterMarkPath);

                ((XieZhuMapBaseActivity) context).stopLocation();
                // Location updates, which the dialog started before the photo, are stopped before
                // the upload begins.
                uploadingImage(position);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastUtils.show(context, context.getString(R.string.taskdetails_text16));
        }
    }

    /**
     * 调用接口上传附件
     */
    private void uploadingImage(int position) {
        // Uploads the file at path to this instance's file endpoint, sending its name, position 0
        // and size. The FLAG_UPLOAD_ATTACH reply parses the returned attachment and adds it to the
        // field at position.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        long fileSize = 0L;
        Map<String, String> nameValue = new HashMap<>();
        File file = new File(path);
        nameValue.put("fileName", file.getName());
        try {
            fileSize = file.length();
            nameValue.put("position", "0");
            nameValue.put("size", "" + fileSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or empty file has length 0 and is skipped without a progress dialog or a
        // message.
        if (fileSize > 0) {
            ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
            String url = MessageFormat.format("https://collab.example/form/api/instance/{0}/file", templateId);
            CustomResponse response = new CustomResponse(FLAG_UPLOAD_ATTACH, position);
            okHttpUtils.uploadCommonFile(url, file, "", fileSize, new OkHttpCallBack(context, response));
        }
    }

    /**
     * 验证所有必填控件的输入
     **/
    public boolean verifyInput() {
        // Walks the fields in order and checks only writable ones, stopping at the first failure.
        // That check has already written false to inputMap and shown a toast, and the refresh
        // paints the red backgrounds. Example: a required empty Input followed by a required empty
        // Date reports only the Input.
        allLayouts = getData();
        boolean isValid = true;
        if (!StringUtil.isListEmpty(allLayouts)) {
            for (int i = 0; i < allLayouts.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(i);
                String fieldType = fieldsBean.type;
                if (isWriteable(fieldsBean)) {
                    // A writable DataTable is checked for its required children even when the
                    // table itself is not required, and a required one is checked a second time
                    // below.
                    if ("DataTable".equals(fieldType)) {
                        isValid = verifyDateTable(fieldsBean);
                    }

                    if (!"Label".equals(fieldType) && fieldsBean.required == 1) {
                        if ("Attachment".equals(fieldType) || "AttachmentPic".equals(fieldType)) {
                            isValid = verifyAttachInput(fieldsBean);
                        } else if ("RangeDate".equals(fieldType)) {
                            isValid = verifyDateRangeInput(fieldsBean);
                        } else if ("Markup".equals(fieldType)) {
                            isValid = verifyMarkup(fieldsBean);
                        } else if ("ApprovalSign".equals(fieldType)) {
                            isValid = verifyApproveInput(fieldsBean);
                        } else if ("DataTable".equals(fieldType)) {
                            isValid = verifyDateTable(fieldsBean);
                        } else if ("UserSelect".equals(fieldType)) {
                            isValid = verifyUserInput(fieldsBean);
                        } else {
                            // Generic fields fail when the value is empty or holds a single empty
                            // string. A value with several entries passes without its content
                            // being checked.
                            TemplateBean.LayoutBean.FieldsBean field = allLayouts.get(i);
                            if (StringUtil.isListEmpty(field.value)
                                    || (field.value.size() == 1 && TextUtils.isEmpty(field.value.get(0).toString()))) {
                                ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + field.title);
                                inputMap.put(fieldsBean.id, false);
                                isValid = false;
                            }
                        }
                    }
                }
                if (!isValid) {
                    notifyDataSetChanged();
                    return false;
                }
            }
        }
        return isValid;
    }

    /**
     * 验证单个控件的输入
     */
    public boolean verifyInput(TemplateBean.LayoutBean.FieldsBean fieldBean) {
        // Same checks for one field, whatever its writability. verifyDateTable calls it for each
        // required child, so a failing child is marked false under its own id and the list is
        // refreshed.
        boolean isValid = true;
        String fieldType = fieldBean.type;
        if ("DataTable".equals(fieldType)) {
            isValid = verifyDateTable(fieldBean);
        }

        if (!"Label".equals(fieldType) && fieldBean.required == 1) {
            if ("Attachment".equals(fieldType) || "AttachmentPic".equals(fieldType)) {
                isValid = verifyAttachInput(fieldBean);
            } else if ("RangeDate".equals(fieldType)) {
                isValid = verifyDateRangeInput(fieldBean);
            } else if ("Markup".equals(fieldType)) {
                isValid = verifyMarkup(fieldBean);
            } else if ("ApprovalSign".equals(fieldType)) {
                isValid = verifyApproveInput(fieldBean);
            } else if ("DataTable".equals(fieldType)) {
                isValid = verifyDateTable(fieldBean);
            } else if ("UserSelect".equals(fieldType)) {
                isValid = verifyUserInput(fieldBean);
            } else {
                if (StringUtil.isListEmpty(fieldBean.value)
                        || (fieldBean.value.size() == 1 && TextUtils.isEmpty(fieldBean.value.get(0).toString()))) {
                    ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + fieldBean.title);
                    inputMap.put(fieldBean.id, false);
                    isValid = false;
                }
            }
        }
        if (!isValid) {
            notifyDataSetChanged();
            return false;
        }
        return isValid;
    }

    private int setDateTableRequest(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        // Returns 1 when any child in the first row's columns is required, and 0 otherwise. Later
        // rows are not inspected.
        int itemTableSub = 0;
        if (FieldsBean == null) {
            return itemTableSub;
        }

        if (!StringUtil.isListEmpty(FieldsBean.rows)) {

            List<TemplateBean.LayoutBean.FieldsBean.RowsBean> list = FieldsBean.rows;

            for (int i = 0; i < list.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.RowsBean bean = list.get(i);
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> listsub = bean.cols;
                if (!StringUtil.isListEmpty(listsub)) {

                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean sub : listsub) {
                        List<TemplateBean.LayoutBean.FieldsBean> children = sub.children;
                        if (i == 0) {
                            if (!StringUtil.isListEmpty(children)) {

                                for (TemplateBean.LayoutBean.FieldsBean subchildren : children) {
                                    if (1 == subchildren.required) {
                                        // 数据表控件下的子控件是必填的
                                        itemTableSub = 1;
                                        return itemTableSub;
                                    }
                                }
                            }
                        }

                    }

                }

            }
        }

        return itemTableSub;
    }

    private boolean verifyDateTable(TemplateBean.LayoutBean.FieldsBean FieldsBean) {

        // Checks every required child in every row and column with verifyInput. The first failure
        // marks the table false and shows a toast with the table's title, after the child's own
        // toast. With no rows, or when every required child passes, the table is marked filled.
        if (FieldsBean == null) {
            return true;
        }

        if (!StringUtil.isListEmpty(FieldsBean.rows)) {

            List<TemplateBean.LayoutBean.FieldsBean.RowsBean> list = FieldsBean.rows;
            for (int i = 0; i < list.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean.RowsBean bean = list.get(i);
                List<TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean> listsub = bean.cols;
                if (!StringUtil.isListEmpty(listsub)) {
                    for (TemplateBean.LayoutBean.FieldsBean.RowsBean.ColsBean sub : listsub) {
                        List<TemplateBean.LayoutBean.FieldsBean> children = sub.children;
                        if (!StringUtil.isListEmpty(children)) {
                            for (TemplateBean.LayoutBean.FieldsBean subchildren : children) {
                                if (1 == subchildren.required) {
                                    //是否必填
                                    if (!verifyInput(subchildren)) {
                                        inputMap.put(FieldsBean.id, false);
                                        ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + FieldsBean.title);
                                        return false;
                                    }

                                }
                            }
                        }

                    }

                }

            }
        }
        inputMap.put(FieldsBean.id, true);
        return true;
    }

    /**
     * 检查输入信息是否正确，选择人员控件的情况
     */
    private boolean verifyUserInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        // Filled when the field's selection holds at least one department or user. Otherwise the
        // field is marked false and a toast names it.
        boolean isFilled = true;
        isFilled = isHasUserSelect(FieldsBean);

        if (!isFilled) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + FieldsBean.title);
        }

        return isFilled;
    }

    /**
     * True only when the field's entry holds a list that is not empty. A missing entry, a null or
     * an empty list all count as no attachment.
     */
    private boolean isHasAttach(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isFilled = false;
        if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = attachMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    if (!StringUtil.isListEmpty(attachMap.get(key))) {
                        isFilled = true;
                        break;
                    }
                }
            }
        }
        return isFilled;
    }

    /**
     * Counts departments and users together. Example: no departments and two users counts as
     * filled.
     */
    private boolean isHasUserSelect(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isFilled = false;
        if (userMap != null && userMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = userMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    if (userMap.get(key) != null) {
                        TemplateBean.UserSelectBean userSelectBean = userMap.get(key);
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> listDep = userSelectBean.DepSelectedData;
                        List<TemplateBean.UserSelectBean.UserSelecteDetails> listUser = userSelectBean.UserSelectedData;
                        int count = 0;
                        if (!StringUtil.isListEmpty(listDep)) {

                            count = count + listDep.size();

                        }

                        if (!StringUtil.isListEmpty(listUser)) {

                            count = count + listUser.size();

                        }

                        if (count > 0) {
                            isFilled = true;
                            break;
                        }


                    }

                }
            }
        }
        return isFilled;
    }

    /**
     * Needs at least two entries. Their content is not checked, so two empty strings pass.
     */
    private boolean verifyDateRangeInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        List<Object> value = FieldsBean.value;
        boolean isFilled = true;
        if (StringUtil.isListEmpty(value) || 2 > value.size()) {
            isFilled = false;
        }
        if (!isFilled) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + FieldsBean.title);
        }
        return isFilled;
    }

    /**
     * Filled when the field's markup entry holds any document or model markup. A missing entry
     * fails, and so does an entry mapped to null.
     */
    private boolean verifyMarkup(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isFilled = false;
        List<TemplateBean.MarkupDetailsBean> markupList = new ArrayList<>();
        if (markupMap != null && markupMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = markupMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    if (markupMap.get(key) != null) {

                        TemplateBean.MarkupBean markupBean = markupMap.get(key);
                        List<TemplateBean.MarkupDetailsBean> listModel = markupBean.MarkupModelArr;
                        List<TemplateBean.MarkupDetailsBean> listDoc = markupBean.MarkupDocArr;
                        if (!StringUtil.isListEmpty(listDoc)) {
                            markupList.addAll(listDoc);
                        }

                        if (!StringUtil.isListEmpty(listModel)) {
                            markupList.addAll(listModel);
                        }

                        isFilled = !StringUtil.isListEmpty(markupList);
                    }

                    break;
                }
            }
        }
        if (!isFilled) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, FieldsBean.title + "未填写，请至网页端填写");
        }
        return isFilled;
    }

    /**
     * Checks the opinion, signature, date and department in that order, skipping each part whose
     * hide flag is set, and stops checking once one part fails. The department is also skipped
     * when the signature is hidden. Here an absent hideDep key leaves the department required.
     */
    private boolean verifyApproveInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        List<Object> value = FieldsBean.value;
        boolean isFilled = true;

        boolean isHideIdea = FieldsBean.getBooleanOfWebSettings("hideIdea");
        boolean isHideSign = FieldsBean.getBooleanOfWebSettings("hideSign");
        boolean isHideDate = FieldsBean.getBooleanOfWebSettings("hideDate");
        boolean isHideDep = FieldsBean.getBooleanOfWebSettings("hideDep") || isHideSign;

        String text = "";
        if (!isHideIdea) {
            if (!StringUtil.isListEmpty(value)) {
                text = value.get(0).toString();
            }
            isFilled = !StringUtil.isEmpty(text);
        }// 不需验证意见

        //isFilled为true再进行下一步
        // 不需验证签名
        if (isFilled && !isHideSign) {
            // A value with one slot or fewer has no signature slot, and only null or the string
            // false count as unsigned.
            boolean hasSign = false;

            if (null == value || value.size() <= 1) {
                isFilled = false;
            } else {
                Object obj = value.get(1);
                hasSign = obj != null && !"false".equalsIgnoreCase(obj.toString());
            }

            isFilled = hasSign && isFilled;
        }

        if (isFilled && !isHideDate) {//  不需验证日期
            if (null == value || value.size() <= 2) {
                isFilled = false;
            } else {
                // The date must be digits and above zero. Example: "0" or "abc" fail, while
                // "12345" passes.
                isFilled = !TextUtils.isEmpty(value.get(2).toString()) && StringUtil.isNumeric(value.get(2).toString()) && Long.parseLong(value.get(2).toString()) > 0L && isFilled;
            }
        }

        if (isFilled && !isHideDep) {//不需验证部门

            boolean isDep = true;
            if (null == value || value.size() <= 3) {
                isDep = false;
            } else {
                String userId = "";
                try {
                    // Slot 3 must be a fastjson JSONObject. Any other type, such as the string
                    // form of a department, fails the cast and counts as no department.
                    JSONObject jsonObject = (JSONObject) value.get(3);
                    String userData;
                    userData = jsonObject.get("id").toString();
                    userId = userData;
                } catch (Exception e) {
                    isDep = false;
                }

                // A cleared signature stores false as the department id, which reads as the string
                // false here and fails the check.
                if ("false".equals(userId)) {
                    isDep = false;
                }
            }

            isFilled = isDep && isFilled;

        }

        if (!isFilled) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + FieldsBean.title);
        }

        return isFilled;
    }

    /**
     * Marks the field false and shows an add-attachment toast when the field has no attachments.
     */
    private boolean verifyAttachInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        boolean isFilled = false;
        isFilled = isHasAttach(FieldsBean);

        if (!isFilled) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + FieldsBean.title);
        }

        return isFilled;
    }

    /**
     * Returns the map's own list for the id, so callers edit it in place. A key mapped to null
     * returns null, and a missing key returns a new empty list.
     */
    private List<TemplateBean.AttachmentBean> getAttachs(String id) {
        List<TemplateBean.AttachmentBean> attachs = new ArrayList<>();
        if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = attachMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    attachs = attachMap.get(key);
                    break;
                }
            }
        }
        return attachs;
    }

    /**
     * Returns the stored selection for the id, or null when there is none.
     */
    private TemplateBean.UserSelectBean getUserBean(String id) {
        TemplateBean.UserSelectBean userBean = null;
        List<TemplateBean.UserSelectBean.UserSelecteDetails> listDetails = new ArrayList<>();//最终列表数据
        if (userMap != null && userMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = userMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    userBean = userMap.get(key);
                    if (userBean != null && !StringUtil.isListEmpty(userBean.DepSelectedData)) {
                        listDetails.addAll(userBean.DepSelectedData);
                    }

                    if (userBean != null && !StringUtil.isListEmpty(userBean.UserSelectedData)) {
                        listDetails.addAll(userBean.UserSelectedData);
                    }

                    break;
                }
            }
        }

        return userBean;
    }

    private void UpdateAttachToCase(final int position) {
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
        // The filter keeps only _id and UploadData, so the PUT sends just the instance id and the
        // attachment map.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UploadData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = "https://forms.example/form/api/instance";
        // Component hosts use the component endpoint, and every other host uses the instance
        // endpoint. A successful reply refreshes the list through FLAG_UPDATE_ATTACH.
        if (context instanceof FormComponentActivity) {
            url = "https://forms.example/form/api/instance/component";
        }
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_UPDATE_ATTACH, position)), true);
    }

    /**
     * Same request shape as UpdateAttachToCase, but with UserSelectObjData and refreshing through
     * FLAG_UPDATE_USER.
     */
    private void UpdateUserSelectToCase(final int position) {
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = "https://forms.example/form/api/instance";
        if (context instanceof FormComponentActivity) {
            url = "https://forms.example/form/api/instance/component";
        }
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_UPDATE_USER, position)), true);
    }

    /**
     * Sends a DELETE for one file of the instance. On success, FLAG_DEL_ATTACH removes it locally
     * through setDelAttachMap. Both ids are required, and the call returns without a request if
     * either is empty.
     */
    private void delAttach(String fileId, final int position) {
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(templateId)) {
            return;
        }
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_delete));
        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file/{1}",
                new Object[]{templateId, fileId});
        okHttpUtils.enqueueAsyDelete(url, "", "tag", new OkHttpCallBack(context, new CustomResponse(FLAG_DEL_ATTACH, position, fileId)), true);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Must be larger than every row kind getItemViewType returns, the highest of which is 15.
     */
    @Override
    public int getViewTypeCount() {
        return 17;
    }

    /**
     * 图片，附件对话框的点击事件监听
     */
    class AccachOnClickListener implements View.OnClickListener {

        private int pos;

        public AccachOnClickListener(int pos) {
            this.pos = pos;
        }

        /**
         * Maps the bottom dialog's entries to actions. tv_zero and tv_forth start location
         * updates, which the watermark reads, and ask the host to pick or take a photo. tv_first
         * asks the host to select a file. tv_second opens the SD-card file screen for a result.
         * Every branch dismisses the dialog first.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_zero:
                    closeBottomDialog();
                    if (context instanceof FormDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDetailsActivity) context).choosePic(pos);
                    }

                    if (context instanceof CaseDetailActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((CaseDetailActivity) context).choosePic(pos);
                    }

                    if (context instanceof FormComponentActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormComponentActivity) context).choosePic(pos);
                    }

                    break;
                case R.id.tv_first:
                    closeBottomDialog();
                    if (context instanceof FormDetailsActivity) {
                        ((FormDetailsActivity) context).selectFile(pos);
                    }

                    if (context instanceof CaseDetailActivity) {
                        ((CaseDetailActivity) context).selectFile(pos);
                    }

                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).selectFile(pos);
                    }
                    break;
                case R.id.tv_second:
                    closeBottomDialog();
                    // Without an SD card the dialog just closes.
                    if (Util.sdCardIsExsit()) {
                        Intent intent = new Intent();
                        intent.setClass(context, UploadSDFileActivity.class)
                                .putExtra("isResultActivity", true)
                                .putExtra("pos", pos);
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SELECT_SDFILE);
                    }
                    break;
                case R.id.tv_forth:
                    closeBottomDialog();
                    if (context instanceof FormDetailsActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((FormDetailsActivity) context).tokePhoto(pos);
                    }

                    if (context instanceof CaseDetailActivity) {
                        ((XieZhuMapBaseActivity) context).startLocation();
                        ((CaseDetailActivity) context).tokePhoto(pos);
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
     * One instance per request. flag selects the handler, and the other fields carry what that
     * handler needs. Every failure dismisses the progress dialog and toasts, whatever the flag.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;
        private ViewHolderSign viewHolderSign;
        ViewHolderApprove viewHolderApprove;
        private int pos;
        private boolean isApprove;
        private String fileId;
        private XieZhuBaseAdapter adapter;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, int pos) {
            this.flag = flag;
            this.pos = pos;
        }

        public CustomResponse(int flag, int pos, String fileId) {
            this.flag = flag;
            this.pos = pos;
            this.fileId = fileId;
        }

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


        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(context, context.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody source) {
            LogMgr.d("******onResponseSuccess");
            String result = "";
            // A null body or empty data gives an empty result. The handlers that read the result
            // return without doing anything for it.
            if (null != source && null != source.getData() && !TextUtils.isEmpty(source.getData().toString())) {
                result = source.getData().toString();
            }

            switch (flag) {
                case FLAG_GET_SIGN:
                    if (isApprove) {
                        setSignApprove(result, pos, viewHolderApprove);
                    } else {
                        setSign(result, pos, viewHolderSign, isApprove, null);
                    }
                    break;
                case FLAG_UPLOAD_ATTACH:
                    if (TextUtils.isEmpty(result)) {
                        return;
                    }
                    TemplateBean.AttachmentBean attachmentBean = FastJsonUtils.fromJson(result, TemplateBean.AttachmentBean.class);
                    // setAddAttachMap stamps the same user fields again before storing the
                    // attachment.
                    attachmentBean.userId = Constants.currentUserId;
                    attachmentBean.userName = displayName;
                    setAddAttachMap(attachmentBean, pos);
                    break;
                case FLAG_UPDATE_ATTACH://添加附件
                    notifyDataSetChanged();
                    break;
                // The reply carries no file data. The fileId saved when the request was made
                // decides what is removed.
                case FLAG_DEL_ATTACH:
                    // 删除附件
                    setDelAttachMap(fileId, pos);
                    break;
                case FLAG_UPDATE_USER://更新字段
                    notifyDataSetChanged();
                    break;
                case FLAG_USER_INFO: //部门修改成功 获取部门数据
                    setUserDepInfo(result, pos, viewHolderApprove);
                    break;
                case FLAG_MEMBER_INFO://个人信息
                    handlerUserInfo(result);
                    break;
            }
        }
    }

  /**
   * Lists the selected departments and users, inflating a new row each time. Users show a round
   * avatar fetched by id at size 48, and other entries a square group icon. Entries without a name
   * are left blank.
   */
  class UserSelectAdapter extends XieZhuBaseAdapter<TemplateBean.UserSelectBean.UserSelecteDetails> {
        private Context context;
        private boolean isWritable;
        private int layoutPos;

        public UserSelectAdapter(Context context, int layoutPos) {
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
            final ViewHolder holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_common_layout_small_icon, null);
            holder.tvFilename = (TextView) convertView
                    .findViewById(R.id.tv_file_name);

            holder.ivIcon = (RoundImageView) convertView
                    .findViewById(R.id.iv_file_icon);

            holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_check);

            convertView.setTag(holder);
            final TemplateBean.UserSelectBean.UserSelecteDetails bean = (TemplateBean.UserSelectBean.UserSelecteDetails) getItem(position);
            if (bean != null) {
                String title = bean.name;
                if (!TextUtils.isEmpty(title)) {
                    holder.tvFilename.setText(title);
                    if ("user".equals(bean.type)) {
                        holder.ivIcon.setRectAdius(45.0f, 45.0f);
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + bean.id + "/48", holder.ivIcon, avatarOptions);
                    } else {
                        holder.ivIcon.setRectAdius(0f, 0f);
                        holder.ivIcon.setImageBitmap(null);
                        holder.ivIcon.setImageResource(R.drawable.icon_member_group);
                    }

                    // Delete icons appear only on writable fields. A tap removes the entry through
                    // UserSelectListener using this row's field position.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new UserSelectListener(layoutPos, bean));
                    }
                }
            }


            return convertView;
        }

        final class ViewHolder {
            TextView tvFilename;
            RoundImageView ivIcon;
            ImageView ivDel;
        }
    }

    /**
     * Document markups show a screenshot and a scan button that opens the viewer. Model markups
     * show the model picture with no scan button.
     */
    class MarkupAdapter extends XieZhuBaseAdapter<TemplateBean.MarkupDetailsBean> {
        private Context context;
        private int layoutPos;

        public MarkupAdapter(Context context, int layoutPos) {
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_form_markup_listview, null);

                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_icon);

                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvFile = (TextView) convertView.findViewById(R.id.tv_file);
                holder.tvCreater = (TextView) convertView.findViewById(R.id.tv_creater);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.layScan = (LinearLayout) convertView.findViewById(R.id.lay_scan);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final TemplateBean.MarkupDetailsBean bean = (TemplateBean.MarkupDetailsBean) getItem(position);
            String url = "";
            if (bean != null) {
                String fileName = bean.name;

                holder.tvContent.setText(bean.title);
                if (!TextUtils.isEmpty(fileName)) {
                    holder.tvFile.setVisibility(View.VISIBLE);
                    holder.tvFile.setText(fileName);
                } else {
                    holder.tvFile.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(bean.markupType) && "doc".equals(bean.markupType)) {
                    //文档
                    url = Constants.http_MARKUP_PIC + Constants.getWorkspaceId() + "/markups/" + bean.markupId + "/screenshot" + "?access_token=" + Constants.currentToken;
                    holder.layScan.setVisibility(View.VISIBLE);
                    holder.layScan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scanMarkup(bean);
                        }
                    });
                } else {
                    url = MessageFormat.format(UrlConfig.MARKUP_MODEL_PIC, Constants.getWorkspaceId(), bean.attachmentid, Constants.currentToken);
                    holder.layScan.setVisibility(View.GONE);
                }

                imageLoader.displayImage(url, holder.ivIcon, picOptions);
                holder.tvCreater.setText(bean.creatorName);
                holder.tvTime.setText(bean.createTime);
            }

            return convertView;
        }

        /**
         * 预览标注图
         *
         * @param bean
         */
        private void scanMarkup(TemplateBean.MarkupDetailsBean bean) {
            // Builds the viewer address from file id, workspace, markup id and revision. PDFs use
            // the PDF viewer and also send the encoded file name. A missing id, a negative
            // revision or a missing suffix ends the call without opening anything.
            String markid = bean.markupId;
            String fileid = bean.fileid;
            int rev = bean.rev;
            String fileSuffix = bean.fileSuffix;
            String fileName = bean.name + "." + fileSuffix;

            if (TextUtils.isEmpty(fileid) || TextUtils.isEmpty(markid) || rev < 0
                    || TextUtils.isEmpty(Constants.getWorkspaceId()) || TextUtils.isEmpty(fileSuffix)) {
                return;
            }

            String url = "";
            if (!"pdf".equalsIgnoreCase(fileSuffix)) {
                // 非PDF文件
                url = UrlConfig.MARKUP_FILE_COMMON +
                        "fileid=" + fileid + "&" +
                        "wsid=" + Constants.getWorkspaceId() + "&" +
                        "markid=" + markid + "&" +
                        "rev=" + rev;
            } else {

                if (TextUtils.isEmpty(fileName)) {
                    return;
                }

                url = UrlConfig.MARKUP_FILE_PDF +
                        "fileid=" + fileid + "&" +
                        "wsid=" + Constants.getWorkspaceId() + "&" +
                        "markid=" + markid + "&" +
                        "rev=" + rev + "&" +
                        "fileName=" + Uri.encode(fileName);
            }

            //打开标注浏览页
            if (!TextUtils.isEmpty(url)) {
                LogMgr.e("===" + url);
                context.startActivity(new Intent(context, MarkupBrowserActivity.class).putExtra("mUrl", url).putExtra("fileName", fileName));
            }

        }


        final class ViewHolder {
            ImageView ivIcon;//标注图
            TextView tvContent;//标注内容
            TextView tvFile;
            TextView tvCreater;//标注人员
            TextView tvTime;//标注时间
            LinearLayout layScan;//浏览


        }

    }

    /**
     * Icons follow the file extension, or show a folder. Both the name and the delete icon use
     * PicListener, which tells them apart by view id. Rows without a file name keep whatever a
     * recycled view showed.
     */
    class AttachAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private boolean isWritable;
        private int layoutPos;

        public AttachAdapter(Context context, int layoutPos) {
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_common_layout_small_icon, null);

                holder.tvFilename = (TextView) convertView
                        .findViewById(R.id.tv_file_name);

                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_file_icon);

                holder.ivDownload = (ImageView) convertView.findViewById(R.id.iv_download);

                holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
            if (bean != null) {
                String fileName = bean.fileName;
                if (!TextUtils.isEmpty(fileName)) {
                    // Takes the text after the last dot in lower case. Example: Report.PDF gives
                    // pdf, and a name without a dot gives the whole name in lower case.
                    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                    holder.tvFilename.setText(bean.fileName.trim());
                    holder.tvFilename.setOnClickListener(new PicListener(layoutPos, bean));
                    int dwgIconId;
                    if (bean.isFolder) {
                        holder.ivIcon.setImageResource(R.drawable.icon_folder);
                    } else {
                        dwgIconId = Util.getFileIcon(suffix);
                        holder.ivIcon.setImageResource(dwgIconId);
                    }


                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }


                }
            }


            return convertView;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivIcon;
            ImageView ivDel;
            ImageView ivDownload;
        }
    }

    /**
     * Grid of picture thumbnails plus one trailing add tile, which is present when the field is
     * writable or has no pictures. Example: writable with three pictures gives four cells,
     * read-only with three gives three, and read-only with none gives one disabled tile.
     */
    public class PictureAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private boolean isWritable = true;//是否可写
        private int layoutPos;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private LayoutInflater inflater;
        private boolean isHasAttach;//存在附件

        public PictureAdapter(Context context, int layoutPos, TemplateBean.LayoutBean.FieldsBean bean) {
            this.context = context;
            this.layoutPos = layoutPos;
            this.layout = bean;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (isWritable) {
                return data.size() + 1;
            } else if (isHasAttach) {
                return data.size();
            } else {
                return data.size() + 1;
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public class ViewHolder {
            private RoundImageView image;
            private ImageView ivDel;
            private LinearLayout layAdd;
            private RelativeLayout layPic;
        }

        public void isWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public void isHasAttach(boolean isHasAttach) {
            this.isHasAttach = isHasAttach;
        }

        /**
         * When set, the add tile keeps whatever background it had instead of being reset to gray.
         * Setting it refreshes the grid.
         */
        private boolean isHignLight;

        public void setHignLight(boolean isHignLight) {
            this.isHignLight = isHignLight;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_form_picture_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (RoundImageView) convertView.findViewById(R.id.iv_pic);
                viewHolder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
                viewHolder.layAdd = (LinearLayout) convertView.findViewById(R.id.lay_add_pic);
                viewHolder.layPic = (RelativeLayout) convertView.findViewById(R.id.layout_pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // The last cell is the add tile exactly when getCount added one, so this condition
            // matches getCount's extra cell.
            if (position == getCount() - 1 && (isWritable || !isHasAttach)) {
                viewHolder.layPic.setVisibility(View.GONE);
                if (!isWritable && isHasAttach) {
                    viewHolder.layAdd.setVisibility(View.GONE);
                } else {
                    viewHolder.layAdd.setVisibility(View.VISIBLE);
                    if (!isWritable) {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    } else if (!isHignLight) {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }

                }
                viewHolder.layAdd.setOnClickListener(new PicListener(layoutPos, null, layout, isWritable));

                if (isWritable) {
                    // A missing or true entry is recorded as true and shows gray. An explicit
                    // false from a failed check shows red.
                    if (!inputMap.containsKey(layout.id) || inputMap.get(layout.id)) {
                        inputMap.put(layout.id, true);
                        if (!isWritable) {
                            viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        } else {
                            viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));

                        }
                    } else {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    }

                }
            } else {
                TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
                if (bean != null) {
                    viewHolder.layAdd.setVisibility(View.GONE);
                    viewHolder.layPic.setVisibility(View.VISIBLE);
                    // Thumbnails are fetched per file id with the current token, and tapping one
                    // opens the preview through PicListener.
                    String imageUrl = MessageFormat.format("https://forms.example/form/api/thumbnail/{0}/{1}?access_token={2}"
                            , Constants.getWorkspaceId(), bean.fileId, Constants.currentToken);
                    imageLoader.displayImage(imageUrl, viewHolder.image, picOptions);
                    viewHolder.layPic.setOnClickListener(new PicListener(layoutPos, bean));

                    if (!isWritable) {
                        viewHolder.ivDel.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivDel.setVisibility(View.VISIBLE);
                        //删除图片
                        viewHolder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * 下拉单选框
     */
    class SelectAdapter extends XieZhuBaseAdapter<SpinnerBean> {
        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }

        /**
         * Dropdown rows show the option text centered with the icon hidden. flag defaults to -1
         * and is only stored and returned.
         */
        private Context context;
        private int flag = -1;

        public SelectAdapter(Context context) {
            this.context = context;
        }


        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_common_layout, null);

                holder.tvFilename = (TextView) convertView
                        .findViewById(R.id.tv_file_name);

                holder.ivFile = (ImageView) convertView
                        .findViewById(R.id.iv_file_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final SpinnerBean bean = (SpinnerBean) getItem(position);
            if (bean != null) {
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(bean.value);
                holder.tvFilename.setGravity(Gravity.CENTER);
            }


            return convertView;
        }


    }

    /**
     * Shared by radio buttons and check boxes and told apart by instanceof. A writable radio tap
     * stores the option's position. A writable check box tap adds or removes its position. A
     * read-only tap restores the checked state from the stored value.
     */
    class RadioClickListener implements View.OnClickListener {
        private int index;
        private int pos;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        public RadioClickListener(TemplateBean.LayoutBean.FieldsBean bean, int index, int pos, boolean isWritable) {
            this.index = index;
            this.pos = pos;
            this.layout = bean;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            if (v instanceof RadioButton) {
                boolean result = showNotWritable(layout.title, isWritable);
                if (result) {
                    //记录选中项
                    RadioButton radioBtn = (RadioButton) v;
                    // Only a tap that leaves the button checked is stored. Example: choosing the
                    // third option stores a list holding 2.
                    if (radioBtn.isChecked()) {
                        List<Object> newValue = new ArrayList<>();
                        newValue.clear();
                        newValue.add(index);
                        setLayoutValue(pos, newValue);
                    }
                } else {
                    // On a read-only field the button has already toggled, so its state is set
                    // back from the stored value and the list is refreshed.
                    List<Object> listIndex = layout.value;
                    boolean isSelected = !StringUtil.isListEmpty(listIndex) && listIndex.contains(index);
                    if (isSelected) {
                        ((RadioButton) v).setChecked(true);
                    } else {
                        ((RadioButton) v).setChecked(false);
                    }
                    notifyDataSetChanged();
                }
            }

            if (v instanceof CheckBox) {
                if (layout != null) {
                    boolean result = showNotWritable(layout.title, isWritable);
                    if (!result) {
                        List<Object> listIndex = layout.value;
                        boolean isSelected = !StringUtil.isListEmpty(listIndex) && listIndex.contains(index);
                        if (isSelected) {
                            ((CheckBox) v).setChecked(true);
                        } else {
                            ((CheckBox) v).setChecked(false);
                        }

                    } else {
                        //记录选中项
                        List<Object> selectList = layout.value;
                        // The existing list is edited in place, and a missing or empty one is
                        // replaced by a new list. Example: a list holding 0 with box 2 checked
                        // gives 0 and 2, and then unchecking 0 leaves 2.
                        if (StringUtil.isListEmpty(selectList)) {
                            selectList = new ArrayList<>();
                        }
                        CheckBox checkBox = (CheckBox) v;
                        boolean isSelect = checkBox.isChecked();
                        if (isSelect) {
                            selectList.add(index);
                        } else {
                            // Stored entries may be numbers or numeric strings, so they are
                            // compared by text and every entry equal to index is removed.
                            Iterator<Object> iterator = selectList.iterator();
                            while (iterator.hasNext()) {
                                if (String.valueOf(index).equals(String.valueOf(iterator.next()))) {
                                    iterator.remove();
                                }
                            }
                        }
                        setLayoutValue(pos, selectList);
                    }
                }
            }

        }
    }

    /**
     * iv_check on an entry removes it, departments by depid and users by id. lay_add on the row
     * opens the host's user picker with the whole template and this field.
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

        private UserSelectListener(int pos, TemplateBean.UserSelectBean.UserSelecteDetails item,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_check) {
                if (item != null) {
                    String type = item.type;
                    if ("dep".equals(type))
                        setDelUserMap(item.depid, pos, true);
                    if ("user".equals(type))
                        setDelUserMap(item.id, pos, false);
                }
            } else if (id == R.id.lay_add) {
                // layout is set only by the four-argument constructor, and that constructor is the
                // one attached to lay_add.
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                if (context instanceof FormDetailsActivity) {
                    ((FormDetailsActivity) context).selectUsers(templateBean, layout);
                }
                if (context instanceof CaseDetailActivity) {
                    ((CaseDetailActivity) context).selectUsers(templateBean, layout);
                }
                if (context instanceof FormComponentActivity) {
                    ((FormComponentActivity) context).selectUsers(templateBean, layout);
                }
            }
        }
    }

    /**
     * One listener type for many row views. The view id picks the action, and each constructor
     * fills only the fields that action reads. Every action except tv_tip and iv_del checks
     * writability first.
     */
    class CustomClickListener implements View.OnClickListener {

        TextView tvContent, tvStart, tvEnd;
        int pos;
        private boolean isWritable;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private List<SpinnerBean> values = new ArrayList<>();
        ViewHolderSign viewHolder;
        private PopupWindow popupWindow;

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TextView tvContent, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TextView tvStart, TextView tvEnd, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvStart = tvStart;
            this.tvEnd = tvEnd;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(ViewHolderSign viewHolder, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.viewHolder = viewHolder;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, int pos, boolean isWritable) {
            this.layout = layout;
            this.pos = pos;
            this.isWritable = isWritable;
        }

        public CustomClickListener(int pos, TemplateBean.LayoutBean.FieldsBean layout,
                                   boolean isWritable, List<SpinnerBean> values) {
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
            this.values = values;
        }

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout,
                                   boolean isWritable, PopupWindow popupWindow) {
            this.layout = layout;
            this.isWritable = isWritable;
            this.popupWindow = popupWindow;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // values is the option list from setSpinner. The constructor that takes a popup
                // leaves it empty.
                case R.id.lay_spinner:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (context instanceof FormDetailsActivity) {
                        ((FormDetailsActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    if (context instanceof CaseDetailActivity) {
                        ((CaseDetailActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    break;
                case R.id.tv_tip:
                    if (context instanceof FormDetailsActivity) {
                        ((FormDetailsActivity) context).goDataTable(pos, layout);
                    }
                    if (context instanceof CaseDetailActivity) {
                        ((CaseDetailActivity) context).goDataTable(pos, layout);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).goDataTable(pos, layout);
                    }
                    break;
                case R.id.tv_date:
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
                case R.id.layout_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    initProfile(pos, viewHolder, false);
                    break;
                // The delete icon is wired only for writable signatures, so clearing here needs no
                // writability check.
                case R.id.iv_del:
                    setSignView(false, pos, null, viewHolder, false, null);
                    break;
            }
        }
    }

    /**
     * iv_del clears the approval signature, date and department. layout_add fetches signature info
     * for this row. tv_date opens a day picker that writes slot 2.
     */
    class ApproveClickListener implements View.OnClickListener {

        int pos;
        ViewHolderApprove viewHolder;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        public ApproveClickListener(ViewHolderApprove viewHolder, int pos,
                                    TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_del) {
                setSignView(false, pos, null, null, true, viewHolder);
            } else if (id == R.id.layout_add) {
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                initProfileApprove(pos, viewHolder);
            } else if (id == R.id.tv_date) {
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                List<Object> value = layout.value;
                TextView tvContent = viewHolder.tvDate;
                showDatePickerApprove(tvContent, pos, value);
            }
        }
    }

    /**
     * When run, stores str as the one-entry value of the field at pos, without notifying the list.
     */
    class MyRunnable implements Runnable {
        private int pos;
        private String str;
        private EditText view;

        public MyRunnable(int pos, String str, EditText view) {
            this.pos = pos;
            this.str = str;
            this.view = view;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<>();
            list.add(str);
            setEditTextLayout(pos, list);
        }
    }

    /**
     * Dismisses the popup first, then shows the chosen text and stores the option's position.
     * Example: choosing the second entry stores a list holding 1.
     */
    class SpinnerOnItem implements AdapterView.OnItemClickListener {

        private SelectAdapter myAdapter;
        private TextView tvContent;
        private int pos;
        private PopupWindow popupWindow;

        public SpinnerOnItem(TextView tvContent, int pos, SelectAdapter myAdapter, PopupWindow popupWindow) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.myAdapter = myAdapter;
            this.popupWindow = popupWindow;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (popupWindow != null) popupWindow.dismiss();
            SpinnerBean item = myAdapter.getItem(i);
            if (item != null && tvContent != null) {
                tvContent.setText(item.value);
                List<Object> list = new ArrayList<>();
                list.add(item.index);
                setLayoutValue(pos, list);
            }
        }
    }

    /**
     * Handles attachment and picture views by id. Add areas open the source dialog, with all four
     * sources for attachments and photo and gallery only for pictures, or save a draft when the
     * form has no id. Download saves into the user's download folder. Delete icons remove locally
     * and push. Tapping a file opens a folder in the file list and any other file in the preview
     * browser.
     */
    class PicListener implements View.OnClickListener {

        int pos;
        TemplateBean.AttachmentBean item;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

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
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lay_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    // Without an instance id there is nowhere to upload, so a draft is saved
                    // first. complexform is true for attachments and false for pictures, both with
                    // count 20.
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, true, 20);
                        return;
                    }
                    showAttachDialog(pos, true);
                    break;
                case R.id.lay_add_pic:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, 20);
                        return;
                    }
                    showAttachDialog(pos, false);
                    break;
                // The download address is built from the instance id, the file id and the current
                // token. Success toasts the saved path, and failure toasts the error message or a
                // default text.
                case R.id.iv_download:
                    if (item != null) {
                        String downloadUrl = MessageFormat.format("https://forms.example/form/instance/{0}/file/{1}?access_token={2}",
                                templateBean._id, item.fileId, Constants.currentToken);
                        DownloadDispatcher.getInstance().startDownload(
                                item.fileName, Constants.getUserDownloadFile(),
                                downloadUrl, new DownloadCallback() {
                                    @Override
                                    public void onCanDownload() {

                                    }

                                    @Override
                                    public void onDownloadPause(long curByte, long totalByte) {
                                    }

                                    @Override
                                    public void onDownloading(int percent, long speed) {

                                    }

                                    @Override
                                    public void onDownloadSuccess(File file) {
                                        ToastUtils.show(context, "下载成功:" + file.getPath());
                                    }

                                    @Override
                                    public void onDownloadFailed(int code, Exception e) {
                                        String msg = null;
                                        if (e != null) msg = e.getMessage();
                                        if (TextUtils.isEmpty(msg)) msg = "下载失败";
                                        ToastUtils.show(context, msg);
                                    }
                                });
                    }
                    break;
                case R.id.iv_del:
                case R.id.iv_check:
                    if (item != null)
                        setDelAttachMap(item.fileId, pos);
                    break;
                case R.id.layout_pic:
                case R.id.tv_file_name:
                    if (item == null) return;
                    // Folders open in the file list with their id, name and workspace. Other files
                    // open in the preview browser at their revision.
                    if (item.isFolder) {
                        Intent startIntent = new Intent(context, FileListActivity.class);
                        startIntent.putExtra("folderId", item.fileId);
                        startIntent.putExtra("folderName", item.fileName);
                        startIntent.putExtra("currentSpaceId", item.wsid);
                        context.startActivity(startIntent);
                    } else {
                        String url = MessageFormat.format("https://forms.example/form/instance/{0}/file/{1}/{2}/preview?access_token={3}",
                                templateBean._id, item.fileId, item.revId, Constants.currentToken);
                        if (!TextUtils.isEmpty(url))
                            ModelBrowser.openInInnerBrower(item.fileId, item.fileName, "",
                                    "", url, context, false);
                    }
                    break;
            }
        }
    }

    /**
     * Only document markups open the details screen, and taps on model markups are ignored. The
     * suffix is added to the name unless it is empty or the text null.
     */
    class MarkupItemClick implements AdapterView.OnItemClickListener {

        private MarkupAdapter markupAdapter;

        public MarkupItemClick(MarkupAdapter markupAdapter) {
            this.markupAdapter = markupAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            TemplateBean.MarkupDetailsBean item = markupAdapter.getItem(i);
            if (!TextUtils.isEmpty(item.markupType) && "doc".equals(item.markupType)) {
                String markupId = item.markupId;
                String fileid = item.fileid;
                StringBuffer name = new StringBuffer(item.name);
                if (!TextUtils.isEmpty(item.fileSuffix) && !"null".equals(item.fileSuffix))
                    name.append("." + item.fileSuffix);
                context.startActivity(new Intent(context, MarkupDetailsActivity.class)
                        .putExtra("markupId", markupId).putExtra("workspaceId", Constants.getWorkspaceId())
                        .putExtra("fileName", name.toString()).putExtra("fileId", fileid)
                        .addFlags(10));
            }
        }
    }
}
