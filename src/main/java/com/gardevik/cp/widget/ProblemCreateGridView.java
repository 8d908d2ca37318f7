/*
 * Grid view that is measured with a very large AT_MOST height, so it takes the full height of all
 * its rows and leaves scrolling to an enclosing scroll container.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 新建问题页的图片网格：放在 ScrollView 中，显示全部图片，自身不滚动
 */
public class ProblemCreateGridView extends GridView {

    public ProblemCreateGridView(Context context) {
        super(context);
    }

    public ProblemCreateGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProblemCreateGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * MAX_VALUE is shifted right by two because a MeasureSpec keeps its mode in the top two bits,
     * and this is the largest size that still fits.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限，每一行都测量出来
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
