package com.gardevik.cp.adapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.UserSignatureBean;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.datepicker.CustomDatePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 表单详情的适配器，动态显示表单中的元素
 *
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Context context;
    /**
     * Replaced on every picker call; only the most recent picker is kept.
     */
    private CustomDatePicker customDatePicker;


    /**
     * Filled from getData() before approval dates are written, so it follows the adapter's current
     * list.
     */
    private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<>();


    private ImageLoader imageLoader;
    private DisplayImageOptions picOptions;

    private OkHttpUtils okHttpUtils;



    /**
     * Date-only picker for a single date field. The value is stored as a one-element list
     * [millis]. The picker opens on the field's current text when it matches the display pattern,
     * otherwise on today.
     */
    private void showDatePicker(final TextView tv, final int pos) {
        // The selectable range is limited to the two bounds passed below. The handler ignores
        // strings that Util.isValidDate rejects.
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
        String currentTime = tv.getText().toString();
        // The "today" fallback is formatted with the same pattern as the field text, so it can be
        // fed to show() with that pattern.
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

    /**
     * Picker whose format is used both to parse the result and to display it. With isApprove, the
     * date goes into index 2 of the field's existing value list and the other entries stay as they
     * are. Without it, the value becomes [millis].
     */
    private void showDatePickerWithHour(boolean isWithHour, final String format, final TextView tv, final int pos, final boolean isApprove) {
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (com.gardevik.cp.util.Util.isValidDate(time)) {
                    long start = com.gardevik.cp.util.Util.getTimeForDateStr(time, format);
                    String startTime = DateUtil.getDateString(start, format);
                    tv.setText(startTime);
                    if (isApprove){
                        // Reload the adapter data so that pos indexes the current list before it
                        // is changed.
                        allLayouts = getData();
                        // Approval values need at least 3 entries. Otherwise the pick is dropped
                        // and nothing is stored.
                        if (StringUtil.isListEmpty(allLayouts) || allLayouts.get(pos) == null || allLayouts.get(pos).value.size() < 3) {
                            return;
                        }
                        // 审批字段的值中第 3 项为日期
                        List<Object> value = allLayouts.get(pos).value;
                        // The list is changed in place, so the same instance is then passed back
                        // to setLayoutValue.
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
        if (isWithHour) {
            customDatePicker.showSpecificTime(true); // 显示时和分
        }else {
            customDatePicker.showSpecificTime(false); // 不显示时和分
        }
        customDatePicker.setIsLoop(false); // 不允许循环滚动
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

    /**
     * Start/end range picker. The stored value is [startMillis, endMillis]. Picking one end when
     * the other field is empty fills that field one day away: 24 * 60 * 60 * 1000 = 86,400,000 ms,
     * so a start of 0 gives an end of 86,400,000.
     */
    private void showDateRangePicker(final TextView tvStart, final TextView tvEnd, final boolean isStart, final int pos) {
        customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (com.gardevik.cp.util.Util.isValidDate(time)) {
                    long time1 = com.gardevik.cp.util.Util.getTimeForDateStr(time);
                    long start = 0;
                    long end = 0;
                    if (isStart){
                        start = time1;
                        String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        tvStart.setText(startTime);
                        String tempEndTime = tvEnd.getText().toString();
                        if (!TextUtils.isEmpty(tempEndTime)){
                            end = DateUtil.getDataLong(tempEndTime, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        }else {
                            end = time1 + 24 * 60 * 60 *1000;
                            String endTime = DateUtil.getDateString(end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvEnd.setText(endTime);
                        }
                    }else {
                        end = time1;
                        String endTime = DateUtil.getDateString( end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        tvEnd.setText(endTime);
                        String tempStartTime = tvStart.getText().toString();
                        if (!TextUtils.isEmpty(tempStartTime)){
                            start = DateUtil.getDataLong(tempStartTime, "yyyy\u5e74-MM\u6708-dd\u65e5");
                        }else {
                            start = time1 - 24 * 60 * 60 *1000;
                            String startTime = DateUtil.getDateString(start, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvStart.setText(startTime);
                        }
                    }
                    // An equal start and end is also rejected. The end just picked wins, and the
                    // other end is moved one day from it, so the stored range is always at least
                    // one day wide.
                    if (start >= end){
                        ToastUtils.show(context, context.getResources().getString(R.string.tip_date_range));
                        if (isStart){
                            end = time1 + 24 * 60 * 60 *1000;
                            String endTime = DateUtil.getDateString(end, "yyyy\u5e74-MM\u6708-dd\u65e5");
                            tvEnd.setText(endTime);
                        }else {
                            start = time1 - 24 * 60 * 60 *1000;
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
        // The picker opens on the date of the field being edited. If that field is empty or does
        // not parse, it opens on today.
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

    /**
     * Fetches the current user's signature info for an approval field. It uses request code 10,
     * the same as initProfile, with editable fixed to true. The wait dialog is shown before the
     * asynchronous call.
     */
    public void initProfileApprove(final int pos, final ViewHolderApprove holder){
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(10,pos,holder,true);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

    /**
     * Approval date-only picker. It does nothing unless tempValue has at least 3 entries. The
     * chosen millis replace index 2 of tempValue in place.
     */
    private void showDatePickerApprove(final TextView tv, final int pos, final List<Object> tempValue) {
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

    /**
     * Only "ymdhm" and "ymdhmw" give minute precision ("yyyy-MM-dd HH:mm"). Every other pattern,
     * including null, gives a date-only "yyyy-MM-dd" picker.
     */
    private void getDateFormatStr(String pattern, TextView tv, int pos, boolean isApprove) {
        String format = "yyyy-MM-dd";
        boolean isWithHour = false;
        if ("ymdhm".equals(pattern) || !"ymdw".equals(pattern) && "ymdhmw".equals(pattern)){
            isWithHour = true;
            format = "yyyy-MM-dd HH:mm";
        }
        showDatePickerWithHour(isWithHour, format, tv, pos, isApprove);
    }

    /**
     * Fetches the current user's member record with department roles and ancestors. The response
     * is tagged with request code 15.
     */
    public void getUserDepInfo(final int position,final ViewHolderApprove holder){
        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://gateway.example/ws/v2017/ws/{0}/members/item/{1}?departRole=true&departmentAncestors=true";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(15,position,holder,true);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

    /**
     * Does nothing unless the field has a non-null first value. That value is serialized to JSON
     * and parsed back as a UserSignatureBean. The delete icon is shown only for writeable fields.
     */
    private void setSignature(TemplateBean.LayoutBean.FieldsBean bean, final ViewHolderSign holder, final int pos) {
        if (bean != null && !StringUtil.isListEmpty(bean.value) && bean.value.get(0) != null) {
            String imageUrl = FastJsonUtils.toJson(bean.value.get(0));
            boolean isDeletable = isWriteable(bean);
            CustomClickListener listener = new CustomClickListener(holder, pos, bean, isDeletable);
            setSignature(bean, imageUrl, holder, pos, listener);
        }
    }

    /**
     * If the JSON does not parse into a bean, the "add" layout is shown and gets the listener.
     * Otherwise the signature image is shown, and the listener goes to the delete icon only when
     * the field is writeable.
     */
    private void setSignature(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderSign holder, int pos, View.OnClickListener listener) {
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
                // The image URL uses the workspace and user id stored in the signature, not the
                // current user's, together with the current token.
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

    /**
     * Same display rules as setSignature, applied to an approval holder.
     */
    private void setApproveSignature(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderApprove holder, int pos, View.OnClickListener listener) {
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

    /**
     * Same display rules as setApproveSignature.
     */
    private void setSignatureApprove(TemplateBean.LayoutBean.FieldsBean bean, String imageUrl, ViewHolderApprove holder, int pos, View.OnClickListener listener) {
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

    /**
     * Empty JSON is ignored. A user with a signature name gets the signature view. Otherwise the
     * view is cleared, a toast is shown, and the hosting activity is asked to add a signature.
     * Only the three activity types below receive that request; any other context gets just the
     * toast.
     */
    private void setSign(String json, int pos, ViewHolderSign holder, boolean editable, ViewHolderApprove holderApprove) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        UserSignatureBean userSignatureBean = FastJsonUtils.fromJson(json, UserSignatureBean.class);
        if (userSignatureBean != null) {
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

    /**
     * Approval variant. When a signature exists, the date and department rows are shown and the
     * department info is fetched. Without one, the department row is hidden and the hosting
     * activity is asked to add a signature.
     */
    private void setSignApprove(String json, int pos, ViewHolderApprove holder) {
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
     * Views for a signature field: the "add" area, the signature image and the delete icon. The
     * code shows either the add area or the image, never both.
     */
    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivSign;
        ImageView ivDel;
    }

    /**
     * Adds the department text, date text, signature container and an edit box for approval
     * fields.
     */
    class ViewHolderApprove extends ViewHolderSign{
        TextView tvDep;
        TextView tvDate;
        RelativeLayout laySign;
        EditText etEdittext;
    }

    /**
     * Fetches the current user's signature info for a signature field. The response is tagged with
     * request code 10 and carries the editable flag.
     */
    public void initProfile(final int pos, final ViewHolderSign holder, final boolean editable) {

        ProgressUtil.showProgressDialog(context, context.getResources().getString(R.string.dialog_wait));
        String userProfileUrl = "https://cowork.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
        userProfileUrl = MessageFormat.format(userProfileUrl, Constants.getWorkspaceId(), Constants.currentUserId);
        CustomResponse response = new CustomResponse(10,pos,holder,editable);
        okHttpUtils.enqueueAsyGet(userProfileUrl, "user profile", new OkHttpCallBack(context, response), true);
    }

}
