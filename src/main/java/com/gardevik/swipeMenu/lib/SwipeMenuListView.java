/*
 * Makes a ListView whose adapter is wrapped in MenuAdapter, which puts each row's content into a
 * SwipeMenuRow next to a horizontal strip of item views built from a new SwipeMenu. The list
 * handles touch for every row. onInterceptTouchEvent records the down point and the row under it
 * and decides when a horizontal move becomes a swipe. onTouchEvent scrolls that row and settles it
 * open or closed. mOpenRow tracks the single open row so that other touches close it first. Item
 * clicks go to the listener, whose return value decides whether the row closes.
 */
package com.gardevik.swipeMenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * 可侧滑出菜单的 ListView。
 * <p>
 * 设置了 {@link SwipeMenuCreator} 后，每一行向左滑动即从右侧拉出菜单（拉出超过一半松手即展开），
 * 向右滑动收回；同一时间只展开一行，按在其它位置时先收起展开的行。点击菜单项回调
 * {@link OnMenuItemClickListener}，回调返回 false 时收起菜单。创建者为 null 时是普通列表。
 */
public class SwipeMenuListView extends ListView {

    /**
     * 菜单项点击回调
     */
    public interface OnMenuItemClickListener {
        /**
         * @param position 行在适配器中的位置
         * @param menu     该行的菜单
         * @param index    菜单项序号（从 0 开始）
         * @return true 保持菜单展开，false 收起菜单
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private MenuAdapter mMenuAdapter;

    private float mDownX, mDownY;
    /**
     * Row under the down point; null when the point hits no row or a plain row.
     */
    private SwipeMenuRow mTouchRow;
    /**
     * The one row left open; it is forgotten when the adapter or creator changes and when its view
     * is reused in getView.
     */
    private SwipeMenuRow mOpenRow;
    /**
     * Row scroll at the start of the swipe, so a swipe on an open row continues from its open
     * position.
     */
    private int mStartScroll;
    /** 本次手势是否为横向滑动菜单 */
    private boolean mSwiping;
    /** 本次手势已判定为竖向滚动 */
    private boolean mVertical;
    /** 本次手势只用于收起展开的行 */
    private boolean mBlocked;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops observing its adapter so it no longer forwards change notices.
        mOpenRow = null;
        if (mMenuAdapter != null) {
            mMenuAdapter.release();
        }
        mMenuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(mMenuAdapter);
    }

    /**
     * 设置菜单创建者，null 时不显示菜单
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        mOpenRow = null;
        if (mMenuAdapter != null) {
            // The refresh rebuilds the rows; view types depend on the creator, so rows of the
            // other kind are not reused.
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    private SwipeMenuRow rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        // Maps an adapter position to a child index; an off-screen position gives null from
        // getChildAt.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuRow ? (SwipeMenuRow) child : null;
    }

    private void closeOpenRow() {
        if (mOpenRow != null) {
            mOpenRow.smoothClose();
            mOpenRow = null;
        }
    }

    private boolean isSwipe(MotionEvent ev) {
        // No swipe without a creator, without a touched row that has menu items, or once the
        // gesture has gone vertical.
        if (mVertical || mMenuCreator == null || mTouchRow == null || !mTouchRow.hasMenu()) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy >= dx) {
            // 先竖向滑动的手势交给列表滚动
            mVertical = true;
            return false;
        }
        // Needs dx beyond the slop and more than twice dy: with slop 16, dx 40 and dy 15 swipe,
        // while dx 40 and dy 25 wait.
        return dx > mTouchSlop && dx > dy * 2;
    }

    private void startSwipe() {
        mSwiping = true;
        mStartScroll = mTouchRow.getScrollX();
        if (mOpenRow != null && mOpenRow != mTouchRow) {
            closeOpenRow();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mVertical = false;
                mBlocked = false;
                // The rule below lets a touch on the open row's visible menu carry on, for clicks
                // or dragging it back; any other down closes it and blocks the gesture.
                mTouchRow = rowAt(pointToPosition((int) mDownX, (int) mDownY));
                // 有展开的行时，只有按在它的菜单上才继续（点菜单项或把它滑回）；其它位置先收起
                if (mOpenRow != null && !(mTouchRow == mOpenRow && mOpenRow.isOnMenu(mDownX))) {
                    closeOpenRow();
                    // Intercepting at DOWN keeps children from seeing the tap; onTouchEvent
                    // swallows the gesture until UP.
                    mBlocked = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBlocked) {
                    return true;
                }
                // Taking the gesture from a child sends it CANCEL, and the later moves arrive in
                // onTouchEvent.
                if (!mSwiping && isSwipe(ev)) {
                    startSwipe();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A blocked gesture is eaten until it ends, then normal handling resumes.
        if (mBlocked) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mBlocked = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // When no child took the DOWN, moves come here without passing the intercept, so
                // the swipe check is repeated.
                if (!mSwiping && isSwipe(ev)) {
                    startSwipe();
                    // 取消列表自身的按下状态，不再触发点击
                    cancelSuperTouch(ev);
                }
                if (mSwiping) {
                    // Moving the finger left raises the scroll: start 0, down at 300 and now at
                    // 250 give 50, clamped to 0..menu width.
                    mTouchRow.scrollMenu(mStartScroll + (int) (mDownX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Opens only on UP past half the menu: a 200 px menu opens at 101 and closes
                    // at 100; CANCEL always closes.
                    if (action == MotionEvent.ACTION_UP && mTouchRow.getScrollX() > mTouchRow.getMenuWidth() / 2) {
                        mTouchRow.smoothOpen();
                        mOpenRow = mTouchRow;
                    } else {
                        mTouchRow.smoothClose();
                        if (mOpenRow == mTouchRow) {
                            mOpenRow = null;
                        }
                    }
                    // Cancels the list's own touch handling so the release is not taken as an item
                    // click.
                    cancelSuperTouch(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void cancelSuperTouch(MotionEvent ev) {
        // The copy keeps the coordinates and is recycled once used.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void onMenuItemClick(SwipeMenuRow row, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            // position is set in getView to the row's current adapter slot.
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
        if (!keepOpen) {
            row.smoothClose();
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    /**
     * 一行：适配器给出的内容占满宽度，菜单排在内容右侧，滚动本行即拉出菜单
     */
    private class SwipeMenuRow extends ViewGroup {

