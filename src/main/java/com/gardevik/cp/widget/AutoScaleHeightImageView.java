/*
 * Measures the image view so its height follows the drawable's aspect ratio at whatever width the
 * parent grants. When there is no drawable, or it reports no minimum width, normal ImageView
 * measuring is used unchanged.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * @Description: 保持图片宽度的比率，根据图片的宽度，计算出同比例的高度。
 * <p/>
 * 一般在外层容器控制ImageView的宽度，该ImageView的高度在其根容器（如 LinearLayout）中最后面的，
 * 才会起到伸缩作用，以达到根据图片的高宽比自动缩放的目的。
 */
public class AutoScaleHeightImageView extends AppCompatImageView {

    public AutoScaleHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleHeightImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        // The width check also guards the division below, since a zero minimum width would divide
        // by zero.
        if (drawable != null && drawable.getMinimumWidth() > 0) {
            //这里去图片的最小尺寸，就不再判断drawable的类型
            int w = drawable.getMinimumWidth();
            int h = drawable.getMinimumHeight();
            float ratio = ((float) h) / ((float) w);
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a 200x100 drawable gives a ratio of 0.5, so a 600px width spec yields
            // an exact height of 300px; the cast truncates any fraction.
            int height = (int) (width * ratio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
