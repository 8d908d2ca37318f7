package com.gardevik.cp.widget.wheelview;

/**
 * @Description: 滚轮选中项变化的回调
 */
public interface OnItemSelectedListener {

    /**
     * @param index 选中项在数据源中的位置
     */
    void onItemSelected(int index);
}
