/*
 * Shows a signed-in user's two exchange tabs, phone-credit prizes and points prizes, each filled
 * from its own HTTP request. onCreate reads the user id, nickname and avatar path from
 * preferences. onResume and the tab handlers then set flag, show the wait layer and start
 * newDoRequest or newIntegralDoRequest. Each success callback parses the reply into fields (list
 * or dataInfos plus balance strings), fills the matching panel and hides the wait layer; the fee
 * path also refills MyFragmentAdapter's static picList and picMap before building a new pager
 * adapter. Click handlers page the pager, open rule screens and pass the chosen prize id to
 * PrizeDetailsActivity.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordanix.entity.IntegralPrizesInfo;
import com.lordanix.xqw.adatpter.GridAdapter;
import com.lordanix.xqw.adatpter.MyFragmentAdapter;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.ClassificationHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话费积分兑换
 */
public class FeeIntegralExchangeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Static handle to the most recently created instance, assigned in onCreate and not cleared
	 * anywhere in this class.
	 */
	public static FeeIntegralExchangeActivity instance = null;
	
	private LinearLayout fee_integral_exchange_back; // 返回
	private LinearLayout wait; // 等待层
	private LinearLayout fee_exchange_new_linearLayout;
	private ImageView fee_user_info_pic; // 用户图像
	private TextView fee_user_info_name; // 用户姓名
	private TextView fee_user_bill_info_name; // 用户话费
	private TextView fee_user_integral_info; // 用户积分
	private Button fee_bill_exchange_btn; // 兑换规则
	private ViewPager pager;
	private MyFragmentAdapter mAdapter;
	private ImageView left_imageview, right_imageview; 
	// 积分兑奖
	private LinearLayout integral_exchange_new_linearLayout;
	private ImageView integral_user_info_pic; // 用户图像
	private TextView integral_user_info_name; // 用户姓名
	private TextView integral_user_bill_info_name; // 用户话费
	private TextView integral_user_integral_info; // 用户积分
	private Button integral_bill_exchange_btn; // 兑换规则
	private GridView album_gridView; // 奖品列表
	private GridAdapter gridAdapter;
	/**
	 * Prize entries from the last points reply, rebuilt by integralEvalJson; onItemClick indexes
	 * it by grid position, so the grid adapter must be built from this same list.
	 */
	private List<IntegralPrizesInfo> dataInfos;
	
	private String userId; // 用户id
	private String nickName; // 用户名称
	private String user_img;
	/**
	 * Balance texts from the fee reply (syhf, syjf); the integral_ pair below comes from the
	 * points reply (huafei, jifen), so each panel shows the figures of its own request.
	 */
	private String fee_feeStr;
	private String fee_integralStr;
	private String integral_feeStr;
	private String integral_integralStr;
	
	/**
	 * Null until evalJson first runs, then replaced by a new list on every fee reply.
	 */
	private List<Data> list; // 存储话费奖品列表信息
	
	/** 标记话费/积分　0：话费兑换,1：积分兑换 */
	private int flag = 0;
	// 栏目头部控件 Holder
	private ClassificationHolder classificationHolder;
	private TextView info_exchange_fee; // 话费兑换
	private ImageView info_exchange_fee_line; // 话费兑换
	private TextView info_exchange_integral; // 积分兑奖
	private ImageView info_exchange_integral_line; // 积分兑奖
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fee_integral_exchange);
		FeeIntegralExchangeActivity.instance = this;
		// All three values come from the SZXQWConfig preferences with an empty default; an empty
		// userId is treated as not logged in.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._userid).toString(), "");
		nickName = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._nickName).toString(), "");
		user_img = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._userimg).toString(), "");
		// Shared statically with the pager adapter, so the fragments it creates see this user id.
		MyFragmentAdapter.userId = userId;
		// The login screen is started, but this activity carries on: views are still set up and
		// onResume still sends a request with the empty user id.
		if (StringUtil.isEmpty(userId)) {// 没有登录直接跳到登录页面
			Bundle bundle = new Bundle();
			bundle.putString("newExclusiveUrlStr", "");
			Intent intent = new Intent();
			intent.setClass(FeeIntegralExchangeActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		initView();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FeeIntegralExchangeActivity");
		// Reloads whichever tab was shown last each time the screen comes back to the front, e.g.
		// after returning from a rules screen; flag starts at 0, so the first resume loads the fee
		// tab.
		if (flag == 0) {
			initData();
		} else if (flag == 1) {
			setWaitVisibility(true, 1);
			newIntegralDoRequest();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FeeIntegralExchangeActivity");
	}

	/**
	 * 数据显示
	 */
	private void initData() {
		setWaitVisibility(true, 0);
		newDoRequest();
	}
	
	/**
	 * 话费兑换
	 */
	public void newDoRequest() {// 网络
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		FinalHttp finalHttp = new FinalHttp();
		// The request is asynchronous, so the selected tab may have changed by the time the
		// callback runs.
		finalHttp.post(Constants.DOMAIN + "api/awardList", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					String jsonString = new String(t);
					Log.d("ooooooo=============","jsonString="+jsonString);
					try {
						// A fee reply that arrives after the user switched to the points tab (flag
						// 1) is dropped, and the wait layer stays until the points reply hides it.
						if (flag == 0) {
							// 话费/积分 兑换
							evalJson(jsonString);
							Bitmap bitmap = null;
							if (!StringUtil.isEmpty(user_img)) {
								bitmap = getBitmapByUrl(Constants.PIC_DOMAIN + user_img);
							}
							if (bitmap != null) {// 若获取图像，则显示
								fee_user_info_pic.setImageBitmap(bitmap);
							} else {// 若无图像，则显示默认图像
								Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.touxiang);
								fee_user_info_pic.setImageBitmap(bitmap1);
							}
							fee_user_info_name.setText(nickName);
							fee_user_bill_info_name.setText(fee_feeStr);
							fee_user_integral_info.setText(fee_integralStr);
							if(list!=null){
								// picList and picMap are static in MyFragmentAdapter; clearing
								// them here stops images from an earlier load from piling up
								// before the loop refills them.
								if(MyFragmentAdapter.picList!=null&&MyFragmentAdapter.picList.size()>0){
									MyFragmentAdapter.picList.clear();
								}
								if(MyFragmentAdapter.picMap!=null&&MyFragmentAdapter.picMap.size()>0){
									MyFragmentAdapter.picMap.clear();
								}
								// Each prize whose value is 2, 5, 10 or 20 adds one drawable to
								// picList and maps that drawable to the prize id; other values add
								// no page. Because picMap is keyed by drawable, two prizes with
								// the same value give two pages, but picMap keeps only the later
								// id.
								for (Data data : list) {
									if("2".equals(data.value)){
										MyFragmentAdapter.picList.add(R.drawable.tenyuan);
										MyFragmentAdapter.picMap.put(R.drawable.tenyuan, data.id);
									}else if("5".equals(data.value)){
										MyFragmentAdapter.picList.add(R.drawable.twentyyuan);
										MyFragmentAdapter.picMap.put(R.drawable.twentyyuan, data.id);
									}else if("10".equals(data.value)){
										MyFragmentAdapter.picList.add(R.drawable.threyuan);
										MyFragmentAdapter.picMap.put(R.drawable.threyuan, data.id);
									}else if("20".equals(data.value)){
										MyFragmentAdapter.picList.add(R.drawable.fiftyuan);
										MyFragmentAdapter.picMap.put(R.drawable.fiftyuan, data.id);
									}
								}
								// A fresh adapter is set so the pager reads the refilled static
								// lists.
								mAdapter = new MyFragmentAdapter(getSupportFragmentManager());
								pager.setAdapter(mAdapter);
							}
							setWaitVisibility(false, 0);
						}
					} catch (JSONException e) {
						// A parse error skips the rest of the block, so the wait layer stays shown
						// and the panel keeps its earlier content.
						Log.e("jsonerror", e.getMessage());
					}
				} catch (Exception e) {
					Log.e("error", e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.e("error", "net has problem");
				// Failure is reported through baseWarnNotice with message code 1; the wait layer
				// is not hidden here.
				Message msg = new Message();
				msg.what = 1;
				new BaseActivity().baseWarnNotice(msg);
			}
		});
	}
	
	/**
	 * Expects an object with syhf, syjf and awardList, where awardList holds an object whose calls
	 * array lists the prizes. A missing key throws JSONException to the caller; list is replaced
	 * before parsing, so an error partway through leaves it holding only the entries read so far.
	 */
	private void evalJson(String jsonString) throws JSONException {
		jsonString = StringUtil.replaceBlank(jsonString);
		list = new ArrayList<Data>();
		JSONObject jsonObject = new JSONObject(jsonString);
		fee_feeStr = jsonObject.getString("syhf");
		fee_integralStr = jsonObject.getString("syjf");
		String awardList = jsonObject.getString("awardList");
		JSONObject jsonObject2 = new JSONObject(awardList);
		JSONArray array = jsonObject2.getJSONArray("calls");
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Data data = new Data();
			data.id = json.getString("id");
			data.lastprize = json.getString("lastprize");
			data.type = json.getString("type");
			data.value = json.getString("value");
			list.add(data);
		}
	}

	/**
	 * 积分兑奖
	 */
	private void newIntegralDoRequest() {
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		FinalHttp finalHttp = new FinalHttp();
		// Unlike the fee list, the points list is fetched with GET.
		finalHttp.get(Constants.DOMAIN + "api/listJf", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					if (flag == 1) {
						String jsonString = new String(t);
						Log.d("jf============","jsonString="+jsonString);
						integralEvalJson(jsonString);
						Bitmap bitmap = null;
						if (!StringUtil.isEmpty(user_img)) {
							bitmap = getBitmapByUrl(Constants.PIC_DOMAIN + user_img);
						}
						if (bitmap != null) {// 若获取图像，则显示
							integral_user_info_pic.setImageBitmap(bitmap);
						} else {// 若无图像，则显示默认图像
							Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.touxiang);
							integral_user_info_pic.setImageBitmap(bitmap1);
						}
						integral_user_info_name.setText(nickName);
						integral_user_bill_info_name.setText(integral_feeStr);
						integral_user_integral_info.setText(integral_integralStr);
						
						gridAdapter = new GridAdapter(FeeIntegralExchangeActivity.this);
						// The new adapter is attached even with no prizes, so the grid always
						// matches dataInfos.
						if (dataInfos!=null) {
							gridAdapter.setDatas(dataInfos);
							album_gridView.setAdapter(gridAdapter);
						}
					}
					setWaitVisibility(false, 1);
				} catch (Exception e) {
					Log.e("error", e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.e("error", "net has problem");
				Message msg = new Message();
				msg.what = 1;
				new BaseActivity().baseWarnNotice(msg);
			}
		});
	}
	
	/**
	 * JSON errors are caught here rather than thrown, so the caller still fills the panel: with
	 * the entries parsed so far and, if huafei or jifen was missing, the balance texts of the
	 * previous reply (null on the first load).
	 */
	private void integralEvalJson(String jsonString) {
		jsonString = StringUtil.replaceBlank(jsonString);
		dataInfos = new ArrayList<IntegralPrizesInfo>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			integral_feeStr = (jsonObject.getString("huafei"));
			integral_integralStr = (jsonObject.getString("jifen"));
			JSONArray array = jsonObject.getJSONArray("loading");  
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				IntegralPrizesInfo dataInfo = new IntegralPrizesInfo();
				dataInfo.setId(json.getString("id"));
				dataInfo.setNum(json.getString("num"));
				dataInfo.setName(json.getString("name"));
				dataInfo.setImg(json.getString("img"));
				dataInfos.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置监听
	 */
	private void initListener() {
		// Must run after initView, because it uses the views that initView looks up.
		fee_integral_exchange_back.setOnClickListener(this);
		fee_bill_exchange_btn.setOnClickListener(this);
		left_imageview.setOnClickListener(this);
		right_imageview.setOnClickListener(this);
		album_gridView.setOnItemClickListener(this);
		integral_bill_exchange_btn.setOnClickListener(this);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		fee_integral_exchange_back = (LinearLayout) findViewById(R.id.fee_integral_exchange_back);
		wait = (LinearLayout) findViewById(R.id.wait);

		fee_exchange_new_linearLayout = (LinearLayout) findViewById(R.id.fee_exchange_new_linearLayout);
		fee_user_info_pic = (ImageView) findViewById(R.id.fee_user_info_pic);
		fee_user_info_name = (TextView) findViewById(R.id.fee_user_info_name);
		fee_user_bill_info_name = (TextView) findViewById(R.id.fee_user_bill_info_name);
		fee_user_integral_info = (TextView) findViewById(R.id.fee_user_integral_info);
		fee_bill_exchange_btn = (Button) findViewById(R.id.fee_bill_exchange_btn);
		pager = (ViewPager) findViewById(R.id.pager);
		left_imageview = (ImageView) findViewById(R.id.left_imageview);
		right_imageview = (ImageView) findViewById(R.id.right_imageview);
		
		integral_exchange_new_linearLayout = (LinearLayout) findViewById(R.id.integral_exchange_new_linearLayout);
		integral_user_info_pic = (ImageView) findViewById(R.id.integral_user_info_pic);
		integral_user_info_name = (TextView) findViewById(R.id.integral_user_info_name);
		integral_user_bill_info_name = (TextView) findViewById(R.id.integral_user_bill_info_name);
		integral_user_integral_info = (TextView) findViewById(R.id.integral_user_integral_info);
		integral_bill_exchange_btn = (Button) findViewById(R.id.integral_bill_exchange_btn);
		album_gridView = (GridView) findViewById(R.id.album_gridView);
		// 标题
		classificationHolder = new ClassificationHolder();
		classificationHolder.holders[0].label = (TextView) findViewById(R.id.info_exchange_fee);
		classificationHolder.holders[0].line = (ImageView) findViewById(R.id.info_exchange_fee_line);
		classificationHolder.holders[1].label = (TextView) findViewById(R.id.info_exchange_integral);
		classificationHolder.holders[1].line = (ImageView) findViewById(R.id.info_exchange_integral_line);
		// The fee tab starts highlighted, in line with flag's initial value of 0.
		classificationHolder.setSelected(0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.fee_integral_exchange_back:// 返回
			finish();
			break;
		case R.id.fee_bill_exchange_btn:// 兑换规则
			Intent intent = new Intent();
			intent.setClass(FeeIntegralExchangeActivity.this, FeeExchangeRuleActivity.class);
			startActivity(intent);
			break;
		case R.id.left_imageview:// 左
			// Moves one page left and stops at the first page.
			int index = pager.getCurrentItem();
			if (index > 0) {
				pager.setCurrentItem(index - 1, true);
			}
			break;
		case R.id.right_imageview:// 右
			int index1 = pager.getCurrentItem();
			// Stops at the last page: with four pages, for example, index 3 does not move.
			if (index1 < mAdapter.getCount()-1) {
				pager.setCurrentItem(index1 + 1, true);
			}
			break;
		case R.id.integral_bill_exchange_btn:// 兑换规则
			Intent intent2 = new Intent();
			intent2.setClass(FeeIntegralExchangeActivity.this, IntegralExchangeRuleActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 兑奖详情
		Bundle bundle = new Bundle(); 
		// Passes the points balance from the last points reply along with the prize id.
		bundle.putString("user_integral", integral_integralStr);
		// position indexes dataInfos directly, which holds because the grid adapter is built from
		// that list; the activity finishes after starting the details screen.
		bundle.putString("prizeId", dataInfos.get(position).getId());
		goActivity(bundle, FeeIntegralExchangeActivity.this, PrizeDetailsActivity.class);
		finish();
	}

	// 积分兑奖
	public void onParticipateClicked(View v) {
		// The tab highlight changes even when not logged in. In that case only the login screen
		// opens and flag keeps its value, so onResume reloads the tab that was shown before.
		classificationHolder.setSelected(1);
		if(StringUtil.isEmpty(userId)) {
			goActivity(null, FeeIntegralExchangeActivity.this, LoginActivity.class);
		}else{
			flag = 1;
			setWaitVisibility(true, 1);
			newIntegralDoRequest();
		}
	}

	// 话费兑换
	public void onNoParticipateClicked(View v) {
		// Mirrors onParticipateClicked for the fee tab: it sets flag to 0 and reloads the fee list
		// only when a user id is present.
		classificationHolder.setSelected(0);
		if(StringUtil.isEmpty(userId)) {
			goActivity(null, FeeIntegralExchangeActivity.this, LoginActivity.class);
		}else{
			flag = 0;
			setWaitVisibility(true, 0);
			newDoRequest();
		}
	}
	
	/**
	 * 设置等待层的显示
	 * @param isVisib 显示标记
	 * @param menuFlagInt 栏目标记 0：话费兑换,1：积分兑奖
	 */
	public void setWaitVisibility(boolean isVisib, int menuFlagInt) {
		// Showing the wait layer hides both panels. Hiding it shows only the panel for
		// menuFlagInt, so setWaitVisibility(false, 1) leaves the fee panel hidden; any other
		// menuFlagInt value leaves both hidden.
		if (isVisib) {
			wait.setVisibility(View.VISIBLE);
			fee_exchange_new_linearLayout.setVisibility(View.GONE);
			integral_exchange_new_linearLayout.setVisibility(View.GONE);
		} else {
			wait.setVisibility(View.GONE);
			if (menuFlagInt == 0) {
				fee_exchange_new_linearLayout.setVisibility(View.VISIBLE);
			} else if (menuFlagInt == 1) {
				integral_exchange_new_linearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 通过图片地址获取图片（带缓存）
	 * @param urlPath 图片地址
	 * @return 图片，获取不到时为 null
	 */
	public Bitmap getBitmapByUrl(String urlPath) {
		// The caller uses whatever getBitmapWithLruCache returns and falls back to the default
		// avatar when it is null.
		Bitmap bitmap = BitmapCache.getBitmapWithLruCache(FeeIntegralExchangeActivity.this, urlPath,
				Constants.picCachePath, new HttpCallback<Bitmap>() {
					@Override
					public Bitmap onLoad(final byte[] result) {
						Bitmap bitmap = null;
						Log.d("success", "!!");
						// Once the activity is finishing, the downloaded bytes are not decoded.
						if (isFinishing()) {
							return null;
						} else {
							try {
								// Null or empty bytes, or a decode exception, give a null bitmap.
								if (result != null && result.length > 0) {
									bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return bitmap;
					}

					@Override
					public void onUnLoad(final Bitmap bitmap) {

					}

					@Override
					public void onLoadFail() {
						Log.d("exception", "!!");
						if (isFinishing()) {
							return;
						}
					}
				});
		return bitmap;
	}
	
	/**
	 * One entry of the calls array. Every field stays a string, and value is compared as text
	 * ("2", "5", "10", "20") to pick a pager image.
	 */
	public final class Data {
		public String id;
		public String lastprize;
		public String type;
		public String value;
	}

}
