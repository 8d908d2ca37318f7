/*
 * Drawing pad that keeps finished strokes in an off-screen bitmap the size of the view, and the
 * stroke in progress in a Path. Each finger up or cancel paints the path into the bitmap and
 * resets the path; onDraw shows the bitmap and then the path on top. The bitmap is rebuilt on each
 * non-empty size change, with the old content copied to its top-left corner. It can be cleared,
 * read directly, or written to a PNG file, optionally cropped to the pixels that differ from the
 * background color.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名板：手指在上面画线，笔迹画进一张与控件同大的位图（透明底），
 * 可清空，也可保存为 PNG 文件（可去掉四周空白）。
 */
public class SignatureView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mCacheBitmap;
    private Canvas mCacheCanvas;
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float mLastX, mLastY;
    /** 是否已经签过名 */
    private boolean mIsTouched = false;
    /**
     * Stroke width in pixels; setPaintWidth keeps it at 1 or more.
     */
    private int mPaintWidth = 10;
    private int mPaintColor = Color.BLACK;
    /** 背景色，保存时去空白按它判断 */
    private int mBackColor = Color.TRANSPARENT;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(mPaintWidth);
        mPaint.setColor(mPaintColor);
    }

    /**
     * 设置笔画粗细（px）
     */
    public void setPaintWidth(int width) {
        // Zero or negative widths become 1px. Strokes already in the bitmap keep their width;
        // strokes committed afterwards use the new one.
        mPaintWidth = width > 0 ? width : 1;
        mPaint.setStrokeWidth(mPaintWidth);
    }

    /**
     * 是否已经签过名
     */
    public boolean getTouched() {
        return mIsTouched;
    }

    /**
     * 签名的位图（与控件同大），控件尚未布局时为 null
     */
    public Bitmap getBitMap() {
        // Returns the live cache bitmap itself; a later size change recycles it and replaces it
        // with a new one.
        return mCacheBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes keep the old bitmap, so save and getBitMap still see the last non-empty
        // content.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = mCacheBitmap;
        mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(mCacheBitmap);
        // The new bitmap is filled with the background color first; with the default transparent
        // color it starts fully clear.
        mCacheCanvas.drawColor(mBackColor);
        // 尺寸变化时保留已写的笔迹
        if (old != null) {
            // Old pixels are drawn at the origin. Shrinking crops the right and bottom edges;
            // growing leaves the new area in the background color.
            mCacheCanvas.drawBitmap(old, 0, 0, null);
            // Recycled right after the copy; a bitmap obtained earlier from getBitMap is then no
            // longer usable.
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCacheBitmap != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
        }
        // 正在画的这一笔
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as scroll containers from taking over the gesture once it has
                // started.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastX = x;
                mLastY = y;
                mPath.reset();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a move or a finger up marks the pad as signed; a down alone does not.
                mIsTouched = true;
                // 用二次贝塞尔曲线连接，线条更平滑
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // 只点一下也算一笔
                mPath.lineTo(x, y);
                mIsTouched = true;
                // Null until the first non-empty size change; strokes made before then are
                // dropped.
                if (mCacheCanvas != null) {
                    mCacheCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is still committed, but by itself it does not set mIsTouched.
                if (mCacheCanvas != null) {
                    mCacheCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                break;
        }
        // Redraws on every event so the in-progress path follows the finger.
        invalidate();
        return true;
    }

    /**
     * 清空签名
     */
    public void clear() {
        // Before the first layout there is nothing to clear, and mIsTouched is left unchanged.
        if (mCacheCanvas != null) {
            mIsTouched = false;
            mCacheBitmap.eraseColor(mBackColor);
            mPath.reset();
            invalidate();
        }
    }

    /**
     * 保存签名为 PNG
     *
     * @param path       保存路径
     * @param clearBlank 是否去掉四周空白
     * @param blank      去空白后四周保留的边距（px）
     */
    public void save(String path, boolean clearBlank, int blank) throws IOException {
        // Writes nothing when the view has never had a non-empty size.
        if (mCacheBitmap == null) {
            return;
        }
        Bitmap bitmap = mCacheBitmap;
        if (clearBlank) {
            bitmap = clearBlank(mCacheBitmap, blank);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] buffer = bos.toByteArray();
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are created first; if they still do not exist, the
        // FileOutputStream below throws.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(buffer);
        } finally {
            // The stream is closed even when write throws, and the exception still reaches the
            // caller.
            out.close();
        }
        // Only a cropped copy is recycled. clearBlank returns the cache bitmap itself when there
        // is no ink, and this check covers that case too.
        if (bitmap != mCacheBitmap) {
            bitmap.recycle();
        }
    }

    /**
     * 去掉位图四周与背景色相同的空白，四周留 blank 像素
     */
    private Bitmap clearBlank(Bitmap bp, int blank) {
        int width = bp.getWidth();
        int height = bp.getHeight();
        // One row buffer is reused for every row, so memory stays at width ints instead of width
        // times height.
        int[] pixels = new int[width];
        // left starts at width and right at -1, so the first ink pixel sets both.
        int top = -1, bottom = -1, left = width, right = -1;
        for (int y = 0; y < height; y++) {
            bp.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Uses an exact match against mBackColor, so any pixel not exactly that color,
                // antialiased stroke edges included, counts as ink.
                if (pixels[x] != mBackColor) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                }
            }
        }
        // 没有笔迹时原样返回
        if (top < 0) {
            return bp;
        }
        if (blank < 0) {
            blank = 0;
        }
        left = Math.max(0, left - blank);
        top = Math.max(0, top - blank);
        right = Math.min(width - 1, right + blank);
        bottom = Math.min(height - 1, bottom + blank);
        // Example: ink spanning x 40..59 and y 10..19 in a 100x50 bitmap, with blank 5, gives left
        // 35, right 64, top 5 and bottom 24, so the crop is 30x20.
        return Bitmap.createBitmap(bp, left, top, right - left + 1, bottom - top + 1);
    }
}
