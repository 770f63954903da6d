package com.lordanix.xqw.refreshview;

/**
 * 被装饰器修饰的view的类型.
 */
public enum XRefreshViewType {
	// 被装饰的类型为不可滑动的View(包含有滚动事件的复杂view)
	NOSCROLLVIEW,
	// 包含有滚动事件的复杂子类view.如ListView GridView ExpandableListView
	ABSLISTVIEW,
	SCROLLVIEW,
	WEBVIEW,
	NONE,
}
