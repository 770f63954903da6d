/*
 * Lists surveys in pages of ten for the home survey tab, switching between surveys the user has
 * not joined (userStatus 2) and has joined (1). doRequest picks the address from a mode string,
 * cancels any request still running, and sets refreshFlag and changeFlag. InvestigationListener
 * reads those flags when the answer arrives to decide whether to clear, prepend or append, and to
 * update totalNum and the footer. The largest survey id seen is written to investigation.txt after
 * each load, and a pull-down refresh asks only for surveys above it. A broadcast with ACTION
 * reloads the first page of the current tab.
 */
package com.lordanix.xqw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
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

/**
 * 调研列表页（首页的调研标签）：未参与 / 已参与的调研，分页，下拉刷新取新调研（最大 id 存在
 * investigation.txt，PushLatestSurveyService 读它），答完调研后收到刷新广播重新加载
 */
public class InvestigationActivity extends BaseActivity {
	private ProgressBar mProgressBar;
	private MyFaverateListAdapter listAdapter;
	private MyListView mListView;
	private AsyncHttpTask investigationTask;
	private LinearLayout waitLayout;
	private FileService service = new FileService(this);
	private View footerView;
	private TextView footTextView;
	/**
	 * Total count for the current tab. Each page answer sets it, and each refresh raises it by the
	 * number of items returned; the footer offers more only while it exceeds the number of items
	 * shown.
	 */
	private int totalNum = 0;
	/**
	 * 1-based page number sent to the server. It is reset to 1 on refresh, tab change and
	 * broadcast, raised by a footer tap, and lowered again if that load fails.
	 */
	private int curPage = 1;
	/**
	 * Items parsed from the latest answer; evalJson rebuilds it before onLoad merges it into the
	 * adapter.
	 */
	private List<MyFaverateListAdapter.Data> list;
	// 保存最大调研 id 的文件
	private final String investigationIdFileName = "investigation.txt";
	/**
	 * Largest survey id seen. onLoad raises it from each answer, and a refresh reloads it from the
	 * file before asking for newer surveys.
	 */
	private int investigationSaveId = 0;
	/**
	 * Mode of the request in flight: set by doRequest and read when its answer arrives. A newer
	 * doRequest overwrites it only after cancelling the older task.
	 */
	private boolean refreshFlag = false;
	private boolean changeFlag = false;
	private LayoutInflater mInflater;
	private ClassificationHolder holder;
	/**
	 * Which tab is chosen; the broadcast receiver uses it to rebuild userStatus.
	 */
	private boolean isPartake;
	private String userId;
	// 2 未参与，1 已参与
	private int userStatus = 2;
	/**
	 * False while a next-page load runs, so footer taps are ignored until onLoad or onLoadFail
	 * sets it back to true.
	 */
	private boolean isEnabled = true;
	/**
	 * True during a next-page load. It tells onLoad to restore the scroll position and onLoadFail
	 * to undo the page step.
	 */
	private boolean isMore;
	/**
	 * List position at the top edge, taken by doRequest before each load.
	 */
	private int prevPosition;
	private View adContainer;
	private AdBarImageView topAd;
	/**
	 * Set only when a top ad was set up; otherwise onAdBarClicked does nothing.
	 */
	private String adUrl = null;
	/**
	 * Broadcast action that makes this screen reload. The receiver is registered in onCreate and
	 * removed in onDestroy.
	 */
	private static final String ACTION = "com.lordanix.xqwoffice.Investigationrefresh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.investigation);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(myReceiver, filter);
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		holder = new ClassificationHolder();
		holder.holders[0].label = (TextView) findViewById(R.id.investigation_asked);
		holder.holders[0].line = (ImageView) findViewById(R.id.investigation_asked_line);
		holder.holders[1].label = (TextView) findViewById(R.id.investigation_no_asked);
		holder.holders[1].line = (ImageView) findViewById(R.id.investigation_no_asked_line);
		// Index 0 is the not-joined tab (onNoParticipateClicked selects it), which matches the
		// userStatus default of 2.
		holder.setSelected(0);
		footerView = mInflater.inflate(R.layout.common_foot, null);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		mListView = (MyListView) findViewById(R.id.mylist);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		mProgressBar = (ProgressBar) footerView
				.findViewById(R.id.positionProgress);

