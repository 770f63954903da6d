/*
 * Runs the login screen: it checks the username and password fields, posts the credentials with a
 * promotion code and device identifiers to the server's new/login endpoint, and on success saves
 * the returned account fields in the "SZXQWConfig" preferences. The click listener disables the
 * login button and shows a progress dialog before calling doRequestNew, whose callbacks dismiss
 * the dialog and re-enable the button. A successful login closes the screen and, when the screen
 * was opened with a newExclusiveUrlStr extra, first opens MyWebView on that page with the user id
 * appended. The static flag Constants.isNewExclusiveUrlStr decides where the up button leads and
 * is cleared after a successful login.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Set to the most recently created instance in onCreate and never cleared in this class.
	 */
	public static LoginActivity instance = null;

	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText tgmEdit;
	private Button btn;
	private TextView forgetPassword; // 忘记密码
	private ProgressDialog myDialog; // 进度条

	private AsyncHttpTask loginTask;
	private String username;
	private String password;
	private String spreadCode; // 推广码
	/**
	 * Promotion code read from the last path segment of the launching URI, when there is one.
	 */
	private String tgmid;
	// 推广码显示布局
	private RelativeLayout layout;
	private Button registBtn; // 注册按钮
	private TextView textView;
	/**
	 * Deep-link string from the launching intent; when non-empty, a successful login opens it in a
	 * web view instead of only closing.
	 */
	private String newExclusiveUrlStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		instance = this;
		usernameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.password);
		tgmEdit = (EditText) findViewById(R.id.tgm);
		// When the screen is opened from a link, ContentUris.parseId reads the last path segment
		// as a number, so a URI ending in "/123" pre-fills the promotion code field with "123".
		Uri uri = getIntent().getData();
		if (uri != null) {
			// 推广码取自链接末尾的id
			tgmid = String.valueOf(ContentUris.parseId(uri));
			tgmEdit.setText(tgmid);
		}
		newExclusiveUrlStr = getIntent().getStringExtra("newExclusiveUrlStr");
		// The tags are read back by isValidity to pick which message to show and which rules
		// apply: "0" means username and "1" means password.
		usernameEdit.setTag("0");
		passwordEdit.setTag("1");
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Toast.makeText(getBaseContext(), getString(R.string.info006), Toast.LENGTH_SHORT).show();
				}

			}
		});
		btn = (Button) findViewById(R.id.login);
		btn.setOnClickListener(clickListener);
		forgetPassword = (TextView) findViewById(R.id.forgetPassword);
		forgetPassword.setOnClickListener(forgetPasswordListener);
		textView = (TextView) findViewById(R.id.tgmtext);
		registBtn = (Button) findViewById(R.id.regist);
		registBtn.setOnClickListener(registListener);

		layout = (RelativeLayout) findViewById(R.id.tgmlayout);
		// Any stored value other than "1", including the "" default, leaves the promotion-code row
		// at the visibility set in the layout.
		String tgm_style = PreferenceUtil.getValue(LoginActivity.this, "SZXQWConfig", getText(R.string._tgmsty).toString(), "");
		if (tgm_style.equals("1")) {
			layout.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
		textView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goActivity(null, LoginActivity.this, SpreadCodeActivity.class);

			}
		});
	}

	View.OnClickListener registListener = new View.OnClickListener() {
		public void onClick(View v) {
			goActivity(null, LoginActivity.this, RegistActivity.class);
		}
	};
	View.OnClickListener forgetPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			goActivity(null, LoginActivity.this, ForgetPasswordActivity.class);
		}
	};

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	public void onUpClicked(View view) {
		if (Constants.isNewExclusiveUrlStr) {// 如果点击的是新版专享的链接，则直接关掉当前页面
			finish();// 关掉当前页面
		} else {
			Bundle b = new Bundle();
			b.putString("to", "home");
			goActivity(b, this, NewMainActivity.class);
		}
	}

	/**
	 * Runs validation, then locks the button and starts the request; the button is unlocked again
	 * only by the success or failure callback in doRequestNew.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The && short-circuits, so an invalid username stops the check before the password is
			// examined and at most one toast is shown.
			if (!(isValidity(usernameEdit) && isValidity(passwordEdit))) {

				return;
			}

			myDialog = ProgressDialog.show(LoginActivity.this, "", getText(R.string.info008), true);
			myDialog.setProgressStyle(-2);
			myDialog.show();

			// 登陆按钮点击之后就处于不可点击状态
			btn.setClickable(false);

			doRequestNew();
		}
	};

	/**
	 * Returns true only for a non-empty username, or for a password of 6 to 20 ASCII letters and
	 * digits. For example "abc12" fails with five characters, "abc123" passes, and "abc 123" fails
	 * because of the space. On failure it shows a toast chosen by the field's tag.
	 */
	private boolean isValidity(EditText edit) {
		boolean result = false;

		// Relies on the tag set in onCreate; only the username and password fields carry one.
		int tag = Integer.parseInt((String) edit.getTag());

		if (StringUtil.isEmpty(edit.getText().toString())) {
			switch (tag) {
			case 0:
				Toast.makeText(this, getText(R.string.info005).toString(), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(this, getText(R.string.info006).toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} else {
			if (tag == 1) {
				if (!edit.getText().toString().matches("[a-zA-Z0-9]{6,20}")) {
					Toast.makeText(this, getText(R.string.info007).toString(), Toast.LENGTH_SHORT).show();
				} else {
					result = true;
				}

			} else {
				result = true;
			}
		}

		return result;
	}

	public class LoginListener implements HttpCallback<String> {
		
		@Override
		public String onLoad(byte[] result) {
			if (!LoginActivity.this.isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("jsonString-------------", jsonString);
					LoginData data = evalJson(jsonString);
					if (StringUtil.isEmpty(data.errorInfo) && "0".equals(data.code)) {
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._username).toString(), username);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._password).toString(), password);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userid).toString(), data.id);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._useraward).toString(), data.award);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._usercall).toString(), data.calls);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userimg).toString(), data.pic);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userpoint).toString(), data.jf);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userterminalid).toString(), data.terminalid);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._nickName).toString(), data.userName);

						if (newExclusiveUrlStr != null && newExclusiveUrlStr.length() > 0) {
							String uid = PreferenceUtil.getValue(LoginActivity.this, "SZXQWConfig", getString(R.string._userid), "");
							try {
								uid = Des3.encode(uid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								uid = URLEncoder.encode(uid, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Bundle b = new Bundle();
							b.putInt("type", 0);
							b.putString("url", newExclusiveUrlStr.replace("xqwapp://xqwNewExclusive/", "")+"?uid="+uid);
							b.putString("operType", "1");
							b.putString("desc", "desc");
							b.putString("id", "id");
							b.putString("shareType", "shareType");
							b.putString("title", "活动详情");
							goActivity(b, LoginActivity.this, MyWebView.class);
						}

						Constants.isNewExclusiveUrlStr = false;
						finish();

					} else {
						Toast.makeText(LoginActivity.this, getText(R.string.info009), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					btn.setClickable(true);

					if (myDialog != null && myDialog.isShowing()) {
						myDialog.dismiss();
					}
				}
			}
			return "";
		}

		private LoginData evalJson(String jsonString) throws JSONException {
			LoginData loginData = new LoginData();

			loginData.code =  new JSONObject(jsonString).getString("code");
			loginData.errorInfo =  new JSONObject(jsonString).getString("errorInfo");

			if (jsonString.indexOf("id") >= 0)
				loginData.id =  new JSONObject(jsonString).getString("id");

			if (jsonString.indexOf("username") >= 0)
				loginData.userName =  new JSONObject(jsonString).getString("username");
			if (jsonString.indexOf("calls") >= 0)
				loginData.calls =  new JSONObject(jsonString).getString("calls");
			if (jsonString.indexOf("jf") >= 0)
				loginData.jf =  new JSONObject(jsonString).getString("jf");
			if (jsonString.indexOf("award") >= 0)
				loginData.award =  new JSONObject(jsonString).getString("award");
			if (jsonString.indexOf("pic") >= 0)
				loginData.pic =  new JSONObject(jsonString).getString("pic");
			if (jsonString.indexOf("email") >= 0)
				loginData.email =  new JSONObject(jsonString).getString("email");
			if (jsonString.indexOf("terminalid") >= 0)
				loginData.terminalid =  new JSONObject(jsonString).getString("terminalid");

			return loginData;
		}

		@Override
		public void onLoadFail() {
			if (!LoginActivity.this.isFinishing()) {
				Message m = new Message();
				m.what = 1;
				baseWarnNotice(m);
				btn.setClickable(true);

				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
			}
		}

		@Override
		public void onUnLoad(String unLoad) {

		}
	}
	
	/**
	 * Reads all three fields at send time, so edits made after the click are ignored. The password
	 * field value is replaced by its Des3-encoded form before sending. If encoding throws, the
	 * trimmed plain text is sent instead. The response is handled on the FinalHttp callbacks
	 * below.
	 */
	private void doRequestNew(){
		// These assignments overwrite the activity fields that the success callback later saves to
		// preferences.
		username = usernameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		spreadCode = tgmEdit.getText().toString().trim();

		try {
			password = Des3.encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("apiKey", "YOUR_API_KEY");
		ajaxParams.put("username", username);
		ajaxParams.put("password", password);
		ajaxParams.put("spreadCode", spreadCode);
		ajaxParams.put("simId", SysUtil.getIMSI(LoginActivity.this));
		ajaxParams.put("imei", SysUtil.getIMEI(LoginActivity.this));
		ajaxParams.put("channel", "1");
		ajaxParams.put("versionId", SysUtil.getAppVersionCode(LoginActivity.this));
		FinalHttp fh = new FinalHttp();
		// Sent as a form POST to Constants.DOMAIN plus "new/login". The other parameters are the
		// SIM and IMEI identifiers from SysUtil, channel "1" and the app version code.
		fh.post(Constants.DOMAIN + "new/login", ajaxParams, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String content) {
				// The dialog and button are restored before parsing, so they recover even if the
				// body cannot be parsed.
				super.onSuccess(content);

				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}

				// 登陆按钮可点击
				btn.setClickable(true);

				try {
					String jsonString = new String(content);
					Log.d("jsonString--------dddd-----", jsonString);
					// A body that lacks "code" or "errorInfo" makes evalJsonNew throw. The catch
					// below only logs the error, so the user stays on the screen with no message.
					LoginData data = evalJsonNew(jsonString);
					// Success requires both an empty errorInfo and code "0"; any other combination
					// shows the info009 toast.
					if (StringUtil.isEmpty(data.errorInfo) && "0".equals(data.code)) {
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._username).toString(), username);
						// Saves the encoded value produced in doRequestNew, not the text the user
						// typed.
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._password).toString(), password);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userid).toString(), data.id);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._useraward).toString(), data.award);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._usercall).toString(), data.calls);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userimg).toString(), data.pic);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userpoint).toString(), data.jf);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._userterminalid).toString(), data.terminalid);
						PreferenceUtil.saveValue(LoginActivity.this, "SZXQWConfig", getText(R.string._nickName).toString(), data.userName);

						// Only taken when the launching intent carried a non-empty
						// newExclusiveUrlStr extra.
						if (newExclusiveUrlStr != null && newExclusiveUrlStr.length() > 0) {
							// Reads back the id that was just saved above, so it is the id from
							// this response.
							String uid = PreferenceUtil.getValue(LoginActivity.this, "SZXQWConfig", getString(R.string._userid), "");
							try {
								uid = Des3.encode(uid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// The encoded id is URL-encoded so it can sit in the query string
								// whatever characters Des3 produces. If Des3 fails, the plain id
								// is still URL-encoded.
								uid = URLEncoder.encode(uid, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Bundle b = new Bundle();
							b.putInt("type", 0);
							b.putString("url", newExclusiveUrlStr.replace("xqwapp://xqwNewExclusive/", "")+"?uid="+uid);
							b.putString("operType", "1");
							b.putString("desc", "desc");
							b.putString("id", "id");
							b.putString("shareType", "shareType");
							b.putString("title", "活动详情");
							goActivity(b, LoginActivity.this, MyWebView.class);
						}

						// Cleared on every successful login, so the next time onUpClicked runs it
						// goes home instead of only closing.
						Constants.isNewExclusiveUrlStr = false;
						// The login screen closes in both cases, whether or not the web view was
						// launched.
						finish();

					} else {
						Toast.makeText(LoginActivity.this, getText(R.string.info009), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);

				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}

				// 登陆按钮可点击
				btn.setClickable(true);
				showShortToast(R.string.info001);
			}

		});
	}
	
	/**
	 * Parses the body with a separate JSONObject for each field. "code" and "errorInfo" must be
	 * present, or getString throws JSONException. Each optional field is read only if its key text
	 * occurs anywhere in the body; otherwise it stays null, and that null is what gets passed to
	 * PreferenceUtil.saveValue.
	 */
	private LoginData evalJsonNew(String jsonString) throws JSONException {
		LoginData loginData = new LoginData();

		loginData.code =  new JSONObject(jsonString).getString("code");
		loginData.errorInfo =  new JSONObject(jsonString).getString("errorInfo");

		if (jsonString.indexOf("id") >= 0)
			loginData.id =  new JSONObject(jsonString).getString("id");

		if (jsonString.indexOf("username") >= 0)
			loginData.userName =  new JSONObject(jsonString).getString("username");
		if (jsonString.indexOf("calls") >= 0)
			loginData.calls =  new JSONObject(jsonString).getString("calls");
		if (jsonString.indexOf("jf") >= 0)
			loginData.jf =  new JSONObject(jsonString).getString("jf");
		if (jsonString.indexOf("award") >= 0)
			loginData.award =  new JSONObject(jsonString).getString("award");
		if (jsonString.indexOf("pic") >= 0)
			loginData.pic =  new JSONObject(jsonString).getString("pic");
		if (jsonString.indexOf("email") >= 0)
			loginData.email =  new JSONObject(jsonString).getString("email");
		if (jsonString.indexOf("terminalid") >= 0)
			loginData.terminalid =  new JSONObject(jsonString).getString("terminalid");

		return loginData;
	}

	private void doRequest() {

		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}

		username = usernameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		spreadCode = tgmEdit.getText().toString().trim();

		loginTask = new AsyncHttpTask(getBaseContext(), new LoginListener());

		try {
			password = Des3.encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = Constants.DOMAIN
				+ "new/login?"
				+ "apiKey="
				+ "YOUR_API_KEY"
				+ "&username="
				+ username 
				+ "&password="
				+ password
				+ "&spreadCode="
				+ spreadCode
				+ "&simId="
				+ SysUtil.getIMSI(LoginActivity.this)
				+ "&imei="
				+ SysUtil.getIMEI(LoginActivity.this)
				+ "&channel="
				+ "1";

		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;

		Log.d("loginUrl-------------", Constants.DOMAIN + "new/login");

		loginTask.setHttpRequsetInfo(requsetInfo);

		ConnectionManager.getInstance().commitSession(loginTask);
	}
	
	/**
	 * Plain holder for one parsed login response; every field is a String and stays null unless
	 * the parser sets it.
	 */
	public final class LoginData {

		/**
		 * "0" together with an empty errorInfo marks a successful login.
		 */
		public String code;
		public String errorInfo;

		public String id;
		public String userName;
		public String calls;
		/**
		 * Stored under the _userpoint preference key.
		 */
		public String jf;
		public String award;
		public String pic;
		public String email;
		/**
		 * Stored under the _userterminalid preference key.
		 */
		public String terminalid;

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("LoginActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("LoginActivity");
	}


}
