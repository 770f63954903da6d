/*
 * Shows a shake-to-sign-in screen: it loads the user's avatar and sign-in summary from the server,
 * then sends a sign-in request each time the device is shaken. An init request fills the fee,
 * points and monthly sign-in count, and keeps the description text for the instruction screen.
 * Each accepted shake stops the shake listener, vibrates, sends the request and restarts listening
 * 100 ms later. The isEnd field and any open prize dialog block further shakes until the reply or
 * failure comes back. The lifecycle methods stop the listener, and onResume builds a new one.
 */
package com.lordanix.xqw;

import android.app.Service;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.afinalbitmap.FinalBitmap;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.MyDialog;
import com.lordanix.xqw.widget.ShakeListener;
import com.lordanix.xqw.widget.ShakeListener.OnShakeListener;

import org.json.JSONObject;

public class YaoYaoActivity extends BaseActivity {
	private Bundle bundle;
	private FinalBitmap fb;
	/**
	 * flag is only checked for emptiness; when the launching intent supplied it, leaving this
	 * screen just finishes instead of opening the personal center first.
	 */
	private String flag,desc;
	/**
	 * True while a sign-in request is in flight; set in doYaoRequest and cleared by every
	 * YaoTaskListener callback.
	 */
	private boolean isEnd;
	private TextView huafTextView, jifenTextView, qdTextView,phone,smBtn,dhBtn;
	private LinearLayout waitLayout;
	private AsyncHttpTask yaoTask, initTask;
	private SensorManager mSensorManager = null;
	private Vibrator mVibrator = null;
	private MyDialog dialog;
	private ImageView headImageView = null, imageView;
	private AnimationDrawable animationDrawable;
	private ShakeListener mShakeListener = null;
	private SoundPool snd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoyao);
		bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("flag"))
			flag = bundle.getString("flag");
		
		fb = FinalBitmap.create(this);
		fb.configLoadingImage(R.drawable.touxiang);
		fb.configLoadfailImage(R.drawable.touxiang);
		headImageView = (ImageView) findViewById(R.id.head);
		// The avatar path comes from preferences with an empty default, so without a stored value
		// only the domain prefix is requested.
		String pic = PreferenceUtil.getValue(
				YaoYaoActivity.this,
				"SZXQWConfig",
				YaoYaoActivity.this.getText(R.string._userimg)
						.toString(), "");
		fb.display(headImageView, Constants.PIC_DOMAIN + pic);
		
		smBtn = (TextView)findViewById(R.id.sm);
		dhBtn = (TextView)findViewById(R.id.dh);
		
		smBtn.setOnClickListener(clickListener);
		dhBtn.setOnClickListener(clickListener);
		// 初始化声音池
		snd = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		huafTextView = (TextView) findViewById(R.id.huafei);
		jifenTextView = (TextView) findViewById(R.id.jfen);
		qdTextView = (TextView) findViewById(R.id.qd);
		phone = (TextView) findViewById(R.id.phone);

		waitLayout = (LinearLayout) findViewById(R.id.wait);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

		// 获取动画
		imageView = (ImageView) findViewById(R.id.image);
		// The image's drawable must be an AnimationDrawable, or this cast throws and onCreate
		// fails.
		animationDrawable = (AnimationDrawable) imageView.getDrawable();
		animationDrawable.start();
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			@Override
			public void onShake() {
				// A shake is ignored while a request is pending or the prize dialog is still open,
				// so one shake cannot send a second request over a reply being shown.
				if (!isEnd && (dialog == null || !dialog.isShowing())) {
					mShakeListener.stop();
					mVibrator.vibrate(100);

					doYaoRequest();
					// Listening resumes 100 ms after the shake, matching the vibration length; the
					// vibration is cancelled at the same time.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mVibrator.cancel();
							mShakeListener.start();
						}
					}, 100);
				}
			}
		});

		initRequest();
	}

	// 向上跳转
	public void onUpClicked(View v) {
		// Same exit logic as the back key in onKeyDown.
		if (!TextUtils.isEmpty(flag))
			finish();
		else {
			goActivity(null, YaoYaoActivity.this,
					PersonalCenterActivity.class);
			finish();
		}
	}
	
	// 签到说明与兑换按钮
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int what = v.getId();
			Bundle bundle = new Bundle();
			switch (what) {
			case R.id.sm:
				// desc is set only after a successful init reply, so it can still be null if the
				// user taps here first.
				bundle.putString("desc", desc);
				goActivity(bundle, YaoYaoActivity.this,
						SignInstructionActivity.class);
				break;
			case R.id.dh:
				goActivity(null, YaoYaoActivity.this,
						FeeExchangeActivity.class);
				break;
			}
		}
	};

	/**
	 * 请求网络
	 */
	private void initRequest() {
		// Cancels any earlier init task so only the newest reply updates the views.
		if (initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
		initTask = new AsyncHttpTask(getBaseContext(), new InitListener());
		String userId = PreferenceUtil.getValue(
				YaoYaoActivity.this,
				"SZXQWConfig",
				YaoYaoActivity.this.getText(R.string._userid)
						.toString(), "");
		// The user id is read from the same preference file as the avatar, with an empty default.
		String url = Constants.DOMAIN + "/api/preregistration?apiKey=" + "YOUR_API_KEY" + "&userId="
				+ userId;
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		initTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(initTask);
	}

	/**
	 * 请求网络
	 */
	private void doYaoRequest() {
		if(yaoTask!=null){
			yaoTask.cancel(true);
			yaoTask = null;
		}
		// Set before the task is sent, so shakes that arrive during the request are refused.
		isEnd = true;
		yaoTask = new AsyncHttpTask(getBaseContext(), new YaoTaskListener());
		String userId = PreferenceUtil.getValue(
				YaoYaoActivity.this,
				"SZXQWConfig",
				YaoYaoActivity.this.getText(R.string._userid)
						.toString(), "");
		String url = Constants.DOMAIN + "/api/newregistration?apiKey=" + "YOUR_API_KEY" + "&userId="
				+ userId;
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		yaoTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(yaoTask);
	}

	public class InitListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] t) {
			if (!isFinishing()) {
				try {
					// The bytes are decoded with the platform default charset.
					String jsonString = new String(t);
					Log.d("jsonString-------------",jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					// getString throws JSONException when a key is missing; the catch below then
					// drops the whole reply, leaving the views partly updated.
					String code = jsonObject.getString("code");
					String userName = jsonObject.getString("username");
					String phoneStr = jsonObject.getString("terminalid");
					// The phone number is shown if present, otherwise the user name; this happens
					// before the code check, so it also runs on error replies.
					if (!TextUtils.isEmpty(phoneStr)) {
						phone.setText(phoneStr);
					} else {
						phone.setText(userName);
					}
					// Only code "0" counts as success; any other code just shows the info001
					// toast.
					if (!TextUtils.isEmpty(code) && code.equals("0")) {
						huafTextView.setText(jsonObject.getString("huafei"));
						jifenTextView.setText(jsonObject.getString("jifen"));
						String isRegistration = jsonObject.getString("isRegistration");
						desc = jsonObject.getString("desc");
						if (isRegistration.equals("1")) {
							//registrationTime本月签到天数
							String registrationTime = jsonObject.getString("registrationTime");
							String todayText = "本月签到 "+registrationTime+" 天";
							SpannableStringBuilder styleDay = new SpannableStringBuilder(todayText);
							// The prefix "本月签到 " is 5 characters, so the span starts at 5 and
							// colours just the day count; for "12" the text is "本月签到 12 天" and the
							// span covers 5 to 7.
							styleDay.setSpan(new ForegroundColorSpan(0xFFFFFC00), 5, registrationTime.length()+5,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							qdTextView.setText(styleDay);
						} else {
							qdTextView.setText("今日未签到");
						}
						setWaitVisibility(false);
						waitLayout.setVisibility(View.GONE);
					} else {
						Toast.makeText(YaoYaoActivity.this,
								getText(R.string.info001), 0).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
			}
		}

		@Override
		public void onUnLoad(String t) {

		}

	}

	public class YaoTaskListener implements HttpCallback<String> {

		@Override
		public String onLoad(byte[] t) {
			// Cleared before the isFinishing check so the flag never stays set, even when the
			// screen is closing.
			isEnd = false;
			if (!isFinishing()) {
				try {
					String jsonString = new String(t);
					Log.d("jsonString-------------",jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					String registrationTime = jsonObject.getString("registrationTime");
					String prizeInfo = jsonObject.getString("prizeInfo");
					String prizeType = jsonObject.getString("prizeType");
					String jifen = jsonObject.getString("jifen");
					String isPrize = jsonObject.getString("isPrize");
					String huafei = jsonObject.getString("huafei");
					
					String todayText = "本月签到 "+registrationTime+" 天";
					SpannableStringBuilder styleDay = new SpannableStringBuilder(todayText);
					styleDay.setSpan(new ForegroundColorSpan(0xFFFFFC00), 5, registrationTime.length()+5,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					qdTextView.setText(styleDay);
					huafTextView.setText(huafei);
					jifenTextView.setText(jifen);
					// A new dialog is created for each reply; the shake handlers check its
					// isShowing to block shakes while it is open.
					dialog = new MyDialog(YaoYaoActivity.this,R.style.dialog10,prizeInfo,isPrize,prizeType);
					dialog.show();

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(YaoYaoActivity.this,
							getText(R.string.info001), 0).show();
				}
			}
			return "";
		}

		@Override
		public void onLoadFail() {
			// Failure and unload also clear isEnd, so a failed request does not lock out later
			// shakes.
			isEnd = false;
			if (!isFinishing()) {
				Message msg = new Message();
				msg.what = 1;
				baseWarnNotice(msg);
			}
		}

		@Override
		public void onUnLoad(String t) {
			isEnd = false;
		}
		

	}

	/**
	 * Shows the waiting layout for true and removes it from layout (GONE) for false.
	 */
	private void setWaitVisibility(boolean isVisib) {
		if (isVisib) {
			waitLayout.setVisibility(View.VISIBLE);
		} else {
			waitLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is stopped in onPause, onStop and onDestroy, so shakes are not handled
		// while the screen is not in front.
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a stopped listener is replaced. The new one differs from the onCreate version: a
		// shake during a pending request shows a "try later" toast instead of being ignored
		// silently.
		if (mShakeListener != null && mShakeListener.isStop ) {
			mShakeListener = new ShakeListener(this);
			mShakeListener.setOnShakeListener(new OnShakeListener() {
				@Override
				public void onShake() {
					if (isEnd) {
						Toast.makeText(YaoYaoActivity.this, "请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						if (dialog == null || (dialog != null && !dialog.isShowing())) {
							mShakeListener.stop();
							mVibrator.vibrate(100);

							doYaoRequest();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mVibrator.cancel();
									mShakeListener.start();
								}
							}, 100);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed (returns true); every other key returns false without
		// calling the superclass.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			flag = true;
			if (!TextUtils.isEmpty(this.flag))
				finish();
			else {
				goActivity(null, YaoYaoActivity.this,
						PersonalCenterActivity.class);
				finish();
			}
			break;
		}
		return flag;
	}
}
