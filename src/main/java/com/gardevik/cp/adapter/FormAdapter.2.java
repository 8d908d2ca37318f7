package com.gardevik.cp.adapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.ListViewWithScrollview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

	private Context context;

	/**
	 * Attachments per field, keyed by the field's id. The picture and attachment rows read from
	 * this map.
	 */
	private Map<String, List<TemplateBean.AttachmentBean>> attachMap = new HashMap<>();

	/**
	 * Chosen child form per field, keyed by the field's id. Null values are skipped when looking
	 * up.
	 */
	private Map<String, TemplateBean.ComponentBean> formMap = new HashMap<>();

	/**
	 * Per field id, false means the field is flagged for missing input and shows a red background.
	 * Binding sets a field to true once it holds a value.
	 */
	private Map<String, Boolean> inputMap = new HashMap<>();

	private LayoutInflater inflater;

	private String templateId;

	final class ViewHolderSpinner extends BaseHolderView {
		RelativeLayout spinner;
		TextView tvSelect;
	}

	final class ViewHolderForm extends BaseHolderView {
		TextView tvTextView;
	}

	final class ViewHolderDateRange extends BaseHolderView {
		TextView tvDateStart;
		TextView tvDateEnd;
		LinearLayout layStart;
		LinearLayout layEnd;
	}

	final class ViewHolderDate extends BaseHolderView {
		TextView tvDate;
	}

	final class ViewHolderAttach extends BaseHolderView {
		ListViewWithScrollview listview;
		LinearLayout layoutAdd;
		TextView tvText;
	}

	final class ViewHolderPic extends BaseHolderView {
		GridViewWithScrollview gridview;
	}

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

	class DateClickListener implements View.OnClickListener {
		int pos;
		TextView tvContent;
		private boolean isWritable;
		private String type;
		private boolean isApprove;
		private String title;

		/**
		 * Carries everything getDateFormatStr needs, so one listener instance is bound to one
		 * row's text view and position.
		 */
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
			// Only the date text reacts. When showNotWritable returns false, the picker is not
			// opened.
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
	 * Each handler reuses convertView only as a view inflated by the same handler. A view from
	 * another handler would fail the cast of its tag.
	 */
	private View handlerSpinner(View convertView, TemplateBean.LayoutBean.FieldsBean item, int position) {
		ViewHolderSpinner holderView;
		View view;
		if (convertView == null) {
			holderView = new ViewHolderSpinner();
			// Inflated without a parent, so layout params on the root of item_form_spinner are not
			// applied.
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
		// A null item returns the view unchanged. Labels, listeners and backgrounds stay as they
		// were from the previous bind.
		if (item == null) {
			return view;
		}
		setBaseInfo(item, holderView);
		// A new SelectAdapter is made on every bind. setSpinner returns the options that the click
		// listener works from.
		SelectAdapter adapter = new SelectAdapter(context);
		List<SpinnerBean> list = setSpinner(item, holderView, position, adapter);
		final boolean isWritable = isWriteable(item);

		holderView.spinner.setOnClickListener(new CustomClickListener(position, item, isWritable, list));

		if (!isWritable) {
			holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
		} else {
			// Input state rule: an entry mapped to false marks the field red. An absent entry, or
			// one mapped to true, is recorded as true and the normal background is used.
			if (inputMap.containsKey(item.id) && !inputMap.get(item.id)) {
				holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
			} else {
				inputMap.put(item.id, true);
				holderView.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
			}
		}
		return view;
	}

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

		// dateType stays empty unless WebSettings has a non-empty dateType. setDateHint and the
		// click listener both receive it.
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

		// Putting true here, before the red check below, means a date field that already has a
		// value never shows the red background, even if it was flagged false before.
		if (!StringUtil.isListEmpty(item.value)) {
			inputMap.put(item.id, true);
		}

		holderView.tvDate.setOnClickListener(new DateClickListener(holderView.tvDate, position, dateType, item.title, isWritable, false));

		// The background set above is final for read-only fields. For writable fields it is
		// replaced below depending on the input state.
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
		// leaves the texts untouched.
		if (!StringUtil.isListEmpty(item.value) && item.value.size() == 2) {
			inputMap.put(item.id, true);
			String startStr = item.value.get(0).toString().trim();
			String endStr = item.value.get(1).toString().trim();

			// Both ends must be numeric. They are parsed as longs and formatted with the same
			// pattern, so one bad end means neither date is shown.
			if (StringUtil.isNumeric(startStr) && StringUtil.isNumeric(endStr)) {
				long startt = Long.parseLong(startStr);
				long endt = Long.parseLong(endStr);
				holderView.tvDateStart.setText(DateUtil.getDateString(startt, "yyyy\u5e74-MM\u6708-dd\u65e5"));
				holderView.tvDateEnd.setText(DateUtil.getDateString(endt, "yyyy\u5e74-MM\u6708-dd\u65e5"));
			}
		}

		// Both halves share one listener setup, so the row's start and end text views are updated
		// together.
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

		// The lookup compares each key with equals, so the result matches attachMap.get(key). An
		// empty id skips the lookup.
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
		// A key mapped to null is replaced with an empty list, so setData never receives null from
		// here.
		if (list == null) {
			list = new ArrayList<>();
		}

		// Writability is passed before setData so the adapter has it when the data arrives.
		adaper.isWritable(isWritable);

		// Only a non-empty list marks the field as filled and turns the highlight off. With no
		// attachments the adapter keeps its own default highlight.
		if (!StringUtil.isListEmpty(list)) {
			adaper.isHasAttach(true);
			inputMap.put(item.id, true);
			adaper.setHignLight(false);
		}
		adaper.setData(list);
		return view;
	}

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
		// A matched key with a null list still reaches setData. The emptiness check below then
		// decides visibility from what the adapter holds.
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

		// With no signature, the add area gets the click listener. With a signature, only the
		// delete icon does, and only when writable.
		if (StringUtil.isListEmpty(item.value)) {
			holderView.layoutAdd.setVisibility(View.VISIBLE);
			holderView.ivSign.setVisibility(View.GONE);
			holderView.ivDel.setVisibility(View.GONE);
			// The same listener class serves both add and delete. It receives the holder so it can
			// update the images on this row.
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

		// Unlike the other handlers, this check also runs for read-only fields. A false entry
		// shows red only when the signature is empty, because a non-empty value puts true first.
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
		// Copied so the click listener below keeps the position of this bind.
		final int pos = position;
		if (!StringUtil.isListEmpty(item.value)) {
			if (!TextUtils.isEmpty(item.value.get(0).toString().trim())) {
				String templName = item.value.get(0).toString().trim();
				holderView.tvTextView.setText(templName);
			}
		}
		// This color is overridden to blue below whenever a component is found.
		if (!isWriteable(item)) {
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
		} else {
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.common_blue));
		}


		String key = item.id;

		TemplateBean.ComponentBean value = null;

		// The first non-null component for this id wins. A key mapped to null counts as not
		// chosen.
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

		// Clicks are wired only when the component has both an id and a name. Its name then
		// replaces any text taken from item.value above.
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
			// from item.value.
			holderView.tvTextView.setTextColor(context.getResources().getColor(R.color.text_color_gray_light));
			holderView.tvTextView.setText(context.getResources().getString(R.string.not_choose));
		}
		return view;
	}
}
