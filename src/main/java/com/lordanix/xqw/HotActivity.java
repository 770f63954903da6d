/*
 * Shows a list of hot items fetched from the server and opens the one the user taps. onCreate
 * builds the view and binds a HotAdapter to the shared pList, then starts one request. HotListener
 * parses the reply into one string map per item, appends each map to pList and refreshes the
 * adapter, so the list and the adapter must keep sharing the same object. A click reads that map
 * back by position, adds the encoded user id to the item's URL, and hands the URL either to an
 * external VIEW intent or to MyWebView.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lordanix.xqw.adatpter.HotAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AdOnclickSum;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot);
		initView();
	}

	private HotAdapter adapter = null;
	private View waitLayout = null;
	private ListView myList = null;

	private void initView() {
		this.waitLayout = this.findViewById(R.id.wait);
		this.myList = (ListView) this.findViewById(R.id.recommand_list);
		this.myList.setOnItemClickListener(onItemClickListener);
		// The adapter holds this same list instance, so rows appended later by HotListener appear
		// after notifyDataSetChanged without passing the list again.
		this.adapter = new HotAdapter(this, this.pList);
		this.myList.setAdapter(adapter);
		this.adapter.notifyDataSetChanged();
		this.autoRequest();
	}

	public void onUpClicked(View v) {
		this.finish();
	}

	private AsyncHttpTask requsetTask = null;
	private List<Map<String, String>> pList = new ArrayList<Map<String, String>>();

	/**
	 * Cancels any request still pending, so only one reply feeds pList, then submits a new one
	 * through the ConnectionManager singleton.
	 */
	private void autoRequest() {
		if (null != this.requsetTask) {
			this.requsetTask.cancel(true);
			this.requsetTask = null;
		}
		
		String url = Constants.DOMAIN + "api/hot?apiKey="+"YOUR_API_KEY";

		HttpRequsetInfo httpRequsetInfo = new HttpRequsetInfo(url);
		this.requsetTask = new AsyncHttpTask(this, new HotListener());
		this.requsetTask.setHttpRequsetInfo(httpRequsetInfo);

		ConnectionManager.getInstance().commitSession(requsetTask);
	}

	public class HotListener implements HttpCallback<String> {

		@Override
		public void onLoadFail() {
			Toast.makeText(HotActivity.this, HotActivity.this.getString(R.string.info001), Toast.LENGTH_SHORT).show();
		}

		@Override
		public String onLoad(byte[] result) {
			// A reply that arrives after the activity has started finishing is dropped: it returns
			// null without touching any views.
			if (!isFinishing()) {
				try {
					String jsonString = new String(result);
					if (!StringUtil.isEmpty(jsonString)) {
						JSONObject json = new JSONObject(jsonString);
						int code = json.getInt("code");
						// Only code 0 carries the loading array, and any other code shows the
						// server's errorInfo instead. Each required field is read with getString,
						// so a missing field throws, skips the remaining items and lands in the
						// catch below, while the rows already added stay.
						if (code == 0) {
							JSONArray jsonArray = json.getJSONArray("loading");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjectItem = jsonArray
										.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("startTime",
										jsonObjectItem.getString("startTime"));
								map.put("desc",
										jsonObjectItem.getString("desc"));
								map.put("source",
										jsonObjectItem.getString("source"));
								// The server's id is stored under subjectId, which the click
								// handler reads back.
								map.put("subjectId",
										jsonObjectItem.getString("id"));
								map.put("img", jsonObjectItem.getString("img"));
								map.put("endTime",
										jsonObjectItem.getString("endTime"));
								map.put("type", jsonObjectItem.getString("type"));
								map.put("openType", jsonObjectItem.getString("openType"));
								map.put("url", jsonObjectItem.getString("url"));
								// The share fields are optional. If any of the three is missing,
								// shareType and title become empty and shareUrl stays absent, so
								// the click handler falls back to url for shareAdd.
								try{
								map.put("shareType", jsonObjectItem.getString("shareType"));
								map.put("title", jsonObjectItem.getString("title"));
								map.put("shareUrl", jsonObjectItem.getString("shareUrl"));
								}catch(Exception e){
									map.put("shareType","");
									map.put("title","");
								}
								pList.add(map);
							}

						} else {
							String errorInfo = json.getString("errorInfo");
							Toast.makeText(HotActivity.this, errorInfo, Toast.LENGTH_SHORT)
									.show();
							waitLayout.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs for success, error code and parse failure alike, so once past the
					// finishing check the wait view hides and any rows added so far are shown.
					waitLayout.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}

				return null;

			}
			return null;
		}

		@Override
		public void onUnLoad(String value) {
		}

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {			
			Bundle b=new Bundle();
			// The stored user id is encoded with Des3 and then URL-encoded for the uid query
			// parameter. If either step throws, the value from the step before is used.
			String userStr=PreferenceUtil.getValue(HotActivity.this,"SZXQWConfig",getString(R.string._userid),"");	
			try {
				userStr=Des3.encode(userStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				userStr=URLEncoder.encode(userStr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Map<String, String> map=pList.get(position);
			String openType=map.get("openType");
			String url=map.get("url");
			String desc=map.get("desc");
			String subjectId=map.get("subjectId");
			String shareType=map.get("shareType");
			String title=map.get("title");
			// openType "1" goes to an external viewer and the click is recorded through
			// AdOnclickSum. Any other value opens MyWebView, and only when the item has a URL.
			if(openType.equals("1")){
				b.putInt("type", 0);
				// Adds uid as the first query parameter or as an extra one: /p becomes /p?uid=X,
				// and /p?k=1 becomes /p?k=1&uid=X.
				if(url.indexOf("?")>=0){
					url+="&uid="+userStr;
				}else{
					url+="?uid="+userStr;
				}
				// openType 1 opens the link in the external browser
				Intent viewIntent = new Intent();
				viewIntent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				viewIntent.setData(content_url);
				startActivity(viewIntent);
				AdOnclickSum.getInstance().saveAccount(HotActivity.this, url, "1", subjectId);
			}else{
				if (!TextUtils.isEmpty(url)) {
					b.putInt("type", 0);
					if(url.indexOf("?")>=0){
						url+="&uid="+userStr;
					}else{
						url+="?uid="+userStr;
					}
					b.putString("url", url);
					b.putString("operType", "1");
					b.putString("desc", desc);
					b.putString("id", subjectId);
					b.putString("title", title);
					b.putString("shareType", shareType);
					// Shares shareUrl when the item has one, otherwise the item's plain url
					// without uid, since the map still holds the unmodified value.
					b.putString("shareAdd",TextUtils.isEmpty(map.get("shareUrl"))?map.get("url"):map.get("shareUrl"));
					goActivity(b, HotActivity.this, MyWebView.class);
				}
			}
		}
	};
}
