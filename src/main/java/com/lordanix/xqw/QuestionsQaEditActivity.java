/*
 * Edits an existing question on the same layout as the create screen. onCreate reads userId,
 * subjectId and questionId, then setListDataInit posts to preEditQuestion and writes the current
 * title into the text field. Submitting follows the create flow: onClick checks the length and
 * requstFillQuestion posts the new title to editQuestion with questionId added. Both requests read
 * the id fields, so those fields must be set before either request is built.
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

public class QuestionsQaEditActivity extends BaseActivity implements
View.OnClickListener {
	
	private LinearLayout questionsradio_recommand_more;
	private Button create_questionnaire_btn;
	private EditText question_editTextTitle;
	
	private Bundle bundle ;
	private String subjectId ;
	private String userId ;
	/**
	 * questionId names the question being edited; it goes into both the preEditQuestion and
	 * editQuestion requests and stays null if the extra is absent.
	 */
	private String questionId ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsqa);
		
		userId = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._userid)
						.toString(), "");
		
		bundle = getIntent().getExtras();
		if (bundle != null
				&& bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		
		if (bundle != null
				&& bundle.containsKey("questionId")) {
			questionId = bundle.getString("questionId");
		}
		
		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		question_editTextTitle  = (EditText) findViewById(R.id.question_editTextTitle);
		create_questionnaire_btn = (Button) findViewById(R.id.create_questionnaire_btn);
         
		// This runs after the ids are read and the EditText is looked up, because the request
		// reads the ids and its callback writes into the field. The fetch is asynchronous, so the
		// user can press submit before the title arrives, and the request then sends whatever the
		// field holds.
		setListDataInit(); //初始化数据
		questionsradio_recommand_more.setOnClickListener(this);
		create_questionnaire_btn.setOnClickListener(this);
	}
	
	private void setListDataInit() {
		
		final ProgressDialog pdialog = new ProgressDialog(this);  
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		pdialog.setMessage("正在提交，请稍候……");  
		pdialog.show();
		
		AjaxParams params = new AjaxParams();  
		// This load request carries only ids, with no "method" or "jeason" parameter.
		params.put("apiKey", "YOUR_API_KEY");  
		params.put("userId", userId);
		params.put("subjectId", subjectId); 
		params.put("questionId", questionId); 
		
		new FinalHttp().post(Constants.DOMAIN+"api/preEditQuestion",params,  
		    new AjaxCallBack<String>() {          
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
		            // Here the spinner closes before parsing, whereas the submit callback parses
		            // first.
		            if (pdialog != null && pdialog.isShowing()) {
	    				pdialog.dismiss();
	    			}
		            QuestionInfo questionInfo = JsonController.getInstance().getQuestionInfo(t);  
			        if(questionInfo != null){
			        	
			        	if(questionInfo.getCode().equals("1")){  
				        		// The field is overwritten only with a non-empty title, so an
				        		// empty server title leaves any text already typed.
				        		if(questionInfo.getTitle() != null && questionInfo.getTitle().length() > 0 ){
				        			question_editTextTitle.setText(questionInfo.getTitle());
				        		}
				                
				        	
				        }else{
				        	// A code other than "1" shows the server's message; a null parse
				        	// result is ignored silently.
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
		            // On failure the field stays as it was, and the user can still type a title
		            // and submit.
		            showShortToast(R.string.info001);
		        }  
		    });  
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.questionsradio_recommand_more:
			finish();
			break;
		case R.id.create_questionnaire_btn:
			String question_editTextTitleStr  =  question_editTextTitle.getText().toString();
			
			// This applies the same 1 to 200 character rule as the create screen.
			if(question_editTextTitleStr == null || question_editTextTitleStr.length() <= 0 || question_editTextTitleStr.length() > 200 ) {
				showShortToast("题干字数200字以内");
			}else{
				requstFillQuestion(this, question_editTextTitleStr);
			}
			
			break;
		default:
			break;
		}

	}
	
	private void requstFillQuestion(Context mContext, final String question_editTextTitleStr){
		
		final ProgressDialog pdialog = new ProgressDialog(this);  
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		pdialog.setMessage("正在提交，请稍候……");  
		pdialog.show();
		// Locking the button blocks duplicate edit requests until a callback unlocks it.
		create_questionnaire_btn.setClickable(false); 
		  
		AjaxParams params = new AjaxParams();  
		
		try {
			JSONObject object = new JSONObject();
			 object.put("title", question_editTextTitleStr);

			params.put("jeason", object.toString());
			
			params.put("apiKey", "YOUR_API_KEY");  
			params.put("method", "wenda"); 
			params.put("userId", userId);
			params.put("subjectId", subjectId);
			// questionId and the editQuestion path are the only differences from the create
			// request; the title is wrapped in JSON the same way.
			params.put("questionId", questionId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		new FinalHttp().post(Constants.DOMAIN+"api/editQuestion",params,  
		    new AjaxCallBack<String>() {  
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
		            // Code "1" closes the screen after showing the server's message. Other codes
		            // keep the edited text for a retry.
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
		            if (pdialog != null && pdialog.isShowing()) {
	    				pdialog.dismiss();
	    			}
		            create_questionnaire_btn.setClickable(true); 
		            // A network failure leaves the screen open with the text unchanged.
		            showShortToast(R.string.info001);	
		        }  
		    });  
	}

}
