package com.gardevik.cp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Context context;
    private TemplateBean templateBean;
    private String templateId;
    private String displayName;
    private OkHttpUtils okHttpUtils;

    // 以下3个参数用于验证输入
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<String, List<TemplateBean.AttachmentBean>>();
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<String, TemplateBean.MarkupBean>();
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<String, TemplateBean.UserSelectBean>();
    /**
     * Holds false for each field id that failed a check.
     */
    private Map<String, Boolean> inputMap = new HashMap<String, Boolean>();// 记录未完成输入的字段

    /**
     * Holds the approval row views on top of the sign views it inherits.
     */
    class ViewHolderApprove extends ViewHolderSign {
        EditText etEdittext;
        RelativeLayout laySign;
        TextView tvDate;
        TextView tvDep;
        TextView tvTitleDate;
        TextView tvTitleEdit;
        TextView tvTitleSign;

        ViewHolderApprove() {
            super();
        }
    }

    public class ViewHolderSign extends BaseHolderView {
        ImageView ivDel;
        ImageView ivSign;
        LinearLayout layoutAdd;

        public ViewHolderSign() {
            super();
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if items are reordered.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Android requires getItemViewType to return values from 0 to this count minus 1.
        return 17;
    }

    /**
     * 是否有附件
     */
    private boolean isHasAttach(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        boolean isHasAttach = false;
        String fieldId = fieldsBean.id;
        // This is true only when the field id has an entry with a non-empty list. A null or empty
        // id gives false.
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
                        // Department and user selections are counted together. One of either kind
                        // is enough.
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
        // A date range needs at least two entries in value. Fewer, or none, marks the field
        // unfinished.
        if (StringUtil.isListEmpty(fieldsBean.value) || 2 > fieldsBean.value.size()) {
            inputMap.put(fieldsBean.id, false);
            ToastUtils.show(context,context.getResources().getString(R.string.tip_input) + fieldsBean.title);
            return false;
        }
        return true;
    }

    private boolean verifyMarkup(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        boolean allowOprate = false;
        String fieldId = fieldsBean.id;

        // Doc markups and model markups are merged, and the field passes if either list has any
        // entry.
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
        // Unlike the other checks, a failure here does not write to inputMap. It only asks the
        // user to fill in the field on the web side.
        if (!allowOprate) {
            ToastUtils.show(context,fieldsBean.title + "未填写，请至网页端填写");
        }
        return allowOprate;

    }

    private boolean verifyApproveInput(TemplateBean.LayoutBean.FieldsBean fieldsBean) {
        List<Object> value = fieldsBean.value;
        boolean hideIdea = fieldsBean.getBooleanOfWebSettings("hideIdea");
        boolean hideSign = fieldsBean.getBooleanOfWebSettings("hideSign");
        boolean hideDate = fieldsBean.getBooleanOfWebSettings("hideDate");
        boolean hideDep = fieldsBean.getBooleanOfWebSettings("hideDep");
        boolean flag = true;
        // The value list is read by position: index 0 is the opinion text, 1 the sign, 2 the date
        // as a number, 3 an object with an "id". A part hidden in web settings counts as filled.
        // Once one part fails, the later parts are not checked.
        if (hideIdea || (!hideIdea && !StringUtil.isEmpty(StringUtil.isListEmpty(value) ? "" : value.get(0).toString())))// 审批
        {
            flag = true; // 有填意见或者允许不填
        } else {
            flag = false;
        }
        if (flag && !hideSign) {
            Object signValue = (null != value && value.size() > 1) ? value.get(1) : null;
            // A missing sign, or a sign whose text is "false" in any letter case, counts as not
            // signed.
            boolean hasSign = null != signValue && !"false".equalsIgnoreCase(signValue.toString());

            if (hasSign && flag) {
                flag = true;
            } else {
                flag = false;
            }
        }

        if (flag && !hideDate) {
            // The date must parse as a long greater than 0. For example, ["ok", "sig", "0"] fails
            // here when the date is shown.
            boolean hasDate = null != value && value.size() > 2 && Long.parseLong(value.get(2).toString()) > 0;

            if (hasDate && flag) {
                flag = true;
            } else {
                flag = false;
            }
        }

        if (flag && !hideDep) {
            boolean hasDep = false;
            // Any failure while reading the id, such as a missing entry or an element that is not
            // a JSONObject, counts as no department. Here the "false" check is case-sensitive,
            // unlike the sign check.
            try {
                if (null != value && value.size() > 3) {
                    hasDep = !"false".equals(((JSONObject) value.get(3)).get("id").toString());
                }
            } catch (Exception e) {
                hasDep = false;
            }
            if (hasDep && flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
        // A failed field is recorded in inputMap as false and the user is shown the field title.
        if (!flag) {
            inputMap.put(fieldsBean.id, false);
            ToastUtils.show(context,context.getResources().getString(R.string.tip_input) + fieldsBean.title);
        }
        return flag;

    }

    private List<TemplateBean.AttachmentBean> getAttachs(String fieldId) {
        List<TemplateBean.AttachmentBean> attachs = new ArrayList<TemplateBean.AttachmentBean>();
        if (null != attachMap && attachMap.size() > 0 && !TextUtils.isEmpty(fieldId)) {
            Iterator<String> iterator = attachMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (fieldId.equals(key)) {
                    // This returns the map's own list, not a copy, so changes to it change
                    // attachMap. With no match, a new empty list is returned.
                    attachs = attachMap.get(key);
                    break;
                }
            }
        }
        return attachs;
    }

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
                    // Returns the stored bean, which may be null, or null when the field id is
                    // empty or absent.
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

        // Only _id and UploadData are serialized, so the PUT carries no other template fields.
        SimplePropertyPreFilter ft = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UploadData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, ft);

        String url;
        // The endpoint depends on which activity hosts the adapter.
        if (context instanceof FormComponentActivity)
            url = "https://forms.example/form/api/instance/component";
        else
            url = "https://forms.example/form/api/instance";
        // Flag 12 makes a successful response refresh the list.
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(12, pos)), true);
    }

    /**
     * 更新用户选择到case
     */
    private void UpdateUserSelectToCase(int pos) {
        // 显示Dialog
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));

        // Only _id and UserSelectObjData are serialized for this PUT.
        SimplePropertyPreFilter ft = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, ft);

        String url;
        if (context instanceof FormComponentActivity)
            url = "https://forms.example/form/api/instance/component";
        else
            url = "https://forms.example/form/api/instance";

        // Flag 16 makes a successful response refresh the list.
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(16, pos)), true);
    }

    /**
     * 删除附件
     */
    private void delAttach(String fileId, int pos) {
        // With an empty file id or template id, this returns without showing a dialog or sending a
        // request.
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(templateId)) {
            return;
        }

        // 显示Dialog
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_delete));

        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file/{1}", templateId, fileId);
        String params = "";
        // The file id travels with flag 13 so that a successful response can drop it from the
        // attachment map at pos.
        okHttpUtils.enqueueAsyDelete(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(13, pos, fileId)), true);
    }

    /**
     * pos is fixed when the listener is built. Every option closes the bottom dialog first, and
     * the hosting activity's type decides which handler runs.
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
                    // Location is started before the picture picker opens.
                    // FormDataTableDetailsActivity is the only host that also receives this
                    // adapter.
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
                    // Without an SD card, the dialog closes and nothing else happens.
                    if (Util.sdCardIsExsit()) {
                        Intent intent = new Intent();
                        // pos goes in the extras so the result for request code 40 can be tied
                        // back to its row. context must be an Activity for this cast.
                        intent.setClass(context, UploadSDFileActivity.class).putExtra("isResultActivity", true).putExtra("pos", pos);

                        ((Activity) context).startActivityForResult(intent, 40);

                    }
                    break;
                case R.id.tv_forth:
                    closeBottomDialog();
                    // As with choosing a picture, location is started before the camera opens.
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
     * flag selects the branch in onResponseSuccess. Each constructor sets only the fields its
     * branch reads, and the rest stay at their defaults: 0, false or null.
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

        public CustomResponse(int th) {
            this.flag = th;
        }

        public CustomResponse(int th, int pos) {
            this.flag = th;
            this.pos = pos;
        }

        public CustomResponse(int th, int pos, boolean isTopDep) {
            this.flag = th;
            this.pos = pos;
            this.isTopDep = isTopDep;
        }

        public CustomResponse(int th, int pos, ViewHolderSign viewHolderSign, boolean isApprove) {
            this.flag = th;
            this.pos = pos;
            this.viewHolderSign = viewHolderSign;
            this.isApprove = isApprove;
        }

        public CustomResponse(int th, int pos, ViewHolderApprove viewHolderApprove, boolean isApprove) {
            this.flag = th;
            this.pos = pos;
            this.viewHolderApprove = viewHolderApprove;
            this.isApprove = isApprove;
        }

        public CustomResponse(int th, int pos, String fileId) {
            this.flag = th;
            this.pos = pos;
            this.fileId = fileId;
        }

        @Override
        public void onResponseFailed() {
            // On failure, the progress dialog is closed and a generic toast is shown. Maps and
            // views are left unchanged.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(context, context.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            LogMgr.d("******onResponseSuccess");
            // A null body, null data or empty text all become "". Branches that need content must
            // check for that.
            String data = (null == httpResponseBody || null == httpResponseBody.getData() || TextUtils.isEmpty(httpResponseBody.getData().toString()))
                    ? "" : httpResponseBody.getData().toString();
            switch (flag) {
                case 13:
                    setDelAttachMap(fileId, pos);
                    break;
                case 11:
                    // An empty body leaves the attachment map unchanged.
                    if (TextUtils.isEmpty(data))
                        return;

                    TemplateBean.AttachmentBean attachBean = FastJsonUtils.fromJson(data, TemplateBean.AttachmentBean.class);
                    // The parsed attachment is stamped with the current user before it is stored.
                    attachBean.userId = Constants.currentUserId;
                    attachBean.userName = displayName;
                    setAddAttachMap(attachBean, pos);
                    break;
                case 12:
                case 16:
                    notifyDataSetChanged();
                    break;
                case 10:
                    // isApprove picks which holder gets the result. Only the holder passed to the
                    // matching constructor is non-null.
                    if (isApprove)
                        setSignApprove(data, pos, viewHolderApprove);
                    else
                        setSign(data, pos, viewHolderSign, isApprove, null);
                    break;
                case 17:
                    setUserDepInfo(data, pos, viewHolderApprove);
                    break;
                case 18:
                    handlerUserInfo(data);
                    break;
                default:
                    break;
            }
        }
    }
}
