/*
 * Builds a full-width, full-height bottom menu popup and shows it at the bottom of the parent's
 * window from inside the constructor, so display happens before any subclass constructor body
 * runs. The whole view fades in and the inner panel slides up. The camera and album buttons each
 * call their abstract action and then dismiss the popup; cancel only dismisses.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.gardevik.cp.view.R;

/**
 * 添加图片的底部菜单：拍照、从相册选择、取消。创建后立即显示在 parent 所在窗口的底部；
 * 拍照和相册由子类实现(photo、addNewTaskImage)，点选后菜单关闭。
 */
public abstract class PopupWindows extends PopupWindow {

	public PopupWindows(Context mContext, View parent) {
		super(parent);
		View view = RelativeLayout.inflate(mContext, R.layout.item_popupwindows, null);
		view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

		setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		// 有背景时点击菜单外部才会关闭
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setContentView(view);
		// The popup is already showing when focusable is set, so the update() call below is what
		// applies the focus change to the visible window.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		setFocusable(true);
		update();

		// The three button ids must exist in the inflated layout; findViewById returns null
		// otherwise and the listener setup below fails.
		Button cameraBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
		Button photoBtn = (Button) view.findViewById(R.id.item_popupwindows_Photo);
		Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The subclass action runs first and the popup is dismissed afterwards, so the
				// action sees the popup still open.
				photo();
				dismiss();
			}
		});
		photoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNewTaskImage();
				dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 从相册选择图片
	 */
	public abstract void addNewTaskImage();

	/**
	 * 拍照
	 */
	public abstract void photo();
}
