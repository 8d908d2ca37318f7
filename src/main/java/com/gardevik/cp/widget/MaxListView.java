/*
 * Caps a ListView's height by rewriting the height spec before measuring; setListViewHeight stores
 * the cap and requests a new layout so it takes effect.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * @Description: 限制最大高度的ListView，列表项较少时按内容高度显示，超出最大高度时在该高度内滚动
 */
public class MaxListView extends ListView {

    // 最大高度（px），0 表示不限制
    private int listViewHeight = 0;

    public MaxListView(Context context) {
        super(context);
    }

    public MaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置列表的最大高度（px）
     */
    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listViewHeight > 0) {
            // AT_MOST makes ListView measure its rows up to the cap, e.g. a 600 px cap gives 400
            // px for 400 px of rows and 600 px for 1000 px; the parent's height spec is replaced,
            // not combined.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
