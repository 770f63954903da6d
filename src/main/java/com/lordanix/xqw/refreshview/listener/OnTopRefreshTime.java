package com.lordanix.xqw.refreshview.listener;

/**
 * Lets the owner decide when the content counts as scrolled to the top.
 */
public interface OnTopRefreshTime {
	/**
	 * @Title: isTop
	 * @Description: 是否滑动到顶部
	 * @return true 到达顶部
	 */
	boolean isTop();
}
