/*
 * Holds four text values for compositing an image onto a document page, each with a getter and
 * setter.
 */
package com.artifex.mupdfdemo;

public class TestEntity {

    /**
     * All four stay null until set. They are stored as strings with no parsing or range check.
     * Being public, they can also be written without the setters.
     */
    public String bitmapHeight;// 要合成的图片的高度
    public String docRelX;// 点与点x的距离比例值
    public String docRelY;// 点与点y的距离比例值
    public String docScale;// 页面缩放比例

    public String getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(String bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public String getDocRelX() {
        return docRelX;
    }

    public void setDocRelX(String docRelX) {
        this.docRelX = docRelX;
    }

    public String getDocRelY() {
        return docRelY;
    }

    public void setDocRelY(String docRelY) {
        this.docRelY = docRelY;
    }

    public String getDocScale() {
        return docScale;
    }

    public void setDocScale(String docScale) {
        this.docScale = docScale;
    }
}
