package com.lordanix.xqw.utils;

import android.content.Context;

import com.lordanix.xqw.R;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告点击统计：用户点开一条广告（外部浏览器或应用内网页）时，把这次点击报给后台
 */
public class AdOnclickSum {

	private static AdOnclickSum instance;

	private AdOnclickSum() {
	}

	public static AdOnclickSum getInstance() {
		if (instance == null) {
			instance = new AdOnclickSum();
		}
		return instance;
	}

	/**
	 * 记录一次点击：url 为打开的地址，operType 为点击所在的位置（"1" 首页 …），id 为广告 id。
	 * 以 JSON 提交，回应不读
	 */
	public void saveAccount(Context context, String url, String operType, String id) {
		String userId = PreferenceUtil.getValue(context, "SZXQWConfig",
				context.getString(R.string._userid), "");
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("userId", userId);
			jsObj.put("url", url);
			jsObj.put("operType", operType);
			jsObj.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String loadUrl = Constants.DOMAIN + "api/saveAdClick?apiKey="
				+ "YOUR_API_KEY";
		AsyncHttpTask task = new AsyncHttpTask(context, new HttpCallback<String>() {

			@Override
			public String onLoad(byte[] result) {
				return "";
			}

			@Override
			public void onUnLoad(String t) {
			}

			@Override
			public void onLoadFail() {
			}
		});
		task.setHttpRequsetInfo(new HttpRequsetInfo(loadUrl, jsObj.toString().getBytes()));
		ConnectionManager.getInstance().commitSession(task);
	}
}
