/*
 * Loads an existing fill-in-the-blank question from the server and lets the user edit and resubmit
 * its title. onCreate reads the user id from preferences and the subject and question ids from the
 * launching intent. setListDataInit then posts those ids to api/preEditQuestion and fills the
 * title box from the reply. Tapping the submit button validates the text and hands it to
 * requstFillQuestion, which posts it to api/editQuestion; the other clickable view just closes the
 * screen. Both requests use the ids set in onCreate, so those must be read before the first
 * request goes out.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordanix.entity.QuestionInfo;
import com.lordanix.entity.QuestionsRadioResponse;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsFillEditActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout questionsradio_recommand_more;
	private EditText question_editTextTitle;
	private Button create_questionnaire_btn;
	/**
	 * Taken from the intent extras in onCreate; stays null when the launching intent lacks the
	 * extra.
	 */
	private String subjectId;
	private String questionId;
	private String userId;
	private Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsfill);
		questionsradio_recommand_more=(LinearLayout)findViewById(R.id.questionsradio_recommand_more);
		question_editTextTitle=(EditText)findViewById(R.id.question_editTextTitle);
		create_questionnaire_btn=(Button)findViewById(R.id.create_questionnaire_btn);
		
		// Falls back to an empty string when no user id is stored under the key named by the
		// string resource.
		userId=PreferenceUtil.getValue(QuestionsFillEditActivity.this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("subjectId")) {
				subjectId = bundle.getString("subjectId");
			}
		}
		if (bundle != null) {
			if (bundle.containsKey("questionId")) {
				questionId = bundle.getString("questionId");
			}
		}
		// Runs only after the ids are read, because the request uses them; the click listeners are
		// attached after this request is sent.
		setListDataInit();
		questionsradio_recommand_more.setOnClickListener(this);
		create_questionnaire_btn.setOnClickListener(this);
	}

	private void setListDataInit() {
		// The spinner stays up until either callback below dismisses it, covering the wait for the
		// existing question.
		final ProgressDialog pdialog = new ProgressDialog(this); 
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage("正在提交，请稍候……");
        pdialog.show();
		
		String url=Constants.DOMAIN+"api/preEditQuestion";
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("subjectId", subjectId);
		params.put("questionId", questionId);
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.post(url, params, new AjaxCallBack<String>() {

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
				if (pdialog != null && pdialog.isShowing()) {
		            pdialog.dismiss();
		        }
				QuestionInfo questionInfo = JsonController.getInstance().getQuestionInfo(t);
				if (null != questionInfo) {
					// A code of "1" is treated as success, and only a non-empty title replaces the
					// box text; any other code shows the server's error text, and a null parse
					// result shows nothing.
					if (questionInfo.getCode().equals("1")) {
						if (questionInfo.getTitle() != null && questionInfo.getTitle().length()>0) {
							question_editTextTitle.setText(questionInfo.getTitle());
						}
					} else {
						showShortToast(questionInfo.getErrorInfo());
					}
				}
				
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (pdialog != null && pdialog.isShowing()) {
		            pdialog.dismiss();
		        }
				// Network or HTTP failures show a generic resource message instead of any server
				// text.
				showShortToast(R.string.info001);
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.create_questionnaire_btn:
			String question_editTextTitleStr=question_editTextTitle.getText().toString();
			// Accepts 1 to 200 characters; a 201-character title, for example, is rejected with
			// the length toast and nothing is sent.
			if (question_editTextTitleStr==null||question_editTextTitleStr.length()<=0
					||question_editTextTitleStr.length()>200) {
				showShortToast("题干字数200字以内");
				return;
			}
			// The title must contain at least one "###" marker for a blank, such as "The capital
			// of France is ###."; without one the submit is refused.
			if (question_editTextTitleStr.indexOf("###")==-1) {
				showShortToast("请输入填空的空格（###）");
				return;
			}
			requstFillQuestion(this,question_editTextTitleStr);
			break;
		case R.id.questionsradio_recommand_more:
			finish();
			break;

		default:
			break;
		}
	}
	private void requstFillQuestion(Context mContext,String question_editTextTitleStr) {
		final ProgressDialog pdialog = new ProgressDialog(QuestionsFillEditActivity.this); 
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage("正在提交，请稍候……");
        pdialog.show();
        
        // Blocks repeat taps while the request is in flight; both callbacks re-enable the button,
        // so a second submit can start only after a reply or failure.
        create_questionnaire_btn.setClickable(false);
        
		String url=Constants.DOMAIN+"api/editQuestion";
		AjaxParams params = new AjaxParams();
		try {
			// The title is wrapped in a JSON object and sent as the "jeason" field, alongside the
			// method name "tiankong" and the same ids used to load the question.
			JSONObject object=new JSONObject();
			object.put("title", question_editTextTitleStr);
			
			params.put("jeason", object.toString());
			
			params.put("apiKey", "YOUR_API_KEY");
			params.put("method", "tiankong");
			params.put("userId", userId);
			params.put("subjectId", subjectId);
			params.put("questionId", questionId);
		} catch (JSONException e) {
			// If building the JSON fails, the exception is only printed and the request still goes
			// out with whatever fields were added before it.
			e.printStackTrace();
		}
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.post(url, params, new AjaxCallBack<String>() {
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
				QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance().getQuestionsRadioResponse(t);
				if (pdialog != null && pdialog.isShowing()) {
		            pdialog.dismiss();
		        }
				create_questionnaire_btn.setClickable(true);
				// Only code "1" shows the server's message and closes the screen; any other code
				// shows the message and keeps the form open, and an unparsable reply shows
				// nothing.
				if (questionsRadioResponse != null && questionsRadioResponse.getCode().equals("1")) {
					showShortToast(questionsRadioResponse.getErrorInfo());
					finish();
				} else if (questionsRadioResponse != null) {
					showShortToast(questionsRadioResponse.getErrorInfo());
				}
				
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (pdialog != null && pdialog.isShowing()) {
		            pdialog.dismiss();
		        }
				// Re-enabling the button lets the user retry after a failed submit.
				create_questionnaire_btn.setClickable(true);
				showShortToast(R.string.info001);
			}
					
		});
	}
}
