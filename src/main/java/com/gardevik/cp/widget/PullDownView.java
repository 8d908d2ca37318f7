/*
 * Vertical layout with a header whose height follows a downward drag, and below it a list ending
 * in a "more" footer. Touch handling moves the header through the pull, release and refreshing
 * states and fires onRefresh on release. Tapping the footer or scrolling near the end fires
 * onMore. The notify and show methods post messages to a main-looper handler, which closes the
 * header and resets or hides the footer. The list's scroll listener is chained, so a caller's
 * listener and the auto-load check both run on each scroll.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、滑到底部加载更多的列表控件。
 * <p>
 * 上面是下拉头部（{@link #mHeaderView}），下面是 ListView（{@link #getListView()}），列表底部带“查看更多”。
 * 列表在顶部时向下拉动头部，拉过阈值松手即进入刷新并回调 {@link OnPullDownListener#onRefresh()}；
 * 点击“查看更多”或开启自动加载后滑到底部时回调 {@link OnPullDownListener#onMore()}。
 * 数据处理完后调用对应的 notifyDidXxx 收起头部或恢复底部，这些方法可在任意线程调用。
 * “查看更多”默认隐藏，由 {@link #showFooterView(boolean)} 按是否还有数据打开。
 */
public class PullDownView extends LinearLayout {

    /** 首次加载完毕 */
    private static final int WHAT_DID_LOAD = 1;
    /** 刷新完毕 */
    private static final int WHAT_DID_REFRESH = 2;
    /** 加载更多完毕 */
    private static final int WHAT_DID_MORE = 3;
    /** 文档列表加载完毕（文件夹内容一次取全，不分页） */
    private static final int WHAT_DID_DOCUMENT = 4;
    /** 文档列表刷新完毕 */
    private static final int WHAT_DID_DOCUMENT_REFRESH = 5;
    /** 显示或隐藏“查看更多” */
    private static final int WHAT_SHOW_FOOTER = 6;

    // 头部状态
    private static final int STATE_CLOSE = 0;
    /**
     * While dragging, the header moves from CLOSE to PULL or RELEASE. It moves from RELEASE to
     * REFRESHING on finger up, and back to CLOSE (or to PULL if still dragging) when closeHeader
     * runs.
     */
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /** 下拉头部，调用方可直接隐藏（隐藏时不能下拉刷新） */
    public View mHeaderView;
    private TextView mHeaderHint, mHeaderTime;
    private ProgressBar mHeaderProgress;
    /**
     * REFRESHING blocks a new pull and blocks fetchMore; RELEASE decides whether ACTION_UP starts
     * a refresh.
     */
    private int mHeaderState = STATE_CLOSE;
    /** 松手即刷新的头部高度，刷新中头部也停在这个高度 */
    private int mRefreshHeight;

    private InnerListView mListView;
    private View mFooterContent;
    private TextView mFooterText;
    private ProgressBar mFooterProgress;

    private OnPullDownListener mOnPullDownListener;
    /**
     * True from fetchMore until endFetchMore runs or the footer is hidden; blocks duplicate onMore
     * calls in the meantime.
     */
    private boolean mIsFetchMoreing;
    private boolean mEnableAutoFetchMore;
    /** 距列表末尾还剩几项时自动加载更多 */
    private int mAutoFetchIndex = 1;

