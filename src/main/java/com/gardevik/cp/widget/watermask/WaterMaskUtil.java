/*
 * Renders an off-screen view into an ARGB_8888 bitmap and draws that image onto a photo.
 * createWaterMaskRightBottom turns the dp margins into pixels to find the bottom-right position,
 * then hands off to createWaterBitmap. createWaterBitmap copies the photo into a new bitmap before
 * drawing the mark over it.
 */
package com.gardevik.cp.widget.watermask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

/**
 * 水印工具：把水印控件转成位图，再把水印位图画到照片上。
 */
public class WaterMaskUtil {

    /**
     * 把未显示在界面上的 View 按其内容大小测量、布局后画成位图
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take its wrap-content size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Clamped to at least 1, because Bitmap.createBitmap rejects zero dimensions.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 在照片右下角画水印
     *
     * @param src           照片
     * @param watermark     水印位图
     * @param paddingRight  水印距右边的距离（dp）
     * @param paddingBottom 水印距下边的距离（dp）
     * @return 加了水印的新位图
     */
    public static Bitmap createWaterMaskRightBottom(Context context, Bitmap src, Bitmap watermark,
                                                    int paddingRight, int paddingBottom) {
        // Example: a 1080x1920 photo, a 300x120 mark and 16 dp margins at density 3 (48 px) put
        // the mark at (732, 1752); a mark larger than the photo gets negative offsets and is drawn
        // clipped.
        return createWaterBitmap(src, watermark,
                src.getWidth() - watermark.getWidth() - dp2px(context, paddingRight),
                src.getHeight() - watermark.getHeight() - dp2px(context, paddingBottom));
    }

    /**
     * 在照片的 (left, top) 处画水印
     */
    private static Bitmap createWaterBitmap(Bitmap src, Bitmap watermark, int left, int top) {
        if (src == null) {
            return null;
        }
        // The source bitmap is not drawn into; the caller always gets a new bitmap, even when
        // watermark is null.
        Bitmap newBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(src, 0, 0, null);
        if (watermark != null) {
            canvas.drawBitmap(watermark, left, top, null);
        }
        return newBitmap;
    }

    /**
     * The pixel result is truncated toward zero.
     */
    private static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
