/*
 * Shows a paged list of votes from a server, with two tabs: votes the user has joined (userStatus
 * 1) and votes not joined (userStatus 2). doRequest builds a URL from curPage, userId and
 * userStatus and hands an AsyncHttpTask to ConnectionManager. MyFaverateListener.onLoad parses the
 * reply through evalJson into list and merges it into the adapter's datalist. refreshFlag and
 * changeFlag, set by doRequest before sending, tell onLoad whether to prepend newer items, replace
 * the list, or append a page. The highest vote id seen is kept in vote.txt, so pull-to-refresh
 * asks only for newer votes.
 */
package com.lordanix.xqw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
import com.lordanix.xqw.controll.vote.NewListViewCheckBoxActivity;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.service.FileService;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.AdOnclickSum;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.AdBarImageView;
import com.lordanix.xqw.widget.ClassificationHolder;
import com.lordanix.xqw.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteListActivity extends BaseActivity {
	private ProgressBar mProgressBar;
	private MyFaverateListAdapter listAdapter;
	private MyListView mListView;
	private AsyncHttpTask voteTask;
	private LinearLayout waitLayout;
	/**
	 * Reads and writes vote.txt, which holds the highest vote id seen so far, as decimal text.
	 */
	private FileService service = new FileService(this);
	private View footerView;
	private TextView footTextView;
	/**
	 * Set from the server's totalSize on a normal load and raised by each refresh batch; compared
	 * with datalist size to decide whether the footer offers more.
	 */
	private int totalNum = 0;
	/**
	 * One-based page number. Footer clicks raise it, refresh and tab changes reset it to 1, and a
	 * failed load-more lowers it again.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	private List<MyFaverateListAdapter.Data> list;
	private final String voteIdFileName = "vote.txt";
	/**
	 * Highest numeric infoId seen, sent as maxSubjectId when refreshing and written back to
	 * vote.txt after each successful load.
	 */
	private int voteSaveId = 0;
	/**
	 * Both flags are reset at the start of every doRequest and read in onLoad, so they describe
	 * the most recent request.
	 */
	private boolean refreshFlag = false;
	private boolean changeFlag = false;
	private LayoutInflater mInflater;
	private ClassificationHolder holder;
	private boolean isPartake;
	private Button initiate_vote_btn;
	private String userId;// 用户名
	/**
	 * Static, so its value outlives an instance; onCreate resets it before reading the extras.
	 */
	private static int userStatus = 2;
	/**
	 * Cleared once a load-more is issued and set again in onLoad and onLoadFail, so repeated
	 * footer taps start only one page request.
	 */
	private boolean isEnabled = true;
	private boolean isMore;
	/**
	 * List position captured in doRequest and restored after a load-more finishes.
	 */
	private int prevPosition;
	private View adContainer;
	private AdBarImageView topAd;
	private static final String ACTION = "com.lordanix.xqw.refresh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote_list);
		// Registered here and unregistered in onDestroy; broadcasts with this action reload the
		// current tab.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		filter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(myReceiver, filter);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// If the extras exist but lack "userStatus", getInt returns 0, not the default 2.
		userStatus = 2;
		if (bundle != null) {
			userStatus = bundle.getInt("userStatus");
		}
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		holder = new ClassificationHolder();
		// Slot 0 is the one onNoParticipateClicked selects and slot 1 the one onParticipateClicked
		// selects; starting on slot 0 matches userStatus 2.
		holder.holders[0].label = (TextView) findViewById(R.id.investigation_asked);
		holder.holders[0].line = (ImageView) findViewById(R.id.investigation_asked_line);
		holder.holders[1].label = (TextView) findViewById(R.id.investigation_no_asked);
		holder.holders[1].line = (ImageView) findViewById(R.id.investigation_no_asked_line);
		holder.setSelected(0);
		initiate_vote_btn = (Button) findViewById(R.id.initiate_vote_btn);
		initiate_vote_btn.setOnClickListener(initiate_voteclickListener);
		footerView = mInflater.inflate(R.layout.common_foot, null);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		mListView = (MyListView) findViewById(R.id.mylist);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		mProgressBar = (ProgressBar) footerView
				.findViewById(R.id.positionProgress);

		// Only the first ad returned for slot 6 is shown. adUrl is set only here, so
		// onAdBarClicked does nothing when there are no ads.
		List<AdManager.AD> ads = AdManager.getInstance(this).getAds(6);

		if (ads.size() > 0) {
			adContainer = findViewById(R.id.vote_top_ad_container);
			adContainer.setVisibility(View.VISIBLE);
			topAd = (AdBarImageView) findViewById(R.id.vote_top_ad);
			topAd.data = ads.get(0);
			adUrl = topAd.data.url;
			// The close button appears only after the ad image has loaded.
			topAd.setCallback(new AdBarImageView.OnAdLoadCallback() {

				@Override
				public void onAdLoadOk() {
					findViewById(R.id.vote_top_ad_close).setVisibility(
							View.VISIBLE);
				}
			});

			topAd.loadImage(getBaseContext());
		}
		// Tapping the footer drives paging through clickListener.
		footerView.setOnClickListener(clickListener);
		mListView.addFooterView(footerView);
		listAdapter = new MyFaverateListAdapter(this, mListView,
				R.layout.my_faverate_list_item);
		listAdapter.from = "toupiao";
		mListView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh resets to page 1 and fetches only votes newer than voteSaveId.
				curPage = 1;
				doRequest("refresh");

			}

		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click position is one past the data index, so position 1 opens datalist
				// entry 0; the footer's position fails the check.
				if (arg2 < listAdapter.datalist.size() + 1) {
					MyFaverateListAdapter.Data data = listAdapter.datalist
							.get(arg2 - 1);
					Bundle data_bundle = new Bundle();
					data_bundle.putString("id", data.infoId);
					goActivity(data_bundle, VoteListActivity.this,
							NewListViewCheckBoxActivity.class);
				}

			}

		});
		Rect outRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

		// The wait layout stays up until onLoad or onLoadFail hides it.
		setWaitVisibility(true);
		doRequest("");

	}

	View.OnClickListener initiate_voteclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goActivity(null, VoteListActivity.this, MyAddVoteActivity.class);
		}
	};

	public void onUpClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("VoteListActivity");
	}

	/**
	 * Non-null only when an ad was found in onCreate.
	 */
	private String adUrl = null;

	/**
	 * Requires login. The user id is Des3-encoded and then URL-encoded; if either step throws, the
	 * value reached so far is used. uid is appended with "&" when the URL already has a query,
	 * e.g. "p?a=1" becomes "p?a=1&uid=…", otherwise with "?".
	 */
	public void onAdBarClicked(View v) {
		if (adUrl != null && adUrl.trim().length() > 0) {
			String userId = PreferenceUtil.getValue(this,
					"SZXQWConfig", getString(R.string._userid),
					"");
			if (StringUtil.isEmpty(userId)) {
				// 创建编辑页面请求登陆
				Bundle loginBundle = new Bundle();
				loginBundle.putString("newExclusiveUrlStr", "");
				goActivity(loginBundle, VoteListActivity.this, LoginActivity.class);
			} else {
				try {
					userId = Des3.encode(userId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					userId = URLEncoder.encode(userId, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				// Source "1" opens an investigation by subjectId; otherwise openType "1" opens the
				// system browser, and anything else opens the in-app web view.
				if ("1".equals(topAd.data.source)) {
					bundle.putString("id", topAd.data.subjectId + "");
					goActivity(bundle, this, InvestigationStartActivity.class);
				} else if ("1".equals(topAd.data.openType)) {// 浏览器
					String url = topAd.data.url;
					String advertisementId = topAd.data.id;
					if (!TextUtils.isEmpty(url)) {
						bundle.putInt("type", 0);
						if (url.indexOf("?") >= 0) {
							url = url + "&uid=" + userId;
						} else {
							url = url + "?uid=" + userId;
						}
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(url);
						intent.setData(content_url);
						startActivity(intent);
						// The click is recorded against the URL that includes uid.
						AdOnclickSum.getInstance().saveAccount(this, url, "",
								advertisementId);
					}
				} else {
					String url = topAd.data.url;
					String desc = topAd.data.desc;
					String advertisementId = topAd.data.id;
					if (!TextUtils.isEmpty(url)) {
						bundle.putInt("type", 0);
						if (url.indexOf("?") >= 0) {
							url = url + "&uid=" + userId;
						} else {
							url = url + "?uid=" + userId;
						}
						bundle.putString("url", url);
						bundle.putString("operType", "4");
						bundle.putString("desc", desc);
						bundle.putString("id", advertisementId);
						// The share address is the ad URL without the uid parameter.
						bundle.putString("shareAdd", topAd.data.url);
						bundle.putString("title", topAd.data.title);
						goActivity(bundle, this, MyWebView.class);
					}
				}

			}
		}
	}

	public void onAdClosedClicked(View v) {
		adContainer.setVisibility(View.GONE);
	}

	public void onParticipateClicked(View v) {
		// The tab highlight changes even when the user is sent to login instead.
		holder.setSelected(1);
		if (StringUtil.isEmpty(userId)) {
			// 创建编辑页面请求登陆
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, VoteListActivity.this, LoginActivity.class);
		} else {
			curPage = 1;
			userStatus = 1;
			isPartake = true;
			setWaitVisibility(true);
			doRequest("change");
		}

	}
	/**
	 * Asks for the next page only while the server total exceeds the items already loaded.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isEnabled) {
				if (totalNum > listAdapter.datalist.size()) {
					curPage++;
					isMore = true;
					footTextView.setText(getText(R.string.info055));
					mProgressBar.setVisibility(View.VISIBLE);
					doRequest("");
					isEnabled = false;
				}
			}
		}
	};

	public void onNoParticipateClicked(View v) {
		holder.setSelected(0);
		if (StringUtil.isEmpty(userId)) {
			// 创建编辑页面请求登陆
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, VoteListActivity.this, LoginActivity.class);
		} else {
			curPage = 1;
			userStatus = 2;
			setWaitVisibility(true);
			isPartake = false;
			doRequest("change");
		}

	}

	/**
	 * The argument selects the mode: "refresh" prepends newer votes, "change" replaces the list,
	 * and anything else appends or loads a page.
	 */
	private void doRequest(String refresh) {
		prevPosition = mListView.pointToPosition(0, mListView.getScrollY());

		// Cancels and drops the pending task before the flags below are reset for the new request.
		if (voteTask != null) {
			voteTask.cancel(true);
			voteTask = null;
		}
		if ("refresh".equals(refresh)) {
			refreshFlag = true;
			try {
				// If reading fails, the file is reset to "0" but voteSaveId keeps its current
				// value. An empty file leaves it unchanged as well.
				String infoId = service.readDateFile(voteIdFileName);
				if (!StringUtil.isEmpty(infoId)) {
					voteSaveId = Integer.parseInt(infoId);
				}
			} catch (Exception e) {
				try {
					service.writeDateFile(voteIdFileName, "0".getBytes());
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		} else {
			refreshFlag = false;
		}
		if ("change".equals(refresh)) {
			changeFlag = true;
		} else {
			changeFlag = false;
		}
		voteTask = new AsyncHttpTask(getBaseContext(),
				new MyFaverateListener());
		String url = "";
		// Without a login the request omits userId and userStatus.
		if (StringUtil.isEmpty(userId)) {
			url = Constants.DOMAIN + "ios/list?" + "apiKey=" + "YOUR_API_KEY"
					+ "&pageSize=" + 10 + "&currentPage="
					+ curPage + "&tradeId=3";
		} else {
			url = Constants.DOMAIN + "ios/list?" + "apiKey=" + "YOUR_API_KEY"
					+ "&pageSize=" + 10 + "&currentPage="
					+ curPage + "&userId=" + userId + "&userStatus="
					+ userStatus + "&tradeId=3";
		}
		// The refresh URL replaces the paged one and asks only for subjects newer than
		// maxSubjectId.
		if ("refresh".equals(refresh)) {
			url = Constants.DOMAIN + "api/newSubject?" + "apiKey="
					+ "YOUR_API_KEY" + "&userId=" + userId + "&userStatus="
					+ userStatus + "&tradeId=3" + "&maxSubjectId=" + voteSaveId
					+ "&method=list";
		}
		Log.d("dddddddddddo=============", "url=" + url);

		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		voteTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance()
				.commitSession(voteTask);
	}

	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles every response for doRequest and keeps the paging, footer and saved id in step.
	 */
	public class MyFaverateListener implements HttpCallback<String> {

		@Override
		public void onUnLoad(String t) {

		}

		@Override
		public String onLoad(byte[] t) {

			// Responses that arrive after the activity starts finishing are ignored.
			if (!isFinishing()) {
				try {
					String jstring = new String(t);
					Log.d("ooooooo=============", "jsonString=" + jstring);
					try {
						evalJson(jstring, refreshFlag);
					} catch (JSONException e) {
						// After a JSON error, merging still continues with whatever entries
						// evalJson had parsed before it threw.
						mListView.initState();
						waitLayout.setVisibility(View.GONE);
						e.printStackTrace();
					}

					// A tab change or broadcast reload discards the old tab's items before the new
					// ones are added.
					if (changeFlag) {
						listAdapter.datalist.clear();
					}
					for (int i = 0; i < list.size(); i++) {
						MyFaverateListAdapter.Data data = list.get(i);
						if (!StringUtil.isEmpty(data.infoId)) {
							// Tracks the largest id. For example, ids 12, 15 and 9 with voteSaveId
							// 10 leave it at 15.
							if (Integer.parseInt(data.infoId) > voteSaveId) {
								voteSaveId = Integer.parseInt(data.infoId);
							}
						}
						// pulled-down items go to the top, paged items to the end
						if (refreshFlag) {
							// Inserting at i keeps the batch in its own order at the top: [A,B]
							// onto [X,Y] gives [A,B,X,Y].
							listAdapter.datalist.add(i, data);
						} else {
							listAdapter.datalist.add(data);
						}

					}
					// Refresh replies carry no totalSize, so the total grows by the batch size
					// instead.
					if (refreshFlag) {
						totalNum += list.size();
					}
					// Page 1 shows at most 10 items. A refresh adding 3 to 10 keeps the first 10,
					// and datalist becomes a subList view of the old list.
					if (curPage == 1 && listAdapter.datalist.size() > 10) {
						listAdapter.datalist = listAdapter.datalist.subList(0,
								10);
					}
					mListView.setAdapter(listAdapter);
					if (curPage > 1) {
						// Jumps to the first item of the loaded page; page 3 gives position 20.
						mListView.setSelection(10
								* (curPage - 1));
					}
					listAdapter.notifyDataSetChanged();
					setWaitVisibility(false);
					mListView.onRefreshComplete();
					try {
						service.writeDateFile(voteIdFileName,
								("" + voteSaveId).getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The footer reads info054 when everything is loaded or the list is empty, and
					// gengduo when more remain.
					if (totalNum == listAdapter.datalist.size()
							|| listAdapter.datalist.size() == 0) {
						footTextView.setText(getText(R.string.info054));
					}

					if (totalNum > listAdapter.datalist.size()
							&& listAdapter.datalist.size() != 0) {
						footTextView.setText(getText(R.string.gengduo));
					}
					mProgressBar.setVisibility(View.GONE);
					footerView.setVisibility(View.VISIBLE);
					isEnabled = true;
					return "";
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even after the return above and overrides the earlier setSelection,
					// putting a load-more back at the position captured in doRequest.
					if (isMore) {
						isMore = false;
						mListView.setSelection(prevPosition);
						prevPosition = 1;
					}
				}
			}

			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				mListView.initState();
				waitLayout.setVisibility(View.GONE);
				if (isMore) {
					isMore = false;
					curPage--;
					footTextView.setText(getText(R.string.gengduo));
				}
				mProgressBar.setVisibility(View.GONE);
				isEnabled = true;
				Message msg = new Message();
				msg.what = 1;
				warnHandler.sendMessage(msg);
			}

		}

		/**
		 * Builds list afresh each call. Refresh replies need only surveyList, while paged replies
		 * also need totalSize and totalPage as numeric strings. Each item must have all six keys,
		 * or a JSONException is thrown.
		 */
		private void evalJson(String jsonString, boolean refresh)
				throws JSONException {
			jsonString = StringUtil.replaceBlank(jsonString);
			list = new ArrayList<MyFaverateListAdapter.Data>();
			JSONObject root = new JSONObject(jsonString);
			if (refresh) {
				JSONArray jsonArray = root.getJSONArray("surveyList");
				for (int m = 0; m < jsonArray.length(); m++) {
					JSONObject obj = jsonArray.getJSONObject(m);
					MyFaverateListAdapter.Data data = new MyFaverateListAdapter().new Data();
					data.icon = obj.getString("img");
					data.title = obj.getString("title");
					data.desc = obj.getString("desc");
					data.interest = obj.getString("attention");
					data.infoId = obj.getString("id");
					data.voteType = obj.getString("voteType");
					list.add(data);
				}
				return;
			}

			totalNum = Integer.parseInt(root.getString("totalSize"));
			totalPage = Integer.parseInt(root.getString("totalPage"));
			JSONArray jsonArray = root.getJSONArray("surveyList");
			for (int m = 0; m < jsonArray.length(); m++) {
				JSONObject obj = jsonArray.getJSONObject(m);
				MyFaverateListAdapter.Data data = new MyFaverateListAdapter().new Data();
				data.icon = obj.getString("img");
				data.title = obj.getString("title");
				data.desc = obj.getString("desc");
				data.interest = obj.getString("attention");
				data.infoId = obj.getString("id");
				data.voteType = obj.getString("voteType");
				list.add(data);
			}

		}
	}

	/**
	 * Reloads the currently selected tab from page 1, replacing the list as a tab change does.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION)) {
				if (isPartake) {
					curPage = 1;
					userStatus = 1;
					setWaitVisibility(true);
					doRequest("change");
				} else {
					curPage = 1;
					userStatus = 2;
					setWaitVisibility(true);
					doRequest("change");
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("VoteListActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(myReceiver);
	}
}
