/*
 * Sends GET or POST requests on a shared three-thread daemon pool and reports back on the main
 * thread. get adds the parameters to the query string; post always sends a body, form-encoded, or
 * multipart when files were added. send posts onStart, then queues request, which writes the body,
 * checks the status, reads the body while posting onLoading progress, and finally posts onSuccess
 * with the UTF-8 text or onFailure. All callbacks go through one main-thread handler in that
 * order.
 */
package com.lordanix.xqw.afinalhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步 HTTP 请求: 在后台线程中用 HttpURLConnection 发送请求, 在主线程上回调 AjaxCallBack。
 * 响应体按 UTF-8 解码成 String 交给 onSuccess。
 */
public class FinalHttp {
	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 10 * 1000;
	private static final int BUFFER_SIZE = 4096;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		// Numbers the threads from 1 so each has a distinct name, e.g. "FinalHttp #1".
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalHttp #" + mCount.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	};
	/**
	 * Shared by all instances: at most three requests run at once and the rest wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, sThreadFactory);

	/**
	 * Bound to the main looper, so an instance may be created on any thread and its callbacks
	 * still run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FinalHttp() {
	}

	/** GET 请求, 参数拼接在 url 的查询串上 */
	public <T> void get(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		if (params != null) {
			String paramString = params.getParamString();
			if (paramString.length() > 0) {
				// Joins with "?" or "&" depending on whether the url already has a query; e.g.
				// "a?x=1" plus "y=2" gives "a?x=1&y=2". File parameters are ignored for GET.
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + paramString;
			}
		}
		send("GET", url, null, callBack);
	}

	/**
	 * POST 请求: 表单编码(application/x-www-form-urlencoded, UTF-8);
	 * 参数中有文件时用 multipart/form-data。
	 */
	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		// A missing params object becomes an empty one, so a POST always writes a body, which is
		// empty when there are no parameters.
		send("POST", url, params != null ? params : new AjaxParams(), callBack);
	}

	private <T> void send(final String method, final String url, final AjaxParams params,
			final AjaxCallBack<T> callBack) {
		// Posted before the request is queued, and the worker posts its later callbacks to the
		// same main-thread queue, so onStart always arrives first.
		handler.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		executor.execute(new Runnable() {
			public void run() {
				// callBack must not be null; it is used without a check on both the main thread
				// and the worker.
				request(method, url, params, callBack);
			}
		});
	}

	/** 在后台线程中执行 */
	@SuppressWarnings("unchecked")
	private <T> void request(String method, String url, AjaxParams params, final AjaxCallBack<T> callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			if (params != null) {
				// Only POST passes params, so a GET never opens the output stream.
				conn.setDoOutput(true);
				if (params.hasFiles()) {
					writeMultipart(conn, params);
				} else {
					byte[] body = params.getParamString().getBytes(CHARSET);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
				}
			}

			// This call sends the request if it has not been sent yet. A connection failure throws
			// IOException here, which ends in onFailure with errorNo 0.
			final int code = conn.getResponseCode();
			// Any status from 300 upward counts as a failure, including redirects the connection
			// did not follow; the status is passed on as errorNo.
			if (code >= 300) {
				final String message = conn.getResponseMessage();
				postFailure(callBack, new IOException("HTTP " + code + " " + message), code, message);
				return;
			}
			InputStream in = conn.getInputStream();
			final String result;
			try {
				// getContentLength returns -1 when the server gives no length, so onLoading then
				// receives count -1.
				result = readBody(in, conn.getContentLength(), new EntityCallBack() {
					// Runs on the worker thread; each chunk read posts its own onLoading call to
					// the main thread.
					public void callBack(final long count, final long current, boolean loading) {
						handler.post(new Runnable() {
							public void run() {
								callBack.onLoading(count, current);
							}
						});
					}
				});
			} finally {
				in.close();
			}
			handler.post(new Runnable() {
				public void run() {
					// The body is always a String, so a callback declared with any other T fails
					// with ClassCastException when onSuccess runs.
					callBack.onSuccess((T) result);
				}
			});
		} catch (IOException e) {
			// Connect, write, read and malformed-URL errors all land here and are reported with
			// errorNo 0; runtime exceptions are not caught.
			postFailure(callBack, e, 0, e.getMessage());
		} finally {
			if (conn != null) {
				// Disconnects on every path, including the early return after an error status.
				conn.disconnect();
			}
		}
	}

	private <T> void postFailure(final AjaxCallBack<T> callBack, final Throwable t, final int errorNo,
			final String strMsg) {
		handler.post(new Runnable() {
			public void run() {
				callBack.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/** 读取响应体, 每读一块通过 entityCallBack 报告进度, 读完后 loading 为 false */
	private String readBody(InputStream in, long count, EntityCallBack entityCallBack) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		long current = 0;
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			current += len;
			entityCallBack.callBack(count, current, true);
		}
		// One more report after the stream ends; e.g. a 10,000-byte body read in full 4096-byte
		// chunks reports 4096, 8192, 10000 and then 10000 again.
		entityCallBack.callBack(count, current, false);
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String(out.toByteArray(), CHARSET);
	}

	/** multipart/form-data: 先写文本参数, 再写文件 */
	private void writeMultipart(HttpURLConnection conn, AjaxParams params) throws IOException {
		// The boundary is built from the current time in milliseconds. Each part begins with "--"
		// plus the boundary, and the body ends with the boundary followed by "--".
		String boundary = "----FinalHttp" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
			out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
			out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n").getBytes(CHARSET));
			out.write(("Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n").getBytes(CHARSET));
			out.write(entry.getValue().getBytes(CHARSET));
			out.write("\r\n".getBytes(CHARSET));
		}
		byte[] buffer = new byte[BUFFER_SIZE];
		for (Map.Entry<String, File> entry : params.fileParams.entrySet()) {
			File file = entry.getValue();
			out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
			out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\n").getBytes(CHARSET));
			// Every file is sent as generic binary, whatever its extension.
			out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(CHARSET));
			InputStream in = new FileInputStream(file);
			try {
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(CHARSET));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		// Closing the stream completes the body; request reads the response afterwards.
		out.close();
	}
}
