/*
 * Loads one vote and lets the user pick its options. onCreate and onNewIntent read the vote id and
 * stored user id, then doRequest fetches the vote; VoteLoadListener parses the first question into
 * itemList, sets the choice limits and the showCount mode, and attaches a new VoteAdapter. The
 * vote button runs saveVote, which checks the picks and posts them as a one-question answer.
 * VoteListener then broadcasts a refresh and reloads with a spinner. The listeners and the adapter
 * share fields such as allowMulti, isImage and showCount.
 */
package com.lordanix.xqw.controll.vote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.BaseActivity;
import com.lordanix.xqw.LoginActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.TopRightDialogActivity;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.lordanix.xqw.utils.TimeStamp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票：读取投票（ios/voteDeatil），单选或多选（多选时最少 min_num 项、最多 limit_num 项，0 为不限），
 * 文字或图片选项。投票按提交答卷的方式发出（android/subjectSubmit，只有一题的答卷），成功后重新读取票数并显示，
 * 同时发送 com.lordanix.xqw.refresh 让投票列表重新加载。已投过（participate 为 "1"）或已结束（status 为 "4"）的投票只显示票数。
 */
public class NewListViewCheckBoxActivity extends BaseActivity {

	private static final String TAG = "NewListViewCheckBoxActivity";
	private static final String ACTION = "com.lordanix.xqw.refresh";
	/**
	 * doRequest passes three values to StringUtil.urlParamReplace along with this template,
	 * matching its three '#' marks in order: key, vote id, user id.
	 */
	private static String URI = "ios/voteDeatil?apiKey=#&voteId=#&userId=#";
	private static String SUBMIT_URI = "android/subjectSubmit?apiKey=#";
	/**
	 * voteTask loads the vote and saveVote submits it; each keeps the latest task it started.
	 */
	private AsyncHttpTask voteTask;
	private AsyncHttpTask saveVote;
	private TextView title;
	private TextView content;
	private TextView futitle;
	private TextView startTimeTv;
	private LinearLayout mLoadingLayout;
	private LinearLayout subBtn;
	private Button voteBtn;
	private ListView listView;
	/**
	 * The vote id from the intent extras; it is used for the load url and passed on to the results
	 * page.
	 */
	private String id;
	private String userId;
	/**
	 * Both come from the last successful load and are sent back in the answer; they are null until
	 * a load succeeds.
	 */
	private String surveyId;
	private String questionId;
	/** 答卷的开始时间：读到投票的时间 */
	private String startTime;
	private boolean allowMulti;
	private int minNum;
	private int limitNum;
	/** voteType 不为 "1" 时是图片投票 */
	private boolean isImage;
	/** 已投过或已结束：只显示票数，不能再投 */
	private boolean showCount;
	private List<Item> itemList;
	private VoteAdapter adapter;
	/**
	 * totalVoteNum is the sum of countItems over all options from the last load; cscreenWidth is
	 * the screen width in pixels, used to scale the vote bars.
	 */
	private int totalVoteNum, cscreenWidth;
	private Animation barAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote_main);
		// Must run before doRequest, because the request url is built from id and userId.
		intiParams();

		subBtn = (LinearLayout) findViewById(R.id.subBtn);
		title = (TextView) findViewById(R.id.title);
		voteBtn = (Button) findViewById(R.id.btn_vote);
		startTimeTv = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
		futitle = (TextView) findViewById(R.id.futitle);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		listView = (ListView) findViewById(android.R.id.list);
		itemList = new ArrayList<Item>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		cscreenWidth = dm.widthPixels;
		// A single Animation object is shared by every bar row.
		barAnimation = AnimationUtils.loadAnimation(this, R.anim.vote_see);
		// 投票前不显示按钮，读到投票后再按状态显示
		subBtn.setVisibility(View.GONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				// 点一行等于点它的选择框；单选按钮已选中时 toggle 不会取消
				if (!showCount) {
					// The tag is the VoteAdapter holder; toggle fires the listener set in getView,
					// which updates item.checked.
					VoteAdapter.ViewHolder holder = (VoteAdapter.ViewHolder) view.getTag();
					holder.cBox.toggle();
				} else {
					// 显示票数时点一行打开这个投票的得票结果（VoteActivity）
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					// Only the vote id is passed to the results screen.
					goActivity(bundle, NewListViewCheckBoxActivity.this, VoteActivity.class);
				}
			}
		});
		voteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveVote();
			}
		});

		doRequest(new VoteLoadListener());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because intiParams reads getIntent; otherwise the previous vote id
		// would be loaded again.
		setIntent(intent);
		intiParams();
		doRequest(new VoteLoadListener());
	}

	private void intiParams() {
		Bundle bundle = getIntent().getExtras();
		// The extras must exist and hold "id"; if the intent has no extras, bundle is null and
		// this line throws.
		id = bundle.getString("id");
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
	}

	private void doRequest(VoteLoadListener listener) {
		// A load still running is cancelled before the new one is committed, so a reload after
		// voting supersedes any earlier request.
		if (voteTask != null) {
			voteTask.cancel(true);
			voteTask = null;
		}
		voteTask = new AsyncHttpTask(getBaseContext(), listener);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = StringUtil.urlParamReplace(Constants.DOMAIN + URI,
				"YOUR_API_KEY", id, userId);
		// 不记录带 apiKey 的完整地址
		Log.d("loginUrl-------------", Constants.DOMAIN + URI);
		voteTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(voteTask);
	}

	// 返回键
	public void onUpClicked(View v) {
		this.finish();
	}

	public void btnmainright(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("subjectId", id);
		bundle.putString("title", title.getText().toString());
		Intent intent = new Intent(this, TopRightDialogActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Cycles through the colour table; e.g. with 5 colours, row 7 gets index 2.
	 */
	private int getVoteColor(int i) {
		return Constants.PROCESSBAR_VOTE_COLOR[i % Constants.PROCESSBAR_VOTE_COLOR.length];
	}

	/**
	 * 检查选择（至少一项；多选时不少于 minNum、limitNum 不为 0 时不多于 limitNum），再把选中的选项作为一题的答卷提交。
	 * 未登录时先去登录。
	 */
	private void saveVote() {
		// An empty userId means no one is logged in; onResume reads it again after returning from
		// the login screen.
		if (StringUtil.isEmpty(userId)) {
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, NewListViewCheckBoxActivity.this, LoginActivity.class);
			return;
		}
		List<Item> selectItem = new ArrayList<Item>();
		for (Item item : itemList) {
			if (item.checked) {
				selectItem.add(item);
			}
		}
		// Applies to single choice as well, so at least one pick is always required.
		if (selectItem.size() < 1) {
			Toast.makeText(this, getText(R.string.question_must_answer),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// For single choice the load sets minNum to 1 and limitNum to 0, and the radio logic keeps
		// at most one item checked, so these checks are skipped.
		if (allowMulti) {
			if (selectItem.size() < minNum) {
				Toast.makeText(this, "本题最少选择" + minNum + "项",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// limitNum 0 means no upper bound. E.g. with minNum 2 and limitNum 3, one pick is
			// refused with the minimum message and four picks with the limit message.
			if (limitNum != 0 && selectItem.size() > limitNum) {
				Toast.makeText(this, getString(R.string.limit_num_prefix) + limitNum
						+ getString(R.string.limit_num_suffix), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		try {
			JSONArray itemJSONArray = new JSONArray();
			for (Item item : selectItem) {
				JSONObject itemJSONObj = new JSONObject();
				itemJSONObj.put("itemId", item.itemId);
				// Vote options carry no text, so textContent is empty and questionType is left
				// blank.
				itemJSONObj.put("textContent", "");
				itemJSONArray.put(itemJSONObj);
			}
			JSONObject questionJSONObj = new JSONObject();
			questionJSONObj.put("questionId", questionId);
			questionJSONObj.put("questionType", "");
			questionJSONObj.put("items", itemJSONArray);
			JSONArray questionJSONArray = new JSONArray();
			questionJSONArray.put(questionJSONObj);

			JSONObject answer = new JSONObject();
			answer.put("id", surveyId);
			// startTime is when the vote was last loaded, so the answer spans from that load to
			// this submit.
			answer.put("startTime", startTime);
			answer.put("endTime", TimeStamp.getTime(14));
			answer.put("userType", "1");
			answer.put("userId", userId);
			answer.put("terminal", PreferenceUtil.getValue(this, "SZXQWConfig",
					getText(R.string._userterminalid).toString(), ""));
			answer.put("questions", questionJSONArray);

			saveVote = new AsyncHttpTask(getBaseContext(), new VoteListener(this));
			HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
			requsetInfo.url = StringUtil.urlParamReplace(Constants.DOMAIN + SUBMIT_URI,
					"YOUR_API_KEY");
			// getBytes uses the platform's default charset.
			requsetInfo.outputBuffer = answer.toString().getBytes();
			saveVote.setHttpRequsetInfo(requsetInfo);
			ConnectionManager.getInstance().commitSession(saveVote);
		} catch (JSONException e) {
			// A JSON error only prints its stack trace: no request goes out and the user is not
			// told.
			e.printStackTrace();
		}
	}

	/**
	 * 图片地址作为 ImageView 的 tag，下载完成后按地址找到仍显示这一项的 ImageView（结果页 ShowListViewCheckBoxActivity 也用它）
	 */
	public static void loadImage(Context context, final ListView list, ImageView imageView, final String url) {
		// The url is set as the tag first so the download callback can find this ImageView with
		// findViewWithTag. A recycled row that now carries another url no longer matches and keeps
		// its own image.
		imageView.setTag(url);
		// Clears the previous item's image so it is not shown while this one loads.
		imageView.setImageBitmap(null);
		if (StringUtil.isEmpty(url)) {
			return;
		}
		// onLoad decodes the bytes it receives and sets the image on whichever ImageView in list
		// still has this url as its tag; a bitmap returned directly here is set below.
		Bitmap bitmap = BitmapCache.getBitmapWithLruCache(context, url,
				Constants.picCachePath, new HttpCallback<Bitmap>() {
					@Override
					public Bitmap onLoad(byte[] bytes) {
						Bitmap bitmap0 = null;
						if (bytes != null && bytes.length > 0) {
							bitmap0 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						}
						// Searches the list's rows by tag; if no row shows this url anymore, the
						// decoded bitmap is only returned.
						ImageView imv = (ImageView) list.findViewWithTag(url);
						if (imv != null && bitmap0 != null) {
							imv.setImageBitmap(bitmap0);
						}
						return bitmap0;
					}

					@Override
					public void onLoadFail() {
						Log.d(TAG, "image load fail");
					}

					@Override
					public void onUnLoad(Bitmap t) {
					}
				});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * One vote option. checked keeps the user's pick across row recycling, and countItems holds
	 * its votes from the last load.
	 */
	class Item {
		private String itemId;
		private String name;
		private String img;
		private int countItems;
		private boolean checked;
	}

	class VoteAdapter extends BaseAdapter {
		private final Context context;
		private final int layout;
		LayoutInflater inflater;

		/**
		 * The row layout is chosen once, from isImage and allowMulti, when the adapter is built;
		 * this is why every load creates a new adapter.
		 */
		public VoteAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			// 图片或文字，多选或单选
			if (isImage) {
				layout = allowMulti ? R.layout.new_vote_item : R.layout.new_vote_item_radio;
			} else {
				layout = allowMulti ? R.layout.vote_item : R.layout.vote_item_radio;
			}
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item item = itemList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(layout, null);
				holder.itemName = (TextView) convertView.findViewById(R.id.itemTitle);
				holder.cBox = (CompoundButton) convertView.findViewById(R.id.isCheakBox);
				holder.tvName = (TextView) convertView.findViewById(R.id.dailyName);
				holder.processBar = (TextView) convertView.findViewById(R.id.processBar);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemName.setText(item.name);
			if (showCount) {
				// 只显示票数：不能再选，显示票数和得票条
				holder.cBox.setVisibility(View.GONE);
				holder.tvName.setVisibility(View.VISIBLE);
				holder.processBar.setVisibility(View.VISIBLE);
				// e.g. "3/12" for an option with 3 of 12 votes.
				holder.tvName.setText(item.countItems + "/" + totalVoteNum);
				holder.processBar.setBackgroundDrawable(getResources().getDrawable(
						getVoteColor(position)));
				holder.processBar.setAnimation(barAnimation);
				if (totalVoteNum > 0) {
					// The bar is 70% of the screen width times the option's share, with the
					// integer multiply and divide done first; e.g. width 1080 and 3 of 12 votes
					// gives 1080*3/12 = 270, times 0.7 = 189 px.
					holder.processBar.setWidth((int) (cscreenWidth
							* item.countItems / totalVoteNum * 0.7));
				} else {
					// With no votes cast at all, the division is skipped and every bar is empty.
					holder.processBar.setWidth(0);
				}
			} else {
				// 投票前不显示票数
				holder.cBox.setVisibility(View.VISIBLE);
				holder.tvName.setVisibility(View.GONE);
				holder.processBar.setVisibility(View.GONE);
				// The listener is removed before setChecked, so restoring a recycled row's state
				// does not fire the previous item's listener and change that item's flag.
				holder.cBox.setOnCheckedChangeListener(null);
				holder.cBox.setChecked(item.checked);
				holder.cBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// 单选：选中一项时取消其他项
						if (!allowMulti && isChecked) {
							for (Item other : itemList) {
								other.checked = false;
							}
						}
						// In multi-choice mode only this item's flag changes.
						item.checked = isChecked;
						if (!allowMulti) {
							// In single-choice mode, redrawing unchecks the other rows' radio
							// buttons; their setChecked runs while their listeners are removed, so
							// it does not loop back here.
							notifyDataSetChanged();
						}
					}
				});
			}

			if (isImage) {
				// Images load for every row in image mode, including when only counts are shown.
				loadImage(context, listView, holder.img, item.img);
			}
			return convertView;
		}

		public final class ViewHolder {
			public CompoundButton cBox;
			public TextView itemName;
			public TextView processBar;
			public TextView tvName;
			public ImageView img;
		}
	}

	public class VoteLoadListener implements HttpCallback<String> {
		ProgressDialog pdialog;
		/**
		 * A non-zero refreshFlag marks the reload after voting, which shows pdialog. The plain
		 * constructor leaves refreshFlag at 0 and pdialog null, so that dialog is never dismissed.
		 */
		int refreshFlag = 0;

		public VoteLoadListener() {
		}

		/**
		 * 投票成功后重新读取票数
		 */
		public VoteLoadListener(int _refreshFlag, Context context) {
			refreshFlag = _refreshFlag;
			pdialog = new ProgressDialog(context);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setMessage("投票成功，正在获取投票人数……");
			pdialog.show();
		}

		@Override
		public String onLoad(byte[] s) {
			if (refreshFlag != 0) {
				pdialog.dismiss();
			}
			// UI updates are skipped once the activity is finishing.
			if (!isFinishing()) {
				try {
					String jsonString = new String(s);
					Log.d("jsonString-------------", jsonString);
					JSONObject data = new JSONObject(jsonString);
					// Both keys must be present; getString throws when a key is missing, and the
					// catch below then only hides the loading layout.
					if (StringUtil.isEmpty(data.getString("errorInfo"))
							&& "0".equals(data.getString("code"))) {
						JSONObject survey = data.getJSONObject("survey");
						title.setText(survey.getString("zxTitle"));
						surveyId = survey.getString("id");
						startTimeTv.setText("发布时间：" + survey.getString("startTime"));
						futitle.setText(survey.getString("title"));
						content.setText(survey.getString("desc"));
						// voteType "1" is a text vote; any other value means image options.
						isImage = !"1".equals(survey.getString("voteType"));
						showCount = "1".equals(survey.getString("participate"))
								|| "4".equals(survey.getString("status"));

						// 只读第一题
						JSONObject question = data.getJSONArray("question").getJSONObject(0);
						JSONObject info = question.getJSONObject("info");
						questionId = info.getString("questionId");
						// Only the exact string "false" means single choice; a missing key throws.
						allowMulti = !"false".equals(info.getString("allowMulti"));
						minNum = 1;
						limitNum = 0;
						if (allowMulti) {
							// For multiple choice, both values must be integer strings; anything
							// else throws NumberFormatException, and parsing stops with only the
							// fields set so far.
							minNum = Integer.parseInt(info.getString("min_num"));
							limitNum = Integer.parseInt(info.getString("limit_num"));
						}

						JSONArray items = question.getJSONArray("items");
						// Clearing and resetting make a reload after voting replace the options
						// instead of adding to them.
						itemList.clear();
						totalVoteNum = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							Item itemObj = new Item();
							itemObj.itemId = item.getString("itemId");
							itemObj.name = StringUtil.ToSBC(item.getString("itemName"));
							itemObj.countItems = Integer.parseInt(item.getString("countItems"));
							if (isImage) {
								itemObj.img = item.getString("img");
							}
							totalVoteNum += itemObj.countItems;
							itemList.add(itemObj);
						}
						// The answer's start time is reset on every load, including the reload
						// after voting.
						startTime = TimeStamp.getTime(14);
						// In count mode the vote button stays hidden.
						subBtn.setVisibility(showCount ? View.GONE : View.VISIBLE);
						// A new adapter on every load, because its row layout depends on isImage
						// and allowMulti from this response.
						adapter = new VoteAdapter(NewListViewCheckBoxActivity.this);
						listView.setAdapter(adapter);
						SysUtil.autoSetListViewHeight(listView);
					} else {
						Toast.makeText(NewListViewCheckBoxActivity.this,
								data.getString("errorInfo"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Hidden after both successful and error responses.
				mLoadingLayout.setVisibility(View.GONE);
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (refreshFlag != 0) {
				pdialog.dismiss();
			}
			if (!isFinishing()) {
				mLoadingLayout.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = 1;
				// Failures are passed to warnHandler with what set to 1, the same as in
				// VoteListener.
				warnHandler.sendMessage(msg);
			}
		}

		@Override
		public void onUnLoad(String s) {
			// When a load ends without a result, only the reload spinner is closed.
			if (refreshFlag != 0) {
				pdialog.dismiss();
			}
		}
	}

	/**
	 * 投票的应答：code 为 "0" 时通知投票列表刷新并重新读取票数，否则显示 errorInfo（如已投过、投票已结束）
	 */
	public class VoteListener implements HttpCallback<String> {
		ProgressDialog pdialog;

		public VoteListener(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setMessage("正在提交，请稍候……");
			pdialog.show();
		}

		@Override
		public String onLoad(byte[] result) {
			// The dialog is closed first, even when the activity is finishing.
			pdialog.dismiss();
			if (!isFinishing()) {
				try {
					String jsonString = new String(result);
					Log.d("jsonString-------------", jsonString);
					JSONObject json = new JSONObject(jsonString);
					if ("0".equals(json.getString("code"))) {
						// Broadcasting ACTION lets receivers registered for it reload; the vote is
						// then read again behind a spinner so the new counts can be shown.
						sendBroadcast(new Intent(ACTION));
						doRequest(new VoteLoadListener(1, NewListViewCheckBoxActivity.this));
					} else {
						Toast.makeText(NewListViewCheckBoxActivity.this,
								json.getString("errorInfo"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A response that cannot be parsed produces the same warning as a network
					// failure.
					Message msg = new Message();
					msg.what = 1;
					warnHandler.sendMessage(msg);
				}
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			pdialog.dismiss();
			if (!isFinishing()) {
				Message msg = new Message();
				msg.what = 1;
				warnHandler.sendMessage(msg);
			}
		}

		@Override
		public void onUnLoad(String t) {
			pdialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从登录回来时取新的用户
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		// Page tracking starts here and is ended in onPause under the same page name.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("NewListViewCheckBoxActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("NewListViewCheckBoxActivity");
	}
}
