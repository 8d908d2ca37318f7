/*
 * Vertical index strip that splits its padded height into equal cells, one per entry, and draws
 * each entry centered in its cell. The held entry is drawn bold in a highlight color. Touch
 * handling maps the finger's Y to a cell, reports each newly entered cell to the listener and
 * mirrors it in the optional floating TextView. Finger up or cancel clears the choice, the
 * background tint and the floating text.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：竖向排列索引文字，手指按下或滑过某个文字时回调
 * {@link OnTouchingLetterChangedListener}，并在浮动的 TextView 中显示该文字，松手后隐藏。
 */
public class SideBar extends View {

    /** 默认索引：A–Z 和 # */
    private String[] mStrs = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private static final int COLOR_NORMAL = Color.rgb(0x66, 0x66, 0x66);
    private static final int COLOR_CHOOSE = Color.rgb(0x33, 0x99, 0xFF);
    private static final int COLOR_TOUCH_BG = Color.argb(0x33, 0, 0, 0);

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /** 当前按住的索引位置，-1 表示没有 */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Upper bound for the text size (12sp in pixels); cells smaller than that shrink the text
     * further.
     */
    private final float mMaxTextSize;

    public SideBar(Context context) {
        super(context);
        mMaxTextSize = sp(context, 12);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = sp(context, 12);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = sp(context, 12);
    }

    private static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 设置索引文字（按显示顺序）
     */
    public void setSideBarStrs(String[] strs) {
        if (strs != null) {
            // Null is ignored and the old entries stay. An empty array gives a strip that draws
            // nothing and reports no touches.
            mStrs = strs;
            mChoose = -1;
            invalidate();
        }
    }

    /**
     * 设置按住索引时显示当前文字的浮动 TextView
     */
    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStrs.length == 0) {
            return;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        // Example: 540px of usable height and the 27 default entries give 20px cells, so the text
        // size is the smaller of 12sp and 16px.
        float singleHeight = (float) height / mStrs.length;
        // 字号不超过每格高度
        mPaint.setTextSize(Math.min(mMaxTextSize, singleHeight * 0.8f));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < mStrs.length; i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? COLOR_CHOOSE : COLOR_NORMAL);
            mPaint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float x = (width - mPaint.measureText(mStrs[i])) / 2;
            float centerY = getPaddingTop() + singleHeight * i + singleHeight / 2;
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyphs' vertical middle sits on centerY.
            float y = centerY - (fm.ascent + fm.descent) / 2;
            canvas.drawText(mStrs[i], x, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int oldChoose = mChoose;
        // Example: with 540px of usable height, 27 entries and no top padding, a touch at y=100
        // gives (100/540)*27, about 5, which is the sixth entry. A touch less than one cell above
        // the top truncates to 0; one further up gives a negative index.
        int touchedIndex = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * mStrs.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger up clears the tint and the highlight, even if no entry was chosen.
                setBackgroundColor(Color.TRANSPARENT);
                mChoose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.GONE);
                }
                break;
            default:
                setBackgroundColor(COLOR_TOUCH_BG);
                // Fires only when the index changes, so sliding within one cell calls the listener
                // once. Out-of-range indices keep the previous choice.
                if (oldChoose != touchedIndex && touchedIndex >= 0 && touchedIndex < mStrs.length) {
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(mStrs[touchedIndex]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(mStrs[touchedIndex]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    mChoose = touchedIndex;
                    invalidate();
                }
                break;
        }
        // Returning true keeps the whole gesture here, including moves that leave the view's
        // bounds.
        return true;
    }

    /**
     * 触摸的索引文字改变时回调
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
