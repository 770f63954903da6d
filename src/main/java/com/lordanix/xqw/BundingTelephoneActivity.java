/*
 * Binds a phone number to the logged-in user in two requests. The code button checks the number
 * and asks the server to text a code; the confirm button checks the number and the code and asks
 * the server to save the binding. Each button is disabled while its request runs and re-enabled by
 * its listener when the answer arrives or the request fails. A server code of "0" means success.
 * On a successful save the number is stored in preferences and the screen closes.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 绑定手机号码：输入号码，获取短信验证码，填入验证码后确认绑定。
 * 绑定成功后号码存进 _userterminalid（个人中心据此判断是否已绑定）。
 */
public class BundingTelephoneActivity extends BaseActivity {

	private static final String API_KEY = "YOUR_API_KEY";

	private EditText terminalIdEdit;
	private EditText yzmEdit;
	private Button obtainyzm;
	private Button bundingconfirm;
	private String userId;
	private String terminalId;
	private AsyncHttpTask yzmTask, bundingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bunding_telephone);

		// Read once with an empty default, so a logged-out user sends an empty userId in both
		// requests.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");

		terminalIdEdit = (EditText) findViewById(R.id.terminalId);
		yzmEdit = (EditText) findViewById(R.id.yzm);
		obtainyzm = (Button) findViewById(R.id.obtainyzm);
		bundingconfirm = (Button) findViewById(R.id.bundingconfirm);

		obtainyzm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPhoneValid also stores the trimmed number in terminalId, which doYzmRequest
				// reads, so it must run first.
				if (isPhoneValid()) {
					obtainyzm.setEnabled(false);
					doYzmRequest();
				}
			}
		});

		bundingconfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is checked and stored again here, since the field may have been
				// edited after the code was requested.
				if (!isPhoneValid()) {
					return;
				}
				String yzm = yzmEdit.getText().toString().trim();
				if (StringUtil.isEmpty(yzm)) {
					Toast.makeText(BundingTelephoneActivity.this,
							getText(R.string.please_input_code), Toast.LENGTH_SHORT).show();
					return;
				}
				bundingconfirm.setEnabled(false);
				doBundingRequest(yzm);
			}
		});
	}

	public void onUpClicked(View v) {
		this.finish();
	}

	/** 手机号格式校验，通过时记下号码 */
	private boolean isPhoneValid() {
		String phone = terminalIdEdit.getText().toString().trim();
		// After trimming, accepts exactly eleven digits that start with 1 and have 3 to 9 as the
		// second digit; for example 13812345678 passes and 12812345678 fails.
		if (!Pattern.matches("^1[3-9]\\d{9}$", phone)) {
			Toast.makeText(this, getText(R.string.please_input_corr_tel), Toast.LENGTH_SHORT).show();
			return false;
		}
		terminalId = phone;
		return true;
	}

	/** 请求发送验证码短信 */
	private void doYzmRequest() {
		// Cancels any request still running, so only the newest one reports back.
		if (yzmTask != null) {
			yzmTask.cancel(true);
			yzmTask = null;
		}
		yzmTask = new AsyncHttpTask(getBaseContext(), new YzmListener());
		// method=getCode asks the server to text a code to the number; doBundingRequest calls the
		// same endpoint with method=save plus the code.
		String url = Constants.DOMAIN + "api/bundingTelephone?apiKey=" + API_KEY
				+ "&method=getCode&userId=" + userId + "&terminal=" + terminalId;
		Log.d("yzmUrl-------------", url.replace(API_KEY, "***"));
		yzmTask.setHttpRequsetInfo(new HttpRequsetInfo(url));
		ConnectionManager.getInstance().commitSession(yzmTask);
	}

	/** 用验证码确认绑定 */
	private void doBundingRequest(String yzm) {
		if (bundingTask != null) {
			bundingTask.cancel(true);
			bundingTask = null;
		}
		// The listener captures the number now, so a later change to terminalId cannot alter what
		// is stored on success.
		bundingTask = new AsyncHttpTask(getBaseContext(), new BundingListener(terminalId));
		String url = Constants.DOMAIN + "api/bundingTelephone?apiKey=" + API_KEY
				+ "&method=save&userId=" + userId + "&terminal=" + terminalId + "&yzm=" + yzm;
		Log.d("bundingUrl-------------", url.replace(API_KEY, "***"));
		bundingTask.setHttpRequsetInfo(new HttpRequsetInfo(url));
		ConnectionManager.getInstance().commitSession(bundingTask);
	}

	private class YzmListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			// Returns early without touching any views if the screen is already closing when the
			// answer arrives.
			if (isFinishing()) {
				return "";
			}
			obtainyzm.setEnabled(true);
			try {
				String jsonString = new String(result, "utf-8");
				Log.d("jsonString-------------", jsonString);
				JSONObject json = new JSONObject(jsonString);
				// Success is code "0"; any other code shows errorInfo. A parse error is only
				// printed, and the button has already been re-enabled.
				if ("0".equals(json.getString("code"))) {
					Toast.makeText(BundingTelephoneActivity.this, "验证码已发送，请注意查收",
							Toast.LENGTH_SHORT).show();
				} else {
					showShortToast(json.getString("errorInfo"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing()) {
				return;
			}
			obtainyzm.setEnabled(true);
			// Builds a what=1 message by hand and passes it straight to baseWarnNotice to show the
			// network-failure toast.
			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	private class BundingListener implements HttpCallback<String> {

		private final String phone;

		BundingListener(String phone) {
			this.phone = phone;
		}

		@Override
		public String onLoad(byte[] result) {
			if (isFinishing()) {
				return "";
			}
			bundingconfirm.setEnabled(true);
			try {
				String jsonString = new String(result, "utf-8");
				Log.d("jsonString-------------", jsonString);
				JSONObject json = new JSONObject(jsonString);
				if ("0".equals(json.getString("code"))) {
					// Saving the number under _userterminalid marks the account as bound for other
					// screens; the screen then closes.
					PreferenceUtil.saveValue(BundingTelephoneActivity.this, "SZXQWConfig",
							getText(R.string._userterminalid).toString(), phone);
					Toast.makeText(BundingTelephoneActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					showShortToast(json.getString("errorInfo"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing()) {
				return;
			}
			bundingconfirm.setEnabled(true);
			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	/**
	 * Reports page end and page start to the analytics agent, in step with the screen's pause and
	 * resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BundingTelephoneActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BundingTelephoneActivity");
	}
}
