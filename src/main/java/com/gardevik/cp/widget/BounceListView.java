/*
 * Lets a ListView be dragged past its ends by widening the vertical overscroll limit the framework
 * uses while scrolling; the limit is computed in pixels once, at construction.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可回弹的 ListView：滚到顶部或底部后还能继续拉出一段距离，松手后弹回。
 */
public class BounceListView extends ListView {

    /** 最大回弹距离（dp） */
    private static final int MAX_OVERSCROLL_DP = 100;
    private int mMaxOverScrollY;

    public BounceListView(Context context) {
        super(context);
        init(context);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, e.g. density 3.0 gives 300 px.
        mMaxOverScrollY = (int) (density * MAX_OVERSCROLL_DP);
        // ALWAYS allows overscroll even when the content is shorter than the list.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    /**
     * Only the vertical limit is replaced; the horizontal one passed in is kept.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // 把允许越界的距离放大，列表即可被拉出并由系统回弹
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverScrollY, isTouchEvent);
    }
}
