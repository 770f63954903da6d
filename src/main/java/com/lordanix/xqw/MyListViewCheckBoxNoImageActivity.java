/*
 * Shows one vote's details and results, and lets the user end the vote. onCreate reads the vote id
 * and the stored user id, then sends a detail request. VoteLoadListener parses the reply into the
 * header views and a list of Item rows, each with a count bar, and sizes the ListView so the whole
 * page can scroll. The button calls saveVote, which posts a status change; VoteListener then
 * returns to MyVoteListActivity. Both callbacks share the activity's fields: itemList,
 * totalVoteNum, surveyId and the static lines counter.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListViewCheckBoxNoImageActivity extends ListActivity {

	private static final String TAG = "ListViewCheckBoxActivity";
	HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
	/**
	 * Template for the detail request; its three # markers match the three values passed to
	 * urlParamReplace in onCreate.
	 */
	private static String URI = "ios/voteDeatil?apiKey=#&voteId=#&userId=#";
	/**
	 * Template for the status update sent by saveVote; it also carries three # markers, matching
	 * its three values.
	 */
	private static String VOTE_URI = "/api/updateVoteStatus?apiKey=#&subjectId=#&status=#";
	private AsyncHttpTask voteTask;
	private AsyncHttpTask saveVote;
	private TextView title;
	/**
	 * Static so the static setListViewHeightBasedOnChildren can read the description's measured
	 * height.
	 */
	private static TextView content;
	private static TextView futitle;
	private TextView startTimeTv;
	private String id;
	private String userId;
	private String questionId;
	private LinearLayout mLoadingLayout;
	private Button voteBtn;
	private LinearLayout subBtn;
	private CompoundButton preRb;
	private final Map<Integer, CompoundButton> tempMap = new HashMap<Integer, CompoundButton>();
	private List<Item> itemList;
	private DraftDailyAdapter adapter;
	private String allowMulti;
	private String minNum;
	private String limitNum;
	private String status;
	private int temp = -1;
	/**
	 * Number of item names longer than 21 characters in the last load; each adds 25 px to the list
	 * height.
	 */
	static int lines = 0;
	/**
	 * Sum of all item counts, the denominator for each row's "count/total" label and bar width.
	 */
	private int totalVoteNum, cscreenWidth;
	private Animation barAnimation;
	private int userStatus;
	private Map<String, Boolean> isCheckedMap;
	ListView listView;
	private String surveyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote_main);
		intiParams();

		subBtn = (LinearLayout) findViewById(R.id.subBtn);
		title = (TextView) findViewById(R.id.title);
		voteBtn = (Button) findViewById(R.id.btn_vote);
		startTimeTv = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
		futitle = (TextView) findViewById(R.id.futitle);
		listView = this.getListView();
		itemList = new ArrayList<Item>();
		isCheckedMap = new HashMap<String, Boolean>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		cscreenWidth = dm.widthPixels;
		barAnimation = AnimationUtils.loadAnimation(this, R.anim.vote_see);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, userStatus stays 0 and the button keeps its layout text.
		if (bundle != null) {
			userStatus = bundle.getInt("userStatus");
			// Status 4 hides the whole submit bar, so saveVote cannot be triggered from this
			// screen.
			if (userStatus == 4) {
				subBtn.setVisibility(View.GONE);
			} else {
				voteBtn.setText("采纳并结束");
			}
		}
		// 获取选项

		voteTask = new AsyncHttpTask(getBaseContext(), new VoteLoadListener());
		requsetInfo.url = StringUtil
				.urlParamReplace(Constants.DOMAIN + URI,
						"YOUR_API_KEY", id, userId);
		Log.d("loginUrl-------------", requsetInfo.url);
		voteTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(voteTask);

		// The adapter shares itemList with the load callback, which fills it before the adapter is
		// attached.
		adapter = new DraftDailyAdapter(this, itemList);
		regEvent();
	}

	public void btnmainright(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("subjectId", id);
		bundle.putString("title", title.getText().toString());
		Intent intent = new Intent(this, TopRightDialogActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only id and userId are refreshed here; the loaded list and header views stay as they are
		// until another load runs.
		setIntent(intent);
		intiParams();

	}

	public void regEvent() {
		voteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from building the request, such as a JSONException, ends in the
				// failure toast.
				try {
					saveVote();

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MyListViewCheckBoxNoImageActivity.this,
							"结束失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 返回键
	public void onUpClicked(View v) {
		this.finish();
	}

	/**
	 * Requires the launching intent to carry extras with an "id" string; userId falls back to ""
	 * when no preference is stored.
	 */
	private void intiParams() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		id = bundle.getString("id");
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
	}

	private int getVoteColor(int i) {
		int color;
		// Indices past the end of the table wrap round by remainder, so the colours repeat in a
		// cycle.
		if (i < Constants.PROCESSBAR_VOTE_COLOR.length) {
			color = Constants.PROCESSBAR_VOTE_COLOR[i];
		} else {
			color = Constants.PROCESSBAR_VOTE_COLOR[i
					% Constants.PROCESSBAR_VOTE_COLOR.length];
		}
		return color;
	}

	/**
	 * surveyId comes from the detail response, so it is set only after VoteLoadListener has parsed
	 * a successful load.
	 */
	private void saveVote() throws Exception {
		JSONObject survey = new JSONObject();
		survey.put("userId", userId);
		String reqStr = survey.toString();
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		// Creating VoteListener shows its progress dialog at once, before the request is queued.
		saveVote = new AsyncHttpTask(this.getBaseContext(),
				new VoteListener(MyListViewCheckBoxNoImageActivity.this));
		requsetInfo.url = StringUtil.urlParamReplace(Constants.DOMAIN
				+ VOTE_URI, "YOUR_API_KEY", surveyId,
				String.valueOf(userStatus + 1));
		// The request body is just {"userId": ...}; the vote and the new status travel in the URL.
		requsetInfo.outputBuffer = reqStr.getBytes();
		saveVote.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(saveVote);
	}

	private void hideLoading() {
		mLoadingLayout = (LinearLayout) this
				.findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Measures each row with unspecified width and height specs and sums the results. It then adds
	 * the description height, the dividers between rows, and 25 px for each long name. For
	 * example, three rows of 60 px, a 2 px divider, a 100 px description and lines = 1 give 100 +
	 * 180 + 4 + 25 = 309.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// Nothing is resized until setListAdapter or notifyDataSetChanged has given the list an
		// adapter.
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// 返回数据项的数目
			View listItem = adapter.getView(i, null, listView); // getView就是系统中获取ListView的每一个item的方法
			listItem.measure(0, 0); // 计算子项View 的宽高
			Log.d("xqw", "高度：" + listItem.getMeasuredHeight());
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = content.getMeasuredHeight()
				+ totalHeight
				+ ((listView.getDividerHeight()) * (adapter.getCount() - 1))
				+ (lines * 25);
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * One vote option: id is its position in the response and chooses the bar colour, while
	 * countItems is its vote count.
	 */
	class Item {
		private String name;
		private Integer id;
		private String itemId;
		private Integer countItems;
	}

	class DraftDailyAdapter extends BaseAdapter {
		public List<Item> list;
		private final Context context;
		LayoutInflater inflater;

		public DraftDailyAdapter(Context context, List<Item> myList) {

			this.list = myList;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return null == list ? 0 : list.size();
		}

		@Override
		public Object getItem(int location) {
			return list.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder kept in the view's tag. The check box is
		 * always hidden, so rows only show results.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) list.get(position);
			String id = String.valueOf(item.id);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// 缓存textviw
				convertView = inflater.inflate(R.layout.vote_item_radio, null);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.itemTitle);

				holder.cBox = (CompoundButton) convertView
						.findViewById(R.id.isCheakBox);
				holder.cBox.setVisibility(View.GONE);

				holder.tvName = (TextView) convertView
						.findViewById(R.id.dailyName);
				holder.processBar = (TextView) convertView
						.findViewById(R.id.processBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Log.d(TAG, "id=" + id);
			holder.itemName.setText(StringUtil.ToSBC(item.name));
			holder.tvName.setText(String.valueOf(item.countItems) + "/"
					+ totalVoteNum);
			// PROCESSBAR_VOTE_COLOR entries are passed to getDrawable, so they are drawable
			// resource ids chosen by row position.
			holder.processBar.setBackgroundDrawable(getResources().getDrawable(
					getVoteColor(Integer.parseInt(id))));
			holder.processBar.setAnimation(barAnimation);
			// The width is a share of 70% of the screen width. The product and division are
			// integer maths before scaling: 1080 px, 3 votes of 10 gives 3240 / 10 = 324, times
			// 0.7 is 226.8, cut to 226.
			if (totalVoteNum > 0) {
				holder.processBar.setWidth(new Double(cscreenWidth
						* item.countItems / totalVoteNum * 0.7).intValue());
			} else {
				holder.processBar.setWidth(0);
			}
			return convertView;
		}

		public final class ViewHolder {
			public CompoundButton cBox;
			public TextView itemName;
			public TextView processBar;
			public TextView tvName;
		}
	}

	/**
	 * Two constructors: the plain one is for the first load; the other, with a non-zero flag,
	 * clears itemList, resets totalVoteNum and shows a spinner for a reload.
	 */
	public class VoteLoadListener implements HttpCallback<String> {
		ProgressDialog pdialog;
		int refreshFlag = 0;

		public VoteLoadListener() {
		}

		public VoteLoadListener(int _refreshFlag, Context context) {
			if (_refreshFlag != 0) {
				refreshFlag = _refreshFlag;
				itemList.clear();
				totalVoteNum = 0;
				pdialog = new ProgressDialog(context);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setMessage("投票成功，正在获取投票人数……");
				pdialog.show();
			}
		}

		private JSONObject evalJson(String jsonString) throws JSONException {
			JSONObject json = new JSONObject(jsonString);
			return json;
		}

		@Override
		public String onLoad(byte[] s) {
			// Reset before parsing so long names from an earlier load do not add height again.
			lines = 0;
			if (!isFinishing()) {
				try {
					String jsonString = new String(s);
					Log.d("jsonString-------------", jsonString);
					JSONObject data = this.evalJson(jsonString);
					// Success needs both an empty errorInfo and code "0"; otherwise errorInfo is
					// shown as a toast.
					if (StringUtil.isEmpty(data.getString("errorInfo"))
							&& "0".equals(data.getString("code"))) {

						String titles = data.getJSONObject("survey").getString(
								"zxTitle");
						title.setText(titles);
						status = data.getJSONObject("survey").getString(
								"status");
						surveyId = data.getJSONObject("survey").getString("id");
						startTimeTv.setText("发布时间："
								+ data.getJSONObject("survey").getString(
										"startTime"));

						String futitles = data.getJSONObject("survey")
								.getString("title");
						futitle.setText(futitles);

						String descs = data.getJSONObject("survey").getString(
								"desc");
						content.setText(descs);
						// Only the first question in the "question" array is read; any others are
						// ignored.
						questionId = data.getJSONArray("question")
								.getJSONObject(0).getJSONObject("info")
								.getString("questionId");

						allowMulti = data.getJSONArray("question")
								.getJSONObject(0).getJSONObject("info")
								.getString("allowMulti");
						// Any value other than the exact string "false" counts as multi-choice and
						// needs min_num and limit_num present.
						if (!allowMulti.equals("false")) {
							minNum = data.getJSONArray("question")
									.getJSONObject(0).getJSONObject("info")
									.getString("min_num");
							limitNum = data.getJSONArray("question")
									.getJSONObject(0).getJSONObject("info")
									.getString("limit_num");
						}

						JSONArray items = data.getJSONArray("question")
								.getJSONObject(0).getJSONArray("items");

						// The first pass totals every count so that each row built in the second
						// pass can show its share; a negative running sum is clamped to 0.
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = (JSONObject) items.get(i);

							totalVoteNum += Integer.parseInt(item
									.getString("countItems"));
							totalVoteNum = totalVoteNum > 0 ? totalVoteNum : 0;
						}

						for (int i = 0; i < items.length(); i++) {
							JSONObject item = (JSONObject) items.get(i);
							Item itemObj = new Item();
							itemObj.id = i;
							itemObj.itemId = item.getString("itemId");
							itemObj.name = StringUtil.ToSBC(item
									.getString("itemName"));
							itemObj.countItems = Integer.parseInt(item
									.getString("countItems"));
							itemList.add(itemObj);
							isCheckedMap.put(String.valueOf(i), false);
							if (itemObj.name.length() > 21) {
								lines++;
							}
						}
						// A reload only has to notify the adapter that is already attached, while
						// the first load attaches it.
						if (refreshFlag != 0) {
							pdialog.dismiss();
							adapter.notifyDataSetChanged();
						} else {
							setListAdapter(adapter);
						}
						// Runs after the adapter is in place, since the measurement reads rows
						// through listView.getAdapter().
						setListViewHeightBasedOnChildren(getListView());
					} else {
						Toast.makeText(MyListViewCheckBoxNoImageActivity.this,
								data.getString("errorInfo"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The loading overlay is hidden after success, server error or parse error alike,
				// but not once the activity is finishing.
				hideLoading();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			// Only the reload constructor created a dialog, so pdialog is null when refreshFlag is
			// 0.
			if (refreshFlag != 0) {
				pdialog.dismiss();
			}
			if (!isFinishing()) {
				Toast.makeText(MyListViewCheckBoxNoImageActivity.this,
						getText(R.string.info002), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onUnLoad(String s) {
			if (refreshFlag != 0) {
				pdialog.dismiss();
			}
		}
	}

	/**
	 * Handles the status-update reply; the spinner shown by the constructor is dismissed on every
	 * path except a failure after the activity has started finishing.
	 */
	public class VoteListener implements HttpCallback<String> {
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
			if (!isFinishing()) {
				try {
					pdialog.dismiss();
					JSONObject json = new JSONObject(new String(result));
					String code = json.getString("code");
					// Only code "0" navigates; any other code just closes the spinner with no
					// message.
					if (code.equals("0")) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("userStatus", userStatus);
						intent.putExtras(bundle);
						intent.setClass(MyListViewCheckBoxNoImageActivity.this,
								MyVoteListActivity.class);
						// CLEAR_TOP brings back an existing MyVoteListActivity in the task and
						// closes the screens above it, this one included.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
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
			if (!isFinishing()) {
				Toast.makeText(MyListViewCheckBoxNoImageActivity.this,
						getText(R.string.info002), Toast.LENGTH_SHORT).show();
				pdialog.dismiss();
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
		// Pauses the analytics session and closes the page record opened in onResume, so each
		// visit is counted once.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MyListViewCheckBoxNoImageActivity"); // 统计页面
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MyListViewCheckBoxNoImageActivity");// 统计页面
	}

}
