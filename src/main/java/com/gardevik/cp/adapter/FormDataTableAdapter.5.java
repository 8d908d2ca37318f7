package com.gardevik.cp.adapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDataTableDetailsActivity;
import com.gardevik.cp.activity.form.FormDataTableRowDetailsActivity;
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
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 子表单数据录入adapter
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

	private Context context;
	private CustomDatePicker customDatePicker;
	private OkHttpUtils okHttpUtils;
	private List<TemplateBean.LayoutBean.FieldsBean> allLayouts = new ArrayList<TemplateBean.LayoutBean.FieldsBean>();
	private TemplateBean templateBean;
	private String templateId;
	private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<String, TemplateBean.ComponentBean>();
	private ImageLoader imageLoader;
	private DisplayImageOptions picOptions;

	/**
	 * Approval rows reuse the signature image, add and delete views, and add date, text and
	 * department views on top.
	 */
	class ViewHolderApprove extends ViewHolderSign {
		TextView tvTitleDate;
		TextView tvDate;
		TextView tvTitleEdit;
		EditText etEdittext;
		RelativeLayout laySign;
		TextView tvTitleSign;
		TextView tvDep;

	}

	public class ViewHolderSign extends BaseHolderView {
		ImageView ivSign;
		LinearLayout layoutAdd;
		ImageView ivDel;
	}

	public void goChildForm(int position) {
		TemplateBean.LayoutBean.FieldsBean itemBean = getItem(position);
		if (itemBean == null) {
			return;
		}
		String layoutId = itemBean.id;
		TemplateBean.ComponentBean childFormBean = null;
		// The child form is found by matching this field's id against formMap keys. A matching key
		// mapped to null aborts the whole navigation.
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
		// Both id and name are required, otherwise no screen is opened.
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
		// The intent flags depend only on whether a templateId is present.
		if (TextUtils.isEmpty(templateId)) {
			intent.setFlags(10);
		} else {
			intent.setFlags(0);
		}
		// The child form may save only when state is not 2, a templateId is present and this field
		// is writable. Any other case passes false explicitly.
		if (2 != templateBean.state && !TextUtils.isEmpty(templateId) && isWriteable(itemBean)) {
			intent.putExtra("isCanSave", true);
		} else {
			intent.putExtra("isCanSave", false);
		}
		// This extra is only ever set to true and is left out otherwise. It applies when the
		// template has no _id yet or is still a draft.
		if (TextUtils.isEmpty(templateBean._id) || TemplateBean.isDraft(templateBean.state)) {
			intent.putExtra("isFromChildFormAndDraft", true);
		}
		context.startActivity(intent);
	}

	public void initProfile(int position, ViewHolderSign viewHolder, boolean currentUser) {
		Resources res = context.getResources();
		ProgressUtil.showProgressDialog(context, res.getString(R.string.dialog_wait));
		String getUrl = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
		// The request always asks about the current user. The currentUser flag is only passed on
		// to the response handler.
		getUrl = MessageFormat.format(getUrl, Constants.getWorkspaceId(), Constants.currentUserId);
		CustomResponse response = new CustomResponse(10, position, viewHolder, currentUser);
		String type = "user profile";
		okHttpUtils.enqueueAsyGet(getUrl, type, new OkHttpCallBack(context, response), true);
	}

	public void initProfileApprove(int position, ViewHolderApprove viewHolder) {
		Resources res = context.getResources();
		ProgressUtil.showProgressDialog(context, res.getString(R.string.dialog_wait));
		String getUrl = "https://collab.example/workspace/api/v2017/ws/{0}/members/sign/info?userId={1}";
		getUrl = MessageFormat.format(getUrl, Constants.getWorkspaceId(), Constants.currentUserId);
		// Approval rows always pass true for currentUser.
		CustomResponse response = new CustomResponse(10, position, viewHolder, true);
		String type = "user profile";
		okHttpUtils.enqueueAsyGet(getUrl, type, new OkHttpCallBack(context, response), true);
	}

	/**
	 * 显示时间选择控件
	 */
	private void showDatePicker(final TextView tvContent, final int position) {
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				// A string the picker reports as invalid is ignored, and neither the label nor the
				// stored value changes.
				if (Util.isValidDate(time)) {
					long tempLong = Util.getTimeForDateStr(time);
					String newDate = DateUtil.getDateString(tempLong, "yyyy年-MM月-dd日");
					tvContent.setText(newDate);
					List<Object> tempList = new ArrayList<>();
					tempList.add(tempLong);
					setLayoutValue(position, tempList);
				}
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00"); // 可选日期范围
		customDatePicker.showSpecificTime(false); // 不显示时和分
		customDatePicker.setIsLoop(false); // 不允许循环滚动
		// The picker opens on the date shown in the label if it parses in the display format.
		// Otherwise it opens on today.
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
		// An approval value with fewer than three entries never opens the picker, because slot 2
		// is the only place the chosen date is written.
		if (StringUtil.isListEmpty(tempList) || tempList.size() < 3) {
			return;
		}
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					long tempLong = Util.getTimeForDateStr(time);
					String newDate = DateUtil.getDateString(tempLong, "yyyy年-MM月-dd日");
					tvContent.setText(newDate);
					// Slot 2 is replaced in the caller's list itself, so the other entries of the
					// approval value are kept as they were.
					tempList.set(2, tempLong);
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
	private void showDateRangePicker(final TextView tvContent1, final TextView tvContent2,
			final boolean isStart, final int position) {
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
					tvContent1.setText(newStartDateStr);
					String endDateStr = tvContent2.getText().toString();
					if (!TextUtils.isEmpty(endDateStr)) {
						// The other bound is read back from its label, so both labels must stay in
						// the yyyy年-MM月-dd日 format.
						endDay = DateUtil.getDataLong(endDateStr, "yyyy年-MM月-dd日");
						startDay = currentSelectDay;
					} else {
						startDay = currentSelectDay;
						// With no end chosen yet, the end defaults to one day after the start:
						// 24*60*60*1000 = 86,400,000 ms later.
						endDay = startDay + 24 * 60 * 60 * 1000L;
						String newEndDateStr = DateUtil.getDateString(endDay, "yyyy年-MM月-dd日");
						tvContent2.setText(newEndDateStr);
					}
				} else {
					String newEndDateStr = DateUtil.getDateString(currentSelectDay, "yyyy年-MM月-dd日");
					tvContent2.setText(newEndDateStr);
					String startDateStr = tvContent1.getText().toString();
					if (!TextUtils.isEmpty(startDateStr)) {
						startDay = DateUtil.getDataLong(startDateStr, "yyyy年-MM月-dd日");
						endDay = currentSelectDay;
					} else {
						// With no start chosen yet, the start defaults to one day before the
						// picked end.
						startDay = currentSelectDay - 24 * 60 * 60 * 1000L;
						endDay = currentSelectDay;
						String newStartDateStr = DateUtil.getDateString(startDay, "yyyy年-MM月-dd日");
						tvContent1.setText(newStartDateStr);
					}
				}
				// After this block start is always before end. If the new pick crosses the other
				// bound, that bound is moved one day from the pick, e.g. picking a start of 10
				// March against an end of 5 March sets the end to 11 March.
				if (startDay >= endDay) {
					ToastUtils.show(context, context.getResources().getString(R.string.tip_date_range));
					if (isStart) {
						endDay = currentSelectDay + 24 * 60 * 60 * 1000L;
						String newEndDateStr = DateUtil.getDateString(endDay, "yyyy年-MM月-dd日");
						tvContent2.setText(newEndDateStr);
					} else {
						startDay = currentSelectDay - 24 * 60 * 60 * 1000L;
						String newStartDateStr = DateUtil.getDateString(startDay, "yyyy年-MM月-dd日");
						tvContent1.setText(newStartDateStr);
					}
				}
				// A range value is stored as a two-element list of epoch milliseconds, start first
				// and end second.
				List<Object> tempList = new ArrayList<>();
				tempList.add(startDay);
				tempList.add(endDay);
				setLayoutValue(position, tempList);
			}
		}, "2000-01-01 00:00", "2500-12-31 00:00"); // 可选日期范围
		customDatePicker.showSpecificTime(false); // 不显示时和分
		customDatePicker.setIsLoop(false); // 不允许循环滚动
		// Only the label being edited seeds the picker's starting date.
		String time = "";
		if (isStart) {
			time = tvContent1.getText().toString();
		} else {
			time = tvContent2.getText().toString();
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
		boolean showSpecificTime = false;
		String dateFormat = "yyyy-MM-dd";
		// Only "ymdhm" and "ymdhmw" add hours and minutes. Every other code, including "ymdw",
		// gives date only.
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

	private void showDatePickerWithHour(final boolean showSpecificTime, final String dateFormat, final TextView tvContent, final int position, final boolean isAproval) {
		customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				if (Util.isValidDate(time)) {
					// The pick is parsed with the chosen pattern, so minutes survive for the
					// hour-and-minute formats.
					long tempLong = Util.getTimeForDateStr(time, dateFormat);
					String newDate = DateUtil.getDateString(tempLong, dateFormat);
					tvContent.setText(newDate);
					if (isAproval) {
						allLayouts = getData();
						// Approval fields keep their date in slot 2 of the value list, so the list
						// is re-read from getData() and must hold at least three entries. A
						// shorter list leaves the label updated but stores nothing.
						if (!StringUtil.isListEmpty(allLayouts) && allLayouts.get(position) != null && allLayouts.get(position).value.size() >= 3) {
							List<Object> tempList = allLayouts.get(position).value;
							tempList.set(2, tempLong);
							setLayoutValue(position, tempList);
						}
					} else {
						List<Object> list = new ArrayList<>();
						list.add(tempLong);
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
			ViewHolderSign viewHolder, int loc) {
		// A signature is the first element of the value list, serialised to JSON and read back as
		// a UserSignatureBean. An empty list or a null first element leaves the row untouched.
		if (fieldsBean == null || StringUtil.isListEmpty(fieldsBean.value)
				|| fieldsBean.value.get(0) == null) {
			return;
		}
		String info = FastJsonUtils.toJson(fieldsBean.value.get(0));
		boolean isWriteAble = isWriteable(fieldsBean);
		CustomClickListener listener = new CustomClickListener(viewHolder, loc, fieldsBean,
				isWriteAble);
		setSignature(fieldsBean, info, viewHolder, loc, listener);
	}

	/**
	 * 签名字段处理
	 */
	private void setSignature(TemplateBean.LayoutBean.FieldsBean fieldsBean, String info,
			ViewHolderSign viewHolder, int loc, View.OnClickListener listener) {
		if (fieldsBean == null || TextUtils.isEmpty(info) || TextUtils.isEmpty(info)) {
			return;
		}
		UserSignatureBean bean = FastJsonUtils.fromJson(info, UserSignatureBean.class);
		boolean isWriteAble = isWriteable(fieldsBean);
		// A parsed signature shows the image and hides the add button. Delete is offered only when
		// the field is writable. An unparsable signature falls back to the add button.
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
			// The image is loaded with the signer's own workspace and user ids taken from the
			// bean, plus the current token.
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
			ViewHolderApprove viewHolder, int loc, View.OnClickListener listener) {
		if (fieldsBean == null || TextUtils.isEmpty(info) || TextUtils.isEmpty(info)) {
			return;
		}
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

	private void setSign(String content, int position, ViewHolderSign viewHolder, boolean isCurrentUserSign, ViewHolderApprove viewHolder2) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		UserSignatureBean bean = FastJsonUtils.fromJson(content, UserSignatureBean.class);
		if (bean != null) {
			// Without a saved signature, the row is reset to its unsigned state and the user is
			// told to set one. Only the two detail activities then get the chance to add a
			// signature; any other host just shows the toast.
			if (bean.hasSignName) {
				setSignView(true, position, bean, viewHolder, isCurrentUserSign, viewHolder2);
			} else {
				//本人签名 更新签名状态
				setSignView(false, position, null, viewHolder, isCurrentUserSign, viewHolder2);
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

	private void setSignApprove(String content, int position, ViewHolderApprove viewHolder) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		UserSignatureBean bean = FastJsonUtils.fromJson(content, UserSignatureBean.class);
		if (bean != null) {
			// The date and department appear, and the department is fetched, only once the user
			// has a signature.
			if (bean.hasSignName) {
				viewHolder.tvDate.setVisibility(View.VISIBLE);
				viewHolder.tvDep.setVisibility(View.VISIBLE);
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

}
