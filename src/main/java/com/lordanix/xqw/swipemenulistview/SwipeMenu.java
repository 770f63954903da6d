/*
 * Holds one row's menu items in the order they were added and adds up their widths to size the
 * menu.
 */
package com.lordanix.xqw.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，菜单项从左到右排列；由 SwipeMenuCreator 填充
 */
public class SwipeMenu {

	/**
	 * The list is returned as is by getMenuItems, so callers see later additions.
	 */
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}

	/** 所有菜单项的总宽度 */
	int getWidth() {
		// The width is the plain sum of the item widths; an empty menu has width 0.
		int width = 0;
		for (SwipeMenuItem item : mItems) {
			width += item.getWidth();
		}
		return width;
	}
}
