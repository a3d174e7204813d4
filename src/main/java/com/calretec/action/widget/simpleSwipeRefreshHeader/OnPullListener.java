package com.calretec.action.widget.simpleSwipeRefreshHeader;

import android.view.View;

/**
 * 下拉过程中头部的三个状态，参数是头部视图，由调用方更新它的图标和文字。
 */
public interface OnPullListener {
    /** 正在下拉，还没到可刷新的位置。 */
    void onPulling(View headView);

    /** 已拉过头部高度，松手即刷新。 */
    void onCanRefreshing(View headView);

    /** 开始刷新。 */
    void onRefreshing(View headView);
}
