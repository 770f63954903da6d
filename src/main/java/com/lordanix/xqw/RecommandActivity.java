/*
 * Shows a recommendation screen with a banner pager built from ads held by AdManager and a list
 * filled from one HTTP request. onCreate builds the banners and then starts the request. The
 * response arrives in onLoad or onLoadFail, and both hide the wait view and rebuild the list
 * adapter from listData. Tapping a row opens the survey start screen with that row's id. Tapping a
 * banner first needs a stored user id, then uses the ad's source and openType to open a survey, an
 * external viewer or the in-app web view.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.lordanix.xqw.adatpter.RecommandListAdapter;
import com.lordanix.xqw.adatpter.RecommandListAdapter.ListData;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.AdManager.AD;
import com.lordanix.xqw.utils.AdOnclickSum;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.view.RecommondViewPager;
import com.lordanix.xqw.widget.BannerImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommandActivity extends BaseActivity implements
		HttpCallback<String>, OnItemClickListener, android.view.View.OnClickListener {

	/**
	 * Set in onCreate to the most recently created instance and never cleared in this class.
	 */
	public static RecommandActivity instance = null;

	/**
	 * Holds one view per ad from adManager.getAds(1), and each view's tag is its index here so
	 * onClick can find its ad again. It stays null when there are no ads.
	 */
	private BannerImageView[] banner;

	/**
	 * Kept so that a new request can cancel one that is still running.
	 */
	private AsyncHttpTask requsetTask = null;

	private RecommandListAdapter listAdapter;
	/**
	 * Holds the rows parsed by onLoad, and it is replaced before parsing and on failure. Because
	 * the adapter is given this same list, onItemClick positions index straight into it.
	 */
	private List<ListData> listData;
	private View waitLayout;
	private ListView listView;
	public AdManager adManager;
	public RecommondViewPager adViewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommand);
		instance = this;
		adManager = AdManager.getInstance(this);
		initLayout();
		// The layout must exist first because both response handlers use waitLayout and listView.
		autoRequest();
	}

	// request data for the view
	private void autoRequest() {
		// Keeps at most one request in flight by cancelling the previous task before committing a
		// new one.
		if (requsetTask != null) {
			requsetTask.cancel(true);
			requsetTask = null;
		}

		String url = Constants.DOMAIN + "index?apiKey=" + "YOUR_API_KEY";
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo(url);

		requsetTask = new AsyncHttpTask(this, this);
		requsetTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(requsetTask);

	}

	private void initLayout() {

		waitLayout = findViewById(R.id.wait);

		listView = (ListView) findViewById(R.id.recommand_list);
		adViewPager = (RecommondViewPager) findViewById(R.id.adViewPager);
		
		// With ads, each one gets a banner tagged 0 to n-1 and the array goes to the pager; with
		// none, the pager is hidden.
		List<AD> adData = adManager.getAds(1);
		if (adData.size() > 0) {
			int size = adData.size();
			banner = new BannerImageView[size];
			for (int k = 0; k < size; k++) {
				banner[k] = new BannerImageView(getApplicationContext());
				banner[k].setVisibility(View.VISIBLE);
				banner[k].data = adData.get(k);
				banner[k].loadImage(getBaseContext());
				banner[k].setTag(k);
				banner[k].setOnClickListener(this);
			}
			
			if (banner != null)
			{
				adViewPager.viewList= Arrays.asList(banner);
				adViewPager.init();
			}
			else
				adViewPager.setVisibility(View.GONE);
		}
		else
			adViewPager.setVisibility(View.GONE);
	}

	private void updateLayout() {

		// A new adapter is built on every call, so each response replaces the list rather than
		// adding to it.
		listAdapter = new RecommandListAdapter(RecommandActivity.this,
				listView, R.layout.item_recommand_list);
		listAdapter.datalist = listData;
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public String onLoad(byte[] result) {
		// The callback can arrive after the screen started finishing; in that case no views are
		// touched.
		if (isFinishing()) {
			return null;
		}

		try {
			String jsonString = new String(result);
			jsonString = StringUtil.replaceBlank(jsonString);
			// Reset before the emptiness check, so an empty body still leaves a non-null empty
			// list for updateLayout.
			listData = new ArrayList<ListData>();

			if (StringUtil.isEmpty(jsonString)) {
				return null;
			}

			JSONObject jsonObject = new JSONObject(jsonString);
			int code = jsonObject.getInt("code");

			// Code 0 means success and carries a "survey" array; any other code shows errorInfo as
			// a toast. If parsing throws partway, the rows added so far are kept.
			if (0 == code) {

				JSONArray jsonArray = jsonObject.getJSONArray("survey");

				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					ListData item = new ListData();
					item.img = jsonObject.getString("img");
					item.id = jsonObject.getInt("id");
					item.title = jsonObject.getString("title");
					item.startTime = jsonObject.getString("startTime");
					item.starLevl = jsonObject.getInt("starLevl");
					item.pName = jsonObject.getString("pName");
					item.attention = jsonObject.getInt("attention");
					listData.add(item);
				}

			} else {
				String errorInfo = jsonObject.getString("errorInfo");
				Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, on an error code, on an empty body (even after the early return)
			// and on an exception, so the wait view always disappears and the list shows whatever
			// was parsed.
			waitLayout.setVisibility(View.GONE);
			updateLayout();
		}

		return null;
	}

	@Override
	public void onLoadFail() {
		if (isFinishing()) {
			return;
		}

		listData = new ArrayList<ListData>();

		waitLayout.setVisibility(View.GONE);
		updateLayout();

	}

	@Override
	public void onUnLoad(String t) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ListData item = listData.get(position);

		Bundle bundle = new Bundle();
		bundle.putString("id", String.valueOf(item.id));

		goActivity(bundle, this, InvestigationStartActivity.class);

	}

	@Override
	public void onClick(View v) {
		// Banner taps need a logged-in user; with no stored user id only the login screen is
		// opened.
		String userId = PreferenceUtil.getValue(
				RecommandActivity.this, "SZXQWConfig",
				getString(R.string._userid), "");
		

		if (StringUtil.isEmpty(userId)) {
			Bundle bundle = new Bundle();

			bundle.putString("newExclusiveUrlStr", "");
			this.goActivity(bundle, this, LoginActivity.class);
			return;

		}
		try {
			// The id is encrypted with Des3 and then URL-encoded so it can sit in a query string.
			// If encryption throws, the plain id goes on to encoding.
			userId = Des3.encode(userId);
			
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			userId = URLEncoder.encode(userId, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The tag set in initLayout is the index into banner.
		int index = (Integer) v.getTag();
		Bundle bundle;
		// Source "1" opens a survey by subjectId. Otherwise, openType "1" sends the url to an
		// external viewer and records the click, and any other openType opens MyWebView.
		if ("1".equals(banner[index].data.source)) {

			bundle = new Bundle();
			bundle.putString("id", banner[index].data.subjectId + "");
			goActivity(bundle, this, InvestigationStartActivity.class);

		} else {
			if ("1".equals(banner[index].data.openType)) {

				String url = banner[index].data.url;
				String operId = banner[index].data.id;
				if (!TextUtils.isEmpty(url)) {

					bundle = new Bundle();
					bundle.putInt("type", 0);
					
					// Appends uid with "&" when the url already has a query and with "?" when it
					// does not. For example, "a?x=1" becomes "a?x=1&uid=…" and "a" becomes
					// "a?uid=…".
					if(url.indexOf("?")>=0){
						url = url + "&uid=" + userId;
					}else {

						url = url + "?uid=" + userId;
					}
					
					Intent intent = new Intent();        

					intent.setAction("android.intent.action.VIEW");    

					Uri content_url = Uri.parse(url);   

					intent.setData(content_url);  

					startActivity(intent);
					
					// The click is recorded only on this external-viewer path.
					AdOnclickSum.getInstance().saveAccount(this,url, "1", operId);

				}

			} else {

				String url = banner[index].data.url;
				String desc = banner[index].data.desc;
				String operId = banner[index].data.id;
				if (!TextUtils.isEmpty(url)) {

					bundle = new Bundle();
					bundle.putInt("type", 0);
					
					if(url.indexOf("?")>=0){
						url = url + "&uid=" + userId;
					}else {

						url = url + "?uid=" + userId;
					}
					
					bundle.putString("url", url);
					bundle.putString("operType", "1");
					bundle.putString("desc", desc);
					bundle.putString("id", operId);
					bundle.putString("title", banner[index].data.title);
					// shareAdd takes the ad's url as stored, without the uid parameter.
					bundle.putString("shareAdd", banner[index].data.url);
					goActivity(bundle, this, MyWebView.class);
				}

			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-press event, with no repeats, goes to newExitMethod and is consumed;
		// held repeats fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			newExitMethod();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session and page timing come in pairs: paused and ended here, resumed and
		// started in onResume.
		MobclickAgent.onPause(RecommandActivity.this);

		MobclickAgent.onPageEnd("RecommandActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(RecommandActivity.this);

		MobclickAgent.onPageStart("RecommandActivity");
	}

}
