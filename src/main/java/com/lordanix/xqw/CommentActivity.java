/*
 * Shows a paged list of comments for one subject and lets the user post a new one. doRequest
 * fetches a page of 20 into LoadListener, which parses it into dataList and total. It replaces the
 * adapter list on page 1 and appends otherwise, then sets the footer to "more", "end" or hidden.
 * Tapping the footer advances curPage, and isEnabled blocks overlapping loads until a reply or
 * failure arrives. doCommentRequest sends the stripped, encoded text. On a non-"1" code,
 * CommentListener resets to page 1 and reloads so the new comment shows.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.adatpter.CommentContListAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	private EditText commentCont;
	private Button commentBtn;
	private List<CommentContListAdapter.Data> dataList;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private CommentContListAdapter contAdapter;
	private TextView footTextView;
	private View footerView;
	private LinearLayout waitLayout;
	private LinearLayout noCommentLayout;
	private LayoutInflater mInflater;
	private AsyncHttpTask mReqTask, commentTask;
	/**
	 * Set from the server's totalSize and compared with the adapter's size to decide whether more
	 * pages remain.
	 */
	private int total;
	/**
	 * Separate page counters; doRequest picks curPage for flag "1" and commitCurPage otherwise.
	 */
	private int curPage = 1, commitCurPage = 1;
	private String userId, subjectId,tradeId;
	/**
	 * Cleared when a footer page load starts, and set back on a successful page, a failed load, or
	 * onResume, so repeated taps can't queue overlapping page requests.
	 */
	private boolean isEnabled = true;
	private Display display;
	/**
	 * Static, so it holds the height from the most recently created instance.
	 */
	public static int screenH;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		Intent intent = getIntent();
		Bundle bundles = intent.getExtras();
		subjectId = bundles.getString("subjectId");
		tradeId = bundles.getString("tradeId");
		// Falls back to an empty userId when the preference is unset.
		userId = PreferenceUtil.getValue(CommentActivity.this,
				"SZXQWConfig", getText(R.string._userid).toString(),
				"");
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		display = this.getWindowManager().getDefaultDisplay();
		screenH = display.getHeight();

		footerView = mInflater.inflate(R.layout.common_foot, null);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		noCommentLayout = (LinearLayout) findViewById(R.id.nocomment);
		mListView = (ListView) this.findViewById(R.id.myCommentList);
		// Added before refurbUI sets the adapter, the order older ListView versions require for
		// footers.
		mListView.addFooterView(footerView);
		commentCont = (EditText) findViewById(R.id.commentCont);
		// Caps typed input at 50 characters.
		InputFilter[] filters = { new InputFilter.LengthFilter(50)};
		commentCont.setFilters(filters);
		commentBtn = (Button) findViewById(R.id.comment);
		commentBtn.setOnClickListener(btnClickListener);
		refurbUI();

		// Flag "1" makes the URL use curPage, which starts at 1.
		doRequest("1");
	}

	/**
	 * 设置返回按钮
	 * 
	 * @param v
	 */
	public void onUpClicked(View v) {
		CommentActivity.this.finish();
	}

	View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean isJudge = isValidity(commentCont);
			if (isJudge) {
				doCommentRequest();
			}

		}
	};

	/**
	 * Returns true only for non-empty text of at most 50 characters, showing a toast that names
	 * the reason otherwise.
	 */
	private boolean isValidity(EditText v) {
		boolean isJudge = false;
		if (StringUtil.isEmpty(v.getText().toString())) {
			Toast.makeText(CommentActivity.this,
					getText(R.string.info059),Toast.LENGTH_SHORT)
					.show();
		} else if(v.getText().toString().length()>50){
			Toast.makeText(CommentActivity.this,
					getText(R.string.comment_most_input),Toast.LENGTH_SHORT)
					.show();
		}else{
			isJudge = true;
		}
		return isJudge;
	}

	/**
	 * Creates a new adapter on every call, so the list restarts with whatever the new adapter
	 * holds.
	 */
	private void refurbUI() {

		contAdapter = new CommentContListAdapter(CommentActivity.this,
				mListView);

		mListView.setAdapter(contAdapter);
		contAdapter.notifyDataSetChanged();

		mProgressBar = (ProgressBar) footerView
				.findViewById(R.id.positionProgress);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		footerView.setOnClickListener(clickListener);

	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: total 45 with 20 rows loaded makes curPage 2; after 40 rows it becomes 3;
			// at 45 rows the guard stops further taps.
			if (isEnabled && total > contAdapter.datalist.size()) {

				curPage += 1;
				footTextView.setText(getText(R.string.info055));
				mProgressBar.setVisibility(View.VISIBLE);
				doRequest("1");
				// Only LoadListener or a resume restores this flag.
				isEnabled = false;
			}

		}
	};

	View.OnClickListener commitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same as clickListener, but it pages with commitCurPage via flag "2"; the reply still
			// goes through LoadListener.
			if (isEnabled && total > contAdapter.datalist.size()) {

				commitCurPage += 1;
				footTextView.setText(getText(R.string.info055));
				mProgressBar.setVisibility(View.VISIBLE);
				doRequest("2");
				isEnabled = false;
			}

		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Rebuilds the adapter and reloads using the current curPage.
		refurbUI();
		doRequest("1");
	}

	private void doRequest(String flag) {
		// Only the newest list request stays active.
		if (mReqTask != null) {
			mReqTask.cancel(true);
			mReqTask = null;
		}

		// Page size is fixed at 20, the same figure LoadListener uses to choose between the end
		// text and hiding the footer.
		mReqTask = new AsyncHttpTask(getBaseContext(), new LoadListener());

		// Http请求URL
		String url = Constants.DOMAIN + "api/subjectComment?apiKey="
				+ "YOUR_API_KEY" + "&pageSize=" + 20
				+ "&currentPage="
				+ ("1".equals(flag) ? curPage : commitCurPage)
				+ "&subjectId=" + subjectId + "&method=get" + "&userId="
				+ userId;

		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;

		Log.d("url-------------", url);

		// 设置请求参数体

		mReqTask.setHttpRequsetInfo(requsetInfo);

		ConnectionManager.getInstance().commitSession(mReqTask);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables footer paging after returning to the screen.
		isEnabled = true;
		 MobclickAgent.onResume(this);
		 MobclickAgent.onPageStart("CommentActivity");

	}

	public class LoadListener implements HttpCallback<String> {
		@Override
		public String onLoad(byte[] result) {

			// Drops replies that arrive after the activity started closing.
			if (CommentActivity.this.isFinishing()) {
				return "";
			}

			try {
				String jsonString = new String(result);
				// Fills dataList and total. Malformed JSON jumps to the catch below and leaves the
				// UI as it was.
				evalJson(jsonString);
				// 第一页替换列表，以后的页追加在后面
				if (curPage == 1 && contAdapter.datalist != null
						&& contAdapter.datalist.size() > 0) {
					contAdapter.datalist.clear();
				}

				// An empty page, on any page number, hides the wait view and shows the no-comment
				// layout instead.
				if (dataList != null && dataList.size() > 0) {
					for (CommentContListAdapter.Data data : dataList) {
						contAdapter.datalist.add(data);
					}
					contAdapter.notifyDataSetChanged();
					waitLayout.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					footerView.setVisibility(View.VISIBLE);
					// Alpha 100 out of 255 makes the footer background partly transparent.
					footerView.getBackground().setAlpha(100);
					isEnabled = true;

					// Example: total 15 and 15 rows hides the footer, since everything fits on one
					// page; total 45 and 45 rows keeps it and shows the end text.
					if (total == contAdapter.datalist.size()) {
						if (contAdapter.datalist.size() > 20) {
							footTextView
									.setText(getText(R.string.info054));
						} else {
							footerView.setVisibility(View.GONE);
						}
					}
					if (total > contAdapter.datalist.size()) {

						footTextView
								.setText(getText(R.string.gengduo));
					}

				} else {
					waitLayout.setVisibility(View.GONE);
					noCommentLayout.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";

		}

		@Override
		public void onLoadFail() {

			if (CommentActivity.this.isFinishing()) {
				return;
			}
			// isEnabled false means a footer load was pending, so the page advance is rolled back,
			// for example curPage 2 back to 1.
			if (!isEnabled) {
				curPage -= 1;
				mProgressBar.setVisibility(View.GONE);
				footTextView.setText(getText(R.string.gengduo));
				isEnabled = true;
			}

			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);

		}

		@Override
		public void onUnLoad(String t) {

		}

		private void evalJson(String jsonString) throws JSONException {
			// Blanks are stripped before parsing.
			jsonString = StringUtil.replaceBlank(jsonString);
			dataList = new ArrayList<CommentContListAdapter.Data>();
			JSONObject jsonObject = new JSONObject(jsonString);
			// totalSize arrives as a string. A non-numeric value throws NumberFormatException,
			// which onLoad's catch absorbs.
			total = Integer.parseInt(jsonObject.getString("totalSize")
					.toString());
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectSingle = jsonArray.getJSONObject(i);
				// Data is a non-static inner class, so an adapter instance is created just to
				// construct it.
				CommentContListAdapter.Data data = new CommentContListAdapter().new Data();
				data.commentAuthor = objectSingle.getString("userName");
				data.commentCont = objectSingle.getString("content");
				data.commentTime = objectSingle.getString("time");
				dataList.add(data);
			}
		}

	}

	private void doCommentRequest() {
		// Cancels a pending submission so only the latest one is sent.
		if (commentTask != null) {
			commentTask.cancel(true);
			commentTask = null;
		}

		try {
			commentTask = new AsyncHttpTask(getBaseContext(),
					new CommentListener());
			// 评论内容去掉空白字符
			String add = commentCont.getText().toString();
			// Removes every whitespace character, so "good job" is sent as "goodjob".
			add = add.replaceAll("\\s*|\t|\r|\n", "");
			
			// Http请求URL

			String url = Constants.DOMAIN + "/api/subjectComment?apiKey="
					+ "YOUR_API_KEY" + "&pageSize="
					+ 20 + "&currentPage=" + curPage
					+ "&subjectId=" + subjectId + "&method=save" + "&userId="
					+ userId + "&message=" + URLEncoder.encode(add, "UTF-8") + "&tradeId=" + tradeId;

			// Only the message is URL-encoded; subjectId, userId and tradeId are appended as they
			// are.
			HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
			requsetInfo.url = url;
			Log.d("commenturl================", url);
			// The field is cleared before the request completes, so the text is not kept if the
			// submission fails.
			commentCont.setText("");

			Log.d("url-------------", url);

			// 设置请求参数体
			commentTask.setHttpRequsetInfo(requsetInfo);

			ConnectionManager.getInstance().commitSession(commentTask);

		} catch (Exception e) {
			// Also covers URLEncoder's checked encoding exception.
			e.printStackTrace();
		}

	}

	public class CommentListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			if (CommentActivity.this.isFinishing()) {
				return "";
			}
			try {
				String jsonString = new String(result);

				Log.d("commentjson================", jsonString);
				// 评论提交状态判断
				Data data = evalJson(jsonString);

				Log.d("评论的状态是：----------------", data.code);

				// Code "1" is treated as a rejection, and the server's errorInfo is shown.
				if ("1".equals(data.code)) {
					Toast.makeText(CommentActivity.this, data.errorInfo,
							Toast.LENGTH_SHORT).show();

				}

				else {
					// Any other code resets to page 1 and reloads, which clears and repopulates
					// the list so the new comment appears.
					curPage = 1;
					doRequest("1");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when parsing fails, so the footer spinner never stays visible.
				mProgressBar.setVisibility(View.GONE);
			}
			return "";
		}

		/**
		 * All three keys must be present; getString throws JSONException otherwise, and onLoad
		 * catches it.
		 */
		private Data evalJson(String jsonString) throws JSONException {
			Data data = new Data();
			JSONObject json = new JSONObject(jsonString);
			data.code = json.getString("code");
			data.errorInfo = json.getString("errorInfo");
			data.nowTime = json.getString("nowTime");
			return data;

		}

		@Override
		public void onLoadFail() {

			if (CommentActivity.this.isFinishing()) {
				return;
			}

			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);

		}

		@Override
		public void onUnLoad(String t) {

		}

	}

	/**
	 * Holds the parsed reply to a comment submission.
	 */
	public final class Data {

		public String code;
		public String errorInfo;
		public String nowTime;

	}

	@Override
	protected void onPause() {
		super.onPause();
		 // Paired with the analytics calls in onResume for page timing.
		 MobclickAgent.onPause(this);
		 MobclickAgent.onPageEnd("CommentActivity");
	}
}
