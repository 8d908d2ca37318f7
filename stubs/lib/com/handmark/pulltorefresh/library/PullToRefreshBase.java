// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh), which
// is not served as a jar. Own small code with only the members the app uses: a vertical layout
// holding the refreshable view, a status line above and below it, and a pull gesture that calls
// OnRefreshListener2 once the view is pulled far enough at its start or end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** No pulling at all. */
        DISABLED,
        /** Pulling down at the start refreshes. */
        PULL_FROM_START,
        /** Pulling at the start or the end. */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_NONE = 0, PULL_START = 1, PULL_END = 2;

    private final T mRefreshableView;
    protected final FrameLayout mRefreshableViewWrapper;
    private final TextView mStartLabel, mEndLabel;
    private final int mTouchSlop, mPullThreshold;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private int mPullState = PULL_NONE;
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * The XML attributes in attrs, such as the pull mode, are not read here, unlike the library,
     * which reads its own attributes. The mode therefore stays PULL_FROM_START until setMode
     * changes it.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mStartLabel = createLabel(context);
        mEndLabel = createLabel(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mStartLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mEndLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.GRAY);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        label.setPadding(0, padding, 0, padding);
        label.setVisibility(View.GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its very start. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the content is scrolled to its very end. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Ends the current refresh and hides the status lines. */
    public final void onRefreshComplete() {
        // The status lines are hidden at once here, while the library scrolls its header back out
        // of view.
        mRefreshing = false;
        mPullState = PULL_NONE;
        mStartLabel.setVisibility(View.GONE);
        mEndLabel.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mPullState = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                return detectPull(event.getY() - mInitialY);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        float dy = event.getY() - mInitialY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child takes the touch (e.g. over the empty view).
                mInitialY = event.getY();
                mPullState = PULL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPullState == PULL_NONE) {
                    detectPull(dy);
                }
                showPullText(dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullState != PULL_NONE && Math.abs(dy) >= mPullThreshold
                        && event.getAction() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean detectPull(float dy) {
        if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            mPullState = PULL_START;
        } else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            mPullState = PULL_END;
        }
        return mPullState != PULL_NONE;
    }

    /**
     * A pull only changes the text and visibility of a status line, and the content does not move.
     * The library instead scrolls its header into view as the finger moves. The texts are also
     * fixed here, where the library takes them from its string resources.
     */
    private void showPullText(float dy) {
        boolean far = Math.abs(dy) >= mPullThreshold;
        if (mPullState == PULL_START && dy > 0) {
            mStartLabel.setText(far ? "松开刷新" : "下拉刷新");
            mStartLabel.setVisibility(View.VISIBLE);
        } else if (mPullState == PULL_END && dy < 0) {
            mEndLabel.setText(far ? "松开加载更多" : "上拉加载更多");
            mEndLabel.setVisibility(View.VISIBLE);
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        if (mPullState == PULL_START) {
            mStartLabel.setText("正在刷新...");
            mStartLabel.setVisibility(View.VISIBLE);
            if (mOnRefreshListener2 != null) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        } else {
            mEndLabel.setText("正在加载...");
            mEndLabel.setVisibility(View.VISIBLE);
            if (mOnRefreshListener2 != null) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
