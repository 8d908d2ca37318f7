/*
 * Wraps any PagerAdapter so paging runs in a ring, and converts between the caller's real indexes
 * and the inner pager's indexes. With more than one page the wrapper reports n + 2 pages: inner 0
 * shows real n-1 and inner n+1 shows real 0. When scrolling settles on one of these copies, the
 * inner listener jumps without animation to the matching real page. Outside listeners are kept in
 * this class, and the single inner listener forwards each event to them with converted positions
 * and without repeated selections.
 */
package com.gardevik.cp.widget.loopviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 可循环翻页的 ViewPager：最后一页往后翻回到第一页，第一页往前翻到最后一页。
 * <p>
 * 页数大于 1 时，在真实页前后各加一个复制页（最后一页、第一页），翻到复制页停下后无动画跳到对应的真实页。
 * 对外的页码（getCurrentItem、setCurrentItem、翻页监听）都是真实页码 0..n-1；
 * setCurrentItem(-1)、setCurrentItem(n) 分别翻到最后一页、第一页。
 */
public class LoopViewPager extends ViewPager {

    /**
     * Null until a non-null adapter is set; while null, most methods behave like a plain
     * ViewPager.
     */
    private LoopPagerAdapterWrapper mAdapter;
    private OnPageChangeListener mOuterPageChangeListener;
    private final List<OnPageChangeListener> mOuterPageChangeListeners = new ArrayList<>();
    /** 为 true 时不能手指滑动翻页 */
    private boolean mNoScroll = false;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Registered on the superclass directly, since addOnPageChangeListener is overridden; this
        // is the one listener ViewPager itself calls.
        super.addOnPageChangeListener(mInnerPageChangeListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter == null ? null : new LoopPagerAdapterWrapper(adapter);
        // Reset so the next selection on the new adapter is reported even if its real index equals
        // the last one.
        mInnerPreviousPosition = -1;
        super.setAdapter(mAdapter);
        if (mAdapter != null) {
            // Starts on real page 0, which is inner page 1 when looping.
            super.setCurrentItem(mAdapter.toInnerPosition(0), false);
        }
    }

    /**
     * 返回调用方设置的适配器
     */
    @Override
    public PagerAdapter getAdapter() {
        return mAdapter != null ? mAdapter.getRealAdapter() : null;
    }

    @Override
    public int getCurrentItem() {
        // Gives 0 when there is no adapter.
        return mAdapter != null ? mAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        // toInnerPosition only adds 1, so -1 lands on the leading copy and n on the trailing copy;
        // the idle handler then moves to the real page.
        super.setCurrentItem(mAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real indexes, so asking for the current page does nothing; the two-argument
        // form has no such check.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Kept here instead of in the superclass, so it receives real indexes.
        mOuterPageChangeListener = listener;
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mOuterPageChangeListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mOuterPageChangeListeners.remove(listener);
    }

    @Override
    public void clearOnPageChangeListeners() {
        mOuterPageChangeListeners.clear();
    }

    /**
     * 设置是否禁止手指滑动翻页
     */
    public void setNoScroll(boolean noScroll) {
        mNoScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With mNoScroll set, touches are neither intercepted nor handled, so swipes pass through;
        // setCurrentItem still changes pages.
        return !mNoScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mNoScroll && super.onTouchEvent(ev);
    }

    /** 上次通知出去的真实页码，复制页跳回真实页时不重复通知 */
    private int mInnerPreviousPosition = -1;

    private final OnPageChangeListener mInnerPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            int realPosition = mAdapter != null ? mAdapter.toRealPosition(position) : position;
            // Example with 3 pages: swiping forward from inner 3 (real 2) selects inner 4,
            // reported as real 0; the silent jump to inner 1 is also real 0 and is not reported
            // again.
            if (mInnerPreviousPosition != realPosition) {
                mInnerPreviousPosition = realPosition;
                if (mOuterPageChangeListener != null) {
                    mOuterPageChangeListener.onPageSelected(realPosition);
                }
                // Iterates a copy so a callback may add or remove listeners.
                for (OnPageChangeListener l : new ArrayList<>(mOuterPageChangeListeners)) {
                    l.onPageSelected(realPosition);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only the index is converted; offsets pass through as the inner pager reports them.
            int realPosition = mAdapter != null ? mAdapter.toRealPosition(position) : position;
            if (mOuterPageChangeListener != null) {
                mOuterPageChangeListener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }
            for (OnPageChangeListener l : new ArrayList<>(mOuterPageChangeListeners)) {
                l.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 停在复制页上时无动画跳到对应的真实页
            if (state == SCROLL_STATE_IDLE && mAdapter != null && mAdapter.isLooping()) {
                // Read from the superclass to get the inner index rather than the converted one.
                int position = LoopViewPager.super.getCurrentItem();
                if (position == 0 || position == mAdapter.getCount() - 1) {
                    // Real and back maps inner 0 to inner n and inner n+1 to inner 1; the jump
                    // happens before outside listeners hear IDLE.
                    LoopViewPager.super.setCurrentItem(mAdapter.toInnerPosition(mAdapter.toRealPosition(position)), false);
                }
            }
            if (mOuterPageChangeListener != null) {
                mOuterPageChangeListener.onPageScrollStateChanged(state);
            }
            for (OnPageChangeListener l : new ArrayList<>(mOuterPageChangeListeners)) {
                l.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * 包装调用方的适配器，在前后各加一个复制页
     */
    static class LoopPagerAdapterWrapper extends PagerAdapter {

        private final PagerAdapter mAdapter;

        LoopPagerAdapterWrapper(PagerAdapter adapter) {
            mAdapter = adapter;
            // 调用方刷新数据时跟着刷新
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Refreshes the wrapper, so its page count and copies follow the real adapter.
                    notifyDataSetChanged();
                }
            });
        }

        PagerAdapter getRealAdapter() {
            return mAdapter;
        }

        boolean isLooping() {
            // With zero or one page there are no copies and indexes pass through unchanged.
            return mAdapter.getCount() > 1;
        }

        int toRealPosition(int position) {
            if (!isLooping()) {
                return position;
            }
            int realCount = mAdapter.getCount();
            // Example with n = 3: inner 0 gives -1 % 3 = -1, corrected to 2; inner 4 gives 3 % 3 =
            // 0; inner 2 gives 1.
            int realPosition = (position - 1) % realCount;
            if (realPosition < 0) {
                realPosition += realCount;
            }
            return realPosition;
        }

        int toInnerPosition(int realPosition) {
            return isLooping() ? realPosition + 1 : realPosition;
        }

        @Override
        public int getCount() {
            int realCount = mAdapter.getCount();
            return realCount > 1 ? realCount + 2 : realCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Copy pages ask the real adapter for a real index again, so it must be able to create
            // the same index twice.
            return mAdapter.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, toRealPosition(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mAdapter.getItemPosition(object);
        }

        @Override
        public Parcelable saveState() {
            // State is saved and restored by the real adapter alone; the wrapper has none of its
            // own.
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