    /**
     * The finger must move this many pixels downward before a pull starts, so taps and small
     * jitters stay with the list.
     */
    private final int mTouchSlop;
    /**
     * Starting Y of the gesture; once a pull starts it is reset to the current Y so the header
     * grows from zero.
     */
    private float mDownY;
    /**
     * Once set, onInterceptTouchEvent keeps returning true, so the rest of the gesture comes to
     * this view instead of the list.
     */
    private boolean mIsPulling;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    /**
     * Bound to the main looper so the notify methods can be called from worker threads; every view
     * change they cause happens in handleMessage.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DID_LOAD:
                    // Closes the header without touching the refresh time and returns the footer
                    // to its idle text, leaving it visible.
                    closeHeader(false);
                    endFetchMore();
                    break;
                case WHAT_DID_REFRESH:
                    closeHeader(true);
                    endFetchMore();
                    break;
                case WHAT_DID_MORE:
                    endFetchMore();
                    break;
                // The document variants also hide the footer, which clears mIsFetchMoreing; no
                // further load can start until showFooterView(true) is called.
                case WHAT_DID_DOCUMENT:
                    closeHeader(false);
                    endFetchMore();
                    setFooterVisible(false);
                    break;
                case WHAT_DID_DOCUMENT_REFRESH:
                    closeHeader(true);
                    endFetchMore();
                    setFooterVisible(false);
                    break;
                case WHAT_SHOW_FOOTER:
                    // arg1 is 1 to show the footer and 0 to hide it.
                    setFooterVisible(msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }
    };

    public PullDownView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 60dp in pixels. For example, at density 2.0 the header must reach 120px to arm a
        // refresh, which takes a 240px finger move because the header height is half the drag.
        mRefreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());

        LayoutInflater inflater = LayoutInflater.from(context);
        // 头部：高度从 0 开始，随下拉变化
        mHeaderView = inflater.inflate(R.layout.widget_pulldown_header, this, false);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.widget_pulldown_hint);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.widget_pulldown_time);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.widget_pulldown_progress);
        mHeaderTime.setText(getRefreshTimeText());
        // A height of 0 keeps the header out of sight until a drag sets its height.
        addView(mHeaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // 列表占满剩余空间
        mListView = new InnerListView(context);
        // A zero cache color hint lets the list scroll over a non-solid background.
        mListView.setCacheColorHint(0);
        // Height 0 with weight 1 gives the list all the height the header does not use, so a
        // growing header pushes the list down.
        addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 底部“查看更多”，在设置适配器之前加入
        View footer = inflater.inflate(R.layout.widget_pulldown_footer, mListView, false);
        mFooterContent = footer.findViewById(R.id.widget_pulldown_footer_content);
        mFooterText = (TextView) footer.findViewById(R.id.widget_pulldown_footer_text);
        mFooterProgress = (ProgressBar) footer.findViewById(R.id.widget_pulldown_footer_progress);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMore();
            }
        });
        // The footer is not selectable and carries no data; it is counted by getFooterViewsCount
        // in the auto-load math.
        mListView.addFooterView(footer, null, false);
        // Installs the chaining listener through super; later setOnScrollListener calls on the
        // list only replace the outer listener.
        mListView.installScrollChain();
    }

    /**
     * 下拉刷新、加载更多的回调
     */
    public interface OnPullDownListener {
        /** 下拉刷新 */
        void onRefresh();

        /** 加载更多 */
        void onMore();
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    /**
     * 内部的 ListView，调用方通过它设置适配器、点击事件等
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * 是否在滑到列表末尾时自动加载更多
     *
     * @param enable 是否开启
     * @param index  距末尾还剩几项数据时触发
     */
    public void enableAutoFetchMore(boolean enable, int index) {
        mEnableAutoFetchMore = enable;
        // Negative values are clamped to 0. An index of 0 triggers only once the footer row itself
        // is visible; an index of 1 triggers once the last data row is visible.
        mAutoFetchIndex = index < 0 ? 0 : index;
    }

    /**
     * 显示或隐藏“查看更多”（没有更多数据时隐藏）
     */
    public void showFooterView(boolean show) {
        // Posted rather than applied directly, so it takes effect after any notify message already
        // in the queue.
        Message.obtain(mUIHandler, WHAT_SHOW_FOOTER, show ? 1 : 0, 0).sendToTarget();
    }

    /** 首次加载完毕 */
    public void notifyDidLoad() {
        mUIHandler.sendEmptyMessage(WHAT_DID_LOAD);
    }

