package com.lordanix.xqw.refreshview.base;

/**
 * 上拉加载的footer接口
 *
 */
public interface XRefreshFooterViewBase {
}
