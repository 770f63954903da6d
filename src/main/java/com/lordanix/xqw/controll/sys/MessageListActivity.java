/*
 * Shows the signed-in user's messages as a paged list. onCreate sends a user with no stored id to
 * the login screen; otherwise it builds the list with a tap-to-load-more footer and requests page
 * 1. doRequest sends one page request at a time through ConnectionManager. MessageListListener
 * parses each reply into messagelist, appends it to the adapter's datalist and sets the footer
 * text from totalNum. curPage, totalNum and isEnabled are shared by the footer click handler and
 * the callbacks: a click advances curPage and blocks further clicks until onLoad or onLoadFail
 * runs, and tapping a row opens MessageViewActivity with that message's id.
 */
package com.lordanix.xqw.controll.sys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.BaseActivity;
import com.lordanix.xqw.LoginActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.adatpter.CommonListAdapter;
import com.lordanix.xqw.adatpter.MessageListAdapter;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.TimeStamp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity
{
	private ListView listView;

	/**
	 * Holds only the rows parsed from the latest reply; evalJson replaces it on each response
	 * before onLoad appends it to the adapter.
	 */
	private List<MessageListAdapter.Data> messagelist;

	private MessageListAdapter listAdapter;
	private LinearLayout waitLayout;

	private String userId;
	private String name;
	
	private static final String URI = "api/message?apiKey=#&method=get&pageSize=10&currentPage=#&userId=#";
	private static final String REFRESH_URI = "api/newMessage?apiKey=#&userId=#&maxMsgId=#";

	// ===================加载更多==========
	private View footerView;
	private TextView footTextView;

	private ProgressBar mProgressBar;
	/**
	 * False while a load-more request is pending, so repeated footer clicks cannot advance curPage
	 * twice; onLoad and onLoadFail set it back to true.
	 */
	private boolean isEnabled = true;
	/**
	 * Total message count the server reports as totalSize, compared with the number of loaded rows
	 * to decide whether more pages exist.
	 */
	private int totalNum = 0;

	private AsyncHttpTask investigationListTask;

	/**
	 * 1-based page number sent as currentPage; the page size is fixed at 10 in URI.
	 */
	private int curPage = 1;

	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_list);
		
		// Ads are requested only when splashFlag is not set, and not once the activity is already
		// finishing.
		if(!XqwApp.getInstance().splashFlag){
			if (isFinishing())
				return ;
			AdManager.getInstance(this).requestAds(null);
		}

		userId = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._userid).toString(), "");
		name = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._username).toString(), "");
		
		// With no stored user id the list is never built and no request is sent; the user goes to
		// the login screen instead.
		if(StringUtil.isEmpty(userId)){
			Bundle bd = new Bundle();
			bd.putString("newExclusiveUrlStr", "");
			goActivity(bd, this, LoginActivity.class);
		}
		else
		{
			mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = mInflater.inflate(R.layout.common_foot, null);

			waitLayout = (LinearLayout) findViewById(R.id.wait);

			listView = (ListView) findViewById(R.id.commonlist);
			footTextView = (TextView) footerView.findViewById(R.id.foottext);
			mProgressBar = (ProgressBar) footerView.findViewById(R.id.positionProgress);
			footerView.setOnClickListener(clickListener);

			// The footer is added before any adapter is set, because older ListView versions
			// reject addFooterView once an adapter is attached.
			listView.addFooterView(footerView);
			
			listAdapter = new MessageListAdapter(this, listView);
			CommonListAdapter.from = "";
			
			// The wait layout replaces the list until the first reply arrives in onLoad.
			setWaitVisibility(true);

			doRequest();
			regListener();
		}
	}

	public void onUpClicked(View v)
	{
		finish();
	}

	private void regListener()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// The footer sits at the position just past the last row, so this check ignores
				// taps on it; with 10 rows, position 10 is the footer.
				if (position < listAdapter.datalist.size())
				{
					Intent intent = new Intent(MessageListActivity.this, MessageViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", listAdapter.datalist.get(position).infoId);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			}
		});
	}

	private void doRequest()
	{
		// Only one request is kept: one still pending is cancelled before the new one is made.
		if (investigationListTask != null)
		{
			investigationListTask.cancel(true);
			investigationListTask = null;
		}

		investigationListTask = new AsyncHttpTask(getBaseContext(), new MessageListListener());
		
		// The api key, curPage and userId are the values for the template's three '#' slots, e.g.
		// currentPage becomes 2 after one load-more click.
		String url = StringUtil.urlParamReplace(Constants.DOMAIN + URI, "YOUR_API_KEY", String.valueOf(curPage), userId);		
		// The filled url carries the api key, so only the template is logged
		Log.d("dddddddddddo=============", "url=" + Constants.DOMAIN + URI);
		
		HttpRequsetInfo requestInfo = new HttpRequsetInfo();
		requestInfo.url = url;
		investigationListTask.setHttpRequsetInfo(requestInfo);
		ConnectionManager connManager = ConnectionManager.getInstance();
		connManager.commitSession(investigationListTask);
	}

	private void setWaitVisibility(boolean isVisib)
	{
		if (isVisib)
		{
			waitLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			waitLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

// =============================

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			// Loads the next page only when no request is pending and fewer rows are shown than
			// totalNum; e.g. with totalNum 25 and 10 rows, curPage goes from 1 to 2.
			if (isEnabled && (totalNum > listAdapter.datalist.size()))
			{
				curPage++;

				footTextView.setText(getText(R.string.info055));
				// 0 is View.VISIBLE, so the footer spinner shows while the page loads.
				mProgressBar.setVisibility(0);

				doRequest();

				isEnabled = false;
			}
		}
	};

	// =================

	public class MessageListListener implements HttpCallback<String>
	{
		@Override
		public String onLoad(byte[] result)
		{
			// Replies that arrive after the activity starts finishing are dropped without touching
			// the views.
			if (!isFinishing())
			{
				try
				{
					// Decodes the bytes with the platform default charset.
					String jsonString = new String(result);

					Log.d("ooooooo=============", "jsonString=" + jsonString);

					try
					{
						evalJson(jsonString);
					}
					catch (JSONException e)
					{
						waitLayout.setVisibility(View.GONE);
						e.printStackTrace();
					}
					
					// Appends rather than replaces, so each page adds to the rows already shown.
					for (int i = 0; i < messagelist.size(); i++)
					{
						MessageListAdapter.Data d = messagelist.get(i);
						listAdapter.datalist.add(d);
					}

					// Caps the first page at 10 rows; subList returns a view backed by the
					// previous list, and that view becomes datalist.
					if (curPage == 1 && listAdapter.datalist.size()> 10) {
						List<MessageListAdapter.Data> tmps = listAdapter.datalist.subList(0, 10);
						listAdapter.datalist = tmps;
					}
					// The adapter is attached here rather than in onCreate, and it is set again on
					// every page.
					listView.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();

					setWaitVisibility(false);

					// 显示更多时，
					if (totalNum == listAdapter.datalist.size() || listAdapter.datalist.size() == 0)
					{
						footTextView.setText(getText(R.string.info054));
					}
					// Runs after the first check, so with zero rows but totalNum above zero this
					// text wins; e.g. totalNum 25 shows gengduo at 10 rows and info054 at 25.
					if (totalNum > listAdapter.datalist.size())
					{
						footTextView.setText(getText(R.string.gengduo));
					}

					mProgressBar.setVisibility(View.GONE);
					footerView.setVisibility(View.VISIBLE);
					// Re-enables load-more clicks for the next page.
					isEnabled = true;
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
			// Always returns an empty string; the reply is fully consumed above.
			return "";
		}

		@Override
		public void onUnLoad(String result)
		{
		}

		@Override
		public void onLoadFail()
		{
			if (!isFinishing())
			{
				Message msg = new Message();
				msg.what = 1;
				warnHandler.sendMessage(msg);
				
				// isEnabled is false only while a load-more request is pending, so a failed next
				// page rolls curPage back, e.g. from 2 to 1, and the next click retries the same
				// page. A failed first load leaves curPage at 1.
				if (!isEnabled)
				{
					curPage--;
					mProgressBar.setVisibility(View.GONE);
					footTextView.setText(getText(R.string.gengduo));
					isEnabled = true;
				}
			}
		}

		private void evalJson(String jsonString) throws JSONException, ParseException
		{
			jsonString = StringUtil.replaceBlank(jsonString);

			// Reset before parsing so a failed or non-zero reply leaves an empty list and onLoad
			// appends nothing.
			messagelist = new ArrayList<MessageListAdapter.Data>();
			try
			{
				JSONObject obj = new JSONObject(jsonString);

				String code = obj.getString("code");
				String localmessage = obj.getString("errorInfo");

				// totalSize is read before the code check, so it is updated even when the reply
				// reports an error.
				totalNum = obj.getInt("totalSize");

				if (code.equals("0"))
				{
					JSONArray array = obj.getJSONArray("MessageList");

					for (int i = 0; i < array.length(); i++)
					{
						JSONObject msgObj = (JSONObject) array.get(i);

						// Data is an inner class, so each row is created through a fresh
						// MessageListAdapter instance.
						MessageListAdapter.Data data = (new MessageListAdapter()).new Data();

						data.infoId = msgObj.getString("id");
						data.title = msgObj.getString("title");
						data.time = TimeStamp.formatTime(msgObj.getString("time"));

						messagelist.add(data);
					}
				}
				else
				{
					// A non-zero code shows the server's errorInfo and yields no rows.
					Toast.makeText(MessageListActivity.this, localmessage, Toast.LENGTH_SHORT).show();

					return;
				}

			}
			catch (Exception ex)
			{
				// Any error from the JSON parsing, including a missing key, ends here instead of
				// reaching onLoad's catch.
				ex.printStackTrace();
				Log.e("MessageListActivity", "处理异常：", ex);
				Toast.makeText(MessageListActivity.this, "获取系统消息异常，请稍后重试！",
						Toast.LENGTH_SHORT).show();

				return;
			}
		}
	}

}
