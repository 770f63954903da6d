package com.lordanix.xqw.widget.listener;

/**
 * 流量柱状图数据更新完成的回调
 */
public interface OnTrafficInitedListener {

	/**
	 * @param dataWidth 每天一列的宽度(像素)
	 * @param sum 当月流量合计(M)
	 */
	public void OnTrafficInited(int dataWidth, float sum);
}
