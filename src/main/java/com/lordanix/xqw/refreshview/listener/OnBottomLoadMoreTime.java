package com.lordanix.xqw.refreshview.listener;

/**
 * Lets the owner decide when the content counts as scrolled to the bottom.
 */
public interface OnBottomLoadMoreTime {
	/**
	 * @Title: isBottom
	 * @Description: 是否滑动到底部
	 * @return true 到达底部
	 */
	boolean isBottom();
}
