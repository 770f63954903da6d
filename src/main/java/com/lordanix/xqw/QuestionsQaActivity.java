/*
 * Lets the user type a question title and send it to the server's createMyQuestion endpoint,
 * tagged with the subjectId from the launching Intent and the userId kept in preferences. onCreate
 * reads both ids and routes the close row and the submit button to onClick. onClick checks the
 * title length and hands it to requstFillQuestion. That method shows a spinner, locks the button
 * and posts the request. Its callbacks unlock the screen and then either close it on success or
 * show a message.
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

public class QuestionsQaActivity extends BaseActivity implements
View.OnClickListener {
	
	private LinearLayout questionsradio_recommand_more;
	private Button create_questionnaire_btn;
	private EditText question_editTextTitle;
	
	/**
	 * subjectId stays null when the launching Intent lacks that extra.
	 */
	private Bundle bundle ;
	private String subjectId ;
	private String userId ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsqa);
		
		// userId is read from the "SZXQWConfig" preferences under the key held in
		// R.string._userid, falling back to "" when nothing is stored.
		userId = PreferenceUtil.getValue(this,
				"SZXQWConfig", getText(R.string._userid)
						.toString(), "");
		
		bundle = getIntent().getExtras();
		if (bundle != null
				&& bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		
		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		question_editTextTitle  = (EditText) findViewById(R.id.question_editTextTitle);
		create_questionnaire_btn = (Button) findViewById(R.id.create_questionnaire_btn);
         
		// Both views share this activity's onClick, which dispatches on view id.
		questionsradio_recommand_more.setOnClickListener(this);
		create_questionnaire_btn.setOnClickListener(this);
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
			
			// Only titles of 1 to 200 characters are sent; an empty or 201-character title shows
			// the length toast and no request is made.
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
		// Locking the button stops a second tap from posting the same question while this request
		// is pending; both callbacks unlock it.
		create_questionnaire_btn.setClickable(false); 
		  
		AjaxParams params = new AjaxParams();  
		
		try {
			// The title travels inside a serialized JSON object under "jeason", e.g.
			// {"title":"abc"}, while the ids go as separate form parameters.
			JSONObject object = new JSONObject();
			 object.put("title", question_editTextTitleStr);

			params.put("jeason", object.toString());
			
			params.put("apiKey", "YOUR_API_KEY");  
			params.put("method", "wenda"); 
			params.put("userId", userId);
			params.put("subjectId", subjectId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		new FinalHttp().post(Constants.DOMAIN+"api/createMyQuestion",params,  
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
		            // Only code "1" counts as success: the server's message is shown and the
		            // screen closes. Any other code shows the message and keeps the text for
		            // another try. A null parse result shows nothing.
		            QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance().getQuestionsRadioResponse(t);  
		            if (pdialog != null && pdialog.isShowing()) {
	    				pdialog.dismiss();
	    			}
		            create_questionnaire_btn.setClickable(true); 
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
		            // Transport failures show a fixed resource message instead of server text.
		            showShortToast(R.string.info001);	
		        }  
		    });  
	}

}
