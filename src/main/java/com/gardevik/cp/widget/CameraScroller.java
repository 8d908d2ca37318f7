/*
 * A horizontal row of text labels that scrolls its own content so the selected label sits in the
 * middle. On the first layout the label at the linked layout's current index is centered and
 * colored; afterwards animations started on the public mScroller are applied step by step in
 * computeScroll, and scrollToNext swaps the label colors.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 相机拍照模式的横向标签条（子项为 TextView），当前选中的标签居中并高亮。
 * 滚动由 {@link CustomScrollLayout} 驱动：它设置 leftIndex、rightIndex，用 mScroller 开始滚动，
 * 再调用 {@link #scrollToNext(int, int)} 切换高亮。
 */
public class CameraScroller extends LinearLayout {

    /** 选中标签的文字颜色 */
    private static final int COLOR_SELECTED = Color.rgb(0xFF, 0xC1, 0x07);
    /** 未选中标签的文字颜色 */
    private static final int COLOR_NORMAL = Color.WHITE;

    public int leftIndex;
    public int rightIndex;
    /** 一次切换的滚动时长（ms） */
    public int duration = 300;
    public Scroller mScroller;

    private CustomScrollLayout mScrollView;
    /**
     * Set to false after the first centering so later layouts do not move the strip again.
     */
    private boolean mFirstLayout = true;

    public CameraScroller(Context context) {
        super(context);
        mScroller = new Scroller(context);
    }

    public CameraScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    /**
     * 关联记录选中位置的外层布局
     */
    public void setScrollView(CustomScrollLayout scrollView) {
        mScrollView = scrollView;
    }

    /**
     * 高亮从 fromIndex 切到 toIndex
     */
    public void scrollToNext(int fromIndex, int toIndex) {
        // getChildAt returns null for an index out of range; setLabelSelected then does nothing,
        // since null is not a TextView.
        setLabelSelected(getChildAt(fromIndex), false);
        setLabelSelected(getChildAt(toIndex), true);
    }

    private void setLabelSelected(View child, boolean selected) {
        if (child instanceof TextView) {
            ((TextView) child).setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 占满外层给的宽度，标签滚动时两侧的标签也能显示出来
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // E.g. a wrap_content strip inside a 1080 px parent is measured 1080 px wide instead
            // of the labels' total width.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 第一次布局时把当前选中的标签移到中间并高亮
        if (mFirstLayout && getChildCount() > 0) {
            mFirstLayout = false;
            // Without a linked layout the first label is used; an index past the last child finds
            // no child, so nothing is centered or colored.
            int selected = mScrollView != null ? mScrollView.getCurrentSelectedIndex() : 0;
            View child = getChildAt(selected);
            if (child != null) {
                int childCenter = (child.getLeft() + child.getRight()) / 2;
                // A child spanning 400..600 in a 1080 px strip gives scrollTo(500 - 540) =
                // scrollTo(-40).
                scrollTo(childCenter - getWidth() / 2, 0);
                for (int i = 0; i < getChildCount(); i++) {
                    setLabelSelected(getChildAt(i), i == selected);
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true until the animation ends; postInvalidate schedules
        // another draw, which calls computeScroll again for the next step.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }
}
