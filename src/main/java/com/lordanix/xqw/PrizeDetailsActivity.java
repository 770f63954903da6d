/*
 * Shows one prize from the points shop and lets the user start an exchange. onCreate binds the
 * views, then initData reads the user id from preferences and user_integral and prizeId from the
 * intent extras and fires detailsRequest. Its success callback parses the reply into the name,
 * img, price, num, details and nowTime fields, fills the views, loads the picture and enables the
 * exchange button only when stock remains. onClick forwards those same fields to the order page,
 * so they are only meaningful after a successful reply. Back, by button or key, reopens the
 * exchange list and finishes this page.
 */
package com.lordanix.xqw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 奖品详情：显示奖品，点击兑换进入提交订单
 */
public class PrizeDetailsActivity extends BaseActivity implements View.OnClickListener {

	/***返回按钮***/
	private LinearLayout recommand_more;
	/***等待条***/
	private LinearLayout wait;
	/***页面主体部分***/
	private ScrollView body;
	/***奖品图片***/
	private ImageView album_integral_info_pic;
	/***奖品名称***/
	private TextView prize_name;
	/***我的积分***/
	private TextView user_bill_integral_info_name;
	/***所需积分***/
	private TextView prize_price;
	/***剩余数量***/
	private TextView prize_number_info;
	/***奖品详情***/
	private TextView album_details_info;
	/***立即兑换***/
	private Button bill_exchange_btn;

