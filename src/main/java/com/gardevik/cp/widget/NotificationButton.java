/*
 * Draws a count badge on top of the normal button drawing. setNotificationNumber stores the count
 * and invalidates, and onDraw sizes a rounded rectangle from the text metrics and draws the text
 * centered in it.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * 带未读数角标的按钮：未读数大于 0 时在右上角画红色圆角标，超过 99 显示 “99+”。
 */
public class NotificationButton extends Button {

    private int mNotificationNumber;
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();

    public NotificationButton(Context context) {
        super(context);
        initPaint();
    }

    public NotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NotificationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        mBadgePaint.setColor(Color.RED);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 9 sp is converted to pixels with the current display metrics, so the badge text follows
        // the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9,
                getResources().getDisplayMetrics()));
    }

    /**
     * 设置未读数，0 或负数时不显示角标
     */
    public void setNotificationNumber(int number) {
        mNotificationNumber = number;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mNotificationNumber <= 0) {
            return;
        }
        String text = mNotificationNumber > 99 ? "99+" : String.valueOf(mNotificationNumber);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // The badge is the text height plus 2 px.
        float height = textHeight + 2;
        // Width is at least the height, so short text gives a circle: with height 14 and a 6 px
        // digit, 6 + 7 = 13 is raised to 14; longer text such as "99+" gets a pill.
        float width = Math.max(height, mTextPaint.measureText(text) + height / 2);
        // 角标贴在右上角（随按钮滚动偏移）
        float right = getScrollX() + getWidth();
        float top = getScrollY();
        mBadgeRect.set(right - width, top, right, top + height);
        // A corner radius of half the height rounds the ends fully.
        canvas.drawRoundRect(mBadgeRect, height / 2, height / 2, mBadgePaint);
        // Centers the text vertically: ascent is negative, so with ascent -10 and descent 3 the
        // baseline sits 3.5 px below the badge center.
        float baseline = mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, mBadgeRect.centerX(), baseline, mTextPaint);
    }
}
