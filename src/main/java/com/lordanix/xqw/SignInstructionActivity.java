/*
 * Shows the sign-in rules passed in as the desc extra. onCreate writes desc into the rule text
 * view only when it is non-empty. Missing extras or an empty desc leave the layout's own text in
 * place.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 签到说明：显示传来的 desc（签到活动的规则）；没有时显示默认说明
 */
public class SignInstructionActivity extends BaseActivity {

	private TextView ruleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);

		ruleText = (TextView) findViewById(R.id.activity_rule);
		Bundle bundle = getIntent().getExtras();
		String desc = bundle == null ? null : bundle.getString("desc");
		if (!StringUtil.isEmpty(desc)) {
			ruleText.setText(desc);
		}
	}

	/**
	 * Bound from the layout's back button; it only closes the page.
	 */
	public void onUpClicked(View v) {
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("SignInstructionActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("SignInstructionActivity");
	}
}