    /** 刷新完毕：收起头部并更新刷新时间 */
    public void notifyDidRefresh() {
        mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH);
    }

    /** 加载更多完毕：底部恢复为“查看更多” */
    public void notifyDidMore() {
        mUIHandler.sendEmptyMessage(WHAT_DID_MORE);
    }

    /** 信息列表（动态、成员、任务等）加载完毕 */
    public void notifyDidInfromation() {
        // Sends the same message as notifyDidLoad, so the header closes and the footer resets but
        // stays visible.
        mUIHandler.sendEmptyMessage(WHAT_DID_LOAD);
    }

    /** 信息列表刷新完毕 */
    public void notifyDidInfromationRefresh() {
        mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH);
    }

    /** 文档列表加载完毕；文件夹内容一次取全，底部“查看更多”隐藏 */
    public void notifyDidDocument() {
        mUIHandler.sendEmptyMessage(WHAT_DID_DOCUMENT);
    }

    /** 文档列表刷新完毕 */
    public void notifyDidDocumentRefresh() {
        mUIHandler.sendEmptyMessage(WHAT_DID_DOCUMENT_REFRESH);
    }

    private String getRefreshTimeText() {
        // The string resource prefix followed by the current time as MM-dd HH:mm.
        return getContext().getString(R.string.widget_pulldown_time) + mDateFormat.format(new Date());
    }

    private void setFooterVisible(boolean visible) {
        mFooterContent.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            // Hiding the footer also ends any running load, so the flag cannot stay set with no
            // footer left to reset it.
            mIsFetchMoreing = false;
        }
    }

    private void endFetchMore() {
        mIsFetchMoreing = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterText.setText(R.string.widget_pulldown_more);
    }

    /**
     * 开始加载更多：正在刷新或正在加载时不重复触发
     */
    private void fetchMore() {
        // Returns early during a load, during a header refresh, or while the footer is hidden.
        // This keeps a second onMore from starting before the first finishes.
        if (mIsFetchMoreing || mHeaderState == STATE_REFRESHING
                || mFooterContent.getVisibility() != View.VISIBLE) {
            return;
        }
        // The flag is set before the callback, so a scroll callback fired while onMore runs does
        // not start another load.
        mIsFetchMoreing = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText(R.string.widget_pulldown_loading);
        if (mOnPullDownListener != null) {
            mOnPullDownListener.onMore();
        }
    }

    /**
     * 滚动时检查是否到了自动加载的位置
     */
    private void checkAutoFetchMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mEnableAutoFetchMore || mIsFetchMoreing || mFooterContent.getVisibility() != View.VISIBLE) {
            return;
        }
        // totalItemCount 含底部一项，数据最后一项的位置为 totalItemCount - 2
        int dataCount = totalItemCount - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
        // With no data rows (only the footer exists), nothing loads here; the first load has to
        // come from the caller.
        if (dataCount <= 0) {
            return;
        }
        int lastVisible = firstVisibleItem + visibleItemCount - 1;
        // Example: 20 data rows plus the footer give a totalItemCount of 21. With mAutoFetchIndex
        // 1, loading starts once lastVisible reaches 21 - 1 - 1 = 19, the last data row.
        if (lastVisible >= totalItemCount - 1 - mAutoFetchIndex) {
            fetchMore();
        }
    }

    // ---------------- 下拉 ----------------

    private boolean isListAtTop() {
        // A list with no children counts as at the top, so an empty list can still be pulled.
        if (mListView.getChildCount() == 0) {
            return true;
        }
        // At the top means the first row is position 0 and its top has not scrolled above the
        // list's top padding.
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private boolean canPull() {
        // Callers hide mHeaderView to turn pulling off; a running refresh also blocks a new pull.
        return mHeaderView.getVisibility() == View.VISIBLE && mHeaderState != STATE_REFRESHING;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here because the list may consume the later events of this gesture.
                mDownY = ev.getY();
                mIsPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop with the list at its top is taken over;
                // upward moves, and moves while the list is scrolled, stay with the list.
                if (!mIsPulling && canPull() && ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
                    // 从这里开始计算下拉距离
                    mIsPulling = true;
                    mDownY = ev.getY();
                    // Returning true sends ACTION_CANCEL to the list and routes the rest of the
                    // gesture to onTouchEvent.
                    return true;
                }
                break;
            default:
                break;
        }
        return mIsPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 空白处按下（列表为空时）也能下拉
                mDownY = ev.getY();
                mIsPulling = false;
                // Returning true on DOWN is what gets the later MOVE events delivered here when no
                // child took the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsPulling && canPull() && ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
                    mIsPulling = true;
                    mDownY = ev.getY();
                }
                if (mIsPulling) {
                    // 头部高度为手指移动距离的一半
                    int height = (int) ((ev.getY() - mDownY) / 2);
                    // Dragging back above the starting point clamps the height to 0 instead of a
                    // negative value.
                    setHeaderHeight(height < 0 ? 0 : height);
                    updatePullState(height >= mRefreshHeight ? STATE_RELEASE : STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsPulling) {
                    mIsPulling = false;
                    // CANCEL does not start a refresh even past the threshold; the header just
                    // closes.
                    if (mHeaderState == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        closeHeader(false);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // Skips setLayoutParams when nothing changed, because each call requests a new layout and
        // this runs on every MOVE.
        if (lp.height != height) {
            lp.height = height;
            mHeaderView.setLayoutParams(lp);
        }
    }

    private void updatePullState(int state) {
        // Hint text only changes when the state flips, not on every move event.
        if (mHeaderState == state) {
            return;
        }
        mHeaderState = state;
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderHint.setText(state == STATE_RELEASE ? R.string.widget_pulldown_release : R.string.widget_pulldown_pull);
    }

    private void startRefresh() {
        mHeaderState = STATE_REFRESHING;
        // The header snaps to the threshold height and stays there until a notify method leads to
        // closeHeader.
        setHeaderHeight(mRefreshHeight);
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderHint.setText(R.string.widget_pulldown_refreshing);
        if (mOnPullDownListener != null) {
            // Called on the main thread from the touch event, after the header has already
            // switched to refreshing.
            mOnPullDownListener.onRefresh();
        }
    }

    /**
     * 收起头部
     *
     * @param refreshed 是否刚刷新完（刷新完时更新刷新时间）
     */
    private void closeHeader(boolean refreshed) {
        if (mIsPulling) {
            // 手指还在下拉，只结束刷新状态，头部随手指松开再收起
            if (mHeaderState == STATE_REFRESHING) {
                mHeaderState = STATE_PULL;
            }
        } else {
            mHeaderState = STATE_CLOSE;
            setHeaderHeight(0);
        }
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderHint.setText(R.string.widget_pulldown_pull);
        // Only the refresh messages pass true, so a plain load keeps the last refresh time on
        // screen.
        if (refreshed) {
            mHeaderTime.setText(getRefreshTimeText());
        }
    }

    /**
     * 调用方通过 setOnScrollListener 设置的监听与自动加载更多的检查一起生效
     */
    private class InnerListView extends ListView {
        /**
         * The caller's listener; null until setOnScrollListener is called on the list.
         */
        private OnScrollListener mOuterListener;

        InnerListView(Context context) {
            super(context);
        }

        void installScrollChain() {
            // Goes through super because this class's own setOnScrollListener only stores the
            // outer listener.
            super.setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mOuterListener != null) {
                        mOuterListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mOuterListener != null) {
                        mOuterListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                    // Runs after the caller's listener on each onScroll callback.
                    checkAutoFetchMore(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            });
        }

        @Override
        public void setOnScrollListener(OnScrollListener l) {
            // Does not call super, so the chain installed by installScrollChain stays in place.
            mOuterListener = l;
        }
    }
}
