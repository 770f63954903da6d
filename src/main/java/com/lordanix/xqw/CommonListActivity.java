/*
 * Shows one page-by-page list of records for the stored user, either exchange records when the
 * "from" extra is "duihuan" or award records when it is "zhongjiang". onCreate reads the extra and
 * the stored user id and name, builds the list and its clickable footer, and calls doRequest for
 * page curPage. CommonListener.onLoad has evalJson parse the reply into list and totalNum, then
 * appends the items to the adapter's datalist and updates the footer. A footer click asks for the
 * next page. isEnabled blocks a second request until onLoad or onLoadFail clears the pending one,
 * and onLoadFail steps curPage back.
 */
package com.lordanix.xqw;

import android.content.Context;
import android.content.Intent;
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

public class CommonListActivity extends BaseActivity {

	private LinearLayout waitLayout;

	private AsyncHttpTask commonListTask;

	private CommonListAdapter listAdapter;

	private ListView commonListView;

	private List<CommonListAdapter.Data> list;

	private View footerView;

	private String userId;
	
	private ProgressBar mProgressBar;

	private TextView footTextView;

	/**
	 * Defaults to "", so every "duihuan"/"zhongjiang" comparison falls through when no extras
	 * arrive; any other value gives an empty URL and no parsed items.
	 */
	private String from = "";

	/**
	 * Total record count from the reply's "totalSize"; it is compared with the adapter's datalist
	 * size to decide whether more pages remain.
	 */
	private int totalNum = 0;

	/**
	 * Page number sent as currentPage, starting at 1; the page size is fixed at 10 throughout the
	 * class.
	 */
	private int curPage = 1;

	private String name;

	private TextView headPic;

	/**
	 * Cleared when a next-page request starts and set again in onLoad or onLoadFail, so repeated
	 * footer taps cannot raise curPage twice for one load.
	 */
	private boolean isEnabled = true;

	private LayoutInflater mInflater;
	
