/*
 * Shows a grid of sharing targets, gives the caller's title, text, link and image to the social
 * sharing SDK for each platform, and posts the share the user picks. initData reads the intent
 * extras into fields, and initSocialSDK then copies those fields into per-platform content, so
 * onCreate must run them in that order. A grid click maps the item's title resource to a
 * SHARE_MEDIA value, logs the click and starts the post. On status 200 a share record built from
 * stored preferences is uploaded, and the server's reply decides the prize value returned to the
 * caller before the activity closes.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lordanix.xqw.adatpter.ShareAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.share.ShareClickInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.FileTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {
	/**
	 * One controller, obtained under the descriptor "myshare", is shared by every platform setup
	 * method, by shareMessage and by onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("myshare");
	private GridView gridview;
	private RelativeLayout cancel_btn;
	private Bundle bundle;
	private String title;
	private String content;
	private String targetUrl;
	private String imgUrl;
	private boolean isFile;
	private ShareAdapter adapter;
	private Map<String, SHARE_MEDIA> mPlatformsMap = new HashMap<String, SHARE_MEDIA>();
	/**
	 * Each entry holds an "icon" drawable id and a "title" string id; ShareAdapter displays them
	 * and the click handler switches on the title id.
	 */
	private List<Map<String, Object>> pList = new ArrayList<Map<String, Object>>();
	
	private AsyncHttpTask voteTask;
	/**
	 * Stays -101 until a share completes with status 200, and is then sent back in the result
	 * intent.
	 */
	private int SHARE_CODE = -101;
	private int RESULT_CODE = 101;
	private String shareType;
	/**
	 * Stays -1 unless the server reply carries an isPrize of "0", "1", "2" or "3".
	 */
	private int isPrizeInt = -1;
	
	private int type = -1;//判断是否有奖举报
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		// initView must run first because initData attaches listeners and the adapter to the views
		// it finds.
		initView();
		initData();
		// Runs after initData because every platform setup reads title, content, targetUrl, imgUrl
		// and isFile.
		initSocialSDK();
	}

	private void initView() {
		gridview = (GridView) findViewById(R.id.mListView);
		cancel_btn = (RelativeLayout) findViewById(R.id.cancel_btn);
	}

	private void initData() {
		cancel_btn.setOnClickListener(cancelOnClickListener);
		bundle = getIntent().getExtras();
		title = bundle.getString("title");
		content = bundle.getString("content");
		targetUrl = bundle.getString("targetUrl");
		imgUrl = bundle.getString("imagePath");
    if (bundle != null && bundle.containsKey("shareType")) {
      shareType = bundle.getString("shareType");
    }
		// When true, imagePath is attached as the share image; when false, most platforms fall
		// back to the default_lauch drawable and Sina gets no image.
		isFile = FileTools.isExists(imgUrl);
		type = bundle.getInt("type", -1);
		
		// A type of 2 limits the grid to the Moments entry; any other value, including the -1
		// default, uses setData.
		if (type == 2) {
			setDataQuestionReport();
		} else {
			setData();
		}
		
		adapter = new ShareAdapter(this, pList);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(onItemClickListener);
	}

	private void setDataQuestionReport() {
		Map<String, Object> WXCircleMap = new HashMap<String, Object>();
		WXCircleMap.put("icon", R.drawable.umeng_socialize_wxcircle);
		WXCircleMap.put("title", R.string.cicle_friend);
		pList.add(WXCircleMap);
	}
	private void setData() {
	  // A shareType of "1" yields WeChat and Moments only; any other or missing value adds QQ as a
	  // third entry.
	  if (!TextUtils.isEmpty(shareType) && shareType.equals("1")) {
      Map<String, Object> weChatMap = new HashMap<String, Object>();
      weChatMap.put("icon", R.drawable.umeng_socialize_wechat);
      weChatMap.put("title", R.string.weixin);
      pList.add(weChatMap);

      Map<String, Object> WXCircleMap = new HashMap<String, Object>();
      WXCircleMap.put("icon", R.drawable.umeng_socialize_wxcircle);
      WXCircleMap.put("title", R.string.cicle_friend);
      pList.add(WXCircleMap);
	  } else {
	    Map<String, Object> weChatMap = new HashMap<String, Object>();
	    weChatMap.put("icon", R.drawable.umeng_socialize_wechat);
	    weChatMap.put("title", R.string.weixin);
	    pList.add(weChatMap);
	    
	    Map<String, Object> WXCircleMap = new HashMap<String, Object>();
	    WXCircleMap.put("icon", R.drawable.umeng_socialize_wxcircle);
	    WXCircleMap.put("title", R.string.cicle_friend);
	    pList.add(WXCircleMap);
	    
	    Map<String, Object> qqMap = new HashMap<String, Object>();
	    qqMap.put("icon", R.drawable.umeng_socialize_qq_on);
	    qqMap.put("title", R.string.qq_friend);
	    pList.add(qqMap);
	  }
	}

	/**
	 * 配置各分享平台
	 */
	private void initSocialSDK() {
		// Each call registers a platform handler or SSO handler with the controller and sets that
		// platform's content object on it.
		sina();
		qq();
		qqZone();
		tencentWB();
		WX();
		WXcircle();
		SmS();
	}

	private void sina() {
		// 添加新浪SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setShareContent(content);
		sinaShareContent.setTargetUrl(targetUrl);
		sinaShareContent.setTitle(title);
		// No else branch here, so a Sina share without a local file carries text, title and link
		// only.
		if (isFile)
			sinaShareContent.setShareMedia(new UMImage(this, imgUrl));
		mController.setShareMedia(sinaShareContent);
	}

	private void qq() {
		// 添加QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		// The handler has to be added to the SDK before the QQ platform can be used to post.
		qqSsoHandler.addToSocialSDK();
		qqSsoHandler.setTitle(title);

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(content);
		qqShareContent.setTargetUrl(targetUrl);
		qqShareContent.setTitle(title);
		if (isFile) {
			qqShareContent.setShareMedia(new UMImage(this, imgUrl));
		} else {
			qqShareContent.setShareMedia(new UMImage(this,
					R.drawable.default_lauch));
		}
		mController.setShareMedia(qqShareContent);
	}

	private void qqZone() {
		// 添加QQ空间平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();

		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(content);
		qzone.setTargetUrl(targetUrl);
		qzone.setTitle(title);
		if (isFile) {
			qzone.setShareMedia(new UMImage(this, imgUrl));
		} else {
			qzone.setShareMedia(new UMImage(this,
					R.drawable.default_lauch));
		}
		mController.setShareMedia(qzone);
	}
	
	private void tencentWB(){
	  mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	  
	  TencentWbShareContent qzone = new TencentWbShareContent();
    qzone.setShareContent(content);
    qzone.setTargetUrl(targetUrl);
    qzone.setTitle(title);
    if (isFile) {
      qzone.setShareMedia(new UMImage(this, imgUrl));
    } else {
      qzone.setShareMedia(new UMImage(this,
          R.drawable.default_lauch));
    }
    mController.setShareMedia(qzone);
	}

	private void WX() {
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WX_APP_ID");
		wxHandler.addToSocialSDK();

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTargetUrl(targetUrl);
		weixinContent.setTitle(title);
		if (isFile) {
			weixinContent.setShareMedia(new UMImage(this, imgUrl));
		} else {
			weixinContent.setShareMedia(new UMImage(this,
					R.drawable.default_lauch));
		}
		mController.setShareMedia(weixinContent);
	}

	private void WXcircle() {
		UMWXHandler wxCircleHandler = new UMWXHandler(this,
				"YOUR_WX_APP_ID");
		// This second WeChat handler uses the same app id but is switched to Moments, so the SDK
		// keeps separate WeChat and Moments targets.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		circleMedia.setTargetUrl(targetUrl);
		circleMedia.setTitle(title);
		if (isFile) {
			circleMedia.setShareMedia(new UMImage(this, imgUrl));
		} else {
			circleMedia.setShareMedia(new UMImage(this,
					R.drawable.default_lauch));
		}
		mController.setShareMedia(circleMedia);
	}

	private void SmS() {
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();
		// SMS content carries only the text and an image; title and targetUrl are not set.
		SmsShareContent sms = new SmsShareContent();
		sms.setShareContent(content);
		if (isFile) {
			sms.setShareImage(new UMImage(this, imgUrl));
		} else {
			sms.setShareImage(new UMImage(this, R.drawable.default_lauch));
		}
		mController.setShareMedia(sms);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO handler is looked up by request code, so authorization results from other
		// requests are ignored when none matches.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void shareMessage(SHARE_MEDIA media) {
		// The click is logged with "0" before posting, so it is recorded whether or not the share
		// later succeeds.
		new ShareClickInfo(
				content,
				media.name(), "0").shareRequest(ShareActivity.this);
		// The SDK toast is turned off before posting; the listener shows its own toast only on
		// status 200.
		mController.getConfig().closeToast();
		mController.postShare(ShareActivity.this, media, mShareListener);
	}

	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ShareActivity.this.finish();
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The title resource id acts as the key, so the entries built in setData and
			// setDataQuestionReport must keep using these ids.
			int title = (Integer) pList.get(position).get("title");

			switch (title) {
			case R.string.weixin:
				shareMessage(SHARE_MEDIA.WEIXIN);
				break;
			case R.string.cicle_friend:
				shareMessage(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case R.string.qq_friend:
				shareMessage(SHARE_MEDIA.QQ);
				break;
			case R.string.qq_zone:
				shareMessage(SHARE_MEDIA.QZONE);
				break;
			case R.string.tx_weibo:
				shareMessage(SHARE_MEDIA.TENCENT);
				break;
			case R.string.sina_weibo:
				shareMessage(SHARE_MEDIA.SINA);
				break;
			case R.string.short_message:
				shareMessage(SHARE_MEDIA.SMS);
				break;
			}
		}
	};

	private SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			// Any status other than 200 does nothing: no record is uploaded and the activity stays
			// open.
			if (stCode == 200) {
				/**
				 * 上报分享记录
				 */

				String userId = PreferenceUtil.getValue(ShareActivity.this,
						"SZXQWConfig",
						getString(R.string._userid), "");
				String phone = PreferenceUtil.getValue(ShareActivity.this,
						"SZXQWConfig",
						getString(R.string._userterminalid), "");
				String nickName = PreferenceUtil.getValue(
						ShareActivity.this, "SZXQWConfig",
						getString(R.string._nickName), "");
				JSONObject json = new JSONObject();
				try {
					json.put("userId", userId);
					json.put("phone", phone);
					json.put("nickName", nickName);
					json.put("shareContent", content);
					json.put("shareChannel",
							getshareChannel(platform.name()));
					json.put("type", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The upload URL is Constants.DOMAIN followed by the record path and the API key
				// query parameter.
				String url = new StringBuilder(String.valueOf(Constants.DOMAIN)).append(
						"api/saveShareRecord?apiKey=")
						.append("YOUR_API_KEY").toString();
				voteTask = new AsyncHttpTask(ShareActivity.this,
						new MyFaverateListener());
				HttpRequsetInfo infoVote = new HttpRequsetInfo();
				infoVote.url = url;
				// The body is the JSON text encoded in the platform's default charset.
				infoVote.outputBuffer = json.toString().getBytes();
				voteTask.setHttpRequsetInfo(infoVote);
				ConnectionManager.getInstance().commitSession(voteTask);
				SHARE_CODE = stCode;
				Toast.makeText(ShareActivity.this, "分享成功",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Receives the reply to the share-record upload; every failure path closes the activity, and
	 * only a parseable reply sets a result.
	 */
	public class MyFaverateListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			// An empty reply returns without calling setResult or finish, leaving the activity
			// open.
			String jsonString = new String(result);
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					JSONObject json = new JSONObject(jsonString);
					String isPrizeString = "";
					if (json.has("isPrize")) {
						isPrizeString = json.getString("isPrize");
					}
					// For example, isPrize "2" sets isPrizeInt to 2, while a missing or
					// unrecognised value leaves it at -1.
					if (isPrizeString != null && isPrizeString.length() > 0) {
						if ("1".equals(isPrizeString)) {
							isPrizeInt = 1;
						} else if ("0".equals(isPrizeString)) {
							isPrizeInt = 0;
						} else if ("2".equals(isPrizeString)) {
							isPrizeInt = 2;
						} else if ("3".equals(isPrizeString)) {
							isPrizeInt = 3;
						}
					}
					final Intent intent = new Intent();
					intent.putExtra("shareCode", SHARE_CODE);
					intent.putExtra("isPrizeInt", isPrizeInt);
					// The result is set before finish so the caller receives shareCode and
					// isPrizeInt, for example 200 and 1.
					setResult(RESULT_CODE, intent);
					ShareActivity.this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		private void evalJson(String jsonString) throws JSONException {
		}

		@Override
		public void onLoadFail() {
			// Finishing without setResult gives the caller Android's default RESULT_CANCELED.
			ShareActivity.this.finish();
		}

		@Override
		public void onUnLoad(String t) {
			ShareActivity.this.finish();
		}
	}

	/**
	 * Turns a SHARE_MEDIA name into the channel label stored in the share record; for example
	 * "WEIXIN_CIRCLE" maps to the Moments label, and an unknown name such as "DOUBAN" is returned
	 * unchanged.
	 */
	private String getshareChannel(String name) {
		String shareChannel = "";
		if (name.equals("SMS")) {
			shareChannel = "短信";
		} else if (name.equals("QQ")) {
			shareChannel = "QQ好友";
		} else if (name.equals("WEIXIN_CIRCLE")) {
			shareChannel = "朋友圈";
		} else if (name.equals("WEIXIN")) {
			shareChannel = "微信";
		} else if (name.equals("QZONE")) {
			shareChannel = "QQ空间";
		} else if (name.equals("TENCENT")) {
			shareChannel = "腾讯微博";
		} else if (name.equals("SINA")) {
			shareChannel = "新浪微博";
		} else {
			shareChannel = name;
		}
		return shareChannel;
	}
}
