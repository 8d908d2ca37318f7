// Stand-in for the pull-to-refresh library's SwipeMenu (custom swipe-menu fork of
// com.handmark.pulltorefresh), which can't be had. Only the members the app uses.
package com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