	private TextView noRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			from = bundle.getString("from");
		}

		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		name = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._username).toString(), "");
		// onCreate does not return after starting LoginActivity, so the rest of setup and the
		// first request still run with the empty id.
		if (StringUtil.isEmpty(userId)) {
			Bundle tmpBundle = new Bundle();
			tmpBundle.putString("newExclusiveUrlStr", "");
			goActivity(tmpBundle, CommonListActivity.this, LoginActivity.class);
		}

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		footerView = mInflater.inflate(R.layout.common_foot, null);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		footerView.setOnClickListener(clickListener);
		mProgressBar = (ProgressBar) footerView.findViewById(R.id.positionProgress);

		waitLayout = (LinearLayout) this.findViewById(R.id.wait);
		commonListView = (ListView) this.findViewById(R.id.commonlist);
		noRecord = (TextView) this.findViewById(R.id.norecord);
		// The footer is added before any adapter is set (that happens in onLoad), as ListView on
		// older platform versions requires.
		commonListView.addFooterView(footerView);

		headPic = (TextView) this.findViewById(R.id.headpic);
		if ("duihuan".equals(from)) {
			headPic.setText(R.string.dhjl);
		} else if ("zhongjiang".equals(from)) {
			headPic.setText(R.string.zjjl);
		}
		// Static field, so the mode is shared by every CommonListAdapter and must be set before
		// the adapter is built.
		CommonListAdapter.from = from;
		listAdapter = new CommonListAdapter(this, commonListView);
		setWaitVisibility(true);
		doRequest();

	}

	public void onUpClicked(View v) {
		finish();
	};

	private void doRequest() {
		// Any earlier task is cancelled, so only the newest request's callback is meant to update
		// the list.
		if (commonListTask != null) {
			commonListTask.cancel(true);
			commonListTask = null;
		}
		commonListTask = new AsyncHttpTask(getBaseContext(), new CommonListener());

		String tempUrl = "";
		if ("duihuan".equals(from)) {
			tempUrl = Constants.DOMAIN + "api/userDHList?apiKey=" + "YOUR_API_KEY" + "&type=1" + "&userId="
					+ userId + "&pageSize=" + 10 + "&currentPage=" + curPage;
		} else if ("zhongjiang".equals(from)) {
			tempUrl = Constants.DOMAIN + "api/newUserAwardList?apiKey=" + "YOUR_API_KEY" + "&userId=" + userId
					+ "&pageSize=" + 10 + "&currentPage=" + curPage;
		}
		Log.d("dddddddddddo=============", "url=" + tempUrl);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = tempUrl;
		commonListTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(commonListTask);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Loads more only while the server total exceeds what is shown; e.g. totalNum 25 with
			// 10 rows loaded moves curPage from 1 to 2.
			if (isEnabled && totalNum > listAdapter.datalist.size()) {
				curPage += 1;
				footTextView.setText(getText(R.string.info055));
				mProgressBar.setVisibility(View.VISIBLE);
				doRequest();
				isEnabled = false;
			}
		}
	};

	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			commonListView.setVisibility(View.GONE);
			if (noRecord.getVisibility() == View.VISIBLE){
				noRecord.setVisibility(View.GONE);
			}
		} else {
			waitLayout.setVisibility(View.GONE);
			commonListView.setVisibility(View.VISIBLE);
			// The "no record" text appears only after loading finishes with an empty datalist, and
			// it is hidden again whenever the wait layout returns.
			if (listAdapter.datalist.size() == 0 && View.GONE == noRecord.getVisibility()){
				noRecord.setVisibility(View.VISIBLE); 	
			}
		}
	}

	public class CommonListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			if (isFinishing())
				return "";
			try {
				String jsonString = new String(result);
				Log.d("ooooooo=============", "jsonString=" + jsonString);
				try {
					evalJson(jsonString);
				} catch (JSONException e) {
					// evalJson creates a fresh list before parsing, so after a parse error the
					// loop below adds nothing, or only the items parsed before the failure.
					waitLayout.setVisibility(View.GONE);
					e.printStackTrace();
				}
				for (int i = 0; i < list.size(); i++) {
					CommonListAdapter.Data data = list.get(i);
					listAdapter.datalist.add(data);
				}
				// On the first page the datalist is cut to 10 entries, replacing it with a view of
				// its first ten elements.
				if (curPage == 1) {
					if (listAdapter.datalist.size() > 10) {
						List<CommonListAdapter.Data> tmpList = listAdapter.datalist.subList(0, 10);
						listAdapter.datalist = tmpList;
					}
				}
				commonListView.setAdapter(listAdapter);
				// scroll to the first item of the page just loaded
				if (curPage > 1) {
					// Jumps to the first row of the new page; e.g. curPage 3 selects position (3 -
					// 1) * 10 = 20.
					commonListView.setSelection((curPage - 1) * 10);
				}
				listAdapter.notifyDataSetChanged();
				setWaitVisibility(false);
				// "info054" is shown when everything is loaded or nothing exists; "gengduo" when
				// totalNum is still larger than what is shown.
				if (totalNum == listAdapter.datalist.size() || listAdapter.datalist.size() == 0) {
					footTextView.setText(getText(R.string.info054));
				}
				if (totalNum > listAdapter.datalist.size()) {
					footTextView.setText(getText(R.string.gengduo));
				}
				
				mProgressBar.setVisibility(View.GONE);
				footerView.setVisibility(View.VISIBLE);
				isEnabled = true;
			} catch (Exception e) {
				// A NumberFormatException from "totalSize" or any other runtime error lands here
				// and skips all the UI updates above, including re-enabling the footer.
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing())
				return;
			// Rolls back the page the footer click advanced; e.g. a failed page 3 leaves curPage
			// at 2, so the next tap asks for page 3 again.
			if (curPage > 1) {
				curPage -= 1;
				footTextView.setText(getText(R.string.gengduo));
				mProgressBar.setVisibility(View.GONE);
			}
			isEnabled = true;
			Message msg = new Message();
			msg.what = 1;
			warnHandler.sendMessage(msg);
		}

		@Override
		public void onUnLoad(String t) {

		}

		private void evalJson(String jsonString) throws JSONException {
			// Blanks are stripped with StringUtil.replaceBlank before parsing; totalSize is read
			// as a string and converted with Integer.parseInt.
			String st = StringUtil.replaceBlank(jsonString);
			list = new ArrayList<CommonListAdapter.Data>();
			JSONObject jsonObject = new JSONObject(st);
			totalNum = Integer.parseInt(jsonObject.getString("totalSize"));
			// Starts as an empty array, so a mode other than the two known ones yields zero items.
			JSONArray jsonArray = new JSONArray();
			if ("duihuan".equals(from)) {
				jsonArray = jsonObject.getJSONArray("DHList");
			} else if ("zhongjiang".equals(from)) {
				jsonArray = jsonObject.getJSONArray("awardList");
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// Data is an inner class of CommonListAdapter, so a throwaway adapter instance is
				// created only to serve as its enclosing object.
				CommonListAdapter.Data data = (new CommonListAdapter()).new Data();
				// Every row's title is the stored user name; only desc, time and (for awards)
				// subjectTitle come from the reply.
				data.title = name;
				if ("duihuan".equals(from)) {
					data.desc = object.getString("prizeName");
					data.time = object.getString("time");
				} else if ("zhongjiang".equals(from)) {
					data.desc = object.getString("awardName");
					data.time = object.getString("time");
					data.subjectTitle = object.getString("subjectTitle");
				}
				list.add(data);

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The MobclickAgent pause/page-end calls pair with the resume/page-start calls in
		// onResume.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("CommonListActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("CommonListActivity");
	}

}
