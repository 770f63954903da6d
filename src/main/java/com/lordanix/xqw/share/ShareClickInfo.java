/*
 * Reports one share action to the server. The constructor stores the shared content, a channel
 * code and a type. shareRequest reads the user id, terminal id and nickname from the SZXQWConfig
 * preferences, packs them with those values into a JSON body and submits it through
 * ConnectionManager as an AsyncHttpTask. MyFaverateListener receives the reply, and none of its
 * handlers act on it. Calling shareRequest again cancels the task kept from the previous call
 * before a new one starts.
 */
package com.lordanix.xqw.share;

import android.content.Context;

import com.lordanix.xqw.R;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录分享明细
 * 
 */
public class ShareClickInfo {
	/**
	 * Task from the most recent shareRequest call, kept so that a repeat call can cancel it.
	 */
	private AsyncHttpTask voteTask;
	private String shareContent;
	private String shareChannel;
	private String type;

	public ShareClickInfo(String shareContent, String shareChannel,String type) {
		this.shareContent = shareContent;
		this.shareChannel = shareChannel;
		this.type = type;
	}

	public void shareRequest(Context context) {
		// Cancel the request started by an earlier call before this object replaces it.
		if (voteTask != null) {
			voteTask.cancel(true);
			voteTask = null;
		}
		// Each preference lookup passes an empty string as its default.
		final String _userid = PreferenceUtil.getValue(context, "SZXQWConfig",
				context.getString(R.string._userid), "");
		final String _userterminalid = PreferenceUtil.getValue(context, "SZXQWConfig",
                context.getString(R.string._userterminalid), "");
		final String _nickName = PreferenceUtil.getValue(context, "SZXQWConfig",
                context.getString(R.string._nickName), "");
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("userId", _userid);
			jsObj.put("phone", _userterminalid);
			jsObj.put("nickName", _nickName);
			jsObj.put("shareContent", shareContent);
			// The channel code is sent as the display label chosen by getshareChannel, not as the
			// raw code.
			jsObj.put("shareChannel", getshareChannel(shareChannel));
			jsObj.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String loadUrl = Constants.DOMAIN + "api/saveShareRecord?apiKey="
				+ "YOUR_API_KEY";
		voteTask = new AsyncHttpTask(context, new MyFaverateListener());
		HttpRequsetInfo httpRequsetInfo = new HttpRequsetInfo();
		httpRequsetInfo.url = loadUrl;
		// The JSON text becomes the request body, encoded with the platform default charset by
		// getBytes().
		httpRequsetInfo.outputBuffer = jsObj.toString().getBytes();
		voteTask.setHttpRequsetInfo(httpRequsetInfo);
		ConnectionManager.getInstance().commitSession(voteTask);
	}

	/**
	 * 解析处理
	 * 
	 */
	public class MyFaverateListener implements HttpCallback<String> {
		@Override
		public String onLoad(byte[] result) {
			// The reply is decoded with the platform default charset, and evalJson does nothing
			// with it, so onLoad always returns an empty string.
			String jsonStr = new String(result);
			try {
				evalJson(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onUnLoad(String t) {
		}

		@Override
		public void onLoadFail() {
		}

		private void evalJson(String jsonStr) throws JSONException {
		}
	}

	/**
	 * Maps a channel code to its display label by exact, case-sensitive match. An unknown code
	 * such as "EMAIL" is returned unchanged, and a null channel throws NullPointerException at the
	 * first equals call.
	 */
	private String getshareChannel(String channel) {
		String result = channel;
		if (channel.equals("SMS")) {
			result = "短信";
		} else if (channel.equals("QQ")) {
			result = "QQ好友";
		} else if (channel.equals("WEIXIN_CIRCLE")) {
			result = "朋友圈";
		} else if (channel.equals("WEIXIN")) {
			result = "微信";
		} else if (channel.equals("QZONE")) {
			result = "QQ空间";
		} else if (channel.equals("TENCENT")) {
			result = "腾讯微博";
		} else if (channel.equals("SINA")) {
			result = "新浪微博";
		}
		return result;
	}
}
