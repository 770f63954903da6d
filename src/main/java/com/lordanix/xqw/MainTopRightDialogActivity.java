/*
 * Top-right menu for a survey or vote, opened with subjectId, tradeId and title extras; userId is
 * read once from preferences at creation. Collecting and commenting first pass through toLogin,
 * which sends users without a userId to LoginActivity and closes the menu. Collecting sends one
 * HTTP request through ConnectionManager, and CollectListener toasts the server's errorInfo and
 * closes the menu. Sharing starts ShareActivity for a result, and a successful, reported share
 * opens a ConfirmDialog with the draw result; dismissing that dialog closes the menu. So nearly
 * every path ends with the menu closed, the exception being a failed collect request.
 */
package com.lordanix.xqw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调查右上角的菜单：收藏、评论、分享。
 * 由 InvestigationStartActivity / InvestigationEndActivity 打开，带 subjectId、tradeId、title；
 * 投票的菜单 TopRightDialogActivity 也是它（tradeId 3）。收藏和评论要先登录。
 */
public class MainTopRightDialogActivity extends BaseActivity {

	/** 打开 ShareActivity 的请求码 */
	private static final int REQUEST_SHARE = 1;
	/** ShareActivity 上报分享记录后返回的结果码 */
	private static final int RESULT_SHARE = 101;

	/**
	 * Intent extras, read once in onCreate and used to build the collect URL, the comment screen's
	 * bundle and the share link.
	 */
	private String subjectId;
	private String tradeId;
	private String title;
	/**
	 * An empty value means not logged in. It is not refreshed while the menu is open, but toLogin
	 * closes the menu, so a later menu reads the new value.
	 */
	private String userId;

	private View mainLayout;
	private LinearLayout collectLayout;
	private LinearLayout commentLayout;
	private LinearLayout shareLayout;

	/**
	 * This is the only reference to an in-flight collect request; doCollectRequest replaces it.
	 */
	private AsyncHttpTask collectTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layoutId() is overridable, so a subclass can supply a different layout; it must still
		// contain the four view ids looked up below.
		setContentView(layoutId());

		Bundle bundle = getIntent().getExtras();
		subjectId = bundle.getString("subjectId");
		tradeId = bundle.getString("tradeId");
		title = bundle.getString("title");
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");

		mainLayout = findViewById(R.id.main_dialog_layout);
		collectLayout = (LinearLayout) findViewById(R.id.collectlayout);
		commentLayout = (LinearLayout) findViewById(R.id.commentlayout);
		shareLayout = (LinearLayout) findViewById(R.id.sharelayout);

