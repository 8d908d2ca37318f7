/*
 * Builds a vertical stack of white, shadowed text rows with 6 dp padding: a bold name, a time, and
 * a location row with an icon before its text. The setters are meant to be filled in before the
 * view is rendered to a bitmap. Sizes are given in pixels so the caller can scale them to the
 * target image. The location icon starts hidden at 0x0 and only appears once setLocationImg gets a
 * positive resource id and a positive size.
 */
package com.gardevik.cp.widget.watermask;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 拍照水印的内容：第一行工作空间名称，第二行时间，第三行定位图标和地点。
 * 文字为白色带阴影，字号、图标大小按像素设置（由调用方按图片大小算出）。
 * 通常不显示在界面上，而是用 {@link WaterMaskUtil#convertViewToBitmap(View)} 转成位图再画到照片上。
 */
public class WaterMaskView extends LinearLayout {

    private TextView tvWorkspaceName;
    private TextView tvTime;
    private ImageView ivLocation;
    private TextView tvLocation;

    public WaterMaskView(Context context) {
        super(context);
        init(context);
    }

    public WaterMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 6 dp converted for this display and truncated, e.g. 18 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        tvWorkspaceName = createText(context);
        tvWorkspaceName.getPaint().setFakeBoldText(true);
        addView(tvWorkspaceName);

        tvTime = createText(context);
        addView(tvTime);

        LinearLayout locationLayout = new LinearLayout(context);
        locationLayout.setOrientation(HORIZONTAL);
        locationLayout.setGravity(Gravity.CENTER_VERTICAL);
        ivLocation = new ImageView(context);
        ivLocation.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivLocation.setVisibility(View.GONE);
        // The 0x0 params are replaced in setLocationImg; while the icon is GONE it takes no space.
        locationLayout.addView(ivLocation, new LayoutParams(0, 0));
        tvLocation = createText(context);
        locationLayout.addView(tvLocation);
        addView(locationLayout);
    }

    private TextView createText(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        // Semi-transparent black shadow with radius 2, offset one pixel right and down.
        tv.setShadowLayer(2f, 1f, 1f, Color.argb(0x99, 0, 0, 0));
        // Without font padding, each line's height follows the text size more tightly.
        tv.setIncludeFontPadding(false);
        tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * 工作空间名称
     *
     * @param size 字号（px）
     */
    public void setWorkspceName(String name, float size) {
        tvWorkspaceName.setText(name);
        // Pixel units, so the size is not scaled by the display density.
        tvWorkspaceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 拍摄时间
     *
     * @param size 字号（px）
     */
    public void setTimeText(String time, float size) {
        tvTime.setText(time);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 地点
     *
     * @param size 字号（px）
     */
    public void setLocationText(String location, float size) {
        tvLocation.setText(location);
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 定位图标
     *
     * @param resId 图标资源，小于等于 0 时不显示图标
     * @param size  图标边长（px）
     */
    public void setLocationImg(int resId, int size) {
        // A zero or negative size also hides the icon, as well as a non-positive resource id.
        if (resId <= 0 || size <= 0) {
            ivLocation.setImageDrawable(null);
            ivLocation.setVisibility(View.GONE);
            return;
        }
        ivLocation.setImageResource(resId);
        // These are LinearLayout params from the addView call in init; setting them again triggers
        // a relayout. Size 40 gives a 40x40 icon with a 10 px gap before the text.
        LayoutParams lp = (LayoutParams) ivLocation.getLayoutParams();
        lp.width = size;
        lp.height = size;
        lp.rightMargin = size / 4;
        ivLocation.setLayoutParams(lp);
        ivLocation.setVisibility(View.VISIBLE);
    }
}
