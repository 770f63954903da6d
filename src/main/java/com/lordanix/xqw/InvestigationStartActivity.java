/*
 * Shows the start screen for one survey and decides whether the user may begin it. The survey id
 * comes from the "id" extra, or from the trailing id of a data URI, which also marks the launch as
 * shared. The detail JSON is fetched and parsed by evalJson into nested Whole/Question/Item
 * objects, which then fill the title, description, gift name and image. The begin button routes
 * ended surveys and password-protected ones through a dialog and sends users with no stored id to
 * login. Otherwise the Whole goes to InvestigationDoingActivity through a static field and this
 * screen finishes.
 */
package com.lordanix.xqw;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.FileTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.calmelia.mocast.IMochaAd;
import com.calmelia.mocast.IMochaAdListener;
import com.calmelia.mocast.IMochaAdView;
import com.calmelia.mocast.IMochaEventCode;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestigationStartActivity extends BaseActivity {
	
	
	public static String TEST_IMAGE  ;
	/**
	 * Set by evalJson to the image URL of the most recently parsed survey; being static, it keeps
	 * that value across instances.
	 */
	public static  String TEST_IMAGE_URL ;
	private final static String FILE_NAME="pic_glance_backs.jpg";
//开始调查
	private Button begin;
	/**
	 * True only when launched with a data URI; in that case the share layout is never made
	 * visible.
	 */
	private boolean share = false;
	private ProgressBar mProgressBar;
	private TextView title;
	private String from;
	private String userId;
	/**
	 * Replaced with a fresh object each time evalJson runs; the begin button, the top-right button
	 * and popDialog all read it.
	 */
	private Whole whole;
	
	
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static InvestigationStartActivity instance = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.investigation_start);
		
		// AdManager is asked for ads only when the app-wide splashFlag is false, and not at all if
		// the activity is already finishing.
		if(!XqwApp.getInstance().splashFlag){
			if (InvestigationStartActivity.this.isFinishing()) {
				return;
			}
			AdManager.getInstance(InvestigationStartActivity.this).requestAds(null);
		}
		
		
		instance = this;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (null != extras) {
			from = extras.getString("from");
			surveyId = extras.getString("id");
		}
		// A data URI overrides the "id" extra: ContentUris.parseId takes the last path segment as
		// a long, so a URI ending in /42 yields surveyId "42".
		Uri uri = intent.getData();		
		if(uri != null){
			long id = ContentUris.parseId(uri);						
			surveyId = String.valueOf(id);
			share = true;
		}
		// An empty userId, the default when the preference is absent, is treated as not logged in
		// by both click handlers.
		userId = PreferenceUtil.getValue(InvestigationStartActivity.this,"SZXQWConfig", InvestigationStartActivity.this.getText(R.string._userid).toString(), "");
		
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		
		giftpic = (ImageView) findViewById(R.id.gifpic);
		
		begin = (Button) findViewById(R.id.begin);
		begin.setOnClickListener(beginClickListener);
		
		sharelayout = (LinearLayout)findViewById(R.id.sharelayout);
		sharelayout.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.title);
		
		giftname = (TextView)findViewById(R.id.giftname);
				
		desc = (TextView)findViewById(R.id.desc);		
		
		mProgressBar = (ProgressBar) findViewById(R.id.positionProgress);
		
		content = (RelativeLayout) findViewById(R.id.content);
		
		banderLayout = (LinearLayout)findViewById(R.id.bander);
		
		// All views are looked up before this point because setWaitVisibility and the request
		// callbacks use them; the content stays hidden until the detail response is parsed.
		setWaitVisibility(true);
		// 请求参与网络操作
		doRequest();
		//添加广告的处理
		setBand();
		//请求广告是否显示
		initRequest();
	}
  
	/** 显示 广告 View 的宽度 */
	private int mAdViewWidth;
	/** 显示 广告 View 的高度  */
	private int mAdViewHeight;
	private IMochaAdView adView;
	private LinearLayout banderLayout;
	/**
	 * Banner is full screen width at a 320:50 ratio with integer division, e.g. 1080 px wide gives
	 * 1080*50/320 = 168 px high. mAdSize must be filled before the IMochaAdView constructor reads
	 * it. The ad event listener ignores every event, and banner visibility is left to the
	 * initRequest response.
	 */
	private void setBand() {
		mAdViewWidth = getResources().getDisplayMetrics().widthPixels;
		mAdViewHeight  = (mAdViewWidth * 50) / 320;
		mAdSize.put("ad_banner_width_pixel", mAdViewWidth);
		mAdSize.put("ad_banner_height_pixel", mAdViewHeight);
		adView = new IMochaAdView(this, mAdSize);
		adView.setIconId(new int[] { R.drawable.ic_launcher, R.drawable.ic_launcher,R.drawable.ic_launcher,R.drawable.ic_launcher });
		adView.setTestMode(false);
		adView.setRefresh(true);
		adView.setIMochaAdListener(new IMochaAdListener() {
			@Override
			public void onEvent(IMochaAd ad, IMochaEventCode code) {
			}
		});
		adView.downloadAd();
		banderLayout.addView(adView);
	}

	/**
	 * Pixel size of the banner, keyed by the names IMochaAdView reads; filled in setBand.
	 */
	private HashMap<String, Integer> mAdSize = new HashMap<String, Integer>();
	/**
	 * 请求 广告是否显示
	 */
	private AsyncHttpTask initTask;
	/**
	 * Any earlier request is cancelled first, so only one InitListener response is pending at a
	 * time.
	 */
	private void initRequest() {
		if (initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
		initTask = new AsyncHttpTask(getBaseContext(), new InitListener());
		String url = Constants.DOMAIN + "/ios/getUrl?" + "apiKey="
				+ "YOUR_API_KEY";
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		Log.d("bander is show-------------", url);
		initTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(initTask);
	}
	public class InitListener implements HttpCallback<String> {

		/**
		 * The banner is made visible only when isShow equals "1". A missing field, malformed body
		 * or other value throws or falls through and leaves the layout's own visibility. The body
		 * is decoded with the platform default charset.
		 */
		public String onLoad(byte[] result) {
			if (!InvestigationStartActivity.this.isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("jsonString-------------", jsonString);
					// ==========解析,得到数据集合===============

					JSONObject jsonObject = new JSONObject(jsonString);
					String isShow = jsonObject.getString("isShow");
					if (isShow.equals("1")) {//显示
						banderLayout.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {

					e.printStackTrace();
				} finally {

				}
			}
			return "";
		}

		public void onUnLoad(String t) {

		}

		/**
		 * A failed banner check changes nothing on screen.
		 */
		public void onLoadFail() {
			if (InvestigationStartActivity.this.isFinishing()) {
				return;
			} else {

			}
		}

	}
	/**
	 * Checks run in a fixed order: an ended survey (status "2") shows the dialog even to a
	 * logged-out user, and login is required before any password prompt. A non-empty password
	 * routes through the password dialog; otherwise the survey opens directly.
	 */
	Button.OnClickListener beginClickListener = new Button.OnClickListener() {

		public void onClick(View v) {
			
			if("2".equals(whole.status)){
				//问卷已经结束
				popDialog(-1);
				return ;
			}
			
			

			if (StringUtil.isEmpty(userId)) {
				Bundle bundle = new Bundle();
				// Login starts with an empty newExclusiveUrlStr; onResume rereads userId, so
				// returning from login lets the next tap go through.
				bundle.putString("newExclusiveUrlStr", "");
				goActivity(bundle, InvestigationStartActivity.this,
						LoginActivity.class);
				return;
			}
			if (whole.password.length()>0 ) {
				//有密碼
				popDialog(0);
				return ;
			}
			jumpToInvestigationDoingActivity();

		}
	};

/**
 * The parsed Whole travels through a static field on the target rather than the bundle; only
 * surveyId and from go in the extras. Finishing means back does not return to this screen.
 */
private void jumpToInvestigationDoingActivity(){
	InvestigationDoingActivity.whole = whole;
	Bundle bundle = new Bundle();
	bundle.putString("surveyId", surveyId);
	bundle.putString("from", from);
	goActivity(bundle, InvestigationStartActivity.this,
			InvestigationDoingActivity.class);
	finish();
}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InvestigationStartActivity");
		
		// Reread on every resume so a login completed elsewhere takes effect without recreating
		// the activity.
		userId = PreferenceUtil.getValue(this,"SZXQWConfig", this.getText(R.string._userid).toString(), "");
	}

/**
 * The type value (-1 for an ended survey, 0 for a password) is passed unchanged to showDialog,
 * with whole.result as the message and a single confirm button.
 */
private void popDialog(final int type){
	
	String[] buttonText = { InvestigationStartActivity.this.getText(R.string.queding).toString() };
	ClickInterface ci0 = new ClickInterface() {
		
		public void clickCallback() {
			
		}
		public void clickCallback(Object o) {
			// The callback object is cast to String and compared exactly with the survey password;
			// a match opens the survey, anything else shows an error toast and stays here.
			if(whole.password.equals((String)o)){
				jumpToInvestigationDoingActivity();
			}else{
				Toast.makeText(getBaseContext(), R.string.error_code, Toast.LENGTH_SHORT).show();
			}
		}
	};
	ClickInterface[] ci = { ci0 };
	 mDialog = showDialog(type, this.getText(R.string.info062).toString(), whole.result, buttonText,ci);
}
	
	public void onUpClicked(View v) {
		finish();
	}

	/**
	 * Logged-in users get MainTopRightDialogActivity with the survey id as subjectId, its title
	 * and tradeId "1"; others are sent to login.
	 */
	public void btnmainright(View v) {//右上角的按钮

		if (StringUtil.isEmpty(userId)) {
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			goActivity(bundle, InvestigationStartActivity.this, LoginActivity.class);
			return;
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("subjectId",surveyId);
				bundle.putString("title",whole.title);
				bundle.putString("tradeId", "1");
				
				Intent intent = new Intent(InvestigationStartActivity.this,MainTopRightDialogActivity.class);
				intent.putExtras(bundle);  
				startActivity(intent);  
			}
	}


	

	/**
	 * Only from and userId are refreshed; surveyId and the displayed survey stay as they were and
	 * no new request is made.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if (null != extras) {
			from = extras.getString("from");
		}
		userId = PreferenceUtil.getValue(this,"SZXQWConfig", this.getText(R.string._userid).toString(), "");
	}

	private String surveyId;
	private AsyncHttpTask investigationStartTask;

	/**
	 * surveyId and userId are appended unencoded, e.g. surveyId 42 and userId u1 end the URL with
	 * "&surveyId=42&userId=u1". An earlier pending request is cancelled first.
	 */
	private void doRequest() {
		if (investigationStartTask != null) {
			investigationStartTask.cancel(true);
			investigationStartTask = null;
		}
		investigationStartTask = new AsyncHttpTask(getBaseContext(),
				new InvestigationStartListener());
		String url = Constants.DOMAIN + "ios/listDetail?" + "apiKey=" + "YOUR_API_KEY" + "&surveyId="
				+ surveyId + "&userId=" + userId;
		Log.d("dddddddddddo=============", "url=" + url);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		investigationStartTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(investigationStartTask);
	}

	private LinearLayout waitLayout;
	private RelativeLayout content;

	/**
	 * Keeps exactly one of the wait layout and the content visible.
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

	private LinearLayout sharelayout;
	private ImageView giftpic;
	private TextView giftname;
	private TextView desc;

	public class InvestigationStartListener implements HttpCallback<String> {

		/**
		 * On success the wait layout gives way to content and texts are set only when non-empty,
		 * so layout defaults remain otherwise. The gift image shows a placeholder until the cache
		 * delivers a bitmap. Errors after parsing are only logged.
		 */
		public String onLoad(byte[] result) {
			if (!InvestigationStartActivity.this.isFinishing()) {
				try {

					String jsonString = new String(result);
					Log.d("ooooooo=============", "jsonString=" + jsonString);
					try {
						evalJson(jsonString);
					} catch (JSONException e) {
						// On a parse error only the wait layout is hidden; content stays GONE, and
						// warnHandler receives what=1.
						waitLayout.setVisibility(View.GONE);
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 1;
						warnHandler.sendMessage(msg);
						return "";
					}

					setWaitVisibility(false);
					
					if(!share ){
						sharelayout.setVisibility(View.VISIBLE);
					}
					
					if(!StringUtil.isEmpty(whole.title)){
						title.setText(whole.title);
					}
					
					if(!StringUtil.isEmpty(whole.desc)){
						desc.setText(whole.desc);
					}						
					
					if(!StringUtil.isEmpty(whole.pName)){
						giftname.setText(whole.pName);
					}
					mProgressBar.setVisibility(View.GONE);
					
					giftpic.setImageDrawable(getResources().getDrawable(R.drawable.loading_xqw));
						
							// The bitmap arrives through onUnLoad; a null bitmap or a failure
							// leaves the placeholder, and a real one is also saved for sharing.
							BitmapCache.getBitmapLruCache(InvestigationStartActivity.this,whole.img,
									Constants.picCachePath,new HttpCallback<Bitmap>() {
			
								@Override
								public void onUnLoad(Bitmap t) {
									if(t != null){
										giftpic.setImageBitmap(t);
										shareImag(t);
										
									}
									
								
								}

								@Override
								public void onLoadFail() {
								}

								@Override
								public Bitmap onLoad(byte[] bytes) {
									return null;
								}

							});

				} catch (Exception e) {

					e.printStackTrace();
				} finally {

				}
			}
			return "";
		}

		public void onUnLoad(String t) {

		}

		/**
		 * A network failure posts what=1 to warnHandler unless finishing; the wait layout stays
		 * visible.
		 */
		public void onLoadFail() {
			if (InvestigationStartActivity.this.isFinishing()) {
				return;
			} else {
				Message msg = new Message();
				msg.what = 1;
				warnHandler.sendMessage(msg);
			}
		}

		/**
		 * Whitespace is stripped from the whole body first, then "survey" and each question's
		 * "info" are read as strings and parsed again. Every listed field uses getString, so one
		 * missing key throws JSONException, leaving whole partly filled. p_name is optional and
		 * detected by a substring search on the survey text.
		 */
		private  void evalJson(String jsonString)
				throws JSONException {
			String s = StringUtil.replaceBlank(jsonString);

			whole = new Whole();

			JSONObject jsonObject = new JSONObject(s);

			String survey = jsonObject.getString("survey");
			JSONObject surveytest = new JSONObject(survey);
			whole.id = surveytest.getString("id");
			whole.title = surveytest.getString("title");
			whole.img = surveytest.getString("img");
			whole.userType = surveytest.getString("userType");
			whole.participate = surveytest.getString("participate");
			whole.desc = surveytest.getString("desc");
			whole.uniqueUser = surveytest.getString("uniqueUser");
			whole.status = surveytest.getString("status");
			whole.startTime = surveytest.getString("startTime");
			whole.createUserName = surveytest.getString("createUserName");
			whole.result = surveytest.getString("result");
			whole.password = surveytest.getString("password");
			TEST_IMAGE_URL = whole.img ;
			if (survey.indexOf("p_name") >= 0) {
				whole.pName = surveytest.getString("p_name");
			}

			// Questions and their items are kept in response order.
			JSONArray jsonObjects = jsonObject.getJSONArray("question");
			if (jsonObjects != null) {
				for (int i = 0; i < jsonObjects.length(); i++) {

					JSONObject infoArray = jsonObjects.getJSONObject(i);
					Question quesiton = new Question();

					String info = infoArray.getString("info");
					JSONObject infotest = new JSONObject(info);

					quesiton.allowEmpty = infotest.getString("allowEmpty");
					quesiton.allowMulti = infotest.getString("allowMulti");
					quesiton.displayInline = infotest.getString("displayInline");
					quesiton.no = infotest.getString("no");
					quesiton.questionId = infotest.getString("questionId");
					quesiton.title = infotest.getString("title");
					quesiton.type = infotest.getString("type");
					// limitNum is read as an int; a numeric string is coerced, anything else
					// throws.
					quesiton.limitNum = infotest.getInt("limitNum");
					

					JSONArray items = infoArray.getJSONArray("items");
					if (items != null) {
						for (int j = 0; j < items.length(); j++) {
							JSONObject temp_item = items.getJSONObject(j);

							Item item = new Item();
							item.itemId = temp_item.getString("itemId");
							item.itemName = temp_item.getString("itemName");
							item.nextQuestionId = temp_item.getString("nextQuestionId");
							item.no = temp_item.getString("no");
							item.img = temp_item.getString("img");
							item.textSize = temp_item.getString("textSize");
							item.colItemName = temp_item.getString("colItemName");

							// Overwritten on every item, so the question ends with the last item's
							// nextQuestionId, or null when it has no items.
							quesiton.nextQuestionId = temp_item.getString("nextQuestionId");
							quesiton.itemList.add(item);
						}
					}
					
					whole.questionList.add(quesiton);
				}
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InvestigationStartActivity");
	}
	
	/**
	 * The PNG goes to the disk cache directory under a name made from the current time in
	 * milliseconds. If the copy fails, SHARE_IMG_PATH becomes an empty string, not the unwritten
	 * path.
	 */
	private void shareImag(Bitmap shareBitmap){
		if(shareBitmap != null){
			
			String imgPath = FileTools.getDiskCacheDirg(InvestigationStartActivity.this) + System.currentTimeMillis() + ".png";
			
			byte[] bytes = FileTools.Bitmap2Bytes(shareBitmap);
			boolean b = FileTools.fileCopy(imgPath, bytes);
			if(!b){
				imgPath = "";
			}
			Constants.SHARE_IMG_PATH = imgPath;
		}
	}

	/**
	 * One answer choice of a question. evalJson never sets sortItem, so it stays 0; as an inner
	 * class, each instance refers to this activity.
	 */
	public final class Item {
		public String colItemName;
		public String img;
		public String itemId;
		public String itemName;
		public String nextQuestionId;
		public String no;
		public int sortItem;
		public String textSize;

		@Override
		public String toString() {
			return "Item [itemId=" + itemId + ", itemName=" + itemName + ", textSize=" + textSize + ", no=" + no
					+ ", img=" + img + ", nextQuestionId=" + nextQuestionId + ", colItemName=" + colItemName
					+ ", sortItem=" + sortItem + "]";
		}
	}

	/**
	 * One question with its choices in response order. evalJson never fills preQuestionId, so it
	 * stays null.
	 */
	public final class Question {
		public String allowEmpty;
		public String allowMulti;
		public String displayInline;
		public int limitNum;
		public String nextQuestionId;
		public String no;
		public String preQuestionId;
		public String questionId;
		public String title;
		public String type;
		public List<Item> itemList = new ArrayList<Item>();

		@Override
		public String toString() {
			return "Question [questionId=" + questionId + ", preQuestionId=" + preQuestionId + ", nextQuestionId="
					+ nextQuestionId + ", allowMulti=" + allowMulti + ", allowEmpty=" + allowEmpty + ", title=" + title
					+ ", no=" + no + ", displayInline=" + displayInline + ", type=" + type + ", itemList=" + itemList
					+ ", limitNum=" + limitNum + "]";
		}
	}

	/**
	 * Survey header plus its questions. Status "2" marks an ended survey and a non-empty password
	 * triggers the prompt. result is the dialog message.
	 */
	public final class Whole {
		public String createUserName;
		public String desc;
		public String id;
		public String img;
		public String pName;
		public String participate;
		public String password;
		public String result;
		public String startTime;
		public String status;
		public String title;
		public String uniqueUser;
		public String userType;
		public List<Question> questionList = new ArrayList<Question>();

		@Override
		public String toString() {
			return "Whole [id=" + id + ", title=" + title + ", img=" + img + ", userType=" + userType + ", pName="
					+ pName + ", participate=" + participate + ", desc=" + desc + ", uniqueUser=" + uniqueUser
					+ ", status=" + status + ", startTime=" + startTime + ", createUserName=" + createUserName
					+ ", result=" + result + ", password=" + password + ", questionList=" + questionList + "]";
		}
	}
}