		// 点菜单以外的地方关闭
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		collectLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// toLogin returns true when it has already redirected and finished, so the request
				// is sent only for a logged-in user.
				if (!toLogin())
					doCollectRequest();
			}
		});
		commentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (toLogin())
					return;
				Bundle b = new Bundle();
				b.putString("subjectId", subjectId);
				b.putString("tradeId", tradeId);
				goActivity(b, MainTopRightDialogActivity.this, CommentActivity.class);
				// The comment screen replaces the menu rather than opening over it.
				finish();
			}
		});
		shareLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});
	}

	protected int layoutId() {
		return R.layout.main_top_right_dialog;
	}

	/** 没有登录时去登录并关闭菜单 */
	private boolean toLogin() {
		// Logged in: the caller goes on. Otherwise the login screen opens with an empty
		// newExclusiveUrlStr and the menu closes.
		if (!TextUtils.isEmpty(userId))
			return false;
		Bundle loginBundle = new Bundle();
		loginBundle.putString("newExclusiveUrlStr", "");
		goActivity(loginBundle, this, LoginActivity.class);
		finish();
		return true;
	}

	/**
	 * 收藏：api/addFavorite method=save，提示服务器返回的 errorInfo
	 */
	private void doCollectRequest() {
		// A repeated tap cancels and drops the earlier task before a new one is built, so at most
		// one collect task is held at a time.
		if (collectTask != null) {
			collectTask.cancel(true);
			collectTask = null;
		}
		collectTask = new AsyncHttpTask(getBaseContext(), new CollectListener());
		// The parameters are joined into the query string as they are; method=save selects the add
		// action of api/addFavorite.
		String url = Constants.DOMAIN + "api/addFavorite?apiKey=" + "YOUR_API_KEY" + "&subjectId=" + subjectId
				+ "&tradeId=" + tradeId + "&userId=" + userId + "&method=save";
		Log.d("collect-------------", url);
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		collectTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(collectTask);
	}

	public class CollectListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			// The response may arrive after the menu was closed; then neither the toast nor finish
			// runs.
			if (!isFinishing()) {
				try {
					JSONObject json = new JSONObject(new String(result));
					Toast.makeText(MainTopRightDialogActivity.this, json.getString("errorInfo"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The menu closes whether or not the response parsed, so a reply without errorInfo
				// closes it silently.
				finish();
			}
			// The return value is not used here.
			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				// A failed request hands a message with what = 1 to the base class's warning
				// notice and leaves the menu open.
				Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
			}
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	/**
	 * 分享本调查或投票：ShareActivity 分享成功并上报后返回 shareCode 和 isPrizeInt，在 onActivityResult 里显示抽奖结果
	 */
	private void share() {
		// tradeId "3" marks a vote. For example, subjectId "42" gives PIC_DOMAIN +
		// "/xqwwap/vote/42", shared without an image; any other tradeId gives the /xqwwap/survey/
		// path plus SHARE_IMG_PATH.
		boolean vote = "3".equals(tradeId);
		String targetUrl = Constants.PIC_DOMAIN + (vote ? "/xqwwap/vote/" : "/xqwwap/survey/") + subjectId;
		Bundle b = new Bundle();
		b.putString("title", title);
		// The share text is the title followed directly by the link, with no separator.
		b.putString("content", title + targetUrl);
		b.putString("targetUrl", targetUrl);
		b.putString("imagePath", vote ? "" : Constants.SHARE_IMG_PATH);
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_SHARE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SHARE) {
			return;
		}
		// Any other result code, or a shareCode other than 200, closes the menu; a result without
		// the extra reads the default -101 and so also counts as failure.
		if (resultCode != RESULT_SHARE || data.getIntExtra("shareCode", -101) != 200) {
			// 没有分享或者上报失败
			finish();
			return;
		}
		// A missing isPrizeInt reads -1, which showDrawResult maps to an empty description.
		showDrawResult(data.getIntExtra("isPrizeInt", -1));
	}

	/**
	 * 显示分享抽奖的结果：isPrize 为 "0"～"3" 时显示对应的说明，其他为抽奖失败
	 */
	private void showDrawResult(int isPrizeInt) {
		String[] results = getResources().getStringArray(R.array.survey_share_draw_results);
		// Out-of-range codes get an empty text: with a four-entry array, 2 gives results[2], while
		// -1 or 7 give "". The raw code is still passed to the dialog as a string.
		String prizeInfo = isPrizeInt >= 0 && isPrizeInt < results.length ? results[isPrizeInt] : "";
		final ConfirmDialog dialog = new ConfirmDialog(this, String.valueOf(isPrizeInt), prizeInfo);
		dialog.setClicklistener(new ConfirmDialog.ClickListenerInterface() {
			// 点结果图片：还没绑定手机号时去绑定（奖品发到绑定的手机）
			public void doBundPhone() {
				// Dismissing here fires the dismiss listener below, which finishes the menu; the
				// binding screen is still started afterwards.
				dialog.dismiss();
				String phone = PreferenceUtil.getValue(MainTopRightDialogActivity.this, "SZXQWConfig",
						getText(R.string._userterminalid).toString(), "");
				// A stored literal "null" is treated the same as no phone number.
				if (TextUtils.isEmpty(phone) || phone.equals("null")) {
					goActivity(null, MainTopRightDialogActivity.this, BundingTelephoneActivity.class);
				}
			}

			public void doCancel() {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Every way of closing the result dialog, including Back, closes the menu too.
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The page name is paired with the same name in onPause, so the page's analytics time
		// covers exactly the time the menu is on screen.
		MobclickAgent.onPageStart("MainTopRightDialogActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MainTopRightDialogActivity");
	}
}
