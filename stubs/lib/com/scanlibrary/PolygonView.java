// Stand-in for the document-scanner library (com.scanlibrary), which needs native OpenCV code and
// is not served. Only the members the app calls. Plain own code: a View showing the four corners
// of the document as a quadrilateral with round handles, which the user can drag. Points are in
// the coordinates of the picture under the view; the caller makes the view the picture's size plus
// a margin of 16dp (the library's scanPadding) on every side, and the points are drawn that far in.
package com.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the outline and the four corner handles on its own canvas, and only the corners can be
 * dragged; the library's view is a FrameLayout with a draggable image at each corner and at each
 * edge midpoint.
 */
public class PolygonView extends View {

    /** 角点序号：0 左上，1 右上，2 左下，3 右下 */
    private final PointF[] corners = new PointF[4];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float margin;
    private int dragging = -1;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        linePaint.setColor(Color.rgb(0x3F, 0x9B, 0xE8));
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        linePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.rgb(0x3F, 0x9B, 0xE8));
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置四个角点（序号 0–3）；不是四个点时不变
     */
    public void setPoints(Map<Integer, PointF> pointFMap) {
        if (pointFMap == null || pointFMap.size() != 4) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            PointF p = pointFMap.get(i);
            if (p == null) {
                return;
            }
        }
        for (int i = 0; i < 4; i++) {
            PointF p = pointFMap.get(i);
            corners[i] = new PointF(p.x, p.y);
        }
        invalidate();
    }

    /**
     * 当前的角点（按位置排好序号）
     */
    public Map<Integer, PointF> getPoints() {
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (PointF p : corners) {
            if (p != null) {
                points.add(new PointF(p.x, p.y));
            }
        }
        return getOrderedPoints(points);
    }

    /**
     * 按相对中心的位置给点编号：0 左上，1 右上，2 左下，3 右下。
     * 落在中心线上的点得不到编号，放在 -1 下。
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
        Map<Integer, PointF> ordered = new HashMap<Integer, PointF>();
        if (points == null || points.isEmpty()) {
            return ordered;
        }
        float cx = 0;
        float cy = 0;
        for (PointF p : points) {
            cx += p.x / points.size();
            cy += p.y / points.size();
        }
        for (PointF p : points) {
            int index = -1;
            if (p.x < cx && p.y < cy) {
                index = 0;
            } else if (p.x > cx && p.y < cy) {
                index = 1;
            } else if (p.x < cx && p.y > cy) {
                index = 2;
            } else if (p.x > cx && p.y > cy) {
                index = 3;
            }
            ordered.put(index, p);
        }
        return ordered;
    }

    /**
     * 四个角各有一个点才是有效的四边形
     */
    public boolean isValidShape(Map<Integer, PointF> pointFMap) {
        if (pointFMap == null || pointFMap.size() != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!pointFMap.containsKey(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (corners[0] == null) {
            return;
        }
        int[] outline = {0, 1, 3, 2, 0};
        for (int i = 0; i < 4; i++) {
            PointF a = corners[outline[i]];
            PointF b = corners[outline[i + 1]];
            canvas.drawLine(a.x + margin, a.y + margin, b.x + margin, b.y + margin, linePaint);
        }
        for (PointF p : corners) {
            canvas.drawCircle(p.x + margin, p.y + margin, margin / 2, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (corners[0] == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX() - margin;
        float y = event.getY() - margin;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = -1;
                float best = margin * 2;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(corners[i].x - x, corners[i].y - y);
                    if (d <= best) {
                        best = d;
                        dragging = i;
                    }
                }
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    float maxX = Math.max(0, getWidth() - 2 * margin);
                    float maxY = Math.max(0, getHeight() - 2 * margin);
                    corners[dragging].set(Math.min(Math.max(x, 0), maxX), Math.min(Math.max(y, 0), maxY));
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging >= 0;
                dragging = -1;
                return was;
            default:
                return super.onTouchEvent(event);
        }
    }
}
