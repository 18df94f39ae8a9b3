/*
 * Callbacks for a pull-down refresh and for loading more at the list's end.
 */
package com.dalnevio.chinatrainsV2.view;

public interface OnRefreshListener {
    /**
     * 当下拉刷新的时候执行的操作
     */
    void onDownPullRefresh();

    /**
     *   滑动到最后一项的时候要做的操作
     */

    void onLoadingMore();
}
