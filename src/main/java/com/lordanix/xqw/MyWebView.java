/*
 * In-app browser for ads and activities: it reads every setting from the intent extras, loads url
 * with JavaScript on, and shows loading progress in a bar that hides once the page has fully
 * loaded. Each time the screen is created, it reports the click through AdOnclickSum with the
 * caller's operType and id. The bottom share bar appears only when shareAdd is set, and the share
 * button passes title, description and link on to ShareActivity.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.utils.AdOnclickSum;
import com.umeng.analytics.MobclickAgent;

/**
 * 应用内网页：打开广告或活动的地址（extras：url、title、desc、id、operType、shareType、shareAdd）。
 * 打开时把这次点击报给后台（operType 为点击所在的位置），底栏可以把 shareAdd 分享出去
 */
public class MyWebView extends BaseActivity {

	private WebView webView;
	private ProgressBar progressBar;
	private String url;
	private String title;
	private String desc;
	private String shareType;
	private String shareAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jf_webview);

		// The extras bundle is used directly: callers must always pass one, with at least url.
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		title = bundle.getString("title");
		desc = bundle.getString("desc");
		shareType = bundle.getString("shareType");
		shareAdd = bundle.getString("shareAdd");
		String operType = bundle.getString("operType");
		String id = bundle.getString("id");

		((TextView) findViewById(R.id.title)).setText(title);
		// 没有分享地址时不显示分享栏
		if (TextUtils.isEmpty(shareAdd)) {
			// The share button is inside this bar, so onShareClicked can only be reached when
			// shareAdd is not empty.
			findViewById(R.id.bottomLayout).setVisibility(View.GONE);
		}

		progressBar = (ProgressBar) findViewById(R.id.widget_process);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面里的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// At 100 the page is fully loaded and the bar hides; any lower value, for example
				// when a link inside the page starts loading, shows it again.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.loadUrl(url);

		// Runs once per creation, so it reports one click for each open, not for each page loaded
		// inside the view.
		AdOnclickSum.getInstance().saveAccount(this, url, operType, id);
	}

	public void onUpClicked(View v) {
		finish();
	}

	public void onShareClicked(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		// A null description becomes "", so content is the description followed directly by the
		// link, or just the link.
		bundle.putString("content", (desc == null ? "" : desc) + shareAdd);
		bundle.putString("targetUrl", shareAdd);
		bundle.putString("shareType", shareType);
		goActivity(bundle, this, ShareActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MyWebView");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MyWebView");
	}
}
