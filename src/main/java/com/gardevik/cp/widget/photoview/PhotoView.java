/*
 * Draws the image through a matrix made of two parts: a base part that fits the image centered in
 * the padded view, and a supplementary part holding the user's zoom and pan. Nothing changes until
 * enable() switches to MATRIX scale type. After that, each new image, resize, pinch, drag or
 * double tap updates the supplementary part. checkAndDisplayMatrix then keeps the image centered
 * or edge to edge and applies base followed by supplementary. onTouchEvent feeds every event to a
 * scale detector and a gesture detector.
 */
package com.gardevik.cp.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放查看的图片控件：{@link #enable()} 后图片按控件大小居中适配，可双指缩放、拖动，
 * 双击在原始大小与放大之间切换，单击触发 OnClickListener。
 */
public class PhotoView extends ImageView {

    /**
     * Zoom limits are scales of the supplementary matrix relative to the fitted size, so 1 means
     * fitted.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 4.0f;

    private boolean mEnabled = false;
    /** 图片适配控件（居中完整显示）的矩阵 */
    private final Matrix mBaseMatrix = new Matrix();
    /** 用户缩放、拖动的矩阵 */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused result of base then supplementary, rebuilt on each getDrawMatrix call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch array for reading matrix values without allocating.
     */
    private final float[] mMatrixValues = new float[9];
    private final RectF mDisplayRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // factor is the change since the last scale event. A factor that pushes further
                // out of range is dropped: at or above MAX_SCALE only shrinking passes, and at or
                // below MIN_SCALE only growing passes.
                float factor = detector.getScaleFactor();
                // 限制在最小、最大倍数之间
                if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
                    // The last step is clamped: scale 3.5 with factor 1.2 would give 4.2, so
                    // factor becomes 4 / 3.5 ≈ 1.14 and the scale lands on MAX_SCALE.
                    if (scale * factor < MIN_SCALE) {
                        factor = MIN_SCALE / scale;
                    } else if (scale * factor > MAX_SCALE) {
                        factor = MAX_SCALE / scale;
                    }
                    mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    checkAndDisplayMatrix();
                }
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a pinch so the two don't both move the matrix.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are the previous position minus the current one, hence the
                // negation.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only confirmed single taps click, so a double tap does not also fire the click
                // listener.
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 双击：未放大时放大到 MID_SCALE，已放大时还原
                float scale = getScale();
                // Example: at scale 1 the target is 2 and the factor is 2; at scale 3 the target
                // is 1 and the factor is 1/3, scaled around the tap point.
                float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
                float factor = target / scale;
                mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                checkAndDisplayMatrix();
                return true;
            }
        });
    }

    /**
     * 开启缩放
     */
    public void enable() {
        mEnabled = true;
        // ImageView applies setImageMatrix only with MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // resetMatrix returns at once while mEnabled is false, including any call made during the
        // superclass constructor.
        super.setImageDrawable(drawable);
        // 换图后按新图重新适配
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // A size change refits the image and drops any zoom, since the base matrix depends on the
        // view size.
        if (changed) {
            resetMatrix();
        }
        return changed;
    }

    private void resetMatrix() {
        if (!mEnabled) {
            return;
        }
        // Zoom and pan are discarded on every reset.
        mSuppMatrix.reset();
        updateBaseMatrix();
        checkAndDisplayMatrix();
    }

    /**
     * 图片居中完整显示
     */
    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the first layout the size is 0, so the base stays identity until setFrame resets
        // again with a real size.
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, dw, dh);
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        // CENTER scales evenly to fit the whole image and centers it: 400×200 into 200×200 gives
        // scale 0.5, an image 100 high, 50 down from the top.
        mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    private float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // X scale alone stands for zoom because the supplementary matrix only gets uniform scales
        // and translations.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * 限制图片不被拖出控件：图片比控件小时居中，比控件大时边缘不留空
     */
    private void checkAndDisplayMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // The mapped rect is in content-area coordinates, matching the padded view sizes
            // below.
            getDrawMatrix().mapRect(mDisplayRect);
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0, dy = 0;
            // Example for height: a view 1000 high and an image 600 tall at top 100 give dy = 200
            // - 100 = 100, centering it; an image 1500 tall at top 50 gets dy = -50, so no gap
            // shows above.
            if (mDisplayRect.height() <= viewHeight) {
                dy = (viewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
            } else if (mDisplayRect.top > 0) {
                dy = -mDisplayRect.top;
            } else if (mDisplayRect.bottom < viewHeight) {
                dy = viewHeight - mDisplayRect.bottom;
            }
            if (mDisplayRect.width() <= viewWidth) {
                dx = (viewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
            } else if (mDisplayRect.left > 0) {
                dx = -mDisplayRect.left;
            } else if (mDisplayRect.right < viewWidth) {
                dx = viewWidth - mDisplayRect.right;
            }
            mSuppMatrix.postTranslate(dx, dy);
        }
        // Applied even without a drawable, so the view always shows the current matrices.
        setImageMatrix(getDrawMatrix());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled || getDrawable() == null) {
            // Until enabled, or while empty, touches get ImageView's normal handling, including
            // clicks.
            return super.onTouchEvent(event);
        }
        // 放大时不让父控件拦截拖动
        if (getParent() != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture on down: when zoomed in the drag stays here, and at fitted
            // size the parent may still intercept.
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always consumed so the detectors see the whole gesture; clicks come only through
        // onSingleTapConfirmed.
        return true;
    }
}
