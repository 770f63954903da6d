/*
 * Performs one HTTP request on a worker thread, records the bytes it moved as traffic, and hands
 * the body back through an HttpCallback. A caller builds the task with a context and callback,
 * sets the request info and any headers, then submits it, for instance through
 * ConnectionManager.commitSession. run writes the optional body, reads a 200 response, stores
 * traffic via DatabaseController, then posts the body to a Handler so onPostExecute runs on the
 * thread that constructed the task.
 */
package com.lordanix.xqw.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.utils.CStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hachi.net.URL;
import org.hachi.net.www.protocol.http.HachiHttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpTask implements Runnable {
	private static final String TAG = "AsyncHttpTask";
	private String httpAction = "POST";
	private String httpCharset = "UTF-8";
	/**
	 * Headers copied onto the connection in run; only the two-argument constructor creates this
	 * map, so setRequestProperty needs that constructor.
	 */
	private Map<String, String> requestPropertys = null;
	private HttpRequsetInfo httpRequsetInfo;
	private boolean isCancelled;
	private Context context;
	private HttpCallback<?> httpCallback;

	public AsyncHttpTask() {

	}

	public AsyncHttpTask(Context context, HttpCallback<?> httpCallback) {
		this.context = context;
		this.httpCallback = httpCallback;
		requestPropertys = new HashMap<String, String>();

	}
	
	public void setHttpAction(String httpAction) {
		this.httpAction = httpAction;
	}

	public void setHttpCharset(String httpCharset) {
		this.httpCharset = httpCharset;
	}

	public void setRequestProperty(String field, String value) {
		requestPropertys.put(field, value);
	}

	public void setHttpRequsetInfo(HttpRequsetInfo httpRequsetInfo){
		this.httpRequsetInfo = httpRequsetInfo;
	}
	
 
	
	@Override
	public void run() {
		HachiHttpURLConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		byte [] bytes=null;
		long bytesLength=0;
		try {
			URL url = new URL(httpRequsetInfo.url);
			
			if (Network.isNetworkCmWap) {
				java.net.Proxy proxy = new java.net.Proxy(
						java.net.Proxy.Type.HTTP, new InetSocketAddress(
								"10.0.0.172", 80));
				// 打开GPRS接入点连接
				connection = (HachiHttpURLConnection) url.openConnection(proxy);

			} else {
				connection = (HachiHttpURLConnection) url.openConnection();
			}
			// Both timeouts are 60000 ms, so a stalled connect or read fails after one minute and
			// ends as onLoadFail.
			int OUT_TIME = 60000;
			connection.setReadTimeout(OUT_TIME);
			connection.setConnectTimeout(OUT_TIME);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Charset", httpCharset);
			connection.setRequestMethod(httpAction);
			Set<String> keys = requestPropertys.keySet();
			for (String field : keys) {
				connection.setRequestProperty(field, requestPropertys.get(field));
			}
			// The body is sent only when outputBuffer is set; its length is added to the
			// connection's byte counter by hand, alongside the response size below.
			if (httpRequsetInfo.outputBuffer != null) {
				out = connection.getOutputStream();
				out.write(httpRequsetInfo.outputBuffer);
				
				connection.http.bytesLength += httpRequsetInfo.outputBuffer.length;
			}

			// Any status other than 200 leaves bytes null, which later reaches the callback as
			// onLoadFail.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				bytes = CStream.input2Byte(in);
				
				connection.http.bytesLength += bytes.length;
			}
			//让统计消耗流量
			bytesLength=connection.http.bytesLength;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure skips the bytesLength assignment above, so the traffic saved below
			// counts 0 bytes.
			bytes = null;
		}finally {
			if (out != null) {
				try {
				out.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
				in.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		String nowTime=null;
		// Bodies from URLs ending in .jpg are not parsed; otherwise the body must be JSON with a
		// nowTime string, and a parse failure just leaves nowTime null.
		if (!httpRequsetInfo.url.endsWith(".jpg") && bytes != null) {
			try {
				String jsonString=new String(bytes,"utf-8");
				JSONObject json = new JSONObject(jsonString);
				nowTime = json.getString("nowTime");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Without a server time the value stored by TimeOperation.saveTime is used; if neither
		// exists no traffic row is written.
		if (nowTime==null && context!=null) {
			nowTime = TimeOperation.read(context);
		}
		
		if (nowTime != null) {
			DatabaseController dbc = DatabaseController.getInstance(context);

			// Traffic is tagged 0 when Network.isGprsState reports true and 1 otherwise.
			if (Network.isGprsState(context)) {
				dbc.saveTraffic(0, nowTime, bytesLength);
			} else {
				dbc.saveTraffic(1, nowTime, bytesLength);
			}

		}
		
		Message msg = handler.obtainMessage(0);
		msg.obj = bytes;
		handler.sendMessage(msg);
	}

	/**
	 * A cancelled task drops the result, and clearing httpCallback makes delivery happen at most
	 * once per task.
	 */
	protected void onPostExecute(byte[] result) {
		if (isCancelled)
			return;
		if (httpCallback != null) {
			
			if (result==null) 
				httpCallback.onLoadFail();
			else 
				httpCallback.onLoad(result);
			httpCallback = null;
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Only suppresses delivery in onPostExecute; the request itself still runs to the end.
	 */
	public void cancel(boolean cancelled) {
		isCancelled = cancelled;
	}
	public boolean isCancelled() {
		return isCancelled;
	}
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPostExecute((byte[])msg.obj);
		}
	};
}