	/**
	 * Read from preferences in initData and sent with the details request.
	 */
	private String userId;
	private String user_integral; // 用户积分
	private String prizeId;
	private String name;
	private String price;
	/**
	 * Remaining stock as text from the server; an empty value or "0" disables the exchange button.
	 */
	private String num;
	/**
	 * Picture address from the reply; when it is empty the default picture is shown and tapping
	 * the picture does nothing.
	 */
	private String img;
	private String details;
	/**
	 * Time from the details reply, passed on unchanged to the order page.
	 */
	private String nowTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_album_info);
		// initView must run first, because initData shows the wait bar and writes user_integral
		// into a view.
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("PrizeDetailsActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("PrizeDetailsActivity");
	}

	private void initView() {
		recommand_more = (LinearLayout) findViewById(R.id.recommand_more);
		wait = (LinearLayout) findViewById(R.id.wait);
		body = (ScrollView) findViewById(R.id.body);
		album_integral_info_pic = (ImageView) findViewById(R.id.album_integral_info_pic);
		prize_name = (TextView) findViewById(R.id.prize_name);
		user_bill_integral_info_name = (TextView) findViewById(R.id.user_bill_integral_info_name);
		prize_price = (TextView) findViewById(R.id.prize_price);
		prize_number_info = (TextView) findViewById(R.id.prize_number_info);
		album_details_info = (TextView) findViewById(R.id.album_details_info);
		bill_exchange_btn = (Button) findViewById(R.id.bill_exchange_btn);
		recommand_more.setOnClickListener(this);
		bill_exchange_btn.setOnClickListener(this);
		album_integral_info_pic.setOnClickListener(this);
	}

	private void initData() {
		// The body stays hidden behind the wait bar until the details arrive. Only a fully parsed
		// reply shows the body again, so after a JSON or network failure the wait bar remains.
		setWaitVisibility(true);
		userId = PreferenceUtil.getValue(PrizeDetailsActivity.this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		// Callers must pass user_integral and prizeId as extras; with no extras at all, getExtras
		// returns null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		user_integral = bundle.getString("user_integral");
		prizeId = bundle.getString("prizeId");
		user_bill_integral_info_name.setText(user_integral);
		detailsRequest();
	}

	/***
	 * 奖品详情请求
	 */
	private void detailsRequest() {
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("prizeId", prizeId);
		FinalHttp http = new FinalHttp();
		http.get(Constants.DOMAIN + "api/jfDetail", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// The reply can arrive after the user has left, and the views are not touched in
				// that case.
				if (isFinishing()) {
					return;
				}
				Log.d("jfDetail============", "jsonString=" + t);
				try {
					// Parsing comes first. If any of the six keys is missing, getString throws
					// JSONException, no view is updated and only the toast is shown.
					detailsEvalJson(t);
					prize_name.setText(name);
					prize_price.setText(price);
					prize_number_info.setText(num);
					album_details_info.setText(details);
					showPrizePic();
					// 没有剩余数量时不能兑换
					if (StringUtil.isEmpty(num) || "0".equals(num)) {
						bill_exchange_btn.setText(R.string.prize_exchange_btn_n);
						bill_exchange_btn.setEnabled(false);
					} else {
						bill_exchange_btn.setText(R.string.prize_exchange_btn_y);
						bill_exchange_btn.setEnabled(true);
					}
					setWaitVisibility(false);
				} catch (JSONException e) {
					e.printStackTrace();
					showShortToast(R.string.info001);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.e("error", "net has problem");
				// Message code 1 is handed to baseWarnNotice in BaseActivity for the failed
				// request, unless the page is already closing.
				if (!isFinishing()) {
					Message msg = new Message();
					msg.what = 1;
					baseWarnNotice(msg);
				}
			}
		});
	}

	/**
	 * 奖品详情返回值：name, img, price, num, details, nowTime
	 */
	private void detailsEvalJson(String jsonString) throws JSONException {
		// getString throws on a missing key instead of giving a default, so the reply must carry
		// all six keys. Numbers are stored as text: a num of 0 becomes the string "0" that
		// onSuccess compares against.
		JSONObject jsonObject = new JSONObject(jsonString);
		name = jsonObject.getString("name");
		img = jsonObject.getString("img");
		price = jsonObject.getString("price");
		num = jsonObject.getString("num");
		details = jsonObject.getString("details");
		nowTime = jsonObject.getString("nowTime");
	}

	/**
	 * 显示奖品图片，没有图片时显示默认奖品图
	 */
	private void showPrizePic() {
		// If the cache call returns null, the default picture is set now, and onLoad replaces it
		// once the downloaded bytes decode.
		Bitmap bitmap = null;
		if (!StringUtil.isEmpty(img)) {
			bitmap = BitmapCache.getBitmapWithLruCache(PrizeDetailsActivity.this, img, Constants.picCachePath,
					new HttpCallback<Bitmap>() {
						@Override
						public Bitmap onLoad(byte[] result) {
							Bitmap bitmap = null;
							// Decoding and drawing are skipped when the page is closing.
							if (isFinishing()) {
								return null;
							}
							// Empty or undecodable bytes leave the default picture in place.
							if (result != null && result.length > 0) {
								bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
							}
							if (bitmap != null) {
								album_integral_info_pic.setImageBitmap(bitmap);
							}
							return bitmap;
						}

						@Override
						public void onUnLoad(Bitmap bitmap) {
						}

						@Override
						public void onLoadFail() {
						}
					});
		}
		if (bitmap != null) {
			album_integral_info_pic.setImageBitmap(bitmap);
		} else {
			album_integral_info_pic.setImageResource(R.drawable.prize_picture);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommand_more:
			back();
			break;
		case R.id.bill_exchange_btn:// 兑换：进入提交订单
			// Passes the fields filled by the details reply; before that reply they are all null.
			Bundle bundle = new Bundle();
			bundle.putString("prizeId", prizeId);
			bundle.putString("name", name);
			bundle.putString("price", price);
			bundle.putString("nowTime", nowTime);
			goActivity(bundle, PrizeDetailsActivity.this, PrizesSubmitOrdersActivity.class);
			break;
		case R.id.album_integral_info_pic:// 点奖品图看大图
			// Without a picture address there is nothing to enlarge, so the tap is ignored.
			if (!StringUtil.isEmpty(img)) {
				Bundle picBundle = new Bundle();
				picBundle.putString("picurl", img);
				goActivity(picBundle, PrizeDetailsActivity.this, NewTouchPicActivity.class);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 返回积分兑奖（打开详情时积分兑奖页已关闭）
	 */
	private void back() {
		goActivity(null, PrizeDetailsActivity.this, FeeIntegralExchangeActivity.class);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same route as the back button, reopening the exchange list
		// instead of only finishing. Returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***
	 * 请求网络设置等待条是否显示
	 */
	public void setWaitVisibility(boolean isVisib) {
		// The wait bar and the body are always shown one at a time.
		if (isVisib) {
			wait.setVisibility(View.VISIBLE);
			body.setVisibility(View.GONE);
		} else {
			wait.setVisibility(View.GONE);
			body.setVisibility(View.VISIBLE);
		}
	}
}