        final View content;
        final SwipeMenu menu;
        final LinearLayout menuLayout;
        /**
         * Adapter position, updated each time getView binds this row.
         */
        int position;
        private ValueAnimator animator;

        SwipeMenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            addView(content);
            menuLayout = new LinearLayout(context);
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                // Each view keeps its own index so its click reports its place in the menu.
                menuLayout.addView(createItemView(context, menu.getMenuItems().get(i), i));
            }
            addView(menuLayout);
        }

        private View createItemView(Context context, SwipeMenuItem item, final int index) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                // A zero size keeps the TextView default; a zero background below leaves none.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            view.setTextColor(item.getTitleColor());
            if (item.getBackground() != 0) {
                view.setBackgroundResource(item.getBackground());
            }
            // A positive width is used as pixels, otherwise the item wraps its text; the height
            // fills the row.
            view.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth() > 0 ? item.getWidth()
                    : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClick(SwipeMenuRow.this, index);
                }
            });
            return view;
        }

        boolean hasMenu() {
            return menuLayout.getChildCount() > 0;
        }

        int getMenuWidth() {
            // Valid only after a measure pass; 0 before one.
            return menuLayout.getMeasuredWidth();
        }

        /** x 为列表坐标，判断是否按在已拉出的菜单上 */
        boolean isOnMenu(float x) {
            // Content 400 px wide, left 0 and scroll 150 put the menu's visible start at x 250, so
            // a press at 260 is on the menu.
            return getScrollX() > 0 && x >= getLeft() + content.getMeasuredWidth() - getScrollX();
        }

        void scrollMenu(int x) {
            // Clamps to 0..menu width; only leftward opening exists in this row.
            scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
        }

        void smoothOpen() {
            animateTo(getMenuWidth());
        }

        void smoothClose() {
            animateTo(0);
        }

        void closeImmediately() {
            // Cancelling and dropping the animator stops a running open or close from scrolling a
            // reused row after it is reset.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            scrollTo(0, 0);
        }

        private void animateTo(int target) {
            if (animator != null) {
                animator.cancel();
            }
            // Starts from the current scroll, even when that already equals the target.
            animator = ValueAnimator.ofInt(getScrollX(), target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            animator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int heightSpec;
            // A fixed positive content height is honoured; MATCH_PARENT or WRAP_CONTENT is
            // measured without a bound.
            if (lp != null && lp.height > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            // 菜单与内容同高
            menuLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Row width comes from the list, so the menu lies outside the bounds and shows only by
            // scrolling.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = content.getMeasuredWidth();
            content.layout(0, 0, w, content.getMeasuredHeight());
            // The menu sits right of the content; a scroll of 0..menu width reveals it.
            menuLayout.layout(w, 0, w + menuLayout.getMeasuredWidth(), menuLayout.getMeasuredHeight());
        }
    }

    /**
     * 包装调用方的适配器：设置了菜单创建者时，每行套上菜单
     */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;
        private final DataSetObserver observer;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            // Forwards the wrapped adapter's change notices to the list.
            adapter.registerDataSetObserver(observer);
        }

        private void release() {
            adapter.unregisterDataSetObserver(observer);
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

        /**
         * The count is doubled: types 0..n-1 are plain rows and n..2n-1 are menu rows, so the
         * recycler never mixes them.
         */
        @Override
        public int getViewTypeCount() {
            // 普通行与带菜单的行分开回收
            return adapter.getViewTypeCount() * 2;
        }

        @Override
        public int getItemViewType(int position) {
            int type = adapter.getItemViewType(position);
            // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unchanged.
            if (type < 0) {
                return type;
            }
            // Example: with a wrapped count of 2 and a creator set, type 1 becomes 3.
            return mMenuCreator == null ? type : type + adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mMenuCreator == null) {
                // A recycled SwipeMenuRow is not handed to the wrapped adapter, which only knows
                // its own views.
                return adapter.getView(position, convertView instanceof SwipeMenuRow ? null : convertView, parent);
            }
            SwipeMenuRow row = convertView instanceof SwipeMenuRow ? (SwipeMenuRow) convertView : null;
            // The wrapped adapter gets back its own content view to reuse.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // A new row is built when there is nothing to reuse or the adapter returned a
            // different view, and each new row gets a freshly created menu.
            if (row == null || content != row.content) {
                // A view can have only one parent, so it is detached from any earlier one first.
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                SwipeMenu menu = new SwipeMenu(parent.getContext());
                mMenuCreator.create(menu);
                row = new SwipeMenuRow(parent.getContext(), content, menu);
            }
            // 复用的行先收起
            if (row == mOpenRow) {
                mOpenRow = null;
            }
            // Closes without animation so a recycled row appears at rest.
            row.closeImmediately();
            row.position = position;
            return row;
        }
    }
}
