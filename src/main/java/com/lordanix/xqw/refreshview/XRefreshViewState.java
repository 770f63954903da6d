package com.lordanix.xqw.refreshview;

/**
 * This desc is 下拉刷新的状态.
 * 
 * @ClassName: XRefreshViewState
 * 
 */
public enum XRefreshViewState {
	// 正在刷新
	STATE_REFRESHING, //
	// 默认
	STATE_NORMAL, //
	// 准备刷新
	STATE_READY, //
	//正在加载更多
	STATE_LOADING, //
}
