/*
 * Static screen that shows the points-exchange rules from its layout. The up button closes it, and
 * pause and resume are reported to the analytics agent under the screen's name.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 积分兑奖规则
 */
public class IntegralExchangeRuleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_exchange_rule);
	}

	public void onUpClicked(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("IntegralExchangeRuleActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("IntegralExchangeRuleActivity");
	}
}
