// Stand-in for the pull-to-refresh library's swipe menu click listener (custom swipe-menu fork of
// com.handmark.pulltorefresh), which can't be had. Only the members the app uses.
package com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces;

import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;

public interface OnMenuItemClickListener {

    /**
     * @param position the row's position in the app's adapter (the refresh header not counted)
     * @param index    the tapped item's index in the menu
     */
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
