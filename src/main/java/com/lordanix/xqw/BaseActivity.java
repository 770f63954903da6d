/*
 * Base class that screens extend for shared helpers: navigation that brings an existing screen
 * forward, short toasts, a network-failure notice, a custom dialog, a progress dialog, and exiting
 * the app. showDialog dismisses whatever mDialog holds before building a new dialog, but it only
 * returns the new one; callers store it. progressDialog is always dismissed and cleared before a
 * new progress dialog is shown, so at most one is referenced at a time.
 */
package com.lordanix.xqw;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.common.XqwApp;

/**
 * 所有界面的基类：跳转、提示、对话框和退出
 */
public class BaseActivity extends FragmentActivity {

	protected Dialog mDialog = null;
	private ProgressDialog progressDialog;

	/** 收到 what=1（联网失败）时提示 */
	protected Handler warnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baseWarnNotice(msg);
		}
	};

	/**
	 * 跳转到界面 to；已在栈中的界面被带到前面，并在 onNewIntent 收到 bundle
	 */
	public void goActivity(Bundle bundle, Activity from, Class<?> to) {
		Intent intent = new Intent(from, to);
		// CLEAR_TOP finishes the screens above an existing instance of the target, and SINGLE_TOP
		// hands the intent to that instance instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		from.startActivity(intent);
	}

	public void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 提示联网失败。也在未显示的实例上调用（new BaseActivity()），所以用应用的 Context
	 */
	public void baseWarnNotice(Message msg) {
		if (msg.what == 1) {
			Context context = XqwApp.getInstance();
			Toast.makeText(context, context.getString(R.string.info001), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示对话框：一个按钮或两个按钮；type 为 0 时带输入框，确定时把输入交给 clicks[0].clickCallback(Object)
	 */
	public Dialog showDialog(int type, String title, String message, String[] buttonText,
			final ClickInterface[] clicks) {
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		final Dialog layout = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout choice: type 0 always gets the input layout, whatever buttonText holds; otherwise
		// one label gives an OK-only layout and two or more give OK/Cancel. buttonText must have
		// at least one entry.
		if (type == 0) {
			layout.setContentView(R.layout.r_ok_edit_dialogview);
		} else if (buttonText.length == 1) {
			layout.setContentView(R.layout.r_okdialogview);
		} else {
			layout.setContentView(R.layout.r_okcanceldialogview);
		}
		((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
		((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
		// Null unless the input layout was used; the OK handler relies on this to choose between
		// the callback with the typed text and the one without.
		final EditText edit = (EditText) layout.findViewById(R.id.dialog_edit);

		Button ok = (Button) layout.findViewById(R.id.ok);
		ok.setText(buttonText[0]);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout.dismiss();
				if (null != clicks && null != clicks[0]) {
					if (edit != null) {
						clicks[0].clickCallback(edit.getText().toString());
					} else {
						clicks[0].clickCallback();
					}
				}
			}
		});
		// The cancel button is wired only for the two-button layout; the input layout never gets
		// one, even when two labels are passed.
		if (buttonText.length > 1 && type != 0) {
			Button cancel = (Button) layout.findViewById(R.id.cancel);
			cancel.setText(buttonText[1]);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.dismiss();
					if (null != clicks && clicks.length > 1 && null != clicks[1])
						clicks[1].clickCallback();
				}
			});
		}
		layout.show();
		return layout;
	}

	/** 显示进度框，参数为 null 时用默认值 */
	public void showProgressDialog(CharSequence title, CharSequence message, Boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// Dismisses any earlier progress dialog first, so a new call replaces the old one instead
		// of stacking on it.
		dissProgressDialog();
		// Defaults are an empty title, the info013 text as the message, and cancelable true; the
		// dialog is always indeterminate.
		progressDialog = ProgressDialog.show(this, title == null ? "" : title,
				message == null ? getText(R.string.info013) : message, true,
				cancelable == null ? true : cancelable, cancelListener);
	}

	public void dissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * 退出应用：结束承载本页的界面和它下面同一任务里的所有界面
	 */
	public void newExitMethod() {
		// Climbs from an embedded child screen up to the screen that hosts it, since
		// finishAffinity must be called on the top-level activity.
		Activity top = this;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		top.finishAffinity();
	}
}
