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
 * 表单控件适配器
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {
    private Context context;
    private String path;
    public Dialog mBottomDialog;
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();
    private String templateId;
    private TemplateBean templateBean;
    private String displayName;
    private OkHttpUtils okHttpUtils;
    /**
     * 图片加载
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions picOptions;

    private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    private Map<String, Boolean> inputMap = new HashMap<>();
    private List<UserBean.DepartmentAncestorsBean> depList = new ArrayList<>();

    class ViewHolderApprove extends ViewHolderSign {
        EditText etEdittext;
        TextView tvDep;
        TextView tvDate;
        RelativeLayout laySign;
    }

    /**
     * 签名
     **/
    public void setSignView(boolean isCanOperator, int position, UserSignatureBean userSignatureBean, ViewHolderSign signHolder, boolean isApproval, ViewHolderApprove approvalHolder) {
        // Called when a signature is applied or removed. A disabled field or a missing stored
        // signature clears it; otherwise the current user's signature is filled in. For approval
        // fields the value list keeps the signature at index 1, the sign time at index 2 and the
        // department object at index 3.
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        Boolean isSign = false;
        if (!isCanOperator || userSignatureBean == null) {
            if (isApproval && approvalHolder != null) {
                approvalHolder.ivSign.setVisibility(View.GONE);
                approvalHolder.ivDel.setVisibility(View.GONE);
                approvalHolder.tvDate.setVisibility(View.GONE);
                approvalHolder.layoutAdd.setVisibility(View.VISIBLE);
                // Clearing writes false into index 1. The next call writes false as both the
                // department id and name, so index 3 still holds an object rather than being
                // removed.
                setApproveSign(position, null);
                setApproveDep(position, isSign, isSign);
                List<Object> list = fieldsBean.value;
                // Index 2 is only touched when the list already has three slots; 0 marks "not
                // signed".
                if (!StringUtil.isListEmpty(list) && list.size() >= 3) {
                    list.set(2, 0);
                    setLayoutValue(position, list);
                }
            } else {
                signHolder.ivSign.setVisibility(View.GONE);
                signHolder.ivDel.setVisibility(View.GONE);
                signHolder.layoutAdd.setVisibility(View.VISIBLE);
                // A plain signature field is cleared by replacing its value with an empty list.
                setLayoutValue(position, new ArrayList<>());
            }
        } else {
            // Records which stored signature revision was used; the image itself is fetched by URL
            // from workspace, token and user id.
            SignBean signBeanTmp = new SignBean();
            signBeanTmp.wsId = Constants.getWorkspaceId();
            signBeanTmp.userId = Constants.currentUserId;
            signBeanTmp.revisionId = userSignatureBean.revisionId;
            if (isApproval && approvalHolder != null) {
                setApproveSign(position, signBeanTmp);
                String signUrl = MessageFormat.format("https://collab.example/workspace/api/v2017/ws/{0}/members/sign/name?access_token={1}&userId={2}",
                        Constants.getWorkspaceId(), Constants.currentToken, Constants.currentUserId);
                imageLoader.displayImage(signUrl, approvalHolder.ivSign, picOptions);
                // The same millisecond value is shown as a date and stored at index 2, so the
                // display and the saved time agree.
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
                // A plain signature field's value becomes exactly one SignBean, replacing any
                // earlier entry.
                List<Object> signList = new ArrayList<>();
                signList.add(signBeanTmp);
                setLayoutValue(position, signList);
            }
        }
    }


    /**
     * A null sign is stored as false rather than null. Lists with fewer than three entries are
     * left untouched.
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

    private void setApproveDep(int position, Object id, Object name) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        if (fieldsBean != null) {
            List<Object> list = fieldsBean.value;
            JSONObject depJsonObj = new JSONObject();
            depJsonObj.put("id", id);
            depJsonObj.put("name", name);
            // A three-entry list gains a fourth slot. That makes the size 4, so the following set
            // also runs and writes the same object again. Longer lists have index 3 overwritten.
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

    private void setApproveTime(int position, Object id, Object name) {
        allLayouts = getData();
        TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(position);
        if (fieldsBean != null) {
            List<Object> list = fieldsBean.value;
            JSONObject depJsonObj = new JSONObject();
            depJsonObj.put("id", id);
            depJsonObj.put("name", name);
            // Writes the same id/name object at index 3 as setApproveDep does.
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
        public String wsId;
        public String userId;
        public String revisionId;
    }

    /**
     * 附件
     **/
    public void setAddAttachMap(TemplateBean.AttachmentBean bean, int position) {
        // Ignores null beans, negative positions and positions without an item.
        if (bean == null || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasAttach = isHasAttach(fieldsBean);
        String fieldID1 = fieldsBean.id;
        List<TemplateBean.AttachmentBean> attachBeanList = new ArrayList<>();
        // When the field reports no attachments, a fresh list replaces whatever the map held for
        // this field id.
        if (hasAttach) {
            attachBeanList = getAttachs(fieldID1);
        }
        if (attachBeanList == null) {
            attachBeanList = new ArrayList<>();
        }
        // Stamps the uploader onto the caller's bean. displayName stays unset until
        // handlerUserInfo has parsed a name.
        bean.userId = Constants.currentUserId;
        bean.userName = displayName;
        attachBeanList.add(bean);
        attachMap.put(fieldID1, attachBeanList);
        // attachMap is updated even without a template; only the push to the template and case is
        // skipped.
        if (templateBean == null) {
            return;
        }
        templateBean.UploadData = attachMap;
        UpdateAttachToCase(position);
    }

    private void setDelAttachMap(String fileId, int position) {
        if (TextUtils.isEmpty(fileId) || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasAttach = isHasAttach(fieldsBean);
        String fieldID1 = fieldsBean.id;
        if (hasAttach && !StringUtil.isListEmpty(getAttachs(fieldID1))) {
            List<TemplateBean.AttachmentBean> attachBeanList = getAttachs(fieldID1);
            for (TemplateBean.AttachmentBean attachmentBean : attachBeanList) {
                String repoID = attachmentBean.fileId;
                if (fileId.equals(repoID)) {
                    // The break is required: removing from the list while the for-each continues
                    // would throw ConcurrentModificationException. Only the first matching file id
                    // is removed.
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
        if (bean == null || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        String fieldID1 = fieldsBean.id;
        TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldID1);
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
        // No duplicate check: adding the same person or department twice yields two entries.
        if (isDep) {
            userSelectBeanDepList.add(bean);
        } else {
            userSelectBeanUserList.add(bean);
        }
        userSelectBean.DepSelectedData = userSelectBeanDepList;
        userSelectBean.UserSelectedData = userSelectBeanUserList;
        userMap.put(fieldID1, userSelectBean);

        if (templateBean == null) {
            return;
        }
        templateBean.UserSelectObjData = userMap;
        UpdateUserSelectToCase(position);
    }

    private void setDelUserMap(String selectId, int position, boolean isDep) {
        if (TextUtils.isEmpty(selectId) || position < 0 || getItem(position) == null) {
            return;
        }
        TemplateBean.LayoutBean.FieldsBean fieldsBean = getItem(position);
        boolean hasUserSelect = isHasUserSelect(fieldsBean);
        if (hasUserSelect && getUserBean(fieldsBean.id) != null) {
            TemplateBean.UserSelectBean userSelectBean = getUserBean(fieldsBean.id);
            List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanDepList = userSelectBean.DepSelectedData;
            List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectBeanUserList = userSelectBean.UserSelectedData;
            if (isDep && !StringUtil.isListEmpty(userSelectBeanDepList)) {
                for (TemplateBean.UserSelectBean.UserSelecteDetails bean : userSelectBeanDepList) {
                    // Departments are matched by depid, users by id.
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
        // Without a template id there is no case to update, so only the list is redrawn.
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
        if (TextUtils.isEmpty(appInfoJson)) {
            return;
        }
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(appInfoJson);
            // getString throws JSONException when "member" is absent; that is caught below and
            // nothing is shown.
            String userInfo = jsonObject.getString("member");
            if (TextUtils.isEmpty(userInfo)) {
                return;
            }
            UserBean userBean = FastJsonUtils.fromJson(userInfo, UserBean.class);
            if (userBean != null && !StringUtil.isListEmpty(userBean.getDepartmentAncestors())) {
                depList = userBean.getDepartmentAncestors();
                // The last ancestor is taken as the user's own department. approvalHolder must be
                // non-null once a department is found.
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
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Only the first user's display name is used; an empty or unparsable list keeps the
        // previous name.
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
     * Camera photos and picked images are watermarked before upload.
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

    /**
     * Files picked from storage skip the watermark and are uploaded as they are.
     */
    public void activityResultSelectSDFile(String filePath, int position) {
        path = filePath;
        if (!TextUtils.isEmpty(path)) {
            uploadingImage(position);
        }
    }

    /**
     * Requires context to be an XieZhuMapBaseActivity, because it reads the location and stops
     * location updates there. A missing file is logged and nothing is uploaded.
     */
    private void waterMaskImage(int position) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
            // 根据图片大小，动态改变水印的大小，
            // 这里大小为图片宽和高的均值，根据情况改变
            int width = bitmap.getWidth(), height = bitmap.getHeight(), bgWidht = (width + height) / 2;
            float markTextSize = (float) (bgWidht * 0.045);
            float workSpaceNameSize = (float) (bgWidht * 0.06);
            int locationIconSize = (int) (bgWidht * 0.12);

            //进行一次缩放
            Matrix matrix = new Matrix();
            float width_n = SystemUtil.getScreenWidth(context);
            float scale_n = width_n / width;//为防止缩小过度，只按宽度等比例缩小
            // This reduces to scale_n, so both axes are scaled equally. Example: screen width 1080
            // and image width 3000 give 0.36 on both axes.
            float scaleY = (scale_n * height) / height;
            matrix.postScale(scale_n, scaleY);
            Bitmap bgBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            if (bgBitmap != null) {
                // 需要处理的文字内容
                String time = DateUtil.getDateString(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss");
                String location = ((XieZhuMapBaseActivity) context).locationStr;
                String workSpaceName = Constants.currentWorkspaceName;

                WaterMaskView waterMaskView = new WaterMaskView(context);
                waterMaskView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                waterMaskView.setWorkspceName(workSpaceName, workSpaceNameSize);
                waterMaskView.setTimeText(time, markTextSize);
                // With no location the text is blank and -1 is passed as the icon id.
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

                // path now points at the watermarked copy, so the upload sends it rather than the
                // original.
                path = PictureUtil.savePhoto(context, waterMapConvert, waterMarkPath);

                ((XieZhuMapBaseActivity) context).stopLocation();
                uploadingImage(position);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用接口上传附件
     */
    private void uploadingImage(int position) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        long fileSize = 0L;
        Map<String, String> nameValue = new HashMap<>();
        File file = new File(path);
        nameValue.put("fileName", file.getName());
        try {
            // File.length() returns 0 for a missing file, and the check below then skips the
            // upload.
            fileSize = file.length();
            nameValue.put("position", "0");
            nameValue.put("size", "" + fileSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileSize > 0) {
            ProgressUtil.showProgressDialog(context, context.getString(R.string.dialog_doing));
            String url = MessageFormat.format("https://collab.example/form/api/instance/{0}/file", templateId);
            // The field position goes with the response so the result can be matched to the field
            // that started the upload.
            CustomResponse response = new CustomResponse(11, position);
            okHttpUtils.uploadCommonFile(url, file, "", fileSize, new OkHttpCallBack(context, response));
        }
    }

    /**
     * 验证所有必填控件的输入
     **/
    public boolean verifyInput() {
        // Stops at the first invalid field, redrawing so that the entries marked false in inputMap
        // can be shown. isValid is therefore always true at the start of each pass. Read-only
        // fields are skipped.
        allLayouts = getData();
        boolean isValid = true;
        if (!StringUtil.isListEmpty(allLayouts)) {
            for (int i = 0; i < allLayouts.size(); i++) {
                TemplateBean.LayoutBean.FieldsBean fieldsBean = allLayouts.get(i);
                String fieldType = fieldsBean.type;
                if (isWriteable(fieldsBean)) {
                    // Data tables are checked even when not required. A required table is checked
                    // again below.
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
                            TemplateBean.LayoutBean.FieldsBean field = allLayouts.get(i);
                            // A value counts as missing when it is empty, or when its only entry
                            // prints as an empty string.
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
        // Same rules as the full check, applied to one field and without the writeable test.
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


    public class ViewHolderSign extends BaseHolderView {
        ImageView ivDel;
        ImageView ivSign;
        LinearLayout layoutAdd;
    }
}
