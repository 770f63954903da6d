/*
 * Shows one message, chosen by the 'id' extra, by loading a server page for that msgId into a
 * WebView. loadurl posts what 0 to mHandler to show the wait layout before each load. mHandler
 * hides it on what 1, which the chrome client sends at full progress and the view client sends on
 * a load error. GetDataTask fetches a message as JSON, fills the title, time and content views,
 * and records the response length through DatabaseController as traffic.
 */
package com.lordanix.xqw.controll.sys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.BaseActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.net.HttpTools;
import com.lordanix.xqw.net.Network;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.TimeStamp;

import java.io.InputStream;

import org.json.JSONObject;

public class MessageViewActivity extends BaseActivity
{
	private String msgId;

	// 消息内容
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvDescript;

	private static final String URI = "api/messageDeatil?apiKey=#&userId=#&msgId=#";

	private LinearLayout waitLayout;
	private LinearLayout mLoadingLayout;

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);

		initParam();
		initView();
	}

	private void initParam()
	{
		// Expects the starting intent to carry the message id under "id", as MessageListActivity
		// supplies it.
		msgId = getIntent().getExtras().getString("id");
	}

	private void initView()
	{
		tvTitle = (TextView) findViewById(R.id.title);
		tvTime = (TextView) findViewById(R.id.time);
		tvDescript = (TextView) findViewById(R.id.content);
		mWebView = (WebView) findViewById(R.id.webview);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		
		mWebView.getSettings().setAllowFileAccess(true);
		
		WebSettings localWebSettings = mWebView.getSettings();
		localWebSettings.setLightTouchEnabled(false);
		localWebSettings.setSupportZoom(false);

		mWebView.setWebViewClient(new WebViewClient()
		{

			 // Returning true keeps every link inside this WebView, and loadurl shows the wait
			 // layout before loading it.
			 @Override  
			 public boolean shouldOverrideUrlLoading(WebView view, String url)  
			 {  
				  loadurl(view,url);  
				 return true; 
			 }  
			 
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{ // 载入进度改变而触发
				// Only full progress hides the wait layout; intermediate values leave it shown.
				if (newProgress == 100)
				{
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
				super.onProgressChanged(view, newProgress);
			}

		});

		// msgId is appended unencoded as the query value.
		String url = Constants.PIC_DOMAIN +"/xqwwap/client/message.jsp?msgId="+msgId;
		
		Log.d("kkkkkkk==========", url);
		loadurl(mWebView, url);
	}

	public void onUpClicked(View v)
	{
		finish();
	}
	
	public void loadurl(WebView view, final String url)
	{
		Message msg = new Message();
		msg.what = 0;
		mHandler.sendMessage(msg);
		view.loadUrl(url);// 載入網頁
	}

	/**
	 * Created on the thread that builds the activity, so messages sent from the WebView callbacks
	 * update the views on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					waitLayout.setVisibility(View.VISIBLE);
					break;
				case 1:
					waitLayout.setVisibility(View.GONE);
					break;
			}
		}
	};
	
	private void hideLoading()
	{
		// fullscreen_loading_indicator is looked up on each call rather than in initView.
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);

		mLoadingLayout.setVisibility(View.GONE);
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Content length reported by HttpTools; stays 0 if the request throws before it is read.
		 */
		private long length;
		
		@Override
		protected String doInBackground(String... params)
		{
			String respone = "";

			InputStream is = null;
			try
			{
				// params[0] is the full request URL.
				HttpTools.MetaData md = HttpTools.get(params[0]);

				is = md.input;
				length = md.length;
				
				Log.d("xqw", params[0]);

				respone = StringUtil.InputStream2String(is);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				Log.e("xqw", e.getMessage());

			}

			// On any failure an empty string is returned, and parsing it fails in onPostExecute.
			return respone;
		}

		@Override
		protected void onPostExecute(String jsonString)
		{

			super.onPostExecute(jsonString);

			// Timestamp for the traffic record; stays null if parsing fails before nowTime is
			// read.
			String s = null;
			
			try
			{

				JSONObject obj = new JSONObject(jsonString);

				String code = obj.getString("code");
				String localmessage = obj.getString("errorInfo");

				// A non-zero code shows errorInfo, but nowTime is still read and the loading
				// indicator is still hidden.
				if (code.equals("0"))
				{

					tvTitle.setText(obj.getString("title"));
					tvTime.setText(TimeStamp.formatTime(obj.getString("time")) + "   |   来源：需求网");
					tvDescript.setText(obj.getString("descript"));

				}
				else
				{
					Toast.makeText(MessageViewActivity.this, localmessage, Toast.LENGTH_SHORT).show();

				}
				
				// Read after the fields are shown. If it is missing, the stored time is used below.
				s = obj.optString("nowTime", null);
				
				hideLoading();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				Toast.makeText(MessageViewActivity.this, "获取系统消息异常，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			
			// 统计
			if(null == s)
			{
				// Falls back to the time stored through TimeOperation; if that is also null, no
				// traffic is recorded.
				s = TimeOperation.read(getBaseContext());
			}
			if(null != s)
			{
				DatabaseController dc = DatabaseController.getInstance(getBaseContext());
				// Traffic type 0 marks a GPRS connection and 1 any other network.
				if(Network.isGprsState(getApplicationContext()))
				{
					dc.saveTraffic(0, s, length);
				}else
				{
					dc.saveTraffic(1, s, length);
				}
			}

		}

	}

}
