// Stand-in for the pull-to-refresh library's PullToRefreshSwipeMenuListView (custom swipe-menu fork
// of com.handmark.pulltorefresh), which can't be had. Own small code with only the members the app
// uses: an XListView-style ListView with one refresh header (so item-click positions count it and
// callers read adapter.getItem(position - 1)), a "load more" footer, and a menu per row that a
// swipe to the left shows and a swipe to the right hides.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.swipemenu.pulltorefresh.interfaces.IXListViewListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.SwipeMenuCreator;

public class PullToRefreshSwipeMenuListView extends ListView {

    private final LinearLayout mHeaderContent;
    private final TextView mHeaderHint, mHeaderTime, mFooterHint;
    private final int mTouchSlop, mPullThreshold;

    private boolean mPullRefreshEnable = true, mPullLoadEnable = true;
    private boolean mRefreshing, mLoading;
    private IXListViewListener mListViewListener;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private MenuAdapter mMenuAdapter;

    private float mDownX, mDownY;
    private int mDownPosition;
    private boolean mSwiping, mPullingDown;
    private MenuRow mOpenRow;

    public PullToRefreshSwipeMenuListView(Context context) {
        this(context, null);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = dp(60);

        // 刷新头：平时收起，下拉和刷新时显示
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderContent.setPadding(0, dp(8), 0, dp(8));
        mHeaderHint = label(context, "下拉刷新");
        mHeaderTime = label(context, "");
        mHeaderTime.setVisibility(View.GONE);
        mHeaderContent.addView(mHeaderHint);
        mHeaderContent.addView(mHeaderTime);
        mHeaderContent.setVisibility(View.GONE);
        FrameLayout header = new FrameLayout(context);
        header.addView(mHeaderContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);

        // 加载更多：点击或在底部上拉时加载
        mFooterHint = label(context, "查看更多");
        mFooterHint.setPadding(0, dp(12), 0, dp(12));
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        FrameLayout footer = new FrameLayout(context);
        footer.addView(mFooterHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.GRAY);
        label.setText(text);
        return label;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mMenuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(mMenuAdapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        if (!enable) {
            mRefreshing = false;
            mHeaderContent.setVisibility(View.GONE);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mLoading = false;
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
        mOpenRow = null;
        if (mMenuAdapter != null) {
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /** Shown under the hint of the refresh header. */
    public void setRefreshTime(String time) {
        if (time == null || time.length() == 0) {
            mHeaderTime.setVisibility(View.GONE);
        } else {
            mHeaderTime.setText("最近更新：" + time);
            mHeaderTime.setVisibility(View.VISIBLE);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeaderHint.setText("下拉刷新");
        mHeaderContent.setVisibility(View.GONE);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterHint.setText("查看更多");
    }

    private void startRefresh() {
        if (!mPullRefreshEnable || mRefreshing) return;
        mRefreshing = true;
        mHeaderHint.setText("正在刷新...");
        mHeaderContent.setVisibility(View.VISIBLE);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mPullLoadEnable || mLoading) return;
        mLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private boolean atTop() {
        return getChildCount() == 0
                || (getFirstVisiblePosition() <= 1 && getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean atBottom() {
        return getChildCount() == 0 || (getLastVisiblePosition() >= getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
            mSwiping = false;
            mPullingDown = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // 横向滑动交给行菜单，不再交给行内的控件
            mSwiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        return mMenuCreator != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * Math.abs(dy)
                && rowAt(mDownPosition) != null;
    }

    private MenuRow rowAt(int position) {
        if (position == INVALID_POSITION) return null;
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                mPullingDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && isSwipe(ev)) {
                    mSwiping = true;
                }
                if (mSwiping) {
                    return true;
                }
                if (mPullRefreshEnable && !mRefreshing && dy > mTouchSlop && atTop()) {
                    mPullingDown = true;
                }
                // The header is only shown or hidden here, at its full size, while an XListView
                // grows the header's height with the distance pulled.
                if (mPullingDown) {
                    mHeaderHint.setText(dy >= mPullThreshold ? "松开刷新数据" : "下拉刷新");
                    mHeaderContent.setVisibility(dy > 0 ? View.VISIBLE : View.GONE);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The row's menu appears or disappears at once on ACTION_UP, by a change of
                // visibility. A swipe-menu list instead slides the row's content aside with the
                // finger and animates it to rest.
                if (mSwiping) {
                    MenuRow row = rowAt(mDownPosition);
                    if (row != null) {
                        if (dx < 0) {
                            openRow(row);
                        } else {
                            row.setMenuVisible(false);
                        }
                    }
                    mSwiping = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                if (mPullingDown) {
                    mPullingDown = false;
                    if (dy >= mPullThreshold) {
                        startRefresh();
                    } else if (!mRefreshing) {
                        mHeaderContent.setVisibility(View.GONE);
                    }
                } else if (dy <= -mPullThreshold && atBottom()) {
                    startLoadMore();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                if (mPullingDown && !mRefreshing) {
                    mHeaderContent.setVisibility(View.GONE);
                }
                mPullingDown = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void openRow(MenuRow row) {
        if (mOpenRow != null && mOpenRow != row) {
            mOpenRow.setMenuVisible(false);
        }
        row.setMenuVisible(true);
        mOpenRow = row;
    }

    /** A list row: the app's item view with its swipe menu to the right (hidden until swiped). */
    private class MenuRow extends LinearLayout {

        final View content;
        final SwipeMenu menu;
        final LinearLayout menuLayout;
        int position;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            setOrientation(HORIZONTAL);
            addView(content, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            menuLayout = new LinearLayout(context);
            menuLayout.setOrientation(HORIZONTAL);
            menuLayout.setVisibility(View.GONE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                menuLayout.addView(createItemView(context, menu.getMenuItems().get(i), i));
            }
            addView(menuLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private View createItemView(Context context, SwipeMenuItem item, final int index) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            view.setTextColor(item.getTitleColor());
            if (item.getBackground() != 0) {
                view.setBackgroundResource(item.getBackground());
            }
            view.setLayoutParams(new LayoutParams(item.getWidth() > 0 ? item.getWidth()
                    : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    if (mOnMenuItemClickListener != null) {
                        mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            return view;
        }

        void setMenuVisible(boolean visible) {
            menuLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible && mOpenRow == this) {
                mOpenRow = null;
            }
        }
    }

    /** Wraps the app's adapter so that, while a menu creator is set, each row gets its menu. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            // 普通行和带菜单的行分开回收
            return adapter.getViewTypeCount() * 2;
        }

        @Override
        public int getItemViewType(int position) {
            int type = adapter.getItemViewType(position);
            if (type < 0) return type;
            return mMenuCreator == null ? type : type + adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mMenuCreator == null) {
                return adapter.getView(position, convertView instanceof MenuRow ? null : convertView, parent);
            }
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null || content != row.content) {
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                row = new MenuRow(parent.getContext(), content, menu);
            }
            row.setMenuVisible(false);
            row.position = position;
            return row;
        }
    }
}
