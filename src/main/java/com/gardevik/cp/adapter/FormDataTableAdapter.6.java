package com.gardevik.cp.adapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.bean.UserSignatureBean;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.watermask.WaterMaskUtil;
import com.gardevik.cp.widget.watermask.WaterMaskView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Adapter for the rows of a form template; it also keeps per-field attachment and user selections
 * that are pushed into the template when one is set.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Context context;

    private TemplateBean templateBean;
    private String templateId;
    private OkHttpUtils okHttpUtils;
    private ImageLoader imageLoader;
    private DisplayImageOptions picOptions;//图片参数


    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();

    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    private Map<String, Boolean> inputMap = new HashMap<>();

    private boolean isFieldChanged = false;//表单字段是否改变过

    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();


    public class ViewHolderSign extends BaseHolderView {

        ImageView ivSign;
        LinearLayout layoutAdd;
        ImageView ivDel;
    }

    public static class SignBean implements Serializable {
        public String wsId;
        public String userId;
        public String revisionId;
    }

    public void setSignView(boolean isAdd, int index, UserSignatureBean bean, ViewHolderSign holderSign, boolean isApprove, ViewHolderApprove holderApprove) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(index);
        // A null bean with isAdd true takes the clearing branch.
        if (isAdd && null != bean) {
            SignBean signBean = new SignBean();
            signBean.wsId = Constants.getWorkspaceId();
            signBean.userId = Constants.currentUserId;
            signBean.revisionId = bean.revisionId;
            if (isApprove && null != holderApprove) {
                setApproveSign(index, signBean);

                // The signature image is loaded from the current workspace, token and user, not
                // from the passed bean. The bean only supplies revisionId.
                String urlSign = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                        Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                imageLoader.displayImage(urlSign, holderApprove.ivSign, picOptions);
                // value[2] keeps the raw epoch milliseconds, while the view shows a formatted
                // date. Clearing writes 0 back.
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
                if (null != holderSign) {
                    holderSign.ivSign.setVisibility(View.VISIBLE);
                    holderSign.ivDel.setVisibility(View.VISIBLE);
                    holderSign.layoutAdd.setVisibility(View.GONE);

                    String urlSign = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                            Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                    imageLoader.displayImage(urlSign, holderSign.ivSign, picOptions);
                    // A plain signature field's value is replaced by a one-element list holding
                    // the SignBean. Deleting leaves an empty list.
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
                // Passing false for both id and name marks the department as cleared while keeping
                // the four-slot layout.
                setApproveDep(index, false, false);
                List<Object> list = itemBean.value;
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    list.set(2, 0);
                    setLayoutValue(index, list);
                }

            } else {
                holderSign.ivSign.setVisibility(View.GONE);
                holderSign.ivDel.setVisibility(View.GONE);
                holderSign.layoutAdd.setVisibility(View.VISIBLE);
                setLayoutValue(index, new ArrayList<Object>());
            }
        }

    }

    /**
     * 附件 AttachmentPic
     */
    public void setAddAttachMap(TemplateBean.AttachmentBean bean, int index) {
        if (null == bean || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        boolean isHasAttach = isHasAttach(itemBean);
        String fieldId = itemBean.id;
        // When the field has no attachments yet, a new list is started for it.
        List<TemplateBean.AttachmentBean> beanList = new ArrayList<>();
        if (isHasAttach) {
            beanList = getAttachs(fieldId);
        }
        if (null == beanList) {
            beanList = new ArrayList<>();
        }
        bean.userId = Constants.currentUserId;
        // displayName stays null until handlerUserInfo has parsed a user, so an attachment added
        // before that has no user name.
        bean.userName = displayName;
        beanList.add(bean);
        attachMap.put(fieldId, beanList);
        if (null == templateBean) {
            return;
        }
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(index);
    }

    private void setDelAttachMap(String xzAttachId, int index) {
        if (TextUtils.isEmpty(xzAttachId) || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        boolean isHasAttach = isHasAttach(itemBean);
        String fieldId = itemBean.id;
        if (isHasAttach && !StringUtil.isListEmpty(getAttachs(fieldId))) {
            List<TemplateBean.AttachmentBean> beanList = getAttachs(fieldId);
            // The break right after remove ends the for-each loop, so iteration never continues
            // over the changed list. Only the first matching fileId is removed.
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
        // UploadData points at attachMap itself, so list changes made here are visible through the
        // template.
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(index);
    }

    /**
     * 选人 UserSelect
     *
     * @param isDep 部门还是人
     */
    public void setAddUserMap(TemplateBean.UserSelectBean.UserSelecteDetails dataEntity, int index, boolean isDep) {
        if (null == dataEntity || index < 0 || getItem(index) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean itemBean = getItem(index);
        String fieldId = itemBean.id;
        TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldId);
        if (null == userSelectBean) {
            userSelectBean = new TemplateBean.UserSelectBean();
        }
        // These local lists hide the depList field. Missing lists are created so the entity can
        // always be appended.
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

            // Departments are matched on depid and users on id. Only the first match is removed.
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
        // With no templateId, the change is only redrawn locally; otherwise it is sent to the
        // case.
        if (TextUtils.isEmpty(templateId)) {
            notifyDataSetChanged();
        } else {
            UpdateUserSelectToCase(index);
        }
    }

    class ViewHolderApprove extends ViewHolderSign {
        RelativeLayout laySign;
        EditText etEdittext;
        TextView tvTitleSign;
        TextView tvDep;
        TextView tvDate;
        TextView tvTitleDate;
        TextView tvTitleEdit;
    }

    // value[1] 为签名，未签名时为 false
    private void setApproveSign(int index, SignBean bean) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean itemBean = allLayouts.get(index);
        if (null == itemBean) {
            return;
        }
        List<Object> list = itemBean.value;
        // Approval values are positional: [1] is the signature, [2] the sign date, [3] the
        // department. Lists shorter than three are never written.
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
            // A list of exactly three gets the department appended. The size is then 4, so the
            // next check also runs and sets the same object again.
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
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String url = MessageFormat.format("https://api.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true",
                Constants.getWorkspaceId(), Constants.currentUserId);
        // Code 17 and the holder travel with the request so the reply can fill in this row's
        // department.
        CustomResponse response = new CustomResponse(17, index, holder, true);
        okHttpUtils.enqueueAsyGet(url, "user profile", new OkHttpCallBack(context, response), true);
    }


    private void setUserDepInfo(String userInfo, int index, ViewHolderApprove holder) {
        if (TextUtils.isEmpty(userInfo)) {
            return;
        }
        try {
            org.json.JSONObject job = new org.json.JSONObject(userInfo);
            // getString throws JSONException when "member" is missing. The catch below handles
            // that.
            if (TextUtils.isEmpty(job.getString("member"))) {
                return;
            }
            UserBean bean = FastJsonUtils.fromJson(job.getString("member"), UserBean.class);
            if (null == bean) {
                return;
            }
            if (StringUtil.isListEmpty(bean.getDepartmentAncestors())) {
                return;
            }
            depList = bean.getDepartmentAncestors();
            // The last entry in the department ancestors is used as the user's department.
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


    private String displayName;

    private void handlerUserInfo(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        List<UserBean> beanList = FastJsonUtils.parseJsonToEntityList(content, UserBean.class);
        if (StringUtil.isListEmpty(beanList)) {
            return;
        }
        // Only the first user in the list is used for the display name.
        UserBean bean = beanList.get(0);
        if (null != bean) {
            displayName = bean.getDisplayName();
        }
    }

    public Dialog mBottomDialog;

    private void closeBottomDialog() {
        if (null != mBottomDialog) {
            mBottomDialog.dismiss();
        }
    }

    private String path;


    /**
     * Camera photos and gallery picks are watermarked before upload. Files from storage are
     * uploaded as they are.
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
        path = PictureUtil.choosePicPath(context, data);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        waterMaskImage(index);
    }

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
            bitmap = BitmapFactory.decodeStream(new FileInputStream(this.path));
            int paintWidth = bitmap.getWidth();
            int paintHeight = bitmap.getHeight();
            // Text and icon sizes come from the mean of the original width and height. For
            // example, a 4000x3000 photo gives avg 3500, so time text is 157.5, workspace text 210
            // and the icon 420. These sizes are then drawn on the bitmap that was scaled to screen
            // width.
            int avg = (paintWidth + paintHeight) / 2;
            double fixAvg = avg * 0.045;
            double textFixAvg = avg * 0.06;
            double locationFixAvg = avg * 0.12;

            float picWidth = SystemUtil.getScreenWidth(context);
            // scaleY works out equal to scale, so the aspect ratio is kept. For example, a
            // 1080-wide screen and a 4000x3000 photo give scale 0.27 and a 1080x810 result.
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

                // The context must be an XieZhuMapBaseActivity, or these casts throw
                // ClassCastException.
                String location = ((XieZhuMapBaseActivity) context).locationStr;
                String workspaName = Constants.currentWorkspaceName;
                WaterMaskView waterMask = new WaterMaskView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                waterMask.setLayoutParams(params);
                waterMask.setWorkspceName(workspaName, (float) textFixAvg);
                waterMask.setTimeText(sDate, (float) fixAvg);
                // With no location, an empty text and a -1 image are passed so the watermark still
                // gets its layout.
                if (TextUtils.isEmpty(location)) {
                    waterMask.setLocationText("", (float) fixAvg);
                    waterMask.setLocationImg(-1, (int) locationFixAvg);
                } else {
                    waterMask.setLocationText(location, (float) fixAvg);
                    waterMask.setLocationImg(R.drawable.icon_location, (int) locationFixAvg);
                }
                Bitmap waterMaskBitmap = WaterMaskUtil.convertViewToBitmap(waterMask);

                targetBitmap = WaterMaskUtil.createWaterMaskRightBottom(context, targetBitmap, waterMaskBitmap, 0, 0);

                // The file name is the current time in milliseconds, so each capture gets its own
                // file.
                String photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator + "watermask"
                        + File.separator + System.currentTimeMillis() + ".jpg";

                // path now points to the watermarked copy, and that copy is what gets uploaded.
                path = PictureUtil.savePhoto(context, targetBitmap, photoPath);
                ((XieZhuMapBaseActivity) context).stopLocation();

                uploadingImage(index);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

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
        // File.length() returns 0 for a missing or empty file, so such paths are skipped without
        // any message.
        if (fileLen > 0) {
            ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
            // The upload goes under templateId as the instance id. Response code 11 carries the
            // row index so the result can be tied back to its field.
            String url = MessageFormat.format("https://app.example/form/api/instance/{0}/file", templateId);
            CustomResponse response = new CustomResponse(11, index);
            okHttpUtils.uploadCommonFile(url, file, "", fileLen, new OkHttpCallBack(context, response));

        }
    }


    private boolean verifyAttachInput(TemplateBean.LayoutBean.FieldsBean itemBean) {
        boolean result = isHasAttach(itemBean);
        if (!result) {
            inputMap.put(itemBean.id, false);
            ToastUtils.show(context, context.getResources().getString(R.string.tip_add_attach) + itemBean.title);
        }

        return result;
    }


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

            // Only writable, non-Label fields with required == 1 are checked.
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
                    // entry.
                    if (StringUtil.isListEmpty(bean.value) || (bean.value.size() == 1 && TextUtils.isEmpty(bean.value.get(0).toString()))) {
                        ToastUtils.show(context, context.getResources().getString(R.string.tip_input) + bean.title);
                        // A failed field is marked false in inputMap by its id.
                        inputMap.put(itemBean.id, false);
                        result = false;
                    }
                }
            }
            // Checking stops at the first failing field, so only one toast is shown. The list is
            // then redrawn.
            if (!result) {
                notifyDataSetChanged();
                return result;
            }
        }
        return result;
    }

}
