/*
 * Plain holder for one menu item's look, read by SwipeMenuListView when it builds the item view.
 * Numeric fields left unset stay 0, which that view treats as no background, natural width and
 * default text size; a title colour of 0 gives transparent text.
 */
package com.gardevik.swipeMenu.lib;

import android.content.Context;

/**
 * 侧滑菜单项：背景、宽度、文字及其字号和颜色
 */
public class SwipeMenuItem {

    private final Context mContext;
    /**
     * Resource id; 0 means no background is set.
     */
    private int mBackground;
    /**
     * Pixels when positive; otherwise the item wraps its text.
     */
    private int mWidth;
    private String mTitle;
    /**
     * Text size in sp; 0 or less keeps the TextView default.
     */
    private int mTitleSize;
    /**
     * ARGB colour value, not a resource id.
     */
    private int mTitleColor;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 背景资源（drawable 或 color 资源 id）
     */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    public int getBackground() {
        return mBackground;
    }

    /**
     * 宽度（px）
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * 文字大小（sp）
     */
    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }
}
