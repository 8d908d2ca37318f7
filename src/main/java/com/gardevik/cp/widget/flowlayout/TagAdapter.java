/*
 * Holds the list given at construction; TagFlowLayout reads its size and items and asks subclasses
 * for one view per item.
 */
package com.gardevik.cp.widget.flowlayout;

import android.view.View;

import java.util.List;

/**
 * TagFlowLayout 的数据源：每一项数据生成一个标签控件。
 */
public abstract class TagAdapter<T> {

    private List<T> mTagDatas;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    public int getCount() {
        // A null list counts as zero items.
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    /**
     * 生成第 position 项的标签控件
     */
    public abstract View getView(XCFlowLayout parent, int position, T t);
}
