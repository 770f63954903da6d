/*
 * Static page explaining the promotion code. onCreate only sets the layout, the back button
 * finishes the page, and onPause and onResume report the page's end and start to the analytics
 * agent.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 推广码说明：从登录界面的“什么是推广码”进入（广告配置打开推广码时才显示）
 */
public class SpreadCodeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spreadcode);
	}

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	public void onUpClicked(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("SpreadCodeActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("SpreadCodeActivity");
	}
}
