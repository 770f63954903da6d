/*
 * Shows a prize-exchange order screen and submits the order. It reads the prize id, name, price
 * and time from the launching Intent's extras and loads the user's saved addresses from the jfAddr
 * endpoint. The user then either picks a saved address in the list or ticks the checkbox to type a
 * new one. The chosen row is kept in the static AddressAdapter.selected, which the checkbox
 * listener, the row click listener and the submit handler all share; -1 means no saved address is
 * chosen. Submitting calls jfDh with either the address id or the typed fields, then shows the
 * server's errorInfo in a dialog whose button opens FeeIntegralExchangeActivity.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.entity.AddressInfo;
import com.lordanix.xqw.adatpter.AddressAdapter;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizesSubmitOrdersActivity extends BaseActivity implements View.OnClickListener{

	/***返回按钮***/
	private LinearLayout recommand_more;
	/**
	 * Spinner shown while an order is being sent; both submit callbacks dismiss it if it is still
	 * showing.
	 */
	private ProgressDialog myDialog;
	private String userId;//用户ID
	/**
	 * Rebuilt on every successful address fetch, and its order matches the rows given to
	 * AddressAdapter, so a list position indexes it.
	 */
	private List<AddressInfo> addressInfos;//地址集合
	/***等待条***/
	private LinearLayout wait;
	/***页面主体部分***/
	private ScrollView body;
	/***地址列表***/
	public static ListView address_listView;
	/***添加新地址***/
	public static CheckBox add_address_checkbox;
	/***添加新地址的时候显示***/
	private LinearLayout add_address_info_linearlayout;
	/***添加新地址***/
	private EditText name_edittext;
	private EditText phone_edittext;
	private EditText address_edittext;
	/***奖品名称***/
	private TextView prize_name;
	/***兑换时间***/
	private TextView exchange_time;
	/***扣费积分***/
	private TextView deduction_integral;
	private String name;
	private String prizeId;
	private String price;
	private String nowTime;
	/**
	 * Set in onClick just before submitting: the selected entry's id, or "" when a new address is
	 * typed.
	 */
	private String addrId;
	/***提交订单***/
	private Button submit_orders;
	/***服务器传送的信息***/
	private String errorInfo;

	/**
	 * The typed values are stored in fields after validation so that submitOrdersRequest(1) sends
	 * exactly the strings that passed the checks.
	 */
	private String name_edittextStr;

	private String phone_edittextStr;

	private String address_edittextStr;

	private Bundle bundle;
	private AddressAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_album_exchange);
		// initView must run first, because initListener and initData both use the views it looks
		// up.
		initView();
		initListener();
		initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics page tracking, paired with the start call in onResume.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("PrizesSubmitOrdersActivity");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("PrizesSubmitOrdersActivity");
	}

	private void initView(){
		recommand_more =(LinearLayout) findViewById(R.id.recommand_more);
		wait =(LinearLayout) findViewById(R.id.wait);
		body =(ScrollView) findViewById(R.id.body);
		address_listView =(ListView) findViewById(R.id.address_listView);
		add_address_checkbox =(CheckBox) findViewById(R.id.add_address_checkbox);
		add_address_info_linearlayout =(LinearLayout) findViewById(R.id.add_address_info_linearlayout);
		name_edittext =(EditText) findViewById(R.id.name_edittext);
		phone_edittext =(EditText) findViewById(R.id.phone_edittext);
		address_edittext =(EditText) findViewById(R.id.address_edittext);
		prize_name =(TextView) findViewById(R.id.prize_name);
		exchange_time =(TextView) findViewById(R.id.exchange_time);
		deduction_integral =(TextView) findViewById(R.id.deduction_integral);
		submit_orders =(Button) findViewById(R.id.submit_orders);
	}
	private void initListener(){
		recommand_more.setOnClickListener(this);
		submit_orders.setOnClickListener(this);
		add_address_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(add_address_checkbox.isChecked()){
					// Offset of the previously selected row among the visible children, since
					// getChildAt counts only rows on screen. For example, selected 5 with first
					// visible 3 gives child 2. A negative offset means the row is scrolled off, so
					// nothing is unchecked.
					int dept = AddressAdapter.selected- address_listView.getFirstVisiblePosition();
					if (dept >= 0) {
						View vitem = address_listView.getChildAt(dept);
						if (vitem != null) {
							// The radio button is looked up by a view id equal to its list
							// position.
							RadioButton radioBtn = (RadioButton) vitem.findViewById(AddressAdapter.selected);
							if (radioBtn != null) {
								radioBtn.setChecked(false);
							}
						}
					}
					// Ticking the new-address box clears any list choice, so submit takes the
					// typed-address path.
					AddressAdapter.selected = -1;
					add_address_info_linearlayout.setVisibility(View.VISIBLE);
				}else{
					// Unticking also leaves nothing selected; the user must then tap a row before
					// submitting.
					AddressAdapter.selected = -1;
					add_address_info_linearlayout.setVisibility(View.GONE);
				}
			}
		});
		address_listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView)parent;
				// Tapping the row that is already selected changes nothing.
				if (AddressAdapter.selected != position) {
					int dept = AddressAdapter.selected- listView.getFirstVisiblePosition();
					if (dept >= 0) {
						View vitem = listView.getChildAt(dept);
						if (vitem != null) {
							RadioButton radioBtn = (RadioButton) vitem.findViewById(AddressAdapter.selected);
							if (radioBtn != null) {
								radioBtn.setChecked(false);
							}
						}
					}
					RadioButton chk = (RadioButton) view.findViewById(position);
					// Unticking fires the checkbox listener, which sets selected to -1 and hides
					// the form. The assignment of position below therefore has to come after this
					// call.
					if(add_address_checkbox.isChecked()){
						add_address_checkbox.setChecked(false);
					}
					if (chk != null) {
						chk.setChecked(true);
					}
					AddressAdapter.selected = position;
				}
				
			}
		});
	}

	private void initData() {
		setWaitVisibility(true);
		// Falls back to an empty string when no user id is stored.
		userId = PreferenceUtil.getValue(PrizesSubmitOrdersActivity.this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		// The Intent must carry extras; a null bundle makes the next line throw a
		// NullPointerException.
		bundle = getIntent().getExtras();
		prizeId = bundle.getString("prizeId");
		name  = bundle.getString("name");
		price  = bundle.getString("price");
		nowTime  = bundle.getString("nowTime");
		//奖品名称
		prize_name.setText(name);
		//兑换时间
		exchange_time.setText(nowTime);
		//扣费积分
		deduction_integral.setText(price);
		//请求数据
		addressRequest();
	}
	/**
	 * 
	 *@description:动态设置ListView的高度
	 *@param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {   
        // 获取ListView对应的Adapter   
        ListAdapter listAdapter = listView.getAdapter();   
        // With no adapter the ListView keeps its current height.
        if (listAdapter == null) {   
            return;   
        }  
        int totalHeight = 0;   
        // Each row is inflated and measured at its natural size, because a spec of 0 is
        // MeasureSpec.UNSPECIFIED.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目   
            View listItem = listAdapter.getView(i, null, listView);   
            listItem.measure(0, 0); // 计算子项View 的宽高   
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
        }  
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        // Row heights plus one divider between each pair of rows; for example, three rows of 100
        // px with 2 px dividers give 300 + 2 × 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));   
        // listView.getDividerHeight()获取子项间分隔符占用的高度   
        // params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);   
    }  
	
	/***
	 * 地址请求的方法
	 */
	private void addressRequest() {
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("method", "get");
		FinalHttp http = new FinalHttp();
		String url = Constants.DOMAIN + "api/jfAddr";
		// A plain GET carrying the user id; the reply is parsed on success.
		http.get(url, params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				String jsonString = new String(t);
				Log.d("address============","jsonString="+jsonString);
				addressEvalJson(jsonString);
				// With addresses, the list is sized to show every row inside the surrounding
				// ScrollView. With none, the box is ticked so that only the new-address form can
				// be used.
				if(addressInfos != null && addressInfos.size() > 0){
					adapter = new AddressAdapter(PrizesSubmitOrdersActivity.this,addressInfos);
					address_listView.setAdapter(adapter);
					PrizesSubmitOrdersActivity.setListViewHeightBasedOnChildren(address_listView);
					address_listView.setVisibility(View.VISIBLE);
				}else{
					add_address_checkbox.setChecked(true);
					add_address_info_linearlayout.setVisibility(View.VISIBLE);
				}
				// The body replaces the wait bar only here, after the list or form is ready.
				setWaitVisibility(false);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A failure is passed to baseWarnNotice as message code 1.
				Message msg = new Message();
				msg.what = 1;
				new BaseActivity().baseWarnNotice(msg);
			}
		});
	}
	/**
	 * 
	 *@description:地址返回值
	 *@param jsonString
	 */
	private void addressEvalJson(String jsonString){
		String content = StringUtil.replaceBlank(jsonString);
		// The list is replaced before parsing, so a JSON error leaves it empty and onSuccess
		// treats that as having no addresses.
		addressInfos = new ArrayList<AddressInfo>();
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getString throws when a key is missing, which ends the loop but keeps the entries
			// already added.
			JSONArray jsonArray = jsonObject.getJSONArray("address");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject everyMessageJSONObject = jsonArray.getJSONObject(i);
				String realName = everyMessageJSONObject.getString("realName");
				String telphone = everyMessageJSONObject.getString("telphone");
				String address = everyMessageJSONObject.getString("address");
				String addrId = everyMessageJSONObject.getString("addrId");
				AddressInfo addressInfo = new AddressInfo();
				// Entries with any empty field are dropped, so list positions count only the kept
				// entries.
				if (realName != null && telphone != null && address != null && addrId != null && realName.length() > 0 && telphone.length() > 0 && address.length() > 0 && addrId.length() > 0) {
					addressInfo.setRealName(realName);
					addressInfo.setTelphone(telphone);
					addressInfo.setAddress(address);
					addressInfo.setAddrId(addrId);
					addressInfos.add(addressInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommand_more:
			finish();
			break;
		case R.id.submit_orders://提交信息的时候
			if (AddressAdapter.selected != -1) {
				// The id is read from the adapter's static data at the selected position.
				addrId = AddressAdapter.datas.get(AddressAdapter.selected).getAddrId();
				//创建进度条
				 myDialog = ProgressDialog.show(PrizesSubmitOrdersActivity.this,  "",  "", true);
				 myDialog.setProgressStyle(-2);
				 myDialog.show();
				 // Blocks double submits until one of the request callbacks re-enables the button.
				 submit_orders.setClickable(false);
				//提交订单信息
				submitOrdersRequest(0);
			}else{
				if(add_address_checkbox.isChecked()){//新增地址
					//判断新增的地址填写的是否完整
					name_edittextStr = name_edittext.getText().toString();
					phone_edittextStr = phone_edittext.getText().toString();
					address_edittextStr = address_edittext.getText().toString();
					// Emptiness is checked before length, and the first failing rule shows its
					// toast without sending anything. Limits are 10 characters for the name, 15
					// for the phone and 50 for the address.
					if(TextUtils.isEmpty(name_edittextStr)){
						Toast.makeText(this, "请输入收件人姓名", Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(phone_edittextStr)){
						Toast.makeText(this, "请输入联系方式", Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(address_edittextStr)){
						Toast.makeText(this, "请输入寄送地址", Toast.LENGTH_SHORT).show();
					}else{
						if(name_edittextStr.length()>10){
							Toast.makeText(this, "姓名10个字以内", Toast.LENGTH_SHORT).show();
						}else if(phone_edittextStr.length()>15){
							Toast.makeText(this, "电话15个字以内", Toast.LENGTH_SHORT).show();
						}else if(address_edittextStr.length()>50){
							Toast.makeText(this, "地址50个字以内", Toast.LENGTH_SHORT).show();
						}else{
							// A new address is sent without an id.
							addrId = "";
							//创建进度条
							myDialog = ProgressDialog.show(PrizesSubmitOrdersActivity.this,  "",  "正在加载", true);
							myDialog.setProgressStyle(-2);
							myDialog.show();
							submit_orders.setClickable(false);
							//提交订单信息
							submitOrdersRequest(1);
						} 
					}					
				}else{//选择收件地址
					Toast.makeText(this, "请选择寄送地址", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 
	 *@description:提交订单信息
	 *@param flagInt 0代表选择地址，1代表填写地址
	 */
	private void submitOrdersRequest(int flagInt) {
		AjaxParams params = new AjaxParams();
		// Flag 0 sends the chosen addrId with blank name, phone and address. Flag 1 sends a blank
		// addrId with the typed values. Both ask for a count of "1". Any other flag leaves the
		// parameters empty.
		if(flagInt == 0){
			params.put("apiKey", "YOUR_API_KEY");
			params.put("userId", userId);
			params.put("prizeId", prizeId);
			params.put("dhcount", "1");
			params.put("addrId", addrId);
			params.put("realName", "");
			params.put("telphone", "");
			params.put("address", "");
		}else if(flagInt == 1){
			params.put("apiKey", "YOUR_API_KEY");
			params.put("userId", userId);
			params.put("prizeId", prizeId);
			params.put("dhcount", "1");
			params.put("addrId", "");
			params.put("realName", name_edittextStr);
			params.put("telphone", phone_edittextStr);
			params.put("address", address_edittextStr);
		}
		FinalHttp http = new FinalHttp();
		String url = Constants.DOMAIN + "api/jfDh";
		http.get(url, params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if(myDialog != null && myDialog.isShowing()){
					myDialog.dismiss();
				}
				submit_orders.setClickable(true);
				String jsonString = new String(t);
				// Fills errorInfo; if parsing fails it keeps its earlier value, which is null on
				// the first order.
				submitOrdersEvalJson(jsonString);
				String[] buttonText = { getText(R.string.queding).toString() };
				// Only the first callback is set, matching the single OK button. It closes the
				// dialog, opens FeeIntegralExchangeActivity and ends this screen.
				ClickInterface[] ci = new ClickInterface[] {
						new ClickInterface() {
							@Override
							public void clickCallback() {
								mDialog.dismiss();
								goActivity(null,PrizesSubmitOrdersActivity.this,FeeIntegralExchangeActivity.class);
								finish();
							}
							@Override
							public void clickCallback(Object arg) {
							}
						}, null };
					// The result dialog appears after every successful HTTP reply, whatever the
					// server's message says.
					mDialog = showDialog(-1, getText(R.string.tishi)
							.toString(), errorInfo, buttonText, ci);	
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.e("error", "net has problem");
				if(myDialog != null && myDialog.isShowing()){
					myDialog.dismiss();
				}
				submit_orders.setClickable(true);
				// A network failure shows a short toast and then the base warning with code 1.
				showShortToast(R.string.info001);		
				Message msg = new Message();
				msg.what = 1;
				new BaseActivity().baseWarnNotice(msg);
			}
		});
	}

	/**
	 * 
	 *@description:提交订单返回信息
	 *@param jsonString
	 */
	private void submitOrdersEvalJson(String jsonString) {
		String content = StringUtil.replaceBlank(jsonString);
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Only the errorInfo text is taken from the reply.
			errorInfo = jsonObject.getString("errorInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
