/*
 * Image view that overlays a progress bitmap stretched from the left edge to a width proportional
 * to download progress. refleshProcess converts the amount done into pixels and requests a redraw,
 * and onDraw paints the bitmap across that many pixels at full height.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardevik.cp.view.R;

public class DownloadImageView extends ImageView {
    Bitmap imgDownloadProcess;
    Context context;
    /**
     * This holds a width in pixels, not a byte count.
     */
    long process = 0;

    public DownloadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        imgDownloadProcess = BitmapFactory.decodeResource(getResources(),
                R.drawable.download_process);
    }

    public DownloadImageView(Context context) {
        super(context);
        this.context = context;
        imgDownloadProcess = BitmapFactory.decodeResource(getResources(),
                R.drawable.download_process);

    }

    public DownloadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        imgDownloadProcess = BitmapFactory.decodeResource(getResources(),
                R.drawable.download_process);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = new Rect(0, 0, (int) process, getMeasuredHeight());
        canvas.drawBitmap(imgDownloadProcess, null, rect, new Paint());
    }

    /**
     * 回调函数以更新进度
     */
    public void refleshProcess(long cur, int total) {
        // Multiplying before dividing keeps precision: 250 of 1000 on a 400px view gives 100px. A
        // total of zero throws ArithmeticException, and before measuring the width is 0.
        process = cur * getMeasuredWidth() / total;
        invalidate();
    }

}
