/*
 * Settings screen with two views that swap within one layout: the more list and the about panel,
 * toggled by showAbout and by Back. The push switch keeps the shared push preference and the
 * running state of MessageService in step. A version check runs through one reused
 * CheckVersionAction that closes the progress dialog when it ends. The remaining rows just open
 * their screens.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordanix.xqw.controll.sys.CheckVersionAction;
import com.lordanix.xqw.service.MessageService;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.SysUtil;

/**
 * 更多：消息推送开关、检查更新、意见反馈、文字反馈、流量统计、热门活动、关于
 */
public class MoreActivity extends BaseActivity {

	private LinearLayout moreBody;
	private LinearLayout aboutBody;

	/**
	 * Its checked state mirrors the preference that MainActivity reads to decide whether
	 * MessageService starts at launch.
	 */
	private CheckBox pushSwitch;

	private CheckVersionAction checkVersionAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		moreBody = (LinearLayout) findViewById(R.id.moreBody);
		aboutBody = (LinearLayout) findViewById(R.id.aboutBody);

		String versionName = SysUtil.getAppVersionName(this);
		((TextView) findViewById(R.id.more_version_code)).setText("V" + versionName);
		((TextView) findViewById(R.id.versionName)).setText(getString(R.string.svc_version_prefix) + versionName);

		// 消息推送开关：默认打开；打开时启动 MessageService，关闭时停止它
		pushSwitch = (CheckBox) findViewById(R.id.message_push_switch);
		// The stored state is applied before the listener is attached, so restoring it does not
		// save again or start or stop the service.
		pushSwitch.setChecked(PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._msg_push_flag).toString(), true));
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.saveValue(MoreActivity.this, "SZXQWConfig",
						getText(R.string._msg_push_flag).toString(), isChecked);
				Intent intent = new Intent(MoreActivity.this, MessageService.class);
				if (isChecked) {
					startService(intent);
				} else {
					stopService(intent);
				}
			}
		});

		findViewById(R.id.recommand_more).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This row only switches back from the about panel to the more list.
				showAbout(false);
			}
		});
	}

	public void onUpClicked(View view) {
		finish();
	}

	/**
	 * 检查更新：已是最新版本时提示，有新版本时弹出更新对话框
	 */
	public void onCheckVersionClicked(View view) {
		// The dialog shown here is closed only by the onCheckEnd callback.
		showProgressDialog(null, getText(R.string.svc_checking_version), null, null);
		// Created on the first tap and reused afterwards; its third argument is false here, while
		// NewMainActivity's startup check passes true.
		if (checkVersionAction == null) {
			checkVersionAction = new CheckVersionAction(this, new CheckVersionAction.VersionCheckCallback() {

				@Override
				public void onCheckEnd() {
					dissProgressDialog();
				}
			}, false);
		}
		checkVersionAction.checkVersion();
	}

	public void onFeedbackClicked(View view) {
		goActivity(null, this, FeedbackActivity.class);
	}

	public void onFeedbackInputClicked(View view) {
		goActivity(null, this, FeedbackInputActivity.class);
	}

	public void onTrafficClicked(View view) {
		goActivity(null, this, TrafficStatisticsActivity.class);
	}

	public void onHotClicked(View view) {
		goActivity(null, this, HotActivity.class);
	}

	public void onAboutClicked(View view) {
		showAbout(true);
	}

	private void showAbout(boolean show) {
		// The two panels are always opposite: exactly one of them is visible.
		aboutBody.setVisibility(show ? View.VISIBLE : View.GONE);
		moreBody.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// “关于”打开时，返回键回到更多
		if (keyCode == KeyEvent.KEYCODE_BACK && aboutBody.getVisibility() == View.VISIBLE) {
			// Back is consumed to go from the about panel back to the list; from the list it falls
			// through and closes the screen.
			showAbout(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
