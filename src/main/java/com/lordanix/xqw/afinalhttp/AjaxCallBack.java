package com.lordanix.xqw.afinalhttp;

/**
 * 请求回调, FinalHttp 在主线程上依次调用: onStart, onLoading(读取响应时), 然后 onSuccess 或 onFailure。
 * 各方法默认什么都不做, 使用者按需覆盖。
 */
public class AjaxCallBack<T> {

	/** 请求开始前 */
	public void onStart() {
	}

	/**
	 * 读取响应体的进度
	 * 
	 * @param count
	 *            总长度, 服务器没给出长度时为 -1
	 * @param current
	 *            已读取的长度
	 */
	public void onLoading(long count, long current) {
	}

	/** 请求成功, t 为 UTF-8 解码的响应体 */
	public void onSuccess(T t) {
	}

	/**
	 * 请求失败
	 * 
	 * @param t
	 *            异常
	 * @param errorNo
	 *            HTTP 状态码, 连接失败时为 0
	 * @param strMsg
	 *            错误描述
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
