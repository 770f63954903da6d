/*
 * Shows a paged list of survey subjects for the stored user, fetched ten at a time from a server
 * endpoint. onCreate reads the user id and name from preferences, sets up the list with a
 * clickable footer, shows the wait layout and issues the first request. Each response is parsed
 * into Data items that are appended to the adapter's datalist. The footer then offers another page
 * while the server's total exceeds the loaded count. curPage, totalNum and isEnabled are shared
 * between the footer click handler and the HTTP callback.
 */
package com.lordanix.xqw;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.CommonListAdapter;
import com.lordanix.xqw.adatpter.CommonListAdapter.Data;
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

/**
 * 调研列表页
 *
 */
public class InvestigationInListActivity extends BaseActivity  {
	
	private ListView listView;
	private CommonListAdapter listAdapter;
	private List<Data> list;
	private AsyncHttpTask investigationListTask;
	private LinearLayout waitLayout;
	private ProgressBar mProgressBar;
	/**
	 * Total item count from the response's totalSize, compared with the loaded count to decide
	 * whether more pages exist.
	 */
	private int totalNum=0;
	private LayoutInflater mInflater;
	private View footerView;
	private TextView footTextView;
	/**
	 * One-based page index sent as currentPage; raised before a footer load and lowered again if
	 * that load fails.
	 */
	private int curPage=1;
	/**
	 * False while a footer-triggered load is pending, so further footer clicks are ignored until a
	 * response or failure resets it.
	 */
	private boolean isEnabled=true;
	private String name;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_list);

		// Both values fall back to an empty string, so a user with no stored id is sent to the
		// login screen.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		name = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._username).toString(), "");
		
		//跳登陆
		if(StringUtil.isEmpty(userId)){
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			goActivity(bundle, InvestigationInListActivity.this, LoginActivity.class);
		}
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = mInflater.inflate(R.layout.common_foot, null);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		listView = (ListView) findViewById(R.id.commonlist);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		mProgressBar = (ProgressBar) footerView.findViewById(R.id.positionProgress);
		
		footerView.setOnClickListener(clickListener);
		listView.addFooterView(footerView);

		// Set through the class before the adapter is built.
		CommonListAdapter.from = "diaoyan";
		listAdapter = new CommonListAdapter(InvestigationInListActivity.this,
				listView);

		// The list stays hidden behind the wait layout until the first response arrives.
		setWaitVisibility(true);
		doRequest();
	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	public void onUpClicked(View v) {
		finish();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isEnabled) {
				// With totalNum 25 and 10 rows loaded, a click requests page 2; at 20 rows it
				// requests page 3; at 25 rows clicks do nothing.
				if (totalNum > listAdapter.datalist.size()) {
					curPage++;
					footTextView.setText(getText(R.string.info055));
					mProgressBar.setVisibility(View.VISIBLE);
					doRequest();
					isEnabled = false;
				}
			}
		}
	};

	/**
	 * 请求数据
	 */
	private void doRequest() {
		// Any earlier task is cancelled and dropped, so only one task object is held at a time.
		if (investigationListTask != null) {
			investigationListTask.cancel(true);
			investigationListTask = null;
		}
		investigationListTask = new AsyncHttpTask(getBaseContext(),
				new InvestigationListener());
		String apiKey = "YOUR_API_KEY";
		// pageSize 10 matches the trim to ten rows applied to the first page in onLoad.
		String url = Constants.DOMAIN + "ios/userSubList?" + "apiKey="+ apiKey + "&pageSize="
				+ 10 + "&currentPage=" + curPage + "&userId="+userId;
		// 日志中隐藏 apiKey
		Log.d("dddddddddddo=============", "url=" + url.replace(apiKey, "***"));
		HttpRequsetInfo info = new HttpRequsetInfo();
		info.url = url;

		investigationListTask.setHttpRequsetInfo(info);
		ConnectionManager.getInstance().commitSession(investigationListTask);
	}

	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	public class InvestigationListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			// UI updates are skipped once the activity is finishing.
			if (!isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("ooooooo=============", "jsonString=" + jsonString);
					try {
						evalJson(jsonString);
					} catch (JSONException e) {
						waitLayout.setVisibility(View.GONE);
						e.printStackTrace();
					}
					// Each parsed page is appended rather than replacing the list, so loaded pages
					// accumulate.
					for (int j = 0; j < list.size(); j++) {
						Data data = list.get(j);
						listAdapter.datalist.add(data);
					}
					// On the first page, a list of more than ten rows is cut to its first ten,
					// e.g. 12 rows become 10.
					if (curPage == 1 && listAdapter.datalist.size() > 10) {
						listAdapter.datalist = listAdapter.datalist.subList(0,
								10);
					}
					listView.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();
					setWaitVisibility(false);
					// The two checks can both match when totalNum is above zero but no rows
					// loaded; the later one then leaves the more-items text.
					if (totalNum == listAdapter.datalist.size()
							|| listAdapter.datalist.size() == 0) {
						footTextView.setText(getText(R.string.info054));
					}
					if (totalNum > listAdapter.datalist.size()) {
						footTextView.setText(getText(R.string.gengduo));
					}
					mProgressBar.setVisibility(View.GONE);
					footerView.setVisibility(View.VISIBLE);
					isEnabled = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				// Only a footer-triggered load rolls curPage back, so the next footer click asks
				// for the same page again.
				if (!isEnabled) {
					curPage--;
					mProgressBar.setVisibility(View.GONE);
					footTextView.setText(getText(R.string.gengduo));
					isEnabled = true;
				}
				Message msg = new Message();
				// Message 1 is handed to the inherited warnHandler for the failure warning.
				msg.what = 1;
				warnHandler.sendMessage(msg);
			}
		}

		@Override
		public void onUnLoad(String t) {
		}

		private void evalJson(String jsonString) throws JSONException {
			// Blank characters are stripped with StringUtil.replaceBlank before the JSON is
			// parsed.
			jsonString = StringUtil.replaceBlank(jsonString);
			list = new ArrayList<Data>();
			JSONObject rootObject = new JSONObject(jsonString);
			// A non-numeric totalSize throws NumberFormatException, which is not a JSONException
			// and reaches the outer catch in onLoad.
			totalNum = Integer.parseInt(rootObject.getString("totalSize"));

			JSONArray array = rootObject.getJSONArray("subjectList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Data item = new CommonListAdapter().new Data();
				// Every row's title is the stored user name; the subject's own title goes into
				// desc.
				item.title = name;
				item.desc = object.getString("title");
				item.time = object.getString("beginTime");
				item.infoId = object.getString("id");
				list.add(item);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the analytics calls in onResume to mark this page's visible time.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InvestigationInListActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InvestigationInListActivity");
	}
}
