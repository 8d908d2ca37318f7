/*
 * Image view that clips its drawing to a rounded rectangle and then lets ImageView draw normally.
 * Both radii start at 5dp converted with the screen density and can be set in pixels. When both
 * are zero or less, drawing skips clipping entirely.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：按设置的横向、纵向圆角半径裁剪内容，半径为 0 时显示直角。
 */
public class RoundImageView extends ImageView {

    /** 默认圆角（dp） */
    private static final float DEFAULT_RADIUS_DP = 5f;

    private float mRadiusX;
    private float mRadiusY;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Example: at density 3.0 the default radius is 15px on both axes.
        float radius = context.getResources().getDisplayMetrics().density * DEFAULT_RADIUS_DP;
        mRadiusX = radius;
        mRadiusY = radius;
    }

    /**
     * 设置圆角半径（px）
     *
     * @param rx 横向半径
     * @param ry 纵向半径
     */
    public void setRectAdius(float rx, float ry) {
        mRadiusX = rx;
        mRadiusY = ry;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping is skipped only when both radii are non-positive; a single positive radius
        // still clips.
        if (mRadiusX <= 0 && mRadiusY <= 0) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        // Offset by the scroll position so the clip stays on the visible bounds if the view's
        // content is scrolled.
        mRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadiusX, mRadiusY, Path.Direction.CW);
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring to the saved count keeps the clip from leaking into later drawing on the same
        // canvas.
        canvas.restoreToCount(save);
    }
}
