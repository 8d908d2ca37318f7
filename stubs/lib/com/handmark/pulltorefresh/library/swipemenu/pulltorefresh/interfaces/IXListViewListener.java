// Stand-in for the pull-to-refresh library's XListView listener (custom swipe-menu fork of
// com.handmark.pulltorefresh), which can't be had. Only the members the app uses.
package com.handmark.pulltorefresh.library.swipemenu.pulltorefresh.interfaces;

public interface IXListViewListener {

    /** The list was pulled down far enough at its top. */
    void onRefresh();

    /** The list was pulled up at its end, or its "more" footer was tapped. */
    void onLoadMore();
}
