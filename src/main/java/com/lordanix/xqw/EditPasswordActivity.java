/*
 * Lets a signed-in user change their password: three input fields are checked locally, then the
 * old and new passwords are posted to the server's update endpoint. A tap on the confirm image
 * runs validation, shows a progress dialog, disables the button and starts an asynchronous
 * request; the callback listener then reads the JSON reply. The listener stores the new password,
 * encoded, in preferences on success, or shows the server's error text. In every outcome it
 * re-enables the button and dismisses the dialog. The fields newpassword and oripassword are
 * written during validation and request building and read later by the callback.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends BaseActivity {

	private ProgressDialog myDialog;

	private ImageView confirm;

	private EditText oriPasswordEdit;

	private EditText newPasswordEdit;

	private EditText confirmPasswordEdit;

	private AsyncHttpTask editPasswordTask;

	private String userId;

	private String confirmpassword;

	private String newpassword;

	private String oripassword;

	protected Dialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_password);

		oriPasswordEdit = (EditText) this.findViewById(R.id.oripassword);
		newPasswordEdit = (EditText) this.findViewById(R.id.newpassword);
		confirmPasswordEdit = (EditText) this.findViewById(R.id.confirmpassword);

		// The tags let isValidity pick a field-specific empty-field message: 0 is the original
		// password, 1 the new one and 2 the confirmation.
		oriPasswordEdit.setTag("0");
		newPasswordEdit.setTag("1");
		confirmPasswordEdit.setTag("2");

		confirm = (ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(clickListener);

		// With no stored user id, the screen sends the user to the login activity with an empty
		// newExclusiveUrlStr, because the request URL needs a userId.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		if (StringUtil.isEmpty(userId)){
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			goActivity(bundle, EditPasswordActivity.this, LoginActivity.class);  
		}
	}

	public void onUpClicked(View v) {
		finish();
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The && chain stops at the first failing check, so at most one toast appears per tap,
			// and fields after the failing one are not checked.
			if (isValidity(oriPasswordEdit) && isValidity(newPasswordEdit) && isValidity(confirmPasswordEdit)
					&& isEqual(newPasswordEdit, confirmPasswordEdit)) {
				myDialog = ProgressDialog.show(EditPasswordActivity.this, "", getText(R.string.info013), true);
				myDialog.setProgressStyle(-2);
				myDialog.show();
				// The button stays unclickable until the callback, onResume or a failure
				// re-enables it, so repeated taps cannot send duplicate requests.
				confirm.setClickable(false);
				doRequest();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when its activity is destroyed would leak its window.
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
	}

	private boolean isValidity(EditText v) {

		String errorMsg = "";
		boolean res = false;

		// The tag is parsed from the string set in onCreate; an untagged view would make this
		// parse fail.
		int tag = Integer.parseInt((String) v.getTag());

		// empty
		if (StringUtil.isEmpty(v.getText().toString())) {
			switch (tag) {
			case 0:// 原密码
				errorMsg = getText(R.string.info036).toString();
				break;
			case 1:// 新密码
				errorMsg = getText(R.string.info037).toString();
				break;
			case 2:// 确认密码
				errorMsg = getText(R.string.info038).toString();
				break;
			default:
				break;
			}
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		} else if (!v.getText().toString().matches("[a-zA-Z0-9]{6,}?")) {
			// rules
			errorMsg = getText(R.string.info007).toString();
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}
		return res;
	}

	private boolean isEqual(EditText edit1, EditText edit2) {

		boolean result = false;

		// These values are trimmed, so the comparison and the later request use trimmed text.
		newpassword = edit1.getText().toString().trim();
		confirmpassword = edit2.getText().toString().trim();

		if (newpassword.equals(confirmpassword)) {
			result = true;
		} else {
			Toast.makeText(this, getText(R.string.info017), Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	private void doRequest() {
		// Any earlier task is cancelled first, so only the latest request can deliver a callback.
		if (editPasswordTask != null) {
			editPasswordTask.cancel(true);
			editPasswordTask = null;
		}
		oripassword = oriPasswordEdit.getText().toString().trim();
		newpassword = newPasswordEdit.getText().toString().trim();
		editPasswordTask = new AsyncHttpTask(getBaseContext(), new EditPasswordListener());
		String editPasswordUrl = Constants.DOMAIN + "api/updatePassword?" + "apiKey=" + "YOUR_API_KEY" + "&userId="
				+ userId;
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = editPasswordUrl;
		// The passwords travel in the POST body, not in the logged URL.
		requsetInfo.outputBuffer = ("oldpassword=" + Uri.encode(oripassword) + "&newpassword=" + Uri.encode(newpassword)).getBytes();
		editPasswordTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(editPasswordTask);
	}

	public final class Data {

		public String code;
		public String errorInfo;

	}

	public class EditPasswordListener implements HttpCallback<String> {
		@Override
		public String onLoad(byte[] result) {
			// Once the activity is finishing, the reply is ignored and no UI is touched.
			if (isFinishing())
				return "";
			try {
				String jsonString = new String(result);
				Log.d("jsonString-------------", jsonString);
				Data data = evalJson(jsonString);
				// A code of "0" means success; any other code shows the server's errorInfo.
				if ("0".equals(data.code)) {
					PreferenceUtil.saveValue(EditPasswordActivity.this, "SZXQWConfig", getText(R.string._password).toString(), Des3.encode(newpassword));
					Toast.makeText(EditPasswordActivity.this, getString(R.string.info039), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(EditPasswordActivity.this, data.errorInfo, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				confirm.setClickable(true);
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
			}

			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing())
				return;
			// The failure is reported by sending a message with what = 1 to the inherited
			// warnHandler.
			Message msg = new Message();
			msg.what = 1;
			warnHandler.sendMessage(msg);
			confirm.setClickable(true);
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}

		}

		@Override
		public void onUnLoad(String t) {

		}

		private Data evalJson(String jsonString) throws JSONException {
			Data data = new Data();
			JSONObject jsonObject = new JSONObject(jsonString);
			// getString throws when a key is absent, so every reply, including a success, must
			// carry both code and errorInfo.
			data.code = jsonObject.getString("code");
			data.errorInfo = jsonObject.getString("errorInfo");
			return data;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabling the button here means that returning to the screen always allows another
		// attempt.
		confirm.setClickable(true);
		// The page is reported to the analytics agent on resume and closed again in onPause, so
		// these two calls must stay paired.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("EditPasswordActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("EditPasswordActivity");
	}

}
