/*
 * Edit text that draws a clear icon at its right end while it has focus and holds text, and
 * empties the text when a press lands in that area. The focus listener set in init keeps mIsFocus
 * current, and both onDraw and onTouchEvent read it. setWidthAndHeight optionally gives the drawn
 * icon its own size.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gardevik.cp.view.R;

public class CustomEditText extends EditText {

    /**
     * Only the listener from init updates this flag, so installing another focus listener on this
     * view would replace it and freeze the flag.
     */
    private boolean mIsFocus;
    private Bitmap mDeleteBitmap;
    //用来设置删除图标的宽高
    private int mDeleteWidth;
    /**
     * When both sizes are zero, the default square icon is used.
     */
    private int mDeleteHeight;


    public CustomEditText(Context context) {
        super(context);
        mDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.staff_head_deletetext_new);
        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.staff_head_deletetext_new);
        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.staff_head_deletetext_new);
        init(context);
    }

    /**
     * 初始化其他方法
     */
    private void init(Context context) {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mIsFocus = hasFocus;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!getText().toString().equals("") && mIsFocus) {
            int DELETE_IMAGE_WIDTH = getMeasuredWidth();
            int DELETE_IMAGE_HEIGHT = getMeasuredHeight();
            Rect rect;
            //设置了删除图标的宽高则按照新的宽高显示，否则使用默认的宽高
            if (mDeleteWidth == 0 && mDeleteHeight == 0) {
                // The default icon is a square as tall as the view, flush right; for example, a
                // 400x80 view gives rect (320,0,400,80).
                rect = new Rect(DELETE_IMAGE_WIDTH - DELETE_IMAGE_HEIGHT, 0, DELETE_IMAGE_WIDTH, DELETE_IMAGE_HEIGHT);
            } else {
                //设置紧靠editText的右侧
                rect = new Rect(DELETE_IMAGE_WIDTH - (DELETE_IMAGE_HEIGHT - mDeleteHeight) / 2 - mDeleteWidth, (DELETE_IMAGE_HEIGHT - mDeleteHeight) / 2, DELETE_IMAGE_WIDTH - (DELETE_IMAGE_HEIGHT - mDeleteHeight) / 2, (DELETE_IMAGE_HEIGHT - mDeleteHeight) / 2 + mDeleteHeight);
            }
            canvas.drawBitmap(mDeleteBitmap, null, rect, new Paint());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        int DELETE_IMAGE_WIDTH;
        int DELETE_IMAGE_HEIGHT;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            DELETE_IMAGE_WIDTH = getMeasuredWidth();
            DELETE_IMAGE_HEIGHT = getMeasuredHeight();
            x = event.getX();

            // The hit area is always the default square, the right-hand strip as wide as the view
            // is tall, whatever size setWidthAndHeight gave the drawn icon.
            if (mIsFocus && !getText().toString().equals("") && x > DELETE_IMAGE_WIDTH - DELETE_IMAGE_HEIGHT) {
                setText("");
            }
        }
        // The event still goes to the superclass, so cursor placement and keyboard handling
        // continue as usual.
        return super.onTouchEvent(event);
    }

    /**
     * 设置删除图标的高宽
     *
     * @param width
     * @param height
     */
    public void setWidthAndHeight(int width, int height) {
        // The new size only shows on the next draw, since no invalidate is requested here.
        this.mDeleteWidth = width;
        this.mDeleteHeight = height;
    }

}
