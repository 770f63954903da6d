/*
 * Static screen that shows the phone-credit exchange rules from its layout. The up button closes
 * it, and pause and resume are reported to the analytics agent under the screen's name.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 话费兑换规则
 */
public class FeeExchangeRuleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fee_exchange_rule);
	}

	public void onUpClicked(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FeeExchangeRuleActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FeeExchangeRuleActivity");
	}
}
