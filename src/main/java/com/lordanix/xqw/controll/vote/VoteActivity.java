/*
 * Shows one survey's vote results, built at runtime from a server reply. onCreate finds the views
 * and reads the screen width, then doRequest sends the request through ConnectionManager. The
 * reply reaches VoteLoadListener.onLoad, which sets the title and adds, for each item, a name
 * label, a bar whose width follows its share of the votes, a count label and a check box. The
 * bars' widths depend on cscreenWidth, which findView sets before the request goes out.
 */
package com.lordanix.xqw.controll.vote;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.BaseActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票
 */
public class VoteActivity extends BaseActivity {

	private TextView title;
	private AsyncHttpTask voteTask;
	private Animation seeAnimation;
	private RelativeLayout relativeLayout;
	private ProgressBar mProgress;
	/**
	 * totalVoteNum is summed from the reply's countItems and is the divisor for every bar, and
	 * cscreenWidth is the display width in pixels that scales the bars.
	 */
	private int totalVoteNum, cscreenWidth;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.vote);
		findView();
		doRequest();
		regListener();
	}

	/**
	 * 查找控件
	 * 
	 * @return void
	 */
	private void findView() {
		title = (TextView) findViewById(R.id.title);
		// 设置项目浏览动画
		seeAnimation = AnimationUtils.loadAnimation(this, R.anim.vote_see);
		relativeLayout=(RelativeLayout) findViewById(R.id.itemLL);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		cscreenWidth = dm.widthPixels;
	}
	
	/**
	 * Builds a magenta rounded-rect drawable and wraps it in a ClipDrawable clipped from the left,
	 * so progress shows as a bar growing left to right; mProgress must be set before this is
	 * called.
	 */
	private void styleProgressBar() {
        final int oldProgress = mProgress.getProgress();  
        
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(
				new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
		
		String MyColor="#FF00FF";
		shape.getPaint().setColor(Color.parseColor(MyColor));
		ClipDrawable clip = new ClipDrawable(shape, Gravity.LEFT,
		ClipDrawable.HORIZONTAL);

		mProgress.setProgressDrawable(clip);
		// Setting 0 and then the saved value makes the progress change, so the new drawable is
		// drawn at the old level rather than at the level it was created with.
		mProgress.setProgress(0);
        mProgress.setProgress(oldProgress);  
        mProgress.invalidate();
        mProgress.setBackgroundDrawable(getResources().getDrawable(R.drawable.nofocused));
	}

	/**
	 * 设置监听器
	 * 
	 * @return void
	 */
	private void regListener() {
	}

	/**
	 * 投票列表的异步请求
	 * 
	 * @return void
	 */
	private void doRequest() {
		// Cancels any request still in flight, so that only the newest reply builds views.
		if (voteTask != null) {
			voteTask.cancel(true);
			voteTask = null;
		}
		voteTask = new AsyncHttpTask(getBaseContext(), new VoteLoadListener());
		String url = Constants.DOMAIN + URI;
		// URI holds three # slots in its query; the values passed are the API key string, the vote
		// id from the launching intent, and the user id stored in preferences, which defaults to
		// an empty string.
		url = StringUtil.urlParamReplace(url, "YOUR_API_KEY", getIntent().getStringExtra("id"),
				PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), ""));
		HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
		requsetInfo.url = url;
		// 不记录带 apiKey 的完整地址
		Log.d("loginUrl-------------", Constants.DOMAIN + URI);
		voteTask.setHttpRequsetInfo(requsetInfo);
		ConnectionManager.getInstance().commitSession(voteTask);
	}

	/**
	 * 按序号循环取投票条颜色
	 */
	private int getVoteColor(int count) {
		// Cycles through the color table by item index: with 4 entries, item 5 uses entry 1. The
		// values are used as drawable resource ids.
		int position = count % Constants.PROCESSBAR_VOTE_COLOR.length;
		return Constants.PROCESSBAR_VOTE_COLOR[position];
	}

	public class VoteLoadListener implements HttpCallback<String> {
		/**
		 * 请求成功后将数据传入
		 */
		@Override
		public String onLoad(byte[] result) {
			// Returns early without touching any views once the activity is finishing.
			if(isFinishing()) {
				return "";
			}
			try {
				String jsonString = new String(result);
				Log.d("jsonString-------------", jsonString);
				JSONObject data;
				data = evalJson(jsonString);
					// Items are drawn only when errorInfo is empty and code is the string "0";
					// otherwise errorInfo is shown as a toast.
					if (StringUtil.isEmpty(data.getString("errorInfo")) && "0".equals(data.getString("code"))) {
						String surveyName = data.getJSONObject("survey")
								.getString("title");
						title.setText(surveyName);
						JSONArray array = data.getJSONArray("question");
						// Only the first question's items are shown.
						array = ((JSONObject) array.get(0)).getJSONArray("items");
						for(int i=0;i<array.length();i++){
							JSONObject arrayS=(JSONObject) array.get(i);
							totalVoteNum = totalVoteNum + Integer.parseInt(arrayS.getString("countItems"));
						}
						// Holds the total at a minimum of 1 so the width division below cannot
						// divide by zero when no votes are counted.
						totalVoteNum=totalVoteNum>0?totalVoteNum:1;
						for(int i=0;i<array.length();i++){
							JSONObject arrayS=(JSONObject) array.get(i);
							RelativeLayout.LayoutParams itemTitleLP = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							TextView itemTitleTv = new TextView(VoteActivity.this);
							itemTitleTv.setText(arrayS.getString("itemName"));
							// Ids are laid out by item index: names use 10+i, bars 50+i and counts
							// 100+i. Each name after the first sits below the bar of the item
							// before it, so for i=2 the name (id 12) goes below view 51.
							itemTitleTv.setId(10+i);
							if(i!=0){
								itemTitleLP.addRule(RelativeLayout.BELOW, 
										50+i-1 );
							}
								relativeLayout.addView(itemTitleTv,itemTitleLP);
							TextView progressTV = new TextView(VoteActivity.this);
							// Width is 80% of the screen times this item's share: 3 of 12 votes on
							// a 1080 px screen gives 1080 × 0.25 × 0.8 = 216 px.
							progressTV.setWidth(new Double((cscreenWidth 
									* ( Integer.parseInt(arrayS.getString("countItems")) / (double) totalVoteNum ))*0.8).intValue());
							progressTV.setBackgroundDrawable(getResources().getDrawable(getVoteColor(i)));
							progressTV.setId(50+i);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.ALIGN_LEFT);
							lp.addRule(RelativeLayout.BELOW, itemTitleTv.getId());
							
							relativeLayout.addView(progressTV,lp);
							
							TextView showVnum = new TextView(VoteActivity.this);
							RelativeLayout.LayoutParams vNumlp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							vNumlp.addRule(RelativeLayout.RIGHT_OF, progressTV.getId());
							vNumlp.addRule(RelativeLayout.BELOW, itemTitleTv.getId());
							
							// Shows this item's votes over the total, for example "3/12".
							showVnum.setText(arrayS.getString("countItems")+"/"+totalVoteNum);
							showVnum.setId(100+i);
							relativeLayout.addView(showVnum,vNumlp);
							
							CheckBox cb = new CheckBox(VoteActivity.this);
							RelativeLayout.LayoutParams cbLayout = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							cbLayout.addRule(RelativeLayout.RIGHT_OF,showVnum.getId());
							cbLayout.addRule(RelativeLayout.ALIGN_BOTTOM, progressTV.getId());
							// The check box sits to the right of the count and lines up with the
							// bottom of the bar.
							relativeLayout.addView(cb,cbLayout);
						}
					}else{
						Toast.makeText(VoteActivity.this, data.getString("errorInfo"), Toast.LENGTH_SHORT).show(); ;
					}
			} catch (Exception e) {
				// Any parse error is only printed, so items added before the error stay on screen.
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * 错误情况下的提示
		 */
		@Override
		public void onLoadFail() {
			if(isFinishing()) {
				return ;
			}
			// A failed request shows the generic info002 message, unless the activity is
			// finishing.
			Toast.makeText(VoteActivity.this, getText(R.string.info002), Toast.LENGTH_SHORT).show(); ;
		
		}

		@Override
		public void onUnLoad(String t) {

		}
		
		private JSONObject evalJson(String result) throws JSONException{
			JSONObject json = new JSONObject(result);
			return json;
		}

	}

	private static String URI = "ios/voteDeatil?apiKey=#&voteId=#&userId=#";
}
