/*
 * Shows a questionnaire page built by the server in a WebView and, for previews, lets the user
 * publish it. onCreate reads subjectId, nextUrl, wenjuanName and urltype from the extras and shows
 * the publish button only when urltype is "1". It then loads nextUrl with JavaScript enabled. A
 * tap on the button runs releaseQuestionnaire, which posts subjectId and the stored user id. While
 * that request is in flight, a spinner stays up and the button cannot be clicked.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lordanix.entity.ReleaseQuestionnaireResponse;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

/**
 * 问卷网页：显示服务器给的问卷页面 nextUrl，标题是问卷名 wenjuanName。
 * urltype 为 "1"（编辑题目后提交）时是问卷预览，底部的发布按钮发布问卷 subjectId；
 * urltype 为 "2"（我的问卷里的结果）时是结果页，没有发布按钮。
 */
public class QuestionsWebView extends BaseActivity implements
		View.OnClickListener {

	private TextView web_title;
	private WebView webView;
	private Button questionnaire_report_btn;
	private String subjectId;
	private String nextUrl;
	private String wenjuanName;
	private String urltype;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_webview);
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		Bundle bundle = getIntent().getExtras();
		// With no extras all four fields stay null, so the title is blank and the publish button
		// stays hidden.
		if (bundle != null) {
			subjectId = bundle.getString("subjectId");
			nextUrl = bundle.getString("nextUrl");
			wenjuanName = bundle.getString("wenjuanName");
			urltype = bundle.getString("urltype");
		}

		web_title = (TextView) findViewById(R.id.web_title);
		webView = (WebView) findViewById(R.id.webView);
		questionnaire_report_btn = (Button) findViewById(R.id.questionnaire_report_btn);

		web_title.setText(wenjuanName);
		// 只有预览时可以发布
		if ("1".equals(urltype)) {
			questionnaire_report_btn.setVisibility(View.VISIBLE);
		} else {
			questionnaire_report_btn.setVisibility(View.GONE);
		}
		questionnaire_report_btn.setOnClickListener(this);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		// 页面里的链接也在这里打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same view and returning true keeps navigation inside
				// the page instead of handing it to a browser.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(nextUrl);
	}

	/**
	 * Bound from the layout's back button; it closes the page without publishing.
	 */
	public void onUpClicked(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.questionnaire_report_btn:
			releaseQuestionnaire();
			break;
		}
	}

	/**
	 * 发布问卷：成功时提示并关闭，否则提示服务器的信息，可以再点发布
	 */
	private void releaseQuestionnaire() {
		final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();
		// Blocks repeated taps so only one release request runs at a time; both callbacks make the
		// button clickable again.
		questionnaire_report_btn.setClickable(false);

		AjaxParams params = new AjaxParams();
		params.put("subjectId", subjectId);
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		new FinalHttp().post(Constants.DOMAIN + "api/releaseSurvey", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						if (pdialog.isShowing()) {
							pdialog.dismiss();
						}
						questionnaire_report_btn.setClickable(true);
						// A null response or a null code is treated as an unreadable reply: no
						// toast appears and the page stays open for another try.
						ReleaseQuestionnaireResponse response = JsonController
								.getInstance().getReleaseQuestionnaireResponse(t);
						if (response != null && response.getCode() != null) {
							showShortToast(response.getErrorInfo());
							// Code "1" means success here, so the page closes after showing the
							// server's message. Any other code shows the message and keeps the
							// page open.
							if (response.getCode().equals("1")) {
								finish();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (pdialog.isShowing()) {
							pdialog.dismiss();
						}
						questionnaire_report_btn.setClickable(true);
						showShortToast(R.string.info001);
					}
				});
	}
}
