/*
 * Lets the user enter an ID card number, checks its format, and then submits it and moves on. The
 * ok handler reads the field into content, matches it against the pattern, and only then calls
 * doRequest. doRequest builds a save URL from userId and content and hands an AsyncHttpTask to the
 * shared ConnectionManager. The handler then opens PersonInformationActivity straight away,
 * without waiting for the reply. FogetPasswordListener only reacts to failures.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardNoInputActivity extends BaseActivity {

	/**
	 * Shared between the ok handler and doRequest, so it must be assigned before doRequest builds
	 * its URL.
	 */
	private String content;
	private EditText cardnoinputEdit;
	private ImageView ok,cancel;
	private String userId;
	private AsyncHttpTask CardNoInputTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardno_input);

		cardnoinputEdit = (EditText) findViewById(R.id.cardnoinput);
		Intent intent = getIntent();
		// The launching Intent must carry extras. userId is read once here and reused in every
		// save request.
		userId = intent.getExtras().getString("userId"); 
		ok = (ImageView) findViewById(R.id.ok);
		ok.setOnClickListener(okClickListener);
		cancel = (ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelClickListener);

	}

	View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Starts true so that only a failed pattern match blocks submission. Empty input skips
			// the check and is still sent and forwarded.
			boolean isJudge = true;

			content = cardnoinputEdit.getText().toString();
			if (!StringUtil.isEmpty(content)) {
				// 身份证号格式校验
				String regex = "[1-9][0-7]\\d{4}(((19|20)\\d{2}(0[13-9]|1[012])(0[1-9]|[12]\\d|30))|((19|20)\\d{2}(0[13578]|1[02])31)|((19|20)\\d{2}02(0[1-9]|1\\d|2[0-8]))|((19([13579][26]|[2468][048]|0[48])|20([13579][26]|[2468][048]|0[048]))0229))\\d{3}(\\d|X|x)?";
				// The pattern is matched against the whole text. It needs a leading 1-9, a 0-7,
				// and four digits, then a 19xx/20xx date with month-aware day limits and 29
				// February only in leap years, then three digits and an optional final digit, X or
				// x.
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(content);
				if (!m.matches()) {
					Toast.makeText(CardNoInputActivity.this,
							CardNoInputActivity.this.getText(R.string.please_input_correct_cardno),Toast.LENGTH_SHORT)
							.show();
					isJudge = false;
				}
			}
			// The request is asynchronous and its result is not awaited, so the next screen always
			// receives cardNo from the bundle.
			if (isJudge) {
				doRequest();
				Bundle bundle  = new Bundle();
				bundle.putString("cardNo", content);
				goActivity(bundle,CardNoInputActivity.this,PersonInformationActivity.class);
			}
		}
	};
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the next screen with no bundle and leaves this activity on the back stack.
			goActivity(null,CardNoInputActivity.this,PersonInformationActivity.class);
		}
	};

	public void onUpClicked(View v) {
		CardNoInputActivity.this.finish();
	}

	private void doRequest() {
		// Cancels any earlier save so only one request from this screen is in flight.
		if (CardNoInputTask != null) {
			CardNoInputTask.cancel(true);
			CardNoInputTask = null;
		}
		CardNoInputTask = new AsyncHttpTask(getBaseContext(),
				new FogetPasswordListener());
		// Http请求URL
		String url = Constants.DOMAIN + "ios/userDetail?apiKey=" + "YOUR_API_KEY"
				+ "&method=save&userId=" + userId + "&idCard=" + content;

		// 设置请求参数体
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		// userId and content go into the URL unencoded.
		requsetInfo.url = url;
		Log.d("loginUrl-------------", url);
		CardNoInputTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(CardNoInputTask);

	}

	public class FogetPasswordListener implements HttpCallback<String> {
		@Override
		public String onLoad(byte[] result) {
			// The response body is ignored, so a successful save has no visible effect here.
			return "";
		}

		@Override
		public void onLoadFail() {

			// Skips the warning once the activity is closing.
			if (CardNoInputActivity.this.isFinishing()) {
				return;
			}

			Message msg = new Message();
			// Code 1 is passed to baseWarnNotice in BaseActivity, which decides how it is shown.
			msg.what = 1;
			baseWarnNotice(msg);

		}

		@Override
		public void onUnLoad(String t) {

		}
	}

}
