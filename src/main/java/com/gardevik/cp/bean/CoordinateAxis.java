/*
 * Serializable position of an issue on a drawing: a zero-based page index and x and y kept as
 * strings.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 问题在图纸上的位置：页码(从 0 开始)和页面上的 x、y 坐标(文字形式，由服务端的数值转来)
 */
public class CoordinateAxis implements Serializable {

    private int page;
    /**
     * Kept as text, so any arithmetic on a coordinate needs parsing first.
     */
    private String locationX;
    private String locationY;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getLocationX() {
        return locationX;
    }

    public void setLocationX(String locationX) {
        this.locationX = locationX;
    }

    public String getLocationY() {
        return locationY;
    }

    public void setLocationY(String locationY) {
        this.locationY = locationY;
    }
}
