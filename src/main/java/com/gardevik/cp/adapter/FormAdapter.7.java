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
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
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

/**
 * Adapter over template fields. Attachments, markups and user selections are kept per field id in
 * the maps below, and the verify methods read them.
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private OkHttpUtils okHttpUtils;
    private Context context;
    private TemplateBean templateBean;
    private String templateId;
    private String displayName;

    //--用于验证每个控件的输入属性
    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();//存储所有的附件
    private Map<String, TemplateBean.MarkupBean> markupMap = new HashMap<>();//存储所有的文件圈阅
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();//用户选择器的数据
    /**
     * Field id to the result of its last verification. Each failed check writes false here.
     */
    private Map<String, Boolean> inputMap = new HashMap<>();

    /**
     * Returns 1 if any child in the first row's columns is required, otherwise 0. Children in
     * later rows are ignored. A null field or an empty row list gives 0.
     */
    private int setDateTableRequest(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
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

    /**
     * Walks every row of a data-table field, unlike setDateTableRequest, and stops at the first
     * required child that fails verifyInput. The failure is recorded under the table's id and the
     * toast names the table's title, not the child's. A null field passes without writing to
     * inputMap.
     */
    private boolean verifyDateTable(TemplateBean.LayoutBean.FieldsBean FieldsBean) {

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
        boolean isEdit = true;
        isEdit = isHasUserSelect(FieldsBean);

        if (!isEdit) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + FieldsBean.title);
        }

        return isEdit;
    }

    /**
     * An entry that holds an empty list counts the same as no entry.
     */
    private boolean isHasAttach(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isEdit = false;
        if (attachMap != null && attachMap.size() > 0 && !TextUtils.isEmpty(id)) {
            Iterator<String> sIterator = attachMap.keySet().iterator();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                if (id.equals(key)) {
                    if (!StringUtil.isListEmpty(attachMap.get(key))) {
                        isEdit = true;
                        break;
                    }
                }
            }
        }
        return isEdit;
    }

    /**
     * Department and user selections are counted together, so one entry in either list is enough.
     * A null bean or two empty lists counts as nothing selected.
     */
    private boolean isHasUserSelect(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isEdit = false;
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
                            isEdit = true;
                            break;
                        }


                    }

                }
            }
        }
        return isEdit;
    }

    /**
     * Needs at least two values, start and end. Their contents are not checked.
     */
    private boolean verifyDateRangeInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        List<Object> value = FieldsBean.value;
        boolean isEdit = true;
        if (StringUtil.isListEmpty(value) || 2 > value.size()) {
            isEdit = false;
        }
        if (!isEdit) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + FieldsBean.title);
        }
        return isEdit;
    }

    /**
     * Doc and model markups are pooled, and one entry in either list satisfies the field. The loop
     * stops at the first key equal to the id even when its bean is null, so the field then fails.
     */
    private boolean verifyMarkup(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        String id = FieldsBean.id;
        boolean isEdit = false;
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

                        isEdit = !StringUtil.isListEmpty(markupList);
                    }

                    break;
                }
            }
        }
        if (!isEdit) {
            inputMap.put(FieldsBean.id, false);
            // Markup cannot be entered in this view, so the message sends the user to the web
            // side.
            ToastUtils.show(context, FieldsBean.title + "未填写，请至网页端填写");
        }
        return isEdit;
    }

    /**
     * The approval value is positional: [0] opinion text, [1] signature, [2] date as a long, [3] a
     * JSON object with an "id". Each check runs only when its hide flag is off and every earlier
     * check has passed. With all four hidden, the field always passes. For example, ["ok", "sig",
     * "5", {"id":"u1"}] passes, while ["ok", "false"] fails at the signature.
     */
    private boolean verifyApproveInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        List<Object> value = FieldsBean.value;
        boolean isEdit = true;

        // A missing hide setting reads as false through getBooleanOfWebSettings, so that part is
        // then required.
        boolean isHideIdea = FieldsBean.getBooleanOfWebSettings("hideIdea");
        boolean isHideSign = FieldsBean.getBooleanOfWebSettings("hideSign");
        boolean isHideDate = FieldsBean.getBooleanOfWebSettings("hideDate");
        boolean isHideDep = FieldsBean.getBooleanOfWebSettings("hideDep");

        String text = "";
        if (!isHideIdea) {
            if (!StringUtil.isListEmpty(value)) {
                text = value.get(0).toString();
            }
            isEdit = !StringUtil.isEmpty(text);
        }// 不需验证意见

        //isEdit为true再进行下一步
        // 不需验证签名
        if (isEdit && !isHideSign) {
            boolean isFriFlag = false;

            if (null == value || value.size() <= 1) {
                isEdit = false;
            } else {
                Object obj = value.get(1);
                // Any non-null signature passes unless its text is "false", in any case.
                isFriFlag = obj != null && !"false".equalsIgnoreCase(obj.toString());
            }

            isEdit = isFriFlag && isEdit;
        }

        if (isEdit && !isHideDate) {//  不需验证日期
            if (null == value || value.size() <= 2) {
                isEdit = false;
            } else {
                // The date must parse as a long, and only a positive value passes.
                isEdit = Long.parseLong(value.get(2).toString()) > 0L && isEdit;
            }
        }

        if (isEdit && !isHideDep) {//不需验证部门

            boolean isDep = true;
            if (null == value || value.size() <= 3) {
                isDep = false;
            } else {
                String userId = "";
                // A [3] entry that is not a JSONObject, or that has no "id", lands in the catch
                // and fails the department check.
                try {
                    JSONObject jsonObject = (JSONObject) value.get(3);
                    String userData;
                    userData = jsonObject.get("id").toString();
                    userId = userData;
                } catch (Exception e) {
                    isDep = false;
                }

                // The literal id "false" counts as no department chosen.
                if ("false".equals(userId)) {
                    isDep = false;
                }
            }

            isEdit = isDep && isEdit;

        }

        if (!isEdit) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + FieldsBean.title);
        }

        return isEdit;
    }

    private boolean verifyAttachInput(TemplateBean.LayoutBean.FieldsBean FieldsBean) {
        boolean isEdit = false;
        isEdit = isHasAttach(FieldsBean);

        if (!isEdit) {
            inputMap.put(FieldsBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + FieldsBean.title);
        }

        return isEdit;
    }

    /**
     * Returns the list stored in the map, not a copy, so changes made by callers reach attachMap.
     * If there is no entry, a new empty list is returned. An entry stored as null is returned as
     * null.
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
     * Returns null when the id is empty or has no entry.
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

    /**
     * Only "_id" and "UploadData" of templateBean go into the PUT body. FormComponentActivity uses
     * the component endpoint. Flag 12 refreshes the list on success.
     */
    private void UpdateAttachToCase(final int position) {
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UploadData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = "https://forms.example/form/api/instance";
        if (context instanceof FormComponentActivity) {
            url = "https://forms.example/form/api/instance/component";
        }
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(12, position)), true);
    }

    /**
     * Same as UpdateAttachToCase, but the body carries "_id" and "UserSelectObjData", and the
     * reply is handled as flag 14.
     */
    private void UpdateUserSelectToCase(final int position) {
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String params = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = "https://forms.example/form/api/instance";
        if (context instanceof FormComponentActivity) {
            url = "https://forms.example/form/api/instance/component";
        }
        okHttpUtils.enqueueAsyPut(url, params, "tag", new OkHttpCallBack(context, new CustomResponse(14, position)), true);
    }

    /**
     * No request is sent and no dialog is shown when either id is empty. Flag 13 removes fileId
     * from the attachment map for this position on success.
     */
    private void delAttach(String fileId, final int position) {
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(templateId)) {
            return;
        }
        ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_delete));
        String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file/{1}",
                new Object[]{templateId, fileId});
        okHttpUtils.enqueueAsyDelete(url, "", "tag", new OkHttpCallBack(context, new CustomResponse(13, position, fileId)), true);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change when the list is reordered.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Every type returned for a row must lie in 0 to 16. BaseAdapter rejects view types at or
        // above this count.
        return 17;
    }

    /**
     * Extends ViewHolderSign so approval rows reuse the signature views and the sign callbacks.
     */
    class ViewHolderApprove extends ViewHolderSign {
        EditText etEdittext;
        TextView tvDep;
        TextView tvDate;
        RelativeLayout laySign;
    }

    public class ViewHolderSign extends BaseHolderView {
        ImageView ivSign;
        ImageView ivDel;
        LinearLayout layoutAdd;
    }

    /**
     * 图片，附件对话框的点击事件监听
     */
    class AccachOnClickListener implements View.OnClickListener {

        private int pos;

        public AccachOnClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_zero:
                    // Location is started before choosing or taking a photo. The cast to
                    // XieZhuMapBaseActivity assumes all three activities extend it.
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
                    // Without an SD card the option closes the dialog and does nothing more.
                    // Request code 40 and the "pos" extra must match what the hosting activity's
                    // onActivityResult expects.
                    if (Util.sdCardIsExsit()) {
                        Intent intent = new Intent();
                        intent.setClass(context, UploadSDFileActivity.class)
                                .putExtra("isResultActivity", true)
                                .putExtra("pos", pos);
                        ((Activity) context).startActivityForResult(intent, 40);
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
     * Routes each reply by flag: 10 signature, 11 uploaded attachment, 12 attachment list saved,
     * 13 attachment deleted, 14 user selection saved, 15 department changed, 16 personal
     * information. Each constructor fills only the fields its flag uses.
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
            // Failure handling is the same for every flag: the progress dialog is closed and a
            // generic toast is shown.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(context, context.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody source) {
            LogMgr.d("******onResponseSuccess");
            String result = "";
            // A null source, null data or blank data all become an empty string before the flag
            // handlers run.
            if (null != source && null != source.getData() && !TextUtils.isEmpty(source.getData().toString())) {
                result = source.getData().toString();
            }

            switch (flag) {
                case 10:
                    // isApprove decides which holder was captured; the other holder is null here.
                    if (isApprove) {
                        setSignApprove(result, pos, viewHolderApprove);
                    } else {
                        setSign(result, pos, viewHolderSign, isApprove, null);
                    }
                    break;
                case 11:
                    // An empty reply adds no attachment.
                    if (TextUtils.isEmpty(result)) {
                        return;
                    }
                    TemplateBean.AttachmentBean attachmentBean = FastJsonUtils.fromJson(result, TemplateBean.AttachmentBean.class);
                    // The new attachment is attributed to the current user and displayName before
                    // it is stored under pos.
                    attachmentBean.userId = Constants.currentUserId;
                    attachmentBean.userName = displayName;
                    setAddAttachMap(attachmentBean, pos);
                    break;
                case 12://添加附件
                    notifyDataSetChanged();
                    break;
                case 13:
                    // 删除附件
                    setDelAttachMap(fileId, pos);
                    break;
                case 14://更新字段
                    notifyDataSetChanged();
                    break;
                case 15: //部门修改成功 获取部门数据
                    setUserDepInfo(result, pos, viewHolderApprove);
                    break;
                case 16://个人信息
                    handlerUserInfo(result);
                    break;
            }
        }
    }

}
