/*
 * Callback that reports a transfer's total and current progress and whether it is still loading.
 */
package com.lordanix.xqw.afinalhttp;

/**
 * 下载回调  
 */
public interface EntityCallBack {
     
	public void callBack(long count,long current,boolean loading);

}
