/*
 * Registers itself as a global layout listener on the activity's content view when constructed.
 * After each layout pass it compares the window's visible frame with the root view's height. Only
 * a change between shown and hidden reaches the KeyBoardListener.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘弹出和收起：根据内容区可见高度的变化判断，变化超过屏幕高度的 1/4 视为键盘弹出
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * 键盘状态变化回调
	 */
	public interface KeyBoardListener {
		/**
		 * @param isShow         键盘是否显示
		 * @param keyboardHeight 键盘高度(像素)，收起时为 0
		 */
		void onKeyboardChange(boolean isShow, int keyboardHeight);
	}

	private View mContentView;
	private KeyBoardListener mKeyBoardListener;
	/**
	 * Starts false, so layout passes while the keyboard is hidden report nothing until it first
	 * appears.
	 */
	private boolean mShowing;

	public KeyboardChangeListener(Activity activity) {
		if (activity == null) {
			return;
		}
		mContentView = activity.findViewById(android.R.id.content);
		if (mContentView != null) {
			mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
		this.mKeyBoardListener = keyBoardListener;
	}

	@Override
	public void onGlobalLayout() {
		if (mContentView == null) {
			return;
		}
		Rect visible = new Rect();
		mContentView.getWindowVisibleDisplayFrame(visible);
		int screenHeight = mContentView.getRootView().getHeight();
		int keyboardHeight = screenHeight - visible.bottom;
		// Example: a root height of 1920 and a visible bottom of 1120 give 800, which is above
		// 480, so the keyboard counts as shown.
		boolean isShow = keyboardHeight > screenHeight / 4;
		// 状态改变时才回调
		if (isShow != mShowing) {
			mShowing = isShow;
			if (mKeyBoardListener != null) {
				mKeyBoardListener.onKeyboardChange(isShow, isShow ? keyboardHeight : 0);
			}
		}
	}
}
