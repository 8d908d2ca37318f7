/*
 * List view that reports its full content height, so every row shows when it is placed inside a
 * scrolling parent.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * @Description: 用于ScrollView容器中，并且需要显示所有列表项的ListView
 */
public class ListViewWithScrollview extends ListView {

    public ListViewWithScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewWithScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewWithScrollview(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits a MeasureSpec, whose top two bits
        // hold the mode; with AT_MOST, the list measures all of its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
