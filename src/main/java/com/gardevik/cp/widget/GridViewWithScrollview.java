/*
 * Grid view that reports its full content height, so all of its items show when it is placed
 * inside a scrolling parent.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * @Description: 用于ScrollView中，并且需要显示所有网格圖項
 */
public class GridViewWithScrollview extends GridView {

    public GridViewWithScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridViewWithScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithScrollview(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits a MeasureSpec, whose top two bits
        // hold the mode; with AT_MOST, the grid measures every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
