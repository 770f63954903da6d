/*
 * Submits a finished survey and shows the server's verdict, alongside an ad image and a banner.
 * onCreate reads the survey's title, time and author from the intent extras and lays out the
 * views. It then posts the answers held in the static userAnswer as a JSON object, and
 * InvestigationEndListener parses the reply into Data and writes a success or error line.
 * Separately, an IMochaAdView banner is built and added, and a second request decides whether its
 * container becomes visible. initLayout must run before the other steps because it assigns the
 * views they touch.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.TimeStamp;
import com.lordanix.xqw.widget.SurveyAdImageView;
import com.calmelia.mocast.IMochaAd;
import com.calmelia.mocast.IMochaAdListener;
import com.calmelia.mocast.IMochaAdView;
import com.calmelia.mocast.IMochaEventCode;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestigationEndActivity extends BaseActivity {

	private TextView title;
	private TextView time;
	private TextView author;
	private TextView result;
	private LinearLayout waitLayout;
	private LinearLayout content;
	private LinearLayout banderLayout;
	private String from;
	/*********** 广告 **************/
	private String adUrl = null;
	private String desc = null;
	private String id = null;
	private String titleS = null;
	/**
	 * Share address for the ad click. It is copied from the ad URL before any uid is appended, so
	 * it keeps the bare link.
	 */
	private String shareAdd = "";

	/**
	 * Survey id and display strings from the launching intent. surveyId and titleValue also feed
	 * btnmainright.
	 */
	private String surveyId;
	private String titleValue;
	private String timeValue;
	private String authorValue;
	/*********** 传数据 *********/
	public static InvestigationDoingActivity.Answer userAnswer; // 用户答卷数据

	/** 广告尺寸参数 */
	private HashMap<String, Integer> mAdSize;
	/** 广告View */
	private IMochaAdView adView;
	/** 广告View宽度（像素） */
	private int mAdViewWidth;
	/** 广告View高度（像素） */
	private int mAdViewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.investigation_end);

		mAdSize = new HashMap<String, Integer>();
		Intent resultIntent = this.getIntent();
		Bundle bundle = resultIntent.getExtras();
		from = bundle.getString("from");
		surveyId = bundle.getString("surveyId");
		titleValue = bundle.getString("titleValue");
		timeValue = bundle.getString("timeValue");
		authorValue = bundle.getString("authorValue");

		initLayout();

		// The wait view is shown before the submit request so that the request's reply can swap it
		// for the content.
		setWaitVisibility(true);
		this.doRequest();

		setBand();

		initRequest();
	}

	private void setBand() {
		// The banner fills the screen width, and its height keeps a 320:50 ratio using integer
		// division. For example, a 1080 px wide screen gives 1080*50/320 = 168 px.
		mAdViewWidth = getResources().getDisplayMetrics().widthPixels;
		mAdViewHeight = mAdViewWidth * 50 / 320; // 保持宽高为640*100的比例
		// 广告尺寸参数设置
		/** 广告View宽度（像素）。*/
		mAdSize.put("ad_banner_width_pixel",
				mAdViewWidth);
		/** 广告View高度（像素）。*/
		mAdSize.put("ad_banner_height_pixel",
				mAdViewHeight);
		
		adView = new IMochaAdView(this, mAdSize);
		adView.setIconId(new int[] { R.drawable.ic_launcher,
				R.drawable.ic_launcher, R.drawable.ic_launcher,
				R.drawable.ic_launcher,
		});
		adView.setTestMode(false);
		adView.setRefresh(true);
		adView.setIMochaAdListener(new IMochaAdListener() {
			@Override
			public void onEvent(IMochaAd arg0, IMochaEventCode arg1) {
			}
		});
		adView.downloadAd();
		// banderLayout is assigned in initLayout, which must have run first. The view is added
		// whatever the layout's visibility is; initRequest's reply controls that visibility.
		banderLayout.addView(adView);
	}

	private AsyncHttpTask initTask = null;

	/**
	 * Cancels any pending banner check, then asks the server whether the banner should be shown.
	 */
	private void initRequest() {
		if (null != this.initTask) {
			this.initTask.cancel(true);
			this.initTask = null;
		}

		this.initTask = new AsyncHttpTask(getBaseContext(), new InitListener());
		String url = Constants.DOMAIN + "/ios/getUrl?apiKey="
				+ "YOUR_API_KEY";

		final HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		Log.d("bander is show-------------", url);
		this.initTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(this.initTask);
	}

	public class InitListener implements HttpCallback<String> {

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
			}
		}

		@Override
		public String onLoad(byte[] result) {
			if (!isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("jsonString-------------", jsonString);
					JSONObject json = new JSONObject(jsonString);
					// Only an isShow value of "1" reveals the banner. Any other value, a missing
					// key or bad JSON leaves its visibility as the layout set it.
					if (json.getString("isShow").equals("1")) {
						banderLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		@Override
		public void onUnLoad(String value) {
		}
	}

	private void initLayout() {
		banderLayout = (LinearLayout) findViewById(R.id.bander);
		// Uses the first ad returned by getAds(7). With none, the ad image stays as laid out and
		// adUrl stays null, which makes onAdClicked do nothing.
		List<AdManager.AD> ads = AdManager.getInstance(this)
				.getAds(7);
		if (ads.size() > 0) {
			SurveyAdImageView adImg = (SurveyAdImageView) findViewById(R.id.investigation_end_ad);
			adImg.setVisibility(View.VISIBLE);
			adImg.data = ads.get(0);
			adUrl = adImg.data.url;
			shareAdd = adImg.data.url;
			desc = adImg.data.desc;
			id = adImg.data.id;
			titleS = adImg.data.title;
			adImg.loadImage(getBaseContext());
		}

		waitLayout = (LinearLayout) findViewById(R.id.wait);

		title = (TextView) findViewById(R.id.title);
		title.setTextAppearance(this, R.style.thirdLevTitle);
		title.setText(titleValue);

		time = (TextView) findViewById(R.id.time);
		time.setTextAppearance(this, R.style.thirdLevTime);
		time.setText("发布时间：" + timeValue);

		author = (TextView) findViewById(R.id.author);
		author.setTextAppearance(this, R.style.thirdLevTime);
		author.setText("作者：" + authorValue);

		content = (LinearLayout) findViewById(R.id.content);

		result = (TextView) findViewById(R.id.result);
	}

	public void onAdClicked(View v) {
		// Ignored when no ad was loaded or its URL is blank.
		if (null != adUrl && adUrl.trim().length() > 0) {
			
			String userStr=PreferenceUtil.getValue(this,"SZXQWConfig",getString(R.string._userid),"");	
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
			Bundle b=new Bundle();
			b.putInt("type", 0);
			if(adUrl.indexOf("?")>=0){
				adUrl+="&uid="+userStr;
			}else{
				adUrl+="?uid="+userStr;
			}
			b.putString("url", adUrl);
			// operType is "3" here and "1" in the hot list; MyWebView receives it with the rest of
			// the bundle.
			b.putString("operType", "3");
			b.putString("desc", desc);
			b.putString("id", id);
			b.putString("shareAdd", shareAdd);
			b.putString("title", titleS);
			goActivity(b, InvestigationEndActivity.this, MyWebView.class);
		}
	}

	public void onUpClicked(View v) {
		// Both exits send this refresh broadcast before finishing, including the back-key path in
		// onKeyDown.
		sendBroadcast(new Intent("com.lordanix.xqwoffice.Investigationrefresh"));
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only from is refreshed from a new intent; the survey fields and the answers already sent
		// keep their first values.
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		from = bundle.getString("from");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts on the first press only, so holding the key does not broadcast
		// repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			sendBroadcast(new Intent(
					"com.lordanix.xqwoffice.Investigationrefresh"));
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the top-right dialog for this survey, passing its id as subjectId with tradeId fixed
	 * at "1".
	 */
	public void btnmainright(View v) {
		Bundle bd = new Bundle();
		bd.putString("subjectId", surveyId);
		bd.putString("tradeId", "1");
		bd.putString("title", titleValue);

		Intent resultIntent = new Intent(this, MainTopRightDialogActivity.class);
		resultIntent.putExtras(bd);
		startActivity(resultIntent);
	}

	/**
	 * Serializes userAnswer into a one-element array holding an answer object, with each question
	 * carrying its items' ids and text. endTime is stamped at serialization time rather than
	 * copied from userAnswer. The object is added to the array last, so any exception, including a
	 * null userAnswer or list, is logged and leaves the result as "[]".
	 */
	private String Obj2JSONString() {
		JSONArray resultJSONArray = new JSONArray();
		JSONObject answerJSONObject;
		JSONArray questionJSONArray;
		JSONObject QuestionJSONObj;
		JSONArray itemJSONArray;
		JSONObject ItemJSONObj;
		try {
			answerJSONObject = new JSONObject();
			questionJSONArray = new JSONArray();
			List<InvestigationDoingActivity.AnswerQuestion> answerQuesions = userAnswer.questionList;
			for (InvestigationDoingActivity.AnswerQuestion question : answerQuesions) {
				QuestionJSONObj = new JSONObject();
				QuestionJSONObj.put("questionId", question.questionId);
				// A null or empty questionType is sent as an empty string.
				QuestionJSONObj.put("questionType",
						(TextUtils.isEmpty(question.questionType)) ? ""
								: question.questionType);
				itemJSONArray = new JSONArray();
				List<InvestigationDoingActivity.AnswerItem> answerItems = question.itemList;
				for (InvestigationDoingActivity.AnswerItem item : answerItems) {
					ItemJSONObj = new JSONObject();
					ItemJSONObj.put("itemId", item.itemId);
					ItemJSONObj.put("textContent", item.textContent);
					itemJSONArray.put(ItemJSONObj);
				}
				QuestionJSONObj.put("items", itemJSONArray);
				questionJSONArray.put(QuestionJSONObj);
			}
			answerJSONObject.put("id", userAnswer.id);
			answerJSONObject.put("startTime", userAnswer.startTime);
			answerJSONObject.put("endTime", TimeStamp.getTime(14));
			answerJSONObject.put("userType", userAnswer.userType);
			answerJSONObject.put("userId", userAnswer.userId);
			answerJSONObject.put("terminal", userAnswer.terminal);
			answerJSONObject.put("questions", questionJSONArray);
			resultJSONArray.put(answerJSONObject);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultJSONArray.toString();
	}

	/**
	 * Parsed submit reply; prizeName stays null when the reply has none.
	 */
	public final class Data {
		public String code;
		public String errorInfo;
		public String prizeName;
	}

	private AsyncHttpTask investigationEndTask = null;

	private void doRequest() {
		if (null != investigationEndTask) {
			investigationEndTask.cancel(true);
			investigationEndTask = null;
		}
		// Dropping the first and last characters turns [{...}] into {...}, and turns an empty []
		// into an empty body.
		String result = this.Obj2JSONString();
		// strip the enclosing array brackets, the server expects a single object
		result = result.substring(1, result.length() - 1);
		investigationEndTask = new AsyncHttpTask(getBaseContext(),
				new InvestigationEndListener());
		String url = Constants.DOMAIN + "android/subjectSubmit?apiKey="
				+ "YOUR_API_KEY";
		Log.d("dddddddddddo=============","url="+ url);
		final HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		// The answers travel as the request body, encoded with the platform's default charset.
		requsetInfo.outputBuffer = result.getBytes();
		Log.d("url-------------", url);
		investigationEndTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(investigationEndTask);
	}

	public class InvestigationEndListener implements HttpCallback<String> {

		/**
		 * code and errorInfo are required, so a missing one throws into onLoad's catch. prizeName
		 * is read only when that text appears anywhere in the raw reply, because its presence is
		 * checked on the string rather than on the parsed object.
		 */
		private Data evalJson(String content) throws JSONException {
			Data data = new Data();
			JSONObject json = new JSONObject(content);
			data.code = json.getString("code");
			data.errorInfo = json.getString("errorInfo");
			if (content.indexOf("prizeName") >= 0) {
				data.prizeName = json.getString("prizeName");
			}
			return data;
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				// what = 1 is handed to baseWarnNotice both on transport failure here and on parse
				// failure in onLoad.
				Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
			}
		}

		@Override
		public String onLoad(byte[] res) {
			if (!isFinishing()) {
				try {
					String jsonString = new String(res);
					Log.d("jsonString-------------", jsonString);
					Data data = evalJson(jsonString);
					// The content replaces the wait view before the result text is set, whether or
					// not the code signals success.
					setWaitVisibility(false);
					// Any code other than "0" shows errorInfo. "0" shows the success text followed
					// by the prize name, or by nothing when there is none.
					if (!("0".equals(data.code))) {
						InvestigationEndActivity.this.result
								.setText(data.errorInfo);
					} else {
						InvestigationEndActivity.this.result
								.setText(getText(R.string.answer_success)
										+ (data.prizeName == null ? "" : data.prizeName));
					}
					// Success and error text get the same color.
					InvestigationEndActivity.this.result.setTextColor(Color
							.parseColor("#406499"));
				} catch (Exception e) {
					Log.e("error", e.getMessage());
					Message msg = new Message();
					msg.what = 1;
					baseWarnNotice(msg);
				}
			}
			return "";
		}

		@Override
		public void onUnLoad(String value) {
		}
	}

	/**
	 * The wait view and the content are mutually exclusive: exactly one of them is visible after
	 * each call.
	 */
	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page tracking is paired: onResume starts and onPause ends the same page name, so the two
		// names must stay equal.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InvestigationEndActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InvestigationEndActivity");
	}
}
