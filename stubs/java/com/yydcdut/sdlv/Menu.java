// Stand-in for SlideAndDragListView (com.yydcdut.sdlv): the buttons an item shows when slid open.
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public final class Menu {
    /** What onMenuItemClick returns: leave the item open. */
    public static final int ITEM_NOTHING = 0;
    /** ... close the item. */
    public static final int ITEM_SCROLL_BACK = 1;
    /** ... close the item and report it deleted (OnItemDeleteListener). */
    public static final int ITEM_DELETE_FROM_BOTTOM_TO_TOP = 2;

    private final List<MenuItem> leftItems = new ArrayList<MenuItem>();
    private final List<MenuItem> rightItems = new ArrayList<MenuItem>();
    private final int menuViewType;

    /**
     * @param wannaOver       whether the item slides over its buttons (the stand-in always shows
     *                        them beside the item)
     * @param wannaTransverse whether the item can be slid at all
     */
    public Menu(boolean wannaOver, boolean wannaTransverse) {
        this.menuViewType = 0;
    }

    /** The adapter view type this menu belongs to. */
    public int getMenuViewType() {
        return menuViewType;
    }

    public void addItem(MenuItem menuItem) {
        if (menuItem.direction == MenuItem.DIRECTION_LEFT) {
            leftItems.add(menuItem);
        } else {
            rightItems.add(menuItem);
        }
    }

    List<MenuItem> getMenuItems(int direction) {
        return direction == MenuItem.DIRECTION_LEFT ? leftItems : rightItems;
    }
}
