package com.gardevik.swipeMenu.lib;

/**
 * 为列表的每一行创建侧滑菜单
 */
public interface SwipeMenuCreator {

    /**
     * 往 menu 中添加菜单项
     */
    void create(SwipeMenu menu);
}
