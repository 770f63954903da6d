/*
 * Creates a fill-in-the-blank question from a single title text. The title must be 1–200
 * characters and contain "###" to mark a blank. It is then posted as JSON to createMyQuestion
 * together with the stored user id and the subjectId from the extras. The reply is parsed by
 * JsonController: code "1" shows its errorInfo and closes the screen, while any other code shows
 * the message and leaves the screen open for another try.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordanix.entity.QuestionsRadioResponse;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *@Description: 创建填空题
 *
 */
public class QuestionsFillActivity extends BaseActivity implements  View.OnClickListener 
{

	private LinearLayout questionsradio_recommand_more;

	private EditText question_editTextTitle;
	private Button create_questionnaire_btn;
	private Bundle bundle;

	private String subjectId;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsfill);

		userId =PreferenceUtil.getValue(QuestionsFillActivity.this, "SZXQWConfig",getText(R.string._userid).toString(), "");
		bundle =getIntent().getExtras();
		// subjectId is optional and stays null when the extras lack it.
		if (bundle != null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}

		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		question_editTextTitle = (EditText) findViewById(R.id.question_editTextTitle);
		create_questionnaire_btn = (Button) findViewById(R.id.create_questionnaire_btn);

		questionsradio_recommand_more.setOnClickListener(this);
		create_questionnaire_btn.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.questionsradio_recommand_more:
			this.finish();
			break;

		case R.id.create_questionnaire_btn:
			String question_editTextTitleStr = question_editTextTitle.getText().toString();
			// Length is checked before the blank marker, so an empty or overlong title shows the
			// length toast. For example, "ab###" has 5 characters and contains the marker, so it
			// is sent.
			if (question_editTextTitleStr != null && question_editTextTitleStr.length() > 0 && question_editTextTitleStr.length()<=200) {
				if(question_editTextTitleStr.indexOf("###") != -1){
					requstFillQuestion(QuestionsFillActivity.this,question_editTextTitleStr);
				}else{
					showShortToast("请输入填空的空格（###）");	
				}
			} else {
				showShortToast("题干字数200字以内");	
			}
			break;
		}
	}
	/**
	 * 
	 *@description:提交填空题
	 *@param question_editTextTitleStr 题干
	 */
	private void requstFillQuestion(Context mContext,String question_editTextTitleStr) {
		// The spinner and the disabled button stay in place until one of the callbacks runs.
		final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();
		create_questionnaire_btn.setClickable(false);
		AjaxParams params = new AjaxParams();
		try {
			// The title is wrapped as {"title": ...} and sent in the "jeason" parameter.
			JSONObject localJSONObject = new JSONObject();
			localJSONObject.put("title", question_editTextTitleStr);
			params.put("jeason", localJSONObject.toString());
			params.put("apiKey", "YOUR_API_KEY");
			params.put("method", "tiankong");
			params.put("userId", userId);
			params.put("subjectId", subjectId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		FinalHttp http = new FinalHttp();
		String url = Constants.DOMAIN + "api/createMyQuestion";
		http.post(url, params, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				//处理返回的数据
				QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance().getQuestionsRadioResponse(t);
				// The dialog closes and the button is re-enabled before the result is checked, so
				// both outcomes leave the screen usable.
				if(pdialog != null && pdialog.isShowing()){
					pdialog.dismiss();
				}
				create_questionnaire_btn.setClickable(true);	
				
				// A null parse result shows nothing.
				if(questionsRadioResponse != null && questionsRadioResponse.getCode().equals("1")){
					showShortToast(questionsRadioResponse.getErrorInfo());
					finish();	
				}else if(questionsRadioResponse != null){
					showShortToast(questionsRadioResponse.getErrorInfo());
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if(pdialog != null && pdialog.isShowing()){
					pdialog.dismiss();
				}
				// On a network failure the button is re-enabled and a generic error toast is
				// shown.
				create_questionnaire_btn.setClickable(true);	
				showShortToast(R.string.info001);	
			}

		});
	}

}
