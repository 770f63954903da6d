/*
 * Asks the server whether a newer app version exists and, if one does, shows an update dialog that
 * can start the APK download service. checkVersion sends a request built from the app's saved
 * version id, and the HTTP layer answers through onLoad with the response bytes or through
 * onLoadFail. onLoad parses the JSON into Data, shows either a latest-version toast or a
 * three-button dialog, and then notifies the VersionCheckCallback. The isMore flag, fixed at
 * construction, suppresses the toast and, together with the server's limit flag, makes the dialog
 * non-cancelable.
 */
package com.lordanix.xqw.controll.sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.LoginActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.service.UpdateApkService;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionAction implements HttpCallback<String> {
	/**
	 * Dialog currently shown; showDialog dismisses it before replacing it, so only one dialog is
	 * visible at a time.
	 */
	protected Dialog mDialog = null;

	private Activity context;
	private VersionCheckCallback callback;

	// 版本检测任务实例
	private AsyncHttpTask mReqTask;

	/**
	 * Set by showDialog when the server's isLimit is "1", before any button can be clicked, and
	 * read by the OK and exit handlers.
	 */
	private boolean isCanle;
	/**
	 * When true, the toast is suppressed, a limited dialog cannot be cancelled, and the OK and
	 * exit handlers may broadcast or end the process.
	 */
	private boolean isMore;

	public CheckVersionAction(Activity context, VersionCheckCallback callback,
			boolean isMore) {
		this.context = context;
		this.callback = callback;
		this.isMore = isMore;
	}

	public void checkVersion() {
		// A new check cancels any request still in flight, so only the latest task delivers a
		// result here.
		if (mReqTask != null) {
			mReqTask.cancel(true);
			mReqTask = null;
		}

		mReqTask = new AsyncHttpTask(context, this);
		// Example: with saveVersionId "36" the URL is DOMAIN + "api/updateVersion?id=36&flag=2".
		String url = Constants.DOMAIN + "api/updateVersion?id="
				+ (XqwApp.getInstance().saveVersionId) + "&flag=2";
		HttpRequsetInfo req = new HttpRequsetInfo();
		req.url = url;
		Log.d("-----------", req.url);
		mReqTask.setHttpRequsetInfo(req);
		ConnectionManager.getInstance().commitSession(mReqTask);
	}

	@Override
	public String onLoad(byte[] result) {
		// This return sits outside the try, so onCheckEnd is not called when the activity is
		// finishing.
		if (context.isFinishing())
			return "";
		try {
			String strResult = new String(result);
			Log.d("string-----", strResult);
			Data data = evalJson(strResult);
			if (null != data) {
				// A non-zero code with neither url nor id means no update; any other combination,
				// such as code 0 without a url, shows nothing.
				if (0 != data.code && StringUtil.isEmpty(data.url)
						&& StringUtil.isEmpty(data.versionId)) {
					if (!isMore)
						Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
				} else if (0 == data.code && !StringUtil.isEmpty(data.url)
						&& !StringUtil.isEmpty(data.versionId)) {
					// Three button texts make showDialog choose its three-button update layout.
					final String[] buttonText = new String[] {
							context.getString(R.string.queding),
							context.getString(R.string.not_load_for_the_time_being),
							context.getString(R.string.exit) };
					// Each slot maps to a button, and a null slot 1 tells showDialog to hide 'not
					// now' and show exit.
					final ClickInterface[] ci = new ClickInterface[3];
					ci[0] = new ClickInterface() {
						public void clickCallback() {
							// The static isrun flag is set before the service starts, so repeated
							// clicks start the download only once.
							if (!UpdateApkService.isrun) {
								if (isCanle && isMore) {
									context.sendBroadcast(new Intent(
											"com.lordanix.xqw.MainActivity.UPDATE"));
								}
								// 更新apk服务
								UpdateApkService.newApkurl = data.url;
								UpdateApkService.isrun = true;

								Intent updateIntent = new Intent(context,
										UpdateApkService.class);
								updateIntent.putExtra("titleId", R.string.app_name);
								context.startService(updateIntent);
							}
						}

						@Override
						public void clickCallback(Object object) {
						}
					};
					if (0 == data.code) {

						// An isMust of "1" fills only slot 2, so no 'not now' is offered;
						// otherwise slot 1 is a no-op that just closes the dialog.
						if ("1".equals(data.isMust)) {
							ci[2] = new ClickInterface() {
								public void clickCallback() {
									// Exit ends the process only if the limit flag was set and
									// isMore is true; otherwise the click only dismisses the
									// dialog.
									if (isCanle && isMore) {
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
										mDialog.setCancelable(false);
									}
								}

								@Override
								public void clickCallback(Object object) {
								}
							};
						} else {
							ci[1] = new ClickInterface() {
								public void clickCallback() {
								}

								@Override
								public void clickCallback(Object object) {
								}
							};
						}
					}
					// isLimit, not isMust, is passed as the mandatory flag that controls
					// cancelability and isCanle.
					showDialog(context.getString(R.string.tishi),
							context.getString(R.string.find_new_version),
							data.newVersionInfo, buttonText, ci, data.isLimit);
					return "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (null != callback)
				callback.onCheckEnd();
		}
		return "";
	}

	@Override
	public void onUnLoad(String result) {

	}

	@Override
	public void onLoadFail() {
		try {
			// Unlike onLoad, this return is inside the try, so onCheckEnd still runs for a
			// finishing activity.
			if (context.isFinishing())
				return;
			Message msg = new Message();
			// A what of 1 selects the failure toast in baseWarnNotice.
			msg.what = 1;
			baseWarnNotice(msg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != callback)
				callback.onCheckEnd();
		}
	}

	/**
	 * 显示Dialog
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            提示内容
	 * @param buttonText
	 *            按钮的内容 （按钮数目不能超过三个）
	 * @param clicks
	 *            点击事件的接口
	 */
	public void showDialog(String title, String message, String newVersion,
			String[] buttonText, final ClickInterface[] clicks,
			String isMandatoryUpgrade) {
		// Dismissing first keeps repeated checks from stacking dialogs.
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The button count picks the layout: 1, 2 or 3 buttons select the ok, ok/cancel or update
		// layout, and any other count shows nothing.
		if (buttonText.length == 1) {
			final Dialog layout = new Dialog(context,
					android.R.style.Theme_Translucent_NoTitleBar);
			layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
			layout.setContentView(R.layout.r_okdialogview);

			TextView dialogTitle = (TextView) layout
					.findViewById(R.id.dialog_title);
			dialogTitle.setText(title);
			TextView dialogMessage = (TextView) layout
					.findViewById(R.id.dialog_message);
			dialogMessage.setText(message);

			Button btn = (Button) layout.findViewById(R.id.ok);
			btn.setText(buttonText[0]);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.dismiss();
					if (null != clicks)
						clicks[0].clickCallback();
				}
			});
			mDialog = layout;
			mDialog.show();
		} else if (buttonText.length == 2) {
			final Dialog layout = new Dialog(context,
					android.R.style.Theme_Translucent_NoTitleBar);
			layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
			layout.setContentView(R.layout.r_okcanceldialogview);

			TextView dialogTitle = (TextView) layout
					.findViewById(R.id.dialog_title);
			dialogTitle.setText(title);
			TextView dialogMessage = (TextView) layout
					.findViewById(R.id.dialog_message);
			dialogMessage.setText(message);

			Button btnok = (Button) layout.findViewById(R.id.ok);
			Button btncancel = (Button) layout.findViewById(R.id.cancel);
			btnok.setText(buttonText[0]);
			btncancel.setText(buttonText[1]);

			btnok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.dismiss();
					if (null != clicks)
						clicks[0].clickCallback();
				}
			});
			btncancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.dismiss();
					if (null != clicks)
						clicks[1].clickCallback();
				}
			});
			mDialog = layout;
			mDialog.show();
		} else if (buttonText.length == 3) {
			final Dialog layout = new Dialog(context,
					android.R.style.Theme_Translucent_NoTitleBar);
			layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
			layout.setContentView(R.layout.r_checkdialogview);

			TextView dialogTitle = (TextView) layout
					.findViewById(R.id.dialog_title);
			dialogTitle.setText(title);
			TextView dialogMessage = (TextView) layout
					.findViewById(R.id.dialog_message);
			dialogMessage.setText(message);
			TextView newVersionMessage = (TextView) layout
					.findViewById(R.id.new_version_message);
			newVersionMessage.setText("新版本的特性是：" + newVersion);

			Button btnOk = (Button) layout.findViewById(R.id.ok);
			Button btnNotNow = (Button) layout.findViewById(R.id.notNow);
			Button btnExit = (Button) layout.findViewById(R.id.exit);
			btnOk.setText(buttonText[0]);
			btnNotNow.setText(buttonText[1]);
			btnExit.setText(buttonText[2]);

			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.dismiss();
					if (null != clicks)
						clicks[0].clickCallback();
				}
			});
			// 判断服务端返回的更新标志，是否允许用户跳过更新
			if (!TextUtils.isEmpty(isMandatoryUpgrade)
					&& isMandatoryUpgrade.equals("1")) { // 强制更新标志
				// Only an isMore caller gets a non-cancelable dialog, but isCanle is set either
				// way.
				if (isMore)
					layout.setCancelable(false);
				isCanle = true;
			}
			// A null second slot means skipping is not offered, so exit takes the place of 'not
			// now' and runs slot 2.
			if (clicks[1] == null) {
				btnNotNow.setVisibility(View.GONE);
				btnExit.setVisibility(View.VISIBLE);
				btnExit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						layout.dismiss();
						if (null != clicks)
							clicks[2].clickCallback();
					}
				});
			} else {
				btnNotNow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						layout.dismiss();
						if (null != clicks)
							clicks[1].clickCallback();
					}
				});
			}
			mDialog = layout;
			mDialog.show();
		}
	}

	/**
	 * Parsed response fields; desc holds errorInfo, while newVersionInfo holds the JSON desc key
	 * shown as the new-version text.
	 */
	public final class Data {
		int code;
		String desc;
		String url;
		String versionId;
		String newVersionInfo;
		String isLimit;
		String isMust;
	}

	/**
	 * code and errorInfo are required, as is isMust when code is 0, and a missing key throws
	 * JSONException, which onLoad catches. Other keys are read only when their name appears
	 * anywhere in the raw text, and isLimit read failures are swallowed, leaving it null.
	 */
	private Data evalJson(String json) throws JSONException {
		Data data = new Data();
		JSONObject jsonObj = new JSONObject(json);
		data.code = jsonObj.getInt("code");
		if (data.code == 0) {
			data.isMust = jsonObj.getString("isMust");
		}
		data.desc = jsonObj.getString("errorInfo");
		if (json.indexOf("url") >= 0)
			data.url = jsonObj.getString("url");
		if (json.indexOf("id") >= 0)
			data.versionId = jsonObj.getString("id");
		if (json.indexOf("desc") >= 0)
			data.newVersionInfo = jsonObj.getString("desc");
		try {
			if (json.indexOf("isLimit") >= 0)
				data.isLimit = jsonObj.getString("isLimit");
		} catch (Exception e) {
			// 为空
		}
		return data;
	}

	/**
	 * msg.what picks the notice: 1 shows the info001 toast, 2 builds an OK/cancel dialog with the
	 * info003 text, and other values do nothing.
	 */
	private void baseWarnNotice(Message msg) {
		final String[] buttonText;
		final ClickInterface[] ci;
		switch (msg.what) {
		case 1:
			Toast.makeText(context, context.getString(R.string.info001),
					2).show();
			break;
		case 2:
			buttonText = new String[] {
					context.getText(R.string.queding).toString(),
					context.getText(R.string.quxiao).toString() };
			ci = new ClickInterface[] { new ClickInterface() {
				public void clickCallback() {
					Intent intent = new Intent();
					Bundle bundle = null;
					bundle.putString("newExclusiveUrlStr", "");
					if (null != bundle) {
						intent.putExtras(bundle);
					}
					intent.setClass(context,
							LoginActivity.class);
					context.startActivity(intent);
					context.finish();
				}

				@Override
				public void clickCallback(Object object) {
				}
			}, new ClickInterface() {
				public void clickCallback() {
				}

				@Override
				public void clickCallback(Object object) {
				}
			} };
			showDialog(context.getText(R.string.tishi).toString(),
					context.getText(R.string.info003).toString(), "",
					buttonText, ci, "");
			break;
		}
	}

	/**
	 * Tells the owner that a check has finished, whether or not a dialog was shown.
	 */
	public interface VersionCheckCallback {
		void onCheckEnd();
	}
}
