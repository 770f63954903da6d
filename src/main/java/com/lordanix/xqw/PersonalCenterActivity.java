/*
 * Shows the signed-in user's personal center: nickname, phone-credit coin balance, points and head
 * picture, plus entries to the user's lists, exchanges, phone binding and sign-in. onCreate sends
 * the user back to login when no user id is stored, then doRequestNew fetches the profile from the
 * server. A successful reply is saved to the "SZXQWConfig" preferences, copied into this
 * activity's fields and shown in the views. It then triggers queryUserSign, whose listener decides
 * whether the sign button and the first-time guide overlay appear. Other screens are opened
 * through the inherited goActivity helper, and the fields filled by the profile reply are passed
 * on to them.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料
 *
 */
public class PersonalCenterActivity extends BaseActivity{

	/**
	 * Holds the most recently created instance; it is set in onCreate and never cleared in this
	 * class.
	 */
	public static PersonalCenterActivity instance;
	// 昵称
	private TextView nameText;
	private String name;
	// 话费悦币数量
	private TextView hfyenumText;
	private String hfyenum;
	// 积分数量
	private TextView jifennumText;
	private String jifennum;
	/**
	 * Picture path as sent by the server; it is appended to Constants.PIC_DOMAIN to build the
	 * download URL and is also handed to the WeChat award screen.
	 */
	private String picurl;
	private String userId;
	//签到状态
	private Button sign;
	
	/**
	 * Entry rows that setEnd enables and disables together with the sign button while the guide
	 * overlay is shown.
	 */
	private LinearLayout lay1,lay2,lay3,lay4,lay5;
	/**
	 * Task used only by doRequest; doRequest cancels any previous one before it starts a new one.
	 */
	private AsyncHttpTask loginTask;

	private ImageView picImg;
	
	/**
	 * querySignTask is replaced on every queryUserSign call, and the old task is cancelled first.
	 */
	private AsyncHttpTask querySignTask,signTask;
	
	private FrameLayout frameLayout;
	private ImageView yindao;
	/**
	 * Sign-in description from the sign query reply; it stays null until a reply with code 0
	 * carrying "desc" arrives, and onActivityInstructionClicked passes it on unchanged.
	 */
	private String desc;
	private LinearLayout weiXin;
	
	/**
	 * Reads the stored user id before any view work, because an empty id decides whether this
	 * screen is left for the login screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_center);
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");

		// Assigned before the login check, so the static reference is set even when this instance
		// finishes at once.
		instance = this;

		//如果没有登录跳转到登录界面
		if(StringUtil.isEmpty(userId)){
			// finish() only schedules the close, so the view lookups and the profile request below
			// still run for this instance; the bundle carries an empty "newExclusiveUrlStr" to
			// LoginActivity.
			this.finish();
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			goActivity(bundle, this, LoginActivity.class);
		}
		
		lay1=(LinearLayout)findViewById(R.id.lay1);
		lay2=(LinearLayout)findViewById(R.id.lay2);
		lay3=(LinearLayout)findViewById(R.id.lay3);
		lay4=(LinearLayout)findViewById(R.id.lay4);
		lay5=(LinearLayout)findViewById(R.id.lay5);
		weiXin=(LinearLayout)findViewById(R.id.weiXin);
		weiXin.setOnClickListener(clickListener);
		frameLayout=(FrameLayout)findViewById(R.id.jiezhao);
		yindao=(ImageView)findViewById(R.id.yindao);
		hfyenumText=(TextView)findViewById(R.id.hfyenum);
		jifennumText=(TextView)findViewById(R.id.jifennum);
		sign=(Button)findViewById(R.id.activity_sign);
		nameText=(TextView)findViewById(R.id.name);
		waitLayout=(LinearLayout)findViewById(R.id.wait);
		setBody=(LinearLayout)findViewById(R.id.setBody);
		picImg=(ImageView)findViewById(R.id.pic);

			// The wait layout covers the body until a profile reply or failure calls
			// setWaitVisibility(false).
			setWaitVisibility(true);
			doRequestNew();


	}

	/**
	 * Only 0 enables the five rows and the sign button; any other value, such as the 1 passed
	 * while the guide overlay is up, disables all six.
	 */
	private void setEnd(int i){
		if(i==0){
			lay1.setEnabled(true);
			lay2.setEnabled(true);
			lay3.setEnabled(true);
			lay4.setEnabled(true);
			lay5.setEnabled(true);
			sign.setEnabled(true);
		}else{
			lay1.setEnabled(false);
			lay2.setEnabled(false);
			lay3.setEnabled(false);
			lay4.setEnabled(false);
			lay5.setEnabled(false);
			sign.setEnabled(false);
		}
	}
	
