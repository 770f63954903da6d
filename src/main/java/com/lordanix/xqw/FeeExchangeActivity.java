/*
 * Loads a list of exchange awards from the server and shows them as pages in a ViewPager. onCreate
 * reads the stored user id, shows the wait layout and calls doRequest, which submits an
 * AsyncHttpTask whose FeeExchangeListener gets the response. The listener parses the response into
 * Data objects and fills MyFragmentAdapter's static picture list and map. It then hides the wait
 * layout and sets a new adapter on the pager, which the left and right buttons step through. The
 * static instance and MyFragmentAdapter.userId are state shared with other classes.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.lordanix.xqw.adatpter.MyFragmentAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 话费兑换
 *
 */

public class FeeExchangeActivity extends FragmentActivity {
	/**
	 * Set in onCreate to the most recently created activity and never cleared in this class.
	 */
	public static FeeExchangeActivity instance = null;
	private ViewPager mPager;
	private MyFragmentAdapter mAdapter;
	private String userId;
	private LinearLayout waitLayout;
	private View body;
	private AsyncHttpTask feeExchangeTask;
	/**
	 * Replaced with a new list each time a response is parsed, then read by onLoad.
	 */
	private List<Data> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fee_exchange);
		instance = this;
		init();
		setWaitVisibility(true);
		doRequest();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads the user id and view references only; no new request is sent from here.
		init();
	}

	private void init() {
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		// Copied into the adapter's static field so MyFragmentAdapter works with the same id.
		MyFragmentAdapter.userId = userId;
		// With no stored id the login screen is started, but this method keeps going, so the views
		// are still bound and onCreate still sends its request with the empty id.
		if(StringUtil.isEmpty(userId)){
			Bundle b = new Bundle();
			b.putString("newExclusiveUrlStr", "");
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(b);
			startActivity(i);
		}
		mPager = (ViewPager) findViewById(R.id.pager);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		body = (View) findViewById(R.id.body);
	}

	/**
	 * 是否显示加载界面
	 * 
	 * @param isVisib
	 */
	public void setWaitVisibility(boolean isVisib) {
		// Exactly one of the wait layout and the body is visible at a time.
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			body.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			body.setVisibility(View.VISIBLE);
		}
	}

	public void onExchangeRecordClicked(View view) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("from", "duihuan");
		i.putExtras(b);
		i.setClass(this, CommonListActivity.class);
		startActivity(i);
	}

	public void onUpClicked(View view) {
		finish();
	}

	public class FeeExchangeListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {

			// A response that arrives after finish() is ignored, so no views of a closing activity
			// are touched.
			if (!FeeExchangeActivity.this.isFinishing()){
			
			try {
				String jsonString = new String(result);
				Log.d("ooooooo=============", "jsonString="+jsonString);

				try {
					evalJson(jsonString);
					// evalJson assigns a new list before it parses, so the list is non-null once
					// it returns; an empty calls array still hides the wait layout and leaves an
					// empty pager.
					if (list != null) {
						// Clearing first stops a repeated load from adding the same entries again.
						if(MyFragmentAdapter.picList!=null)
							MyFragmentAdapter.picList.clear();
						if(MyFragmentAdapter.picMap!=null)
							MyFragmentAdapter.picMap.clear();
						// Only the values "2", "5", "10" and "20" get a drawable; other entries
						// are skipped. picMap is keyed by drawable, so two entries with value "2"
						// add that drawable twice to picList while the map keeps only the second
						// id.
						for (Data data : list) {
							if ("2".equals(data.value)) {
								MyFragmentAdapter.picList
										.add(R.drawable.tenyuan);
								MyFragmentAdapter.picMap.put(R.drawable.tenyuan, data.id);
							} else if ("5".equals(data.value)) {
								MyFragmentAdapter.picList
										.add(R.drawable.twentyyuan);
								MyFragmentAdapter.picMap.put(R.drawable.twentyyuan, data.id);
							} else if ("10".equals(data.value)) {
								MyFragmentAdapter.picList
										.add(R.drawable.threyuan);
								MyFragmentAdapter.picMap.put(R.drawable.threyuan, data.id);
							} else if ("20".equals(data.value)) {
								MyFragmentAdapter.picList
										.add(R.drawable.fiftyuan);
								MyFragmentAdapter.picMap.put(R.drawable.fiftyuan, data.id);
							}
							
						}
						setWaitVisibility(false);
						mAdapter = new MyFragmentAdapter(
								getSupportFragmentManager());
						mPager.setAdapter(mAdapter);
					}
				} catch (JSONException e) {
					// If parsing fails, the wait layout stays visible.
					Log.e("jsonerror", e.getMessage());
					// 获取数据失败
				}
			} catch (Exception e) {
				Log.e("error", e.getMessage());
			}
			}
			

			return "";
		}

		private void evalJson(String jsonString) throws JSONException {
			// Blank characters are stripped from the text before it is parsed.
			String jsonStr = StringUtil.replaceBlank(jsonString);
			list = new ArrayList<Data>();

			JSONObject json = new JSONObject(jsonStr);

			// Expected shape: {"awardList": {"calls": [{"id", "lastprize", "type", "value"},
			// ...]}}; awardList is read as a string and parsed again, and any missing key throws
			// JSONException.
			String infoVar = json.getString("awardList");

			JSONObject js = new JSONObject(infoVar);

			JSONArray jsonArr = js.getJSONArray("calls");

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject sf = jsonArr.getJSONObject(i);
				Data d = new Data();
				d.id = sf.getString("id");
				d.lastprize = sf.getString("lastprize");
				d.type = sf.getString("type");
				d.value = sf.getString("value");

				list.add(d);
			}

		}

		@Override
		public void onLoadFail() {
			if (!FeeExchangeActivity.this.isFinishing()){
				Log.e("error", "net has problem");
				Message m = new Message();
				m.what = 1;
				// 网络连接有问题
				new BaseActivity().baseWarnNotice(m);
			}
		}

		@Override
		public void onUnLoad(String t) {

		}

	}

	public void doRequest() {
		// Any earlier task is cancelled so that only the latest request is kept in the field.
		if (feeExchangeTask != null) {
			feeExchangeTask.cancel(true);
			feeExchangeTask = null;
		}
		feeExchangeTask = new AsyncHttpTask(getBaseContext(),new FeeExchangeListener());
		// Builds DOMAIN + "api/awardList?apiKey=…&userId=<id>", with userId appended as it is.
		String url = new StringBuilder().append(Constants.DOMAIN)
				.append("api/awardList").append("?apiKey=").append("YOUR_API_KEY")
				.append("&userId=").append(userId).toString();
		// 日志中不输出 apiKey
		Log.d("dddddddddddo=============", "url="+Constants.DOMAIN+"api/awardList");
		HttpRequsetInfo req = new HttpRequsetInfo();
		req.url = url;
		feeExchangeTask.setHttpRequsetInfo(req);
		// The task is handed to the shared ConnectionManager instead of being run directly.
		ConnectionManager.getInstance().commitSession(feeExchangeTask);
	}
	
	public void onLookRuleClicked(View view){
		Intent i = new Intent();
		i.setClass(this, FeeExchangeRuleActivity.class);
		startActivity(i);
	}
	
	public final class Data{
		public String id;
		public String lastprize;
		public String type;
		public String value;
	}
	
	public void onAwardLeftClicked(View view){
		int current = mPager.getCurrentItem();
		if(current > 0){
			mPager.setCurrentItem(current - 1, true);
		}
	}
	
	public void onAwardRightClicked(View view){
		int current = mPager.getCurrentItem();
		// Keeps the index within 0..count-1; for example, with three pages, pressing right at
		// index 2 does nothing.
		if(current < mAdapter.getCount() - 1){
			mPager.setCurrentItem(current + 1, true);
		}
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the analytics calls in onResume to time this page.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FeeExchangeActivity");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FeeExchangeActivity");
	}

}
