/*
 * Password recovery screen: the user enters a phone number or an email address, the input is
 * checked against a pattern, and a GET request asks the server to start recovery. isValidity must
 * run before doRequest, because it stores the input in content, which doRequest reads to choose
 * between the phone and email forms of the request. FogetPasswordListener shows the server's
 * result, re-enables the ok button and dismisses the progress dialog.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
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
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//forget password implementation activity
public class ForgetPasswordActivity extends BaseActivity {
	
	private ImageView ok;
	private ImageView cancel;
	private EditText userInput;
	private ProgressDialog myDialog;
	private AsyncHttpTask forgetPasswordTask;
	/**
	 * Raw input saved by isValidity and read by doRequest; it is sent without trimming or URL
	 * encoding.
	 */
	private String content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);	
		userInput = (EditText)findViewById(R.id.userinput);
		ok  =  (ImageView) findViewById(R.id.ok);
		ok.setOnClickListener(okClickListener);
		cancel  =  (ImageView) findViewById(R.id.cancel);
		cancel .setOnClickListener(cancelClickListener);
	}
	
	View.OnClickListener okClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(isValidity(userInput)){
				myDialog= ProgressDialog.show(ForgetPasswordActivity.this,"", getText(R.string.info013),true);
				myDialog.setProgressStyle(-2);
				myDialog.show();
				// The button stays disabled until the listener answers, so only one recovery
				// request runs at a time.
				ok.setClickable(false);
				doRequest();	
			}
		}
	};
	
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	private void doRequest(){
		if(forgetPasswordTask != null){
			forgetPasswordTask.cancel(true);
			forgetPasswordTask = null;
		}
		forgetPasswordTask = new AsyncHttpTask(getBaseContext(),new FogetPasswordListener());	
		String url;
		//如果有@，则是以邮箱找回密码
		if(content.indexOf("@") < 0){
			url = Constants.DOMAIN+"api/forgetPassword?apiKey="+"YOUR_API_KEY"+"&type=1"+"&terminal="+content;		
		}else{
			url = Constants.DOMAIN+"api/forgetPassword?apiKey="+"YOUR_API_KEY"+"&type=2"+"&email="+content;		
		}
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
        Log.d("loginUrl-------------",url);
		forgetPasswordTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(forgetPasswordTask);	
	}

	//校验输入的手机号或邮箱格式
	private boolean isValidity(EditText v){
		boolean res = false;
		String errorMsg;
		content = v.getText().toString();
		if(StringUtil.isEmpty(content)){
			errorMsg=getText(R.string.info010).toString();
			Toast.makeText(ForgetPasswordActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}else {
			if(content.indexOf("@") >= 0){//邮箱过滤
				String email="^[a-zA-Z0-9._-]+@[a-zA-Z0-9_-]+([\\.][a-zA-Z0-9_-]+)*[\\.][A-Za-z]{2,}$";
				Pattern p = Pattern.compile(email);
				Matcher m = p.matcher(content);
				if(!m.matches()){
					errorMsg=getText(R.string.info012).toString();
					Toast.makeText(ForgetPasswordActivity.this, errorMsg, Toast.LENGTH_SHORT).show();			
				}else{
					res=true;
				}
			}else{//手机验证
				// The third character depends on the prefix: any digit after 13, any digit but 4
				// after 15, and 0 or 5 to 9 after 18, followed by eight more digits; "15812345678"
				// passes, while "15412345678" and "18112345678" fail.
				String terminalId="^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
				Pattern p = Pattern.compile(terminalId);
				Matcher m = p.matcher(content);
				if(!m.matches()){
					errorMsg=getText(R.string.info011).toString();
					Toast.makeText(ForgetPasswordActivity.this, errorMsg, Toast.LENGTH_SHORT).show();			
				}else{
					res=true;
				}
			}
		}
		return res;
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ForgetPasswordActivity");
	}
	
	public class FogetPasswordListener implements HttpCallback<String>{

		@Override
		public String onLoad(byte[] result) {
			// Replies that arrive while the activity is finishing are ignored.
			if(ForgetPasswordActivity.this.isFinishing()){
				return "";
			}
			String jsonString;
			try{
				jsonString = new String(result);
                Log.d("jsonString-------------",jsonString);
				ForgetPasswordData data = evalJson(jsonString);
				// Code "0" shows the info014 text and any other code shows the server's errorInfo;
				// the input is kept in both cases.
				if("0".equals(data.code)){
					Toast.makeText(ForgetPasswordActivity.this,ForgetPasswordActivity.this.getText(R.string.info014), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ForgetPasswordActivity.this,data.desc, Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// This runs even when the reply is not valid JSON, so the button and dialog are
				// not left locked.
				ok.setClickable(true);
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
			if(ForgetPasswordActivity.this.isFinishing()){
				return;
			}
			// A Message with what set to 1 is passed to baseWarnNotice to show the failure notice.
			Message msg=new Message();
    		msg.what=1;
    		baseWarnNotice(msg);
    		ok.setClickable(true);
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		private ForgetPasswordData evalJson(String jsonString)throws JSONException {
			ForgetPasswordData data = new ForgetPasswordData();
			JSONObject json = new JSONObject(jsonString);
			data.code = json.getString("code");
			data.desc =json.getString("errorInfo");
			return data;
		}
	}
	
	public final class ForgetPasswordData {
        /**
         * Reply fields: "code" decides whether the request succeeded, and "errorInfo" is stored as
         * desc.
         */
        public String code;
        public String desc;
	}

}
