/*
 * Fills in a title bar from plain maps: a main map gives the parent RelativeLayout id (and the
 * custom title layout id when isFromXml is true), and each entry map names one child view by
 * view_id with optional view_text, view_bg and view_listener. setCommonTitle and
 * setCommonTitleWithRightIcon build three entries for the left button, center text and right
 * button of the common_titlebar layout and pass them to setTitle. setTitle hides each named view,
 * then shows it again only if its entry has text or a background, and separately toggles the left
 * image beside the left button.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleUtil {

	//定义一个TitleUtil的静态变量
	private static TitleUtil mTitleUtil = new TitleUtil();

	//获得TitleUtil的实例
	public static TitleUtil getTitleUtil() {
		if(mTitleUtil == null) {
			mTitleUtil = new TitleUtil();
		}
		return mTitleUtil;
	}

	/**
	 * 设置页面标题
	 * @param activity 当前activity
	 * @param mainMap 主数据
	 * @param dataList 数据列表
	 * @param isFromXml 是否设置自定义标题布局
	 */
	public void setTitle(Activity activity, Map<String,Object> mainMap, List<Map<String, Object>> dataList, boolean isFromXml) {
		// layoutId must be present when isFromXml is true; it and every id below are read through
		// toString and Integer.parseInt, so they may be stored as Integer or as numeric strings.
		if (isFromXml) {
			//设置title
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, Integer.parseInt(mainMap.get("layoutId").toString()));
		}
		// parent_id is required, and the entry loop looks every view_id up inside this layout
		// rather than in the whole window.
		RelativeLayout parentRlt = (RelativeLayout) activity.findViewById(Integer.parseInt(mainMap.get("parent_id").toString()));
		for (Map<String, Object> mMap : dataList) {
			ImageView imgv = null;
			String text = null;
			int viewBg = 0;
			// Stays null when the entry has no listener, so the click handler set further down
			// leaves any earlier one on the view in place.
			View.OnClickListener listener = null;
			if(mMap.get("view_listener") != null && mMap.get("view_type") != "drop_down") {
				listener = (View.OnClickListener)mMap.get("view_listener");
			}
			if(parentRlt != null) {
				//虽然xml文件中左边图片默认是隐藏的，但是如果我在操作的时候没有设置左边图片（view_id不为0），所以在这里要把他设置为隐藏
				imgv = (ImageView) parentRlt.findViewById(R.id.common_titlebarleft_imgv);
			}
			if(mMap.get("view_text") != null) {
				text = mMap.get("view_text").toString();
				// Left-button entry whose trimmed text matches none of the three string resources:
				// the left image is hidden. A left text equal to the cancel string falls to the
				// next branch instead.
				if(imgv != null && mMap.get("view_id") != null && Integer.parseInt(mMap.get("view_id").toString()) == R.id.common_titlebarleft_btn
						&& (!text.trim().equals(activity.getString(R.string.app_title_lefttxt2)) && !text.trim().equals(activity.getString(R.string.cancel)) && !text.trim().equals(activity.getString(R.string.login_login)))) {
					imgv.setVisibility(View.GONE);
				} else if (imgv != null &&mMap.get("view_id") != null && Integer.parseInt(mMap.get("view_id").toString()) == R.id.common_titlebarleft_btn && (text.trim().equals(activity.getString(R.string.app_title_lefttxt2)) || text.trim().equals(activity.getString(R.string.cancel)) || text.trim().equals(activity.getString(R.string.login_login)))) {
					View layout = null;
					if(parentRlt != null) {
						layout = parentRlt.findViewById(R.id.common_titlebarleft_layout);
					}
					if (layout != null) {
						layout.setOnClickListener(listener);
					}
					if (imgv != null) {
						imgv.setOnClickListener(listener);
						imgv.setVisibility(View.VISIBLE);
					}
				}
			} else if(imgv != null && mMap.get("view_id") != null && Integer.parseInt(mMap.get("view_id").toString()) == R.id.common_titlebarleft_btn) {
				imgv.setVisibility(View.GONE);
			}
			// Zero means no background, which is why setCommonTitleWithRightIcon stores only
			// positive ids.
			if(mMap.get("view_bg") != null) {
				viewBg = Integer.parseInt(mMap.get("view_bg").toString());
			}
			if(mMap.get("view_id") != null) {
				View view = parentRlt.findViewById(Integer.parseInt(mMap.get("view_id").toString()));
				// Every named view starts hidden, so an entry with neither text nor background
				// leaves it GONE; for example, setCommonTitle with a null btnRightTxt hides the
				// right button.
				view.setVisibility(View.GONE);
				if(text != null) {
					view.setVisibility(View.VISIBLE);
					if(view instanceof Button) {//如果是Button类型，则认为是button类型
						Button buttonView = (Button)view;
						buttonView.setText(text);
					} else if(view instanceof TextView) {//如果是TextView类型，则认为是textview类型
						TextView textV = (TextView)view;
						textV.setText(text);
					}
				}
				// With a background, ImageView and ImageButton become 25dp squares; a Button or
				// TextView with no text is treated as an icon, its text cleared and sized to 25dp;
				// a view with text wraps its content with 10dp horizontal and 5dp vertical
				// padding.
				if(viewBg != 0) {
					view.setVisibility(View.VISIBLE);
					view.setBackgroundResource(viewBg);
					if(view instanceof ImageView || view instanceof ImageButton) {
						view.setLayoutParams(new LinearLayout.LayoutParams(SystemUtil.dip2px(activity, 25f), SystemUtil.dip2px(activity, 25f)));
					} else if((text == null && viewBg != 0) && (view instanceof Button || view instanceof TextView)) {
						if(view instanceof Button) {
							Button buttonView = (Button)view;
							buttonView.setText("");
						} else if(view instanceof TextView) {
							TextView textV = (TextView)view;
							textV.setText("");
						}
						view.setLayoutParams(new LinearLayout.LayoutParams(SystemUtil.dip2px(activity, 25f), SystemUtil.dip2px(activity, 25f)));
					}else {
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						view.setPadding(SystemUtil.dip2px(activity, 10f), SystemUtil.dip2px(activity, 5f), SystemUtil.dip2px(activity, 10f), SystemUtil.dip2px(activity, 5f));
					}
				}
				if(listener != null) {
					view.setOnClickListener(listener);
				}
			}
		}
	}

	/*
	 * 设置一个通用的标题栏
	 */
	public void setCommonTitle(Activity activity, String btnLeftTxt, View.OnClickListener lesftListener, String midTxt, String btnRightTxt, View.OnClickListener rightListener, boolean isFromXml) {
		//首先确定主图ID，文字，parentId，及标题中其他控件的信息及ID
		int layoutId = R.layout.common_titlebar;
		int parentId = R.id.common_titlebar_layout;
		int btnLeftId = R.id.common_titlebarleft_btn;
		int txtCenterId = R.id.common_titlebarcenter_txtv;
		int btnRightId = R.id.common_titlebarright_btn;
		Map<String, Object> mainMap = new HashMap<>();
		mainMap.put("layoutId", layoutId);
		mainMap.put("parent_id", parentId);
		List<Map<String, Object>> dataList = new ArrayList<>();
		Map<String, Object> mMap1 = new HashMap<>();
		mMap1.put("view_id", btnLeftId);
		// Left and right text buttons get a transparent background, so setTitle takes its
		// wrap-content branch with padding rather than the 25dp icon size.
		Integer bgId = R.color.transparent;
		// Without text the entry holds only view_id, so setTitle hides the button and
		// lesftListener is never stored.
		if(btnLeftTxt != null) {
			mMap1.put("view_text", btnLeftTxt);
			mMap1.put("view_bg", bgId);
			mMap1.put("view_listener", lesftListener);
		}
		dataList.add(mMap1);
		Map<String, Object> mMap2 = new HashMap<>();
		mMap2.put("view_id", txtCenterId);
		// midTxt may be null, which leaves the center text view hidden.
		mMap2.put("view_text", midTxt);
		dataList.add(mMap2);
		Map<String, Object> mMap3 = new HashMap<>();
		mMap3.put("view_id", btnRightId);
		if(btnRightTxt != null) {
			mMap3.put("view_text", btnRightTxt);
			mMap3.put("view_bg", bgId);
			mMap3.put("view_listener", rightListener);
		}
		dataList.add(mMap3);
		//调用封装好的方法
		this.setTitle(activity, mainMap, dataList, isFromXml);
	}

	/*
	 * 设置一个通用的标题栏右侧为图标
	 */
	public void setCommonTitleWithRightIcon(Activity activity, String btnLeftTxt, View.OnClickListener lesftListener, String midTxt, int btnRightBgId, View.OnClickListener rightListener, boolean isFromXml) {
		//首先确定主图ID，文字，parentId，及标题中其他控件的信息及ID
		int layoutId = R.layout.common_titlebar;
		int parentId = R.id.common_titlebar_layout;
		int btnLeftId = R.id.common_titlebarleft_btn;
		int txtCenterId = R.id.common_titlebarcenter_txtv;
		int btnRightId = R.id.common_titlebarright_btn;
		Map<String, Object> mainMap = new HashMap<>();
		mainMap.put("layoutId", layoutId);
		mainMap.put("parent_id", parentId);
		List<Map<String, Object>> dataList = new ArrayList<>();
		Map<String, Object> mMap1 = new HashMap<>();
		mMap1.put("view_id", btnLeftId);
		if(btnLeftTxt != null) {
			mMap1.put("view_text", btnLeftTxt);
			mMap1.put("view_bg", R.color.transparent);
			mMap1.put("view_listener", lesftListener);
		}
		dataList.add(mMap1);
		Map<String, Object> mMap2 = new HashMap<>();
		mMap2.put("view_id", txtCenterId);
		mMap2.put("view_text", midTxt);
		dataList.add(mMap2);
		Map<String, Object> mMap3 = new HashMap<>();
		mMap3.put("view_id", btnRightId);
		// The right entry never gets text, so a positive background id makes setTitle size it as a
		// 25dp icon; zero or a negative id leaves the right button hidden and drops rightListener.
		if(btnRightBgId > 0) {
			mMap3.put("view_bg", btnRightBgId);
			mMap3.put("view_listener", rightListener);
		}
		dataList.add(mMap3);
		//调用封装好的方法
		this.setTitle(activity, mainMap, dataList, isFromXml);
	}


}
