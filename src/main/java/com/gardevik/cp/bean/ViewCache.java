/*
 * Caches one view and fixed-size arrays of its child ImageViews, TextViews and Buttons so they can
 * be fetched by index rather than looked up again. The arrays come from the constructor and are
 * never resized; each add method overwrites a slot and each size method returns an array's length.
 */
package com.gardevik.cp.bean;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
    private View view;

    private ImageView[] imageViews;
    private TextView[] textViews;
    private Button[] buttons;

    /**
     * Arrays are kept by reference, not copied; a null array makes the matching get, add and size
     * calls throw NullPointerException.
     */
    public ViewCache(View view, ImageView[] imageViews, TextView[] textViews,
                     Button[] buttons) {
        super();
        this.view = view;
        this.imageViews = imageViews;
        this.textViews = textViews;
        this.buttons = buttons;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Any index outside 0 to getImageViewsSize() minus 1 throws ArrayIndexOutOfBoundsException;
     * the same holds for text views and buttons.
     */
    public ImageView getImageView(int index) {
        return imageViews[index];
    }

    public void addImageView(int index, ImageView imageView) {
        this.imageViews[index] = imageView;
    }

    public TextView getTextView(int index) {
        return textViews[index];
    }

    public void addTextView(int index, TextView textView) {
        this.textViews[index] = textView;
    }

    public Button getButton(int index) {
        return buttons[index];
    }

    public void addButton(int index, Button button) {
        this.buttons[index] = button;
    }

    public int getImageViewsSize() {
        return imageViews.length;
    }

    public int getTextViewsSize() {
        return textViews.length;
    }

    public int getButtonsSize() {
        return buttons.length;
    }
}
