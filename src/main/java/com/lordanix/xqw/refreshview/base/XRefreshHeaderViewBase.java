package com.lordanix.xqw.refreshview.base;

import com.lordanix.xqw.refreshview.XRefreshViewState;

/**
 * 属性于头部下拉的方法
 * 
 */
public interface XRefreshHeaderViewBase {
	/**
	 * @Title: setState
	 * @Description: 设置状态
	 * @param state
	 * @return void
	 */
	void setState(XRefreshViewState state);

	/**
	 * @Title: setRefreshTime
	 * @Description: 设置刷新的时间
	 * @param time
	 * @return void
	 */
	void setRefreshTime(long time);

	/**
	 * 获取header的高度.
	 */
	int getHeaderContentHeight();
}
