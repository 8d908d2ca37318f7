// Stand-in for the pull-to-refresh library's swipe menu creator (custom swipe-menu fork of
// com.handmark.pulltorefresh), which can't be had. Only the members the app uses.
package com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces;

import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;

public interface SwipeMenuCreator {

    /** Fills the menu of one list row. */
    void create(SwipeMenu menu);
}
