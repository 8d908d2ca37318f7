/*
 * Draws a wheel of string items around a centre band and scrolls it by keeping a pixel offset from
 * initPosition, not by View scrolling. Drags change scrollOffset directly. Flings and snaps run on
 * a Scroller that computeScroll polls. Every settle ends in smoothToNearest, which snaps to a
 * whole row and then has onSettled report the row under the centre. In loop mode indexOf wraps row
 * numbers around the list; otherwise offsets are clamped so the first and last items stop at the
 * centre.
 */
package com.gardevik.cp.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 滚轮选择控件。上下拖动或快速滑动选择一项，松手后停在最近的一项上，
 * 选中项变化时回调 OnItemSelectedListener。默认首尾相接循环滚动，setNotLoop 后停在首尾。
 */
public class LoopView extends View {

    // 可见的行数（奇数，中间一行为选中项）
    private static final int ITEMS_VISIBLE = 7;

    private List<String> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private boolean isLoop = true;
    /**
     * Row shown at the centre while scrollOffset is 0; setInitPosition also resets the offset, so
     * the two always describe the selection together.
     */
    private int initPosition = 0;
    // 相对 initPosition 的滚动距离（px），向上为正
    private int scrollOffset = 0;
    /**
     * Last reported data index; onSettled calls the listener only when it changes.
     */
    private int selectedItem = 0;

    private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLine = new Paint();
    /**
     * 2.4 times the text size, truncated: 17 sp at density 3 is 51 px of text and a row of 122 px.
     */
    private final int itemHeight;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
                getResources().getDisplayMetrics());
        paintOuter.setTextSize(textSize);
        paintOuter.setColor(Color.parseColor("#AFAFAF"));
        paintOuter.setTextAlign(Paint.Align.CENTER);
        paintCenter.setTextSize(textSize);
        paintCenter.setColor(Color.parseColor("#313131"));
        paintCenter.setTextAlign(Paint.Align.CENTER);
        paintLine.setColor(Color.parseColor("#D5D5D5"));
        itemHeight = (int) (textSize * 2.4f);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The offset grows as content moves up, so the velocity is negated; the bounds are
                // the same as for drag clamping.
                scroller.fling(0, scrollOffset, 0, (int) -velocityY, 0, 0, minOffset(), maxOffset());
                // If the Scroller reports finished right after the fling, the wheel snaps now;
                // otherwise computeScroll snaps when the fling ends.
                if (scroller.isFinished()) {
                    smoothToNearest();
                }
                invalidate();
                return true;
            }
        });
    }

    /**
     * 设置选中项变化的监听
     */
    public final void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }

    /**
     * 设置数据源
     */
    public final void setItems(List<String> items) {
        // Null becomes an empty list, and a given list is kept by reference; reapplying
        // initPosition clamps it to the new size and resets the scroll.
        this.items = items == null ? new ArrayList<String>() : items;
        setInitPosition(initPosition);
    }

    /**
     * 设置初始选中的位置，越界时取最近的有效位置
     */
    public final void setInitPosition(int initPosition) {
        // Example: with 5 items, 9 becomes 4, -2 becomes 0, and any position becomes 0 for an
        // empty list.
        if (initPosition < 0 || items.isEmpty()) {
            initPosition = 0;
        } else if (initPosition >= items.size()) {
            initPosition = items.size() - 1;
        }
        this.initPosition = initPosition;
        this.selectedItem = initPosition;
        // Stops any fling or snap so computeScroll cannot overwrite the reset offset.
        scroller.forceFinished(true);
        scrollOffset = 0;
        invalidate();
    }

    /**
     * 设置不循环，滚动到首尾时停住
     */
    public void setNotLoop() {
        isLoop = false;
        // Bounds shrink from the loop range, so the current offset is pulled inside them.
        scrollOffset = Math.max(minOffset(), Math.min(maxOffset(), scrollOffset));
        invalidate();
    }

    /**
     * Half the int range gives loop mode a practically unbounded range with room left to add
     * deltas. Without looping, 5 items, initPosition 2 and 100 px rows give offsets of -200..200.
     */
    private int minOffset() {
        return isLoop ? Integer.MIN_VALUE / 2 : -initPosition * itemHeight;
    }

    private int maxOffset() {
        return isLoop ? Integer.MAX_VALUE / 2 : (items.size() - 1 - initPosition) * itemHeight;
    }

    // 第 k 行（相对数据源的位置，可越界）对应的数据位置，不循环时越界返回 -1
    private int indexOf(int k) {
        int size = items.size();
        if (size == 0) return -1;
        // The double modulo keeps negative rows positive: with size 5, k = -1 gives 4 and k = 7
        // gives 2.
        if (isLoop) return ((k % size) + size) % size;
        return (k < 0 || k >= size) ? -1 : k;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken from the spec; height defaults to seven rows.
        int height = resolveSize(itemHeight * ITEMS_VISIBLE, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintLine);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintLine);
        if (items.isEmpty()) return;
        // Fractional row at the centre: initPosition 3, offset 150 and 100 px rows give 4.5.
        float center = initPosition + (float) scrollOffset / itemHeight;
        // One extra row on each side covers partly visible edge rows; a centre of 4.5 draws rows 0
        // through 9.
        int first = (int) Math.floor(center) - ITEMS_VISIBLE / 2 - 1;
        int last = (int) Math.ceil(center) + ITEMS_VISIBLE / 2 + 1;
        for (int k = first; k <= last; k++) {
            int index = indexOf(k);
            if (index < 0) continue;
            float y = centerY + (k - center) * itemHeight;
            // Only the row within half a row of the centre uses the dark paint.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2f ? paintCenter : paintOuter;
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the glyphs on y.
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(items.get(index)), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel declines the gesture so it can go elsewhere.
        if (items.isEmpty()) return false;
        // A fling consumes the UP that ended it, so the UP branch below does not snap a second
        // time.
        if (gestureDetector.onTouchEvent(event)) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up makes lastY greater than the new y and increases the
                // offset.
                scrollOffset += (int) (lastY - event.getY());
                scrollOffset = Math.max(minOffset(), Math.min(maxOffset(), scrollOffset));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                smoothToNearest();
                break;
            default:
                break;
        }
        return true;
    }

    // 停到最近的一项上
    private void smoothToNearest() {
        // Math.round rounds halves up: with 100 px rows, 149 gives 100, 150 gives 200 and -150
        // gives -100.
        int target = Math.round((float) scrollOffset / itemHeight) * itemHeight;
        if (target != scrollOffset) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, 200);
            invalidate();
        } else {
            onSettled();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // When a fling or snap finishes, smoothToNearest runs again; after a snap the offset
            // is already whole, so it reports the selection and the chain ends.
            scrollOffset = scroller.getCurrY();
            invalidate();
            if (scroller.isFinished()) {
                smoothToNearest();
            }
        }
    }

    private void onSettled() {
        // The offset is a whole multiple of itemHeight here, so the integer division is exact.
        int index = indexOf(initPosition + scrollOffset / itemHeight);
        if (index >= 0 && index != selectedItem) {
            selectedItem = index;
            if (listener != null) {
                listener.onItemSelected(index);
            }
        }
    }
}
