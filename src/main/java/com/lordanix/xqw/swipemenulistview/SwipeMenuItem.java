/*
 * Settings for one swipe-menu entry: the background and icon drawables and a width in pixels that
 * SwipeMenu adds up.
 */
package com.lordanix.xqw.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单中的一项：背景、居中的图标和宽度（像素）
 */
public class SwipeMenuItem {

	private Context mContext;
	private Drawable background;
	private Drawable icon;
	/**
	 * The width stays 0 unless setWidth is called, and then the item adds nothing to the menu
	 * width.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setIcon(int resId) {
		// The resource is turned into a Drawable right away through the stored Context.
		this.icon = mContext.getResources().getDrawable(resId);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	Drawable getBackground() {
		return background;
	}

	Drawable getIcon() {
		return icon;
	}

	int getWidth() {
		return width;
	}
}
