package com.lordanix.xqw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 投票详情右上角的菜单（subjectId、title），和调查的菜单 MainTopRightDialogActivity 一样：收藏（api/addFavorite，
 * method=save，tradeId 3）、评论（CommentActivity，tradeId 3）、分享（ShareActivity，分享后显示抽奖结果）。
 * 打开它的页面不检查登录，所以收藏和评论先要登录。点菜单以外的地方关闭。
 */
public class TopRightDialogActivity extends BaseActivity {

	private static final String TRADE_ID = "3";
	/** 打开 ShareActivity 的请求码 */
	private static final int REQUEST_SHARE = 1;
	/** ShareActivity 上报分享记录后返回的结果码 */
	private static final int RESULT_SHARE = 101;
	private String subjectId;
	private String title;
	private String userId;
	private AsyncHttpTask collectTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_right_dialog);
		Bundle bundle = getIntent().getExtras();
		subjectId = bundle.getString("subjectId");
		title = bundle.getString("title");
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");

		findViewById(R.id.main_dialog_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.collectlayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toLogin()) {
					return;
				}
				doCollect();
			}
		});
		findViewById(R.id.commentlayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toLogin()) {
					return;
				}
				Bundle b = new Bundle();
				b.putString("subjectId", subjectId);
				b.putString("tradeId", TRADE_ID);
				goActivity(b, TopRightDialogActivity.this, CommentActivity.class);
				finish();
			}
		});
		findViewById(R.id.sharelayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String targetUrl = Constants.PIC_DOMAIN + "/xqwwap/vote/" + subjectId;
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("content", title + targetUrl);
				b.putString("targetUrl", targetUrl);
				b.putString("imagePath", "");
				Intent intent = new Intent(TopRightDialogActivity.this, ShareActivity.class);
				intent.putExtras(b);
				startActivityForResult(intent, REQUEST_SHARE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SHARE) {
			return;
		}
		if (resultCode != RESULT_SHARE || data.getIntExtra("shareCode", -101) != 200) {
			// 没有分享或者上报失败
			finish();
			return;
		}
		showDrawResult(data.getIntExtra("isPrizeInt", -1));
	}

	/**
	 * 显示分享抽奖的结果：isPrize 为 "0"～"3" 时显示对应的说明，其他为抽奖失败
	 */
	private void showDrawResult(int isPrizeInt) {
		String[] results = getResources().getStringArray(R.array.survey_share_draw_results);
		String prizeInfo = isPrizeInt >= 0 && isPrizeInt < results.length ? results[isPrizeInt] : "";
		final ConfirmDialog dialog = new ConfirmDialog(this, String.valueOf(isPrizeInt), prizeInfo);
		dialog.setClicklistener(new ConfirmDialog.ClickListenerInterface() {
			// 点结果图片：还没绑定手机号时去绑定（奖品发到绑定的手机）
			public void doBundPhone() {
				dialog.dismiss();
				String phone = PreferenceUtil.getValue(TopRightDialogActivity.this, "SZXQWConfig",
						getText(R.string._userterminalid).toString(), "");
				if (TextUtils.isEmpty(phone) || phone.equals("null")) {
					goActivity(null, TopRightDialogActivity.this, BundingTelephoneActivity.class);
				}
			}

			public void doCancel() {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * 未登录时去登录并关闭菜单
	 */
	private boolean toLogin() {
		if (StringUtil.isEmpty(userId)) {
			Bundle loginBundle = new Bundle();
			loginBundle.putString("newExclusiveUrlStr", "");
			goActivity(loginBundle, TopRightDialogActivity.this, LoginActivity.class);
			finish();
			return true;
		}
		return false;
	}

	private void doCollect() {
		if (collectTask != null) {
			collectTask.cancel(true);
			collectTask = null;
		}
		collectTask = new AsyncHttpTask(getBaseContext(), new CollectListener());
		String url = Constants.DOMAIN + "api/addFavorite?apiKey=" + "YOUR_API_KEY"
				+ "&subjectId=" + subjectId + "&userId=" + userId + "&tradeId=" + TRADE_ID
				+ "&method=save";
		Log.d("collect=============", Constants.DOMAIN + "api/addFavorite");
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		collectTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(collectTask);
	}

	/**
	 * 收藏的应答：提示服务器返回的 errorInfo，然后关闭菜单
	 */
	public class CollectListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] result) {
			if (!isFinishing()) {
				try {
					JSONObject json = new JSONObject(new String(result));
					Toast.makeText(TopRightDialogActivity.this,
							json.getString("errorInfo"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
				finish();
			}
		}

		@Override
		public void onUnLoad(String t) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("TopRightDialogActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("TopRightDialogActivity");
	}
}