		// Only the first returned ad is shown. With none, the container stays hidden and adUrl
		// stays null.
		List<AdManager.AD> ads = AdManager.getInstance(this).getAds(6);
		if (ads.size() > 0) {
			adContainer = findViewById(R.id.investigation_top_ad_container);
			adContainer.setVisibility(View.VISIBLE);
			topAd = (AdBarImageView) findViewById(R.id.investigation_top_ad);
			topAd.data = ads.get(0);
			adUrl = topAd.data.url;
			// 广告图出来后才显示关闭按钮
			topAd.setCallback(new AdBarImageView.OnAdLoadCallback() {

				@Override
				public void onAdLoadOk() {
					findViewById(R.id.investigation_top_ad_close).setVisibility(
							View.VISIBLE);
				}
			});
			topAd.loadImage(getBaseContext());
		}
		// A footer tap loads the next page through clickListener.
		footerView.setOnClickListener(clickListener);
		mListView.addFooterView(footerView);
		listAdapter = new MyFaverateListAdapter(this, mListView,
				R.layout.my_faverate_list_item);
		listAdapter.from = "diaoyan";
		mListView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-down refresh restarts at page 1 and asks only for surveys newer than the
				// saved id.
				curPage = 1;
				doRequest("refresh");
			}

		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 第 0 行是下拉刷新头，最后一行是页脚
				if (arg2 > 0 && arg2 < listAdapter.datalist.size() + 1) {
					MyFaverateListAdapter.Data data = listAdapter.datalist
							.get(arg2 - 1);
					Bundle bundle = new Bundle();
					bundle.putString("id", data.infoId);
					goActivity(bundle, InvestigationActivity.this,
							InvestigationStartActivity.class);
				}
			}

		});

		// The wait view replaces the list until a successful answer hides it again.
		setWaitVisibility(true);
		doRequest("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a login made on another screen takes effect here.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InvestigationActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InvestigationActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	public void onAdBarClicked(View v) {
		// Without a signed-in user the login screen opens. Otherwise the user id is Des3-encoded
		// and then URL-encoded; if either step throws, the value reached so far is used.
		if (adUrl != null && adUrl.trim().length() > 0) {
			String userId = PreferenceUtil.getValue(this, "SZXQWConfig",
					getString(R.string._userid), "");
			if (StringUtil.isEmpty(userId)) {
				Bundle loginBundle = new Bundle();
				loginBundle.putString("newExclusiveUrlStr", "");
				goActivity(loginBundle, InvestigationActivity.this, LoginActivity.class);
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
				// Three targets: source "1" opens the survey by subjectId; openType "1" opens the
				// address in an external browser and records the click; anything else opens
				// MyWebView. Both address cases append uid with "&" when the address already has a
				// query and "?" otherwise, so "a?x=1" becomes "a?x=1&uid=…".
				if ("1".equals(topAd.data.source)) {
					bundle.putString("id", topAd.data.subjectId + "");
					goActivity(bundle, this, InvestigationStartActivity.class);
				} else if ("1".equals(topAd.data.openType)) {// 浏览器
					String url = topAd.data.url;
					if (!TextUtils.isEmpty(url)) {
						if (url.indexOf("?") >= 0) {
							url = url + "&uid=" + userId;
						} else {
							url = url + "?uid=" + userId;
						}
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(url));
						startActivity(intent);
						AdOnclickSum.getInstance().saveAccount(this, url, "5",
								topAd.data.id);
					}
				} else {
					String url = topAd.data.url;
					if (!TextUtils.isEmpty(url)) {
						bundle.putInt("type", 0);
						if (url.indexOf("?") >= 0) {
							url = url + "&uid=" + userId;
						} else {
							url = url + "?uid=" + userId;
						}
						bundle.putString("url", url);
						bundle.putString("operType", "5");
						bundle.putString("desc", topAd.data.desc);
						bundle.putString("id", topAd.data.id);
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

	/**
	 * The tab label is selected first, even when the user is sent to log in instead of the list
	 * loading.
	 */
	public void onNoParticipateClicked(View v) {
		holder.setSelected(0);
		if (StringUtil.isEmpty(userId)) {
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, InvestigationActivity.this, LoginActivity.class);
		} else {
			// Switching tabs restarts at page 1 in change mode, which clears the list when the
			// answer arrives.
			curPage = 1;
			userStatus = 2;
			isPartake = false;
			setWaitVisibility(true);
			doRequest("change");
		}
	}

	public void onParticipateClicked(View v) {
		holder.setSelected(1);
		if (StringUtil.isEmpty(userId)) {
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, InvestigationActivity.this, LoginActivity.class);
		} else {
			curPage = 1;
			userStatus = 1;
			isPartake = true;
			setWaitVisibility(true);
			doRequest("change");
		}
	}

	public void onSendQuestionnaireClicked(View v) {
		goQuestionnaire(CreateQuestionnaireActivity.class);
	}

	public void onMyQuestionnaireClicked(View v) {
		goQuestionnaire(MyQuestionnaireActivity.class);
	}

	// 创建问卷、我的问卷要先登录
	private void goQuestionnaire(Class<?> to) {
		if (StringUtil.isEmpty(userId)) {
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, InvestigationActivity.this, LoginActivity.class);
		} else {
			goActivity(null, this, to);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 还有没取到的调研时取下一页；请求回来之前不再响应
			if (isEnabled) {
				// A total above the item count means more pages remain; for example, 25 in total
				// with 20 shown asks for page 3.
				if (totalNum > listAdapter.datalist.size()) {
					curPage++;
					isMore = true;
					footTextView.setText(getText(R.string.info055));
					mProgressBar.setVisibility(View.VISIBLE);
					doRequest("");
					// Disabled once the request is sent; onLoad and onLoadFail turn it back on.
					isEnabled = false;
				}
			}
		}
	};

	/**
	 * refresh："refresh" 下拉刷新（只取 id 大于 investigation.txt 中保存的调研），
	 * "change" 换标签或收到广播（清空列表再加载第一页），其它值取第 curPage 页
	 */
	private void doRequest(String refresh) {
		// Remembers the current list position so onLoad can scroll back to it after a next-page
		// load.
		prevPosition = mListView.pointToPosition(0, mListView.getScrollY());

		// Cancels the earlier task so that only one answer updates the shared flags and list.
		if (investigationTask != null) {
			investigationTask.cancel(true);
			investigationTask = null;
		}
		if ("refresh".equals(refresh)) {
			refreshFlag = true;
			try {
				// Reads the saved largest id. An unreadable file or a non-number is reset to "0",
				// and the id already held in memory is kept.
				String infoId = service.readDateFile(investigationIdFileName);
				if (!StringUtil.isEmpty(infoId)) {
					investigationSaveId = Integer.parseInt(infoId);
				}
			} catch (Exception e) {
				try {
					service.writeDateFile(investigationIdFileName, "0".getBytes());
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		} else {
			refreshFlag = false;
		}
		// Set separately from the refresh branch, so a refresh always leaves changeFlag false.
		changeFlag = "change".equals(refresh);

		investigationTask = new AsyncHttpTask(getBaseContext(),
				new InvestigationListener());
		String url = "";
		// Without a user, the request carries neither userId nor userStatus, so the tab choice has
		// no effect on what is returned.
		if (StringUtil.isEmpty(userId)) {
			url = Constants.DOMAIN + "ios/list?" + "apiKey=" + "YOUR_API_KEY"
					+ "&pageSize=" + 10 + "&currentPage="
					+ curPage + "&tradeId=1";
		} else {
			url = Constants.DOMAIN + "ios/list?" + "apiKey=" + "YOUR_API_KEY"
					+ "&pageSize=" + 10 + "&currentPage="
					+ curPage + "&userId=" + userId + "&userStatus="
					+ userStatus + "&tradeId=1";
		}
		if ("refresh".equals(refresh)) {
			// Refresh replaces the page address with the new-survey address, which sends
			// maxSubjectId and no page number.
			url = Constants.DOMAIN + "api/newSubject?" + "apiKey="
					+ "YOUR_API_KEY" + "&userId=" + userId + "&userStatus="
					+ userStatus + "&tradeId=1" + "&maxSubjectId=" + investigationSaveId
					+ "&method=list";
		}

		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		investigationTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(investigationTask);
	}

	/**
	 * Shows either the wait view or the list, never both.
	 */
	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	public class InvestigationListener implements HttpCallback<String> {

		@Override
		public void onUnLoad(String t) {

		}

		@Override
		public String onLoad(byte[] t) {
			if (!isFinishing()) {
				try {
					try {
						// On a JSONException, list keeps whatever items were parsed before the
						// error, so the merge below still runs and may add nothing.
						evalJson(new String(t), refreshFlag);
					} catch (JSONException e) {
						mListView.initState();
						waitLayout.setVisibility(View.GONE);
						e.printStackTrace();
					}

					// A tab change or broadcast replaces the items; a page load or refresh keeps
					// them.
					if (changeFlag) {
						listAdapter.datalist.clear();
					}
					for (int i = 0; i < list.size(); i++) {
						MyFaverateListAdapter.Data data = list.get(i);
						if (!StringUtil.isEmpty(data.infoId)) {
							// Raises investigationSaveId to the largest id in this answer; ids are
							// parsed as decimal integers.
							if (Integer.parseInt(data.infoId) > investigationSaveId) {
								investigationSaveId = Integer.parseInt(data.infoId);
							}
						}
						// 刷新得到的新调研放在最前面，翻页得到的放在后面
						if (refreshFlag) {
							// Inserting at i keeps new items in server order ahead of the old
							// ones; for example, new A and B before old C and D gives A, B, C, D.
							listAdapter.datalist.add(i, data);
						} else {
							listAdapter.datalist.add(data);
						}
					}
					// Only a refresh changes totalNum here; page answers have already set it in
					// evalJson.
					if (refreshFlag) {
						totalNum += list.size();
					}
					// On the first page the adapter keeps at most ten items; for example, three
					// new surveys prepended to ten shown leaves the first ten of thirteen.
					if (curPage == 1 && listAdapter.datalist.size() > 10) {
						listAdapter.datalist = listAdapter.datalist.subList(0, 10);
					}
					mListView.setAdapter(listAdapter);
					// Setting the adapter again jumps to the top, so after a later page the list
					// moves to that page's first item; for example, page 3 selects position 20.
					if (curPage > 1) {
						mListView.setSelection(10 * (curPage - 1));
					}
					listAdapter.notifyDataSetChanged();
					setWaitVisibility(false);
					mListView.onRefreshComplete();
					// The largest id is saved after every answer that gets this far, so the next
					// refresh asks only for newer surveys.
					try {
						service.writeDateFile(investigationIdFileName,
								("" + investigationSaveId).getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Footer text is info054 when everything is shown or nothing is, and gengduo
					// while more items remain.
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
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even if merging throws, so a next-page load always returns to the
					// position taken in doRequest.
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
				// A failed next-page load undoes the page step, so the next footer tap asks for
				// the same page again.
				if (isMore) {
					isMore = false;
					curPage--;
					footTextView.setText(getText(R.string.gengduo));
				}
				mProgressBar.setVisibility(View.GONE);
				isEnabled = true;
				Message msg = new Message();
				msg.what = 1;
				// Sent through warnHandler, which shows the network-failure toast.
				warnHandler.sendMessage(msg);
			}
		}

		private void evalJson(String jsonString, boolean refresh)
				throws JSONException {
			jsonString = StringUtil.replaceBlank(jsonString);
			list = new ArrayList<MyFaverateListAdapter.Data>();
			JSONObject root = new JSONObject(jsonString);
			// 刷新的回应没有 totalSize
			if (!refresh) {
				totalNum = Integer.parseInt(root.getString("totalSize"));
			}
			JSONArray jsonArray = root.getJSONArray("surveyList");
			for (int m = 0; m < jsonArray.length(); m++) {
				JSONObject obj = jsonArray.getJSONObject(m);
				// Data is an inner class, so each item is created through a new adapter instance.
				// Every field read with getString must be present, or parsing stops at that item.
				MyFaverateListAdapter.Data data = new MyFaverateListAdapter().new Data();
				data.icon = obj.getString("img");
				data.title = obj.getString("title");
				data.desc = obj.getString("desc");
				data.interest = obj.getString("attention");
				data.infoId = obj.getString("id");
				list.add(data);
			}
		}
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 重新加载当前标签的第一页
			curPage = 1;
			// Rebuilds userStatus from isPartake: 1 for the joined tab, 2 for the not-joined tab.
			userStatus = isPartake ? 1 : 2;
			setWaitVisibility(true);
			doRequest("change");
		}
	};
}
