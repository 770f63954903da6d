/*
 * Collects the user's real name, sends it to the server and returns to the personal information
 * page with it. onCreate needs a userId extra. A tap on OK trims the text, fires doRequest and at
 * once opens PersonInformationActivity with realName, without waiting for the reply. The request's
 * listener ignores the reply body and reacts only to failure, with a warning.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 填写真实姓名：保存到服务器，再带着 realName 回到个人信息页面
 */
public class RealNameInputActivity extends BaseActivity {

	private String content;
	private EditText realnameinputEdit;
	private ImageView ok, cancel;
	private String userId;
	private AsyncHttpTask realNameInputTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realname_input);

		realnameinputEdit = (EditText) findViewById(R.id.realnameinput);
		Intent intent = getIntent();
		// The intent must carry extras holding userId; with no extras, getExtras returns null and
		// this throws.
		userId = intent.getExtras().getString("userId");
		ok = (ImageView) findViewById(R.id.ok);
		ok.setOnClickListener(okClickListener);
		cancel = (ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelClickListener);
	}

	View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// content is shared with doRequest, so it must be set before that call.
			content = realnameinputEdit.getText().toString().trim();
			doRequest();
			Bundle bundle = new Bundle();
			bundle.putString("realName", content);
			// Navigation does not wait for the save, so the next page shows the typed name
			// whatever the request's outcome.
			goActivity(bundle, RealNameInputActivity.this, PersonInformationActivity.class);
		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goActivity(null, RealNameInputActivity.this, PersonInformationActivity.class);
		}
	};

	public void onUpClicked(View v) {
		RealNameInputActivity.this.finish();
	}

	private void doRequest() {
		// Any earlier save is cancelled so that only the latest name is pending.
		if (realNameInputTask != null) {
			realNameInputTask.cancel(true);
			realNameInputTask = null;
		}
		realNameInputTask = new AsyncHttpTask(getBaseContext(),
				new RealNameInputListener());
		// If encoding fails, the raw text is sent. For example, 张三 is sent as %E5%BC%A0%E4%B8%89.
		String name = content;
		try {
			// 姓名多是汉字，编码后放进地址
			name = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Http请求URL
		String url = Constants.DOMAIN + "ios/userDetail?apiKey=" + "YOUR_API_KEY"
				+ "&method=save&userId=" + userId + "&realName=" + name;

		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		Log.d("realNameUrl-------------", url.replace("YOUR_API_KEY", "***"));
		realNameInputTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(realNameInputTask);
	}

	public class RealNameInputListener implements HttpCallback<String> {
		@Override
		public String onLoad(byte[] result) {
			// The reply is not inspected; any answer counts as done.
			return "";
		}

		@Override
		public void onLoadFail() {
			if (RealNameInputActivity.this.isFinishing()) {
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
}
