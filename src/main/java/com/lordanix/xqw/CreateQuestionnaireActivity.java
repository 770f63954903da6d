/*
 * Collects a questionnaire title and a welcome text and POSTs them with the stored user id to
 * api/createSurvey. A submit click checks that the title is not empty, shows a progress dialog,
 * and disables the button until one of the two callbacks runs. When the reply code is "1",
 * AddQuestionnaireActivity is opened with the returned subjectId and the two texts. Any other code
 * shows the server's errorInfo, and a network failure shows a fixed message.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordanix.entity.CreateQuestionnaireResponse;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

public class CreateQuestionnaireActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout create_questionnaire_recommand_more;
	private EditText create_questionnaire_editTextTitle;
	private EditText create_questionnaire_editTextContext;
	private String create_questionnaire_editTextTitleStr;
	private String create_questionnaire_editTextContextStr;
	private String userId;
	private Button create_questionnaire_btn;
	private ProgressDialog myDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_createquestionnaire);

		create_questionnaire_recommand_more = (LinearLayout) findViewById(R.id.create_questionnaire_recommand_more);
		create_questionnaire_editTextTitle = (EditText) findViewById(R.id.create_questionnaire_editTextTitle);
		create_questionnaire_editTextContext = (EditText) findViewById(R.id.create_questionnaire_editTextContext);
		create_questionnaire_btn = (Button) findViewById(R.id.create_questionnaire_btn); 
		// Read with an empty default; unlike the other screens there is no redirect to login, so
		// an empty id is sent as it is.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");

		create_questionnaire_recommand_more.setOnClickListener(this);
		create_questionnaire_btn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.create_questionnaire_recommand_more: // 返回
			this.finish();
			break;
		case R.id.create_questionnaire_btn: 
			// Both texts are kept in fields because the success callback later passes exactly
			// these submitted values on to the next screen.
			create_questionnaire_editTextTitleStr = create_questionnaire_editTextTitle.getText().toString();
			create_questionnaire_editTextContextStr = create_questionnaire_editTextContext.getText().toString();
			// Only the title is required; the welcome text may be empty and is still sent.
			if (!(create_questionnaire_editTextTitleStr != null && create_questionnaire_editTextTitleStr.length() > 0)) 
			{
				this.showShortToast("请输入问卷名称");
			}else
			{
				myDialog = ProgressDialog.show(CreateQuestionnaireActivity.this, "", "Loading...", true);
				myDialog.setProgressStyle(-2);
				myDialog.show();
				// Blocks duplicate submissions; both onSuccess and onFailure make the button
				// clickable again.
				create_questionnaire_btn.setClickable(false);
				getCreateQuestionnaireData(this, create_questionnaire_editTextTitleStr, create_questionnaire_editTextContextStr);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the POST parameters and handles the reply in an anonymous AjaxCallBack; the mContext
	 * argument is not used inside.
	 */
	private void getCreateQuestionnaireData(final Context mContext,
			String title,String content) {
		FinalHttp fh = new FinalHttp();
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("userId", userId);
		ajaxParams.put("apiKey", "YOUR_API_KEY");
		ajaxParams.put("title", title);
		// The welcome text goes to the server under the parameter name "overView".
		ajaxParams.put("overView", content);
		fh.post(Constants.DOMAIN + "api/createSurvey", ajaxParams,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						if (myDialog != null && myDialog.isShowing())
						{
							myDialog.dismiss();
						}
						create_questionnaire_btn.setClickable(true);
						CreateQuestionnaireResponse response = JsonController.getInstance().getCreateQuestionnaireResponse(t);
						// A null response or an empty code gives no message and no navigation;
						// only code "1" counts as success here.
						if(response != null && response.getCode() != null && response.getCode().length() > 0){
							if(response.getCode().equals("1")){
								Bundle tmpBundle = new Bundle();
								tmpBundle.putString("subjectId", response.getSubjectId());
								tmpBundle.putString("wenjuanName", create_questionnaire_editTextTitleStr);
								// "wenjuanName" and "huanyingci" carry the title and welcome text
								// typed at submit time, alongside the new subjectId.
								tmpBundle.putString("huanyingci", create_questionnaire_editTextContextStr);
								goActivity(tmpBundle,CreateQuestionnaireActivity.this,
										AddQuestionnaireActivity.class);
							}else{
								showShortToast(response.getErrorInfo());
							}
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (myDialog != null && myDialog.isShowing())
						{
							myDialog.dismiss();
						}
						create_questionnaire_btn.setClickable(true);
						// Network or HTTP failure always shows the fixed info001 text rather than
						// anything from strMsg.
						showShortToast(R.string.info001);
					}
				});
	}
}
