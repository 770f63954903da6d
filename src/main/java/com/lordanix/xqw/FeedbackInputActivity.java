/*
 * Text-only feedback screen that sends the user's message as a GET query to the feedback endpoint
 * and reports the server's answer in a toast. onCreate opens LoginActivity when no user id is
 * stored. The confirm button validates the text, shows a progress dialog, disables itself and
 * calls doRequest, which submits an AsyncHttpTask to the shared ConnectionManager.
 * FeedbackListener re-enables the button and dismisses the dialog on both success and failure, and
 * ignores replies once the activity is finishing.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

//feedback implementation activity
public class FeedbackInputActivity extends BaseActivity {
	
	private ImageView confirm;
	private EditText feedbackinputEdit;
	private ProgressDialog myDialog;
	private AsyncHttpTask FeedbackTask;
	private String feedbackinput;
	private String userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_input);	
		confirm = (ImageView) findViewById(R.id.confirm);		
		feedbackinputEdit = (EditText)findViewById(R.id.feedbackinput);
		feedbackinputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		// An empty stored id opens the login screen with an empty "newExclusiveUrlStr" extra, and
		// this screen still goes on to set its click listener.
		if(StringUtil.isEmpty(userId)){
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			goActivity(bundle, FeedbackInputActivity.this, LoginActivity.class);
		}
		confirm.setOnClickListener(feedbackClickListener);
	}

	public void onUpClicked(View view) {
		finish();
	}
	
	View.OnClickListener feedbackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(isValidity(feedbackinputEdit)){
				myDialog= ProgressDialog.show(FeedbackInputActivity.this,"", getText(R.string.info013),true);
				myDialog.setProgressStyle(-2);
				myDialog.show();
				// The button stays disabled until FeedbackListener answers, so a second tap cannot
				// start a parallel request.
				confirm.setClickable(false);
				doRequest();	
			}
		}
	};
	
	private void doRequest(){
		// Any earlier task still held is cancelled before the new one replaces it.
		if(FeedbackTask!=null){
			FeedbackTask.cancel(true);
			FeedbackTask=null;
		}		
		feedbackinput = feedbackinputEdit.getText().toString().trim();
		FeedbackTask = new AsyncHttpTask(getBaseContext(),new FeedbackListener());
		// Removes every whitespace character, not only those at the ends: "a b\nc" is sent as
		// "abc".
		feedbackinput = feedbackinput.replaceAll("\\s*|\t|\r|\n","");//去空格换行处理
		// The user id is read again here, so a login that finished after onCreate is picked up.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		// Only the message is URL-encoded; the user id is appended exactly as stored.
		String url = Constants.DOMAIN+"api/userFeedback?apiKey="+"YOUR_API_KEY"+"&userid="+userId+"&message="+Uri.encode(feedbackinput);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
        Log.d("feedbackUrl-------------",url);
		FeedbackTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(FeedbackTask);		
	}
	
	public class FeedbackListener implements HttpCallback<String>{

		@Override
		public String onLoad(byte[] result) {
			// A reply that arrives after the screen has started closing is ignored, so no views or
			// toasts of a finishing activity are touched.
			if(FeedbackInputActivity.this.isFinishing()){
				return "";
			}
			String jsonString;
			try{
				// The bytes are decoded with the platform default charset.
				jsonString = new String(result);
                Log.d("jsonString-------------",jsonString);
				FeedbackData data = evalJson(jsonString);
				// Code "0" clears the input and shows the info032 text; any other code shows the
				// server's errorInfo.
				if("0".equals(data.code)){
					feedbackinputEdit.getText().clear();
					Toast.makeText(FeedbackInputActivity.this,FeedbackInputActivity.this.getString(R.string.info032), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(FeedbackInputActivity.this,data.desc, Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				confirm.setClickable(true);
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
			}
			return "";
		}

		@Override
		public void onUnLoad(String t) {
			
		}

		@Override
		public void onLoadFail() {
			if(FeedbackInputActivity.this.isFinishing()){
				return;
			}
			// A Message with what set to 1 is passed to baseWarnNotice to show the failure notice.
			Message msg=new Message();
    		msg.what=1;
    		baseWarnNotice(msg);
    		confirm.setClickable(true);
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		private FeedbackData evalJson(String jsonString) throws JSONException{
			FeedbackData data = new FeedbackData();
			JSONObject json = new JSONObject(jsonString);
			data.code = json.getString("code");
			data.desc =json.getString("errorInfo");
			return data;
		}
	}
	
	//校验反馈内容：非空且不超过140字
	private boolean isValidity(EditText v){
		boolean res = false;
		String errorMsg;
		// The limit counts the raw text before doRequest strips whitespace, so spaces and newlines
		// count toward the 140 characters.
		if(StringUtil.isEmpty(v.getText().toString())){
			errorMsg=getText(R.string.info030).toString();
			Toast.makeText(FeedbackInputActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}else if(v.getText().toString().length()>140){
			errorMsg=getText(R.string.info031).toString();
			Toast.makeText(FeedbackInputActivity.this, errorMsg, Toast.LENGTH_SHORT).show();			
		}else{
			res=true;
		}
		return res;
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FeedbackInputActivity");
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FeedbackInputActivity");
	}
	
	public final class FeedbackData {
        /**
         * Holds the reply's "code" and stores its "errorInfo" text as desc.
         */
        public String code;
        public String desc;
}

}
