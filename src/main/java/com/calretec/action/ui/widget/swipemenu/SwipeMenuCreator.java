/*
 * Callback that fills an empty SwipeMenu with the items for a row.
 */
package com.calretec.action.ui.widget.swipemenu;

/**
 * 为列表的每一行填充滑动菜单的菜单项。
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
