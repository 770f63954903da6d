/*
 * Shows the user's head picture, phone number, balance and points, with the list of WeChat award
 * vouchers below them. onCreate fills the header from preferences and from the hfyenum, jifennum
 * and picurl extras, attaches WeiXinAwardAdapter over awardList and starts doListRequest. A
 * receive tap in the adapter calls doReceiveRequest with the voucher id. ReceiveListener then
 * marks that row as received in awardList and shows the prize and award code in awardPanel, which
 * awardBtn hides again. listTask and receiveTask each hold the latest request of their kind.
 */
package com.lordanix.xqw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.WeiXinAwardAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信领奖：上方是头像、绑定的手机号、话费余额和积分（由个人中心传来 hfyenum、jifennum、picurl），
 * 下方是用户的微信奖券列表；领取一张后显示领奖码，用户凭它在微信里领奖。
 */
public class WeixinAwardActivity extends BaseActivity {

	private static final String API_KEY = "YOUR_API_KEY";

	private ImageView headView;
	private TextView phoneNumView, billView, pointView;
	private ListView wxListView;
	/** 领取结果框 */
	private View awardPanel;
	private TextView titleView, contView;
	private Button awardBtn;

	private String userId;
	/**
	 * Shared with the adapter: ListListener replaces its rows and ReceiveListener edits them in
	 * place, each followed by notifyDataSetChanged. Each map holds id, prize, time and status as
	 * text.
	 */
	private List<Map<String, String>> awardList = new ArrayList<Map<String, String>>();
	private WeiXinAwardAdapter adapter;
	private AsyncHttpTask listTask, receiveTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_award);

		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");

		headView = (ImageView) findViewById(R.id.headView);
		phoneNumView = (TextView) findViewById(R.id.phoneNumView);
		billView = (TextView) findViewById(R.id.billView);
		pointView = (TextView) findViewById(R.id.pointView);
		wxListView = (ListView) findViewById(R.id.wxListView);
		titleView = (TextView) findViewById(R.id.titleView);
		contView = (TextView) findViewById(R.id.contView);
		awardBtn = (Button) findViewById(R.id.awardBtn);
		// 领取结果框就是 titleView 所在的框
		awardPanel = (View) titleView.getParent();
		awardPanel.setVisibility(View.GONE);
		awardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				awardPanel.setVisibility(View.GONE);
			}
		});

		Bundle bundle = getIntent().getExtras();
		// Missing extras or empty values show "0" for the balance and points and the default head
		// picture.
		String hfyenum = bundle == null ? null : bundle.getString("hfyenum");
		String jifennum = bundle == null ? null : bundle.getString("jifennum");
		String picurl = bundle == null ? null : bundle.getString("picurl");

		// The phone number comes from preferences, not from the extras, and is blank when none is
		// stored.
		phoneNumView.setText(PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userterminalid).toString(), ""));
		billView.setText(StringUtil.isEmpty(hfyenum) ? "0" : hfyenum);
		pointView.setText(StringUtil.isEmpty(jifennum) ? "0" : jifennum);
		showHead(picurl);

		adapter = new WeiXinAwardAdapter(this, awardList,
				new WeiXinAwardAdapter.ReceiveOnClickListener() {
					@Override
					public void OnClickListener(String id) {
						doReceiveRequest(id);
					}
				});
		wxListView.setAdapter(adapter);

		doListRequest();
	}

	public void onUpClicked(View v) {
		this.finish();
	}

	/** 头像：没有时用默认头像 */
	private void showHead(String picurl) {
		Bitmap bitmap = null;
		if (!StringUtil.isEmpty(picurl)) {
			// picurl is relative and is appended to PIC_DOMAIN to build the download address.
			bitmap = BitmapCache.getBitmapWithLruCache(getBaseContext(),
					Constants.PIC_DOMAIN + picurl, Constants.picCachePath,
					new HttpCallback<Bitmap>() {
						@Override
						public Bitmap onLoad(byte[] result) {
							Bitmap bitmapNet = null;
							if (isFinishing()) {
								return null;
							}
							if (result != null && result.length > 0) {
								bitmapNet = BitmapFactory.decodeByteArray(result, 0, result.length);
							}
							if (bitmapNet != null) {
								headView.setImageBitmap(bitmapNet);
							}
							return bitmapNet;
						}

						@Override
						public void onLoadFail() {
						}

						@Override
						public void onUnLoad(Bitmap t) {
						}
					});
		}
		// A null result means no cached picture yet: the default head shows until onLoad draws the
		// downloaded one.
		if (bitmap != null) {
			headView.setImageBitmap(bitmap);
		} else {
			headView.setImageResource(R.drawable.touxiang);
		}
	}

	/** 取奖券列表 */
	private void doListRequest() {
		// Any earlier list request is cancelled so that only one is pending.
		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
		}
		listTask = new AsyncHttpTask(getBaseContext(), new ListListener());
		String url = Constants.DOMAIN + "api/weixinAward?apiKey=" + API_KEY
				+ "&method=get&userId=" + userId;
		Log.d("url-------------", url.replace(API_KEY, "***"));
		listTask.setHttpRequsetInfo(new HttpRequsetInfo(url));
		ConnectionManager.getInstance().commitSession(listTask);
	}

	/** 领取一张奖券 */
	private void doReceiveRequest(String awardId) {
		// Tapping another voucher cancels a receive request that is still pending.
		if (receiveTask != null) {
			receiveTask.cancel(true);
			receiveTask = null;
		}
		receiveTask = new AsyncHttpTask(getBaseContext(), new ReceiveListener(awardId));
		String url = Constants.DOMAIN + "api/weixinAward?apiKey=" + API_KEY
				+ "&method=receive&userId=" + userId + "&awardId=" + awardId;
		Log.d("url-------------", url.replace(API_KEY, "***"));
		receiveTask.setHttpRequsetInfo(new HttpRequsetInfo(url));
		ConnectionManager.getInstance().commitSession(receiveTask);
	}

	private class ListListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			if (isFinishing()) {
				return "";
			}
			try {
				// Decoded explicitly as UTF-8. Encoding and JSON errors are both caught below and
				// only printed.
				String jsonString = new String(result, "utf-8");
				Log.d("jsonString-------------", jsonString);
				JSONObject json = new JSONObject(jsonString);
				if ("0".equals(json.getString("code"))) {
					JSONArray list = json.getJSONArray("list");
					// The list is cleared only on code "0", so a server error keeps the rows
					// already shown.
					awardList.clear();
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", item.getString("id"));
						map.put("prize", item.getString("prize"));
						map.put("time", item.getString("time"));
						map.put("status", item.getString("status"));
						awardList.add(map);
					}
					adapter.notifyDataSetChanged();
				} else {
					showShortToast(json.getString("errorInfo"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing()) {
				return;
			}
			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	private class ReceiveListener implements HttpCallback<String> {

		private final String awardId;

		ReceiveListener(String awardId) {
			// Kept so the reply can be matched to its row, since only code and awardCode are read
			// from the server reply.
			this.awardId = awardId;
		}

		@Override
		public String onLoad(byte[] result) {
			if (isFinishing()) {
				return "";
			}
			try {
				String jsonString = new String(result, "utf-8");
				Log.d("jsonString-------------", jsonString);
				JSONObject json = new JSONObject(jsonString);
				if ("0".equals(json.getString("code"))) {
					String prize = "";
					// Linear search by id: every row with a matching id is set to status "1", and
					// the prize of the last match is used. If no row matches, prize stays empty
					// and the panel shows only the award code.
					for (Map<String, String> map : awardList) {
						if (awardId.equals(map.get("id"))) {
							map.put("status", "1");
							prize = map.get("prize");
						}
					}
					adapter.notifyDataSetChanged();

					// 标题和领取方法是框里的固定文字，这里只填奖品和领奖码
					contView.setText(prize + "\n领奖码：" + json.getString("awardCode"));
					awardPanel.setVisibility(View.VISIBLE);
				} else {
					showShortToast(json.getString("errorInfo"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (isFinishing()) {
				return;
			}
			Message msg = new Message();
			msg.what = 1;
			baseWarnNotice(msg);
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("WeixinAwardActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("WeixinAwardActivity");
	}
}
