/*
 * Makes a row container that scrolls itself sideways to reveal menu children placed beside its
 * first visible child. onMeasure picks that child as the content and adds up the menu widths into
 * mMenuWidth. onLayout places the menus right of the content for a left swipe, or left of the
 * padding for a right swipe, so an open row has a positive scrollX in the first case and a
 * negative one in the second. dispatchTouchEvent runs the gesture before any child sees an event.
 * The static mViewCache, shared by every instance, holds the one expanded row so that touching
 * another row closes it.
 */
package com.gardevik.cp.widget.swipemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 侧滑菜单布局（用作列表行的根布局）：第一个子 View 是内容，其后的子 View 是菜单（如“删除”）。
 * 左滑（{@link #setLeftSwipe(boolean)} 为 true 时）把菜单从右侧拉出，右滑收回；松手时拉出超过菜单宽度的
 * 三成即展开，否则收回。同一时间只有一行展开，展开的行由 {@link #getViewCache()} 取得。
 * iOS 风格（{@link #setIos(boolean)}）下，有行展开时按下别的行只会收起展开的行，本次手势不再响应。
 */
public class SwipeMenuLayout extends ViewGroup {

    /** 当前展开的行 */
    private static SwipeMenuLayout mViewCache;

    /**
     * Pixel distance a finger must travel sideways, and further than it travels vertically, before
     * a move counts as a drag.
     */
    private final int mTouchSlop;
    private boolean mSwipeEnable = true;
    private boolean mIos = true;
    /**
     * Also sets the sign of the open scroll: mMenuWidth when true, -mMenuWidth when false,
     * enforced by clampScroll.
     */
    private boolean mLeftSwipe = true;

    /**
     * Set again on every measure pass; stays null when all children are GONE, and then onLayout
     * places nothing.
     */
    private View mContentView;
    /**
     * Measured widths plus horizontal margins of all visible menu children; it is both the scroll
     * limit and the base for the 30% open threshold.
     */
    private int mMenuWidth;
    /**
     * Raw screen coordinates, so they do not shift while this view scrolls under the finger;
     * mLastX is updated after each move to give per-event deltas.
     */
    private float mDownX, mDownY, mLastX;
    /** 本次手势是否已判定为横向拖动 */
    private boolean mDragging;
    /** 本次手势是否被屏蔽（iOS 风格下先收起别的行） */
    private boolean mBlocked;
    /** 展开状态下点在内容上：抬起时收起，不把点击交给内容 */
    private boolean mCloseOnUp;
    /**
     * Current scroll animation; its end listener sets it back to null.
     */
    private ValueAnimator mAnimator;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 当前展开的行，没有时为 null
     */
    public static SwipeMenuLayout getViewCache() {
        // Static, so it is shared by every instance in the process and tracks at most one expanded
        // row across all lists.
        return mViewCache;
    }

    /**
     * 设置是否 iOS 风格（有行展开时，按下其它行只收起展开的行）
     */
    public SwipeMenuLayout setIos(boolean ios) {
        mIos = ios;
        return this;
    }

    /**
     * 设置能否侧滑，不能侧滑时立即收起
     */
    public SwipeMenuLayout setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
        // The instant close also removes this row from mViewCache, so a disabled row is never the
        // expanded one.
        if (!swipeEnable) {
            quickClose();
        }
        return this;
    }

    /**
     * 设置滑动方向：true 为左滑、菜单在右侧；false 为右滑、菜单在左侧
     */
    public SwipeMenuLayout setLeftSwipe(boolean leftSwipe) {
        // Only a real change matters: the open offset flips sign, so the row snaps shut and lays
        // out again to move the menus to the other side.
        if (mLeftSwipe != leftSwipe) {
            mLeftSwipe = leftSwipe;
            quickClose();
            requestLayout();
        }
        return this;
    }

    // ---------------- 测量与布局 ----------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured with the parent's specs and its margins, and every other visible
        // child is forced to the content height; this view's width comes from the content alone,
        // so the menus lie outside its bounds.
        int count = getChildCount();
        mContentView = null;
        mMenuWidth = 0;
        int contentHeight = 0;
        int contentWidth = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (mContentView == null) {
                // 第一个可见的子 View 为内容，宽度与本控件相同
                mContentView = child;
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                contentHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                contentWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
        }
        int height = contentHeight + getPaddingTop() + getPaddingBottom();
        // 菜单高度与内容相同
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == mContentView || child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // A positive layout width is used exactly; MATCH_PARENT, WRAP_CONTENT (negative
            // constants) or 0 let the menu take its natural width.
            int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Example: content 120 px tall and menu margins of 10 and 10 give a menu measured
            // exactly 100 px tall; the result is clamped at 0 when the margins exceed the content
            // height.
            int heightSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(0, contentHeight - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
            mMenuWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        // resolveSize honours an EXACTLY or AT_MOST spec from the parent and otherwise uses the
        // content size plus padding.
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // No visible child was found in the last measure pass.
        if (mContentView == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        MarginLayoutParams clp = (MarginLayoutParams) mContentView.getLayoutParams();
        int contentLeft = left + clp.leftMargin;
        mContentView.layout(contentLeft, top + clp.topMargin,
                contentLeft + mContentView.getMeasuredWidth(), top + clp.topMargin + mContentView.getMeasuredHeight());
        // 左滑时菜单依次排在内容右侧，右滑时依次排在内容左侧
        int menuLeft = contentLeft + mContentView.getMeasuredWidth() + clp.rightMargin;
        int menuRight = left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mContentView || child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (mLeftSwipe) {
                // Left swipe: with content 300 px wide and no margins, menus of 80 and 60 land at
                // 300..380 and 380..440, and a scroll of 140 brings both into view.
                int cl = menuLeft + lp.leftMargin;
                child.layout(cl, top + lp.topMargin, cl + w, top + lp.topMargin + h);
                menuLeft = cl + w + lp.rightMargin;
            } else {
                // Right swipe stacks menus leftwards from the left padding: with padding 0, menus
                // of 80 and 60 land at -80..0 and -140..-80.
                int cr = menuRight - lp.rightMargin;
                child.layout(cr - w, top + lp.topMargin, cr, top + lp.topMargin + h);
                menuRight = cr - w - lp.leftMargin;
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Every child must carry MarginLayoutParams, because onMeasure and onLayout cast to that
        // type without checking; the generate overrides convert any other type.
        return p instanceof MarginLayoutParams;
    }

    // ---------------- 触摸 ----------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With swiping off, every event goes to the default dispatch, so children get normal
        // touches.
        if (!mSwipeEnable) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            // Resets the per-gesture flags at the start of each gesture.
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mBlocked = false;
                mCloseOnUp = false;
                mDownX = mLastX = ev.getRawX();
                mDownY = ev.getRawY();
                // Another row is open, so it starts closing; in iOS mode the rest of this gesture
                // is then swallowed by the intercept and touch overrides.
                if (mViewCache != null && mViewCache != this) {
                    mViewCache.smoothClose();
                    if (mIos) {
                        mBlocked = true;
                    }
                }
                // A tap on the content of this already expanded row is marked to close the row on
                // release, and the intercept keeps the tap from reaching the content.
                if (!mBlocked && mViewCache == this && isOnContent(ev)) {
                    // 已展开时点内容：收起
                    mCloseOnUp = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBlocked) {
                    break;
                }
                float rawX = ev.getRawX();
                // A drag starts only when horizontal travel exceeds both the slop and the vertical
                // travel: with slop 16, dx 20 and dy 10 start a drag, while dx 20 and dy 25 wait
                // for a later move.
                if (!mDragging) {
                    float dx = Math.abs(rawX - mDownX);
                    if (dx > mTouchSlop && dx > Math.abs(ev.getRawY() - mDownY)) {
                        mDragging = true;
                        mCloseOnUp = false;
                        // Cancelling hands an animation in flight over to the finger, and
                        // disallowing interception stops a scrolling parent from taking the rest
                        // of the gesture.
                        if (mAnimator != null) {
                            mAnimator.cancel();
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    // Moving the finger left makes mLastX greater than rawX and raises scrollX,
                    // revealing right-side menus; clampScroll keeps the value within the open
                    // range.
                    scrollTo(clampScroll(getScrollX() + (int) (mLastX - rawX)), 0);
                }
                mLastX = rawX;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing past 30% of the menu expands it: with a 200 px menu, a scroll of 70
                // expands and a scroll of 50 closes. CANCEL settles the same way.
                if (mDragging) {
                    // 拉出超过菜单宽度的三成即展开
                    if (Math.abs(getScrollX()) > mMenuWidth * 0.3f) {
                        smoothExpand();
                    } else {
                        smoothClose();
                    }
                } else if (mCloseOnUp && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    smoothClose();
                }
                break;
            default:
                break;
        }
        // Children still receive the event unless the intercept claimed it.
        boolean handled = super.dispatchTouchEvent(ev);
        // 接住按下事件，后续的移动才会交给本控件
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN || handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the framework sends the current child a CANCEL and routes later
        // events to onTouchEvent.
        if (mSwipeEnable && (mDragging || mBlocked || mCloseOnUp)) {
            // 拖动、被屏蔽或点在展开行的内容上时，不把事件交给子 View
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes the claimed events so the default view handling does not act on them.
        if (mSwipeEnable && (mDragging || mBlocked || mCloseOnUp)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(MotionEvent ev) {
        // 事件坐标加上滚动量即为内容坐标
        float x = ev.getX() + getScrollX();
        // getX is relative to this view's left edge, so adding scrollX maps it into the children's
        // coordinates.
        return mContentView != null && x >= mContentView.getLeft() && x < mContentView.getRight();
    }

    /**
     * Left swipe with a 140 px menu: 200 becomes 140 and -5 becomes 0. Right swipe: -200 becomes
     * -140 and 5 becomes 0.
     */
    private int clampScroll(int scrollX) {
        if (mLeftSwipe) {
            return Math.max(0, Math.min(mMenuWidth, scrollX));
        }
        return Math.max(-mMenuWidth, Math.min(0, scrollX));
    }

    // ---------------- 展开与收起 ----------------

    /**
     * 平滑展开菜单
     */
    public void smoothExpand() {
        // Registering before the animation makes this the row that later touches on other rows
        // close; a previous entry is replaced here without being closed.
        mViewCache = this;
        animateTo(mLeftSwipe ? mMenuWidth : -mMenuWidth);
    }

    /**
     * 平滑收起菜单
     */
    public void smoothClose() {
        // Clears the cache only when it points at this row, so closing a row that is not expanded
        // keeps another expanded row recorded.
        if (mViewCache == this) {
            mViewCache = null;
        }
        animateTo(0);
    }

    /**
     * 立即收起菜单
     */
    private void quickClose() {
        if (mViewCache == this) {
            mViewCache = null;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        scrollTo(0, 0);
    }

    private void animateTo(int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int start = getScrollX();
        // Already at the target: nothing to animate.
        if (start == target) {
            return;
        }
        // Integer steps over 200 ms, each applied through scrollTo.
        mAnimator = ValueAnimator.ofInt(start, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // 离开窗口（如页面关闭）时不再保留为展开的行
        if (mViewCache == this) {
            mViewCache = null;
        }
        // Cancelling before the reset keeps a pending update from moving the row again afterwards.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }
}
