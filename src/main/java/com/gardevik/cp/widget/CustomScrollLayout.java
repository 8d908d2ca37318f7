/*
 * Keeps the selected index for a CameraScroller and drives its animated moves. init must be called
 * with the scroller first. moveLeft and moveRight then set the scroller's left and right indices,
 * start its Scroller over the mean width of the two children, notify it through scrollToNext,
 * shift the selected index, and invalidate so the scroll animates.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomScrollLayout extends LinearLayout {
    private CameraScroller mCameraScroller;
    private Context mContext;
    private int maxIndex;
    private int childCount;
    /**
     * Starts at 1 regardless of how many children the scroller has.
     */
    private int selected_index = 1;
    public final static int MIN_INDEX = 0;

    public CustomScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void init(CameraScroller mCameraScroller) {
        this.mCameraScroller = mCameraScroller;
        childCount = mCameraScroller.getChildCount();
        // For example, 3 children give a max index of 2; the value is read once and not refreshed
        // if the children change later.
        maxIndex = childCount - 1;

    }

    /**
     * No bounds check is made, so callers must keep the current index minus number within
     * MIN_INDEX..getMaxIndex, or getChildAt yields no child.
     */
    public void moveLeft(int number) {
        CameraScroller scroller = mCameraScroller;
        scroller.leftIndex = getCurrentSelectedIndex() - number;
        scroller.rightIndex = getCurrentSelectedIndex();
        // 滚动距离为两个子项宽度的平均值
        int distance = Math.round((scroller.getChildAt(scroller.leftIndex).getWidth()
                + scroller.getChildAt(scroller.rightIndex).getWidth()) / 2.0F);
        scroller.mScroller.startScroll(scroller.getScrollX(), 0, -distance, 0, scroller.duration);
        scroller.scrollToNext(scroller.rightIndex, scroller.leftIndex);
        // The index is updated only after the scroll is started, because the lines above must read
        // the old index.
        setSelectedIndex(this.getCurrentSelectedIndex() - number);
        scroller.invalidate();

    }

    public void moveRight(int number) {
        CameraScroller scroller = mCameraScroller;
        scroller.leftIndex = getCurrentSelectedIndex();
        scroller.rightIndex = getCurrentSelectedIndex() + number;
        // 滚动距离为两个子项宽度的平均值
        int distance = Math.round((scroller.getChildAt(scroller.leftIndex).getWidth()
                + scroller.getChildAt(scroller.rightIndex).getWidth()) / 2.0F);
        scroller.mScroller.startScroll(scroller.getScrollX(), 0, distance, 0, scroller.duration);
        scroller.scrollToNext(scroller.leftIndex, scroller.rightIndex);
        setSelectedIndex(this.getCurrentSelectedIndex() + number);
        scroller.invalidate();

    }

    public int getCurrentSelectedIndex() {
        return selected_index;
    }

    public void setSelectedIndex(int index) {
        selected_index = index;

    }

    public int getMaxIndex() {
        return maxIndex;
    }

}
