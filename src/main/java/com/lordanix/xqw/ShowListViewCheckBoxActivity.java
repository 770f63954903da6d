/*
 * Shows the results of one image vote and lets its owner close it. onCreate reads id and
 * userStatus from the extras and the user id from preferences, then requests the vote detail.
 * VoteLoadListener fills the header, builds itemList from the first question and sums totalVoteNum
 * before attaching the adapter. The adapter draws each option with a colored bar sized by that
 * option's share of totalVoteNum. The close button calls saveVote, which needs surveyId from the
 * detail reply. The result comes back through VoteListener, which returns to MyVoteListActivity on
 * success.
 */
package com.lordanix.xqw;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.controll.vote.NewListViewCheckBoxActivity;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的图片投票的结果：每个选项的图片、名称、票数和彩色得票条；进行中（userStatus 3）的投票可以"采纳并结束"
 * （api/updateVoteStatus，状态改为 userStatus+1）。文字投票的对应页面是 MyListViewCheckBoxNoImageActivity。
 */
public class ShowListViewCheckBoxActivity extends ListActivity {

	/**
	 * The # slots line up with the arguments passed to urlParamReplace in onCreate: the api key,
	 * then id, then userId.
	 */
	private static String URI = "ios/voteDeatil?apiKey=#&voteId=#&userId=#";
	/**
	 * Slots in order: the api key, surveyId, then the new status.
	 */
	private static String VOTE_URI = "api/updateVoteStatus?apiKey=#&subjectId=#&status=#";
	private AsyncHttpTask voteTask;
	private AsyncHttpTask saveVote;
	private TextView title;
	private TextView content;
	private TextView futitle;
	private TextView startTimeTv;
	private String id;
	private String userId;
	private LinearLayout mLoadingLayout;
	private Button voteBtn;
	private LinearLayout subBtn;
	private List<Item> itemList;
	private DraftDailyAdapter adapter;
	/**
	 * totalVoteNum is the sum of every option's countItems. cscreenWidth is the screen width in
	 * pixels and scales the bars.
	 */
	private int totalVoteNum, cscreenWidth;
	private Animation barAnimation;
	private int userStatus;
	/**
	 * Set from survey.id in the detail reply and null until then.
	 */
	private String surveyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote_main);
		// Must run before the request below, which uses id and userId.
		intiParams();

		subBtn = (LinearLayout) findViewById(R.id.subBtn);
		title = (TextView) findViewById(R.id.title);
		voteBtn = (Button) findViewById(R.id.btn_vote);
		startTimeTv = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
		futitle = (TextView) findViewById(R.id.futitle);
		itemList = new ArrayList<Item>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		cscreenWidth = dm.widthPixels;
		barAnimation = AnimationUtils.loadAnimation(this, R.anim.vote_see);
		// The intent must carry extras; getInt gives 0 when userStatus is absent, which leaves the
		// close button shown.
		userStatus = getIntent().getExtras().getInt("userStatus");
		// 已结束（4）的投票没有按钮，其余的可以采纳并结束
		if (userStatus == 4) {
			subBtn.setVisibility(View.GONE);
		} else {
			voteBtn.setText("采纳并结束");
		}

		// The adapter is attached only after the detail reply, so the list stays empty until then.
		adapter = new DraftDailyAdapter(this);
		voteTask = new AsyncHttpTask(getBaseContext(), new VoteLoadListener());
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = StringUtil.urlParamReplace(Constants.DOMAIN + URI,
				"YOUR_API_KEY", id, userId);
		voteTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(voteTask);

		voteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					saveVote();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ShowListViewCheckBoxActivity.this,
							"结束失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Opens the top-right menu for this vote. The title is read from the view, so it is empty
	 * before the detail reply.
	 */
	public void btnmainright(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("subjectId", id);
		bundle.putString("title", title.getText().toString());
		Intent intent = new Intent(this, TopRightDialogActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 返回键
	public void onUpClicked(View v) {
		this.finish();
	}

	private void intiParams() {
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
	}

	/**
	 * Cycles through the color array by row. With five colors, for example, row 7 gets color 2.
	 */
	private int getVoteColor(int i) {
		return Constants.PROCESSBAR_VOTE_COLOR[i % Constants.PROCESSBAR_VOTE_COLOR.length];
	}

	/**
	 * Sends userStatus + 1 as the new status, so a vote with userStatus 3 is sent status 4. The
	 * userId travels in the request body as JSON, not in the URL.
	 */
	private void saveVote() throws Exception {
		JSONObject survey = new JSONObject();
		survey.put("userId", userId);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		// Creating VoteListener shows its progress dialog right away.
		saveVote = new AsyncHttpTask(getBaseContext(), new VoteListener(this));
		requsetInfo.url = StringUtil.urlParamReplace(Constants.DOMAIN + VOTE_URI,
				"YOUR_API_KEY", surveyId, String.valueOf(userStatus + 1));
		requsetInfo.outputBuffer = survey.toString().getBytes();
		saveVote.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(saveVote);
	}

	/**
	 * One option: its name, picture address and vote count.
	 */
	class Item {
		private String name;
		private String img;
		private int countItems;
	}

	class DraftDailyAdapter extends BaseAdapter {
		private final Context context;
		LayoutInflater inflater;

		public DraftDailyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int location) {
			return itemList.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through ViewHolder, so every field must be set on every call.
			Item item = itemList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.new_myvote_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.itemName = (TextView) convertView.findViewById(R.id.itemTitle);
				holder.tvName = (TextView) convertView.findViewById(R.id.dailyName);
				holder.processBar = (TextView) convertView.findViewById(R.id.processBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemName.setText(item.name);
			holder.tvName.setText(item.countItems + "/" + totalVoteNum);
			holder.processBar.setBackgroundDrawable(getResources().getDrawable(
					getVoteColor(position)));
			holder.processBar.setAnimation(barAnimation);
			// The integer arithmetic runs first and the 0.7 factor is applied after it. On a
			// 1080-pixel screen, an option with 3 of 10 votes gets 1080*3/10 = 324, and 324*0.7 =
			// 226.8 is cast to 226 pixels. With no votes at all the bar is zero wide, which avoids
			// dividing by zero.
			if (totalVoteNum > 0) {
				holder.processBar.setWidth((int) (cscreenWidth
						* item.countItems / totalVoteNum * 0.7));
			} else {
				holder.processBar.setWidth(0);
			}
			NewListViewCheckBoxActivity.loadImage(ShowListViewCheckBoxActivity.this, getListView(), holder.img, item.img);
			return convertView;
		}

		public final class ViewHolder {
			public ImageView img;
			public TextView itemName;
			public TextView processBar;
			public TextView tvName;
		}
	}

	public class VoteLoadListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] s) {
			// When the page is closing, nothing is drawn and the loading view is left as it is.
			if (!isFinishing()) {
				try {
					// Decoded with the platform's default charset.
					String jsonString = new String(s);
					Log.d("jsonString-------------", jsonString);
					JSONObject data = new JSONObject(jsonString);
					// Success needs both an empty errorInfo and code "0"; otherwise errorInfo is
					// shown as a toast.
					if (StringUtil.isEmpty(data.getString("errorInfo"))
							&& "0".equals(data.getString("code"))) {
						JSONObject survey = data.getJSONObject("survey");
						title.setText(survey.getString("zxTitle"));
						surveyId = survey.getString("id");
						startTimeTv.setText("发布时间：" + survey.getString("startTime"));
						futitle.setText(survey.getString("title"));
						content.setText(survey.getString("desc"));

						// 只读第一题
						JSONArray items = data.getJSONArray("question").getJSONObject(0)
								.getJSONArray("items");
						// Reset before summing. For example, counts 3, 5 and 2 give a total of 10,
						// which every bar and every "n/total" label divides by.
						totalVoteNum = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							Item itemObj = new Item();
							itemObj.name = StringUtil.ToSBC(item.getString("itemName"));
							itemObj.img = item.getString("img");
							itemObj.countItems = Integer.parseInt(item.getString("countItems"));
							totalVoteNum += itemObj.countItems;
							itemList.add(itemObj);
						}
						setListAdapter(adapter);
						// Called after setListAdapter, since the height depends on the rows that
						// were just attached.
						SysUtil.autoSetListViewHeight(getListView());
					} else {
						Toast.makeText(ShowListViewCheckBoxActivity.this,
								data.getString("errorInfo"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after a success, after a server error and after a caught JSON error alike.
				hideLoading();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				hideLoading();
				Toast.makeText(ShowListViewCheckBoxActivity.this,
						getText(R.string.info001), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onUnLoad(String s) {
		}
	}

	private void hideLoading() {
		// The loading view is looked up on each call rather than kept from onCreate.
		mLoadingLayout = (LinearLayout) this
				.findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 结束的应答：code 为 "0" 时回到我的投票（清掉它上面的本页）
	 */
	public class VoteListener implements HttpCallback<String> {
		/**
		 * Created and shown in the constructor, so each saveVote call has its own dialog. Every
		 * callback dismisses it.
		 */
		ProgressDialog pdialog;

		public VoteListener(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setMessage("正在结束，请稍候……");
			pdialog.show();
		}

		@Override
		public String onLoad(byte[] result) {
			Log.i("xqw", new String(result));
			// Dismissed before the isFinishing check, so the dialog goes away even when the page
			// is closing.
			pdialog.dismiss();
			if (!isFinishing()) {
				try {
					JSONObject json = new JSONObject(new String(result));
					if ("0".equals(json.getString("code"))) {
						Intent intent = new Intent(ShowListViewCheckBoxActivity.this,
								MyVoteListActivity.class);
						intent.putExtra("userStatus", userStatus);
						// CLEAR_TOP brings back an existing MyVoteListActivity and removes this
						// page above it, passing along the old userStatus.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Toast.makeText(ShowListViewCheckBoxActivity.this,
								json.getString("errorInfo"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("xqw", "结束异常：", e);
				}
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			pdialog.dismiss();
			if (!isFinishing()) {
				Toast.makeText(ShowListViewCheckBoxActivity.this,
						getText(R.string.info001), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onUnLoad(String t) {
			pdialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("ShowListViewCheckBoxActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ShowListViewCheckBoxActivity");
	}
}