	public void onUpClicked(View v) {
		this.finish();

	}

	public void onMyStoreClicked(View v) {
		goActivity(null, this, MyFaverateActivity.class);
	}

	public void onMyVoteClicked(View v) {
		goActivity(null, this, MyVoteListActivity.class);
	}

	public void onMySurveyClicked(View v) {
		goActivity(null, this, InvestigationInListActivity.class);
	}

	/**
	 * A stored terminal id of empty or the literal text "null" counts as no bound phone and opens
	 * the binding screen; otherwise the bound number is just displayed.
	 */
	public void onBindSimCatdClicked(View v) {
		String phone = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userterminalid).toString(), "");
		if (TextUtils.isEmpty(phone) || phone.equals("null")) {
			goActivity(null, this, BundingTelephoneActivity.class);
		} else {
			bundPhone(phone);
		}
	}

	/**
	 * Shows a one-button dialog with the bound number; the OK button only dismisses it.
	 */
	private void bundPhone(String phone){
		final Dialog layout = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout.setContentView(R.layout.r_okdialogview);

		((TextView) layout.findViewById(R.id.dialog_title)).setText("提示");
		((TextView) layout.findViewById(R.id.dialog_message)).setText("您绑定的手机号码为："+phone);
		Button btn=(Button) layout.findViewById(R.id.ok);
		btn.setText("确定");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.dismiss();

			}
		});
		layout.show();
	}
	/**
	 * Two-button prompt used by the WeChat award entry: OK dismisses and opens the phone binding
	 * screen, Cancel only dismisses.
	 */
	private void goBundPhone(){
		final Dialog layout = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout.setContentView(R.layout.r_okcanceldialogview);

		((TextView) layout.findViewById(R.id.dialog_title)).setText("提示");
		((TextView) layout.findViewById(R.id.dialog_message)).setText("请先绑定手机号码！");
		Button btnok=(Button) layout.findViewById(R.id.ok);
		Button btncancel=(Button) layout.findViewById(R.id.cancel);
		btnok.setText("确定");
		btncancel.setText("取消");
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.dismiss();
				goActivity(null, PersonalCenterActivity.this, BundingTelephoneActivity.class);

			}
		});
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.dismiss();
			}
		});
		// Unlike bundPhone, this dialog is kept in the inherited mDialog field before it is shown.
		mDialog = layout;
		mDialog.show();
	}

	/**
	 * CommonListActivity receives from="zhongjiang", which selects the list it shows.
	 */
	public void onAwardRecordClicked(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "zhongjiang");
		goActivity(bundle, this, CommonListActivity.class);
	}

	public void onFeeExchangeClicked(View v) {
		goActivity(null, this, FeeExchangeActivity.class);
	}

	// 积分兑奖（话费兑换和积分兑奖两个栏目）
	public void onIntegralExchangeClicked(View v) {
		goActivity(null, this, FeeIntegralExchangeActivity.class);
	}

	/**
	 * This screen finishes after starting YaoYaoActivity, so returning from there does not come
	 * back to it.
	 */
	public void onActivitySignedClicked(View v) {
		goActivity(null,this,YaoYaoActivity.class);
		this.finish();
	}

	public void onActivityInstructionClicked(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("desc", desc);
		goActivity(bundle, this, SignInstructionActivity.class);
	}
	
	
	public void onHeadPicClicked(View v) {
		goActivity(null, this, PersonInformationActivity.class);
	}

	/**
	 * The onPause/onPageEnd pair mirrors the onResume/onPageStart calls, so the analytics agent
	 * times this page between resume and pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("PersonalCenterActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("PersonalCenterActivity");
	}
	
	/**
	 * Plain holder for one profile reply; all values stay as strings, and a field whose key was
	 * not found stays null.
	 */
	public final class LoginData {
		public String code;
		public String errorInfo;
		public String id;
		public String userName;
		public String calls;
		public String jf;
		public String award;
		public String pic;
		public String email;
		public String terminalid;
	}
	
	/**
	 * Callback for the GET request built by doRequest. It parses the reply, and when the reply
	 * reports success it applies it the same way the doRequestNew handlers do.
	 */
	public class LoginListener implements HttpCallback<String> {

		/**
		 * 解析json字符串
		 */
		private LoginData evalJson(String jsonString) throws JSONException {
			LoginData data = new LoginData();
			JSONObject json = new JSONObject(jsonString);
			data.code = json.getString("code");
			data.errorInfo = json.getString("errorInfo");
			// Each optional key is read only when its name occurs somewhere in the raw text;
			// getString throws JSONException when that key itself is absent, and onLoad's catch
			// absorbs it.
			if (jsonString.indexOf("id") >= 0) {
				data.id = json.getString("id");
			}
			if (jsonString.indexOf("username") >= 0) {
				data.userName = json.getString("username");
			}
			if (jsonString.indexOf("calls") >= 0) {
				data.calls = json.getString("calls");
			}
			if (jsonString.indexOf("jf") >= 0) {
				data.jf = json.getString("jf");
			}
			if (jsonString.indexOf("award") >= 0) {
				data.award = json.getString("award");
			}
			if (jsonString.indexOf("pic") >= 0) {
				data.pic = json.getString("pic");
			}
			if (jsonString.indexOf("email") >= 0) {
				data.email = json.getString("email");
			}
			if (jsonString.indexOf("terminalid") >= 0) {
				data.terminalid = json.getString("terminalid");
			}

			return data;
		}

		/**
		 * The returned empty string carries no data; everything is done here by side effect.
		 */
		@Override
		public String onLoad(byte[] result) {

			// A reply that arrives after the activity started finishing is ignored, so no views or
			// preferences are touched.
			if (!isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("jsonString-------------", jsonString);
					LoginData data = evalJson(jsonString);
					// Success needs both an empty errorInfo and code "0"; for example code "0"
					// with errorInfo "x" takes the failure branch and shows info001.
					if (StringUtil.isEmpty(data.errorInfo) && "0".equals(data.code)) {
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._nickName)
										.toString(), data.userName);
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._useraward)
										.toString(), data.award);
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._usercall)
										.toString(), data.calls);
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._userimg)
										.toString(), data.pic);
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._userpoint)
										.toString(), data.jf);
						PreferenceUtil.saveValue(PersonalCenterActivity.this,
								"SZXQWConfig", getText(R.string._userterminalid)
										.toString(), data.terminalid);
						name=data.userName;
						hfyenum=data.calls;
						jifennum=data.jf;
						picurl=data.pic;

						if(!StringUtil.isEmpty(name)){
							nameText.setText(name);
						}
						// Missing counts are shown as "0": calls "" shows 0, calls "15" shows 15.
						// An empty name leaves whatever the name view already shows.
						if(!StringUtil.isEmpty(hfyenum)){
							hfyenumText.setText(hfyenum);
						}else{
							hfyenumText.setText("0");
						}
						if(!StringUtil.isEmpty(jifennum)){
							jifennumText.setText(jifennum);
						}else{
							jifennumText.setText("0");
						}

						// The picture is tried through getBitmapByUrl only when a path exists; a
						// null result, whether from no path or no cached image, falls back to the
						// bundled touxiang drawable.
						Bitmap bitmap=null;
						if(!StringUtil.isEmpty(picurl)){
							bitmap=getBitmapByUrl(Constants.PIC_DOMAIN+picurl);
						}
						if(bitmap!=null){
							picImg.setImageBitmap(bitmap);
						}else{
							Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
									R.drawable.touxiang);
							picImg.setImageBitmap(bitmap1);
						}
						// The sign status is only queried after a successful profile load, so the
						// sign button and the guide depend on this reply.
						setWaitVisibility(false);
						queryUserSign();
						waitLayout.setVisibility(View.GONE);

					} else {
						// On a rejected reply the body is revealed again without calling
						// queryUserSign.
						Toast.makeText(PersonalCenterActivity.this, getText(R.string.info001), Toast.LENGTH_SHORT).show();
						setWaitVisibility(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		/**
		 * Message what=1 is handed to the inherited baseWarnNotice; the wait layout is hidden so
		 * the body becomes usable again.
		 */
		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				final Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
				setWaitVisibility(false);
			}
		}

		@Override
		public void onUnLoad(String t) {

		}

	}

	/**
	 * Chooses the request by the stored encoded user id: when it is empty, a POST to new/login
	 * sends the stored username and password with device IMSI and IMEI, channel "1" and the app
	 * version code. Otherwise a POST to ios/getUserInfo sends only the encoded id. Both replies
	 * are parsed with evalJsonNew and handled the same way.
	 */
	private void doRequestNew(){
		String username = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._username).toString(), "");
		String password = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._password).toString(), "");
		
		String encodeFrontUserId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._encodeFrontUserId).toString(), "");
		// The comparison is against "" exactly, which is the default returned by
		// PreferenceUtil.getValue when the key was never saved.
		if (encodeFrontUserId.equals("")) {
			AjaxParams ajaxParams=new AjaxParams();
			ajaxParams.put("apiKey", "YOUR_API_KEY");
			ajaxParams.put("username", username);
			ajaxParams.put("password", password);
			ajaxParams.put("spreadCode", "");
			ajaxParams.put("simId", SysUtil.getIMSI(this));
			ajaxParams.put("imei", SysUtil.getIMEI(this));
			ajaxParams.put("channel", "1");
			ajaxParams.put("versionId", SysUtil.getAppVersionCode(this));
			
			FinalHttp finalHttp=new FinalHttp();
		    // The success handler repeats LoginListener.onLoad except that it does not check
		    // isFinishing, so it updates views and preferences whenever it runs.
		    finalHttp.post(Constants.DOMAIN+"new/login", ajaxParams,new AjaxCallBack<String>() {
		    	
		    	public void onSuccess(String t) {
		    		super.onSuccess(t);
		    		
		    		 try {
		    			 
		    	        	String jsonString = new String(t);
							Log.d("jsonString-------111------", jsonString);
							LoginData data = evalJsonNew(jsonString);
							// Same success rule as LoginListener: empty errorInfo and code "0";
							// any parse exception is only printed and leaves the wait layout
							// visible.
							if (StringUtil.isEmpty(data.errorInfo) && "0".equals(data.code)) {
								PreferenceUtil.saveValue(PersonalCenterActivity.this, "SZXQWConfig",
										getText(R.string._nickName).toString(), data.userName);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._useraward)
												.toString(), data.award);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._usercall)
												.toString(), data.calls);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userimg)
												.toString(), data.pic);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userpoint)
												.toString(), data.jf);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userterminalid)
												.toString(), data.terminalid);
								name=data.userName;
								hfyenum=data.calls;
								jifennum=data.jf;
								picurl=data.pic;
								
								if(!StringUtil.isEmpty(name)){
									nameText.setText(name);
								}
								if(!StringUtil.isEmpty(hfyenum)){
									hfyenumText.setText(hfyenum);
								}else{
									hfyenumText.setText("0");
								}
								if(!StringUtil.isEmpty(jifennum)){
									jifennumText.setText(jifennum);
								}else{
									jifennumText.setText("0");
								}

								Bitmap bitmap=null;
								if(!StringUtil.isEmpty(picurl)){
									bitmap=getBitmapByUrl(Constants.PIC_DOMAIN+picurl);
								}
								if(bitmap!=null){
									picImg.setImageBitmap(bitmap);
								}else{
									Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
											R.drawable.touxiang);
									picImg.setImageBitmap(bitmap1);
								}
								setWaitVisibility(false);
								queryUserSign();
								waitLayout.setVisibility(View.GONE);
							} else {
								Toast.makeText(PersonalCenterActivity.this, getText(R.string.info001), Toast.LENGTH_SHORT).show();
								setWaitVisibility(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

		    		
		    	}
		    	
		    	public void onFailure(Throwable t, int errorNo,
		    			String strMsg) {
		    		super.onFailure(t, errorNo, strMsg);
		    		showShortToast(R.string.info001);
		    		setWaitVisibility(false);
		    		
		    		
		    	}
		    	
		    });
		} else {
			// Path for a user whose encoded id is already stored: only that id is sent.
			AjaxParams ajaxParams=new AjaxParams();
			ajaxParams.put("encodeFrontUserId", encodeFrontUserId);
			FinalHttp finalHttp=new FinalHttp();
		    // Handlers identical to the login branch above; any change to reply handling has to be
		    // made in all three places.
		    finalHttp.post(Constants.DOMAIN+"ios/getUserInfo", ajaxParams,new AjaxCallBack<String>() {
		    	
		    	public void onSuccess(String t) {
		    		super.onSuccess(t);
		    		
		    		 try {
		    			 
		    	        	String jsonString = new String(t);
							Log.d("jsonString------22-------", jsonString);
							LoginData data = evalJsonNew(jsonString);
							if (StringUtil.isEmpty(data.errorInfo) && "0".equals(data.code)) {
								PreferenceUtil.saveValue(PersonalCenterActivity.this, "SZXQWConfig",
										getText(R.string._nickName).toString(), data.userName);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._useraward)
												.toString(), data.award);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._usercall)
												.toString(), data.calls);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userimg)
												.toString(), data.pic);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userpoint)
												.toString(), data.jf);
								PreferenceUtil.saveValue(PersonalCenterActivity.this,
										"SZXQWConfig", getText(R.string._userterminalid)
												.toString(), data.terminalid);
								name=data.userName;
								hfyenum=data.calls;
								jifennum=data.jf;
								picurl=data.pic;
								
								if(!StringUtil.isEmpty(name)){
									nameText.setText(name);
								}
								if(!StringUtil.isEmpty(hfyenum)){
									hfyenumText.setText(hfyenum);
								}else{
									hfyenumText.setText("0");
								}
								if(!StringUtil.isEmpty(jifennum)){
									jifennumText.setText(jifennum);
								}else{
									jifennumText.setText("0");
								}

								Bitmap bitmap=null;
								if(!StringUtil.isEmpty(picurl)){
									bitmap=getBitmapByUrl(Constants.PIC_DOMAIN+picurl);
								}
								if(bitmap!=null){
									picImg.setImageBitmap(bitmap);
								}else{
									Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
											R.drawable.touxiang);
									picImg.setImageBitmap(bitmap1);
								}
								setWaitVisibility(false);
								queryUserSign();
								waitLayout.setVisibility(View.GONE);
							} else {
								Toast.makeText(PersonalCenterActivity.this, getText(R.string.info001), Toast.LENGTH_SHORT).show();
								setWaitVisibility(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

		    		
		    	}
		    	
		    	public void onFailure(Throwable t, int errorNo,
		    			String strMsg) {
		    		super.onFailure(t, errorNo, strMsg);
		    		showShortToast(R.string.info001);
		    		setWaitVisibility(false);
		    		
		    		
		    	}
		    	
		    });
		}
	
	    
	}
	
	/**
	 * GET counterpart of doRequestNew that goes through AsyncHttpTask and ConnectionManager, with
	 * LoginListener handling the reply.
	 */
	private void doRequest(){
		// Cancelling and dropping the old task first means at most one profile task is held at a
		// time.
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		String username = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._username).toString(), "");
		String password = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._password).toString(), "");
		loginTask = new AsyncHttpTask(getBaseContext(), new LoginListener());
		String encodeFrontUserId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._encodeFrontUserId).toString(), "");
		String url;
		
		// Username and password go through Uri.encode because they are placed in the query string;
		// for example a space becomes %20.
		if (encodeFrontUserId.equals("")) {
			url = Constants.DOMAIN + "ios/login?apiKey="
					+ "YOUR_API_KEY" + "&username=" + Uri.encode(username)
					+ "&password=" + Uri.encode(password);
		} else {
			// The encoded id is appended as is, without Uri.encode.
			url = Constants.DOMAIN + "ios/getUserInfo?" + "encodeFrontUserId="
					+ encodeFrontUserId;
		}
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		loginTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(loginTask);
	}
	
	
	
	
	/**
	 * Asks the server whether this user can still sign in today; QuerySignListener applies the
	 * reply to the sign button and guide overlay.
	 */
	private void queryUserSign(){
		if(querySignTask != null){
			querySignTask.cancel(true);
			querySignTask = null;
		}
		querySignTask = new AsyncHttpTask(getBaseContext(), new QuerySignListener());
		
		String userId = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._userid).toString(), "");
		String url;
		// The user id is re-read from preferences here and shadows the field of the same name.
		url = Constants.DOMAIN + "/api/preregistration?apiKey="
				+ "YOUR_API_KEY" + "&userId=" + userId;
		
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		Log.d("loginUrl-------------", url);
		querySignTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(querySignTask);
		
	}
	/**
	 * 查询用户是否签到
	 */
	private class QuerySignListener implements HttpCallback<Void> {

		/**
		 * The bytes are decoded as UTF-8 explicitly; a reply with code other than 0 hides the sign
		 * button and leaves desc unchanged.
		 */
		@Override
		public Void onLoad(byte[] bytes) {
			try {
				String jsonString = new String(bytes, "utf-8");
				JSONObject json = new JSONObject(jsonString);
				// getInt throws JSONException when "code" is missing or not numeric, so the button
				// keeps its current visibility.
				int code = json.getInt("code");
				if(code == 0){
					int status = json.getInt("status");
					sign.setVisibility(View.VISIBLE);
					switch (status) {
					// Status 0 means already signed: the button shown just before is hidden again.
					case 0:
						//已经签到过了
						sign.setVisibility(View.GONE);
						break;
					case 1:
						// "isFrist" defaults to false, so the guide overlay appears on the first
						// unsigned visit and keeps appearing until the overlay image is tapped,
						// which stores true.
						boolean isFrist= PreferenceUtil.getValue(PersonalCenterActivity.this,"SZXQWConfig", "isFrist", false);
						//没有签到过
						if(!isFrist){
							// The rows and sign button stay disabled while the overlay is up; the
							// tap handler restores them with setEnd(0).
							setEnd(1);
							frameLayout.setVisibility(View.VISIBLE);
							yindao.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									frameLayout.setVisibility(View.GONE);
									PreferenceUtil.saveValue(PersonalCenterActivity.this, "SZXQWConfig",
											"isFrist",true);
									setEnd(0);
									
								}
							});
						}
						break;
					// Any status other than 0 or 1, for example 2, hides the button.
					default:
						sign.setVisibility(View.GONE);
						break;
					}
					// Read after the switch, so a reply without "desc" throws only after the
					// visibility changes have already been applied.
					desc = json.getString("desc");
				}else {
					sign.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onLoadFail() {
			
		}

		@Override
		public void onUnLoad(Void t) {
			
		}
	}
	
	/**
	 * Handles a sign-in reply: code 0 marks the button as signed and disables it; any other code
	 * shows the server's errorInfo and re-enables the button so the user can try again.
	 */
	private class SignListener implements HttpCallback<Void> {

		@Override
		public Void onLoad(byte[] bytes) {
			try {
				String jsonString = new String(bytes, "utf-8");
				JSONObject json = new JSONObject(jsonString);
				int code = json.getInt("code");
				// Only a code of 0 counts as success; a reply missing "errorInfo" on the failure
				// path throws and leaves the button as it was.
				if(code == 0){
					sign.setText(R.string.sign_already);
					sign.setEnabled(false);
				}else{
					String errorInfo = json.getString("errorInfo");
					Toast.makeText(getBaseContext(), errorInfo, Toast.LENGTH_SHORT).show();
					sign.setText(R.string.sign_activity);
					sign.setEnabled(true);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onLoadFail() {
			
		}

		@Override
		public void onUnLoad(Void t) {
			
		}
	}
	
	/**
	 * Called when the activity is brought back with a new intent instead of being recreated, so
	 * the old profile values are still in the fields.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		//如果用户名发生改变，刷新页面
		String nowName = PreferenceUtil.getValue(PersonalCenterActivity.this,
				"SZXQWConfig", getText(R.string._username).toString(), "");
		// Reloads only when a profile has already been shown and the stored username differs; for
		// example name "alice" and stored "bob" reload, while an empty name never does.
		if(!StringUtil.isEmpty(name)&&!StringUtil.isEmpty(nowName)&&!name.equals(nowName)){
			setWaitVisibility(true);
				doRequestNew();
		}
		
		
	}
	
	/**
	 * Same parser as LoginListener.evalJson, used by the doRequestNew handlers; a key is read only
	 * when its name occurs in the raw text, and a missing "code" or "errorInfo" throws.
	 */
	private LoginData evalJsonNew(String jsonString) throws JSONException {
		LoginData data = new LoginData();
		JSONObject json = new JSONObject(jsonString);
		data.code = json.getString("code");
		data.errorInfo = json.getString("errorInfo");
		if(jsonString.indexOf("id")>=0){
			data.id = json.getString("id");
		}
		if(jsonString.indexOf("username")>=0){//用户昵称
			data.userName = json.getString("username");
		}
		if(jsonString.indexOf("calls")>=0){//用户悦话币
			data.calls = json.getString("calls");
		}
		if(jsonString.indexOf("jf")>=0){//用户积分
			data.jf = json.getString("jf");
		}
		if(jsonString.indexOf("award")>=0){//用户奖券
			data.award = json.getString("award");
		}
		if(jsonString.indexOf("pic")>=0){
			data.pic = json.getString("pic");
		}
		if(jsonString.indexOf("email")>=0){
			data.email = json.getString("email");
		}
		if(jsonString.indexOf("terminalid")>=0){
			data.terminalid = json.getString("terminalid");
		}
		return data;
	}
	
	/**
	 * Returns whatever BitmapCache.getBitmapWithLruCache returns for this URL at once. When the
	 * callback's onLoad runs with downloaded bytes, it decodes them and sets the head image
	 * directly, so a later download can replace the default picture shown by the caller.
	 */
	public Bitmap getBitmapByUrl(String url) {

		return BitmapCache.getBitmapWithLruCache(getBaseContext(), url,
				Constants.picCachePath, new HttpCallback<Bitmap>() {
					@Override
					public Bitmap onLoad(byte[] result) {
						Bitmap bitmapNet = null;
						Log.d("success", "!!");
						// A download finishing after the activity started closing is dropped, and
						// nothing is decoded.
						if (PersonalCenterActivity.this.isFinishing()) {
							return null;
						}
						try {
							if ((result != null) && (result.length > 0)) {
								bitmapNet = BitmapFactory.decodeByteArray(
										result, 0, result.length);
							}
							// Empty or undecodable bytes leave the current head image in place,
							// and null is returned.
							if (bitmapNet != null) picImg.setImageBitmap(bitmapNet); // 下载完显示头像
						} catch (Exception e) {
							e.printStackTrace();
						}
						return bitmapNet;
					}

					@Override
					public void onLoadFail() {
						Log.d("exception", "!!");
						if (PersonalCenterActivity.this.isFinishing()) {
							return;
						}
					}

					@Override
					public void onUnLoad(Bitmap bitmap) {

					}
				});
	}
	
	private LinearLayout waitLayout;

	private LinearLayout setBody;

	/**
	 * The wait layout and the body are always shown one at a time: true shows the wait layout
	 * only, false shows the body only.
	 */
	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
			setBody.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			setBody.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shared listener attached to the WeChat award row; any other view id is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int what = v.getId();
			switch (what) {

			case R.id.weiXin://微信领奖
				String phone = PreferenceUtil.getValue(PersonalCenterActivity.this, "SZXQWConfig",
						getText(R.string._userterminalid).toString(), "");
				// Same "no phone" test as onBindSimCatdClicked. Without a phone the user is
				// prompted to bind one; otherwise the current balances and picture path are handed
				// to WeixinAwardActivity and may be null before the profile loads.
				if (TextUtils.isEmpty(phone) || phone.equals("null")) {
					goBundPhone();
				} else {
					Bundle pBundle = new Bundle();
					pBundle.putString("hfyenum",hfyenum);
					pBundle.putString("jifennum",jifennum);
					pBundle.putString("picurl",picurl);
					goActivity(pBundle, PersonalCenterActivity.this, WeixinAwardActivity.class);
				}

				break;
			default:
				break;
			}
		}

	};
	

}
